/*
 * Launcher activity that adds a navigation drawer to the fragment host. The launching intent is
 * kept in pendingIntent until navigateHome runs, which shows the launch popup once, tells the
 * experience manager, and then opens the screen the intent points to; later intents are handled at
 * once if the app is initialized, else they wait for navigateHome. syncFragmentState locks or
 * unlocks the drawer, picks the home button icon and checks the drawer item for each screen shown.
 */
package com.zenradex.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;

import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.fragments.CertificateFragment;
import com.zenradex.app.fragments.SettingsFragment;
import com.zenradex.app.fragments.discussion.DiscussionFragment;
import com.zenradex.app.fragments.playground.CodesFragment;
import com.zenradex.app.fragments.profile.ProfileFragment;

/**
 * The launcher: the tabbed home with a navigation drawer. A notification opens it with the push
 * extras "action" and "actionId", handled once the home screen is up.
 */
public class MainActivity extends ProfileActivity {

    private static final String EXTRA_ACTION = "action";
    private static final String EXTRA_ACTION_ID = "actionId";
    private static final String ACTION_LOAD_PROFILE = "LoadProfile";

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * Intent waiting to be handled after the home screen is up; null once handled.
     */
    private Intent pendingIntent;
    /**
     * Keeps the launch popup to a fresh launch; a restored activity starts with it set.
     */
    private boolean isLaunchShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        // Discussion and playground items are shown only when App enables them.
        navigationView.getMenu().findItem(R.id.navigation_action_discussion).setVisible(getApp().isDiscussionEnabled());
        navigationView.getMenu().findItem(R.id.navigation_action_playground).setVisible(getApp().isPlaygroundEnabled());
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // The drawer closes on every selection, even for items that are not handled.
                drawerLayout.closeDrawer(GravityCompat.START);
                return openMenuItem(item.getItemId());
            }
        });
        // The container is laid out below the whole app bar but sized as if the toolbar had scrolled away: what
        // is left of the toolbar stays clear at its bottom, so the end of every screen is inside the window.
        final View container = findViewById(R.id.container);
        ((AppBarLayout) findViewById(R.id.app_bar_layout)).addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // E.g. a scroll range of 56px: toolbar fully shown (offset 0) pads 56px, fully
                // scrolled away (offset -56) pads nothing.
                container.setPadding(0, 0, 0, appBarLayout.getTotalScrollRange() + verticalOffset);
            }
        });
        // A restored activity neither handles the launch intent again nor shows the popup.
        if (savedInstanceState == null)
            pendingIntent = getIntent();
        else
            isLaunchShown = true;
    }

    public void openNavigationMenu() {
        // Opens only when unlocked, which syncFragmentState decides per screen.
        if (drawerLayout.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_UNLOCKED)
            drawerLayout.openDrawer(GravityCompat.START);
    }

    private boolean openMenuItem(int itemId) {
        Fragment current = getCurrentFragment();
        // Picking the current screen's item does nothing but counts as handled.
        if (current instanceof AppFragment && ((AppFragment) current).getMenuId() == itemId)
            return true;
        if (itemId == R.id.navigation_action_discussion)
            navigate(new DiscussionFragment());
        else if (itemId == R.id.navigation_action_playground)
            navigate(new CodesFragment());
        else if (itemId == R.id.navigation_action_settings)
            navigate(new SettingsFragment());
        else if (itemId == R.id.navigation_action_certificate)
            navigate(new CertificateFragment());
        else
            return false;
        return true;
    }

    @Override
    public void navigateHome(int tab) {
        super.navigateHome(tab);
        ExperienceManager experience = getApp().getExperience();
        if (!isLaunchShown) {
            isLaunchShown = true;
            experience.showLaunchPopup();
        }
        experience.navigatedHome();
        // Handled after home is shown so the target screen opens on top of home.
        handlePushIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        pendingIntent = intent;
        // Before initialization the intent waits for navigateHome.
        if (getApp().isInitialized())
            handlePushIntent();
    }

    /**
     * Opens the screen a notification points to. An achievement push ("LoadProfile", with the
     * achievement id) opens the user's own profile, where achievements are listed.
     */
    private void handlePushIntent() {
        Intent intent = pendingIntent;
        // Cleared before handling so each intent is handled once.
        pendingIntent = null;
        if (intent == null)
            return;
        String action = intent.getStringExtra(EXTRA_ACTION);
        String actionId = intent.getStringExtra(EXTRA_ACTION_ID);
        // An intent without a push action falls back to the standard search or view handling.
        if (action == null)
            handleIntent(intent);
        else if (ACTION_LOAD_PROFILE.equals(action))
            navigate(ProfileFragment.forUser());
        else if (canHandleIntentAction(action))
            handleIntentAction(action, actionId);
    }

    @Override
    protected void syncFragmentState(Fragment fragment) {
        super.syncFragmentState(fragment);
        if (fragment == null)
            fragment = fragmentManager.findFragmentById(R.id.container);
        // Can be called before onCreate has found the drawer, since the base class syncs from its
        // own onCreate and onPostCreate.
        if (!(fragment instanceof AppFragment) || drawerLayout == null)
            return;
        AppFragment appFragment = (AppFragment) fragment;
        // Allowed unless blocked, and then only on entry points or screens that enable the menu.
        boolean menuAllowed = !appFragment.isMenuBlocked() && (appFragment.isEntryPoint() || appFragment.isMenuEnabled());
        drawerLayout.setDrawerLockMode(menuAllowed ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        if (menuAllowed && appFragment.isEntryPoint() && appFragment.isToolbarEnabled()) {
            // The home button opens the menu on top-level screens
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_navigation_menu);
        } else {
            // Null brings back the default up indicator.
            getSupportActionBar().setHomeAsUpIndicator(null);
        }
        int menuId = appFragment.getMenuId();
        // Zero means the screen has no drawer item, so every item is unchecked.
        if (menuId != 0)
            navigationView.setCheckedItem(menuId);
        else
            for (int i = 0; i < navigationView.getMenu().size(); i++)
                navigationView.getMenu().getItem(i).setChecked(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment current = getCurrentFragment();
        // On entry-point screens the home button opens the drawer instead of going up.
        if (item.getItemId() == android.R.id.home && current instanceof AppFragment
                && ((AppFragment) current).isEntryPoint()) {
            openNavigationMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // An open drawer consumes the back press before the fragments see it.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        super.onBackPressed();
    }
}
