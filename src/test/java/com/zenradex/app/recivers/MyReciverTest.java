package com.zenradex.app.recivers;

import android.content.Intent;

import com.zenradex.app.MainActivity;
import com.zenradex.app.ScreenTest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyReciverTest extends ScreenTest {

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

        activity.getApp().getUserManager().logout();
        shadowOf(activity.getApplication()).clearBroadcastIntents();
        assertTrue(responses(activity).isEmpty());
    }
}
