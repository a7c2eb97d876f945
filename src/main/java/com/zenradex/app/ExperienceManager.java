/*
 * Decides which prompts and dialogs the app shows and, through the app's storage, remembers the
 * one-off prompts already handled so they are not offered again. Each dialog is shown on the
 * fragment manager of app.getActivity(), and its listener acts only on the positive button,
 * opening the store, a share sheet, the login screen or another screen. Progress prompts are
 * chosen at random among those not yet flagged, launch prompts are flagged before showing, and a
 * home-navigation counter triggers the navigation tutorial once. canShowDialog reports whether an
 * active activity exists to host a dialog.
 */
package com.zenradex.app;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;

import com.zenradex.app.dialogs.LevelUpDialog;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.dialogs.NavigationTutorialDialog;
import com.zenradex.app.dialogs.ShareDialog;
import com.zenradex.app.fragments.LoginFragment;
import com.zenradex.app.fragments.discussion.DiscussionFragment;
import com.zenradex.core.models.Module;

import java.util.ArrayList;
import java.util.Collections;

public class ExperienceManager {

    private App app;

    /**
     * These keys name the stored flags and the counter. The three progress keys also serve as the
     * candidate values switched on in showProgressPopup, so each key and its case label must
     * match.
     */
    private static final String PROGRESS_POPUP_LOGIN = "ProgressPopupLogin";
    private static final String PROGRESS_POPUP_RATE = "ProgressPopupRate";
    private static final String PROGRESS_POPUP_SHARE = "ProgressPopupShare";
    private static final String HOME_NAVIGATION_COUNT = "HomeNavigationCount";
    private static final String LAUNCH_POPUP_DISCUSSIONS = "LaunchPopupDiscussions";
    private static final String LAUNCH_POPUP_PLAYGROUND = "LaunchPopupPlayground";

    public ExperienceManager(App app) {
        this.app = app;
    }

    /**
     * At most one popup is shown per call, picked at random from those whose flag is still false.
     * The login prompt is a candidate only for signed-out users, and nothing is shown when the
     * list is empty. The share and login prompts are flagged when shown, the rate prompt in
     * openStoreAppPage.
     */
    public void showProgressPopup() {
        // At most three candidates are added, so the capacity of 5 is never exceeded.
        ArrayList<String> popups = new ArrayList<>(5);
        SharedPreferences sharedPreferences = app.getStorage().getPreferences();

        // Signed-in users never get the login prompt, whatever its flag says.
        if (!app.getUserManager().isAuthenticated() && !sharedPreferences.getBoolean(PROGRESS_POPUP_LOGIN, false))
            popups.add(PROGRESS_POPUP_LOGIN);
        if (!sharedPreferences.getBoolean(PROGRESS_POPUP_RATE, false))
            popups.add(PROGRESS_POPUP_RATE);
        if (!sharedPreferences.getBoolean(PROGRESS_POPUP_SHARE, false))
            popups.add(PROGRESS_POPUP_SHARE);

        if (popups.size() == 0)
            return;
        // Shuffling and then taking the first entry picks one candidate at random. For example,
        // with a signed-in user and the share flag already set, only the rate key remains. The
        // rate prompt is then shown on every call until the user taps Rate, because only
        // openStoreAppPage sets that flag.
        Collections.shuffle(popups);

        switch (popups.get(0)) {
            case PROGRESS_POPUP_RATE:
                showRatePopup();
                break;
            case PROGRESS_POPUP_SHARE:
                // Flagging before the dialog appears means the share prompt counts as used even if
                // the user picks Not now.
                app.getStorage().setBoolean(PROGRESS_POPUP_SHARE, true);
                showSharePromptPopup();
                break;
            case PROGRESS_POPUP_LOGIN:
                app.getStorage().setBoolean(PROGRESS_POPUP_LOGIN, true);
                showLoginPopup();
                break;
        }
    }

    public void showLevelUpPopup(int level, int startXp, int endXp) {
        LevelUpDialog.create(level, startXp, endXp)
                .show(app.getActivity().getSupportFragmentManager());
    }

