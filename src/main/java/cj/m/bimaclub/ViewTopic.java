/*
 * Shows one topic day built from the extras Topics sends. The play button drives a single
 * MediaPlayer kept in a field from the first tap until onDestroy releases it. The PDF button runs
 * a task that downloads into a per-month, per-day file off the main thread. Back on the main
 * thread, it hands a FileProvider URI to whatever app views PDFs.
 */
package cj.m.bimaclub;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;

/**
 * One day of a month's topics, from the extras Topics passes: its title and image, its AUDIO
 * played from the server, and its PDF downloaded under bimax/ and handed to a PDF viewer.
 */
public class ViewTopic extends AppCompatActivity {
    String day, month, title, image, audio, pdf;
    MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewtopic);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent send = getIntent();
        day = send.getStringExtra("D");
        month = send.getStringExtra("M");
        title = send.getStringExtra("TITLE");
        image = send.getStringExtra("IMAGE");
        audio = send.getStringExtra("AUDIO");
        pdf = send.getStringExtra("PDF");
        ((TextView) findViewById(R.id.toolbar_title)).setText("Day " + day);
        ((TextView) findViewById(R.id.title)).setText(title);
        // The blur drawable shows while the image loads.
        Glide.with(this).load(image).placeholder(R.drawable.blur).into((ImageView) findViewById(R.id.imageView));
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playAudio();
            }
        });
        findViewById(R.id.pdf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new OpenPdf().execute();
            }
        });
    }

    // The first tap streams the audio; later taps pause and resume it.
    private void playAudio() {
        // Once the player exists, taps only toggle between pause and resume; the audio URL is
        // never loaded again.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            } else {
                mediaPlayer.start();
            }
            return;
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(audio);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            // prepareAsync returns at once, and the listener starts playback when the stream is
            // ready, so the network work stays off the main thread.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // setDataSource throws on a bad or null URL. Releasing the player and setting the
            // field to null lets the next tap start over.
            mediaPlayer.release();
            mediaPlayer = null;
            Toast.makeText(this, "Unable to play audio", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Releasing frees the player and stops playback when the screen goes away; the null check
        // covers a screen where play was never tapped.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    private class OpenPdf extends AsyncTask<Void, Void, File> {
        @Override
        protected File doInBackground(Void... voids) {
            // Uses the app's external files folder when storage is mounted, otherwise internal
            // storage; either way the file goes in a bimax folder.
            File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                    ? new File(getExternalFilesDir(null), "bimax") : new File(getFilesDir(), "bimax");
            dir.mkdirs();
            // For month "1" and day "11" the name is topic_1_11.pdf, so each day keeps a single
            // file that the next download replaces.
            File file = new File(dir, "topic_" + month + "_" + day + ".pdf");
            // Deleting first means a file left by an earlier download cannot pass the length check
            // below when this download writes nothing.
            file.delete();
            FileDownloader.downloadFile(pdf, file);
            // Success is judged only by a non-empty file; a missing or zero-length file yields
            // null.
            return file.length() > 0 ? file : null;
        }

        @Override
        protected void onPostExecute(File file) {
            if (file == null) {
                Toast.makeText(ViewTopic.this, "Unable to open PDF", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The authority must match a FileProvider the app declares, and the file must lie
            // under one of its configured paths, or getUriForFile throws.
            intent.setDataAndType(FileProvider.getUriForFile(ViewTopic.this, "cj.m.bimaclub", file), "application/pdf");
            // The file is private to the app, so the viewer gets read access to this URI only.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(ViewTopic.this, "No App Found", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
