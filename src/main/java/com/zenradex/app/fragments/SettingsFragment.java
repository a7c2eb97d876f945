/*
 * Shows the settings screen: three switches written straight through to SettingsManager, a
 * language picker, and an image-cache status with a download or update button. The cache status is
 * a course version stored under CACHE_VERSION and compared with the current course version each
 * time the view is built or a cache run ends. UpdateImageCacheTask walks every image ID the
 * extractor finds, caches each one through ImageManager, shows progress in a LoadingDialog and
 * then records the outcome. Picking a language saves it, applies it to the resources and restarts
 * MainActivity.
 */
package com.zenradex.app.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenradex.app.MainActivity;
import com.zenradex.app.R;
import com.zenradex.app.adapters.LanguageSpinnerAdapter;
import com.zenradex.app.dialogs.LoadingDialog;
import com.zenradex.app.parsers.ImageExtractor;
import com.zenradex.core.ImageManager;
import com.zenradex.core.SettingsManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SettingsFragment extends AppFragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Storage key for the course version the image cache was last fully built for; a key never
     * written reads as -1, and a failed run stores 0.
     */
    private static final String CACHE_VERSION = "ImageCacheVersion";

    private SwitchCompat soundSwitcher;
    private SwitchCompat locationSwitcher;
    private SwitchCompat pushSwitcher;
    private SettingsManager settingsManager;
    private TextView cacheStatus;
    private Button updateCacheButton;
    private TextView currentLanguage;

    /**
     * languages, languagesAbbreviation and languageFlags are parallel arrays: index i is the same
     * language in all three. Keep them the same length and order when adding a language.
     */
    private String[] languages = {"English","Русский","Español"};
    private  String[] languagesAbbreviation = {"en","ru","es"};
    private RelativeLayout selectLanguageButton;
    Integer[] languageFlags={
            R.drawable.en,
            R.drawable.ru,
            R.drawable.es,
    };

    @Override
    public boolean isMenuEnabled() {
        return true;
    }

    @Override
    public int getMenuId() {
        return R.id.navigation_action_settings;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.page_title_settings);
        settingsManager = getApp().getSettings();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        currentLanguage = view.findViewById(R.id.current_language) ;
        // Shows the raw stored code first, then swaps in the display name when the code is found
        // among the abbreviations. For example "ru" gives index 1 and "Русский", while an unknown
        // code stays on screen as is.
        currentLanguage.setText(settingsManager.getLanguage());
        int languageIndex = indexOfLanguageString(languagesAbbreviation, settingsManager.getLanguage());
        if (languageIndex >= 0)
            currentLanguage.setText(languages[languageIndex]);
        soundSwitcher = view.findViewById(R.id.settings_sound);
        locationSwitcher = view.findViewById(R.id.settings_location);
        pushSwitcher = view.findViewById(R.id.settings_push);
        selectLanguageButton = view.findViewById(R.id.language_layout);

        // Listeners are attached before the setChecked calls below, so a switch whose stored value
        // differs from its layout state fires onCheckedChanged and writes that same value back.
        soundSwitcher.setOnCheckedChangeListener(this);
        locationSwitcher.setOnCheckedChangeListener(this);
        pushSwitcher.setOnCheckedChangeListener(this);

        selectLanguageButton.setVisibility(getApp().isLocalizationEnabled() ? View.VISIBLE : View.GONE);

        soundSwitcher.setChecked(settingsManager.isSoundEnabled());
        locationSwitcher.setChecked(settingsManager.isLocationEnabled());
        pushSwitcher.setChecked(settingsManager.isPushEnabled());

        cacheStatus = view.findViewById(R.id.settings_cache_status);
        updateCacheButton = view.findViewById(R.id.settings_cache_button);
        updateCacheButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task is built on each click, since an AsyncTask instance can run only
                // once.
                new UpdateImageCacheTask().execute();
            }
        });
        selectLanguageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
                builderSingle.setTitle(R.string.settings_languages_text);

                LanguageSpinnerAdapter adapter = new LanguageSpinnerAdapter(getActivity(), R.layout.language_item, languages,languageFlags);
                // Preselects the stored language; when its code is not in the array the index is
                // -1 and no row is checked. Tapping a row applies it at once, with no confirm
                // step, and setLocale restarts the activity.
                builderSingle.setSingleChoiceItems(adapter,indexOfLanguageString(languagesAbbreviation,settingsManager.getLanguage()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                          String selectedLanguage = languagesAbbreviation[which];
                          settingsManager.setLanguage(selectedLanguage);
                          setLocale(selectedLanguage);
                    }
                });
                builderSingle.show();
            }
        });
        updateCacheInfo();
        return view;
    }

    /**
     * Records the current course version on success and 0 on failure, then refreshes the labels.
     * Writing 0 instead of leaving the key unset lets updateCacheInfo tell an outdated or partial
     * cache apart from one never built.
     */
    private void setCacheStatus(boolean isUpToDate) {
        int version = 0;
        if (isUpToDate)
            version = getApp().getCourseManager().getCourse().getVersion();

        getApp().getStorage().setInt(CACHE_VERSION, version);
        updateCacheInfo();
    }

    /**
     * Three states: a stored version equal to the course version means ready and hides the button;
     * -1 means none, with a download label; anything else means outdated, with an update label.
     * For example, course version 5 with a stored 0 after a failed run shows outdated, while a
     * course version of 0 would match and read as ready.
     */
    private void updateCacheInfo() {
        int courseVersion = getApp().getCourseManager().getCourse().getVersion();
        int cacheVersion = getApp().getStorage().getInt(CACHE_VERSION, -1);

        int statusColor = R.color.wrong_text;
        boolean hasActions = true;
        if (cacheVersion == courseVersion) {
            cacheStatus.setText(R.string.settings_cache_status_ready);
            statusColor = R.color.app_primary_color;
            hasActions = false;
        } else {
            if (cacheVersion == -1) {
                cacheStatus.setText(R.string.settings_cache_status_none);
                updateCacheButton.setText(R.string.settings_cache_download);
            } else {
                cacheStatus.setText(R.string.settings_cache_status_outdated);
                updateCacheButton.setText(R.string.settings_cache_update);
            }
        }
        updateCacheButton.setVisibility(hasActions ? View.VISIBLE : View.GONE);
        cacheStatus.setTextColor(ContextCompat.getColor(getContext(), statusColor));
    }

    /**
     * Shared by the three switches; the view identity picks which setting to write, and any other
     * button is ignored.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == soundSwitcher) {
            settingsManager.setIsSoundEnabled(isChecked);
        } else if (buttonView == locationSwitcher) {
            settingsManager.setIsLocationEnabled(isChecked);
        } else if (buttonView == pushSwitcher) {
            settingsManager.setIsPushEnabled(isChecked);
        }
    }


    /**
     * Caches the images off the main thread; onPreExecute, onProgressUpdate and onPostExecute run
     * on the main thread and read the counters that doInBackground fills.
     */
    private class UpdateImageCacheTask extends AsyncTask<Void, Integer, Void> {

        private LoadingDialog loadingDialog;
        private int totalImages;
        private int cachedImages;
        private int failedImages;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.setMode(3);
            loadingDialog.show(getChildFragmentManager());
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            loadingDialog.dismiss();
            // Any failed image marks the cache as not current, so 40 images with 1 failure stores
            // 0 and leaves the update button visible.
            setCacheStatus(failedImages == 0);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Each update carries the success count when it was published. The publish before the
            // loop carries 0 and sets the maximum. Later updates show the success count, so failed
            // images do not advance the bar.
            if (values[0] == 0) {
                loadingDialog.setMode(2);
                loadingDialog.setMax(totalImages);
            } else {
                loadingDialog.setProgress(values[0]);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            ImageExtractor imageExtractor = new ImageExtractor();
            List<Integer> images = imageExtractor.extractImages(getApp().getCourseManager().getCourse());
            // Set before the first publish so that the 0 update can read it as the dialog maximum.
            totalImages = images.size();
            publishProgress(0);

            ImageManager imageManager = getApp().getImageManager();
            for (Integer imageId : images) {
                // Each image is tried on its own; an exception from one counts as a failure and
                // the loop moves on to the next.
                try {
                    imageManager.cacheFile(imageId);
                    cachedImages++;
                } catch (Exception ex) {
                    failedImages++;
                }
                publishProgress(cachedImages);
            }

            return null;
        }
    }

    public void setLocale(String lang) {

        getApp().resetCourse();
        // The locale is written into the shared Resources configuration, then the current activity
        // is finished and a new MainActivity started, so every screen is rebuilt under the new
        // configuration.
        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);

        getApp().getActivity().finish();
        Intent refresh = new Intent(getContext(), MainActivity.class);
        startActivity(refresh);
    }

    /**
     * Exact, case-sensitive match through List.indexOf; it returns -1 when the code is absent, and
     * both callers handle that value.
     */
    public int indexOfLanguageString(String[] languageArray, String searchLanguage) {
        return Arrays.asList(languageArray).indexOf(searchLanguage);
    }


}
