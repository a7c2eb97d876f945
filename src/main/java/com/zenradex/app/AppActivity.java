/*
 * Base activity that owns fragment navigation in R.id.container. navigate, navigateHome and
 * navigateBack first let the current AppFragment veto or prompt, then performNavigation replaces
 * the container's fragment under a fresh tag, records which tag it came from in previousTags, and
 * adds a back stack entry unless it starts from nothing or from a menu-blocked screen. Because
 * transactions run later, pendingFragment makes getCurrentFragment report the target until it is
 * added. fragmentCounter and previousTags go into the saved state so tags stay unique and back
 * links survive recreation; subclasses supply the home fragment, intent handling and
 * syncFragmentState.
 */
package com.zenradex.app;

import android.Manifest;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.fragments.PagerFragment;

import java.util.List;

/**
 * Base activity: registers itself with App, hosts AppFragments in R.id.container with a back
 * stack, and asks the current fragment before leaving it.
 */
public abstract class AppActivity extends AppCompatActivity {

    private static final String STATE_PREVIOUS_TAGS = "app_previous_tags";
    private static final String STATE_FRAGMENT_COUNTER = "app_fragment_counter";
    private static final String HOME_TAG = "app_home";
    private static final int PERMISSION_REQUEST = 1;

    protected FragmentManager fragmentManager;

    private boolean isActive;
    private int fragmentCounter;
    /**
     * For each fragment tag, the tag of the fragment it was opened from.
     */
    private Bundle previousTags = new Bundle();
    /**
     * The fragment a queued transaction will show, until it really is in the container.
     */
    private Fragment pendingFragment;
    /**
     * Number of requestInputResize calls not yet released.
     */
    private int inputResizeRequests;
    /**
     * Soft input mode the window had at creation, restored when the request count falls to zero.
     */
    private int defaultSoftInputMode;
    /**
     * Holds a single callback; a second request before the first result replaces it.
     */
    private PermissionRequestCallback permissionCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set first: fragments restored by super.onCreate may already ask for the activity
        getApp().setActivity(this);
        super.onCreate(savedInstanceState);
        fragmentManager = getSupportFragmentManager();
        if (savedInstanceState != null) {
            // Restoring the counter keeps new tags from colliding with the tags of restored
            // fragments.
            fragmentCounter = savedInstanceState.getInt(STATE_FRAGMENT_COUNTER);
            Bundle saved = savedInstanceState.getBundle(STATE_PREVIOUS_TAGS);
            if (saved != null)
                previousTags = saved;
        }
        defaultSoftInputMode = getWindow().getAttributes().softInputMode;
        // Pushes and pops report here; a replacement without a back stack entry is synced by the
        // post in performNavigation instead.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                syncFragmentState(null);
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass has set its layout by now. A restored activity keeps its fragments.
        if (savedInstanceState == null || fragmentManager.findFragmentById(R.id.container) == null)
            initializeApp();
        else
            syncFragmentState(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered again on resume so the resumed activity is the current one when more than one
        // exists.
        getApp().setActivity(this);
        isActive = true;
    }

