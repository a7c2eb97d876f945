package com.zenradex.app.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.zenradex.app.App;
import com.zenradex.app.AppActivity;
import com.zenradex.app.showcase.ShowcaseView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every screen: navigation through the AppActivity, the title, the flags the activity
 * reads for toolbar and menu, back handling and the back stack entry.
 */
public abstract class AppFragment extends Fragment {

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private boolean isAlive;
    private boolean isExitAnimating;
    private String name = "";
    private AppFragment interceptingChild;
    private ShowcaseView showcase;

    public App getApp() {
        return App.getInstance();
    }

    private AppActivity getAppActivity() {
        if (getActivity() instanceof AppActivity)
            return (AppActivity) getActivity();
        return getApp().getActivity();
    }

    /**
     * True from the creation of the view until it is destroyed.
     */
    public boolean isAlive() {
        return isAlive;
    }

    public void setIsAlive(boolean alive) {
        isAlive = alive;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView() != null)
            isAlive = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isAlive = false;
        // An exit animation, if any, is created right after this and reports its own end
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isExitAnimating)
                    onDestroyViewAfterAnimation();
            }
        });
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (enter || nextAnim == 0 || getActivity() == null)
            return super.onCreateAnimation(transit, enter, nextAnim);
        Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        isExitAnimating = true;
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isExitAnimating = false;
                onDestroyViewAfterAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return animation;
    }

    /**
     * Called once the view is gone from the screen, after any exit animation.
     */
    public void onDestroyViewAfterAnimation() {
    }

    public void navigate(Fragment fragment) {
        AppActivity activity = getAppActivity();
        if (activity != null)
            activity.navigate(fragment);
    }

    public void navigateHome() {
        navigateHome(-1);
    }

    public void navigateHome(int tab) {
        AppActivity activity = getAppActivity();
        if (activity != null)
            activity.navigateHome(tab);
    }

    public void navigateBack() {
        AppActivity activity = getAppActivity();
        if (activity != null)
            activity.navigateBack();
    }

    public void setName(@StringRes int resId) {
        setName(getApp().getString(resId));
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    /**
     * The page title, "" for none.
     */
    public String getName() {
        return name;
    }

    /**
     * The name shown outside the screen itself.
     */
    public String getExternalName() {
        return getName();
    }

    /**
     * A top-level screen: no up arrow.
     */
    public boolean isEntryPoint() {
        return false;
    }

    public boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The screen is a destination of the navigation menu, which it can open.
     */
    public boolean isMenuEnabled() {
        return false;
    }

    /**
     * The navigation menu must stay closed on this screen.
     */
    public boolean isMenuBlocked() {
        return false;
    }

    /**
     * The navigation menu item to highlight, 0 for none.
     */
    public int getMenuId() {
        return 0;
    }

    /**
     * How to enter this fragment from currentFragment; null for a plain push on the back stack.
     */
    public Entry getEntry(Fragment currentFragment) {
        return null;
    }

    /**
     * The name of the back stack entry that shows this fragment.
     */
    public String getEntryName() {
        return "";
    }

    /**
     * Returns true when back was handled. Visible child screens are asked first.
     */
    public boolean onBackPressed() {
        for (AppFragment child : getChildAppFragments()) {
            if (child.isResumed() && child.getUserVisibleHint() && child.onBackPressed())
                return true;
        }
        return false;
    }

    /**
     * Drops the loaded content so it is loaded again.
     */
    public void invalidate() {
        for (AppFragment child : getChildAppFragments())
            child.invalidate();
    }

    public void onOrientationChange(int orientation) {
        for (AppFragment child : getChildAppFragments())
            child.onOrientationChange(orientation);
    }

    /**
     * True when leaving must be confirmed first through promptNavigate.
     */
    public boolean interceptNavigation() {
        interceptingChild = null;
        for (AppFragment child : getChildAppFragments()) {
            if (child.interceptNavigation()) {
                interceptingChild = child;
                return true;
            }
        }
        return false;
    }

    public void promptNavigate(NavigationPromptListener listener) {
        if (interceptingChild != null)
            interceptingChild.promptNavigate(listener);
        else
            listener.onAction(true);
    }

    public ShowcaseView getShowcase() {
        if (showcase == null)
            showcase = new ShowcaseView(getActivity());
        return showcase;
    }

    private List<AppFragment> getChildAppFragments() {
        List<AppFragment> children = new ArrayList<>();
        if (getHost() == null)
            return children;
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof AppFragment)
                children.add((AppFragment) fragment);
        }
        return children;
    }

    public interface NavigationPromptListener {
        void onAction(boolean proceed);
    }

    /**
     * How a fragment is entered: the back stack entry name to use (null: its getEntryName()),
     * the names of back stack entries to leave first, and its enter and exit animations.
     */
    public static class Entry {
        private String name;
        private List<String> clearedEntries;
        private int enterAnimation;
        private int exitAnimation;

        public Entry(List<String> clearedEntries) {
            this(null, clearedEntries);
        }

        public Entry(String name, List<String> clearedEntries) {
            this.name = name;
            this.clearedEntries = clearedEntries;
        }

        public Entry(String name, int enterAnimation, int exitAnimation) {
            this.name = name;
            this.enterAnimation = enterAnimation;
            this.exitAnimation = exitAnimation;
        }

        public String getName() {
            return name;
        }

        public List<String> getClearedEntries() {
            return clearedEntries;
        }

        public int getEnterAnimation() {
            return enterAnimation;
        }

        public int getExitAnimation() {
            return exitAnimation;
        }
    }
}
