package com.zenradex.app;

import android.support.design.widget.TabLayout;
import android.view.View;

import com.zenradex.app.fragments.PagerFragment;
import com.zenradex.app.fragments.SplashFragment;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends ScreenTest {

    @Test
    public void startsThroughTheSplashToTheHomeTabs() {
        final MainActivity activity = launch();
        assertTrue(currentFragment() instanceof SplashFragment);

        waitFor("the home tabs", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return currentFragment() instanceof PagerFragment;
            }
        });
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(5, tabs.getTabCount());
        assertEquals("Web Basics", activity.getApp().getCourseManager().getCourse().getName());
    }
}
