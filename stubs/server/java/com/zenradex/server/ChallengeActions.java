package com.zenradex.server;

import com.google.gson.JsonObject;

/** The stand-in's quiz duel (Challenge/*) actions. */
class ChallengeActions implements StandInServer.Actions {
    private final StandInServer server;

    ChallengeActions(StandInServer server) {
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
