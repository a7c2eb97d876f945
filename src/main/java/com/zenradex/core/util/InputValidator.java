/*
 * Validates form fields and reads each error text from the Context's string resources, so a caller
 * can show the returned text as it is.
 */
package com.zenradex.core.util;

import android.content.Context;
import android.util.Patterns;

import com.zenradex.app.R;

/**
 * Checks form input. Each method returns the error message to show, or null when the value is
 * valid; an empty value passes when it is not required.
 */
public class InputValidator {
    private static final int MIN_PASSWORD_LENGTH = 6;
    private static final int MAX_NAME_LENGTH = 50;

    private final Context context;

    public InputValidator(Context context) {
        this.context = context;
    }

    public String validateName(String name, boolean required) {
        // Null counts as empty, and the name is trimmed before both checks, so "  Ann  " is
        // checked as three characters and blanks alone count as empty.
        String value = name == null ? "" : name.trim();
        if (value.isEmpty())
            return required ? context.getString(R.string.error_field_required) : null;
        // A 50-character name passes; 51 characters fail.
        if (value.length() > MAX_NAME_LENGTH)
            return context.getString(R.string.error_name_invalid);
        return null;
    }

    public String validateEmail(String email, boolean required) {
        String value = email == null ? "" : email.trim();
        if (value.isEmpty())
            return required ? context.getString(R.string.error_field_required) : null;
        // The value is trimmed first, so surrounding spaces do not make a valid address fail.
        if (!Patterns.EMAIL_ADDRESS.matcher(value).matches())
            return context.getString(R.string.error_email_invalid);
        return null;
    }

    public String validatePassword(String password, boolean required) {
        // Unlike name and email, the password is not trimmed: six spaces pass the length check,
        // five fail.
        if (password == null || password.isEmpty())
            return required ? context.getString(R.string.error_field_required) : null;
        if (password.length() < MIN_PASSWORD_LENGTH)
            return context.getString(R.string.error_password_invalid);
        return null;
    }

    public String validatePasswordCopy(String password, String copy, boolean required) {
        if (copy == null || copy.isEmpty())
            return required ? context.getString(R.string.error_field_required) : null;
        // Exact comparison; a null password with a non-empty copy reports a mismatch.
        if (!copy.equals(password))
            return context.getString(R.string.error_password_mismatch);
        return null;
    }
}
