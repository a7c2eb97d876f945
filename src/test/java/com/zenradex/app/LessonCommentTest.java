/*
 * Drives the comment screen of a lesson or quiz against the service. Each test signs in, seeds
 * comments through comment, which posts Discussion/CreateLessonComment, opens the screen with
 * forQuiz, and then works rows, popup menus and dialogs through the helpers of ForumScreenTest.
 * Results are read with messages, which sees only the rows laid out on screen, or with count,
 * which walks every adapter item. Opening the screen again with forQuiz is how a test checks what
 * the service kept after an action.
 */
package com.zenradex.app;

import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.zenradex.app.fragments.discussion.LessonCommentFragment;
import com.zenradex.app.fragments.profile.ProfileFragment;
import com.zenradex.core.models.LessonComment;
import com.zenradex.core.web.LessonCommentResult;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ServiceResult;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 10: the comments of a lesson or quiz, opened by forQuiz as a lesson screen opens them. */
public class LessonCommentTest extends ForumScreenTest {

    @Test
    public void listsSortsAndPagesAQuizsComments() {
        launchSignedIn("Ann", "ann@example.com", "secret1");
        // The oldest comment gets the only upvote, so the second filter has one comment to lift
        // above the newest.
        LessonComment first = comment(7, 3, 0, "Comment 1");
        for (int i = 2; i <= 21; i++)
            comment(7, 3, 0, "Comment " + i);
        comment(7, 1, 0, "On the lesson text");
        request(ServiceResult.class, "Discussion/VoteLessonComment", ParamMap.create().add("id", first.getId()).add("vote", 1));

        navigate(LessonCommentFragment.forQuiz(7, LessonCommentFragment.TYPE_QUIZ));
        // Newest first: the last comment created heads the list.
        assertEquals("Comment 21", messages().get(0));
        // Two scrolls to the end, each with idling after it, let the list request and show its
        // further pages. After them all twenty-one quiz comments are loaded, and the one made for
        // the lesson text is not among them.
        list().scrollBy(0, 100000);
        idle(1000);
        list().scrollBy(0, 100000);
        idle(1000);
        assertEquals(21, count());
        // Once every page is in, the oldest comment sits at the bottom.
        assertEquals("Comment 1", messages().get(messages().size() - 1));

        ((Spinner) view().findViewById(R.id.filter_spinner)).setSelection(1);
        // With the second filter entry, the upvoted oldest comment moves to the top, ahead of the
        // newest.
        idle(1000);
        // The earlier scrolls left the list at its end, so it goes back to the top before the
        // first rows are read.
        list().scrollToPosition(0);
        idle(300);
        assertEquals(Arrays.asList("Comment 1", "Comment 21"), messages().subList(0, 2));
        // A positive total is shown with its sign, as +1.
        assertEquals("+1", text(row(0), R.id.vote_number));

        // Text and video lessons share their comments; a quiz keeps its own
        navigate(LessonCommentFragment.forQuiz(7, LessonCommentFragment.TYPE_VIDEO));
        assertEquals(Arrays.asList("On the lesson text"), messages());
    }

    @Test
    public void loadsTheRepliesOfAComment() {
        launchSignedIn("Ann", "ann@example.com", "secret1");
        // One top-level comment under TYPE_TEXT and two replies, whose parentId is the first
        // comment's id.
        LessonComment parent = comment(7, 0, 0, "Why a list?");
        comment(7, 0, parent.getId(), "It keeps order.");
        comment(7, 0, parent.getId(), "And it can grow.");
        navigate(LessonCommentFragment.forQuiz(7, LessonCommentFragment.TYPE_TEXT));
        // Before the button is pressed, the row shows only how many replies there are.
        assertEquals("2 replies", text(row(0), R.id.show_replies_button));
        click(row(0).findViewById(R.id.show_replies_button));
        idle(1000);
        // The replies come in below their comment, oldest first.
        assertEquals(Arrays.asList("Why a list?", "It keeps order.", "And it can grow."), messages());
        // Replies are set in under their comment
        assertTrue(((RecyclerView.LayoutParams) row(1).getLayoutParams()).leftMargin > 0);
    }

