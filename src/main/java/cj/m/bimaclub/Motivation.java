/*
 * Shows a scrolling list of motivational images from the server and lets the user open or share
 * each one. onCreate reads the stored user ID and the ISV extra, then starts Load, which posts a
 * request on a background thread, appends one UserModel per returned entry to the shared list and
 * hands that list to a VerticalAdapter when it finishes. Tapping an image opens ViewImagge with a
 * generated-image URL. Tapping share stores the image name in imagename, and
 * checkAndRequestPermissions then starts Share either at once or, after a permission prompt, from
 * onRequestPermissionsResult. Share downloads the image, saves it through SaveImage and opens a
 * share chooser.
 */
package cj.m.bimaclub;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Motivation extends AppCompatActivity {
    /**
     * Load fills this list on its worker thread, and the adapter receives it only in
     * onPostExecute, so no row is bound while entries are still being appended.
     */
    ArrayList<UserModel> list = new ArrayList<>();
    private RecyclerView vertical_recycler_view;
    /**
     * res holds the raw Load response and is reset to null in Load's catch, which onPostExecute
     * checks. m is sent as the "m" request field. isv comes from the ISV extra, is forwarded to
     * ViewImagge and gates the share button.
     */
    String res,m,isv;
    /**
     * Progress dialog used by Load only, because Share keeps its own dialog in a separate field.
     */
    ProgressDialog dg;
    /**
     * Prefix read from a string resource, and each row's image name is appended to it for the
     * thumbnail.
     */
    String imageurl;
    SharedPreferences sharedPreferences;
    /**
     * Stored user ID, or "0" when none is saved, which goes into every generated-image URL.
     */
    String id;
    TextView toolbar_title;
    /**
     * Name of the image whose share button was tapped last. It is a field so that
     * onRequestPermissionsResult, which runs after the permission dialog, can still start Share
     * for it.
     */
    String imagename;
    Bitmap myBitmap;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and screen recording of this window and hides it from
        // non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,   
      WindowManager.LayoutParams.FLAG_SECURE);   
        setContentView(R.layout.insurance);
        sharedPreferences=getSharedPreferences("BIMACLUB", Context.MODE_PRIVATE);
        id=sharedPreferences.getString("ID","0");
        setSupportActionBar(findViewById(R.id.toolbar));
        isv=getIntent().getStringExtra("ISV");
        toolbar_title=findViewById(R.id.toolbar_title);
        toolbar_title.setText("Motivational Quotes");
        vertical_recycler_view = findViewById(R.id.vertical_recycler_view);
        // Base address for thumbnails. For example, a prefix ending in "/" plus "a.jpg" gives the
        // Glide URL for that row.
        imageurl=getResources().getString(R.string.imageurl);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Started last because its onPostExecute uses vertical_recycler_view, which must already
        // be found by then.
        new Load().execute();
    }
    /**
     * Binds each UserModel to an inflated insurance_row. The row has a thumbnail that opens the
     * full image and a share button.
     */
    public class VerticalAdapter extends RecyclerView.Adapter<VerticalAdapter.MyViewHolder> {
        private List<UserModel> verticalList;

        public VerticalAdapter(List<UserModel> verticalList) {
            this.verticalList = verticalList;
        }

        @Override
        public MyViewHolder
        onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.insurance_row,
                            parent, false);
            return new VerticalAdapter.MyViewHolder(view);
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position makes every row its own view type, so a holder is only reused
            // for the same position.
            return position;

        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder,  int position) {
            final UserModel model = verticalList.get(position);

            // The blur drawable shows until Glide has loaded imageurl plus the image name.
            Glide.with(Motivation.this).load(imageurl+model.imagename).placeholder(R.drawable.blur).into(holder.imageView);

            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent=new Intent(Motivation.this,ViewImagge.class);
                    // The viewer gets the generated-image URL built from the user id and this
                    // row's image name, not the thumbnail URL.
                    intent.putExtra("IMAGE","http://appserver.example/generateimage.php?id="+id+"&image="+model.imagename);
                    intent.putExtra("ISV",isv);
                    startActivity(intent);
                }
            });
            holder.share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the exact value "1" allows sharing. Any other value shows the alert
                    // instead.
                    if(isv.equals("1")){
                        // Set before the permission check, because the grant callback later reads
                        // this field rather than the row.
                        imagename=model.imagename;
                        checkAndRequestPermissions();
                    }else {
                        Dialogs.Alert("You can not share because your account is not verified",Motivation.this); 
                    }

                }
            });


        }
        @Override
        public int getItemCount() {
            return verticalList.size();
        }
        public class MyViewHolder extends RecyclerView.ViewHolder {
            private ImageView imageView;
            private LinearLayout main;
            FloatingActionButton share;
            public MyViewHolder(View view) {
                super(view);
                imageView = view.findViewById(R.id.imageView);
                main=view.findViewById(R.id.main);
                share=view.findViewById(R.id.share);

            }
        }
    }
    /**
     * Collects each of the five listed permissions that is not yet granted. If any are missing,
     * all of them are requested in one call with request code 0 and false is returned without
     * sharing. Otherwise Share starts at once for imagename and true is returned. The click
     * handler ignores the return value.
     */
    private boolean checkAndRequestPermissions() {

        // Check Internet Access etc
        int internet = ContextCompat.checkSelfPermission(Motivation.this, Manifest.permission.INTERNET);
        List<String> permissions = new ArrayList<String>();
        if (internet != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.INTERNET);
        }
        int wifi = ContextCompat.checkSelfPermission(Motivation.this, Manifest.permission.ACCESS_WIFI_STATE);
        if (wifi != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
        }
        int nw = ContextCompat.checkSelfPermission(Motivation.this, Manifest.permission.ACCESS_NETWORK_STATE);
        if (nw != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }
        int re = ContextCompat.checkSelfPermission(Motivation.this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (re != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        int w = ContextCompat.checkSelfPermission(Motivation.this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(w!= PackageManager.PERMISSION_GRANTED){
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!permissions.isEmpty()) {
            // Request code 0 must match the check in onRequestPermissionsResult, or a grant would
            // never start Share.
            ActivityCompat.requestPermissions(Motivation.this, permissions.toArray(new String[permissions.size()]), 0);
            return false;
        }
        new Share(imagename).execute();
        return true;
    }
    /**
     * Downloads the generated image, saves it as a JPEG and opens a share chooser. _image stays
     * null if the download or the save fails.
     */
    private class Share extends AsyncTask<Void,Void,Void>
    {
        /**
         * A separate dialog from the activity's dg, so a share never replaces the Load dialog
         * reference.
         */
        ProgressDialog dg;
        String image;
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask runs these in that order,
         * so the UI thread sees the saved path.
         */
        String _image;
        public Share(String image){
            this.image=image;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dg=new ProgressDialog(Motivation.this);
            dg.setMessage("Please wait...");
            // Not cancelable, so the user waits until the file is ready and the chooser appears.
            dg.setCancelable(false);
            dg.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dg.dismiss();
            // Nothing to share when the image could not be downloaded
            if (_image == null) {
                Dialogs.Alert("Unable to share image", Motivation.this);
                return;
            }
            Intent intent=new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(Motivation.this,"cj.m.bimaclub", new File(_image)) : Uri.fromFile(new File(_image)));
            // Lets the receiving app read the content URI, which it could not open otherwise.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent,"Share with"));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try{
                // Same address the viewer opens, so the shared picture matches what was shown.
                URL url=new URL("http://appserver.example/generateimage.php?id="+id+"&image="+image);
                HttpURLConnection connection=(HttpURLConnection)url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input=connection.getInputStream();
                Bitmap bitmap= BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                // Any exception from the network, the decode or the save lands in the empty catch
                // below, leaving _image at null.
                _image=SaveImage(bitmap);
            }catch (Exception e){

            }

            return null;
        }
    }
    /**
     * Posts an x-data JSON body with api "loadmotivation" and expects a JSON array of objects with
     * an "image" key. On any failure the list is shown as it stands, possibly empty, with a
     * message.
     */
    private class Load extends AsyncTask<Void,Void,Void> {



        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dg=new ProgressDialog(Motivation.this);
            dg.setMessage("Loading...");
            dg.setCancelable(false);
            dg.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dg.dismiss();

            // The adapter and layout manager are attached here on the UI thread, after loading, so
            // the list appears only once the request has ended.
            VerticalAdapter subAdapter = new VerticalAdapter(list);
            vertical_recycler_view.setLayoutManager(new LinearLayoutManager(Motivation.this));
            vertical_recycler_view.setAdapter(subAdapter);
            // res is null both when Post failed and when parsing threw, because the catch resets
            // it after any exception.
            if (res == null) {
                Toast.makeText(Motivation.this, "Unable to load", Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected Void doInBackground(Void... voids) {
            try{
                HashMap<String,String> map=new HashMap<>();
                JSONObject object=new JSONObject();
                object.put("m",m);
                object.put("api","loadmotivation");
                // The request is a single form field, "x-data", holding the JSON text. For
                // example, {"m":...,"api":"loadmotivation"}.
                map.put("x-data",object.toString());
                res = new Networking(Motivation.this).Post(map);
                JSONArray array=new JSONArray(res);
                for (int i=0;i<array.length();i++) {
                    JSONObject object1=array.getJSONObject(i);
                    UserModel model=new UserModel();
                    // getString throws when an element has no "image" key. That ends the loop, and
                    // the entries added before it stay in the list.
                    model.imagename=object1.getString("image");
                    list.add(model);
                }
            }catch (Exception e){
                res = null;
            }

            return null;
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new Share(imagename).execute();
            } else {
                Toast.makeText(Motivation.this, "Permission Not Granted", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Resolves relativePath under the app's external files directory when external storage is
     * mounted, and under internal files otherwise. For example, "bimax" becomes the folder bimax
     * inside one of those.
     */
    private File getAbsoluteFile(String relativePath) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return new File(this.getExternalFilesDir(null), relativePath);
        }

        return new File(this.getFilesDir(), relativePath);
    }
    /**
     * Writes the bitmap as a JPEG at quality 90 into the bimax folder, creating the folder if
     * needed, and returns the absolute path. try-with-resources closes the stream on both paths.
     * On failure it logs the error, hands the tag "saveimage" and the message to an MSGError task,
     * and returns null.
     */
    private String SaveImage(Bitmap finalbitmap) {


        File myDir = getAbsoluteFile("bimax");
        if (!myDir.exists())
            myDir.mkdirs();
        // Naming by current milliseconds, as in IMG_<millis>.jpeg, keeps each share from
        // overwriting an earlier saved image.
        String fname = "IMG_"+ System.currentTimeMillis() +".jpeg";
        File file = new File(myDir, fname);
        try (FileOutputStream out = new FileOutputStream(file)) {
            finalbitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } catch (Exception e) {
            Log.e("resx",e.getMessage());
            e.printStackTrace();
            new MSGError("saveimage",e.getMessage(),this).execute();
            // No path when writing failed, so nothing is shared.
            return null;
        }
        return file.getAbsolutePath();
    }


}
