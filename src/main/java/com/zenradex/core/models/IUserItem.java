/*
 * Read access shared by user-linked items: display name, user id, avatar presence.
 */
package com.zenradex.core.models;

public interface IUserItem {
    boolean hasAvatar();
    String getName();
    int getUserId();
}
