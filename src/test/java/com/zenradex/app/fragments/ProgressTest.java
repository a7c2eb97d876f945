/*
 * Drives the signed-in app's progress flow end to end under Robolectric. Lessons are pushed, or
 * fed as quiz scores and then synced, and each test checks what the user sees next: the level and
 * percent, the delayed prompts and their buttons, achievement notices, the certificate screen and
 * the receiver that waits for a connection. Each test first sets activity through signIn or
 * launch. The helpers progress, dialogTitle and screenTexts all read through that activity, so
 * none of them may run before it is set. Idle periods are chosen to fall before or after the delay
 * of the prompt being checked.
 */
package com.zenradex.app.fragments;

import android.Manifest;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zenradex.app.App;
import com.zenradex.app.ExperienceManager;
import com.zenradex.app.MainActivity;
import com.zenradex.app.R;
import com.zenradex.app.dialogs.LevelUpDialog;
import com.zenradex.app.dialogs.NavigationTutorialDialog;
import com.zenradex.app.fragments.profile.CoursesFragment;
import com.zenradex.app.fragments.profile.ProfileFragment;
import com.zenradex.app.views.LevelProgressBar;
import com.zenradex.core.ProgressManager;
import com.zenradex.core.web.NetworkStateReceiver;
import com.zenradex.core.web.WebService;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProgressTest extends AppScreenTest {

    /**
     * Set at the start of every test by signIn or launch; every helper below reads through it.
     */
    private MainActivity activity;

    private ProgressManager progress() {
        return activity.getApp().getProgressManager();
    }

    /**
     * Returns the first text in the shown dialog's window, which the tests treat as its title, or
     * null when no dialog is up so that null can be asserted directly.
     */
    private String dialogTitle() {
        DialogFragment dialog = dialog();
        return dialog == null ? null : texts(dialog.getDialog().getWindow().getDecorView()).get(0);
    }

    private List<String> screenTexts() {
        return texts(activity.getWindow().getDecorView());
    }

    /**
     * Polls until the progress manager reports level 1, which is taken as the end of the first
     * sync; the extra 500 ms lets the launch dialog appear before it is checked.
     */
    private void signIn() {
        activity = launchSignedIn("Ann Lee", "ann@example.com", "secret1");
        waitFor("the first sync", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return progress().getLevel() == 1;
            }
        });
        idle(500);
        // The discussion intro shown at the start
        if (dialog() != null)
            clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void syncTakesXpAndLevelsUpAtTheBoundary() throws Exception {
        signIn();
        assertEquals(1, progress().getLevel());
        // Lesson 5 is pushed at 0.9 so the total lands one below the 50 XP that getLevelForXp
        // places at level 2.
        push(1f, 1, 2, 3, 4);
        push(0.9f, 5);
        // Four seconds is past the 3 s delay of progress prompts, so the absence of a level-up
        // dialog below means something.
        idle(4000);
        // 49 XP: still level 1, no level-up
        assertEquals(1, progress().getLevel());
        assertEquals(41, progress().getPercent());
        assertFalse(dialog() instanceof LevelUpDialog);

        // Pushing lesson 5 again at full score lifts the total to the boundary. The level is read
        // with no idle first, so the new level is expected as soon as push returns, while the
        // dialog only appears after the delay.
        push(1f, 5);
        assertEquals(2, progress().getLevel());
        idle(3500);
        assertTrue(dialog() instanceof LevelUpDialog);
        assertEquals(activity.getString(R.string.experience_popup_level_up_title), dialogTitle());
        // After the level-up dialog is dismissed with its negative button, the profile screen must
        // be the current one.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(currentFragment() instanceof ProfileFragment);

        // The level table at its boundaries and at the top, on the bar that draws it
        assertEquals(1, progress().getLevelForXp(49).getNumber());
        assertEquals(2, progress().getLevelForXp(50).getNumber());
        int[] levels = progress().getLevelArray();
        LevelProgressBar bar = new LevelProgressBar(activity);
        // The top level at its own table value, then level 2 at 50, must both be accepted before
        // the animated case.
        bar.setValue(levels, levels.length - 1, levels[levels.length - 1]);
        bar.setValue(levels, 2, 50);
        // A gain past the last level: the bar fills and stays at that level
        bar.setValueAnimated(levels, levels.length - 1, levels[levels.length - 1] - 20, 40);
        idle(6000);
        // levelNumber is private, so it is read by reflection; it holds the label as a String,
        // hence String.valueOf in the comparison.
        Field number = LevelProgressBar.class.getDeclaredField("levelNumber");
        number.setAccessible(true);
        assertEquals(String.valueOf(levels.length - 1), number.get(bar));
    }

    @Test
    public void rateOpensTheStoresWebPageWhereNoStoreAppIs() {
        signIn();
        // With activity checks on, Robolectric's startActivity throws for an intent that nothing
        // resolves, so only the web-page intent registered just below can start.
        shadowOf(activity.getApplication()).checkActivities(true);
        // The page address is the store URL string with the app's package name appended.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.store_app_url) + activity.getPackageName()));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        new ExperienceManager(activity.getApp()).showRatePopup();
        idle(500);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Comparing the data URI checks that the page for this package was the one opened.
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void progressPromptWaitsForTheGapThenModuleAndAchievementsAreAnnounced() throws Exception {
        // A user who has seen the discussion intro: no dialog at the start
        App.getInstance().getStorage().setBoolean("LaunchPopupDiscussions", true);
        signIn();
        // Achievement 1 is ignored before any progress is pushed, so its announcement is not among
        // those expected below.
        activity.getApp().getAchievementManager().ignoreAchievement(1);

        // Progress brings one prompt after 3 s (rate or share: the user is signed in)
        push(1f, 1);
        // 3.5 s covers the 3 s delay. Which of the two prompts appears is not fixed, so the
        // assertion accepts either and reports the actual title on failure.
        idle(3500);
        String title = dialogTitle();
        assertTrue(String.valueOf(title), activity.getString(R.string.rate_popup_title).equals(title)
                || activity.getString(R.string.share_popup_title).equals(title));
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        // Within 30 s of that dialog, further progress brings none
        push(1f, 2);
        idle(3500);
        assertNull(dialog());

        // A completed module: its share prompt (not held back by the gap) and the achievement
        push(1f, 3, 4);
        // Only 1.5 s is idled, so this prompt must come sooner than the 3 s progress prompts.
        idle(1500);
        assertEquals(activity.getString(R.string.module_completed_popup_title), dialogTitle());
        // The notice is one text, title and description joined by a newline; the screen texts are
        // passed as the failure message.
        assertTrue(screenTexts().toString(), screenTexts().contains("Achievement unlocked: Module master\nComplete a module."));
        assertFalse(screenTexts().toString().contains("First steps"));

        // Not shared: the duel prompt, whose "Play now" opens the play tab
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        // Dismissing the module prompt leads straight to the next prompt in the chain.
        assertEquals(activity.getString(R.string.play_popup_title), dialogTitle());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        idle(1000);
        assertTrue(currentFragment() instanceof PagerFragment);
    }

    @Test
    public void signedOutProgressBringsTheLoginPrompt() {
        // A user who has seen the discussion intro and the rate and share prompts
        for (String seen : new String[]{"LaunchPopupDiscussions", "ProgressPopupRate", "ProgressPopupShare"})
            App.getInstance().getStorage().setBoolean(seen, true);
        // Launched signed out; with the three keys set, the login prompt is the only progress
        // prompt left to show.
        activity = launch();
        waitForHome();
        feedQuizzes(1f, 1);
        // The sync is started by hand after the scores are fed, and the prompt timing below counts
        // from this call.
        progress().sync();
        idle(2500);
        // No dialog at 2.5 s but the login prompt by 3.5 s places its delay between the two.
        assertNull(dialog());
        idle(1000);
        assertEquals(activity.getString(R.string.popup_login_title), dialogTitle());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(currentFragment() instanceof LoginFragment);
    }

    @Test
    public void offlinePushKeepsChangesUntilTheConnectionReturns() throws Exception {
        signIn();
        // WebService keeps its endpoint in a private field, so reflection swaps it; the old value
        // is kept to restore the connection later.
        Field url = WebService.class.getDeclaredField("url");
        url.setAccessible(true);
        String address = (String) url.get(activity.getApp().getWebService());
        // Nothing listens on port 9: the push fails for want of a connection
        url.set(activity.getApp().getWebService(), "http://127.0.0.1:9/");
        feedQuizzes(1f, 1, 2);
        progress().sync();
        // The failed push shows up as NetworkStateReceiver being enabled in the package manager,
        // which is what this waits for.
        waitFor("the failed push", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getPackageManager().getComponentEnabledSetting(
                        new ComponentName(activity, NetworkStateReceiver.class)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            }
        });
        idle(1000);
        // The unsent changes must survive the failure.
        assertTrue(progress().hasChanges());
        ComponentName receiver = new ComponentName(activity, NetworkStateReceiver.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                activity.getPackageManager().getComponentEnabledSetting(receiver));

        url.set(activity.getApp().getWebService(), address);
        // The connectivity broadcast is simulated by calling onReceive directly, and the wait
        // below expects it to retry the push.
        new NetworkStateReceiver().onReceive(activity, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the push", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait needs the changes gone and a non-zero percent, so it ends only once the
                // pushed lessons show in progress.
                return !progress().hasChanges() && progress().getPercent() > 0;
            }
        });
        // After the successful push, two full lessons read as 16 percent and the receiver is
        // switched back off.
        assertEquals(16, progress().getPercent());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                activity.getPackageManager().getComponentEnabledSetting(receiver));
    }

    @Test
    public void navigationTutorialShowsOnTheSecondReturnHomeAndTheLaunchPromptOnce() {
        activity = launch();
        waitForHome();
        idle(500);
        // On a signed-out launch the discussion intro is the first dialog, dismissed with its
        // negative button.
        assertEquals(activity.getString(R.string.new_popup_discussion_title), dialogTitle());
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);

        // Returning home after the intro brings the navigation tutorial, closed by its done
        // button.
        activity.navigateHome();
        idle(1000);
        assertTrue(dialog() instanceof NavigationTutorialDialog);
        click(dialog().getDialog().findViewById(R.id.tutorial_done_button));
        idle(1000);
        assertNull(dialog());

        // A later return home shows nothing, so the tutorial appears only once.
        activity.navigateHome();
        idle(1000);
        assertNull(dialog());
    }

    @Test
    public void certificateBelowAndAtHundredPercent() {
        signIn();
        push(1f, 1, 2, 3, 4, 5, 6);
        NavigationView navigation = (NavigationView) activity.findViewById(R.id.navigation_view);
        // The certificate screen is opened through the drawer menu item.
        navigation.getMenu().performIdentifierAction(R.id.navigation_action_certificate, 0);
        idle(1000);
        assertTrue(currentFragment() instanceof CertificateFragment);
        View screen = currentFragment().getView();
        // At 50 percent the buttons stay hidden, and the user's name appears beside the
        // incomplete-course text.
        assertEquals(50, ((ProgressBar) screen.findViewById(R.id.certificate_progress)).getProgress());
        assertEquals(View.GONE, screen.findViewById(R.id.certificate_buttons_container).getVisibility());
        assertTrue(texts(screen).contains("Ann Lee"));
        assertTrue(texts(screen).contains(activity.getString(R.string.incomplete_course_text)));

        push(1f, 7, 8, 9, 10, 11, 12);
        assertEquals(100, progress().getPercent());
        // The menu item is used again so the screen is rebuilt at 100 percent.
        navigation.getMenu().performIdentifierAction(R.id.navigation_action_certificate, 0);
        idle(1500);
        screen = currentFragment().getView();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.certificate_buttons_container).getVisibility());
        ImageView image = (ImageView) screen.findViewById(R.id.certificate_image);
        // The image counts as ready once its alpha reaches 1; the fragment's view is fetched on
        // each poll instead of being held.
        waitFor("the certificate", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) currentFragment().getView().findViewById(R.id.certificate_image)).getAlpha() == 1f;
            }
        });
        // Sharing starts a chooser whose wrapped intent carries the JPEG as a stream.
        click(screen.findViewById(R.id.certificate_share_button));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chooser);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Continue leads to SimilarFragment, which must list a course called Web Basics.
        click(screen.findViewById(R.id.certificate_continue_button));
        waitFor("similar courses", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return currentFragment() instanceof SimilarFragment && texts(currentFragment().getView()).contains("Web Basics");
            }
        });
    }

    @Test
    public void theCertificateIsSavedAsTheJpegItIsNamedAndMyCoursesFollowTheLanguage() throws Exception {
        signIn();
        push(1f, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12);
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.navigation_action_certificate, 0);
        waitFor("the certificate", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) view(R.id.certificate_image)).getAlpha() == 1f;
            }
        });
        // Saving needs the write permission and mounted external storage, both set up before the
        // click.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(view(R.id.certificate_save_button));
        // The file is expected in the public Pictures folder, under a subfolder named after the
        // app.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                activity.getString(R.string.app_name) + "/Certificate.jpg");
        // FF D8 is the JPEG start-of-image marker, so the first two bytes show that the file holds
        // JPEG data and not just a JPEG name.
        byte[] jpegStart = {(byte) 0xFF, (byte) 0xD8};
        assertArrayEquals(jpegStart, Arrays.copyOf(Files.readAllBytes(saved.toPath()), 2));

        // After the language setting changes to Russian, the courses list must show a course title
        // in Russian.
        activity.getApp().getSettings().setLanguage("ru");
        navigate(new CoursesFragment());
        waitFor("the course in Russian", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(currentFragment().getView()).contains("Основы веба");
            }
        });
    }
}
