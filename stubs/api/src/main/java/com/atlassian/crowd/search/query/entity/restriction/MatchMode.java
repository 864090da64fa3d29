// Stand-in for the ways a directory search compares a property (crowd search API).
package com.atlassian.crowd.search.query.entity.restriction;

/**
 * How a property value is compared.
 */
public enum MatchMode {
    /** The property contains the value, ignoring case. */
    CONTAINS
}
