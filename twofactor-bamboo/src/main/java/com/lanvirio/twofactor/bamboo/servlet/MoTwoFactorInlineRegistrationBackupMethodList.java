/*
 * Shows a logged-in user the backup two-factor methods they can still set up during inline
 * registration, and sends their choice to that method's registration page. doGet and doPost both
 * look up the current user through pluginConfiguration. Both send a request with no user to the
 * base URL, and both use initializeContext to build the template model. Rendering prefers a custom
 * template fragment from pluginSettings when it is non-blank, otherwise the bundled Velocity file.
 * On GET, a user already in the 2FA-configured list is redirected to the base URL instead of
 * seeing the list.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.bamboo.security.xsrf.XsrfTokenUtils;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.bamboo.MoTwoFactorBambooPluginSettings;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorInlineRegistrationBackupMethodList extends HttpServlet {
    private static Log LOGGER = LogFactory.getLog(MoTwoFactorInlineRegistrationBackupMethodList.class);
    private final TemplateRenderer renderer;
    /**
     * Bundled template, rendered only when pluginSettings returns a blank custom template.
     */
    private static final String METHODLIST_VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/inlineregistration_backupmethodlist.vm";

    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorBambooPluginSettings pluginSettings;


    public MoTwoFactorInlineRegistrationBackupMethodList(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorPluginHandler pluginHandler, MoTwoFactorBambooPluginSettings pluginSettings) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
        this.pluginSettings=pluginSettings;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorInlineRegistration2FAMethodList doGet called");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        if (StringUtils.isNotBlank(username)) {
            // Membership in the configured-users list means registration is already finished, so
            // the list page is not shown again.
            if (settings.getListOf2FAConfiguredUsers().contains(username)) {
                LOGGER.debug("user is not logged in ");
                response.sendRedirect(pluginConfiguration.getBaseUrl());
                return;
            }

            Map<String, Object> context = initializeContext(username, request);
            String template = pluginSettings.getInlineRegistration_backupMethodListTemplate();
            // The custom template is rendered to a string and written out. The return keeps the
            // bundled template from also being written to the same response.
            if (StringUtils.isNotBlank(template)) {

                String result = renderer.renderFragment(template, context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
                return;
            }

            // The content type is set before the bundled template writes to the response writer.
            response.setContentType("text/html;charset=utf-8");
            renderer.render(METHODLIST_VM_PATH, context, response.getWriter());
        } else {
            LOGGER.debug("user is not logged in ");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }


    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        LOGGER.debug("MoValidateOtpAction doPost called");

        String username = pluginConfiguration.getCurrentLoggedInUser();
        if (StringUtils.isNotBlank(username)) {
            String configureTwoFactor = request.getParameter("configureTwoFactor");
            if (StringUtils.isNotBlank("configureTwoFactor")) {
                // Keys are method names and values are paths appended to the base URL. The match
                // is case-insensitive, so a parameter of otpoversms would select a key OtpOverSms
                // and redirect to the base URL plus that key's path.
                Map<String, String> inlineRegistrationUrls = settings.getInlineRegistrationUrls();
                for (String methodName : inlineRegistrationUrls.keySet()) {
                    if (StringUtils.equalsIgnoreCase(configureTwoFactor, methodName)) {
                        LOGGER.debug("Redirecting to " + methodName + " for inline registration as a backup method ");
                        response.sendRedirect(pluginConfiguration.getBaseUrl().concat(inlineRegistrationUrls.get(methodName)));
                        return;
                    }
                }
            }

            // Reached when no key matches. This includes a missing parameter, since
            // equalsIgnoreCase returns false for a null value against a non-null key.
            String errorMessage = "Please select valid method.";
            Map<String, Object> context = initializeContext(username, request);
            // Replaces the empty errorMessage that initializeContext puts in, so the list is
            // re-rendered with the error.
            context.put("errorMessage", errorMessage);
            String template = pluginSettings.getInlineRegistration_backupMethodListTemplate();
            if (StringUtils.isNotBlank(template)) {

                String result = renderer.renderFragment(template, context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
                return;
            }

            response.setContentType("text/html;charset=utf-8");
            renderer.render(METHODLIST_VM_PATH, context, response.getWriter());
        } else {
            LOGGER.debug("user is not logged in ");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }


    /**
     * Builds the model used by both handlers. The display name falls back to the login name when
     * the full name is blank, the XSRF token is taken from the request for the form, and one
     * boolean flag is set per backup method.
     */
    private Map<String, Object> initializeContext(String username, HttpServletRequest request) {
        UserProfile userProfile = pluginConfiguration.getBambooUser(username);
        String displayName = userProfile.getFullName();
        if (StringUtils.isBlank(displayName)) {
            displayName = username;
        }
        Map<String, Object> context = new HashMap<>();
        context.put("username", displayName);
        context.put("errorMessage", "");
        context.put("xsrfToken", XsrfTokenUtils.getXsrfToken(request));
        context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());

        // Admin-enabled backup methods are compared against the methods this user has already
        // configured.
        List<String> backupMethodList = settings.getBackupMethodForUserList();
        MoTwoFactorCommonUserSettings twoFactorCommonUserSettings = settings.getUserSettings(username);
        List<String> configuredMethods = twoFactorCommonUserSettings.getConfigured2FAMethodsByUser();

        // Each flag is true only when the method is an enabled backup and the user has not
        // configured it yet. For example, a backup list of OtpOverEmail and BackupCode with
        // OtpOverEmail configured gives otpOverEmailEnabled false, backupCodeEnabled true and
        // every other flag false.
        context.put("securityQuestionEnabled", BooleanUtils.toBoolean(backupMethodList.contains("SecurityQuestion") && !configuredMethods.contains("SecurityQuestion")));
        context.put("googleAuthenticatorEnabled", BooleanUtils.toBoolean(backupMethodList.contains("GoogleAuthenticator") && !configuredMethods.contains("GoogleAuthenticator")));
        LOGGER.debug("\n googleAuthenticatorEnabled :"+BooleanUtils.toBoolean(backupMethodList.contains("GoogleAuthenticator") && !configuredMethods.contains("GoogleAuthenticator")));
        context.put("u2fHardwareTokenEnabled", BooleanUtils.toBoolean(backupMethodList.contains("YubikeyHardwareTokenAsU2F") && !configuredMethods.contains("YubikeyHardwareTokenAsU2F")));
        context.put("webAuthnAs2faEnabled", BooleanUtils.toBoolean(backupMethodList.contains("WebAuthn") && !configuredMethods.contains("WebAuthn")));
        context.put("pushNotificationEnabled", BooleanUtils.toBoolean(backupMethodList.contains("DuoPushNotification") && !configuredMethods.contains("DuoPushNotification")));
        context.put("otpOverEmailEnabled", BooleanUtils.toBoolean(backupMethodList.contains("OtpOverEmail") && !configuredMethods.contains("OtpOverEmail")));
        context.put("otpOverSmsEnabled", BooleanUtils.toBoolean(backupMethodList.contains("OtpOverSms") && !configuredMethods.contains("OtpOverSms")));
        context.put("backupCodeEnabled", BooleanUtils.toBoolean(backupMethodList.contains("BackupCode") && !configuredMethods.contains("BackupCode")));
        // Logout link built from the base URL plus the Bamboo logout action.
        context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/userLogout.action"));

        return context;
    }

    /**
     * Accessors; the setters replace the collaborators that later requests use.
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

    public MoTwoFactorBambooPluginSettings getPluginSettings() {
        return pluginSettings;
    }

    public void setPluginSettings(MoTwoFactorBambooPluginSettings pluginSettings) {
        this.pluginSettings = pluginSettings;
    }
}
