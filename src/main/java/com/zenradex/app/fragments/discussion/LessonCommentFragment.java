/*
 * Shows a paged, sortable list of comments for one quiz and lets the user post, reply to, edit,
 * delete and vote on them through web service calls. Pages are fetched by loadMore through
 * loadItems, using the adapter's load index as the offset. loadMore runs on view creation, on
 * downward scrolls near the end, on retry and after a reload. Each request captures a loadingId,
 * and reset bumps that id so responses from an older ordering are dropped. Edits, posts and
 * deletes change the adapter first and then call the service. The post input panel is tracked by
 * isInputVisible and currentPostParent, and a global layout listener, active between onResume and
 * onPause, closes the panel when the soft keyboard goes away.
 */
package com.zenradex.app.fragments.discussion;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.android.volley.Response;
import com.zenradex.app.LessonManager;
import com.zenradex.app.R;
import com.zenradex.app.adapters.LessonCommentAdapter;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.fragments.LessonFragmentBase;
import com.zenradex.app.fragments.LoginFragment;
import com.zenradex.app.fragments.profile.ProfileFragment;
import com.zenradex.app.views.DividerItemDecoration;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.UserManager;
import com.zenradex.core.models.LessonComment;
import com.zenradex.core.util.StringUtils;
import com.zenradex.core.web.LessonCommentResult;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ServiceResult;

import java.util.Date;

/**
 * Registers itself as the adapter's row listener, as the click handler for the fab and post
 * button, and as the view's global layout listener for keyboard detection.
 */
