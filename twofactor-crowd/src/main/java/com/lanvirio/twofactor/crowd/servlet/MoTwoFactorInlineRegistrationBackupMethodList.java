/*
 * Serves the inline-registration page where a logged-in user picks one more 2FA method to set up.
 * Both handlers get the current user from pluginConfiguration and build the same template context
 * in initializeContext. The page is rendered from an admin-supplied template in settings when one
 * exists, and from the bundled Velocity file otherwise. GET shows the list only to users not yet
 * in the 2FA-configured users list. POST reads the configureTwoFactor parameter and redirects to
 * that method's own inline-registration servlet, or re-renders the list with an error when the
 * value matches no method.
 */
package com.lanvirio.twofactor.crowd.servlet;

import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorInlineRegistrationBackupMethodList extends HttpServlet {

    private static final Log LOGGER = LogFactory.getLog(MoTwoFactorInlineRegistrationBackupMethodList.class);
    /**
     * Bundled template, used whenever settings returns a blank custom backup-method-list template.
     */
    private final static String METHODLIST_VM_PATH = "/templates/com/lanvirio/twofactor/crowd/inlineregistration_backupmethodlist.vm";
    /**
     * Only the renderer is final; the other three collaborators can be replaced through their
     * setters after construction.
     */
    private final TemplateRenderer renderer;
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;

    /**
     * Stores the injected collaborators as given. The handlers call them without null checks, so
     * each must be non-null before the first request arrives.
     */
    public MoTwoFactorInlineRegistrationBackupMethodList(TemplateRenderer renderer,
                                                         MoTwoFactorCommonPluginSettings settings,
                                                         MoTwoFactorPluginConfiguration pluginConfiguration,
                                                         MoTwoFactorPluginHandler pluginHandler) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        LOGGER.debug("MoTwoFactorInlineRegistrationBackupMethodList doGet called");

        // A blank name means there is no authenticated user, and it selects the redirect branch
        // below.
        String username = pluginConfiguration.getCurrentLoggedInUser();

        // The list is shown only when there is a user and that user is not in the 2FA-configured
        // users list. Any other case, including an already configured user, takes the console
        // redirect in the else branch.
        if (StringUtils.isNotBlank(username) && !settings.getListOf2FAConfiguredUsers().contains(username)) {
            Map<String,Object> context = initializeContext(username, request);
            // A non-blank custom template wins over the bundled file. It is rendered to a string,
            // written with a UTF-8 HTML content type, and the return skips the bundled render.
            String template = settings.getInlineRegistration_backupMethodListTemplate();
            if (StringUtils.isNotBlank(template)) {
                String result = renderer.renderFragment(template, context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
                return;
            }
            response.setContentType("text/html;charset=utf-8");
            // Fallback: the bundled template streams straight into the response writer using the
            // same context.
            renderer.render(METHODLIST_VM_PATH, context, response.getWriter());
        } else {
            LOGGER.debug("user is not logged in ");
            // Both the blank-user case and the already-configured case end on the console page
            // under the base URL.
            response.sendRedirect(pluginConfiguration.getBaseUrl().concat("/console/secure/console.action"));
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        LOGGER.debug("MoTwoFactorInlineRegistrationBackupMethodList doPost called");
        // Unlike doGet, POST does not consult the 2FA-configured users list; a non-blank user is
        // enough.
        String username = pluginConfiguration.getCurrentLoggedInUser();

        if (StringUtils.isNotBlank(username)) {
            // A missing parameter gives null, which StringUtils.equalsIgnoreCase treats as unequal
            // to every literal below, so it ends in the error rendering.
            String configureTwoFactor = request.getParameter("configureTwoFactor");
            if (StringUtils.isNotBlank("configureTwoFactor")) {
                // Each branch compares case-insensitively, so "otpoveremail" also matches. A match
                // redirects to that method's servlet under /plugins/servlet/twofactor/, and the
                // return stops before the error rendering.
                if (StringUtils.equalsIgnoreCase(configureTwoFactor, "OtpOverEmail")) {
                    LOGGER.debug("Redirecting to OTP Over EMail for inline registration as a backup method");
                    response.sendRedirect(pluginConfiguration.getBaseUrl().concat(
                            "/plugins/servlet/twofactor/inlineregistration_otpoveremail"));
                    return;
                } else if (StringUtils.equalsIgnoreCase(configureTwoFactor, "OtpOverSms")) {
                    LOGGER.debug("Redirecting to OTP Over SMS for inline registration as a backup method");
                    response.sendRedirect(pluginConfiguration.getBaseUrl().concat(
                            "/plugins/servlet/twofactor/inlineregistration_otpoversms"));
                    return;
                } else if (StringUtils.equalsIgnoreCase(configureTwoFactor, "SecurityQuestion")) {
                    LOGGER.debug("Redirecting to Security Question for inline registration as a backup method");
                    response.sendRedirect(pluginConfiguration.getBaseUrl().concat(
                            "/plugins/servlet/twofactor/inlineregistration_securityquestion"));
                    return;
                } else if (StringUtils.equalsIgnoreCase(configureTwoFactor, "BackupCode")) {
                    LOGGER.debug("Redirecting to Backup Code for inline registration as a backup method");
                    response.sendRedirect(pluginConfiguration.getBaseUrl().concat(
                            "/plugins/servlet/twofactor/inlineregistration_backupcode"));
                    return;
                } else if (StringUtils.equalsIgnoreCase(configureTwoFactor, "GoogleAuthenticator")) {
                    LOGGER.debug("Redirecting to Mobile Authenticator for inline registration as a backup method ");
                    response.sendRedirect(pluginConfiguration.getBaseUrl().concat(
                            "/plugins/servlet/twofactor/inlineregistration_googleauthenticator"));
                    return;
                } else if (StringUtils.equalsIgnoreCase(configureTwoFactor, "YubikeyHardwareTokenAsU2F")) {
                    LOGGER.debug("Redirecting to Yubikey Hardware token for inline registration as a backup method ");
                    response.sendRedirect(pluginConfiguration.getBaseUrl().concat(
                            "/plugins/servlet/twofactor/inlineregistration_webauthnhardwaretoken"));
                    return;
                } else if (StringUtils.equalsIgnoreCase(configureTwoFactor, "WebAuthn")) {
                    LOGGER.debug("Redirecting to Web Authn for inline registration as a backup method ");
                    response.sendRedirect(pluginConfiguration.getBaseUrl().concat(
                            "/plugins/servlet/twofactor/inlineregistration_webauthnas2famethod"));
                    return;
                } else if (StringUtils.equalsIgnoreCase(configureTwoFactor, "DuoPushNotification")) {
                    LOGGER.debug("Redirecting to Duo Push Notification for inline registration as a backup method ");
                    response.sendRedirect(pluginConfiguration.getBaseUrl().concat(
                            "/plugins/servlet/twofactor/inlineregistration_duopushnotification"));
                    return;
                }
            }

            // Reached only when no branch above matched. The context is rebuilt so the flags
            // reflect current settings, and the empty errorMessage default from initializeContext
            // is overwritten.
            String errorMessage = "Please select valid method.";
            Map<String,Object> context = initializeContext(username, request);
            context.put("errorMessage", errorMessage);
            String template = settings.getInlineRegistration_backupMethodListTemplate();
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
            response.sendRedirect(pluginConfiguration.getBaseUrl().concat("/console/secure/console.action"));
        }
    }


    /**
     * Builds the shared context for both handlers: the display name, an empty errorMessage
     * default, the logout URL, the multilingual toggle, and one boolean flag per method that the
     * template uses to decide which choices to offer.
     */
    private Map<String,Object> initializeContext(String username, HttpServletRequest request) {
        UserProfile userProfile = pluginConfiguration.getCrowdUser(username);
        String displayName = userProfile.getFullName();
        // The display name falls back to the raw username when the profile's full name is blank.
        if (StringUtils.isBlank(displayName))
            displayName = username;

        Map<String,Object> context = new HashMap<>();
        context.put("username", displayName);
        context.put("errorMessage", "");
        // These are the backup methods the admin allows and the methods this user has already
        // configured. Both are read again on every request.
        List<String> backupMethodList = settings.getBackupMethodForUserList();
        MoTwoFactorCommonUserSettings twoFactorCommonUserSettings = settings.getUserSettings(username);
        List<String> configuredMethods = twoFactorCommonUserSettings.getConfigured2FAMethodsByUser();

        // Each flag needs three things: the page is allowed for the user, the method is in the
        // admin backup list, and the user has not configured it yet. Example: with backup list
        // [SecurityQuestion, BackupCode] and configured [BackupCode], securityQuestionEnabled is
        // true if its page is allowed and backupCodeEnabled is false. Because && short-circuits,
        // the list checks run only when the page is allowed.
        context.put("securityQuestionEnabled", pluginHandler.isPageAllowed("SecurityQuestion", username) && BooleanUtils.toBoolean(backupMethodList.contains("SecurityQuestion") && !configuredMethods.contains("SecurityQuestion")));
        context.put("googleAuthenticatorEnabled", pluginHandler.isPageAllowed("GoogleAuthenticator", username) && BooleanUtils.toBoolean(backupMethodList.contains("GoogleAuthenticator") && !configuredMethods.contains("GoogleAuthenticator")));
        // Logs only the list-based half of the authenticator flag, without isPageAllowed, so the
        // logged value can be true while the context flag is false.
        LOGGER.debug("\n googleAuthenticatorEnabled :" + BooleanUtils.toBoolean(backupMethodList.contains("GoogleAuthenticator") && !configuredMethods.contains("GoogleAuthenticator")));
        context.put("u2fHardwareTokenEnabled", pluginHandler.isPageAllowed("YubikeyHardwareTokenAsU2F", username) && BooleanUtils.toBoolean(backupMethodList.contains("YubikeyHardwareTokenAsU2F") && !configuredMethods.contains("YubikeyHardwareTokenAsU2F")));
        context.put("webAuthnAs2faEnabled", pluginHandler.isPageAllowed("WebAuthn", username) && BooleanUtils.toBoolean(backupMethodList.contains("WebAuthn") && !configuredMethods.contains("WebAuthn")));
        context.put("pushNotificationEnabled", pluginHandler.isPageAllowed("DuoPushNotification", username) && BooleanUtils.toBoolean(backupMethodList.contains("DuoPushNotification") && !configuredMethods.contains("DuoPushNotification")));
        context.put("otpOverEmailEnabled", pluginHandler.isPageAllowed("OtpOverEmail", username) && BooleanUtils.toBoolean(backupMethodList.contains("OtpOverEmail") && !configuredMethods.contains("OtpOverEmail")));
        context.put("otpOverSmsEnabled", pluginHandler.isPageAllowed("OtpOverSms", username) && BooleanUtils.toBoolean(backupMethodList.contains("OtpOverSms") && !configuredMethods.contains("OtpOverSms")));
        context.put("backupCodeEnabled", pluginHandler.isPageAllowed("BackupCode", username) && BooleanUtils.toBoolean(backupMethodList.contains("BackupCode") && !configuredMethods.contains("BackupCode")));

        context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/console/logoff.action"));
        context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());

        return context;
    }
    

    /**
     * @return TemplateRenderer
     */
    public TemplateRenderer getRenderer() {
        return renderer;
    }

    /**
     * @return MoTwoFactorCommonPluginSettings
     */
    public MoTwoFactorCommonPluginSettings getSettings() {
        return settings;
    }

    /**
     * @param settings
     */
    public void setSettings(MoTwoFactorCommonPluginSettings settings) {
        // Setters replace the collaborator read by every later doGet and doPost call. The renderer
        // has no setter because it is final.
        this.settings = settings;
    }

    /**
     * @return MoTwoFactorPluginConfiguration
     */
    public MoTwoFactorPluginConfiguration getPluginConfiguration() {
        return pluginConfiguration;
    }

    /**
     * @param pluginConfiguration
     */
    public void setPluginConfiguration(MoTwoFactorPluginConfiguration pluginConfiguration) {
        this.pluginConfiguration = pluginConfiguration;
    }

    /**
     * @return MoTwoFactorPluginHandler
     */
    public MoTwoFactorPluginHandler getPluginHandler() {
        return pluginHandler;
    }

    /**
     * @param pluginHandler
     */
    public void setPluginHandler(MoTwoFactorPluginHandler pluginHandler) {
        this.pluginHandler = pluginHandler;
    }
}
