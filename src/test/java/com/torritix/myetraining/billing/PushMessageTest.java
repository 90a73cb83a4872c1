/*
 * Drives the app's push listener service with hand-built messaging intents under Robolectric and
 * reads the result back from the shadowed notification manager. Each call to receive starts a
 * fresh service instance, and the assertions see the notifications posted by both deliveries
 * together.
 */
package com.torritix.myetraining.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.torritix.myetraining.Constants;
import com.torritix.myetraining.service.MetGcmListenerService;
import com.torritix.myetraining.v2.dashboard.DashboardControllerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push message received by the app's messaging service becomes the app's notification. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    /**
     * Builds the intent that the messaging library delivers for an incoming message, with the
     * payload as plain extras. It then runs one create-then-start cycle of the service with flags
     * 0 and start id 1.
     */
    private static void receive(String type, String message) {
        Intent push = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        push.putExtra("from", "/topics/global");
        push.putExtra("type", type);
        push.putExtra("message", message);
        Robolectric.buildService(MetGcmListenerService.class, push).create().startCommand(0, 1);
    }

    @Test
    public void messageOfTypeZeroBecomesTheNotificationOthersAreDropped() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A type other than zero must post nothing. This is checked before the type-zero message
        // is sent, so that message cannot hide a wrong post.
        receive("3", "ignored");
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        receive("0", "A new challenge is waiting");
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("A new challenge is waiting", shadowOf(notification).getContentText().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DashboardControllerActivity.class.getName(), open.getComponent().getClassName());
        // The default of -1 makes a missing extra fail instead of matching zero.
        assertEquals(0, open.getIntExtra(Constants.Extras.GCM_NOTIFICATION_TYPE, -1));
    }
}
