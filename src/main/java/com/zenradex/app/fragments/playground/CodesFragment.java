/*
 * Shows the signed-in user's playground codes as a paged list with pull-to-refresh,
 * scroll-triggered loading of more pages, and rename, delete and share actions per code. Pages
 * come from "Playground/GetCodes" and are appended to a CodeAdapter created once in onCreate,
 * while reload clears the list and starts over. A shared loadingId counter lets each response
 * check whether a newer request has superseded it. Rename and delete change the list at once and
 * roll the change back if the server reports failure. syncNoCodes keeps the empty-state view and
 * the floating button consistent with the list and the loading view.
 */
package com.zenradex.app.fragments.playground;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.android.volley.Response;
import com.zenradex.app.CodeManager;
import com.zenradex.app.R;
import com.zenradex.app.adapters.CodeAdapter;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.dialogs.ShareDialog;
import com.zenradex.app.dialogs.TextInputDialog;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.views.DividerItemDecoration;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.models.Code;
import com.zenradex.core.util.StringUtils;
import com.zenradex.core.web.CodeResult;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ServiceResult;

import java.util.regex.Pattern;

public class CodesFragment extends AppFragment implements CodeAdapter.Listener {

    FloatingActionButton floatingActionButton;
    private LoadingView loadingView;
    private RecyclerView recyclerView;
    private View noCodesView;
    /**
     * Page size sent as "count"; a reply with fewer codes than this marks the end of the list.
     */
    private static final int LOAD_COUNT = 10;

