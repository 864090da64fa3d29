/*
 * Serves the inline-registration page where a logged-in user sets up WebAuthn as a 2FA method, and
 * records the result after the browser-side step. doGet renders the page from a configured
 * template fragment or the bundled Velocity file, filling it with the user's display name and the
 * WebAuthn options from the common settings. doPost does not check a credential itself; it relies
 * on the session attribute validate_WebAuthn_successfully, which this class only reads and
 * removes, so that attribute must already be set when the form is posted. On success it stores
 * WebAuthn in the user's settings, decides whether it becomes the current method or an extra one,
 * updates session flags and redirects. Otherwise it writes a failure audit entry and re-renders
 * the page with an error.
 */
package com.lanvirio.twofactor.crowd.servlet;

import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.crowd.MoTwoFactorCrowdPluginSettings;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;
import com.lanvirio.twofactor.crowd.utility.MoTwoFactorUtility;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorInlineRegistrationWebAuthnAs2faMethod extends HttpServlet {

    private static final Log LOGGER = LogFactory.getLog(MoTwoFactorInlineRegistrationWebAuthnAs2faMethod.class);
    /**
     * Bundled template, used only when no custom template text is configured in pluginSettings.
     */
    private static final String REGISTRATION_VM_PATH = "/templates/com/lanvirio/twofactor/crowd/inlineregistration_webauthnas2famethod.vm";

    private final TemplateRenderer renderer;

    /**
     * Not final so the setters below can replace it; pluginSettings has no setter and keeps the
     * injected instance.
     */
    private MoTwoFactorCommonPluginSettings settings;

    private MoTwoFactorPluginConfiguration pluginConfiguration;

    private MoTwoFactorPluginHandler pluginHandler;

    private MoTwoFactorCrowdPluginSettings pluginSettings;

    public MoTwoFactorInlineRegistrationWebAuthnAs2faMethod(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorPluginHandler pluginHandler, MoTwoFactorCrowdPluginSettings pluginSettings) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
        this.pluginSettings = pluginSettings;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorInlineRegistrationWebAuthnAs2faMethod doGet called");

        String username = pluginConfiguration.getCurrentLoggedInUser();
        // All three gates must pass: a non-blank user, the handler allowing the "WebAuthn" page
        // for that user, and the URL key check for this registration page. If any fails, the user
        // is redirected to the base URL instead.
        if (StringUtils.isNotBlank(username) && pluginHandler.isPageAllowed("WebAuthn", username) && MoTwoFactorUtility.isValidUrlForUser(username, settings, "InlineRegistration_WebAuthnAs2faMethod")) {

            UserProfile userProfile = pluginConfiguration.getCrowdUser(username);
            String displayName = userProfile.getFullName();
            // Falls back to the login name, so a user with a blank full name still sees a name on
            // the page.
            if (StringUtils.isBlank(displayName))
                displayName = username;

            HashMap<String, Object> context = new HashMap<>();
            context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());
            context.put("username", displayName);
            // An empty list on a first visit; doPost fills the same key with its failure message,
            // so one template serves both.
            context.put("errorMessage", new ArrayList<>());
            context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/console/logoff.action"));
            context.put("contextPath", pluginConfiguration.getBaseUrl());
            // These four WebAuthn options come from admin settings, unlike the hardware-token
            // page, which fixes them.
            context.put("attestationType", settings.getAttestationType());
            context.put("authenticatorType", settings.getAuthenticatorType());
            context.put("userVerification", settings.getUserVerification());
            context.put("residentKey", settings.getResidentKey());

            // A non-blank custom template is rendered as a fragment and written out directly; the
            // return keeps the bundled template from also being written.
            String template = pluginSettings.getConfigureWebAuthnAs2faMethodTemplate();
            if (StringUtils.isNotBlank(template)) {

                String result = renderer.renderFragment(template, context);
                resp.setContentType("text/html;charset=utf-8");
                resp.getWriter().write(result);
                return;
            }

            resp.setContentType("text/html;charset=utf-8");
            renderer.render(REGISTRATION_VM_PATH, context, resp.getWriter());
            return;
        }

        resp.sendRedirect(pluginConfiguration.getBaseUrl());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorInlineRegistrationWebAuthnAs2faMethod doPost called");

        String username = pluginConfiguration.getCurrentLoggedInUser();
        ArrayList<String> errorMessage = new ArrayList<>();
        HttpSession httpSession = req.getSession();

        // Only the user and page-permission checks apply here; the URL key check used by doGet is
        // not repeated.
        if (StringUtils.isNotBlank(username) && pluginHandler.isPageAllowed("WebAuthn", username)) {

            // Compared case-insensitively, so "true" or "True" pass; a missing attribute is null
            // and goes to the failure branch.
            String status = (String) httpSession.getAttribute("validate_WebAuthn_successfully");

            if (StringUtils.equalsIgnoreCase(status, "TRUE")) {

                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(req, settings), "2FA Configuration Successful", "Web Authentication");
                LOGGER.debug("WebAuthn is configured as 2FA Successfully");
                // Adds WebAuthn to the user's configured methods; the size of that list is used
                // below to decide whether methods remain.
                twoFactorUserClass.setConfigured2FAMethodsByUser("WebAuthn");

                List<String> enabledBackupMethodList = settings.getBackupMethodForUserList();
                HttpSession session = req.getSession();
                List<String> enabledMethodList = settings.get2FAMethodForUserList();

                // Takes the first branch only when no backup-selection flag is in the session and
                // the user's current method is blank or not among the enabled methods. Example:
                // current "WebAuthn" missing from an enabled list without it, no flag, so WebAuthn
                // becomes current; a current method that is enabled leads to the else branch
                // instead.
                if (session.getAttribute("considering_backup_method") == null && (!StringUtils.isNotBlank(twoFactorUserClass.getCurrent2FAMethod()) || !enabledMethodList.contains(twoFactorUserClass.getCurrent2FAMethod()))) {
                    if (enabledBackupMethodList.size() != 0) {
                        LOGGER.debug("Backup Method is enabled. Redirecting to Backup Method.");
                        twoFactorUserClass.setCurrent2FAMethod("WebAuthn");
                        // Saved now because the redirect below returns before the final save.
                        settings.setUserSettings(username, twoFactorUserClass);
                        String url = pluginHandler.getInlineRegistrationBackupMethodUrl(req, twoFactorUserClass.getConfigured2FAMethodsByUser(), username);
                        // With a blank URL the code falls through to the finishing steps, keeping
                        // WebAuthn as the current method.
                        if (StringUtils.isNotBlank(url)) {
                            // Removed before leaving so a repeated POST cannot pass the status
                            // check without a new verification.
                            session.removeAttribute("validate_WebAuthn_successfully");
                            resp.sendRedirect(url);
                            return;
                        }
                    } else {
                        LOGGER.debug("Setting up wenauthn primary method");
                        // Set on the in-memory settings only; the save further down persists it.
                        twoFactorUserClass.setCurrent2FAMethod("WebAuthn");
                    }
                } else {
                    LOGGER.debug("Configured webauthn as a Backup Method");
                    // The backup-selection flag is consumed here, so the next registration is
                    // treated as a primary one again.
                    session.removeAttribute("considering_backup_method");
                }

                LOGGER.debug("2FA is Configured successfully");
                // Marks the session as verified and ends the 2FA flow before the user is sent on.
                session.setAttribute("2fa_verification", true);
                session.removeAttribute("executing_2fa_flow");

                if (settings.getShowRemaining2FAMethodsAfterInlineRegistration()) {
                    // Enabled methods plus enabled backup methods minus the user's configured
                    // ones; for example 3 + 2 - 1 = 4 > 0 sets the flag, while 1 + 0 - 1 = 0 does
                    // not.
                    if ((settings.get2FAMethodForUserList().size() + settings.getBackupMethodForUserList().size() - twoFactorUserClass.getConfigured2FAMethodsByUser().size()) > 0) {
                        session.setAttribute("2fa_show_remaining_methods", true);
                    }
                }

                session.removeAttribute("validate_WebAuthn_successfully");

                // The user is listed as configured and the settings saved before the handler
                // chooses the redirect target.
                settings.addTo2FAConfiguredUsersList(username);
                settings.setUserSettings(username, twoFactorUserClass);
                pluginHandler.redirectToValidUrl(req, resp);
                return;
            }

            // Reached whenever the session status is not "TRUE"; the audit entry records the
            // failure before the page is shown again.
            pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(req, settings), "2FA Configuration Failed", "Web Authentication");
            LOGGER.debug("WebAuthn is Not valid");
            errorMessage.add("WebAuthn is Not valid. Please enter valid system credentials.");

            UserProfile userProfile = pluginConfiguration.getCrowdUser(username);
            String displayName = userProfile.getFullName();
            if (StringUtils.isBlank(displayName))
                displayName = username;

            HashMap<String, Object> context = new HashMap<>();
            context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());
            context.put("username", displayName);
            context.put("errorMessage", errorMessage);
            context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/console/logoff.action"));
            context.put("contextPath", pluginConfiguration.getBaseUrl());
            context.put("attestationType", settings.getAttestationType());
            context.put("authenticatorType", settings.getAuthenticatorType());
            context.put("userVerification", settings.getUserVerification());
            context.put("residentKey", settings.getResidentKey());

            String template = pluginSettings.getConfigureWebAuthnAs2faMethodTemplate();
            if (StringUtils.isNotBlank(template)) {

                String result = renderer.renderFragment(template, context);
                resp.setContentType("text/html;charset=utf-8");
                resp.getWriter().write(result);
                return;
            }

            resp.setContentType("text/html;charset=utf-8");
            renderer.render(REGISTRATION_VM_PATH, context, resp.getWriter());
            return;
        }
        resp.sendRedirect(pluginConfiguration.getBaseUrl());
    }

    public TemplateRenderer getRenderer() {
        return renderer;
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
}
