/*
 * Loads one month's day entries from the server and lists them in a RecyclerView. onCreate reads
 * the stored customer ID and the M and ISV intent extras, then starts Load. Load shows a blocking
 * progress dialog, posts a JSON request off the main thread, and parses the reply into UserModel
 * rows in the shared list field. When it finishes, it attaches the adapter on the main thread.
 * Tapping a row either shows an alert or opens ViewTopic with that row's fields.
 */
package cj.m.bimaclub;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Topics extends AppCompatActivity {
    TextView toolbar_title;
    String m,_month;
    private RecyclerView vertical_recycler_view;
    ArrayList<UserModel> list = new ArrayList<>();
    String res;
    ProgressDialog dg;
    String customerid;
    SharedPreferences sharedPreferences;
    String imageurl;
    private TextView noresult;
    String isv,isview;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topics);
        sharedPreferences = getSharedPreferences("BIMACLUB", Context.MODE_PRIVATE);
        // If no ID has been stored, the string "0" is used as the customer id in the request.
        customerid=sharedPreferences.getString("ID","0");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar_title=findViewById(R.id.toolbar_title);
        Intent send=getIntent();
        _month=send.getStringExtra("M");
        m=_month;
        // If the ISV extra is absent, isv is null and the equals call in doInBackground throws on
        // the first item; the catch there swallows it, so the list stays empty and the no-result
        // text is shown.
        isv=send.getStringExtra("ISV");
        toolbar_title.setText("MONTH "+m);
        noresult=findViewById(R.id.noresult);
        noresult.setVisibility(View.GONE);
        vertical_recycler_view=findViewById(R.id.vertical_recycler_view);
        imageurl=getResources().getString(R.string.imageurl);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Load only appends to list and never clears it, so a second run in the same activity
        // would add duplicate rows.
        new Load().execute();
    }
    /**
     * Background loader: onPreExecute and onPostExecute run on the main thread around
     * doInBackground, which fills list.
     */
    private class Load extends AsyncTask<Void,Void,Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dg=new ProgressDialog(Topics.this);
            dg.setMessage("Loading...");
            // Because the dialog cannot be cancelled, the screen is blocked until onPostExecute
            // dismisses it, whether the load succeeded or failed.
            dg.setCancelable(false);
            dg.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dg.dismiss();

            // The adapter is created only after loading completes, and it wraps the same list
            // object that doInBackground filled.
            VerticalAdapter verticalAdapter = new VerticalAdapter(list);
            vertical_recycler_view.setLayoutManager(new LinearLayoutManager(Topics.this));
            vertical_recycler_view.setAdapter(verticalAdapter);
            // An empty list also results when the request or the parsing threw, because
            // doInBackground swallows every exception.
            if (list.isEmpty()) {
                noresult.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                HashMap<String,String> postdata=new HashMap<>();
                JSONObject jo = new JSONObject();
                jo.put("m",m);
                jo.put("id",customerid);
                jo.put("api","loadtopicsnewaxs");
                // The whole request is one form field, x-data, whose value is the JSON text
                // holding m, id and api.
                postdata.put("x-data", jo.toString());
                res=new Networking(Topics.this).Post(postdata);
                JSONObject jsonObject=new JSONObject(res);
                // The top-level isview key is required; if it is missing, getString throws before
                // any row is parsed.
                isview=jsonObject.getString("isview");
                JSONArray ja=jsonObject.getJSONArray("list");
                // Rows are appended in reply order. A missing required key such as d or title
                // throws and ends the loop, but rows already added are kept.
                for(int i=0;i<ja.length();i++)
                {
                    JSONObject jo2=ja.getJSONObject(i);
                    UserModel dr = new UserModel();
                    dr.day=jo2.getString("d");
                    dr.imagename=jo2.getString("image");
                    dr.audio=jo2.getString("audio");
                    dr.pdf=jo2.getString("pdf");
                    dr.pdftype=jo2.getString("pdftype");
                    dr.title=jo2.getString("title");
                    dr.isoffer=jo2.getString("ist");
                    // Unverified accounts only unlock the first 10 days
                    if(isv.equals("0"))
                    {
                        // For example, with isv "0" and 15 items, indices 0 to 9 are unlocked and
                        // 10 to 14 are locked; any other isv value unlocks every row.
                        if(i<10)
                        {
                            dr.ischecked=true;
                        }
                        else {
                            dr.ischecked=false;
                        }
                    }
                    else {
                        dr.ischecked=true;
                    }
                    // The per-row isview key is optional; when it is absent or unreadable, it
                    // defaults to "1".
                    try {
                        dr.isview=jo2.getString("isview");
                    }
                    catch (Exception ee)
                    {
                        dr.isview="1";
                    }
                    list.add(dr);
                }
            }
            catch (Exception ignored)
            {

            }
            return null;
        }
    }
    public class VerticalAdapter extends RecyclerView.Adapter<VerticalAdapter.MyViewHolder> {

        private List<UserModel> verticalList;

        public class MyViewHolder extends RecyclerView.ViewHolder {
            private TextView day,title;
            private ImageView imageView;
            private LinearLayout main;
            public MyViewHolder(View view) {
                super(view);
                day = view.findViewById(R.id.day);
                title = view.findViewById(R.id.title);
                imageView = view.findViewById(R.id.imageView);
                main=view.findViewById(R.id.main);

            }
        }


        /**
         * The adapter keeps this reference rather than a copy, so it reflects whatever the list
         * holds.
         */
        public VerticalAdapter(List<UserModel> horizontalList) {
            this.verticalList = horizontalList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.topicrow, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            // This local m hides the activity's month field m; it is final so the click listener
            // can capture this row.
            final UserModel m=verticalList.get(position);
            holder.day.setText("Day "+m.day);
            holder.title.setText(m.title);

            // Locked rows show the padlock drawable instead of the row's image URL; the blur
            // drawable shows while either one loads.
            if(m.ischecked) {
                Glide.with(Topics.this).load(m.imagename).placeholder(R.drawable.blur).into(holder.imageView);
            }
            else
            {
                Glide.with(Topics.this).load(R.drawable.padlock).placeholder(R.drawable.blur).into(holder.imageView);
            }
            holder.main.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Checks run in order: a locked row alerts first, then an ist value of "0"
                    // alerts; only rows that pass both open ViewTopic.
                    if(!m.ischecked)
                    {
                        Dialogs.AlertMSG("You can not view this day because your account is not verified",Topics.this);
                    } else {
                            if(m.isoffer.equals("0"))
                            {
                                Dialogs.AlertMSG("You can not view this day",Topics.this);
                            }
                            else {
                                isview="1";
                                Intent send=new Intent(Topics.this,ViewTopic.class);
                                send.putExtra("D",m.day);
                                // _month is used here because m inside this listener is the row,
                                // not the month.
                                send.putExtra("M",_month);
                                send.putExtra("TITLE",m.title);
                                send.putExtra("IMAGE",m.imagename);
                                send.putExtra("AUDIO",m.audio);
                                send.putExtra("PDF",m.pdf);
                                send.putExtra("PDFTYPE",m.pdftype);
                                startActivity(send);
                            }
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            return verticalList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Each position returns its own view type, so a holder is only reused for the same
            // position and never recycled across rows.
            return position;
        }
    }
}
