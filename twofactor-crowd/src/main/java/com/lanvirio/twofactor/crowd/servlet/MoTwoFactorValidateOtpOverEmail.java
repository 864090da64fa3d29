/*
 * Serves the page where a user in the middle of a two-factor login proves their identity with a
 * one-time code sent by email. A GET first checks that the email method is enabled as a primary or
 * backup method, mails a code when the session holds none, and renders the form. A POST either
 * resends the code or checks the submitted code against the "otp_code" and "otp_expiry_time"
 * session attributes. The session is the state the two handlers share: the handler's send step
 * fills those attributes, and a successful POST clears them and sets "2fa_verification". Failed
 * attempts are audited and can end in a lockout, logout and redirect; every other outcome
 * re-renders the same template with error or success messages.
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
 * Per-request state lives only in the HTTP session and in local variables; the fields hold
 * collaborators shared by every request.
 */
public class MoTwoFactorValidateOtpOverEmail extends HttpServlet {

    private static final Log LOGGER = LogFactory.getLog(MoTwoFactorValidateOtpOverEmail.class);
    /**
     * Classpath template used when no custom template text is stored in the plugin settings.
     */
    private static final String VM_PATH ="/templates/com/lanvirio/twofactor/crowd/validate_otpoveremail.vm";
    /**
     * The only collaborator without a setter, so it stays fixed once the servlet is constructed.
     */
    private final TemplateRenderer renderer;
    /**
     * Supplies the enabled method lists, the remember-me options and the per-user settings, and is
     * also written through when device details are saved or a user is marked as configured.
     */
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorCrowdPluginSettings pluginSettings;

