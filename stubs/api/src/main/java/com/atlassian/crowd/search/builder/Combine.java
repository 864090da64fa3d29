// Stand-in for the joining of directory search conditions (crowd search API).
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.SearchRestriction;

import java.util.Arrays;

/**
 * Joins conditions.
 */
public final class Combine {

    private Combine() {
    }

    /** Any of the conditions must hold. */
    public static BooleanRestriction anyOf(SearchRestriction... restrictions) {
        return new BooleanRestriction(Arrays.asList(restrictions));
    }
}
