package com.zenradex.server;

import com.google.gson.JsonObject;

/** The stand-in's code playground (Playground/*) actions. */
class PlaygroundActions implements StandInServer.Actions {
    private final StandInServer server;

    PlaygroundActions(StandInServer server) {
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
