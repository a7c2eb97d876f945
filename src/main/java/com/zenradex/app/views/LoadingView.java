/*
 * Shows a progress bar, a message and a retry button, inflated into the view itself, over a
 * screen. setMode sets the visibility of all of them from the mode and the retry listener. Every
 * setter that affects what is shown calls setMode again with the current mode, so changes show at
 * once.
 */
package com.zenradex.app.views;

import android.content.Context;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenradex.app.R;

/**
 * Overlay over a screen's content. Mode 0: hidden; 1: progress with the loading text;
 * 2: the error text with a retry button.
 */
public class LoadingView extends FrameLayout {

    private ProgressBar progressBar;
    private TextView textView;
    private Button button;

    /**
     * A value other than 0, 1 or 2 shows the view with the loading text but with no progress bar
     * and no button.
     */
    private int mode;
    private int loadingRes = R.string.loading;
    private int errorRes = R.string.internet_connection_failed;
    private Runnable retryListener;

    public LoadingView(Context context) {
        super(context);
        initialize(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    private void initialize(Context context) {
        // With attachToRoot set to true, the children are added to this layout, so findViewById
        // finds them here.
        LayoutInflater.from(context).inflate(R.layout.view_loading, this, true);
        progressBar = (ProgressBar) findViewById(R.id.loading_view_progress);
        textView = (TextView) findViewById(R.id.loading_view_text);
        button = (Button) findViewById(R.id.loading_view_button);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at click time, so a listener set later takes effect without
                // rebinding the button.
                if (retryListener != null)
                    retryListener.run();
            }
        });
        // Starts hidden.
        setMode(0);
    }

    public void setMode(int mode) {
        this.mode = mode;
        setVisibility(mode == 0 ? GONE : VISIBLE);
        progressBar.setVisibility(mode == 1 ? VISIBLE : GONE);
        // The retry button appears only in error mode and only when a listener is set.
        button.setVisibility(mode == 2 && retryListener != null ? VISIBLE : GONE);
        // In mode 0 the text is still set but stays hidden with the rest of the view.
        textView.setText(mode == 2 ? errorRes : loadingRes);
    }

    public int getMode() {
        return mode;
    }

    public void setErrorRes(@StringRes int res) {
        errorRes = res;
        setMode(mode);
    }

    public void setLoadingRes(@StringRes int res) {
        loadingRes = res;
        setMode(mode);
    }

    public void setButtonRes(@StringRes int res) {
        // The button text is set directly; the mode is not re-applied.
        button.setText(res);
    }

    /**
     * Run by the retry button of the error mode; null hides the button.
     */
    public void setOnRetryListener(Runnable listener) {
        retryListener = listener;
        // Re-applies the mode so the retry button appears or disappears at once while the error is
        // showing.
        setMode(mode);
    }

    public void setDarkModeEnabled(boolean enabled) {
        textView.setTextColor(enabled ? ContextCompat.getColor(getContext(), R.color.loading_text_dark)
                : ContextCompat.getColor(getContext(), R.color.loading_text_light));
    }
}
