// Stand-in for a condition on one property of a directory entity (crowd search API).
package com.atlassian.crowd.search.query.entity.restriction;

/**
 * A property and the value it must contain, ignoring case.
 *
 * @param <V> the value type
 */
public final class PropertyRestriction<V> implements SearchRestriction {

    private final Property<V> property;
    private final V value;

    public PropertyRestriction(Property<V> property, V value) {
        this.property = property;
        this.value = value;
    }

    public Property<V> getProperty() {
        return property;
    }

    public V getValue() {
        return value;
    }

    @Override
    public String toString() {
        return property + " contains " + value;
    }
}
