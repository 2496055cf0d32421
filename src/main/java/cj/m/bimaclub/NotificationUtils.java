/*
 * Posts a notification with the app name as its title and the given text, which opens Home when
 * tapped. On Android O and later it first registers the "bimaclub" channel, which the builder then
 * names.
 */
package cj.m.bimaclub;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Shows a push message as a notification that opens Home when tapped.
 */
public class NotificationUtils {
    static final String CHANNEL_ID = "bimaclub";
    private Context context;

    public NotificationUtils(Context context) {
        this.context = context;
    }

    public void Noti(String body) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists leaves it in place, so each call may create
            // it again without error.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, Home.class);
        // NEW_TASK is required when the context is not an activity, such as a messaging service.
        // CLEAR_TOP brings back an existing Home instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // The id is the current time cut to an int, so notifications posted in different
        // milliseconds stand side by side rather than replacing each other.
        manager.notify((int) System.currentTimeMillis(), builder.build());
    }
}
