/*
 * Drives the messaging service directly. A data message without "body" posts nothing. One with a
 * body posts a notification showing that text, on a registered channel, that opens Home when
 * tapped.
 */
package cj.m.bimaclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MessagingTest extends AppTest {
    @Test
    public void dataMessageShowsItsBodyAndOpensHome() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        service.onMessageReceived(new RemoteMessage.Builder("agents").build());
        // Shows that the message without a body reached no notification.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        service.onMessageReceived(new RemoteMessage.Builder("agents").addData("body", "Renewal camp on Friday").build());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Renewal camp on Friday", notification.extras.getString(Notification.EXTRA_TEXT));
        // The channel must exist on the manager, not just be named by the notification.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        assertEquals(Home.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
