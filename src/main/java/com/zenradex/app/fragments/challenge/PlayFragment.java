/*
 * Shows the signed-in player's challenge feed under a header with their name, avatar and level,
 * and lets them open contests, clear results or go on to pick an opponent. onCreateView binds
 * views with init, fills the header with setValues, then calls updateView, which either shows the
 * login prompt or calls update to fetch the feed from the web service. The response handler fills
 * the adapter, switches between the list, login button and friend button, and counts contests
 * changed since they were last seen. That count is pushed to the pager's badge listener. A
 * UserManager listener added per view and removed in onDestroyView re-runs the header and load.
 */
package com.zenradex.app.fragments.challenge;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.app.adapters.challenge.PlayAdapter;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.fragments.LoginFragment;
import com.zenradex.app.fragments.PagerFragment;
import com.zenradex.app.fragments.profile.ProfileFragment;
import com.zenradex.app.views.DividerItemDecoration;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.ImageManager;
import com.zenradex.core.ProgressManager;
import com.zenradex.core.UserManager;
import com.zenradex.core.models.User;
import com.zenradex.core.models.challenge.Contest;
import com.zenradex.core.web.GetFeedResult;
import com.zenradex.core.web.ServiceResult;
import com.zenradex.core.web.WebService;

import java.util.ArrayList;

/**
 * Acts as click handler for the header and buttons, as the adapter's listener for opening contests
 * and clearing results, and as the badge source for the enclosing pager tab.
 */
