// Stand-in for the host's plugin framework error.
package com.atlassian.plugin;

/**
 * An error of the plugin framework.
 */
public class PluginException extends RuntimeException {

    public PluginException(String message) {
        super(message);
    }
}
