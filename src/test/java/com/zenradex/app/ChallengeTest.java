/*
 * Plays quiz duels end to end under Robolectric, with users taking turns on one activity by
 * logging out and back in, and with a second device imitated by raw HTTP posts to the local server
 * on port 8765. Each answer looks up the question shown on screen in the quiz bank file, picks a
 * right or wrong answer text, clicks check and waits for the verdict. Screens are recognised by a
 * depth-first search of visible TextViews for a substring, so the waits depend on visible text
 * rather than on fragment types. Frames are paused for every test, so the timer animation moves
 * only when the clock is idled.
 */
package com.zenradex.app;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenradex.core.web.AuthenticationResult;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Quiz duels through the screens, two users of the stand-in taking turns on one device. */
public class ChallengeTest extends ScreenTest {

    /** Frames only as the clock moves: a running animation (the question timer's bar) would otherwise run to its end at once. */
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void duelPlayedToItsEndFromBothSides() throws Exception {
        MainActivity activity = launchSignedIn("Alice", "alice@example.com", "secret1");
        // The flag true registers the second account, because only the first one exists after
        // launch; later switches pass false and log back in.
        switchUser("Bob", "bob@example.com", true);

        // Bob: the empty Play tab offers to challenge someone; the search lists Alice.
        playTab();
        assertEquals("Bob", text(R.id.profile_name));
        waitForText("Start a challenge");
        click(R.id.login_please_button);
        waitForText("Alice");
        clickText("Alice");
        waitForText("Reward");
        click(R.id.start_button);
        for (int round = 0; round < 5; round++)
            answer(round < 3);
        waitForText("WAITING FOR OPPONENT");
        assertEquals("3", text(R.id.player_score));

        // Alice is invited; she accepts and wins 4 to 3.
        switchUser("Alice", "alice@example.com", false);
        playTab();
        waitForText("Bob challenged you!");
        assertTrue(texts(root()).contains("Invited"));
        clickText("Bob challenged you!");
        waitForText("Accept");
        click(R.id.accept_button);
        for (int round = 0; round < 5; round++)
            answer(round != 2);
        waitForText("YOU WON");
        assertEquals("4", text(R.id.player_score));
        assertEquals("3", text(R.id.opponent_score));
        // Answers XP (2 a level of each question answered right) plus the 20 XP reward.
        int answersXp = Integer.parseInt(text(R.id.xp_for_current_answer).replaceAll("[^0-9]", ""));
        assertTrue(answersXp >= 8);
        assertEquals("+20 XP", text(R.id.xp_for_won_game));
        // The total label is the answers XP plus the reward: for example, 10 + 20 gives "+30 XP".
        assertEquals("+" + (answersXp + 20) + " XP", text(R.id.xp_for_total));
        // One result row for each of the five questions.
        assertEquals(5, ((android.widget.ListView) activity.findViewById(R.id.challenge_result_list)).getCount());
        // The result is shared as a picture of both players and the score.
        click(R.id.share_button);
        // Share starts a chooser, and the intent actually being shared is the one carried in its
        // EXTRA_INTENT.
        android.content.Intent chooser = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        android.content.Intent share = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        assertEquals("4", text(R.id.shared_game_player_score));
        assertEquals("Alice", text(R.id.share_winnet_name));

        // Rematch: a new duel with Bob whose live score starts from nothing; leaving mid-question asks first.
        click(R.id.rematch_button);
        waitForText("Reward");
        click(R.id.button_continue);
        // A wrong first answer must leave the live score at 0, so no score is carried over from
        // the finished duel.
        answer(false);
        assertEquals("0", text(R.id.player_score_play));
        answerWaiting();
        controller.get().onBackPressed();
        idle(300);
        // Back in the middle of a question asks for confirmation first, and the positive button
        // leaves the duel.
        clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        // The question left counts as answered: the duel goes on at round 3.
        playTab();
        clickText("Your turn");
        click(R.id.button_continue);
        waitForText("Round 3");
        controller.get().navigateHome();
        playTab();
        waitForText("Ongoing");

        // From his own device Bob challenges Alice again and plays his rounds: the Play tab counts the update.
        duelFromOtherDevice("bob@example.com", activity.getApp().getUserManager().getId());
        swipeDown();
        waitForText("Bob challenged you!");
        // Tab 1's label becomes the count of updated duels, which is 1 after the refresh.
        assertEquals("1", String.valueOf(tabs().getTabAt(1).getText()));

        // Bob sees the first duel lost, with the match reward taken.
        switchUser("Bob", "bob@example.com", false);
        playTab();
        final android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recyclerView);
        waitFor("the duels completed, at the end of the list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list is scrolled to its end on every poll, because the RecyclerView only
                // creates views for rows on screen, and findText only sees created, visible views.
                list.scrollToPosition(list.getAdapter().getItemCount() - 1);
                return findText(root(), "You lost") != null;
            }
        });
        clickText("You lost");
        waitForText("YOU LOST");
        // The loser's result shows the match reward taken away as -20 XP.
        assertEquals("-20 XP", text(R.id.xp_for_won_game));

        // Alice's profile counts the duel she won, and against Bob, from his side
        click(R.id.opponent_image);
        waitForText("Won 1");
        // Seen from the loser's side, the head-to-head record shows no wins and one loss against
        // this opponent.
        assertEquals("Won 0", text(R.id.h2h_won));
        assertEquals("Lost 1", text(R.id.h2h_lost));
    }

    @Test
    public void anAcceptedInvitationShowsTheOpponentsLiveScoreFromZero() throws Exception {
        MainActivity activity = launchSignedIn("Alice", "alice@example.com", "secret1");
        // The id is read now because getId reports whichever user is signed in, and the next line
        // switches users.
        int alice = activity.getApp().getUserManager().getId();
        switchUser("Bob", "bob@example.com", true);
        duelFromOtherDevice("bob@example.com", alice);
        switchUser("Alice", "alice@example.com", false);
        playTab();
        waitForText("Bob challenged you!");
        clickText("Bob challenged you!");
        waitForText("Accept");
        click(R.id.accept_button);
        // Only waits for the first question; nothing is answered, so the opponent's live score
        // must read 0.
        answerWaiting();
        assertEquals("0", text(R.id.opponent_score_play));
    }

    @Test
    public void aDuelFromTheSearchLeftMidQuestionGoesOnWithContinue() throws Exception {
        MainActivity activity = launchSignedIn("Alice", "alice@example.com", "secret1");
        bobOpensADuelWithAliceFromTheSearch();
        // The chosen language must also be saved in storage under the key "ApplicaitonLanguage".
        assertEquals(activity.getApp().getSettings().getLanguage(), activity.getApp().getStorage().getString("ApplicaitonLanguage", null));
        click(R.id.start_button);
        answer(true);
        answerWaiting();
        // Another app comes to the front: the open question counts as wrong, and back the duel goes on from round 3.
        controller.pause().stop();
        idle(1000);
        controller.restart().resume();
        click(R.id.button_continue);
        waitForText("Round 3");
        answerWaiting();
        assertEquals("1", text(R.id.player_score_play));
    }

    /** A row bound again (as a list scrolls) before its first user's avatar comes keeps the picture of the user it shows. */
    @Test
    public void aRowBoundAgainGetsNoLateAvatarOfItsFormerUser() throws Exception {
        final MainActivity activity = launchSignedIn("Alice", "alice@example.com", "secret1");
        int alice = activity.getApp().getUserManager().getId();
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // An 8x8 PNG is uploaded as the first user's avatar, so the avatar request below has a
        // real image to return.
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        otherDevice("alice@example.com", "UploadAvatar", "{\"image\":\"" + java.util.Base64.getEncoder().encodeToString(png.toByteArray()) + "\"}");
        ViewGroup parent = new android.widget.FrameLayout(activity);
        com.zenradex.app.adapters.challenge.FacebookFriendsSearchAdapter.ViewHolder facebookRow = new com.zenradex.app.adapters.challenge.FacebookFriendsSearchAdapter(activity).onCreateViewHolder(parent, 0);
        com.zenradex.app.adapters.challenge.SearchFriendsAdapter.ViewHolder searchRow = new com.zenradex.app.adapters.challenge.SearchFriendsAdapter(activity).onCreateViewHolder(parent, 0);
        com.zenradex.app.adapters.challenge.PlayAdapter.ViewHolder duelRow = (com.zenradex.app.adapters.challenge.PlayAdapter.ViewHolder)
                new com.zenradex.app.adapters.challenge.PlayAdapter(activity, activity.getSupportFragmentManager()).onCreateViewHolder(parent, 1);
        // Each row is bound to a user with an avatar, then bound again to the next id without one
        // before that avatar arrives; the drawables captured after rebinding must stay the same
        // once the load completes.
        facebookRow.bind(user(alice, true));
        facebookRow.bind(user(alice + 1, false));
        searchRow.bind(user(alice, true));
        searchRow.bind(user(alice + 1, false));
        duelRow.apply(duel(alice, true));
        duelRow.apply(duel(alice + 1, false));
        android.graphics.drawable.Drawable[] shown = {facebookRow.friendAvatar.getDrawable(), searchRow.friendAvatar.getDrawable(), duelRow.image.getDrawable()};
        final List<android.graphics.Bitmap> loaded = new ArrayList<>();
        // A separate request for the same avatar serves as the signal that it has loaded;
        // idle(500) then lets any late callbacks reach the rows.
        activity.getApp().getImageManager().getAvatar(alice, new com.zenradex.core.ImageManager.Listener() {
            @Override
            public void onResult(android.graphics.Bitmap result) {
                loaded.add(result);
            }
        });
        waitFor("Alice's avatar", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !loaded.isEmpty();
            }
        });
        idle(500);
        assertTrue(loaded.get(0) != null);
        // Identity comparison: any replacement drawable, even one that looks the same, fails the
        // check.
        assertTrue(shown[0] == facebookRow.friendAvatar.getDrawable());
        assertTrue(shown[1] == searchRow.friendAvatar.getDrawable());
        assertTrue(shown[2] == duelRow.image.getDrawable());
    }

    @Test
    public void timeoutAndTieBreakInADuelWithARandomOpponent() throws Exception {
        launchSignedIn("Alice", "alice@example.com", "secret1");
        switchUser("Bob", "bob@example.com", true);
        playTab();
        waitForText("Start a challenge");
        click(R.id.login_please_button);
        click(R.id.random_player);
        waitForText("Reward");
        assertEquals("Alice", text(R.id.opponent_name));
        click(R.id.start_button);
        // The first question is left to run out: it counts as wrong.
        answerWaiting();
        waitForText("Time is up");
        for (int round = 1; round < 5; round++)
            answer(round < 3);
        waitForText("WAITING FOR OPPONENT");

        // Alice draws level at 2 and gets a sixth question, the tie-break, which she answers right.
        switchUser("Alice", "alice@example.com", false);
        playTab();
        clickText("Bob challenged you!");
        waitForText("Accept");
        click(R.id.accept_button);
        for (int round = 0; round < 5; round++)
            answer(round >= 3);
        waitForText("Tie-break");
        answer(true);
        waitForText("YOU WON");
        assertEquals("3", text(R.id.player_score));
        assertEquals("2", text(R.id.opponent_score));
        assertEquals(6, ((android.widget.ListView) controller.get().findViewById(R.id.challenge_result_list)).getCount());
    }

    @Test
    public void declinedDuelThenFinishedDuelsCleared() throws Exception {
        launchSignedIn("Alice", "alice@example.com", "secret1");
        bobOpensADuelWithAliceFromTheSearch();
        click(R.id.start_button);
        for (int round = 0; round < 5; round++)
            answer(true);
        waitForText("WAITING FOR OPPONENT");

        switchUser("Alice", "alice@example.com", false);
        playTab();
        clickText("Bob challenged you!");
        waitForText("Decline");
        // Declining leaves the invitation and returns to the home screen.
        click(R.id.decline_button);
        waitForHome();

        // Bob finds the duel declined, can look at Alice's profile from it, and clears it away.
        switchUser("Bob", "bob@example.com", false);
        playTab();
        waitForText("Declined");
        clickText("Declined");
        waitForText("CHALLENGE DECLINED");
        click(R.id.opponent_image);
        assertTrue(currentFragment() instanceof com.zenradex.app.fragments.profile.ProfileFragment);
        controller.get().navigateHome();
        playTab();
        // CLEAR removes the finished duels, and the wait ends once no "Completed" text is visible.
        waitForText("CLEAR");
        clickText("CLEAR");
        waitFor("the finished duels cleared", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !texts(root()).contains("Completed");
            }
        });
    }

    @Test
    public void duelLimitAndTheWaysToFindAnOpponent() throws Exception {
        launchSignedIn("Alice", "alice@example.com", "secret1");
        // Linking the first user to Facebook is what lets the other user's Facebook tab list them
        // later.
        linkFacebook("alice-token");
        switchUser("Bob", "bob@example.com", true);
        playTab();
        waitForText("Start a challenge");
        click(R.id.login_please_button);
        // A name that nobody has; then Alice's.
        android.support.v7.widget.SearchView search = (android.support.v7.widget.SearchView) controller.get().findViewById(R.id.search_view);
        // Passing true submits the query, which runs the search rather than only filling in the
        // field.
        search.setQuery("Zed", true);
        waitForText("No players found");
        search.setQuery("ali", true);
        waitForText("Alice");
        // Without a Facebook link the Facebook tab offers to log in with Facebook.
        ((android.support.v4.view.ViewPager) controller.get().findViewById(R.id.pager_view_pager)).setCurrentItem(1);
        waitForText("Log in with Facebook");
        // So does the picker opened at its Facebook tab.
        com.zenradex.app.fragments.PagerFragment picker = new com.zenradex.app.fragments.PagerFragment();
        picker.addFragment(R.string.page_title_challenge_search, com.zenradex.app.fragments.challenge.FriendsSearchFragment.class);
        picker.addFragment(R.string.page_title_challenge_facebook, com.zenradex.app.fragments.challenge.FacebookFriendsSearchFragment.class);
        picker.setPage(1);
        navigate(picker);
        waitForText("Log in with Facebook");
        // Linked (where the button's Facebook sign-in ends), the tab lists the friends linked to Facebook.
        linkFacebook("bob-token");
        ((android.support.v4.view.ViewPager) controller.get().findViewById(R.id.pager_view_pager)).setCurrentItem(0);
        ((android.support.v4.view.ViewPager) controller.get().findViewById(R.id.pager_view_pager)).setCurrentItem(1);
        // Moving to page 0 and back to page 1 makes the Facebook tab load again after the link,
        // and it now lists the linked friend by email.
        waitForText("alice@example.com");
        ((android.support.v4.view.ViewPager) controller.get().findViewById(R.id.pager_view_pager)).setCurrentItem(0);

        // Five open duels are the most: a sixth is refused with the limit popup, which leads home.
        for (int duel = 0; duel < 5; duel++) {
            click(R.id.random_player);
            waitForText("Reward");
            controller.get().onBackPressed();
            idle(300);
            playTab();
            click(R.id.challeng_friend_button);
        }
        click(R.id.random_player);
        waitFor("the limit popup", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog() != null && texts(dialog().getDialog().getWindow().getDecorView()).contains("Too many challenges");
            }
        });
        clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        // Dismissing the limit popup leaves the app on PagerFragment.
        assertTrue(currentFragment() instanceof com.zenradex.app.fragments.PagerFragment);
    }

    // --- helpers ---

    /** Links the signed-in user's Facebook account, as the Facebook button's sign-in ends. */
    private void linkFacebook(String token) {
        // The listener fills the list once the server answers, and the wait below polls it; the
        // returned result is not inspected.
        final List<AuthenticationResult> linked = new ArrayList<>();
        controller.get().getApp().getUserManager().loginWithAccessToken("Facebook", token, null, new Response.Listener<AuthenticationResult>() {
            @Override
            public void onResponse(AuthenticationResult response) {
                linked.add(response);
            }
        });
        waitFor("the Facebook link", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !linked.isEmpty();
            }
        });
    }

    /**
     * Only the id and the avatar flag are set, which is all a row reads to decide whether to load
     * an avatar.
     */
    private static com.zenradex.core.models.User user(int id, boolean hasAvatar) {
        com.zenradex.core.models.User user = new com.zenradex.core.models.User();
        user.setId(id);
        user.setHasAvatar(hasAvatar);
        return user;
    }

    /** A duel waiting for the opponent of that id. */
    private static com.zenradex.core.models.challenge.Contest duel(int opponentId, boolean hasAvatar) {
        // Only the player's status and the opponent's id and avatar flag are given in the JSON;
        // every other field of the parsed Contest is left unset.
        return new com.google.gson.Gson().fromJson("{\"player\":{\"status\":5},\"opponent\":{\"id\":" + opponentId
                + ",\"hasAvatar\":" + hasAvatar + "}}", com.zenradex.core.models.challenge.Contest.class);
    }

    /** Bob signs in on this device, finds Alice through the Play tab's search and is shown their new duel. */
    private void bobOpensADuelWithAliceFromTheSearch() {
        switchUser("Bob", "bob@example.com", true);
        playTab();
        waitForText("Start a challenge");
        click(R.id.login_please_button);
        waitForText("Alice");
        clickText("Alice");
        waitForText("Reward");
    }

    /**
     * Goes home first so that no duel screen is open during the logout; each account uses the
     * fixed password secret1, and the wait ends when the new email is reported.
     */
    private void switchUser(String name, final String email, boolean register) {
        final MainActivity activity = controller.get();
        activity.navigateHome();
        idle(300);
        activity.getApp().getUserManager().logout();
        idle(300);
        if (register)
            activity.getApp().getUserManager().register(name, email, "secret1", null);
        else
            activity.getApp().getUserManager().login(email, "secret1", null);
        waitFor("signing in as " + email, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return email.equals(activity.getApp().getUserManager().getEmail());
            }
        });
    }

    /** What a pull on the list does at its end (Robolectric draws no frames to run the pull's animation). */
    private void swipeDown() throws Exception {
        // Reads SwipeRefreshLayout's private mListener through reflection and calls onRefresh
        // directly; the lookup throws if the field is absent.
        java.lang.reflect.Field listener = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(controller.get().findViewById(R.id.refresh_layout))).onRefresh();
        idle(500);
    }

    private TabLayout tabs() {
        return (TabLayout) controller.get().findViewById(R.id.tab_layout);
    }

    private void playTab() {
        selectTab(1);
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private View root() {
        return controller.get().getWindow().getDecorView();
    }

    private void waitForText(final String text) {
        waitFor(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(root(), text) != null;
            }
        });
    }

    /**
     * Depth-first in child order, returning the first TextView whose text contains the substring;
     * a view that is not VISIBLE is skipped together with its whole subtree.
     */
    private static TextView findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Clicks the view showing text, or its nearest clickable parent. */
    private void clickText(String text) {
        View view = findText(root(), text);
        // The text must be on screen; otherwise view is null here, and the walk up the parents
        // ends at the first clickable view.
        while (!view.isClickable())
            view = (View) view.getParent();
        click(view);
    }

    private JsonObject quiz(String question) throws Exception {
        // Reads the whole bank on every call and matches the question text exactly, so text that
        // differs throws an AssertionError.
        String bank = new String(Files.readAllBytes(new File("stubs/server/data/quiz-bank.json").toPath()), "UTF-8");
        for (JsonElement quiz : JsonParser.parseString(bank).getAsJsonArray())
            if (quiz.getAsJsonObject().get("question").getAsString().equals(question))
                return quiz.getAsJsonObject();
        throw new AssertionError("not in the bank: " + question);
    }

    /** A duel that the user of email starts against opponentId from another device, and plays his five rounds of. */
    private static void duelFromOtherDevice(String email, int opponentId) throws Exception {
        // The created contest lists its challenges, and the first five are each reported
        // completed, as the other device's player finishing his rounds.
        JsonObject duel = otherDevice(email, "Challenge/CreateContest", "{\"opponentId\":" + opponentId + "}");
        for (JsonElement quiz : duel.getAsJsonObject("contest").getAsJsonArray("challenges").asList().subList(0, 5))
            otherDevice(email, "Challenge/PushContestResult", "{\"contestId\":" + duel.getAsJsonObject("contest").get("id")
                    + ",\"challengeId\":" + quiz.getAsJsonObject().get("id") + ",\"isCompleted\":true}");
    }

    /** An action of the stand-in as the user of another device sends it. */
    private static JsonObject otherDevice(String email, String action, String params) throws Exception {
        // Each call opens a fresh session with client id and secret "test", logs in with it, and
        // then sends the action carrying that session header.
        String session = post("Authenticate", null, "{\"clientID\":\"test\",\"clientSecret\":\"test\"}").get("sessionID").getAsString();
        post("Login", session, "{\"email\":\"" + email + "\",\"password\":\"secret1\"}");
        return post(action, session, params);
    }

    private static JsonObject post(String action, String session, String body) throws Exception {
        // setDoOutput makes HttpURLConnection send a POST; an error status makes getInputStream
        // throw instead of returning a body.
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:8765/" + action).openConnection();
        http.setDoOutput(true);
        if (session != null)
            http.setRequestProperty("Session", session);
        http.getOutputStream().write(body.getBytes("UTF-8"));
        return JsonParser.parseReader(new java.io.InputStreamReader(http.getInputStream(), "UTF-8")).getAsJsonObject();
    }

    /** Waits for the next question, answers it right or wrong and waits for the verdict. */
    private void answerWaiting() {
        // Only waits until the quiz selector and an enabled check button are shown; nothing is
        // selected here.
        final View check = controller.get().findViewById(R.id.challenge_check);
        final View selector = controller.get().findViewById(R.id.quiz_selector);
        waitFor("a question", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return selector.isShown() && check.isShown() && check.isEnabled();
            }
        });
    }

    private void answer(boolean right) throws Exception {
        answerWaiting();
        View selector = controller.get().findViewById(R.id.quiz_selector);
        String question = ((TextView) selector.findViewById(R.id.quiz_question)).getText().toString();
        JsonObject quiz = quiz(question);
        String correct = null;
        String wrong = null;
        for (JsonElement answer : quiz.getAsJsonArray("answers")) {
            // The first correct answer and the last wrong answer in the bank are kept.
            if (answer.getAsJsonObject().get("isCorrect").getAsBoolean())
                correct = correct == null ? answer.getAsJsonObject().get("text").getAsString() : correct;
            else
                wrong = answer.getAsJsonObject().get("text").getAsString();
        }
        // For quiz type 2 the answer is typed, using "no idea" for a wrong one; for any other type
        // the radio button with the matching text is clicked.
        if (quiz.get("type").getAsInt() == 2) {
            ((EditText) selector.findViewById(R.id.quiz_input)).setText(right ? correct : "no idea");
        } else {
            RadioGroup choices = (RadioGroup) selector.findViewById(R.id.quiz_choices);
            for (int i = 0; i < choices.getChildCount(); i++)
                if (((RadioButton) choices.getChildAt(i)).getText().toString().equals(right ? correct : wrong))
                    click(choices.getChildAt(i));
        }
        click(R.id.challenge_check);
        // Waits for the verdict text that matches the chosen answer, so a mismatch times out.
        waitForText(right ? "Correct" : "Wrong");
    }
}
