/*
 * Answers other apps' account queries. On a GET_ACCOUNTS broadcast, and only when a user is signed
 * in here, it fires the querier's pending intent with this user's details and a pending intent for
 * this app's XAppService GET_SESSION; other actions are ignored.
 */
package com.zenradex.app.xapp;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenradex.app.App;
import com.zenradex.core.UserManager;

public class XAppReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        switch(intent.getAction()) {
            case XAppService.GET_ACCOUNTS:
                performGetAccounts(context, intent);
                break;
        }
    }

    private void performGetAccounts(Context context, Intent intent) {
        UserManager authManager = App.getInstance().getUserManager();
        Log.i("XAPP", App.getInstance().getPackageName() + "GET_ACCOUNTS: " + (authManager.isAuthenticated() ? "true" : "false"));
        // Without a signed-in user no reply is sent, so this app is absent from the querier's
        // results.
        if (authManager.isAuthenticated()) {
            Intent result = new Intent();
            result.putExtra(XAppService.ARG_USER_ID, authManager.getId());
            result.putExtra(XAppService.ARG_USER_EMAIL, authManager.getEmail());
            result.putExtra(XAppService.ARG_USER_NAME, authManager.getName());
            result.putExtra(XAppService.ARG_USER_HAS_AVATAR, authManager.hasAvatar());
            result.putExtra(XAppService.ARG_PACKAGE_NAME, context.getPackageName());

            // The querier later fires this with its own fill-in extras to ask this app for a
            // session.
            Intent getSessionIntent = new Intent(XAppService.GET_SESSION, null, context, XAppService.class);
            PendingIntent getSessionPendingIntent = PendingIntent.getService(context, 0,
                    getSessionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            result.putExtra(XAppService.ARG_PENDING_INTENT, getSessionPendingIntent);

            PendingIntent returnToPendingIntent = intent.getParcelableExtra(XAppService.ARG_PENDING_INTENT);
            try {
                // The extras of result are filled into the querier's PROCESS_ACCOUNT intent, which
                // delivers them to that app's XAppService.
                returnToPendingIntent.send(context, 0, result);
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }
}
