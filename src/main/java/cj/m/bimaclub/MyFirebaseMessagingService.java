/*
 * Receives Firebase Cloud Messaging messages for the app. When a message has a data payload, its
 * "body" value is handed to NotificationUtils to show. A notification payload is only logged. The
 * stored customer ID is read on each message.
 */
package cj.m.bimaclub;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    NotificationUtils notificationUtils;
    final String TAG = "resxyz";
    SharedPreferences sharedPreferences;
    String customerid;
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        notificationUtils=new NotificationUtils(this);
        sharedPreferences=getSharedPreferences("BIMACLUB", Context.MODE_PRIVATE);
        customerid=sharedPreferences.getString("ID","0");
        // Data payloads arrive here whether the app is in the foreground or background.
        // Notification payloads only reach this method in the foreground.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        // get returns null when the data has no "body" key, and that null is passed on unchanged.
        String body=remoteMessage.getData().get("body");
            sendMyNotification(body);
        }

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

        }

    }

    private void sendMyNotification(String body) {
        notificationUtils.Noti(body);


    }
}
