/*
 * Handles inline registration of Duo push notification as a 2FA method for the logged-in user. GET
 * checks that the user may reach this step, asks pluginHandler for a Duo preauth result to learn
 * whether the user still needs to enroll, and renders the enrollment page. POST flags the session
 * and tries a Duo push, then a phone call. On success it records Duo in the user's settings,
 * decides whether this was a primary or a backup registration, and then either redirects to a
 * backup-method page or completes 2FA setup. On failure it audits the attempt and re-renders the
 * page with an error and a fresh preauth result.
 */
package com.lanvirio.twofactor.crowd.servlet;

import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.gson.JsonObject;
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

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorInlineRegistrationDuoPushNotification extends HttpServlet {

    private static final Log LOGGER = LogFactory.getLog(MoTwoFactorInlineRegistrationDuoPushNotification.class);
    /**
     * Bundled template, used when pluginSettings holds no custom Duo configuration template.
     */
    private final static String REGISTRATION_VM_PATH = "/templates/com/lanvirio/twofactor/crowd/inlineregistration_duopushnotification.vm";
    private final TemplateRenderer renderer;
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;
    /**
     * Crowd-specific settings, used here only as the source of the custom Duo template; the common
     * per-user data and method lists come from settings.
     */
    private MoTwoFactorCrowdPluginSettings pluginSettings;

    public MoTwoFactorInlineRegistrationDuoPushNotification(TemplateRenderer renderer,
                                                            MoTwoFactorCommonPluginSettings settings,
                                                            MoTwoFactorPluginConfiguration pluginConfiguration,
                                                            MoTwoFactorPluginHandler pluginHandler,
                                                            MoTwoFactorCrowdPluginSettings pluginSettings) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
        this.pluginSettings = pluginSettings;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorInlineRegistrationDuoPushNotification doGet called");

        String username = pluginConfiguration.getCurrentLoggedInUser();

        // There are three gates: a non-blank user, the Duo page allowed for that user, and the URL
        // valid for the user at the InlineRegistration_DuoPushNotification step. Failing any of
        // them sends the user on through redirectToValidUrl.
        if (StringUtils.isNotBlank(username) && pluginHandler.isPageAllowed("DuoPushNotification", username) &&
                MoTwoFactorUtility.isValidUrlForUser(username, settings, "InlineRegistration_DuoPushNotification")) {

            LOGGER.debug("inside if.........");
            UserProfile userProfile = pluginConfiguration.getCrowdUser(username);
            String displayName = userProfile.getFullName();
            if (StringUtils.isBlank(displayName))
                displayName = username;

            HashMap<String, Object> context = new HashMap<>();
            context.put("username", displayName);
            context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/console/logoff.action"));
            context.put("baseUrl", pluginConfiguration.getBaseUrl());

            // Messages are passed to the template as a list, so several can be shown at once.
            List<String> errorMessage = new ArrayList<>();

            // Stays empty if Duo is not configured or preauth throws. It becomes the enroll portal
            // URL when Duo reports result enroll, and the marker ENROLLED for any other result.
            String duoPushNotificationEnrollPortalUrl = "";
            try {
                if (BooleanUtils.toBoolean(pluginHandler.isDuoPushNotificationSettingsConfigured())) {

                    JsonObject jsonObject = pluginHandler.sendDuoPushNotificationPreauth(username, request);
                    // Example: a response with result "enroll" yields its enroll_portal_url, while
                    // result "auth" yields ENROLLED. A response lacking a field makes Gson's get
                    // return null, and getAsString then throws; the catch logs this and the value
                    // stays empty.
                    if (StringUtils.equalsIgnoreCase("enroll", jsonObject.get("result").getAsString())) {
                        duoPushNotificationEnrollPortalUrl = jsonObject.get("enroll_portal_url").getAsString();
                    } else {
                        duoPushNotificationEnrollPortalUrl = "ENROLLED";
                    }
                } else {
                    errorMessage.add("Issue with sending email. Mail Server is not Configured. Please contact to administrator.");
                }
            } catch (Exception e) {
                LOGGER.error("Error while sending Duo Push Notification pre auth request" + e);
            }
            LOGGER.debug("duoPushNotificationEnrollPortalUrl :" + duoPushNotificationEnrollPortalUrl);
            context.put("duoPushNotificationEnrollPortalUrl", duoPushNotificationEnrollPortalUrl);
            context.put("errorMessage", errorMessage);
            context.put("successMessage", "");
            context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());

            String template = pluginSettings.getConfigureDuoPushNotificationTemplate();
            LOGGER.debug("getting inline registration template :");
            // A non-blank custom template is rendered as a fragment with a UTF-8 HTML content
            // type. Otherwise the bundled file renders straight into the writer.
            if (StringUtils.isNotBlank(template)) {
                LOGGER.debug("rendering template..........");
                String result = renderer.renderFragment(template, context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
                return;
            }
            renderer.render(REGISTRATION_VM_PATH, context, response.getWriter());
        } else {
            LOGGER.debug("inside else of do validate inline registration duo push notification.........");
            pluginHandler.redirectToValidUrl(request,response);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorInlineRegistrationDuoPushNotification doPost called");
        String username = pluginConfiguration.getCurrentLoggedInUser();

        // POST skips the isValidUrlForUser check that GET applies; a user and an allowed Duo page
        // are enough.
        if (StringUtils.isNotBlank(username) && pluginHandler.isPageAllowed("DuoPushNotification", username)) {
            ArrayList<String> errorMessage = new ArrayList<String>();
            String successMessage = "";

            LOGGER.debug("Checking Push Notification Validation");

            HttpSession session = request.getSession();
            // The flag is set before the Duo calls and removed again on both the success and the
            // failure path.
            session.setAttribute("SendingDuoPushNotificationRequest",Boolean.TRUE);

            // Push is tried first. The phone-call auth runs only when push returns false, because
            // || short-circuits, and the primitive result is boxed into isValid.
            Boolean isValid = pluginHandler.sendDuoPushNotificationAuth(username, request) || pluginHandler.sendDuoPhoneCallAuth(username, request);

            if (isValid && session.getAttribute("SendingDuoPushNotificationRequest") != null) {

                // The audit entry is written before any user settings change.
                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request,settings), "2FA Configuration Successful", "DUO Push Notification");

                LOGGER.debug("Push Notification validated Successfully...");

                session.removeAttribute("SendingDuoPushNotificationRequest");

                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                // Passes Duo to setConfigured2FAMethodsByUser on the settings object, which is
                // written back later through setUserSettings.
                twoFactorUserClass.setConfigured2FAMethodsByUser("DuoPushNotification");

                List<String> enabledBackupMethodList = settings.getBackupMethodForUserList();
                List<String> enabledMethodList = settings.get2FAMethodForUserList();
                // Counts as a primary registration when the session has no
                // considering_backup_method flag and the user's current method is blank or no
                // longer in the enabled primary list. Example: a blank current method takes the
                // primary path; a current GoogleAuthenticator that is still enabled takes the
                // backup path.
                if (session.getAttribute("considering_backup_method") == null && (!StringUtils.isNotBlank(twoFactorUserClass.getCurrent2FAMethod()) || !enabledMethodList.contains(twoFactorUserClass.getCurrent2FAMethod()))) {
                    if (!enabledBackupMethodList.isEmpty()) {

                        // With backup methods enabled, Duo becomes the current method and is saved
                        // before redirecting, so the backup-method page sees it. A blank URL falls
                        // through to completing setup.
                        LOGGER.debug("Backup Method is enabled. Redirecting to Backup Method.");
                        twoFactorUserClass.setCurrent2FAMethod("DuoPushNotification");
                        settings.setUserSettings(username, twoFactorUserClass);
                        String url = pluginHandler.getInlineRegistrationBackupMethodUrl(request, twoFactorUserClass.getConfigured2FAMethodsByUser(), username);
                        if (StringUtils.isNotBlank(url)) {
                            response.sendRedirect(url);
                            return;
                        }
                    } else {
                        // With no backup methods, Duo becomes the current method and is saved with
                        // the rest below.
                        LOGGER.debug("Setting up DuoPush Noitification primary method");
                        twoFactorUserClass.setCurrent2FAMethod("DuoPushNotification");
                    }
                } else {
                    LOGGER.debug("Configured DuoPush Noitification as a Backup Method");
                    // On the backup path the flag is cleared, so a later registration in this
                    // session is not taken as a backup.
                    session.removeAttribute("considering_backup_method");
                }

                LOGGER.debug("2FA is Configured successfully");
                // Completing setup marks the session as verified and ends the 2FA flow.
                session.setAttribute("2fa_verification", true);
                session.removeAttribute("executing_2fa_flow");
                // The remaining-methods prompt needs the admin toggle on and enabled primary plus
                // backup methods exceeding the user's configured count. Example: 2 primary + 2
                // backup − 3 configured = 1, so the flag is set; with 4 configured the result is 0
                // and it is not set.
                if (settings.getShowRemaining2FAMethodsAfterInlineRegistration() && settings.get2FAMethodForUserList().size() + settings.getBackupMethodForUserList().size() - twoFactorUserClass.getConfigured2FAMethodsByUser().size() > 0) {
                    session.setAttribute("2fa_show_remaining_methods", true);
                }
                // The user joins the configured list and the settings are saved before the
                // redirect.
                settings.addTo2FAConfiguredUsersList(username);
                settings.setUserSettings(username, twoFactorUserClass);

                pluginHandler.redirectToValidUrl(request, response);
                return;

            } else {

                // On failure the attempt is audited, an error is queued and the flag removed, and
                // the page is rebuilt below so the user can retry.
                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request,settings), "2FA Configuration Failed", "DUO Push Notification");

                errorMessage.add("Issue with validating the request. Please try again.");
                session.removeAttribute("SendingDuoPushNotificationRequest");
            }

            // Same display-name fallback as doGet: the username is used when the full name is
            // blank.
            UserProfile userProfile = pluginConfiguration.getCrowdUser(username);
            String displayName = userProfile.getFullName();
            if (StringUtils.isBlank(displayName))
                displayName = username;

            HashMap<String, Object> context = new HashMap<>();

            context.put("username", displayName);
            context.put("errorMessage", errorMessage);
            context.put("successMessage", successMessage);

            context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
            context.put("baseUrl", pluginConfiguration.getBaseUrl());
            context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());

            // Preauth is repeated so the page shows the current enrollment state after a failed
            // attempt, following the same rules as in doGet.
            String pushNotificationEnrollPortalUrl = "";
            try {
                if (BooleanUtils.toBoolean(pluginHandler.isDuoPushNotificationSettingsConfigured())) {
                    JsonObject jsonObject = pluginHandler.sendDuoPushNotificationPreauth(username, request);
                    if (StringUtils.equalsIgnoreCase("enroll", jsonObject.get("result").getAsString())) {
                        pushNotificationEnrollPortalUrl = jsonObject.get("enroll_portal_url").getAsString();
                    } else {
                        pushNotificationEnrollPortalUrl = "ENROLLED";
                    }
                } else {
                    errorMessage.add("Issue with sending email. Mail Server is not Configured. Please contact to administrator.");
                }
            } catch (Exception e) {
                LOGGER.error("Error while sending Duo Push Notification pre auth request" + e);
            }
            context.put("duoPushNotificationEnrollPortalUrl", pushNotificationEnrollPortalUrl);

            String template = pluginSettings.getConfigureDuoPushNotificationTemplate();
            if (StringUtils.isNotBlank(template)) {
                String result = renderer.renderFragment(template, context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
                return;
            }
            renderer.render(REGISTRATION_VM_PATH, context, response.getWriter());
        } else {
            // A blank user or a disallowed Duo page leaves through redirectToValidUrl without
            // rendering.
            pluginHandler.redirectToValidUrl(request, response);
        }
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
        this.settings = settings;
    }

    /**
     * @return MoTwoFactorCrowdPluginSettings
     */
    public MoTwoFactorCrowdPluginSettings getPluginSettings() {
        return pluginSettings;
    }

    /**
     * @param pluginSettings
     */
    public void setPluginSettings(MoTwoFactorCrowdPluginSettings pluginSettings) {
        // Setters replace the collaborator used by later requests. The renderer is final and has
        // no setter.
        this.pluginSettings = pluginSettings;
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
}