    private SwipeRefreshLayout swipeRefreshLayout;
    private CodeAdapter adapter;
    /**
     * Bumped by both reload and loadMore, so a response whose captured id no longer matches
     * belongs to a superseded request.
     */
    private int loadingId = 1;
    /**
     * Set once a short page arrives; loadMore then only clears indicators until reload resets it.
     */
    private boolean hasReachedEnd;
    /**
     * Guards against overlapping page requests fired by repeated scroll events.
     */
    private boolean isLoading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.page_title_playground);
        // Created here rather than in onCreateView, so loaded codes survive view recreation while
        // the fragment lives.
        adapter = new CodeAdapter(getContext());
        adapter.setListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_playground_codes, container, false);

        loadingView = rootView.findViewById(R.id.loading_view);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        noCodesView = rootView.findViewById(R.id.no_codes);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayout.VERTICAL));
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayout.VERTICAL));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // Prefetches when the last visible row is within five of the end, e.g. 10 items
                // with row 5 visible gives 10 <= 10 and triggers a load.
                if (totalItemCount <= (lastVisibleItem + 5)) {
                    loadMore(false);
                }
            }
        });

        swipeRefreshLayout = rootView.findViewById(R.id.refresh_layout);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    reload(true);
                }
            });
        }
        loadingView.setErrorRes(R.string.internet_connection_failed);
        loadingView.setLoadingRes(R.string.loading);
        // Retry is reached from the error state, which loadMore's response sets only when no codes
        // are loaded.
        loadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                loadMore(false);
            }
        });

        floatingActionButton = rootView.findViewById(R.id.fab);
        // Shared by the floating button and the empty-state button so both open the editor for a
        // new code.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigate(CodeManager.createFragment());
            }
        };
        floatingActionButton.setOnClickListener(clickListener);
        rootView.findViewById(R.id.no_codes_button).setOnClickListener(clickListener);
        reload(false);
        return rootView;
    }

    /**
     * isInProgress is true for a swipe refresh, where the swipe spinner already shows progress.
     */
    private void reload(boolean isInProgress) {
        hasReachedEnd = false;
        // Cleared so a still-pending request does not block the fresh load; its late response is
        // dropped by the loadingId check.
        isLoading = false;
        loadingView.setMode(0);
        adapter.hideLoading();
        // Invalidates any in-flight page request before the list is cleared.
        loadingId++;
        adapter.reset();
        loadMore(isInProgress);
    }

    private void loadMore(boolean isInProgress) {
        // Runs before the isLoading check, so the empty view stays hidden while a request is
        // pending.
        noCodesView.setVisibility(View.GONE);
        if (isLoading)
            return;

        if (hasReachedEnd) {
            hideAllLoadings(true);
            syncNoCodes();
            return;
        }

        isLoading = true;
        // Captured so the response can tell whether a reload or newer load happened meanwhile.
        final int currentLoadingId = ++loadingId;
        int count = adapter.getRealCount();
        // Picks one indicator: a footer row in the adapter when codes exist, otherwise the full
        // loading view; skipped during a swipe refresh.
        if (!isInProgress) {
            if (count > 0) {
                adapter.showLoading();
            } else {
                loadingView.setMode(1);
            }
        }
        getApp().getWebService().request(CodeResult.class, "Playground/GetCodes",
                ParamMap.create()
                        .add("language", getString(R.string.code_editor_language))
                        .add("index", adapter.getRealCount())
                        .add("count", LOAD_COUNT),
                new Response.Listener<CodeResult>() {
                    @Override
                    public void onResponse(CodeResult response) {
                        // Ignore responses of requests superseded by a newer load
                        if (currentLoadingId != loadingId) return;
                        isLoading = false;
                        if (response.isSuccessful()) {
                            adapter.addAll(response.getCodes());
                            // A page of 7 codes against LOAD_COUNT 10 ends paging; exactly 10
                            // allows another request.
                            hasReachedEnd = response.getCodes().size() < LOAD_COUNT;
                        }
                        // A failed request shows the error view only when the list is empty; with
                        // codes already shown it just clears the indicators so scrolling can try
                        // again.
                        hideAllLoadings(adapter.getRealCount() > 0 || response.isSuccessful());
                        if (response.isSuccessful())
                            syncNoCodes();
                    }
                });
    }

    private void syncNoCodes() {
        // Empty state only when the loading view is in mode 0 and no codes are loaded, so it never
        // shows beside the error or loading state.
        boolean visible = loadingView.getMode() == 0 && adapter.getRealCount() == 0;
        noCodesView.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The floating button is hidden while the empty state, which has its own create button, is
        // visible.
        floatingActionButton.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    private void hideAllLoadings(boolean isSuccess) {
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);
        adapter.hideLoading();
        // Mode 0 clears the loading view and mode 2 is the error state with retry.
        loadingView.setMode(isSuccess ? 0 : 2);
    }

    @Override
    public boolean isMenuEnabled() {
        return true;
    }

    @Override
    public int getMenuId() {
        return R.id.navigation_action_playground;
    }

    @Override
    public void onClick(Code code) {
        navigate(CodeManager.createFragment(code.getId()));
    }

    @Override
    public void onMenuClick(final Code code, View v) {
        // Menu for a single code; every item click reports as handled.
        PopupMenu popupMenu = new PopupMenu(getContext(), v);
        popupMenu.getMenuInflater().inflate(R.menu.playground_code, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.action_rename:
                        onRenameClick(code);
                        break;
                    case R.id.action_delete:
                        onDeleteClick(code);
                        break;
                }
                return true;
            }
        });
        popupMenu.show();
    }

    private void onRenameClick(final Code code) {
        final TextInputDialog dialog = TextInputDialog.build(getContext())
                .setTitle(R.string.playground_rename_title)
                .setHint(R.string.playground_rename_hint)
                .setSelectValue(true)
                .setValue(code.getName())
                .setNegativeButton(R.string.action_cancel)
                .setPositiveButton(R.string.action_rename)
                .create();
        // Requires at least one non-whitespace character; the listener below checks again before
        // changing anything.
        dialog.addValidator(Pattern.compile("\\S+"), getString(R.string.playground_rename_empty_error));
        dialog.setListener(new TextInputDialog.Listener() {
            @Override
            public void onSubmit(final String input) {
                if (StringUtils.isNullOrWhitespace(input)) return;
                final String previousName = code.getName();
                // Renames locally at once; the server call below only reverts on failure.
                code.setName(input);
                adapter.notifyItemChanged(adapter.indexOf(code));

                getApp().getWebService().request(CodeResult.class, "Playground/SaveCode",
                        ParamMap.create()
                                .add("id", code.getId())
                                .add("name", input),
                        new Response.Listener<CodeResult>() {
                            @Override
                            public void onResponse(CodeResult response) {
                                // isAlive avoids touching views after the fragment is gone; the
                                // index is looked up again because the list may have changed while
                                // the request ran.
                                if (!response.isSuccessful() && isAlive()) {
                                    int index = adapter.indexOf(code);
                                    code.setName(previousName);
                                    if (index >= 0)
                                        adapter.notifyItemChanged(index);
                                    Snackbar.make(getView(), R.string.playground_rename_failed, Snackbar.LENGTH_SHORT).show();
                                }
                            }
                        });
            }
        });
        dialog.show(getChildFragmentManager());
    }

    private void onDeleteClick(final Code code) {
        MessageDialog.create(getContext(), R.string.playground_delete_title, R.string.playground_delete_message,
                R.string.action_delete, R.string.action_cancel, new MessageDialog.Listener() {
                    @Override
                    public void onResult(int result) {
                        if (result == Dialog.BUTTON_POSITIVE) {
                            // Index is taken before removal so a failed delete can put the code
                            // back at its old position.
                            final int index = adapter.indexOf(code);
                            adapter.remove(code);
                            // Removing the last code may reveal the empty state; the rollback
                            // below hides it again.
                            syncNoCodes();

                            getApp().getWebService().request(ServiceResult.class, "Playground/DeleteCode",
                                    ParamMap.create()
                                            .add("id", code.getId()),
                                    new Response.Listener<ServiceResult>() {
                                        @Override
                                        public void onResponse(ServiceResult response) {
                                            if (!response.isSuccessful() && isAlive()) {
                                                adapter.insert(index, code);
                                                syncNoCodes();
                                                Snackbar.make(getView(), R.string.playground_delete_failed, Snackbar.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                        }
                    }
                }).show(getChildFragmentManager());
    }

    @Override
    public void onShareClick(Code code) {
        // Share link is the base URI plus "playground/", the code's public id and a trailing
        // slash.
        String code_url = ShareDialog.getShareUriBase() + "playground/" + code.getPublicId() + "/";
        ShareDialog.share(getString(R.string.playground_code_share_text, code_url));
    }
}
