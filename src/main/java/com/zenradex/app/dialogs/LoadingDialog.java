/*
 * Shows a non-cancelable progress dialog whose look follows the mode, max and progress fields. The
 * setters may be called before or after the dialog is built; each one reapplies the whole state
 * through update once the views exist.
 */
package com.zenradex.app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.zenradex.app.R;

/**
 * A modal progress dialog. Mode 1 (default): a spinner; mode 3: a bar of unknown length;
 * mode 2: a bar of setMax steps filled to setProgress.
 */
public class LoadingDialog extends AppDialog {

    private int mode = 1;
    private int max = 100;
    private int progress;

    private ProgressBar spinner;
    private ProgressBar bar;

    public LoadingDialog() {
        setCancelable(false);
    }

    @Override
    public Dialog onCreateAppDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getContext(), R.style.AppDialogTheme);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_loading, null);
        spinner = (ProgressBar) view.findViewById(R.id.loading_spinner);
        bar = (ProgressBar) view.findViewById(R.id.loading_bar);
        dialog.setContentView(view);
        // Applies any mode, max or progress set before the dialog was created.
        update();
        return dialog;
    }

    public void setMode(int mode) {
        this.mode = mode;
        update();
    }

    public void setMax(int max) {
        this.max = max;
        update();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        update();
    }

    private void update() {
        // Until onCreateAppDialog has run there are no views, so the values wait in the fields and
        // are applied later.
        if (spinner == null)
            return;
        spinner.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
        // Any mode other than 1 shows the bar, and only 3 makes it indeterminate, so every other
        // value acts like 2.
        bar.setVisibility(mode == 1 ? View.GONE : View.VISIBLE);
        bar.setIndeterminate(mode == 3);
        bar.setMax(max);
        bar.setProgress(progress);
    }
}
