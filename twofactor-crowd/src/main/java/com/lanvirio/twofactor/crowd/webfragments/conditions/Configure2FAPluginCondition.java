package com.lanvirio.twofactor.crowd.webfragments.conditions;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginHandler;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class to handle Configure 2fa menu plugin condition
 */
public class Configure2FAPluginCondition implements Condition {

    /**
     * Crowd Application Logger
     */
    private static Log LOGGER = LogFactory.getLog(Configure2FAPluginCondition.class);

    /**
     * Object of Plugin handler
     */
    private MoTwoFactorPluginHandler pluginHandler;

    /**
     * Contructor for initialize plugin handler
     * @param pluginHandler
     */
    public Configure2FAPluginCondition(MoTwoFactorPluginHandler pluginHandler) {
        LOGGER.debug("Configure2FAPluginCondition constructor was called...");
        this.pluginHandler = pluginHandler;
    }


    /**
     * This method will initialize data
     * @param params
     * @throws PluginParseException
     */
    @Override
    public void init(Map<String, String> params) throws PluginParseException {
        // No params are read; the display decision depends only on the plugin handler.
        LOGGER.debug("Configure2FAPluginCondition init was called...");
    }

    /**
     * This method will decide whether to display the plugin or not
     * @param context
     * @return
     */
    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        LOGGER.debug("Configure2FAPluginCondition shouldDisplay was called...");

        // The menu shows only when the handler reports at least one accessible page; an empty list
        // hides it.
        List<String> pages = pluginHandler.getUserAccessiblePages();
        if(pages.isEmpty()) {
            return false;
        }

        return true;
    }
}
