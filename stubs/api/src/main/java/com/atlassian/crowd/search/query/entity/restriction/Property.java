// Stand-in for a searchable property of a directory entity (crowd search API).
package com.atlassian.crowd.search.query.entity.restriction;

/**
 * A named property of a user or group that a search can test.
 *
 * @param <V> the value type
 */
public final class Property<V> {

    private final String propertyName;

    public Property(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    @Override
    public String toString() {
        return propertyName;
    }
}
