/*
 * Drives the settings screen and checks that each switch or action there changes what the app
 * does, not just what the screen shows. Each test opens the screen through openSettings on a
 * freshly launched MainActivity. It then flips a switch with toggle or presses a settings control.
 * It observes the effect through Robolectric shadows, the server's recorded data, files in the
 * cache directory, or the next started activity.
 */
package com.zenradex.app;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenradex.app.fragments.SettingsFragment;
import com.zenradex.core.SoundService;
import com.zenradex.core.gcm.AppGcmListenerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends ScreenTest {

    /** Starts the app and opens the settings from the navigation drawer. */
    private MainActivity openSettings() {
        final MainActivity activity = launch();
        // The drawer opens only after the home screen is up, and performIdentifierAction fires the
        // settings item as a tap would; the 500 ms idle lets the fragment switch finish before the
        // SettingsFragment check.
        waitForHome();
        activity.openNavigationMenu();
        NavigationView navigation = (NavigationView) activity.findViewById(R.id.navigation_view);
        navigation.getMenu().performIdentifierAction(R.id.navigation_action_settings, 0);
        idle(500);
        assertTrue(currentFragment() instanceof SettingsFragment);
        return activity;
    }

    /**
     * Both sides of the click are asserted, so the switch must first show the opposite of checked;
     * each call therefore also pins a default, for example toggle(..., false) on the sound switch
     * requires sound to start on.
     */
    private void toggle(MainActivity activity, int switchId, boolean checked) {
        SwitchCompat switcher = (SwitchCompat) activity.findViewById(switchId);
        assertEquals(!checked, switcher.isChecked());
        click(switcher);
        assertEquals(checked, switcher.isChecked());
    }

    @Test
    public void soundSwitchSilencesTheSounds() throws Exception {
        MainActivity activity = openSettings();
        SoundService sounds = activity.getApp().getSoundService();
        // SoundService keeps its SoundPool in a private field, read here by reflection so that the
        // shadow of that exact pool can be queried; renaming the field makes getDeclaredField
        // throw.
        Field field = SoundService.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        SoundPool pool = (SoundPool) field.get(sounds);

        toggle(activity, R.id.settings_sound, false);
        sounds.play(1);
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.sound_correct));

        toggle(activity, R.id.settings_sound, true);
        sounds.play(2);
        // The load of sound_wrong is reported only after play(2), so the assertion also counts a
        // playback that starts from the pool's load-complete callback rather than at the play call
        // itself.
        shadowOf(pool).notifyResourceLoaded(R.raw.sound_wrong, true);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.sound_wrong));
    }

    @Test
    public void locationIsSentOnlyWhileItsSwitchIsOn() {
        MainActivity activity = openSettings();
        // Permission, an enabled GPS provider and a last known fix at 52.5, 13.4 are all set
        // first, so the location switch is the only thing that differs between the two
        // initializeComponents calls.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.5);
        location.setLongitude(13.4);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        // The switch starts off, as toggle below asserts, so after a full second of idling the
        // server must still hold no device locations.
        activity.getApp().initializeComponents();
        idle(1000);
        assertTrue(server.getDeviceLocations().isEmpty());

        toggle(activity, R.id.settings_location, true);
        activity.getApp().initializeComponents();
        waitFor("the location at the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !server.getDeviceLocations().isEmpty();
            }
        });
        assertEquals(52.5, server.getDeviceLocations().get(0)[0], 1e-9);
    }

    @Test
    public void pushesAreDroppedWhileTheirSwitchIsOff() {
        MainActivity activity = openSettings();
        // Push starts on; with it off, a push intent with a title and text goes straight to the
        // listener service (flags 0, start id 1), and no notification may be posted.
        toggle(activity, R.id.settings_push, false);
        Intent push = new Intent(activity, AppGcmListenerService.class).putExtra("title", "Hi").putExtra("text", "A reply");
        Robolectric.buildService(AppGcmListenerService.class, push).create().startCommand(0, 1);
        idle(1000);
        assertEquals(0, shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void aStoredLanguageOutsideTheListIsShownAsItsCode() {
        // The language is stored before the activity exists; "de" is not among the offered
        // languages, so the label falls back to the raw code.
        App.getInstance().getSettings().setLanguage("de");
        MainActivity activity = openSettings();
        assertEquals("de", ((TextView) activity.findViewById(R.id.current_language)).getText().toString());
    }

    @Test
    public void downloadsTheCourseImagesForOfflineUse() {
        MainActivity activity = openSettings();
        final TextView status = (TextView) activity.findViewById(R.id.settings_cache_status);
        assertEquals(activity.getString(R.string.settings_cache_status_none), status.getText().toString());
        click(R.id.settings_cache_button);
        final String ready = activity.getString(R.string.settings_cache_status_ready);
        waitFor("the images", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return status.getText().toString().equals(ready);
            }
        });
        for (int image = 1; image <= 4; image++)
            assertTrue(new File(activity.getCacheDir(), "images/content_" + image).isFile());
        assertEquals(View.GONE, activity.findViewById(R.id.settings_cache_button).getVisibility());
    }

    @Test
    public void anImageThatFailsLeavesTheImagesOutdated() {
        // Content image 3 is withdrawn before the screen opens, so the download meets one failure;
        // the status ends as outdated, the button offers an update, and content_4 still being
        // saved shows that the later images still load.
        server.withdrawImage("content", 3);
        MainActivity activity = openSettings();
        final TextView status = (TextView) activity.findViewById(R.id.settings_cache_status);
        click(R.id.settings_cache_button);
        final String outdated = activity.getString(R.string.settings_cache_status_outdated);
        waitFor("the images", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return status.getText().toString().equals(outdated);
            }
        });
        assertEquals(activity.getString(R.string.settings_cache_update),
                ((TextView) activity.findViewById(R.id.settings_cache_button)).getText().toString());
        assertTrue(new File(activity.getCacheDir(), "images/content_4").isFile());
    }

    @Test
    public void choosingALanguageReloadsTheCourseAndRestartsInIt() {
        MainActivity activity = openSettings();
        click(R.id.language_layout);
        ListView languages = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        languages.performItemClick(languages.getAdapter().getView(1, null, languages), 1, 1);
        idle(300);
        assertTrue(activity.isFinishing());
        assertEquals("ru", App.getInstance().getSettings().getLanguage());

        // The restart intent sent by the old activity is replayed into a new controller, which
        // helpers such as waitForHome then use; the course must reload under its Russian name with
        // the locale set to ru.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        controller = Robolectric.buildActivity(MainActivity.class, restart).setup();
        waitForHome();
        assertEquals("Основы веба", App.getInstance().getCourseManager().getCourse().getName());
        assertEquals("ru", controller.get().getResources().getConfiguration().locale.getLanguage());
    }
}