    @Test
    public void theNextPageGoesBelowTheRepliesShownAtTheEnd() {
        launchSignedIn("Ann", "ann@example.com", "secret1");
        comment(7, 3, 0, "Comment 1");
        // Comment 2 is kept because the list is newest first: position i holds Comment 21 − i, so
        // Comment 2 at position 19 ends the first page.
        LessonComment last = comment(7, 3, 0, "Comment 2");
        for (int i = 3; i <= 21; i++)
            comment(7, 3, 0, "Comment " + i);
        comment(7, 3, last.getId(), "A reply");
        navigate(LessonCommentFragment.forQuiz(7, LessonCommentFragment.TYPE_QUIZ));
        list().scrollToPosition(19);
        idle(300);
        // Its reply is shown before any further page is loaded, so at that moment the reply is the
        // last row.
        click(row(19).findViewById(R.id.show_replies_button));
        idle(1000);
        // Scrolling to the end loads the next page, which must go after the reply and not between
        // Comment 2 and its reply.
        list().scrollBy(0, 100000);
        idle(1000);
        list().scrollBy(0, 100000);
        idle(300);
        List<String> messages = messages();
        assertEquals(Arrays.asList("A reply", "Comment 1"), messages.subList(messages.size() - 2, messages.size()));
    }

    @Test
    public void postsAndRepliesThroughTheInput() {
        launchSignedIn("Ann", "ann@example.com", "secret1");
        comment(7, 3, 0, "An older comment");
        navigate(LessonCommentFragment.forQuiz(7, LessonCommentFragment.TYPE_QUIZ));
        click(view().findViewById(R.id.fab));
        assertEquals(View.VISIBLE, view().findViewById(R.id.post_container).getVisibility());
        // Posting with an empty input is refused, with the error set on the input layout.
        click(view().findViewById(R.id.post_button));
        assertEquals("Please write your comment", ((TextInputLayout) view().findViewById(R.id.input_layout_post)).getError().toString());

        type(view(), R.id.input_post, "My first comment");
        click(view().findViewById(R.id.post_button));
        idle(1000);
        // A new comment goes to the top, above the older one.
        assertEquals(Arrays.asList("My first comment", "An older comment"), messages());

        // The reply button makes the next post a reply to that row's comment, and the reply
        // appears below it at once.
        click(row(1).findViewById(R.id.reply_button));
        type(view(), R.id.input_post, "A reply");
        click(view().findViewById(R.id.post_button));
        idle(1000);
        assertEquals(Arrays.asList("My first comment", "An older comment", "A reply"), messages());

        // The server kept both
        navigate(LessonCommentFragment.forQuiz(7, LessonCommentFragment.TYPE_QUIZ));
        // After the screen is opened again, the reply is hidden once more behind a count on its
        // parent's button.
        assertEquals("1 reply", text(row(1), R.id.show_replies_button));
        assertEquals(Arrays.asList("My first comment", "An older comment"), messages());
    }

    @Test
    public void editsVotesAndDeletesOwnComments() {
        launchSignedIn("Ann", "ann@example.com", "secret1");
        comment(7, 3, 0, "Frist");
        comment(7, 3, 0, "Second");
        navigate(LessonCommentFragment.forQuiz(7, LessonCommentFragment.TYPE_QUIZ));
        // Row 1 holds the older comment because the newest comes first; editing turns its message
        // into an input in place.
        menu(row(1).findViewById(R.id.menu_button), R.id.action_edit);
        ((EditText) row(1).findViewById(R.id.post_message)).setText("First");
        click(row(1).findViewById(R.id.save_button));
        // A downvote on one's own comment is taken and shows at once as -1.
        click(row(1).findViewById(R.id.vote_down));
        assertEquals("-1", text(row(1), R.id.vote_number));
        // Deleting asks for confirmation, and the positive button confirms it.
        menu(row(0).findViewById(R.id.menu_button), R.id.action_delete);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        idle(500);
        assertEquals(Arrays.asList("First"), messages());

        navigate(LessonCommentFragment.forQuiz(7, LessonCommentFragment.TYPE_QUIZ));
        assertEquals(Arrays.asList("First"), messages());
        // The service kept both the edit and the vote.
        assertEquals("-1", text(row(0), R.id.vote_number));
    }

    @Test
    public void deletingTheLastCommentTakesItsRepliesAlong() {
        launchSignedIn("Ann", "ann@example.com", "secret1");
        // Called last because, newest first, it is the last row; once its reply is loaded, that
        // reply ends the list.
        LessonComment last = comment(7, 3, 0, "Oldest");
        comment(7, 3, last.getId(), "A reply to the oldest");
        comment(7, 3, 0, "Newest");
        navigate(LessonCommentFragment.forQuiz(7, LessonCommentFragment.TYPE_QUIZ));
        click(row(1).findViewById(R.id.show_replies_button));
        idle(1000);
        assertEquals(Arrays.asList("Newest", "Oldest", "A reply to the oldest"), messages());
        // Deleting the comment at row 1 must also take away the reply rows below it.
        menu(row(1).findViewById(R.id.menu_button), R.id.action_delete);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        idle(500);
        assertEquals(Arrays.asList("Newest"), messages());
        // The comment, its reply and the reply loader are gone: one row and the footer stay
        assertEquals(2, list().getAdapter().getItemCount());
    }

