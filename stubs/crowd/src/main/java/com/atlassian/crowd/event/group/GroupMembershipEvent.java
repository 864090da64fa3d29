// Stand-in for the identity server host's group membership events: what they have in common.
package com.atlassian.crowd.event.group;

/**
 * A change of an entity's (user's or group's) membership of a group.
 */
public abstract class GroupMembershipEvent {

    private final String entityName;
    private final String groupName;

    protected GroupMembershipEvent(String entityName, String groupName) {
        this.entityName = entityName;
        this.groupName = groupName;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getGroupName() {
        return groupName;
    }
}
