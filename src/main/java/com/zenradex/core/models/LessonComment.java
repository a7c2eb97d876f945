/*
 * Holds one comment as Gson reads it from the server, plus screen state that Gson skips because
 * those fields are transient. Replies a screen fetches go into getLoadedReplies, and the comment's
 * Loader tracks the fetching of more. getReplyLoadIndex turns the loaded list into the offset of
 * the next page. The setters let the client build or update a comment locally, as when one is
 * posted or edited.
 */
package com.zenradex.core.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A comment on a lesson or quiz (parentId 0) or a reply to one. Besides the server fields it keeps
 * screen state: the replies loaded so far, the row that loads more of them, and the edit, reply and
 * force-down flags (a comment posted here stays at the bottom until a loaded page contains it).
 */
public class LessonComment implements IUserItem {
    private int id;
    private int parentId;
    private String message;
    private Date date;
    private int userId;
    private String userName;
    private boolean hasAvatar;
    private int vote;
    private int votes;
    /**
     * The server's total reply count; it can exceed the size of loadedReplies, which holds only
     * what has been fetched so far.
     */
    private int replies;
    /**
     * Transient, so Gson leaves this null after parsing; read it through getLoadedReplies.
     */
    private transient List<LessonComment> loadedReplies;
    private transient Loader loader;
    private transient boolean isForceDown;
    private transient boolean inEditMode;
    private transient boolean inReplyMode;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * IUserItem's name is the author's userName; both getters return the same field.
     */
    @Override
    public String getName() {
        return userName;
    }

    @Override
    public boolean hasAvatar() {
        return hasAvatar;
    }

    public void setHasAvatar(boolean hasAvatar) {
        this.hasAvatar = hasAvatar;
    }

    public int getVote() {
        return vote;
    }

    public void setVote(int vote) {
        this.vote = vote;
    }

    public int getVotes() {
        return votes;
    }

    public void setVotes(int votes) {
        this.votes = votes;
    }

    public int getReplies() {
        return replies;
    }

    public void setReplies(int replies) {
        this.replies = replies;
    }

    /**
     * Creates the list on first use, so callers always get a non-null list they can add to; the
     * replies added here are the ones getReplyLoadIndex counts.
     */
    public List<LessonComment> getLoadedReplies() {
        if (loadedReplies == null)
            loadedReplies = new ArrayList<>();
        return loadedReplies;
    }

    /**
     * One Loader per comment, kept for the comment's life, so its loading and end flags survive
     * between calls.
     */
    public Loader getLoader() {
        if (loader == null)
            loader = new Loader(this);
        return loader;
    }

    /**
     * Index of the next reply page: the loaded replies, leaving force-downed ones out.
     */
    public int getReplyLoadIndex() {
        int index = 0;
        // Example: loaded replies A, B and C with only B force-downed give index 2; B was posted
        // here and is not yet part of a fetched page, so counting it would make the next fetch
        // skip a reply.
        for (LessonComment reply : getLoadedReplies()) {
            if (!reply.isForceDown())
                index++;
        }
        return index;
    }

    public boolean isForceDown() {
        return isForceDown;
    }

    public void setForceDown(boolean forceDown) {
        isForceDown = forceDown;
    }

    public boolean isInEditMode() {
        return inEditMode;
    }

    public void setInEditMode(boolean inEditMode) {
        this.inEditMode = inEditMode;
    }

    public boolean inReplyMode() {
        return inReplyMode;
    }

    public void setReplyMode(boolean inReplyMode) {
        this.inReplyMode = inReplyMode;
    }

    /**
     * The "load replies" row of one comment.
     */
    public static class Loader {
        /**
         * Back-reference, so code holding only the Loader row can reach its comment.
         */
        private final LessonComment comment;
        private boolean isLoading;
        private boolean hasReachedEnd;

        public Loader(LessonComment comment) {
            this.comment = comment;
        }

        public LessonComment getComment() {
            return comment;
        }

        public boolean isLoading() {
            return isLoading;
        }

        public void setLoading(boolean loading) {
            isLoading = loading;
        }

        public boolean hasReachedEnd() {
            return hasReachedEnd;
        }

        public void setReachedEnd(boolean reachedEnd) {
            hasReachedEnd = reachedEnd;
        }
    }
}
