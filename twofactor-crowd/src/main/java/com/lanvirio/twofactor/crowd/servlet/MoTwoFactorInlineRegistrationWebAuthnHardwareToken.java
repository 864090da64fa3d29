/*
 * Serves the inline-registration page for a hardware security key registered through WebAuthn,
 * stored under the method name "YubikeyHardwareTokenAsU2F". doGet renders the page with fixed
 * WebAuthn options (no attestation, cross-platform authenticator, user verification discouraged,
 * no resident key) from a configured template fragment or the bundled Velocity file. doPost reads
 * the same session attribute, validate_WebAuthn_successfully, as the WebAuthn 2FA page and does
 * not set it, so the browser-side registration must finish first. On success it marks WebAuthn as
 * configured, decides whether the key becomes the current method or an extra one, updates session
 * flags and redirects; otherwise it audits the failure and re-renders with an error.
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

public class MoTwoFactorInlineRegistrationWebAuthnHardwareToken extends HttpServlet {
    private static final Log LOGGER = LogFactory.getLog(MoTwoFactorInlineRegistrationWebAuthnHardwareToken.class);
    /**
     * Bundled template, used only when pluginSettings holds no custom template text.
     */
    private static final String REGISTRATION_VM_PATH = "/templates/com/lanvirio/twofactor/crowd/inlineregistration_webauthnhardwaretoken.vm";

    private final TemplateRenderer renderer;

    private MoTwoFactorCommonPluginSettings settings;

    private MoTwoFactorPluginConfiguration pluginConfiguration;

    private MoTwoFactorPluginHandler pluginHandler;

    /**
     * Has no setter, unlike settings, pluginConfiguration and pluginHandler, so it always keeps
     * the injected instance.
     */
    private MoTwoFactorCrowdPluginSettings pluginSettings;

    public MoTwoFactorInlineRegistrationWebAuthnHardwareToken(
            TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorPluginHandler pluginHandler, MoTwoFactorCrowdPluginSettings pluginSettings) {

        this.renderer = renderer;
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
        this.pluginSettings = pluginSettings;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorInlineRegistrationWebAuthnHardwareToken doGet called");

        String username = pluginConfiguration.getCurrentLoggedInUser();
        // Needs a non-blank user, the handler allowing the "YubikeyHardwareTokenAsU2F" page, and a
        // passing URL check under the key "InlineRegistration_U2FHardwareToken"; otherwise the
        // user goes to the base URL.
        if (StringUtils.isNotBlank(username) && pluginHandler.isPageAllowed("YubikeyHardwareTokenAsU2F", username) && MoTwoFactorUtility.isValidUrlForUser(username, settings, "InlineRegistration_U2FHardwareToken")) {

            UserProfile userProfile = pluginConfiguration.getCrowdUser(username);
            String displayName = userProfile.getFullName();
            // Uses the login name when the full name is blank.
            if (StringUtils.isBlank(displayName))
                displayName = username;

            HashMap<String, Object> context = new HashMap<>();
            context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());
            context.put("username", displayName);
            context.put("errorMessage", new ArrayList<>());
            context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/console/logoff.action"));
            context.put("contextPath", pluginConfiguration.getBaseUrl());
            // Fixed values rather than admin settings, so every key registered here uses the same
            // options whatever the WebAuthn settings say.
            context.put("attestationType", "none");
            context.put("authenticatorType", "cross-platform");
            context.put("userVerification", "discouraged");
            context.put("residentKey", false);

            // A non-blank custom template is written as a rendered fragment and the method
            // returns; only a blank one reaches the bundled file.
            String template = pluginSettings.getConfigureWebAuthnHardwareTokenTemplate();
            if (StringUtils.isNotBlank(template)) {

                String result = renderer.renderFragment(template, context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
                return;
            }

            response.setContentType("text/html;charset=utf-8");
            renderer.render(REGISTRATION_VM_PATH, context, response.getWriter());
            return;
        }

        response.sendRedirect(pluginConfiguration.getBaseUrl());
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorInlineRegistrationWebAuthnHardwareToken doPost called");

        String username = pluginConfiguration.getCurrentLoggedInUser();
        ArrayList<String> errorMessage = new ArrayList<>();
        HttpSession httpSession = request.getSession();

        // Only the user and page-permission checks apply on POST.
        if (StringUtils.isNotBlank(username) && pluginHandler.isPageAllowed("YubikeyHardwareTokenAsU2F", username)) {

            String deviceRegistered = request.getParameter("deviceRegistered");
            // The same session key the WebAuthn 2FA page reads; a value equal to "TRUE" in any
            // letter case counts as success, and null fails.
            String status = (String) httpSession.getAttribute("validate_WebAuthn_successfully");

            if (StringUtils.equalsIgnoreCase(status, "TRUE")) {

                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "2FA Configuration Successful", "Yubikey Hardware Token");
                LOGGER.debug("Yubikey is configured as U2F Successfully");
                // Records the key among the user's configured methods; that list's size is used
                // below for the remaining-methods check.
                twoFactorUserClass.setConfigured2FAMethodsByUser("YubikeyHardwareTokenAsU2F");
                // The flag is set on the user object and through settings directly; the later save
                // of the user object keeps both true.
                twoFactorUserClass.setIsWebAuthnConfigured(Boolean.TRUE);
                settings.setIsWebAuthnConfigured(username, true);

                List<String> enabledBackupMethodList = settings.getBackupMethodForUserList();
                HttpSession session = request.getSession();
                List<String> enabledMethodList = settings.get2FAMethodForUserList();

                // Takes the first branch when no backup-selection flag is in the session and the
                // current method is blank or no longer enabled; a user whose current method is
                // enabled goes to the else branch, so the key is added without replacing it.
                if (session.getAttribute("considering_backup_method") == null && (!StringUtils.isNotBlank(twoFactorUserClass.getCurrent2FAMethod()) || !enabledMethodList.contains(twoFactorUserClass.getCurrent2FAMethod()))) {
                    if (enabledBackupMethodList.size() != 0) {

                        LOGGER.debug("Backup Method is enabled. Redirecting to Backup Method.");
                        twoFactorUserClass.setCurrent2FAMethod("YubikeyHardwareTokenAsU2F");
                        // Persisted now because the redirect below returns before the final save.
                        settings.setUserSettings(username, twoFactorUserClass);
                        String url = pluginHandler.getInlineRegistrationBackupMethodUrl(request, twoFactorUserClass.getConfigured2FAMethodsByUser(), username);
                        // A blank URL falls through to the finishing steps with the key already
                        // set as current.
                        if (StringUtils.isNotBlank(url)) {
                            // Removed before redirecting so the same success status cannot be used
                            // by a second POST.
                            session.removeAttribute("validate_WebAuthn_successfully");
                            response.sendRedirect(url);
                            return;
                        }
                    } else {
                        LOGGER.debug("Setting up Yubikey primary method");
                        // Becomes current in memory only; the save near the end persists it.
                        twoFactorUserClass.setCurrent2FAMethod("YubikeyHardwareTokenAsU2F");
                    }
                } else {
                    LOGGER.debug("Configured Yubikey as a Backup Method");
                    // The flag is consumed so later registrations are treated as primary again.
                    session.removeAttribute("considering_backup_method");
                }

                LOGGER.debug("2FA is Configured successfully");
                // Marks the session as verified and ends the 2FA flow.
                session.setAttribute("2fa_verification", true);
                session.removeAttribute("executing_2fa_flow");

                if (settings.getShowRemaining2FAMethodsAfterInlineRegistration()) {
                    // Enabled methods plus enabled backup methods minus configured ones; for
                    // example 2 + 1 - 1 = 2 > 0 sets the flag.
                    if ((settings.get2FAMethodForUserList().size() + settings.getBackupMethodForUserList().size() - twoFactorUserClass.getConfigured2FAMethodsByUser().size()) > 0) {
                        session.setAttribute("2fa_show_remaining_methods", true);
                    }
                }

                session.removeAttribute("validate_WebAuthn_successfully");

                // The user is listed and the settings saved before the handler picks where to
                // redirect.
                settings.addTo2FAConfiguredUsersList(username);
                settings.setUserSettings(username, twoFactorUserClass);
                pluginHandler.redirectToValidUrl(request, response);
                return;
            }

            // Reached whenever the status is not "TRUE"; the failure is audited and the page is
            // rendered again with one error message.
            pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "2FA Configuration Failed", "Yubikey Hardware Token");
            LOGGER.debug("Hardware Token is Not valid");

            errorMessage.add("Hardware Token is Not valid. Please enter valid Hardware Token.");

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
            context.put("attestationType", "none");
            context.put("authenticatorType", "cross-platform");
            context.put("userVerification", "discouraged");
            context.put("residentKey", false);

            String template = pluginSettings.getConfigureWebAuthnHardwareTokenTemplate();
            if (StringUtils.isNotBlank(template)) {

                String result = renderer.renderFragment(template, context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
                return;
            }

            response.setContentType("text/html;charset=utf-8");
            renderer.render(REGISTRATION_VM_PATH, context, response.getWriter());
            return;
        }
        response.sendRedirect(pluginConfiguration.getBaseUrl());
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
