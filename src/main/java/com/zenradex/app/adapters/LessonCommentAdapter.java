/*
 * Displays a threaded list of lesson comments in a RecyclerView by keeping two lists in step:
 * discussion holds the top-level comments in order, and items is the flat row list. In items, each
 * top-level comment is followed by its loaded replies and then, once created, its Loader row. Once
 * added, one extra footer row sits at index items.size() and shows either a loading view or an
 * empty spacer, depending on isLoadingVisible. Paging calls addAll with a page of top-level
 * comments or with a page of replies to one parent, while the insert and remove methods edit both
 * lists and send the matching RecyclerView notifications. Row holders report clicks to the
 * Listener set with setListener.
 */
package com.zenradex.app.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.app.parsers.PostParser;
import com.zenradex.app.views.CircleImageView;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.LessonComment;
import com.zenradex.core.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

public class LessonCommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type ids returned by getItemViewType; ITEM_LOAD and ITEM_FAB_PLACEHOLDER are used only
     * for the footer row at index items.size().
     */
    protected final static int ITEM_LOAD = 99;
    protected final static int ITEM_FAB_PLACEHOLDER = 98;
    protected final static int ITEM_COMMENT = 1;
    protected final static int ITEM_REPLY_LOADER = 2;
    protected final static int ITEM_COMMENT_EDIT = 3;
    protected Context context;

    private Listener listener;

    /**
     * Pixel sizes read once from dimension resources in the constructor; bind uses replyShift as
     * the left margin of replies and the two elevations for top-level and reply rows.
     */
    private int replyShift;
    private int commentElevation;
    private int replyElevation;

    /**
     * Once added, the footer stays until reset, and isLoadingVisible only decides whether it is
     * drawn as the loading view or as an empty spacer.
     */
    private boolean isFooterAdded = false;
    private boolean isLoadingVisible = false;
    private int fabPlaceholderHeight;

    protected int userId;
    /**
     * Holds only top-level comments, in display order; items holds the same objects plus replies
     * and Loader rows, so every change must update both.
     */
    protected List<LessonComment> discussion = new ArrayList<>();
    /**
     * One LessonComment or LessonComment.Loader per row; the footer has no entry here.
     */
    private List<Object> items = new ArrayList<>();

    public LessonCommentAdapter(Context context, int userId) {
        this.context = context;
        this.userId = userId;
        Resources resources = context.getResources();
        replyShift = resources.getDimensionPixelSize(R.dimen.lesson_comment_reply_shift);
        commentElevation = resources.getDimensionPixelSize(R.dimen.lesson_comment_elevation);
        replyElevation = resources.getDimensionPixelSize(R.dimen.lesson_comment_reply_elevation);
        fabPlaceholderHeight = resources.getDimensionPixelSize(R.dimen.fab_placeholder_height);
    }

    /**
     * Callbacks fired by the row holders, each receiving the comment the clicked row belongs to.
     */
    public interface Listener {
        void onVoteClick(LessonComment comment, int vote);
        void onReplyClick(LessonComment comment);
        void onUserClick(LessonComment comment);
        void onMoreClick(View anchor, LessonComment comment);
        void onLoadRepliesClick(LessonComment comment);
        void onSaveApply(LessonComment comment, String message);
        void onSaveCancel(LessonComment comment);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both footer types use LoadingViewHolder, which is never bound; the placeholder is a bare
        // View that keeps fab_placeholder_height of space below the last row.
        switch (viewType) {
            case ITEM_LOAD:
                return new LoadingViewHolder(LayoutInflater.from(context).inflate(R.layout.forum_list_footer, parent, false));
            case ITEM_FAB_PLACEHOLDER:
                View view = new View(context);
                view.setMinimumHeight(fabPlaceholderHeight);
                return new LoadingViewHolder(view);
            case ITEM_REPLY_LOADER:
                return new LoaderViewHolder(LayoutInflater.from(context).inflate(R.layout.view_lesson_comment_loader, parent, false));
            case ITEM_COMMENT_EDIT:
                return new EditViewHolder(LayoutInflater.from(context).inflate(R.layout.view_lesson_comment_edit, parent, false));
            default:
                return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.view_lesson_comment, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footer holders match neither branch, so items.get is never called with the footer index.
        if (holder instanceof ViewHolderBase)
            ((ViewHolderBase) holder).bind((LessonComment) items.get(position));
        else if (holder instanceof LoaderViewHolder)
            ((LoaderViewHolder) holder).bind((LessonComment.Loader) items.get(position));
    }

    @Override
    public int getItemCount() {
        // Adds one row for the footer once addFooter has run.
        return items.size() + (isFooterAdded ? 1 : 0);
    }

    @Override
    public final int getItemViewType(int position) {
        // The footer index is checked first because it lies past the end of items; any other row
        // that is not a Loader is cast to LessonComment, and edit mode picks the editable layout.
        return (position == items.size() ? (isLoadingVisible ? ITEM_LOAD : ITEM_FAB_PLACEHOLDER) :
               items.get(position) instanceof LessonComment.Loader ? ITEM_REPLY_LOADER :
               ((LessonComment)items.get(position)).isInEditMode() ? ITEM_COMMENT_EDIT : ITEM_COMMENT);
    }

    /**
     * Inserts a page of comments that all share the parent of the first one: parent id 0 means
     * top-level comments, otherwise replies to a comment in discussion. An empty page returns
     * without adding the footer.
     */
    public void addAll(List<LessonComment> comments) {
        if (comments.size() == 0)
            return;

        final int parentPostId = comments.get(0).getParentId();
        List<LessonComment> discussion = null;
        int position = -1;

        // Top-level pages start scanning at row 0; reply pages start right after the parent row
        // and are stored in its loaded replies instead of discussion.
        if (parentPostId == 0) {
            discussion = this.discussion;
            position = 0;
        } else {
            for (LessonComment post : this.discussion) {
                if (post.getId() == parentPostId) {
                    discussion = post.getLoadedReplies();
                    position = items.indexOf(post) + 1;
                    break;
                }
            }
        }

        // Replies whose parent is not among the top-level comments are dropped.
        if (discussion == null || position == -1) {
            Log.wtf("LessonComments", "no parent comment is found for replies... skipping");
            return;
        }

        // Walk the rows after the start point to find the end of the thread. For top-level
        // comments, reply and loader rows end the thread of the comment above them, until a
        // force-downed comment that stays is met; for replies, the walk stops at the first row
        // outside the thread. It assumes any force-downed comments that stay are the last rows
        // of the thread. Example: rows A, B, F1, F2 with F1 in the new page and F2 not: position
        // ends at 4, offset 1 gives 3, removing F1 gives 2, so the page goes between B and F2.
        int offset = 0;
        // Row indexes of force-downed comments that also arrive in the new page; those rows are
        // removed so the page's copy takes their place.
        final List<Integer> forceDownPosts = new ArrayList<>();
        for (int i = position; i < items.size(); i++) {
            if (parentPostId == 0 && offset == 0)
                position = i + 1;
            // In a reply page the walk covers the parent's replies and stops at the Loader row
            // that follows them, so the new replies go above the loader.
            if (!(items.get(i) instanceof LessonComment)) {
                if (parentPostId == 0)
                    continue;
                else
                    break;
            }

            LessonComment post = (LessonComment)items.get(i);
            if (post.getParentId() != parentPostId) {
                if (parentPostId == 0)
                    continue;
                else
                    break;
            }

            position = i + 1; // insert after the last comment of this thread
            if (post.isForceDown()) {
                boolean found = false;
                // look for the force-downed comment among the new ones
                for (LessonComment comment : comments) {
                    if (comment.getId() == post.getId()) {
                        forceDownPosts.add(i);
                        found = true;
                        break;
                    }
                }
                if (!found) // keep force-downed comments below the newly inserted ones
                    offset++;
            }
        }

        position -= offset; // subtract force downed comments from position

        // remove force-downed comments that are contained in the new page
        for (int i = forceDownPosts.size() - 1; i >= 0; i--) {
            int forceDownPosition = forceDownPosts.get(i);
            discussion.remove(items.get(forceDownPosition));
            items.remove(forceDownPosition);
            notifyItemRemoved(forceDownPosition);
            position--;
        }

        discussion.addAll(discussion.size() - offset, comments); // insert before the remaining force-downed comments
        items.addAll(position, comments);

        notifyItemRangeInserted(position, comments.size());
        // Only the first page actually adds and notifies the footer; later calls change nothing.
        addFooter();
    }

    private void addFooter() {
        if (!isFooterAdded) {
            isFooterAdded = true;
            notifyItemInserted(items.size());
        }
    }

    public void showLoading() {
        if (!isLoadingVisible) {
            isLoadingVisible = true;

            // The footer's look comes from its view type, so a change notification at its index is
            // enough to swap the spacer for the loading view.
            if (!isFooterAdded)
                addFooter();
            else
                notifyItemChanged(items.size());
        }
    }

    /**
     * Keeps the footer row and turns it back into the spacer.
     */
    public void hideLoading() {
        if (isLoadingVisible) {
            isLoadingVisible = false;
            notifyItemChanged(items.size());
        }
    }

    /**
     * Also drops the footer, so the next addAll or showLoading adds it again.
     */
    public void reset() {
        items.clear();
        discussion.clear();
        isLoadingVisible = false;
        isFooterAdded = false;
        notifyDataSetChanged();
    }

    /**
     * Removes a comment's row and keeps the counts in step: a top-level comment takes its whole
     * thread with it, and a reply lowers its parent's reply count. Any other item loses only its
     * own row.
     */
    public void remove(LessonComment comment) {
        int position = items.indexOf(comment);
        if (position != -1) { // not using the utility method get() here since the 'comment' can be an one of the replies
            int removeCount = 1; // by default assume removing a single item
            int topPosition = discussion.indexOf(comment);
            // The thread is the parent row plus every row up to the next top-level comment, or up
            // to the end for the last one. removeCount covers the parent and those rows, which are
            // removed from the end back.
            if (topPosition != -1) { // if the parent comment is removed, remove a whole discussion thread
                discussion.remove(topPosition);
                // discussion.remove has already shifted the next top-level comment into
                // topPosition. Example: rows A, r1, L, B with A removed gives nextPosition 3 and
                // removeCount 3. Rows 2 and 1 are removed here and row 0 below, and the range
                // starting at 0 is notified.
                int nextPosition = topPosition < discussion.size() ? items.indexOf(discussion.get(topPosition)) : items.size();
                if (nextPosition > position + 1) {
                    removeCount = nextPosition - position;
                    for (int i = nextPosition - 1; i > position; i--)
                        items.remove(i);
                }
            } else if (position > 0 && position < items.size() - 1 && items.get(position - 1) instanceof LessonComment) { // if a reply is removed
                LessonComment parentComment = getParent(comment);
                if (parentComment != null) {
                    parentComment.setReplies(parentComment.getReplies() - 1);
                    parentComment.getLoadedReplies().remove(comment);
                    // The loader goes too once the last reply is removed, which then sits directly
                    // above it.
                    if (items.get(position + 1) instanceof LessonComment.Loader && parentComment.getReplies() == 0) {
                        removeCount = 2; // also remove the loader view
                        items.remove(position + 1);
                    }
                }
            }
            items.remove(position);
            notifyItemRangeRemoved(position, removeCount);
        }
    }

    /**
     * The index counts top-level comments only, not rows.
     */
    public LessonComment get(int index) {
        return discussion.get(index);
    }

    /**
     * Puts a new top-level comment just above the first non-force-downed comment with the same
     * vote total, and returns false without changes if there is none. Because it takes that
     * comment's row index, it lands after the previous thread's replies and loader. Example: with
     * totals 5, 3, 3, a new comment with 3 goes between the thread of 5 and the first 3.
     */
    public boolean tryInsertToTarget(LessonComment newComment) {
        final int votes = newComment.getVotes();
        for (LessonComment comment : discussion) {
            if (comment.getVotes() == votes && !comment.isForceDown()) {
                int topPosition = discussion.indexOf(comment);
                int position = items.indexOf(comment);
                discussion.add(topPosition, newComment);
                items.add(position, newComment);
                notifyItemInserted(position);
                return true;
            }
        }
        return false;
    }

    public void insertTop(LessonComment comment) {
        discussion.add(0, comment);
        items.add(0, comment);
        notifyItemInserted(0);
    }

    /**
     * Returns the comment itself when it is top-level, and null for null input or when no
     * top-level comment has its parent id.
     */
    public LessonComment getParent(LessonComment comment) {
        if (comment == null)
            return null;
        if (comment.getParentId() == 0)
            return comment;
        for (LessonComment post : discussion) {
            if (post.getId() == comment.getParentId()) {
                return post;
            }
        }
        return null;
    }

    /**
     * Adds a reply at the end of its thread's loaded replies, just above the Loader row. A reply
     * to a reply is placed under the top-level comment it belongs to, and nothing changes if that
     * comment has no row.
     */
    public void insertReply(LessonComment parent, LessonComment comment) {
        int position = -1;
        if (parent.getParentId() != 0) {
            for (LessonComment post : discussion) {
                if (post.getId() == parent.getParentId()) {
                    parent = post;
                    position = items.indexOf(post);
                }
            }
        } else {
            position = items.indexOf(parent);
        }

        if (position == -1)
            return;

        // A first reply added locally leaves nothing more to load for this thread, so the loader
        // is marked as at its end before it is shown.
        if (parent.getReplies() == 0)
            parent.getLoader().setReachedEnd(true);
        parent.setReplies(parent.getReplies() + 1);

        // A freshly inserted loader sits at position + 1, so the reply takes that index and pushes
        // the loader down. Otherwise the reply takes the existing loader's index, which places it
        // after every loaded reply.
        if (initializeLoader(parent))
            position++;
        else // move to the loader position
            position = items.indexOf(parent.getLoader());

        parent.getLoadedReplies().add(comment);
        items.add(position, comment);
        notifyItemInserted(position);
    }

    /**
     * Appends after the last row, so the footer stays below it at index items.size().
     */
    public void insertBottom(LessonComment comment) {
        discussion.add(comment);
        items.add(comment);
        notifyItemInserted(items.size() - 1);
    }

    public int indexOf(Object item) {
        return items.indexOf(item);
    }

    /**
     * Rebinds the row that holds item; items not in the list are ignored.
     */
    public void notifyChanged(Object item) {
        int position = items.indexOf(item);
        if (position != -1) {
            notifyItemChanged(position);
        }
    }

    /**
     * Counts the top-level comments that are not force-downed.
     */
    public int getLoadIndex() {
        int i = 0;
        for (LessonComment comment : discussion) {
            if (comment.isForceDown())
                continue;
            i++;
        }
        return i;
    }

    /**
     * Binds the parts shared by normal and edit rows: user name, avatar, indent and elevation.
     * Subclasses call super.bind first and then fill in the message.
     */
    public abstract class ViewHolderBase extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected CircleImageView avatar;
        protected TextView user;
        protected TextView postMessage;

        protected LessonComment post;

        public ViewHolderBase(View itemView) {
            super(itemView);

            avatar = itemView.findViewById(R.id.post_avatar);
            user = itemView.findViewById(R.id.post_user);
            postMessage = itemView.findViewById(R.id.post_message);
        }

        public void bind(LessonComment post) {
            this.post = post;

            user.setText(post.getUserName());
            // Resets the avatar first, so a recycled view does not keep the previous user's image
            // while the new one loads.
            avatar.setImageResource(R.drawable.no_avatar);
            if (post.hasAvatar()) {
                final int loadUserId = post.getUserId();
                App.getInstance().getImageManager().getAvatar(post.getUserId(), new ImageManager.Listener() {
                    @Override
                    public void onResult(Bitmap image) {
                        // The holder may have been rebound while the avatar loaded, so the image
                        // is applied only if the holder still shows a post by the same user.
                        if (ViewHolderBase.this.post.getUserId() == loadUserId)
                            avatar.setImageBitmap(image);
                    }
                });
            }

            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)itemView.getLayoutParams();
            // Replies are indented by replyShift and use the reply elevation; top-level comments
            // get no margin.
            if (post.getParentId() == 0) {
                lp.leftMargin = 0;
                ViewCompat.setElevation(itemView, commentElevation);
            } else {
                lp.leftMargin = replyShift;
                ViewCompat.setElevation(itemView, replyElevation);
            }

            // Rows in reply or edit mode get twice their normal elevation.
            if (post.inReplyMode() || post.isInEditMode()) {
                ViewCompat.setElevation(itemView, ViewCompat.getElevation(itemView) * 2);
            }
        }
    }

    public class ViewHolder extends ViewHolderBase {
        private final ImageButton voteUpButton;
        private final ImageButton voteDownButton;
        private final TextView voteNumber;

        private TextView date;
        private Button replyButton;
        private Button showRepliesButton;
        private ImageButton itemMenu;

        public ViewHolder(View itemView) {
            super(itemView);

            replyButton = itemView.findViewById(R.id.reply_button);
            showRepliesButton = itemView.findViewById(R.id.show_replies_button);
            date = itemView.findViewById(R.id.post_date);
            itemMenu = itemView.findViewById(R.id.menu_button);

            voteUpButton = itemView.findViewById(R.id.vote_up);
            voteDownButton = itemView.findViewById(R.id.vote_down);
            voteNumber = itemView.findViewById(R.id.vote_number);

            itemMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onMoreClick(itemMenu, post);
                }
            });

            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onUserClick(post);
                }
            });

            // Lets the user tap links in the parsed message.
            postMessage.setMovementMethod(LinkMovementMethod.getInstance());
            showRepliesButton.setOnClickListener(this);
            replyButton.setOnClickListener(this);
            itemMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onMoreClick(itemMenu, post);
                }
            });

            voteUpButton.setOnClickListener(this);
            voteDownButton.setOnClickListener(this);
        }

        /**
         * Positive totals get a plus sign, so 4 shows as +4, while 0 and -2 stay as they are. The
         * buttons are selected to match the sign of the user's own vote.
         */
        private void updateVotes() {
            final int vote = post.getVote();
            final int votes = post.getVotes();
            String value = Integer.toString(votes);
            if (votes > 0)
                value = "+" + value;
            voteNumber.setText(value);

            if (voteUpButton != null)
                voteUpButton.setSelected(vote > 0);
            if (voteDownButton != null)
                voteDownButton.setSelected(vote < 0);
        }

        @Override
        public void bind(LessonComment post) {
            super.bind(post);
            postMessage.setText(PostParser.parse(context, post.getMessage()));
            date.setText(DateTimeUtils.getDateString(post.getDate()));
            updateVotes();

            // The more menu is shown only on comments written by the current user.
            itemMenu.setVisibility(post.getUserId() == userId ? View.VISIBLE : View.GONE);

            final int replyCount = this.post.getReplies();
            // Only top-level comments show the reply counter, and it is clickable only when there
            // are replies and none has been loaded yet.
            showRepliesButton.setVisibility(this.post.getParentId() == 0 ? View.VISIBLE : View.GONE);
            showRepliesButton.setText(context.getResources().getQuantityString(R.plurals.quiz_comment_replies_format, replyCount, replyCount));
            toggleLoadRepliesButton(replyCount > 0 && this.post.getLoadedReplies().size() == 0);
        }

        private void toggleLoadRepliesButton(boolean enabled) {
            showRepliesButton.setClickable(enabled);
            showRepliesButton.setTextColor(ContextCompat.getColor(context, enabled ? R.color.black_87 : R.color.black_54));
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.vote_up:
                case R.id.vote_down:
                    final boolean isUp = v.getId() == R.id.vote_up;
                    // Pressing the button that matches the current vote clears it; otherwise it
                    // sets +1 or -1.
                    int vote = 0;
                    if (isUp && post.getVote() == 1 || !isUp && post.getVote() == -1)
                        vote = 0;
                    else if (isUp)
                        vote = 1;
                    else
                        vote = -1;
                    // When the user id is above zero, the total is updated at once by the change
                    // from the old vote. Example: total 5, old vote -1, up pressed gives 5 + 1 -
                    // (-1) = 7. The listener is told in either case.
                    if (userId > 0) {
                        post.setVotes(post.getVotes() + vote - post.getVote());
                        post.setVote(vote);
                        updateVotes();
                    }
                    listener.onVoteClick(post, vote);
                    break;
                case R.id.reply_button:
                    listener.onReplyClick(post);
                    break;
                case R.id.show_replies_button:
                    // initializeLoader returns true only when it has just added the Loader row; if
                    // that row already exists, the click does nothing.
                    final boolean startLoading = initializeLoader(post);
                    if (startLoading) {
                        listener.onLoadRepliesClick(post);
                        toggleLoadRepliesButton(false);
                    }
                    break;
            }
        }
    }

    /**
     * Row for a comment in edit mode: Save passes the listener the text currently in the message
     * view, and Cancel passes only the comment.
     */
    public class EditViewHolder extends ViewHolderBase {
        private Button saveButton;
        private Button cancelButton;

        public EditViewHolder(View itemView) {
            super(itemView);
            saveButton = itemView.findViewById(R.id.save_button);
            cancelButton = itemView.findViewById(R.id.cancel_button);

            saveButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);
        }

        @Override
        public void bind(LessonComment post) {
            super.bind(post);
            postMessage.setText(post.getMessage());
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.save_button:
                    listener.onSaveApply(post, postMessage.getText().toString());
                    break;
                case R.id.cancel_button:
                    listener.onSaveCancel(post);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Row below a thread's replies that requests more replies through its Loader.
     */
    public class LoaderViewHolder extends RecyclerView.ViewHolder {
        private Button loadButton;
        private View loadingLayout;
        private LessonComment.Loader loader;

        public LoaderViewHolder(View itemView) {
            super(itemView);
            loadButton = itemView.findViewById(R.id.load_button);
            loadingLayout = itemView.findViewById(R.id.load_layout);
            loadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Repeats the visibility condition, so a click is ignored while a load runs or
                    // after the end is reached.
                    if (!loader.hasReachedEnd() && !loader.isLoading())
                        listener.onLoadRepliesClick(loader.getComment());
                }
            });
        }

        public void bind(LessonComment.Loader loader) {
            this.loader = loader;
            // The button shows while more replies can be loaded and none is loading, and the
            // progress layout shows while loading; both hide once the end is reached.
            loadButton.setVisibility(!loader.hasReachedEnd() && !loader.isLoading() ? View.VISIBLE : View.GONE);
            loadingLayout.setVisibility(!loader.hasReachedEnd() && loader.isLoading() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Holder for the footer rows, which are never bound.
     */
    private static class LoadingViewHolder extends RecyclerView.ViewHolder {

        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Inserts the post's Loader directly below the post row if items does not already contain it,
     * and returns whether it did.
     */
    private boolean initializeLoader(LessonComment post) {
        LessonComment.Loader loader = post.getLoader();
        if (!items.contains(loader)) {
            int position = indexOf(post) + 1;
            items.add(position, loader);
            notifyItemInserted(position);
            return true;
        }
        return false;
    }
}
