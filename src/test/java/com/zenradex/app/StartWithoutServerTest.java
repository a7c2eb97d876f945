package com.zenradex.app;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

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

    private DialogFragment dialog() {
        for (Fragment fragment : currentFragment().getChildFragmentManager().getFragments())
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null)
                return (DialogFragment) fragment;
        return null;
    }
}
