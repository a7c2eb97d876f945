package com.zenradex.app.fragments;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.zenradex.app.App;
import com.zenradex.app.ScreenTest;
import com.zenradex.core.ProgressManager;
import com.zenradex.core.models.QuizChangeset;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Helpers of the profile and progress tests: quiz results fed to the progress sync, and screen lookups. */
abstract class AppScreenTest extends ScreenTest {

    /** Quiz results left unpushed in storage, as a lesson screen leaves them (none is in the app yet). */
    protected void feedQuizzes(float score, int... quizIds) {
        App app = App.getInstance();
        List<QuizChangeset> changes = new ArrayList<>();
        for (int id : quizIds)
            changes.add(new QuizChangeset(id, score, 1, 30));
        app.getStorage().setString("ProgressChanges", app.getWebService().getGson().toJson(changes));
        app.getProgressManager().initializeFromCache();
    }

    /** Feeds the results and syncs until they are pushed. */
    protected void push(float score, int... quizIds) {
        feedQuizzes(score, quizIds);
        final ProgressManager progress = App.getInstance().getProgressManager();
        waitFor("the push", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                progress.sync();
                return !progress.hasChanges();
            }
        });
        // The progress read that follows the push, on the loopback
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle(500);
    }

    protected View view(int id) {
        return currentFragment().getView().findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void waitForText(final int id, final String expected) {
        waitFor(expected, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return currentFragment().getView() != null && view(id) != null
                        && view(id).getVisibility() == View.VISIBLE && expected.equals(text(id));
            }
        });
    }

    protected void waitForScreen(final Class<? extends Fragment> type) {
        waitFor(type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return type.isInstance(currentFragment()) && currentFragment().getView() != null;
            }
        });
    }
}
