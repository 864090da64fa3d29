/*
 * Handles AJAX calls from the signed-in user to manage their own two-factor setup, choosing the
 * work from the "action" request parameter; POST and GET share one dispatcher. Checks run in a
 * fixed order: license, then a non-blank current user, after which the two OTP-sending actions
 * return early, and every other action must also pass the 2FA-verified check and the CSRF check,
 * and all but SetAsDefault2fa also the reconfigure permission. Each handler loads the user's
 * MoTwoFactorCommonUserSettings, changes it and writes the whole object back, often also editing
 * the shared list of users with 2FA configured. Every reply is a short text body sent with a JSON
 * content type, with status 200 or 500.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.sal.api.user.UserProfile;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The three collaborators come from the constructor but can be swapped through the public setters,
 * and every request uses whichever instances are set at that moment.
 */
public class MoTwoFactorAjaxCallsUserServlet extends HttpServlet {

    private static Log LOGGER  = LogFactory.getLog(MoTwoFactorAjaxCallsUserServlet.class);
    /**
     * Source of license and CSRF checks, feature flags, per-user settings and the list of
     * configured users; some handlers also write user settings and that list back through it.
     */
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginHandler pluginHandler;
    /**
     * Supplies the current username and Bamboo user profile, and is the writer most handlers use
     * to persist user settings and the configured-users list.
     */
    private MoTwoFactorPluginConfiguration pluginConfiguration;

    public MoTwoFactorAjaxCallsUserServlet(MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginHandler pluginHandler, MoTwoFactorPluginConfiguration pluginConfiguration) {
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.pluginConfiguration = pluginConfiguration;
    }

    @Override
    protected void doPost (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Delegating makes POST subject to exactly the same checks and dispatch as GET.
        doGet(request,response);
    }

    @Override
    protected void doGet (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("Calling Ajax with user access");
        // Null when the parameter is absent; the equality checks below then all fail and the value
        // reaches the switch.
        String action = request.getParameter("action");
        LOGGER.debug("action to perform :" + action);

        // Checked first so that no action, not even sending an OTP, runs under an invalid license.
        if(!settings.isLicenseValid()){
            LOGGER.error("Invalid license found");
            sendErrorResponse("Invalid License Found",response);
            return;
        }
        // Both OTP-send actions return inside this block, before the 2FA-verified check, so they
        // are reachable by a user who has not yet passed 2FA; the email action also skips the CSRF
        // check below, while sendOtpOverSms runs its own.
        if(StringUtils.isNotBlank(pluginConfiguration.getCurrentLoggedInUser())){
            if(StringUtils.equals(action, "SendOtpOverEmail")){
                sendOtpOverEmail(request, response);
                return;
            }
            if (StringUtils.equals(action, "SendOtpOverSms")){
                sendOtpOverSms(request,response);
                return;
            }
        }else{
            sendErrorResponse("username is blank",response);
            return;
        }

        // Every action from here on needs the request to count as 2FA-verified, or 2FA to be off
        // for the user, according to pluginHandler.
        if(!pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(request)){
            LOGGER.error("Either 2FA is not verified by the user or 2FA is disabled for them");
            sendErrorResponse("Not enough permission",response);
            return;
        }

        // An absent token and a token that does not validate both give the same "csrf token
        // missing" reply.
        String csrf_token = request.getParameter("csrf_token");
        if(!settings.isValidCSRFToken(request,csrf_token)){
            sendErrorResponse("csrf token missing", response);
            return;
        }

        // Tested before the reconfigure permission, so a user can change their default method even
        // when reconfiguring configured methods is turned off.
        if(StringUtils.equals(action, "SetAsDefault2fa")) {
            setAsDefault2fa(request, response, request.getParameter("method"));
            return;
        }
        // All the remaining actions, including resets and backup-code changes, need the global
        // reconfigure permission.
        if(!settings.getAllowToReconfigureConfigured2faMethod()){
            LOGGER.debug("Insufficient Access to perform " + action);
            sendErrorResponse("Not enough permission",response);
            return;
        }
        // A switch on a String throws NullPointerException when action is null, and doGet does not
        // catch it; any unknown non-null value falls to the default branch.
        switch (action) {
            case "Reset":
                reset2FA(request, response);
                break;
            case "clear_previous_credentials_for_webAuthn":
                clear_credentials_for_webAuth(request, response);
                break;
            case "RemoveDeviceDetails":
                removeDeviceDetails(request, response);
                break;
            case "EnableBackupCode":
                enableBackupCode(request, response);
                break;
            case "DisableBackupCode":
                disableBackupCode(request, response);
                break;
            case "ChangeBackupCode":
                changeBackupCode(request, response);
                break;
            default:
                // sendError sends a 405 with the container's error handling, unlike the plain-body
                // replies the other branches write.
                response.setContentType("application/json");
                response.sendError(405, "The requested method is not allowed. Choose valid Method");
                break;
        }
    }

