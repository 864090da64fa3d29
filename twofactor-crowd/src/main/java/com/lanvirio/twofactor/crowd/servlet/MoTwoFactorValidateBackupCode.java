/*
 * Serves the page where a logged-in user enters one of their backup codes as the second factor,
 * and checks the submitted code. GET renders the validation template, or redirects when backup
 * codes are not an enabled backup method or the page is not allowed for the user. POST compares
 * the code with the user's stored encrypted codes. On success it uses the code up, marks the
 * session verified for the login filter, optionally remembers the device and redirects. On failure
 * it audits the attempt, applies brute-force lockout and re-renders the page with errors.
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
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorValidateBackupCode extends HttpServlet {

    private static final Log LOGGER = LogFactory.getLog(MoTwoFactorValidateBackupCode.class);
    /**
     * Classpath template used when no custom template text is stored in the plugin settings.
     */
    private static final String VALIDATE_VM_PATH = "/templates/com/lanvirio/twofactor/crowd/validate_backupcode.vm";
    private final TemplateRenderer renderer;
    private String otpToken;

    /**
     * Collaborators set by the constructor or the setters; both request methods use them without
     * null checks.
     */
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorCrowdPluginSettings pluginSettings;

    public MoTwoFactorValidateBackupCode(TemplateRenderer renderer,
                                         MoTwoFactorCommonPluginSettings settings,
                                         MoTwoFactorPluginHandler pluginHandler,
                                         MoTwoFactorPluginConfiguration pluginConfiguration,
                                         MoTwoFactorCrowdPluginSettings pluginSettings) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginSettings = pluginSettings;
    }

    /**
     * Builds the template context for a first visit: display name, empty error list, remember-me
     * options and whether to offer a link to the other methods.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorValidateBackupCode doGet called");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        List<String> enabledBackupMethods = settings.getBackupMethodForUserList();
        // When "BackupCode" is not among the enabled backup methods, the user is sent to whatever
        // URL the handler picks instead of seeing this page.
        if(!enabledBackupMethods.contains("BackupCode")){
            String redirectToAnotherMethodUrl = this.pluginHandler.findValidUrlToRedirect(username, request);
            LOGGER.debug("Redirecting to another enabled and configured method = " + redirectToAnotherMethodUrl);
            response.sendRedirect(redirectToAnotherMethodUrl);
        } else {
            // The page is shown only to a logged-in user allowed this page with a valid URL for
            // them; anyone else is redirected by the handler at 496.
            if(StringUtils.isNotBlank(username) && pluginHandler.isPageAllowed("BackupCode", username)
                    && MoTwoFactorUtility.isValidUrlForUser(username,settings, "Validate_BackupCode")
            ){
                LOGGER.debug("Valid User");
                UserProfile userProfile = pluginConfiguration.getCrowdUser(username);
                // Falls back to the username when the profile has no full name, so the page always
                // greets someone.
                String displayName = userProfile.getFullName();
                if(StringUtils.isBlank(displayName)){
                    displayName = username;
                }
                Map<String, Object> context = new HashMap<>();
                context.put("multiLingualSupportToggle",settings.getMultiLingualSupportToggle());
                context.put("username", displayName);
                // An empty list is passed so the template always gets a list even when there are
                // no errors.
                context.put("errorMessage", new ArrayList<String>());
                context.put("logoutUrl", this.pluginConfiguration.getBaseUrl().concat("/console/logoff.action"));
                // Remember-me options are hidden when the User-Agent looks like Internet Explorer.
                Boolean enableRememberMeDevice = BooleanUtils.toBoolean(this.settings.getEnableRememberMeDevice()) && !BooleanUtils.toBoolean(isInternetExplorer(request));
                context.put("enableRememberMeDevice",enableRememberMeDevice);
                Boolean allowUserSpecificRememberMeDeviceDuration = BooleanUtils.toBoolean(this.settings.getAllowUserSpecificRememberMeDeviceDuration()) && !BooleanUtils.toBoolean(isInternetExplorer(request));
                context.put("allowUserSpecificRememberMeDeviceDuration",allowUserSpecificRememberMeDeviceDuration);
                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                // Zero means no user-specific duration has been saved, so the global duration is
                // shown. A user value of 0 with a global 30 shows 30; a user value of 7 shows 7.
                int userSpecificRememberMeDeviceDuration = twoFactorUserClass.getUserSpecificRememberMeDeviceDuration();
                if (userSpecificRememberMeDeviceDuration == NumberUtils.INTEGER_ZERO) {
                    context.put("userSpecificRememberMeDeviceDuration", this.settings.getRememberMeDeviceDuration());
                } else {
                    context.put("userSpecificRememberMeDeviceDuration", userSpecificRememberMeDeviceDuration);
                }
                // Backup codes are dropped from the configured methods before counting, so only
                // other methods the user could switch to are counted.
                List<String> configuredMethodList = twoFactorUserClass.getConfigured2FAMethodsByUser();
                configuredMethodList.removeAll(Collections.singleton("BackupCode"));

                // Check if there are 2 or more allowed and enabled methods and we need to show them
                int enabledAndConfiguredPrimaryAndBackupMethods = 0;
                List<String> enabled2faMethods = settings.get2FAMethodForUserList();

                for(String configuredMethod : configuredMethodList){
                    if(this.pluginHandler.isPageAllowed(configuredMethod, username) && enabled2faMethods.contains(configuredMethod) || enabledBackupMethods.contains(configuredMethod)){
                        enabledAndConfiguredPrimaryAndBackupMethods++;
                    }
                }
                Boolean shouldShowLinkToListMethod = Boolean.FALSE;
                // Any counted method makes the page offer a link to the method-list page;
                // otherwise the URL is left out of the context.
                if(enabledAndConfiguredPrimaryAndBackupMethods >= 1){
                    shouldShowLinkToListMethod = Boolean.TRUE;
                    context.put("validate2faMethodListUrl", this.pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_2famethodlist"));
                }
                context.put("shouldShowLinkToValidateListMethod", shouldShowLinkToListMethod);

                // Stored template text is rendered with renderFragment; otherwise the classpath
                // template at VALIDATE_VM_PATH is rendered straight to the response writer.
                String template = this.pluginSettings.getValidateBackupCodeTemplate();
                if (StringUtils.isNotBlank(template)) {
                    String result = this.renderer.renderFragment(template, context);
                    response.setContentType("text/html;charset=utf-8");
                    response.getWriter().write(result);
                } else {
                    response.setContentType("text/html;charset=utf-8");
                    this.renderer.render(VALIDATE_VM_PATH, context, response.getWriter());
                }

            } else {
                pluginHandler.redirectToValidUrl(request, response);
            }
        }
    }

    /**
     * Checks a submitted backup code. Success redirects through the handler. Failure can lock the
     * user out, or re-renders the page with the errors gathered here.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorValidateBackupCode doPost called");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        // Applies the same guards as GET, plus the enabled-method check; failing any of them leads
        // to the handler redirect at 671.
        if(StringUtils.isNotBlank(username) && pluginHandler.isPageAllowed("BackupCode", username)
                && settings.getBackupMethodForUserList().contains("BackupCode")
                && MoTwoFactorUtility.isValidUrlForUser(username,settings, "Validate_BackupCode")){

            MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
            List<String> errorMessage = new ArrayList<>();
            List<String> backupCodes = twoFactorUserClass.getBackupCodes();
            // trimToEmpty turns a missing parameter into "", which produces the empty-code error
            // rather than a NullPointerException.
            String backupCodeOtp = StringUtils.trimToEmpty(request.getParameter("backupCodeOtp"));
            LOGGER.debug("Backup Code received");
            if (StringUtils.isBlank(backupCodeOtp)) {
                errorMessage.add("Empty Backup code entered. Please enter the valid one");
            } else {
                backupCodeOtp = backupCodeOtp.trim();
                // Stored codes are kept encrypted, so the entered code is encrypted with
                // pluginConfiguration.secretKey and compared as a whole string. A match depends on
                // encryptString giving the same text for the same code and key.
                if(!backupCodes.contains(MoTwoFactorUtility.encryptString(backupCodeOtp, pluginConfiguration.secretKey))){
                    errorMessage.add("Invalid Backup code entered. Please enter the valid one");
                }
            }

            // No errors means the code matched. The message added here is never shown, because
            // this path ends in a redirect.
            if (errorMessage.size() == 0) {
                errorMessage.add("Valid Backup Code Found");
                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "Login Successful", "Backup Code");
                // removeAll deletes every copy of the matched code, so each backup code works only
                // once.
                backupCodes.removeAll(Collections.singleton(MoTwoFactorUtility.encryptString(backupCodeOtp, pluginConfiguration.secretKey)));
                twoFactorUserClass.setBackupCodes(backupCodes);
                HttpSession session = request.getSession();
                // The login filter reads these flags. The verified flag lets every later request
                // pass, and removing executing_2fa_flow lets the SSO skip apply again in later
                // flows.
                session.setAttribute("2fa_verification",true);
                session.removeAttribute("executing_2fa_flow");
                // parseBoolean is false for anything but "true" (ignoring case), including a
                // missing parameter.
                Boolean rememberMeOnThisDevice = Boolean.parseBoolean(request.getParameter("rememberMeOnThisDevice"));
                if(BooleanUtils.toBoolean(rememberMeOnThisDevice)){
                    String deviceDetails = MoTwoFactorUtility.getDeviceDetails(request);
                    LOGGER.debug("Current Device Details : "+ deviceDetails);
                    List<String> rememberMeDeviceDetails = twoFactorUserClass.getRememberMeDeviceDetails();
                    if(StringUtils.isNotBlank(deviceDetails)){
                        LOGGER.debug("Device details is not a blank");
                        LOGGER.debug("Stored Device Details : "+rememberMeDeviceDetails);

                        /* Calculate expiry time based on rememberMeDeviceDuration */
                        int rememberDeviceDuration = settings.getRememberMeDeviceDuration();
                        // Expiry is now plus a number of days. For example, a duration of 30 gives
                        // a time 30 days from now. When user-specific durations are allowed, the
                        // form value is used and saved for next time; a blank or non-numeric value
                        // falls back to the global duration.
                        Calendar calendar = Calendar.getInstance();
                        if(this.settings.getAllowUserSpecificRememberMeDeviceDuration()) {
                            LOGGER.debug("Inside AllowUserSpecificRememberMeDeviceDuration");
                            String userSpecificRememberMeDeviceDurationString = request.getParameter("userSpecificRememberMeDeviceDuration");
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
                        Date date = calendar.getTime();
                        // The expiry is kept as milliseconds since the epoch and appended to the
                        // device string.
                        long newTimeInMili = date.getTime();

                        Boolean containsDeviceInList = false;
                        // An existing entry that contains these device details, ignoring case,
                        // gets its expiry replaced. Entries have the form
                        // "<details>=====<millis>", so only the first match is updated.
                        for (int i = 0; i< rememberMeDeviceDetails.size(); i++ ) {
                            String device = rememberMeDeviceDetails.get(i);
                            if(StringUtils.containsIgnoreCase(device, deviceDetails)){
                                LOGGER.debug("Changing device details time : "+newTimeInMili);
                                containsDeviceInList = true;
                                rememberMeDeviceDetails.set(i, deviceDetails.concat("=====" + newTimeInMili));
                                break;
                            }
                        }

                        if(!BooleanUtils.toBoolean(containsDeviceInList)){
                            // A new device is added only when splitting its details on "||" gives
                            // more than two parts; otherwise it is only logged.
                            if(deviceDetails.split("\\|\\|").length > 2){ // valid device details always contain total three values passed as string separated by "||"
                                LOGGER.debug("Adding device details with time : "+newTimeInMili);
                                rememberMeDeviceDetails.add(deviceDetails.concat("=====" + newTimeInMili));
                            } else {
                                LOGGER.debug("Invalid Device Details : "+deviceDetails);
                            }
                        }
                        // The updated list goes back into the user settings object and is saved
                        // with it at 588.
                        twoFactorUserClass.setRememberMeDeviceDetails(rememberMeDeviceDetails);
                        LOGGER.debug("After change Device Details : "+rememberMeDeviceDetails);
                    }
                }
                // Saving happens only after all changes, so the used-up code and the device list
                // are stored together before the redirect.
                this.settings.addTo2FAConfiguredUsersList(username);
                this.settings.setUserSettings(username, twoFactorUserClass);
                pluginHandler.redirectToValidUrl(request, response);
            }
            else {
                // Failure path: audit the attempt, then decide between locking the user out and
                // showing the page again with errors.
                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "Login Failed", "Backup Code");

                /* Implement brute force necessary actions */
                Boolean isBruteEnabled = this.pluginHandler.checkBruteForceInvalidAttemptAction(request);
                // A false result from checkBruteForceInvalidAttemptAction is taken to mean the
                // allowed attempts are used up. The handler then decides whether to lock; a lock
                // is audited, applied and followed by logout and a redirect to the locked page,
                // which the login filter lets through.
                if(!BooleanUtils.toBoolean(isBruteEnabled)) {
                    LOGGER.debug("User has exceeded number of invalid attempts");
                    Boolean shouldLockOutUser = this.pluginHandler.shouldLockedOutUser(username);
                    if(BooleanUtils.toBoolean(shouldLockOutUser)){
                        pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "Temporarily Locked", "Backup Code");
                        this.pluginHandler.performBruteForceUserLockAction(username, request);
                        this.pluginHandler.performUserLogout(request, response, username);
                        response.sendRedirect(this.pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/user_locked"));
                        return;
                    }
                }

                /* Show the corresponding attempts left related information */
                Integer loginAttemptsLeft = this.pluginHandler.checkNumberOfLoginAttemptsLeft(request, username);
                // A warning is added only when exactly 2 or 1 attempts remain; any other count
                // adds nothing.
                if(loginAttemptsLeft == 2) {
                    LOGGER.debug("Only a last 2 login attempts left");
                    errorMessage.add("You will be locked out of your account after next 2 invalid login attempts!");
                }
                else if(loginAttemptsLeft == 1) {
                    LOGGER.debug("Last login attempt");
                    errorMessage.add("This is your last login attempt! Incorrect answers will lock you out of your account.");
                }

                // Rebuilds the same context as doGet, now carrying the error messages gathered
                // above.
                UserProfile userProfile = pluginConfiguration.getCrowdUser(username);
                String displayName = userProfile.getFullName();
                if(StringUtils.isBlank(displayName)){
                    displayName = username;
                }

                Map<String, Object> context = new HashMap<>();
                context.put("multiLingualSupportToggle",settings.getMultiLingualSupportToggle());
                context.put("username", displayName);
                context.put("errorMessage", errorMessage);
                context.put("logoutUrl", this.pluginConfiguration.getBaseUrl().concat("/console/logoff.action"));
                Boolean enableRememberMeDevice = BooleanUtils.toBoolean(this.settings.getEnableRememberMeDevice()) && !BooleanUtils.toBoolean(isInternetExplorer(request));
                context.put("enableRememberMeDevice",enableRememberMeDevice);
                Boolean allowUserSpecificRememberMeDeviceDuration = BooleanUtils.toBoolean(this.settings.getAllowUserSpecificRememberMeDeviceDuration());
                context.put("allowUserSpecificRememberMeDeviceDuration",allowUserSpecificRememberMeDeviceDuration);
                int userSpecificRememberMeDeviceDuration = twoFactorUserClass.getUserSpecificRememberMeDeviceDuration();
                if (userSpecificRememberMeDeviceDuration == NumberUtils.INTEGER_ZERO) {
                    context.put("userSpecificRememberMeDeviceDuration", this.settings.getRememberMeDeviceDuration());
                } else {
                    context.put("userSpecificRememberMeDeviceDuration", userSpecificRememberMeDeviceDuration);
                }

                // Counts other usable methods exactly as doGet does, to decide whether to show the
                // method-list link.
                List<String> configuredMethodList = twoFactorUserClass.getConfigured2FAMethodsByUser();
                configuredMethodList.removeAll(Collections.singleton("BackupCode"));

                // Check if there are 2 or more allowed and enabled methods and we need to show them
                int enabledAndConfiguredPrimaryAndBackupMethods = 0;
                List<String> enabled2faMethods = settings.get2FAMethodForUserList();
                List<String> enabledBackupMethods = settings.getBackupMethodForUserList();
                for(String configuredMethod : configuredMethodList){
                    if(this.pluginHandler.isPageAllowed(configuredMethod, username) && enabled2faMethods.contains(configuredMethod) || enabledBackupMethods.contains(configuredMethod)){
                        enabledAndConfiguredPrimaryAndBackupMethods++;
                    }
                }
                Boolean shouldShowLinkToListMethod = Boolean.FALSE;
                if(enabledAndConfiguredPrimaryAndBackupMethods >= 1){
                    shouldShowLinkToListMethod = Boolean.TRUE;
                    context.put("validate2faMethodListUrl", this.pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_2famethodlist"));
                }
                context.put("shouldShowLinkToValidateListMethod", shouldShowLinkToListMethod);

                // Renders the page the same way as doGet, with the errors now filled in.
                String template = this.pluginSettings.getValidateBackupCodeTemplate();
                if (StringUtils.isNotBlank(template)) {
                    String result = this.renderer.renderFragment(template, context);
                    response.setContentType("text/html;charset=utf-8");
                    response.getWriter().write(result);
                } else {
                    response.setContentType("text/html;charset=utf-8");
                    this.renderer.render(VALIDATE_VM_PATH, context, response.getWriter());
                }
            }
        } else {
            // Requests that fail the guards never see the form; the handler picks the redirect.
            pluginHandler.redirectToValidUrl(request, response);
        }
    }

    /**
     * Check if the user is using Internet Explorer. This is used to disable the Remember this device
     * feature for IE users.
     * @return Boolean True if Internet Explorer is detected.
     */
    private Boolean isInternetExplorer(HttpServletRequest request){
        // A missing User-Agent header makes indexOfIgnoreCase return -1, so the result is false.
        final String userAgent = request.getHeader("user-agent");
        if (StringUtils.indexOfIgnoreCase(userAgent, "MSIE") > 0 || StringUtils.indexOfIgnoreCase(userAgent, "Trident/") > 0) {
            LOGGER.debug("Browser is IE");
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Plain accessors; the setters replace collaborators for all later requests handled by this
     * servlet instance.
     */
    public TemplateRenderer getRenderer() {
        return renderer;
    }

    public String getOtpToken() {
        return otpToken;
    }

    public void setOtpToken(String otpToken) {
        this.otpToken = otpToken;
    }

    public MoTwoFactorCommonPluginSettings getSettings() {
        return settings;
    }

    public void setSettings(MoTwoFactorCommonPluginSettings settings) {
        this.settings = settings;
    }

    public MoTwoFactorPluginHandler getPluginHandler() {
        return pluginHandler;
    }

    public void setPluginHandler(MoTwoFactorPluginHandler pluginHandler) {
        this.pluginHandler = pluginHandler;
    }

    public MoTwoFactorPluginConfiguration getPluginConfiguration() {
        return pluginConfiguration;
    }

    public void setPluginConfiguration(MoTwoFactorPluginConfiguration pluginConfiguration) {
        this.pluginConfiguration = pluginConfiguration;
    }

    public MoTwoFactorCrowdPluginSettings getPluginSettings() {
        return this.pluginSettings;
    }

    public void setPluginSettings(MoTwoFactorCrowdPluginSettings pluginSettings) {
        this.pluginSettings = pluginSettings;
    }

}
