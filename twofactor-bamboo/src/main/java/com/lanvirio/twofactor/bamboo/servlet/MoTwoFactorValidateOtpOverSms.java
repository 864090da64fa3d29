/*
 * Runs the SMS one-time-password step of a Bamboo two-factor login: GET renders the code entry
 * page and sends a code when the session holds none, and POST either resends the code or checks
 * the submitted one. Both handlers first redirect to another method when OtpOverSms is in neither
 * the enabled primary list nor the enabled backup list. Both then build the same template context:
 * display name, URLs, remember-me flags, phone details and the method-list link. The POST check
 * reads sms_otp_code, otp_expiry_time and txId from the session, and GET sends only while
 * sms_otp_code is absent, so those attributes tie the two requests together. A successful check
 * marks the session verified and hands off to the handler's redirect; repeated failures can lock
 * the user out and log them off.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.bamboo.MoTwoFactorBambooPluginSettings;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Servlet with no state of its own across requests; each request reads users, settings and session
 * data through the injected collaborators.
 */
public class MoTwoFactorValidateOtpOverSms extends HttpServlet {
    private static Log LOGGER = LogFactory.getLog(MoTwoFactorValidateOtpOverSms.class);
    /**
     * Classpath Velocity template used only when pluginSettings returns a blank custom template.
     */
    private static final String VALIDATE_VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/validate_otpoversms.vm";
    private final TemplateRenderer renderer;
    /**
     * Holds both the global two-factor options and the per-user records read and written by both
     * handlers.
     */
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;
    /**
     * Supplies the optional custom page markup that, when not blank, replaces the classpath
     * template.
     */
    private MoTwoFactorBambooPluginSettings pluginSettings;