    @Test
    public void deletingTheRepliesOneByOneTakesTheLoaderAlong() {
        launchSignedIn("Ann", "ann@example.com", "secret1");
        LessonComment parent = comment(7, 3, 0, "Why a list?");
        comment(7, 3, parent.getId(), "It keeps order.");
        comment(7, 3, parent.getId(), "And it can grow.");
        navigate(LessonCommentFragment.forQuiz(7, LessonCommentFragment.TYPE_QUIZ));
        click(row(0).findViewById(R.id.show_replies_button));
        idle(1000);
        // The second reply first: the row above it is a reply, not the comment
        for (int i = 2; i > 0; i--) {
            // Counting i down from 2 to 1 deletes the second reply at row 2, then the first at row
            // 1, so each index still points at a reply after the row before it is removed.
            menu(row(i).findViewById(R.id.menu_button), R.id.action_delete);
            clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            idle(500);
        }
        assertEquals(Arrays.asList("Why a list?"), messages());
        // Two items are left, the comment and the footer: the reply loader went away with the last
        // reply.
        assertEquals(2, list().getAdapter().getItemCount());
    }

    @Test
    public void signedOutActionsAskToSignIn() {
        launchSignedIn("Ann", "ann@example.com", "secret1");
        comment(7, 3, 0, "A comment");
        // Signing out may finish later, so the test polls until the user manager no longer reports
        // a signed-in user.
        controller.get().getApp().getUserManager().logout();
        waitFor("signing out", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !controller.get().getApp().getUserManager().isAuthenticated();
            }
        });
        navigate(LessonCommentFragment.forQuiz(7, LessonCommentFragment.TYPE_QUIZ));
        // The post button, the reply button and the upvote button must each open a sign-in prompt
        // instead of acting.
        for (View button : new View[]{view().findViewById(R.id.fab), row(0).findViewById(R.id.reply_button), row(0).findViewById(R.id.vote_up)}) {
            click(button);
            assertTrue(texts(dialog().getDialog().getWindow().getDecorView()).contains(
                    button.getId() == R.id.vote_up ? "Sign in to vote." : "Sign in to comment."));
            // The negative button closes the prompt without signing in.
            clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        }
        // After the prompts are closed, the input is still hidden and the vote is unchanged.
        assertEquals(View.GONE, view().findViewById(R.id.post_container).getVisibility());
        assertEquals("0", text(row(0), R.id.vote_number));
    }

    @Test
    public void opensTheCommentersProfile() {
        launchSignedIn("Ann", "ann@example.com", "secret1");
        LessonComment comment = comment(7, 3, 0, "Hello");
        navigate(LessonCommentFragment.forQuiz(7, LessonCommentFragment.TYPE_QUIZ));
        // Tapping the avatar opens the author's profile, with the author's id and name passed in
        // the fragment arguments.
        click(row(0).findViewById(R.id.post_avatar));
        Fragment profile = currentFragment();
        assertTrue(profile instanceof ProfileFragment);
        assertEquals(comment.getUserId(), profile.getArguments().getInt("id"));
        assertEquals("Ann", profile.getArguments().getString("name"));
    }

    // Helpers

    private LessonComment comment(int quizId, int type, int parentId, String message) {
        // A parentId of zero means no parent: it is sent as null, so the comment is top-level. The
        // comment in the result carries the id that replies and votes use.
        return request(LessonCommentResult.class, "Discussion/CreateLessonComment", ParamMap.create().add("quizId", quizId)
                .add("type", type).add("parentId", parentId == 0 ? null : parentId).add("message", message)).getComment();
    }

    /** The messages of the rows laid out, top to bottom. */
    private List<String> messages() {
        List<String> messages = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without a post_message view are skipped; the footer of the list is one such
            // row.
            View message = list.getChildAt(i).findViewById(R.id.post_message);
            if (message != null)
                messages.add(text(list.getChildAt(i), R.id.post_message));
        }
        return messages;
    }

    /** The comments and replies loaded. */
    private int count() {
        // Unlike messages, this walks the adapter, so it also counts items scrolled off screen;
        // only items of view type 1 are counted.
        RecyclerView.Adapter adapter = list().getAdapter();
        int count = 0;
        for (int i = 0; i < adapter.getItemCount(); i++)
            if (adapter.getItemViewType(i) == 1)
                count++;
        return count;
    }
}
