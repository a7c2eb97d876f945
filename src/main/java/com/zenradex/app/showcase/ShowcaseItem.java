package com.zenradex.app.showcase;

import android.support.annotation.StringRes;
import android.view.View;

/**
 * One step of a showcase sequence: a view to point at, with a title and a message.
 */
public class ShowcaseItem {

    private final View view;
    private int titleRes;
    private int messageRes;
    private float radiusScale = 1f;

    private ShowcaseItem(View view) {
        this.view = view;
    }

    public static ShowcaseItem forView(View view) {
        return new ShowcaseItem(view);
    }

    public ShowcaseItem withTitle(@StringRes int titleRes) {
        this.titleRes = titleRes;
        return this;
    }

    public ShowcaseItem withMessage(@StringRes int messageRes) {
        this.messageRes = messageRes;
        return this;
    }

    /**
     * The highlight circle's radius relative to half the view's larger side.
     */
    public ShowcaseItem withRadiusScale(float radiusScale) {
        this.radiusScale = radiusScale;
        return this;
    }

    public View getView() {
        return view;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getMessageRes() {
        return messageRes;
    }

    public float getRadiusScale() {
        return radiusScale;
    }
}