    /**
     * All collaborators arrive through the constructor; the setters further down can replace every
     * one except the renderer, which is final.
     */
    public MoTwoFactorValidateOtpOverSms(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings,
                                         MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorPluginHandler pluginHandler, MoTwoFactorBambooPluginSettings pluginSettings) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
        this.pluginSettings = pluginSettings;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorValidateOtpOverSms doGet called");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        List<String> enabled2faMethods = settings.get2FAMethodForUserList();
        List<String> enabledBackupMethods = settings.getBackupMethodForUserList();
        // The nested checks redirect only when OtpOverSms is missing from both lists, so a method
        // enabled only as a backup still reaches the page.
        if (!enabled2faMethods.contains("OtpOverSms")) {
            if (!enabledBackupMethods.contains("OtpOverSms")) {
                String redirectToAnotherMethodUrl = pluginHandler.findValidUrlToRedirect(username, request);
                LOGGER.debug("Redirecting to another enabled and configured method = " + redirectToAnotherMethodUrl);
                response.sendRedirect(redirectToAnotherMethodUrl);
                return;
            }
        }
        // A blank username or a failed per-user URL check for "Validate_OtpOverSms" skips the page
        // entirely and goes to the handler's redirect at the else branch.
        if (StringUtils.isNotBlank(username) && (MoTwoFactorUtility.isValidUrlForUser(username, settings, "Validate_OtpOverSms"))) {
            UserProfile userProfile = pluginConfiguration.getBambooUser(username);
            String displayName = userProfile.getFullName();
            // Falls back to the login name so the page always has something to greet the user
            // with.
            if(StringUtils.isBlank(displayName))
                displayName = username;
            HashMap<String, Object> context = new HashMap<>();
            context.put("username", displayName);

            context.put("logoutUrl",pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
            context.put("baseUrl", pluginConfiguration.getBaseUrl());

            MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
            LOGGER.debug("User Details for : " + username + " is :" + twoFactorUserClass);

            String countryCode = twoFactorUserClass.getCountryCode();
            String mobileNumber = twoFactorUserClass.getMobileNumber();

            // The remember-me option is shown only when it is enabled globally and the browser is
            // not detected as Internet Explorer.
            Boolean enableRememberMeDevice = (BooleanUtils.toBoolean(settings.getEnableRememberMeDevice())
                    && !BooleanUtils.toBoolean(isInternetExplorer(request)));
            context.put("enableRememberMeDevice", enableRememberMeDevice);
            Boolean allowUserSpecificRememberMeDeviceDuration=(BooleanUtils.toBoolean(settings.getAllowUserSpecificRememberMeDeviceDuration())
                    && !BooleanUtils.toBoolean(isInternetExplorer(request)));
            context.put("allowUserSpecificRememberMeDeviceDuration",allowUserSpecificRememberMeDeviceDuration);
            int userSpecificRememberMeDeviceDuration=twoFactorUserClass.getUserSpecificRememberMeDeviceDuration();
            // A stored value of 0 means the user has no duration of their own, so the global one
            // is shown. For example, user value 0 and global 30 puts 30 in the context, while user
            // value 7 puts 7.
            if(userSpecificRememberMeDeviceDuration==NumberUtils.INTEGER_ZERO) {
                context.put("userSpecificRememberMeDeviceDuration", settings.getRememberMeDeviceDuration());
            }
            else {
                context.put("userSpecificRememberMeDeviceDuration", userSpecificRememberMeDeviceDuration);
            }
            List<String> errorMessage = new ArrayList<>();

            HttpSession session = request.getSession();

            // Sending only while no code is in the session keeps a page reload from sending
            // another SMS; resending goes through the POST resendOtpLinkClicked path instead.
            if(session.getAttribute("sms_otp_code") == null) {
                // A missing gateway and a send exception both end up as messages in errorMessage,
                // and the page still renders so the user sees them.
                try {
                    if(BooleanUtils.toBoolean(pluginHandler.isSmsGatewayConfigured())) {
                        pluginHandler.sendOtpOnSms(request, pluginConfiguration.getBambooUser(username), countryCode, mobileNumber);
                    }else {
                        errorMessage.add("Issue with sending SMS on mobile. SMS gateway is not Configured. Please contact the administrator.");
                    }
                } catch (Exception e) {
                    errorMessage.add("Issue with sending SMS on mobile. Please contact the administrator.");
                    LOGGER.debug("An error occurred while sending the OTP over SMS " + e);
                }
            }
            context.put("errorMessage", errorMessage);
            context.put("successMessage", "");
            context.put("countryCode",countryCode);
            context.put("mobileNumber",mobileNumber);
            context.put("multiLingualSupportToggle",settings.getMultiLingualSupportToggle());
            //getting configured configured method list and removing current methodType from list.
            List<String> configuredMethodList = twoFactorUserClass.getConfigured2FAMethodsByUser();
            // Removes every copy of the current method, so only other methods count toward the
            // link below.
            configuredMethodList.removeAll(Collections.singleton("OtpOverSms"));
            int enabledAndConfiguredPrimaryAndBackupMethods=0;
            // Counts configured methods still enabled as primary or backup. Example: configured
            // [OtpOverSms, TOTP, Email], primary [OtpOverSms, TOTP], backup [] leaves [TOTP,
            // Email] after removal and counts 1, so the link is shown.
            for(String configuredMethod:configuredMethodList){
                if (enabled2faMethods.contains(configuredMethod) || enabledBackupMethods.contains(configuredMethod)) {
                    enabledAndConfiguredPrimaryAndBackupMethods++;
                }
            }
            Boolean shouldShowLinkToListMethod = Boolean.FALSE;
            if (enabledAndConfiguredPrimaryAndBackupMethods >= 1) {
                shouldShowLinkToListMethod = Boolean.TRUE;
                context.put("validate2faMethodListUrl",pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_2famethodlist"));
            }
            context.put("shouldShowLinkToValidateListMethod", shouldShowLinkToListMethod);
            // A non-blank custom template is rendered as a string fragment and written directly;
            // the return keeps the classpath template from being written as well.
            String template = pluginSettings.getValidateOtpOverSmsTemplate();
            if(StringUtils.isNotBlank(template)) {
                String result = renderer.renderFragment(template, context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
                return;
            }
            response.setContentType("text/html;charset=utf-8");

            renderer.render(VALIDATE_VM_PATH, context, response.getWriter());
        } else {
            // Reached for a blank username or a URL this user may not open.
            pluginHandler.redirectToValidUrl(request, response);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorValidateOtpOverSms doPost called");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        // Same guard as doGet, written as one condition: redirect only when OtpOverSms is enabled
        // neither as primary nor as backup.
        if (!settings.get2FAMethodForUserList().contains("OtpOverSms")
                && !settings.getBackupMethodForUserList().contains("OtpOverSms")) {
            String redirectToAnotherMethodUrl = pluginHandler.findValidUrlToRedirect(username, request);
            LOGGER.debug("Redirecting to another enabled and configured method = " + redirectToAnotherMethodUrl);
            response.sendRedirect(redirectToAnotherMethodUrl);
            return;
        }

        // Unlike doGet, this only requires a non-blank user and does not call isValidUrlForUser.
        if (StringUtils.isNotBlank(username)) {
            LOGGER.debug("User is valid user");
            ArrayList<String> errorMessage = new ArrayList<>();
            String successMessage = "";
            MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
            LOGGER.debug("User Details for : " + username + " is :" + twoFactorUserClass);

            String countryCode = twoFactorUserClass.getCountryCode();
            String mobileNumber = twoFactorUserClass.getMobileNumber();

            // BooleanUtils.toBoolean treats values such as "true", "yes" and "on" as true;
            // anything else, including a missing parameter, goes to OTP checking.
            if(BooleanUtils.toBoolean(MoTwoFactorUtility.sanitizeText(request.getParameter("resendOtpLinkClicked")))) {
                LOGGER.debug("Resend OTP link clicked");
                try {
                    if(BooleanUtils.toBoolean(pluginHandler.isSmsGatewayConfigured())) {
                        pluginHandler.sendOtpOnSms(request, pluginConfiguration.getBambooUser(username), countryCode, mobileNumber);
                        // This message goes to the re-rendered page through the successMessage
                        // context entry; the error branches leave it empty.
                        successMessage = "Successfully resend the OTP to your mobile.";
                    }else {
                        errorMessage.add("Issue with sending OTP on Mobile. SMS Gateway is not Configured. Please contact the administrator.");
                    }
                } catch (Exception e) {
                    errorMessage.add("Issue with sending OTP on Mobile. Please contact the admin");
                    LOGGER.debug("An error occurred while sending the OTP over SMS " + e);
                }
            } else {
                LOGGER.debug("Checking OTP validation");
                // trimToEmpty turns a missing parameter into "", so the format check below sees a
                // string rather than null.
                String otp = StringUtils.trimToEmpty(MoTwoFactorUtility.sanitizeText(request.getParameter("otpCode")));

                // Input that fails the format check is treated as a failed attempt in the outer
                // else branch, with the same audit and lockout logic as a wrong code.
                if (MoTwoFactorUtility.isValidNumberFormat(otp)) {
                    LOGGER.debug("OTP is Valid");
                    // getSession(true) creates a session if none exists, so the attribute reads
                    // below still have a session to read from, even if it is empty.
                    HttpSession session = request.getSession(true);
                    Boolean isValid = Boolean.FALSE;

                    // When the configured gateway is this named one, checking is handed to the
                    // handler with the current time, the code and the session's txId; an exception
                    // is only logged and leaves isValid false.
                    if (StringUtils.equals(settings.getSmsGateway(), "lanviRio Gateway")) {
                        String txId = (String) session.getAttribute("txId");
                        txId = MoTwoFactorUtility.sanitizeText(txId);
                        LOGGER.debug("txId: " + txId);

                        try {
                            isValid = pluginHandler.validateOtpUsingLanviRioGateway(System.currentTimeMillis(), otp, txId);
                        } catch (Exception e) {
                            LOGGER.error("Error occurred while validating OTP via lanviRio Gateway" + e);
                        }
                        if(!isValid)
                            errorMessage.add("Invalid OTP Entered.");

                    } else {
                        // Local check: the code must match the session copy ignoring case and be
                        // entered strictly before the stored expiry. Example: expiry 1,000,000 ms
                        // passes at 999,999 and fails at 1,000,000.
                        String storedOtpCode = (String) session.getAttribute("sms_otp_code");
                        storedOtpCode = MoTwoFactorUtility.sanitizeText(storedOtpCode);
                        if (StringUtils.equalsIgnoreCase(otp, storedOtpCode)) {
                            long currentTimeInMili = System.currentTimeMillis();
                            long storedOtpExpiryTime = (Long) session.getAttribute("otp_expiry_time");

                            if (currentTimeInMili < storedOtpExpiryTime) {
                                isValid = Boolean.TRUE;
                            } else {
                                isValid = Boolean.FALSE;
                                errorMessage.add("OTP is Valid. But Time Expired.");
                            }

                        } else {
                            isValid = Boolean.FALSE;
                            errorMessage.add("Invalid OTP Entered");
                        }
                    }

                    // Success path: audit, clear the send-related session attributes, optionally
                    // remember the device, then mark the session verified and redirect.
                    if (isValid) {
                        LOGGER.debug("OTP validated Successfully...");
                        // AUDIT
                        pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "Login Successful", "OTP Over SMS");

                        session.removeAttribute("txId");
                        session.removeAttribute("otp_expiry_time");
                        session.removeAttribute("last_otp_sent_time");
                        session.removeAttribute("countryCode");
                        session.removeAttribute("mobileNumber");

                        // Boolean.parseBoolean returns true only for "true" in any case, so a
                        // missing checkbox value means false.
                        Boolean rememberMeOnThisDevice=Boolean.parseBoolean(MoTwoFactorUtility.sanitizeText(request.getParameter("rememberMeOnThisDevice")));

                        if(BooleanUtils.toBoolean(rememberMeOnThisDevice)){
                            String deviceDetails = MoTwoFactorUtility.getDeviceDetails(request);
                            LOGGER.debug("Current Device Details : "+deviceDetails);
                            List<String> rememberMeDeviceDetails = twoFactorUserClass.getRememberMeDeviceDetails();
                            // Blank device details skip the remember-me update entirely, including
                            // saving the user settings.
                            if(StringUtils.isNotBlank(deviceDetails)) {
                                LOGGER.debug("Device details is not a blank");
                                LOGGER.debug("Stored Device Details : "+rememberMeDeviceDetails);
                                // Durations are whole days added to the current time with
                                // Calendar.DATE, e.g. now plus 30 days when the global value is
                                // 30.
                                int rememberDeviceDuration = settings.getRememberMeDeviceDuration();
                                Calendar calendar=Calendar.getInstance();
                                if(settings.getAllowUserSpecificRememberMeDeviceDuration()){
                                    LOGGER.debug("Inside AllowUserSpecificRememberMeDeviceDuration");
                                    // With user durations allowed, a numeric request value sets
                                    // the expiry and is also stored on the user record; a blank or
                                    // non-numeric value falls back to the global duration.
                                    String userSpecificRememberMeDeviceDurationString=request.getParameter("userSpecificRememberMeDeviceDuration");
                                    LOGGER.debug("userSpecificRememberMeDeviceDurationString"+userSpecificRememberMeDeviceDurationString);
                                    if(StringUtils.isNotBlank(userSpecificRememberMeDeviceDurationString)) {
                                        try {
                                            int userSpecificRememberMeDeviceDuration = Integer.parseInt(userSpecificRememberMeDeviceDurationString);
                                            calendar.add(Calendar.DATE, userSpecificRememberMeDeviceDuration);
                                            twoFactorUserClass.setUserSpecificRememberMeDeviceDuration(userSpecificRememberMeDeviceDuration);
                                        }
                                        catch (NumberFormatException e){
                                            calendar.add(Calendar.DATE,rememberDeviceDuration);
                                        }

                                    }
                                    else{
                                        calendar.add(Calendar.DATE,rememberDeviceDuration);
                                    }
                                }
                                else {
                                    calendar.add(Calendar.DATE, rememberDeviceDuration);
                                }
                                Date date=calendar.getTime();
                                long newTimeInMili=date.getTime();
                                Boolean containsDeviceInList=Boolean.FALSE;
                                // The first stored entry that contains the current device details,
                                // ignoring case, is overwritten with the details plus "=====" and
                                // the new expiry in milliseconds, and the loop stops there.
                                for(int i=0;i<rememberMeDeviceDetails.size();i++){
                                    String device=rememberMeDeviceDetails.get(i);
                                    if(StringUtils.containsIgnoreCase(device,deviceDetails)){
                                        LOGGER.debug("Changing device details time : "+newTimeInMili);
                                        containsDeviceInList=Boolean.TRUE;
                                        rememberMeDeviceDetails.set(i,deviceDetails.concat("====="+newTimeInMili));
                                        break;
                                    }
                                }
                                if(!BooleanUtils.toBoolean(containsDeviceInList)){
                                    // A new device is added only when splitting its details on
                                    // "||" gives more than two fields; otherwise it is only logged
                                    // and not stored.
                                    if(deviceDetails.split("\\|\\|").length>2){
                                        LOGGER.debug("Adding device details with time : "+newTimeInMili);
                                        rememberMeDeviceDetails.add(deviceDetails.concat("====="+newTimeInMili));
                                    }
                                    else{
                                        LOGGER.debug("Invalid Device Details : "+deviceDetails);
                                    }
                                }
                                twoFactorUserClass.setRememberMeDeviceDetails(rememberMeDeviceDetails);
                                LOGGER.debug("After change Device Details : "+rememberMeDeviceDetails);
                                // Persists the changed device list and any new user duration; this
                                // write happens only inside the non-blank device branch.
                                settings.setUserSettings(username,twoFactorUserClass);
                            }
                        }

                        // The verified flag is set and the in-flow flag cleared before the cookie
                        // check and redirect, and the return keeps the page from also being
                        // rendered.
                        session.setAttribute("2fa_verification", true);
                        session.removeAttribute("executing_2fa_flow");

                        settings.addTo2FAConfiguredUsersList(username);
                        pluginHandler.validateCookie(request, response);
                        pluginHandler.redirectToValidUrl(request, response);
                        return;
                    } else {
                        // Failure path: audit the failed login, then lock out and log off when the
                        // brute-force action check returns false and the handler says the user
                        // should be locked.
                        pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "Login Failed", "OTP Over SMS");
                        if (!BooleanUtils.toBoolean(pluginHandler.checkBruteForceInvalidAttemptAction(request)) && BooleanUtils.toBoolean(pluginHandler.shouldLockedOutUser(username))) {
                            pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "Temporarily Locked", "OTP Over SMS");
                            //If bruteforce Action is not Locked action then allowed action of bruteforce:
                            //If User Exceed first number of Invalid attempt than error to view administrator
                            LOGGER.debug("User has exceeded number of invalid attempts");
                            pluginHandler.performBruteForceUserLockAction(username, request, response);
                            // logout user
                            pluginHandler.performUserLogout(username, response);
                            // Returning here matters because the lock action and logout have
                            // already handled the response.
                            return;
                        }
                        // Without lockout, the error is added and control falls through to
                        // re-render the page with all collected messages.
                        errorMessage.add("Invalid OTP. Please add valid one.");
                        LOGGER.debug("Invalid OTP. Please add valid one.");
                    }
                } else {

                    // Same audit and lockout handling as a wrong code, applied to input that is
                    // not a valid number format.
                    pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "Login Failed", "OTP Over SMS");
                    if (!BooleanUtils.toBoolean(pluginHandler.checkBruteForceInvalidAttemptAction(request)) && BooleanUtils.toBoolean(pluginHandler.shouldLockedOutUser(username))) {
                        pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "Temporarily Locked", "OTP Over SMS");
                        //If bruteforce Action is not Locked action then allowed action of bruteforce:
                        //If User Exceed first number of Invalid attempt than error to view administrator
                        LOGGER.debug("User has exceeded number of invalid attempts");
                        pluginHandler.performBruteForceUserLockAction(username, request, response);
                        // logout user
                        pluginHandler.performUserLogout(username, response);
                        return;
                    }
                    errorMessage.add("Invalid OTP. Please add valid one.");
                    LOGGER.debug("Invalid OTP. Please add valid one.");
                }
            }

