/*
 * Serves the inline-registration page where a signed-in user enrolls WebAuthn as a 2FA method, and
 * records the result once enrollment succeeds. doGet checks that the user may reach this step. It
 * then renders either a custom template or the bundled Velocity file, using WebAuthn options read
 * from the common settings. doPost depends on the session attribute
 * "validate_WebAuthn_successfully" being "TRUE" before the form is posted, because this class
 * never sets it. With the flag, WebAuthn is stored in the user's settings and the user is
 * redirected onward; without it, a failure is audited and the page is shown again with an error.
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

public class MoTwoFactorInlineRegistrationWebAuthnAs2faMethod extends HttpServlet {

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorInlineRegistrationWebAuthnAs2faMethod.class);
    /**
     * Classpath location of the bundled Velocity template, used whenever the Bamboo plugin
     * settings hold no non-blank custom template.
     */
    private static final String VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/inlineregistration_webauthnas2famethod.vm";

    private final TemplateRenderer renderer;
    /**
     * Collaborators arrive through the constructor, but every one except the renderer can be
     * swapped later through a setter, so each request uses whichever instance is current.
     */
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorBambooPluginSettings pluginSettings;

    public MoTwoFactorInlineRegistrationWebAuthnAs2faMethod(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorPluginHandler pluginHandler, MoTwoFactorBambooPluginSettings pluginSettings) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
        this.pluginSettings = pluginSettings;
    }

    /**
     * Renders the enrollment page. A blank current user, or a user for whom the
     * "InlineRegistration_WebAuthnAs2faMethod" step is not a valid URL, is sent to the plugin
     * handler's redirect instead.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        LOGGER.debug("MoTwoFactorInlineRegistrationWebAuthnAs2faMethod doGet called");

        String username = this.pluginConfiguration.getCurrentLoggedInUser();
        if (StringUtils.isNotBlank(username) && MoTwoFactorUtility.isValidUrlForUser(username, settings, "InlineRegistration_WebAuthnAs2faMethod")) {
            UserProfile userProfile = pluginConfiguration.getBambooUser(username);
            // The full name is shown when present; a blank full name falls back to the login name.
            String displayName = userProfile.getFullName();
            if (StringUtils.isBlank(displayName)) {
                displayName = username;
            }

            Map<String, Object> context = new HashMap<>();
            context.put("username", displayName);
            // An empty error list is supplied on a fresh GET, so the template always receives a
            // list under this key.
            context.put("errorMessage", new ArrayList<>());
            context.put("logoutUrl", this.pluginConfiguration.getLogoutActionUrl());
            // These four ceremony options come from the admin-configured common settings, so the
            // browser-side registration follows the global WebAuthn configuration.
            context.put("attestationType", settings.getAttestationType());
            context.put("authenticatorType", settings.getAuthenticatorType());
            context.put("userVerification", settings.getUserVerification());
            context.put("residentKey", settings.getResidentKey());
            context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());

            // A non-blank custom template takes priority and is rendered to a string as a
            // fragment. Otherwise the bundled file is streamed straight to the response writer. In
            // both branches the content type is set before anything is written.
            String template = this.pluginSettings.getConfigureWebAuthnAs2faMethodTemplate();
            if (StringUtils.isNotBlank(template)) {
                String result = this.renderer.renderFragment(template, context);

                resp.setContentType("text/html;charset=utf-8");
                resp.getWriter().write(result);
            } else {
                resp.setContentType("text/html;charset=utf-8");
                this.renderer.render(VM_PATH, context, resp.getWriter());
            }
        } else {
            this.pluginHandler.redirectToValidUrl(req, resp);
        }

    }

    /**
     * Completes enrollment. The request body is never read, so the outcome depends only on the
     * logged-in user and on the session validation flag.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorInlineRegistrationWebAuthnAs2faMethod doPost called");

        String username = this.pluginConfiguration.getCurrentLoggedInUser();
        ArrayList<String> errorMessage = new ArrayList<>();
        HttpSession httpSession = req.getSession();
        if (StringUtils.isNotBlank(username)) {
            // equalsIgnoreCase treats a missing attribute (null) as failure and accepts "true" in
            // any letter case as success.
            if (StringUtils.equalsIgnoreCase((String) httpSession.getAttribute("validate_WebAuthn_successfully"), "TRUE")) {
                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);

                pluginHandler.storeAuditLogs(
                        username,
                        MoTwoFactorUtility.getCurrentIpAddress(req, this.settings),
                        "2FA Configuration Successful",
                        "Web Authentication"
                );
                LOGGER.debug("WebAuthn is configured as 2FA Successfully");
                // Adds WebAuthn to the user's configured methods. That list is used below to pick
                // the backup-method URL and to count the remaining methods.
                twoFactorUserClass.setConfigured2FAMethodsByUser("WebAuthn");

                List<String> enabledBackupMethodList = settings.getBackupMethodForUserList();
                HttpSession session = req.getSession();
                // The primary-registration path runs only when the session has no
                // "considering_backup_method" marker and the user has no current 2FA method yet.
                // Otherwise WebAuthn was added as a backup or extra method, and the marker is
                // cleared.
                if (session.getAttribute("considering_backup_method") == null && !StringUtils.isNotBlank(twoFactorUserClass.getCurrent2FAMethod())) {
                    // When backup methods are enabled, WebAuthn becomes the current method and is
                    // saved before the redirect, so the early return does not lose it. If the
                    // handler returns a blank URL, no redirect happens and control falls through
                    // to the common completion steps below.
                    if (enabledBackupMethodList.size() != 0) {
                        LOGGER.debug("Backup Method is enabled. Redirecting to Backup Method.");
                        twoFactorUserClass.setCurrent2FAMethod("WebAuthn");
                        settings.setUserSettings(username, twoFactorUserClass);
                        String url = pluginHandler.getInlineRegistrationBackupMethodUrl(req, twoFactorUserClass.getConfigured2FAMethodsByUser());
                        if (StringUtils.isNotBlank(url)) {
                            // The flag is removed before redirecting, so a second POST in the same
                            // session finds no flag and takes the failure branch.
                            session.removeAttribute("validate_WebAuthn_successfully");
                            resp.sendRedirect(url);
                            return;
                        }
                    } else {
                        LOGGER.debug("Setting up wenauthn primary method");
                        // With no backup methods enabled, WebAuthn is set as current here and
                        // saved together with the other changes below.
                        twoFactorUserClass.setCurrent2FAMethod("WebAuthn");
                    }

                } else {
                    LOGGER.debug("Configured webauthn as a Backup Method");
                    session.removeAttribute("considering_backup_method");
                }
                LOGGER.debug("2FA is Configured successfully");
                // Marks the session as 2FA-verified and clears the in-progress flow marker before
                // the final redirect.
                session.setAttribute("2fa_verification", true);
                session.removeAttribute("executing_2fa_flow");

                // Applies only when the admin option is on. Example: 3 enabled 2FA methods + 2
                // backup methods − 1 configured = 4 > 0, so the flag is set; 1 + 0 − 1 = 0 leaves
                // it unset.
                if(settings.getShowRemaining2FAMethodsAfterInlineRegistration() && (settings.get2FAMethodForUserList().size() + settings.getBackupMethodForUserList().size() - twoFactorUserClass.getConfigured2FAMethodsByUser().size() > 0)){
                    session.setAttribute("2fa_show_remaining_methods",true);
                }
                session.removeAttribute("validate_WebAuthn_successfully");
                // The user is added to the configured-users list and the settings are saved before
                // the redirect, so later requests read the updated state.
                settings.addTo2FAConfiguredUsersList(username);
                settings.setUserSettings(username, twoFactorUserClass);
                this.pluginHandler.redirectToValidUrl(req, resp);

            } else {
                // The failure branch audits the attempt, then shows the same page as doGet, this
                // time with a single error message in the list.
                this.pluginHandler.storeAuditLogs(
                        username,
                        MoTwoFactorUtility.getCurrentIpAddress(req, this.settings),
                        "2FA Configuration Failed",
                        "Web Authentication"
                );
                LOGGER.debug("WebAuthn is Not valid");
                errorMessage.add("WebAuthn is Not valid. Please enter valid system credentials.");
                UserProfile userProfile = pluginConfiguration.getBambooUser(username);
                String displayName = userProfile.getFullName();
                if (StringUtils.isBlank(displayName)) {
                    displayName = username;
                }
                Map<String, Object> context = new HashMap<>();
                context.put("username", displayName);
                context.put("errorMessage", errorMessage);

                context.put("logoutUrl", this.pluginConfiguration.getLogoutActionUrl());
                context.put("attestationType", settings.getAttestationType());
                context.put("authenticatorType", settings.getAuthenticatorType());
                context.put("userVerification", settings.getUserVerification());
                context.put("residentKey", settings.getResidentKey());
                context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());
                String template = this.pluginSettings.getConfigureWebAuthnAs2faMethodTemplate();
                if (StringUtils.isNotBlank(template)) {
                    String result = this.renderer.renderFragment(template, context);

                    resp.setContentType("text/html;charset=utf-8");
                    resp.getWriter().write(result);
                } else {
                    resp.setContentType("text/html;charset=utf-8");
                    this.renderer.render(VM_PATH, context, resp.getWriter());
                }
            }
        } else {
            // Without a logged-in user there is nothing to record, so the request is only
            // redirected.
            this.pluginHandler.redirectToValidUrl(req, resp);
        }
    }

    /**
     * Plain accessors for the injected collaborators; the renderer has no setter because its field
     * is final.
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
