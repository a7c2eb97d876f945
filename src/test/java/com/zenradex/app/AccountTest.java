/*
 * Drives MainActivity's account flows under Robolectric against a test server that a test can stop
 * or use to mark an account unactivated, and checks each outcome through the app's UserManager.
 * Most tests start from openLoginWithAnnSignedOut, type into fields, click, then poll with the
 * waitFor-based helpers until an error text, a dialog or a fragment appears. Requests sent
 * straight through the web service by disconnectFacebook collect their responses in a list that
 * waitForResult polls, so a test can answer dialogs while a request is still pending. Facebook and
 * Google sign-in skip the providers' own screens by calling the fragment's callbacks directly with
 * made-up tokens.
 */
package com.zenradex.app;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.android.volley.Response;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.login.LoginResult;
import com.zenradex.app.fragments.EditProfileFragment;
import com.zenradex.app.fragments.LoginFragment;
import com.zenradex.app.fragments.PagerFragment;
import com.zenradex.app.fragments.RegisterFragment;
import com.zenradex.app.fragments.profile.ProfileFragment;
import com.zenradex.app.xapp.XAppReceiver;
import com.zenradex.core.UserManager;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ServiceResult;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Accounts: register, log in, log out, forgot password, activation, Facebook and Google sign-in. */
public class AccountTest extends ScreenTest {
    /**
     * Shared with launchSignedIn and typed into the forms, so the login tests hit an account that
     * already exists and the registration test can collide with it.
     */
    private static final String ANN = "ann@example.com";
    private static final String PASSWORD = "secret1";

    @Test
    public void registersThroughTheScreen() {
        MainActivity activity = openLoginWithAnnSignedOut();
        click(R.id.login_register);
        assertTrue(currentFragment() instanceof RegisterFragment);

        // Submitting the empty form must only set the required-field error under the name; no user
        // is created, so the name stays null.
        click(R.id.register_button);
        assertEquals(activity.getString(R.string.error_field_required), error(R.id.input_layout_name));
        assertNull(activity.getApp().getUserManager().getName());

        type(R.id.input_name, "Bob");
        type(R.id.input_email, ANN);
        type(R.id.input_password, PASSWORD);
        // This email belongs to the existing account, so the server refuses it and the screen
        // stays on RegisterFragment.
        click(R.id.register_button);
        waitForText(activity.getString(R.string.error_email_registered), R.id.input_layout_email);
        assertTrue(currentFragment() instanceof RegisterFragment);

        // Only the email changes; the name and password typed before are still in their fields, so
        // this second submit succeeds.
        type(R.id.input_email, "bob@example.com");
        click(R.id.register_button);
        waitForScreen(PagerFragment.class);
        assertEquals("Bob", activity.getApp().getUserManager().getName());
        assertEquals("bob@example.com", activity.getApp().getUserManager().getEmail());
    }

    @Test
    public void logsInAfterAWrongPassword() {
        MainActivity activity = openLoginWithAnnSignedOut();
        type(R.id.input_email, ANN);
        type(R.id.input_password, "wrong-password");
        click(R.id.login_button);
        // The positive button only dismisses the error dialog, which leaves the same form ready
        // for the corrected password.
        waitForDialog(activity.getString(R.string.error_wrong_credentials));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        type(R.id.input_password, PASSWORD);
        click(R.id.login_button);
        waitForScreen(PagerFragment.class);
        assertEquals("Ann", activity.getApp().getUserManager().getName());
    }

    @Test
    public void loginWithoutAConnectionSaysSo() {
        MainActivity activity = openLoginWithAnnSignedOut();
        // With the server stopped, the login request cannot connect, so the no-connection dialog
        // shows and the user stays signed out on LoginFragment.
        server.stop();
        server = null;
        type(R.id.input_email, ANN);
        type(R.id.input_password, PASSWORD);
        click(R.id.login_button);
        waitForDialog(activity.getString(R.string.no_internet_connection_title));
        assertTrue(currentFragment() instanceof LoginFragment);
        assertFalse(activity.getApp().getUserManager().isAuthenticated());
    }

