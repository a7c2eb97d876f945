/*
 * Builds alert dialogs from string resource ids, plus an optional plain-text message, all stored
 * in the fragment's arguments. A listener learns which button was pressed. Callers fill a Bundle
 * through the Builder or the create shortcuts, and onCreateAppDialog reads it back, adding each
 * part only when it is set. A resource id of 0 stands for an absent title, message or button, so a
 * dialog may have no buttons at all.
 */
package com.zenradex.app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.zenradex.app.R;

/**
 * A title, a message and up to two buttons. The listener gets the button pressed
 * (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE).
 */
public class MessageDialog extends AppDialog {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_MESSAGE_TEXT = "message_text";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";

    /**
     * Kept in a field rather than in the arguments, so a dialog the system recreates from its
     * arguments has no listener and its button presses are not reported.
     */
    private Listener listener;

    @Override
    public Dialog onCreateAppDialog(Bundle savedInstanceState) {
        // Missing arguments are read as an empty Bundle, which yields an untitled dialog with no
        // message and no buttons.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppDialogTheme);
        if (args.getInt(ARG_TITLE) != 0)
            builder.setTitle(args.getInt(ARG_TITLE));
        // A plain-text message takes precedence over a message resource id when both are stored.
        if (args.getString(ARG_MESSAGE_TEXT) != null)
            builder.setMessage(args.getString(ARG_MESSAGE_TEXT));
        else if (args.getInt(ARG_MESSAGE) != 0)
            builder.setMessage(args.getInt(ARG_MESSAGE));

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the DialogInterface button constant, passed on unchanged.
                if (listener != null)
                    listener.onResult(which);
            }
        };
        if (args.getInt(ARG_POSITIVE) != 0)
            builder.setPositiveButton(args.getInt(ARG_POSITIVE), clickListener);
        if (args.getInt(ARG_NEGATIVE) != 0)
            builder.setNegativeButton(args.getInt(ARG_NEGATIVE), clickListener);
        return builder.create();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public static MessageDialog create(Context context, @StringRes int title, @StringRes int message, @StringRes int positive) {
        return build(context).setTitle(title).setMessage(message).setPositiveButton(positive).create();
    }

    public static MessageDialog create(Context context, @StringRes int title, @StringRes int message,
                                       @StringRes int positive, @StringRes int negative, Listener listener) {
        return build(context).setTitle(title).setMessage(message)
                .setPositiveButton(positive).setNegativeButton(negative).setListener(listener).create();
    }

    public static Builder build(Context context) {
        return new Builder();
    }

    public static void showNoConnectionDialog(Context context, FragmentManager fragmentManager) {
        create(context, R.string.no_internet_connection_title, R.string.no_internet_connection_message, R.string.action_ok)
                .show(fragmentManager);
    }

    public static void showUnknownErrorDialog(Context context, FragmentManager fragmentManager) {
        create(context, R.string.error_unknown_title, R.string.error_unknown_message, R.string.action_ok)
                .show(fragmentManager);
    }

    public interface Listener {
        void onResult(int which);
    }

    public static class Builder {
        private Bundle args = new Bundle();
        private boolean cancelable = true;
        private Listener listener;

        public Builder setTitle(@StringRes int title) {
            args.putInt(ARG_TITLE, title);
            return this;
        }

        public Builder setMessage(@StringRes int message) {
            args.putInt(ARG_MESSAGE, message);
            // Dropping any stored text lets the latest setMessage call win, since a stored text
            // would otherwise override this id.
            args.remove(ARG_MESSAGE_TEXT);
            return this;
        }

        public Builder setMessage(String message) {
            // An id stored by setMessage(int) stays in the Bundle but is ignored while this text
            // is present.
            args.putString(ARG_MESSAGE_TEXT, message);
            return this;
        }

        public Builder setPositiveButton(@StringRes int text) {
            args.putInt(ARG_POSITIVE, text);
            return this;
        }

        public Builder setNegativeButton(@StringRes int text) {
            args.putInt(ARG_NEGATIVE, text);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public MessageDialog create() {
            MessageDialog dialog = new MessageDialog();
            // The arguments are copied, so later Builder calls do not change a dialog already
            // created, and one Builder can produce several dialogs.
            dialog.setArguments(new Bundle(args));
            dialog.setCancelable(cancelable);
            dialog.setListener(listener);
            return dialog;
        }

        public void show(FragmentManager fragmentManager) {
            create().show(fragmentManager);
        }
    }
}
