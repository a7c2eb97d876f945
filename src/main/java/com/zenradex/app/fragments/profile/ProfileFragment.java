/*
 * Shows a user's profile: name, avatar, level and XP, total wins and losses, a head-to-head
 * record, and a grid of achievements capped at two rows. The arguments written by the forUser
 * factories choose the user, and with no arguments the signed-in user is shown. populateFromArgs
 * fills the header at once from the arguments or UserManager, then load sends "GetProfile". A
 * successful reply is kept in cachedResult and drawn by setDetails(GetProfileResult), and the
 * challenge, edit and achievement actions read it too. cachedResult outlives the view, so a
 * rebuilt view redraws from it without a new request, while reset clears it and starts over.
 */
package com.zenradex.app.fragments.profile;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.app.adapters.AchievementGridAdapter;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.fragments.AchievementsFragment;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.fragments.EditProfileFragment;
import com.zenradex.app.fragments.LoginFragment;
import com.zenradex.app.fragments.challenge.ResultFragment;
import com.zenradex.app.views.CircleProgressBar;
import com.zenradex.app.views.LevelProgressBar;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.ImageManager;
import com.zenradex.core.UserManager;
import com.zenradex.core.models.Achievement;
import com.zenradex.core.models.IUserItem;
import com.zenradex.core.models.User;
import com.zenradex.core.util.BundleBuilder;
import com.zenradex.core.web.GetProfileResult;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ServiceError;
import com.zenradex.core.web.ServiceResult;

public class ProfileFragment extends AppFragment {

    /**
     * Profile being shown, set by populateFromArgs and reused by the retry listener, so a retry
     * reloads the same user.
     */
    private int id;

    private ImageView avatarView;
    private TextView nameText;
    private TextView levelText;
    private TextView pointsText;
    private LoadingView loadingView;
    private TextView h2hVersusText;
    private TextView h2hWonText;
    private TextView h2hLostText;
    private TextView h2hDifferenceText;
    private CircleProgressBar h2hProgress;
    private Button challengeButton;
    private Button resetButton;
    private Button editButton;
    private LevelProgressBar levelProgressBar;

    private ViewGroup resultsView;
    private ProgressBar resultProgress;
    private TextView wonText;
    private TextView lostText;

    private ViewGroup achievementsView;

    private ViewGroup h2hView;
    private GridView achievementsGridView;
    private AchievementGridAdapter adapter;

    /**
     * Last successful "GetProfile" reply, or null until one arrives and again after a reset; it is
     * kept across view recreation.
     */
    private GetProfileResult cachedResult;
    /**
     * Cleared by withArgs and by populateFromArgs whenever arguments exist, so only an instance
     * built without arguments reports the menu as enabled.
     */
    private boolean isMenuEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setName(R.string.page_title_profile);

