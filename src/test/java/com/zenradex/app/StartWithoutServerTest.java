/*
 * Checks a start with no server reachable: isServerUp answers false for this class, and after
 * launch the test waits for a dialog, expects the no-connection title in it, and expects the
 * splash to stay the current screen.
 */
package com.zenradex.app;

import com.zenradex.app.fragments.SplashFragment;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

public class StartWithoutServerTest extends ScreenTest {
    @Override
    protected boolean isServerUp() {
        return false;
    }

    @Test
    public void splashOffersARetryWhenTheServerCannotBeReached() {
        launch();
        waitFor("the no-connection dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog() != null;
            }
        });
        assertTrue(texts(dialog().getDialog().getWindow().getDecorView())
                .contains(controller.get().getString(R.string.no_internet_connection_title)));
        assertTrue(currentFragment() instanceof SplashFragment);
    }
}
