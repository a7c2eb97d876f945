/*
 * Wraps one Bundle and returns itself from each put, so calls chain.
 */
package com.zenradex.core.util;

import android.os.Bundle;

/**
 * Builds fragment arguments fluently: new BundleBuilder().putInt(..).toBundle().
 */
public class BundleBuilder {
    /**
     * toBundle hands out this same Bundle, so puts made after it still change the returned bundle.
     */
    private final Bundle bundle = new Bundle();

    public BundleBuilder putInt(String key, int value) {
        bundle.putInt(key, value);
        return this;
    }

    public BundleBuilder putString(String key, String value) {
        bundle.putString(key, value);
        return this;
    }

    public BundleBuilder putBoolean(String key, boolean value) {
        bundle.putBoolean(key, value);
        return this;
    }

    public Bundle toBundle() {
        return bundle;
    }
}
