/*
 * Sends one error report from a background thread: the type, the message and the stored account ID
 * ("0" before sign-in) go as a JSON object in the "x-data" form field, tagged api "msgerror". A
 * failure to send is dropped, so reporting never throws into the caller; start it with execute().
 */
package cj.m.bimaclub;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Reports a failure (where it happened and its message) to the server as api "msgerror",
 * with the account id.
 */
public class MSGError extends AsyncTask<Void, Void, Void> {
    private String type, message;
    private Context context;

    public MSGError(String type, String message, Context context) {
        this.type = type;
        this.message = message;
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            JSONObject object = new JSONObject();
            object.put("type", type);
            object.put("msg", message);
            object.put("id", context.getSharedPreferences("BIMACLUB", Context.MODE_PRIVATE).getString("ID", "0"));
            object.put("api", "msgerror");
            HashMap<String, String> map = new HashMap<>();
            map.put("x-data", object.toString());
            new Networking(context).Post(map);
        } catch (Exception e) {

        }
        return null;
    }
}
