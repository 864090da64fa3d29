/*
 * Serves the Duo push step of a Bamboo two-factor login. A GET checks that Duo push is enabled,
 * finds the user from the current login or a username cookie, runs a Duo preauth check and renders
 * the verification page. A POST repeats the preauth and sends the push, with a phone call as
 * fallback. On success it records the result in the session, may remember the device and redirects
 * onward. On failure it writes audit logs, may lock the user out through the handler, or
 * re-renders the page with errors and remaining-attempt warnings.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.gson.JsonObject;
import com.lanvirio.twofactor.bamboo.MoTwoFactorBambooPluginSettings;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no per-request state in fields; request data lives in locals or in the HttpSession, whose
 * marker attribute ties the auth step of a POST to its failure branch.
 */
public class MoTwoFactorValidateDuoPushNotification extends HttpServlet {

    private static final Log LOGGER = LogFactory.getLog(MoTwoFactorValidateDuoPushNotification.class);
    /**
     * Bundled Velocity template used whenever the Bamboo plugin settings hold no custom validation
     * template.
     */
    private static final String VALIDATE_VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/validate_duopushnotification.vm";

    private final TemplateRenderer renderer;
    /**
     * These collaborators are not final, so the setters below can replace them after construction;
     * only the renderer is fixed.
     */
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorBambooPluginSettings pluginSettings;

    public MoTwoFactorValidateDuoPushNotification(final TemplateRenderer renderer,
                                                  final MoTwoFactorCommonPluginSettings settings,
                                                  final MoTwoFactorPluginConfiguration pluginConfiguration,
                                                  final MoTwoFactorPluginHandler pluginHandler,
                                                  final MoTwoFactorBambooPluginSettings pluginSettings) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginConfiguration=pluginConfiguration;
        this.pluginHandler=pluginHandler;
        this.pluginSettings=pluginSettings;
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorValidateDuoPushNotification doGet called");
        // The logged-in user is tried first; the cookie fallback below applies only when this is
        // blank.
        String username = pluginConfiguration.getCurrentLoggedInUser();
        // Both enabled lists are kept for later, where they decide which of the user's other
        // configured methods count as usable.
        List<String> enabled2faMethods = settings.get2FAMethodForUserList();
        List<String> enabledBackupMethods = settings.getBackupMethodForUserList();
        // This runs before the username is resolved, so a disabled Duo push method always
        // redirects, even for an unknown user; the handler chooses the next enabled, configured
        // method.
        if(!enabled2faMethods.contains("DuoPushNotification") && !enabledBackupMethods.contains("DuoPushNotification")){
            String redirectToAnotherMethodUrl = pluginHandler.findValidUrlToRedirect(username, request);
            LOGGER.debug("Redirecting to another enabled and configured method = " + redirectToAnotherMethodUrl);
            response.sendRedirect(redirectToAnotherMethodUrl);
            return;
        }
        // During the second factor the user may not be logged in yet, so the name is read from the
        // BAMBOO_USERNAME cookie and passed through sanitizeText before any use.
        if (StringUtils.isBlank(username)) {
            Cookie cookie = MoTwoFactorUtility.getCookie("BAMBOO_USERNAME", request);
            if (cookie != null && StringUtils.isNotBlank(cookie.getValue())) {
                username = cookie.getValue();
                username = MoTwoFactorUtility.sanitizeText(username);
            }
        }
        // The page renders only for a non-blank user for whom the utility accepts the
        // Validate_DuoPushNotification step; any other case drops to the cookie check and redirect
        // at the end.
        if (StringUtils.isNotBlank(username) && MoTwoFactorUtility.isValidUrlForUser(username,settings,"Validate_DuoPushNotification")) {
            final UserProfile userProfile = pluginConfiguration.getBambooUser(username);
            String displayName = userProfile.getFullName();
            // A blank full name falls back to the username, so the template always gets a name to
            // show.
            if (StringUtils.isBlank(displayName)) {
                displayName = username;
            }
            final HashMap<String, Object> context = new HashMap<>();
            context.put("username", displayName);
            context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
            context.put("baseUrl",pluginConfiguration.getBaseUrl());

            context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());

