/*
 * Logs a user out of the two-factor session on either GET or POST. It clears the MO2FA_byPass2FA
 * cookie, scoped to the configured bypass cookie domain when one is set. It then invalidates the
 * HTTP session and redirects the browser to the plugin's base URL. Settings and configuration come
 * in through the constructor and can be swapped later through the setters.
 */
package com.lanvirio.twofactor.crowd.servlet;

import com.lanvirio.twofactor.crowd.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.utility.MoTwoFactorUtility;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorLogoutUserAction extends HttpServlet {
    
    private static final Log LOGGER = LogFactory.getLog(MoTwoFactorLogoutUserAction.class);

    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorUtility moTwoFactorUtility;

    public MoTwoFactorLogoutUserAction(MoTwoFactorCommonPluginSettings settings,
            MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorUtility moTwoFactorUtility) {
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.moTwoFactorUtility = moTwoFactorUtility;
    }
    
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("MoTwoFactorLogoutUserAction doGet() called...");
        this.handle2FALogout(request, response); }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException { 
        LOGGER.debug("MoTwoFactorLogoutUserAction doPost() called...");
        this.handle2FALogout(request, response); 
    }

    private void handle2FALogout(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Handling User Logout");
        // getSession() creates a session when none exists, so the invalidate call below always has
        // a session to act on, even for a caller who was never logged in.
        HttpSession session = request.getSession();
        // isNotBlank treats null, empty and whitespace-only domains as unset and falls back to the
        // host-only clear. A browser replaces a domain cookie only when the clearing cookie names
        // the same domain.
        if(StringUtils.isNotBlank(settings.getBypass2FACookieDomain()))
        {
            MoTwoFactorUtility.clearCookieWithDomain(request, response,"MO2FA_byPass2FA",settings.getBypass2FACookieDomain()); 
        }else
        {
            MoTwoFactorUtility.clearCookie(request, response, "MO2FA_byPass2FA"); 
        }
        // The cookie is cleared first so that both the bypass cookie and the session state are
        // gone before the redirect.
        session.invalidate();
        // The redirect goes to the base URL whatever page the logout was requested from.
        response.sendRedirect(pluginConfiguration.getBaseUrl());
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

}
