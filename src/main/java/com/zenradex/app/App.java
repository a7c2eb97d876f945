/*
 * Builds one shared set of services when the process starts and wires them together, so the rest
 * of the app reaches them through the static instance and its getters. Construction runs in
 * dependency order from storage, through settings and the web service, to the user, course, sound,
 * achievement and progress managers. Listeners then link user state changes and progress events to
 * broadcast receiver toggling and delayed popups, and send authentication failures to dialogs. A
 * course must load, either from the network via initialize or from cache via initializeFromCache,
 * before initializeComponents loads progress, syncs it, starts push registration and may upload
 * the device location.
 */
package com.zenradex.app;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.UserHandle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.crittercism.app.Crittercism;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zenradex.app.dialogs.ActivateAccountDialog;
import com.zenradex.app.dialogs.AppDialog;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.fragments.LoginFragment;
import com.zenradex.app.xapp.XAppManager;
import com.zenradex.app.xapp.XAppReceiver;
import com.zenradex.core.CourseManager;
import com.zenradex.core.ImageManager;
import com.zenradex.core.ProgressManager;
import com.zenradex.core.SettingsManager;
import com.zenradex.core.SoundService;
import com.zenradex.core.StorageService;
import com.zenradex.core.UserManager;
import com.zenradex.core.gcm.RegistrationIntentService;
import com.zenradex.core.models.Course;
import com.zenradex.core.models.Module;
import com.zenradex.core.web.AuthenticationResolver;
import com.zenradex.core.web.AuthenticationResult;
import com.zenradex.core.web.NetworkStateReceiver;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.PushResult;
import com.zenradex.core.web.ServiceError;
import com.zenradex.core.web.ServiceResult;
import com.zenradex.core.web.WebService;

import java.util.Date;
import java.util.Locale;

public class App extends Application {
    /**
     * Assigned in onCreate, so getInstance returns null before the application object has been
     * created.
     */
    private static App app;

    private Handler handler;
    private AppActivity activity;
    private StorageService storage;
    private WebService webService;
    private CourseManager courseManager;
    private ImageManager imageManager;
    private UserManager userManager;
    private ProgressManager progressManager;
    private AchievementManager achievementManager;
    private SettingsManager settingsManager;
    private ExperienceManager experienceManager;
    private SoundService soundService;
    private Tracker analyticsTracker;
    private XAppManager xAppManager;
    /**
     * Set to true only after a course loads, through initialize or initializeFromCache;
     * resetCourse and uninitialize clear it so the next initialize loads a course again.
     */
    private boolean isInitialized;
    /**
     * Guards the one-time cache load in getProgressManager, so progress is read from cache at most
     * once per process.
     */
    private boolean isProgressInitialized;
    
    /**
     * Feature flags are read once from boolean resources in onCreate; their getters only return
     * the stored values.
     */
    private boolean isPlayEnabled;
    private boolean isPlaygroundEnabled;
    private boolean isLocalizationEnabled;
    private boolean isDiscussionEnabled;

    public static App getInstance() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        isPlayEnabled = getResources().getBoolean(R.bool.is_play_enabled);
        isPlaygroundEnabled = getResources().getBoolean(R.bool.is_playground_enabled);
        // Read before the settings manager is built, because its constructor takes the
        // localization flag.
        isLocalizationEnabled = getResources().getBoolean(R.bool.is_localization_enabled);
        isDiscussionEnabled = getResources().getBoolean(R.bool.is_discussion_enabled);

        handler = new Handler();
        app = this;
        
        // Order matters here: each manager receives the ones created before it. Storage comes
        // first, the web service follows settings, and the progress manager comes last because it
        // needs the course, user and achievement managers.
        storage = new StorageService(this);
        settingsManager = new SettingsManager(this, storage, isLocalizationEnabled());
        
        webService = new WebService(this, storage, settingsManager, getString(R.string.client_id), getString(R.string.client_secret));
        userManager = new UserManager(webService, storage);
        courseManager = new CourseManager(storage, webService);
        
