/*
 * Lets the user pick one of the accounts known to XAppManager and signs the app in with it. A
 * fragment made by forUsers starts from a given list and signs in at once if that list holds
 * exactly one user; otherwise the list is filled by queryXApp and by the manager's onAccountFound,
 * onAccountUpdated and onQueryEnded callbacks. Picking a user calls loginWithUser, which requests
 * a session, and onSessionResponse forces web-service authentication with that session and then
 * navigates. The skip button, the loading view's retry and an empty query result all run one skip
 * action, which depends on forLogin.
 */
package com.zenradex.app.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.adapters.XAppAdapter;
import com.zenradex.app.views.LoadingView;
import com.zenradex.app.xapp.XAppManager;
import com.zenradex.core.ImageManager;
import com.zenradex.core.web.AuthenticationResult;

import java.util.List;

public class XAppFragment extends AppFragment implements XAppManager.SessionListener, XAppManager.Listener, XAppAdapter.Listener {

    /**
     * Set only by the forLogin() factory. When true, skipping calls listener.onSkip and a
     * successful sign-in navigates back; when false, skipping logs out and goes home, and sign-in
     * goes home.
     */
    private boolean forLogin;

    private View userRoot;
    private ImageView userAvatar;
    private TextView userName;
    private TextView userEmail;
    private LoadingView loadingView;

    private View listRoot;
    private TextView listTitle;
    private LoadingView listLoadingView;
    private RecyclerView userList;

    private Button skipButton;

    private XAppAdapter userAdapter;
    /**
     * Preset only by forUsers; null makes onCreateView start an account query instead.
     */
    private List<XAppManager.User> users;

    /**
     * May be null; every call through it is guarded.
     */
    private Listener listener;

    @Override
    public boolean isToolbarEnabled() {
        return false;
    }

    @Override
    public boolean isEntryPoint() {
        return true;
    }

    @Override
    public boolean isMenuBlocked() {
        return true;
    }

    @Override
    public Entry getEntry(Fragment currentFragment) {
        return new Entry(null, R.anim.enter_xapp_from_splash, R.anim.exit_splash_to_xapp);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_xapp, container, false);
        userRoot = rootView.findViewById(R.id.user_root);
        userAvatar = rootView.findViewById(R.id.xapp_avatar);
        userName = rootView.findViewById(R.id.xapp_name);
        userEmail = rootView.findViewById(R.id.xapp_email);
        loadingView = rootView.findViewById(R.id.loading_view);

