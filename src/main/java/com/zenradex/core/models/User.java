/*
 * Holds a user read from the server's JSON, with a setter for each field but alternateName.
 * Contest.Player extends it, so both sides of a duel carry the same fields.
 */
package com.zenradex.core.models;

/**
 * A user as the server describes one: id, name, email, avatar flag and level.
 */
public class User {
    private int id;
    private String name;
    private String email;
    private boolean hasAvatar;
    private int level;
    private String alternateName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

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

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * No setter: only the server's answer sets this, and it stays null when the answer omits it.
     */
    public String getAlternateName() {
        return alternateName;
    }
}
