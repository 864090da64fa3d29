// Stand-in for the build server host's user manager: users, groups and memberships.
package com.atlassian.bamboo.user;

import com.atlassian.crowd.embedded.api.Group;

import java.util.List;

/**
 * Looks up host users and groups and their memberships.
 */
public interface BambooUserManager {

    /** Returns the named user, or null. */
    BambooUser getBambooUser(String username);

    /** Returns the named group, or null. */
    Group getGroup(String groupName);

    /** Returns the names of the group's members; empty for a null group. */
    List<String> getMemberNamesAsList(Group group);

    /** Returns the names of the user's groups; empty for a null user. */
    List<String> getGroupNamesAsList(BambooUser user);
}
