/*
 * Validates the name, email and password inputs set up by SocialInputFragment, then sends a
 * registration through the app's user manager while a loading dialog is shown. The response leads
 * home, goes to handleFault, or ends in a no-connection or unknown-error dialog. A social sign-in
 * follows the same dialog pattern through loginWithAccessToken.
 */
package com.zenradex.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.dialogs.LoadingDialog;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.core.web.AuthenticationResult;
import com.zenradex.core.web.ServiceError;

/**
 * Creates an account from a name, email and password; on success the new user is signed in and
 * taken home.
 */
public class RegisterFragment extends SocialInputFragment implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.page_title_register);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        initializeInputs(view);
        view.findViewById(R.id.register_button).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        register();
    }

    private void register() {
        // Nothing is sent when any input fails validation.
        if (!validateAll())
            return;

        final LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.show(getChildFragmentManager());

        String name = nameInput.getText().toString().trim();
        String email = emailInput.getText().toString().trim();
        // All three values are trimmed, the password too, so surrounding spaces are never sent.
        String password = passwordInput.getText().toString().trim();

        getApp().getUserManager().register(name, email, password, new Response.Listener<AuthenticationResult>() {
            @Override
            public void onResponse(AuthenticationResult response) {
                // The dialog is dismissed first, so it closes whatever the outcome.
                loadingDialog.dismiss();
                if (response.isSuccessful()) {
                    // Leaves both this screen and the login screen under it.
                    navigateHome();
                    return;
                }

                ServiceError error = response.getError();
                // Operation faults go to handleFault first; a fault it does not handle falls
                // through to the generic dialogs below.
                if (error.isOperationFault() && handleFault(error))
                    return;

                if (error == ServiceError.NO_CONNECTION)
                    MessageDialog.showNoConnectionDialog(getContext(), getChildFragmentManager());
                else
                    MessageDialog.showUnknownErrorDialog(getContext(), getChildFragmentManager());
            }
        });
    }

    @Override
    protected void onSocialConnectionSuccess(String service, String accessToken, String accessTokenExtra) {
        final LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.show(getChildFragmentManager());

        // Same loading-dialog pattern as register, but a failed response goes to the shared social
        // error handler instead of the fault checks above.
        getApp().getUserManager().loginWithAccessToken(service, accessToken, accessTokenExtra, new Response.Listener<AuthenticationResult>() {
            @Override
            public void onResponse(AuthenticationResult response) {
                loadingDialog.dismiss();
                if (response.isSuccessful())
                    navigateHome();
                else
                    handleSocialAuthenticationError(response);
            }
        });
    }

    @Override
    protected void onSocialConnectionFailure(String service) {
        // The user sees only the generic error dialog; the service name is not used.
        MessageDialog.showUnknownErrorDialog(getContext(), getChildFragmentManager());
    }
}
