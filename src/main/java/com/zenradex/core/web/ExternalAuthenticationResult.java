package com.zenradex.core.web;

/** A session id: the answer of Authenticate and AuthenticateExternal. */
public class ExternalAuthenticationResult extends ServiceResult {
    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }
}
