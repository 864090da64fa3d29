// Stand-in for a combination of directory search conditions (crowd search API).
package com.atlassian.crowd.search.query.entity.restriction;

import java.util.List;

/**
 * Conditions joined by OR: any of them must hold.
 */
public final class BooleanRestriction implements SearchRestriction {

    /**
     * Always OR in this stub; crowd's BooleanRestriction also carries AND.
     */
    private final List<SearchRestriction> restrictions;

    public BooleanRestriction(List<SearchRestriction> restrictions) {
        this.restrictions = List.copyOf(restrictions);
    }

    public List<SearchRestriction> getRestrictions() {
        return restrictions;
    }

    @Override
    public String toString() {
        return "OR" + restrictions;
    }
}
