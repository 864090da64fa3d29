// Stand-in for the host's user key (SAL): the stable identifier of a user.
package com.atlassian.sal.api.user;

import java.util.Objects;

/**
 * Identifies a user; two keys are equal when their values are equal.
 */
public final class UserKey {

    private final String value;

    public UserKey(String value) {
        this.value = Objects.requireNonNull(value, "value");
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UserKey && ((UserKey) other).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
