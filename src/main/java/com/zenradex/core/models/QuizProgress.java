package com.zenradex.core.models;

/**
 * The user's progress on one quiz, as the server keeps it.
 */
public class QuizProgress {
    private int quizId;
    private float score;
    private int attempt;
    private int time;

    public int getQuizId() {
        return quizId;
    }

    public float getScore() {
        return score;
    }

    public int getAttempt() {
        return attempt;
    }

    public int getTime() {
        return time;
    }
}