    @Test
    public void sendsAPasswordResetToAKnownEmailOnly() {
        MainActivity activity = openLoginWithAnnSignedOut();
        click(R.id.login_forgot_password);
        // The forgot-password form lives in the dialog's window, so its views are found through
        // dialog().getDialog() rather than through the activity.
        EditText email = (EditText) dialog().getDialog().findViewById(R.id.input_email);
        email.setText("nobody@example.com");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // An unknown email keeps the dialog open with the error under its email field, so the same
        // EditText is reused below for the known address.
        waitForText(activity.getString(R.string.error_email_not_found),
                (TextInputLayout) dialog().getDialog().findViewById(R.id.input_layout_email));

        email.setText(ANN);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForDialog(activity.getString(R.string.reset_password_success_message));
    }

    @Test
    public void loginOfAnAccountNotActivatedRetriesOnceActivated() {
        MainActivity activity = openLoginWithAnnSignedOut();
        // An unactivated account makes login answer with the activation prompt; activating it
        // before pressing the positive button lets the retried login succeed.
        server.setActivated(ANN, false);
        type(R.id.input_email, ANN);
        type(R.id.input_password, PASSWORD);
        click(R.id.login_button);
        waitForDialog(activity.getString(R.string.activate_message));

        server.setActivated(ANN, true);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForScreen(PagerFragment.class);
        assertEquals(ANN, activity.getApp().getUserManager().getEmail());
    }

    @Test
    public void loginOfAnAccountNotActivatedChangesItsEmail() {
        MainActivity activity = openLoginWithAnnSignedOut();
        // A second account is registered and signed out only to make its email taken, which the
        // change-email form must then refuse.
        activity.getApp().getUserManager().register("Bob", "bob@example.com", PASSWORD, null);
        waitForUser(activity, "Bob");
        activity.getApp().getUserManager().logout();
        server.setActivated(ANN, false);
        type(R.id.input_email, ANN);
        type(R.id.input_password, PASSWORD);
        click(R.id.login_button);
        waitForDialog(activity.getString(R.string.activate_message));

        // The toggle turns the activation prompt into a change-email form, which is confirmed by
        // its message text.
        click(dialog().getDialog().findViewById(R.id.activate_account_email_toggle));
        assertTrue(dialogTexts().contains(activity.getString(R.string.activate_message_change_email)));
        EditText email = (EditText) dialog().getDialog().findViewById(R.id.input_email);
        email.setText("bob@example.com");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForText(activity.getString(R.string.error_email_registered),
                (TextInputLayout) dialog().getDialog().findViewById(R.id.input_layout_email));

        // A free address is accepted: a confirmation dialog follows, and after it is dismissed the
        // user is signed in under the new email.
        email.setText("ann@example.org");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForDialog(activity.getString(R.string.activate_account_email_changed));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForScreen(PagerFragment.class);
        assertEquals("ann@example.org", activity.getApp().getUserManager().getEmail());
    }

    @Test
    public void aRequestOfAnAccountNotActivatedChangesTheEmailAndIsSentAgain() {
        MainActivity activity = launchSignedIn("Ann", ANN, PASSWORD);
        server.setActivated(ANN, false);
        // DisconnectService is only an authenticated request that fails while the account is
        // unactivated; its response lands in the returned list.
        List<ServiceResult> results = disconnectFacebook(activity);
        // A second request failing while the first is resolved waits for the same resolution
        List<ServiceResult> second = disconnectFacebook(activity);
        waitForDialog(activity.getString(R.string.activate_message_logged_in));

        click(dialog().getDialog().findViewById(R.id.activate_account_email_toggle));
        ((EditText) dialog().getDialog().findViewById(R.id.input_email)).setText("ann@example.org");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForDialog(activity.getString(R.string.activate_account_email_changed));
        // The new address is activated before the confirmation is dismissed, so both waiting
        // requests are sent again and succeed.
        server.setActivated("ann@example.org", true);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForResult(results);
        waitForResult(second);
        assertTrue(results.get(0).isSuccessful());
        assertTrue(second.get(0).isSuccessful());
        assertEquals("ann@example.org", activity.getApp().getUserManager().getEmail());
    }

