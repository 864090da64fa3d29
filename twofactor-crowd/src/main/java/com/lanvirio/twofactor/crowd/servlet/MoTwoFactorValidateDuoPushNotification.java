/*
 * Serves the Duo push second-factor page and checks its result: GET renders the prompt and POST
 * runs the Duo calls and then either completes the login or records a failure. Both methods first
 * apply the same gates (method enabled, page allowed, URL valid for the user) and redirect when
 * any of them fails. Both build the same template context, so a failed POST re-renders the GET
 * page with error messages. State between the steps lives in the HTTP session: a pending-request
 * flag during the Duo call, then the verification flag and the cleared flow flag once it succeeds.
 * On success, remember-me device entries of the form "details=====expiryMillis" are saved back to
 * the user's stored settings.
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
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Collaborators are passed to the constructor and can be replaced later through the setters; the
 * servlet keeps no per-request state in fields.
 */
public class MoTwoFactorValidateDuoPushNotification extends HttpServlet {

    private static final Log LOGGER = LogFactory.getLog(MoTwoFactorValidateDuoPushNotification.class);

    /**
     * Bundled template, used only when the plugin settings hold no custom template text.
     */
    private static final String VM_PATH = "/templates/com/lanvirio/twofactor/crowd/validate_duopushnotification.vm";

    private TemplateRenderer renderer;

    private MoTwoFactorCommonPluginSettings settings;

    private MoTwoFactorPluginConfiguration pluginConfiguration;

    private MoTwoFactorPluginHandler pluginHandler;

    private MoTwoFactorCrowdPluginSettings pluginSettings;

