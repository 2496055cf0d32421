/*
 * Sends a form-encoded POST to the URL in the apiurl resource and returns the response body as
 * UTF-8 text. It blocks the calling thread for the whole round trip, so callers run it from
 * doInBackground.
 */
package cj.m.bimaclub;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts a form to the app's API URL (string resource apiurl) and returns the response body.
 * Runs on the calling thread, so callers use it from doInBackground.
 */
public class Networking {
    private Context context;

    public Networking(Context context) {
        this.context = context;
    }

    /**
     * Each key and value is URL-encoded as UTF-8 and the pairs are joined with '&'. For example,
     * {"x-data": "{\"api\":\"loadslider\"}"} becomes x-data=%7B%22api%22%3A%22loadslider%22%7D.
     * Pair order follows HashMap iteration and is not fixed.
     */
    public String Post(HashMap<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.apiurl)).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        // An HTTP error status makes getInputStream throw an IOException that reaches the caller;
        // the finally block still disconnects.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                body.write(buffer, 0, length);
            }
            // The whole body is buffered before decoding, so a multi-byte character split across
            // two reads still decodes intact.
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
