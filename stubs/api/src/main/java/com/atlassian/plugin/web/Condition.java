// Stand-in for the host's web fragment condition: decides whether a menu item is shown.
package com.atlassian.plugin.web;

import com.atlassian.plugin.PluginParseException;

import java.util.Map;

/**
 * Decides whether a web item is shown.
 */
public interface Condition {

    /** Receives the parameters the descriptor gives the condition. */
    void init(Map<String, String> params) throws PluginParseException;

    boolean shouldDisplay(Map<String, Object> context);
}
