/*
 * Base class for alert-style dialogs whose title, button labels and enabled states can be set
 * before or after the dialog exists. Setters store the value and push it to live views when
 * present; onCreateAppDialog feeds the stored values into an AlertDialog.Builder. Button click
 * handling is installed on show, so a subclass's onButtonClick decides whether a click closes the
 * dialog, and onLayoutCreated gives subclasses their view lookups at that same moment.
 */
package com.zenradex.app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.zenradex.app.R;

public abstract class AppInputDialog extends AppDialog {

    /**
     * Null until the dialog is shown, so updateButton does nothing before then and the stored
     * values are applied later in onShow.
     */
    private Button positiveButton;
    private Button negativeButton;

    @StringRes
    private int titleResId;
    @StringRes
    private int positiveResId;
    @StringRes
    private int negativeResId;

    /**
     * For each of title and buttons, a non-zero resource id wins over the text in the builder;
     * each setter clears the other so only one is set.
     */
    private CharSequence titleText;
    private CharSequence positiveText;
    private CharSequence negativeText;

    private boolean positiveEnabled = true;
    private boolean negativeEnabled = true;

    @NonNull
    @Override
    public final Dialog onCreateAppDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext(), R.style.AppDialogTheme);

        if (titleResId != 0) {
            dialogBuilder.setTitle(titleResId);
        } else if (titleText != null) {
            dialogBuilder.setTitle(titleText);
        }

        if (positiveResId != 0) {
            // A null listener is passed here and replaced on show, because the builder's own
            // listener would always dismiss the dialog.
            dialogBuilder.setPositiveButton(positiveResId, null);
        } else if (positiveText != null) {
            dialogBuilder.setPositiveButton(positiveText, null);
        }

        if (negativeResId != 0) {
            dialogBuilder.setNegativeButton(negativeResId, null);
        } else if (negativeText != null) {
            dialogBuilder.setNegativeButton(negativeText, null);
        }

        int layout = getLayout();
        if (layout != 0) {
            dialogBuilder.setView(layout);
        }

        final AlertDialog dialog = dialogBuilder.create();

        // Buttons are wired up on show so a click can keep the dialog open
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
                negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);

                if (positiveButton != null) {
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A true return keeps the dialog open, e.g. while a request runs;
                            // false closes it.
                            if (!onButtonClick(Dialog.BUTTON_POSITIVE)) {
                                dialog.dismiss();

                            }
                        }
                    });
                }

                if (negativeButton != null) {
                    negativeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!onButtonClick(Dialog.BUTTON_NEGATIVE)) {
                                dialog.dismiss();
                            }
                        }
                    });
                }

                // Subclasses look up views here; updateButton then reapplies label and enabled
                // state set while the buttons did not yet exist, such as calls made in onCreate.
                onLayoutCreated(dialog);

                updateButton(positiveButton, positiveResId, positiveText, positiveEnabled);
                updateButton(negativeButton, negativeResId, negativeText, negativeEnabled);
            }
        });

        return dialog;
    }


    /**
     * The default closes the dialog for every button.
     */
    protected boolean onButtonClick(int button) {
        return false;
    }

    @LayoutRes
    protected abstract int getLayout();

    protected abstract void onLayoutCreated(Dialog dialog);

    protected void setTitle(@StringRes int resId) {
        titleResId = resId;
        titleText = null;

        // Before creation only the stored id is kept for the builder; afterwards the live dialog
        // title is changed too.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setTitle(titleResId);
        }
    }

    protected void setTitle(CharSequence text) {
        titleResId = 0;
        titleText = text;

        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setTitle(text);
        }
    }

    protected void setPositiveButton(@StringRes int resId) {
        positiveResId = resId;
        positiveText = null;
        updateButton(positiveButton, positiveResId, positiveText, positiveEnabled);
    }

    protected void setPositiveButton(CharSequence text) {
        positiveResId = 0;
        positiveText = text;
        updateButton(positiveButton, positiveResId, positiveText, positiveEnabled);
    }

    protected void setPositiveEnabled(boolean enabled) {
        positiveEnabled = enabled;
        updateButton(positiveButton, positiveResId, positiveText, positiveEnabled);
    }

    protected void setNegativeButton(@StringRes int resId) {
        negativeResId = resId;
        negativeText = null;
        updateButton(negativeButton, negativeResId, negativeText, negativeEnabled);
    }

    protected void setNegativeButton(CharSequence text) {
        negativeResId = 0;
        negativeText = text;
        updateButton(negativeButton, negativeResId, negativeText, negativeEnabled);
    }

    protected void setNegativeEnabled(boolean enabled) {
        negativeEnabled = enabled;
        updateButton(negativeButton, negativeResId, negativeText, negativeEnabled);
    }

    private void updateButton(Button button, @StringRes int resId, CharSequence text, boolean enabled) {
        if (button != null) {
            // The setters keep either resId zero or text null, so only one of these two branches
            // applies a label.
            if (resId != 0) {
                button.setText(resId);
            }
            if (text != null) {
                button.setText(text);
            }
            button.setEnabled(enabled);
        }
    }
}