    /**
     * Stores the given method string as the user's current method, replacing only that field and
     * writing the whole settings object back through pluginConfiguration; any exception becomes an
     * "Error" reply.
     */
    private void setAsDefault2fa(HttpServletRequest request, HttpServletResponse response, String method) throws IOException {
        LOGGER.debug("Calling setAsDefault2fa");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        settings.getEnableEnforce2faMethodForUser();
        try {
            LOGGER.debug("Setting default 2FA method to : " + method);
            MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
            twoFactorUserClass.setCurrent2FAMethod(method);
            pluginConfiguration.setUserSettings(username,twoFactorUserClass);
            LOGGER.debug("Successfully set default 2fa method to : " + method);
            sendSuccessFullResponse("Success",response);
        } catch (Exception e){
            LOGGER.error("Issue with Setting Default 2FA : " + e);
            sendErrorResponse("Error",response);
        }
    }

    /**
     * Replaces the user's backup codes with a freshly generated set and persists only the encoded
     * form; the reply body is just "Success", so this handler never returns the plain codes.
     */
    private void changeBackupCode (HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling changeBackupCode");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        try {
            LOGGER.debug("Changing Backup Code for : " + username);
            MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
            List<String> backupCodes = pluginHandler.generateBackupCode();
            twoFactorUserClass.setBackupCodes(pluginHandler.encodeBackupCode(backupCodes));
            pluginConfiguration.setUserSettings(username,twoFactorUserClass);
            // An audit entry records success here, and the catch block records a failure entry, so
            // every attempt is logged either way.
            pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request,settings),"2FA Configuration Successful","Backup Code");
            LOGGER.debug("Successfully Changed Backup Code for : " + username);
            sendSuccessFullResponse("Success",response);
        } catch (Exception e){
            pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request,settings),"2FA Configuration Failed","Backup Code");
            LOGGER.error("Issue with Changing Backup Code : " + e);
            sendErrorResponse("Error",response);
        }
    }

    /**
     * Removes BackupCode from the user's configured methods and clears the stored codes, taking
     * the user off the configured-users list when they had a single configured method.
     */
    private void disableBackupCode(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling disableBackupCode");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        try {
            MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
            LOGGER.debug("Disabling Backup Code for : " + username);
            List<String> configured2FAByUserList = twoFactorUserClass.getConfigured2FAMethodsByUser();
            // The size is read before the removal below: for ["BackupCode"] the size is 1 and the
            // user leaves the configured list; for ["GoogleAuthenticator","BackupCode"] it is 2
            // and the user stays.
            if(configured2FAByUserList.size() == 1) {
                List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
                configuredUser.remove(username);
                pluginConfiguration.setListOf2FAConfiguredUsers(configuredUser);
            }
            // removeAll with a singleton drops every copy of the entry, whereas remove(Object)
            // would drop only the first.
            configured2FAByUserList.removeAll(Collections.singleton("BackupCode"));
            twoFactorUserClass.setConfigured2FAMethodsByUser(configured2FAByUserList);
            // An empty list, not null, is stored, so later readers of the codes see no codes
            // rather than a missing value.
            twoFactorUserClass.setBackupCodes(new ArrayList<>());
            pluginConfiguration.setUserSettings(username,twoFactorUserClass);
            LOGGER.debug("Successfully Disable Backup Code for : " + username);
            sendSuccessFullResponse("Success",response);
        } catch (Exception e) {
            LOGGER.error("Issue with Disabling Backup Code : " + e);
            sendErrorResponse("Error",response);
        }
    }

    /**
     * Generates and stores encoded backup codes, marks BackupCode as configured and adds the user
     * to the configured-users list, with audit entries for both success and failure.
     */
    private void enableBackupCode(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling enableBackupCode");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        try {
            MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
            LOGGER.debug("Enabling Backup Code for : " + username);
            List<String> backupCodes = pluginHandler.generateBackupCode();
            twoFactorUserClass.setBackupCodes(pluginHandler.encodeBackupCode(backupCodes));
            twoFactorUserClass.setConfigured2FAMethodsByUser("BackupCode");
            pluginConfiguration.setUserSettings(username,twoFactorUserClass);
            // The user is added only when absent, so repeated enabling never duplicates them, and
            // the list is written back only when it actually changed.
            List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
            if(!configuredUser.contains(username)) {
                configuredUser.add(username);
                pluginConfiguration.setListOf2FAConfiguredUsers(configuredUser);
            }
            pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request,settings),"2FA Configuration Successful","Backup Code");
            LOGGER.debug("Successfully Enabled Backup Code for : " + username);
            sendSuccessFullResponse("Success",response);
        } catch (Exception e) {
            pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request,settings),"2FA Configuration Failed","Backup Code");
            LOGGER.error("Issue with Removing Backup Code : " + e);
            sendErrorResponse("Error",response);
        }
    }

    /**
     * Removes a remembered device entry from the user's settings; the entry must equal the trimmed
     * parameter exactly.
     */
    private void removeDeviceDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling removeDeviceDetails");
        try {
            // A missing deviceDetails parameter makes trim throw NullPointerException, which the
            // catch below turns into an "Error" reply.
            String deviceDetails = request.getParameter("deviceDetails").trim();
            String username = pluginConfiguration.getCurrentLoggedInUser();
            LOGGER.debug("Removing Device Details : " + deviceDetails + " for Username : " + username );
            MoTwoFactorCommonUserSettings twoFactorCommonUserSettings = settings.getUserSettings(username);
            List<String> rememberMeDeviceDetails  = twoFactorCommonUserSettings.getRememberMeDeviceDetails();
            // Removes every matching entry, so a device stored twice is fully forgotten.
            rememberMeDeviceDetails.removeAll(Collections.singleton(deviceDetails));
            twoFactorCommonUserSettings.setRememberMeDeviceDetails(rememberMeDeviceDetails);

            pluginConfiguration.setUserSettings(username,twoFactorCommonUserSettings);
            sendSuccessFullResponse("Success",response);
        } catch (Exception e){
            LOGGER.error("Issue with Removing Device Details : " + e);
            sendErrorResponse("Error",response);
        }
    }

    private void clear_credentials_for_webAuth(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Unlike most handlers, this one writes both the configured-users list and the user
        // settings through settings rather than pluginConfiguration.
        LOGGER.debug("Calling clear_credentials_for_webAuth");        String username = pluginConfiguration.getCurrentLoggedInUser();
        try {
            MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
            LOGGER.debug("Resetting webAuthn for : " + username);
            List<String> configured2FAByUserList = twoFactorUserClass.getConfigured2FAMethodsByUser();
            // Counted before WebAuthn is removed, so a user whose only configured method is
            // removed here drops off the configured-users list.
            if(configured2FAByUserList.size() == 1) {
                List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
                configuredUser.remove(username);
                settings.setListOf2FAConfiguredUsers(configuredUser);
            }
            configured2FAByUserList.removeAll(Collections.singleton("WebAuthn"));
            twoFactorUserClass.setConfigured2FAMethodsByUser(configured2FAByUserList);
            LOGGER.debug("Current 2fa Method : " + twoFactorUserClass.getCurrent2FAMethod());
            // Runs after the removal, so the replacement current method is picked from the methods
            // still configured; e.g. with ["WebAuthn","OtpOverEmail"] and current "WebAuthn", the
            // choice is made from ["OtpOverEmail"].
            if(StringUtils.equalsIgnoreCase(twoFactorUserClass.getCurrent2FAMethod(), "WebAuthn")) {
                twoFactorUserClass.setCurrent2FAMethod(pluginHandler.getPrimaryConfigured2faMethod(configured2FAByUserList));
            }
            settings.setUserSettings(username,twoFactorUserClass);
            LOGGER.debug("Successfully cleared webAuthn for : " + username);
            sendSuccessFullResponse("Success",response);
        } catch (Exception e){
            LOGGER.error("Issue with clearing webAuthn  : " + e);
            sendErrorResponse("Error",response);
        }
    }

    /**
     * Chooses a reset handler by case-insensitive substring match, so the first branch whose name
     * occurs anywhere in the parameter wins; a null or unmatched method selects no branch and no
     * reply body is written.
     */
    private void reset2FA(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling Reset 2FA method");
        String method = request.getParameter("method");
        LOGGER.debug("Current 2FA Reset method : " + method);
        try{
            // Each reset handler catches its own exceptions and writes its own reply, so this
            // outer catch only covers failures outside them.
            if (StringUtils.containsIgnoreCase(method, "GoogleAuthenticator")){
                resetGoogleAuthenticator(request,response);
            } else if(StringUtils.containsIgnoreCase(method, "SecurityQuestion")){
                resetSecurityQuestion(request,response);
            } else if(StringUtils.containsIgnoreCase(method, "OtpOverEmail")){
                resetOtpOverEmail(request,response);
            } else if(StringUtils.containsIgnoreCase(method, "OtpOverSms")){
                resetOtpOverSms(request,response);
            } else if(StringUtils.containsIgnoreCase(method, "YubikeyHardwareTokenAsU2F")) {
                resetU2FHardwareToken(request,response);
            } else if(StringUtils.containsIgnoreCase(method, "DuoPushNotification")){
                resetDuoPushNotification(request, response);
            }
        } catch (Exception e){
            LOGGER.error("Issue with resetting 2FA : " + e);
            sendErrorResponse("Error",response);
        }
    }

    /**
     * Sends an email OTP to the current Bamboo user's address after a permission check that system
     * administrators skip.
     */
    private void sendOtpOverEmail(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling sendOtpOverEmail");
        String username = pluginConfiguration.getCurrentLoggedInUser();

        // A non-administrator must be in the 2FA-enabled users list, have OtpOverEmail among the
        // allowed primary or backup methods, and have 2FA enabled globally; failing any one of
        // these refuses the request.
        if(!pluginHandler.isSystemAdministrator())
            if(!(settings.getEnable2FAForUsersList().contains(username) && (settings.get2FAMethodForUserList().contains("OtpOverEmail") || settings.getBackupMethodForUserList().contains("OtpOverEmail")) && settings.getEnableTwoFactor())){
                LOGGER.error("The user is not allowed to access this as 2FA for Bamboo is disabled or 2FA for user is disabled or Otp Over SMS method is not enabled");
                sendErrorResponse("Not enough permission to send otp, please contact your Administrator ",response);
                return;
            }

        // Sending goes ahead when either the product mail server reports as configured or a custom
        // mail server is enabled; toBoolean treats a null result as false.
        if(!BooleanUtils.toBoolean(pluginHandler.isSmtpConfigured()) && !settings.getCustomMailServer()){
            sendErrorResponse("No SMTP Configured",response);
        } else {
            try {

                UserProfile user = pluginConfiguration.getBambooUser();
                LOGGER.debug("Sending OTP to: " + user.getEmail());
                String message = pluginHandler.sendOtpOnEmail(request, user);
                // Only a result equal to "Success", ignoring case, counts; any other string,
                // including null, gives an "Error" reply.
                if(StringUtils.equalsIgnoreCase(message,"Success")) {
                    LOGGER.debug("Successfully Send OTP on Email : " + user.getEmail());
                    sendSuccessFullResponse("Success",response);
                } else {
                    sendErrorResponse("Error",response);
                }
            } catch (Exception e){
                LOGGER.debug("Error : " + e);
                e.printStackTrace();
                sendErrorResponse("Error",response);
            }
        }
    }

    /**
     * Sends an SMS OTP to the number given in the request, after its own CSRF check and the same
     * permission rules as the email path.
     */
    private void sendOtpOverSms(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("sendOtpOverSms Called");
        String csrf_token = request.getParameter("csrf_token");

        // Needed here because doGet dispatches this action before reaching its own CSRF check.
        if(!settings.isValidCSRFToken(request,csrf_token)){
            sendErrorResponse("csrf token missing", response);
            return;
        }

        String username = pluginConfiguration.getCurrentLoggedInUser();

        // Same rules as the email path but for OtpOverSms: user enabled, method allowed as primary
        // or backup, and 2FA on globally; administrators skip the check.
        if(!pluginHandler.isSystemAdministrator())
            if(!(settings.getEnable2FAForUsersList().contains(username) && (settings.get2FAMethodForUserList().contains("OtpOverSms") || settings.getBackupMethodForUserList().contains("OtpOverSms"))&& settings.getEnableTwoFactor())){
                LOGGER.error("The user is not allowed to access this as 2FA for Bamboo is disabled or 2FA for user is disabled or Otp Over SMS method is not enabled");
                sendErrorResponse("Not enough permission to send otp, please contact your administrator" ,response);
                return;
            }

        if(!BooleanUtils.toBoolean(pluginHandler.isSmsGatewayConfigured())){
            LOGGER.debug("SMS Gateway Not Configured");
            sendErrorResponse("SMS Gateway Not Configured",response);
        } else {
            try {
                UserProfile user = pluginConfiguration.getBambooUser();
                // Country code and number are taken straight from the request and passed to
                // pluginHandler unchanged.
                String countryCode = request.getParameter("countryCode");
                String mobileNumber = request.getParameter("mobileNumber");
                LOGGER.debug("Sending OTP to: " + username +" on mobile : " + countryCode + " " + mobileNumber);
                pluginHandler.sendOtpOnSms(request, user, countryCode, mobileNumber);
                LOGGER.debug("Successfully Sent OTP on SMS : " + countryCode + " " + mobileNumber);
                sendSuccessFullResponse("Success",response);
            } catch (Exception e) {
                LOGGER.debug("An error occurred while sending the OTP over SMS " + e);
                sendErrorResponse("Error",response);
            }
        }
    }

    /**
     * Removes DuoPushNotification from the user's configured methods and, when it was the current
     * method, picks a new one from what remains; persistence goes through settings.
     */
    private void resetDuoPushNotification(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling resetDuoPushNotification");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        try {
            MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
            LOGGER.debug("Resetting Duo Push Notification for : " + username);
            List<String> configured2FAByUserList = twoFactorUserClass.getConfigured2FAMethodsByUser();
            // Evaluated before the removal, so a user left with no configured methods drops off
            // the configured-users list.
            if(configured2FAByUserList.size() == 1) {
                List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
                configuredUser.remove(username);
                settings.setListOf2FAConfiguredUsers(configuredUser);
            }
            configured2FAByUserList.removeAll(Collections.singleton("DuoPushNotification"));
            twoFactorUserClass.setConfigured2FAMethodsByUser(configured2FAByUserList);
            LOGGER.debug("Current 2fa Method : " + twoFactorUserClass.getCurrent2FAMethod());
            if(StringUtils.equalsIgnoreCase(twoFactorUserClass.getCurrent2FAMethod(), "DuoPushNotification")){
                twoFactorUserClass.setCurrent2FAMethod(pluginHandler.getPrimaryConfigured2faMethod(configured2FAByUserList));
            }
            settings.setUserSettings(username, twoFactorUserClass);
            LOGGER.debug("Successfully Reset Duo Push Notification for : " + username);
            sendSuccessFullResponse("Success", response);
        } catch (Exception e){
            LOGGER.error("Issue with Resetting Duo Push Notification : " + e);
            sendErrorResponse("Error",response);
        }
    }

    /**
     * Removes the U2F hardware token method, clears its stored device details and clears the
     * user's WebAuthn-configured flag through settings, then saves the user settings through
     * pluginConfiguration.
     */
    private void resetU2FHardwareToken(HttpServletRequest request,HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling resetU2FHardwareToken");        String username = pluginConfiguration.getCurrentLoggedInUser();
        try {
            MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
            LOGGER.debug("Resetting Hardware Token for : " + username);
            List<String> configured2FAByUserList = twoFactorUserClass.getConfigured2FAMethodsByUser();
            if(configured2FAByUserList.size() == 1) {
                List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
                configuredUser.remove(username);
                pluginConfiguration.setListOf2FAConfiguredUsers(configuredUser);
            }
            configured2FAByUserList.removeAll(Collections.singleton("YubikeyHardwareTokenAsU2F"));
            twoFactorUserClass.setConfigured2FAMethodsByUser(configured2FAByUserList);
            // A new empty map replaces the device details, dropping every registered token at
            // once.
            twoFactorUserClass.setHardwareTokenU2FDeviceDetails(new HashMap<>());
            LOGGER.debug("Current 2fa Method : " + twoFactorUserClass.getCurrent2FAMethod());
            // Done after the removal so the new current method comes from the remaining configured
            // methods.
            if(StringUtils.equalsIgnoreCase(twoFactorUserClass.getCurrent2FAMethod(), "YubikeyHardwareTokenAsU2F")){
                twoFactorUserClass.setCurrent2FAMethod(pluginHandler.getPrimaryConfigured2faMethod(configured2FAByUserList));
            }
            settings.setIsWebAuthnConfigured(username,false);
            pluginConfiguration.setUserSettings(username,twoFactorUserClass);
            LOGGER.debug("Successfully Reset Hardware Token for : " + username);
            sendSuccessFullResponse("Success",response);
        } catch (Exception e){
            LOGGER.error("Issue with Resetting Hardware Token : " + e);
            sendErrorResponse("Error",response);
        }
    }

    /**
     * Removes OtpOverEmail for the user and clears the email OTP values held in the current HTTP
     * session.
     */
    private void resetOtpOverEmail(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling resetOtpOverEmail");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        try {
            // getSession(true) creates a session if none exists, so the removals below never run
            // on null; only this session's attributes are cleared.
            HttpSession session =request.getSession(true);
            session.removeAttribute("otp_code");
            session.removeAttribute("otp_expiry_time");
            session.removeAttribute("last_otp_sent_time");
            MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
            LOGGER.debug("Resetting OTP Over Email for : " + username);
            List<String> configured2FAByUserList = twoFactorUserClass.getConfigured2FAMethodsByUser();
            // Checked before removal: a list of exactly one method means the user ends with none
            // and is taken off the configured-users list.
            if(configured2FAByUserList.size() == 1) {
                List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
                configuredUser.remove(username);
                pluginConfiguration.setListOf2FAConfiguredUsers(configuredUser);
            }
            configured2FAByUserList.removeAll(Collections.singleton("OtpOverEmail"));
            twoFactorUserClass.setConfigured2FAMethodsByUser(configured2FAByUserList);
            LOGGER.debug("Current 2fa Method : " + twoFactorUserClass.getCurrent2FAMethod());
            if(StringUtils.equalsIgnoreCase(twoFactorUserClass.getCurrent2FAMethod(), "OtpOverEmail")){
                twoFactorUserClass.setCurrent2FAMethod(pluginHandler.getPrimaryConfigured2faMethod(configured2FAByUserList));
            }
            pluginConfiguration.setUserSettings(username,twoFactorUserClass);
            LOGGER.debug("Successfully Reset OTP Over Email for : " + username);
            sendSuccessFullResponse("Success",response);
        } catch (Exception e){
            LOGGER.error("Issue with Resetting OTP Over Email : " + e);
            sendErrorResponse("Error",response);
        }
    }

    /**
     * Removes OtpOverSms, clears the SMS OTP and phone values held in this session, and blanks the
     * stored mobile number and country code.
     */
    private void resetOtpOverSms(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling resetOtpOverSms");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        try {
            HttpSession session =request.getSession(true);
            session.removeAttribute("sms_otp_code");
            session.removeAttribute("txId");
            session.removeAttribute("otp_expiry_time");
            session.removeAttribute("last_otp_sent_time");
            session.removeAttribute("countryCode");
            session.removeAttribute("mobileNumber");
            MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
            LOGGER.debug("Resetting OTP Over SMS for : " + username);
            List<String> configured2FAByUserList = twoFactorUserClass.getConfigured2FAMethodsByUser();
            if(configured2FAByUserList.size() == 1) {
                List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
                configuredUser.remove(username);
                pluginConfiguration.setListOf2FAConfiguredUsers(configuredUser);
            }
            configured2FAByUserList.removeAll(Collections.singleton("OtpOverSms"));
            twoFactorUserClass.setConfigured2FAMethodsByUser(configured2FAByUserList);
            LOGGER.debug("Current 2fa Method : " + twoFactorUserClass.getCurrent2FAMethod());
            if(StringUtils.equalsIgnoreCase(twoFactorUserClass.getCurrent2FAMethod(), "OtpOverSms")){
                twoFactorUserClass.setCurrent2FAMethod(pluginHandler.getPrimaryConfigured2faMethod(configured2FAByUserList));
            }
            // Empty strings rather than null are stored, so readers of the settings see a blank
            // number instead of a missing one.
            twoFactorUserClass.setMobileNumber("");
            twoFactorUserClass.setCountryCode("");
            pluginConfiguration.setUserSettings(username,twoFactorUserClass);
            LOGGER.debug("Successfully Reset OTP Over SMS for : " + username);
            sendSuccessFullResponse("Success",response);
        } catch (Exception e){
            LOGGER.error("Issue with Resetting OTP Over SMS : " + e);
            sendErrorResponse("Error",response);
        }
    }

    /**
     * Removes SecurityQuestion from the configured methods and replaces the stored answers with an
     * empty map.
     */
    private void resetSecurityQuestion(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling resetSecurityQuestion");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        try {
            MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
            LOGGER.debug("Resetting Security Question for : " + username);
            List<String> configured2FAByUserList = twoFactorUserClass.getConfigured2FAMethodsByUser();
            if(configured2FAByUserList.size() == 1) {
                List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
                configuredUser.remove(username);
                pluginConfiguration.setListOf2FAConfiguredUsers(configuredUser);
            }
            configured2FAByUserList.removeAll(Collections.singleton("SecurityQuestion"));
            twoFactorUserClass.setConfigured2FAMethodsByUser(configured2FAByUserList);
            twoFactorUserClass.setSecurityQuestionAnswer(new HashMap<>());
            LOGGER.debug("Current 2fa Method : " + twoFactorUserClass.getCurrent2FAMethod());
            if(StringUtils.equalsIgnoreCase(twoFactorUserClass.getCurrent2FAMethod(), "SecurityQuestion")){
                twoFactorUserClass.setCurrent2FAMethod(pluginHandler.getPrimaryConfigured2faMethod(configured2FAByUserList));
            }
            pluginConfiguration.setUserSettings(username,twoFactorUserClass);
            LOGGER.debug("Successfully Reset Security Question for : " + username);
            sendSuccessFullResponse("Success",response);
        } catch (Exception e) {
            LOGGER.error("Issue with Resetting Security Question : " + e);
            sendErrorResponse("Error",response);
        }
    }

    /**
     * Generates a new authenticator secret and QR code, keeps both in the session and stores the
     * secret with a new per-user salt, while taking GoogleAuthenticator out of the configured
     * methods.
     */
    private void resetGoogleAuthenticator(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        LOGGER.debug("Calling resetGoogleAuthenticator");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        try {
            MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
            LOGGER.debug("Resetting Mobile Authenticator for : " + username);
            // getSession() creates a session when none exists, so the setAttribute calls below
            // always have a target.
            HttpSession session = req.getSession();
            String secret = MoTwoFactorUtility.generateKey();
            session.setAttribute("2fa_secret",secret);

            String qrcode = MoTwoFactorUtility.generateQrCode(secret,username,settings.getAppLabel("Bamboo"));
            session.setAttribute("2fa_qrcode",qrcode);
            // A fresh salt is generated on every reset, so any previously stored salt is replaced.
            String userSpecific_salt_key = MoTwoFactorUtility.generateRandomString(10);
            twoFactorUserClass.setUserSalt(userSpecific_salt_key);
            // The salt is read back after being set; only a non-blank salt leads to the secret
            // being concatenated with it and encrypted under the plugin encryption key, otherwise
            // the plain secret is stored.
            String userSalt = StringUtils.defaultIfBlank(twoFactorUserClass.getUserSalt(), "");
            String secretWithSalt = "";
            // store the secret encrypted together with the per-user salt
            if(StringUtils.isNotBlank(userSalt)) {
                secretWithSalt = secret + userSalt;
                String encryptedString = MoTwoFactorUtility.encryptString(secretWithSalt, settings.getEncryptionKey());
                LOGGER.debug("Encrypted String generated");
                secret = encryptedString;
            }
            twoFactorUserClass.setTotpSecret(secret);
            List<String> configured2FAByUserList = twoFactorUserClass.getConfigured2FAMethodsByUser();
            // Counted before GoogleAuthenticator is removed, so a user whose only method was this
            // one leaves the configured-users list.
            if(configured2FAByUserList.size() == 1) {
                List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
                configuredUser.remove(username);
                pluginConfiguration.setListOf2FAConfiguredUsers(configuredUser);
            }
            configured2FAByUserList.removeAll(Collections.singleton("GoogleAuthenticator"));
            twoFactorUserClass.setConfigured2FAMethodsByUser(configured2FAByUserList);
            LOGGER.debug("Current 2fa Method : " + twoFactorUserClass.getCurrent2FAMethod());
            if(StringUtils.equalsIgnoreCase(twoFactorUserClass.getCurrent2FAMethod(), "GoogleAuthenticator")){
                twoFactorUserClass.setCurrent2FAMethod(pluginHandler.getPrimaryConfigured2faMethod(configured2FAByUserList));
            }
            pluginConfiguration.setUserSettings(username,twoFactorUserClass);
            LOGGER.debug("Successfully Reset Mobile Authenticator for : " + username);
            sendSuccessFullResponse("Success",resp);
        } catch (Exception e) {
            LOGGER.error("Issue with Resetting Google Authenticator : " + e);
            sendErrorResponse("Error",resp);
        }
    }

    /**
     * Writes a 200 reply; with a null result only the status and content type are set and no body
     * is written.
     */
    private void sendSuccessFullResponse(String result, HttpServletResponse resp) throws IOException {
        LOGGER.debug("sendSuccessFullResponse");
        resp.setContentType("application/json");
        resp.setStatus(HttpServletResponse.SC_OK);
        if(result != null ){
            // getBytes uses the platform default charset; the body is plain text even though the
            // content type says JSON.
            resp.getOutputStream().write(result.getBytes());
            resp.getOutputStream().close();
        }
    }

    /**
     * Every refusal, including license, permission and CSRF failures, is reported as status 500
     * with the message as a plain-text body.
     */
    private void sendErrorResponse(String errorMessages, HttpServletResponse resp) throws IOException {
        LOGGER.debug("sendErrorResponse");
        resp.setContentType("application/json");
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        // All callers pass non-null literals; a null message would throw NullPointerException
        // here.
        resp.getOutputStream().write(errorMessages.getBytes());
        resp.getOutputStream().close();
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
}
