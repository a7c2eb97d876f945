package com.zenradex.server;

import com.google.gson.JsonObject;

/** The stand-in's progress, achievements and certificate actions. */
class ProgressActions implements StandInServer.Actions {
    private final StandInServer server;

    ProgressActions(StandInServer server) {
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
