package com.zenradex.core.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenradex.app.App;

/** Enabled while progress waits to be pushed: once the device is online again, it syncs. */
public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        App app = App.getInstance();
        if (app.getWebService().isNetworkAvailable())
            app.getProgressManager().sync();
    }
}
