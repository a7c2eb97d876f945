package com.zenradex.core.models;

import java.util.ArrayList;
import java.util.List;

/** A lesson of a module: the quizzes it is made of. */
public class Lesson {
    private int id;
    private String name;
    private List<Quiz> quizzes = new ArrayList<>();
    /** The lesson's text; an image in it is written [img id=N]. */
    private String content = "";

    public String getContent() {
        return content;
    }

    public List<Quiz> getQuizzes() {
        return quizzes;
    }
}
