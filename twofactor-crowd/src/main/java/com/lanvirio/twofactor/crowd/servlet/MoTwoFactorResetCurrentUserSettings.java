/*
 * Handles a POST that clears two-factor enrollment for the user the plugin configuration reports
 * as logged in, then redirects to the plugin's base URL. The username comes from the plugin
 * configuration, while admin status is checked on the key of the SAL remote user. Only when that
 * check passes is the name removed from the stored list of configured users and their settings
 * replaced with a fresh default object. Collaborators arrive through the constructor and can be
 * swapped with the setters.
 */
package com.lanvirio.twofactor.crowd.servlet;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorResetCurrentUserSettings extends HttpServlet {

    private static final Log LOGGER = LogFactory.getLog(MoTwoFactorResetCurrentUserSettings.class);

    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private UserManager userManager;

    public MoTwoFactorResetCurrentUserSettings(MoTwoFactorCommonPluginSettings settings
            ,MoTwoFactorPluginConfiguration pluginConfiguration
            ,UserManager userManager){

        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.userManager = userManager;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        LOGGER.info("Reset plugin settings servlet called");

        String username = pluginConfiguration.getCurrentLoggedInUser();
        // isAdmin stays false when the username is blank or no remote user is present, so the
        // reset block is skipped and only the redirect runs.
        Boolean isAdmin = Boolean.FALSE;

        LOGGER.debug("MoTwoFactorResetCurrentUserSettings logged in Crowd user : "+username);

        if (StringUtils.isNotBlank(username)){

            UserProfile user = userManager.getRemoteUser();

            isAdmin = Boolean.FALSE;

            if (user != null && userManager.isAdmin(user.getUserKey())) {
                isAdmin = Boolean.TRUE;
            }
        }

        if (BooleanUtils.toBoolean(isAdmin)){
            List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
            String status;
            if(configuredUser.contains(username)){
                // removeAll with a singleton drops every duplicate entry of the name, where remove
                // would drop only the first.
                configuredUser.removeAll(Collections.singleton(username));
                status = "SUCCESS";
            }
            else{
                status = "ERROR";
            }
            // The list is saved back in both branches; in the ERROR case it is written unchanged.
            settings.setListOf2FAConfiguredUsers(configuredUser);

            if (StringUtils.equalsIgnoreCase("SUCCESS",status)){
                // Only on SUCCESS are the stored per-user settings overwritten with a new default
                // object, so a user absent from the list keeps their settings.
                settings.setUserSettings(username, new MoTwoFactorCommonUserSettings());
            }
        }

        // The redirect runs for every caller, admin or not, so the response does not show whether
        // anything was reset.
        resp.sendRedirect(pluginConfiguration.getBaseUrl());
    }

    public MoTwoFactorCommonPluginSettings getSettings() {
        return settings;
    }

    public void setSettings(MoTwoFactorCommonPluginSettings settings) {
        this.settings = settings;
    }

    public MoTwoFactorPluginConfiguration getPluginConfiguration() {
        return pluginConfiguration;
    }

    public void setPluginConfiguration(MoTwoFactorPluginConfiguration pluginConfiguration) {
        this.pluginConfiguration = pluginConfiguration;
    }

    public UserManager getUserManager() {
        return userManager;
    }

    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

}
