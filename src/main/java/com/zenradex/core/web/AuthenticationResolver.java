package com.zenradex.core.web;

/**
 * Called by WebService when a request fails with fault 1 (not signed in) or 2 (not activated).
 * The listener's result 1 or 2 retries the request, 0 delivers the failure.
 */
public interface AuthenticationResolver {
    void resolve(AuthenticationResult result, Listener listener);

    interface Listener {
        void onResult(int result);
    }
}
