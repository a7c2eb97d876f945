package com.zenradex.core.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

/**
 * Registers the device for pushes. No push service is available to this build, so it only logs
 * the request.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegistrationService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "Push registration requested; no push service is available");
    }
}
