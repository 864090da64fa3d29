// Stand-in for the host's factory of plugin settings stores (SAL).
package com.atlassian.sal.api.pluginsettings;

/**
 * Gives the settings store shared by the whole host.
 */
public interface PluginSettingsFactory {

    /** Returns the global settings store. */
    PluginSettings createGlobalSettings();
}