            // Remember-me is offered only when the setting is on and the browser is not Internet
            // Explorer; an enabled setting with a Trident user agent gives false.
            final Boolean enableRememberMeDevice = BooleanUtils.toBoolean(settings.getEnableRememberMeDevice()) && !BooleanUtils.toBoolean(isInternetExplorer(request));
            context.put("enableRememberMeDevice", enableRememberMeDevice);
            //check duo push notification is configured or not
            List<String> errorMessage = new ArrayList<>();
            try {
                // A preauth result of enroll means Duo holds no usable registration for this user.
                // The message is shown, but the page still renders, whereas doPost blocks the push
                // in that case. Exceptions are only logged and leave the error list as it was.
                if (BooleanUtils.toBoolean(pluginHandler.isDuoPushNotificationSettingsConfigured())) {
                    final JsonObject jsonObject = pluginHandler.sendDuoPushNotificationPreauth(username,request);
                    if (StringUtils.equalsIgnoreCase("enroll", jsonObject.get("result").getAsString())) {
                        errorMessage.add("Looks like you haven't configured Duo Push notification or your DUO configuration is lost. Please check the configuration first.");
                    }

                } else {
                    errorMessage.add("Issue with detecting duo push notification configuration. Please contact to administrator.");
                }
            } catch (final Exception e) {
                e.printStackTrace();
                LOGGER.error("Error while sending Duo Push Notification pre auth request" + e);
            }
            // The error list is always placed in the context, empty when preauth passed, and the
            // success message on GET is always an empty string.
            context.put("errorMessage", errorMessage);
            context.put("successMessage","");

            // Duo push itself is removed from the user's configured methods, so the count covers
            // only other methods. Example: configured [DuoPushNotification, X] with X enabled as a
            // backup method gives a count of 1, which shows the link to the method list.
            final MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
            final List<String> configuredMethodList = twoFactorUserClass.getConfigured2FAMethodsByUser();
            configuredMethodList.removeAll(Collections.singleton("DuoPushNotification"));

            int enabledAndConfiguredPrimaryAndBackupMethods = 0;

            for(String configuredMethod: configuredMethodList){
                if(enabled2faMethods.contains(configuredMethod) || enabledBackupMethods.contains(configuredMethod)){
                    enabledAndConfiguredPrimaryAndBackupMethods++;
                }
            }

            Boolean shouldShowLinkToListMethod = false;
            if(enabledAndConfiguredPrimaryAndBackupMethods >= 1){
                shouldShowLinkToListMethod = true;
                context.put("validate2faMethodListUrl", pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_2famethodlist"));
            }
            context.put("shouldShowLinkToValidateListMethod",shouldShowLinkToListMethod);

            // A stored custom template is rendered to a string and written with an explicit UTF-8
            // HTML content type; a blank one falls back to the bundled file, rendered straight
            // into the response writer.
            final String template = pluginSettings.getValidateDuoPushNotificationTemplate();
            if(StringUtils.isNotBlank(template)){
                final String result = renderer.renderFragment(template, context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
            }else{
                renderer.render(VALIDATE_VM_PATH, context, response.getWriter());
            }

        } else {
            //validate cookie
            pluginHandler.validateCookie(request,response);
            // Runs after the handler's cookie validation and sends the browser to whatever URL the
            // handler picks for this request.
            pluginHandler.redirectToValidUrl(request,response);
        }
    }

    /**
     * Finds the user the same way doGet does; only a blank username sends the request to the
     * cookie check and redirect at the end.
     */
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorValidateDuoPushNotification doPost called");

        String username = pluginConfiguration.getCurrentLoggedInUser();
        if (StringUtils.isBlank(username)) {
            Cookie cookie = MoTwoFactorUtility.getCookie("BAMBOO_USERNAME", request);
            if (cookie != null && StringUtils.isNotBlank(cookie.getValue())) {
                username = cookie.getValue();
                username = MoTwoFactorUtility.sanitizeText(username);
            }
        }

        if (StringUtils.isNotBlank(username)) {
            LOGGER.debug("User is valid user");
            // getSession creates a session when none exists, since the in-flight marker and the
            // verification flags must be stored on it.
            final HttpSession session=request.getSession();
            ArrayList<String> errorMessage = new ArrayList<>();
            final String successMessage = "";

            // Stays true unless preauth returns enroll or the Duo settings are missing; each of
            // those adds its own message and skips the auth calls below.
            Boolean isValid = true;

            try {

                if (BooleanUtils.toBoolean(pluginHandler.isDuoPushNotificationSettingsConfigured())) {
                    final JsonObject jsonObject = pluginHandler.sendDuoPushNotificationPreauth(username,request);
                    if (StringUtils.equalsIgnoreCase("enroll", jsonObject.get("result").getAsString())) {
                        isValid = false;
                        errorMessage.add("Looks like you haven't configured Push notification or your DUO configuration is lost. Please check the configuration first.");
                    }

                } else {
                    isValid = false;
                    errorMessage.add("Issue with detecting push notification configuration. Please contact to administrator.");
                }

            } catch (final Exception e) {
                e.printStackTrace();
                LOGGER.error("Error while sending Duo Push Notification pre auth request" + e);
            }

            if (isValid) {
                // The in-flight marker is set before the auth calls. Because || short-circuits,
                // the phone call is tried only when the push call returns false.
                session.setAttribute("SendingDuoPushNotificationRequest",true);
                isValid = pluginHandler.sendDuoPushNotificationAuth(username,request) || pluginHandler.sendDuoPhoneCallAuth(username,request);
            }

            // The marker must still be present after the auth calls. The failure branch of another
            // POST in the same session removes it, so this request then counts as failed even if
            // the push was approved.
            if (isValid && session.getAttribute("SendingDuoPushNotificationRequest") != null) {
                LOGGER.debug("Push Notification validated Successfully...");

                // Success is audited with the client address before the marker is cleared and the
                // session is updated.
                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request,settings), "Login Successful", "DUO Push Notification");

