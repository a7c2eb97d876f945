/*
 * Robolectric screen tests for the questions and answers feature, driven through the inherited
 * launch, navigation, click, typing and waiting helpers against the service the app talks to. Most
 * tests first seed data with direct service requests, such as creating a post or reply, and then
 * open the list, thread or posting fragment and assert on the texts, visibility and adapter counts
 * that appear. The shared activity controller and the fragment currently on screen are the state
 * every step reads. Each test has to launch the app, signed in or not, before it navigates
 * anywhere.
 */
package com.zenradex.app;

import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.zenradex.app.adapters.DiscussionAdapter;
import com.zenradex.app.fragments.discussion.DiscussionFragment;
import com.zenradex.app.fragments.discussion.DiscussionPostFragment;
import com.zenradex.app.fragments.discussion.DiscussionThreadFragment;
import com.zenradex.app.fragments.profile.ProfileFragment;
import com.zenradex.app.views.TagAutoCompleteView;
import com.zenradex.core.models.Post;
import com.zenradex.core.web.DiscussionPostResult;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ServiceResult;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9: the questions and answers screens against the stand-in (which seeds two questions of another course). */
public class DiscussionTest extends ForumScreenTest {

    @Test
    public void browsesWithTheCourseDividerShowcaseSearchAndEmptyView() {
        launchSignedIn("Ann", "ann@example.com", "secret1");
        ask("Centering a div", "html", "css");
        navigate(new DiscussionFragment());
        View screen = view();
        // The list starts with the signed-in user's course question, then an "Other questions"
        // divider row, then the two seeded questions of another course.
        assertEquals(Arrays.asList("Centering a div", "Other questions", "How do I reverse a list in Python?",
                "What is the difference between a tuple and a list?"), rowTexts());

        // The intro showcase: the search box, then the button; once dismissed it stays away
        List<String> shown = texts(controller.get().getWindow().getDecorView());
        // The intro showcase has two steps. It points at the search box first and the ask button
        // second, and after the last dismissal its "Got it" button is gone and the showcase
        // records "discussion_intro" as dismissed.
        assertTrue(shown.contains("Type tags to find questions on a topic."));
        click(showcaseButton());
        assertTrue(texts(controller.get().getWindow().getDecorView()).contains("Tap here to ask your own question."));
        click(showcaseButton());
        assertFalse(texts(controller.get().getWindow().getDecorView()).contains("Got it"));
        assertTrue(((com.zenradex.app.fragments.AppFragment) currentFragment()).getShowcase().isDismissed("discussion_intro"));

        // A tag search narrows the list to one question. An unknown tag shows the no-results view,
        // and an empty query brings back all four rows, divider included.
        search("tuples");
        assertEquals(Arrays.asList("What is the difference between a tuple and a list?"), rowTexts());
        search("cobol");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_results).getVisibility());
        search("");
        assertEquals(4, rowTexts().size());
    }

    @Test
    public void detectsTheLastPageThoughTheDividerFillsIt() {
        launchSignedIn("Ann", "ann@example.com", "secret1");
        for (int i = 1; i <= 17; i++)
            ask("Question " + i, "html");
        navigate(new DiscussionFragment());
        // 17 course questions, the divider and 2 others: one short page of 19 questions
        assertEquals(20, list().getAdapter().getItemCount());
        // An 18th question is added on the server after the first load. Scrolling to the bottom
        // must not fetch it, because the first short page was already taken as the last one.
        ask("Question 18", "html");
        list().scrollBy(0, 100000);
        idle(1500);
        assertEquals(20, list().getAdapter().getItemCount());
    }

    @Test
    public void suggestsTagsWhileSearchingAndAsking() {
        launchSignedIn("Ann", "ann@example.com", "secret1");
        navigate(new DiscussionFragment());
        final SearchView searchView = (SearchView) view().findViewById(R.id.search_view);
        // The query is set without submitting, so only suggestions for the partial last word "tu"
        // are fetched. The wait polls until the suggestion cursor holds exactly one row.
        searchView.setQuery("python tu", false);
        waitFor("suggestions", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
                return cursor != null && cursor.getCount() == 1;
            }
        });
        SearchView.SearchAutoComplete input = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        // Calling the item-click listener directly with position 0 picks the single suggestion.
        // That completes the last word and leaves "python tuples" in the box.
        input.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("python tuples", searchView.getQuery().toString());

        click(R.id.fab);
        assertTrue(currentFragment() instanceof DiscussionPostFragment);
        final TagAutoCompleteView tags = (TagAutoCompleteView) view().findViewById(R.id.input_tags);
        // " li" is appended to the tags already in the form, so suggestions are asked for the new
        // partial tag only, and exactly "lists" is expected.
        tags.setText(tags.getText() + " li");
        waitFor("tag suggestions", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListAdapter adapter = tags.getAdapter();
                return adapter != null && adapter.getCount() == 1 && adapter.getItem(0).equals("lists");
            }
        });
    }

    @Test
    public void opensAThreadFromTheListAndByIdAlone() {
        launchSignedIn("Ann", "ann@example.com", "secret1");
        navigate(new DiscussionFragment());
        // Row 0 here is the first seeded other-course question, because the signed-in user has
        // asked nothing in this test.
        click(row(0));
        assertTrue(currentFragment() instanceof DiscussionThreadFragment);
        List<String> thread = texts(view());
        assertTrue(thread.contains("How do I reverse a list in Python?"));
        assertTrue(thread.contains("I have items = [1, 2, 3] and want [3, 2, 1] without changing the original."));
        assertTrue(thread.contains("1 answer"));
        assertTrue(thread.contains("Slice it: items[::-1] gives a reversed copy. See https://docs.python.org/3/tutorial/datastructures.html"));

        // A thread can be opened from its id alone, with no list row behind it. An id that no post
        // has shows the invalid-thread message.
        navigate(DiscussionThreadFragment.create(3));
        assertTrue(texts(view()).contains("What is the difference between a tuple and a list?"));
        navigate(DiscussionThreadFragment.create(99));
        assertEquals(View.VISIBLE, view().findViewById(R.id.invalid_thread_message).getVisibility());
    }

    @Test
    public void asksAndEditsAQuestion() {
        launchSignedIn("Ann", "ann@example.com", "secret1");
        navigate(DiscussionFragment.withQuery("flexbox"));
        click(R.id.fab);
        View form = view();
        // The form starts with the course's tags and the search
        assertEquals("html css javascript flexbox", text(form, R.id.input_tags));
        // Submitting the empty form sets an error on the title field and keeps the posting
        // fragment on screen.
        click(R.id.write_page_post_btn);
        assertEquals("Please enter your question", ((android.support.design.widget.TextInputLayout)
                form.findViewById(R.id.input_layout_title)).getError().toString());
        assertTrue(currentFragment() instanceof DiscussionPostFragment);

        type(form, R.id.input_title, "Flexbox or grid?");
        type(form, R.id.input_post, "Which one lays out a page?");
        type(form, R.id.input_tags, "css flexbox");
        click(R.id.write_page_post_btn);
        waitFor("the new thread", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return currentFragment() instanceof DiscussionThreadFragment;
            }
        });
        idle(500);
        assertTrue(texts(view()).containsAll(Arrays.asList("Flexbox or grid?", "Which one lays out a page?", "css", "flexbox")));

        // Row 0 of a thread is the question itself, so editing it reopens the posting form with
        // the tags last saved.
        menu(row(0).findViewById(R.id.btn_more), R.id.action_edit);
        form = view();
        assertEquals("css flexbox", text(form, R.id.input_tags));
        type(form, R.id.input_title, "Flexbox or grid, which first?");
        click(R.id.write_page_post_btn);
        waitFor("the thread again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return currentFragment() instanceof DiscussionThreadFragment;
            }
        });
        idle(500);
        assertTrue(texts(view()).contains("Flexbox or grid, which first?"));
        // The list is reloaded with the same query, so the edited title has to come back from the
        // server.
        navigate(DiscussionFragment.withQuery("flexbox"));
        assertEquals(Arrays.asList("Flexbox or grid, which first?"), rowTexts());
    }

    @Test
    public void answersEditsVotesFollowsAndDeletes() {
        launchSignedIn("Ann", "ann@example.com", "secret1");
        final Post question = ask("Why is my link blue?", "css");
        navigate(DiscussionThreadFragment.create(question.getId()));
        // A short thread shows its answer box, so no button opens it
        click(R.id.write_page_post_btn);
        assertEquals("Please write your answer", ((android.support.design.widget.TextInputLayout)
                view().findViewById(R.id.input_layout_post)).getError().toString());
        answer("Browsers style links blue by default.");
        assertTrue(texts(row(1)).contains("Browsers style links blue by default."));

        // Edit the answer in place
        menu(row(1).findViewById(R.id.btn_more), R.id.action_edit);
        ((EditText) row(1).findViewById(R.id.post_message)).setText("Set a color on a:link.");
        click(row(1).findViewById(R.id.edit_save_button));
        idle(500);
        assertTrue(texts(row(1)).contains("Set a color on a:link."));

        // Vote the question up and follow it: the server keeps both
        click(row(0).findViewById(R.id.vote_up));
        assertEquals("+1", text(row(0), R.id.vote_number));
        // The asker follows the question: the star stops and restarts it
        click(row(0).findViewById(R.id.post_following_star));
        click(row(0).findViewById(R.id.post_following_star));
        assertTrue(texts(view()).contains("You will be notified of new answers"));
        // Reopening the thread reloads it from the server. The vote, the following star's drawable
        // and the edited answer have to come back as saved.
        navigate(DiscussionThreadFragment.create(question.getId()));
        assertEquals("+1", text(row(0), R.id.vote_number));
        assertEquals(R.drawable.discussion_following, shadowOf(row(0).findViewById(R.id.post_following_star).getBackground()).getCreatedFromResId());
        assertTrue(texts(row(1)).contains("Set a color on a:link."));

        // A failed delete puts the answer back; a delete that works takes it away
        request(ServiceResult.class, "Discussion/DeletePost", ParamMap.create().add("id", answerId()));
        menu(row(1).findViewById(R.id.btn_more), R.id.action_delete);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        idle(1000);
        assertTrue(texts(row(1)).contains("Set a color on a:link."));
        answer("Another answer.");
        menu(row(1).findViewById(R.id.btn_more), R.id.action_delete);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        idle(1000);
        navigate(DiscussionThreadFragment.create(question.getId()));
        // After a reload only the server's state counts, and the thread holds two adapter items.
        assertEquals(2, list().getAdapter().getItemCount());

        // Deleting the question goes back to the list, which no longer shows it
        navigate(new DiscussionFragment());
        // The user's own question is newest in their course section, so it is row 0 of the list.
        click(row(0));
        menu(row(0).findViewById(R.id.btn_more), R.id.action_delete);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        idle(1000);
        assertTrue(currentFragment() instanceof DiscussionFragment);
        assertFalse(rowTexts().contains("Why is my link blue?"));
        // With the only course question gone, the divider row no longer appears and just the two
        // other-course questions remain.
        assertEquals(2, rowTexts().size());
    }

    @Test
    public void postingAnAnswerWithTheKeyboardUpClosesTheSheet() {
        launchSignedIn("Ann", "ann@example.com", "secret1");
        Post question = ask("Why is my link blue?", "css");
        // Eight replies make the thread long, so the answer box sits in a bottom sheet instead of
        // being shown inline.
        for (int i = 1; i <= 8; i++)
            request(DiscussionPostResult.class, "Discussion/CreateReply", ParamMap.create().add("postId", question.getId()).add("message", "Answer " + i));
        navigate(DiscussionThreadFragment.create(question.getId()));
        // The keyboard takes half the window
        View screen = view();
        // Halving the screen's height stands in for the soft keyboard covering half the window.
        screen.getLayoutParams().height = screen.getRootView().getHeight() / 2;
        screen.requestLayout();
        idle(300);
        View sheet = screen.findViewById(R.id.bottom_sheet);
        // A translation of 0 means the sheet is fully open. After posting, a translation equal to
        // its height means it has slid off the bottom.
        assertEquals(0, sheet.getTranslationY(), 0);
        type(screen, R.id.input_post, "Set a color on a:link.");
        click(screen.findViewById(R.id.write_page_post_btn));
        // The sheet closed stays closed through the next layout pass
        screen.requestLayout();
        idle(500);
        assertEquals(sheet.getHeight(), sheet.getTranslationY(), 0);
    }

    @Test
    public void leavingBeforeTheAnswerArrivesStaysWhereTheUserWent() {
        launchSignedIn("Ann", "ann@example.com", "secret1");
        Post question = ask("Why is my link blue?", "css");
        navigate(new DiscussionFragment());
        navigate(DiscussionThreadFragment.create(question.getId()));
        type(view(), R.id.input_post, "Browsers style links blue.");
        // performClick is used instead of the click helper so that nothing waits for the reply.
        // leave() then navigates back before the server's answer arrives, and the late answer must
        // not move the user off the list.
        view().findViewById(R.id.write_page_post_btn).performClick();
        leave();
        assertTrue(currentFragment() instanceof DiscussionFragment);

        // The same holds for a new question posted from a form opened with a prefilled tagline.
        navigate(DiscussionPostFragment.withTagline("css"));
        type(view(), R.id.input_title, "Flexbox or grid?");
        type(view(), R.id.input_post, "Which one lays out a page?");
        view().findViewById(R.id.write_page_post_btn).performClick();
        leave();
        assertTrue(currentFragment() instanceof DiscussionFragment);
    }

    @Test
    public void signedOutActionsAskToSignIn() {
        launch();
        // Without sign-in the app starts on the splash screen, so the test waits until some other
        // fragment replaces it.
        waitFor("the home screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !(currentFragment() instanceof com.zenradex.app.fragments.SplashFragment);
            }
        });
        navigate(new DiscussionFragment());
        click(R.id.fab);
        assertTrue(texts(dialog().getDialog().getWindow().getDecorView()).contains("Sign in to ask questions."));
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        click(row(0));
        // Voting and following each open a sign-in prompt instead of acting. The negative button
        // dismisses it, and the vote count stays at "0".
        for (int id : new int[]{R.id.vote_up, R.id.post_following_star}) {
            click(row(0).findViewById(id));
            assertTrue(texts(dialog().getDialog().getWindow().getDecorView()).contains(
                    id == R.id.vote_up ? "Sign in to vote." : "Sign in to follow questions."));
            clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        }
        assertEquals("0", text(row(0), R.id.vote_number));
        // A second tap on the ask button prompts again, so dismissing the first prompt does not
        // suppress later ones.
        click(R.id.fab);
        assertTrue(texts(dialog().getDialog().getWindow().getDecorView()).contains("Sign in to ask questions."));
    }

    @Test
    public void opensTheAuthorsProfile() {
        launchSignedIn("Ann", "ann@example.com", "secret1");
        Post question = ask("Where do styles go?", "css");
        navigate(DiscussionThreadFragment.create(question.getId()));
        click(row(0).findViewById(R.id.post_user_container));
        Fragment profile = currentFragment();
        assertTrue(profile instanceof ProfileFragment);
        // Tapping the author block opens the profile with the post's user id and display name
        // passed as fragment arguments.
        assertEquals(question.getUserId(), profile.getArguments().getInt("id"));
        assertEquals("Ann", profile.getArguments().getString("name"));
    }

    // Helpers

    private View showcaseButton() {
        // The showcase is looked up on the activity, not the fragment view, because it is drawn
        // over the window.
        return controller.get().findViewById(R.id.showcase_button);
    }

    /**
     * Creates a question directly on the server with an empty message and the given tags, and
     * returns the created post for its id and user id.
     */
    private Post ask(String title, String... tags) {
        return request(DiscussionPostResult.class, "Discussion/CreatePost", ParamMap.create().add("title", title)
                .add("message", "").add("tags", tags)).getPost();
    }

    /** Searches, and waits for the stand-in's answer to be shown. */
    private void search(String query) {
        SearchView searchView = (SearchView) view().findViewById(R.id.search_view);
        // Passing true submits the query, which starts a load.
        searchView.setQuery(query, true);
        waitFor("the search for " + query, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The private isLoading flag of DiscussionFragmentBase is read by reflection, so
                // the current fragment must be a subclass of it. The wait ends when the load
                // finishes.
                java.lang.reflect.Field loading = com.zenradex.app.fragments.discussion.DiscussionFragmentBase.class.getDeclaredField("isLoading");
                loading.setAccessible(true);
                return !loading.getBoolean(currentFragment());
            }
        });
        // The extra idle lets the adapter render the rows that just arrived.
        idle(300);
    }

    /** Goes back at once, then lets the answer to the request just made come. */
    private void leave() {
        controller.get().navigateBack();
        // Committing the back transaction synchronously makes the navigation finish before the
        // pending response is processed during the idle.
        controller.get().getSupportFragmentManager().executePendingTransactions();
        idle(1000);
    }

    private void answer(String text) {
        type(view(), R.id.input_post, text);
        click(view().findViewById(R.id.write_page_post_btn));
        // Waits long enough for the reply to be posted and its row added to the thread.
        idle(1000);
    }

    private int answerId() {
        // Index 1 is the first answer, because index 0 of the thread adapter is the question.
        return ((DiscussionAdapter) list().getAdapter()).get(1).getId();
    }
}