            // The rest rebuilds the same context as doGet, but never sends a code on its own; only
            // the resend branch above does that.
            UserProfile userProfile = pluginConfiguration.getBambooUser(username);
            String displayName = userProfile.getFullName();
            if(StringUtils.isBlank(displayName))
                displayName = username;
            HashMap<String, Object> context = new HashMap<>();
            context.put("username", displayName);
            context.put("errorMessage", errorMessage);
            // Non-empty only after a successful resend.
            context.put("successMessage", successMessage); //set Success message to show otp is sent again successfully
            context.put("logoutUrl",pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
            context.put("baseUrl", pluginConfiguration.getBaseUrl());

            Boolean enableRememberMeDevice = (BooleanUtils.toBoolean(settings.getEnableRememberMeDevice())
                    && !BooleanUtils.toBoolean(isInternetExplorer(request)));
            context.put("enableRememberMeDevice", enableRememberMeDevice);
            Boolean allowUserSpecificRememberMeDeviceDuration=(BooleanUtils.toBoolean(settings.getAllowUserSpecificRememberMeDeviceDuration())
                    && !BooleanUtils.toBoolean(isInternetExplorer(request)));
            context.put("allowUserSpecificRememberMeDeviceDuration",allowUserSpecificRememberMeDeviceDuration);
            int userSpecificRememberMeDeviceDuration=twoFactorUserClass.getUserSpecificRememberMeDeviceDuration();
            // Same fallback as in doGet: 0 means no per-user duration, so the global value is
            // shown.
            if(userSpecificRememberMeDeviceDuration==NumberUtils.INTEGER_ZERO) {
                context.put("userSpecificRememberMeDeviceDuration", settings.getRememberMeDeviceDuration());
            }
            else{
                context.put("userSpecificRememberMeDeviceDuration",userSpecificRememberMeDeviceDuration);
            }
            context.put("countryCode", countryCode);
            context.put("mobileNumber", mobileNumber);
            context.put("multiLingualSupportToggle",settings.getMultiLingualSupportToggle());
            //getting configured configured method list and removing current methodType from list.
            List<String> configuredMethodList = twoFactorUserClass.getConfigured2FAMethodsByUser();
            configuredMethodList.removeAll(Collections.singleton("OtpOverSms"));
            int enabledAndConfiguredPrimaryAndBackupMethods=0;
            // Fetched again here because the guard at the start of doPost did not keep these
            // lists.
            List<String > enabled2faMethods = settings.get2FAMethodForUserList();
            List<String> enabledBackupMethods = settings.getBackupMethodForUserList();
            for(String configuredMethod:configuredMethodList){
                if (enabled2faMethods.contains(configuredMethod) || enabledBackupMethods.contains(configuredMethod)) {
                    enabledAndConfiguredPrimaryAndBackupMethods++;
                }
            }
            Boolean shouldShowLinkToListMethod = Boolean.FALSE;
            // The method-list URL is added only when at least one other enabled, configured method
            // exists, matching the flag placed in the context below.
            if (enabledAndConfiguredPrimaryAndBackupMethods >= 1) {
                shouldShowLinkToListMethod = Boolean.TRUE;
                context.put("validate2faMethodListUrl",pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_2famethodlist"));
            }
            context.put("shouldShowLinkToValidateListMethod", shouldShowLinkToListMethod);

            // Same override as in doGet: a non-blank custom template replaces the classpath one
            // and returns early.
            String template = pluginSettings.getValidateOtpOverSmsTemplate();
            if(StringUtils.isNotBlank(template)) {
                String result = renderer.renderFragment(template, context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
                return;
            }

            response.setContentType("text/html;charset=utf-8");
            renderer.render(VALIDATE_VM_PATH, context, response.getWriter());
        } else {
            // Reached only when the current username is blank.
            pluginHandler.redirectToValidUrl(request, response);
        }
    }
    /**
     * Detects Internet Explorer by "MSIE" or "Trident/" in the user-agent, ignoring case.
     * indexOfIgnoreCase returns -1 for a null header, so a missing header gives false, and a match
     * must sit past index 0 to count.
     */
    private Boolean isInternetExplorer(HttpServletRequest request){
        String userAgent=request.getHeader("user-agent");
        if (StringUtils.indexOfIgnoreCase(userAgent, "MSIE") > 0 || StringUtils.indexOfIgnoreCase(userAgent, "Trident/") > 0) {
            LOGGER.debug("Browser is IE");
            return true;
        }
        else {
            return false;
        }
    }
    /**
     * Plain accessors. Each setter replaces a collaborator used by later requests; the renderer
     * has no setter because it is final.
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
