package com.zenradex.server;

import com.google.gson.JsonObject;

/** The stand-in's lesson comments (Discussion/*LessonComment*) actions. */
class LessonCommentActions implements StandInServer.Actions {
    private final StandInServer server;

    LessonCommentActions(StandInServer server) {
        this.server = server;
    }

    @Override
    public JsonObject run(String action, StandInServer.Session session, JsonObject params) throws StandInServer.Fault {
        switch (action) {
            default:
                return null;
        }
    }
}
