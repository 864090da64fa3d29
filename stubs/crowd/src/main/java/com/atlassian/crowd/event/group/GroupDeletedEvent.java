// Stand-in for the identity server host's event: a group was deleted.
package com.atlassian.crowd.event.group;

/**
 * A group was deleted.
 */
public class GroupDeletedEvent {

    private final String groupName;

    public GroupDeletedEvent(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }
}