    @Override
    protected void onPause() {
        isActive = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cleared only if still registered, so a newer activity that already registered itself is
        // not unset.
        if (getApp().getActivity() == this)
            getApp().setActivity(null);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_FRAGMENT_COUNTER, fragmentCounter);
        outState.putBundle(STATE_PREVIOUS_TAGS, previousTags);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so later getIntent calls return the newest intent.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof AppFragment)
            ((AppFragment) fragment).onOrientationChange(newConfig.orientation);
    }

    public App getApp() {
        return App.getInstance();
    }

    /**
     * True while the activity is resumed, so it can show dialogs.
     */
    public boolean isActive() {
        return isActive;
    }

    /**
     * Hands a standard intent (a search query, or a view of a link) to the subclass hooks.
     */
    protected boolean handleIntent(Intent intent) {
        // A null intent or action, or one the subclass refuses, ends here with false and no hook
        // is called.
        String action = intent == null ? null : intent.getAction();
        if (action == null || !canHandleIntentAction(action))
            return false;
        if (Intent.ACTION_SEARCH.equals(action))
            return handleIntentAction(action, intent.getStringExtra(SearchManager.QUERY));
        return handleIntentAction(action, intent.getData());
    }

    /**
     * A push arriving while the app is in front. No screen takes one yet, so the notification is
     * posted.
     */
    public boolean handlePushNotification(String title, String message, String action, String actionId) {
        return false;
    }

    /**
     * The fragment shown, or the one a queued navigation is about to show.
     */
    public Fragment getCurrentFragment() {
        Fragment shown = fragmentManager.findFragmentById(R.id.container);
        // The pending target is reported while it is neither added nor shown; once it is either,
        // the field is cleared and the container's fragment is returned.
        if (pendingFragment != null && pendingFragment != shown && !pendingFragment.isAdded())
            return pendingFragment;
        pendingFragment = null;
        return shown;
    }

    public void navigate(Fragment fragment) {
        navigate(fragment, false);
    }

    public void navigateHome() {
        navigateHome(-1);
    }

    /**
     * Clears the back stack and shows the home fragment, on the given tab when it is not -1.
     */
    public void navigateHome(int tab) {
        AppFragment home = createHomeFragment();
        // The tab is ignored when the home fragment is not a PagerFragment.
        if (tab >= 0 && home instanceof PagerFragment)
            ((PagerFragment) home).setPage(tab);
        navigate(home, true);
    }

    protected void navigateHomeOnStart() {
        navigateHome();
    }

    public void navigateBack() {
        final Fragment current = getCurrentFragment();
        if (current instanceof AppFragment && ((AppFragment) current).interceptNavigation()) {
            ((AppFragment) current).promptNavigate(new AppFragment.NavigationPromptListener() {
                @Override
                public void onAction(boolean proceed) {
                    if (proceed)
                        performNavigateBack(getCurrentFragment());
                }
            });
            return;
        }
        performNavigateBack(current);
    }

    private void performNavigateBack(Fragment current) {
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // While the state is saved the pop is not issued and the back action does nothing.
            if (fragmentManager.isStateSaved())
                return;
            // Points pendingFragment at the recorded previous screen so getCurrentFragment reports
            // it before the pop executes.
            pendingFragment = getPreviousFragment(current);
            fragmentManager.popBackStack();
        } else if (current instanceof AppFragment && !((AppFragment) current).isEntryPoint()) {
            navigate(createHomeFragment(), true);
        } else {
            finish();
        }
    }

    private void navigate(final Fragment fragment, final boolean home) {
        Fragment current = getCurrentFragment();
        if (current instanceof AppFragment && ((AppFragment) current).interceptNavigation()) {
            ((AppFragment) current).promptNavigate(new AppFragment.NavigationPromptListener() {
                @Override
                public void onAction(boolean proceed) {
                    if (proceed)
                        performNavigation(fragment, home);
                }
            });
            return;
        }
        performNavigation(fragment, home);
    }

    private void performNavigation(Fragment fragment, boolean home) {
        if (isFinishing())
            return;
        Fragment current = getCurrentFragment();
        // Pops are only requested when the state is not saved; the replace itself is still
        // committed, allowing state loss.
        boolean canPop = !fragmentManager.isStateSaved();
        int count = fragmentManager.getBackStackEntryCount();
        AppFragment.Entry entry = null;
        if (home) {
            if (count > 0 && canPop)
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // Going home empties the back stack, and a null current means home is not stacked and
            // has no previous tag.
            current = null;
        } else if (fragment instanceof AppFragment) {
            // The new fragment describes how it enters relative to the screen it leaves, including
            // which back stack names to clear.
            entry = ((AppFragment) fragment).getEntry(current);
            List<String> cleared = entry == null ? null : entry.getClearedEntries();
            if (cleared != null) {
                // Leaves the listed screens on top first, so at most one of each kind is stacked
                int index = count;
                // E.g. stack names [A, B, C], cleared lists B and C: index goes 3 to 2 to 1 and
                // current walks back twice through previousTags, then entry B is popped
                // inclusively, leaving A below the new screen.
                while (index > 0 && cleared.contains(fragmentManager.getBackStackEntryAt(index - 1).getName())) {
                    index--;
                    current = getPreviousFragment(current);
                }
                // If the state is saved the pop is skipped, yet current has already moved back.
                if (index < count && canPop)
                    fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(index).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }

        // Home always reuses one tag; other screens get app_fragment_1, app_fragment_2 and so on.
        String tag = home ? HOME_TAG : "app_fragment_" + (++fragmentCounter);
        // This link is what getPreviousFragment follows on back and clearing.
        previousTags.putString(tag, current == null ? null : current.getTag());

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (entry != null && (entry.getEnterAnimation() != 0 || entry.getExitAnimation() != 0))
            transaction.setCustomAnimations(entry.getEnterAnimation(), entry.getExitAnimation());
        transaction.replace(R.id.container, fragment, tag);
        // Transitional screens (splash, account picker) are not returned to
        boolean blocked = current instanceof AppFragment && ((AppFragment) current).isMenuBlocked();
        // The first screen, or one opened from nothing, gets no back stack entry.
        boolean addToBackStack = current != null && !blocked;
        if (addToBackStack) {
            // The name comes from the entry, else the fragment's entry name, else empty; these
            // names are what cleared lists match.
            String name = entry != null && entry.getName() != null ? entry.getName()
                    : fragment instanceof AppFragment ? ((AppFragment) fragment).getEntryName() : "";
            transaction.addToBackStack(name);
        }
        // Set before the commit because the transaction executes later on the main thread.
        pendingFragment = fragment;
        transaction.commitAllowingStateLoss();
        // Only back stack changes report themselves
        if (!addToBackStack) {
            // Deferred to the main thread's queue rather than run now, before the replace has
            // executed.
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    syncFragmentState(null);
                }
            });
        }
    }

    private Fragment getPreviousFragment(Fragment fragment) {
        // Null when the fragment is null or untagged, no link was recorded, or no fragment with
        // the linked tag exists any more.
        String tag = fragment == null || fragment.getTag() == null ? null : previousTags.getString(fragment.getTag());
        return tag == null ? null : fragmentManager.findFragmentByTag(tag);
    }

    /**
     * Makes the screen below the current one reload its content when it is shown again.
     */
    public void invalidatePreviousFragment() {
        Fragment previous = getPreviousFragment(getCurrentFragment());
        if (previous instanceof AppFragment)
            ((AppFragment) previous).invalidate();
    }

    /**
     * Runs the queued navigation now.
     */
    public void forceImmediateNavigation() {
        // After this the pending fragment is in the container, so getCurrentFragment stops relying
        // on pendingFragment.
        fragmentManager.executePendingTransactions();
    }

    @Override
    public void onBackPressed() {
        Fragment current = getCurrentFragment();
        // The fragment gets the first chance; true consumes the back press.
        if (current instanceof AppFragment && ((AppFragment) current).onBackPressed())
            return;
        navigateBack();
    }

    public void setOrientationLocked(boolean locked) {
        if (!locked) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            return;
        }
        int orientation = getResources().getConfiguration().orientation;
        // Locks to the current orientation; anything other than landscape locks portrait.
        setRequestedOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Lets the window shrink above the keyboard while a screen asks for it; calls are counted
     * and paired with releaseInputResize.
     */
    public void requestInputResize() {
        inputResizeRequests++;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public void releaseInputResize() {
        if (inputResizeRequests > 0)
            inputResizeRequests--;
        // E.g. two requests then two releases restore the default only on the second; a release at
        // zero keeps the count at zero and applies the default again.
        if (inputResizeRequests == 0)
            getWindow().setSoftInputMode(defaultSoftInputMode);
    }

    public void promptExternalStoragePermissions(PermissionRequestCallback callback) {
        promptPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, callback);
    }

    public void promptGetAccountsPermissions(PermissionRequestCallback callback) {
        promptPermission(Manifest.permission.GET_ACCOUNTS, callback);
    }

    private void promptPermission(String permission, PermissionRequestCallback callback) {
        // Already granted: the callback runs at once and no request is made.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onResponse(true);
            return;
        }
        permissionCallback = callback;
        ActivityCompat.requestPermissions(this, new String[]{permission}, PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST && permissionCallback != null) {
            PermissionRequestCallback callback = permissionCallback;
            // Cleared before the call so the callback can start a new request; empty results count
            // as denied.
            permissionCallback = null;
            callback.onResponse(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * The pager of the current entry-point screen shows the page at position.
     */
    public void setViewPagerPage(int position, String name, String titleId) {
    }

    public abstract int getToolbarOffset(int numTabs);

    protected abstract void initializeApp();

    protected abstract AppFragment createHomeFragment();

    public abstract void setTab(int index);

    public abstract void setViewPager(ViewPager viewPager);

    protected abstract boolean canHandleIntentAction(String action);

    protected abstract boolean handleIntentAction(String action, String query);

    protected abstract boolean handleIntentAction(String action, Uri data);

    /**
     * Updates toolbar, tabs and menu for the fragment shown (null: the one in the container).
     */
    protected abstract void syncFragmentState(Fragment fragment);

    public interface PermissionRequestCallback {
        void onResponse(boolean granted);
    }
}
