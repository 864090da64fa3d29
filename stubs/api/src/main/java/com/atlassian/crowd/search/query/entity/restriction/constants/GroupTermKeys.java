// Stand-in for the searchable group properties (crowd search API).
package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.search.query.entity.restriction.Property;

/**
 * The group properties a search can test.
 */
public final class GroupTermKeys {

    public static final Property<String> NAME = new Property<>("name");

    private GroupTermKeys() {
    }
}