        adapter = new AchievementGridAdapter(getContext());
    }

    @Override
    public boolean isMenuEnabled() {
        return isMenuEnabled;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_modern_profile, container, false);
        avatarView = rootView.findViewById(R.id.profile_avatar);
        nameText = rootView.findViewById(R.id.profile_name);
        levelText = rootView.findViewById(R.id.profile_level);
        pointsText = rootView.findViewById(R.id.profile_points);
        loadingView = rootView.findViewById(R.id.loading_view);
        challengeButton = rootView.findViewById(R.id.profile_challenge);
        resetButton = rootView.findViewById(R.id.profile_reset);
        editButton = rootView.findViewById(R.id.profile_edit);

        resultsView = rootView.findViewById(R.id.profile_results);
        resultProgress = rootView.findViewById(R.id.results_progress);
        wonText = rootView.findViewById(R.id.results_won);
        lostText = rootView.findViewById(R.id.results_lost);
        levelProgressBar = rootView.findViewById(R.id.profile_level_bar);

        h2hView = rootView.findViewById(R.id.profile_h2h);
        h2hProgress = rootView.findViewById(R.id.h2h_progress);
        h2hWonText = rootView.findViewById(R.id.h2h_won);
        h2hLostText = rootView.findViewById(R.id.h2h_lost);
        h2hDifferenceText = rootView.findViewById(R.id.h2h_difference);
        h2hVersusText = rootView.findViewById(R.id.h2h_versus);

        achievementsView = rootView.findViewById(R.id.achievements);
        achievementsGridView = rootView.findViewById(R.id.achievements_grid_view);
        Button allAchievementsButton = rootView.findViewById(R.id.profile_achievements_button);

        // Run before any data arrives so the adapter's item cap already matches the column count.
        updateAchievementColumns();
        achievementsGridView.setAdapter(adapter);
        adapter.setItemClickListener(new AchievementGridAdapter.ItemClickListener() {
            @Override
            public void onClick(Achievement item) {
                showAchievements(item.getId());
            }
        });

        allAchievementsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAchievements(-1);
            }
        });

        challengeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signed-out users are sent to login. For a signed-in user, a tap before the
                // profile has loaded does nothing, because the User passed to ResultFragment is
                // copied from cachedResult.
                if (getApp().getUserManager().isAuthenticated()) {
                    if (cachedResult != null) {
                        User user = new User();
                        user.setId(cachedResult.getId());
                        user.setHasAvatar(cachedResult.hasAvatar());
                        user.setName(cachedResult.getName());
                        user.setLevel(cachedResult.getLevel());

                        navigate(ResultFragment.forUser(user, true));
                    }
                }
                else navigate(LoginFragment.createBackStackAware());
            }
        });

        loadingView.setErrorRes(R.string.internet_connection_failed);
        // Retry reloads the id last set by populateFromArgs.
        loadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                 load(id);
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageDialog.build(getContext())
                        .setTitle(R.string.profile_reset_title)
                        .setMessage(R.string.profile_reset_text)
                        .setNegativeButton(R.string.action_cancel)
                        .setPositiveButton(R.string.action_reset)
                        .setListener(new MessageDialog.Listener() {
                            @Override
                            public void onResult(int result) {
                                // Visibilities and the loading mode are saved before everything is
                                // hidden, so a failed reset can restore the screen exactly as it
                                // was.
                                if (result == DialogInterface.BUTTON_POSITIVE) {
                                    final int achievementsVisibility = achievementsView.getVisibility();
                                    final int resultsVisibility = resultsView.getVisibility();
                                    final int h2hVisibility = h2hView.getVisibility();
                                    final int lpbVisibility = levelProgressBar.getVisibility();
                                    final int loadingMode = loadingView.getMode();

                                    achievementsView.setVisibility(View.GONE);
                                    resultsView.setVisibility(View.GONE);
                                    h2hView.setVisibility(View.GONE);
                                    levelProgressBar.setVisibility(View.GONE);
                                    loadingView.setMode(1);

                                    getApp().getWebService().request(ServiceResult.class, "ResetProgress", null, new Response.Listener<ServiceResult>() {
                                        @Override
                                        public void onResponse(ServiceResult response) {
                                            // On success, local progress and user state are also
                                            // cleared. With cachedResult null, populateFromArgs
                                            // redraws the header, and load hides the content and
                                            // refetches.
                                            if (response.isSuccessful()) {
                                                getApp().getProgressManager().reset();
                                                getApp().getUserManager().notifyReset();
                                                cachedResult = null;
                                                populateFromArgs();
                                            } else if (isAlive()) {
                                                // A page left before the answer has nothing to put
                                                // back and no dialog to show.
                                                achievementsView.setVisibility(achievementsVisibility);
                                                resultsView.setVisibility(resultsVisibility);
                                                h2hView.setVisibility(h2hVisibility);
                                                levelProgressBar.setVisibility(lpbVisibility);
                                                loadingView.setMode(loadingMode);

                                                if (response.getError() == ServiceError.NO_CONNECTION)
                                                    MessageDialog.showNoConnectionDialog(getContext(), getChildFragmentManager());
                                                else MessageDialog.showUnknownErrorDialog(getContext(), getChildFragmentManager());
                                            }
                                        }
                                    });
                                }
                            }
                        })
                        .create().show(getChildFragmentManager());
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes cachedResult; setDetails keeps this button disabled until a reply has
                // been cached.
                navigate(EditProfileFragment.forProfile(cachedResult));
            }
        });

        // Hidden by default; only setDetails(GetProfileResult) shows it, and only for the
        // signed-in user's own profile.
        levelProgressBar.setVisibility(View.GONE);

        // A view rebuilt while a reply is cached is redrawn from it with no request; otherwise the
        // header comes from the arguments and a load starts.
        if (cachedResult == null) {
            populateFromArgs();
        } else {
            setDetails(cachedResult);
        }

        return rootView;
    }

    /**
     * The all-achievements button passes -1, and a grid tap passes the tapped achievement's id.
     */
    private void showAchievements(int selectedId) {
        navigate(AchievementsFragment.create(cachedResult.getAchievements(), selectedId));
    }

    /**
     * Without arguments the signed-in user is shown, and nothing happens if no one is signed in.
     * With arguments, a missing or 0 id falls back to the signed-in user's id. If that is also 0,
     * the method returns before loading; forUser(0) in that state leaves the bare layout.
     */
    private void populateFromArgs() {
        Bundle args = getArguments();
        UserManager userManager = getApp().getUserManager();
        if (args == null) {
            if (!userManager.isAuthenticated())
                return;
            id = userManager.getId();
            setDetails(id, userManager.getName(), userManager.hasAvatar());
        } else {
            isMenuEnabled = false;
            id = args.getInt("id", userManager.getId());

            if (id == 0) id = userManager.getId();
            if (id == 0) return;

            String name = args.getString("name");
            boolean hasAvatar = args.getBoolean("hasAvatar", false);
            setDetails(id, name, hasAvatar);
        }


        load(id);
    }

    private void load(int id) {
        // The content is hidden only on a first load; when a reply is already cached, a retry
        // keeps the old content on screen while it waits.
        if (cachedResult == null) {
            achievementsView.setVisibility(View.GONE);
            resultsView.setVisibility(View.GONE);
            h2hView.setVisibility(View.GONE);
            loadingView.setMode(1);
            levelProgressBar.setVisibility(View.GONE);
        }

        getApp().getWebService().request(GetProfileResult.class, "GetProfile", ParamMap.create()
                .add("id", id), new Response.Listener<GetProfileResult>() {
            @Override
            public void onResponse(GetProfileResult response) {
                // The reply can arrive after the fragment has gone, so nothing is touched then.
                if (!isAlive())
                    return;

                if (response.isSuccessful()) {
                    cachedResult = response;
                    setDetails(response);
                    achievementsView.setVisibility(View.VISIBLE);
                    loadingView.setMode(0);
                } else if (cachedResult == null) {
                    loadingView.setMode(2);
                }
            }
        });
    }

    /**
     * Header-only fill that works before any reply arrives: name, avatar, and which buttons show,
     * depending on whether id is the signed-in user's. Level and points are hidden here and shown
     * again only by the GetProfileResult overload.
     */
    private void setDetails(int id, String name, boolean hasAvatar) {
        nameText.setText(name);
        // The placeholder is set first so a missing or failed avatar never leaves an earlier
        // image; the listener ignores a null bitmap.
        avatarView.setImageResource(R.drawable.no_avatar);

        boolean isCurrentUser = id == getApp().getUserManager().getId();

        if (hasAvatar) {
            ImageManager.Listener listener = new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap result) {
                    if (result != null)
                        avatarView.setImageBitmap(result);
                }
            };
            if (isCurrentUser)
                getApp().getImageManager().getAvatarFromCacheAndUpdate(id, listener);
            else getApp().getImageManager().getAvatar(id, listener);
        }

        levelText.setVisibility(View.INVISIBLE);
        pointsText.setVisibility(View.INVISIBLE);

        // When play is disabled, the challenge button keeps whatever visibility the layout gave
        // it.
        if (getApp().isPlayEnabled())
            challengeButton.setVisibility(isCurrentUser ? View.GONE : View.VISIBLE);

        resetButton.setVisibility(isCurrentUser ? View.VISIBLE : View.GONE);
        editButton.setVisibility(isCurrentUser ? View.VISIBLE : View.GONE);
        // Edit is enabled only once a reply is cached, because EditProfileFragment receives
        // cachedResult.
        editButton.setEnabled(cachedResult != null);
    }

    private void setDetails(GetProfileResult result) {
        setDetails(result.getId(), result.getName(), result.hasAvatar());

        levelText.setText(getString(R.string.profile_level_format, result.getLevel()));
        pointsText.setText(getString(R.string.profile_xp_format, result.getXp()));

        levelText.setVisibility(View.VISIBLE);
        pointsText.setVisibility(View.VISIBLE);

        wonText.setText(getString(R.string.profile_won_format, result.getTotalWins()));
        lostText.setText(getString(R.string.profile_lost_format, result.getTotalLoses()));
        // Example: 7 wins and 3 losses give a bar with max 10 filled to 7; 0 and 0 give a max of
        // 0.
        resultProgress.setMax(result.getTotalWins() + result.getTotalLoses());
        resultProgress.setProgress(result.getTotalWins());

        if (result.getId() == getApp().getUserManager().getId()) {
            levelProgressBar.setVisibility(View.VISIBLE);
            levelProgressBar.setValue(getApp().getProgressManager().getLevelArray(), result.getLevel(), result.getXp());
        }

        // Shown only when play is enabled and either head-to-head count is above zero. The local
        // wins takes getLoses and loses takes getWins. For example, getWins 2 and getLoses 5 give
        // wins 5, loses 2 and difference 3, shown as "+3" in the primary color. A difference of 0
        // shows "0" in that same color, and a negative one keeps its own minus sign and uses the
        // 700 color.
        if (getApp().isPlayEnabled() && (result.getWins() > 0 || result.getLoses() > 0)) {
            int loses = result.getWins();
            int wins = result.getLoses();
            // Edge limit set before max and progress for the circular bar.
            h2hProgress.setEdgeLimit(3);
            h2hProgress.setMax(wins + loses);
            h2hProgress.setProgress(wins);

            h2hWonText.setText(getString(R.string.profile_won_format, wins));
            h2hLostText.setText(getString(R.string.profile_lost_format, loses));

            int difference = wins - loses;
            h2hDifferenceText.setText((difference > 0 ? "+" : "") + difference);
            h2hDifferenceText.setTextColor(ContextCompat.getColor(getContext(), difference >= 0 ? R.color.app_primary_color : R.color.app_primary_color_700));

            h2hVersusText.setText(getString(R.string.profile_h2h_format, result.getName()));

            h2hView.setVisibility(View.VISIBLE);
        } else h2hView.setVisibility(View.GONE);

        // Total results are shown only when play is enabled, whoever the profile belongs to.
        resultsView.setVisibility(getApp().isPlayEnabled() ? View.VISIBLE : View.GONE);

        // The full list goes to the adapter, which shows only as many items as
        // updateAchievementColumns allows; showAchievements passes the whole list on from
        // cachedResult.
        adapter.setAchievements(result.getAchievements());
        achievementsView.setVisibility(View.VISIBLE);
    }

    /**
     * The id, name and hasAvatar stored here are read by populateFromArgs to draw the header
     * before "GetProfile" answers.
     */
    public static ProfileFragment forUser(IUserItem user) {
        return withArgs(new BundleBuilder()
                .putInt("id", user.getUserId())
                .putString("name", user.getName())
                .putBoolean("hasAvatar", user.hasAvatar())
                .toBundle());
    }

    /**
     * Also stores the email, which populateFromArgs does not read.
     */
    public static ProfileFragment forUser(User user) {
        return withArgs(new BundleBuilder()
                .putInt("id", user.getId())
                .putString("name", user.getName())
                .putString("email", user.getEmail())
                .putBoolean("hasAvatar", user.hasAvatar())
                .toBundle());
    }

    /**
     * Fixes the signed-in id at creation time and goes through the argument path, so unlike an
     * instance built without arguments, its menu is disabled.
     */
    public static ProfileFragment forUser() {
        return forUser(App.getInstance().getUserManager().getId());
    }

    public static ProfileFragment forUser(int id) {
        return withArgs(new BundleBuilder()
                .putInt("id", id)
                .toBundle());
    }

    /**
     * Presets isMenuEnabled to false for every factory-built instance.
     */
    private static ProfileFragment withArgs(Bundle args) {
        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(args);
        fragment.isMenuEnabled = false;
        return fragment;
    }

    @Override
    public void onOrientationChange(int orientation) {
        super.onOrientationChange(orientation);
        updateAchievementColumns();
    }

    /**
     * The grid view is null before onCreateView, so an earlier rotation is ignored. The adapter is
     * capped at two rows, so 4 columns allow 8 achievements.
     */
    private void updateAchievementColumns() {
        if (achievementsGridView != null) {
            int itemsPerRow = getResources().getInteger(R.integer.profile_achievements_per_row);
            achievementsGridView.setNumColumns(itemsPerRow);
            adapter.setMaxItems(itemsPerRow * 2);
        }
    }
}
