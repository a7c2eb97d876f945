/*
 * Immutable record of one quiz result to be saved: quiz id, score, attempt number, time and a
 * timestamp, built either from raw values or copied from a QuizProgress.
 */
package com.zenradex.core.models;

import java.util.Date;

public class QuizChangeset {

    private int quizId;
    private float score;
    private int attempt;
    private int time;
    private Date progressDate;

    public QuizChangeset(int quizId, float score, int attempt, int time) {
        this.quizId = quizId;
        this.score = score;
        this.attempt = attempt;
        this.time = time;
        // progressDate is always the moment the changeset is built, never a date taken from the
        // caller.
        this.progressDate = new Date();
    }

    public QuizChangeset(QuizProgress quizProgress) {
        this.quizId = quizProgress.getQuizId();
        this.score = quizProgress.getScore();
        this.attempt = quizProgress.getAttempt();
        this.time = quizProgress.getTime();
        // The date is not copied from quizProgress either: it marks when this changeset was
        // created.
        this.progressDate = new Date();
    }
}
