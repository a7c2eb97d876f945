package com.zenradex.app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.zenradex.app.App;
import com.zenradex.app.AppActivity;

/**
 * Base of the app's dialogs. Subclasses build their Dialog in onCreateAppDialog; the time of the
 * last dialog opened is kept for popups that must not follow another too closely.
 */
public abstract class AppDialog extends DialogFragment {

    private static long lastOpenedMillis;

    public static long getLastOpenedMillis() {
        return lastOpenedMillis;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        lastOpenedMillis = System.currentTimeMillis();
        return onCreateAppDialog(savedInstanceState);
    }

    public abstract Dialog onCreateAppDialog(Bundle savedInstanceState);

    /**
     * True: the dialog spans the screen width (less its margins); false: it fills the screen.
     */
    protected boolean fitHorizontal() {
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        Window window = dialog == null ? null : dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    fitHorizontal() ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Shows the dialog, unless the screen has already saved its state.
     */
    public void show(FragmentManager fragmentManager) {
        if (fragmentManager.isStateSaved())
            return;
        lastOpenedMillis = System.currentTimeMillis();
        show(fragmentManager, getClass().getName());
    }

    public App getApp() {
        return App.getInstance();
    }

    public void navigate(Fragment fragment) {
        AppActivity activity = getApp().getActivity();
        if (activity != null)
            activity.navigate(fragment);
    }

    public void showSoftKeyboard(View view) {
        getApp().showSoftKeyboard(view);
    }

    public boolean hideSoftKeyboard() {
        Dialog dialog = getDialog();
        View focus = dialog == null ? null : dialog.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getApp().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            return true;
        }
        return getApp().getActivity() != null && getApp().hideSoftKeyboard();
    }
}
