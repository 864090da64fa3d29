/*
 * Runs the inline-registration step that confirms a U2F hardware token as the user's 2FA method.
 * doGet renders the token page for a logged-in user whose URL check passes, using a configured
 * template when set and the bundled one if not. doPost trusts the client's deviceRegistered flag
 * only when the user's stored settings already hold U2F device details and list the method as
 * configured. On success, it picks primary or backup mode, sets session flags, saves the user
 * settings and redirects. On failure, it writes an audit entry and re-renders the page with an
 * error.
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
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorInlineRegistrationU2FHardwareToken extends HttpServlet {

    private static final Log LOGGER = LogFactory.getLog(MoTwoFactorInlineRegistrationU2FHardwareToken.class);

    private final TemplateRenderer renderer;

    /**
     * Bundled template, used only when pluginSettings returns a blank custom U2F template.
     */
    private static final String REGISTRATION_VM_PATH = "/templates/com/lanvirio/twofactor/crowd/inlineregistration_u2fhardwaretoken.vm";

    private MoTwoFactorCommonPluginSettings settings;

    private MoTwoFactorPluginConfiguration pluginConfiguration;

    private MoTwoFactorPluginHandler pluginHandler;

    private MoTwoFactorCrowdPluginSettings pluginSettings;

    public MoTwoFactorInlineRegistrationU2FHardwareToken(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings,
                                                         MoTwoFactorPluginConfiguration pluginConfiguration,
                                                         MoTwoFactorPluginHandler pluginHandler, MoTwoFactorCrowdPluginSettings pluginSettings) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
        this.pluginSettings = pluginSettings;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        LOGGER.debug("MoTwoFactorInlineRegistrationU2FHardwareToken doGet called");

        String username = pluginConfiguration.getCurrentLoggedInUser();

        // Only the logged-in check and the URL check gate this page; there is no isPageAllowed
        // call here.
        if (StringUtils.isNotBlank(username) &&
        		MoTwoFactorUtility.isValidUrlForUser(username, settings, "InlineRegistration_U2FHardwareToken")){

            UserProfile userProfile = pluginConfiguration.getCrowdUser(username);

            // Shows the full name when set and falls back to the login name when it is blank.
            String displayName = userProfile.getFullName();
            if (StringUtils.isBlank(displayName)) {
            	displayName = username;
            }

            Map<String, Object> context = new HashMap<String, Object>();
            context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());
            context.put("username", displayName);
            context.put("errorMessage", new ArrayList<String>());
            context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/console/logoff.action"));
            context.put("contextPath", pluginConfiguration.getBaseUrl());

            String template = pluginSettings.getConfigureU2FHardwareTokenTemplate();
            // A configured template is rendered as a fragment and written out directly, and the
            // return skips the bundled template.
            if(StringUtils.isNotBlank(template)){
                String result = renderer.renderFragment(template,context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
                return;
            }

            response.setContentType("text/html;charset=utf-8");
            renderer.render(REGISTRATION_VM_PATH, context, response.getWriter());

        } else {
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        LOGGER.debug("MoTwoFactorInlineRegistrationU2FHardwareToken doPost called");

        String username = pluginConfiguration.getCurrentLoggedInUser();
        ArrayList<String> errorMessage = new ArrayList<>();
        // Both doPost branches render the page again unless the success path redirects and returns
        // first.
        if(StringUtils.isNotBlank(username) &&
                MoTwoFactorUtility.isValidUrlForUser(username, settings, "InlineRegistration_U2FHardwareToken")) {
            String deviceRegistered = request.getParameter("deviceRegistered");
            // BooleanUtils.toBoolean treats a missing parameter as false, and accepts values such
            // as "true", "yes" or "on" as true.
            if(BooleanUtils.toBoolean(deviceRegistered)) {
                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                // The client flag alone is not enough: the stored settings must already hold
                // device details and list YubikeyHardwareTokenAsU2F as configured, so empty
                // details give false.
                Boolean isValid = twoFactorUserClass.getHardwareTokenU2FDeviceDetails().isEmpty() || !twoFactorUserClass.getConfigured2FAMethodsByUser().contains("YubikeyHardwareTokenAsU2F") ? false : true;
                if(BooleanUtils.toBoolean(isValid)){
                    LOGGER.debug("Yubikey is configured as U2F Successfully");
                    pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings),
                            "2FA Configuration Successful", "Yubikey Hardware Token");

                    // Adds YubikeyHardwareTokenAsU2F to the user's configured methods before the
                    // primary or backup decision and the remaining-methods count read that list.
                    twoFactorUserClass.setConfigured2FAMethodsByUser("YubikeyHardwareTokenAsU2F");

                    List<String> enabledBackupMethodList = settings.getBackupMethodForUserList();

                    HttpSession session = request.getSession();

                    // Primary setup happens only when no backup flow is in progress and the user
                    // has no current method. Unlike the security-question page, it does not check
                    // whether the current method is still enabled.
                    if(session.getAttribute("considering_backup_method") == null &&
                            !StringUtils.isNotBlank(twoFactorUserClass.getCurrent2FAMethod())) {
                        if(enabledBackupMethodList.size() != 0) {
                            LOGGER.debug("Backup Method is enabled. Redirecting to Backup Method.");
                            twoFactorUserClass.setCurrent2FAMethod("YubikeyHardwareTokenAsU2F");
                            // Saved before redirecting because the return below skips the save at
                            // the end of this branch.
                            settings.setUserSettings(username, twoFactorUserClass);
                            String url = pluginHandler.getInlineRegistrationBackupMethodUrl(request, twoFactorUserClass.getConfigured2FAMethodsByUser(), username);
                            // A blank backup URL falls through, so setup finishes as normal
                            // without a backup step.
                            if(StringUtils.isNotBlank(url)) {
                                response.sendRedirect(url);
                                return;
                            }
                        } else {
                            LOGGER.debug("Setting up U2F hardware token as primary method");
                            twoFactorUserClass.setCurrent2FAMethod("YubikeyHardwareTokenAsU2F");
                        }
                    } else {
                        LOGGER.debug("Configured U2F hardware token as a Backup Method");
                        // Clears the backup marker so a later registration is not treated as a
                        // backup.
                        session.removeAttribute("considering_backup_method");
                    }

                    LOGGER.debug("2FA is Configured successfully");
                    // Marks the session as passed 2FA and ends the in-progress flow marker.
                    session.setAttribute("2fa_verification", true);
                    session.removeAttribute("executing_2fa_flow");

                    // Sets the flag when enabled primary plus backup methods exceed the user's
                    // configured ones: 3 + 0 − 1 = 2 > 0 sets it.
                    if(settings.getShowRemaining2FAMethodsAfterInlineRegistration() &&
                            (settings.get2FAMethodForUserList().size() + settings.getBackupMethodForUserList().size()
                                    - twoFactorUserClass.getConfigured2FAMethodsByUser().size() > 0)) {

                        session.setAttribute("2fa_show_remaining_methods", true);
                    }

                    // Adds the user to the configured-users list and stores the settings, then
                    // hands the response to the handler's redirect.
                    settings.addTo2FAConfiguredUsersList(username);
                    settings.setUserSettings(username, twoFactorUserClass);
                    pluginHandler.redirectToValidUrl(request, response);
                    return;
                }else {
                    // The flag was set but the stored device check failed, so the attempt is
                    // audited as a failed configuration.
                    pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings),
                            "2FA Configuration Failed", "Yubikey Hardware Token");
                    LOGGER.debug("Hardware Token U2F is Not valid");
                    errorMessage.add("Hardware Token U2F is Not valid. Please enter valid Hardware Token.");
                }
            }else{

                // No registration flag was sent, which is also audited as a failure, with a
                // different message.
                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings),
                        "2FA Configuration Failed", "Yubikey Hardware Token");
                LOGGER.debug("Hardware Token is Not valid");
                errorMessage.add("Hardware Token is Not valid. Please enter valid Hardware Token.");
            }

            // Rebuilds the doGet context, with the one collected error in place of an empty list.
            UserProfile userProfile = pluginConfiguration.getCrowdUser(username);

            String displayName = userProfile.getFullName();
            if (StringUtils.isBlank(displayName)) {
            	displayName = username;
            }
            Map<String, Object> context = new HashMap<String, Object>();
            context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());
            context.put("username", displayName);
            context.put("errorMessage", errorMessage);
            context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/console/logoff.action"));
            context.put("contextPath", pluginConfiguration.getBaseUrl());

            String template = pluginSettings.getConfigureU2FHardwareTokenTemplate();
            if(StringUtils.isNotBlank(template)){
                String result = renderer.renderFragment(template,context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
                return;
            }

            response.setContentType("text/html;charset=utf-8");
            renderer.render(REGISTRATION_VM_PATH, context, response.getWriter());

        } else {
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    public TemplateRenderer getRenderer() { return renderer; }

    public MoTwoFactorCommonPluginSettings getSettings() { return settings; }

    public void setSettings(MoTwoFactorCommonPluginSettings settings) { this.settings = settings; }

    public MoTwoFactorPluginConfiguration getPluginConfiguration() { return pluginConfiguration; }

    public void setPluginConfiguration(MoTwoFactorPluginConfiguration pluginConfiguration) {
        this.pluginConfiguration = pluginConfiguration;
    }

    public MoTwoFactorPluginHandler getPluginHandler() { return pluginHandler; }

    public void setPluginHandler(MoTwoFactorPluginHandler pluginHandler) { this.pluginHandler = pluginHandler; }
}