    public void showRatePopup() {
        MessageDialog.create(
                app.getActivity(),
                R.string.rate_popup_title,
                R.string.rate_popup_text,
                R.string.action_rate,
                R.string.action_not_now,
                new MessageDialog.Listener() {
                    @Override
                    public void onResult(int which) {
                        // Any other result, such as Not now, does nothing, which leaves the rate
                        // flag unset so the prompt stays a candidate.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            openStoreAppPage();
                        }
                    }
                })
                .show(app.getActivity().getSupportFragmentManager());
    }

    public void showSharePromptPopup() {
        MessageDialog.create(
                app.getActivity(),
                R.string.share_popup_title,
                R.string.share_popup_text,
                R.string.action_invite,
                R.string.action_not_now,
                new MessageDialog.Listener() {
                    @Override
                    public void onResult(int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            invokeInviteFriends();
                        }
                    }
                })
                .show(app.getActivity().getSupportFragmentManager());
    }

    public void showLoginPopup() {
        MessageDialog.create(
                app.getActivity(),
                R.string.popup_login_title,
                R.string.popup_login_text,
                R.string.action_login,
                R.string.action_not_now,
                new MessageDialog.Listener() {
                    @Override
                    public void onResult(int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            app.getActivity().navigate(new LoginFragment());
                        }
                    }
                })
                .show(app.getActivity().getSupportFragmentManager());
    }

    public void openStoreAppPage() {
        // The market: scheme is handled by an installed store app and names this app by its
        // package name.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()));
        // The flag is stored before startActivity, so the rate prompt stops being offered even if
        // launching the store page fails. Without a store app the page opens on the store's web site.
        app.getStorage().setBoolean(PROGRESS_POPUP_RATE, true);
        try {
            app.getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The store_app_url resource is used as a prefix, with the package name appended
            // directly.
            app.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.store_app_url) + app.getPackageName())));
        }
    }

    public void showPlayPopup() {
        MessageDialog.create(
                app.getActivity(),
                R.string.play_popup_title,
                R.string.play_popup_text,
                R.string.play_popup_positive,
                R.string.action_later,
                new MessageDialog.Listener() {
                    @Override
                    public void onResult(int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            app.getActivity().navigateHome(1);
                        }
                    }
                })
                .show(app.getActivity().getSupportFragmentManager());
    }

    public void showLaunchPopup() {
        // The flag is set before the dialog appears, so the prompt is shown at most once. While
        // discussions are disabled the flag stays false, so the prompt can still appear after they
        // are enabled.
        if (app.isDiscussionEnabled() && !app.getStorage().getBoolean(LAUNCH_POPUP_DISCUSSIONS, false)) {
            app.getStorage().setBoolean(LAUNCH_POPUP_DISCUSSIONS, true);
            MessageDialog.create(
                    app.getActivity(),
                    R.string.new_popup_discussion_title,
                    R.string.new_popup_discussion_text,
                    R.string.action_open,
                    R.string.action_not_now,
                    new MessageDialog.Listener() {
                        @Override
                        public void onResult(int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Opens discussions queried by the current course's tags.
                                app.getActivity().navigate(DiscussionFragment.withQuery(app.getCourseManager().getCourse().getTags()));
                            }
                        }
                    })
                    .show(app.getActivity().getSupportFragmentManager());
        }
    }

    public void navigatedHome() {
        // The counter grows by one on every call. The tutorial appears only when the counter
        // reaches exactly 2, which is the second home navigation stored, and never for later
        // counts such as 3 or 4.
        int count = app.getStorage().getInt(HOME_NAVIGATION_COUNT, 0);
        count++;
        if (count == 2) {
            NavigationTutorialDialog.create(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The cast is guarded, so when the current activity is not a
                            // MainActivity the callback does nothing.
                            if (app.getActivity() instanceof MainActivity) {
                                ((MainActivity) app.getActivity()).openNavigationMenu();
                            }
                        }
                    })
                    .show(app.getActivity().getSupportFragmentManager());
        }
        // The count is saved after the check, so it is stored whether or not the tutorial was
        // shown.
        app.getStorage().setInt(HOME_NAVIGATION_COUNT, count);
    }

    public void invokeInviteFriends() {
        ShareDialog.share(app.getString(R.string.invite_friends_message));
    }

    public boolean canShowDialog(){
        // The null check comes first, so isActive is never called on a missing activity.
        return app.getActivity() != null && app.getActivity().isActive();
    }

    public void showModuleCompletedDialog(final Module module) {
        MessageDialog.create(
                app.getActivity(),
                R.string.module_completed_popup_title,
                R.string.module_completed_popup_text,
                R.string.action_share,
                R.string.action_not_now,
                new MessageDialog.Listener() {
                    @Override
                    public void onResult(int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Resources r = app.getResources();
                            String course = r.getString(R.string.course_name);
                            String name = module.getName();
                            // The course name is prefixed only when the module name lacks it,
                            // compared case-insensitively. For course "Python", the module "python
                            // basics" stays as is, while "Loops" becomes "Python Loops".
                            if (!name.toLowerCase().contains(course.toLowerCase())) {
                                name = course + " " + name;
                            }

                            // The shared link joins the fixed host, the app_url_path resource and
                            // a trailing slash.
                            String message = r.getString(R.string.module_completed_message, name, "http://www.learnapp.example" + r.getString(R.string.app_url_path) + "/");
                            ShareDialog.share(message);
                        } else if (app.isPlayEnabled() && app.getUserManager().isAuthenticated()) {
                            // Not shared: a completed module is knowledge to test in a duel.
                            showPlayPopup();
                        }
                    }
                })
                .show(app.getActivity().getSupportFragmentManager());
    }
}
