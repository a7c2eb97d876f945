/*
 * Holds a user's profile as Gson reads it from the server; the lists start empty and stay so when
 * the answer leaves them out.
 */
package com.zenradex.core.web;

import com.zenradex.core.models.Achievement;

import java.util.ArrayList;
import java.util.List;

/** A user's profile; wins and loses are the owner's record against the signed-in user. */
public class GetProfileResult extends ServiceResult {
    private int id;
    private String name;
    private String email;
    private boolean hasAvatar;
    private int level;
    private int xp;
    private int totalWins;
    private int totalLoses;
    private int wins;
    private int loses;
    private List<Achievement> achievements = new ArrayList<>();
    /**
     * Connected services arrive as plain strings from the server.
     */
    private List<String> connectedServices = new ArrayList<>();

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Name, email and the avatar flag are the only fields with setters, so after a parse the
     * client can update just those three.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean hasAvatar() {
        return hasAvatar;
    }

    public void setHasAvatar(boolean hasAvatar) {
        this.hasAvatar = hasAvatar;
    }

    public int getLevel() {
        return level;
    }

    public int getXp() {
        return xp;
    }

    public int getTotalWins() {
        return totalWins;
    }

    public int getTotalLoses() {
        return totalLoses;
    }

    public int getWins() {
        return wins;
    }

    public int getLoses() {
        return loses;
    }

    public List<Achievement> getAchievements() {
        return achievements;
    }

    public List<String> getConnectedServices() {
        return connectedServices;
    }
}
