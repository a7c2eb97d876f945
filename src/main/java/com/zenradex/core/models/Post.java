/*
 * Holds one discussion post as Gson reads it from the server. Id, parent, course, answers and date
 * have no setters, so only the server's answer fills them. Title, message, tags, author, votes and
 * the following flag can be changed on the client after parsing.
 */
package com.zenradex.core.models;

import java.util.Date;
import java.util.List;

/**
 * A discussion question (parentId 0) or a reply to one; inEditMode is screen state only.
 */
public class Post implements IUserItem {
    private int id;
    private int parentId;
    private int courseId;
    private String title;
    private String message;
    /**
     * Tags as separate strings; null when the answer leaves them out, since nothing initializes
     * the list.
     */
    private List<String> tags;
    private int userId;
    private String userName;
    private boolean hasAvatar;
    private int vote;
    private int votes;
    private int answers;
    private Date date;
    private boolean isFollowing;
    /**
     * Transient: Gson neither reads nor writes it, so it is false after every parse.
     */
    private transient boolean inEditMode;

    public int getId() {
        return id;
    }

    public int getParentId() {
        return parentId;
    }

    public int getCourseId() {
        return courseId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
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
     * IUserItem's name is the author's userName, the same field getUserName returns.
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

    public int getAnswers() {
        return answers;
    }

    public Date getDate() {
        return date;
    }

    public boolean isFollowing() {
        return isFollowing;
    }

    public void setFollowing(boolean following) {
        isFollowing = following;
    }

    public boolean isInEditMode() {
        return inEditMode;
    }

    public void setInEditMode(boolean inEditMode) {
        this.inEditMode = inEditMode;
    }
}
