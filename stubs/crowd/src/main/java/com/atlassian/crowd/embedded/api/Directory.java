// Stand-in for a user directory of the identity server host (crowd embedded API).
package com.atlassian.crowd.embedded.api;

/**
 * One of the host's user directories.
 */
public interface Directory {

    Long getId();

    String getName();
}