                session.removeAttribute("SendingDuoPushNotificationRequest");

                final MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);

                // A missing parameter parses to false, so the device is remembered only when the
                // form sends true explicitly.
                final Boolean rememberMeOnThisDevice = Boolean.parseBoolean(request.getParameter("rememberMeOnThisDevice"));
                if (BooleanUtils.toBoolean(rememberMeOnThisDevice)) {

                    final String deviceDetails = MoTwoFactorUtility.getDeviceDetails(request);
                    LOGGER.debug("Current Device Details : " + deviceDetails);

                    List<String> rememberMeDeviceDetails = twoFactorUserClass.getRememberMeDeviceDetails();

                    if (StringUtils.isNotBlank(deviceDetails)) {
                        LOGGER.debug("Device details is not a blank");
                        LOGGER.debug("Stored Device Details : " + rememberMeDeviceDetails);

                        // Expiry is now plus the configured number of days, in epoch milliseconds.
                        // With a duration of 30, the stored suffix is the same moment 30 days
                        // later.
                        final int rememberDeviceDuration = settings.getRememberMeDeviceDuration();
                        final Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.DAY_OF_MONTH, rememberDeviceDuration);
                        final Date date = calendar.getTime();
                        final long newTimeInMili = date.getTime();

                        // Matching uses containsIgnoreCase on the stored entry, which still
                        // carries its old =====timestamp suffix, so a known device is found and
                        // its expiry renewed in place. Only the first match is updated.
                        Boolean containsDeviceInList = false;
                        for (int i = 0; i < rememberMeDeviceDetails.size(); i++) {
                            final String device = rememberMeDeviceDetails.get(i);
                            if (StringUtils.containsIgnoreCase(device, deviceDetails)) {
                                LOGGER.debug("Changing device details time : " + newTimeInMili);
                                containsDeviceInList = true;
                                rememberMeDeviceDetails.set(i, deviceDetails.concat("=====" + newTimeInMili));
                                break;
                            }
                        }

                        if (!BooleanUtils.toBoolean(containsDeviceInList)) {
                            // A new device is stored only when its details split on || into more
                            // than two parts: a||b||c gives three and is added, a||b gives two and
                            // is only logged.
                            if (deviceDetails.split("\\|\\|").length > 2) {
                                LOGGER.debug("Adding device details with time : " + newTimeInMili);
                                rememberMeDeviceDetails.add(deviceDetails.concat("=====" + newTimeInMili));
                            } else {
                                LOGGER.debug("Invalid Device Details : " + deviceDetails);
                            }
                        }

                        twoFactorUserClass.setRememberMeDeviceDetails(rememberMeDeviceDetails);
                        LOGGER.debug("After change Device Details : " + rememberMeDeviceDetails);

                        // The user settings are written back whenever device details were present,
                        // even when the list did not change.
                        settings.setUserSettings(username, twoFactorUserClass);
                    }
                }

                // Verification is recorded in the session and the in-progress flag cleared before
                // the handler's cookie check and redirect run.
                session.setAttribute("2fa_verification",true);
                session.removeAttribute("executing_2fa_flow");

                // Called on every successful push, not only on the user's first one.
                settings.addTo2FAConfiguredUsersList(username);
                pluginHandler.validateCookie(request,response);
                pluginHandler.redirectToValidUrl(request, response);
            } else {
                LOGGER.error("Invalid response from Push Notification. Either timeout or user is performing other action.");
                // The failure is audited and the marker removed, so a later POST starts without
                // it.
                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request,settings), "Login Failed", "DUO Push Notification");
                session.removeAttribute("SendingDuoPushNotificationRequest");

                // Lockout is checked only when the handler's brute-force check returns false. If
                // shouldLockedOutUser is true, the lock is audited, the lock action runs, the user
                // is logged out and no page is rendered.
                if (!BooleanUtils.toBoolean(pluginHandler.checkBruteForceInvalidAttemptAction(request))) {
                    if (BooleanUtils.toBoolean(pluginHandler.shouldLockedOutUser(username))) {
                        LOGGER.debug("User has exceeded number of invalid attempts");

                        pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request,settings), "Temporarily Locked", "DUO Push Notification");
                        pluginHandler.performBruteForceUserLockAction(username, request, response);
                        pluginHandler.performUserLogout(username, response);
                        return;
                    }
                }


                // The general denial or timeout text is added only when preauth left no more
                // specific message.
                if (errorMessage.isEmpty()) {
                    errorMessage.add("Issue with validating Push Notification. Either user DENIED request or there was a timeout. Please try again.");
                    LOGGER.debug("Issue with validating Push Notification. Either user DENIED request or there was a timeout. Please try again.");
                }

                // The remaining-attempts count adds one warning: 2 and 1 each have their own text,
                // and any other count adds nothing.
                final Integer loginAttemptsLeft = pluginHandler.checkNumberOfLoginAttemptsLeft(request,username);
                if (loginAttemptsLeft == 2) {
                    LOGGER.debug("Only a last 2 login attempts left");
                    errorMessage.add("You will be locked out of your account after next 2 invalid login attempts!");
                } else if (loginAttemptsLeft == 1) {
                    LOGGER.debug("Last login attempt");
                    errorMessage.add("This is your last login attempt! Failed authentication  will lock you out of your account.");
                }

                final UserProfile userProfile = pluginConfiguration.getBambooUser(username);
                String displayName = userProfile.getFullName();
                if (StringUtils.isBlank(displayName)) {
                    displayName = username;
                }
                final HashMap<String, Object> context = new HashMap<>();
                context.put("username", displayName);
                context.put("errorMessage", errorMessage);
                context.put("successMessage", successMessage);
                context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
                context.put("baseUrl",pluginConfiguration.getBaseUrl());

                final Boolean enableRememberMeDevice = BooleanUtils.toBoolean(settings.getEnableRememberMeDevice()) && !BooleanUtils.toBoolean(isInternetExplorer(request));
                context.put("enableRememberMeDevice", enableRememberMeDevice);

                context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());

                // Same method-list link calculation as in doGet; the enabled lists are read here
                // because doPost has not loaded them yet.
                final MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                final List<String> configuredMethodList = twoFactorUserClass.getConfigured2FAMethodsByUser();
                configuredMethodList.removeAll(Collections.singleton("DuoPushNotification"));

                int enabledAndConfiguredPrimaryAndBackupMethods = 0;
                final List<String> enabled2faMethods = settings.get2FAMethodForUserList();
                final List<String> enabledBackupMethods = settings.getBackupMethodForUserList();

                for(String configuredMethod: configuredMethodList){
                    if(enabled2faMethods.contains(configuredMethod) || enabledBackupMethods.contains(configuredMethod)){
                        enabledAndConfiguredPrimaryAndBackupMethods++;
                    }
                }

                Boolean shouldShowLinkToListMethod = false;
                if(enabledAndConfiguredPrimaryAndBackupMethods >= 1){
                    shouldShowLinkToListMethod = true;
                    context.put("validate2faMethodListUrl", pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_2famethodlist"));
                }
                context.put("shouldShowLinkToValidateListMethod",shouldShowLinkToListMethod);

                // Rendering matches doGet: a custom fragment with an explicit content type, or
                // else the bundled template.
                final String template = pluginSettings.getValidateDuoPushNotificationTemplate();
                if(StringUtils.isNotBlank(template)){
                    final String result = renderer.renderFragment(template, context);
                    response.setContentType("text/html;charset=utf-8");
                    response.getWriter().write(result);
                }else{
                    renderer.render(VALIDATE_VM_PATH, context, response.getWriter());
                }
            }
        }else{
            //validate cookie
            pluginHandler.validateCookie(request,response);
            pluginHandler.redirectToValidUrl(request,response);
        }
    }

    /**
     * Searches the user agent for MSIE or Trident/ without regard to case; a missing header makes
     * both searches return -1, which gives false.
     */
    private Boolean isInternetExplorer(final HttpServletRequest request) {
        final String userAgent = request.getHeader("user-agent");
        if (StringUtils.indexOfIgnoreCase(userAgent, "MSIE") > 0 || StringUtils.indexOfIgnoreCase(userAgent, "Trident/") > 0) {
            LOGGER.debug("Browser is IE");
            return true;
        }
        return false;
    }

    /**
     * These accessors return the injected collaborators; each setter replaces one for every later
     * request this instance serves.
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
