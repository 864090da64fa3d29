// Stand-in for a user of the build server host.
package com.atlassian.bamboo.user;

/**
 * A host user.
 */
public interface BambooUser {

    String getName();

    String getEmail();

    boolean isEnabled();
}
