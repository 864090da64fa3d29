/*
 * Serves the inline-registration page for enrolling a hardware security key through WebAuthn, and
 * records the key once enrollment succeeds. Unlike the general WebAuthn page, the ceremony options
 * are fixed in code and the logout URL is built from the base URL. doPost decides only from the
 * session attribute "validate_WebAuthn_successfully", which must already read "TRUE". In that case
 * the key is saved as a hardware-token method, WebAuthn is marked as configured, and the user is
 * redirected to a backup-method page or a valid URL. Without the flag, a failure is audited and
 * the page is rendered again with an error message.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.bamboo.MoTwoFactorBambooPluginSettings;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorInlineRegistrationWebAuthnHardwareToken extends HttpServlet {
    private static Log LOGGER = LogFactory.getLog(MoTwoFactorInlineRegistrationWebAuthnHardwareToken.class);
    /**
     * Bundled Velocity template, rendered whenever no non-blank custom hardware-token template is
     * configured.
     */
    private static final String VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/inlineregistration_webauthnhardwaretoken.vm";

    private final TemplateRenderer renderer;
    /**
     * Collaborators are injected by the constructor; every one except the renderer can be replaced
     * through a setter afterwards.
     */
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorBambooPluginSettings pluginSettings;

    public MoTwoFactorInlineRegistrationWebAuthnHardwareToken(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorPluginHandler pluginHandler, MoTwoFactorBambooPluginSettings pluginSettings) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
        this.pluginSettings = pluginSettings;
    }

    /**
     * Renders the enrollment page. Access is checked against the
     * "InlineRegistration_U2FHardwareToken" step name; a blank user or a failed check goes to the
     * plugin handler's redirect.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorInlineRegistrationWebAuthnHardwareToken doGet called");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        if (StringUtils.isNotBlank(username) && MoTwoFactorUtility.isValidUrlForUser(username, settings, "InlineRegistration_U2FHardwareToken")) {
            UserProfile userProfile = pluginConfiguration.getBambooUser(username);
            // The full name is displayed when present; a blank one falls back to the login name.
            String displayName = userProfile.getFullName();
            if (StringUtils.isBlank(displayName)) {
                displayName = username;
            }
            Map<String, Object> context = new HashMap<>();
            context.put("username", displayName);
            context.put("errorMessage", new ArrayList<>());
            // The logout link is formed by appending "/userLogout.action" to the base URL rather
            // than read from the configuration.
            context.put("logoutUrl", this.pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
            // These options are fixed: no attestation, a cross-platform (roaming) authenticator,
            // user verification discouraged and no resident key. The admin WebAuthn settings used
            // by the general WebAuthn page are not consulted.
            context.put("attestationType", "none");
            context.put("authenticatorType", "cross-platform");
            context.put("userVerification", "discouraged");
            context.put("residentKey", false);
            context.put("multiLingualSupportToggle", this.settings.getMultiLingualSupportToggle());
            // A non-blank custom template is rendered to a string as a fragment; otherwise the
            // bundled file is streamed to the writer. The content type is set first in both cases.
            String template = this.pluginSettings.getConfigureWebAuthnHardwareTokenTemplate();
            if (StringUtils.isNotBlank(template)) {
                String result = this.renderer.renderFragment(template, context);

                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
            } else {
                response.setContentType("text/html;charset=utf-8");
                this.renderer.render(VM_PATH, context, response.getWriter());
            }
        } else {
            this.pluginHandler.redirectToValidUrl(request, response);
        }

    }

    /**
     * Completes enrollment. Success is decided only by the session flag, which this class never
     * sets.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorInlineRegistrationWebAuthnHardwareToken doPost called");

        String username = this.pluginConfiguration.getCurrentLoggedInUser();
        ArrayList<String> errorMessage = new ArrayList<>();
        HttpSession httpSession = request.getSession();
        if (StringUtils.isNotBlank(username)) {
            String isDeviceRegistered = request.getParameter("deviceRegistered");
            // equalsIgnoreCase treats a missing attribute as failure and accepts "TRUE" in any
            // letter case.
            if (StringUtils.equalsIgnoreCase((String) httpSession.getAttribute("validate_WebAuthn_successfully"), "TRUE")) {
                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                pluginHandler.storeAuditLogs(
                        username,
                        MoTwoFactorUtility.getCurrentIpAddress(request, this.settings),
                        "2FA Configuration Successful",
                        "Yubikey Hardware Token"
                );
                LOGGER.debug("Yubikey is configured as U2F Successfully");
                // The configured-method list gains the hardware-token entry. WebAuthn-configured
                // is then recorded twice: on the user object, which is saved later, and directly
                // through the common settings by username.
                twoFactorUserClass.setConfigured2FAMethodsByUser("YubikeyHardwareTokenAsU2F");
                twoFactorUserClass.setIsWebAuthnConfigured(Boolean.TRUE);
                settings.setIsWebAuthnConfigured(username, true);
                List<String> enabledBackupMethodList = settings.getBackupMethodForUserList();
                HttpSession session = request.getSession();
                // The primary path is taken only when no backup-method marker is in the session
                // and the user has no current 2FA method. Otherwise the key was enrolled as a
                // backup or additional method, and the marker is removed.
                if (session.getAttribute("considering_backup_method") == null && !StringUtils.isNotBlank(twoFactorUserClass.getCurrent2FAMethod())) {
                    // When backup methods are enabled, the user settings are saved before the
                    // redirect so the early return keeps them. A blank URL from the handler skips
                    // the redirect and falls through to the completion steps below.
                    if (enabledBackupMethodList.size() != 0) {
                        LOGGER.debug("Backup Method is enabled. Redirecting to Backup Method.");
                        twoFactorUserClass.setCurrent2FAMethod("YubikeyHardwareTokenAsU2F");
                        settings.setUserSettings(username, twoFactorUserClass);
                        String url = pluginHandler.getInlineRegistrationBackupMethodUrl(request, twoFactorUserClass.getConfigured2FAMethodsByUser());
                        if (StringUtils.isNotBlank(url)) {
                            // Clearing the flag first means a repeated POST in this session takes
                            // the failure branch.
                            session.removeAttribute("validate_WebAuthn_successfully");
                            response.sendRedirect(url);
                            return;
                        }
                    } else {
                        LOGGER.debug("Setting up primary method");
                        // With no backup methods enabled, the hardware token becomes the current
                        // method and is saved with the other changes below.
                        twoFactorUserClass.setCurrent2FAMethod("YubikeyHardwareTokenAsU2F");
                    }

                } else {
                    LOGGER.debug("Configured as a Backup Method");
                    session.removeAttribute("considering_backup_method");
                }
                LOGGER.debug("2FA is Configured successfully");
                // Standard getSession returns the existing session here, so this is the same
                // session object used above.
                session = request.getSession();
                // Flags the session as 2FA-verified and drops the in-progress flow marker ahead of
                // the final redirect.
                session.setAttribute("2fa_verification", true);
                session.removeAttribute("executing_2fa_flow");

                // Applies only when the admin option is on. Example: 2 enabled 2FA methods + 1
                // backup method − 1 configured = 2 > 0, so remaining methods are offered; 1 + 0 −
                // 1 = 0 offers none.
                if(settings.getShowRemaining2FAMethodsAfterInlineRegistration() && (settings.get2FAMethodForUserList().size() + settings.getBackupMethodForUserList().size() - twoFactorUserClass.getConfigured2FAMethodsByUser().size() > 0)){
                    session.setAttribute("2fa_show_remaining_methods",true);
                }
                session.removeAttribute("validate_WebAuthn_successfully");
                // Recording the user as configured and saving the settings happen before the
                // redirect, so the next request sees them.
                settings.addTo2FAConfiguredUsersList(username);
                settings.setUserSettings(username, twoFactorUserClass);
                this.pluginHandler.redirectToValidUrl(request, response);

            } else {
                // The failure branch audits the attempt, then re-renders the page with the same
                // fixed options as doGet plus one error message.
                this.pluginHandler.storeAuditLogs(
                        username,
                        MoTwoFactorUtility.getCurrentIpAddress(request, this.settings),
                        "2FA Configuration Failed",
                        "Yubikey Hardware Token"
                );
                LOGGER.debug("Hardware Token is Not valid");
                errorMessage.add("Hardware Token is Not valid. Please enter valid Hardware Token.");
                UserProfile userProfile = pluginConfiguration.getBambooUser(username);
                String displayName = userProfile.getFullName();
                if (StringUtils.isBlank(displayName)) {
                    displayName = username;
                }
                Map<String, Object> context = new HashMap<>();
                context.put("username", displayName);
                context.put("errorMessage", errorMessage);
                context.put("logoutUrl", this.pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
                context.put("attestationType", "none");
                context.put("authenticatorType", "cross-platform");
                context.put("userVerification", "discouraged");
                context.put("residentKey", false);
                context.put("multiLingualSupportToggle", this.settings.getMultiLingualSupportToggle());
                String template = this.pluginSettings.getConfigureWebAuthnHardwareTokenTemplate();
                if (StringUtils.isNotBlank(template)) {
                    String result = this.renderer.renderFragment(template, context);

                    response.setContentType("text/html;charset=utf-8");
                    response.getWriter().write(result);
                } else {
                    response.setContentType("text/html;charset=utf-8");
                    this.renderer.render(VM_PATH, context, response.getWriter());
                }
            }
        } else {
            // With no logged-in user, the request is redirected without any audit entry.
            this.pluginHandler.redirectToValidUrl(request, response);
        }
    }

    /**
     * Plain accessors for the injected collaborators; the final renderer field has no setter.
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
