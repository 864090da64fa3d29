// Stand-in for the identity server host's event: a group was created.
package com.atlassian.crowd.event.group;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;

/**
 * A group was created in a directory.
 */
public class GroupCreatedEvent {

    private final Directory directory;
    private final Group group;

    public GroupCreatedEvent(Directory directory, Group group) {
        this.directory = directory;
        this.group = group;
    }

    public Directory getDirectory() {
        return directory;
    }

    public Group getGroup() {
        return group;
    }
}
