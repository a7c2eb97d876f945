/*
 * Output panel for a code run, with a header, a close button, a progress bar and the output text.
 * It starts GONE. action() makes it visible and slides it up by its own height, and hide() or the
 * close button slides it back down and sets it GONE when the slide ends. setLoading switches
 * between the progress bar and the text, setCode and clearCode set that text, and setTheme colours
 * the panel, the header and the text.
 */
package com.zenradex.app.views.playground;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenradex.app.R;

/**
 * The run output panel under the single editor: a title bar with a close button, a progress bar
 * while the code runs, and the program's output text. It starts hidden; action() shows it.
 */
public class CodeOutputView extends LinearLayout {
    /**
     * Length of both slides, in milliseconds.
     */
    private static final int ANIMATION_DURATION = 200;

    private TextView outputText;
    private View progressBar;
    private View header;

    public CodeOutputView(Context context) {
        super(context);
        init();
    }

    public CodeOutputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Set before inflating, so the header, progress bar and text stack vertically.
        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.view_code_output, this, true);
        header = findViewById(R.id.code_output_header);
        outputText = (TextView) findViewById(R.id.code_output_text);
        progressBar = findViewById(R.id.code_output_progress);
        findViewById(R.id.code_output_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide(true);
            }
        });
        // Hidden at first, so the first action() plays the slide-up.
        setVisibility(GONE);
    }

    /**
     * Shows the panel, sliding it up from the bottom when it was hidden.
     */
    public void action() {
        // A panel that is already visible is not animated again.
        if (getVisibility() == VISIBLE)
            return;
        setVisibility(VISIBLE);
        // The Y offset runs from one full own height below the panel's place (1) to its place (0),
        // while X stays 0.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(ANIMATION_DURATION);
        startAnimation(animation);
    }

    public void hide(boolean animate) {
        // A panel that is GONE or INVISIBLE is left as it is.
        if (getVisibility() != VISIBLE)
            return;
        if (!animate) {
            // Stops any running slide so the panel disappears at once.
            clearAnimation();
            setVisibility(GONE);
            return;
        }
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
        animation.setDuration(ANIMATION_DURATION);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The panel becomes GONE only after sliding out. Until then getVisibility() is
                // still VISIBLE, so action() called during the slide-out returns early.
                setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(animation);
    }

    /**
     * Theme 2 is dark, any other light.
     */
    public void setTheme(int theme) {
        // Only theme 2 selects the dark colours.
        boolean dark = theme == 2;
        setBackgroundColor(ContextCompat.getColor(getContext(), dark ? R.color.playground_output_dark : R.color.playground_output_light));
        header.setBackgroundColor(ContextCompat.getColor(getContext(), dark ? R.color.playground_output_header_dark : R.color.playground_output_header_light));
        outputText.setTextColor(ContextCompat.getColor(getContext(), dark ? R.color.white : R.color.playground_color_dark));
    }

    public void setLoading(boolean loading) {
        // The progress bar and the output text are never shown at the same time.
        progressBar.setVisibility(loading ? VISIBLE : GONE);
        outputText.setVisibility(loading ? GONE : VISIBLE);
    }

    public void setCode(String code) {
        outputText.setText(code);
    }

    public void clearCode() {
        outputText.setText("");
    }
}
