package com.zenradex.core.models.challenge;

import java.util.List;

/**
 * One question of a duel: the question text, its kind (pick one of the answers, or type the
 * answer) and the answers, each flagged correct or not. For a typed answer the correct answers are
 * the accepted texts. The level shortens the time allowed.
 */
public class Challenge {
    public static final int TYPE_CHOICE = 1;
    public static final int TYPE_TEXT = 2;

    private int id;
    private int level;
    private int type;
    private String question;
    private List<Answer> answers;

    public int getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }

    public int getType() {
        return type;
    }

    public String getQuestion() {
        return question;
    }

    public List<Answer> getAnswers() {
        return answers;
    }

    public static class Answer {
        private String text;
        private boolean isCorrect;

        public String getText() {
            return text;
        }

        public boolean isCorrect() {
            return isCorrect;
        }
    }
}
