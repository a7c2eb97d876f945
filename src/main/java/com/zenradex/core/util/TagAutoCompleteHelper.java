/*
 * Fetches tag suggestions for the last tag in typed text from the Discussion/GetTags service, with
 * at most one request running at a time. While a request runs, getSuggestions only remembers the
 * newest query. The callback clears the running flag, hands the list (empty on failure) to the
 * subclass, and then sends the queued query unless the connection was lost.
 */
package com.zenradex.core.util;

import com.android.volley.Response;
import com.zenradex.core.web.DiscussionPostResult;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ServiceError;
import com.zenradex.core.web.WebService;

import java.util.ArrayList;
import java.util.List;

public abstract class TagAutoCompleteHelper {
    private String currentTagQuery = "";
    private String queuedTagQuery;
    private boolean isTagUpdateRunning;
    private WebService webService;

    public TagAutoCompleteHelper(WebService webService) {
        this.webService = webService;
    }

    public void getSuggestions(String inputData) {
        String query = extractLastTag(inputData);
        if (query == null || query.equals(currentTagQuery)) {
            // A query queued for text no longer typed is dropped.
            queuedTagQuery = null;
            return;
        }

        if (isTagUpdateRunning) {
            queuedTagQuery = query;
            return;
        }

        currentTagQuery = query;
        queuedTagQuery = null;
        isTagUpdateRunning = true;

        webService.request(DiscussionPostResult.class,
                "Discussion/GetTags",
                ParamMap.create().add("query", query),
                new Response.Listener<DiscussionPostResult>() {
                    @Override
                    public void onResponse(DiscussionPostResult result) {
                        isTagUpdateRunning = false;

                        List<String> suggestions = new ArrayList<>();
                        if (result.isSuccessful())
                            suggestions.addAll(result.getTags());
                        onTagSuggestionsReceived(suggestions);

                        // When there is no connection, the queued query stays set until the next
                        // getSuggestions call replaces or clears it.
                        if (queuedTagQuery != null && result.getError() != ServiceError.NO_CONNECTION)
                            getSuggestions(queuedTagQuery);
                    }
                });
    }

    private String extractLastTag(String inputData) {
        // "java, andr" yields "andr", while "java, " yields "java" because split drops trailing
        // empty strings. Input made only of separators yields an empty array, and "" yields a
        // single empty string; both return null.
        String[] tags = inputData.split("[\\s,]+");
        return (tags.length > 0 && tags[tags.length - 1].length() >= 1) ? tags[tags.length - 1] : null;
    }

    protected abstract void onTagSuggestionsReceived(List<String> suggestions);
}
