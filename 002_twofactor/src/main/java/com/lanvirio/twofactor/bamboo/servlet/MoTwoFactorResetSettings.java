/*
 * Resets the two-factor plugin to its initial state on an administrator's request. Both GET and
 * POST first confirm that the caller is a Bamboo administrator, then call resetPluginSettings,
 * which stops the audit-log job if it is scheduled and clears the common and WebAuthn settings.
 * GET also requires a matching atl_token. It then posts to the plugin's own moconfreset servlet,
 * wipes both audit logs, and returns a page that redirects the browser to the configure screen.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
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
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.NameValuePair;

@UnrestrictedAccess
public class MoTwoFactorResetSettings extends HttpServlet {

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorResetSettings.class);
    private MoTwoFactorCommonPluginSettings settings;
    private MoSettings webAuthnSettings;
    /**
     * Supplies the logged-in user name, the base URL and the redirect target. The field below, of
     * the same type, is used only to send the reset POST.
     */
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;
    private UserManager userManager;
    private MoTwoFactorPluginConfiguration moTwoFactorPluginConfiguration;
    private MoAuditService auditService;
    private AuditLogScheduler auditLogScheduler;
    private MoAdminsAuditService moAdminsAuditService;

    /**
     * Every collaborator arrives through this constructor; the setters further down can replace
     * five of them later.
     */
    public MoTwoFactorResetSettings(MoTwoFactorCommonPluginSettings settings, MoSettings webAuthnSettings, MoTwoFactorPluginConfiguration pluginConfiguration
            ,MoTwoFactorPluginHandler pluginHandler, UserManager userManager, MoTwoFactorPluginConfiguration moTwoFactorPluginConfiguration, MoAuditService auditService,
    AuditLogScheduler auditLogScheduler, MoAdminsAuditService moAdminsAuditService) {
        this. settings= settings;
        this.webAuthnSettings = webAuthnSettings;
        this.pluginConfiguration=pluginConfiguration;
        this.pluginHandler=pluginHandler;
        this.userManager=userManager;
        this.moTwoFactorPluginConfiguration=moTwoFactorPluginConfiguration;
        this.auditService=auditService;
        this.auditLogScheduler=auditLogScheduler;
        this.moAdminsAuditService=moAdminsAuditService;
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
        LOGGER.info("Reset plugin settings servlet called");

        // isAdmin stays false when no user name is returned or when the remote user profile is
        // null, so either case skips the reset.
        String username = pluginConfiguration.getCurrentLoggedInUser();
        Boolean isAdmin = false;
        LOGGER.debug("MoResetSettingsServlet logged in Bamboo user= " + username);
        if (StringUtils.isNotBlank(username)) {
            UserProfile user = userManager.getRemoteUser();
            isAdmin = false;
            if (user != null && userManager.isAdmin(user.getUserKey())) {
                isAdmin = true;
            }
        }
        // Both conditions must hold. Without admin rights or with a missing or mismatched
        // atl_token, nothing happens and the response body stays empty.
        if (BooleanUtils.toBoolean(isAdmin) && StringUtils.equals(req.getParameter("atl_token"), XsrfTokenUtils.getXsrfToken(req))) {
            ArrayList<NameValuePair> postParameters = new ArrayList<>();
            // Sends an empty form body to the moconfreset servlet under the base URL, before the
            // local settings are cleared.
            moTwoFactorPluginConfiguration.sendPostRequest(pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/moconfreset"),
                    postParameters, "application/x-www-form-urlencoded", null);
            resetPluginSettings();

            // The audit records are deleted only after the settings reset has returned; if an
            // IOException escapes the reset, the logs are left untouched.
            auditService.delete(0);
            moAdminsAuditService.deleteLogs();
            StringBuffer htmlStart, buffer;
            htmlStart = new StringBuffer();
            buffer = new StringBuffer();
            buffer.append(pluginConfiguration.getConfigureActionUrl());
            res.setContentType("text/html;charset=utf-8");
            // The script navigates to the configure URL once the document is ready, so the wait
            // message shows only until the redirect fires.
            htmlStart = htmlStart
                    .append("<html><head><script src=\"https://code.jquery.com/jquery-3.2.1.min.js\"></script><script>$(document).ready(function() {window.location.href=" + "\"" + buffer.toString() + "\"" + ";});</script></head><body><br><br><div class=\"aui-message aui-message-info\"><span>Please wait!!We are resetting plugin settings.</span></body></html>");
            PrintWriter htmlResp = res.getWriter();// Set the writer
            htmlResp.write(htmlStart.toString());
            htmlResp.close();
        }
    }


    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
            LOGGER.debug("\n\n\n\nInside the doPost request");
        if (!isCurrentUserAdmin()) {
            res.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        resetPluginSettings();
    }

    /**
     * False when there is no remote user, so anonymous requests count as non-admin.
     */
    private boolean isCurrentUserAdmin() {
        UserProfile user = userManager.getRemoteUser();
        return user != null && userManager.isAdmin(user.getUserKey());
    }

    private void resetPluginSettings() throws IOException {
        // The auto-delete flag is read before clearPluginSettings runs, so the check sees the
        // configured value rather than the reset one.
        if(settings.getAutoDeleteAuditLogs())
            auditLogScheduler.unschedule();

        // The list of Bamboo user names fetched here is passed to clearPluginSettings, which
        // receives it as the set of users the clear covers.
        List<String> allAvailableBambooUserNameList = pluginHandler.getUserFromBambooUsingUsername("", "AllUsers", -1);
        settings.clearPluginSettings(allAvailableBambooUserNameList);
        webAuthnSettings.clearPluginSetting();
    }

    /**
     * These plain accessors cover five collaborators only. The audit services, the scheduler and
     * the second configuration field can be set only through the constructor.
     */
    public MoTwoFactorCommonPluginSettings getSettings() {
        return settings;
    }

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
