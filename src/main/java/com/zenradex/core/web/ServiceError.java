package com.zenradex.core.web;

/**
 * Error of a web call: the server's fault bit-mask (1 wrong credentials or session, 2 not
 * activated, 4 email, 8 name, 16 email taken, 32 password, 128 social conflict, 256 not allowed).
 * NO_CONNECTION is the shared instance for a server that cannot be reached; UNKNOWN for an answer
 * that could not be read.
 */
public class ServiceError {
    public static final ServiceError NO_CONNECTION = new ServiceError();
    public static final ServiceError UNKNOWN = new ServiceError();

    private int fault;

    public int getFault() {
        return fault;
    }

    public boolean hasFault(int fault) {
        return (this.fault & fault) != 0;
    }

    public boolean isOperationFault() {
        return fault != 0;
    }
}
