/*
 * Shows the signed-in user's Facebook friends, fetched from Challenge/GetFacebookFriends.
 * loadPlayers runs when the view is created, on retry, after a successful social login, and when
 * the tab becomes visible with at most one friend listed. A failure carrying fault 256 shows a
 * Facebook login button instead of the error state; the button calls connectFacebook, whose
 * outcome arrives in onSocialConnectionSuccess or onSocialConnectionFailure. Tapping a friend
 * opens ResultFragment for that user.
 */
package com.zenradex.app.fragments.challenge;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.app.adapters.challenge.SearchFriendsAdapter;
import com.zenradex.app.dialogs.LoadingDialog;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.fragments.SocialInputFragment;
import com.zenradex.app.views.DividerItemDecoration;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.models.User;
import com.zenradex.core.web.AuthenticationResult;
import com.zenradex.core.web.GetUsersResult;

public class FacebookFriendsSearchFragment extends SocialInputFragment implements SearchFriendsAdapter.OnFeedItemClickListener {
    private RecyclerView recyclerView;
    private SearchFriendsAdapter adapter;
    private LoadingView loadingView;
    /**
     * Size of the last successful list; it stays 0 until one arrives, which makes
     * setMenuVisibility reload.
     */
    private int listSize;
    private boolean noInternet;
    private Button loginWithFacebookButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance in onCreate, so a recreated view reuses the same
        // adapter and its users.
        adapter = new SearchFriendsAdapter(getContext());
        adapter.setOnFeedItemClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_facebook_friends_search, container, false);
        loadingView = rootView.findViewById(R.id.loading_view);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        loginWithFacebookButton = rootView.findViewById(R.id.login_facebook);
        loadingView.setErrorRes(R.string.no_internet_connection_message);
        loadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                loadPlayers();
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayout.VERTICAL));
        recyclerView.setAdapter(adapter);
        loginWithFacebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectFacebook();
            }
        });
        loadPlayers();
        return rootView;
    }

    public void loadPlayers() {
        // Every load starts with the button hidden; only the fault-256 failure shows it again.
        loginWithFacebookButton.setVisibility(View.GONE);
        loadingView.setMode(1);
        // The request sends no parameters; the server picks the friends of the signed-in user.
        getApp().getWebService().request(GetUsersResult.class, "Challenge/GetFacebookFriends", null, new Response.Listener<GetUsersResult>() {
            @Override
            public void onResponse(GetUsersResult response) {
                if (response.isSuccessful()) {
                    listSize = response.getUsers().size();
                    loadingView.setMode(0);
                    adapter.setUsers(response.getUsers());
                    recyclerView.setVisibility(View.VISIBLE);
                } else {
                    // Both failure branches hide the list, so earlier results are not shown beside
                    // the error or the button.
                    recyclerView.setVisibility(View.GONE);
                    // With fault 256 the loading view is cleared and the Facebook button offered;
                    // any other failure uses mode 2, whose retry calls loadPlayers.
                    if (response.getError().hasFault(256)) {
                        loadingView.setMode(0);
                        loginWithFacebookButton.setVisibility(View.VISIBLE);
                    } else {
                        loadingView.setMode(2);
                    }
                }
            }
        });
    }

    @Override
    protected void onSocialConnectionSuccess(final String service, final String accessToken, final String accessTokenExtra) {
        // The dialog covers the login request and is dismissed first in the callback, whatever the
        // outcome.
        final LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.show(getChildFragmentManager());
        getApp().getUserManager().loginWithAccessToken(service, accessToken, accessTokenExtra, new Response.Listener<AuthenticationResult>() {
            @Override
            public void onResponse(AuthenticationResult response) {
                loadingDialog.dismiss();
                if (response.isSuccessful()) {
                    // After logging in with the Facebook token the friend list is requested again,
                    // now expected to succeed.
                    loadPlayers();
                } else {
                    handleSocialAuthenticationError(response);
                }
            }
        });
    }

    @Override
    protected void onSocialConnectionFailure(String service) {
        MessageDialog.showUnknownErrorDialog(getContext(), getChildFragmentManager());
    }

    @Override
    public void onItemClick(User user) {
        // Opens the result screen for the tapped friend with the flag set to true.
        navigate(ResultFragment.forUser(user, true));
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Each time the tab becomes visible with zero or one friend listed and a network
        // available, it reloads. With two or more friends the existing list is kept. Before its
        // view is created the tab is left to onCreateView, which loads.
        if (menuVisible && listSize <= 1 && getView() != null && getApp().getWebService().isNetworkAvailable()) {
            recyclerView.setVisibility(View.GONE);
            loadPlayers();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hides the soft keyboard whenever this tab becomes visible to the user.
        if (isVisibleToUser) App.getInstance().hideSoftKeyboard();
    }
}
