/*
 * Builds the start screen. Five buttons each start a screen with the account's ISV flag, and the
 * Topics button also sends the typed month. A background task fetches the slider's image names
 * and, once it finishes, gives the whole list to the ViewPager. The images list is filled only off
 * the main thread and read only in onPostExecute, so the adapter never sees a half-filled list.
 * sharedPreferences is opened in onCreate before any listener that reads it can fire.
 */
package cj.m.bimaclub;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The start: pages the server's slider images and opens each screen with the extras it reads.
 * ISV comes from the "BIMACLUB" preferences, which the sign-in writes.
 */
public class Home extends AppCompatActivity {
    SharedPreferences sharedPreferences;
    ViewPager slider;
    EditText month;
    ArrayList<String> images = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        sharedPreferences = getSharedPreferences("BIMACLUB", MODE_PRIVATE);
        slider = findViewById(R.id.slider);
        month = findViewById(R.id.month);
        opens(R.id.profile, EditProfile.class);
        opens(R.id.generalinsurance, GeneralInsurance.class);
        opens(R.id.motivation, Motivation.class);
        opens(R.id.mutualfund, MutualFund.class);
        opens(R.id.topics, Topics.class);
        new LoadSlider().execute();
    }

    private void opens(int button, final Class<?> screen) {
        findViewById(button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Home.this, screen);
                // ISV falls back to "0" when no sign-in has stored it, the value an unverified
                // account also carries.
                intent.putExtra("ISV", sharedPreferences.getString("ISV", "0"));
                if (screen == Topics.class) {
                    // Only Topics gets M; the text is trimmed, so " 2 " is sent as "2" and an
                    // empty field as "".
                    intent.putExtra("M", month.getText().toString().trim());
                }
                startActivity(intent);
            }
        });
    }

    private class LoadSlider extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread after doInBackground. If the request failed, images holds
            // whatever was added before the failure, possibly nothing, and the adapter is set
            // anyway.
            slider.setAdapter(new ViewPagerAdapter(Home.this, images));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                String imageurl = getResources().getString(R.string.imageurl);
                JSONObject object = new JSONObject();
                object.put("api", "loadslider");
                HashMap<String, String> map = new HashMap<>();
                map.put("x-data", object.toString());
                // The response must be a JSON array of objects, each with an "image" field, and
                // each name is appended to the imageurl resource, e.g. imageurl + "welcome.png".
                // Any network or parse error ends the loop and is dropped.
                JSONArray array = new JSONArray(new Networking(Home.this).Post(map));
                for (int x = 0; x < array.length(); x++) {
                    images.add(imageurl + array.getJSONObject(x).getString("image"));
                }
            } catch (Exception e) {

            }
            return null;
        }
    }
}
