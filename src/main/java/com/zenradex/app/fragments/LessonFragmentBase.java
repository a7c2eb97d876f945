package com.zenradex.app.fragments;

/**
 * Base of the lesson screens, which show a lesson with its comments (LessonCommentFragment) as a
 * child fragment in a comments pane.
 */
public abstract class LessonFragmentBase extends AppFragment {

    /**
     * Expands the comments pane to the whole screen. Returns true while the pane is still
     * expanding; the comments fragment then asks again a little later.
     */
    public abstract boolean maximizeComments();
}
