package com.zenradex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Base64;

/**
 * The stand-in's profile actions (GetProfile, GetCourses, ResetProgress, UploadAvatar). Levels,
 * XP and achievements come from the progress actions, the duels won and lost from the duel
 * actions: in all (totalWins, totalLoses) and against the viewer (wins, loses).
 */
class ProfileActions implements StandInServer.Actions {
    /** The store id of the course app (the app's own package). */
    private static final String STORE_ID = "com.zenradex.app";

    private final StandInServer server;
    private final ProgressActions progress;
    private final ChallengeActions challenges;

    ProfileActions(StandInServer server, ProgressActions progress, ChallengeActions challenges) {
        this.server = server;
        this.progress = progress;
        this.challenges = challenges;
    }

    @Override
    public JsonObject run(String action, StandInServer.Session session, JsonObject params) throws StandInServer.Fault {
        switch (action) {
            case "GetProfile":
                return profile(server.account((int) StandInServer.number(params, "id")), session.account);
            case "GetCourses":
                // Signed out, the course is listed with no progress; its name is in the session's language, as GetCourse
                int id = session.account != null ? session.account.id : 0;
                JsonObject course = new JsonObject();
                course.addProperty("id", 1);
                course.addProperty("storeID", STORE_ID);
                course.addProperty("name", server.readCourse(session.language).getAsJsonObject().get("name").getAsString());
                course.addProperty("xp", progress.xp(id));
                course.addProperty("percent", progress.percent(id));
                course.addProperty("isCompleted", progress.percent(id) == 100);
                JsonArray courses = new JsonArray();
                courses.add(course);
                JsonObject result = new JsonObject();
                result.add("courses", courses);
                return result;
            case "ResetProgress":
                progress.reset(server.requireUser(session).id);
                return new JsonObject();
            case "UploadAvatar":
                String image = StandInServer.string(params, "image");
                if (image == null)
                    throw new StandInServer.Fault(0);
                server.requireUser(session).avatar = Base64.getDecoder().decode(image);
                return new JsonObject();
            default:
                return null;
        }
    }

    /** Fault 0 for an unknown user; the email and linked services only on one's own profile (signed out: viewer null). */
    private JsonObject profile(StandInServer.Account account, StandInServer.Account viewer) throws StandInServer.Fault {
        if (account == null)
            throw new StandInServer.Fault(0);
        JsonObject result = server.userJson(account);
        if (account != viewer)
            result.remove("email");
        result.addProperty("level", progress.level(account.id));
        result.addProperty("xp", progress.xp(account.id));
        int[] total = challenges.record(account.id, 0);
        int[] headToHead = viewer != null && viewer != account ? challenges.record(account.id, viewer.id) : new int[2];
        result.addProperty("totalWins", total[0]);
        result.addProperty("totalLoses", total[1]);
        result.addProperty("wins", headToHead[0]);
        result.addProperty("loses", headToHead[1]);
        JsonArray services = new JsonArray();
        if (account == viewer)
            for (String service : account.services.keySet())
                services.add(service);
        result.add("connectedServices", services);
        JsonArray achievements = new JsonArray();
        for (JsonObject achievement : progress.achievements(account.id))
            achievements.add(achievement);
        result.add("achievements", achievements);
        return result;
    }
}
