/*
 * Shows one image, whose URL comes from the IMAGE intent extra, and lets a verified user share it,
 * send it straight to a messaging app, or save it to the gallery. The ISV preference controls
 * this: "0" makes the window secure, and only "1" enables the three actions. Each button sets the
 * shared flags iswhats and isdownload and then starts a Share task. That task downloads the bitmap
 * and writes it as a JPEG through SaveImage, whose folder getAbsoluteFile picks from isdownload.
 * Its onPostExecute then reads iswhats and its own isshare to choose what to do with the file, so
 * the flags must be set before execute().
 */
package cj.m.bimaclub;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ViewImagge extends AppCompatActivity {

String image,isv;
ImageView imageView;
SharedPreferences sharedPreferences;
/**
 * isdownload picks the storage root in getAbsoluteFile, and iswhats picks the targeted send in
 * onPostExecute; each button assigns both before starting a task.
 */
boolean isdownload=false;boolean iswhats=false;
Bitmap bitmap;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences=getSharedPreferences("BIMACLUB",MODE_PRIVATE);
        // When the key is absent the default "0" applies, so the user is treated as unverified and
        // the window is made secure.
        isv=sharedPreferences.getString("ISV","0");
        if(isv.equals("0")) {
            // FLAG_SECURE is applied before setContentView, so the window is secure from its first
            // frame and blocks screenshots and screen recording.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.viewimage);
        imageView=findViewById(R.id.imageView);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Trimming turns a whitespace-only URL into an empty string, which the isEmpty checks in
        // each button then reject.
        image=getIntent().getStringExtra("IMAGE").trim();
        findViewById(R.id.sharex).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isv.equals("1")) {
                    iswhats=false;
                    isdownload = false;
                    if(TextUtils.isEmpty(image)){
                        Dialogs.Alert("Unable to share image",ViewImagge.this);
                    }else {
                        // With iswhats and isdownload both false and isshare true, onPostExecute
                        // opens the system share chooser.
                        new Share(true).execute();
                    }
                }
                else {
                    Dialogs.Alert("You can not share because your account is not verified",ViewImagge.this);
                }
            }
        });
        findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isv.equals("1")) {



                    iswhats=false;
                    isdownload = true;
                    if(TextUtils.isEmpty(image)){
                        Dialogs.Alert("Unable to share image",ViewImagge.this);
                    }else {
                        // isdownload true sends the file to the external storage root, and isshare
                        // false makes onPostExecute insert it into MediaStore.
                        new Share(false).execute();
                    }
                }
                else {
                    Dialogs.Alert("You can not share because your account is not verified",ViewImagge.this);
                }
            }
        });
        findViewById(R.id.whatsapp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isv.equals("1")) {
                    iswhats=true;
                    isdownload = false;
                    if(TextUtils.isEmpty(image)){
                        Dialogs.Alert("Unable to share image",ViewImagge.this);
                    }else {
                        // Because iswhats is true, onPostExecute takes the targeted-send branch
                        // and ignores isshare.
                        new Share(true).execute();
                    }
                }
                else {
                    Dialogs.Alert("You can not share because your account is not verified",ViewImagge.this);
                }
            }
        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Caching is disabled, so the image is refetched every time it is shown; the Share task
        // downloads it again on its own.
        Glide.with(this).load(image)
                .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                .placeholder(R.drawable.blur).into(imageView);
    }
    /**
     * Broadcasts a media scan for the saved file so gallery apps index it without waiting for a
     * full rescan.
     */
    private void refreshGallery(String path) {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(new File(path)));
        sendBroadcast(scanIntent);
    }

    /**
     * With isdownload true, directoryName is ignored and the external storage root is returned.
     * Otherwise the result is directoryName under the app's external files directory when storage
     * is mounted, or under the internal files directory when it is not; for a share this gives
     * <externalFilesDir>/bimax.
     */
    private File getAbsoluteFile(String directoryName) {
        File file = null;
        if(isdownload){
            file = Environment.getExternalStorageDirectory();
        }else {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                file = new File(getExternalFilesDir(null), directoryName);
            } else {
                file = new File(getFilesDir(), directoryName);
            }
        }


        return file;
    }
    /**
     * Returns the absolute path of the new file, or null if anything in the try block throws. A
     * null bitmap (an undecodable download) fails at compress and so also yields null.
     */
    private String SaveImage(Bitmap finalBitmap) {

        File myDir=getAbsoluteFile("bimax");
        if(!myDir.exists())
        {
            // The result of mkdirs is not checked; a directory that could not be created shows up
            // as an exception when the stream opens.
            myDir.mkdirs();
        }
        // The name is built from the current millisecond, for example IMG_1700000000000.jpeg, so
        // repeated saves do not overwrite each other.
        String fname="IMG_"+System.currentTimeMillis()+".jpeg";
        File file = new File (myDir, fname);
        try (FileOutputStream out = new FileOutputStream(file))
        {
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } catch (Exception e)
        {
            Log.e("resx",e.getMessage());
            e.printStackTrace();
            new MSGError("saveimage",e.getMessage(),this).execute();
            return null;
        }
        return  file.getAbsolutePath();
    }
    /**
     * Runs the download and save on a worker thread, then acts on the result on the UI thread.
     * imagePath stays null if the download or the save fails.
     */
    private class Share extends AsyncTask<Void,Void,Void>{
ProgressDialog progressDialog;
/**
 * Chosen per task by the constructor; onPostExecute reads it only when iswhats is false.
 */
boolean isshare;
/**
 * Written on the worker thread in doInBackground and read on the UI thread in onPostExecute, which
 * AsyncTask runs after it.
 */
String imagePath;
        public Share(boolean isshare) {
this.isshare=isshare;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog=new ProgressDialog(ViewImagge.this);
            progressDialog.setMessage("Please wait...");
            // Because the dialog cannot be cancelled, no other button can be tapped while the task
            // is running.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            // download or save failed
            if (imagePath == null) {
                Dialogs.Alert("Unable to share image", ViewImagge.this);
                return;
            }
            if(iswhats){
                Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
                whatsappIntent.setType("text/plain");
                whatsappIntent.setPackage("com.whatsapp");
                whatsappIntent.putExtra(Intent.EXTRA_TEXT, "");


                // Before API 24 a plain file URI is passed. From API 24 on, a file URI leaving the
                // app throws, so a FileProvider content URI is used instead; its authority must
                // match the provider declared in the manifest.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    whatsappIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
                } else {
                    whatsappIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                            ViewImagge.this, "cj.m.bimaclub", new File(imagePath)));
                }

                // This setType replaces the earlier text/plain type, so the intent is sent as an
                // image.
                whatsappIntent.setType("image/*");
                whatsappIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivity(whatsappIntent);
                } catch (ActivityNotFoundException ex) {
                    // Runs only when no activity handles the first package; the same intent is
                    // retried with the second package, and a toast is shown if that also fails.
                    Intent whatsappIntent2 = new Intent(Intent.ACTION_SEND);
                    whatsappIntent2.setType("text/plain");
                    whatsappIntent2.setPackage("com.whatsapp.w4b");
                    whatsappIntent2.putExtra(Intent.EXTRA_TEXT, "");

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        whatsappIntent2.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
                    } else {
                        whatsappIntent2.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                                ViewImagge.this, "cj.m.bimaclub", new File(imagePath)));
                    }

                    whatsappIntent2.setType("image/*");
                    whatsappIntent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        startActivity(whatsappIntent2);
                    } catch (Exception exx) {
                        Toast.makeText(ViewImagge.this, "No App Found", Toast.LENGTH_SHORT).show();

                    }
                }
            }else {
                if (isshare) {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("image/*");
                    Uri screenshotUri = null;

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        screenshotUri = Uri.fromFile(new File(imagePath));
                    } else {
                        screenshotUri = FileProvider.getUriForFile(
                                ViewImagge.this, "cj.m.bimaclub", new File(imagePath));
                    }

                    sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                    sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(sharingIntent, "Share with"));
                } else {
                    // Inserts a decoded copy of the saved file into MediaStore with empty title
                    // and description; the JPEG on disk is kept and scanned as well.
                    MediaStore.Images.Media.insertImage(getContentResolver(), BitmapFactory.decodeFile(imagePath), "", "");
                    refreshGallery(imagePath);

                    Dialogs.Alert("Successfully Downloaded", ViewImagge.this);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Reads the image field on the worker thread; any exception here leaves imagePath
                // unset.
                URL url = new URL(image);
                HttpURLConnection connection = (HttpURLConnection) url
                        .openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
             // SaveImage runs here on the worker thread, so the JPEG compression and file write
             // stay off the UI thread.
             imagePath=SaveImage(myBitmap);
            }catch (Exception e){}
            return null;
        }
    }
}
