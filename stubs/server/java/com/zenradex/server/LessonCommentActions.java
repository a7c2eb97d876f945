/*
 * Keeps comments in one insertion-ordered map under ids from a counter, with only one level of
 * replies: a new comment's parent must exist and must itself be top-level, otherwise fault 256.
 * Reply counts are recomputed by a full scan each time a comment is turned into JSON. Ownership is
 * checked by comparing the author Account object by identity. run dispatches on the action name
 * and returns null for any other name.
 */
package com.zenradex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's lesson comments (Discussion/*LessonComment*) actions, held in memory with their votes by account id.
 * Comment JSON: id, parentID (0 for a top-level comment), userID, userName, hasAvatar, message, date, votes, vote (the
 * caller's), replies.
 * - GetLessonComments {quizId, type, index, count, orderBy, [parentId]} -> {comments}: type 3 lists a quiz's comments,
 *   0 those of every other kind (stored types 0 to 2). Without parentId the top-level comments, newest first, or with
 *   orderBy 2 most votes first; with parentId that comment's replies, oldest first.
 * - Signed in (fault 1 otherwise): CreateLessonComment {quizId, type, parentId, message} -> {comment};
 *   EditLessonComment {id, message} -> {comment}; DeleteLessonComment {id} (a top-level comment takes its replies
 *   with it); VoteLessonComment {id, vote}. Another user's comment, or a missing one, is fault 256.
 */
class LessonCommentActions implements StandInServer.Actions {
    private static final int NOT_ALLOWED = 256;
    private static final int TYPE_QUIZ = 3;
    private static final int ORDER_POPULAR = 2;

    private final StandInServer server;
    private final Map<Integer, Comment> comments = new LinkedHashMap<>();
    private int nextCommentId = 1;

    private static class Comment {
        int id;
        int quizId;
        int type;
        int parentId;
        StandInServer.Account author;
        String message;
        long date;
        final Map<Integer, Integer> votes = new HashMap<>();

        int votes() {
            int sum = 0;
            for (int vote : votes.values())
                sum += vote;
            return sum;
        }
    }

    LessonCommentActions(StandInServer server) {
        this.server = server;
    }

    @Override
    public JsonObject run(String action, StandInServer.Session session, JsonObject params) throws StandInServer.Fault {
        JsonObject result = new JsonObject();
        StandInServer.Account user = session.account;
        switch (action) {
            case "Discussion/GetLessonComments":
                result.add("comments", list(params, user));
                return result;
            case "Discussion/CreateLessonComment":
                user = server.requireUser(session);
                Comment comment = new Comment();
                comment.parentId = (int) StandInServer.number(params, "parentId");
                if (comment.parentId != 0 && find(comment.parentId).parentId != 0)
                    throw new StandInServer.Fault(NOT_ALLOWED);
                comment.id = nextCommentId++;
                comment.quizId = (int) StandInServer.number(params, "quizId");
                comment.type = (int) StandInServer.number(params, "type");
                comment.author = user;
                comment.message = StandInServer.string(params, "message");
                comment.date = System.currentTimeMillis();
                comments.put(comment.id, comment);
                result.add("comment", json(comment, user));
                return result;
            case "Discussion/EditLessonComment":
                Comment edited = own(server.requireUser(session), params);
                edited.message = StandInServer.string(params, "message");
                result.add("comment", json(edited, user));
                return result;
            case "Discussion/DeleteLessonComment":
                Comment deleted = own(server.requireUser(session), params);
                for (Iterator<Comment> i = comments.values().iterator(); i.hasNext(); ) {
                    Comment each = i.next();
                    if (each == deleted || each.parentId == deleted.id)
                        i.remove();
                }
                return result;
            case "Discussion/VoteLessonComment":
                user = server.requireUser(session);
                int id = (int) StandInServer.number(params, "id");
                find(id).votes.put(user.id, (int) Math.signum(StandInServer.number(params, "vote")));
                return result;
            default:
                return null;
        }
    }

    private Comment find(int id) throws StandInServer.Fault {
        Comment comment = comments.get(id);
        if (comment == null)
            throw new StandInServer.Fault(NOT_ALLOWED);
        return comment;
    }

    private Comment own(StandInServer.Account user, JsonObject params) throws StandInServer.Fault {
        Comment comment = find((int) StandInServer.number(params, "id"));
        if (comment.author != user)
            throw new StandInServer.Fault(NOT_ALLOWED);
        return comment;
    }

    private JsonArray list(JsonObject params, StandInServer.Account user) {
        final int parentId = (int) StandInServer.number(params, "parentId");
        int quizId = (int) StandInServer.number(params, "quizId");
        boolean isQuiz = StandInServer.number(params, "type") == TYPE_QUIZ;
        final boolean isPopular = StandInServer.number(params, "orderBy") == ORDER_POPULAR;
        List<Comment> found = new ArrayList<>();
        for (Comment comment : comments.values())
            if (comment.quizId == quizId && (comment.type == TYPE_QUIZ) == isQuiz && comment.parentId == parentId)
                found.add(comment);
        Collections.sort(found, new Comparator<Comment>() {
            @Override
            public int compare(Comment a, Comment b) {
                if (parentId != 0)
                    return Long.compare(a.date, b.date);
                if (isPopular && a.votes() != b.votes())
                    return b.votes() - a.votes();
                return Long.compare(b.date, a.date);
            }
        });
        int index = Math.max(0, (int) StandInServer.number(params, "index"));
        int count = (int) StandInServer.number(params, "count");
        JsonArray page = new JsonArray();
        for (int i = index; i < found.size() && i < index + count; i++)
            page.add(json(found.get(i), user));
        return page;
    }

    private JsonElement json(Comment comment, StandInServer.Account user) {
        int userId = user == null ? 0 : user.id;
        int replies = 0;
        for (Comment each : comments.values())
            if (each.parentId == comment.id)
                replies++;
        JsonObject json = new JsonObject();
        json.addProperty("id", comment.id);
        json.addProperty("parentID", comment.parentId);
        json.addProperty("userID", comment.author.id);
        json.addProperty("userName", comment.author.name);
        json.addProperty("hasAvatar", comment.author.avatar != null);
        json.addProperty("message", comment.message);
        json.addProperty("date", comment.date);
        json.addProperty("votes", comment.votes());
        json.addProperty("vote", comment.votes.containsKey(userId) ? comment.votes.get(userId) : 0);
        json.addProperty("replies", replies);
        return json;
    }
}
