/*
 * Read-only view of a user's progress in one course: id, store id, name, earned XP, completion
 * percentage, a completed flag and the completion date. No constructor or setters are declared, so
 * the fields stay at their defaults unless set some other way.
 */
package com.zenradex.core.models;

import java.util.Date;

public class UserCourse {

    private int id;
    private String storeId;
    private String name;
    private int xp;
    private float percent;
    private boolean isCompleted;
    private Date completionDate;

    public int getId() {
        return id;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getName() {
        return name;
    }

    public int getXp() {
        return xp;
    }

    public float getPercent() {
        return percent;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public Date getCompletionDate() {
        return completionDate;
    }

}
