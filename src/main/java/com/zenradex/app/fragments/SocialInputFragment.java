/*
 * Base for screens that obtain a Facebook or Google access token and hand it to subclasses through
 * onSocialConnectionSuccess or onSocialConnectionFailure. Facebook login runs through
 * LoginManager, whose results come back through onActivityResult into the callback manager and are
 * queued. Google runs through a GoogleApiClient whose failed connections are resolved
 * interactively, after which a background task fetches an OAuth token. Queued results, including a
 * Google token obtained after a recovery screen, are delivered from onResume, while a token
 * fetched directly is delivered as soon as the task finishes.
 */
package com.zenradex.app.fragments;

import android.accounts.Account;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.zenradex.app.AppActivity;
import com.zenradex.app.R;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.core.web.AuthenticationResult;
import com.zenradex.core.web.ServiceError;

import java.io.IOException;
import java.util.Arrays;

public abstract class SocialInputFragment extends InputFragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, FacebookCallback<LoginResult> {

    protected static final String SERVICE_FACEBOOK = "Facebook";
    protected static final String SERVICE_GOOGLE = "Google";

    private static final int GOOGLE_REQUEST_CODE = 18;
    private static final int GOOGLE_RECOVER_REQUEST_CODE = 19;
    private static final String GOOGLE_SCOPE_USER_INFO = "https://www.googleapis.com/auth/userinfo.profile";
    private static final String GOOGLE_SCOPE_USER_EMAIL = "https://www.googleapis.com/auth/userinfo.email";
    private static final String GOOGLE_RECOVER_TOKEN = "recover";

    private CallbackManager facebookCallbackManager;

    private GoogleApiClient googleApiClient;
    /**
     * googleIsResolving is true while a resolution screen started by onConnectionFailed is open,
     * which blocks a second one; googleShouldResolve is true from a user-started Google connect
     * until it succeeds or is given up, so other connection failures stay silent.
     */
    private boolean googleIsResolving = false;
    private boolean googleShouldResolve = false;

    /**
     * One pending result held from its callback until onResume, where a null token means failure.
     * A second result queued before delivery overwrites the first.
     */
    private String queuedService;
    private String queuedAccessToken;
    private String queuedAccessTokenExtra;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        facebookCallbackManager = CallbackManager.Factory.create();
        // Facebook login results reach this callback only through the forwarding in
        // onActivityResult below.
        LoginManager.getInstance().registerCallback(facebookCallbackManager, this);

