/*
 * Lists mutual fund images fetched from the server and lets the user view each one or share it
 * when ISV is "1". Control starts in onCreate, which loads the user ID and ISV extra and launches
 * the Load task. Load posts the request, parses a JSON array into the shared list and installs a
 * VerticalAdapter over it. The share path goes from the row's button to imagename and
 * checkAndRequestPermissions, then to Share, possibly via onRequestPermissionsResult. Share
 * downloads the generated image, SaveImage stores it as a JPEG and a chooser offers it to other
 * apps.
 */
package cj.m.bimaclub;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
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

public class MutualFund extends AppCompatActivity {
    /**
     * Appended to by Load's background thread and shown only after onPostExecute, so the adapter
     * never reads a list still being filled.
     */
    ArrayList<UserModel> list = new ArrayList<>();
    private RecyclerView vertical_recycler_view;
    /**
     * res carries the server reply and is nulled by Load's catch to signal failure. m goes into
     * the request as "m". isv is the ISV extra, checked before sharing and passed to ViewImagge.
     */
    String res,m,isv;
    /**
     * Activity-level dialog owned by Load. Share creates its own, so the two never share a
     * reference.
     */
    ProgressDialog dg;
    String imageurl;
    SharedPreferences sharedPreferences;
    /**
     * User ID from the BIMACLUB preferences, defaulting to "0", that is embedded in each
     * generated-image URL.
     */
    String id;
    TextView toolbar_title;
    /**
     * Set by a share tap and read both when Share starts directly and after the permission
     * callback. So it must hold the tapped image when either runs.
     */
    String imagename;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE prevents screenshots and screen recording of this screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,   
      WindowManager.LayoutParams.FLAG_SECURE);   
        setContentView(R.layout.insurance);
        sharedPreferences=getSharedPreferences("BIMACLUB", Context.MODE_PRIVATE);
        id=sharedPreferences.getString("ID","0");
        setSupportActionBar(findViewById(R.id.toolbar));
        toolbar_title=findViewById(R.id.toolbar_title);
        toolbar_title.setText("Mutual Fund");
        isv=getIntent().getStringExtra("ISV");
        vertical_recycler_view = findViewById(R.id.vertical_recycler_view);
        // Thumbnail prefix from resources. Each row loads this prefix joined directly with its
        // image name.
        imageurl=getResources().getString(R.string.imageurl);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Runs after the view lookups, since Load's onPostExecute sets the adapter on
        // vertical_recycler_view.
        new Load().execute();
    }
    /**
     * Adapter over the list filled by Load. Each row shows a thumbnail, opens the full image when
     * tapped, and has a share button.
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
            // Each position gets its own view type, so RecyclerView reuses a holder only for the
            // row it was created for.
            return position;

        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder,  int position) {
            final UserModel model = verticalList.get(position);

            // The blur placeholder stays until the thumbnail at imageurl plus the image name has
            // loaded.
            Glide.with(MutualFund.this).load(imageurl+model.imagename).placeholder(R.drawable.blur).into(holder.imageView);

            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent=new Intent(MutualFund.this,ViewImagge.class);
                    // The viewer receives the generated-image URL, with the user id and this row's
                    // image name as query values.
                    intent.putExtra("IMAGE","http://appserver.example/generateimage.php?id="+id+"&image="+model.imagename);
                    intent.putExtra("ISV",isv);
                    startActivity(intent);
                }
            });
            holder.share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sharing is allowed only when isv equals "1". Other values show the
                    // unverified-account alert.
                    if(isv.equals("1")){
                        // Stored first, because when permissions are missing, Share starts later
                        // from the callback using this field.
                        imagename=model.imagename;
                        checkAndRequestPermissions();
                    }else {
                        Dialogs.Alert("You can not share because your account is not verified",MutualFund.this); 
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
     * Checks five permissions and gathers those not granted. With any missing it asks for all of
     * them at once under request code 0 and returns false. Share then waits for
     * onRequestPermissionsResult. With none missing it runs Share for imagename immediately and
     * returns true.
     */
    private boolean checkAndRequestPermissions() {

        // Check Internet Access etc
        int internet = ContextCompat.checkSelfPermission(MutualFund.this, Manifest.permission.INTERNET);
        List<String> permissions = new ArrayList<String>();
        if (internet != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.INTERNET);
        }
        int wifi = ContextCompat.checkSelfPermission(MutualFund.this, Manifest.permission.ACCESS_WIFI_STATE);
        if (wifi != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
        }
        int nw = ContextCompat.checkSelfPermission(MutualFund.this, Manifest.permission.ACCESS_NETWORK_STATE);
        if (nw != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }
        int re = ContextCompat.checkSelfPermission(MutualFund.this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (re != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        int w = ContextCompat.checkSelfPermission(MutualFund.this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(w!= PackageManager.PERMISSION_GRANTED){
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!permissions.isEmpty()) {
            // Code 0 here must equal the code tested in onRequestPermissionsResult for the grant
            // to reach Share.
            ActivityCompat.requestPermissions(MutualFund.this, permissions.toArray(new String[permissions.size()]), 0);
            return false;
        }
        new Share(imagename).execute();
        return true;
    }
    /**
     * Fetches the server-generated image, writes it to app storage and offers it through the share
     * chooser. _image remains null when the download or the save fails.
     */
    private class Share extends AsyncTask<Void,Void,Void>
    {
        /**
         * The task's own dialog, kept apart from the activity field used by Load.
         */
        ProgressDialog dg;
        String image;
        /**
         * Set on the worker thread by SaveImage and read in onPostExecute, which AsyncTask always
         * runs after doInBackground finishes.
         */
        String _image;
        public Share(String image){
            this.image=image;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dg=new ProgressDialog(MutualFund.this);
            dg.setMessage("Please wait...");
            // The dialog cannot be dismissed, so the user cannot act again until the download and
            // save end.
            dg.setCancelable(false);
            dg.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dg.dismiss();
            // Nothing to share when the image could not be downloaded
            if (_image == null) {
                Dialogs.Alert("Unable to share image", MutualFund.this);
                return;
            }
            Intent intent=new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(MutualFund.this,"cj.m.bimaclub", new File(_image)) : Uri.fromFile(new File(_image)));
            // Grants the chosen app temporary read access to the attached content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // createChooser always shows the app picker titled "Share with" instead of using a
            // default target.
            startActivity(Intent.createChooser(intent,"Share with"));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try{
                // Fetches the same generated image the viewer displays, identified by the user id
                // and the image name.
                URL url=new URL("http://appserver.example/generateimage.php?id="+id+"&image="+image);
                HttpURLConnection connection=(HttpURLConnection)url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input=connection.getInputStream();
                Bitmap bitmap= BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                // A failure anywhere in this block is swallowed by the empty catch, so _image
                // keeps its null value.
                _image=SaveImage(bitmap);
            }catch (Exception e){

            }

            return null;
        }
    }
    /**
     * Posts x-data JSON with api "loadmutualfund" and reads a JSON array whose objects carry an
     * "image" key. On an error whatever was parsed is still shown, with a message.
     */
    private class Load extends AsyncTask<Void,Void,Void> {



        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dg=new ProgressDialog(MutualFund.this);
            dg.setMessage("Loading...");
            dg.setCancelable(false);
            dg.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dg.dismiss();

            // Set up only after loading, on the UI thread, using whatever the list holds at that
            // point.
            VerticalAdapter subAdapter = new VerticalAdapter(list);
            vertical_recycler_view.setLayoutManager(new LinearLayoutManager(MutualFund.this));
            vertical_recycler_view.setAdapter(subAdapter);
            // A null res means Post failed or the reply did not parse, because the catch clears it
            // after any exception.
            if (res == null) {
                Toast.makeText(MutualFund.this, "Unable to load", Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected Void doInBackground(Void... voids) {
            try{
                HashMap<String,String> map=new HashMap<>();
                JSONObject object=new JSONObject();
                // JSONObject.put with a null value leaves the key out. So while m is null, the
                // body is just {"api":"loadmutualfund"}.
                object.put("m",m);
                object.put("api","loadmutualfund");
                // The whole request travels as one form field named "x-data" whose value is the
                // JSON text.
                map.put("x-data",object.toString());
                res = new Networking(MutualFund.this).Post(map);
                JSONArray array=new JSONArray(res);
                for (int i=0;i<array.length();i++) {
                    JSONObject object1=array.getJSONObject(i);
                    UserModel model=new UserModel();
                    // A missing "image" key makes getString throw. Parsing stops there, and
                    // earlier entries remain in the list.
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
        // Only grantResults[0] is consulted: a grant starts Share for the stored imagename,
        // anything else shows a toast. An empty result array, which happens when the request is
        // interrupted, is treated as refused.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new Share(imagename).execute();
            } else {
                Toast.makeText(MutualFund.this, "Permission Not Granted", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Returns the absolute path of the written file, or null when writing failed.
     */
    private String SaveImage(Bitmap finalBitmap) {

        // Lands in bimax under external app storage when it is mounted, or under internal files
        // otherwise.
        File myDir = getAbsoluteFile("bimax");
        if (!myDir.exists())
            myDir.mkdirs();
        // The millisecond time in the name, as in IMG_<millis>.jpeg, gives each share its own
        // file.
        String fname = "IMG_"+ System.currentTimeMillis() +".jpeg";
        File file = new File(myDir, fname);
        // JPEG quality 90 is used. try-with-resources closes the stream whether compress succeeds
        // or throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } catch (Exception e) {
            Log.e("resx",e.getMessage());
            e.printStackTrace();
            // Reports the failure with tag "saveimage" through an MSGError task, in addition to
            // the local log.
            new MSGError("saveimage",e.getMessage(),this).execute();
            return null;
        }
        return file.getAbsolutePath();
    }
    /**
     * Picks the app-specific external directory if external storage is mounted, else the internal
     * files directory, and appends relativePath.
     */
    private File getAbsoluteFile(String relativePath) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return new File(this.getExternalFilesDir(null), relativePath);
        }

        return new File(this.getFilesDir(), relativePath);
    }
    // Returns the display name of the content behind the given uri
    private static String queryName(ContentResolver resolver, Uri uri) {
        // A null projection asks for all columns, and the name is read from the cursor's first
        // row.
        Cursor returnCursor = resolver.query(uri, null, null, null, null);
        // getColumnIndex returns -1 if the provider lacks that column.
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        returnCursor.moveToFirst();
        String name = returnCursor.getString(nameIndex);
        // The cursor is closed before returning, since the string has already been read out of it.
        returnCursor.close();
        return name;
    }
}
