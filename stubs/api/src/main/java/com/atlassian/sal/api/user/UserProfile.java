// Stand-in for the host's user profile (SAL).
package com.atlassian.sal.api.user;

/**
 * The public details of a host user.
 */
public interface UserProfile {

    UserKey getUserKey();

    String getUsername();

    String getFullName();

    String getEmail();
}
