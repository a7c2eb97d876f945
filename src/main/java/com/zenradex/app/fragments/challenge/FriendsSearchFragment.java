/*
 * Searches players by name through Challenge/FindPlayers and lists the matches. The first load
 * runs when the view is created and uses lastSearchingText, and later loads run on each submitted
 * query or on retry. A response leads to a list, a no-user message, or an error state whose retry
 * repeats the search bar's current text. The random-player button and tapped results both open
 * ResultFragment.
 */
package com.zenradex.app.fragments.challenge;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.app.adapters.challenge.FacebookFriendsSearchAdapter;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.views.DividerItemDecoration;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.models.User;
import com.zenradex.core.web.GetUsersResult;
import com.zenradex.core.web.ParamMap;

public class FriendsSearchFragment extends AppFragment implements FacebookFriendsSearchAdapter.OnFeedItemClickListener {

    private RecyclerView recyclerView;
    private SearchView searchBar;
    private FacebookFriendsSearchAdapter adapter;
    private LoadingView loadingView;
    private Button randomPlayer;
    private TextView noUserText;
    /**
     * Last submitted query, kept in the fragment instance; the first load after view creation
     * sends it, so an empty name before anything is submitted.
     */
    private String lastSearchingText = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search_friends, container, false);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        searchBar = rootView.findViewById(R.id.search_view);
        loadingView = rootView.findViewById(R.id.loading_view);
        loadingView.setErrorRes(R.string.no_internet_connection_message);
        loadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                // Retry reads the search bar, which can differ from lastSearchingText if the text
                // was edited without submitting.
                loadPlayers(searchBar.getQuery().toString());
            }
        });
        randomPlayer = rootView.findViewById(R.id.random_player);
        randomPlayer.setClickable(true);
        noUserText = rootView.findViewById(R.id.no_user_text);
        randomPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigate(ResultFragment.forRandom());
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        adapter = new FacebookFriendsSearchAdapter(getContext());
        adapter.setOnFeedItemClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayout.VERTICAL));
        searchBar.setQueryHint(getResources().getString(R.string.challenge_player_search_bar_hint_text));
        searchBar.setOnQueryTextListener(new android.support.v7.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false lets SearchView perform its default submit action after this
                // search starts.
                lastSearchingText = s;
                recyclerView.setVisibility(View.GONE);
                loadPlayers(s);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Typing alone starts no search; only a submit queries the server.
                return false;
            }
        });
        // The list stays hidden until the first response decides between list, message and error.
        recyclerView.setVisibility(View.GONE);
        loadPlayers(lastSearchingText);

        return rootView;
    }

    /**
     * Each call clears the no-user message and puts the loading view in mode 1; the response then
     * picks exactly one of list, message or error.
     */
    public void loadPlayers(String name) {
        noUserText.setVisibility(View.GONE);
        loadingView.setMode(1);
        getApp().getWebService().request(GetUsersResult.class, "Challenge/FindPlayers", ParamMap.create().add("name", name), new Response.Listener<GetUsersResult>() {
            @Override
            public void onResponse(GetUsersResult response) {
                if (response.isSuccessful()) {
                    loadingView.setMode(0);
                    // An empty result hides the list and shows the message; the adapter keeps its
                    // previous users, only hidden.
                    if (response.getUsers().size() == 0) {
                        recyclerView.setVisibility(View.GONE);
                        noUserText.setVisibility(View.VISIBLE);
                    } else {
                        noUserText.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        adapter.setUsers(response.getUsers());
                    }
                } else {
                    // Mode 2 leaves the list's visibility unchanged; its retry runs loadPlayers
                    // with the current query.
                    loadingView.setMode(2);
                }
            }
        });
    }

    @Override
    public void onItemClick(User user) {
        // Same navigation as the Facebook friends tab: the result screen for that user with the
        // flag true.
        navigate(ResultFragment.forUser(user, true));
    }

    /**
     * Shows a dialog that cannot be cancelled; only the positive button navigates home. The return
     * value is always true.
     */
    public boolean showChallengeLimitPopUp() {
        MessageDialog.build(getContext())
                .setTitle(R.string.challenge_limit_popUp_title)
                .setMessage(R.string.challenge_limit_popUp_text)
                .setPositiveButton(R.string.challenge_dialog_positive_button_text)
                .setCancelable(false)
                .setListener(new MessageDialog.Listener() {
                    @Override
                    public void onResult(int result) {
                        if (result == DialogInterface.BUTTON_POSITIVE) {
                            navigateHome();
                        }
                    }
                })
                .create()
                .show(getChildFragmentManager());
        return true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hides the soft keyboard whenever this tab becomes visible to the user.
        if (isVisibleToUser) App.getInstance().hideSoftKeyboard();
    }
}
