/*
 * Feeds a RecyclerView with a list of posts plus an optional loading footer that always sits after
 * the last post, and leaves view types and post layouts to subclasses through three abstract
 * hooks. The adapter holds the post list and the footer flag, and each public method that changes
 * them sends the matching RecyclerView notification so adapter positions stay in step with the
 * list. Post rows are bound by the inner ViewHolder, which wires its click handlers once in its
 * constructor and reads whichever post was last bound to it when a click arrives. User actions go
 * to one Listener, which must be set before any row is clicked because the handlers call it
 * without a null check. Overview mode makes whole rows clickable and leaves out the vote, follow
 * and tag handlers.
 */
package com.zenradex.app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.app.parsers.PostParser;
import com.zenradex.app.views.CircleImageView;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.Post;
import com.zenradex.core.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class DiscussionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type of the footer row; subclass getViewType results for post rows must differ from 99,
     * since onCreateViewHolder treats that value as the footer.
     */
    protected static final int ITEM_LOAD = 99;

    private Listener listener;

    private boolean isLoadingVisible = false;
    protected List<Post> discussion = new ArrayList<>();
    protected Context context;
    /**
     * Compared with each post's author id to show the item menu only on the user's own posts; a
     * value above 0 also lets vote clicks update the row before the listener is told.
     */
    protected int userId;
    private boolean overviewMode;

    /**
     * Passed as the payload of notifyItemChanged to refresh a row's follow star after its post's
     * following flag changed.
     */
    public static final String PAYLOAD_FOLLOWING = "payload_following";

    public DiscussionAdapter(Context context, int userId, boolean overviewMode) {
        this.context = context;
        this.userId = userId;
        this.overviewMode = overviewMode;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        if (viewType == ITEM_LOAD) {
            final View view = LayoutInflater.from(context)
                    .inflate(R.layout.forum_list_footer, parent, false);
            return new LoadingViewHolder(view);
        } else {
            final View view = LayoutInflater.from(context)
                    .inflate(getPostLayoutRes(viewType), parent, false);
            return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The loading footer holder has nothing to bind, so only post rows are handled.
        if (holder instanceof ViewHolder) {
            ((ViewHolder) holder).bind(discussion.get(position), position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // The base implementation forwards to the two-argument overload, so a full bind still runs
        // before the star is refreshed; this payload must only be sent for post positions because
        // the holder is cast without a check.
        super.onBindViewHolder(holder, position, payloads);
        if (payloads.contains(PAYLOAD_FOLLOWING)) {
            ((ViewHolder)holder).updateFollowingStar(((ViewHolder)holder).post.isFollowing());
        }
    }

    @Override
    public int getItemCount() {
        // Posts plus one for a visible footer, so 20 posts with loading shown give 21 rows and the
        // footer is position 20.
        int count = 0;
        if (isLoadingVisible)
            count++;
        if (discussion != null)
            count += discussion.size();
        return count;
    }

    /**
     * Number of posts alone, without the footer row.
     */
    public int getRealCount() {
        return discussion.size();
    }

    @Override
    public final int getItemViewType(final int position) {
        // The footer can only be the row at index discussion.size(); with 20 posts and loading
        // shown, position 20 is ITEM_LOAD and positions 0 to 19 go to getViewType.
        return (isLoadingVisible && position == discussion.size())
                ? ITEM_LOAD : getViewType(position);
    }

    protected abstract int getViewType(int position);

    @LayoutRes
    protected abstract int getPostLayoutRes(int viewType);

    @LayoutRes
    protected abstract int getTagLayoutRes();

    /**
     * New posts land after the existing ones and before the footer: with 20 posts and a page of
     * 10, positions 20 to 29 are inserted and the footer moves to 30.
     */
    public void addAll(List<Post> page) {
        int startIndex = discussion.size();
        discussion.addAll(page);
        notifyItemRangeInserted(startIndex, page.size());
    }

    /**
     * The footer is inserted at the index just past the last post; the flag check keeps repeated
     * calls from announcing a second insertion.
     */
    public void showLoading() {
        if (!isLoadingVisible) {
            isLoadingVisible = true;
            notifyItemInserted(discussion.size());
        }
    }

    /**
     * Removes the footer row from the index it held, which is the current post count.
     */
    public void hideLoading() {
        if (isLoadingVisible) {
            isLoadingVisible = false;
            notifyItemRemoved(discussion.size());
        }
    }

    public void reset() {
        discussion.clear();
        isLoadingVisible = false;
        // A full refresh because both the posts and the footer disappear at once.
        notifyDataSetChanged();
    }

    public void remove(Post item) {
        // Matches by Post.equals and removes only the first match; a post not in the list is
        // ignored.
        int position = discussion.indexOf(item);
        if (position != -1) {
            discussion.remove(position);
            notifyItemRangeRemoved(position, 1);
        }
    }

    public Post get(int position) {
        return discussion.get(position);
    }

    /**
     * Position may range from 0 to the post count inclusive; larger values make the list throw
     * before any notification is sent.
     */
    public void insert(int position, Post item) {
        discussion.add(position, item);
        notifyItemInserted(position);
    }

    public int indexOf(Post item) {
        return discussion.indexOf(item);
    }

    public interface Listener {
        void onVoteClick(Post post, int vote);

        void onMoreClick(View view, Post post);

        void onUserClick(Post post);

        void onSaveCancel(Post post);

        void onSaveApply(Post post);

        void onTagClick(String name);

        void onFollowClick(Post post);

        void onClick(Post post);
    }

    private static class LoadingViewHolder extends RecyclerView.ViewHolder {

        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Handlers set here capture the holder, not a post, so they always act on the post from the
     * most recent bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private int position;
        private Post post;

        private CircleImageView avatar;
        private TextView user;
        private TextView date;
        private TextView replies;
        private TextView postTitle;
        private TextView postMessage;

        private Button cancelButton;
        private Button saveButton;

        private ImageButton itemMenu;

        private final ImageButton voteUpButton;
        private final ImageButton voteDownButton;
        private final TextView voteNumber;

        private ViewGroup tagContainer;
        private ViewGroup userContainer;
        private LoadingView loadingView;

        private ImageView followingStar;

        /**
         * Most views are looked up and then guarded by null checks so that different post layouts
         * may omit them; user, date and vote_number are used without checks in bind, so every
         * layout must contain them.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            avatar = itemView.findViewById(R.id.post_avatar);
            user = itemView.findViewById(R.id.post_user);
            date = itemView.findViewById(R.id.post_date);
            replies = itemView.findViewById(R.id.post_replies);
            postTitle = itemView.findViewById(R.id.post_title);
            postMessage = itemView.findViewById(R.id.post_message);
            cancelButton = itemView.findViewById(R.id.edit_cancel_button);
            saveButton = itemView.findViewById(R.id.edit_save_button);
            itemMenu = itemView.findViewById(R.id.btn_more);
            voteUpButton = itemView.findViewById(R.id.vote_up);
            voteDownButton = itemView.findViewById(R.id.vote_down);
            voteNumber = itemView.findViewById(R.id.vote_number);
            tagContainer = itemView.findViewById(R.id.post_tags);
            userContainer = itemView.findViewById(R.id.post_user_container);
            loadingView = itemView.findViewById(R.id.loading_view);
            followingStar = itemView.findViewById(R.id.post_following_star);

            if (itemMenu != null) {
                itemMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onMoreClick(itemMenu, post);
                    }
                });
            }

            if (userContainer != null) {
                userContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onUserClick(post);
                    }
                });
            }

            if (cancelButton != null) {
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Leaves edit mode and rebinds this row at its current position, which
                        // rows inserted or removed above may have moved since the bind.
                        post.setInEditMode(false);
                        notifyItemChanged(getAdapterPosition());
                        listener.onSaveCancel(post);
                        App.getInstance().hideSoftKeyboard();
                    }
                });
            }

            if (saveButton != null) {
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Mode 1 stays on the loading view until the next bind sets mode 0; the
                        // edited text is copied into the post first so the listener receives the
                        // new message.
                        loadingView.setMode(1);
                        post.setMessage(postMessage.getText().toString());
                        listener.onSaveApply(post);
                        App.getInstance().hideSoftKeyboard();
                    }
                });
            }

            if (postMessage != null) {
                postMessage.setMovementMethod(LinkMovementMethod.getInstance());
            }

            // In overview mode the whole row opens the post; otherwise vote buttons and the follow
            // star get their own handlers, and vote_up and vote_down must exist in the layout.
            if (DiscussionAdapter.this.overviewMode) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onClick(post);
                    }
                });
            } else {
                View.OnClickListener voteButtonClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both vote buttons share this handler and tell apart which was pressed by
                        // view id.
                        boolean isUp = v.getId() == R.id.vote_up;
                        int vote = 0;
                        // Clicking the already selected direction clears the vote
                        if ((isUp && post.getVote() == 1) || (!isUp && post.getVote() == -1))
                            vote = 0;
                        else if (isUp)
                            vote = 1;
                        else
                            vote = -1;
                        // Applies the change locally by the difference between the new and old
                        // vote: with 5 votes and a current vote of -1, pressing up gives vote 1
                        // and 5 + 1 - (-1) = 7; pressing up again gives vote 0 and 7 + 0 - 1 = 6.
                        // The listener is told in every case, even when userId is not above 0.
                        if (userId > 0) {
                            post.setVotes(post.getVotes() + vote - post.getVote());
                            post.setVote(vote);
                            updateVotes();
                        }
                        listener.onVoteClick(post, vote);
                    }
                };
                voteUpButton.setOnClickListener(voteButtonClick);
                voteDownButton.setOnClickListener(voteButtonClick);

                if (followingStar != null) {
                    followingStar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onFollowClick(post);
                        }
                    });
                }
            }

        }

        /**
         * Positive totals get a leading plus sign, so 3 shows as "+3" while 0 and -2 show as "0"
         * and "-2"; exactly one button is selected for a vote of 1 or -1 and neither for 0.
         */
        private void updateVotes() {
            int vote = post.getVote();
            int votes = post.getVotes();
            String label = Integer.toString(votes);
            if (votes > 0) label = "+" + label;
            voteNumber.setText(label);
            if (voteUpButton != null) {
                voteUpButton.setSelected(vote > 0);
            }
            if (voteDownButton != null) {
                voteDownButton.setSelected(vote < 0);
            }
        }

        /**
         * Overwrites every view from the item so a recycled holder shows nothing left over from
         * its previous post.
         */
        public void bind(Post item, int position) {
            this.post = item;
            this.position = position;

            if (postTitle != null) {
                postTitle.setText(item.getTitle());
            }

            if (postMessage != null) {
                final String message = item.getMessage();
                if (message != null) {
                    // The parsed message is rendered with links made clickable by the movement
                    // method set in the constructor; a null message clears the text.
                    postMessage.setText(PostParser.parse(context, message));
                } else {
                    postMessage.setText("");
                }
            }

            user.setText(item.getUserName());

            if (replies != null) {
                // Overview rows show the bare reply count, full rows a pluralized phrase with the
                // count filled in.
                if (overviewMode)
                    replies.setText(Integer.toString(item.getAnswers()));
                else
                    replies.setText(context.getResources().getQuantityString(R.plurals.discussion_replies_format, item.getAnswers(), item.getAnswers()));
            }

            date.setText(DateTimeUtils.getDateString(item.getDate()));
            updateVotes();

            if (loadingView != null) {
                // Clears any mode set by a save click on the post previously bound here.
                loadingView.setMode(0);
            }

            if (tagContainer != null) {
                // Tag views are rebuilt on every bind because recycled holders would otherwise
                // keep the previous post's tags.
                tagContainer.removeAllViews();
                for (final String tag : item.getTags()) {
                    final View view = LayoutInflater.from(context)
                            .inflate(getTagLayoutRes(), tagContainer, false);
                    ((TextView) view.findViewById(R.id.name)).setText(tag);
                    tagContainer.addView(view);

                    if (!overviewMode) {
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listener.onTagClick(tag);
                            }
                        });
                    }
                }
            }

            if (itemMenu != null) {
                itemMenu.setVisibility(item.getUserId() == userId ? View.VISIBLE : View.GONE);
            }

            if (avatar != null) {
                // The placeholder is set first, and the callback only applies the bitmap if the
                // holder still shows a post by the same user, since the holder may be rebound
                // before the avatar arrives.
                avatar.setImageResource(R.drawable.no_avatar);
                if (item.hasAvatar()) {
                    final int loadUserId = item.getUserId();
                    App.getInstance().getImageManager().getAvatar(item.getUserId(), new ImageManager.Listener() {
                        @Override
                        public void onResult(Bitmap result) {
                            if (post.getUserId() == loadUserId)
                                avatar.setImageBitmap(result);
                        }
                    });
                }
            }

            if (followingStar != null) {
                updateFollowingStar(post.isFollowing());
            }
        }

        private void updateFollowingStar(boolean isFollowing) {
            followingStar.setBackgroundResource(isFollowing ? R.drawable.discussion_following : R.drawable.discussion_follow);
        }
    }
}
