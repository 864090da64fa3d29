/*
 * Resets the two-factor plugin for an administrator. A GET that passes an admin check and an
 * atl_token match first runs doPost, which clears the plugin state, and then deletes the audit and
 * admin audit logs. It finishes by returning a page whose script redirects to the configure action
 * URL. The collaborators come in through the constructor and are shared by every request, so a
 * setter changes them for all later calls. doGet relies on doPost returning normally before it
 * writes its own response.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.bamboo.security.xsrf.XsrfTokenUtils;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.bamboo.scheduler.AuditLogScheduler;
import com.lanvirio.twofactor.common.MoAdminsAuditService;
import com.lanvirio.twofactor.common.MoAuditService;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.webauthn.MoSettings;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * Servlet class for resetting the plugin settings and audit logs.
 *
 */
public class MoTwoFactorResetSettings  extends HttpServlet {

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorResetSettings.class);

    private MoTwoFactorCommonPluginSettings settings;
    private MoSettings webAuthnSettings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;

    private MoTwoFactorPluginHandler pluginHandler;

    private UserManager userManager;

    private MoTwoFactorPluginConfiguration moTwoFactorPluginConfiguration;

    private MoAuditService auditService;

    private AuditLogScheduler auditLogScheduler;

    private MoAdminsAuditService moAdminsAuditService;


    /**
     * Stores each injected collaborator as given. pluginConfiguration and
     * moTwoFactorPluginConfiguration are separate parameters of the same type and are kept in
     * separate fields.
     */
    public MoTwoFactorResetSettings(MoTwoFactorCommonPluginSettings settings, MoSettings webAuthnSettings,
                                    MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorPluginHandler pluginHandler,UserManager userManager, MoTwoFactorPluginConfiguration moTwoFactorPluginConfiguration, MoAuditService auditService,AuditLogScheduler auditLogScheduler, MoAdminsAuditService moAdminsAuditService) {
        this.settings = settings;
        this.webAuthnSettings = webAuthnSettings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
        this.userManager = userManager;
        this.moTwoFactorPluginConfiguration = moTwoFactorPluginConfiguration;
        this.auditService = auditService;
        this.auditLogScheduler = auditLogScheduler;
        this.moAdminsAuditService = moAdminsAuditService;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        LOGGER.info("Reset plugin settings servlet called");
        // A blank username counts as no logged-in user. isAdmin then stays false and doGet ends
        // without writing a body.
        String username = pluginConfiguration.getCurrentLoggedInUser();
        Boolean isAdmin = false;

        LOGGER.debug("MoResetSettingsServlet logged in Bamboo user= " + username);

        if (StringUtils.isNotBlank(username)) { // if user is logged in
            final UserProfile user = userManager.getRemoteUser();
            isAdmin = false;
            // Admin status is checked for the SAL remote user, not for the name from
            // pluginConfiguration. A null remote user counts as non-admin.
            if (user != null && userManager.isAdmin(user.getUserKey())) {
                isAdmin = true;
            }
        }

        // only admin can access this servlet
        if (BooleanUtils.toBoolean(isAdmin) && StringUtils.equals(request.getParameter("atl_token"), XsrfTokenUtils.getXsrfToken(request))) {
            // Reached only when the caller is an admin and the atl_token parameter equals the
            // request's XSRF token; otherwise nothing is reset or written. The settings reset here
            // runs before the audit deletion below.
            doPost(request, response);

            /*
            Delete audits
             */
            auditService.delete(0);
            // Admin audit logs are removed too, so both audit stores are empty after a reset.
            moAdminsAuditService.deleteLogs();
            StringBuffer htmlStart = new StringBuffer();
            StringBuffer buffer = new StringBuffer();
            // The configure action URL becomes the target of the page's document-ready redirect,
            // so the browser leaves this page as soon as the script runs.
            buffer.append(pluginConfiguration.getConfigureActionUrl());
            response.setContentType("text/html;charset=utf-8");
            htmlStart.append("<html><head><script src=\"https://code.jquery.com/jquery-3.2.1.min.js\"></script><script>$(document).ready(function() {window.location.href=\"" +
                    buffer.toString() +
                    "\";});</script></head><body><br><br><div class=\"aui-message aui-message-info\"><span>Please wait!!We are resetting plugin settings.</span></body></html>");
            PrintWriter writer = response.getWriter();
            writer.write(htmlStart.toString());
            // Closing the writer ends the response once the redirect page is written.
            writer.close();
        }
    }

    /**
     * Does the reset itself and writes nothing on success. A missing or non-admin remote user gets
     * 403 and no state changes. doGet calls this directly, and POST requests reach it too.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException{
        LOGGER.debug("\n\n\n\nInside the doPost request");

        final UserProfile remoteUser = userManager.getRemoteUser();
        if (remoteUser == null || !userManager.isAdmin(remoteUser.getUserKey())) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        /* Unschedule Audit Reset Task */

        if(settings.getAutoDeleteAuditLogs()){
            // Runs only when automatic deletion of audit logs is on, and always before any
            // settings are cleared.
            auditLogScheduler.unschedule();
        }
        /*
         Get the list of all bamboo username present and reset their settings
         */
        List<String> allAvailableBambooUserNameList = pluginHandler.getUserFromBambooUsingUsername("", -1);
        settings.clearPluginSettings(allAvailableBambooUserNameList);
        // WebAuthn settings are kept apart from the common settings and are cleared after them.
        webAuthnSettings.clearPluginSetting();
    }

    public MoTwoFactorCommonPluginSettings getSettings() {
        return settings;
    }

    /**
     * Each setter replaces the collaborator that every later request on this servlet uses.
     */
    public void setSettings(MoTwoFactorCommonPluginSettings settings) {
        this.settings = settings;
    }

    public MoSettings getWebAuthnSettings() {
        return webAuthnSettings;
    }

    public void setWebAuthnSettings(MoSettings webAuthnSettings) {
        this.webAuthnSettings = webAuthnSettings;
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
