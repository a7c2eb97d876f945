/*
 * Holds one leaderboard row as Gson reads it from the server. Through IUserItem it exposes the
 * same name, avatar flag and user id as comments and posts.
 */
package com.zenradex.core.models;

/**
 * One leaderboard row: rank, user and XP.
 */
public class LeaderboardItem implements IUserItem {
    private int rank;
    private int userId;
    private String name;
    private int xp;
    private boolean hasAvatar;

    public int getRank() {
        return rank;
    }

    @Override
    public String getName() {
        return name;
    }

    public int getXp() {
        return xp;
    }

    @Override
    public boolean hasAvatar() {
        return hasAvatar;
    }

    @Override
    public int getUserId() {
        return userId;
    }
}
