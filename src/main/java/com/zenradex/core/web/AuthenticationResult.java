/*
 * The user a session belongs to, as GetSession answers.
 */
package com.zenradex.core.web;

import com.zenradex.core.models.User;

public class AuthenticationResult extends ServiceResult {
    private User user;

    public User getUser() {
        return user;
    }
}
