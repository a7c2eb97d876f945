/*
 * Scores one pass through a module's count questions. Only the first answer to each question
 * counts, correct answers are tallied, and each wrong answer uses up one attempt.
 */
package com.zenradex.core;

import android.util.SparseArray;

import java.util.Arrays;

public class ShortcutManager {

    private int moduleId;
    private int count;
    private int correctCount;

    private int attempts;
    private SparseArray<Boolean> results;

    public ShortcutManager(int moduleId, int count) {
        this.moduleId = moduleId;
        this.count = count;
        // Thirty percent of count, truncated, with a minimum of 1: a count of 10 gives 3 and a
        // count of 2 gives 1.
        this.attempts = (int) Math.max(1, count * 0.3);
        this.results = new SparseArray<>(count);
    }

    public int getModuleId() {
        return moduleId;
    }

    public int getCount() {
        return count;
    }

    public int getCorrectCount() {
        return correctCount;
    }

    public int getAttempts() {
        return attempts;
    }

    /**
     * Repeat answers for a question are ignored, so counts never double.
     */
    public void setResult(int questionId, boolean isAnswerCorrect) {
        if (results.get(questionId) != null)
            return;
        results.put(questionId, isAnswerCorrect);
        if (isAnswerCorrect) {
            correctCount++;
        } else {
            attempts--;
        }
    }

    /**
     * Returns results for ids 0, 1, 2 and so on, stopping at the first unanswered id.
     */
    public boolean[] getResults() {
        boolean[] answers = new boolean[count];
        int counter = 0;
        for (int i = 0; i < count; i++) {
            Boolean result = results.get(i);
            if (result == null)
                break;
            answers[i] = result;
            counter++;
        }
        return Arrays.copyOfRange(answers, 0, counter);
    }

    /**
     * Completed only when every question is answered and attempts remain.
     */
    public boolean isCompleted() {
        return attempts > 0 && results.size() == count;
    }
}
