// Stand-in for a combination of directory search conditions (crowd search API).
package com.atlassian.crowd.search.query.entity.restriction;

import java.util.List;

/**
 * Conditions joined by OR (any must hold) or AND (all must hold).
 */
public final class BooleanRestriction implements SearchRestriction {

    /** How the conditions are joined. */
    public enum BooleanLogic {
        OR, AND
    }

    private final BooleanLogic booleanLogic;
    private final List<SearchRestriction> restrictions;

    public BooleanRestriction(BooleanLogic booleanLogic, List<SearchRestriction> restrictions) {
        this.booleanLogic = booleanLogic;
        this.restrictions = List.copyOf(restrictions);
    }

    public BooleanLogic getBooleanLogic() {
        return booleanLogic;
    }

    public List<SearchRestriction> getRestrictions() {
        return restrictions;
    }

    @Override
    public String toString() {
        return booleanLogic + restrictions.toString();
    }
}
