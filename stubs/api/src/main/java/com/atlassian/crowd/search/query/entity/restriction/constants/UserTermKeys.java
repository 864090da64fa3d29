// Stand-in for the searchable user properties (crowd search API).
package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.search.query.entity.restriction.Property;

/**
 * The user properties a search can test.
 */
public final class UserTermKeys {

    public static final Property<String> USERNAME = new Property<>("name");
    public static final Property<String> EMAIL = new Property<>("email");
    public static final Property<String> FIRST_NAME = new Property<>("firstName");
    public static final Property<String> LAST_NAME = new Property<>("lastName");
    public static final Property<String> DISPLAY_NAME = new Property<>("displayName");

    private UserTermKeys() {
    }
}
