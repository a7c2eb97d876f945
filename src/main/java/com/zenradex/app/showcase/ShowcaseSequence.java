/*
 * Holds an id, a start delay and an ordered list of items, built by chained calls starting from
 * create; ShowcaseView reads them to show the items in order.
 */
package com.zenradex.app.showcase;

import java.util.ArrayList;
import java.util.List;

/**
 * Showcase items shown one after another; once dismissed, a sequence id is not shown again.
 */
public class ShowcaseSequence {

    /**
     * Joined to a prefix to form the storage key of the dismissed flag.
     */
    private final String id;
    /**
     * Milliseconds ShowcaseView waits before adding its overlay; 0 unless set.
     */
    private int startDelay;
    private final List<ShowcaseItem> items = new ArrayList<>();

    private ShowcaseSequence(String id) {
        this.id = id;
    }

    public static ShowcaseSequence create(String id) {
        return new ShowcaseSequence(id);
    }

    public ShowcaseSequence withStartDelay(int startDelay) {
        this.startDelay = startDelay;
        return this;
    }

    public ShowcaseSequence addItem(ShowcaseItem item) {
        items.add(item);
        return this;
    }

    public String getId() {
        return id;
    }

    public int getStartDelay() {
        return startDelay;
    }

    public List<ShowcaseItem> getItems() {
        // Returns the live list, not a copy.
        return items;
    }
}
