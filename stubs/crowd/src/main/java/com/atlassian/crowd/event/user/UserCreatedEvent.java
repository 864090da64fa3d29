// Stand-in for the identity server host's event: a user was created.
package com.atlassian.crowd.event.user;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.User;

/**
 * A user was created in a directory.
 */
public class UserCreatedEvent {

    private final Directory directory;
    private final User user;

    public UserCreatedEvent(Directory directory, User user) {
        this.directory = directory;
        this.user = user;
    }

    public Directory getDirectory() {
        return directory;
    }

    public User getUser() {
        return user;
    }
}
