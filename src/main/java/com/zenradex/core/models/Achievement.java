package com.zenradex.core.models;

import java.util.Date;

/**
 * An achievement of a user; color is "#RRGGBB", unlockDate is null while it is locked.
 */
public class Achievement {
    private int id;
    private String title;
    private String description;
    private String color;
    private boolean isUnlocked;
    private Date unlockDate;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getColor() {
        return color;
    }

    public boolean isUnlocked() {
        return isUnlocked;
    }

    public Date getUnlockDate() {
        return unlockDate;
    }
}
