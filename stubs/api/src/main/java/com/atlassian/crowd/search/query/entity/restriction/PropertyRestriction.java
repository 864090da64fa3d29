// Stand-in for a condition on one property of a directory entity (crowd search API).
package com.atlassian.crowd.search.query.entity.restriction;

/**
 * A property, a match mode and the value to match.
 *
 * @param <V> the value type
 */
public final class PropertyRestriction<V> implements SearchRestriction {

    private final Property<V> property;
    private final MatchMode matchMode;
    private final V value;

    public PropertyRestriction(Property<V> property, MatchMode matchMode, V value) {
        this.property = property;
        this.matchMode = matchMode;
        this.value = value;
    }

    public Property<V> getProperty() {
        return property;
    }

    public MatchMode getMatchMode() {
        return matchMode;
    }

    public V getValue() {
        return value;
    }

    @Override
    public String toString() {
        return property + " " + matchMode + " " + value;
    }
}
