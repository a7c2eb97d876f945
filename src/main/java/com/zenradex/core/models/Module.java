package com.zenradex.core.models;

import java.util.ArrayList;
import java.util.List;

/** A module of the course: its lessons, and through them its quizzes. */
public class Module {
    private int id;
    private String name;
    private List<Lesson> lessons = new ArrayList<>();

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Lesson> getLessons() {
        return lessons;
    }
}