    /**
     * All collaborators arrive through the constructor; the setters further down can later swap
     * four of them, and both handlers read the fields at call time.
     */
    public MoTwoFactorValidateOtpOverEmail(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorPluginHandler pluginHandler, MoTwoFactorCrowdPluginSettings pluginSettings) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
        this.pluginSettings = pluginSettings;
    }


    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {


        LOGGER.debug("MoTwoFactorValidateOtpOverEmail doGet called");

        // A blank name leads to the redirect at the bottom of this handler rather than to the
        // form.
        String username = pluginConfiguration.getCurrentLoggedInUser();

        // Verifying if Enabled and Configured Authentication Method
        List<String> enabled2faMethods = settings.get2FAMethodForUserList();
        List<String> enabledBackupMethods = settings.getBackupMethodForUserList();

        // The method counts as available when it appears in either list; when it appears in
        // neither, the user is sent to whichever other method the handler finds, and no code is
        // emailed.
        if(!enabled2faMethods.contains("OtpOverEmail") && !enabledBackupMethods.contains("OtpOverEmail")){
            String redirectToAnotherMethodUrl = pluginHandler.findValidUrlToRedirect(username, request);
            LOGGER.debug("Redirecting to another enabled and configured method = "+redirectToAnotherMethodUrl);
            response.sendRedirect(redirectToAnotherMethodUrl);
            return;
        }

        // GET adds the URL check for "Validate_OtpOverEmail" on top of the page-allowed check that
        // POST also makes; failing any of the three sends the request to redirectToValidUrl.
        if (StringUtils.isNotBlank(username) && pluginHandler.isPageAllowed("OtpOverEmail", username) && MoTwoFactorUtility.isValidUrlForUser(username, settings, "Validate_OtpOverEmail")) {

            UserProfile userProfile = pluginConfiguration.getCrowdUser(username);
            String displayName = userProfile.getFullName();
            // Falls back to the login name when the profile has no full name, so the page always
            // shows a non-blank name.
            if (StringUtils.isBlank(displayName)) {
                displayName = username;
            }
            MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);

            HashMap<String,Object> context = new HashMap<>();

            context.put("username", displayName);
            context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/console/logoff.action"));
            context.put("baseUrl", pluginConfiguration.getBaseUrl());
            context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());
            // Remember-me is offered only when the admin setting is on and isInternetExplorer
            // reports a browser other than Internet Explorer.
            Boolean enableRememberMeDevice =BooleanUtils.toBoolean(settings.getEnableRememberMeDevice()) && !BooleanUtils.toBoolean(isInternetExplorer(request));
            context.put("enableRememberMeDevice", enableRememberMeDevice );

            Boolean allowUserSpecificRememberMeDeviceDuration = BooleanUtils.toBoolean(settings.getAllowUserSpecificRememberMeDeviceDuration());
            context.put("allowUserSpecificRememberMeDeviceDuration", allowUserSpecificRememberMeDeviceDuration);

            int userSpecificRememberMeDeviceDuration = twoFactorUserClass.getUserSpecificRememberMeDeviceDuration();

            LOGGER.debug("twoFactorUSerClass: "+twoFactorUserClass.toString());
            // Zero means the user never chose a duration, so the global duration is pre-filled
            // instead; a stored 0 with a global 30 shows 30, while a stored 7 shows 7.
            if(userSpecificRememberMeDeviceDuration==NumberUtils.INTEGER_ZERO.intValue()){
                context.put("userSpecificRememberMeDeviceDuration", settings.getRememberMeDeviceDuration());
            }else{
                context.put("userSpecificRememberMeDeviceDuration", userSpecificRememberMeDeviceDuration);
            }

            List<String> errorMessage = new ArrayList<>();
            HttpSession session = request.getSession();
            // A code is mailed only when the session holds none, so reloading the page sends no
            // second email; the code stays until a successful POST removes it or the user asks for
            // a resend.
            if (! (session.getAttribute("otp_code") != null)) {
                try {
                    // Sending needs either a configured SMTP server or the custom mail server
                    // option; with neither, the page still renders, but shows an error instead of
                    // sending a code.
                    if (!BooleanUtils.toBoolean(pluginHandler.isSmtpConfigured()) && !settings.getCustomMailServer()) {
                        errorMessage.add("Issue with sending email. Mail Server is not Configured. Please contact to administrator.");
                    } else {
                        pluginHandler.sendOtpOnEmail(request, pluginConfiguration.getCrowdUser());
                    }
                } catch (Exception e) {
                    errorMessage.add("Issue with sending Email. Please contact to administrator.");
                }
            }
            context.put("errorMessage", errorMessage);
            context.put("successMessage", "");

            //Validate 2Fa List method
            List<String> configuredMethodList = twoFactorUserClass.getConfigured2FAMethodsByUser();
            // Drops the email method itself so that the count below covers only the other methods
            // the user could switch to.
            configuredMethodList.removeAll(Collections.singleton("OtpOverEmail")); // Remove from List
            int enabledAndConfiguredPrimaryAndBackupMethods = 0;
            for (String configuredMethod: configuredMethodList){
                // Verify if it is enabled and allowed for user
                if(pluginHandler.isPageAllowed(configuredMethod, username) && enabled2faMethods.contains(configuredMethod) || enabledBackupMethods.contains(configuredMethod)){
                    enabledAndConfiguredPrimaryAndBackupMethods+=1;
                }
            }
            Boolean shouldShowLinkToListMethod = Boolean.FALSE;
            // The link to the method list appears only when at least one alternative exists;
            // otherwise the template gets false and no URL.
            if (enabledAndConfiguredPrimaryAndBackupMethods>=1){
                shouldShowLinkToListMethod = Boolean.TRUE;
                context.put("validate2faMethodListUrl", pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_2famethodlist"));
            }
            context.put("shouldShowLinkToValidateListMethod", shouldShowLinkToListMethod);

            String template = pluginSettings.getValidateOtpOverEmailTemplate();
            // A non-blank template stored in the plugin settings takes precedence and is rendered
            // from its text; otherwise the bundled file at VM_PATH is streamed straight to the
            // response writer.
            if (StringUtils.isNotBlank(template)) {
                String result = renderer.renderFragment(template, context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
            } else {
                response.setContentType("text/html;charset=utf-8");
                renderer.render(VM_PATH, context, response.getWriter());
            }




        } else {
            // Reached for a blank user, a disallowed page or a failed URL check; the handler
            // decides where the request goes.
            pluginHandler.redirectToValidUrl(request, response);//redirect if user is null?/not correct setup done
        }
    }


    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        LOGGER.debug("MoTwoFactorValidateOtpOverEmail doPost called");

        String username = pluginConfiguration.getCurrentLoggedInUser();
        // Unlike GET, POST does not repeat the enabled-method or URL checks; it only needs a
        // logged-in user for whom the page is allowed.
        if (StringUtils.isNotBlank(username) && pluginHandler.isPageAllowed("OtpOverEmail", username)) {
            LOGGER.debug("User is valid user");
            ArrayList<String> errorMessage = new ArrayList<>();
            String successMessage = "";

            // BooleanUtils accepts values such as "true", "on" or "yes", ignoring case; a missing
            // parameter is false and means the form submitted a code.
            if (BooleanUtils.toBoolean(request.getParameter("resendOtpLinkClicked"))) {
                LOGGER.debug("Resend OTP link clicked");
                try {
                    if (!BooleanUtils.toBoolean(pluginHandler.isSmtpConfigured()) && !settings.getCustomMailServer()) {
                        errorMessage.add("Issue with sending email. Mail Server is not Configured. Please contact to administrator.");
                    } else {
                        // Sends a fresh code and, on success, shows a confirmation; the page is
                        // re-rendered below rather than redirected.
                        pluginHandler.sendOtpOnEmail(request, pluginConfiguration.getCrowdUser(username));
                        successMessage = "Successfully resend the OTP to your email.";
                    }
                } catch (Exception e) {
                    errorMessage.add("Issue with sending Email. Please contact to admin");
                }

            } else {
                LOGGER.debug("Checking OTP validation");
                // A missing parameter becomes an empty string before sanitizing, so the checks
                // below never see null.
                String otp = MoTwoFactorUtility.sanitizeText(StringUtils.trimToEmpty(request.getParameter("otpCode")));
                // Input that fails the number-format check skips the comparison entirely and is
                // handled as a failed attempt in the outer else branch.
                if ( MoTwoFactorUtility.isValidNumberFormat(otp)) {
                    LOGGER.debug("OTP is Valid");
                    // getSession(true) creates a session if none exists; a new session has no
                    // stored code, so the comparison below then fails.
                    HttpSession session = request.getSession(true);
                    String storedOtpCode = (String) session.getAttribute("otp_code");
                    Boolean isValid = Boolean.FALSE;
                    // A null stored code never matches a non-null input, so a session in which no
                    // code was sent reports an invalid code.
                    if (StringUtils.equalsIgnoreCase(otp, storedOtpCode)) {
                        long currentTimeInMili = System.currentTimeMillis();
                        // The expiry is read only after a match, as epoch milliseconds comparable
                        // with currentTimeMillis.
                        long storedOtpExpiryTime = (long) session.getAttribute("otp_expiry_time");
                        // The comparison is strict: a code stored with expiry 1000 is accepted at
                        // 999 but is already expired at 1000.
                        if (currentTimeInMili < storedOtpExpiryTime)
                            isValid = Boolean.TRUE;
                        else {
                            isValid = Boolean.FALSE;
                            errorMessage.add("OTP is Valid. But Time Expired.");
                        }
                    } else {
                        isValid = Boolean.FALSE;
                        errorMessage.add("Invalid OTP Entered");
                    }

                    // Only a matching, unexpired code reaches success; an expired code takes the
                    // failure path too, so it is audited and counted as a failed attempt.
                    if (isValid) {
                        pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "Login Successful", "OTP Over Email");
                        LOGGER.debug("OTP validated Successfully...");
                        // Removing the code and its timestamps stops reuse of the same code and
                        // makes the next GET to this page mail a new one.
                        session.removeAttribute("otp_code");
                        session.removeAttribute("otp_expiry_time");
                        session.removeAttribute("last_email_otp_sent_time");


                        //Remember device code
                        MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);

                        // parseBoolean is true only for "true", ignoring case, so an unchecked or
                        // missing checkbox leaves the device unremembered.
                        Boolean rememberMeOnThisDevice = Boolean.parseBoolean(request.getParameter("rememberMeOnThisDevice"));
                        if (BooleanUtils.toBoolean(rememberMeOnThisDevice)) {
                            String deviceDetails = MoTwoFactorUtility.getDeviceDetails(request);
                            LOGGER.debug("Current Device Details : " + deviceDetails);

                            List<String> rememberMeDeviceDetails = twoFactorUserClass.getRememberMeDeviceDetails();
                            // With blank device details nothing is saved: not the device, not the
                            // chosen duration and not the user settings.
                            if (StringUtils.isNotBlank(deviceDetails)) {
                                LOGGER.debug("Device details is not a blank");
                                LOGGER.debug("Stored Device Details : " + rememberMeDeviceDetails);
                                // Global duration in days, used whenever the user may not choose
                                // one or the submitted value is missing or not an integer.
                                int rememberDeviceDuration = settings.getRememberMeDeviceDuration();

                                Calendar calendar = Calendar.getInstance();
                                // The new expiry is now plus a number of days: the submitted value
                                // when user choice is allowed and the value parses, otherwise the
                                // global value. A submitted "14" puts the expiry fourteen days
                                // ahead and also becomes the user's stored preference.
                                if (settings.getAllowUserSpecificRememberMeDeviceDuration()) {
                                    LOGGER.debug("Inside AllowUserSpecificRememberMeDeviceDuration");
                                    String userSpecificRememberMeDeviceDurationString = request.getParameter("userSpecificRememberMeDeviceDuration");
                                    LOGGER.debug("userSpecificRememberMeDeviceDurationString" + userSpecificRememberMeDeviceDurationString);
                                    if (StringUtils.isNotBlank(userSpecificRememberMeDeviceDurationString)) {
                                        try {
                                            int userSpecificRememberMeDeviceDuration = Integer.parseInt(userSpecificRememberMeDeviceDurationString);
                                            calendar.add(Calendar.DAY_OF_MONTH, userSpecificRememberMeDeviceDuration);

                                            // Set on the settings object only; it is persisted
                                            // together with the device list at the end of this
                                            // block.
                                            twoFactorUserClass.setUserSpecificRememberMeDeviceDuration(userSpecificRememberMeDeviceDuration);
                                        } catch (NumberFormatException e) {
                                            calendar.add(Calendar.DAY_OF_MONTH, rememberDeviceDuration);
                                        }
                                    } else {
                                        calendar.add(Calendar.DAY_OF_MONTH, rememberDeviceDuration);
                                    }
                                } else {
                                    calendar.add(Calendar.DAY_OF_MONTH, rememberDeviceDuration);
                                }

                                Date date = calendar.getTime();
                                // Device entries keep their expiry as epoch milliseconds after the
                                // "=====" separator.
                                long newTimeInMili = date.getTime();

                                Boolean containsDeviceInList = Boolean.FALSE;
                                for (int i = 0; i < rememberMeDeviceDetails.size(); i++) {
                                    String device = rememberMeDeviceDetails.get(i);

                                    // Matches by substring, ignoring case, so a stored entry made
                                    // of the current details plus its old expiry suffix still
                                    // matches; only the first match is refreshed before the loop
                                    // stops.
                                    if (StringUtils.containsIgnoreCase(device, deviceDetails)) {
                                        LOGGER.debug("Changing device details time : " + newTimeInMili);
                                        containsDeviceInList = Boolean.TRUE;
                                        // Rewrites the entry with the new expiry; details
                                        // "a||b||c" with expiry 5000 give "a||b||c=====5000".
                                        rememberMeDeviceDetails.set(i, deviceDetails.concat("=====" + newTimeInMili));
                                        break;
                                    }
                                }

                                if (!BooleanUtils.toBoolean(containsDeviceInList)) {
                                    // A new device is added only when its details split on "||"
                                    // into more than two parts; "a||b||c" gives three parts and is
                                    // added, while "a||b" gives two and is only logged.
                                    if (deviceDetails.split("\\|\\|").length > 2) {
                                        LOGGER.debug("Adding device details with time : " + newTimeInMili);
                                        rememberMeDeviceDetails.add(deviceDetails.concat("=====" + newTimeInMili));
                                    } else {
                                        LOGGER.debug("Invalid Device Details : " + deviceDetails);
                                    }
                                }

                                // The device list and any new duration preference reach storage
                                // together in the single write below.
                                twoFactorUserClass.setRememberMeDeviceDetails(rememberMeDeviceDetails);
                                LOGGER.debug("After change Device Details : " + rememberMeDeviceDetails);

                                settings.setUserSettings(username, twoFactorUserClass);
                            }
                        }

                        // Marks the session as having passed the second factor and removes the
                        // flow marker so the user is not sent back into the flow.
                        session.setAttribute("2fa_verification", true);
                        session.removeAttribute("executing_2fa_flow");

                        // Records the user as having two-factor set up, then leaves the redirect
                        // to the plugin handler; the return keeps the page from being rendered
                        // after the redirect.
                        settings.addTo2FAConfiguredUsersList(username);
                        pluginHandler.redirectToValidUrl(request, response);
                        return;
                    } else {

                        // Every failed comparison, an expired code included, is audited before the
                        // lockout check.
                        pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "Login Failed", "OTP Over Email");

                        // Lockout happens only when the brute-force check returns false and the
                        // handler says the user should be locked; the audit, lock, logout and
                        // redirect then run in that order, and the return ends the request.
                        if (!BooleanUtils.toBoolean(pluginHandler.checkBruteForceInvalidAttemptAction(request)) && BooleanUtils.toBoolean(pluginHandler.shouldLockedOutUser(username))) {
                            LOGGER.debug("User has exceeded number of invalid attempts");
                            pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "Temporarily Locked", "OTP Over Email");
                            pluginHandler.performBruteForceUserLockAction(username, request);
                            pluginHandler.performUserLogout(request, response, username);

                            response.sendRedirect(pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/user_locked"));
                            return;
                        }

                        errorMessage.add("Invalid OTP. Please add valid one.");
                        LOGGER.debug("Invalid OTP. Please add valid one.");

                        // Warnings appear only when exactly two or one attempts remain; any other
                        // count adds no extra message.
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

                    // Input that is not a valid number is treated like a wrong code: it is
                    // audited, checked for lockout and counted against the remaining attempts.
                    pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "Login Failed", "OTP Over Email");

                    if (!BooleanUtils.toBoolean(pluginHandler.checkBruteForceInvalidAttemptAction(request)) && BooleanUtils.toBoolean(pluginHandler.shouldLockedOutUser(username))) {
                        LOGGER.debug("User has exceeded number of invalid attempts");
                        pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "Temporarily Locked", "OTP Over Email");
                        pluginHandler.performBruteForceUserLockAction(username, request);
                        pluginHandler.performUserLogout(request, response, username);

                        response.sendRedirect(pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/user_locked"));
                        return;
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
            // Every POST outcome that did not redirect ends here and re-renders the form with the
            // collected messages.
            UserProfile userProfile = pluginConfiguration.getCrowdUser(username);
            String displayName = userProfile.getFullName();
            if (StringUtils.isBlank(displayName)){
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

            MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
            // Here the per-user duration choice is also hidden for Internet Explorer, which the
            // GET handler does not do.
            Boolean allowUserSpecificRememberMeDeviceDuration = BooleanUtils.toBoolean(settings.getAllowUserSpecificRememberMeDeviceDuration()) && !BooleanUtils.toBoolean(isInternetExplorer(request));
            context.put("allowUserSpecificRememberMeDeviceDuration", allowUserSpecificRememberMeDeviceDuration);


            // Same fallback as on GET: a stored zero pre-fills the global duration.
            int userSpecificRememberMeDeviceDuration = twoFactorUserClass.getUserSpecificRememberMeDeviceDuration();
            if(userSpecificRememberMeDeviceDuration==NumberUtils.INTEGER_ZERO.intValue()){
                context.put("userSpecificRememberMeDeviceDuration", settings.getRememberMeDeviceDuration());
            }else{
                context.put("userSpecificRememberMeDeviceDuration", userSpecificRememberMeDeviceDuration);
            }


            //Validate 2Fa List method
            List<String> configuredMethodList = twoFactorUserClass.getConfigured2FAMethodsByUser();
            // Same count of alternative methods as the GET handler, using freshly read lists of
            // enabled methods.
            configuredMethodList.removeAll(Collections.singleton("OtpOverEmail")); // Remove from List
            int enabledAndConfiguredPrimaryAndBackupMethods = 0;
            List<String> enabled2faMethods = settings.get2FAMethodForUserList();
            List<String> enabledBackupMethods = settings.getBackupMethodForUserList();
            for (String configuredMethod: configuredMethodList){
                // Verify if it is enabled and allowed for user
                if(pluginHandler.isPageAllowed(configuredMethod, username) && enabled2faMethods.contains(configuredMethod) || enabledBackupMethods.contains(configuredMethod)){
                    enabledAndConfiguredPrimaryAndBackupMethods+=1;
                }
            }
            Boolean shouldShowLinkToListMethod = Boolean.FALSE;
            if (enabledAndConfiguredPrimaryAndBackupMethods>=1){
                shouldShowLinkToListMethod = Boolean.TRUE;
                context.put("validate2faMethodListUrl", pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_2famethodlist"));
            }
            context.put("shouldShowLinkToValidateListMethod", shouldShowLinkToListMethod);

            // Same template choice as on GET: stored template text first, then the bundled file.
            String template = pluginSettings.getValidateOtpOverEmailTemplate();
            if (StringUtils.isNotBlank(template)) {
                String result = renderer.renderFragment(template, context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
            } else {
                response.setContentType("text/html;charset=utf-8");
                renderer.render(VM_PATH, context, response.getWriter());
            }



        } else {
            // Reached for a blank user or when the page is not allowed for them.
            pluginHandler.redirectToValidUrl(request, response);//redirect if user is null?/not correct setup done
        }
    }

    /**
     * Looks for "MSIE" or "Trident/" in the user-agent header, ignoring case; a missing header
     * makes indexOfIgnoreCase return -1, so the result is false.
     */
    private Boolean isInternetExplorer(HttpServletRequest request){
        String userAgent = request.getHeader("user-agent");

        if(StringUtils.indexOfIgnoreCase(userAgent, "MSIE")>0 || StringUtils.indexOfIgnoreCase(userAgent, "Trident/")>0){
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
     * Replaces the settings used by all later requests, since both handlers read this field on
     * every call.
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
