package com.zenradex.core.web;

/**
 * Base of every web result, filled by WebService from the server's JSON answer. A result is
 * successful while it carries no error.
 */
public class ServiceResult {
    private ServiceError error;

    public boolean isSuccessful() {
        return error == null;
    }

    public ServiceError getError() {
        return error;
    }

    void setError(ServiceError error) {
        this.error = error;
    }
}
