/*
 * Drives a two-player quiz contest screen. It fetches or creates a contest through the web
 * service, lays out the screen by the player's contest status, and plays timed question rounds,
 * pushing every answer. It ends on a result view with an XP breakdown and a level-progress
 * animation. A static factory sets the entry flags, and onCreateView sends CreateContest for
 * search and random entries or GetContest otherwise. Each successful response stores
 * challengeResponse, contest, challenge and currentChallengeNumber before viewGenerator builds the
 * layout. Starting or accepting moves the avatars into the header and loads the question at
 * currentChallengeNumber; the quiz listener pushes each result and either advances or pushes the
 * final answer, whose success reloads the contest into the result layout.
 */
package com.zenradex.app.fragments.challenge;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.zenradex.app.App;
import com.zenradex.app.AppActivity;
import com.zenradex.app.ExperienceManager;
import com.zenradex.app.R;
import com.zenradex.app.adapters.challenge.ChallengeResultAdapter;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.dialogs.ShareDialog;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.fragments.profile.ProfileFragment;
import com.zenradex.app.views.LevelProgressBar;
import com.zenradex.app.views.LoadingView;
import com.zenradex.app.views.quizzes.QuizSelector;
import com.zenradex.app.views.quizzes.QuizView;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.Level;
import com.zenradex.core.models.User;
import com.zenradex.core.models.challenge.Challenge;
import com.zenradex.core.models.challenge.ChallengeResult;
import com.zenradex.core.models.challenge.Contest;
import com.zenradex.core.web.GetPracticeResult;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ServiceError;
import com.zenradex.core.web.WebService;

import java.util.ArrayList;

/**
 * Implements View.OnClickListener so that the single onClick switch handles every button and both
 * large avatars that init wires to this fragment.
 */
public class ResultFragment extends AppFragment implements View.OnClickListener {
    /**
     * Storage key under which onCreateView writes the language currently chosen in the app
     * settings.
     */
    private static final String APPLICATION_LANGUAGE = "ApplicaitonLanguage";
    private View rootView;
    /**
     * Last successful GetContest or CreateContest response. Round, push and result methods
     * dereference it without a null check, so it must be set before any of them runs; only onPause
     * goes through the null-checking markContestAsSeen overload.
     */
    private GetPracticeResult challengeResponse;
    private LinearLayout scoreLayout;
    private TextView playerName;
    private TextView opponentName;
    private TextView challengeResult;
    private ImageView playerImage;
    private ImageView opponentImage;
    private TextView playerScore;
    private TextView opponentScore;
    private TextView rewardXp;
    private User user;
    private TextView roundText;
    private RelativeLayout answerResultView;
    private TextView answerResultCorrectText;
    private RelativeLayout roundResultView;
    /**
     * Zero-based index into challenge of the question being played. Each contest load sets it to
     * the number of results the player already has, so a contest resumes where it stopped: with
     * two results stored, the next question is challenge[2]. It is advanced only in
     * pushChallengeProgress, after the server has accepted the answer for the current index.
     */
    private int currentChallengeNumber = 0;
    private QuizSelector quizSelector;
    /**
     * Challenges of the loaded contest, refreshed together with challengeResponse on every
     * successful load.
     */
    private Challenge[] challenge;
    private String showingTextAfterAnswer;
    private TextView rewardXpForCurrentAnswer;
    private Button acceptButton;
    private LinearLayout invitedButtonsLayout;
    private TextView playerScorePlay;
    private TextView opponentScorePlay;
    private Button checkButton;
    private RelativeLayout addedView;
    private LinearLayout playChallengeView;
    private LinearLayout shareLayout;
    private TextView versusText;
    private TextView mPlayerName;
    private TextView mPlayerLevel;
    private ImageView mPlayerImage;
    private ImageView mOpponentImage;
    private TextView mOpponentName;
    private TextView mOpponentLevel;
    private LinearLayout shareButtonLayout;
    private TextView totalXpText;
    private Button continueButton;
    private Button startButton;
    /**
     * Number of correct answers shown in the live score during play. Start and continue reset it
     * to 0, a correct answer adds one, and userScoreCalculate recomputes it from stored results.
     */
    private int playerLiveScore = 0;
    /**
     * Outcome of the last answered question, sent as isCompleted by every push request; any path
     * that leaves a question early sets it to false before pushing.
     */
    private boolean quizAnswer;
    private RelativeLayout globalLayout;
    private View buttonsLine;
    private ObjectAnimator timerAnimation;
    private Contest contest;
    private TextView playerLevel;
    private TextView opponentLevel;
    private LoadingView mLoadingView;
    private LevelProgressBar mCircleView;
    private RelativeLayout pageInfo;
    private RelativeLayout challengeResultView;
    private ProgressBar challengeTimer;
    private boolean fromNotification;
    /**
     * Starts true but onCreateView clears it, so the onResume that follows creation doesn't fetch
     * again. onStop sets it when the screen is left during a question, making the next onResume
     * reload the contest; viewGenerator also uses it to offer the continue button for status 4.
     */
    private boolean needToReload = true;
    private RelativeLayout noInternetLayout;
    private TextView lowInternetMessage;
    /**
     * Set when an avatar opens a profile. While it is true, onCreateView rebuilds the screen from
     * the stored fields instead of requesting the contest again, and takeDistances keeps the
     * avatar positions it measured earlier.
     */
    private boolean backFromProfile = false;
    private int statusColor;
    private String statusText;
    /**
     * Passed as the Context of ChallengeResultAdapter in initChallengeResultList.
     */
    public static Context context;
    private int challengeWonXP;
    boolean fromSearch;
    /**
     * Becomes true just before the final answer is pushed. Afterwards the GetContest response runs
     * challengeEnd and viewGenerator(true), which keeps the avatars on screen while the result
     * layout appears; the no-internet retry also uses it to re-send the final push.
     */
    private boolean fromChallenge = false;
    private TextView sharePlayerName;
    private TextView shareOpponentName;
    private TextView sharePlayerLevel;
    private TextView shareOpponentLevel;
    private TextView sharedGameWinner;
    private TextView sharedGamePlayerScore;
    private TextView sharedGameOpponentScore;
    private ImageView sharePlayerImage;
    private ImageView shareOpponentImage;
    private RelativeLayout buttonsContainer;
    private TextView matchResult;
    private TextView answersBonus;
    /**
     * True while the question CountDownTimer is ticking; onStop only tears down the play views and
     * pushes progress when this is set.
     */
    boolean isTimerRunning = false;
    private CountDownTimer countDownTimer;
    /**
     * Contest id sent by pushForTakingQuiz; see that method for the order in which its source is
     * chosen.
     */
    int pushingId;
    private TextView rewardXpText;
    /**
     * Level index and level-bar min, max and current values, computed by computeXP and applied to
     * mCircleView only once showCircleView's fade has finished.
     */
    private int currentLevelIndex;
    private float progressMinValue;
    private float progressMaxValue;
    private float progressCurrentValue;
    /**
     * Contest id that newTakingQuizPush requests, set by somethingWentWrongDialog right before it
     * calls that method.
     */
    private int challengeIdForGetContest;
    /**
     * Chooses what the no-internet retry does: true after a push for a question failed for lack of
     * connection, so the retry re-sends that same answer; false after a failed contest load.
     */
    private boolean inGame;
    private boolean fromRandom;
    /**
     * Opponent results aligned to challenge indices by sortResults, with null slots for questions
     * the opponent hasn't answered; read by opponentScoreCalculate for the live opponent score.
     */
    private ChallengeResult[] opponentSortedResult;
    /**
     * Set only for status 6; when the view is created again while it is true, onCreateView leaves
     * for home.
     */
    private boolean isDeclined = false;
    /**
     * Screen positions of the large and header avatars, relative to globalLayout, used by the
     * avatar move animations; the opponent start and end values are recorded by takeDistances.
     */
    int challengeStartOpponentAvatarX;
    int challengeStartOpponentAvatarY;
    private int opponentEndX;
    private int opponentEndY;
    private int opponentStartX;
    private int opponentStartY;
    int smallPlayerImageX;
    int smallPlayerImageY;
    /**
     * Result of the coin flip in viewGenerator that decides whether the low-experience dialog
     * appears after a lost game.
     */
    boolean showLowExperienceDialog;
    private int userIdFromProfile;
    protected AppActivity mainActivity;
    /**
     * Contest id passed by forNotifications; pushForTakingQuiz sends it in preference to every
     * other source when fromNotification is set.
     */
    private int incomingContestId;

    /**
     * Entry for an existing contest, for example from a list; the status text and colour passed
     * here are replaced as soon as the contest is loaded.
     */
    public static ResultFragment forContest(Contest contest, String statusText, int statusColor) {
        ResultFragment fragment = new ResultFragment();
        fragment.contest = contest;
        fragment.statusText = statusText;
        fragment.statusColor = statusColor;
        return fragment;
    }

    /**
     * Entry from a notification. The contest is marked as seen at once, and onCreateView later
     * fetches it by this id through pushForTakingQuiz.
     */
    public static ResultFragment forNotifications(int id, boolean fromNotification) {
        ResultFragment fragment = new ResultFragment();
        fragment.fromNotification = fromNotification;
        fragment.incomingContestId = id;
        fragment.markContestAsSeen(id);
        return fragment;
    }

    /**
     * Entry from a user search: onCreateView creates a new contest against this user's id through
     * startNewGame.
     */
    public static ResultFragment forUser(User user,boolean fromSearch) {
        ResultFragment fragment = new ResultFragment();
        fragment.fromSearch = fromSearch;
        fragment.user = user;
        return fragment;
    }

