// Stand-in for the build server host's global permissions: who administers it.
package com.atlassian.bamboo.security;

import java.util.Collection;

/**
 * Answers who has admin rights on the host.
 */
public interface BambooPermissionManager {

    /** Names of the users with admin rights. */
    Collection<String> getAdminUsers();

    /** Names of the groups whose members have admin rights. */
    Collection<String> getAdminGroups();

    boolean isAdmin(String username);

    boolean isSystemAdmin(String username);
}