    @Test
    public void logsOutFromTheActivationPrompt() {
        final MainActivity activity = launchSignedIn("Ann", ANN, PASSWORD);
        final List<Integer> states = new ArrayList<>();
        // Records every state change, so the assertion below can require exactly one change, with
        // state 0, on logout.
        activity.getApp().getUserManager().addListener(new UserManager.Listener() {
            @Override
            public void onStateChanged(UserManager user, int state) {
                states.add(state);
            }
        });
        // The receiver component is enabled while the user is signed in, and it must end up
        // disabled by the logout from the prompt.
        ComponentName receiver = new ComponentName(activity, XAppReceiver.class);
        PackageManager packages = activity.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packages.getComponentEnabledSetting(receiver));

        server.setActivated(ANN, false);
        List<ServiceResult> results = disconnectFacebook(activity);
        waitForDialog(activity.getString(R.string.activate_message_logged_in));
        // The negative button signs out instead of resolving the prompt, so the pending request
        // ends with an error carrying fault 2.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        waitForResult(results);
        assertTrue(results.get(0).getError().hasFault(2));
        assertFalse(activity.getApp().getUserManager().isAuthenticated());
        assertEquals(Collections.singletonList(0), states);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packages.getComponentEnabledSetting(receiver));
    }

    @Test
    public void aRequestOfASignedOutSessionOffersTheLogin() {
        MainActivity activity = launchSignedIn("Ann", ANN, PASSWORD);
        // Signing out before the request makes it fail with fault 1 and show the external-logout
        // dialog; the screen stays on PagerFragment until the positive button opens the login.
        activity.getApp().getUserManager().logout();
        List<ServiceResult> results = disconnectFacebook(activity);
        waitForDialog(activity.getString(R.string.external_logout_message));
        waitForResult(results);
        assertTrue(results.get(0).getError().hasFault(1));
        assertTrue(currentFragment() instanceof PagerFragment);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForScreen(LoginFragment.class);
    }

    @Test
    public void signsInWithFacebookAndShowsTheConflictOfALinkedToken() {
        MainActivity activity = openLoginWithAnnSignedOut();
        click(R.id.login_facebook);
        // The Facebook button only starts FacebookActivity; the test checks that intent and then
        // feeds the result itself through facebookLogin.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), started.getComponent().getClassName());
        facebookLogin(activity, "fb-token-1");
        waitForScreen(PagerFragment.class);
        // An unknown token signs in a new account whose name begins with the provider's prefix.
        assertTrue(activity.getApp().getUserManager().getName().startsWith("Facebook user"));

        // Ann, signed in, is offered a token that the Facebook account holds already
        activity.getApp().getUserManager().login(ANN, PASSWORD, null);
        // Signed in by email, the user is offered the same token that the Facebook account already
        // holds, so the server reports a conflict and the name stays the same.
        waitForUser(activity, "Ann");
        navigate(new LoginFragment());
        facebookLogin(activity, "fb-token-1");
        waitForDialog(activity.getString(R.string.error_social_conflict));
        assertEquals("Ann", activity.getApp().getUserManager().getName());
    }

    @Test
    public void signsInWithGoogleOnceATokenIsInHand() {
        MainActivity activity = openLoginWithAnnSignedOut();
        // A Google-type account is added to the shadow AccountManager so that the sign-in has an
        // account to pick once the permission is granted.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("ann@gmail.example", "com.google"));
        click(R.id.login_google);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.GET_ACCOUNTS, request.requestedPermissions[0]);
        // The permission result is delivered by hand; Robolectric does not answer a permission
        // request on its own.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The client connects with the account; the real GoogleAuthUtil cannot reach Google's services here
        waitForDialog(activity.getString(R.string.error_unknown_message));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        // Google's recovery screen hands a token back
        controller.pause();
        // The authtoken is handed to the fragment between pause and resume, as if another activity
        // had returned it.
        currentFragment().onActivityResult(19, Activity.RESULT_OK, new Intent().putExtra("authtoken", "google-token-1"));
        controller.resume();
        waitForScreen(PagerFragment.class);
        assertTrue(activity.getApp().getUserManager().getName().startsWith("Google user"));
    }

    @Test
    public void editProfileShowsAMismatchedPasswordCopyAtItsField() {
        MainActivity activity = launchSignedIn("Ann Lee", ANN, PASSWORD);
        navigate(ProfileFragment.forUser());
        click(R.id.profile_edit);
        waitForScreen(EditProfileFragment.class);
        click(R.id.edit_change_password);
        type(R.id.input_password, "secret12");
        type(R.id.input_password_copy, "secret13");
        // Focus moves into the copy field and then away from it; leaving the field runs the
        // mismatch check that puts the error under the copy field.
        activity.findViewById(R.id.input_password_copy).requestFocus();
        activity.findViewById(R.id.input_name).requestFocus();
        assertEquals(activity.getString(R.string.error_password_mismatch), error(R.id.input_layout_password_copy));
    }

    // helpers

    /** Ann has an account and is signed out; the login screen is open over the home screen. */
    private MainActivity openLoginWithAnnSignedOut() {
        // Ann has seen the discussion intro: the dialogs below are the login's own
        App.getInstance().getStorage().setBoolean("LaunchPopupDiscussions", true);
        // Signing in and then out leaves the account on the server and the app signed out, with
        // the home screen below the login.
        MainActivity activity = launchSignedIn("Ann", ANN, PASSWORD);
        activity.getApp().getUserManager().logout();
        navigate(new LoginFragment());
        return activity;
    }

    /** Facebook's own screen answered with a token: its callback runs, then the app comes back to the front. */
    private void facebookLogin(MainActivity activity, String token) {
        // The token expires 3600000 ms (one hour) after now, so the app treats it as valid during
        // the test.
        AccessToken accessToken = new AccessToken(token, activity.getString(R.string.facebook_app_id), "10001",
                null, null, null, new Date(System.currentTimeMillis() + 3600000L), null, null);
        ((LoginFragment) currentFragment()).onSuccess(new LoginResult(accessToken,
                Collections.singleton("email"), Collections.<String>emptySet()));
        // Pausing and resuming mimics the app returning to the front after the Facebook screen;
        // idle then lets the sign-in request run.
        controller.pause().resume();
        idle(300);
    }

    private List<ServiceResult> disconnectFacebook(MainActivity activity) {
        // The list stays empty until the response listener runs, which lets callers poll it with
        // waitForResult.
        final List<ServiceResult> results = new ArrayList<>();
        activity.getApp().getWebService().request(ServiceResult.class, "DisconnectService",
                ParamMap.create().add("service", "Facebook"), new Response.Listener<ServiceResult>() {
                    @Override
                    public void onResponse(ServiceResult response) {
                        results.add(response);
                    }
                });
        return results;
    }

    private void waitForResult(final List<ServiceResult> results) {
        waitFor("the request's result", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !results.isEmpty();
            }
        });
    }

    private void waitForUser(final MainActivity activity, final String name) {
        waitFor(name + " signed in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Sign-in is detected by the name UserManager reports, since the login call itself
                // returns nothing to wait on.
                return name.equals(activity.getApp().getUserManager().getName());
            }
        });
    }

    private void type(int id, String text) {
        ((EditText) controller.get().findViewById(id)).setText(text);
    }

    private String error(int layoutId) {
        CharSequence error = ((TextInputLayout) controller.get().findViewById(layoutId)).getError();
        // A missing error is returned as null rather than as a string, so a check for no error can
        // compare against null.
        return error == null ? null : error.toString();
    }

    private void waitForText(final String text, final int layoutId) {
        waitFor(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(error(layoutId));
            }
        });
    }

    /**
     * Takes the layout itself, for fields inside a dialog that controller.get().findViewById
     * cannot reach.
     */
    private void waitForText(final String text, final TextInputLayout layout) {
        waitFor(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return layout.getError() != null && text.equals(layout.getError().toString());
            }
        });
    }

    private void waitForDialog(final String text) {
        waitFor("a dialog saying " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // dialog() is checked for null first, because dialogTexts dereferences it.
                return dialog() != null && dialogTexts().contains(text);
            }
        });
    }

    private void waitForScreen(final Class<? extends Fragment> screen) {
        waitFor(screen.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isInstance(currentFragment());
            }
        });
    }

    private List<String> dialogTexts() {
        // Collects every text in the dialog window's decor view, including its title, message and
        // buttons.
        return texts(dialog().getDialog().getWindow().getDecorView());
    }
}
