/*
 * Provides one pager page per image URL in the list, inflating a layout and loading the URL into
 * its imageView with Glide. The two-argument constructor uses custome_layout and the
 * three-argument one uses customer_layouta. Each page's view also serves as its key:
 * instantiateItem returns the view, isViewFromObject compares by identity, and destroyItem removes
 * that view.
 */
package cj.m.bimaclub;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class ViewPagerAdapter extends PagerAdapter {
    private ArrayList<String> images;
    boolean defaultLayout=true;
    private LayoutInflater layoutInflater;
    private Context context;


    public ViewPagerAdapter(Context context, ArrayList<String> images) {
        this.context = context;
        this.images=images;
    }    public ViewPagerAdapter(Context context, ArrayList<String> images,boolean alternateLayout) {
        this.context = context;
        this.images=images;
        defaultLayout=false;
    }

    @Override
    public int getCount() {
        // The page count is the list's size, so instantiateItem only receives positions that are
        // valid indexes into images.
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View v, Object obj) {
        return v == obj;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        if(defaultLayout)
        view = layoutInflater.inflate(R.layout.custome_layout, null);
        else
            view = layoutInflater.inflate(R.layout.customer_layouta, null);

        // find the image view
        ImageView imageView = view.findViewById(R.id.imageView);
        // Glide runs the load asynchronously, so the page is added and returned before its image
        // arrives.
        Glide.with(context).load(images.get(position)).into(imageView);
        // add the view
        container.addView(view, 0);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

}
