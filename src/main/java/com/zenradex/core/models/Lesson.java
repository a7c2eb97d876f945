package com.zenradex.core.models;

import java.util.ArrayList;
import java.util.List;

/** A lesson of a module: the quizzes it is made of. */
public class Lesson {
    private int id;
    private String name;
    private List<Quiz> quizzes = new ArrayList<>();

    public List<Quiz> getQuizzes() {
        return quizzes;
    }
}