public class PlayFragment extends AppFragment
        implements View.OnClickListener, PlayAdapter.Listener, PagerFragment.BadgeProvider {

    private SwipeRefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;
    private LoadingView mLoadingView;
    private PlayAdapter mAdapter;
    private Button loginButton;
    private Button challengeFriendButton;
    private LinearLayout playFragmentView;
    /**
     * Last successful feed response, or null until the first one arrives; onClick and onResume
     * read its feed and level.
     */
    private GetFeedResult challengeResponse;
    private TextView profileName;
    private TextView profileLevel;
    private ImageView profileImage;

    /**
     * True after a successful non-empty feed and false after an empty one; swipe-to-refresh only
     * reloads while it is true.
     */
    private boolean needRefresh;
    /**
     * Number of feed contests marked as updated; set by updateBadge, reduced by loadContest and
     * reset to zero on user state 0.
     */
    private int badgeItemsCount;

    private UserManager.Listener listener;
    private ProgressManager progressManager;
    private ProgressManager.Listener progressListener;
    private PagerFragment.BadgeListener badgeListener;
    /**
     * User id at the last successful load, compared in onCreateView to drop a feed that belongs to
     * someone else.
     */
    private int loadUserId;
    private int levelFromCache;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created here rather than in onCreateView, so its sections outlive the
        // view and a recreated view can show the previous feed at once.
        mAdapter = new PlayAdapter(getContext(), getFragmentManager());
        mAdapter.setListener(this);
        setName(R.string.page_title_challenges);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_challenge_play, container, false);

        setIsAlive(true);
        init();
        setValues();
        // If another user has signed in since the last load, the kept sections are cleared so the
        // new user never sees the old feed.
        if ((getApp().getUserManager().getId()) != loadUserId) {
            mAdapter.clearSections();
        }
        mRecyclerView.setAdapter(mAdapter);
        // A list that already has items is being restored, so its entry animation is switched off
        // to avoid replaying it.
        if (mAdapter.getItemCount() > 0) {
            mRecyclerView.setLayoutAnimation(null);
        }
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayout.VERTICAL));

        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // update(true) is passed the swipe flag so it does not set the refresh spinner,
                // which the swipe gesture already shows.
                if (needRefresh) {
                    update(true);
                }
            }
        });
        mRefreshLayout.setColorSchemeResources(R.color.app_primary_color_700,
                R.color.app_primary_color,
                R.color.app_accent_color,
                R.color.app_accent_color_700);

        mLoadingView.setErrorRes(R.string.internet_connection_failed);
        mLoadingView.setLoadingRes(R.string.loading);
        mLoadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                // A retry from the error state does a normal load, which shows the full loading
                // view again when the list is empty.
                update(false);
            }
        });

        listener = new UserManager.Listener() {
            @Override
            public void onStateChanged(UserManager user, int state) {
                // Listener for user state changes. State 3 empties the feed even after the view is
                // gone. States 0 and 1 re-run setValues and updateView only while the view is alive, and state 0
                // also resets the badge to zero.
                if (state == 3) {
                    mAdapter.setFeed(new ArrayList<Contest>());
                }
                if (isAlive()) {
                    if (state == 1 || state == 0) {
                        setValues();
                        updateView();
                    }
                    if (state == 0 && badgeListener != null) {
                        badgeItemsCount = 0;
                        badgeListener.onBadgeChanged(PlayFragment.this, 0);
                    }
                }
            }
        };
        // One listener is added per view creation; onDestroyView removes it, so the two calls must
        // stay paired or listeners pile up.
        getApp().getUserManager().addListener(listener);

        updateView();
        return rootView;
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getApp().getUserManager().removeListener(listener);
    }

    @Override
    public void onDestroyViewAfterAnimation() {
        super.onDestroyViewAfterAnimation();
        // The adapter outlives the view, so it is detached here to release the old RecyclerView;
        // the null check makes a repeated call do nothing.
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
            mRecyclerView = null;
            mRefreshLayout = null;
            mLoadingView = null;
        }
    }

    public void init() {
        playFragmentView = rootView.findViewById(R.id.play_fragment_view);
        loginButton = rootView.findViewById(R.id.login_please_button);
        mLoadingView = rootView.findViewById(R.id.loading_view);
        mRefreshLayout = rootView.findViewById(R.id.refresh_layout);
        mRecyclerView = rootView.findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        profileName = rootView.findViewById(R.id.profile_name);
        profileLevel = rootView.findViewById(R.id.profile_level);
        profileImage = rootView.findViewById(R.id.profile_image);

        mRecyclerView.setLayoutManager(layoutManager);
        loginButton = rootView.findViewById(R.id.login_please_button);
        loginButton.setOnClickListener(this);
        challengeFriendButton = rootView.findViewById(R.id.challeng_friend_button);
        challengeFriendButton.setOnClickListener(this);
        profileImage.setOnClickListener(this);
    }

    public void createPagerFragment() {
        PagerFragment pagerFragment = new PagerFragment();
        pagerFragment.setName(getString(R.string.page_title_choose_opponent));
        pagerFragment.addFragment(R.string.page_title_challenge_search, FriendsSearchFragment.class);
        pagerFragment.addFragment(R.string.page_title_challenge_facebook, FacebookFriendsSearchFragment.class);
        navigate(pagerFragment);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.login_please_button:
                // When the player is signed in and the last feed came back empty, the login button
                // serves as the entry point for a first challenge and opens opponent selection; in
                // every other case it opens the login screen.
                if (challengeResponse != null && challengeResponse.getFeed().size() == 0 &&
                        getApp().getUserManager().isAuthenticated()) {
                    createPagerFragment();
                } else {
                    navigate(new LoginFragment());
                }
                break;
            case R.id.profile_image:
                // A User is built from the current user's id, name and avatar flag so the profile
                // screen opens on the player's own profile.
                User user = new User();
                user.setId(App.getInstance().getUserManager().getId());
                user.setName(App.getInstance().getUserManager().getName());
                user.setHasAvatar(App.getInstance().getUserManager().hasAvatar());
                navigate(ProfileFragment.forUser(user));
                break;
            case R.id.challeng_friend_button:
                // Opponent selection needs the network, so without it a no-connection dialog is
                // shown instead.
                if ((getApp().getWebService().isNetworkAvailable())) {
                    createPagerFragment();
                } else {
                    MessageDialog.showNoConnectionDialog(getContext(), getChildFragmentManager());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Counts contests whose server update time is later than the time stored as last seen, and
     * marks each such contest as updated. If no seen times are stored yet, every contest is
     * stamped with now, so a first load shows a badge of zero. Example: lastUpdate 1000 against
     * lastSeen 900 adds one; 900 against 900 adds nothing.
     */
    private void updateBadge(ArrayList<Contest> feed) {
        badgeItemsCount = 0;
        ProgressManager progressManager = getApp().getProgressManager();
        if (progressManager.hasContestUpdateData()) {
            for (int i = 0; i < feed.size(); i++) {
                Contest contest = feed.get(i);
                long lastUpdate = contest.getLastUpdate().getTime();
                long lastSeen = progressManager.getContestUpdate(contest.getId());
                if (lastUpdate > lastSeen) {
                    badgeItemsCount++;
                    contest.setIsUpdated(true);
                }
            }
        } else {
            progressManager.setContestUpdate(feed, System.currentTimeMillis());
        }
        if (badgeListener != null) {
            badgeListener.onBadgeChanged(this, badgeItemsCount);
        }
    }

    public void setValues() {
        profileName.setText(App.getInstance().getUserManager().getName());
        // The placeholder is set first so it stays when the user has no avatar, and is replaced
        // only when the cache listener delivers a bitmap.
        profileImage.setImageResource(R.drawable.no_avatar);
        if (App.getInstance().getUserManager().hasAvatar()) {
            App.getInstance().getImageManager().getAvatarFromCache(getApp().getUserManager().getId(), new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap result) {
                    profileImage.setImageBitmap(result);
                }
            });
        }

        progressManager = getApp().getProgressManager();
        levelFromCache = progressManager.getLevel();
        // A level of 0 from ProgressManager is shown as level 1.
        if (progressManager.getLevel() != 0) {
            String levelText = String.format(getResources().getString(R.string.challenge_players_level), progressManager.getLevel());
            profileLevel.setText(levelText);
        } else {
            String levelText = String.format(getResources().getString(R.string.challenge_players_level), 1);
            profileLevel.setText(levelText);
        }
    }

    /**
     * With an empty adapter the whole loading view is shown and both buttons hidden; with items
     * the list stays visible and the refresh spinner is set, unless a swipe already started it.
     */
    private void update(final boolean isSwipe) {
        if (mAdapter.getItemCount() == 0) {
            loginButton.setVisibility(View.GONE);
            challengeFriendButton.setVisibility(View.GONE);
            mLoadingView.setMode(1);
        } else {
            loginButton.setVisibility(View.GONE);
            challengeFriendButton.setVisibility(View.VISIBLE);
            if (!isSwipe)
                mRefreshLayout.setRefreshing(true);
        }

        final WebService ws = App.getInstance().getWebService();
        ws.request(GetFeedResult.class,
                "Challenge/GetContestFeed",
                null,
                new Response.Listener<GetFeedResult>() {
                    @Override
                    public void onResponse(GetFeedResult response) {
                        // The response can arrive after the view is destroyed, so nothing is
                        // touched unless the fragment is still alive.
                        if (isAlive()) {
                            if (response.isSuccessful()) {
                                needRefresh = true;
                                // Recording the loading user's id lets onCreateView detect a
                                // change of user later.
                                loadUserId = getApp().getUserManager().getId();
                                challengeResponse = response;
                                String levelText = String.format(getResources().getString(R.string.challenge_players_level), challengeResponse.getLevel());
                                profileLevel.setText(levelText);
                                // An empty feed hides the list, shows the login button as the
                                // entry point, blocks swipe refresh and clears the badge.
                                if (challengeResponse.getFeed().size() == 0) {
                                    needRefresh = false;
                                    mRefreshLayout.setEnabled(false);
                                    // updateBadge is still called with the empty feed so the count
                                    // drops to zero and the listener hears it.
                                    updateBadge(challengeResponse.getFeed());
                                    mRecyclerView.setVisibility(View.GONE);
                                    loginButton.setVisibility(View.VISIBLE);
                                    challengeFriendButton.setVisibility(View.GONE);
                                    mLoadingView.setMode(0);

                                } else {
                                    needRefresh = true;
                                    updateBadge(challengeResponse.getFeed());
                                    if (mLoadingView != null) {
                                        mLoadingView.setMode(0);
                                    }
                                    mRecyclerView.setVisibility(View.VISIBLE);
                                    challengeFriendButton.setVisibility(View.VISIBLE);
                                    // Read before setFeed at the end of this branch, so it tells
                                    // whether the list was empty before this response; only a
                                    // first fill plays the entry animation.
                                    boolean wasEmpty = mAdapter.getItemCount() == 0;
                                    mRefreshLayout.setEnabled(true);
                                    mLoadingView.setMode(0);
                                    if (wasEmpty) {
                                        mRecyclerView.scheduleLayoutAnimation();
                                        Animation slideUp = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_zoom);
                                        mRecyclerView.startAnimation(slideUp);
                                    }
                                }

                                // Runs after updateBadge, so the contests handed to the adapter
                                // already carry their updated marks.
                                mAdapter.setFeed(response.getFeed());
                            } else if (mAdapter.getItemCount() == 0) {
                                mRecyclerView.invalidate();
                                mLoadingView.setMode(2);
                            }

                            // Cleared for success and failure alike, so a spinner started by a
                            // swipe or by update never stays on.
                            mRefreshLayout.setRefreshing(false);

                        }
                    }
                });
    }

    /**
     * Called on view creation and on user state changes; a signed-in user triggers a fetch, anyone
     * else sees only the login button.
     */
    public void updateView() {
        if (getApp().getUserManager().isAuthenticated()) {
            loginButton.setVisibility(View.GONE);
            playFragmentView.setVisibility(View.VISIBLE);
            // Swipe refresh starts enabled only when the adapter already holds contests; the
            // response handler sets it again after loading.
            mRefreshLayout.setEnabled(mAdapter.getItemCount() > 0);

            update(false);

        } else {
            mLoadingView.setMode(0);
            loginButton.setVisibility(View.VISIBLE);
            playFragmentView.setVisibility(View.GONE);
        }
    }

    /**
     * Opening a contest stamps its last-seen time with now, so the next updateBadge no longer
     * counts it. If it was marked, the badge is reduced by one and re-sent at once.
     */
    @Override
    public void loadContest(Contest contest, String statusText, @ColorInt int statusColor) {

        navigate(ResultFragment.forContest(contest, statusText, statusColor));
        App.getInstance().getProgressManager().setContestUpdate(contest.getId(), System.currentTimeMillis());
        if (contest.isUpdated()) {
            badgeItemsCount--;
            contest.setIsUpdated(false);
            if (badgeListener != null) {
                badgeListener.onBadgeChanged(this, badgeItemsCount);
            }
        }
    }

    @Override
    public void clearResults() {
        // Asks the server to clear contest results and, on success, removes the adapter's last
        // section; the null check covers a response that arrives after the adapter is gone.
        getApp().getWebService().request(
                ServiceResult.class,
                "Challenge/ClearContestResults",
                null,
                new Response.Listener<ServiceResult>() {
                    @Override
                    public void onResponse(ServiceResult response) {
                        if (response.isSuccessful() && mAdapter != null) {
                            mAdapter.removeLastSection();
                        }
                    }
                });
    }

    @Override
    public int getBadgeCount() {
        // Reports the count from the last updateBadge as adjusted by opened contests, for the
        // pager's tab badge.
        return badgeItemsCount;
    }

    @Override
    public void setBadgeListener(PagerFragment.BadgeListener listener) {
        badgeListener = listener;
    }

    @Override
    public boolean onBackPressed() {

        return super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Before the first successful load challengeResponse is null, the call throws and the
            // empty catch leaves the level text as setValues wrote it.
            String levelText = String.format(getResources().getString(R.string.challenge_players_level), challengeResponse.getLevel());
            profileLevel.setText(levelText);
        } catch (Exception e) {
        }
    }

    public interface clearBadgeCount {
        void clear();
    }
}
