/*
 * Checks the push path. A message given to AppGcmListenerService becomes a notification, and the
 * notification's tap intent opens MainActivity on the profile. RegistrationIntentService must send
 * this device's instance ID token to the test server.
 */
package com.zenradex.core.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.zenradex.app.MainActivity;
import com.zenradex.app.R;
import com.zenradex.app.ScreenTest;
import com.zenradex.app.fragments.profile.ProfileFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends ScreenTest {

    /** A push as the GCM stand-in takes it: a start of the listener service whose extras are the message. */
    private void deliver(Context context, String action, String actionId) {
        Intent push = new Intent(context, AppGcmListenerService.class)
                .putExtra("from", "100000000001")
                .putExtra("title", "Achievement unlocked")
                .putExtra("text", "You answered your first question")
                .putExtra("action", action)
                .putExtra("actionId", actionId)
                .putExtra("actionColor", "#FF8800");
        // startCommand with start id 1 hands the intent over as a started service receives it.
        Robolectric.buildService(AppGcmListenerService.class, push).create().startCommand(0, 1);
    }

    private ShadowNotificationManager notifications(Context context) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void anAchievementPushOpensTheProfileFromItsNotification() {
        final MainActivity activity = launchSignedIn("Ann Lee", "ann@example.com", "secret1");
        deliver(activity, "CheckAchievements", "3");
        waitFor("the notification", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return notifications(activity).size() == 1;
            }
        });
        Notification notification = notifications(activity).getAllNotifications().get(0);
        assertEquals("Achievement unlocked", shadowOf(notification).getContentTitle().toString());
        // The push's CheckAchievements action becomes LoadProfile on the tap intent, while
        // actionId 3 passes through unchanged.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("LoadProfile", open.getStringExtra("action"));
        assertEquals("3", open.getStringExtra("actionId"));

        // Building the activity from the saved intent stands for the tap, which must end on the
        // profile screen.
        controller = Robolectric.buildActivity(MainActivity.class, open).setup();
        waitFor("the profile", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return currentFragment() instanceof ProfileFragment;
            }
        });
    }

    @Test
    public void registrationSendsThisDevicesTokenToTheServer() {
        MainActivity activity = launchSignedIn("Ann Lee", "ann@example.com", "secret1");
        Robolectric.buildService(RegistrationIntentService.class).create().get().onHandleIntent(new Intent());
        // The expected token is read for the same sender id and scope, so the server must hold
        // exactly that token.
        final String token = InstanceID.getInstance(activity)
                .getToken(activity.getString(R.string.gcm_sender_id), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
        waitFor("the token at the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.hasPushToken(token);
            }
        });
    }
}
