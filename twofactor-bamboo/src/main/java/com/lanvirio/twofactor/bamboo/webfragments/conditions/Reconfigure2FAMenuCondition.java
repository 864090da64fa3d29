package com.lanvirio.twofactor.bamboo.webfragments.conditions;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;

/**
 * Shows the Configure 2FA item only under a defined license that is neither evaluation nor
 * subscription; within that, to system administrators always, and to others only when 2FA is
 * enabled and they are listed.
 */
public class Reconfigure2FAMenuCondition implements Condition {
	
	private MoTwoFactorCommonPluginSettings settings;
	private MoTwoFactorPluginConfiguration pluginConfiguration;
	private MoTwoFactorPluginHandler moTwoFactorPluginHandler;


	public Reconfigure2FAMenuCondition(MoTwoFactorCommonPluginSettings settings,
			MoTwoFactorPluginConfiguration pluginConfiguration,MoTwoFactorPluginHandler moTwoFactorPluginHandler) {
		this.settings = settings;
		this.pluginConfiguration = pluginConfiguration;
		this.moTwoFactorPluginHandler = moTwoFactorPluginHandler;
	}

	@Override
	public void init(Map<String, String> params) throws PluginParseException {
		// Do nothing.
	}

	/**
	 * BooleanUtils.toBoolean turns a null flag into false, so an unset license state hides the
	 * item. The user list check uses List.contains, an exact, case-sensitive match on the user
	 * name.
	 */
	@Override
	public boolean shouldDisplay(Map<String, Object> context) {
		//Check if a license is defined and it is not an evaluation or subscription license
        if(BooleanUtils.toBoolean(settings.isLicenseDefined()) && !BooleanUtils.toBoolean(settings.isEvaluationOrSubscriptionLicense()))
        {
        	//Display Configure 2FA button for system administrators
        	if(moTwoFactorPluginHandler.isSystemAdministrator())
        	{
        		// The administrator check runs before the 2FA flag, so administrators see the item
        		// even when 2FA is turned off.
        		return true;
        	}
        	
        	//Check if Two Factor is enabled or Disabled
        	if(settings.getEnableTwoFactor())
        	{
        		
        		//Fetch the current logged in user name
        		String username = pluginConfiguration.getCurrentLoggedInUser();
        		
        		//Fetch the list of users for whom 2factor authentication is enabled
        		List<String> enable2FAForUsersList = settings.getEnable2FAForUsersList();
        		
        		//Check if the current logged in user is in the list of users for whom 2factor authentication is Enabled
        		if(enable2FAForUsersList.contains(username))
        		{
        			//If yes then display Configure 2FA button
        			return true;
        		}
        	}
        	//Hide Configure 2FA option if conditions do not satisfy
        	return false;        	
        }
        //Dont display Configure 2FA option if the license is not defined or is an evaluation or subscription license
        return false;
	}

}
