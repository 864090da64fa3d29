/*
 * Serves the SMS one-time-code step of a two-factor login. doGet checks that SMS codes are enabled
 * as a primary or backup method, sends a code unless the session already holds one, and renders
 * the code-entry page. doPost either resends the code or checks a submitted one, against a gateway
 * call or against the code and expiry kept in the HTTP session. On success it clears session keys,
 * may remember the device, marks the session verified and redirects. On failure it writes audit
 * entries and may lock the user out. Both handlers build the same template context and render
 * either a stored template fragment or the bundled Velocity file.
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
 * Reads and writes per-request state only through the HTTP session and the shared settings
 * objects, so the servlet instance itself holds nothing per user.
 */
public class MoTwoFactorValidateOtpOverSms extends HttpServlet {
    private final static Log LOGGER = LogFactory.getLog(MoTwoFactorValidateOtpOverSms.class);
    /**
     * Bundled template, used only when the plugin settings hold no custom template text.
     */
    private static final String VALIDATE_VM_PATH = "/templates/com/lanvirio/twofactor/crowd/validate_otpoversms.vm";
    /**
     * The renderer is fixed at construction, while the other four collaborators can be replaced
     * through their setters.
     */
    private final TemplateRenderer renderer;
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorCrowdPluginSettings pluginSettings;

