// Stand-in for the host's user manager (SAL): who is logged in, user profiles and admin rights.
package com.atlassian.sal.api.user;

/**
 * Answers who the current user is and what rights a user has.
 */
public interface UserManager {

    /** Returns the user of the current request, or null when nobody is logged in. */
    UserProfile getRemoteUser();

    /** Returns the profile of the named user, or null when there is no such user. */
    UserProfile getUserProfile(String username);

    boolean isAdmin(UserKey userKey);

    boolean isSystemAdmin(UserKey userKey);
}
