package com.zenradex.server;

import com.google.gson.JsonObject;

/** The stand-in's questions and answers (Discussion/*) actions. */
class DiscussionActions implements StandInServer.Actions {
    private final StandInServer server;

    DiscussionActions(StandInServer server) {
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
