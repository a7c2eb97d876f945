/*
 * A list of posts from the server's answer, kept as an ArrayList and exposed as a List.
 */
package com.zenradex.core.web;

import com.zenradex.core.models.Post;

import java.util.ArrayList;
import java.util.List;

public class SearchDiscussionResult extends ServiceResult {
    private ArrayList<Post> posts = new ArrayList<>();

    public List<Post> getPosts() {
        return posts;
    }
}
