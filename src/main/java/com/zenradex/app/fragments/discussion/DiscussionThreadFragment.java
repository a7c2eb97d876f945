/*
 * Shows one discussion thread: the question post at list position 0, its replies after it, and one
 * trailing spacer item. For signed-in users a bottom sheet with the reply field slides up as the
 * list nears its end, and the floating action button hides and shows in step with it. When no
 * question post is held, loadMore first fetches it with Discussion/GetPost, inserts it at position
 * 0 and then calls itself again so the base class loads the replies. Posting, editing, deleting,
 * voting and following each send a web service request, and each callback checks isAlive() before
 * touching the UI. onGlobalLayout keeps the spacer as tall as the input area and forces the sheet
 * open while the keyboard is up.
 */
package com.zenradex.app.fragments.discussion;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.adapters.DiscussionAdapter;
import com.zenradex.app.dialogs.LoadingDialog;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.fragments.LoginFragment;
import com.zenradex.app.fragments.profile.ProfileFragment;
import com.zenradex.core.models.Post;
import com.zenradex.core.util.BundleBuilder;
import com.zenradex.core.util.StringUtils;
import com.zenradex.core.web.DiscussionPostResult;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.SearchDiscussionResult;
import com.zenradex.core.web.ServiceError;
import com.zenradex.core.web.ServiceResult;

/**
 * Acts as the adapter's listener for post actions and as a global layout listener on the bottom
 * sheet, added in onCreateView and removed in onDestroyView. It is also the reply field's focus
 * listener.
 */
public class DiscussionThreadFragment extends DiscussionFragmentBase implements DiscussionAdapter.Listener, ViewTreeObserver.OnGlobalLayoutListener, View.OnFocusChangeListener {

    /**
     * Argument key read in onCreate and written by create(int).
     */
    public static final String ARG_POST_ID = "post_id";

    private DiscussionAdapter adapter;

    private int postId;
    /**
     * The question post. create(Post, boolean) can set it before onCreate so it is shown without a
     * fetch; null means loadMore must fetch it first.
     */
    private Post post;
    /**
     * Set while a GetPost request is in flight, so repeated loadMore calls do not start a second
     * request.
     */
    private boolean isLoadingPost;
    private boolean isBackstackAware;

    private FloatingActionButton floatingActionButton;
    private View invalidThread;

    private View bottomSheet;
    private TextInputLayout postTextLayout;
    private EditText postText;
    private Button postBtn;

    /**
     * Captured in onCreateView and read by the bottom sheet logic and by onFollowClick.
     */
    private boolean isAuthenticated;
    /**
     * How far the sheet is pushed down, clamped to 0..bottomSheetHeight from the scroll position.
     * toggleBottomSheet also uses it as the closed position.
     */
    private int bottomSheetTranslation;
    /**
     * True while scrolling has brought part of the sheet on screen; lets the FAB be hidden or
     * shown once per change instead of on every scroll event.
     */
    private boolean isBottomSheetInView;
    /**
     * True after the sheet is opened through the FAB or the keyboard. While it is set, scrolling
     * no longer moves the sheet.
     */
    private boolean isBottomSheetOpen;
    private int bottomSheetHeight;