public class LessonCommentFragment extends AppFragment implements LessonCommentAdapter.Listener, View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Load type sent for every non-quiz comment type, so text and video comments are fetched
     * together.
     */
    public static final int TYPE_TEXT_OR_VIDEO = 0;
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_QUIZ = 3;
    /**
     * Under ORDER_POPULAR, createPost places a new top-level comment through tryInsertToTarget
     * instead of at the top.
     */
    public static final int ORDER_RECENT = 1;
    public static final int ORDER_POPULAR = 2;
    /**
     * Page size for both comment and reply requests; a page shorter than this marks the end, e.g.
     * 13 results out of 20 requested sets hasReachedEnd.
     */
    protected static final int LOAD_COUNT = 20;
    public static final String ARG_QUIZ_ID = "quiz_id";
    public static final String ARG_TYPE = "comment_type";

    private LessonCommentAdapter adapter;
    private Snackbar currentSnackbar;
    private FloatingActionButton fab;
    private View postContainer;
    private TextInputLayout postTextLayout;
    private EditText postText;
    private Button postBtn;
    protected RecyclerView recyclerView;
    protected LoadingView loadingView;

    private View noCommentsView;

    /**
     * isLoading blocks overlapping page requests; loadingId is a generation counter that lets
     * loadMore's callback recognise stale responses.
     */
    private boolean isLoading;
    private boolean hasReachedEnd;
    private int loadingId = 1;

    /**
     * Wall-clock time before which scroll-triggered loading is suppressed; 0 means no suppression
     * is pending.
     */
    private long delayLoadingUntilMillis;

    private int quizId;
    /**
     * commentLoadType is the type used for fetching, while commentType is the type sent when
     * creating a comment.
     */
    private int commentLoadType;
    private int commentType;

    /**
     * Ordering values parallel to the spinner titles; lastOrdering starts at 0, so the first
     * selection whose ordering value is non-zero counts as a change.
     */
    private int[] orderings;
    private int lastOrdering;

    /**
     * Used by onGlobalLayout to act only on height changes and to remember whether the keyboard
     * was seen open while the input was up.
     */
    private int lastViewHeight;
    private boolean wasKeyboardShown;

    private boolean isInputVisible;
    /**
     * Comment being replied to while the input panel is shown, or null for a top-level post.
     */
    private LessonComment currentPostParent;
    private LessonComment post;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getInt returns 0 for a missing key, so a fragment built without forQuiz gets quiz
        // id 0 and type TYPE_TEXT_OR_VIDEO.
        quizId = getArguments().getInt(ARG_QUIZ_ID);
        commentType = getArguments().getInt(ARG_TYPE);
        commentLoadType = commentType;
        // Quiz comments load under TYPE_QUIZ, and every other type collapses to TYPE_TEXT_OR_VIDEO
        // for loading.
        if (commentLoadType != TYPE_QUIZ)
            commentLoadType = TYPE_TEXT_OR_VIDEO;
        // The adapter is created per fragment instance, not per view, so it keeps its items when
        // onCreateView runs again.
        adapter = new LessonCommentAdapter(getContext(), getApp().getUserManager().getId());
        adapter.setListener(this);
        // onItemSelected indexes this array by spinner position, so it needs at least as many
        // entries as comment_filter_titles.
        orderings = getResources().getIntArray(R.array.comment_filters);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lesson_comments, container, false);
        fab = view.findViewById(R.id.fab);
        postContainer = view.findViewById(R.id.post_container);
        postTextLayout = view.findViewById(R.id.input_layout_post);
        postText = view.findViewById(R.id.input_post);
        postBtn = view.findViewById(R.id.post_button);

        // Input is validated when the field loses focus, so the whitespace error appears before
        // the user presses post.
        postText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    validateInput(postText.getText().toString());
            }
        });

        fab.setOnClickListener(this);
        postBtn.setOnClickListener(this);

        noCommentsView = view.findViewById(R.id.no_comments);

        loadingView = view.findViewById(R.id.loading_view);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayout.VERTICAL));
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Infinite scroll: once the user scrolls down to within five items of the end, the next
        // page is requested.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Upward and zero scrolls never trigger loading.
                if (dy <= 0) return;

                // During the window set by delayLoading, scrolls are ignored; after it expires the
                // marker is cleared so later scrolls skip the clock check.
                if (delayLoadingUntilMillis != 0) {
                    if (delayLoadingUntilMillis > System.currentTimeMillis()) {
                        return;
                    }
                    delayLoadingUntilMillis = 0;
                }

                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                // Example: 20 items with the last visible at position 15 gives 20 <= 20, so
                // loadMore runs; at position 14 it waits.
                if (totalItemCount <= (lastVisibleItem + 5))
                    loadMore();
            }
        });

        loadingView.setErrorRes(R.string.internet_connection_failed);
        loadingView.setLoadingRes(R.string.loading);
        // Retry from the full-screen loading view re-runs loadMore with the same offset and
        // ordering.
        loadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                loadMore();
            }
        });

        final Spinner spinner = view.findViewById(R.id.filter_spinner);
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(
                getContext(), R.array.comment_filter_titles, R.layout.view_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only a real change of ordering reloads; reselecting the same filter keeps the
                // loaded list.
                if (orderings[position] != lastOrdering) {
                    lastOrdering = orderings[position];
                    reload();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Starts the first page with the current lastOrdering; a later spinner change reloads, and
        // its loadingId bump drops this response.
        loadMore();

        return view;
    }

    /**
     * reset must come first so isLoading and hasReachedEnd are cleared, otherwise loadMore would
     * return immediately.
     */
    protected void reload() {
        reset();
        loadMore();
    }

    /**
     * Callers may invoke this freely: it returns while a request is pending, and once the end is
     * reached it just clears the loading indicators.
     */
    protected void loadMore() {
        if (isLoading) return;
        if (hasReachedEnd) {
            hideAllLoadings(true);
            return;
        }
        isLoading = true;
        // Captured id identifies this request; any reset or newer loadMore increments loadingId
        // and makes the callback ignore it.
        final int currentLoadingId = ++loadingId;
        // With nothing loaded yet, the full-screen loading view shows progress; otherwise the
        // adapter shows a loading row under the existing items.
        final int loadedCount = adapter.getLoadIndex();
        if (loadedCount > 0)
            adapter.showLoading();
        else
            loadingView.setMode(1);
        syncNoComments();
        loadItems(loadedCount, new Response.Listener<LessonCommentResult>() {
            @Override
            public void onResponse(LessonCommentResult response) {
                // Stale responses leave isLoading untouched, because reset already cleared it for
                // the newer request.
                if (currentLoadingId == loadingId) {
                    isLoading = false;
                    if (response.isSuccessful()) {
                        adapter.addAll(response.getComments());
                        hasReachedEnd = response.getComments().size() < LOAD_COUNT;
                        loadSuccess(loadedCount, response.getComments().size());
                    } else if (adapter.getItemCount() > 0)
                        showNoConnectionSnack();
                    hideAllLoadings(response.isSuccessful());
                    if (response.isSuccessful())
                        syncNoComments();
                }
            }
        });
    }

    /**
     * Empty hook for subclasses, called after a successful page with the offset it was requested
     * at and the number of comments returned.
     */
    protected void loadSuccess(int index, int loadedCount) {

    }

    /**
     * Example: a failed first page with no items sets mode 2; a failure with items already shown,
     * or any success, sets mode 0.
     */
    private void hideAllLoadings(boolean success) {
        adapter.hideLoading();
        loadingView.setMode(success || adapter.getItemCount() > 0 ? 0 : 2);
    }

    /**
     * Bumping loadingId invalidates any in-flight page, and clearing isLoading lets the next
     * loadMore start at once instead of waiting for that response.
     */
    protected void reset() {
        invalidateCommentCount();
        hasReachedEnd = false;
        isLoading = false;
        loadingView.setMode(0);
        adapter.hideLoading();
        ++loadingId;
        adapter.reset();
        post = null;
    }

    /**
     * Only one snackbar is kept visible at a time, and none is made once the fragment has no view.
     */
    private void showNoConnectionSnack() {
        if (currentSnackbar == null || !currentSnackbar.isShownOrQueued()) {
            View view = getView();
            if (view != null) {
                currentSnackbar = Snackbar.make(view, R.string.snackbar_no_connection, Snackbar.LENGTH_SHORT);
                currentSnackbar.show();
            }
        }
    }

    /**
     * Returns true when the user is not authenticated and the login prompt was shown, so callers
     * skip their action.
     */
    private boolean showSignInDialog() {
        if (!getApp().getUserManager().isAuthenticated()) {
            MessageDialog.create(
                    getContext(),
                    R.string.quiz_login_hint_title,
                    R.string.lesson_comment_not_signed_in,
                    R.string.action_login,
                    R.string.action_not_now,
                    new MessageDialog.Listener() {
                        @Override
                        public void onResult(int result) {
                            if (result == Dialog.BUTTON_POSITIVE)
                                navigate(LoginFragment.createBackStackAware());
                        }
                    }
            ).show(getChildFragmentManager());
            return true;
        }
        return false;
    }

    /**
     * Only null or whitespace-only input fails; on success the error is cleared and disabled so
     * the layout stops reserving space for it.
     */
    private boolean validateInput(String input) {
        String error = null;
        if (StringUtils.isNullOrWhitespace(input))
            error = getString(R.string.lesson_comment_input_error);
        postTextLayout.setError(error);
        if (error == null)
            postTextLayout.setErrorEnabled(false);
        return error == null;
    }

    /**
     * Protected so subclasses can change where pages come from; index is the number of comments
     * already loaded.
     */
    protected void loadItems(int index, Response.Listener<LessonCommentResult> listener) {
        getApp().getWebService()
                .request(LessonCommentResult.class,
                        "Discussion/GetLessonComments",
                        ParamMap.create()
                                .add("quizId", quizId)
                                .add("type", commentLoadType)
                                .add("index", index)
                                .add("count", LOAD_COUNT)
                                .add("orderBy", lastOrdering),
                        listener);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fab:
                // Only authenticated users get the input panel; a null parent opens it for a
                // top-level comment.
                if (!showSignInDialog())
                    showInput(null);
                break;
            case R.id.post_button:
                createPost();
                break;
        }
    }

    @Override
    public void onReplyClick(LessonComment post) {
        if (!showSignInDialog())
            showInput(post);
    }

    @Override
    public void onUserClick(LessonComment item) {
        navigate(ProfileFragment.forUser(item));
    }

    @Override
    public void onSaveApply(final LessonComment post, String message) {
        final String original = post.getMessage();
        post.setMessage(message);
        post.setInEditMode(false);
        adapter.notifyChanged(post);
        getApp().getWebService()
                .request(LessonCommentResult.class,
                        "Discussion/EditLessonComment",
                        ParamMap.create()
                                .add("id", post.getId())
                                .add("message", post.getMessage()),
                        new Response.Listener<LessonCommentResult>() {
                            @Override
                            public void onResponse(LessonCommentResult response) {
                                if (isAlive() && !response.isSuccessful()) {
                                    post.setMessage(original);
                                    adapter.notifyChanged(post);
                                    showNoConnectionSnack();
                                }
                            }
                        });
        getApp().hideSoftKeyboard();
    }

    @Override
    public void onSaveCancel(LessonComment post) {
        getApp().hideSoftKeyboard();
        post.setInEditMode(false);
        adapter.notifyChanged(post);
    }

    @Override
    public void onMoreClick(View view, final LessonComment item) {
        // Both menu items are handled and the click is reported as consumed either way.
        PopupMenu popupMenu = new PopupMenu(getContext(), view);
        popupMenu.getMenuInflater().inflate(R.menu.forum_post, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.action_edit:
                        onEditClick(item);
                        break;
                    case R.id.action_delete:
                        onDeleteClick(item);
                        break;
                }
                return true;
            }
        });
        popupMenu.show();

    }

    private void onDeleteClick(final LessonComment item) {
        // After confirmation the comment is removed from the adapter and the count cache
        // invalidated before the request is sent.
        MessageDialog.create(
                getContext(),
                R.string.lesson_comment_delete_title,
                R.string.lesson_comment_delete_message,
                R.string.action_delete,
                R.string.action_cancel,
                new MessageDialog.Listener() {
                    @Override
                    public void onResult(int result) {
                        if (result == Dialog.BUTTON_POSITIVE) {
                            adapter.remove(item);
                            invalidateCommentCount();
                            syncNoComments();
                            getApp().getWebService()
                                    .request(ServiceResult.class,
                                            "Discussion/DeleteLessonComment",
                                            ParamMap.create()
                                                    .add("id", item.getId()),
                                            new Response.Listener<ServiceResult>() {
                                                @Override
                                                public void onResponse(ServiceResult response) {
                                                    // On failure the removed item's reply loader and
                                                    // loaded replies are reset, and a snackbar is shown.
                                                    if (isAlive() && !response.isSuccessful()) {
                                                        item.getLoader().setReachedEnd(false);
                                                        item.getLoader().setLoading(false);
                                                        item.getLoadedReplies().clear();
                                                        showNoConnectionSnack();
                                                    }
                                                }
                                            });
                        }
                    }
                }
        ).show(getChildFragmentManager());
    }

    /**
     * Switches the row into edit mode; the edit ends through onSaveApply or onSaveCancel.
     */
    private void onEditClick(final LessonComment item) {
        item.setInEditMode(true);
        adapter.notifyItemChanged(adapter.indexOf(item));
    }

    @Override
    public void onVoteClick(final LessonComment item, final int vote) {
        if (getApp().getUserManager().isAuthenticated()) {
            getApp().getWebService()
                    .request(ServiceResult.class,
                            "Discussion/VoteLessonComment",
                            ParamMap.create()
                                    .add("id", item.getId())
                                    .add("vote", vote),
                            new Response.Listener<ServiceResult>() {
                                @Override
                                public void onResponse(ServiceResult response) {
                                    if (!response.isSuccessful())
                                        showNoConnectionSnack();
                                }
                            });
        } else {
            MessageDialog.create(
                    getContext(),
                    R.string.forum_login_hint_title,
                    R.string.forum_not_signed_in_to_vote,
                    R.string.action_login,
                    R.string.action_cancel,
                    new MessageDialog.Listener() {
                        @Override
                        public void onResult(int result) {
                            if (result == Dialog.BUTTON_POSITIVE) {
                                // Navigation is posted 10 ms later on the list view rather than
                                // run inside the dialog callback.
                                recyclerView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        navigate(LoginFragment.createBackStackAware());
                                    }
                                }, 10);
                            }
                        }
                    }
            ).show(getChildFragmentManager());
        }
    }

    @Override
    public void onLoadRepliesClick(final LessonComment post) {
        final LessonComment.Loader loader = post.getLoader();
        // The loader row is marked busy and scrolled into view before the request, so its progress
        // state is visible.
        loader.setLoading(true);
        recyclerView.smoothScrollToPosition(adapter.indexOf(loader));
        adapter.notifyChanged(loader);
        getApp().getWebService()
                .request(LessonCommentResult.class,
                        "Discussion/GetLessonComments",
                        ParamMap.create()
                                .add("quizId", quizId)
                                .add("type", commentLoadType)
                                .add("parentId", post.getId())
                                .add("index", post.getReplyLoadIndex())
                                .add("count", LOAD_COUNT)
                                .add("orderBy", lastOrdering),
                        new Response.Listener<LessonCommentResult>() {
                            @Override
                            public void onResponse(LessonCommentResult response) {
                                // Loading is cleared even when the fragment is gone, because the
                                // loader belongs to the comment model rather than the view.
                                loader.setLoading(false);
                                if (isAlive()) {
                                    if (response.isSuccessful()) {
                                        // A reply page shorter than LOAD_COUNT marks the loader as
                                        // finished.
                                        loader.setReachedEnd(response.getComments().size() < LOAD_COUNT);
                                        adapter.addAll(response.getComments());
                                    } else
                                        showNoConnectionSnack();

                                    adapter.notifyChanged(loader);
                                }
                            }
                        });
    }

    /**
     * The input-resize request here is paired with releaseInputResize in onPause, as is the layout
     * listener registration.
     */
    @Override
    public void onResume() {
        super.onResume();
        getApp().getActivity().requestInputResize();
        View view = getView();
        if (view != null)
            view.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getApp().getActivity().releaseInputResize();
        View view = getView();
        if (view != null) {
            // removeOnGlobalLayoutListener exists from API 16; older releases only have the
            // removeGlobalOnLayoutListener name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        }
    }

    /**
     * Arguments carry the quiz id and comment type read back in onCreate.
     */
    public static LessonCommentFragment forQuiz(int quizId, int type) {
        LessonCommentFragment fragment = new LessonCommentFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_QUIZ_ID, quizId);
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Validates, closes the input panel, inserts a local comment built from the current user's
     * details, then sends it to the server.
     */
    private void createPost() {
        String message = postText.getText().toString();
        if (!validateInput(message))
            return;
        // The parent is resolved through the adapter from the comment the user tapped reply on; a
        // null result makes this a top-level post.
        final LessonComment parent = adapter.getParent(currentPostParent);
        hideInput();
        final UserManager user = getApp().getUserManager();
        final LessonComment comment = new LessonComment();
        comment.setMessage(message);
        comment.setDate(new Date());
        comment.setUserId(user.getId());
        comment.setUserName(user.getName());
        comment.setHasAvatar(user.hasAvatar());
        // Stays null for top-level posts and is sent as such in the create request.
        Integer parentId = null;

        // Scroll-triggered paging is suspended for one second so the smooth scroll to the new
        // comment does not fetch a page.
        delayLoading(1000);
        // Replies go under their parent; under popular ordering a top-level comment goes to the
        // adapter's target spot or else the bottom; otherwise it goes to the top.
        if (parent != null) {
            comment.setParentId(parent.getId());
            parentId = parent.getId();
            comment.setForceDown(true);
            adapter.insertReply(parent, comment);
        } else if (lastOrdering == ORDER_POPULAR) {
            if (!adapter.tryInsertToTarget(comment)) {
                comment.setForceDown(true);
                adapter.insertBottom(comment);
            }
        } else
            adapter.insertTop(comment);

        // indexOf returns -1 when the comment is not in the adapter, and the scroll is then
        // skipped.
        final int position = adapter.indexOf(comment);
        if (position != -1)
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recyclerView.smoothScrollToPosition(position);
                }
            }, 300);
        invalidateCommentCount();

        getApp().getWebService()
                .request(LessonCommentResult.class,
                        "Discussion/CreateLessonComment",
                        ParamMap.create()
                                .add("quizId", quizId)
                                .add("type", commentType)
                                .add("parentId", parentId)
                                .add("message", message),
                        new Response.Listener<LessonCommentResult>() {
                            @Override
                            public void onResponse(LessonCommentResult response) {
                                // On success the local comment takes the server id; on failure it
                                // is removed from the list.
                                if (response.isSuccessful())
                                    comment.setId(response.getComment().getId());
                                else {
                                    showNoConnectionSnack();
                                    adapter.remove(comment);
                                }
                            }
                        });
    }

    /**
     * Example: delayLoading(1000) at time 5000 ms ignores scroll loads until 6000 ms.
     */
    private void delayLoading(int millis) {
        delayLoadingUntilMillis = System.currentTimeMillis() + millis;
    }

    /**
     * If the parent fragment expands the comments pane, this retries after 100 ms and continues
     * once requestExpansion returns false.
     */
    private void showInput(final LessonComment parent) {
        delayLoading(300);
        if (requestExpansion()) {
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showInput(parent);
                }
            }, 100);
            return;
        }
        // Opening a new reply while the panel is up clears reply mode on the previous target
        // before switching.
        if (isInputVisible)
            cancelParentReply();

        currentPostParent = parent;
        if (parent == null) {
            postTextLayout.setHint(getString(R.string.lesson_comment_input_hint));
            postBtn.setText(R.string.lesson_comment_input_button);
        } else {
            postTextLayout.setHint(getString(R.string.lesson_comment_reply_input_hint));
            postBtn.setText(R.string.lesson_comment_reply_input_button);
            // Replying to a reply (non-zero parent id) pre-fills the author's name and puts the
            // cursor after it.
            if (parent.getParentId() != 0) {
                postText.setText(getString(R.string.lesson_comment_reply_name_format, parent.getUserName()));
                postText.setSelection(postText.length());
            }
            parent.setReplyMode(true);
            adapter.notifyChanged(parent);
            final int position = adapter.indexOf(parent);
            // Scrolls the parent to the top of the list after 100 ms.
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
                }
            }, 100);
        }
        // Clears any error left from an earlier validation before the panel is shown.
        postTextLayout.setError(null);
        postTextLayout.setErrorEnabled(false);
        postContainer.setVisibility(View.VISIBLE);
        getApp().showSoftKeyboard(postText);
        fab.hide();
        if (!isInputVisible)
            isInputVisible = true;
    }

    /**
     * Resetting wasKeyboardShown means the next keyboard close hides the input only after the
     * keyboard has been seen open again.
     */
    private void hideInput() {
        if (isInputVisible) {
            isInputVisible = false;
            wasKeyboardShown = false;
            getApp().hideSoftKeyboard();
            postText.setText("");
            postContainer.setVisibility(View.GONE);
            fab.show();
            cancelParentReply();
        }
    }

    /**
     * Only the row's reply mode is cleared; currentPostParent keeps its value until showInput
     * replaces it.
     */
    private void cancelParentReply() {
        if (currentPostParent != null) {
            currentPostParent.setReplyMode(false);
            adapter.notifyChanged(currentPostParent);
        }
    }

    /**
     * Only a LessonFragmentBase parent can expand; its maximizeComments result is returned, and
     * true makes showInput wait and retry.
     */
    private boolean requestExpansion() {
        if (getParentFragment() instanceof LessonFragmentBase)
            return ((LessonFragmentBase) getParentFragment()).maximizeComments();
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // The base class handles back first; otherwise an open input panel is closed and the press
        // consumed.
        if (super.onBackPressed())
            return true;
        if (isInputVisible) {
            hideInput();
            return true;
        }
        return false;
    }

    @Override
    public void onGlobalLayout() {
        View view = getView();
        if (view != null) {
            // Work happens only when the view height changes, so unchanged layout passes are
            // cheap.
            int viewHeight = view.getHeight();
            if (lastViewHeight != viewHeight) {
                lastViewHeight = viewHeight;
                // the view shrinking well below the root height means the soft keyboard is open
                float viewRootHeightRatio = viewHeight * 1.0f / getView().getRootView().getHeight();
                // Example: a 1000 px view in a 1920 px root gives about 0.52, below 0.75, so the
                // keyboard counts as shown.
                boolean isKeyboardShown = viewRootHeightRatio < 0.75;

                // Sticky flag: the input hides only after the keyboard has been open and then
                // closed, not on a layout pass before it first appears.
                wasKeyboardShown |= isKeyboardShown;
                if (!isKeyboardShown && isInputVisible && wasKeyboardShown)
                    hideInput();
                else if (isKeyboardShown)
                    fab.setVisibility(View.GONE);
                else
                    fab.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The empty-state view shows only when the loading view is in mode 0 and the adapter holds no
     * rows.
     */
    private void syncNoComments() {
        final boolean isVisible = loadingView.getMode() == 0
                && adapter.getItemCount() == 0;
        noCommentsView.setVisibility(!isVisible ? View.GONE : View.VISIBLE);
    }

    /**
     * Drops the cached comment count for this quiz and load type, so it is recomputed after posts,
     * deletes and reloads.
     */
    private void invalidateCommentCount() {
        LessonManager.invalidateCommentCount(quizId, commentLoadType);
    }
}
