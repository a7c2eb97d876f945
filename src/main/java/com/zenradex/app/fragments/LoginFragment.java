/*
 * Login screen: an email and password form with Facebook, Google, register and forgot-password
 * buttons, all routed through one click handler. When the user manager reports the companion app
 * as available, the form is hidden behind a child XAppFragment until that child reports a skip.
 * Both the credential login and the social access-token login show a loading dialog, go back on
 * success and otherwise turn the returned error into a dialog. Fault 2 opens an activation dialog
 * whose result either leaves the screen or reruns the credential login.
 */
package com.zenradex.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.dialogs.ActivateAccountDialog;
import com.zenradex.app.dialogs.LoadingDialog;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.dialogs.ResetPasswordDialog;
import com.zenradex.app.xapp.XAppManager;
import com.zenradex.core.web.AuthenticationResolver;
import com.zenradex.core.web.AuthenticationResult;
import com.zenradex.core.web.ServiceError;

public class LoginFragment extends SocialInputFragment implements View.OnClickListener {

    private View loginRoot;
    /**
     * Starts true; only createBackStackAware sets it to false, and isMenuEnabled just reports it.
     */
    private boolean isMenuEnabled = true;

    @Override
    public boolean isMenuEnabled() {
        return isMenuEnabled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.page_title_login);
    }

    @Override
    protected void onSocialConnectionSuccess(final String service, String accessToken, String accessTokenExtra) {
        // The dialog is dismissed first thing in the callback, so it closes on success and on
        // failure alike.
        final LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.show(getChildFragmentManager());

        getApp().getUserManager().loginWithAccessToken(service, accessToken, accessTokenExtra, new Response.Listener<AuthenticationResult>() {
            @Override
            public void onResponse(AuthenticationResult response) {
                loadingDialog.dismiss();

                // Failed social logins are passed to the inherited handler rather than the fault
                // checks used by login().
                if (response.isSuccessful())
                    navigateBack();
                else
                    handleSocialAuthenticationError(response);
            }
        });
    }

    @Override
    protected void onSocialConnectionFailure(String service) {
        MessageDialog.showUnknownErrorDialog(getContext(), getChildFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        // Held in a field so the skip callback can show the form again after it was hidden.
        loginRoot = view.findViewById(R.id.login_root);
        initializeInputs(view);
        Button loginButton = view.findViewById(R.id.login_button);
        Button registerButton = view.findViewById(R.id.login_register);
        Button forgotButton = view.findViewById(R.id.login_forgot_password);
        Button facebookButton = view.findViewById(R.id.login_facebook);
        Button googleButton = view.findViewById(R.id.login_google);

        // Every button shares this fragment as listener, and onClick picks the action by view id.
        loginButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        forgotButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        googleButton.setOnClickListener(this);


        // When true, the form stays gone and the XAppFragment fills xapp_fragment_container; only
        // onSkip brings the form back and removes that child.
        if (getApp().getUserManager().isXAppAvailable()) {
            loginRoot.setVisibility(View.GONE);
            final XAppFragment fragment = XAppFragment.forLogin();
            fragment.setListener(new XAppFragment.Listener() {
                @Override
                public void onUserSelected(XAppManager.User user) {

                }

                @Override
                public void onSkip() {
                    // The skip can arrive after this fragment is no longer alive, in which case
                    // neither the views nor the child fragment manager are touched.
                    if (isAlive()) {
                        loginRoot.setVisibility(View.VISIBLE);
                        getChildFragmentManager()
                                .beginTransaction()
                                .remove(fragment)
                                .commit();
                    }
                }
            });
            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.xapp_fragment_container, fragment)
                    .commit();
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_facebook:
                connectFacebook();
                break;
            case R.id.login_google:
                connectGoogle();
                break;
            case R.id.login_forgot_password:
                (new ResetPasswordDialog()).show(getChildFragmentManager());
                break;
            case R.id.login_button:
                login();
                break;
            case R.id.login_register:
                navigate(new RegisterFragment());
                break;
        }
    }

    private void login() {
        // A failed validation returns before any dialog is shown or request sent.
        if (!validateAll())
            return;

        final LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.show(getChildFragmentManager());

        // Both fields are trimmed, so leading or trailing spaces never reach the server.
        final String email = emailInput.getText().toString().trim();
        final String password = passwordInput.getText().toString().trim();

        getApp().getUserManager().login(email, password, new Response.Listener<AuthenticationResult>() {
            @Override
            public void onResponse(AuthenticationResult response) {
                loadingDialog.dismiss();
                if (response.isSuccessful()) {
                    navigateBack();
                }
                else {
                    ServiceError error = response.getError();
                    // Only operation faults get specific handling, checked in order: wrong
                    // credentials, then activation, then the inherited handleFault; the first that
                    // handles the error ends the callback.
                    if (error.isOperationFault()) {
                        // Fault 1: wrong credentials
                        if (error.hasFault(1)) {
                            MessageDialog.create(getContext(),
                                    R.string.login_error_popup_title,
                                    R.string.error_wrong_credentials,
                                    R.string.action_ok)
                                    .show(getChildFragmentManager());
                            return;
                        }
                        if (handleActivationError(error, email, password) || handleFault(error))
                            return;
                    }

                    // Anything not handled above ends here: a missing connection gets its own
                    // dialog and every other error the generic one.
                    if (error == ServiceError.NO_CONNECTION)
                        MessageDialog.showNoConnectionDialog(getContext(), getChildFragmentManager());
                    else
                        MessageDialog.showUnknownErrorDialog(getContext(), getChildFragmentManager());
                }
            }
        });
    }

    /**
     * Returns true when it has shown the activation dialog, telling login() to show nothing else;
     * any other fault returns false.
     */
    private boolean handleActivationError(ServiceError error, String email, String password) {
        // Fault 2: account needs activation
        if (error.hasFault(2)) {
            ActivateAccountDialog dialog = new ActivateAccountDialog();
            dialog.setCredentials(email, password);
            dialog.setListener(new AuthenticationResolver.Listener() {
                @Override
                public void onResult(int code) {
                    // Code 1 leaves the screen; code 2 calls login() again, which rereads and
                    // revalidates the form fields rather than reusing the email and password given
                    // here; other codes leave the screen as it is.
                    switch (code) {
                        case 1:
                            navigateBack();
                            return;

                        case 2:
                            login();
                            return;
                    }
                }
            });
            dialog.show(getChildFragmentManager());
            return true;
        }
        return false;
    }

    /**
     * Builds a fragment whose isMenuEnabled reports false, set on the field before the fragment is
     * shown.
     */
    public static LoginFragment createBackStackAware() {
        LoginFragment fragment = new LoginFragment();
        fragment.isMenuEnabled = false;
        return fragment;
    }

}
