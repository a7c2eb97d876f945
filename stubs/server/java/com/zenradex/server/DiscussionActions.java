/*
 * Keeps every question and answer in one insertion-ordered map, with ids drawn from a single
 * counter shared by both kinds of post, so an answer is tied to its question only through
 * parentId. Answer lists and answer counts are rebuilt by scanning the whole map each time a post
 * is turned into JSON or replies are requested. The constructor reads the course file and the seed
 * posts, dating each seeded question daysAgo days before start-up and its answers one hour after
 * it, and throws IllegalStateException when either file cannot be read. run dispatches on the
 * action name and returns null for names it does not handle.
 */
package com.zenradex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The stand-in's questions and answers (Discussion/*) actions, held in memory. Questions asked here belong to the
 * stand-in's course; data/discussion.json seeds a few questions of another course. Each post keeps its votes and
 * (questions) its followers by account id. Post JSON: id, parentID (0 for a question), courseID, userID, userName,
 * hasAvatar, title, message, tags, votes, vote (the caller's), answers, date, isFollowing (the caller's).
 * - Search {query, orderby (1 recent, 2 most votes), index, count} -> {posts}: the questions whose title holds, or
 *   whose tags equal, every word of the query; the course's questions first.
 * - GetPost {id} -> {post}, fault 256 when there is no such post. GetReplies {postid, index, count} -> {posts}: the
 *   answers, most votes first, then newest. GetTags {query} -> {tags}: known tags starting with the query.
 * - Signed in (fault 1 otherwise): CreatePost {title, message, tags} -> {post}, the author follows it;
 *   EditPost {id, message, [title], [tags]} -> {post}; CreateReply {postId, message} -> {post}, the author follows
 *   the question; DeletePost {id} (a question takes its answers with it); VotePost {id, vote}; FollowPost and
 *   UnfollowPost {id}. Another user's post, or a missing one, is fault 256.
 */
class DiscussionActions implements StandInServer.Actions {
    private static final int NOT_ALLOWED = 256;
    private static final int TAG_SUGGESTIONS = 5;

    private final StandInServer server;
    private final Map<Integer, Post> posts = new LinkedHashMap<>();
    private final int courseId;
    private final Set<String> courseTags = new TreeSet<>();
    private int nextPostId = 1;

    private static class Post {
        int id;
        int parentId;
        int courseId;
        int userId;
        String userName;
        StandInServer.Account author;
        String title;
        String message;
        List<String> tags = new ArrayList<>();
        long date;
        final Map<Integer, Integer> votes = new HashMap<>();
        final Set<Integer> followers = new HashSet<>();

        int votes() {
            int sum = 0;
            for (int vote : votes.values())
                sum += vote;
            return sum;
        }
    }

    DiscussionActions(StandInServer server) {
        this.server = server;
        JsonObject course = read("course-en.json").getAsJsonObject();
        courseId = course.get("id").getAsInt();
        for (String tag : course.get("tags").getAsString().split("\\s+"))
            courseTags.add(tag);
        long now = System.currentTimeMillis();
        for (JsonElement element : read("discussion.json").getAsJsonArray()) {
            JsonObject seed = element.getAsJsonObject();
            Post question = seed(seed, 0, now - seed.get("daysAgo").getAsLong() * 86400000L);
            question.courseId = seed.get("courseID").getAsInt();
            question.title = seed.get("title").getAsString();
            for (JsonElement tag : seed.getAsJsonArray("tags"))
                question.tags.add(tag.getAsString());
            if (seed.has("answers"))
                for (JsonElement answer : seed.getAsJsonArray("answers"))
                    seed(answer.getAsJsonObject(), question.id, question.date + 3600000L).courseId = question.courseId;
        }
    }

    private Post seed(JsonObject seed, int parentId, long date) {
        Post post = add(parentId, null, seed.get("message").getAsString());
        post.userId = seed.get("userID").getAsInt();
        post.userName = seed.get("userName").getAsString();
        post.date = date;
        return post;
    }

