// Stand-in for a group of the host's user directory (crowd embedded API).
package com.atlassian.crowd.embedded.api;

/**
 * A directory group.
 */
public interface Group {

    String getName();
}
