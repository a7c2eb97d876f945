/*
 * Wraps one private SharedPreferences file named "storage". The typed getters fall back to the
 * given default, and each setter and remove() commits right away.
 */
package com.zenradex.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's persistent key/value store; every manager keeps its state and caches here.
 */
public class StorageService {
    private final SharedPreferences preferences;

    public StorageService(Context context) {
        preferences = context.getSharedPreferences("storage", Context.MODE_PRIVATE);
    }

    /**
     * Gives direct access for types that have no wrapper here, such as floats.
     */
    public SharedPreferences getPreferences() {
        return preferences;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        // commit() writes synchronously, so the value is stored by the time the setter returns;
        // callers using getPreferences() choose commit or apply themselves.
        preferences.edit().putBoolean(key, value).commit();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void setInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void setString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public void remove(String key) {
        preferences.edit().remove(key).commit();
    }
}
