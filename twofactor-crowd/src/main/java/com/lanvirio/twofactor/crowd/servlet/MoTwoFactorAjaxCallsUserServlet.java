/*
 * Handles the logged-in user's own 2FA AJAX actions: sending OTPs, picking a default method,
 * managing backup codes and remembered devices, and resetting individual methods. doPost delegates
 * to a synchronized doGet. doGet checks the license, then handles the two OTP send actions, then
 * requires a verified (or disabled) 2FA state and a valid csrf_token. After that it allows
 * SetAsDefault2fa, and finally the reconfiguration actions for admins or enabled software users.
 * Each handler loads the user's settings object, edits its lists, writes it back with
 * setUserSettings, and answers through sendSuccessFullResponse or sendErrorResponse. The reset
 * handlers share one pattern: drop the user from the configured-users list when this is their only
 * method, remove the method key, and pick a new current method.
 */
package com.lanvirio.twofactor.crowd.servlet;

import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.sal.api.user.UserProfile;
import com.lanvirio.twofactor.crowd.MoTwoFactorCrowdPluginSettings;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;
import com.lanvirio.twofactor.crowd.utility.MoTwoFactorUtility;
import com.lanvirio.twofactor.webauthn.MoSettings;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import static com.lanvirio.twofactor.crowd.utility.MoTwoFactorUtility.encryptString;
import static com.lanvirio.twofactor.crowd.utility.MoTwoFactorUtility.getCurrentIpAddress;
import static com.lanvirio.twofactor.crowd.utility.MoTwoFactorUtility.sanitizeText;
import static jakarta.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
import static jakarta.servlet.http.HttpServletResponse.SC_OK;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.util.Collections.singleton;
import static org.apache.commons.lang3.BooleanUtils.toBoolean;
import static org.apache.commons.lang3.StringUtils.containsIgnoreCase;
import static org.apache.commons.lang3.StringUtils.defaultIfBlank;
import static org.apache.commons.lang3.StringUtils.equalsIgnoreCase;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

