package com.zenradex.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenradex.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its host does: the backend stand-in on the loopback, MainActivity started by Robolectric, and the
 * main looper turned (with the clock moving) while the app talks to the stand-in. Screens are measured and drawn with
 * the native graphics a device has, so what a test finds inside the window is what a user sees there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ScreenTest {
    protected StandInServer server;
    protected ActivityController<MainActivity> controller;

    protected boolean isServerUp() {
        return true;
    }

    @Before
    public void startServer() throws Exception {
        if (isServerUp())
            server = StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    /**
     * Under native graphics the graphics runtime loads, and looks up the buffer classes it uses, where it is first
     * used: here, on the main thread, not on an image thread of the app that the end of the last test interrupts,
     * where the look-up fails and aborts the JVM.
     */
    @Before
    public void loadGraphics() {
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
    }

    /**
     * Each test is a new start of the app, but classes keep their static state between tests: FileProvider the folders
     * it serves (each test gets a new data folder), AppDialog the time a dialog last opened (the clock starts again).
     */
    @Before
    public void forgetStaticState() throws Exception {
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        java.lang.reflect.Field lastOpened = com.zenradex.app.dialogs.AppDialog.class.getDeclaredField("lastOpenedMillis");
        lastOpened.setAccessible(true);
        lastOpened.setLong(null, 0);
    }

    /** The app's request queue outlives the test: what it has yet to answer is dropped, not handed to the next test. */
    @After
    public void stopRequests() throws Exception {
        java.lang.reflect.Field field = com.zenradex.core.web.WebService.class.getDeclaredField("queue");
        field.setAccessible(true);
        com.android.volley.RequestQueue queue = (com.android.volley.RequestQueue) field.get(App.getInstance().getWebService());
        queue.cancelAll(new com.android.volley.RequestQueue.RequestFilter() {
            @Override
            public boolean apply(com.android.volley.Request<?> request) {
                return true;
            }
        });
        queue.stop();
    }

    @After
    public void stopServer() {
        if (server != null)
            server.stop();
    }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Waits for the home tabs. */
    protected void waitForHome() {
        waitFor("the home screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return currentFragment() instanceof com.zenradex.app.fragments.PagerFragment;
            }
        });
    }

    /** Turns the main looper, 100 ms of app time a step, until the condition holds (20 s of real time at most). */
    protected void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                if (condition.call())
                    return;
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    protected void idle(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens a screen as the app's own navigation does, and lets it load. */
    protected void navigate(Fragment fragment) {
        controller.get().navigate(fragment);
        idle(500);
    }

    /** Taps a tab of the home screen once that is up (after a navigation home, say), and lets its page load. */
    protected void selectTab(int index) {
        idle(300);
        ((TabLayout) controller.get().findViewById(R.id.tab_layout)).getTabAt(index).select();
        idle(1000);
    }

    /** Starts the app to its home screen, signed in as a new user of the stand-in. */
    protected MainActivity launchSignedIn(String name, String email, String password) {
        final MainActivity activity = launch();
        waitFor("the home screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !(currentFragment() instanceof com.zenradex.app.fragments.SplashFragment);
            }
        });
        signUp(activity, name, email, password);
        return activity;
    }

    /** Registers a new user of the stand-in, who is then signed in. */
    protected void signUp(MainActivity activity, String name, String email, String password) {
        final List<com.zenradex.core.web.AuthenticationResult> answers = new ArrayList<>();
        activity.getApp().getUserManager().register(name, email, password,
                new com.android.volley.Response.Listener<com.zenradex.core.web.AuthenticationResult>() {
                    @Override
                    public void onResponse(com.zenradex.core.web.AuthenticationResult response) {
                        answers.add(response);
                    }
                });
        waitFor("signing in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !answers.isEmpty();
            }
        });
    }

    /** Clicks a control as a user would, so only one drawn wholly inside its window. */
    protected void click(View view) {
        assertInWindow(view);
        view.performClick();
        idle(300);
    }

    /**
     * A control on a screen is one that the window draws wholly, once the lists and pages that hold it are scrolled
     * to it as a user drags them; views that a test makes from an adapter have no window. The window is laid out and
     * drawn first, as a device does each frame, which also ends what scrolls (a pager's page).
     */
    protected static void assertInWindow(View view) {
        if (!ViewCompat.isAttachedToWindow(view))
            return;
        shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        for (View child = view; child.getParent() instanceof ViewGroup; child = (View) child.getParent()) {
            ViewGroup parent = (ViewGroup) child.getParent();
            if (parent instanceof ScrollView || parent instanceof RecyclerView) {
                Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
                if (child != view)
                    ((ViewGroup) child).offsetDescendantRectToMyCoords(view, rect);
                parent.requestChildRectangleOnScreen(child, rect, true);
            }
        }
        View root = view.getRootView();
        drawFrame(root);
        Rect shown = new Rect();
        boolean whole = view.isShown() && view.getGlobalVisibleRect(shown) && shown.width() == view.getWidth()
                && shown.height() == view.getHeight();
        assertTrue(view + " at " + shown + " of a window " + root.getHeight() + " high", whole);
    }

    /** Draws the window as a device draws a frame, which ends what scrolls (a pager's page). */
    protected static void drawFrame(View root) {
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Waits for the control to show, as a user does, then clicks it. */
    protected void click(final int viewId) {
        waitFor(controller.get().getResources().getResourceEntryName(viewId), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View view = controller.get().findViewById(viewId);
                return view != null && view.isShown();
            }
        });
        click(controller.get().findViewById(viewId));
    }

    /** The dialog shown last, looked for among the activity's fragments and theirs. */
    protected android.support.v4.app.DialogFragment dialog() {
        return findDialog(controller.get().getSupportFragmentManager());
    }

    private static android.support.v4.app.DialogFragment findDialog(android.support.v4.app.FragmentManager manager) {
        android.support.v4.app.DialogFragment found = null;
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof android.support.v4.app.DialogFragment
                    && ((android.support.v4.app.DialogFragment) fragment).getDialog() != null
                    && ((android.support.v4.app.DialogFragment) fragment).getDialog().isShowing())
                found = (android.support.v4.app.DialogFragment) fragment;
            if (fragment != null && fragment.isAdded()) {
                android.support.v4.app.DialogFragment child = findDialog(fragment.getChildFragmentManager());
                if (child != null)
                    found = child;
            }
        }
        return found;
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the dialog shown last. */
    protected void clickDialogButton(int which) {
        android.app.Dialog dialog = dialog().getDialog();
        if (dialog instanceof android.support.v7.app.AlertDialog)
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        else
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        idle(300);
    }

    protected Fragment currentFragment() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Every text shown in the activity's window and in its dialogs' windows. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collectTexts(group.getChildAt(i), texts);
        }
    }
}
