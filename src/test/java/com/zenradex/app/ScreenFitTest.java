/*
 * Checks that screens at the host's default window size show their controls and texts whole,
 * driving the app through the inherited launch, tab, click and looper helpers. Each test starts
 * the app anew, usually signed in, and dismisses any launch dialog before it acts.
 * `assertInWindow`, reached directly or through every `click`, checks that a control lies wholly
 * inside the window. `assertWhole` checks that no word is split across lines. `assertRingFits`
 * reads the progress bar's private sizes and layouts by reflection.
 */
package com.zenradex.app;

import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenradex.app.dialogs.LevelUpDialog;
import com.zenradex.app.dialogs.NavigationTutorialDialog;
import com.zenradex.app.fragments.EditProfileFragment;
import com.zenradex.app.fragments.discussion.LessonCommentFragment;
import com.zenradex.app.views.CircleProgressBar;
import com.zenradex.app.views.LevelProgressBar;
import com.zenradex.core.models.LessonComment;
import com.zenradex.core.web.LessonCommentResult;
import com.zenradex.core.web.ParamMap;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Issue 15: the screens at the host's default size (320 x 470 dp) show their controls whole.
 */
public class ScreenFitTest extends ForumScreenTest {

    @Test
    public void bottomButtonsAndTheToolbarStayInsideTheWindow() {
        MainActivity activity = launchSignedIn("Ann Lee", "ann@example.com", "secret1");
        dismissLaunchPopup();
        tab(1);
        click(R.id.login_please_button);
        controller.get().navigateBack();

        // Edit profile: the focus brings Save into view, which leaves the home toolbar in place
        tab(2);
        click(R.id.profile_edit);
        waitFor("Edit profile", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return currentFragment() instanceof EditProfileFragment && currentFragment().getView() != null;
            }
        });
        View save = view().findViewById(R.id.edit_save_button);
        // Scrolls Save into view at once, so that `click` can find it wholly inside the window;
        // the rectangle is in Save's own coordinates.
        save.requestRectangleOnScreen(new Rect(0, 0, save.getWidth(), save.getHeight()), true);
        click(save);
        waitForHome();
        // The toolbar must still be wholly drawn after the scroll that brought Save up and the
        // return home.
        assertInWindow(activity.findViewById(R.id.toolbar));
    }

    @Test
    public void levelRingAndItsXpTextsFitOnTheProfileAndTheLevelUp() throws Exception {
        MainActivity activity = launchSignedIn("Ann Lee", "ann@example.com", "secret1");
        dismissLaunchPopup();
        tab(2);
        assertRingFits((LevelProgressBar) activity.findViewById(R.id.profile_level_bar));

        LevelUpDialog.create(1, 40, 60).show(activity.getSupportFragmentManager(), null);
        // Four seconds of app time for the dialog to show and lay out before its bar is read.
        idle(4000);
        assertRingFits((LevelProgressBar) dialog().getDialog().findViewById(R.id.level_progress_bar));
    }

    @Test
    public void navigationTutorialShowsItsTextWhole() {
        launch();
        waitForHome();
        idle(500);
        dismissLaunchPopup();
        controller.get().navigateHome();
        idle(2000);
        // Navigating home after the launch dialog is dismissed is expected to bring up the
        // tutorial dialog.
        assertTrue(dialog() instanceof NavigationTutorialDialog);
        View content = dialog().getDialog().findViewById(R.id.tutorial_content);
        // Every child of the content is cast to `TextView`, so a child of any other kind fails the
        // test with a cast error.
        for (int i = 0; i < ((ViewGroup) content).getChildCount(); i++)
            assertWhole((TextView) ((ViewGroup) content).getChildAt(i));
        click(dialog().getDialog().findViewById(R.id.tutorial_done_button));
    }

    @Test
    public void discussionIntroShowsOnlyWhileItsPageIsOnScreen() {
        launchSignedIn("Ann Lee", "ann@example.com", "secret1");
        dismissLaunchPopup();
        // The Playground tab: the Discussion page is loaded beside it, its intro is not shown
        tab(3);
        assertFalse(introShown());
        tab(4);
        assertTrue(introShown());
        tab(3);
        assertFalse(introShown());

        // Another screen over the home takes the intro away with its page
        tab(4);
        navigate(LessonCommentFragment.forQuiz(7, LessonCommentFragment.TYPE_TEXT));
        frames();
        // The button must be gone from the window entirely, not merely hidden.
        assertNull(controller.get().findViewById(R.id.showcase_button));
    }

    @Test
    public void lessonCommentRepliesButtonShowsItsTextWhole() {
        launchSignedIn("Ann Lee", "ann@example.com", "secret1");
        LessonComment parent = request(LessonCommentResult.class, "Discussion/CreateLessonComment", ParamMap.create()
                .add("quizId", 7).add("type", 0).add("message", "Why a list?")).getComment();
        // The two replies carry the parent's id, so the first row has replies to show.
        for (String reply : new String[]{"It keeps order.", "And it can grow."})
            request(LessonCommentResult.class, "Discussion/CreateLessonComment", ParamMap.create()
                    .add("quizId", 7).add("type", 0).add("parentId", parent.getId()).add("message", reply));
        navigate(LessonCommentFragment.forQuiz(7, LessonCommentFragment.TYPE_TEXT));
        TextView replies = (TextView) row(0).findViewById(R.id.show_replies_button);
        assertWhole(replies);
        click(replies);
    }

    // --- helpers ---

    private void dismissLaunchPopup() {
        // `dialog()` is null when no dialog is showing, and then nothing is pressed.
        if (dialog() != null)
            clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
    }

    /** Taps a home tab, and lets the pager scroll to its page. */
    private void tab(int index) {
        selectTab(index);
        frames();
    }

    /** Frames as a device draws them: each ends what scrolls, and the next one's layout follows it. */
    private void frames() {
        // Two rounds: the first draw ends any scroll, and the second lays out and draws the
        // settled state, each followed by 100 ms of app time.
        for (int i = 0; i < 2; i++) {
            drawFrame(controller.get().getWindow().getDecorView());
            idle(100);
        }
    }

    private boolean introShown() {
        View button = controller.get().findViewById(R.id.showcase_button);
        // `isShown` also requires every ancestor to be visible, so a button that is present but
        // under a hidden parent counts as not shown.
        return button != null && button.isShown();
    }

    /** No word of the text is broken across its lines. */
    private static void assertWhole(TextView view) {
        assertWhole(view.getLayout());
    }

    private static void assertWhole(Layout layout) {
        CharSequence text = layout.getText();
        for (int line = 0; line + 1 < layout.getLineCount(); line++) {
            int end = layout.getLineEnd(line);
            assertTrue(text + " is broken at " + end,
                    Character.isWhitespace(text.charAt(end - 1)) || Character.isWhitespace(text.charAt(end)));
        }
    }

    /** "LEVEL" and the number inside the ring, the XP texts whole beside it. */
    private static void assertRingFits(LevelProgressBar bar) throws Exception {
        assertInWindow(bar);
        // Width left inside the ring's stroke. Example: a draw rectangle 200 wide with a 20 stroke
        // leaves 180, since half the stroke falls on each side of the rectangle's edge.
        float inside = ((RectF) field(CircleProgressBar.class, "drawRect").get(bar)).width()
                - ((Paint) field(CircleProgressBar.class, "paint").get(bar)).getStrokeWidth();
        Paint text = new Paint();
        text.setTextSize(field(LevelProgressBar.class, "levelTextSize").getFloat(bar));
        assertTrue(text.measureText("LEVEL") < inside);
        // "LEVEL" and the number sit one above the other, so their two text sizes added must also
        // fit within that inner width.
        assertTrue(text.getTextSize() + field(LevelProgressBar.class, "levelNumberSize").getFloat(bar) < inside);
        assertWhole((Layout) field(LevelProgressBar.class, "currentXpText").get(bar));
        assertWhole((Layout) field(LevelProgressBar.class, "remainingXpText").get(bar));
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // `getDeclaredField` finds only fields declared on the given class itself, which is why
        // the ring's fields are looked up on `CircleProgressBar`. `setAccessible` allows reading
        // private fields.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
