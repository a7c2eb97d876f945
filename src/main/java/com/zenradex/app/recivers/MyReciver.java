/*
 * Answers login requests from other apps: when the app's user is authenticated, it broadcasts a
 * login response carrying the user's name to the package named in the request's "package" extra.
 * Incoming login responses are only written to the debug log.
 */
package com.zenradex.app.recivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenradex.app.App;
import com.zenradex.app.xapp.XAppService;
import com.zenradex.core.UserManager;

public class MyReciver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.zenradex.login.request")) {
            UserManager userManager = App.getInstance().getUserManager();
            if (userManager.isAuthenticated()) {
                Intent loginResponse = new Intent();
                loginResponse.setPackage(intent.getStringExtra("package"));
                loginResponse.setAction("com.zenradex.login.response");
                loginResponse.putExtra("username", userManager.getName());
                // Only receivers holding XAppService.PERMISSION get this reply, and nothing at all
                // is sent while the user is not authenticated.
                context.sendBroadcast(loginResponse, XAppService.PERMISSION);
            }
        } else if (intent.getAction().equals(("com.zenradex.login.response"))) {
            Log.d("MyReciver", "User: " + intent.getStringExtra("username"));
        }
    }
}
