/*
 * Checks the app's answer to a sign-in request broadcast. A request naming another package gets
 * one response intent that carries the signed-in name, and no response comes when signed out. The
 * response must reach receivers of the app's own package but not those of the other package.
 */
package com.zenradex.app.recivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.zenradex.app.MainActivity;
import com.zenradex.app.ScreenTest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyReciverTest extends ScreenTest {

    /**
     * Sends the request as another package would, waits 300 ms, and returns every recorded
     * broadcast with the response action. Robolectric keeps these broadcasts across calls, so a
     * second call must follow clearBroadcastIntents.
     */
    private List<Intent> responses(MainActivity activity) {
        activity.sendBroadcast(new Intent("com.zenradex.login.request").putExtra("package", "com.zenradex.other"));
        idle(300);
        List<Intent> responses = new ArrayList<>();
        for (Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents())
            if ("com.zenradex.login.response".equals(intent.getAction()))
                responses.add(intent);
        return responses;
    }

    @Test
    public void answersALoginRequestWithTheSignedInName() {
        MainActivity activity = launchSignedIn("Ann Lee", "ann@example.com", "secret1");
        List<Intent> responses = responses(activity);
        assertEquals(1, responses.size());
        assertEquals("com.zenradex.other", responses.get(0).getPackage());
        assertEquals("Ann Lee", responses.get(0).getStringExtra("username"));

        // Signed out, the same request must bring no response at all.
        activity.getApp().getUserManager().logout();
        shadowOf(activity.getApplication()).clearBroadcastIntents();
        assertTrue(responses(activity).isEmpty());
    }

    @Test
    public void theAnswerReachesOnlyTheFamilysApps() throws Exception {
        MainActivity activity = launchSignedIn("Ann Lee", "ann@example.com", "secret1");
        final List<String> heard = new ArrayList<>();
        // The listener records the package of the context it was registered through, so the list
        // shows which packages heard the response.
        BroadcastReceiver listener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(context.getPackageName());
            }
        };
        // The app itself is of the family; an app installed beside it, asking under its own name, is not.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.zenradex.other";
        shadowOf(activity.getPackageManager()).installPackage(other);
        activity.getApplication().registerReceiver(listener, new IntentFilter("com.zenradex.login.response"));
        activity.createPackageContext(other.packageName, 0).registerReceiver(listener, new IntentFilter("com.zenradex.login.response"));
        responses(activity);
        // Although the request named the other package, only the app's own package may have heard
        // the answer.
        assertEquals(Collections.singletonList(activity.getPackageName()), heard);
    }
}