        soundService = new SoundService(this, settingsManager);
        // getImageManager creates the image manager lazily here; storage is already assigned, so
        // it receives a non-null storage service.
        achievementManager = new AchievementManager(getImageManager(), storage, soundService);
        progressManager = new ProgressManager(webService, storage, courseManager, userManager, achievementManager);
        experienceManager = new ExperienceManager(this);
        
        // The course reset runs before any listener is registered, so it triggers none of the
        // callbacks below.
        if (settingsManager.shouldResetCourse())
            courseManager.reset();
        
        // State 0 clears progress and ignored achievements and disables the XApp receiver. State 1
        // syncs progress and enables the receiver. State 3 only clears ignored achievements. Any
        // other state reaches only the username update below.
        userManager.addListener(new UserManager.Listener() {
            @Override
            public void onStateChanged(UserManager user, int state) {
                switch (state) {
                    case 0:
                        progressManager.reset();
                        achievementManager.resetIgnored();
                        toggleBroadcastReceiver(XAppReceiver.class, false);
                        break;
                    case 1:
                        progressManager.sync();
                        toggleBroadcastReceiver(XAppReceiver.class, true);
                        break;
                    case 3:
                        achievementManager.resetIgnored();
                        break;
                }

                if (userManager.isAuthenticated()) {
                    // On every state change while authenticated, the crash reporter username is
                    // set to "id - name", for example "42 - Ann".
                    Crittercism.setUsername(userManager.getId() + " - " + userManager.getName());
                }
            }
        });
        
