/*
 * Tests sign-in across apps of one family inside a single process. The test takes each
 * started-service intent off Robolectric's queue and runs XAppService on it by hand. The query
 * helper waits for queryAccounts to report while draining that queue. waitForService drains it
 * until an intent of a chosen action appears and keeps that one unrun, so the test can switch
 * roles before handling it. The tests cover a full session hand-over, a refused session, a query
 * that bypasses another installed package, a signed-out app that answers no query, and a login
 * screen that searches for sibling accounts first.
 */
package com.zenradex.app.xapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.zenradex.app.App;
import com.zenradex.app.MainActivity;
import com.zenradex.app.R;
import com.zenradex.app.ScreenTest;
import com.zenradex.app.fragments.LoginFragment;
import com.zenradex.app.fragments.XAppFragment;
import com.zenradex.core.UserManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One app plays both sides of the cross-app sign-in: as the signed-in sibling it answers the account query and
 * mints a session; as the asking app it lists the account and signs in with that session. The host's part,
 * starting XAppService for each PendingIntent sent, is played by the test.
 */
public class CrossAppSignInTest extends ScreenTest {

    /**
     * The listener appends to a list that the wait polls, running queued services on each poll so
     * the query can advance; the first reported list is returned.
     */
    private List<XAppManager.User> query(final App app) {
        final List<List<XAppManager.User>> found = new ArrayList<>();
        app.getXAppManager().queryAccounts(new XAppManager.QueryListener() {
            @Override
            public void onQueryEnded(List<XAppManager.User> users) {
                found.add(users);
            }
        });
        waitFor("the end of the account query", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                runStartedServices(null);
                return !found.isEmpty();
            }
        });
        return found.get(0);
    }

    /** Runs XAppService for the intents sent to it; the one of the given action is returned instead. */
    private Intent runStartedServices(String keep) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // An intent of the kept action ends the drain and is returned unrun, leaving any later
            // intents queued.
            if (intent.getAction() != null && intent.getAction().equals(keep))
                return intent;
            // Intents for any other component are taken off the queue and dropped.
            if (intent.getComponent() != null && XAppService.class.getName().equals(intent.getComponent().getClassName()))
                Robolectric.buildService(XAppService.class, intent).create().get().onHandleIntent(intent);
        }
        return null;
    }

    private Intent waitForService(final String action) {
        // A one-element array lets the anonymous Callable hand the found intent back.
        final Intent[] sent = new Intent[1];
        waitFor(action, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                sent[0] = runStartedServices(action);
                return sent[0] != null;
            }
        });
        return sent[0];
    }

    @Test
    public void signsInWithTheAccountOfASignedInSibling() {
        MainActivity activity = launchSignedIn("Ann Lee", "ann@example.com", "secret1");
        App app = activity.getApp();
        final UserManager users = app.getUserManager();

        List<XAppManager.User> accounts = query(app);
        assertEquals(1, accounts.size());
        assertEquals("Ann Lee", accounts.get(0).getName());
        assertTrue(accounts.get(0).getPackages().contains(app.getPackageName()));

        // The asking side is signed out and is offered the account, which it picks at once.
        users.logout();
        // The queried account list goes straight to the fragment, which must start a GET_SESSION
        // request for it.
        navigate(XAppFragment.forUsers(accounts));
        Intent getSession = waitForService(XAppService.GET_SESSION);

        // The sibling, signed in, mints a session for the asking app.
        users.login("ann@example.com", "secret1", null);
        waitFor("the sibling signed in", authenticated(users, true));
        // Handling the kept request must queue a PROCESS_SESSION intent for the asking side.
        Robolectric.buildService(XAppService.class, getSession).create().get().onHandleIntent(getSession);
        Intent processSession = waitForService(XAppService.PROCESS_SESSION);
        // The request named this app as the asker.
        assertEquals(App.getInstance().getPackageName(), getSession.getStringExtra(XAppService.ARG_PACKAGE_NAME));

        // Signed out once more, the app handles PROCESS_SESSION as the asker and must end signed
        // in under the account's name, on the home screen.
        users.logout();
        Robolectric.buildService(XAppService.class, processSession).create().get().onHandleIntent(processSession);
        waitFor("signing in with the sibling's session", authenticated(users, true));
        assertEquals("Ann Lee", users.getName());
        waitForHome();
    }

    @Test
    public void aSessionTheServiceRefusesShowsTheFailure() {
        final MainActivity activity = launchSignedIn("Ann Lee", "ann@example.com", "secret1");
        List<XAppManager.User> accounts = query(activity.getApp());
        activity.getApp().getUserManager().logout();
        navigate(XAppFragment.forUsers(accounts));
        waitForService(XAppService.GET_SESSION);

        // The sibling answers with a session the service no longer knows.
        Intent processSession = new Intent(XAppService.PROCESS_SESSION).putExtra(XAppService.ARG_SESSION_ID, "expired");
        // Handling it must put the failure text in the loading view and leave the app signed out.
        Robolectric.buildService(XAppService.class, processSession).create().get().onHandleIntent(processSession);
        waitFor("the failure shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(activity.findViewById(R.id.loading_view)).contains(activity.getString(R.string.xapp_login_failed));
            }
        });
        assertFalse(activity.getApp().getUserManager().isAuthenticated());
    }

    @Test
    public void theAccountQueryReachesOnlyTheFamilysApps() throws Exception {
        MainActivity activity = launchSignedIn("Ann Lee", "ann@example.com", "secret1");
        final List<String> asked = new ArrayList<>();
        PackageInfo other = new PackageInfo();
        other.packageName = "com.zenradex.other";
        shadowOf(activity.getPackageManager()).installPackage(other);
        // This receiver records any GET_ACCOUNTS broadcast the other package gets; the query must
        // still find the one account while that list stays empty.
        activity.createPackageContext(other.packageName, 0).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                asked.add(intent.getAction());
            }
        }, new IntentFilter(XAppService.GET_ACCOUNTS));
        assertEquals(1, query(activity.getApp()).size());
        assertTrue(asked.isEmpty());
    }

    @Test
    public void aSignedOutAppAnswersNoQuery() {
        MainActivity activity = launch();
        waitForHome();
        // Signed out, the query still ends, with an empty list.
        assertTrue(query(activity.getApp()).isEmpty());
    }

    @Test
    public void loginLooksForSiblingAccountsFirstWhenAnotherAppOfTheFamilyIsInstalled() {
        final MainActivity activity = launch();
        waitForHome();
        assertFalse(activity.getApp().getUserManager().isXAppAvailable());
        // A resolvable GET_ACCOUNTS target in another package is what turns isXAppAvailable from
        // false to true.
        ResolveInfo sibling = new ResolveInfo();
        sibling.activityInfo = new ActivityInfo();
        sibling.activityInfo.packageName = "com.zenradex.sibling";
        sibling.activityInfo.name = "com.zenradex.app.xapp.XAppReceiver";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(XAppService.GET_ACCOUNTS), sibling);
        assertTrue(activity.getApp().getUserManager().isXAppAvailable());

        navigate(new LoginFragment());
        final View form = activity.findViewById(R.id.login_root);
        // The login form is hidden while the search runs; services are run on each poll so that
        // the search can end.
        assertEquals(View.GONE, form.getVisibility());
        waitFor("the form, once the search found nobody", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                runStartedServices(null);
                return form.getVisibility() == View.VISIBLE;
            }
        });
    }

    /**
     * Builds a poll condition for waitFor that holds once the signed-in state equals expected.
     */
    private static Callable<Boolean> authenticated(final UserManager users, final boolean expected) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return users.isAuthenticated() == expected;
            }
        };
    }
}
