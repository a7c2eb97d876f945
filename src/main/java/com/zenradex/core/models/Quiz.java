package com.zenradex.core.models;

/** A quiz of a lesson; progress is kept by its id. */
public class Quiz {
    private int id;

    public int getId() {
        return id;
    }
}
