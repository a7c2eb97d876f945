/*
 * Holds the current User, restores it from stored JSON at construction, and writes it back after
 * every change. Login, registration, token login and email change all go through authenticate().
 * On success it signs in the returned user and then calls the caller's listener; session answers
 * from the web service take the same signIn() path. signIn() and logout() notify the registered
 * listeners with the state codes. A null user means signed out, so the getters return 0, false or
 * null.
 */
package com.zenradex.core;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.android.volley.Response;
import com.zenradex.app.App;
import com.zenradex.app.xapp.XAppService;
import com.zenradex.core.models.User;
import com.zenradex.core.web.AuthenticationResult;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ServiceResult;
import com.zenradex.core.web.WebService;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user, kept in storage, and the account actions. Listeners hear state 0 (signed
 * out), 1 (signed in), 2 (profile updated) and 3 (progress reset).
 */
public class UserManager {
    private static final String USER_KEY = "user_json";

    private final WebService webService;
    private final StorageService storage;
    private final List<Listener> listeners = new ArrayList<>();
    private User user;

    public UserManager(WebService webService, StorageService storage) {
        this.webService = webService;
        this.storage = storage;
        // A missing key means signed out; save() removes the key on logout.
        String json = storage.getString(USER_KEY, null);
        if (json != null)
            user = webService.getGson().fromJson(json, User.class);
        webService.setSessionUserListener(new Response.Listener<AuthenticationResult>() {
            @Override
            public void onResponse(AuthenticationResult response) {
                // A session reported by the web service signs in like a login answer; signIn()
                // ignores a null user.
                signIn(response.getUser());
            }
        });
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public boolean isAuthenticated() {
        return user != null;
    }

    public int getId() {
        // 0 stands for no user, so callers get 0 rather than an exception when signed out.
        return user != null ? user.getId() : 0;
    }

    public String getName() {
        return user != null ? user.getName() : null;
    }

    public String getEmail() {
        return user != null ? user.getEmail() : null;
    }

    public boolean hasAvatar() {
        return user != null && user.hasAvatar();
    }

    /** Kept for the signed-in user, as after an avatar upload. */
    public void setHasAvatar(boolean hasAvatar) {
        if (user != null) {
            // Only the local copy changes; no request is sent.
            user.setHasAvatar(hasAvatar);
            save();
        }
    }

    /** Whether another app of the family offered an account to sign in with. */
    /** Whether another app of the family is installed, which may answer the account query with its session. */
    public boolean isXAppAvailable() {
        App app = App.getInstance();
        // Any receiver of the accounts action in another package counts; this app's own receiver
        // is skipped.
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(new Intent(XAppService.GET_ACCOUNTS), 0))
            if (!app.getPackageName().equals(info.activityInfo.packageName))
                return true;
        return false;
    }

    public void login(String email, String password, Response.Listener<AuthenticationResult> listener) {
        authenticate("Login", ParamMap.create().add("email", email).add("password", password), listener);
    }

    public void register(String name, String email, String password, Response.Listener<AuthenticationResult> listener) {
        authenticate("Register", ParamMap.create().add("name", name).add("email", email).add("password", password), listener);
    }

    /** Signs in with a Facebook or Google token; when signed in already, links the service. */
    public void loginWithAccessToken(String service, String accessToken, String accessTokenExtra, Response.Listener<AuthenticationResult> listener) {
        authenticate("LoginWithAccessToken", ParamMap.create().add("service", service)
                .add("accessToken", accessToken).add("accessTokenExtra", accessTokenExtra), listener);
    }

    /**
     * The signed-in form sends only the new email.
     */
    public void changeEmail(String newEmail, Response.Listener<AuthenticationResult> listener) {
        authenticate("ChangeEmail", ParamMap.create().add("email", newEmail), listener);
    }

    /** The signed-out form: the account's credentials go along, and the user is signed in. */
    public void changeEmail(String newEmail, String email, String password, Response.Listener<AuthenticationResult> listener) {
        authenticate("ChangeEmail", ParamMap.create().add("email", newEmail).add("oldEmail", email)
                .add("password", password), listener);
    }

    public void updateProfile(final String email, final String name, String password, final Response.Listener<ServiceResult> listener) {
        ParamMap params = ParamMap.create().add("email", email).add("name", name);
        // A null password is left out of the request entirely.
        if (password != null)
            params.add("password", password);
        webService.requestAccount(ServiceResult.class, "UpdateProfile", params, new Response.Listener<ServiceResult>() {
            @Override
            public void onResponse(ServiceResult response) {
                // The local copy changes only on success and while signed in; the caller's
                // listener hears the answer either way.
                if (response.isSuccessful() && user != null) {
                    user.setEmail(email);
                    user.setName(name);
                    save();
                }
                if (listener != null)
                    listener.onResponse(response);
            }
        });
    }

    public void logout() {
        // No listener is given, so the server's answer is not awaited and local state is cleared
        // at once.
        webService.requestAccount(ServiceResult.class, "Logout", null, null);
        webService.dropSession();
        user = null;
        // save() with a null user deletes the stored JSON, so the next start is signed out.
        save();
        notifyListeners(0);
    }

    public void notifyUpdate() {
        notifyListeners(2);
    }

    public void notifyReset() {
        notifyListeners(3);
    }

    private void authenticate(String action, ParamMap params, final Response.Listener<AuthenticationResult> listener) {
        webService.requestAccount(AuthenticationResult.class, action, params, new Response.Listener<AuthenticationResult>() {
            @Override
            public void onResponse(AuthenticationResult response) {
                // Signing in first means that when the caller's listener runs, the new user is
                // already stored and the listeners have been notified.
                if (response.isSuccessful())
                    signIn(response.getUser());
                if (listener != null)
                    listener.onResponse(response);
            }
        });
    }

    private void signIn(User signedIn) {
        if (signedIn == null)
            return;
        // The same id is a refresh of the signed-in account (state 2); no stored user or a
        // different id is a sign-in (state 1). For example, stored id 7 and answer id 7 give 2;
        // signed out, or stored id 7 and answer id 9, give 1.
        boolean isSameUser = user != null && user.getId() == signedIn.getId();
        user = signedIn;
        save();
        notifyListeners(isSameUser ? 2 : 1);
    }

    private void save() {
        if (user == null)
            storage.remove(USER_KEY);
        else
            storage.setString(USER_KEY, webService.getGson().toJson(user));
    }

    private void notifyListeners(int state) {
        // A copy is iterated, so a listener may add or remove listeners during its callback
        // without a ConcurrentModificationException.
        for (Listener listener : new ArrayList<>(listeners))
            listener.onStateChanged(this, state);
    }

    public interface Listener {
        void onStateChanged(UserManager user, int state);
    }
}
