/*
 * Launches the app and checks the normal start: the splash fragment comes first, then the home
 * screen shows five visible tabs with the course loaded by name.
 */
package com.zenradex.app;

import android.support.design.widget.TabLayout;
import android.view.View;

import com.zenradex.app.fragments.SplashFragment;

import org.junit.Test;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends ScreenTest {

    @Test
    public void startsThroughTheSplashToTheHomeTabs() {
        final MainActivity activity = launch();
        assertTrue(currentFragment() instanceof SplashFragment);

        waitForHome();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(5, tabs.getTabCount());
        assertEquals("Web Basics", activity.getApp().getCourseManager().getCourse().getName());
    }
}
