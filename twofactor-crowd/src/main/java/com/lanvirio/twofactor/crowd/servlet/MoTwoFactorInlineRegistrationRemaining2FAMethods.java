/*
 * Serves the inline-registration page that lists the second-factor and backup methods a signed-in
 * user can still set up. doGet resolves the current user and builds a template context with the
 * display name and the skip and continue URLs. It then filters the configured method lists against
 * the user's already-configured methods and a per-user page check, mapping each survivor to a
 * display label. If nothing remains it hands off to the plugin handler's redirect; otherwise it
 * renders either a template string from the Crowd plugin settings or the bundled template file.
 * Requests with no logged-in user are redirected to the console action URL.
 */
package com.lanvirio.twofactor.crowd.servlet;

import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.crowd.MoTwoFactorCrowdPluginSettings;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorInlineRegistrationRemaining2FAMethods extends HttpServlet {

    private static final Log LOGGER = LogFactory.getLog(MoTwoFactorInlineRegistrationRemaining2FAMethods.class);
    /**
     * Classpath template used only when the Crowd plugin settings hold no non-blank custom
     * template.
     */
    private static final String REMAINING_METHOD_LIST_VM_PATH = "/templates/com/lanvirio/twofactor/crowd/inlineregistration_remaining2famethods.vm";

    private final TemplateRenderer renderer;
    /**
     * These are non-final so the setters below can swap collaborators after construction; doGet
     * always reads whichever instance is current at request time.
     */
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorCrowdPluginSettings pluginSettings;

    public MoTwoFactorInlineRegistrationRemaining2FAMethods(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorPluginHandler pluginHandler, MoTwoFactorCrowdPluginSettings pluginSettings) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
        this.pluginSettings=pluginSettings;
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorInlineRegistrationRemaining2FAMethods doGet called");

        String username = pluginConfiguration.getCurrentLoggedInUser();
        if (StringUtils.isNotBlank(username)) {
            UserProfile userProfile = pluginConfiguration.getCrowdUser(username);
            // A blank full name falls back to the login name, e.g. full name "" with username
            // "user1" shows "user1".
            String displayName = userProfile.getFullName();
            if (StringUtils.isBlank(displayName)) {
                displayName = username;
            }

            Map<String, Object> context = new HashMap<>();
            context.put("username", displayName);
            // Set to an empty string so the template always finds the key on this page.
            context.put("errorMessage", "");

            HttpSession session = request.getSession();
            String referer = (String) session.getAttribute("Referer");

            // Skip returns to the URL stored under the session's "Referer" attribute; when that
            // attribute is absent it goes to the dashboard instead.
            context.put("skipConfigurationUrl", (referer != null) ? referer : pluginConfiguration.getDashboardUrl());
            context.put("continueConfigurationUrl", pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/configure2fabyuser");

            context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());

            MoTwoFactorCommonUserSettings userSettings = settings.getUserSettings(username);
            // Membership here uses List.contains, which is exact and case-sensitive, while
            // getMethodName matches case-insensitively. A stored "otpoversms" would therefore not
            // hide "OtpOverSms" yet still be labelled "OTP Over SMS".
            List<String> methodsConfiguredByUser = userSettings.getConfigured2FAMethodsByUser();

            // A LinkedList keeps insertion order, so the page lists primary methods in settings
            // order followed by backup methods. A key present in both source lists is added twice.
            List<String> remainingMethods = new LinkedList<>();

            List<String> methodListForUser = settings.get2FAMethodForUserList();
            for (String method : methodListForUser) {
                if (!methodsConfiguredByUser.contains(method) && pluginHandler.isPageAllowed(method, username)) {
                    remainingMethods.add(getMethodName(method));
                }
            }

            methodListForUser = settings.getBackupMethodForUserList();
            for (String method : methodListForUser) {
                if (!methodsConfiguredByUser.contains(method) && pluginHandler.isPageAllowed(method, username)) {
                    remainingMethods.add(getMethodName(method));
                }
            }

            // With nothing left to configure, the handler's redirect replaces the page entirely,
            // and the return ensures nothing is written after it.
            if(remainingMethods.size() == 0) {
                pluginHandler.redirectToValidUrl(request, response);
                return;
            }

            context.put("remainingMethods", remainingMethods);

            // A non-blank custom template takes precedence and is rendered as a fragment string,
            // then written in one call.
            String template = pluginSettings.getInlineRegistration_remaining2faMethodsListTemplate();
            if (StringUtils.isNotBlank(template)) {
                String result = renderer.renderFragment(template, context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
                return;
            }

            // The content type is set before getWriter is obtained, because a charset set after
            // the writer exists is ignored by the servlet API.
            response.setContentType("text/html;charset=utf-8");
            renderer.render(REMAINING_METHOD_LIST_VM_PATH, context, response.getWriter());
        }

        else {
            LOGGER.debug("user is not logged in ");
            response.sendRedirect(pluginConfiguration.getBaseUrl().concat("/console/secure/console.action"));
        }
    }

    /**
     * Maps a stored method key to its display label by case-insensitive comparison. Any
     * unrecognised key, including null, falls through to "Backup Code". For example,
     * "googleauthenticator" gives "Mobile Authenticator" and "BackupCodes" gives "Backup Code".
     */
    private String getMethodName(String method) {
        if (StringUtils.equalsIgnoreCase("SecurityQuestion", method))
            return "Security Questions";
        else if (StringUtils.equalsIgnoreCase("GoogleAuthenticator", method))
            return "Mobile Authenticator";
        else if (StringUtils.equalsIgnoreCase("OtpOverEmail", method))
            return "OTP Over Email";
        else if (StringUtils.equalsIgnoreCase("YubikeyHardwareTokenAsU2F", method))
            return "Yubikey Hardware Token";
        else if (StringUtils.equalsIgnoreCase("DuoPushNotification", method))
            return "DUO Push Notification";
        else if (StringUtils.equalsIgnoreCase("WebAuthn", method))
            return "Web Authentication as 2FA method";
        else if (StringUtils.equalsIgnoreCase("OtpOverSms", method))
            return "OTP Over SMS";
        else
            return "Backup Code";
    }

    /**
     * The renderer is exposed read-only because it is final; the other collaborators have both
     * getters and setters.
     */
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

    public MoTwoFactorCrowdPluginSettings getPluginSettings() {
        return pluginSettings;
    }

    public void setPluginSettings(MoTwoFactorCrowdPluginSettings pluginSettings) {
        this.pluginSettings = pluginSettings;
    }
}