    /**
     * Minimum height of the trailing spacer item, kept in step with the input area by
     * onGlobalLayout.
     */
    private int currentInputHeight;
    /**
     * Spacer height used for signed-out users, who have only the FAB and no sheet.
     */
    private int fabShift;
    int lastViewHeight;
    /**
     * Marks a sheet opened only because the keyboard appeared, so it closes again when the
     * keyboard goes away.
     */
    boolean isBottomSheetForceOpen;
    /**
     * Editor opened for the question. onResume copies its edited fields back into post.
     */
    private DiscussionPostFragment currentEditor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.page_title_discussion);
        // Needs arguments to be present, as the create factories ensure.
        postId = getArguments().getInt(ARG_POST_ID);
        isBackstackAware = getArguments().getBoolean(ARG_BACKSTACK_AWARE, false);
        // The adapter gets one extra trailing item: a spacer as tall as the input area.
        adapter = new DiscussionAdapter(getContext(), getApp().getUserManager().getId(), false) {

            @Override
            protected int getViewType(int position) {
                // The type is chosen by position: 3 for the spacer at index super.getItemCount(),
                // 0 for the question at 0, 2 for a reply in edit mode and 1 for any other reply.
                // With a question and two replies the base count is 3, so positions 0–2 are posts
                // and 3 is the spacer.
                return position == super.getItemCount() ? 3 : position == 0 ? 0 : adapter.get(position).isInEditMode() ? 2 : 1;
            }

            @Override
            public int getItemCount() {
                return super.getItemCount() + 1;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // The spacer needs no layout, only a plain View whose height is set on bind.
                if (viewType == 3)
                    return new RecyclerView.ViewHolder(new View(DiscussionThreadFragment.this.getContext())) {};
                else
                    return super.onCreateViewHolder(parent, viewType);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // The spacer is rebound through notifyItemChanged in onGlobalLayout whenever
                // currentInputHeight changes.
                if (position == super.getItemCount()) {
                    holder.itemView.setMinimumHeight(currentInputHeight);
                } else
                    super.onBindViewHolder(holder, position);
            }

            @Override
            protected int getPostLayoutRes(int viewType) {
                // Layouts match the view types: question, reply being edited, or plain reply.
                return viewType == 0 ? R.layout.view_discussion_question : viewType == 2 ? R.layout.view_discussion_answer_edit : R.layout.view_discussion_answer;
            }

            @Override
            protected int getTagLayoutRes() {
                return R.layout.view_discussion_tag;
            }
        };

        fabShift = getResources().getDimensionPixelSize(R.dimen.fab_placeholder_height);

        adapter.setListener(this);

        // A post handed over by create(Post, boolean) is shown at once. shouldLoad still returns
        // true while it is the only real item, so replies are still fetched.
        if (post != null)
            adapter.insert(0, post);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_discussion_thread, container, false);

        isAuthenticated = getApp().getUserManager().isAuthenticated();

        invalidThread = rootView.findViewById(R.id.invalid_thread_message);
        floatingActionButton = rootView.findViewById(R.id.fab);

        bottomSheet = rootView.findViewById(R.id.bottom_sheet);
        // Measures with unspecified constraints to learn the sheet's natural height before layout.
        // The sheet is then translated down by that height so it starts fully hidden.
        bottomSheet.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        bottomSheetHeight = bottomSheet.getMeasuredHeight();
        bottomSheet.setTranslationY(bottomSheetHeight);
        bottomSheet.getViewTreeObserver().addOnGlobalLayoutListener(this);

        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the sign-in state at click time rather than the cached isAuthenticated.
                if (getApp().getUserManager().isAuthenticated())
                    toggleBottomSheet(true, false);
                else
                    showSignInToPostDialog();
            }
        });

        postTextLayout = rootView.findViewById(R.id.input_layout_post);
        postText = rootView.findViewById(R.id.input_post);
        postBtn = rootView.findViewById(R.id.write_page_post_btn);
        postText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    validateInput(postText.getText().toString());
                }
            }
        });

        postBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String input = postText.getText().toString();
                // Blank input sets the field error and stops here, so no request is sent.
                if (!validateInput(input))
                    return;

                // The dialog stays up until the CreateReply response arrives.
                final LoadingDialog loading = new LoadingDialog();
                loading.show(getChildFragmentManager());

                getApp().getWebService()
                        .request(DiscussionPostResult.class, "Discussion/CreateReply",
                                ParamMap.create()
                                        .add("postId", postId)
                                        .add("message", input),
                                new Response.Listener<DiscussionPostResult>() {
                            @Override
                            public void onResponse(DiscussionPostResult response) {
                                // Once the fragment is no longer alive, all UI work is skipped.
                                if (!isAlive())
                                    return;
                                loading.dismiss();
                                if (response.isSuccessful()) {
                                    // Clearing both flags hands the sheet back to scroll-driven
                                    // placement; updateBottomSheetTranslation then sets its
                                    // position and FAB state.
                                    isBottomSheetForceOpen = false;
                                    isBottomSheetOpen = false;
                                    updateBottomSheetTranslation();

                                    // New reply goes right after the answers that have votes.
                                    int i = 1;
                                    // Empty-bodied loop that stops at the first reply with zero
                                    // votes, or at the end of the real items. For votes [question,
                                    // 5, 2, 0] it stops at i = 3.
                                    for (; i < adapter.getRealCount() && adapter.get(i).getVotes() != 0; i++) ;
                                    // Replying marks the question as followed; the payload rebinds
                                    // only its follow state.
                                    adapter.get(0).setFollowing(true);
                                    adapter.notifyItemChanged(0, DiscussionAdapter.PAYLOAD_FOLLOWING);
                                    // The returned post gets the current user's name and avatar
                                    // flag before it is inserted.
                                    response.getPost().setUserName(getApp().getUserManager().getName());
                                    response.getPost().setHasAvatar(getApp().getUserManager().hasAvatar());
                                    adapter.insert(i, response.getPost());
                                    getApp().getProgressManager().checkAchievements();
                                    recyclerView.smoothScrollToPosition(i);
                                    postText.setText("");
                                    postTextLayout.setError(null);
                                } else {
                                    // Any unsuccessful reply response is shown as a no-connection
                                    // dialog.
                                    MessageDialog.showNoConnectionDialog(getContext(), getChildFragmentManager());
                                }
                            }
                        });
            }
        });

        postText.setOnFocusChangeListener(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // removeOnGlobalLayoutListener exists from API 16; older releases only have the deprecated
        // name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            bottomSheet.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
            //noinspection deprecation
            bottomSheet.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }

    /**
     * Returns true for input that is not blank and clears any shown error in that case.
     */
    private boolean validateInput(String input) {
        String error = null;
        if (StringUtils.isNullOrWhitespace(input))
            error = getString(R.string.discussion_answer_error);

        postTextLayout.setError(error);
        return error == null;
    }

    @Override
    protected DiscussionAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected void loadItems(int offset, Response.Listener<SearchDiscussionResult> responseListener) {
        // The adapter offset counts the question at position 0, so the reply index is one lower:
        // offset 1 asks for replies from index 0.
        getApp().getWebService()
                .request(SearchDiscussionResult.class, "Discussion/GetReplies",
                        ParamMap.create()
                                .add("postid", postId)
                                .add("index", offset - 1)
                                .add("count", LOAD_COUNT), responseListener);
    }

    @Override
    protected boolean shouldLoad() {
        // Only the question, or nothing, is loaded yet.
        return getAdapter().getRealCount() <= 1;
    }

    @Override
    protected void loadMore(final boolean isSwipe) {
        invalidThread.setVisibility(View.GONE);

        if (post == null) {
            if (!isLoadingPost) {
                isLoadingPost = true;
                if (!isSwipe) loadingView.setMode(1);
                // The sheet and FAB stay hidden until a question exists to reply to.
                bottomSheet.setVisibility(View.GONE);
                floatingActionButton.setVisibility(View.GONE);
                getApp().getWebService()
                        .request(DiscussionPostResult.class, "Discussion/GetPost",
                                ParamMap.create().add("id", postId),
                                new Response.Listener<DiscussionPostResult>() {
                                    @Override
                                    public void onResponse(DiscussionPostResult response) {
                                        isLoadingPost = false;
                                        if (response.isSuccessful()) {
                                            bottomSheet.setVisibility(View.VISIBLE);
                                            floatingActionButton.setVisibility(View.VISIBLE);
                                            loadingView.setMode(0);
                                            post = response.getPost();
                                            adapter.insert(0, post);
                                            // post is now set, so this call takes the else branch
                                            // and loads replies through the base class.
                                            loadMore(isSwipe);
                                            // Reports the question as one item loaded at offset 0.
                                            loadSuccess(0, 1);
                                        } else {
                                            // This fault shows the invalid-thread message; any
                                            // other failure puts the loading view into its error
                                            // mode.
                                            if (response.getError().hasFault(256)) {
                                                loadingView.setMode(0);
                                                invalidThread.setVisibility(View.VISIBLE);
                                            } else
                                                loadingView.setMode(2);

                                            // Only a swipe refresh has a spinner to stop.
                                            if (isSwipe) swipeRefreshLayout.setRefreshing(false);
                                        }
                                    }
                                });
            }
        } else {
            // Always passes false, even for a swipe.
            super.loadMore(false);
        }
    }

    @Override
    protected void loadSuccess(int offset, int count) {
        super.loadSuccess(offset, count);
        // The update is skipped only for the question load (offset 0) when the question reports
        // answers. For a question with 0 answers, or for any reply page, the sheet position is
        // updated.
        if (offset != 0 || post == null || post.getAnswers() <= 0) {
            // Posted so it runs after the RecyclerView has laid out the new items and the scroll
            // range is current.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    updateBottomSheetTranslation();
                }
            });
        }
    }

    public static DiscussionThreadFragment create(int postId) {
        DiscussionThreadFragment thread = new DiscussionThreadFragment();
        thread.setArguments(new BundleBuilder().putInt(ARG_POST_ID, postId).toBundle());
        return thread;
    }

    /**
     * The post goes on the instance, not into the arguments; onCreate inserts it. The backstack
     * flag is added to the arguments made by create(int).
     */
    public static DiscussionThreadFragment create(Post post, boolean isBackstackAware) {
        DiscussionThreadFragment thread = create(post.getId());
        thread.post = post;
        thread.getArguments().putBoolean(ARG_BACKSTACK_AWARE, isBackstackAware);
        return thread;
    }

    @Override
    public void onClick(Post post) {

    }

    @Override
    public void onUserClick(Post post) {
        navigate(ProfileFragment.forUser(post));
    }

    @Override
    public void onSaveApply(final Post post) {

        // The edit is sent, and the keyboard is hidden and the sheet restored straight away. The
        // callback leaves edit mode whether or not the save succeeded.
        getApp().getWebService().request(DiscussionPostResult.class, "Discussion/EditPost",
                ParamMap.create().add("id", post.getId()).add("message", post.getMessage()),
                new Response.Listener<DiscussionPostResult>() {
                    @Override
                    public void onResponse(DiscussionPostResult response) {
                        if (isAlive()) {
                            // Looks the post up again because the list may have changed while the
                            // request ran.
                            final int index = adapter.indexOf(post);
                            if (index != -1) {
                                post.setInEditMode(false);
                                adapter.notifyItemChanged(index);
                            }
                        }
                    }
                });
        getApp().hideSoftKeyboard();
        bottomSheet.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSaveCancel(Post post) {
        // The sheet was hidden by onEditClick for inline edits.
        getApp().hideSoftKeyboard();
        bottomSheet.setVisibility(View.VISIBLE);
    }

    @Override
    public void onMoreClick(View view, final Post post) {
        PopupMenu popupMenu = new PopupMenu(getContext(), view);
        popupMenu.getMenuInflater().inflate(R.menu.forum_post, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_edit:
                        onEditClick(post);
                        break;
                    case R.id.action_delete:
                        onDeleteClick(post);
                        break;
                }
                // Returns true for any item, so the menu consumes every click.
                return true;
            }
        });
        popupMenu.show();
    }

    private void onDeleteClick(final Post post) {
        // A post with parent id 0 is handled as the thread's question: deleting it waits for the
        // server and then leaves the thread. Replies are removed from the list before the request
        // is sent.
        if (post.getParentId() == 0) {
            MessageDialog.create(getContext(), R.string.forum_delete_prompt_title, R.string.forum_delete_prompt_text, R.string.action_delete, R.string.action_cancel, new MessageDialog.Listener() {
                @Override
                public void onResult(int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        final LoadingDialog loading = new LoadingDialog();
                        loading.show(getChildFragmentManager());

                        getApp().getWebService()
                                .request(ServiceResult.class, "Discussion/DeletePost",
                                        ParamMap.create().add("id", post.getId()),
                                        new Response.Listener<ServiceResult>() {
                                            @Override
                                            public void onResponse(ServiceResult response) {
                                                if (isAlive()) {
                                                    loading.dismiss();
                                                    if (response.isSuccessful()) {
                                                        // The previous fragment is invalidated before
                                                        // navigating back.
                                                        getApp().getActivity().invalidatePreviousFragment();
                                                        navigateBack();
                                                    } else {
                                                        if (response.getError() == ServiceError.NO_CONNECTION)
                                                            MessageDialog.showNoConnectionDialog(getContext(), getChildFragmentManager());
                                                        else
                                                            MessageDialog.showUnknownErrorDialog(getContext(), getChildFragmentManager());
                                                    }
                                                }
                                            }
                                        });
                    }
                }
            }).show(getChildFragmentManager());
        } else {
            MessageDialog.create(getContext(), R.string.forum_delete_prompt_title, R.string.forum_delete_prompt_text, R.string.action_delete, R.string.action_cancel, new MessageDialog.Listener() {
                @Override
                public void onResult(int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // The index is captured before removal so a failed delete can put the
                        // reply back in the same place.
                        final int index = getAdapter().indexOf(post);
                        getAdapter().remove(post);

                        getApp().getWebService()
                                .request(ServiceResult.class, "Discussion/DeletePost",
                                        ParamMap.create().add("id", post.getId()),
                                        new Response.Listener<ServiceResult>() {
                                            @Override
                                            public void onResponse(ServiceResult response) {
                                                if (isAlive() && !response.isSuccessful()) {
                                                    getAdapter().insert(index, post);
                                                }
                                            }
                                        });
                    }
                }
            }).show(getChildFragmentManager());
        }
    }

    private void onEditClick(Post post) {
        // The question is edited in a separate fragment whose result onResume copies back. A reply
        // is edited inline, with the sheet hidden until save or cancel.
        if (post.getParentId() == 0) {
            currentEditor = DiscussionPostFragment.edit(post);
            navigate(currentEditor);
        } else {
            bottomSheet.setVisibility(View.GONE);
            post.setInEditMode(true);
            getAdapter().notifyItemChanged(getAdapter().indexOf(post));
        }
    }

    @Override
    public void onVoteClick(final Post post, int value) {
        // Only failures are reported; this method does not change the post locally.
        if (getApp().getUserManager().isAuthenticated()) {
            getApp().getWebService().request(ServiceResult.class, "Discussion/VotePost",
                    ParamMap.create().add("id", post.getId()).add("vote", value),
                    new Response.Listener<ServiceResult>() {
                        @Override
                        public void onResponse(ServiceResult response) {
                            if (isAlive() && !response.isSuccessful()) {
                                showNoConnectionSnack();
                            }
                        }
                    });
        } else {
            showLoginDialog(R.string.forum_not_signed_in_to_vote);
        }
    }

    private void showLoginDialog(@StringRes int question) {
        MessageDialog.create(getContext(), R.string.forum_login_hint_title, question, R.string.action_login, R.string.action_cancel, new MessageDialog.Listener() {
            @Override
            public void onResult(int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Navigation runs on the list after a 10 ms delay rather than directly in the
                    // dialog callback.
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            navigate(LoginFragment.createBackStackAware());
                        }
                    }, 10);
                }
            }
        }).show(getChildFragmentManager());
    }

    @Override
    public void onTagClick(String tag) {
        // Keeps the backstack-aware mode this thread was opened with.
        if (isBackstackAware)
            navigate(DiscussionFragment.createBackstackAwareWithQuery(tag));
        else
            navigate(DiscussionFragment.withQuery(tag));
    }

    @Override
    public void onFollowClick(final Post post) {
        // Uses the sign-in state cached in onCreateView.
        if (!isAuthenticated) {
            showLoginDialog(R.string.discussion_login_to_follow_message);
        } else {
            // The follow state is flipped before the request, and the endpoint is chosen from the
            // new state. The payload rebinds position 0. On failure only a snack is shown; the
            // flipped state stays.
            post.setFollowing(!post.isFollowing());
            adapter.notifyItemChanged(0, DiscussionAdapter.PAYLOAD_FOLLOWING);

            String method = post.isFollowing() ? "Discussion/FollowPost" : "Discussion/UnfollowPost";
            getApp().getWebService().request(DiscussionPostResult.class, method, ParamMap.create().add("id", post.getId()),
                    new Response.Listener<DiscussionPostResult>() {
                        @Override
                        public void onResponse(DiscussionPostResult response) {
                            if (isAlive()) {
                                if (response.isSuccessful()) {
                                    // A confirmation appears only when following, not when
                                    // unfollowing.
                                    if (post.isFollowing())
                                        Snackbar.make(getView(), R.string.discussion_following_toast, Snackbar.LENGTH_SHORT).show();
                                } else {
                                    showNoConnectionSnack();
                                }
                            }
                        }
                    });
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // Clearing post makes the next loadMore fetch the question again.
        post = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with releaseInputResize in onPause.
        getApp().getActivity().requestInputResize();
        // Copies title, message and tags from the question editor once it is closed. currentEditor
        // is then cleared so this runs only once per edit.
        if (currentEditor != null && post != null) {
            Post item = currentEditor.getItem();
            if (item != null) {
                post.setTitle(item.getTitle());
                post.setMessage(item.getMessage());
                post.setTags(item.getTags());
            }
        }
        currentEditor = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        getApp().getActivity().releaseInputResize();
    }

    @Override
    public boolean onBackPressed() {
        // Back closes an open sheet only when its closed position would be more than half its
        // height down. With height 200, a translation of 150 closes it, while 50 falls through to
        // the default handling.
        if (isBottomSheetOpen && bottomSheetTranslation > bottomSheetHeight / 2) {
            toggleBottomSheet(false, false);
            return true;
        }

        return super.onBackPressed();
    }

    @Override
    protected void onScroll(RecyclerView recyclerView, int dx, int dy) {
        super.onScroll(recyclerView, dx, dy);
        // Scrolling moves the sheet only once there are replies besides the question.
        if (getAdapter().getRealCount() > 1)
            updateBottomSheetTranslation();
    }

    private void updateBottomSheetTranslation() {
        if (isAuthenticated) {
            // The translation is the distance still left to scroll to the bottom. With range 2000,
            // view height 1000 and scroll 900, that is 100, so the sheet sits 100 px down.
            int scroll = recyclerView.computeVerticalScrollOffset();
            int max = recyclerView.computeVerticalScrollRange() - recyclerView.getHeight();
            bottomSheetTranslation = max - scroll;

            // The clamp keeps it in 0..bottomSheetHeight. Far from the end, e.g. 500 left with a
            // 300 px sheet, it stays at 300, fully hidden.
            if (bottomSheetTranslation < 0) bottomSheetTranslation = 0;
            if (bottomSheetTranslation > bottomSheetHeight) bottomSheetTranslation = bottomSheetHeight;

            if (!isBottomSheetOpen) {
                bottomSheet.setTranslationY(bottomSheetTranslation);

                // The FAB is shown or hidden only when the sheet crosses between fully hidden and
                // partly visible.
                if (isBottomSheetInView && bottomSheetTranslation == bottomSheetHeight) {
                    isBottomSheetInView = false;
                    floatingActionButton.show();
                }

                if (!isBottomSheetInView && bottomSheetTranslation < bottomSheetHeight) {
                    isBottomSheetInView = true;
                    floatingActionButton.hide();
                }
            }
        }
    }

    private void toggleBottomSheet(boolean show, boolean immediately) {
        // A call matching the current state does nothing.
        if (isBottomSheetOpen != show) {
            isBottomSheetOpen = show;
            if (show) floatingActionButton.hide();
            else floatingActionButton.show();

            // Closing returns the sheet to its scroll-derived position rather than the full
            // height, so near the end of the list it stays partly visible.
            if (immediately)
                bottomSheet.setTranslationY(show ? 0 : bottomSheetTranslation);
            else
                ViewCompat.animate(bottomSheet).translationY(show ? 0 : bottomSheetTranslation).setDuration(300).setInterpolator(new DecelerateInterpolator()).start();
        }
    }

    @Override
    public String getEntryName() {

        return ENTRY_DISCUSSION_THREAD;
    }

    @Override
    public void onGlobalLayout() {
        // The spacer matches the sheet height for signed-in users and the FAB placeholder height
        // otherwise.
        int inputHeight = isAuthenticated ? bottomSheet.getHeight() : fabShift;
        if (inputHeight != currentInputHeight) {
            currentInputHeight = inputHeight;
            // The last adapter item is always the spacer.
            adapter.notifyItemChanged(adapter.getItemCount() - 1);
        }

        View view = getView();
        // The keyboard check runs only when the fragment view's height changes.
        if (view != null && lastViewHeight != view.getHeight()) {
            lastViewHeight = view.getHeight();
            // The view shrinking below 75% of the root height means the soft keyboard is up.
            boolean keyboardShown = view.getHeight() * 1.0f / getView().getRootView().getHeight() < 0.75f;
            // Opened immediately with no animation, and flagged so the sheet closes again when the
            // keyboard hides.
            if (keyboardShown && !isBottomSheetOpen) {
                isBottomSheetForceOpen = true;
                toggleBottomSheet(true, true);
                Log.i("onGlobalLayout", "open");
            }

            // A sheet the user opened through the FAB stays open when the keyboard hides.
            if (!keyboardShown && isBottomSheetForceOpen) {
                isBottomSheetForceOpen = false;
                toggleBottomSheet(false, false);
                Log.i("onGlobalLayout", "close");
            }
        }
    }

    @Override
    public void onFocusChange(final View v, boolean hasFocus) {
        // When focus leaves the reply field, the text is validated to show or clear the error.
        if (!hasFocus) {
            validateInput(postText.getText().toString());
            // Hiding the keyboard is posted so it runs after the focus change has finished.
            v.post(new Runnable() {
                @Override
                public void run() {
                    getApp().hideSoftKeyboard();
                }
            });
        }
    }
}
