/*
 * Answer with one Post and a list of tag strings; the list starts empty when the answer omits it.
 */
package com.zenradex.core.web;

import com.zenradex.core.models.Post;

import java.util.ArrayList;
import java.util.List;

public class DiscussionPostResult extends ServiceResult {
    private Post post;
    private List<String> tags = new ArrayList<>();

    public Post getPost() {
        return post;
    }

    public List<String> getTags() {
        return tags;
    }
}
