/*
 * Answer with a list of comments, a single comment, or both; the list starts empty and the single
 * comment null when the answer omits them.
 */
package com.zenradex.core.web;

import com.zenradex.core.models.LessonComment;

import java.util.ArrayList;
import java.util.List;

public class LessonCommentResult extends ServiceResult {
    private List<LessonComment> comments = new ArrayList<>();
    private LessonComment comment;

    public List<LessonComment> getComments() {
        return comments;
    }

    public LessonComment getComment() {
        return comment;
    }
}
