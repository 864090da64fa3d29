// Stand-in for the identity server host's event: a user or group left a group.
package com.atlassian.crowd.event.group;

/**
 * An entity (user or group) was removed from a group.
 */
public class GroupMembershipDeletedEvent extends GroupMembershipEvent {

    public GroupMembershipDeletedEvent(String entityName, String groupName) {
        super(entityName, groupName);
    }
}
