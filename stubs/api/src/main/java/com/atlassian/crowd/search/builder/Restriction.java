// Stand-in for the builder of directory search conditions (crowd search API).
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;

/**
 * Builds a condition on one property: {@code Restriction.on(UserTermKeys.EMAIL).containing("x")}.
 */
public final class Restriction {

    private Restriction() {
    }

    public static <V> PropertyRestrictionBuilder<V> on(Property<V> property) {
        return new PropertyRestrictionBuilder<>(property);
    }

    /** The second step: how the property is compared. */
    public static final class PropertyRestrictionBuilder<V> {

        private final Property<V> property;

        private PropertyRestrictionBuilder(Property<V> property) {
            this.property = property;
        }

        /**
         * Only contains here; crowd's builder also offers exact and prefix matching.
         */
        public PropertyRestriction<V> containing(V value) {
            return new PropertyRestriction<>(property, value);
        }
    }
}
