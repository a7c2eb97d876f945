/*
 * Shows an account-activation prompt that lets the user either retry activation or submit a new
 * email address through the user manager. Whether the user was logged in is captured once in
 * onCreate and decides the messages, the negative action (log out or cancel) and which changeEmail
 * overload is used. A logged-in account whose email ends in ".temp" must supply an email, so the
 * keep/change toggle is hidden. Outcomes reach the AuthenticationResolver listener as integer
 * codes, with 1 sent after a successful email change once the confirmation message is closed.
 */
package com.zenradex.app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.UserManager;
import com.zenradex.core.util.InputValidator;
import com.zenradex.core.web.AuthenticationResolver;
import com.zenradex.core.web.AuthenticationResult;
import com.zenradex.core.web.ServiceError;

public class ActivateAccountDialog extends AppInputDialog {

    private View contentView;
    private TextView messageTextView;
    private EditText emailInput;
    private TextInputLayout emailLayout;
    private Button emailToggleButton;
    /**
     * Captured once in onCreate, so logging in or out while the dialog is open does not change its
     * behaviour.
     */
    private boolean wasLoggedIn;
    /**
     * When set, provideEmail starts true and the toggle button is hidden, so the user cannot
     * switch back to keeping the email.
     */
    private boolean requireEmail;
    private boolean provideEmail;

    private InputValidator validator;
    private LoadingView loadingView;

    /**
     * Only used when not logged in, to authenticate the email change; setCredentials must be
     * called before the user submits in that case.
     */
    private String email;
    private String password;

    private AuthenticationResolver.Listener activationListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.activate_account_title);
        setNegativeButton(R.string.action_cancel);
        setPositiveButton(R.string.reset_password_button);
        setCancelable(false);

        validator = new InputValidator(getContext());

        UserManager userManager = getApp().getUserManager();
        wasLoggedIn = userManager.isAuthenticated();
        // Both flags are set before the layout exists; onLayoutCreated reads them to hide the
        // toggle and choose the initial texts.
        if (wasLoggedIn && userManager.getEmail().endsWith(".temp")) {
            requireEmail = true;
            provideEmail = true;
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_activate_account;
    }

    @Override
    protected void onLayoutCreated(Dialog dialog) {
        contentView = dialog.findViewById(R.id.activate_account_content);
        messageTextView = dialog.findViewById(R.id.activate_account_message);
        emailInput = dialog.findViewById(R.id.input_email);
        emailLayout = dialog.findViewById(R.id.input_layout_email);
        emailToggleButton = dialog.findViewById(R.id.activate_account_email_toggle);
        loadingView = dialog.findViewById(R.id.loading_view);

        emailToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips between keeping and changing the email, and updateView re-derives
                // the message, button labels and input visibility.
                provideEmail = !provideEmail;
                updateView();
            }
        });
        emailToggleButton.setVisibility(requireEmail ? View.GONE : View.VISIBLE);

        updateView();
    }

    @Override
    protected boolean onButtonClick(int button) {
        // result codes passed to the listener: 0 = cancelled, 2 = retry activation
        int result = 0;
        // Returning true from the positive email path keeps the dialog open while the request
        // runs; its response handler dismisses it or shows errors.
        if (button == Dialog.BUTTON_POSITIVE) {
            if (provideEmail) {
                changeEmail();
                return true;
            } else {
                result = 2;
            }
        } else if (wasLoggedIn) {
            getApp().getUserManager().logout();
        }

        if (activationListener != null) {
            activationListener.onResult(result);
        }
        return false;
    }

    private boolean validate() {
        final String error = validator.validateEmail(emailInput.getText().toString(), true);
        emailLayout.setError(error);

        return error == null;
    }

    private void setLoading(boolean isLoading) {
        emailInput.setEnabled(!isLoading);
        contentView.setAlpha(isLoading ? 0.5f : 1.0f);

        setPositiveEnabled(!isLoading);
        setNegativeEnabled(!isLoading);

        loadingView.setMode(!isLoading ? 0 : 1);
    }

    private void changeEmail() {
        // With no email being provided, validation is skipped; otherwise an invalid address sets
        // the field error and nothing is sent.
        if (!provideEmail || validate()) {
            setLoading(true);

            // The trimmed text is sent, although validate() checked the untrimmed input.
            final String email = emailInput.getText().toString().trim();
            Response.Listener<AuthenticationResult> listener = new Response.Listener<AuthenticationResult>() {
                @Override
                public void onResponse(AuthenticationResult response) {
                    setLoading(false);
                    if (response.isSuccessful()) {
                        // The activation dialog closes first; the listener receives 1 only when
                        // the follow-up message dialog reports its result.
                        dismiss();
                        MessageDialog.build(getContext())
                                .setTitle(R.string.activate_account_title)
                                .setMessage(R.string.activate_account_email_changed)
                                .setPositiveButton(R.string.action_ok)
                                .setListener(new MessageDialog.Listener() {
                                    @Override
                                    public void onResult(int result) {
                                        if (activationListener != null) {
                                            activationListener.onResult(1);
                                        }
                                    }
                                })
                                .show(getFragmentManager());
                    } else {
                        final ServiceError error = response.getError();
                        // Fault 4 and fault 16 map to field errors under the email input;
                        // no-connection and any other error open separate message dialogs.
                        if (error.hasFault(4)) {
                            emailLayout.setError(getString(R.string.error_email_invalid));
                        } else if (error.hasFault(16)) {
                            emailLayout.setError(getString(R.string.error_email_registered));
                        } else if (error == ServiceError.NO_CONNECTION) {
                            MessageDialog.showNoConnectionDialog(getContext(), getFragmentManager());
                        } else {
                            MessageDialog.showUnknownErrorDialog(getContext(), getFragmentManager());
                        }
                    }

                }
            };

            if (wasLoggedIn) {
                getApp().getUserManager().changeEmail(email, listener);
            } else {
                // The qualified field access is needed because the local email variable shadows
                // the stored login email.
                getApp().getUserManager().changeEmail(email, ActivateAccountDialog.this.email, password, listener);
            }
        }
    }

    private void updateView() {
        int message = R.string.activate_message;
        // Four message variants come from the two flags, e.g. logged in without providing an email
        // gives activate_message_logged_in.
        if (wasLoggedIn && provideEmail) {
            message = R.string.activate_message_logged_in_change_email;
        } else if (wasLoggedIn) {
            message = R.string.activate_message_logged_in;
        } else if (provideEmail) {
            message = R.string.activate_message_change_email;
        }
        messageTextView.setText(message);

        setPositiveButton(provideEmail ? R.string.activate_account_send_email : R.string.action_retry);
        setNegativeButton(wasLoggedIn ? R.string.action_logout : R.string.action_cancel);

        // When the email is required the toggle is hidden, so its label is left unchanged.
        if (!requireEmail) {
            emailToggleButton.setText(provideEmail ? R.string.activate_account_keep_email : R.string.activate_account_change_email);
        }
        emailLayout.setVisibility(provideEmail ? View.VISIBLE : View.GONE);
    }

    public void setListener(AuthenticationResolver.Listener listener) {
        activationListener = listener;
    }

    public void setCredentials(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
