// Stand-in for the identity server host's event: a user or group joined a group.
package com.atlassian.crowd.event.group;

/**
 * An entity (user or group) was added to a group.
 */
public class GroupMembershipCreatedEvent extends GroupMembershipEvent {

    public GroupMembershipCreatedEvent(String entityName, String groupName) {
        super(entityName, groupName);
    }
}
