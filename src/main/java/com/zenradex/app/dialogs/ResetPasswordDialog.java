/*
 * Asks for an email address and sends a "ForgotPassword" request through the app's web service.
 * The positive button validates the input, disables the dialog while loading and keeps it open
 * until the response arrives. On success the dialog closes and a confirmation message appears; a
 * fault-4 error marks the input, and no-connection and other errors show separate message dialogs.
 */
package com.zenradex.app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.util.InputValidator;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ServiceError;
import com.zenradex.core.web.ServiceResult;

public class ResetPasswordDialog extends AppInputDialog {

    private EditText emailInput;
    private TextInputLayout emailLayout;
    private LoadingView loadingView;

    private InputValidator validator;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.reset_password_title);
        setNegativeButton(R.string.action_cancel);
        setPositiveButton(R.string.reset_password_button);

        validator = new InputValidator(getContext());
    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_reset_password;
    }

    @Override
    protected void onLayoutCreated(Dialog dialog) {
        emailInput = dialog.findViewById(R.id.input_email);
        emailLayout = dialog.findViewById(R.id.input_layout_email);
        loadingView = dialog.findViewById(R.id.loading_view);
    }

    /**
     * Returning true keeps the dialog open, so it closes only on a successful response; cancel
     * uses the base behaviour and closes.
     */
    @Override
    protected boolean onButtonClick(int button) {
        if (button == Dialog.BUTTON_POSITIVE) {
            resetPassword();
            return true;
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
        emailLayout.setAlpha(isLoading ? 0.5f : 1.0f);

        setPositiveEnabled(!isLoading);
        setNegativeEnabled(!isLoading);

        loadingView.setMode(!isLoading ? 0 : 1);
    }

    private void resetPassword() {
        // Invalid input leaves the error on the field and sends nothing.
        if (!validate())
            return;

        setLoading(true);
        // Trimmed only after validation, so the checked text and the sent text can differ by
        // surrounding whitespace.
        final String email = emailInput.getText().toString().trim();
        getApp().getWebService().request(ServiceResult.class, "ForgotPassword", ParamMap.create().add("email", email), new Response.Listener<ServiceResult>() {
            @Override
            public void onResponse(ServiceResult response) {
                setLoading(false);
                if (response.isSuccessful()) {
                    dismiss();
                    MessageDialog.create(getContext(), R.string.reset_password_success_title, R.string.reset_password_success_message, R.string.action_ok)
                            .show(getFragmentManager());
                } else {
                    final ServiceError error = response.getError();
                    // Fault 4 sets the not-found message under the email field and leaves the
                    // dialog open for another try.
                    if (error.hasFault(4)) {
                        emailLayout.setError(getString(R.string.error_email_not_found));
                    } else if (error == ServiceError.NO_CONNECTION) {
                        MessageDialog.showNoConnectionDialog(getContext(), getFragmentManager());
                    } else {
                        MessageDialog.showUnknownErrorDialog(getContext(), getFragmentManager());
                    }
                }
            }
        });
    }
}