    private static JsonElement read(String name) {
        File file = new File("stubs/server/data", name);
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), Charset.forName("UTF-8")));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    @Override
    public JsonObject run(String action, StandInServer.Session session, JsonObject params) throws StandInServer.Fault {
        JsonObject result = new JsonObject();
        StandInServer.Account user = session.account;
        switch (action) {
            case "Discussion/Search":
                result.add("posts", page(search(StandInServer.string(params, "query"), (int) StandInServer.number(params, "orderby")), params, user));
                return result;
            case "Discussion/GetPost":
                result.add("post", json(find(params, "id"), user));
                return result;
            case "Discussion/GetReplies":
                result.add("posts", page(replies(find(params, "postid").id), params, user));
                return result;
            case "Discussion/GetTags":
                result.add("tags", tags(StandInServer.string(params, "query")));
                return result;
            case "Discussion/CreatePost":
                user = server.requireUser(session);
                Post question = add(0, user, StandInServer.string(params, "message"));
                question.courseId = courseId;
                question.title = StandInServer.string(params, "title");
                question.tags = tagList(params.get("tags"));
                question.followers.add(user.id);
                result.add("post", json(question, user));
                return result;
            case "Discussion/EditPost":
                Post edited = own(server.requireUser(session), params);
                if (params.has("message"))
                    edited.message = StandInServer.string(params, "message");
                if (params.has("title"))
                    edited.title = StandInServer.string(params, "title");
                if (params.has("tags"))
                    edited.tags = tagList(params.get("tags"));
                result.add("post", json(edited, user));
                return result;
            case "Discussion/CreateReply":
                user = server.requireUser(session);
                Post parent = find(params, "postId");
                if (parent.parentId != 0)
                    throw new StandInServer.Fault(NOT_ALLOWED);
                Post reply = add(parent.id, user, StandInServer.string(params, "message"));
                reply.courseId = parent.courseId;
                parent.followers.add(user.id);
                result.add("post", json(reply, user));
                return result;
            case "Discussion/DeletePost":
                Post deleted = own(server.requireUser(session), params);
                posts.remove(deleted.id);
                for (Post answer : replies(deleted.id))
                    posts.remove(answer.id);
                return result;
            case "Discussion/VotePost":
                user = server.requireUser(session);
                int vote = (int) Math.signum(StandInServer.number(params, "vote"));
                find(params, "id").votes.put(user.id, vote);
                return result;
            case "Discussion/FollowPost":
            case "Discussion/UnfollowPost":
                user = server.requireUser(session);
                Set<Integer> followers = find(params, "id").followers;
                if (action.endsWith("/FollowPost"))
                    followers.add(user.id);
                else
                    followers.remove(user.id);
                return result;
            default:
                return null;
        }
    }

    private Post add(int parentId, StandInServer.Account author, String message) {
        Post post = new Post();
        post.id = nextPostId++;
        post.parentId = parentId;
        post.author = author;
        if (author != null) {
            post.userId = author.id;
            post.userName = author.name;
        }
        post.message = message;
        post.date = System.currentTimeMillis();
        posts.put(post.id, post);
        return post;
    }

    private Post find(JsonObject params, String key) throws StandInServer.Fault {
        Post post = posts.get((int) StandInServer.number(params, key));
        if (post == null)
            throw new StandInServer.Fault(NOT_ALLOWED);
        return post;
    }

    private Post own(StandInServer.Account user, JsonObject params) throws StandInServer.Fault {
        Post post = find(params, "id");
        if (post.userId != user.id)
            throw new StandInServer.Fault(NOT_ALLOWED);
        return post;
    }

    private List<Post> search(String query, final int orderBy) {
        String[] words = query == null ? new String[0] : query.trim().toLowerCase().split("[\\s,]+");
        List<Post> found = new ArrayList<>();
        for (Post post : posts.values())
            if (post.parentId == 0 && matches(post, words))
                found.add(post);
        Collections.sort(found, new Comparator<Post>() {
            @Override
            public int compare(Post a, Post b) {
                if ((a.courseId == courseId) != (b.courseId == courseId))
                    return a.courseId == courseId ? -1 : 1;
                if (orderBy == 2 && a.votes() != b.votes())
                    return b.votes() - a.votes();
                return Long.compare(b.date, a.date);
            }
        });
        return found;
    }

    private static boolean matches(Post post, String[] words) {
        for (String word : words) {
            if (word.isEmpty() || post.title.toLowerCase().contains(word))
                continue;
            boolean tagged = false;
            for (String tag : post.tags)
                tagged |= tag.equalsIgnoreCase(word);
            if (!tagged)
                return false;
        }
        return true;
    }

    private List<Post> replies(int questionId) {
        List<Post> replies = new ArrayList<>();
        for (Post post : posts.values())
            if (post.parentId == questionId)
                replies.add(post);
        Collections.sort(replies, new Comparator<Post>() {
            @Override
            public int compare(Post a, Post b) {
                if (a.votes() != b.votes())
                    return b.votes() - a.votes();
                return Long.compare(b.date, a.date);
            }
        });
        return replies;
    }

    private JsonArray page(List<Post> list, JsonObject params, StandInServer.Account user) {
        int index = Math.max(0, (int) StandInServer.number(params, "index"));
        int count = (int) StandInServer.number(params, "count");
        JsonArray page = new JsonArray();
        for (int i = index; i < list.size() && i < index + count; i++)
            page.add(json(list.get(i), user));
        return page;
    }

    private JsonArray tags(String query) {
        Set<String> known = new TreeSet<>(courseTags);
        for (Post post : posts.values())
            for (String tag : post.tags)
                known.add(tag.toLowerCase());
        JsonArray tags = new JsonArray();
        String prefix = query == null ? "" : query.trim().toLowerCase();
        for (String tag : known)
            if (tag.startsWith(prefix) && tags.size() < TAG_SUGGESTIONS)
                tags.add(tag);
        return tags;
    }

    private static List<String> tagList(JsonElement value) {
        Set<String> tags = new LinkedHashSet<>();
        if (value != null && value.isJsonArray())
            for (JsonElement tag : value.getAsJsonArray())
                if (!tag.getAsString().trim().isEmpty())
                    tags.add(tag.getAsString().trim());
        return new ArrayList<>(tags);
    }

    private JsonObject json(Post post, StandInServer.Account user) {
        int userId = user == null ? 0 : user.id;
        JsonObject json = new JsonObject();
        json.addProperty("id", post.id);
        json.addProperty("parentID", post.parentId);
        json.addProperty("courseID", post.courseId);
        json.addProperty("userID", post.userId);
        json.addProperty("userName", post.author != null ? post.author.name : post.userName);
        json.addProperty("hasAvatar", post.author != null && post.author.avatar != null);
        json.addProperty("title", post.title);
        json.addProperty("message", post.message);
        JsonArray tags = new JsonArray();
        for (String tag : post.tags)
            tags.add(tag);
        json.add("tags", tags);
        json.addProperty("votes", post.votes());
        json.addProperty("vote", post.votes.containsKey(userId) ? post.votes.get(userId) : 0);
        json.addProperty("answers", replies(post.id).size());
        json.addProperty("date", post.date);
        json.addProperty("isFollowing", post.followers.contains(userId));
        return json;
    }
}
