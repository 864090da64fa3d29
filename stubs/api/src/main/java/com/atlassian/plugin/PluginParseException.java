// Stand-in for the host's error on reading a plugin module's parameters.
package com.atlassian.plugin;

/**
 * Thrown when a module's parameters cannot be read.
 */
public class PluginParseException extends PluginException {

    public PluginParseException(String message) {
        super(message);
    }
}