        listRoot = rootView.findViewById(R.id.list_root);
        listTitle = rootView.findViewById(R.id.user_list_title);
        listLoadingView = rootView.findViewById(R.id.user_list_loading_view);
        userList = rootView.findViewById(R.id.user_list);
        skipButton = rootView.findViewById(R.id.skip_button);
        // Login mode hands the decision to the listener; otherwise the current user is logged out
        // before navigating home.
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (forLogin) {
                    if (listener != null) {
                        listener.onSkip();
                    }
                } else {
                    getApp().getUserManager().logout();
                    navigateHome();
                }
            }
        });

        userList.setLayoutManager(new LinearLayoutManager(getContext()));


        listLoadingView.setLoadingRes(R.string.xapp_searching_accounts);
        loadingView.setLoadingRes(R.string.xapp_logging_in);
        loadingView.setErrorRes(R.string.xapp_login_failed);
        // forLogin is read here at view creation, so it must already be set, which both factories
        // do before the fragment is shown.
        loadingView.setButtonRes(forLogin ? R.string.xapp_login_failed_button : R.string.xapp_failed_button);
        // Retry does not request the session again; it performs the skip action.
        loadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                skipButton.performClick();
            }
        });

        // For example, forUsers with a single user hides the list and signs in immediately, while
        // zero, several or null users show the list with the user panel hidden until a pick.
        if (users != null && users.size() == 1) {
            listRoot.setVisibility(View.GONE);
            loginWithUser(users.get(0));
        } else {
            // INVISIBLE rather than GONE keeps the panel laid out, so onClick can read its real
            // positions when it animates.
            userRoot.setVisibility(View.INVISIBLE);

            userAdapter = new XAppAdapter(getContext());
            if (users != null)
                userAdapter.setUsers(users);
            userAdapter.setListener(this);
            userList.setAdapter(userAdapter);

            // Only a null list queries; an empty non-null list shows an empty list and starts no
            // query.
            if (users == null)
                queryXApp();
        }

        if (forLogin) {
            listTitle.setText(R.string.xapp_list_title_login);
            skipButton.setText(R.string.xapp_skip_text_login);
        }

        return rootView;
    }

    /**
     * Fills the user panel, shows a placeholder avatar until a non-null bitmap arrives, and passes
     * this fragment as the session callback so the result reaches onSessionResponse.
     */
    private void loginWithUser(XAppManager.User user) {
        loadingView.setMode(1);
        userName.setText(user.getName());
        userEmail.setText(user.getEmail());
        userAvatar.setImageResource(R.drawable.no_avatar);

        getApp().getImageManager().getAvatar(user.getId(), new ImageManager.Listener() {
            @Override
            public void onResult(Bitmap result) {
                if (result != null)
                    userAvatar.setImageBitmap(result);
            }
        });

        XAppManager xAppManager = getApp().getXAppManager();
        xAppManager.requestSession(user, this);
    }

    @Override
    public void onSessionResponse(String session) {
        // A null session, or one the service does not sign in with, puts the loading view in its
        // error state, whose retry button runs the skip action.
        if (session != null) {
            getApp().getWebService().forceAuthentication(session, new Response.Listener<AuthenticationResult>() {
                @Override
                public void onResponse(AuthenticationResult response) {
                    // The response can arrive after the view is gone, so both branches check
                    // isAlive and getView; on success it waits 1000 ms and checks isVisible again
                    // before navigating.
                    if (response.isSuccessful() && isAlive() && getView() != null) {
                        getView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isVisible()) {
                                    if (forLogin) {
                                        navigateBack();
                                    } else {
                                        navigateHome();
                                    }
                                }
                            }
                        }, 1000);
                    } else if (isAlive() && getView() != null) {
                        // A failed authentication with the view still present switches to the same
                        // mode 2 as a null session; with no view nothing is changed.
                        loadingView.setMode(2);
                    }
                }
            });
        } else {
            loadingView.setMode(2);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // An already authenticated user is sent home when the fragment resumes while visible; the
        // manager listener is still added afterwards.
        if (isVisible() && getApp().getUserManager().isAuthenticated()) {
            navigateHome();
        }

        XAppManager xAppManager = getApp().getXAppManager();
        // Paired with removeListener in onPause, so the fragment is subscribed to account
        // callbacks only while resumed.
        xAppManager.addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        XAppManager xAppManager = getApp().getXAppManager();
        xAppManager.removeListener(this);
    }

    @Override
    public void onClick(XAppManager.User user, final int position) {
        loginWithUser(user);
        userRoot.setVisibility(View.VISIBLE);
        // Hidden until the posted runnable has placed them at the tapped row, so they do not
        // appear at their final place first.
        userAvatar.setVisibility(View.INVISIBLE);
        userName.setVisibility(View.INVISIBLE);
        // Posted so the now-visible panel has been laid out and getLocationInWindow returns its
        // real coordinates.
        userRoot.post(new Runnable() {
            @Override
            public void run() {
                userAvatar.setVisibility(View.VISIBLE);
                userName.setVisibility(View.VISIBLE);

                // position comes from the adapter callback and identifies the tapped row, whose
                // avatar and name are the animation's starting points.
                View v = userList.getLayoutManager().findViewByPosition(position);
                View vAvatar = v.findViewById(R.id.xapp_avatar);
                View vName = v.findViewById(R.id.xapp_name);

                animateViewBack(userAvatar, vAvatar);
                animateViewBack(userName, vName);
                listRoot.setVisibility(View.GONE);
            }
        });

        if (listener != null) {
            listener.onUserSelected(user);
        }
    }

    // Animates the view from the position and size of another view to its own.
    private void animateViewBack(View view, View from) {
        // Example: view at (100, 400) and 200 px wide, from at (40, 900) and 100 px wide, gives
        // translation (-60, 500) and scale 0.5, which then eases back to 0 and 1 over 300 ms.
        int[] pos = new int[2];
        view.getLocationInWindow(pos);
        int[] fromPos = new int[2];
        from.getLocationInWindow(fromPos);

        view.setTranslationX(fromPos[0] - pos[0]);
        view.setTranslationY(fromPos[1] - pos[1]);
        view.setScaleX(from.getWidth() * 1.f / view.getWidth());
        view.setScaleY(from.getHeight() * 1.f / view.getHeight());

        ViewCompat
                .animate(view)
                .translationX(0)
                .translationY(0)
                .scaleX(1)
                .scaleY(1)
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(300)
                .start();
    }

    /**
     * Stores the given list reference; it is read once, when the fragment creates its view.
     */
    public static XAppFragment forUsers(List<XAppManager.User> users) {
        XAppFragment fragment = new XAppFragment();
        fragment.users = users;
        return fragment;
    }

    /**
     * Creates a fragment with no preset users, so its view queries accounts.
     */
    public static XAppFragment forLogin() {
        XAppFragment fragment = new XAppFragment();
        fragment.forLogin = true;
        return fragment;
    }

    /**
     * Shows any accounts the manager already has; with none it hides the list and puts the list
     * loading view in mode 1. queryAccounts then runs in every case, and its results arrive
     * through the listener methods below.
     */
    private void queryXApp() {
        XAppManager xAppManager = getApp().getXAppManager();
        List<XAppManager.User> users = xAppManager.getAccounts();
        if (users.size() > 0) {
            userAdapter.setUsers(users);
        } else {
            listLoadingView.setMode(1);
            listRoot.setVisibility(View.GONE);
        }
        xAppManager.queryAccounts();
    }

    @Override
    public void onAccountFound(XAppManager.User user) {
        // Each found account is appended and the list is revealed, also when queryXApp had hidden
        // it.
        userAdapter.add(user);
        listLoadingView.setMode(0);
        listRoot.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAccountUpdated(XAppManager.User user) {
        // -1 means the account is not in the adapter, so the update is ignored.
        int i = userAdapter.indexOf(user);
        if (i != -1)
            userAdapter.notifyItemChanged(i);
    }

    @Override
    public void onQueryEnded(List<XAppManager.User> users) {
        listLoadingView.setMode(0);
        // A query ending with no accounts runs the skip action automatically.
        if (users.size() == 0)
            skipButton.performClick();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the host; onUserSelected fires on a list pick, onSkip on skipping in login
     * mode.
     */
    public interface Listener {
        void onUserSelected(XAppManager.User user);

        void onSkip();
    }
}
