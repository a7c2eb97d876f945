/*
 * A list of duels and a level number; the list starts empty when the answer omits it.
 */
package com.zenradex.core.web;

import com.zenradex.core.models.challenge.Contest;

import java.util.ArrayList;

public class GetFeedResult extends ServiceResult {
    private ArrayList<Contest> feed = new ArrayList<>();
    private int level;

    public ArrayList<Contest> getFeed() {
        return feed;
    }

    public int getLevel() {
        return level;
    }
}