        googleApiClient = new GoogleApiClient.Builder(getContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_PROFILE)
                .build();
    }

    @Override
    public void onResume() {
        super.onResume();
        handleQueuedSocialAuthentication();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disconnects the Google client built in onCreate, which is connected only on demand by
        // connectGoogle, a resolution result or a failed resolution start.
        googleApiClient.disconnect();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        facebookCallbackManager.onActivityResult(requestCode, resultCode, intent);

        // Result of a resolution screen. A non-OK result drops the intent to resolve, so if the
        // reconnect fails again onConnectionFailed stays silent instead of reopening the screen;
        // an OK result reconnects and keeps resolving.
        if (requestCode == GOOGLE_REQUEST_CODE) {
            if (resultCode != Activity.RESULT_OK) {
                googleShouldResolve = false;
            }

            googleIsResolving = false;
            googleApiClient.connect();
        }

        // After the recovery screen started by GetGoogleIdTokenTask, the token comes in the result
        // extras and is queued for onResume rather than delivered here.
        if (requestCode == GOOGLE_RECOVER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            queueSocialAuthentication(
                    SERVICE_GOOGLE, intent.getExtras().getString("authtoken"), null
            );
        }
    }

    private void queueSocialAuthentication(String service, String accessToken, String accessTokenExtra) {
        queuedService = service;
        queuedAccessToken = accessToken;
        queuedAccessTokenExtra = accessTokenExtra;
    }

    /**
     * Fields are cleared after delivery so each queued result reaches the subclass once, even
     * across repeated resumes.
     */
    private void handleQueuedSocialAuthentication() {
        if (queuedService != null) {
            if (queuedAccessToken != null) {
                onSocialConnectionSuccess(queuedService, queuedAccessToken, queuedAccessTokenExtra);
            } else {
                onSocialConnectionFailure(queuedService);
            }

            queuedService = null;
            queuedAccessToken = null;
            queuedAccessTokenExtra = null;
        }
    }

    protected void connectFacebook() {
        String[] permissions = {"public_profile", "email", "user_friends"};
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(permissions));
    }

    protected void connectGoogle() {
        // The Google connection starts only after the accounts permission is granted; a denial
        // does nothing and leaves both flags unchanged.
        getApp().getActivity().promptGetAccountsPermissions(new AppActivity.PermissionRequestCallback() {
            @Override
            public void onResponse(boolean granted) {
                if (granted) {
                    googleShouldResolve = true;
                    googleApiClient.connect();
                }
            }
        });
    }

    /**** FACEBOOK ****/

    @Override
    public void onSuccess(LoginResult loginResult) {
        AccessToken accessToken = loginResult.getAccessToken();
        // Queues the token with its expiry as a decimal string of epoch milliseconds in the extra
        // slot; the Google paths pass null there.
        queueSocialAuthentication(
                SERVICE_FACEBOOK,
                accessToken.getToken(),
                Long.toString(accessToken.getExpires().getTime())
        );
    }

    @Override
    public void onCancel() {
        // do nothing
    }

    @Override
    public void onError(FacebookException exception) {
        // An error queues a null token, which handleQueuedSocialAuthentication turns into a
        // failure call; a cancel queues nothing at all.
        queueSocialAuthentication(SERVICE_FACEBOOK, null, null);
    }

    /**** GOOGLE ****/

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Acts only when the user asked to connect and no resolution screen is already open. If
        // starting the resolution throws, the connection is simply retried.
        if (!googleIsResolving && googleShouldResolve) {
            if (result.hasResolution()) {
                try {
                    result.startResolutionForResult(getActivity(), GOOGLE_REQUEST_CODE);
                    googleIsResolving = true;
                } catch (IntentSender.SendIntentException ex) {
                    googleIsResolving = false;
                    googleApiClient.connect();
                }
            } else {
                showGoogleErrorDialog();
            }
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Clearing the flag first means a later failed connection will not reopen a resolution
        // screen.
        googleShouldResolve = false;
        new GetGoogleIdTokenTask().execute();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // do nothing
    }

    private class GetGoogleIdTokenTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String accountName = Plus.AccountApi.getAccountName(googleApiClient);
            Account account = new Account(accountName, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
            String scope = "oauth2: " + GOOGLE_SCOPE_USER_INFO + " " + GOOGLE_SCOPE_USER_EMAIL;

            String token;
            try {
                token = GoogleAuthUtil.getToken(getContext(), account, scope);
            } catch (UserRecoverableAuthException ex) {
                // A recoverable error opens the consent screen and returns a marker string, so
                // onPostExecute reports neither success nor failure; the real token arrives
                // through onActivityResult.
                startActivityForResult(ex.getIntent(), GOOGLE_RECOVER_REQUEST_CODE);
                token = GOOGLE_RECOVER_TOKEN;
            } catch (IOException | GoogleAuthException ex) {
                // Any other error yields null, which onPostExecute reports as a failure.
                token = null;
            }

            return token;
        }

        @Override
        protected void onPostExecute(String token) {
            if (token != null) {
                if (!token.equals(GOOGLE_RECOVER_TOKEN)) {
                    onSocialConnectionSuccess(SERVICE_GOOGLE, token, null);
                }
            } else {
                onSocialConnectionFailure(SERVICE_GOOGLE);
            }
        }
    }

    /**
     * Shows the Play services error dialog only when services are unavailable and the error is
     * user-resolvable; cancelling that dialog, or an unresolvable error, stops further resolution.
     * When services report SUCCESS nothing changes and googleShouldResolve stays true.
     */
    private void showGoogleErrorDialog() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(getContext());

        if (status != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(status)) {
                googleApiAvailability.getErrorDialog(
                        getActivity(), status, GOOGLE_REQUEST_CODE,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                googleShouldResolve = false;
                            }
                        }).show();
            } else {
                googleShouldResolve = false;
            }
        }
    }

    /**
     * Checks run in order, so the fault check takes precedence; NO_CONNECTION is matched by
     * identity, and every other error gets the generic dialog.
     */
    protected void handleSocialAuthenticationError(AuthenticationResult result) {
        ServiceError error = result.getError();
        if (error.hasFault(128)) {
            MessageDialog.create(getContext(),
                    R.string.login_error_popup_title,
                    R.string.error_social_conflict,
                    R.string.action_ok
            ).show(getChildFragmentManager());
        } else if (error == ServiceError.NO_CONNECTION) {
            MessageDialog.showNoConnectionDialog(getContext(), getChildFragmentManager());
        } else {
            MessageDialog.showUnknownErrorDialog(getContext(), getChildFragmentManager());
        }
    }

    protected abstract void onSocialConnectionSuccess(String service, String accessToken, String accessTokenExtra);

    protected abstract void onSocialConnectionFailure(String service);
}