        progressManager.setProgressListener(new ProgressManager.ProgressListener() {
            // A Boolean rather than a boolean, so null can mean the receiver state has not been
            // written in this process yet; the first push result therefore always writes the
            // state, in either direction.
            Boolean isBroadcastEnabled;

            @Override
            public void onSignificantProgress() {
                // Runs 3000 ms after the event, then skips the popup if any dialog opened less
                // than 30000 ms earlier. For example, a dialog opened 20 s before the runnable
                // runs gives time = 20000, which is below 30000, so the method returns.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(experienceManager.canShowDialog()) {
                            long time = System.currentTimeMillis() - AppDialog.getLastOpenedMillis();
                            if (time < 30000)
                                return;
                            experienceManager.showProgressPopup();
                        }
                    }
                }, 3000);
            }

            @Override
            public void onLevelUp(final int lastLevel, final int level, final int earnedExperience, final int experience) {
                // Level-up popups are only scheduled for authenticated users. experience -
                // earnedExperience is the total before this gain; with experience 120 and
                // earnedExperience 20, the popup receives 100 and 120.
                if (userManager.isAuthenticated())
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(experienceManager.canShowDialog())
                                experienceManager.showLevelUpPopup(lastLevel, experience - earnedExperience, experience);
                        }
                    }, 3000);
            }

            @Override
            public void onPushCompleted(PushResult result) {
                // Listen for connectivity only while unsynced progress failed to push offline
                if (progressManager.hasChanges() && !result.isSuccessful() && result.getError() == ServiceError.NO_CONNECTION) {
                    // The component state is written only when it actually changes, which avoids
                    // repeated PackageManager writes on every failed push.
                    if (isBroadcastEnabled == null || !isBroadcastEnabled) {
                        toggleBroadcastReceiver(NetworkStateReceiver.class, true);
                        isBroadcastEnabled = true;
                    }
                } else {
                    if (isBroadcastEnabled == null || isBroadcastEnabled) {
                        toggleBroadcastReceiver(NetworkStateReceiver.class, false);
                        isBroadcastEnabled = false;
                    }
                }
            }

            @Override
            public void onModuleCompleted(final Module module) {
                // Uses a shorter 1500 ms delay and, unlike the progress popup, has no 30 second
                // check on when the last dialog was opened.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (experienceManager.canShowDialog()) {
                            experienceManager.showModuleCompletedDialog(module);
                        }
                    }
                }, 1500);
            }
        });

        // Every authentication failure from the web service is routed to
        // handleAuthenticationError, which must finish by calling the listener itself or by
        // handing it to a dialog.
        webService.setAuthenticationResolver(new AuthenticationResolver() {
            @Override
            public void resolve(AuthenticationResult result, Listener listener) {
                handleAuthenticationError(result, listener);
            }
        });
        
        Crittercism.initialize(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UserHandle user = android.os.Process.myUserHandle();
            app.getPackageManager().getUserBadgedLabel("", user);
        }

        // Applies the saved language at startup, after the settings manager exists.
        setApplicationLanguage();
    }

    public AppActivity getActivity() {
        return activity;
    }

    public void setActivity(AppActivity activity) {
        this.activity = activity;
    }

    public StorageService getStorage() {
        return storage;
    }

    public WebService getWebService() {
        return webService;
    }

    public CourseManager getCourseManager() {
        return courseManager;
    }

    /**
     * Lazily created on first use; the method is not synchronized, unlike getTracker.
     */
    public ImageManager getImageManager() {
        if (imageManager == null) {
            imageManager = new ImageManager(this, storage);
        }
        return imageManager;
    }

    public UserManager getUserManager() {
        return userManager;
    }

    /**
     * The first call loads cached progress and later calls skip it. Callers should use this getter
     * rather than the field so the cache is read before the manager is used.
     */
    public ProgressManager getProgressManager() {
        if (!isProgressInitialized) {
            progressManager.initializeFromCache();
            isProgressInitialized = true;
        }
        return progressManager;
    }

    public AchievementManager getAchievementManager() {
        return achievementManager;
    }

    public SettingsManager getSettings() {
        return settingsManager;
    }

    public SoundService getSoundService() {
        return soundService;
    }
    
    public ExperienceManager getExperience() {
        return experienceManager;
    }

    /**
     * Calls onSuccess at once if a course is already loaded. Otherwise it asks the course manager;
     * a null course reports onError and leaves isInitialized false, so a later call tries again.
     */
    public void initialize(final InitializationListener listener) {
        if (isInitialized) {
            listener.onSuccess();
            return;
        }

        courseManager.initialize(new CourseManager.Listener() {
            @Override
            public void onResult(Course course) {
                if (course != null) {
                    isInitialized = true;
                    initializeComponents();
                    listener.onSuccess();
                } else {
                    listener.onError();
                }
            }
        });
    }

    /**
     * Both initialization paths call this after isInitialized has become true.
     */
    public void initializeComponents() {
        // Ensures progress is loaded from cache before syncing
        getProgressManager();
        // Progress is only synced when a user is authenticated; anonymous progress stays local.
        if (userManager.isAuthenticated())
            progressManager.sync();

        FacebookSdk.sdkInitialize(getApplicationContext());

        updateGcm();
        // Any exception from the location lookup is logged to the crash reporter instead of being
        // thrown, so initialization still completes.
        if (settingsManager.isLocationEnabled()) {
            try {
                updateLocation();
            } catch (Exception e) {
                Crittercism.logHandledException(e);
            }
        }
    }

    /**
     * Below Android M, permissions are granted at install, so the lookup runs without a runtime
     * check; from M on, either the fine or the coarse permission is enough.
     */
    private void updateLocation() {
        LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        Location locationNet = null;
        Location locationGps = null;
        Location location = null;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                locationNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                locationGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            // Prefer the more accurate of the two known locations
            if (locationGps != null) {
                if (locationNet == null) {
                    location = locationGps;
                } else {
                    // getAccuracy is a radius, so the smaller value is more precise. With GPS at
                    // 10 and network at 50, GPS is chosen; on a tie the network location wins.
                    if (locationGps.getAccuracy() < locationNet.getAccuracy())
                        location = locationGps;
                    else
                        location = locationNet;
                }
            } else {
                location = locationNet;
            }

            if (location != null) {
                // The listener is null, so the result of the location upload is ignored.
                webService.request(ServiceResult.class, "SetDeviceLocation",
                        ParamMap.create().add("latitude", location.getLatitude())
                                .add("longitude", location.getLongitude())
                                .add("date", new Date()),
                        null);
            }
        }
    }

    private void updateGcm() {
        if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
    }

    /**
     * If Play Services is missing but the user can fix it, Google's error dialog is shown on the
     * current activity. The method returns false in both failure cases, so push registration is
     * skipped.
     */
    private boolean checkPlayServices() {
        final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(getActivity(), result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    public void showSoftKeyboard(View view) {
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Returns true only when the current activity has a focused view whose window the keyboard
     * could be hidden from.
     */
    public boolean hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (activity.getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            return true;
        }
        return false;
    }

    /**
     * Synchronized so that concurrent first calls share one tracker; the analytics logger is set
     * to level 0 before the tracker is created from the XML configuration.
     */
    synchronized public Tracker getTracker() {
        if (analyticsTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.getLogger().setLogLevel(0);
            analyticsTracker = analytics.newTracker(R.xml.analytics);
        }
        return analyticsTracker;
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * A synchronous alternative to initialize. After the cached course loads, it requests a course
     * update with no listener and then starts the components. The return value tells whether a
     * course is now available.
     */
    public boolean initializeFromCache() {
        if (isInitialized) return true;
        isInitialized = courseManager.initializeFromCache();
        if (isInitialized) {
            courseManager.update(null);
            initializeComponents();
        }
        return isInitialized;
    }

    /**
     * Clears the flag so the next initialize loads a course again, and makes the web service
     * authenticate again.
     */
    public void resetCourse() {
        isInitialized = false;
        courseManager.reset();
        webService.forceAuthentication();
    }

    public XAppManager getXAppManager() {
        if (xAppManager == null) {
            xAppManager = new XAppManager(this);
        }
        return xAppManager;
    }
    
    /**
     * Fault 1 shows a login prompt but falls through, so the listener still receives onResult(0)
     * straight away. Fault 2 passes the listener to the activation dialog and returns, which
     * leaves completion to that dialog. With no error, or with neither fault, onResult(0) is
     * called.
     */
    private void handleAuthenticationError(AuthenticationResult result, final AuthenticationResolver.Listener listener) {
        ServiceError error = result.getError();
        if (error != null) {
            if (error.hasFault(1)) {
                MessageDialog.create(getActivity(), R.string.external_logout_title, R.string.external_logout_message,
                        R.string.action_login, R.string.action_cancel, new MessageDialog.Listener() {
                    @Override
                    public void onResult(int buttonId) {
                        if (buttonId == Dialog.BUTTON_POSITIVE)
                            getActivity().navigate(LoginFragment.createBackStackAware());
                    }
                }).show(getActivity().getSupportFragmentManager());
            }
            if (error.hasFault(2)) {
                ActivateAccountDialog activateAccountDialog = new ActivateAccountDialog();
                activateAccountDialog.setListener(listener);
                activateAccountDialog.show(getActivity().getSupportFragmentManager());
                return;
            }
        }
        listener.onResult(0);
    }

    /**
     * Replaces both the JVM default locale and the base context resource locale. The Configuration
     * is new, so only its locale is set and its other fields keep default values.
     */
    public void setApplicationLanguage() {
        String lang = getSettings().getLanguage();
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

    }

    public boolean isPlayEnabled() {
        return isPlayEnabled;
    }


    public boolean isPlaygroundEnabled() {
        return isPlaygroundEnabled;
    }


    public boolean isLocalizationEnabled() {
        return isLocalizationEnabled;
    }


    public boolean isDiscussionEnabled() {
        return isDiscussionEnabled;
    }

    /**
     * Only clears the flag; the managers keep their state until the next initialize.
     */
    public void uninitialize() {
        isInitialized = false;
    }

    /**
     * The enabled state is persisted by PackageManager, so it outlives the process. DONT_KILL_APP
     * keeps the app running while the state changes.
     */
    public void toggleBroadcastReceiver(Class receiver, boolean enabled) {
        int toggle;
        if (enabled) {
            toggle = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } else {
            toggle = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        }

        ComponentName broadcastName = new ComponentName(this.getApplicationContext(), receiver);
        PackageManager pm = this.getPackageManager();
        pm.setComponentEnabledSetting(broadcastName, toggle, PackageManager.DONT_KILL_APP);
    }

    /**
     * Each initialize call reports exactly one of these two callbacks.
     */
    public interface InitializationListener {
        void onSuccess();

        void onError();
    }
}
