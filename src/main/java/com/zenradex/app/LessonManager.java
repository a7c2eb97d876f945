package com.zenradex.app;

import java.util.HashMap;
import java.util.Map;

/**
 * Lesson helpers. Keeps the comment counts of lessons and quizzes in memory, by quiz id and
 * comment type, so a count is fetched once until it is invalidated.
 */
public class LessonManager {
    private static final Map<String, Integer> commentCounts = new HashMap<>();

    /**
     * Forgets the cached comment count of the quiz, so the next request fetches it again.
     */
    public static void invalidateCommentCount(int quizId, int type) {
        synchronized (commentCounts) {
            commentCounts.remove(quizId + ":" + type);
        }
    }
}
