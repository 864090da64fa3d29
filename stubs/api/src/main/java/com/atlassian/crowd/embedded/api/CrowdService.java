// Stand-in for the host's user directory service (crowd embedded API).
package com.atlassian.crowd.embedded.api;

/**
 * Searches the host's users and groups.
 */
public interface CrowdService {

    /** Returns the matching entities, in name order, as a list. */
    <T> Iterable<T> search(Query<T> query);
}
