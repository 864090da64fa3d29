// Stand-in for a user of the host's user directory (crowd embedded API).
package com.atlassian.crowd.embedded.api;

/**
 * A directory user.
 */
public interface User {

    String getName();

    String getEmailAddress();

    boolean isActive();
}
