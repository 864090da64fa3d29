// Stand-in for the host's plugin settings store (SAL): values kept under string keys.
package com.atlassian.sal.api.pluginsettings;

/**
 * A key-value store for an add-on's settings.
 */
public interface PluginSettings {

    /** Returns the value stored under the key, or null. */
    Object get(String key);

    /** Stores the value under the key and returns the previous value, or null. */
    Object put(String key, Object value);

    /** Removes the key and returns its previous value, or null. */
    Object remove(String key);
}
