// Stand-in for the identity server host's event: a user was renamed.
package com.atlassian.crowd.event.user;

import com.atlassian.crowd.embedded.api.User;

/**
 * A user got a new name; the event carries the user with the new name and the old name.
 */
public class UserRenamedEvent {

    private final User user;
    private final String oldUsername;

    public UserRenamedEvent(User user, String oldUsername) {
        this.user = user;
        this.oldUsername = oldUsername;
    }

    public User getUser() {
        return user;
    }

    public String getOldUsername() {
        return oldUsername;
    }
}
