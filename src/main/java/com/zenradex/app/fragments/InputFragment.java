/*
 * Base class for forms built from up to four inputs: name, email, password and repeated password.
 * Subclasses call initializeInputs from onCreateView before any validation. It finds whichever
 * inputs the layout has, along with their TextInputLayouts, and registers the fragment as their
 * focus and key listener. Fields are checked as not required when they lose focus, and as required
 * through validateAll or direct validate calls. handleFault puts server fault messages on the
 * matching layouts.
 */
package com.zenradex.app.fragments;

import android.support.design.widget.TextInputLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.zenradex.app.R;
import com.zenradex.core.util.InputValidator;
import com.zenradex.core.web.ServiceError;

public abstract class InputFragment extends AppFragment implements View.OnKeyListener, View.OnFocusChangeListener {

    protected EditText nameInput;
    protected EditText emailInput;
    protected EditText passwordInput;
    protected EditText passwordCopyInput;

    protected TextInputLayout nameLayout;
    protected TextInputLayout emailLayout;
    protected TextInputLayout passwordLayout;
    protected TextInputLayout passwordCopyLayout;

    /**
     * Created in initializeInputs; validate uses it, so it must not be called earlier.
     */
    protected InputValidator validator;

    protected void initializeInputs(View rootView) {
        validator = new InputValidator(getContext());

        nameInput = rootView.findViewById(R.id.input_name);
        emailInput = rootView.findViewById(R.id.input_email);
        passwordInput = rootView.findViewById(R.id.input_password);
        passwordCopyInput = rootView.findViewById(R.id.input_password_copy);

        // Inputs missing from the layout stay null, and so do their layouts; the validation and
        // fault code check for this.
        if (nameInput != null) {
            nameLayout = rootView.findViewById(R.id.input_layout_name);
            nameInput.setOnFocusChangeListener(this);
            nameInput.setOnKeyListener(this);
        }

        if (emailInput != null) {
            emailLayout = rootView.findViewById(R.id.input_layout_email);
            emailInput.setOnFocusChangeListener(this);
            emailInput.setOnKeyListener(this);
        }

        if (passwordInput != null) {
            passwordLayout = rootView.findViewById(R.id.input_layout_password);
            passwordInput.setOnFocusChangeListener(this);
            passwordInput.setOnKeyListener(this);
        }

        if (passwordCopyInput != null) {
            passwordCopyLayout = rootView.findViewById(R.id.input_layout_password_copy);
            passwordCopyInput.setOnFocusChangeListener(this);
            passwordCopyInput.setOnKeyListener(this);
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Returning false never consumes a key, so typing and navigation work as usual.
        return false;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Leaving a field validates it with required set to false, while save paths pass true.
        if (!hasFocus) {
            if (view instanceof EditText)
                validate((EditText) view, false);
        }
    }

    /**
     * The input is matched by identity with the four fields. Any other EditText yields a null
     * message and no layout is touched.
     */
    protected String validate(EditText input, boolean required) {
        TextInputLayout layout = null;

        String text = input.getText().toString();
        String message = null;

        if (input == nameInput) {
            layout = nameLayout;
            message = validator.validateName(text, required);
        } else if (input == emailInput) {
            layout = emailLayout;
            message = validator.validateEmail(text, required);
        } else if (input == passwordInput) {
            layout = passwordLayout;
            message = validator.validatePassword(text, required);
        } else if (input == passwordCopyInput) {
            layout = passwordCopyLayout;
            // The password field's text is passed along with the repeat, so a form that has the
            // copy field needs the password field too.
            message = validator.validatePasswordCopy(passwordInput.getText().toString(), text, required);
        }

        // A null message clears an earlier error, so the layout's error disappears once the field
        // is valid.
        if (layout != null)
            layout.setError(message);

        return message;
    }

    protected boolean validateAll() {
        // The first present field assigns the result and the rest use a non-short-circuit AND, so
        // every field is validated and shows its error. With an invalid email and a valid name the
        // result is false and both layouts are updated.
        boolean result = true;
        if (emailInput != null) {
            result = validate(emailInput, true) == null;
        }
        if (nameInput != null) {
            result &= validate(nameInput, true) == null;
        }
        if (passwordInput != null) {
            result &= validate(passwordInput, true) == null;
        }
        if (passwordCopyInput != null) {
            result &= validate(passwordCopyInput, true) == null;
        }
        return result;
    }

    protected boolean handleFault(ServiceError error) {
        boolean handled = false;

        // The checks are chained with else, so when faults 16 and 4 are both set only the
        // registered message appears on the email layout.
        if (emailLayout != null && error.hasFault(16)) {
            emailLayout.setError(getString(R.string.error_email_registered));
            handled = true;
        } else if (emailLayout != null && error.hasFault(4)) {
            emailLayout.setError(getString(R.string.error_email_invalid));
            handled = true;
        }

        if (passwordLayout != null && error.hasFault(32)) {
            passwordLayout.setError(getString(R.string.error_password_invalid));
            handled = true;
        }

        if (nameLayout != null && error.hasFault(8)) {
            nameLayout.setError(getString(R.string.error_name_invalid));
            handled = true;
        }

        // True when at least one fault was shown on a field, so a caller can fall back to a
        // general dialog otherwise.
        return handled;
    }
}
