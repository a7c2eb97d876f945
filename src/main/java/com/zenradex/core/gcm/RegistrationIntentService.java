/*
 * Runs on the IntentService worker thread, fetches the push token for the configured sender id and
 * posts it to "RegisterDevice".
 */
package com.zenradex.core.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ServiceResult;

/**
 * Registers the device for pushes: takes this install's push token and sends it to the server.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // getToken() blocks on the network, which the worker thread allows.
        String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_sender_id),
                GoogleCloudMessaging.INSTANCE_ID_SCOPE);
        // No listener is given, so the server's answer is ignored.
        App.getInstance().getWebService().request(ServiceResult.class, "RegisterDevice",
                ParamMap.create().add("token", token), null);
    }
}
