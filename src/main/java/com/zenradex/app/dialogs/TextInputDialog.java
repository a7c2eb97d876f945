/*
 * Shows a dialog with one text field, builds it from string arguments and checks the entry against
 * regex validators before handing it to a listener. The Builder puts each non-null setting into
 * the arguments Bundle. onCreate applies the title and button labels from it, and onLayoutCreated
 * applies the value, hint, message and select-all flag once the views exist. The text watcher and
 * the positive button both run validate. Only a positive click whose text passes every validator
 * reaches Listener.onSubmit.
 */
package com.zenradex.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenradex.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TextInputDialog extends AppInputDialog {

    /**
     * Bundle keys shared by Builder.create, which writes them, and onCreate and onLayoutCreated,
     * which read them back.
     */
    public static final String ARG_TITLE = "dialog_title";
    public static final String ARG_MESSAGE = "dialog_message";
    public static final String ARG_HINT = "dialog_input_hint";
    public static final String ARG_POSITIVE_BUTTON = "dialog_positive_button";
    public static final String ARG_NEGATIVE_BUTTON = "dialog_negative_button";
    public static final String ARG_VALUE = "dialog_value";
    public static final String ARG_SELECT_VALUE = "dialog_select_value";

    private TextInputLayout textLayout;
    private EditText textInput;
    private TextView messageText;

    /**
     * Checked in insertion order. An empty list makes every input valid, including an empty
     * string.
     */
    private List<Validator> validators = new ArrayList<>();
    /**
     * Optional. While it is null, onButtonClick skips validation and all callbacks.
     */
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the title and button labels are applied here. The field-related arguments wait for
        // onLayoutCreated because the views do not exist yet.
        Bundle args = getArguments();
        if (args != null) {
            String title = args.getString(ARG_TITLE);
            String positiveButton = args.getString(ARG_POSITIVE_BUTTON);
            String negativeButton = args.getString(ARG_NEGATIVE_BUTTON);

            if (title != null)
                setTitle(title);

            if (positiveButton != null)
                setPositiveButton(positiveButton);

            if (negativeButton != null)
                setNegativeButton(negativeButton);
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_text_input;
    }

    @Override
    protected void onLayoutCreated(Dialog dialog) {
        textLayout = dialog.findViewById(R.id.input_layout_text);
        textInput = dialog.findViewById(R.id.input_text);
        messageText = dialog.findViewById(R.id.input_message);

        // The watcher is attached before the initial value is set, so the setText below also runs
        // a non-strict validate.
        textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Non-strict, so typing alone never raises a new error. It can only update or
                // clear one already on screen.
                validate(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        Bundle args = getArguments();
        if (args != null) {
            String hint = args.getString(ARG_HINT);
            String message = args.getString(ARG_MESSAGE);
            String value = args.getString(ARG_VALUE);

            if (value != null)
                textInput.setText(value);

            // The hint goes on both the layout and the EditText. A missing hint turns the layout's
            // hint off.
            if (hint != null) {
                textLayout.setHint(hint);
                textInput.setHint(hint);
                textLayout.setHintEnabled(true);
            } else {
                textLayout.setHintEnabled(false);
            }

            if (message != null) {
                messageText.setVisibility(View.VISIBLE);
                messageText.setText(message);
            } else {
                messageText.setVisibility(View.GONE);
            }

            // Selects the whole prefilled value, from 0 to its length, and opens the keyboard only
            // when the flag is set. Otherwise the keyboard is not requested here.
            if (args.getBoolean(ARG_SELECT_VALUE, false)) {
                textInput.setSelection(0, textInput.length());
                showSoftKeyboard(textInput);
            }
        }
    }

    @Override
    protected boolean onButtonClick(int which) {
        // Runs for every button, before any validation or listener call.
        hideSoftKeyboard();
        if (listener != null) {
            if (which == AlertDialog.BUTTON_POSITIVE) {
                // Keep the dialog open while the input is invalid
                if (!validate(true))
                    return true;
                listener.onSubmit(textInput.getText().toString());
            } else {
                listener.onCancel();
            }
        }
        // Returning true keeps the dialog open. False is returned for every other path, including
        // when there is no listener.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Forwarded after the fragment's own teardown, whether or not the user submitted or
        // cancelled.
        if (listener != null)
            listener.onDestroy();
    }

    public static Builder build(Context context) {
        return new Builder(context);
    }

    /**
     * Call this on the instance returned by Builder.create, because Builder.show gives no way to
     * reach the dialog.
     */
    public void addValidator(Pattern pattern, String error) {
        validators.add(new Validator(pattern, error));
    }

    /**
     * Returns true when every validator matches. strict=true comes only from the positive button
     * and forces the first failing message onto the screen.
     */
    private boolean validate(boolean strict) {
        String value = textInput.getText().toString();
        String errorMessage = null;

        for (Validator validator : this.validators) {
            // find() passes if the pattern matches anywhere in the text. For example, "\\d"
            // accepts "ab1", so a rule for the whole string needs ^ and $ anchors.
            if (!validator.pattern.matcher(value).find()) {
                errorMessage = validator.errorMessage;
                // Stops at the first failure, so only that validator's message is shown even if
                // later ones also fail.
                break;
            }
        }

        // Passing input always clears the error and disables the error area, in both strict and
        // non-strict mode.
        if (errorMessage == null) {
            textLayout.setError(null);
            textLayout.setErrorEnabled(false);
        } else {
            // While typing, only refresh an error that is already shown
            if (strict || textLayout.getError() != null) {
                textLayout.setError(errorMessage);
                textLayout.setErrorEnabled(true);
            }
        }

        return errorMessage == null;
    }

    /**
     * Collects settings as strings. The int overloads resolve resources through the context at the
     * time of the call, so they need a usable context then.
     */
    public static class Builder {

        private Context context;
        private String title;
        private String message;
        private String value;
        private String hint;
        private String positiveButton;
        private String negativeButton;
        private boolean selectValue;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setValue(String value) {
            this.value = value;
            return this;
        }

        public Builder setHint(String hint) {
            this.hint = hint;
            return this;
        }

        public Builder setPositiveButton(String positiveButton) {
            this.positiveButton = positiveButton;
            return this;
        }

        public Builder setNegativeButton(String negativeButton) {
            this.negativeButton = negativeButton;
            return this;
        }

        public Builder setTitle(@StringRes int stringId) {
            this.title = context.getString(stringId);
            return this;
        }

        public Builder setMessage(@StringRes int stringId) {
            this.message = context.getString(stringId);
            return this;
        }

        public Builder setHint(@StringRes int stringId) {
            this.hint = context.getString(stringId);
            return this;
        }

        public Builder setPositiveButton(@StringRes int stringId) {
            this.positiveButton = context.getString(stringId);
            return this;
        }

        public Builder setNegativeButton(@StringRes int stringId) {
            this.negativeButton = context.getString(stringId);
            return this;
        }

        public Builder setSelectValue(boolean selectValue) {
            this.selectValue = selectValue;
            return this;
        }

        public TextInputDialog create() {
            TextInputDialog dialog = new TextInputDialog();
            Bundle arguments = new Bundle();
            // Only non-null values are stored, so an unset option reads back as null and the
            // dialog leaves that part at its default.
            if (title != null)
                arguments.putString(TextInputDialog.ARG_TITLE, title);

            if (message != null)
                arguments.putString(TextInputDialog.ARG_MESSAGE, message);

            if (value != null)
                arguments.putString(TextInputDialog.ARG_VALUE, value);

            if (hint != null)
                arguments.putString(TextInputDialog.ARG_HINT, hint);

            if (positiveButton != null)
                arguments.putString(TextInputDialog.ARG_POSITIVE_BUTTON, positiveButton);

            if (negativeButton != null)
                arguments.putString(TextInputDialog.ARG_NEGATIVE_BUTTON, negativeButton);

            // Always stored, so the flag defaults to false rather than being absent.
            arguments.putBoolean(TextInputDialog.ARG_SELECT_VALUE, selectValue);

            dialog.setArguments(arguments);
            return dialog;
        }


        /**
         * Each call builds a new dialog with no listener and no validators. Use create() when
         * those are needed.
         */
        public void show(FragmentManager fragmentManager) {
            create().show(fragmentManager);
        }
    }

    /**
     * The outer class reads these private fields directly inside validate.
     */
    public static class Validator {

        private Pattern pattern;
        private String errorMessage;

        public Validator(Pattern pattern, String errorMessage) {
            this.pattern = pattern;
            this.errorMessage = errorMessage;
        }
    }

    /**
     * Only onSubmit must be implemented. onCancel is called for any non-positive button, and
     * onDestroy when the fragment is destroyed.
     */
    public static abstract class Listener {
        public abstract void onSubmit(String value);

        public void onCancel() {
        }

        public void onDestroy() {
        }
    }
}
