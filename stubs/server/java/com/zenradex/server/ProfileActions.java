package com.zenradex.server;

import com.google.gson.JsonObject;

/** The stand-in's profile (GetProfile, GetCourses, ResetProgress, UploadAvatar) actions. */
class ProfileActions implements StandInServer.Actions {
    private final StandInServer server;

    ProfileActions(StandInServer server) {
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
