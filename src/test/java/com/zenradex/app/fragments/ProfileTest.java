/*
 * Exercises the profile screens against a live server for signed-in and signed-out users: the own
 * profile and achievements, another player's profile, a failed load with retry, the course list,
 * progress reset, editing, avatar upload and adapter recycling. Most tests sign in with
 * launchSignedIn and store and sync quiz results with push. They open a fragment with navigate and
 * wait with waitForText, so each assertion runs once the screen's data has arrived. openHomeTab
 * and homeTab reach the profile and play pages inside the home pager.
 */
package com.zenradex.app.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zenradex.app.App;
import com.zenradex.app.MainActivity;
import com.zenradex.app.ProfileActivity;
import com.zenradex.app.R;
import com.zenradex.app.adapters.AchievementGridAdapter;
import com.zenradex.app.adapters.CoursesAdapter;
import com.zenradex.app.fragments.challenge.PlayFragment;
import com.zenradex.app.fragments.profile.CoursesFragment;
import com.zenradex.app.fragments.profile.ProfileFragment;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.Achievement;
import com.zenradex.core.models.UserCourse;
import com.zenradex.server.StandInServer;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppScreenTest {

    @Test
    public void ownProfileShowsLevelXpAndAchievementsThenAllOfThem() {
        launchSignedIn("Ann Lee", "ann@example.com", "secret1");
        // Six quizzes at score 1 give the 60 XP asserted below, 10 XP each; the same rate gives 20
        // XP for two quizzes and 30 XP for three in later tests. Here that shows as Level 2.
        push(1f, 1, 2, 3, 4, 5, 6);
        navigate(ProfileFragment.forUser());
        waitForText(R.id.profile_level, "Level 2");
        assertEquals("60 XP", text(R.id.profile_points));
        assertEquals("Ann Lee", text(R.id.profile_name));
        assertEquals(View.VISIBLE, view(R.id.profile_level_bar).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.profile_reset).getVisibility());
        assertEquals(View.GONE, view(R.id.profile_challenge).getVisibility());

        // The grid: two unlocked (first quiz, a module), two locked; a tap shows the tapped one
        GridView grid = (GridView) view(R.id.achievements_grid_view);
        assertEquals(4, grid.getAdapter().getCount());
        // Tapping grid cell 0 opens AchievementsFragment with that achievement's details already
        // shown; opened from the button instead, no details show until a cell, here the locked
        // cell 3, is tapped.
        click(grid.getAdapter().getView(0, null, grid));
        waitForScreen(AchievementsFragment.class);
        assertEquals(View.VISIBLE, view(R.id.achievement_details).getVisibility());
        assertTrue(text(R.id.achievement_selected_status).startsWith("Unlocked on"));
        controller.get().navigateBack();
        waitForScreen(ProfileFragment.class);

        click(view(R.id.profile_achievements_button));
        waitForScreen(AchievementsFragment.class);
        assertEquals(View.GONE, view(R.id.achievement_details).getVisibility());
        GridView all = (GridView) view(R.id.achievements_grid_view);
        click(all.getAdapter().getView(3, null, all));
        assertEquals("Locked", text(R.id.achievement_selected_status));
    }

    @Test
    public void anotherPlayersProfileOffersAChallengeAndSignedOutLeadsToLogin() {
        final MainActivity activity = launchSignedIn("Bob Stone", "bob@example.com", "secret2");
        // The second account's id is kept before logout so its profile can later be opened as
        // another player's.
        int bob = activity.getApp().getUserManager().getId();
        activity.getApp().getUserManager().logout();
        idle(500);

        // Signed out, the home tab's own profile loads nothing
        assertFalse(activity.getApp().getUserManager().isAuthenticated());
        activity.navigateHome(2);
        idle(1000);

        // The first account is registered while signed out, with null as the last argument, and
        // the test waits for the user manager to report it authenticated before opening the other
        // profile by id.
        activity.getApp().getUserManager().register("Ann Lee", "ann@example.com", "secret1", null);
        waitFor("Ann signed in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getApp().getUserManager().isAuthenticated();
            }
        });
        navigate(ProfileFragment.forUser(bob));
        waitForText(R.id.profile_level, "Level 1");
        assertEquals("Bob Stone", text(R.id.profile_name));
        assertEquals(View.VISIBLE, view(R.id.profile_challenge).getVisibility());
        assertEquals(View.GONE, view(R.id.profile_reset).getVisibility());
        assertEquals(View.GONE, view(R.id.profile_edit).getVisibility());
        assertEquals(View.GONE, view(R.id.profile_level_bar).getVisibility());

        // Once signed out, the challenge button must lead to the login screen instead of a
        // challenge.
        activity.getApp().getUserManager().logout();
        idle(500);
        click(view(R.id.profile_challenge));
        waitForScreen(LoginFragment.class);
    }

    @Test
    public void failedLoadShowsRetryThatLoads() throws Exception {
        final MainActivity activity = launchSignedIn("Ann Lee", "ann@example.com", "secret1");
        // The server is stopped before the profile opens, so the load fails; the test waits until
        // the loading view's mode is 2, and the next line checks that it then shows the
        // connection-failed text.
        server.stop();
        navigate(ProfileFragment.forUser());
        waitFor("the error", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((LoadingView) view(R.id.loading_view)).getMode() == 2;
            }
        });
        assertTrue(texts(view(R.id.loading_view)).contains(activity.getString(R.string.internet_connection_failed)));

        // Back up (a new stand-in, so the account is made again, with the same id)
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
        signUp(activity, "Ann Lee", "ann@example.com", "secret1");
        // Only the loading view's own button is pressed; reaching Level 1 with the achievements
        // section visible shows that the retry reloads the profile.
        click(view(R.id.loading_view).findViewById(R.id.loading_view_button));
        waitForText(R.id.profile_level, "Level 1");
        assertEquals(View.VISIBLE, view(R.id.achievements).getVisibility());
    }

    @Test
    public void myCoursesListTheCourseWithXpAndOpenIt() {
        MainActivity activity = launchSignedIn("Ann Lee", "ann@example.com", "secret1");
        push(1f, 1, 2);
        navigate(new CoursesFragment());
        waitFor("the course card", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(currentFragment().getView()).contains("Web Basics");
            }
        });
        assertTrue(texts(currentFragment().getView()).toString(), texts(currentFragment().getView()).contains("20 XP"));
        // The course card is clicked through the grandparent of its name view; the test then
        // requires only that some activity start was requested, matched by data, package or an
        // explicit component.
        click((View) currentFragment().getView().findViewById(R.id.course_name).getParent().getParent());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertTrue(started.toString(), String.valueOf(started.getData()).endsWith("com.zenradex.app")
                || "com.zenradex.app".equals(started.getPackage()) || started.getComponent() != null);
    }

    @Test
    public void resetProgressAfterConfirmingEmptiesTheProfile() {
        // A user who has seen the discussion intro: no dialog on returning home
        App.getInstance().getStorage().setBoolean("LaunchPopupDiscussions", true);
        MainActivity activity = launchSignedIn("Ann Lee", "ann@example.com", "secret1");
        push(1f, 1, 2, 3);
        navigate(ProfileFragment.forUser());
        waitForText(R.id.profile_points, "30 XP");
        // Reset asks for confirmation first; the positive button must bring XP and the progress
        // percent to 0 and leave no unpushed changes.
        click(view(R.id.profile_reset));
        clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        waitForText(R.id.profile_points, "0 XP");
        assertEquals(0, activity.getApp().getProgressManager().getPercent());
        assertFalse(activity.getApp().getProgressManager().hasChanges());

        // Confirmed with no connection, and the page left before the answer: nothing is shown for it
        click(view(R.id.profile_reset));
        // The server is stopped and the field cleared before the confirmation is pressed, and back
        // is pressed before any answer; after a second's idle no dialog may be showing over the
        // page that was left.
        server.stop();
        server = null;
        ((AlertDialog) dialog().getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.onBackPressed();
        idle(1000);
        assertNull(dialog());
    }

    @Test
    public void editProfileSavesReportsFaultsAndConnectsServices() {
        MainActivity activity = launchSignedIn("Bob Stone", "bob@example.com", "secret2");
        activity.getApp().getUserManager().logout();
        // The second account is created first and signed out, so its email is already taken when
        // the first account, signed up afterwards, tries to use it.
        signUp(activity, "Ann Lee", "ann@example.com", "secret1");
        navigate(ProfileFragment.forUser());
        waitForText(R.id.profile_level, "Level 1");
        click(view(R.id.profile_edit));
        waitForScreen(EditProfileFragment.class);

        // A taken email: the server's fault in one dialog
        ((TextView) view(R.id.input_email)).setText("bob@example.com");
        click(view(R.id.edit_save_button));
        idle(1000);
        assertTrue(texts(dialog().getDialog().getWindow().getDecorView())
                .contains(activity.getString(R.string.error_email_registered)));
        clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);

        // Google linked through the social flow, then disconnected
        EditProfileFragment edit = (EditProfileFragment) currentFragment();
        // onSocialConnectionSuccess is called directly in place of the social login flow; the
        // Google button then reads Connected, and a tap on it disconnects, turning it back to
        // Connect Google.
        edit.onSocialConnectionSuccess("Google", "google-token", null);
        idle(1000);
        assertEquals("Connected", text(R.id.login_google));
        click(view(R.id.login_google));
        idle(1000);
        assertEquals("Connect Google", text(R.id.login_google));

        ((TextView) view(R.id.input_email)).setText("ann.lee@example.com");
        ((TextView) view(R.id.input_name)).setText("Ann Leeds");
        click(view(R.id.edit_save_button));
        waitForScreen(ProfileFragment.class);
        // A new ProfileFragment is opened after saving, so the changed name is checked on a
        // freshly loaded profile.
        navigate(ProfileFragment.forUser());
        waitForText(R.id.profile_name, "Ann Leeds");
    }

    @Test
    public void editProfileRecreatedByTheSystemKeepsItsProfile() {
        launchSignedIn("Ann Lee", "ann@example.com", "secret1");
        navigate(ProfileFragment.forUser());
        waitForText(R.id.profile_level, "Level 1");
        click(view(R.id.profile_edit));
        waitForScreen(EditProfileFragment.class);
        // recreate destroys and rebuilds the activity; the rebuilt EditProfileFragment must still
        // handle a social connection, which shows it kept the profile it edits.
        controller.recreate();
        waitForScreen(EditProfileFragment.class);
        ((EditProfileFragment) currentFragment()).onSocialConnectionSuccess("Google", "google-token", null);
        idle(1000);
        assertEquals("Connected", text(R.id.login_google));
    }

    @Test
    public void changedAvatarIsCroppedUploadedAndShownTwice() throws Exception {
        MainActivity activity = launchSignedIn("Ann Lee", "ann@example.com", "secret1");
        final int id = activity.getApp().getUserManager().getId();
        navigate(ProfileFragment.forUser());
        waitForText(R.id.profile_level, "Level 1");
        click(view(R.id.profile_edit));
        waitForScreen(EditProfileFragment.class);

        // Pictures 300 pixels wide and 200, then 150, high are picked in turn through
        // onActivityResult with REQUEST_PICK, cropped and uploaded. The cached avatar must come
        // back square at the shorter side, 200 by 200 then 150 by 150, so the second upload
        // replaces the first.
        for (int height : new int[]{200, 150}) {
            File picked = new File(activity.getCacheDir(), "picked" + height + ".png");
            FileOutputStream out = new FileOutputStream(picked);
            Bitmap.createBitmap(300, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            currentFragment().onActivityResult(EditProfileFragment.REQUEST_PICK, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(picked)));
            waitForScreen(CropImageFragment.class);
            click(view(R.id.crop_upload_button));
            waitForScreen(EditProfileFragment.class);

            final Bitmap[] shown = new Bitmap[1];
            // The cache read answers through a listener, so the result is caught in a one-element
            // array and polled until set.
            activity.getApp().getImageManager().getAvatarFromCache(id, new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap result) {
                    shown[0] = result;
                }
            });
            waitFor("the cached avatar", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return shown[0] != null;
                }
            });
            assertEquals(height, shown[0].getWidth());
            assertEquals(height, shown[0].getHeight());
        }
    }

    @Test
    public void anUploadedAvatarShowsOnEditProfileTheHomeTabAndPlay() throws Exception {
        MainActivity activity = launchSignedIn("Ann Lee", "ann@example.com", "secret1");
        // Here the edit screen is opened from the home tab. After the upload, the new bitmap must
        // show on the edit screen, then after going back on both the home profile avatar and the
        // play page's profile image.
        click(openHomeTab().getView().findViewById(R.id.profile_edit));
        waitForScreen(EditProfileFragment.class);
        File picked = new File(activity.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(picked);
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        currentFragment().onActivityResult(EditProfileFragment.REQUEST_PICK, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitForScreen(CropImageFragment.class);
        click(view(R.id.crop_upload_button));
        waitForScreen(EditProfileFragment.class);
        idle(1000);
        assertTrue(((ImageView) view(R.id.profile_avatar)).getDrawable() instanceof BitmapDrawable);

        controller.get().onBackPressed();
        idle(1000);
        assertTrue(((ImageView) homeTab(ProfileFragment.class).getView().findViewById(R.id.profile_avatar)).getDrawable() instanceof BitmapDrawable);
        assertTrue(((ImageView) homeTab(PlayFragment.class).getView().findViewById(R.id.profile_image)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void theHomeTabKeepsItsSectionsAfterEditAndShowsNoButtonsSignedOut() {
        MainActivity activity = launchSignedIn("Ann Lee", "ann@example.com", "secret1");
        click(openHomeTab().getView().findViewById(R.id.profile_edit));
        waitForScreen(EditProfileFragment.class);
        controller.get().onBackPressed();
        idle(1000);
        // Returning from edit must leave the home tab's sections in place; once signed out and
        // back on page 2, the own-profile buttons are hidden.
        assertEquals(View.VISIBLE, homeTab(ProfileFragment.class).getView().findViewById(R.id.achievements).getVisibility());

        activity.getApp().getUserManager().logout();
        activity.navigateHome(2);
        idle(1000);
        assertEquals(View.GONE, homeTab(ProfileFragment.class).getView().findViewById(R.id.profile_edit).getVisibility());
        assertEquals(View.GONE, homeTab(ProfileFragment.class).getView().findViewById(R.id.profile_reset).getVisibility());
    }

    @Test
    public void aRecycledRowShowsOnlyItsOwnIconAndTheProfileGridTwoRows() {
        // No sign-in is needed: the adapters are built directly, and only their icon downloads
        // reach the server.
        MainActivity activity = launch();
        Gson gson = new Gson();
        FrameLayout parent = new FrameLayout(activity);
        // Achievement 1 and course 1 have icons at the stand-in, the others none: each row is bound to 1, then
        // recycled for another before that icon comes
        AchievementGridAdapter achievements = new AchievementGridAdapter(activity);
        achievements.setAchievements(Arrays.asList(gson.fromJson("[{id:1},{id:5},{id:6},{id:7},{id:8},{id:9},{id:10},"
                + "{id:11},{id:12}]", Achievement[].class)));
        // Cell 0 is built for achievement 1 and at once reused for position 1, and the course
        // holder is bound to course 1, then course 99. Once both icons for id 1 are cached,
        // neither view may show them, so a late icon is never drawn into a row now showing another
        // item.
        View row = achievements.getView(0, null, parent);
        achievements.getView(1, row, parent);
        CoursesAdapter courses = new CoursesAdapter(activity);
        courses.setCourses(Arrays.asList(gson.fromJson("[{id:1},{id:99}]", UserCourse[].class)));
        RecyclerView.ViewHolder course = courses.onCreateViewHolder(parent, 0);
        courses.onBindViewHolder(course, 0);
        courses.onBindViewHolder(course, 1);
        final File images = new File(activity.getCacheDir(), "images");
        waitFor("the icons", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new File(images, "achievement_1").isFile() && new File(images, "course-white_1").isFile();
            }
        });
        idle(500);
        assertFalse(((ImageView) row.findViewById(R.id.achievement_icon)).getDrawable() instanceof BitmapDrawable);
        assertNull(((ImageView) course.itemView.findViewById(R.id.course_icon)).getDrawable());

        // setMaxItems caps the count: of the nine achievements set, eight are reported.
        achievements.setMaxItems(8);
        assertEquals(8, achievements.getCount());
    }

    @Test
    public void theCoverDrawsTheLineThatPushesASmallImageAway() {
        ProfileActivity.CoverDrawable cover = new ProfileActivity.CoverDrawable();
        // The canvas matches the 200 by 200 bounds, so drawable and bitmap pixels line up; both
        // bitmaps are added under 1, and the pixel at (6, 100) must equal one exact colour.
        cover.setBounds(0, 0, 200, 200);
        cover.addImage(1, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        cover.addImage(1, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        Bitmap drawn = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        cover.draw(new Canvas(drawn));
        // The images are clear; the small one, centred at (10, 100), is pushed left by the large one at (34, 100)
        assertEquals(0xFFFF6666, drawn.getPixel(6, 100));
    }

    /** The Home tab, once the own profile is loaded. */
    private ProfileFragment openHomeTab() {
        ((PagerFragment) currentFragment()).setPage(2);
        // The wait ends only when the achievements section on page 2 is actually on screen, which
        // isShown checks through every ancestor's visibility, not just the view's own.
        waitFor("the home tab", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return homeTab(ProfileFragment.class).getView().findViewById(R.id.achievements).isShown();
            }
        });
        return homeTab(ProfileFragment.class);
    }

    private <T extends Fragment> T homeTab(Class<T> type) {
        // Searches the current fragment's child fragments for the first one of the wanted type
        // that already has a view; fragments without a view are skipped, and if none is found the
        // test fails with an AssertionError naming the type.
        for (Fragment fragment : currentFragment().getChildFragmentManager().getFragments())
            if (type.isInstance(fragment) && fragment.getView() != null)
                return type.cast(fragment);
        throw new AssertionError("no " + type.getSimpleName() + " tab");
    }
}