    public MoTwoFactorValidateDuoPushNotification(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorPluginHandler pluginHandler, MoTwoFactorCrowdPluginSettings pluginSettings) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
        this.pluginSettings = pluginSettings;
    }

    @Override
    protected void doGet(HttpServletRequest req,
                         HttpServletResponse resp) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorValidateDuoPushNotification doGet called");

        // The username is read before any check, so the redirect in the next block can receive a
        // blank name.
        String username = pluginConfiguration.getCurrentLoggedInUser();

        List<String> enabled2faMethods = settings.get2FAMethodForUserList();
        List<String> enabledBackupMethods = settings.getBackupMethodForUserList();
        // redirect to another method
        // if this one is enabled neither as primary nor as backup method
        if (!enabled2faMethods.contains("DuoPushNotification") && !enabledBackupMethods.contains("DuoPushNotification")) {
            String redirectToAnotherMethodUrl = pluginHandler.findValidUrlToRedirect(username, req);
            LOGGER.debug("Redirecting to another enabled and configured method = " + redirectToAnotherMethodUrl);
            resp.sendRedirect(redirectToAnotherMethodUrl);

            return;
        }

        // A blank username counts as not logged in and is sent to whatever URL the handler picks,
        // just like a user who is not allowed on this page.
        if (!StringUtils.isNotBlank(username) || !pluginHandler.isPageAllowed("DuoPushNotification", username)) {
            pluginHandler.redirectToValidUrl(req, resp);
            return;
        }

        // The second gate ties the user to this particular validation URL, so both gates must pass
        // before any user data is loaded.
        if (!MoTwoFactorUtility.isValidUrlForUser(username, settings, "Validate_DuoPushNotification")) {
            pluginHandler.redirectToValidUrl(req, resp);
            return;
        }
        UserProfile userProfile = pluginConfiguration.getCrowdUser(username);
        String displayName = userProfile.getFullName();

        // Display falls back to the login name when the profile has no full name, for example a
        // blank full name shows the username.
        if (StringUtils.isBlank(displayName)) {
            displayName = username;
        }

        HashMap<String, Object> context = new HashMap<>();

        context.put("username", displayName);

        // The GET page logs off through the console action, while the POST re-render uses a
        // different logout path.
        context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/console/logoff.action"));
        context.put("baseUrl", pluginConfiguration.getBaseUrl());
        context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());

        // Remember-me options are offered only when enabled in settings and the browser is not
        // detected as Internet Explorer; both flags use this same browser test.
        Boolean enableRememberMeDevice = BooleanUtils.toBoolean(settings.getEnableRememberMeDevice()) && !BooleanUtils.toBoolean(isInternetExplorer(req));
        context.put("enableRememberMeDevice", enableRememberMeDevice);
        Boolean allowUserSpecificRememberMeDeviceDuration = BooleanUtils.toBoolean(settings.getAllowUserSpecificRememberMeDeviceDuration()) && !BooleanUtils.toBoolean(isInternetExplorer(req));
        context.put("allowUserSpecificRememberMeDeviceDuration", allowUserSpecificRememberMeDeviceDuration);

        MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);

        int userSpecificRememberMeDeviceDuration = twoFactorUserClass.getUserSpecificRememberMeDeviceDuration();
        // A stored duration of zero means the user never picked their own, so the global duration
        // is shown instead; for example a stored 0 with a global value of 30 puts 30 in the form.
        if (userSpecificRememberMeDeviceDuration == NumberUtils.INTEGER_ZERO) {
            context.put("userSpecificRememberMeDeviceDuration", settings.getRememberMeDeviceDuration());
        } else {
            context.put("userSpecificRememberMeDeviceDuration", userSpecificRememberMeDeviceDuration);
        }

        List<String> errorMessage = new ArrayList<>();
        // The preauth call only decides which message to show here; an "enroll" result means Duo
        // has no enrolment for the user. An exception, including a response without a "result"
        // field, is logged and the page still renders with no message.
        try {
            if (BooleanUtils.toBoolean(pluginHandler.isDuoPushNotificationSettingsConfigured())) {
                JsonObject jsonObject = pluginHandler.sendDuoPushNotificationPreauth(username, req);
                if (StringUtils.equalsIgnoreCase("enroll", jsonObject.get("result").getAsString())) {
                    errorMessage.add("Looks like you haven't configured Duo Push notification or your DUO configuration is lost. Please check the configuration first.");
                }
            } else {
                errorMessage.add("Issue with detecting duo push notification configuration. Please contact to administrator.");
            }
        } catch (Exception e) {
            LOGGER.error("Error while sending Duo Push Notification pre auth request", e);
        }

        context.put("errorMessage", errorMessage);
        context.put("successMessage", "");

        // Counts the user's configured methods other than Duo push that pass the checks, so the
        // link to the method list appears only when an alternative exists.
        List<String> configuredMethodList = twoFactorUserClass.getConfigured2FAMethodsByUser();
        configuredMethodList.removeAll(Collections.singleton("DuoPushNotification"));

        int enabledAndConfiguredPrimaryAndBackupMethods = 0;
        for (String configuredMethod : configuredMethodList) {
            if (pluginHandler.isPageAllowed(configuredMethod, username) && enabled2faMethods.contains(configuredMethod) || enabledBackupMethods.contains(configuredMethod)) {
                ++enabledAndConfiguredPrimaryAndBackupMethods;
            }
        }
        Boolean shouldShowLinkToListMethod = false;
        if (enabledAndConfiguredPrimaryAndBackupMethods >= 1) {
            shouldShowLinkToListMethod = true;
            context.put("validate2faMethodListUrl", pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_2famethodlist"));
        }
        context.put("shouldShowLinkToValidateListMethod", shouldShowLinkToListMethod);

        // Custom template text from the plugin settings wins over the bundled file. Only this
        // branch sets the content type explicitly before writing the rendered fragment.
        String template = pluginSettings.getValidateDuoPushNotificationTemplate();
        if (StringUtils.isNotBlank(template)) {

            String result = renderer.renderFragment(template, context);
            resp.setContentType("text/html;charset=utf-8");
            resp.getWriter().write(result);
            return;

        }


        renderer.render(
                VM_PATH, context,
                resp.getWriter()
        );


    }

    @Override
    protected void doPost(HttpServletRequest req,
                          HttpServletResponse resp) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorValidateDuoPushNotification doPost called");

        String username = pluginConfiguration.getCurrentLoggedInUser();

        // Applies the same gates as GET, so a POST cannot skip the permission and URL checks.
        if (!StringUtils.isNotBlank(username) || !pluginHandler.isPageAllowed("DuoPushNotification", username)) {
            pluginHandler.redirectToValidUrl(req, resp);
            return;
        }

        if (!MoTwoFactorUtility.isValidUrlForUser(username, settings, "Validate_DuoPushNotification")) {
            pluginHandler.redirectToValidUrl(req, resp);
            return;
        }
        LOGGER.debug("User is valid user");

        HttpSession session = req.getSession();
        ArrayList<String> errorMessage = new ArrayList<>();
        String successMessage = "";

        // isValid turns false only on an "enroll" preauth result; unconfigured settings or an
        // exception leave it true, so the auth calls below still run.
        Boolean isValid = true;
        try {
            if (BooleanUtils.toBoolean(pluginHandler.isDuoPushNotificationSettingsConfigured())) {
                JsonObject jsonObject = pluginHandler.sendDuoPushNotificationPreauth(username, req);
                if (StringUtils.equalsIgnoreCase("enroll", jsonObject.get("result").getAsString())) {
                    isValid = false;
                    errorMessage.add("Looks like you haven't configured Push notification or your DUO configuration is lost. Please check the configuration first.");
                }
            } else {
                errorMessage.add("Issue with detecting duo push notification configuration. Please contact to administrator.");
            }
        } catch (Exception e) {
            LOGGER.error("Error while sending Duo Push Notification pre auth request", e);
        }

        if (isValid) {
            // The flag is set before the Duo calls, which may wait for the user, and is checked
            // again after them.
            session.setAttribute("SendingDuoPushNotificationRequest", Boolean.TRUE);
            // Short-circuit OR: the phone-call fallback runs only when the push auth returns
            // false, so at most one call is made if the push is approved.
            isValid = pluginHandler.sendDuoPushNotificationAuth(username, req) || pluginHandler.sendDuoPhoneCallAuth(username, req);
        }

        // Success needs the auth result and the session flag to still be present; if the flag is
        // gone, the code falls through to the failure path.
        if (isValid && session.getAttribute("SendingDuoPushNotificationRequest") != null) {

            LOGGER.debug("Push Notification validated Successfully...");
            pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(req, settings), "Login Successful", "DUO Push Notification");
            session.removeAttribute("SendingDuoPushNotificationRequest");
            // User settings are loaded here so that device and duration changes can be written
            // back in one setUserSettings call.
            MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);

            // A missing parameter parses as false, so remember-me is saved only when the form
            // sends "true", ignoring case.
            Boolean rememberMeOnThisDevice = Boolean.parseBoolean(req.getParameter("rememberMeOnThisDevice"));
            // Login successful save these details and proceed
            if (BooleanUtils.toBoolean(rememberMeOnThisDevice)) {
                String deviceDetails = MoTwoFactorUtility.getDeviceDetails(req);
                LOGGER.debug("Current Device Details : " + deviceDetails);
                List<String> rememberMeDeviceDetails = twoFactorUserClass.getRememberMeDeviceDetails();
                if (StringUtils.isNotBlank(deviceDetails)) {
                    LOGGER.debug("Device details is not a blank");
                    LOGGER.debug("Stored Device Details : " + rememberMeDeviceDetails);
                    // The expiry is today plus a number of days: the user's submitted value when
                    // user-specific durations are allowed and it parses, otherwise the global
                    // value. For example "45" adds 45 days and also stores 45 as the user's
                    // duration, while "abc" or a blank value falls back to the global value.
                    int rememberDeviceDuration = settings.getRememberMeDeviceDuration();
                    Calendar calendar = Calendar.getInstance();
                    if (settings.getAllowUserSpecificRememberMeDeviceDuration()) {
                        LOGGER.debug("Inside AllowUserSpecificRememberMeDeviceDuration");
                        String userSpecificRememberMeDeviceDurationString = req.getParameter("userSpecificRememberMeDeviceDuration");
                        LOGGER.debug("userSpecificRememberMeDeviceDurationString" + userSpecificRememberMeDeviceDurationString);
                        if (StringUtils.isNotBlank(userSpecificRememberMeDeviceDurationString)) {
                            try {
                                int userSpecificRememberMeDeviceDuration = Integer.parseInt(userSpecificRememberMeDeviceDurationString);
                                calendar.add(Calendar.DATE, userSpecificRememberMeDeviceDuration);
                                twoFactorUserClass.setUserSpecificRememberMeDeviceDuration(userSpecificRememberMeDeviceDuration);
                            } catch (NumberFormatException e) {
                                calendar.add(Calendar.DATE, rememberDeviceDuration);
                            }
                        } else {
                            calendar.add(Calendar.DATE, rememberDeviceDuration);
                        }
                    } else {
                        calendar.add(Calendar.DATE, rememberDeviceDuration);
                    }

                    // Expiry is kept as epoch milliseconds and is appended after the "====="
                    // separator in each stored entry.
                    Date date = calendar.getTime();
                    long newTimeInMili = date.getTime();
                    Boolean containsDeviceInList = false;

                    // An existing entry matches when it contains the current device details,
                    // ignoring case; its expiry is replaced rather than a duplicate being added,
                    // and only the first match is updated.
                    for (int i = 0; i < rememberMeDeviceDetails.size(); ++i) {
                        String device = rememberMeDeviceDetails.get(i);
                        if (StringUtils.containsIgnoreCase(device, deviceDetails)) {
                            LOGGER.debug("Changing device details time : " + newTimeInMili);
                            containsDeviceInList = true;
                            rememberMeDeviceDetails.set(i, deviceDetails.concat("=====" + newTimeInMili));
                            break;
                        }
                    }

                    if (!BooleanUtils.toBoolean(containsDeviceInList)) {
                        // New entries need more than two "||"-separated fields; for example "a||b"
                        // splits into 2 parts and is only logged, while "a||b||c" splits into 3
                        // and is added. Updates to an existing entry skip this check.
                        if (deviceDetails.split("\\|\\|").length > 2) {
                            LOGGER.debug("Adding device details with time : " + newTimeInMili);
                            rememberMeDeviceDetails.add(deviceDetails.concat("=====" + newTimeInMili));
                        } else {
                            LOGGER.debug("Invalid Device Details : " + deviceDetails);
                        }
                    }

                    // Writing the settings back happens only inside the non-blank-details branch,
                    // so a duration stored on the user settings object is persisted only when
                    // device details were found.
                    twoFactorUserClass.setRememberMeDeviceDetails(rememberMeDeviceDetails);
                    LOGGER.debug("After change Device Details : " + rememberMeDeviceDetails);
                    // store these details here.
                    settings.setUserSettings(username, twoFactorUserClass);

                }
            }

            // Marking the session verified and clearing the flow flag must happen before the
            // redirect, which decides the target from the session state.
            session.setAttribute("2fa_verification", true);
            session.removeAttribute("executing_2fa_flow");
            settings.addTo2FAConfiguredUsersList(username);
            pluginHandler.redirectToValidUrl(req, resp);
            return;
        }
        // Reached on any failure: an "enroll" preauth, both auth calls returning false, or the
        // session flag being gone.
        LOGGER.error("Invalid response from Push Notification. Either timeout or user is performing other action.");
        pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(req, settings), "Login Failed", "DUO Push Notification");
        // Removing the flag here keeps a stale pending marker from carrying over to the next
        // attempt.
        session.removeAttribute("SendingDuoPushNotificationRequest");

        // The lockout check runs only when checkBruteForceInvalidAttemptAction returns false. A
        // lockout stores an audit entry, applies the lock, logs the user out and then redirects,
        // so no error page is rendered.
        if (!BooleanUtils.toBoolean(pluginHandler.checkBruteForceInvalidAttemptAction(req))) {
            if (BooleanUtils.toBoolean(pluginHandler.shouldLockedOutUser(username))) {
                LOGGER.debug("User has exceeded number of invalid attempts");
                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(req, settings), "Temporarily Locked", "DUO Push Notification");
                pluginHandler.performBruteForceUserLockAction(username, req);
                pluginHandler.performUserLogout(req, resp, username);
                resp.sendRedirect(pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/user_locked"));
                return;
            }
        }

        // The generic denied-or-timeout text is added only when the preauth step left no more
        // specific message.
        if (errorMessage.isEmpty()) {
            errorMessage.add("Issue with validating Push Notification. Either user DENIED request or there was a timeout. Please try again.");
            LOGGER.debug("Issue with validating Push Notification. Either user DENIED request or there was a timeout. Please try again.");
        }

        // Warnings are added only for exactly 2 or 1 attempts left; any other count adds nothing.
        // The Integer is unboxed for these comparisons.
        Integer loginAttemptsLeft = pluginHandler.checkNumberOfLoginAttemptsLeft(req, username);
        if (loginAttemptsLeft == 2) {
            LOGGER.debug("Only a last 2 login attempts left");
            errorMessage.add("You will be locked out of your account after next 2 invalid login attempts!");
        } else if (loginAttemptsLeft == 1) {
            LOGGER.debug("Last login attempt");
            errorMessage.add("This is your last login attempt! Failed authentication  will lock you out of your account.");
        }

        // From here the context matches doGet, so the failed attempt re-renders the same page, now
        // with the collected error messages.
        UserProfile userProfile = pluginConfiguration.getCrowdUser(username);

        String displayName = userProfile.getFullName();

        if (StringUtils.isBlank(displayName)) {
            displayName = username;
        }
        HashMap<String, Object> context = new HashMap<>();
        context.put("username", displayName);
        context.put("errorMessage", errorMessage);
        context.put("successMessage", successMessage);

        // The logout path differs from the one used in doGet.
        context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
        context.put("baseUrl", pluginConfiguration.getBaseUrl());
        context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());

        Boolean enableRememberMeDevice = BooleanUtils.toBoolean(settings.getEnableRememberMeDevice()) && !BooleanUtils.toBoolean(isInternetExplorer(req));
        context.put("enableRememberMeDevice", enableRememberMeDevice);
        Boolean allowUserSpecificRememberMeDeviceDuration = BooleanUtils.toBoolean(settings.getAllowUserSpecificRememberMeDeviceDuration()) && !BooleanUtils.toBoolean(isInternetExplorer(req));
        context.put("allowUserSpecificRememberMeDeviceDuration", allowUserSpecificRememberMeDeviceDuration);

        MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);

        int userSpecificRememberMeDeviceDuration = twoFactorUserClass.getUserSpecificRememberMeDeviceDuration();
        if (userSpecificRememberMeDeviceDuration == NumberUtils.INTEGER_ZERO) {
            context.put("userSpecificRememberMeDeviceDuration", settings.getRememberMeDeviceDuration());
        } else {
            context.put("userSpecificRememberMeDeviceDuration", userSpecificRememberMeDeviceDuration);
        }


        // Recounts the alternatives so the method-list link reflects the current settings after
        // the failed attempt.
        List<String> configuredMethodList = twoFactorUserClass.getConfigured2FAMethodsByUser();
        configuredMethodList.removeAll(Collections.singleton("DuoPushNotification"));

        int enabledAndConfiguredPrimaryAndBackupMethods = 0;
        List<String> enabled2faMethods = settings.get2FAMethodForUserList();
        List<String> enabledBackupMethods = settings.getBackupMethodForUserList();

        for (String configuredMethod : configuredMethodList) {
            if (pluginHandler.isPageAllowed(configuredMethod, username) && enabled2faMethods.contains(configuredMethod) || enabledBackupMethods.contains(configuredMethod)) {
                ++enabledAndConfiguredPrimaryAndBackupMethods;
            }
        }
        Boolean shouldShowLinkToListMethod = false;
        if (enabledAndConfiguredPrimaryAndBackupMethods >= 1) {
            shouldShowLinkToListMethod = true;
            context.put("validate2faMethodListUrl", pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_2famethodlist"));
        }
        context.put("shouldShowLinkToValidateListMethod", shouldShowLinkToListMethod);

        String template = pluginSettings.getValidateDuoPushNotificationTemplate();

        // Same template choice as GET: custom text when not blank, otherwise the bundled file.
        if (StringUtils.isNotBlank(template)) {
            String result = renderer.renderFragment(template, context);
            resp.setContentType("text/html;charset=utf-8");
            resp.getWriter().write(result);
            return;

        }


        renderer.render(
                VM_PATH, context,
                resp.getWriter()
        );
    }

    /**
     * A null user-agent gives -1 from StringUtils, so it returns false. A token is counted only
     * when its index is above zero, so a header that starts with "MSIE" or "Trident/" returns
     * false.
     */
    private Boolean isInternetExplorer(HttpServletRequest request) {
        String userAgent = request.getHeader("user-agent");
        if (StringUtils.indexOfIgnoreCase(userAgent, "MSIE") > 0 || StringUtils.indexOfIgnoreCase(userAgent, "Trident/") > 0) {
            LOGGER.debug("Browser is IE");
            return true;
        } else {
            return false;
        }

    }

    /**
     * @return the renderer
     */
    public TemplateRenderer getRenderer() {
        return renderer;
    }

    /**
     * @return the settings
     */
    public MoTwoFactorCommonPluginSettings getSettings() {
        return settings;
    }

    /**
     * @param settings the settings to set
     */
    public void setSettings(MoTwoFactorCommonPluginSettings settings) {
        this.settings = settings;
    }

    /**
     * @return the pluginConfiguration
     */
    public MoTwoFactorPluginConfiguration getPluginConfiguration() {
        return pluginConfiguration;
    }

    /**
     * @param pluginConfiguration the pluginConfiguration to set
     */
    public void setPluginConfiguration(MoTwoFactorPluginConfiguration pluginConfiguration) {
        this.pluginConfiguration = pluginConfiguration;
    }

    /**
     * @return the pluginHandler
     */
    public MoTwoFactorPluginHandler getPluginHandler() {
        return pluginHandler;
    }

    /**
     * @param pluginHandler the pluginHandler to set
     */
    public void setPluginHandler(MoTwoFactorPluginHandler pluginHandler) {
        this.pluginHandler = pluginHandler;
    }

    /**
     * @return the pluginSettings
     */
    public MoTwoFactorCrowdPluginSettings getPluginSettings() {
        return pluginSettings;
    }

    /**
     * @param pluginSettings the pluginSettings to set
     */
    public void setPluginSettings(MoTwoFactorCrowdPluginSettings pluginSettings) {
        this.pluginSettings = pluginSettings;
    }


}
