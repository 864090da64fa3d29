/*
 * Decides, as an Atlassian web-fragment condition, whether the reconfigure-2FA entry is shown. The
 * checks run in a fixed order: a blank license expiry date or an expired license hides it for
 * everyone; a system admin then always sees it; anyone else sees it only when two-factor is
 * enabled and their username is in the enabled-users list.
 */
package com.lanvirio.twofactor.crowd.webfragments.conditions;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.lanvirio.twofactor.crowd.MoTwoFactorCrowdPluginSettings;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Reconfigure 2FA Plugin condititon class
 */
public class Reconfigure2FAMenuCondition implements Condition {

    private MoTwoFactorCommonPluginSettings settings;

    private MoTwoFactorCrowdPluginSettings pluginSettings;

    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler moTwoFactorPluginHandler;

    /**
     * constructor to initialize object
     * @param settings
     * @param pluginConfiguration
     * @param moTwoFactorPluginHandler
     */
    public Reconfigure2FAMenuCondition(MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration,
                                       MoTwoFactorPluginHandler moTwoFactorPluginHandler, MoTwoFactorCrowdPluginSettings pluginSettings) {
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.moTwoFactorPluginHandler = moTwoFactorPluginHandler;
        this.pluginSettings = pluginSettings;
    }

    /**
     * This method will initialize data
     * @param map
     * @throws PluginParseException
     */
    @Override
    public void init(Map<String, String> map) throws PluginParseException {

    }

    /**
     * This method will decide whether to show this plugin or not
     * @param map
     * @return
     */
    @Override
    public boolean shouldDisplay(Map<String, Object> map) {
        // This runs before the admin check, so even a system admin sees nothing when the expiry
        // date is blank or the license has expired.
        if(StringUtils.isBlank(pluginSettings.getLicenseExpireDate()) || pluginSettings.isLicenseExpired()) return false;

        if(moTwoFactorPluginHandler.isSystemAdmin()) return true;

        // Non-admins are hidden whenever two-factor is disabled, whether or not they appear in the
        // list.
        if(!settings.getEnableTwoFactor()) return false;

        // The username comes from the plugin configuration, not from the context map passed in.
        String username = pluginConfiguration.getCurrentLoggedInUser();
        List<String> enable2FAForUsersList = settings.getEnable2FAForUsersList();
        // List.contains compares with equals, so the username must match a list entry exactly,
        // including letter case.
        if(enable2FAForUsersList.contains(username)) return true;

        return false;
    }
}