    /**
     * Entry for a random opponent: startNewGame sends opponent id 0 to CreateContest.
     */
    public static ResultFragment forRandom() {
        ResultFragment fragment = new ResultFragment();
        fragment.fromRandom = true;
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fragment built with the plain constructor, as the retry listener in onCreateView does,
        // arrives here with every entry flag false and no contest, so it goes home instead of
        // showing an empty screen.
        if (contest == null && !fromNotification && !fromRandom && !fromSearch && !fromChallenge) {
            navigateHome();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_challenge_result, container, false);
        getApp().getStorage().setString(APPLICATION_LANGUAGE, getApp().getSettings().getLanguage());
        // Cleared here so that the onResume that follows creation doesn't start a second
        // GetContest; onStop sets it again if the screen is left during a question.
        needToReload = false;
        challengeWonXP = 0;
        mainActivity = (AppActivity) getActivity();
        setName(R.string.page_title_challenges);

        // Pan mode shifts the window instead of resizing it when the soft keyboard opens for an
        // input-type quiz.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Binds every view field; nothing below may touch a view before this call.
        init();
        // When the view is created again after a decline, for example on returning from a profile,
        // the screen leaves for home.
        if (isDeclined) {
            navigateHome();
        }
        // A normal entry starts with the play area transparent and every result view hidden, then
        // loads data; a return from a profile reuses the data already held.
        if (!backFromProfile) {
            noInternetLayout.setVisibility(View.GONE);
            playChallengeView.setAlpha(0);
            hideAllView();

            mLoadingView.setErrorRes(R.string.internet_connection_failed);

            // Search and random entries create a contest. Once a game has finished
            // (fromChallenge), the screen is rebuilt from the stored fields. Any other entry
            // fetches the existing contest, with a retry that opens a new, flag-less fragment.
            if (fromSearch) {
                startNewGame();
            } else {
                if (fromRandom) {
                    startNewGame();
                } else {
                    if (fromChallenge) {
                        viewGenerator(false);
                        setValues();
                    } else {
                        mLoadingView.setLoadingRes(R.string.loading);
                        mLoadingView.setOnRetryListener(new Runnable() {
                            @Override
                            public void run() {
                                navigate(new ResultFragment());
                            }
                        });
                        pushForTakingQuiz();
                    }
                }
            }
        }else{
            // Returning from a profile: no request is made, and the layout is rebuilt from
            // challengeResponse and contest, which must still hold the loaded contest.
            playChallengeView.setVisibility(View.GONE);
            viewGenerator(false);
            setValues();
        }

        // The quiz view reports results through this listener: status 1 is a correct answer, 0 a
        // wrong one, and -1 a timeout sent by the question timer's onFinish. Empty answers are
        // allowed, so pressing check with no input gives a wrong result rather than blocking.
        quizSelector = rootView.findViewById(R.id.quiz_selector);
        quizSelector.setAllowEmptyAnswer(true);
        quizSelector.setListener(new QuizView.Listener() {
            @Override
            public void onResult(int status) {
                // Every outcome first hides the check button and stops both the progress animation
                // and the countdown, then refills the bar to 500 so that the next question starts
                // from full.
                slideToBottom(checkButton);
                timerAnimation.cancel();
                cancelTimer();
                challengeTimer.setProgress(500);
                App.getInstance().hideSoftKeyboard();
                boolean isCorrect = status == 1;

                getApp().getSoundService().play(isCorrect ? 1 : 2);

                if (isCorrect) {
                    quizAnswer = true;
                    playerLiveScore++;
                    showingTextAfterAnswer = getString(R.string.challenge_answer_correct_text);
                    answerResultCorrectText.setTextColor(ContextCompat.getColor(getContext(), R.color.app_accent_color));
                } else if (status == 0 ) {
                    quizAnswer = false;
                    showingTextAfterAnswer = getString(R.string.challenge_answer_wrong_text);
                    answerResultCorrectText.setTextColor(ContextCompat.getColor(getContext(), R.color.login_google_color));
                }else if (status == -1 && isAlive()) {

                    checkButton.setEnabled(false);
                    quizAnswer = false;
                    showingTextAfterAnswer = getString(R.string.challenge_time_out_text);
                    answerResultCorrectText.setTextColor(ContextCompat.getColor(getContext(), R.color.login_google_color));
                }

                // The quiz is swapped for the answer-result view; the avatars stay disabled so a
                // profile can't be opened between rounds.
                answerResultCorrectText.setText(showingTextAfterAnswer);
                quizSelector.clearAnimation();
                quizSelector.setVisibility(View.GONE);
                showRoundWithAnimation(answerResultView);
                answerResultView.setVisibility(View.VISIBLE);
                playerImage.setEnabled(false);
                opponentImage.setEnabled(false);
                playerScorePlay.setText(String.valueOf(playerLiveScore));
                answerResultCorrectText.setVisibility(View.VISIBLE);
                // Decides whether this answer closes the game. With six challenges (length 6) the
                // test is currentChallengeNumber + 1 >= 5, so it holds once index 4 or later has
                // been answered; earlier answers take the mid-game branch below.
                if (currentChallengeNumber + 1 >= challenge.length - 1) {
                    // When the contest's user id equals the player's id, the game finishes after
                    // 800 ms whatever the score. The delay lets the answer-result view show first,
                    // and fromChallenge is set inside it so the reload after the final push runs
                    // challengeEnd.
                    if (challengeResponse.getContest().getUserId() == challengeResponse.getContest().getPlayer().getId()) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fromChallenge = true;
                                pushChallengeProgressWhenFinished();
                            }
                        }, 800);

                    } else if (playerLiveScore == challengeResponse.getContest().getOpponent().getScore() && currentChallengeNumber + 1 != 6) {
                        roundText.setText(getString(R.string.challenge_tie_break_text));
                        pushChallengeProgress();
                    } else {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fromChallenge = true;
                                pushChallengeProgressWhenFinished();
                            }
                        }, 800);
                    }
                } else {
                    // Mid-game: the answer is pushed, and the round label shows the next round
                    // number. The answered index plus one is its own round number, so plus two
                    // names the next one: answering index 1 (round 2) labels round 3.
                    try {
                        pushChallengeProgress();
                        convertIntToStringWithText(getString(R.string.challenge_round_text), roundText, currentChallengeNumber + 2);
                    } catch (Exception e) {

                    }
                }
            }
        });
        // Input quizzes ask for the soft keyboard on a given view and release it when done; both
        // go through the app object.
        quizSelector.setInputListener(new QuizView.InputListener() {
            @Override
            public void onRequestInput(View receiver) {
                getApp().showSoftKeyboard(receiver);
            }

            @Override
            public void onReleaseInput() {
                getApp().hideSoftKeyboard();
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Orientation stays locked while this view exists; onDestroyView releases the lock.
        getApp().getActivity().setOrientationLocked(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getApp().getActivity().setOrientationLocked(false);
    }

    /**
     * Finds every view in rootView, so it needs the inflated layout. Every button and both large
     * avatars send their clicks to this fragment's onClick; the buttons kept only as locals are
     * handled there by id.
     */
    public void init() {
        sharePlayerLevel = rootView.findViewById(R.id.share_image_player_level);
        sharePlayerName = rootView.findViewById(R.id.share_image_player_name);
        sharePlayerImage = rootView.findViewById(R.id.share_player_image);
        shareOpponentImage = rootView.findViewById(R.id.share_opponent_image);
        shareOpponentName = rootView.findViewById(R.id.share_image_opponent_name);
        shareOpponentLevel = rootView.findViewById(R.id.share_image_opponent_level);
        sharedGameWinner = rootView.findViewById(R.id.share_winnet_name);
        sharedGamePlayerScore = rootView.findViewById(R.id.shared_game_player_score);
        sharedGameOpponentScore = rootView.findViewById(R.id.shared_game_opponent_score);
        shareLayout = rootView.findViewById(R.id.share_layout);
        noInternetLayout = rootView.findViewById(R.id.no_internet_layout);
        Button noInternetButton = rootView.findViewById(R.id.no_inet_button);
        buttonsLine = rootView.findViewById(R.id.buttons_line);
        mPlayerName = rootView.findViewById(R.id.player_header_name);
        mPlayerLevel = rootView.findViewById(R.id.player_header_level);
        mPlayerImage = rootView.findViewById(R.id.player_header_image);
        mOpponentImage = rootView.findViewById(R.id.opponent_header_image);
        mOpponentName = rootView.findViewById(R.id.opponent_header_name);
        mOpponentLevel = rootView.findViewById(R.id.opponent_header_level);
        answersBonus = rootView.findViewById(R.id.answers_bonus);
        matchResult = rootView.findViewById(R.id.match_result);
        totalXpText = rootView.findViewById(R.id.total_text);
        challengeResultView = rootView.findViewById(R.id.challenge_result_view);
        challengeTimer = rootView.findViewById(R.id.discard_time);
        playerScorePlay = rootView.findViewById(R.id.player_score_play);
        opponentScorePlay = rootView.findViewById(R.id.opponent_score_play);
        playChallengeView = rootView.findViewById(R.id.play_challenge_view);
        answerResultCorrectText = rootView.findViewById(R.id.answer_result_text_correct);
        lowInternetMessage = rootView.findViewById(R.id.to_low_internet_text);
        roundText = rootView.findViewById(R.id.round_number);
        roundResultView = rootView.findViewById(R.id.round_result_view);
        rewardXpForCurrentAnswer = rootView.findViewById(R.id.xp_for_current_answer);
        Button declinedButton = rootView.findViewById(R.id.decline_button);
        acceptButton = rootView.findViewById(R.id.accept_button);
        answerResultView = rootView.findViewById(R.id.answer_result_view);
        startButton = rootView.findViewById(R.id.start_button);
        invitedButtonsLayout = rootView.findViewById(R.id.invited_buttons_layout);
        Button rematchButton = rootView.findViewById(R.id.rematch_button);
        buttonsContainer = rootView.findViewById(R.id.buttons_container);
        rewardXpText = rootView.findViewById(R.id.reward_xp_text);
        Button shareButton = rootView.findViewById(R.id.share_button);
        versusText = rootView.findViewById(R.id.versus_text);
        mLoadingView = rootView.findViewById(R.id.loading_view);
        playerName = rootView.findViewById(R.id.player_name);
        opponentName = rootView.findViewById(R.id.opponent_name);
        challengeResult = rootView.findViewById(R.id.challenge_result);
        playerImage = rootView.findViewById(R.id.player_image);
        opponentImage = rootView.findViewById(R.id.opponent_image);
        playerScore = rootView.findViewById(R.id.player_score);
        opponentScore = rootView.findViewById(R.id.opponent_score);
        rewardXp = rootView.findViewById(R.id.reward_xp);
        addedView = rootView.findViewById(R.id.added_view);
        scoreLayout = rootView.findViewById(R.id.score_layout);
        continueButton = rootView.findViewById(R.id.button_continue);
        checkButton = rootView.findViewById(R.id.challenge_check);
        globalLayout = rootView.findViewById(R.id.global_layout);
        pageInfo = rootView.findViewById(R.id.result_page_infi);
        playerLevel = rootView.findViewById(R.id.player_level);
        opponentLevel = rootView.findViewById(R.id.opponent_level);
        shareButtonLayout = rootView.findViewById(R.id.share_button_layout);
        mCircleView = rootView.findViewById(R.id.circleView);

        shareButton.setOnClickListener(this);
        checkButton.setOnClickListener(this);
        continueButton.setOnClickListener(this);
        rematchButton.setOnClickListener(this);
        declinedButton.setOnClickListener(this);
        acceptButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        noInternetButton.setOnClickListener(this);
        playerImage.setOnClickListener(this);
        opponentImage.setOnClickListener(this);
    }

    /**
     * Prepares the level bar for a change of winXp points. The level comes from the player's XP or
     * the player's stored level, whichever is higher. The bar's lower bound is the previous
     * level's max XP, lowered to the new XP on a loss so that the drop stays inside the bar.
     * Example: XP 1200, previous level max 1000, current level max 2000 and winXp -300 give new XP
     * 900, so min 900, current 1200 and max 2000. Needs contest set and a level below the current
     * one.
     */
    private void computeXP(float winXp) {
        float currentXp = contest.getPlayer().getXp();
        Level level = getApp().getProgressManager().getLevelForXp((int) currentXp);
        int levelIndex = level.getNumber();
        currentLevelIndex = Math.max(levelIndex, contest.getPlayer().getLevel());
        float newXp = currentXp + winXp;
        // A loss larger than the current XP can't take the player below zero, so the new XP is
        // clamped.
        if (newXp < 0)
            newXp = 0;
        int levelMin = getApp().getProgressManager().getLevel(currentLevelIndex - 1).getMaxXp();
        int levelMax = getApp().getProgressManager().getLevel(currentLevelIndex).getMaxXp();
        if (newXp > currentXp) {
            progressMinValue = currentXp < levelMin ? currentXp : levelMin;
        } else {
            progressMinValue = newXp < levelMin ? newXp : levelMin;
        }
        progressCurrentValue = currentXp;
        progressMaxValue = levelMax;
        // Shows the starting value right away; the animated change by winXp is started later in
        // showCircleView with the min, max and current values set here.
        mCircleView.setValue(getApp().getProgressManager().getLevelArray(), currentLevelIndex, (int) progressCurrentValue);
    }

    /**
     * Builds the layout for the player's status, using the texts from challengeStatusTextPicker: 1
     * won, 2 lost, 3 invited, 4 your turn, 5 waiting, 6 declined, 7 expired. A status that matches
     * no case changes nothing besides the re-enabled avatars. The isAdded check matters because
     * this runs from network callbacks that can arrive after the fragment is detached. The
     * parameter hides the field of the same name.
     */
    public void viewGenerator(boolean fromChallenge) {

        playerImage.setEnabled(true);
        opponentImage.setEnabled(true);
        if (isAdded()) {
            int status = challengeResponse.getContest().getPlayer().getStatus();
            statusText = challengeStatusTextPicker(status);
            statusColor = challengeStatusColorPicker(status);
            switch (status) {

                // Invited: a "vs" line without scores, the reward XP, and the accept and decline
                // buttons.
                case 3:
                    hideAllView();
                    showAvatarsWithAnimation();
                    showPlayersNamesWithAnimation();
                    showPlayersLevelsWithAnimation();
                    showScoresWithAnimation(false);
                    showButtonsWithAnimations(invitedButtonsLayout);
                    showRewardXpWithAnimations();
                    isDeclined = false;
                    break;
                case 2:
                case 1:
                    // Right after playing (fromChallenge and not back from a profile), the avatars
                    // are kept, because challengeEnd is animating them back into place; otherwise
                    // everything is hidden and the avatars slide in again.
                    if (fromChallenge && !backFromProfile) {
                        hideAllViewWithoutAvatars();
                    } else {
                        hideAllView();
                    }
                    showingFinishChallengeResult(fromChallenge);

                    backFromProfile = false;
                    isDeclined = false;
                    // After a lost game the player has just played with a score of 2 or less,
                    // Math.random() < 0.5 gives an even chance to show the low-experience dialog
                    // 500 ms later, once the result layout has started to appear.
                    if (fromChallenge && status == 2 && challengeResponse.getContest().getPlayer().getScore() <= 2) {
                        showLowExperienceDialog = (Math.random() < 0.5) ? true : false;
                        if (showLowExperienceDialog) {
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    lowExperienceDialog();
                                }
                            }, 500);
                        }
                    }
                    break;
                // Your turn: reward XP and one button. An existing contest, or a reload after
                // leaving mid-question, gets the continue button; a contest just created from
                // search or random gets the start button. Both lead to the same round sequence in
                // onClick.
                case 4:
                    hideAllView();
                    showPlayersLevelsWithAnimation();
                    showPlayersNamesWithAnimation();
                    showAvatarsWithAnimation();
                    showRewardXpWithAnimations();
                    if ((!fromSearch && !fromRandom) || needToReload) {
                        showButtonsWithAnimations(continueButton);
                    } else {
                        showButtonsWithAnimations(startButton);
                    }
                    isDeclined = false;
                    break;
                // Waiting for the opponent: scores with numbers and the per-question result list,
                // no buttons. The avatars are only slid in again when they weren't kept from the
                // game just played.
                case 5:
                    if (fromChallenge && !backFromProfile) {
                        hideAllViewWithoutAvatars();
                    } else {
                        hideAllView();
                        playerImage.setVisibility(View.INVISIBLE);
                        opponentImage.setVisibility(View.INVISIBLE);
                        showAvatarsWithAnimation();
                    }
                    showScoresWithAnimation(true);
                    showPlayersLevelsWithAnimation();
                    showPlayersNamesWithAnimation();
                    showResultList();
                    buttonsContainer.setVisibility(View.GONE);
                    showResultWithAnimation("WAITING FOR OPPONENT", statusColor);
                    backFromProfile = false;
                    isDeclined = false;
                    break;
                // Declined: isDeclined makes a later view creation leave for home; scores are
                // shown without numbers and no buttons are offered.
                case 6:
                    isDeclined = true;
                    hideAllView();
                    showResultWithAnimation("CHALLENGE DECLINED", statusColor);
                    showAvatarsWithAnimation();
                    showPlayersLevelsWithAnimation();
                    showPlayersNamesWithAnimation();
                    showScoresWithAnimation(false);
                    buttonsContainer.setVisibility(View.GONE);

                    break;
                // Expired: final scores and the result list under the status banner, with no
                // buttons.
                case 7:
                    hideAllView();
                    showAvatarsWithAnimation();
                    showPlayersNamesWithAnimation();
                    showPlayersLevelsWithAnimation();
                    showScoresWithAnimation(true);
                    showResultWithAnimation(statusText, statusColor);
                    showResultList();
                    buttonsContainer.setVisibility(View.GONE);
                    isDeclined = false;
                    break;
            }


        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opening a profile sets backFromProfile, so coming back rebuilds this screen from the
            // held contest instead of fetching it again.
            case R.id.player_image:
                backFromProfile = true;
                navigate(ProfileFragment.forUser(challengeResponse.getContest().getPlayer()));
                break;
            case R.id.opponent_image:
                backFromProfile = true;
                navigate(ProfileFragment.forUser(challengeResponse.getContest().getOpponent()));
                break;
            // Continue resumes an existing contest. The button is disabled so a second tap can't
            // start the sequence twice, and the avatars fly into the header while the play area
            // fades in once the player avatar arrives.
            case R.id.button_continue:
                isDeclined = false;
                playerLiveScore = 0;
                continueButton.setEnabled(false);
                playChallengeView.setVisibility(View.GONE);
                playChallengeView.setAlpha(1);
                hideAllViewWithoutAvatars();
                movePlayerAvatarTopWhenChallengeStart(playerImage);
                moveOpponentAvatarTopWhenChallengeStart(opponentImage);
                // Live scores are seeded from stored results: the player counts indices below
                // currentChallengeNumber, and the opponent counts indices 0 to
                // currentChallengeNumber - 1, but only when that index is between 1 and 4.
                // Example: resuming at index 2, both scores count results 0 and 1.
                opponentSortedResult = sortResults(challengeResponse.getContest().getChallenges(), challengeResponse.getContest().getOpponent().getResults());
                playerScorePlay.setText(String.valueOf(userScoreCalculate(currentChallengeNumber)));
                if(opponentSortedResult.length != 0 && currentChallengeNumber <=4 && currentChallengeNumber != 0){
                    int score = opponentScoreCalculate(currentChallengeNumber-1);
                    opponentScorePlay.setText(String.valueOf(score));
                }
                hideButtonsWithAnimations(continueButton);
                // The 400 ms delay equals the avatar move duration, so the round banner appears
                // after the avatars have reached the header.
                Handler continueHandler = new Handler();
                continueHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        continueButtonClick();
                    }
                }, 400);

                break;
            // Start begins a contest just created from search or random, with the same sequence as
            // continue.
            case R.id.start_button:
                isDeclined = false;
                playerLiveScore = 0;
                startButton.setEnabled(false);
                playChallengeView.setVisibility(View.GONE);
                playChallengeView.setAlpha(1);
                hideAllViewWithoutAvatars();
                movePlayerAvatarTopWhenChallengeStart(playerImage);
                moveOpponentAvatarTopWhenChallengeStart(opponentImage);
                hideButtonsWithAnimations(startButton);
                opponentSortedResult = sortResults(challengeResponse.getContest().getChallenges(), challengeResponse.getContest().getOpponent().getResults());
                playerScorePlay.setText(String.valueOf(userScoreCalculate(currentChallengeNumber)));

                playerScorePlay.setText(String.valueOf(userScoreCalculate(currentChallengeNumber)));
                if(opponentSortedResult.length != 0 && currentChallengeNumber <=4 && currentChallengeNumber != 0){
                    int score = opponentScoreCalculate(currentChallengeNumber-1);
                    opponentScorePlay.setText(String.valueOf(score));
                }
                Handler startHandler = new Handler();
                startHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        continueButtonClick();
                    }
                }, 400);
                break;
            case R.id.share_button:
                new ExperienceManager(getApp());
                newShareDialog();
                break;
            // Rematch creates a new contest. Clearing fromNotification makes startNewGame take the
            // opponent from contest rather than from the notification response; a random entry
            // sends opponent id 0 again and so gets a new random opponent.
            case R.id.rematch_button:
                isDeclined = false;
                fromNotification = false;
                continueButton.setEnabled(true);
                hideAllView();
                startNewGame();
                break;
            case R.id.decline_button:
                hideAllView();
                pushForDeclineChallenge();
                break;
            // Accepting an invitation starts at the current index with the round label set here,
            // before acceptButtonClick loads the question 1200 ms later.
            case R.id.accept_button:
                isDeclined = false;
                acceptButton.setEnabled(false);
                // The opponent's live score starts from 0, as in a new duel
                opponentScorePlay.setText(String.valueOf(0));
                playChallengeView.setVisibility(View.GONE);
                playChallengeView.setAlpha(1);

                hideButtonsWithAnimations(invitedButtonsLayout);
                hideAllViewWithoutAvatars();
                movePlayerAvatarTopWhenChallengeStart(playerImage);
                moveOpponentAvatarTopWhenChallengeStart(opponentImage);
                Handler acceptHandler = new Handler();
                acceptHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        convertIntToStringWithText(getString(R.string.challenge_round_text), roundText, currentChallengeNumber + 1);
                        showRoundWithAnimation(roundResultView);
                        roundResultView.setVisibility(View.VISIBLE);
                        showRoundWithAnimation(roundResultView);
                        roundResultView.setVisibility(View.VISIBLE);
                        acceptButtonClick();
                    }
                }, 400);
                break;
            // The retry repeats what failed. Mid-game it re-sends the same answer; after the last
            // question it re-sends the final push; a search or random entry creates a contest
            // again; anything else fetches the contest.
            case R.id.no_inet_button:
                noInternetLayout.setVisibility(View.GONE);
                if (inGame) {
                    lowInternetMessage.setVisibility(View.GONE);
                    pushChallengeProgress();
                } else {
                    if (fromChallenge) {
                        pushChallengeProgressWhenFinished();
                    } else {
                        if (fromSearch || fromRandom) {
                            startNewGame();
                        } else {
                            pushForTakingQuiz();
                        }
                    }
                }
                break;
            // The button is disabled before checking so that one answer is reported once;
            // quizSelector.check() reports the outcome through the listener set in onCreateView.
            case R.id.challenge_check:
                checkButton.setEnabled(false);
                Log.e(" onClick ", " check ");
                quizSelector.check();
                break;

        }
    }

    /**
     * Fills the main screen from contest, which must already be set. Avatars load asynchronously
     * through the image manager and fall back to the no-avatar drawable; the player's name comes
     * from the user manager, not from the contest.
     */
    private void setValues() {
        convertIntToStringWithText(getString(R.string.challenge_reward_xp), rewardXp, contest.getPlayer().getRewardXp());
        opponentName.setText(contest.getOpponent().getName());

        if (contest.getOpponent().hasAvatar()) {
            App.getInstance().getImageManager().getAvatar(contest.getOpponent().getId(), new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap result) {
                    opponentImage.setImageBitmap(result);
                }
            });
        } else {
            opponentImage.setImageResource(R.drawable.no_avatar);
        }

        playerScore.setText(String.valueOf(contest.getPlayer().getScore()));
        opponentScore.setText(String.valueOf(contest.getOpponent().getScore()));
        String level = getString(R.string.challenge_players_level);
        String playerLevelPoint = String.format(level, contest.getPlayer().getLevel());
        String opponentLevelPoint = String.format(level, contest.getOpponent().getLevel());
        playerLevel.setText(playerLevelPoint);
        opponentLevel.setText(opponentLevelPoint);

        if (contest.getPlayer().hasAvatar()) {
            App.getInstance().getImageManager().getAvatar(contest.getPlayer().getId(), new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap result) {
                    playerImage.setImageBitmap(result);
                }
            });
        } else {
            playerImage.setImageResource(R.drawable.no_avatar);
        }
        playerName.setText(App.getInstance().getUserManager().getName());
    }


    /**
     * Both players' results are aligned to challenge order, and the row count is the larger of the
     * two result counts. Example: 5 player results and 3 opponent results give 5 rows, with null
     * opponent slots for the questions the opponent hasn't answered.
     */
    public void initChallengeResultList() {

        ChallengeResult[] userChallengeResult = sortResults(challengeResponse.getContest().getChallenges(), challengeResponse.getContest().getPlayer().getResults());
        ChallengeResult[] opponentChallengeResult = sortResults(challengeResponse.getContest().getChallenges(), challengeResponse.getContest().getOpponent().getResults());
        int playerChallengeSize = challengeResponse.getContest().getPlayer().getResults().size();
        int opponentChallengeSize = challengeResponse.getContest().getOpponent().getResults().size();
        int size = (opponentChallengeSize > playerChallengeSize) ? opponentChallengeSize : playerChallengeSize;
        ChallengeResultAdapter challengeResultAdapter = new ChallengeResultAdapter(context, size, userChallengeResult, opponentChallengeResult);
        ListView challengeResultList = rootView.findViewById(R.id.challenge_result_list);
        challengeResultList.setAdapter(challengeResultAdapter);
        fitListViewHeightToRows(challengeResultList);

    }

    /**
     * Sets the list height to the sum of its rows, so it shows every row at once instead of
     * scrolling inside itself. Each row is measured with UNSPECIFIED specs and the dividers
     * between rows are added: 3 rows of 100 px with a 2 px divider give 304 px. With no rows the
     * divider term is negative, so the height becomes minus the divider height.
     */
    public static void fitListViewHeightToRows(ListView listView) {

        ListAdapter mAdapter = listView.getAdapter();
        int totalHeight = 0;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View mView = mAdapter.getView(i, null, listView);
            mView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += mView.getMeasuredHeight();

            Log.w("HEIGHT" + i, String.valueOf(totalHeight));

        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (mAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();

    }

    /**
     * Only acts when a question is open (timer running). The play views are hidden, the open
     * question is pushed as not completed, the timers are stopped, and needToReload makes onResume
     * fetch the contest when the user returns.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            if (countDownTimer != null && isTimerRunning) {
                playChallengeView.clearAnimation();
                playChallengeView.setVisibility(View.GONE);
                playChallengeView.setAlpha(0);
                answerResultView.clearAnimation();
                answerResultView.setVisibility(View.GONE);
                checkButton.clearAnimation();
                checkButton.setVisibility(View.GONE);
                quizSelector.clearAnimation();
                quizSelector.setVisibility(View.GONE);
                roundResultView.clearAnimation();
                roundResultView.setVisibility(View.GONE);
                quizAnswer = false;
                needToReload = true;
                progressPushWhenBackPressed();
                cancelTimer();
                timerAnimation.cancel();
                quizAnswer = false;
                hideAllView();
            }
        } catch (Exception e) {

        }

    }

    /**
     * Releases sounds 1 and 2, requested again in onResume. The contest is marked as seen only
     * when a successful response with a contest is held.
     */
    @Override
    public void onPause() {
        super.onPause();
        getApp().getSoundService().releaseSound(1, 2);
        markContestAsSeen(challengeResponse);
    }

    /**
     * While a question is on screen, leaving needs confirmation, and confirming pushes that
     * question as not completed and stops the timer before going home. Otherwise the screen goes
     * home at once. Back is always consumed.
     */
    @Override
    public boolean onBackPressed() {
        if (quizSelector.getVisibility() == View.VISIBLE) {
            MessageDialog.build(getContext())
                    .setTitle(R.string.challenge_leave_dialog_title)
                    .setMessage(R.string.challenge_leave_dialog_text)
                    .setNegativeButton(R.string.action_cancel)
                    .setPositiveButton(R.string.challenge_dialog_positive_button_text)
                    .setListener(new MessageDialog.Listener() {
                        @Override
                        public void onResult(int button) {
                            if (button == DialogInterface.BUTTON_POSITIVE) {
                                quizAnswer = false;
                                progressPushWhenBackPressed();
                                timerAnimation.cancel();
                                cancelTimer();
                                navigateHome();
                            }
                        }
                    })
                    .create()
                    .show(getChildFragmentManager(), null);

        } else {
            navigateHome();
        }
        return true;
    }

    /**
     * format must be a format string taking one int.
     */
    public void convertIntToStringWithText(String format, TextView textView, int value) {
        textView.setText(String.format(format, value));
    }

    /**
     * Sums every earned-XP value of the player's results into challengeWonXP.
     */
    public int countOfChallengeWonXp() {
        challengeWonXP = 0;
        for (int i = 0; i < challengeResponse.getContest().getPlayer().getResults().size(); i++) {
            challengeWonXP = challengeWonXP + challengeResponse.getContest().getPlayer().getResults().get(i).getEarnedXp();
        }
        return challengeWonXP;
    }

    /**
     * Counts completed results among the first `number` rounds into playerLiveScore. A null slot
     * for an unanswered round throws, and the catch ends the count at that point.
     */
    public int userScoreCalculate(int number) {
        playerLiveScore = 0;
        try {
            for (int i = 0; i < number; i++) {
                ChallengeResult[] sortedResult = sortResults(challengeResponse.getContest().getChallenges(), challengeResponse.getContest().getPlayer().getResults());
                // Example: with results for indices 0 and 1 completed and index 2 not answered,
                // userScoreCalculate(3) counts 2 before the null slot ends the loop.
                if (sortedResult[i].isCompleted) {
                    playerLiveScore++;
                }
            }
        } catch (Exception e) {
        }
        return playerLiveScore;

    }



    /**
     * Counts completed opponent results at indices 0 through round inclusive, skipping null slots
     * for unanswered questions. round must be below the array length. Example: results [done,
     * failed, done] and round 2 give 2. Gives 0 before opponentSortedResult has been built.
     */
    public int opponentScoreCalculate(int round) {
        int opponentLiveScore = 0;
        if (opponentSortedResult != null) {
            for (int i = 0; i <= round; i++) {
                if (opponentSortedResult[i] != null && opponentSortedResult[i].isCompleted) {
                    opponentLiveScore++;
                }
            }
        }
        return opponentLiveScore;
    }

    /**
     * The progress bar runs from 500 to 0 over the question's time. The CountDownTimer's onFinish
     * reports a timeout to the quiz listener as status -1, which the listener handles as a wrong
     * answer. isTimerRunning turns true on the first tick and is what onStop checks to tell that a
     * question is open.
     */
    public void startChallengeTimer(final ProgressBar progressBar) {
        progressBar.setProgress(500);
        // Length comes from the current question's level through calculateTimerLength, so
        // currentChallengeNumber must already point at the question being shown.
        final int time = calculateTimerLength(challengeResponse.getContest().getChallenges()[currentChallengeNumber].getLevel());
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                timerAnimation = ObjectAnimator.ofInt(progressBar, "progress", 500, 0);
                timerAnimation.setDuration(time);
                timerAnimation.start();
                // The countdown and the bar animation use the same length; the countdown, not the
                // animation, is what ends the question, and the animation listener below does
                // nothing.
                countDownTimer = new CountDownTimer(time, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        isTimerRunning = true;
                    }

                    @Override
                    public void onFinish() {
                        isTimerRunning = false;
                        quizSelector.getListener().onResult(-1);
                    }
                };
                countDownTimer.start();
                timerAnimation.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        }, 0);
    }


    /**
     * Hides every result and button view, avatars included, and clears any pending or fill-after
     * animation so that no earlier translation leaves a view displaced when it is shown again.
     */
    public void hideAllView() {
        scoreLayout.clearAnimation();
        scoreLayout.setVisibility(View.GONE);
        playerName.clearAnimation();
        playerName.setVisibility(View.GONE);
        opponentName.clearAnimation();
        opponentName.setVisibility(View.GONE);
        playerLevel.clearAnimation();
        playerLevel.setVisibility(View.GONE);
        opponentLevel.clearAnimation();
        opponentLevel.setVisibility(View.GONE);
        playerImage.clearAnimation();
        playerImage.setVisibility(View.GONE);
        opponentImage.clearAnimation();
        opponentImage.setVisibility(View.GONE);
        rewardXpText.clearAnimation();
        rewardXpText.setVisibility(View.GONE);
        rewardXp.clearAnimation();
        rewardXp.setVisibility(View.GONE);
        shareButtonLayout.clearAnimation();
        shareButtonLayout.setVisibility(View.GONE);
        continueButton.clearAnimation();
        continueButton.setVisibility(View.GONE);
        startButton.clearAnimation();
        startButton.setVisibility(View.GONE);
        invitedButtonsLayout.clearAnimation();
        invitedButtonsLayout.setVisibility(View.GONE);
        challengeResultView.clearAnimation();
        challengeResultView.setVisibility(View.GONE);
        challengeResult.clearAnimation();
        challengeResult.setVisibility(View.GONE);
        addedView.clearAnimation();
        addedView.setVisibility(View.GONE);
        buttonsLine.clearAnimation();
        buttonsLine.setVisibility(View.GONE);
        mCircleView.clearAnimation();
        mCircleView.setVisibility(View.GONE);
    }

    /**
     * Same as hideAllView but the avatars stay as they are, which lets the move-to-header and
     * move-back animations continue while the rest of the layout changes.
     */
    public void hideAllViewWithoutAvatars() {
        scoreLayout.setVisibility(View.GONE);
        playerName.clearAnimation();
        playerName.setVisibility(View.GONE);
        opponentName.clearAnimation();
        opponentName.setVisibility(View.GONE);
        playerLevel.clearAnimation();
        playerLevel.setVisibility(View.GONE);
        opponentLevel.clearAnimation();
        opponentLevel.setVisibility(View.GONE);
        rewardXpText.clearAnimation();
        rewardXpText.setVisibility(View.GONE);
        rewardXp.clearAnimation();
        rewardXp.setVisibility(View.GONE);
        shareButtonLayout.clearAnimation();
        shareButtonLayout.setVisibility(View.GONE);
        continueButton.clearAnimation();
        continueButton.setVisibility(View.GONE);
        startButton.clearAnimation();
        startButton.setVisibility(View.GONE);
        invitedButtonsLayout.clearAnimation();
        invitedButtonsLayout.setVisibility(View.GONE);
        challengeResultView.clearAnimation();
        challengeResultView.setVisibility(View.GONE);
        challengeResult.clearAnimation();
        challengeResult.setVisibility(View.GONE);
        addedView.clearAnimation();
        addedView.setVisibility(View.GONE);
        buttonsLine.clearAnimation();
        buttonsLine.setVisibility(View.GONE);
        mCircleView.clearAnimation();
        mCircleView.setVisibility(View.GONE);
    }

    /**
     * Result layout for a won or lost game. Three XP lines are filled: the sum of XP earned per
     * answer, the match XP (the player's reward XP for a win, minus the opponent's reward XP
     * otherwise), and their total. Each line is red when negative, plain when zero, and uses the
     * plus format when positive. Example: answers 30 and a loss against an opponent reward of 20
     * give match -20 and total +10.
     */
    public void showingFinishChallengeResult(boolean fromChallenge) {
        // After a game just played the avatars are already moving back through challengeEnd, so
        // they are only slid in when the result is opened from elsewhere.
        if (!fromChallenge) {
            showAvatarsWithAnimation();
        }

        showScoresWithAnimation(true);
        initChallengeResultList();
        showPlayersNamesWithAnimation();
        showPlayersLevelsWithAnimation();
        showButtonsWithAnimations(shareButtonLayout);
        showResultWithAnimation(statusText, statusColor);
        showResultList();

        showWithAlphaAnimation(addedView);
        addedView.setVisibility(View.VISIBLE);
        mCircleView.setVisibility(View.VISIBLE);
        TextView rewardXpForWonGame = rootView.findViewById(R.id.xp_for_won_game);
        challengeWonXP = countOfChallengeWonXp();
        TextView totalRewardXp = rootView.findViewById(R.id.xp_for_total);
        if (challengeWonXP < 0) {
            convertIntToStringWithText(getString(R.string.challenge_reward_xp), rewardXpForCurrentAnswer, challengeWonXP);
            rewardXpForCurrentAnswer.setBackgroundResource(R.drawable.challenge_page_borders_red);
            answersBonus.setTextColor(ContextCompat.getColor(getContext(), R.color.login_google_color));
            rewardXpForCurrentAnswer.setTextColor(ContextCompat.getColor(getContext(), R.color.login_google_color));
        } else if (challengeWonXP == 0) {
            convertIntToStringWithText(getString(R.string.challenge_reward_xp), rewardXpForCurrentAnswer, challengeWonXP);
        } else {
            convertIntToStringWithText(getString(R.string.challenge_reward_xp_with_plus), rewardXpForCurrentAnswer, challengeWonXP);
        }
        int xp;
        // Status 1 is a win; a loss, status 2, subtracts the opponent's reward XP.
        if (contest.getPlayer().getStatus() == 1) {
            xp = challengeResponse.getContest().getPlayer().getRewardXp();
        } else {
            xp = -challengeResponse.getContest().getOpponent().getRewardXp();
        }
        if (xp < 0) {
            convertIntToStringWithText(getString(R.string.challenge_reward_xp), rewardXpForWonGame, xp);
            rewardXpForWonGame.setBackgroundResource(R.drawable.challenge_page_borders_red);
            matchResult.setTextColor(ContextCompat.getColor(getContext(), R.color.login_google_color));
            rewardXpForWonGame.setTextColor(ContextCompat.getColor(getContext(), R.color.login_google_color));
        } else if (xp == 0) {
            convertIntToStringWithText(getString(R.string.challenge_reward_xp), rewardXpForWonGame, xp);
        } else {
            convertIntToStringWithText(getString(R.string.challenge_reward_xp_with_plus), rewardXpForWonGame, xp);
        }
        if (challengeWonXP + xp < 0) {
            convertIntToStringWithText(getString(R.string.challenge_reward_xp), totalRewardXp, challengeWonXP + xp);
            totalRewardXp.setBackgroundResource(R.drawable.challenge_page_borders_red);
            totalXpText.setTextColor(ContextCompat.getColor(getContext(), R.color.login_google_color));
            totalRewardXp.setTextColor(ContextCompat.getColor(getContext(), R.color.login_google_color));
        } else if (challengeWonXP + xp == 0) {
            convertIntToStringWithText(getString(R.string.challenge_reward_xp), totalRewardXp, challengeWonXP + xp);
        } else {
            convertIntToStringWithText(getString(R.string.challenge_reward_xp_with_plus), totalRewardXp, challengeWonXP + xp);
        }
        // The level bar animates by the total, not just the match XP.
        int playerWonXP = challengeWonXP + xp;
        showCircleView(mCircleView,playerWonXP);
    }

    /**
     * Fills the compact header shown during play; its avatar views are also the targets whose
     * positions and widths the avatar move animations read.
     */
    private void addingValueToHeader() {

        mPlayerName.setText(challengeResponse.getContest().getPlayer().getName());
        mOpponentName.setText(challengeResponse.getContest().getOpponent().getName());

        convertIntToStringWithText(getString(R.string.challenge_players_level), mPlayerLevel, challengeResponse.getContest().getPlayer().getLevel());
        convertIntToStringWithText(getString(R.string.challenge_players_level), mOpponentLevel, challengeResponse.getContest().getOpponent().getLevel());

        if (challengeResponse.getContest().getOpponent().hasAvatar()) {
            App.getInstance().getImageManager().getAvatar(challengeResponse.getContest().getOpponent().getId(), new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap result) {
                    mOpponentImage.setImageBitmap(result);
                }
            });
        } else {
            mOpponentImage.setImageResource(R.drawable.no_avatar);
        }

        if (challengeResponse.getContest().getPlayer().hasAvatar()) {
            App.getInstance().getImageManager().getAvatar(challengeResponse.getContest().getPlayer().getId(), new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap result) {
                    mPlayerImage.setImageBitmap(result);
                }
            });
        } else {
            mPlayerImage.setImageResource(R.drawable.no_avatar);
        }
    }

    /**
     * Returns an array as long as challenge where slot i holds the result whose challenge id
     * matches challenge i, or null when there is none. If two results share an id, the later one
     * wins. Example: challenges with ids [7, 9, 4] and results for 4 and 7 give [result7, null,
     * result4].
     */
    private ChallengeResult[] sortResults(Challenge[] challenge, ArrayList<ChallengeResult> challengeResults) {
        ChallengeResult[] sortedResult = new ChallengeResult[challenge.length];
        for (int i = 0; i < challenge.length; i++) {
            for (int j = 0; j < challengeResults.size(); j++) {
                if (challenge[i].getId() == challengeResults.get(j).getChallengeId()) {
                    sortedResult[i] = challengeResults.get(j);
                }
            }
        }
        return sortedResult;
    }

    /**
     * Cannot be dismissed without the button, and the button only leads home; startNewGame shows
     * it when contest creation fails with fault 256.
     */
    public void showChallengeLimitPopUp() {
        MessageDialog.build(getContext())
                .setTitle(R.string.challenge_limit_popUp_title)
                .setMessage(R.string.challenge_limit_popUp_text)
                .setPositiveButton(R.string.challenge_dialog_positive_button_text)
                .setCancelable(false)
                .setListener(new MessageDialog.Listener() {
                    @Override
                    public void onResult(int button) {
                        if (button == DialogInterface.BUTTON_POSITIVE) {
                            navigateHome();
                        }
                    }
                })
                .create()
                .show(getChildFragmentManager(), null);
    }


    /**
     * The view is set to GONE and only given the animation; it runs when the caller makes the view
     * visible, rising from a third of the layout height while fading in. The avatars are disabled
     * so a profile can't be opened mid-round.
     */
    public void showRoundWithAnimation(View inComingView) {
        AnimationSet animationSet = new AnimationSet(true);
        inComingView.setVisibility(View.GONE);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(400);
        TranslateAnimation translateAnimation = new TranslateAnimation(0 , 0,globalLayout.getHeight()/3, 0);
        translateAnimation.setDuration(400);
        translateAnimation.setFillAfter(true);
        translateAnimation.setInterpolator(new DecelerateInterpolator());
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(translateAnimation);
        inComingView.setAnimation(animationSet);
        playerImage.setEnabled(false);
        opponentImage.setEnabled(false);
    }

    // Slides the outgoing view up and out while the incoming view rises into place.
    public void switchViewsWithAnimation(final View outGoingView, final View inComingView) {
        AnimationSet outgoingSet = new AnimationSet(true);
        TranslateAnimation outgoingTranslate = new TranslateAnimation(0, 0, 0, -globalLayout.getHeight());
        outgoingTranslate.setDuration(500);
        outgoingTranslate.setFillAfter(true);
        outgoingTranslate.setInterpolator(new DecelerateInterpolator());
        AlphaAnimation outgoingAlpha = new AlphaAnimation(1, 0);
        outgoingAlpha.setDuration(200);
        outgoingSet.addAnimation(outgoingTranslate);
        outgoingSet.addAnimation(outgoingAlpha);
        outGoingView.startAnimation(outgoingSet);
        outgoingSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The outgoing view is only removed after its slide ends; the incoming one is set
                // to GONE here, and callers make it visible right after this call.
                outGoingView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        inComingView.setVisibility(View.GONE);
        AnimationSet incomingSet = new AnimationSet(true);
        TranslateAnimation incomingTranslate = new TranslateAnimation(0 , 0,globalLayout.getHeight()/3, 0);
        incomingTranslate.setInterpolator(new DecelerateInterpolator());
        incomingSet.setFillAfter(true);
        AlphaAnimation incomingAlpha = new AlphaAnimation(0, 1);
        incomingSet.setDuration(500);
        incomingSet.addAnimation(incomingTranslate);
        incomingSet.addAnimation(incomingAlpha);
        inComingView.startAnimation(incomingSet);
    }

    /**
     * Starts the view one width to the left and slides it into place; slideToLeft does the same
     * from the right.
     */
    public void slideToRight(View view) {
        TranslateAnimation animate = new TranslateAnimation(-view.getWidth(), 0, 0, 0);
        view.setVisibility(View.INVISIBLE);
        animate.setDuration(400);
        animate.setFillAfter(true);
        animate.setInterpolator(new DecelerateInterpolator());
        view.startAnimation(animate);
        view.setVisibility(View.VISIBLE);
    }
    public void slideToLeft(View view) {
        TranslateAnimation animate = new TranslateAnimation(view.getWidth(), 0, 0, 0);
        view.setVisibility(View.INVISIBLE);
        animate.setDuration(400);
        animate.setFillAfter(true);
        animate.setInterpolator(new DecelerateInterpolator());
        view.startAnimation(animate);
        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Opponent avatar positions are recorded only after its slide ends, so they
                // describe its settled place; moveOpponentAvatarTopWhenChallengeStart translates
                // by these recorded values.
                takeDistances();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Moves the view down by the layout height, and the shared buttons line with it, then hides
     * both. The post with 0 delay runs after the current message, once the caller has finished
     * changing views.
     */
    public void slideToBottom(final View view) {
        final TranslateAnimation animate = new TranslateAnimation(0, 0, 0, globalLayout.getHeight());
        animate.setDuration(400);
        animate.setFillAfter(true);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                animate.setInterpolator(new DecelerateInterpolator());
                view.startAnimation(animate);
                buttonsLine.setAnimation(animate);
                buttonsLine.setVisibility(View.GONE);
                view.setVisibility(View.GONE);

            }
        }, 0);
    }

    public void hideButtonsWithAnimations(final View view) {
        final TranslateAnimation animate = new TranslateAnimation(0, 0, 0, globalLayout.getHeight());
        animate.setDuration(400);
        animate.setFillAfter(true);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.startAnimation(animate);
                buttonsLine.setAnimation(animate);
                buttonsLine.setVisibility(View.GONE);
                view.setVisibility(View.GONE);
            }
        }, 0);
    }

    /**
     * After 300 ms, brings the view and the buttons line up from the bottom and shows both; used
     * for the check button when a question appears.
     */
    public void slideToTop(final View view) {
        final TranslateAnimation animate = new TranslateAnimation(0, 0, globalLayout.getHeight(), 0);
        animate.setDuration(500);
        animate.setFillAfter(true);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animate.setInterpolator(new DecelerateInterpolator());
                view.startAnimation(animate);
                buttonsLine.setAnimation(animate);
                buttonsLine.setVisibility(View.VISIBLE);
                view.setVisibility(View.VISIBLE);
            }
        }, 300);

    }

    /**
     * A 400 ms fade-in that begins 200 ms after the call; it doesn't change visibility, so callers
     * set VISIBLE themselves.
     */
    public void showWithAlphaAnimation(View view) {
        AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setDuration(400);
        animation.setStartOffset(200);
        view.startAnimation(animation);
    }

    /**
     * computeXP runs first so the min, max and current values are ready. The view fades in after
     * 800 ms over 600 ms, and 600 ms after that fade ends, the bar gets its bounds and animates by
     * wonXp; the change therefore starts about 2 s after the call.
     */
    public void showCircleView(final View view,final int wonXp) {
        computeXP(wonXp);
        AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mCircleView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int[] levels = getApp().getProgressManager().getLevelArray();
                        mCircleView.setMin(progressMinValue);
                        mCircleView.setMax(progressMaxValue);
                        mCircleView.setProgress(progressCurrentValue);
                        mCircleView.setValueAnimated(levels, currentLevelIndex, (int) progressCurrentValue, wonXp);
                    }
                }, 600);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation.setDuration(600);
        animation.setStartOffset(800);
        view.startAnimation(animation);
    }

    /**
     * Slides the view down from above by the page-info height and sets it GONE;
     * showResultWithAnimation sets the banner visible right after this call.
     */
    public void showFromTop(final View view) {
        TranslateAnimation animate = new TranslateAnimation(0, 0, -pageInfo.getHeight(), 0);
        animate.setDuration(500);
        animate.setInterpolator(new DecelerateInterpolator());
        animate.setFillAfter(true);
        view.startAnimation(animate);
        view.setVisibility(View.GONE);

    }

    /**
     * The avatars become INVISIBLE first so they take their place in the layout without flashing,
     * then slide in from the sides on the next message.
     */
    private void showAvatarsWithAnimation() {
        playerImage.setVisibility(View.INVISIBLE);
        opponentImage.setVisibility(View.INVISIBLE);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                slideToRight(playerImage);
                playerImage.setVisibility(View.VISIBLE);
                slideToLeft(opponentImage);
                opponentImage.setVisibility(View.VISIBLE);
            }
        }, 0);
    }

    /**
     * With numbers, both scores are shown with a colon between them; without, the scores are
     * hidden and a "vs" string is shown instead.
     */
    private void showScoresWithAnimation(Boolean withNumbers) {
        showWithAlphaAnimation(scoreLayout);
        scoreLayout.setVisibility(View.VISIBLE);
        if (withNumbers) {
            versusText.setText(" : ");
            opponentScore.setVisibility(View.VISIBLE);
            playerScore.setVisibility(View.VISIBLE);
        } else {
            opponentScore.setVisibility(View.GONE);
            playerScore.setVisibility(View.GONE);
            versusText.setText(getString(R.string.challenge_versus_text_small_letters));
        }
    }

    private void showPlayersNamesWithAnimation() {
        showWithAlphaAnimation(playerName);
        playerName.setVisibility(View.VISIBLE);
        showWithAlphaAnimation(opponentName);
        opponentName.setVisibility(View.VISIBLE);
    }

    private void showPlayersLevelsWithAnimation() {
        showWithAlphaAnimation(playerLevel);
        playerLevel.setVisibility(View.VISIBLE);
        showWithAlphaAnimation(opponentLevel);
        opponentLevel.setVisibility(View.VISIBLE);
    }

    private void showRewardXpWithAnimations() {
        showWithAlphaAnimation(rewardXpText);
        rewardXpText.setVisibility(View.VISIBLE);
        showWithAlphaAnimation(rewardXp);
        rewardXp.setVisibility(View.VISIBLE);
    }

    /**
     * Brings the view and the buttons line up from the bottom with no delay; the only difference
     * from slideToTop is the missing 300 ms wait.
     */
    private void showButtonsWithAnimations(final View view) {
        final TranslateAnimation animate = new TranslateAnimation(0, 0, globalLayout.getHeight(), 0);
        animate.setDuration(500);
        animate.setFillAfter(true);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animate.setInterpolator(new DecelerateInterpolator());
                view.startAnimation(animate);
                buttonsLine.setAnimation(animate);
                buttonsLine.setVisibility(View.VISIBLE);
                view.setVisibility(View.VISIBLE);
                animate.setInterpolator(new DecelerateInterpolator());
            }
        }, 0);
    }

    /**
     * Posted so the text, colour and slide are applied after the views changed in the current
     * pass.
     */
    private void showResultWithAnimation(final String resultText, final int color) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showFromTop(challengeResult);
                challengeResult.setVisibility(View.VISIBLE);
                challengeResult.setText(resultText);
                challengeResult.setBackgroundColor(color);
            }
        }, 0);
    }

    private void showResultList() {
        showWithAlphaAnimation(challengeResultView);
        challengeResultView.setVisibility(View.VISIBLE);
        initChallengeResultList();
    }

    /**
     * Fetches the contest and rebuilds the screen. The id comes from challengeResponse for search
     * or random entries, so one must already be loaded; otherwise it comes from contest when one
     * is set, and a notification entry overrides both. On failure inGame is cleared, so the
     * no-internet retry fetches again instead of re-sending an answer.
     */
    public void pushForTakingQuiz() {
        answerResultView.clearAnimation();
        answerResultView.setVisibility(View.GONE);

        mLoadingView.setMode(1);

        WebService ws = App.getInstance().getWebService();

        if (fromRandom || fromSearch) {
            pushingId = challengeResponse.getContest().getId();
        } else {
            if (contest != null) {
                pushingId = contest.getId();
            }
        }

        if(fromNotification){
            pushingId = incomingContestId;
        }
        ws.request(GetPracticeResult.class, "Challenge/GetContest", ParamMap.create()
                        .add("id", pushingId),
                new Response.Listener<GetPracticeResult>() {

                    @Override
                    public void onResponse(GetPracticeResult response) {
                        if (isAlive()) {
                            if (response.isSuccessful()) {
                                // After the final answer the play views are removed and the
                                // avatars animate back before the new layout is built.
                                if (fromChallenge) {
                                    challengeEnd();
                                }

                                challengeResponse = response;
                                // Taking the number of stored results as the next index lets a
                                // contest resume after the answered questions.
                                currentChallengeNumber = response.getContest().getPlayer().getResults().size();
                                challenge = response.getContest().getChallenges();
                                contest = response.getContest();
                                setValues();
                                statusText = challengeStatusTextPicker(response.getContest().getPlayer().getStatus());
                                statusColor = challengeStatusColorPicker(response.getContest().getPlayer().getStatus());
                                viewGenerator(fromChallenge);
                                mLoadingView.setMode(0);
                            } else {
                                mLoadingView.setMode(0);
                                inGame = false;
                                noInternetLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
    }

    /**
     * Sends the decline for contest's id and goes home on success. A failure leaves the loading
     * view in mode 2 rather than hiding it.
     */
    public void pushForDeclineChallenge() {
        mLoadingView.setMode(1);

        WebService ws = App.getInstance().getWebService();
        ws.request(GetPracticeResult.class, "Challenge/DeclineContest", ParamMap.create()
                        .add("id", contest.getId()),
                new Response.Listener<GetPracticeResult>() {
                    @Override
                    public void onResponse(GetPracticeResult response) {
                        if (isAlive()) {
                            if (response.isSuccessful()) {
                                navigateHome();
                                mLoadingView.setMode(0);
                            } else {
                                mLoadingView.setMode(2);
                            }
                        }
                    }
                });
    }

    /**
     * Sends the answer for currentChallengeNumber. On success, the answer view gives way to the
     * round banner after 1000 ms, and the opponent score then counts through the current index
     * when that index is 4 or less. After 2200 ms the index is advanced, and the next question,
     * check button and timer appear. Because the index changes only here, the push always reads
     * the answered question, and a retry re-sends the same one.
     */
    public void pushChallengeProgress() {

        WebService ws = App.getInstance().getWebService();
        ws.request(GetPracticeResult.class, "Challenge/PushContestResult", ParamMap.create()
                        .add("contestId", challengeResponse.getContest().getId())
                        .add("challengeId", challengeResponse.getContest().getChallenges()[currentChallengeNumber].getId())
                        .add("isCompleted", quizAnswer),
                new Response.Listener<GetPracticeResult>() {
                    @Override
                    public void onResponse(GetPracticeResult response) {
                        if (isAlive()) {
                            if (response.isSuccessful()) {
                                lowInternetMessage.setVisibility(View.GONE);
                                noInternetLayout.setVisibility(View.GONE);
                                markContestAsSeen(challengeResponse);
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        switchViewsWithAnimation(answerResultView, roundResultView);
                                        roundResultView.setVisibility(View.VISIBLE);
                                        if(opponentSortedResult.length != 0 && currentChallengeNumber <=4){
                                            int score = opponentScoreCalculate(currentChallengeNumber);
                                            opponentScorePlay.setText(String.valueOf(score));
                                        }
                                    }
                                }, 1000);
                                Handler handler1 = new Handler();
                                handler1.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(isAdded()){
                                            switchViewsWithAnimation(roundResultView, quizSelector);
                                            quizSelector.setVisibility(View.VISIBLE);
                                            currentChallengeNumber = currentChallengeNumber + 1;
                                            quizSelector.setQuiz(challenge[currentChallengeNumber]);
                                            slideToTop(checkButton);
                                            startChallengeTimer(challengeTimer);
                                            checkButton.setVisibility(View.VISIBLE);
                                            checkButton.setEnabled(true);
                                        }
                                    }
                                }, 2200);
                            } else {
                                // Without a connection, a low-connection message appears after
                                // 2000 ms; after 12000 ms it is replaced by the no-internet
                                // layout, and inGame makes its retry re-send this answer. Other
                                // errors with fault 256 offer to reload the contest; any other
                                // error shows the deleted-contest dialog, which leaves the screen.
                                if (response.getError() == ServiceError.NO_CONNECTION) {
                                    Handler showMessage = new Handler();
                                    showMessage.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            lowInternetMessage.setVisibility(View.VISIBLE);
                                        }
                                    }, 2000);

                                    Handler tryAgainHandler = new Handler();
                                    tryAgainHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            inGame = true;
                                            lowInternetMessage.setVisibility(View.GONE);
                                            noInternetLayout.setVisibility(View.VISIBLE);
                                        }
                                    }, 12000);

                                } else {
                                    if(response.getError().hasFault(256)){
                                        somethingWentWrongDialog();
                                    }else{
                                        deletedChallengeDialog();
                                    }
                                }
                            }
                        }
                    }
                }
        );
    }


    /**
     * Marks only when a successful response carrying a contest is present, which also makes it
     * usable from onPause before anything has loaded.
     */
    private void markContestAsSeen(GetPracticeResult challengeResponse) {
        if(challengeResponse != null && challengeResponse.isSuccessful() && challengeResponse.getContest() != null) {
            markContestAsSeen(challengeResponse.getContest().getId());
        }
    }

    /**
     * Records the contest id with a time 20000 ms ahead of now through the progress manager's
     * setContestUpdate.
     */
    private void markContestAsSeen(int contestId) {
        getApp().getProgressManager().setContestUpdate(contestId, System.currentTimeMillis() + 20000L);
    }

    /**
     * Same request as pushChallengeProgress, sent for the last answer. Success reloads the
     * contest, which shows the result because fromChallenge is already set, and then checks
     * achievements. Failure shows the no-internet layout, whose retry re-sends this push while
     * fromChallenge is set and inGame is false.
     */
    public void pushChallengeProgressWhenFinished() {
        WebService ws = App.getInstance().getWebService();
        ws.request(GetPracticeResult.class, "Challenge/PushContestResult", ParamMap.create()
                        .add("contestId", challengeResponse.getContest().getId())
                        .add("challengeId", challengeResponse.getContest().getChallenges()[currentChallengeNumber].getId())
                        .add("isCompleted", quizAnswer),
                new Response.Listener<GetPracticeResult>() {
                    @Override
                    public void onResponse(GetPracticeResult response) {
                        if (isAlive()) {
                            if (response.isSuccessful()) {
                                markContestAsSeen(challengeResponse);
                                pushForTakingQuiz();
                                getApp().getProgressManager().checkAchievements();
                            } else {
                                mLoadingView.setMode(0);
                                noInternetLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
    }

    /**
     * The opponent is chosen in this order: the searched user, the opponent of the notification's
     * loaded contest, 0 for a random match, or the opponent of the current contest. The first two
     * need user or challengeResponse to be set. Success loads the new contest just as
     * pushForTakingQuiz does, with the opponent live score reset to 0.
     */
    public void startNewGame() {
        if (mLoadingView != null) {
            mLoadingView.setMode(1);
        }

        WebService ws = App.getInstance().getWebService();
        final int opponentIdForChallenge;
        if (fromSearch) {
            opponentIdForChallenge = user.getId();
        } else {
            if (fromNotification) {
                opponentIdForChallenge = challengeResponse.getContest().getOpponent().getId();
            } else {
                if (fromRandom) {
                    opponentIdForChallenge = 0;
                } else {
                    opponentIdForChallenge = contest.getOpponent().getId();
                }
            }
        }
        ws.request(GetPracticeResult.class, "Challenge/CreateContest", ParamMap.create()
                        .add("opponentId", opponentIdForChallenge),
                new Response.Listener<GetPracticeResult>() {

                    @Override
                    public void onResponse(GetPracticeResult response) {
                        if (isAlive()) {
                            if (response.isSuccessful()) {
                                opponentScorePlay.setText(String.valueOf(0));
                                markContestAsSeen(response);
                                challengeResponse = response;
                                currentChallengeNumber = response.getContest().getPlayer().getResults().size();
                                challenge = response.getContest().getChallenges();
                                contest = response.getContest();
                                statusText = challengeStatusTextPicker(response.getContest().getPlayer().getStatus());
                                statusColor = challengeStatusColorPicker(response.getContest().getPlayer().getStatus());
                                setValues();
                                viewGenerator(fromChallenge);
                                mLoadingView.setMode(0);
                            } else {
                                // Fault 256 shows the contest-limit pop-up; any other failure
                                // shows the no-internet layout, whose retry creates the contest
                                // again for search and random entries.
                                if(response.getError().getFault() == 256){
                                    showChallengeLimitPopUp();
                                    mLoadingView.setMode(0);
                                }else{
                                    mLoadingView.setMode(0);
                                    noInternetLayout.setVisibility(View.VISIBLE);
                                }

                            }
                        }
                    }
                });
    }

    /**
     * Pushes the open question with the current quizAnswer, which callers set to false first. The
     * contest is marked as seen before sending and again on any response, so the screen needn't
     * still be alive when the reply arrives.
     */
    public void progressPushWhenBackPressed() {
        final int contestId = challengeResponse.getContest().getId();
        markContestAsSeen(contestId);
        getApp().getWebService().request(GetPracticeResult.class, "Challenge/PushContestResult", ParamMap.create()
                        .add("contestId", contestId)
                        .add("challengeId", challengeResponse.getContest().getChallenges()[currentChallengeNumber].getId())
                        .add("isCompleted", quizAnswer),
                new Response.Listener<GetPracticeResult>() {
                    @Override
                    public void onResponse(GetPracticeResult response) {
                        markContestAsSeen(contestId);
                    }
                });
    }

    /**
     * Status 0 maps to "None" and any value outside 0 to 7 to null; viewGenerator passes these
     * texts straight to the result banner.
     */
    public String challengeStatusTextPicker(int statusWithNumber) {
        String status = null;
        switch (statusWithNumber) {
            case 0:
                status = "None";
                break;
            case 1:
                status = "YOU WON";
                break;
            case 2:
                status = "YOU LOST";
                break;
            case 3:
                status = "YOU ARE INVITED";
                break;
            case 4:
                status = "YOUR TURN";
                break;
            case 5:
                status = "WAITING";
                break;
            case 6:
                status = "DECLINED";
                break;
            case 7:
                status = "EXPIRED";
                break;
        }
        return status;
    }

    /**
     * Status 1 uses the accent colour, 2 the red used for losses, and 4 the primary colour; every
     * other status, including invited, waiting, declined and expired, uses the item background
     * colour.
     */
    public int challengeStatusColorPicker(int status) {
        int color;
        switch (status) {
            case 1:
                color = ContextCompat.getColor(getContext(), R.color.app_accent_color);
                break;
            case 2:
                color = ContextCompat.getColor(getContext(), R.color.login_google_color);
                break;
            case 4:
                color = ContextCompat.getColor(getContext(), R.color.app_primary_color);
                break;
            default:
                color = ContextCompat.getColor(getContext(), R.color.item_bg_color);
                break;
        }
        return color;
    }

    /**
     * Shrinks the large player avatar to the header size and moves it onto the header player
     * image. The vertical start is read from the large opponent avatar and the target from the
     * header opponent image. When the move ends, the play area fades in, so the round views appear
     * only after the avatar has arrived.
     */
    public void movePlayerAvatarTopWhenChallengeStart(View view) {
        AnimationSet animationSet = new AnimationSet(true);
        float scale = getAvatarScale(opponentImage, mOpponentImage);
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, scale, 1, scale, 0, 0);
        animationSet.addAnimation(scaleAnimation);
        int challengeStartPlayerAvatarX = getViewDistanceFromLeftBorder(playerImage);
        challengeStartOpponentAvatarX = getViewDistanceFromLeftBorder(opponentImage);
        int challengeStartPlayerAvatarY = getViewDistanceFromTopBorder(opponentImage);
        smallPlayerImageX = getViewDistanceFromLeftBorder(mPlayerImage);
        smallPlayerImageY = getViewDistanceFromTopBorder(mOpponentImage);
        TranslateAnimation translateAnimation = new TranslateAnimation(0, smallPlayerImageX - challengeStartPlayerAvatarX, 0, smallPlayerImageY - challengeStartPlayerAvatarY);
        animationSet.setDuration(400);
        animationSet.addAnimation(translateAnimation);
        animationSet.setFillAfter(true);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showingPlayChallengeViewWithAlpha();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animationSet);
    }

    /**
     * Runs the start move in reverse: from the header position and scale back to the avatar's own
     * place at full size, holding the end state afterwards.
     */
    public void movePlayerAvatarBackWhenChallengeEnd(View view) {
        AnimationSet animationSet = new AnimationSet(true);
        float scale = getAvatarScale(opponentImage, mOpponentImage);
        ScaleAnimation scaleAnimation = new ScaleAnimation(scale, 1, scale, 1, 0, 0);
        animationSet.addAnimation(scaleAnimation);
        TranslateAnimation translateAnimation = new TranslateAnimation(getViewDistanceFromLeftBorder(mPlayerImage) - getViewDistanceFromLeftBorder(playerImage), 0, getViewDistanceFromTopBorder(mPlayerImage) - getViewDistanceFromTopBorder(playerImage), 0);
        animationSet.setDuration(400);
        animationSet.addAnimation(translateAnimation);
        animationSet.setFillAfter(true);
        view.startAnimation(animationSet);

    }

    /**
     * Uses the positions recorded by takeDistances after the opponent avatar's slide-in, so that
     * slide must have finished at least once before a round starts. It also clears
     * backFromProfile.
     */
    public void moveOpponentAvatarTopWhenChallengeStart(View view) {
        AnimationSet animationSet = new AnimationSet(true);
        float scale = getAvatarScale(opponentImage, mOpponentImage);
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, scale, 1, scale, 0, 0);
        animationSet.addAnimation(scaleAnimation);
        challengeStartOpponentAvatarX = getViewDistanceFromLeftBorder(mOpponentImage);
        challengeStartOpponentAvatarY = getViewDistanceFromTopBorder(mOpponentImage);
        TranslateAnimation translateAnimation = new TranslateAnimation(0, opponentEndX - opponentStartX, 0, opponentEndY - opponentStartY);
        animationSet.addAnimation(translateAnimation);
        animationSet.setDuration(400);
        animationSet.setFillAfter(true);
        view.startAnimation(animationSet);
        backFromProfile = false;
    }

    public void moveOpponentAvatarBackWhenChallengeEnd(View view) {
        AnimationSet animationSet = new AnimationSet(true);
        float scale = getAvatarScale(opponentImage, mOpponentImage);
        ScaleAnimation scaleAnimation = new ScaleAnimation(scale, 1, scale, 1, 0, 0);
        animationSet.addAnimation(scaleAnimation);
        TranslateAnimation translateAnimation = new TranslateAnimation(getViewDistanceFromLeftBorder(mOpponentImage) - getViewDistanceFromLeftBorder(opponentImage), 0, getViewDistanceFromTopBorder(mOpponentImage) - getViewDistanceFromTopBorder(opponentImage), 0);
        animationSet.addAnimation(translateAnimation);
        animationSet.setDuration(400);
        animationSet.setFillAfter(true);
        view.startAnimation(animationSet);
    }

    /**
     * Ratio of the target width to the source width, so the large avatar shrinks to header size: a
     * 40 px header image and a 100 px avatar give 0.4. When either view is null or not laid out
     * yet (width 0), 0.4 is returned.
     */
    private float getAvatarScale(View from, View to) {
        int fromWidth = 0;
        int toWidth = 0;
        if (from != null)
            fromWidth = from.getWidth();
        if (to != null)
            toWidth = to.getWidth();
        if (fromWidth != 0 && toWidth != 0)
            return 1.0f * toWidth / fromWidth;
        return 0.4f;
    }

    /**
     * Sums getLeft up the parent chain until the parent is globalLayout, giving a position within
     * that layout. Example: a view at 10 inside a container at 30 that sits directly in
     * globalLayout gives 40. The view must be a descendant of globalLayout.
     */
    private int getViewDistanceFromLeftBorder(View myView) {
        if (myView.getParent() == globalLayout) {
            return myView.getLeft();
        } else {
            return myView.getLeft() + getViewDistanceFromLeftBorder((View) myView.getParent());
        }
    }

    private int getViewDistanceFromTopBorder(View myView) {
        if (myView.getParent() == globalLayout) {
            return myView.getTop();
        } else {
            return myView.getTop() + getViewDistanceFromTopBorder((View) myView.getParent());
        }
    }

    /**
     * Used by start and continue. Sets the round label to the index plus one, rebuilds the
     * opponent results, shows the round banner, and after 1200 ms swaps it for the question at
     * currentChallengeNumber with the check button and the timer.
     */
    public void continueButtonClick() {
        addingValueToHeader();
        convertIntToStringWithText(getString(R.string.challenge_round_text), roundText, currentChallengeNumber + 1);
        opponentSortedResult = sortResults(challengeResponse.getContest().getChallenges(), challengeResponse.getContest().getOpponent().getResults());
        showRoundWithAnimation(roundResultView);
        roundResultView.setVisibility(View.VISIBLE);
        showRoundWithAnimation(roundResultView);
        roundResultView.setVisibility(View.VISIBLE);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                quizSelector.setQuiz(challenge[currentChallengeNumber]);
                switchViewsWithAnimation(roundResultView, quizSelector);
                checkButton.setEnabled(true);
                quizSelector.setVisibility(View.VISIBLE);
                slideToTop(checkButton);
                checkButton.setEnabled(true);
                startChallengeTimer(challengeTimer);
            }
        },1200);
    }
    /**
     * Used by accept, whose click handler has already set the round label and shown the banner.
     * After 1200 ms it shows the question and sets the player's live score from stored results
     * before starting the timer.
     */
    public void acceptButtonClick(){
        addingValueToHeader();
        opponentSortedResult = sortResults(challengeResponse.getContest().getChallenges(), challengeResponse.getContest().getOpponent().getResults());
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                quizSelector.setQuiz(challenge[currentChallengeNumber]);
                switchViewsWithAnimation(roundResultView, quizSelector);
                quizSelector.setVisibility(View.VISIBLE);
                playerScorePlay.setText(String.valueOf(userScoreCalculate(currentChallengeNumber)));
                slideToTop(checkButton);
                startChallengeTimer(challengeTimer);
            }
        },1200);
    }

    /**
     * Fills the off-screen share layout from challengeResponse. The player is named winner only
     * with a strictly higher score, so a tie names the opponent.
     */
    public void setValuesToShareDialog() {
        String playerName = challengeResponse.getContest().getPlayer().getName();
        String opponentName = challengeResponse.getContest().getOpponent().getName();
        int playerScore = challengeResponse.getContest().getPlayer().getScore();
        int opponentScore = challengeResponse.getContest().getOpponent().getScore();
        sharePlayerName.setText(playerName);
        shareOpponentName.setText(opponentName);
        convertIntToStringWithText(getString(R.string.challenge_players_level), sharePlayerLevel, challengeResponse.getContest().getPlayer().getLevel());
        convertIntToStringWithText(getString(R.string.challenge_players_level), shareOpponentLevel, challengeResponse.getContest().getOpponent().getLevel());

        if (challengeResponse.getContest().getOpponent().hasAvatar()) {
            App.getInstance().getImageManager().getAvatar(challengeResponse.getContest().getOpponent().getId(), new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap result) {
                    shareOpponentImage.setImageBitmap(result);
                }
            });
        } else {
            shareOpponentImage.setImageResource(R.drawable.no_avatar);
        }

        if (challengeResponse.getContest().getPlayer().hasAvatar()) {
            App.getInstance().getImageManager().getAvatar(challengeResponse.getContest().getPlayer().getId(), new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap result) {
                    sharePlayerImage.setImageBitmap(result);
                }
            });
        } else {
            sharePlayerImage.setImageResource(R.drawable.no_avatar);
        }
        if (playerScore > opponentScore) {
            sharedGameWinner.setText(playerName);
        } else {
            sharedGameWinner.setText(opponentName);
        }
        sharedGamePlayerScore.setText(String.valueOf(playerScore));
        sharedGameOpponentScore.setText(String.valueOf(opponentScore));
    }

    /**
     * Gives the question time in milliseconds: the quiz time limit in seconds minus the question
     * level, with levels above 6 counted as 6. Example: a 20 s limit gives 17000 ms at level 3 and
     * 14000 ms at level 9. A limit at or below the level gives zero or less.
     */
    private int calculateTimerLength(int level) {
        int milliseconds;
        int timerSeconds = quizSelector.getTimeLimit();
        if (level < 6) {
            milliseconds = (timerSeconds - level) * 1000;
        } else {
            milliseconds = (timerSeconds - 6) * 1000;
        }
        return milliseconds;
    }

    /**
     * Needs countDownTimer to exist, which it does only once startChallengeTimer's posted runnable
     * has run.
     */
    private void cancelTimer() {
        countDownTimer.cancel();
        isTimerRunning = false;
    }

    /**
     * Called when the player avatar has reached the header; the play area then fades in over 400
     * ms.
     */
    public void showingPlayChallengeViewWithAlpha() {
        playChallengeView.setVisibility(View.VISIBLE);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(400);
        playChallengeView.startAnimation(alphaAnimation);
    }

    /**
     * Tears down the play views and sends both avatars back to their large positions; called from
     * the GetContest response after the final answer, before the result layout is built.
     */
    public void challengeEnd() {
        convertIntToStringWithText(getString(R.string.challenge_round_text), roundText, currentChallengeNumber + 2);
        playChallengeView.clearAnimation();
        playChallengeView.setVisibility(View.GONE);
        playChallengeView.setAlpha(0);
        answerResultView.clearAnimation();
        answerResultView.setVisibility(View.GONE);
        checkButton.clearAnimation();
        checkButton.setVisibility(View.GONE);
        quizSelector.clearAnimation();
        quizSelector.setVisibility(View.GONE);
        roundResultView.clearAnimation();
        roundResultView.setVisibility(View.GONE);
        movePlayerAvatarBackWhenChallengeEnd(playerImage);
        moveOpponentAvatarBackWhenChallengeEnd(opponentImage);
    }

    @Override
    public void onResume() {
        // Requests sounds 1 and 2, released in onPause. After the screen was left during a
        // question, the contest is fetched again and the start and continue buttons, disabled when
        // tapped, are enabled again.
        super.onResume();
        getApp().getSoundService().requestSound(1, 2);
        if (needToReload) {
            continueButton.setEnabled(true);
            pushForTakingQuiz();
            startButton.setEnabled(true);
        }
    }

    /**
     * Cannot be dismissed without the button, which pushes the open question as not completed,
     * stops the timer and goes home.
     */
    public void deletedChallengeDialog() {
        MessageDialog.build(getContext())
                .setTitle(R.string.challenge_delete_dialog_title)
                .setMessage(R.string.challenge_delete_dialog_text)
                .setPositiveButton(R.string.challenge_dialog_positive_button_text)
                .setCancelable(false)
                .setListener(new MessageDialog.Listener() {
                    @Override
                    public void onResult(int button) {
                        if (button == DialogInterface.BUTTON_POSITIVE) {
                            quizAnswer = false;
                            progressPushWhenBackPressed();
                            timerAnimation.cancel();
                            cancelTimer();
                            navigateHome();
                        }
                    }
                })
                .create()
                .show(getChildFragmentManager(), null);

    }
    /**
     * While returning from a profile the earlier measurements are kept, because the recorded
     * opponent positions are reused for the next move.
     */
    private void takeDistances(){
        if(!backFromProfile){
            opponentEndX =  getViewDistanceFromLeftBorder(mOpponentImage);
            opponentStartX = getViewDistanceFromLeftBorder(opponentImage);
            opponentEndY = getViewDistanceFromTopBorder(mOpponentImage);
            opponentStartY = getViewDistanceFromTopBorder(opponentImage);

        }
    }
    /**
     * Same load as pushForTakingQuiz, but for the id in challengeIdForGetContest that
     * somethingWentWrongDialog sets; used to reload after a failed push.
     */
    public void newTakingQuizPush() {
        answerResultView.clearAnimation();
        answerResultView.setVisibility(View.GONE);

        mLoadingView.setMode(1);

        WebService ws = App.getInstance().getWebService();

        ws.request(GetPracticeResult.class, "Challenge/GetContest", ParamMap.create()
                        .add("id", challengeIdForGetContest),
                new Response.Listener<GetPracticeResult>() {

                    @Override
                    public void onResponse(GetPracticeResult response) {
                        if (isAlive()) {
                            if (response.isSuccessful()) {
                                if (fromChallenge) {
                                    challengeEnd();
                                }

                                challengeResponse = response;
                                currentChallengeNumber = response.getContest().getPlayer().getResults().size();
                                challenge = response.getContest().getChallenges();
                                contest = response.getContest();
                                setValues();
                                statusText = challengeStatusTextPicker(response.getContest().getPlayer().getStatus());
                                statusColor = challengeStatusColorPicker(response.getContest().getPlayer().getStatus());
                                viewGenerator(fromChallenge);
                                mLoadingView.setMode(0);
                            } else {
                                mLoadingView.setMode(0);
                                inGame = false;
                                noInternetLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
    }
    /**
     * Shown 500 ms after some lost games; cannot be dismissed without a button, and only the
     * positive one acts, by calling navigateHome(0).
     */
    public void lowExperienceDialog(){
        MessageDialog.build(getContext())
                .setTitle(R.string.challenge_low_experience_title)
                .setMessage(R.string.challenge_low_experience_text)
                .setNegativeButton(R.string.challenge_low_experience_cancel_button)
                .setCancelable(false)
                .setPositiveButton(R.string.challenge_low_experience_ok_button)
                .setListener(new MessageDialog.Listener() {
                    @Override
                    public void onResult(int button) {
                        if (button == DialogInterface.BUTTON_POSITIVE) {
                            navigateHome(0);
                        }
                    }
                })
                .create()
                .show(getChildFragmentManager(), null);
    }
    /**
     * Cannot be dismissed without the button, which reloads the current contest through
     * newTakingQuizPush.
     */
    public void somethingWentWrongDialog(){
        MessageDialog.build(getContext())
                .setTitle(R.string.unknown_error_title)
                .setMessage(R.string.challenge_something_went_wrong_text)
                .setCancelable(false)
                .setPositiveButton(R.string.challenge_dialog_positive_button_text)
                .setListener(new MessageDialog.Listener() {
                    @Override
                    public void onResult(int button) {
                        if (button == DialogInterface.BUTTON_POSITIVE) {
                            challengeIdForGetContest =  challengeResponse.getContest().getId();
                            newTakingQuizPush();
                        }
                    }
                })
                .create()
                .show(getChildFragmentManager(), null);
    }
    /**
     * Renders the share layout to an image without it being on screen: the layout is measured with
     * UNSPECIFIED specs, laid out at its natural size, and drawn into an RGB_565 bitmap, which has
     * no alpha channel, before the bitmap goes to the share dialog.
     */
    public void newShareDialog(){
        setValuesToShareDialog();
        shareLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        shareLayout.layout(0, 0, shareLayout.getMeasuredWidth(), shareLayout.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(shareLayout.getMeasuredWidth(), shareLayout.getMeasuredHeight(), Bitmap.Config.RGB_565);
        Canvas c = new Canvas(b);
        shareLayout.draw(c);
        ShareDialog.share(b);
    }
}
