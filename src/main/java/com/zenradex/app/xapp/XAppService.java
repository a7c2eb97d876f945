/*
 * Handles the three messages exchanged between the apps, one at a time on IntentService's worker
 * thread. PROCESS_ACCOUNT and PROCESS_SESSION arrive at the querying app and are passed to its
 * XAppManager as onUserFound and onSessionCreated. GET_SESSION arrives at the answering app, which
 * asks the web service to authenticate the requesting package and returns the session id through
 * the pending intent supplied by the requester.
 */
package com.zenradex.app.xapp;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import com.android.volley.Response;
import com.zenradex.app.App;
import com.zenradex.core.models.User;
import com.zenradex.core.web.ExternalAuthenticationResult;
import com.zenradex.core.web.ParamMap;

public class XAppService extends IntentService {
    /**
     * Reused for three callbacks: in GET_ACCOUNTS it points at the querier's PROCESS_ACCOUNT, in
     * the account reply at the answerer's GET_SESSION, and in the session request at the
     * requester's PROCESS_SESSION.
     */
    public final static String ARG_PENDING_INTENT = "pending_intent";
    public final static String ARG_USER_ID = "user_id";
    public final static String ARG_USER_EMAIL = "user_email";
    public final static String ARG_USER_NAME = "user_name";
    public final static String ARG_USER_HAS_AVATAR = "user_has_avatar";
    public final static String ARG_PACKAGE_NAME = "package_name";
    public final static String ARG_SESSION_ID = "session_id";

    /** Held only by the family's apps (signature level): their broadcasts reach only each other. */
    public final static String PERMISSION = "com.zenradex.permission.XAPP";

    public final static String GET_ACCOUNTS = "com.zenradex.xapp.GET_ACCOUNTS";
    public final static String PROCESS_ACCOUNT = "com.zenradex.xapp.PROCESS_ACCOUNT";

    public final static String GET_SESSION = "com.zenradex.xapp.GET_SESSION";
    public final static String PROCESS_SESSION = "com.zenradex.xapp.PROCESS_SESSION";

    public XAppService() {
        super("XAppService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        switch(intent.getAction()) {
            case PROCESS_ACCOUNT:
                User user = new User();
                // Missing extras default to id 0 and no avatar.
                user.setId(intent.getIntExtra(ARG_USER_ID, 0));
                user.setEmail(intent.getStringExtra(ARG_USER_EMAIL));
                user.setName(intent.getStringExtra(ARG_USER_NAME));
                user.setHasAvatar(intent.getBooleanExtra(ARG_USER_HAS_AVATAR, false));
                String appPackageName = intent.getStringExtra(ARG_PACKAGE_NAME);
                PendingIntent sessionIntent = intent.getParcelableExtra(ARG_PENDING_INTENT);
                App.getInstance().getXAppManager().onUserFound(user, appPackageName, sessionIntent);
                break;
            case PROCESS_SESSION:
                String sessionId = intent.getStringExtra(ARG_SESSION_ID);
                App.getInstance().getXAppManager().onSessionCreated(sessionId);
                break;
            case GET_SESSION:
                // Package name added by the requester in requestSession, sent to the web service
                // as the package parameter.
                final String packageName = intent.getStringExtra(ARG_PACKAGE_NAME);
                // The request is asynchronous, so this case returns before the session id is sent
                // back; the callback keeps the final intent so it can reach the requester's
                // pending intent.
                App.getInstance().getWebService().request(ExternalAuthenticationResult.class, "AuthenticateExternal",
                        ParamMap.create().add("package", packageName), new Response.Listener<ExternalAuthenticationResult>() {
                    @Override
                    public void onResponse(ExternalAuthenticationResult response) {
                        Intent result = new Intent();
                        result.putExtra(ARG_SESSION_ID, response.getSessionId());

                        Log.i("XAPP", "got session");
                        PendingIntent returnToPendingIntent = intent.getParcelableExtra(ARG_PENDING_INTENT);
                        try {
                            returnToPendingIntent.send(XAppService.this.getBaseContext(), 0, result);
                        } catch (PendingIntent.CanceledException e) {
                            e.printStackTrace();
                        }
                    }
                });

                Log.i("XAPP", App.getInstance().getPackageName() + "GET_SESSION: packageName: " + packageName);
                break;
        }
    }
}
