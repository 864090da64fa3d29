// Stand-in for the host's user roles (SAL), as used when asking for a login page.
package com.atlassian.sal.api.user;

/**
 * The role a login page is asked for.
 */
public enum UserRole {
    ADMIN
}
