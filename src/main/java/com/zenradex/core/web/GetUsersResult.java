/*
 * Answer with a list of users, which starts empty when the answer omits it.
 */
package com.zenradex.core.web;

import com.zenradex.core.models.User;

import java.util.ArrayList;

public class GetUsersResult extends ServiceResult {
    private ArrayList<User> users = new ArrayList<>();

    public ArrayList<User> getUsers() {
        return users;
    }
}
