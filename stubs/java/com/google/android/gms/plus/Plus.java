/*
 * Stand-in for play-services-plus' Plus, which no package registry serves (stubs/, see README).
 * Google sign-in is a service that is not rebuilt: the Plus client connects at once when the
 * device holds a Google account (AccountManager, type com.google), and names the first one;
 * with none it fails with SIGN_IN_REQUIRED and no resolution, as there is no account picker here.
 */
package com.google.android.gms.plus;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

public final class Plus {
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    private static final Api.ClientKey<PlusClient> KEY = new Api.ClientKey<>();

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Plus.API",
            new Api.AbstractClientBuilder<PlusClient, Api.ApiOptions.NoOptions>() {
                @Override
                public PlusClient buildClient(Context context, Looper looper, ClientSettings settings,
                                              Api.ApiOptions.NoOptions options,
                                              GoogleApiClient.ConnectionCallbacks callbacks,
                                              GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new PlusClient(context, looper, callbacks);
                }
            }, KEY);

    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.login");

    public static final Account AccountApi = new Account() {
        @Override
        public String getAccountName(GoogleApiClient client) {
            return client.getClient(KEY).accountName;
        }
    };

    public interface Account {
        String getAccountName(GoogleApiClient client);
    }

    private Plus() {
    }

    static final class PlusClient implements Api.Client {
        private final Context context;
        private final Handler handler;
        private final GoogleApiClient.ConnectionCallbacks callbacks;
        private String accountName;

        PlusClient(Context context, Looper looper, GoogleApiClient.ConnectionCallbacks callbacks) {
            this.context = context;
            handler = new Handler(looper);
            this.callbacks = callbacks;
        }

        /** Reports on the client's own thread, as GoogleApiClient requires; then getRemoteService completes the connection. */
        @Override
        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            android.accounts.Account[] accounts = AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
            accountName = accounts.length > 0 ? accounts[0].name : null;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onReportServiceBinding(accountName != null ? ConnectionResult.RESULT_SUCCESS
                            : new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
                }
            });
        }

        @Override
        public void disconnect() {
            accountName = null;
        }

        @Override
        public boolean isConnected() {
            return accountName != null;
        }

        @Override
        public boolean isConnecting() {
            // Returns false even between connect and the posted onConnected, whereas a real Play
            // services client reports connecting during that time.
            return false;
        }

        @Override
        public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Delivers onConnected without looking at the accessor or the requested
                    // scopes, so no scope consent happens; the real client obtains them through
                    // Google Play services.
                    callbacks.onConnected(null);
                }
            });
        }

        @Override
        public boolean requiresSignIn() {
            return false;
        }

        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
            disconnect();
            callbacks.onSignOutComplete();
        }

        @Override
        public boolean requiresAccount() {
            return false;
        }

        @Override
        public boolean requiresGooglePlayServices() {
            // Returns false, so Google Play services need not be present; the real Plus client
            // requires them.
            return false;
        }

        @Override
        public boolean providesSignIn() {
            return false;
        }

        @Override
        public Intent getSignInIntent() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        @Override
        public IBinder getServiceBrokerBinder() {
            return null;
        }

        @Override
        public Feature[] getRequiredFeatures() {
            return new Feature[0];
        }

        @Override
        public String getEndpointPackageName() {
            return context.getPackageName();
        }

        @Override
        public int getMinApkVersion() {
            // Zero here, where the real client returns the Play services version code it was built
            // against.
            return 0;
        }

        @Override
        public Feature[] getAvailableFeatures() {
            return new Feature[0];
        }
    }
}
