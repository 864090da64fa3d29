// Stand-in for the identity server host's event: users were deleted.
package com.atlassian.crowd.event.user;

import com.atlassian.crowd.embedded.api.Directory;

import java.util.Collection;

/**
 * Users were deleted from a directory.
 */
public class UsersDeletedEvent {

    private final Directory directory;
    private final Collection<String> usernames;

    public UsersDeletedEvent(Directory directory, Collection<String> usernames) {
        this.directory = directory;
        this.usernames = usernames;
    }

    public Directory getDirectory() {
        return directory;
    }

    public Collection<String> getUsernames() {
        return usernames;
    }
}
