// Stand-in for a condition of a directory search (crowd search API).
package com.atlassian.crowd.search.query.entity.restriction;

/**
 * A condition an entity must meet to be found: a {@link PropertyRestriction} or a
 * {@link BooleanRestriction}.
 */
public interface SearchRestriction {
}
