/*
 * Shows a list of general-insurance images fetched from the server and lets a verified user share
 * one. Load posts a loadgeneralinsurance request, turns each element's image field into a
 * UserModel in list, then attaches the adapter. Tapping an image opens ViewImagge with the
 * generated-image address. Tapping share, when the ISV extra is "1", stores the image name and
 * runs the permission check, which starts Share either directly or from the permission callback.
 * Share downloads the generated image, saves it as a JPEG in app storage and passes a Uri for it
 * to a share chooser.
 */
package cj.m.bimaclub;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentResolver;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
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

public class GeneralInsurance extends AppCompatActivity {
    private RecyclerView vertical_recycler_view;
    ProgressDialog dg;
    /**
     * res holds Load's reply, or null after any failure; imageurl prefixes thumbnail names;
     * imagename carries the chosen image from the share button to the permission callback; isv is
     * the ISV intent extra.
     */
    String m,res,imageurl,imagename,isv;
    SharedPreferences sharedPreferences;
    TextView toolbar_title;
    String id;
    /**
     * Filled by Load on a background thread; the adapter reads it only after onPostExecute
     * attaches it.
     */
    ArrayList<UserModel> list = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Blocks screenshots and screen recording of this screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.insurance);
        sharedPreferences = getSharedPreferences("BIMACLUB", MODE_PRIVATE);
        id = sharedPreferences.getString("ID","0");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        isv=getIntent().getStringExtra("ISV");
        toolbar_title = findViewById(R.id.toolbar_title);
        toolbar_title.setText("General Insurance");
        vertical_recycler_view = findViewById(R.id.vertical_recycler_view);

        // A thumbnail address is this string with the image name appended, for example imageurl +
        // "x.png".
        imageurl = getResources().getString(R.string.imageurl);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        new Load().execute();
    }

    public class VerticalAdapter extends RecyclerView.Adapter<VerticalAdapter.MyViewHolder> {

        /**
         * Holds the activity's list instance itself, as passed to the constructor.
         */
        private List<UserModel> verticalList;

        public class MyViewHolder extends RecyclerView.ViewHolder {
            private ImageView imageView;
            private LinearLayout main;
            FloatingActionButton share;

            public MyViewHolder(View view) {
                super(view);
                imageView = view.findViewById(R.id.imageView);
                main = view.findViewById(R.id.main);
                share = view.findViewById(R.id.share);
            }
        }


        public VerticalAdapter(List<UserModel> verticalList) {
            this.verticalList = verticalList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.insurance_row, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // final so the click listeners below capture this row's model; it shadows the outer
            // field m.
            final UserModel m = verticalList.get(position);
            RequestOptions requestOptions = new RequestOptions();
            requestOptions.placeholder(R.drawable.blur);
            Glide.with(GeneralInsurance.this).load(imageurl + m.imagename).apply(requestOptions).into(holder.imageView);
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(GeneralInsurance.this,ViewImagge.class);
                    // The viewer gets the server-generated image, keyed by user id and image name,
                    // while the row shows the plain file from imageurl.
                    intent.putExtra("IMAGE","http://portal.example/generateimage.php?id="+id+"&image="+m.imagename);
                    intent.putExtra("ISV",isv);
                    startActivity(intent);
                }
            });
            holder.share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the exact value "1" allows sharing; imagename is set before the check
                    // because onRequestPermissionsResult reads it later.
                    if(isv.equals("1")){
                        imagename=m.imagename;
                        checkAndRequestPermissions();
                    }else{
                        Dialogs.Alert("You can not share because your account is not verified",GeneralInsurance.this);
                    }

                }
            });

        }


        @Override
        public int getItemCount() {
            return verticalList.size();
        }

        /**
         * Returning the position makes every row its own view type, so holders are never reused
         * across positions.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }
    private class Load extends AsyncTask<Void,Void,Void>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dg = new ProgressDialog(GeneralInsurance.this);
            dg.setMessage("Loading...");
            dg.setCancelable(false);
            dg.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dg.dismiss();
            // The adapter is attached even after a failure, so any rows parsed before an exception
            // still appear.
            VerticalAdapter verticalAdapter = new VerticalAdapter(list);
            vertical_recycler_view.setLayoutManager(new LinearLayoutManager(GeneralInsurance.this));
            vertical_recycler_view.setAdapter(verticalAdapter);
            // res is null when the request or the parsing threw; the toast then shows over
            // whatever rows were parsed.
            if (res == null) {
                Toast.makeText(GeneralInsurance.this, "Unable to load", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try{
                HashMap<String,String> map = new HashMap<>();
                JSONObject object = new JSONObject();
                object.put("m",m);
                object.put("api","loadgeneralinsurance");
                map.put("x-data",object.toString());
                res = new Networking(GeneralInsurance.this).Post(map);
                // The reply must be a JSON array of objects with an image key; an element without
                // one stops parsing there, keeping earlier entries.
                JSONArray array = new JSONArray(res);
                for(int x=0;x<array.length();x++){
                    JSONObject object2 = array.getJSONObject(x);
                    UserModel model = new UserModel();
                    model.imagename = object2.getString("image");
                    list.add(model);
                }
            }catch(Exception e){
                res = null;
            }
            return null;
        }
    }
    // Starts sharing right away when every permission is already granted
    private boolean checkAndRequestPermissions() {
        int internet = ContextCompat.checkSelfPermission(GeneralInsurance.this, Manifest.permission.INTERNET);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (internet != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.INTERNET);
        }
        int network = ContextCompat.checkSelfPermission(GeneralInsurance.this, Manifest.permission.ACCESS_WIFI_STATE);
        if (network != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_WIFI_STATE);
        }
        int nw = ContextCompat.checkSelfPermission(GeneralInsurance.this, Manifest.permission.ACCESS_NETWORK_STATE);
        if (nw != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }
        int r = ContextCompat.checkSelfPermission(GeneralInsurance.this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (r != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        int w = ContextCompat.checkSelfPermission(GeneralInsurance.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (w != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            // Request code 0 links this request to the branch in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(GeneralInsurance.this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 0);
            return false;
        }
        new Share(imagename).execute();
        return true;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode==0){
            // Only the first result is examined; sharing starts when that permission was granted,
            // whatever the others returned.
            if(grantResults.length>0&&grantResults[0]== PackageManager.PERMISSION_GRANTED){
                new Share(imagename).execute();
            }else{
                Toast.makeText(GeneralInsurance.this,"Permission Not Granted",Toast.LENGTH_SHORT).show();
            }

        }
    }
    /**
     * Takes the image name through its constructor, so later taps that change imagename do not
     * affect a running task. _image receives the saved file's path or stays null.
     */
    private class Share extends AsyncTask<Void,Void,Void> {
        ProgressDialog dg;
        String image,_image;

        public Share(String image) {
            this.image = image;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dg = new ProgressDialog(GeneralInsurance.this);
            dg.setMessage("Please wait...");
            dg.setCancelable(false);
            dg.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dg.dismiss();
            // _image stays null when the download, the decoding or the saving failed.
            if (_image == null) {
                Dialogs.Alert("Unable to share image", GeneralInsurance.this);
                return;
            }
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("image/*");
            Uri bmpUri;
            // Below Android N a plain file Uri is used. From N on, file Uris given to other apps
            // raise FileUriExposedException, so a FileProvider content Uri with authority
            // "cj.m.bimaclub" is used instead, and that authority has to match the provider
            // declared in the manifest.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                bmpUri = Uri.fromFile(new File(_image));
            } else {
                bmpUri = FileProvider.getUriForFile(GeneralInsurance.this, "cj.m.bimaclub", new File(_image));
            }
            i.putExtra(Intent.EXTRA_STREAM, bmpUri);
            // Lets the app that receives the intent read the content Uri.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(i,"Share with"));

        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                URL url = new URL("http://portal.example/generateimage.php?id="+id+"&image="+image);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream in = connection.getInputStream();
                // decodeStream returns null for data it cannot decode; SaveImage then fails on
                // compress and returns null.
                Bitmap myBitmap = BitmapFactory.decodeStream(in);
                in.close();
                connection.disconnect();
                _image = SaveImage(myBitmap);
            } catch (Exception e) {

            }
            // Any exception above leaves _image null, which onPostExecute reports with an alert.
            return null;
        }
    }
    /**
     * Uses the app-specific external files directory when external storage is mounted, and the
     * internal files directory otherwise.
     */
    private File getAbsoluteFile(String text){
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
            return new File(getExternalFilesDir(null),text);
        }else{
            return  new File(getFilesDir(),text);
        }
    }
    private String SaveImage(Bitmap finalBitmap) {
        // mkdirs also creates any missing parent directories.
        File myDir = getAbsoluteFile("bimax");
        if (!myDir.exists()) {
            myDir.mkdirs();
        }
        // The millisecond timestamp gives each share its own file name, IMG_ followed by the
        // current time in milliseconds and .jpeg.
        String fname = "IMG_" + System.currentTimeMillis() + ".jpeg";
        File file = new File(myDir, fname);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG quality is 90 on the 0 to 100 scale.
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } catch (Exception e) {
            Log.e("resx", e.getMessage());
            e.printStackTrace();
            // On failure the message is passed to MSGError with the tag "saveimage", and null
            // tells Share that nothing was saved.
            new MSGError("saveimage", e.getMessage(), this).execute();
            return null;
        }
        return file.getAbsolutePath();
    }
    /**
     * Returns the DISPLAY_NAME column of the first row; it expects the query to return a cursor
     * with at least one row.
     */
    private static String queryName(ContentResolver resolver, Uri uri) {
        Cursor returnCursor =
                resolver.query(uri, null, null, null, null);
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        returnCursor.moveToFirst();
        String name = returnCursor.getString(nameIndex);
        returnCursor.close();
        return name;
    }
}
