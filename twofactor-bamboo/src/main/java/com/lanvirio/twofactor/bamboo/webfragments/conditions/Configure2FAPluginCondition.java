/*
 * Web fragment condition that shows its item only when the plugin handler reports at least one
 * page the current user may access. The framework calls init with the fragment's parameters, which
 * are only logged, and calls shouldDisplay when deciding whether to render the item.
 */
package com.lanvirio.twofactor.bamboo.webfragments.conditions;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Configure2FAPluginCondition implements Condition {
	
	private static Log LOGGER = LogFactory.getLog(Configure2FAPluginCondition.class);
	private MoTwoFactorPluginHandler pluginHandler;
	private MoTwoFactorPluginConfiguration pluginConfiguration;

	public Configure2FAPluginCondition(MoTwoFactorPluginHandler pluginHandler, MoTwoFactorPluginConfiguration pluginConfiguration) {
		this.pluginHandler = pluginHandler;
		this.pluginConfiguration = pluginConfiguration;
	}

	@Override
	public void init(Map<String, String> params) throws PluginParseException {
	    LOGGER.debug("Configure2FAPluginConditions init was called...");
	}

	@Override
	public boolean shouldDisplay(Map<String, Object> context) {
		LOGGER.debug("Configure2FAPluginConditions shouldDisplay was called...");
		// The decision rests only on whether this list has any entries; the render context is not
		// read.
		List<String> pages = pluginHandler.getUserAccessiblePages();
	    
	    if(pages.isEmpty())
	    {
	    	return false;
	    }
	    
	    return true;
	}

}
