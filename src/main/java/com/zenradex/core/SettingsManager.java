package com.zenradex.core;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The user's settings, kept in StorageService: sound, location and push switches, the interface
 * language and the playground editor's mode, theme and text size.
 */
public class SettingsManager {
    /** Code editor flags read by AdvancedEditText. */
    public static boolean SHOW_LINE_NUMBERS = true;
    public static boolean FLING_TO_SCROLL = true;
    public static boolean WORDWRAP = false;

    private static final List<String> LANGUAGES = Arrays.asList("en", "ru", "es");
    private static final String DEFAULT_LANGUAGE = "en";

    private static final String KEY_SOUND = "SettingsSound";
    private static final String KEY_LOCATION = "SettingsLocation";
    private static final String KEY_PUSH = "SettingsPush";
    private static final String KEY_LANGUAGE = "SettingsLanguage";
    private static final String KEY_COURSE_LANGUAGE = "SettingsCourseLanguage";
    private static final String KEY_EDITOR_MODE = "SettingsCodeEditorMode";
    private static final String KEY_EDITOR_THEME = "SettingsCodeEditorTheme";
    private static final String KEY_EDITOR_TEXT_SIZE = "SettingsPlaygroundEditorTextSize";

    private final StorageService storage;
    private final boolean isLocalizationEnabled;

    public SettingsManager(Context context, StorageService storage, boolean isLocalizationEnabled) {
        this.storage = storage;
        this.isLocalizationEnabled = isLocalizationEnabled;
    }

    public boolean isSoundEnabled() {
        return storage.getBoolean(KEY_SOUND, true);
    }

    public void setIsSoundEnabled(boolean enabled) {
        storage.setBoolean(KEY_SOUND, enabled);
    }

    public boolean isLocationEnabled() {
        return storage.getBoolean(KEY_LOCATION, false);
    }

    public void setIsLocationEnabled(boolean enabled) {
        storage.setBoolean(KEY_LOCATION, enabled);
    }

    public boolean isPushEnabled() {
        return storage.getBoolean(KEY_PUSH, true);
    }

    public void setIsPushEnabled(boolean enabled) {
        storage.setBoolean(KEY_PUSH, enabled);
    }

    /**
     * The chosen language; until one is chosen, the device language if the app has it. Without
     * localization always "en".
     */
    public String getLanguage() {
        if (!isLocalizationEnabled)
            return DEFAULT_LANGUAGE;
        String language = storage.getString(KEY_LANGUAGE, null);
        if (language == null) {
            language = Locale.getDefault().getLanguage();
            if (!LANGUAGES.contains(language))
                language = DEFAULT_LANGUAGE;
        }
        return language;
    }

    public void setLanguage(String language) {
        storage.setString(KEY_LANGUAGE, language);
    }

    /**
     * True once when the language differs from the one the stored course was loaded for, since
     * the course comes in the interface language.
     */
    public boolean shouldResetCourse() {
        String language = getLanguage();
        String courseLanguage = storage.getString(KEY_COURSE_LANGUAGE, null);
        if (language.equals(courseLanguage))
            return false;
        storage.setString(KEY_COURSE_LANGUAGE, language);
        return courseLanguage != null;
    }

    /**
     * 0 single editor, 2 HTML/CSS/JS pages with a web output, other values one editor beside the
     * output.
     */
    public int getCodeEditorMode() {
        return storage.getInt(KEY_EDITOR_MODE, 2);
    }

    /**
     * 2 dark, other values light.
     */
    public int getCodeEditorTheme() {
        return storage.getInt(KEY_EDITOR_THEME, 1);
    }

    public void setCodeEditorTheme(int theme) {
        storage.setInt(KEY_EDITOR_THEME, theme);
    }

    /**
     * Scale of the editor text, 1 = 100%.
     */
    public float getPlaygroundEditorTextSizePercent() {
        return storage.getPreferences().getFloat(KEY_EDITOR_TEXT_SIZE, 1f);
    }

    public void setPlaygroundEditorTextSizePercent(float percent) {
        storage.getPreferences().edit().putFloat(KEY_EDITOR_TEXT_SIZE, percent).apply();
    }
}
