/*
 * Pages discussion posts into a RecyclerView with a loading view and an optional swipe-to-refresh
 * layout. loadMore asks the subclass's loadItems for the page that starts at the adapter's current
 * post count, adds the posts, and marks the end when a page comes back short. Only one request
 * runs at a time. loadingId is bumped on each request and on each invalidate, so responses from
 * superseded requests are dropped. reload runs invalidate and then loadMore; subclasses supply
 * getAdapter and loadItems and may override loadSuccess, shouldLoad and onScroll.
 */
package com.zenradex.app.fragments.discussion;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.adapters.DiscussionAdapter;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.fragments.LoginFragment;
import com.zenradex.app.views.DividerItemDecoration;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.web.SearchDiscussionResult;

public abstract class DiscussionFragmentBase extends AppFragment {

    public static final String ENTRY_DISCUSSION = "discussion";
    public static final String ENTRY_DISCUSSION_THREAD = "discussion_thread";
    public static final String ARG_INITIAL_QUERY = "initial_query";
    public static final String ARG_BACKSTACK_AWARE = "backstack_aware";

    /**
     * Page size; a page with fewer posts than this marks the end of the results.
     */
    protected static final int LOAD_COUNT = 20;

    protected RecyclerView recyclerView;
    protected LoadingView loadingView;

    private boolean hasReachedEnd;
    /**
     * isLoadCancelled records a response that arrived while the fragment was not alive, so the
     * next onViewCreated requests the page again.
     */
    private boolean isLoading, isLoadCancelled;
    /**
     * Compared against the id each request captures; any later request or invalidate makes earlier
     * responses stale.
     */
    private int loadingId = 1;

    protected SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadingView = view.findViewById(R.id.loading_view);

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayout.VERTICAL));

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(getAdapter());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                onScroll(recyclerView, dx, dy);
                // Only downward scrolls load more, once the last visible row is within five of the
                // end. With 20 items and row 15 visible, 20 <= 20 triggers a load.
                if (dy > 0) {
                    final int itemCount = layoutManager.getItemCount();
                    final int position = layoutManager.findLastVisibleItemPosition();

                    if (itemCount <= (position + 5))
                        loadMore(false);
                }
            }
        });

        loadingView.setErrorRes(R.string.internet_connection_failed);
        loadingView.setLoadingRes(R.string.loading);
        loadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                loadMore(false);
            }
        });

        swipeRefreshLayout = view.findViewById(R.id.forum_refresh_layout);
        // The swipe layout is optional; every use of it checks for null.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setColorSchemeResources(R.color.app_primary_color_700, R.color.app_primary_color, R.color.app_accent_color, R.color.app_accent_color_700);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    reload(true);
                }
            });
        }

        // A request may still be running when the view is recreated, so the loading view is set
        // back while nothing has been loaded.
        if (isLoading && getAdapter().getRealCount() == 0)
            loadingView.setMode(1);

        // Loads when the list is empty or when the last response was dropped while the fragment
        // was not alive.
        if (shouldLoad() || isLoadCancelled) {
            isLoadCancelled = false;
            loadMore(false);
        }

        // The user id is pushed to the adapter again on every view creation.
        getAdapter().setUserId(getApp().getUserManager().getId());
    }

    protected boolean shouldLoad() {
        return getAdapter().getRealCount() == 0;
    }

    protected void reload(boolean isSwipe) {
        // A swipe reload passes true so that only the swipe layout's spinner shows progress.
        invalidate();
        loadMore(isSwipe);
    }

    protected void onScroll(RecyclerView recyclerView, int dx, int dy) {
    }

    protected void loadMore(boolean isSwipe) {
        if (isLoading)
            return;

        // Once the end is reached, further calls only clear the progress indicators.
        if (hasReachedEnd) {
            hideAllLoadings(true);
            return;
        }

        isLoading = true;
        final int currentLoadingId = ++loadingId;
        final DiscussionAdapter adapter = getAdapter();
        // The post count, excluding any divider, is the server-side index of the next page.
        final int loadedCount = adapter.getRealCount();

        if (!isSwipe) {
            // With posts on screen, progress is shown inside the list; otherwise the full loading
            // view is used.
            if (loadedCount > 0) {
                adapter.showLoading();
            } else {
                loadingView.setMode(1);
            }
        }

        loadItems(loadedCount, new Response.Listener<SearchDiscussionResult>() {
            @Override
            public void onResponse(SearchDiscussionResult response) {
                // Ignore responses of requests that were superseded
                if (currentLoadingId != loadingId)
                    return;

                isLoading = false;

                // A fragment that is no longer alive drops the page and sets the flag that
                // onViewCreated uses to retry.
                if (!isAlive()) {
                    adapter.hideLoading();
                    isLoadCancelled = true;
                    return;
                }

                if (response.isSuccessful()) {
                    // Counted before addAll, which may insert a divider into the page.
                    final int count = response.getPosts().size();
                    adapter.addAll(response.getPosts());
                    // For example, 20 posts leaves more pages to load, while 13 means this was the
                    // last page.
                    hasReachedEnd = count < LOAD_COUNT;
                    loadSuccess(loadedCount, count);
                } else if (adapter.getItemCount() > 0) {
                    showNoConnectionSnack();
                }
                hideAllLoadings(response.isSuccessful());
            }
        });
    }

    protected void loadSuccess(int index, int loadedCount) {

    }

    private void hideAllLoadings(boolean success) {
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);
        getAdapter().hideLoading();
        // Only a failed load with no posts sets mode 2; every other case sets mode 0.
        loadingView.setMode(!success && getAdapter().getRealCount() <= 0 ? 2 : 0);
    }

    @Override
    public void invalidate() {
        super.invalidate();
        hasReachedEnd = false;
        // isLoading is cleared so the next loadMore can start right away, and bumping loadingId
        // makes any response still in flight stale.
        isLoading = false;
        loadingView.setMode(0);
        getAdapter().hideLoading();
        loadingId++;
        getAdapter().reset();
    }

    protected abstract void loadItems(int index, Response.Listener<SearchDiscussionResult> listener);

    protected abstract DiscussionAdapter getAdapter();

    /**
     * Choosing the positive button opens the login screen; any other result just closes the
     * dialog.
     */
    protected void showSignInToPostDialog() {
        MessageDialog.create(getContext(), R.string.quiz_login_hint_title,
                R.string.forum_not_signed_in, R.string.action_login,
                R.string.action_not_now, new MessageDialog.Listener() {
                    @Override
                    public void onResult(int resultCode) {
                        if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                            navigate(LoginFragment.createBackStackAware());
                        }
                    }
                }).show(getChildFragmentManager());
    }

    Snackbar currentSnackbar;

    protected void showNoConnectionSnack() {
        // A new snackbar is made only when none is shown or queued, and only while the fragment
        // still has a view.
        if (currentSnackbar == null || !currentSnackbar.isShownOrQueued()) {
            View view = getView();
            if (view != null) {
                currentSnackbar = Snackbar.make(view, R.string.snackbar_no_connection, Snackbar.LENGTH_SHORT);
                currentSnackbar.show();
            }
        }
    }

}
