/*
 * Resets the plugin on an admin's POST. It first confirms that the caller is logged in and is a
 * SAL administrator. It then stops the audit-log job if automatic deletion is on, clears plugin
 * settings using the user name list fetched from Crowd, and deletes stored log entities and admin
 * audit logs. Finally it answers with a small HTML page whose script sends the browser to the
 * configuration action URL. A request that fails the admin check returns without writing any body.
 */
package com.lanvirio.twofactor.crowd.servlet;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.service.MoAdminsAuditService;
import com.lanvirio.twofactor.crowd.common.service.MoLogEntityService;
import com.lanvirio.twofactor.crowd.scheduler.AuditLogScheduler;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorResetSettings extends HttpServlet {

    private static final Log LOGGER = LogFactory.getLog(MoTwoFactorResetSettings.class);

    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;
    private UserManager userManager;
    private MoLogEntityService logEntityService;
    private MoAdminsAuditService moAdminsAuditService;
	private AuditLogScheduler scheduler;

    public MoTwoFactorResetSettings(MoTwoFactorCommonPluginSettings settings
            ,MoTwoFactorPluginConfiguration pluginConfiguration
            ,MoTwoFactorPluginHandler pluginHandler
            ,UserManager userManager
            ,AuditLogScheduler scheduler
            ,MoLogEntityService logEntityService
            ,MoAdminsAuditService moAdminsAuditService){

        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
        this.userManager = userManager;
        this.logEntityService = logEntityService;
        this.scheduler = scheduler;
        this.moAdminsAuditService = moAdminsAuditService;
    }

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException{

        LOGGER.info("Reset plugin settings servlet called");

        // Two checks must both pass: the plugin's own logged-in Crowd user must be non-blank, and
        // SAL's remote user must exist and be an admin. A blank name skips the SAL lookup entirely
        // and leaves isAdmin false.
        String username = pluginConfiguration.getCurrentLoggedInUser();
        Boolean isAdmin = Boolean.FALSE;

        LOGGER.debug("MoResetSettingsServlet logged in Crowd user= "+ username);

        if (StringUtils.isNotBlank(username)){
            UserProfile user = userManager.getRemoteUser();

            isAdmin = Boolean.FALSE;

            if (user != null && userManager.isAdmin(user.getUserKey())) {
                isAdmin = Boolean.TRUE;
            }
        }

        if (BooleanUtils.toBoolean(isAdmin)){

            // The user name list is fetched before anything is cleared and is then handed to
            // clearPluginSettings.
            List<String> allAvailableCrowdUserNameList  = pluginHandler.getUserFromCrowdUsingUsername("", "AllUsers", "", -1);
            // The flag is read before clearPluginSettings runs, so this check sees the value
            // stored before the reset.
            if(settings.getAutoDeleteAuditLogs()) {
            	scheduler.unschedule();
            }
            settings.clearPluginSettings(allAvailableCrowdUserNameList);
            // These deletions run after the settings reset, in order. If any call throws, the
            // later steps are skipped and no redirect page is written.
            logEntityService.delete(0);
            moAdminsAuditService.deleteLogs();

            StringBuffer htmlStart = new StringBuffer();
            StringBuffer buffer = new StringBuffer();
            buffer.append(pluginConfiguration.getConfigureActionUrl());

            response.setContentType("text/html;charset=utf-8");

            // The page shows a wait message while jQuery, loaded from its public CDN, sets
            // window.location on document ready. The configure URL is inserted into the script as
            // a plain string.
            htmlStart.append("<html>" +
                    "<head>" +
                    "<script src=\"https://code.jquery.com/jquery-3.2.1.min.js\"></script>" +
                    "<script>" +
                    "$(document).ready(function() {" +
                    "window.location.href=\""+buffer.toString()+"\";" +
                    "});" +
                    "</script>" +
                    "</head>" +
                    "<body>" +
                    "<br><br>" +
                    "<div class=\"aui-message aui-message-info\" style=\"background-color: #DEEBFF;\">"
                    +"<span>" +
                    "Please wait!!We are resetting plugin settings."+
                    "</span>" +
                    "</body>" +
                    "</html>");

            PrintWriter writer = response.getWriter();
            writer.write(htmlStart.toString());
            // Closing the writer commits the response, so nothing more can be written to it.
            writer.close();
        }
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

    public MoTwoFactorPluginHandler getPluginHandler() {
        return pluginHandler;
    }

    public void setPluginHandler(MoTwoFactorPluginHandler pluginHandler) {
        this.pluginHandler = pluginHandler;
    }

    public UserManager getUserManager() {
        return userManager;
    }

    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

}