public class MoTwoFactorAjaxCallsUserServlet extends HttpServlet {

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorAjaxCallsUserServlet.class);

    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorCrowdPluginSettings pluginSettings;
    private MoSettings moSettings;
    /**
     * Cleared at the start of each request and set to true by both response helpers.
     */
    private Boolean responseSent;

    public MoTwoFactorAjaxCallsUserServlet(MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginHandler pluginHandler, MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorCrowdPluginSettings pluginSettings, MoSettings moSettings){
        this.settings = settings;
        this.pluginHandler=pluginHandler;
        this.pluginConfiguration=pluginConfiguration;
        this.pluginSettings = pluginSettings;
        this.moSettings=moSettings;
    }

    /**
     * POST and GET share one code path, so every action is accepted with either verb.
     */
    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }

    /**
     * The synchronized modifier makes requests on this servlet instance run one at a time, so the
     * responseSent field is not interleaved between requests.
     */
    protected synchronized void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {

        LOGGER.debug("Calling Ajax with user access");

        responseSent = FALSE;

        final String action = sanitizeText(request.getParameter("action"));
        LOGGER.debug("action to perform :" + action);

        // Reduced, the request proceeds only when the license is verified and is not both a trial
        // and expired. For example, a verified expired trial is rejected, while a verified expired
        // paid license passes. This matches the check in the settings page.
        if (!(pluginSettings.getLicenseVerified() && (!pluginSettings.getLicenseVerified()||(!pluginSettings.isTrialLicense()||!pluginSettings.isLicenseExpired())))){
            LOGGER.error("Invalid license found");
            sendErrorResponse("Invalid License Found",response);
            return;
        }

        // The OTP send actions are dispatched before the general 2FA-state and CSRF checks further
        // down. sendOtpOverSms performs its own CSRF validation.
        if(isNotBlank(pluginConfiguration.getCurrentLoggedInUser())){
            if(StringUtils.equals(action,"SendOtpOverEmail")){
                sendOtpOverEmail(request,response);
                return;
            }
            if(StringUtils.equals(action, "SendOtpOverSms")){
                sendOtpOverSms(request, response);
                return;
            }
        }else{
            sendErrorResponse("username is blank", response);
        }

        // Every action below this point requires that the user has completed 2FA in this session
        // or that 2FA does not apply to them.
        if (!pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(request)) {
            LOGGER.error("Either 2FA is not verified by the user or 2FA is disabled for them");
            sendErrorResponse("Not enough permission", response);
            return;
        }

        String csrf_token = request.getParameter("csrf_token");
        if (!settings.isValidCSRFToken(request, csrf_token)) {
            sendErrorResponse("csrf token missing", response);
            return;
        }

        // Setting the default method is handled before the reconfiguration permission check, so it
        // works even when the admin forbids reconfiguring methods.
        if(StringUtils.equals(action,"SetAsDefault2fa")){
            setAsDefault2fa(request,response,sanitizeText(request.getParameter("method")));
            return;
        }
        if(!settings.getAllowToReconfigureConfigured2faMethod()){
            LOGGER.debug("Insufficient Access to perform "+action);
            sendErrorResponse("Not enough permission", response);
            return;
        }

        final String CurrentLoggedInUser = pluginConfiguration.getCurrentLoggedInUser();

        // The switch runs only for system admins, or when software 2FA is on and the user is in
        // the enabled-users list. Otherwise it is skipped. An unrecognised action gets a 405
        // through sendError.
        if (pluginHandler.isSystemAdmin() || (toBoolean(settings.getEnableTwoFactorForSoftware()) && settings.getEnable2FAForUsersList().contains(CurrentLoggedInUser))) {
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
                    response.setContentType("application/json");
                    response.sendError(405, "The requested method is not allowed. Choose valid Method");
                    return;
            }
        }
    }

    /**
     * Sends an email OTP to the current Crowd user. Admins pass the permission check outright.
     * Other users need to be 2FA-enabled, need OtpOverEmail in the primary or backup list, and
     * need global 2FA on. Success requires the handler to return "Success", compared ignoring
     * case.
     */
    private void sendOtpOverEmail(HttpServletRequest request, HttpServletResponse response) throws IOException {

        LOGGER.debug("Calling sendOtpOverEmail");

        String username = pluginConfiguration.getCurrentLoggedInUser();

        if (! pluginHandler.isSystemAdmin() && !(settings.getEnable2FAForUsersList().contains(username) && ((settings.get2FAMethodForUserList().contains("OtpOverEmail")) || settings.getBackupMethodForUserList().contains("OtpOverEmail")) && settings.getEnableTwoFactor())) {
            LOGGER.error("The user is not allowed to access this as 2FA for crowd is disabled or 2FA for user is disabled or Otp Over Email method is not enabled");
            sendErrorResponse("Not enough permission to send otp, please contact your administrator", response);
        }else if (!toBoolean(pluginHandler.isSmtpConfigured()) && !settings.getCustomMailServer()) {
            sendErrorResponse("No SMTP Configured", response);
        }else {
            try {
                UserProfile user = pluginConfiguration.getCrowdUser();
                LOGGER.debug("Sending OTP to: " + user.getEmail());
                String message = pluginHandler.sendOtpOnEmail(request, user);
                if (StringUtils.equalsIgnoreCase(message, "Success")) {
                    LOGGER.debug("Successfully Send OTP on Email : " + user.getEmail());
                    sendSuccessFullResponse("Success", response);
                } else {
                    sendErrorResponse("Error", response);
                }
            } catch (Exception e) {
                LOGGER.debug("Error : " + e);
                sendErrorResponse("Error", response);
            }
        }
    }

    /**
     * Sends an SMS OTP to the country code and mobile number supplied in the request. It runs its
     * own CSRF, permission and gateway checks in that order. Any exception from the send becomes a
     * generic "Error" response.
     */
    private void  sendOtpOverSms(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("sendOtpOverSms Called");

        String csrf_token = request.getParameter("csrf_token");
        LOGGER.debug("Token present: " + isNotBlank(csrf_token));

        if (!settings.isValidCSRFToken(request, csrf_token)) {
            sendErrorResponse("csrf token missing", response);
        }else{
            LOGGER .debug("coming in else condition");
            String username = pluginConfiguration.getCurrentLoggedInUser();

            // The permission rule is the same as for email, with OtpOverSms in place of
            // OtpOverEmail.
            if (! pluginHandler.isSystemAdmin() && !(settings.getEnable2FAForUsersList().contains(username) &&  ((settings.get2FAMethodForUserList().contains("OtpOverSms")) || settings.getBackupMethodForUserList().contains("OtpOverSms")) && settings.getEnableTwoFactor())) {
                LOGGER.error("The user is not allowed to access this as 2FA for crowd is disabled or 2FA for user is disabled or Otp Over Sms method is not enabled");
                sendErrorResponse("Not enough permission to send otp, please contact your administrator", response);
            }else if(toBoolean(pluginHandler.isSmsGatewayConfigured())){
                try {
                    UserProfile user = pluginConfiguration.getCrowdUser(username);

                    String countryCode = sanitizeText(request.getParameter("countryCode"));
                    String mobileNumber = sanitizeText(request.getParameter("mobileNumber"));

                    LOGGER.debug("Sending OTP to: " + username + " on mobile : " + countryCode + " " + mobileNumber);

                    pluginHandler.sendOtpOnSms(request, user, countryCode, mobileNumber);

                    LOGGER.debug("Successfully Sent OTP on SMS : " + countryCode + " " + mobileNumber);

                    sendSuccessFullResponse("Success", response);

                } catch (Exception e) {
                    LOGGER.debug("An error occurred while sending the OTP over SMS " + e);
                    sendErrorResponse("Error", response);
                }
            }else {
                LOGGER.debug("SMS Gateway Not Configured");
                sendErrorResponse("SMS Gateway Not Configured", response);
            }
        }
    }

    /**
     * Makes the given method the user's current one. It is refused while the admin enforces a
     * method. The method must be in the admin's primary list and in the user's configured list, so
     * a backup-only method cannot become the default.
     */
    private void setAsDefault2fa(HttpServletRequest request, HttpServletResponse response, String method) throws IOException {
        LOGGER.debug("Calling setAsDefault2fa");

        if (settings.getEnableEnforce2faMethodForUser()) {
            LOGGER.error("Can't set "+method+" as default as a different method is enforced by the administrator");
            sendErrorResponse("Error", response);
            return;
        }
        String username = pluginConfiguration.getCurrentLoggedInUser();


        if (isNotBlank(username)) {
            try {
                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);

                if (settings.get2FAMethodForUserList().contains(method) && twoFactorUserClass.getConfigured2FAMethodsByUser().contains(method)) {
                    LOGGER.debug("Setting default 2FA method to : " + method);
                    twoFactorUserClass.setCurrent2FAMethod(method);
                    settings.setUserSettings(username, twoFactorUserClass);


                    LOGGER.debug("Successfully set default 2fa method to : " + method);

                    sendSuccessFullResponse("Success", response);

                } else {
                    LOGGER.error("Cannot set "+method+"as default as it is not configured by user: "+username+"or "+method+"is not enabled as a 2FA method by admin");
                    sendErrorResponse("Error", response);
                }

            } catch (Exception e) {
                LOGGER.error("Issue with Setting Default 2FA : " + e);
                sendErrorResponse("Error", response);
            }

        } else {
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Replaces the user's backup codes with a freshly generated, encoded set. The
     * configured-method list is left unchanged. A success audit entry is written before the save,
     * and any exception writes a failure entry instead.
     */
    private void changeBackupCode(HttpServletRequest request, HttpServletResponse response) throws IOException {

        LOGGER.debug("Calling changeBackupCode");
        String username = pluginConfiguration.getCurrentLoggedInUser();

        if (isNotBlank(username)) {
            try {
                LOGGER.debug("Changing Backup Code for : " + username);
                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);

                List<String> backupCodes = pluginHandler.generateBackupCode();
                twoFactorUserClass.setBackupCodes(pluginHandler.encodeBackupCode(backupCodes));

                pluginHandler.storeAuditLogs(username, getCurrentIpAddress(request, settings), "2FA Configuration Successful", "Backup Code");
                settings.setUserSettings(username, twoFactorUserClass);

                LOGGER.debug("Successfully Changed Backup Code for : " + username);
                sendSuccessFullResponse("Success", response);

            } catch (Exception e) {
                LOGGER.error("Issue with Changing Backup Code : " + e);
                pluginHandler.storeAuditLogs(username, getCurrentIpAddress(request, settings), "2FA Configuration Failed", "Backup Code");
                sendErrorResponse("Error", response);
            }
        } else {
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Removes BackupCode from the user's methods and empties their stored codes. The size check
     * runs before the removal: a user whose single configured method is BackupCode drops out of
     * the configured-users list.
     */
    private void disableBackupCode(HttpServletRequest request, HttpServletResponse response) throws IOException {

        LOGGER.debug("Calling disableBackupCode");
        String username = pluginConfiguration.getCurrentLoggedInUser();

        if (isNotBlank(username)) {
            try {
                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);

                LOGGER.debug("Disabling Backup Code for : " + username);
                List<String> configured2FAByUserList = twoFactorUserClass.getConfigured2FAMethodsByUser();

                if (configured2FAByUserList.size() == 1) {
                    List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
                    configuredUser.remove(username);
                    settings.setListOf2FAConfiguredUsers(configuredUser);
                }
                // removeAll with a singleton deletes every occurrence of the key, whereas
                // List.remove(Object) deletes only the first. Duplicates cannot survive this step.
                configured2FAByUserList.removeAll(singleton("BackupCode"));

                twoFactorUserClass.setConfigured2FAMethodsByUser(configured2FAByUserList);
                twoFactorUserClass.setBackupCodes(new ArrayList<String>());
                settings.setUserSettings(username, twoFactorUserClass);

                LOGGER.debug("Successfully Disable Backup Code for : " + username);
                sendSuccessFullResponse("Success", response);

            } catch (Exception e) {
                LOGGER.error("Issue with Disabling Backup Code : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Generates and stores encoded backup codes and records BackupCode as configured. The user is
     * added to the configured-users list only if absent, so repeated calls create no duplicate
     * entry. Exceptions write a failure audit entry.
     */
    private void enableBackupCode(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling enableBackupCode");
        String username = pluginConfiguration.getCurrentLoggedInUser();

        if (isNotBlank(username)) {
            try {
                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);

                LOGGER.debug("Enabling Backup Code for : " + username);


                List<String> backupCodes = pluginHandler.generateBackupCode();
                twoFactorUserClass.setBackupCodes(pluginHandler.encodeBackupCode(backupCodes));
                twoFactorUserClass.setConfigured2FAMethodsByUser("BackupCode");

                settings.setUserSettings(username, twoFactorUserClass);

                List<String> configuredUser = settings.getListOf2FAConfiguredUsers();

                if (!configuredUser.contains(username)) {
                    configuredUser.add(username);
                    settings.setListOf2FAConfiguredUsers(configuredUser);
                }

                pluginHandler.storeAuditLogs(username, getCurrentIpAddress(request, settings), "2FA Configuration Successful", "Backup Code");

                LOGGER.debug("Successfully Enabled Backup Code for : " + username);
                sendSuccessFullResponse("Success", response);

            } catch (Exception e) {
                pluginHandler.storeAuditLogs(username, getCurrentIpAddress(request, settings), "2FA Configuration Failed", "Backup Code");
                LOGGER.error("Issue with Removing Backup Code : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Forgets one remembered device for the current user by removing every entry equal to the
     * trimmed, sanitized deviceDetails value. If the parameter is missing, trim throws a
     * NullPointerException, which the catch turns into an "Error" response.
     */
    private void removeDeviceDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {

        LOGGER.debug("Calling removeDeviceDetails");

        try {
            String deviceDetails = sanitizeText(request.getParameter("deviceDetails").trim());
            String username = pluginConfiguration.getCurrentLoggedInUser();
            LOGGER.debug("Removing Device Details : " + deviceDetails + " for Username : " + username);

            MoTwoFactorCommonUserSettings twoFactorCommonUserSettings = settings.getUserSettings(username);

            List<String> rememberMeDeviceDetails = twoFactorCommonUserSettings.getRememberMeDeviceDetails();
            rememberMeDeviceDetails.removeAll(singleton(deviceDetails));

            twoFactorCommonUserSettings.setRememberMeDeviceDetails(rememberMeDeviceDetails);
            settings.setUserSettings(username, twoFactorCommonUserSettings);

            sendSuccessFullResponse("Success", response);

        } catch (Exception e) {
            LOGGER.error("Issue with Removing Device Details : " + e);
            sendErrorResponse("Error", response);
        }
    }

    /**
     * Clears the user's WebAuthn registration. The raw-id map entry is overwritten with an empty
     * JSON object rather than deleted. The method then follows the shared reset pattern, so a user
     * whose current method was WebAuthn gets a replacement current method.
     */
    private void clear_credentials_for_webAuth(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling clear_credentials_for_webAuth");
        String username = pluginConfiguration.getCurrentLoggedInUser();

        if (isNotBlank(username)) {
            try {
                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);

                LOGGER.debug("Resetting webAuthn for : " + username);

                HashMap<String, String> userRawId = new HashMap<>();
                userRawId = moSettings.getUserRawIdForWebAuthn();

                JSONObject credObj = new JSONObject();

                userRawId.put(username, credObj.toString());
                moSettings.setUserRawIdForWebAuthn(userRawId);

                List<String> configured2FAByUserList = twoFactorUserClass.getConfigured2FAMethodsByUser();

                if (configured2FAByUserList.size() == 1) {
                    List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
                    configuredUser.remove(username);
                    settings.setListOf2FAConfiguredUsers(configuredUser);
                }
                configured2FAByUserList.removeAll(singleton("WebAuthn"));

                twoFactorUserClass.setConfigured2FAMethodsByUser(configured2FAByUserList);
                LOGGER.debug("Current 2fa Method : " + twoFactorUserClass.getCurrent2FAMethod());
                if (StringUtils.equalsIgnoreCase(twoFactorUserClass.getCurrent2FAMethod(), "WebAuthn")) {
                    twoFactorUserClass.setCurrent2FAMethod(pluginHandler.getPrimaryConfigured2faMethod(configured2FAByUserList));
                }
                settings.setUserSettings(username, twoFactorUserClass);
                LOGGER.debug("Successfully cleared webAuthn for : " + username);

                sendSuccessFullResponse("Success", response);

            } catch (Exception e) {
                LOGGER.error("Issue with clearing webAuthn  : " + e);
                sendErrorResponse("Error", response);
            }
        }else{
            LOGGER.error("You don't have permissions to clear webAuthn 2FA for user.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Chooses the reset by case-insensitive substring match, checked in a fixed order where the
     * first match wins. For example, "otpoversms" reaches resetOtpOverSms. WebAuthn is not matched
     * here; it has its own action.
     */
    private void reset2FA(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling Reset 2FA method");
        String method = sanitizeText(request.getParameter("method"));

        LOGGER.debug("Current 2FA Reset method : " + method);
        try {
            if (containsIgnoreCase(method, "GoogleAuthenticator")) {
                resetGoogleAuthenticator(request, response);
            } else if (containsIgnoreCase(method, "SecurityQuestion")) {
                resetSecurityQuestion(request, response);
            } else if (containsIgnoreCase(method, "OtpOverEmail")) {
                resetOtpOverEmail(request, response);
            } else if (containsIgnoreCase(method, "OtpOverSms")) {
                resetOtpOverSms(request, response);
            } else if (containsIgnoreCase(method, "DuoPushNotification")) {
                resetDuoPushNotification(request, response);
            } else if (containsIgnoreCase(method, "YubikeyHardwareTokenAsU2F")) {
                resetU2FHardwareToken(request, response);
            }
        } catch (Exception e) {
            LOGGER.error("Issue with Setting Default 2FA : " + e);
            sendErrorResponse("Error", response);
        }
    }

    /**
     * Resets Duo for the current user. Only the local configured-method list and current method
     * change. No Duo-side enrollment is touched in this code.
     */
    private void resetDuoPushNotification(HttpServletRequest request, HttpServletResponse response) throws IOException {

        LOGGER.debug("Calling resetDuoPushNotification");
        String username = pluginConfiguration.getCurrentLoggedInUser();

        if (isNotBlank(username)) {
            try {
                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);

                LOGGER.debug("Resetting Duo Push Notification for : " + username);

                List<String> configured2FAByUserList = twoFactorUserClass.getConfigured2FAMethodsByUser();

                if (configured2FAByUserList.size() == 1) {
                    List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
                    configuredUser.remove(username);
                    settings.setListOf2FAConfiguredUsers(configuredUser);
                }
                configured2FAByUserList.removeAll(singleton("DuoPushNotification"));

                twoFactorUserClass.setConfigured2FAMethodsByUser(configured2FAByUserList);
                LOGGER.debug("Current 2fa Method : " + twoFactorUserClass.getCurrent2FAMethod());
                if (StringUtils.equalsIgnoreCase(twoFactorUserClass.getCurrent2FAMethod(), "DuoPushNotification")) {
                    twoFactorUserClass.setCurrent2FAMethod(pluginHandler.getPrimaryConfigured2faMethod(configured2FAByUserList));
                }
                settings.setUserSettings(username, twoFactorUserClass);
                LOGGER.debug("Successfully Reset Duo Push Notification for : " + username);

                sendSuccessFullResponse("Success", response);

            } catch (Exception e) {
                LOGGER.error("Issue with Resetting Duo Push Notification : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Resets the U2F hardware token. It empties the user's entry in the U2F raw-id map (separate
     * from the WebAuthn map), clears the stored device details, and marks WebAuthn as not
     * configured for the user, then applies the shared removal pattern.
     */
    private void resetU2FHardwareToken(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling resetU2FHardwareToken");
        String username = pluginConfiguration.getCurrentLoggedInUser();

        if (isNotBlank(username)) {
            try {
                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);

                LOGGER.debug("Resetting Hardware Token for : " + username);

                HashMap<String,String> userRawId = moSettings.getUserRawId();
                JSONObject credObj = new JSONObject();
                userRawId.put(username,credObj.toString());
                moSettings.setUserRawId(userRawId);

                List<String> configured2FAByUserList = twoFactorUserClass.getConfigured2FAMethodsByUser();

                if (configured2FAByUserList.size() == 1) {
                    List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
                    configuredUser.remove(username);
                    settings.setListOf2FAConfiguredUsers(configuredUser);
                }
                configured2FAByUserList.removeAll(singleton("YubikeyHardwareTokenAsU2F"));

                twoFactorUserClass.setConfigured2FAMethodsByUser(configured2FAByUserList);
                twoFactorUserClass.setHardwareTokenU2FDeviceDetails(new HashMap<String, String>());
                LOGGER.debug("Current 2fa Method : " + twoFactorUserClass.getCurrent2FAMethod());
                if (StringUtils.equalsIgnoreCase(twoFactorUserClass.getCurrent2FAMethod(), "YubikeyHardwareTokenAsU2F")) {
                    twoFactorUserClass.setCurrent2FAMethod(pluginHandler.getPrimaryConfigured2faMethod(configured2FAByUserList));
                }
                settings.setIsWebAuthnConfigured(username,false);
                settings.setUserSettings(username, twoFactorUserClass);
                LOGGER.debug("Successfully Reset Hardware Token for : " + username);

                sendSuccessFullResponse("Success", response);

            } catch (Exception e) {
                LOGGER.error("Error occured while resetting hardware token " + e);
                LOGGER.error("Issue with Resetting Hardware Token : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to reset the yubikey method for user.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Resets SMS OTP. Pending OTP data is first removed from the session, so a code sent earlier
     * is not kept there. The stored phone fields are then cleared, and the user is removed from
     * the configured mobile numbers map after their settings are saved.
     */
    private void resetOtpOverSms(HttpServletRequest request, HttpServletResponse response) throws IOException {

        LOGGER.debug("Calling resetOtpOverSms");
        String username = pluginConfiguration.getCurrentLoggedInUser();

        if (isNotBlank(username)) {
            try {
                HttpSession session = request.getSession(true);
                session.removeAttribute("sms_otp_code");
                session.removeAttribute("txId");
                session.removeAttribute("otp_expiry_time");
                session.removeAttribute("last_otp_sent_time");
                session.removeAttribute("countryCode");
                session.removeAttribute("mobileNumber");
                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                LOGGER.debug("Resetting OTP Over SMS for : " + username);
                LOGGER.debug("Before resetting: twoFactorUserClass : " + twoFactorUserClass);
                List<String> configured2FAByUserList = twoFactorUserClass.getConfigured2FAMethodsByUser();

                if (configured2FAByUserList.size() == 1) {
                    List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
                    configuredUser.remove(username);
                    settings.setListOf2FAConfiguredUsers(configuredUser);
                }
                configured2FAByUserList.removeAll(singleton("OtpOverSms"));

                twoFactorUserClass.setConfigured2FAMethodsByUser(configured2FAByUserList);
                LOGGER.debug("Current 2fa Method : " + twoFactorUserClass.getCurrent2FAMethod());
                if (equalsIgnoreCase(twoFactorUserClass.getCurrent2FAMethod(), "OtpOverSms")) {
                    twoFactorUserClass.setCurrent2FAMethod(pluginHandler.getPrimaryConfigured2faMethod(configured2FAByUserList));
                }
                twoFactorUserClass.setMobileNumber("");
                twoFactorUserClass.setCountryCode("");
                settings.setUserSettings(username, twoFactorUserClass);
                Map<String, String> configuredMobileNumbers = settings.getConfiguredMobileNumbers();
                configuredMobileNumbers.remove(username);
                settings.setConfiguredMobileNumbers(configuredMobileNumbers);

                LOGGER.debug("Successfully Reset OTP Over SMS for : " + username);

                sendSuccessFullResponse("Success", response);

            } catch (Exception e) {
                LOGGER.error("Issue with Resetting OTP Over SMS : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Resets email OTP. The pending code, its expiry and the last-sent time are removed from the
     * session before the shared removal pattern runs on the user's methods.
     */
    private void resetOtpOverEmail(HttpServletRequest request, HttpServletResponse response) throws IOException {

        LOGGER.debug("Calling resetOtpOverEmail");
        String username = pluginConfiguration.getCurrentLoggedInUser();

        if (isNotBlank(username)) {
            try {
                HttpSession session = request.getSession(true);
                session.removeAttribute("otp_code");
                session.removeAttribute("otp_expiry_time");
                session.removeAttribute("last_email_otp_sent_time");
                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                LOGGER.debug("Resetting OTP Over Email for : " + username);
                List<String> configured2FAByUserList = twoFactorUserClass.getConfigured2FAMethodsByUser();

                if (configured2FAByUserList.size() == 1) {
                    List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
                    configuredUser.remove(username);
                    settings.setListOf2FAConfiguredUsers(configuredUser);
                }
                configured2FAByUserList.removeAll(singleton("OtpOverEmail"));

                twoFactorUserClass.setConfigured2FAMethodsByUser(configured2FAByUserList);
                LOGGER.debug("Current 2fa Method : " + twoFactorUserClass.getCurrent2FAMethod());
                if (equalsIgnoreCase(twoFactorUserClass.getCurrent2FAMethod(), "OtpOverEmail")) {
                    twoFactorUserClass.setCurrent2FAMethod(pluginHandler.getPrimaryConfigured2faMethod(configured2FAByUserList));
                }
                settings.setUserSettings(username, twoFactorUserClass);
                LOGGER.debug("Successfully Reset OTP Over Email for : " + username);
                sendSuccessFullResponse("Success", response);

            } catch (Exception e) {
                LOGGER.error("Issue with Resetting OTP Over Email : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Resets security questions. The user's stored answers are replaced with an empty map, so a
     * later setup starts from no answers.
     */
    private void resetSecurityQuestion(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling resetSecurityQuestion");
        String username = pluginConfiguration.getCurrentLoggedInUser();

        if (isNotBlank(username)) {
            try {
                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                LOGGER.debug("Resetting Security Question for : " + username);
                List<String> configured2FAByUserList = twoFactorUserClass.getConfigured2FAMethodsByUser();

                if (configured2FAByUserList.size() == 1) {
                    List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
                    configuredUser.remove(username);
                    settings.setListOf2FAConfiguredUsers(configuredUser);
                }
                configured2FAByUserList.removeAll(singleton("SecurityQuestion"));

                twoFactorUserClass.setConfigured2FAMethodsByUser(configured2FAByUserList);
                twoFactorUserClass.setSecurityQuestionAnswer(new HashMap<String, String>());
                LOGGER.debug("Current 2fa Method : " + twoFactorUserClass.getCurrent2FAMethod());
                if (equalsIgnoreCase(twoFactorUserClass.getCurrent2FAMethod(), "SecurityQuestion")) {
                    twoFactorUserClass.setCurrent2FAMethod(pluginHandler.getPrimaryConfigured2faMethod(configured2FAByUserList));
                }
                settings.setUserSettings(username, twoFactorUserClass);
                LOGGER.debug("Successfully Reset Security Question for : " + username);
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                LOGGER.error("Issue with Resetting Security Question : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Resets the authenticator. A new plain secret and QR code go into the session for re-setup,
     * and a new salt is always generated. The stored secret is encrypt(secret + salt) with the
     * instance key, which is the form that initializeConfig decrypts and strips.
     */
    private void resetGoogleAuthenticator(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        LOGGER.debug("Calling resetGoogleAuthenticator");
        String username = pluginConfiguration.getCurrentLoggedInUser();

        if (isNotBlank(username)) {
            try {
                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                LOGGER.debug("Resetting Mobile Authenticator for : " + username);

                HttpSession session = req.getSession();
                String secret = MoTwoFactorUtility.generateKey();
                session.setAttribute("2fa_secret", secret);
                String qrcode = MoTwoFactorUtility.generateQrCode(secret, username, settings.getAppLabel("Crowd"));
                session.setAttribute("2fa_qrcode", qrcode);


                String userSpecific_salt_key = MoTwoFactorUtility.generateRandomString(10);
                twoFactorUserClass.setUserSalt(userSpecific_salt_key);
                String userSalt = defaultIfBlank(twoFactorUserClass.getUserSalt(), "");


                String secretWithSalt = "";
                // The salt is appended before encryption. Secret "ABC" with salt "xyz" is stored
                // as the encryption of "ABCxyz". If the salt were blank, the plain secret would be
                // stored instead.
                if (StringUtils.isNotBlank(userSalt)) {
                    secretWithSalt = secret + userSalt;
                    String encryptedString = encryptString(secretWithSalt, settings.getEncryptionKey());
                    LOGGER.debug("Encrypted String " + encryptedString);
                    secret = encryptedString;
                }

                twoFactorUserClass.setTotpSecret(secret);

                List<String> configured2FAByUserList = twoFactorUserClass.getConfigured2FAMethodsByUser();

                if (configured2FAByUserList.size() == 1) {
                    List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
                    configuredUser.remove(username);
                    settings.setListOf2FAConfiguredUsers(configuredUser);
                }
                configured2FAByUserList.removeAll(singleton("GoogleAuthenticator"));

                twoFactorUserClass.setConfigured2FAMethodsByUser(configured2FAByUserList);
                LOGGER.debug("Current 2fa Method : " + twoFactorUserClass.getCurrent2FAMethod());

                if (equalsIgnoreCase(twoFactorUserClass.getCurrent2FAMethod(), "GoogleAuthenticator")) {
                    twoFactorUserClass.setCurrent2FAMethod(pluginHandler.getPrimaryConfigured2faMethod(configured2FAByUserList));
                }

                settings.setUserSettings(username, twoFactorUserClass);

                LOGGER.debug("Successfully Reset Mobile Authenticator for : " + username);
                sendSuccessFullResponse("Success", resp);
            } catch (Exception e) {
                LOGGER.error("Issue with Resetting Google Authenticator : " + e);
                sendErrorResponse("Error", resp);
            }
        } else {
            resp.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }
    /**
     * Sends status 200 with a JSON content type, but the body is the raw result text, such as
     * Success, not a JSON value. A null result writes headers only. getBytes uses the platform
     * default charset.
     */
    private void sendSuccessFullResponse(final String result, final HttpServletResponse resp) throws IOException {
        LOGGER.debug("sendSuccessFullResponse");
        responseSent = TRUE;
        resp.setContentType("application/json");
        resp.setStatus(SC_OK);
        if (result != null) {
            resp.getOutputStream().write(result.getBytes());
            resp.getOutputStream().close();
        }
    }

    /**
     * Every failure, including permission and CSRF rejections, is reported as status 500 with the
     * message as the body. The caller must pass a non-null message.
     */
    private void sendErrorResponse(final String errorMessages, final HttpServletResponse resp) throws IOException {
        LOGGER.debug("sendErrorResponse");
        responseSent = TRUE;
        resp.setContentType("application/json");
        resp.setStatus(SC_INTERNAL_SERVER_ERROR);
        resp.getOutputStream().write(errorMessages.getBytes());
        resp.getOutputStream().close();
    }

}