    /**
     * Receives every collaborator that both handlers use. Neither handler works until all of them
     * are set.
     */
    public MoTwoFactorValidateOtpOverSms(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorPluginHandler pluginHandler, MoTwoFactorCrowdPluginSettings pluginSettings) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
        this.pluginSettings = pluginSettings;
    }

    /**
     * Renders the code-entry page and, on the first visit of a session, sends the code by SMS.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorValidateOtpOverSms doGet called");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        List<String> enabled2faMethods = settings.get2FAMethodForUserList();
        List<String> enabledBackupMethods = settings.getBackupMethodForUserList();
        // The page is offered if SMS codes appear in either list. For example, primary ["TOTP"]
        // and backup ["OtpOverSms"] passes, and only when both lists lack it is the user sent to
        // another configured method.
        if (!enabled2faMethods.contains("OtpOverSms") && !enabledBackupMethods.contains("OtpOverSms")) {
            String redirectToAnotherMethodUrl = pluginHandler.findValidUrlToRedirect(username, request);
            LOGGER.debug("Redirecting to another enabled and configured method = " + redirectToAnotherMethodUrl);
            response.sendRedirect(redirectToAnotherMethodUrl);
            return;
        }
        // Requires a logged-in user, handler permission for this page, and a URL check for
        // "Validate_OtpOverSms". If any one fails, the handler redirects instead of rendering.
        if (StringUtils.isNotBlank(username) && pluginHandler.isPageAllowed("OtpOverSms", username) && MoTwoFactorUtility.isValidUrlForUser(username, settings, "Validate_OtpOverSms")) {
            UserProfile user = pluginConfiguration.getCrowdUser(username);
            // Falls back to the session's username when the profile gives a blank name.
            String displayName = user.getUsername();
            if (StringUtils.isBlank(displayName)) {
                displayName = username;
            }
            HashMap<String, Object> context = new HashMap<>();
            context.put("username", displayName);
            context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/console/logoff.action"));
            context.put("baseUrl", pluginConfiguration.getBaseUrl());
            // Two user-settings objects are fetched. The first feeds the remember-me duration and
            // the method list, the second the phone fields.
            MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
            context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());
            MoTwoFactorCommonUserSettings twoFactorUserSettings = settings.getUserSettings(username);
            LOGGER.debug("User Details for : " + username + " is :" + twoFactorUserSettings);
            String countryCode = twoFactorUserSettings.getCountryCode();
            String mobileNumber = twoFactorUserSettings.getMobileNumber();
            // The remember-me option is hidden for Internet Explorer even when the global setting
            // enables it.
            Boolean enableRememberMeDevice = BooleanUtils.toBoolean(settings.getEnableRememberMeDevice()) && !BooleanUtils.toBoolean(isInternetExplorer(request));
            context.put("enableRememberMeDevice", enableRememberMeDevice);
            Boolean allowUserSpecificRememberMeDeviceDuration = BooleanUtils.toBoolean(settings
                    .getAllowUserSpecificRememberMeDeviceDuration()) && !BooleanUtils.toBoolean(
                    isInternetExplorer(request));
            context.put("allowUserSpecificRememberMeDeviceDuration",
                    allowUserSpecificRememberMeDeviceDuration);
            int userSpecificRememberMeDeviceDuration = twoFactorUserClass
                    .getUserSpecificRememberMeDeviceDuration();
            // A stored value of zero means the user has no own duration, so the global one is
            // shown. For example, user 0 and global 30 shows 30, while user 7 shows 7.
            if (userSpecificRememberMeDeviceDuration == NumberUtils.INTEGER_ZERO) {
                context.put("userSpecificRememberMeDeviceDuration", settings.getRememberMeDeviceDuration());
            } else {
                context.put("userSpecificRememberMeDeviceDuration", userSpecificRememberMeDeviceDuration);
            }
            List<String> errorMessage = new ArrayList<>();
            HttpSession session = request.getSession();
            // A code is sent only when the session has no "sms_otp_code" yet, so reloading the
            // page does not trigger a new SMS. Asking for another code goes through doPost's
            // resend path.
            if (session.getAttribute("sms_otp_code") == null) {
                try {
                    // An unconfigured gateway becomes a message on the page rather than an error.
                    if (BooleanUtils.toBoolean(pluginHandler.isSmsGatewayConfigured())) {
                        pluginHandler.sendOtpOnSms(request, pluginConfiguration.getCrowdUser(username), countryCode, mobileNumber);
                    } else {
                        errorMessage.add("Issue with sending SMS on mobile. SMS gateway is not Configured. Please contact the administrator.");
                    }
                } catch (Exception e) {
                    errorMessage.add("Issue with sending SMS on mobile. Please contact the administrator.");
                }
            }
            context.put("errorMessage", errorMessage);
            // doGet never reports success; only a resend in doPost fills this.
            context.put("successMessage", "");
            context.put("countryCode", countryCode);
            context.put("mobileNumber", mobileNumber);
            List<String> configuredMethodList = twoFactorUserClass.getConfigured2FAMethodsByUser();
            // Drops this method from the user's configured list, so only other methods count
            // toward the link to the method list.
            configuredMethodList.removeAll(Collections.singleton("OtpOverSms"));
            int enabledAndConfiguredPrimaryAndBackupMethods = 0;
            for (String configuredMethod : configuredMethodList) {
                //if the method is configured and enabled
                if (pluginHandler.isPageAllowed(configuredMethod, username) && enabled2faMethods.contains(configuredMethod) || enabledBackupMethods.contains(configuredMethod)) {
                    enabledAndConfiguredPrimaryAndBackupMethods++;
                }
            }
            Boolean shouldShowLinkToListMethod = Boolean.FALSE;
            // One other usable method is enough to show the link to the method-list page and to
            // supply its URL.
            if (enabledAndConfiguredPrimaryAndBackupMethods >= 1) {
                shouldShowLinkToListMethod = Boolean.TRUE;
                context.put("validate2faMethodListUrl", pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_2famethodlist"));
            }
            context.put("shouldShowLinkToValidateListMethod", shouldShowLinkToListMethod);
            String template = pluginSettings.getValidateOtpOverSmsTemplate();
            // A non-blank custom template is rendered as a fragment, with the content type set
            // explicitly. Otherwise the bundled file is rendered straight into the response
            // writer.
            if (StringUtils.isNotBlank(template)) {
                String result = renderer.renderFragment(template, context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
                return;
            }
            renderer.render(VALIDATE_VM_PATH, context, response.getWriter());
        } else {
            pluginHandler.redirectToValidUrl(request, response);
        }
    }

    /**
     * Handles both the resend link and code submission, then re-renders the page unless it
     * redirected.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorValidateOtpOverSms doPost called");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        // Only the user and page permission are checked here, not the enabled-method lists or the
        // URL check done in doGet.
        if (StringUtils.isNotBlank(username) && pluginHandler.isPageAllowed("OtpOverSms", username)) {
            LOGGER.debug("User is valid user");
            ArrayList<String> errorMessage = new ArrayList<>();
            String successMessage = "";
            MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
            MoTwoFactorCommonUserSettings twoFactorUserSettings = settings.getUserSettings(username);
            LOGGER.debug("User Details for : " + username + " is :" + twoFactorUserSettings);
            String countryCode = twoFactorUserSettings.getCountryCode();
            String mobileNumber = twoFactorUserSettings.getMobileNumber();
            // BooleanUtils.toBoolean accepts values such as "true", "yes" or "on",
            // case-insensitively. Anything else, including a missing parameter, means a code was
            // submitted.
            if (BooleanUtils.toBoolean(request.getParameter("resendOtpLinkClicked"))) {
                LOGGER.debug("Resend OTP link clicked");
                try {
                    if (BooleanUtils.toBoolean(pluginHandler.isSmsGatewayConfigured())) {
                        pluginHandler.sendOtpOnSms(request, pluginConfiguration.getCrowdUser(username), countryCode, mobileNumber);
                        // The success text is set only when sendOtpOnSms returned without
                        // throwing.
                        successMessage = "Successfully resend the OTP to your mobile.";
                    } else {
                        errorMessage.add("Issue with sending OTP on Mobile. SMS Gateway is not Configured. Please contact the administrator.");
                    }
                } catch (Exception e) {
                    errorMessage.add("Issue with sending OTP on Mobile. Please contact to admin");
                }
            } else {
                LOGGER.debug("Checking OTP validation");
                // A missing parameter becomes an empty string, and the value is trimmed and
                // sanitized before the format check.
                String otp = MoTwoFactorUtility.sanitizeText(StringUtils.trimToEmpty(request.getParameter("otpCode")));
                // A badly formatted code skips both validation paths and is handled as a failed
                // attempt by the outer else branch.
                if (MoTwoFactorUtility.isValidNumberFormat(otp)) {
                    LOGGER.debug("OTP format is valid");
                    HttpSession session = request.getSession(true);
                    Boolean isValid = false;
                    // There are two validation paths. With the "lanviRio Gateway" the code is
                    // checked by the handler against the transaction id kept in the session, and
                    // any exception there counts as an invalid code. Otherwise the code is
                    // compared with the copy and expiry time held in the session.
                    if (StringUtils.equals(settings.getSmsGateway(), "lanviRio Gateway")) {
                        // The transaction id kept in the session identifies which sent code the
                        // gateway should check this entry against.
                        String txId = (String) session.getAttribute("txId");
                        LOGGER.debug("txId: " + txId);
                        try {
                            // The current time is passed along, so the handler can judge expiry on
                            // its side.
                            isValid = pluginHandler.validateOtpUsingLanviRioGateway(System.currentTimeMillis(), otp, txId);
                        } catch (Exception e) {
                            // isValid stays false here, so the exception is treated exactly like a
                            // wrong code.
                            LOGGER.error("Error occurred while validating OTP via lanviRio Gateway");
                        }
                        if (!isValid) {
                            errorMessage.add("Invalid OTP Entered.");
                        }
                    } else {
                        // The stored copy is sanitized the same way as the input, so both sides
                        // are compared in the same form. The comparison ignores case.
                        String storedOtpCode = (String) session.getAttribute("sms_otp_code");
                        storedOtpCode = MoTwoFactorUtility.sanitizeText(storedOtpCode);
                        if (StringUtils.equalsIgnoreCase(otp, storedOtpCode)) {
                            long currentTimeInMili = System.currentTimeMillis();
                            // The expiry is held as epoch milliseconds and is read only after the
                            // code itself matched.
                            long storedOtpExpiryTime = (long) session.getAttribute("otp_expiry_time");
                            // The check is strict: at exactly the expiry instant the code is
                            // already rejected. For example, expiry 1000 ms ahead passes, and 0 ms
                            // ahead fails.
                            if (currentTimeInMili < storedOtpExpiryTime) {
                                isValid = true;
                            } else {
                                isValid = false;
                                errorMessage.add("OTP is Valid. But Time Expired.");
                            }
                        } else {
                            isValid = false;
                            errorMessage.add("Invalid OTP Entered");
                        }
                    }
                    // A valid code leads to an audit entry, session cleanup, optional device
                    // remembering, then a redirect.
                    if (isValid) {
                        // add info to audit log
                        pluginHandler.storeAuditLogs(username, MoTwoFactorUtility
                                .getCurrentIpAddress(request, settings), "Login Successful", "OTP Over SMS");
                        LOGGER.debug("OTP validated Successfully...");
                        // Clears the session keys of this sent code. "sms_otp_code" is not among
                        // them.
                        session.removeAttribute("txId");
                        session.removeAttribute("otp_expiry_time");
                        session.removeAttribute("last_otp_sent_time");
                        session.removeAttribute("countryCode");
                        session.removeAttribute("mobileNumber");
                        // Boolean.parseBoolean accepts only "true" in any case, which is stricter
                        // than the toBoolean used for the resend flag.
                        if (Boolean.parseBoolean(request.getParameter("rememberMeOnThisDevice"))) {
                            String deviceDetails = MoTwoFactorUtility.getDeviceDetails(request);
                            LOGGER.debug("Current Device Details : " + deviceDetails);
                            List<String> rememberMeDeviceDetails = twoFactorUserClass.getRememberMeDeviceDetails();
                            // Blank device details skip remembering entirely, and the login still
                            // succeeds.
                            if (StringUtils.isNotBlank(deviceDetails)) {
                                LOGGER.debug("Device details is not a blank");
                                LOGGER.debug("Stored Device Details : " + rememberMeDeviceDetails);
                                // The global duration in days is both the default and the upper
                                // bound for a user-chosen value.
                                int rememberDeviceDuration = settings.getRememberMeDeviceDuration();
                                Calendar calendar = Calendar.getInstance();
                                if (settings.getAllowUserSpecificRememberMeDeviceDuration()) {
                                    LOGGER.debug("Inside AllowUserSpecificRememberMeDeviceDuration");
                                    String userSpecificRememberMeDeviceDurationString = request.getParameter("userSpecificRememberMeDeviceDuration");
                                    LOGGER.debug("userSpecificRememberMeDeviceDurationString" + userSpecificRememberMeDeviceDurationString);
                                    if (StringUtils.isNotBlank(userSpecificRememberMeDeviceDurationString)) {
                                        try {
                                            // if allow user specific remember device
                                            // duration is true and if user has not
                                            // set the number of days then use default
                                            // value and if user has set the number of
                                            // days then store that number and add that
                                            // number in current time
                                            int userSpecificRememberMeDeviceDuration = Integer
                                                    .parseInt(userSpecificRememberMeDeviceDurationString);
                                            // With a global value of 30, "7" gives 7 days and is
                                            // saved as the user's own value. "0" or "45" falls
                                            // back to 30 without saving.
                                            if (userSpecificRememberMeDeviceDuration > 0
                                                    && userSpecificRememberMeDeviceDuration <= rememberDeviceDuration) {
                                                calendar.add(Calendar.DAY_OF_MONTH, userSpecificRememberMeDeviceDuration);
                                                twoFactorUserClass
                                                        .setUserSpecificRememberMeDeviceDuration(userSpecificRememberMeDeviceDuration);
                                            } else {
                                                calendar.add(Calendar.DAY_OF_MONTH, rememberDeviceDuration);
                                            }
                                        } catch (NumberFormatException e) {
                                            // A non-numeric entry such as "abc" also falls back to
                                            // the global duration.
                                            calendar.add(Calendar.DAY_OF_MONTH, rememberDeviceDuration);
                                        }
                                    } else {
                                        calendar.add(Calendar.DAY_OF_MONTH, rememberDeviceDuration);
                                    }
                                } else {
                                    calendar.add(Calendar.DAY_OF_MONTH, rememberDeviceDuration);
                                }
                                // Turns the shifted calendar into the epoch-millisecond expiry
                                // written after "=====".
                                Date date = calendar.getTime();
                                long newTimeInMili = date.getTime();
                                Boolean containsDeviceInList = Boolean.FALSE;
                                for (int i = 0; i < rememberMeDeviceDetails.size(); i++) {
                                    String device = rememberMeDeviceDetails.get(i);
                                    // Stored entries look like "details=====millis", so a
                                    // containment match finds this device. Only the first match is
                                    // rewritten, with the new expiry.
                                    if (StringUtils.containsIgnoreCase(device, deviceDetails)) {
                                        LOGGER.debug("Changing device details time : " + newTimeInMili);
                                        containsDeviceInList = Boolean.TRUE;
                                        rememberMeDeviceDetails.set(i, deviceDetails.concat(
                                                "=====" + newTimeInMili));
                                        break;
                                    }
                                }
                                // Only a device not already in the list is a candidate for a new
                                // entry.
                                if (!BooleanUtils.toBoolean(containsDeviceInList)) {
                                    // A new entry needs at least three "||"-separated fields.
                                    // "a||b||c" is added, while "a||b" is only logged and dropped.
                                    if ((deviceDetails.split("\\|\\|").length) > 2) {
                                        LOGGER.debug("Adding device details with time : " + newTimeInMili);
                                        rememberMeDeviceDetails.add(deviceDetails
                                                .concat("=====" + newTimeInMili));
                                    } else {
                                        LOGGER.debug("Invalid Device Details : " + deviceDetails);
                                    }
                                }
                                // store stored details to user settings
                                twoFactorUserClass.setRememberMeDeviceDetails(rememberMeDeviceDetails);
                                LOGGER.debug("After change Device Details : " + rememberMeDeviceDetails);
                                settings.setUserSettings(username, twoFactorUserClass);
                            }
                        }
                        // Marks the session verified and ends the two-factor flow. The user is
                        // then recorded as configured and sent on, and the return skips rendering.
                        session.setAttribute("2fa_verification", true);
                        session.removeAttribute("executing_2fa_flow");
                        settings.addTo2FAConfiguredUsersList(username);
                        pluginHandler.redirectToValidUrl(request, response);
                        return;
                    } else {
                        // A wrong or expired code is logged as a failed login before the lock
                        // check.
                        pluginHandler.storeAuditLogs(username, MoTwoFactorUtility
                                .getCurrentIpAddress(request, settings), "Login Failed", "OTP Over SMS");
                        // Locking is considered only when checkBruteForceInvalidAttemptAction
                        // returns false. If shouldLockedOutUser then agrees, the user is locked,
                        // logged out and sent to the locked page.
                        if (!BooleanUtils.toBoolean(pluginHandler.checkBruteForceInvalidAttemptAction(request))) {
                            if (BooleanUtils.toBoolean(pluginHandler.shouldLockedOutUser(username))) {
                                LOGGER.debug("User has exceeded number of invalid attempts");
                                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility
                                        .getCurrentIpAddress(request, settings), "Temporarily Locked", "OTP Over SMS");
                                pluginHandler.performBruteForceUserLockAction(username, request);
                                pluginHandler.performUserLogout(request, response, username);
                                response.sendRedirect(pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/user_locked"));
                                return;
                            }
                        }
                        errorMessage.add("Invalid OTP. Please add valid one.");
                        LOGGER.debug("Invalid OTP. Please add valid one.");
                        // Extra warnings appear only when exactly 2 or 1 attempts remain. Any
                        // other count adds none.
                        Integer loginAttemptsLeft = pluginHandler.checkNumberOfLoginAttemptsLeft(request, username);
                        if (loginAttemptsLeft == 2) {
                            LOGGER.debug("Only a last 2 login attempts left");
                            errorMessage.add("You will be locked out of your account after next 2 invalid login attempts!");
                        } else if (loginAttemptsLeft == 1) {
                            LOGGER.debug("Last login attempt");
                            errorMessage.add("This is your last login attempt! Incorrect answers will lock you out of your account.");
                        }
                    }
                } else {
                    // A malformed code goes through the same audit, lock and warning steps as a
                    // wrong one.
                    pluginHandler.storeAuditLogs(username, MoTwoFactorUtility
                            .getCurrentIpAddress(request, settings), "Login Failed", "OTP Over SMS");
                    if (!BooleanUtils.toBoolean(pluginHandler.checkBruteForceInvalidAttemptAction(request))) {
                        if (BooleanUtils.toBoolean(pluginHandler.shouldLockedOutUser(username))) {
                            LOGGER.debug("User has exceeded number of invalid attempts");
                            pluginHandler.storeAuditLogs(username, MoTwoFactorUtility
                                    .getCurrentIpAddress(request, settings), "Temporarily Locked", "OTP Over SMS");
                            pluginHandler.performBruteForceUserLockAction(username, request);
                            pluginHandler.performUserLogout(request, response, username);
                            response.sendRedirect(pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/user_locked"));
                            return;
                        }
                    }
                    errorMessage.add("Invalid OTP. Please add valid one.");
                    LOGGER.debug("Invalid OTP. Please add valid one.");
                    Integer loginAttemptsLeft = pluginHandler.checkNumberOfLoginAttemptsLeft(request, username);
                    if (loginAttemptsLeft == 2) {
                        LOGGER.debug("Only a last 2 login attempts left");
                        errorMessage.add("You will be locked out of your account after next 2 invalid login attempts!");
                    } else if (loginAttemptsLeft == 1) {
                        LOGGER.debug("Last login attempt");
                        errorMessage.add("This is your last login attempt! Incorrect answers will lock you out of your account.");
                    }
                }
            }
            // Reached after a resend or a failed check. It rebuilds the same context as doGet but
            // carries this request's messages and sends no SMS.
            UserProfile user = pluginConfiguration.getCrowdUser(username);
            String displayName = user.getUsername();
            if (StringUtils.isBlank(displayName)) {
                displayName = username;
            }
            HashMap<String, Object> context = new HashMap<>();
            context.put("username", displayName);
            context.put("errorMessage", errorMessage);
            context.put("successMessage", successMessage);
            context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/console/logoff.action"));
            context.put("baseUrl", pluginConfiguration.getBaseUrl());
            context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());
            Boolean enableRememberMeDevice = BooleanUtils.toBoolean(settings.getEnableRememberMeDevice()) && !BooleanUtils.toBoolean(isInternetExplorer(request));
            context.put("enableRememberMeDevice", enableRememberMeDevice);
            Boolean allowUserSpecificRememberMeDeviceDuration = BooleanUtils.toBoolean(settings
                    .getAllowUserSpecificRememberMeDeviceDuration()) && !BooleanUtils.toBoolean(isInternetExplorer(request));
            context.put("allowUserSpecificRememberMeDeviceDuration",
                    allowUserSpecificRememberMeDeviceDuration);
            int userSpecificRememberMeDeviceDuration = twoFactorUserClass
                    .getUserSpecificRememberMeDeviceDuration();
            if (userSpecificRememberMeDeviceDuration == NumberUtils.INTEGER_ZERO) {
                context.put("userSpecificRememberMeDeviceDuration", settings.getRememberMeDeviceDuration());
            } else {
                context.put("userSpecificRememberMeDeviceDuration", userSpecificRememberMeDeviceDuration);
            }
            context.put("countryCode", countryCode);
            context.put("mobileNumber", mobileNumber);
            List<String> configuredMethodList = twoFactorUserClass.getConfigured2FAMethodsByUser();
            configuredMethodList.removeAll(Collections.singleton("OtpOverSms"));
            int enabledAndConfiguredPrimaryAndBackupMethods = 0;
            // Fetched here because doPost, unlike doGet, did not read them earlier.
            List<String> enabled2faMethods = settings.get2FAMethodForUserList();
            List<String> enabledBackupMethods = settings.getBackupMethodForUserList();
            for (String configuredMethod : configuredMethodList) {
                //if the method is configured and enabled
                if (pluginHandler.isPageAllowed(configuredMethod, username) && enabled2faMethods.contains(configuredMethod)|| enabledBackupMethods.contains(configuredMethod)) {
                    enabledAndConfiguredPrimaryAndBackupMethods++;
                }
            }
            Boolean shouldShowLinkToListMethod = Boolean.FALSE;
            if (enabledAndConfiguredPrimaryAndBackupMethods >= 1) {
                shouldShowLinkToListMethod = Boolean.TRUE;
                context.put("validate2faMethodListUrl", pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_2famethodlist"));
            }
            context.put("shouldShowLinkToValidateListMethod", shouldShowLinkToListMethod);
            // Same choice as in doGet between the stored fragment and the bundled file.
            String template = pluginSettings.getValidateOtpOverSmsTemplate();
            if (StringUtils.isNotBlank(template)) {
                String result = renderer.renderFragment(template, context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
                return;
            }
            renderer.render(VALIDATE_VM_PATH, context, response.getWriter());
        } else {
            // A blank user or a disallowed page gets a redirect and no page.
            pluginHandler.redirectToValidUrl(request, response);
        }
    }

    /**
     * Check if the browser is internet explorer
     *
     * @param request request object
     * @return true if browser is internet explorer
     */
    private Boolean isInternetExplorer(HttpServletRequest request) {
        // A missing header gives no match, so the method returns false.
        String userAgent = request.getHeader("user-agent");
        // The test is > 0, so a token at the very start of the header is not counted. The
        // "Trident/" token also matches IE versions whose header lacks "MSIE".
        if ((StringUtils.indexOfIgnoreCase(userAgent, "MSIE") > 0)
                || (StringUtils.indexOfIgnoreCase(userAgent, "Trident/") > 0)) {
            LOGGER.debug("Browser is IE");
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public TemplateRenderer getRenderer() {
        return renderer;
    }

    public MoTwoFactorCommonPluginSettings getSettings() {
        return settings;
    }

    /**
     * The setters replace collaborators that both handlers read on every later request.
     */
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
