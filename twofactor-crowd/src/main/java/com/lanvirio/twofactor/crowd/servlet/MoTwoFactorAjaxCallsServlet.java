/*
 * Serves the AJAX calls of the plugin's two-factor pages. doGet reads the "action" request
 * parameter and hands the request to one private handler. Most handlers read a value from the
 * shared settings stores, change it, and write it back through the matching setter. They answer
 * with status 200 or 500 and a short body, or redirect to the base URL when their check fails.
 * Admin handlers check the Referer header and a page permission, and self-service handlers check
 * for a logged-in user. Per-user changes go through the performEnable, performDisable and
 * performReset helpers, which keep the enabled, disabled and configured user lists in step.
 */
package com.lanvirio.twofactor.crowd.servlet;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.service.HomeDirectoryService;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.common.dto.MoTwoFactorCommonUserSettings;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.crowd.utility.MoTwoFactorUtility;
import com.lanvirio.twofactor.webauthn.MoSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * One servlet instance serves every request, so the fields below hold only injected collaborators.
 * Handlers never assign them, so a request leaves nothing behind in the servlet itself; all
 * lasting state lives in the settings stores.
 */
public class MoTwoFactorAjaxCallsServlet extends HttpServlet {

    private static final Log LOGGER   = LogFactory.getLog(MoTwoFactorAjaxCallsServlet.class);
    /**
     * Plugin-wide store for per-user settings, the enabled, disabled and configured user lists,
     * the 2FA group list, the IP lists and locked users. Every change follows the same pattern:
     * get the value, change it in place, then pass it back to the setter so the change is saved.
     */
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginHandler            pluginHandler;
    private MoTwoFactorPluginConfiguration      pluginConfiguration;
    private CrowdService crowdService;
    private UserManager userManager;
    private HomeDirectoryService homeDirectoryService;
    /**
     * Holds the username-to-raw-id maps that the U2F token and WebAuthn reset handlers overwrite
     * with an empty JSON object for the current user.
     */
    private MoSettings moSettings;

    /**
     * Stores each collaborator exactly as given, with no null checks, so a missing dependency only
     * shows up when the first handler that uses it runs.
     */
    public MoTwoFactorAjaxCallsServlet(MoTwoFactorCommonPluginSettings settings,
                                       MoTwoFactorPluginHandler pluginHandler,
                                       MoTwoFactorPluginConfiguration pluginConfiguration,
                                       CrowdService crowdService,
                                       UserManager userManager, HomeDirectoryService homeDirectoryService, MoSettings moSettings) {
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.pluginConfiguration = pluginConfiguration;
        this.crowdService = crowdService;
        this.userManager = userManager;
        this.homeDirectoryService = homeDirectoryService;
        this.moSettings = moSettings;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("Calling Ajax");
        // The parameter must be present, because switching on a null String throws
        // NullPointerException before any case label is compared.
        String action = request.getParameter("action");

        switch (action) {

            case "Reset":
                // Only the reconfigure setting guards self-service resets here. reset2FA then
                // picks the method by substring and relies on each reset handler to find the
                // logged-in user.
                if(isAllowToReconfigureConfigured2faMethod(response,action))
                    reset2FA(request, response);
                break;

            case "Disable2faForUser":
                disable2FAForUser(request, response);
                break;

            case "clear_previous_credentials_for_webAuthn":
                // The WebAuthn clear shares the reconfigure gate with the other self-service
                // changes, and it always works on the logged-in user, never on a username from the
                // request.
                if(isAllowToReconfigureConfigured2faMethod(response,action))
                    clear_credentials_for_webAuth(request, response);
                break;

            case "Enable2faForUser":
                enable2FAForUser(request, response);
                break;

            case "Reset2faForUser":
                reset2FAForUser(request, response);
                break;

            case "Enable2faForSelectedUsers":
                enable2FAForSelectedUsers(request, response);
                break;

            case "Disable2faForSelectedUsers":
                disable2faForSelectedUsers(request, response);
                break;

            case "Reset2faForSelectedUsers":
                reset2faForSelectedUsers(request, response);
                break;

            case "Enable2faForAllUsers":
                enable2FAForAllUser(request, response);
                break;

            case "Disable2faForAllUsers":
                disable2FAForAllUser(request, response);
                break;

            case "Reset2faForAllUsers":
                reset2FAForAllUser(request, response);
                break;

            case "EnableDisable2FAForAllUsers":
                enableDisable2FAForAllUsers(request, response);
                break;

            case "ChangeUserManagementSelectedAction":
                changeUserManagementSelectedAction(request, response);
                break;

            case "Enable2faForGroup":
                enable2faForGroup(request, response);
                break;

            case "Disable2faForGroup":
                disable2faForGroup(request, response);
                break;

            case "Enable2faForSelectedGroups":
                enable2FAForSelectedGroups(request, response);
                break;

            case "Disable2faForSelectedGroups":
                disable2faForSelectedGroups(request, response);
                break;

            case "Enable2faForAllGroups":
                // Passing true makes the group handler write its own response.
                // enableDisable2FAForAllUsers passes false because the user handler it calls next
                // writes the response.
                enable2FAForAllGroups(request, response, true);
                break;

            case "Disable2faForAllGroups":
                disable2FAForAllGroups(request, response, true);
                break;

            case "RemoveDeviceDetails":
                // Device removal is gated twice: once here by the reconfigure setting, and again
                // inside removeDeviceDetails by the user-or-admin check.
                if(isAllowToReconfigureConfigured2faMethod(response,action))
                    removeDeviceDetails(request, response);
                break;

            case "ChangeIpManagementSelectedAction":
                changeIpManagementSelectedAction(request, response);
                break;

            case "RemoveWhitelistIp":
                removeWhitelistIp(request, response);
                break;

            case "RemoveBlacklistIp":
                removeBlacklistIp(request, response);
                break;

            case "RemoveSelectedWhitelistIps":
                removeSelectedWhitelistIps(request, response);
                break;

            case "RemoveSelectedBlacklistIps":
                removeSelectedBlacklistIps(request, response);
                break;

            case "RemoveAllWhitelistIps":
                removeAllWhitelistIps(request, response);
                break;

            case "RemoveAllBlacklistIps":
                removeAllBlacklistIps(request, response);
                break;

            case "RemoveLockedUser":
                removeLockedUser(request, response);
                break;

            case "RemoveSelectedLockedUsers":
                removeSelectedLockedUsers(request, response);
                break;

            case "RemoveAllLockedUsers":
                removeAllLockedUsers(request, response);
                break;

            case "EnableBackupCode":
                if(isAllowToReconfigureConfigured2faMethod(response,action))
                    enableBackupCode(request, response);
                break;

            case "DisableBackupCode":
                if(isAllowToReconfigureConfigured2faMethod(response,action))
                    disableBackupCode(request, response);
                break;

            case "ChangeBackupCode":
                if(isAllowToReconfigureConfigured2faMethod(response,action))
                    changeBackupCode(request, response);
                break;

            case "SendOtpOverEmail":
                sendOtpOverEmail(request, response);
                break;

            case "SendOtpOverSms":
                sendOtpOverSms(request, response);
                break;

            case "SetAsDefault2fa":
                // This is the only case that reads a parameter before dispatching. The method
                // string is passed on unchanged, so any value the client sends is stored as the
                // user's current method.
                String method = request.getParameter("method");
                setAsDefault2fa(request, response, method);
                break;

            case "fetchGroups":
                fetchGroups(request, response);
                break;

            case "enableDebugLogs":
                enableDebugLogs(request, response);
                break;

            case "downloadDebugLogs":
                downloadDebugLogs(request, response);
                break;

            default:
                // Any action string that matches no case ends up here. sendError with 405 lets the
                // container build the error body, so the JSON content type set on the line above
                // may not be the one the client receives.
                response.setContentType("application/json");
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "The requested method is not allowed. Choose valid Method");
                return;
        }
    }

    /**
     * Picks one reset handler with a case-insensitive substring test, checked in the order
     * written, and the first match wins. For example, "googleauthenticator" and
     * "ResetGoogleAuthenticatorNow" both reach resetGoogleAuthenticator. A null or unmatched
     * method runs no branch and writes no body. The sub-handlers catch their own exceptions, so
     * this catch only sees failures that escape them, such as an IOException while sending a
     * redirect.
     */
    private void reset2FA(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling Reset 2FA method");
        String method = request.getParameter("method");
        LOGGER.debug("Current 2FA Reset method : " + method);
        try {
            if(StringUtils.containsIgnoreCase(method, "GoogleAuthenticator")) {
                resetGoogleAuthenticator(request, response);
            } else if(StringUtils.containsIgnoreCase(method, "SecurityQuestion")) {
                resetSecurityQuestion(request, response);
            } else if(StringUtils.containsIgnoreCase(method, "OtpOverEmail")) {
                resetOtpOverEmail(request, response);
            } else if(StringUtils.containsIgnoreCase(method, "OtpOverSms")) {
                resetOtpOverSms(request, response);
            } else if(StringUtils.containsIgnoreCase(method, "DuoPushNotification")) {
                resetDuoPushNotification(request, response);
            } else if(StringUtils.containsIgnoreCase(method, "YubikeyHardwareTokenAsU2F")) {
                resetU2FHardwareToken(request, response);
            }
        } catch (Exception e) {
            LOGGER.error("Issue with Setting Default 2FA : " + e);
            sendErrorResponse("Error", response);
        }
    }

    private void enableDebugLogs(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Only a system admin per the SAL user manager may change the log level. Other callers are
        // redirected to the base URL instead of getting an error status.
        if(!isSystemAdmin(req)) {
            LOGGER.error("You don't have an access to change the debug logs setting.");
            resp.sendRedirect(pluginConfiguration.getBaseUrl());
            return;
        }

        // BooleanUtils.toBoolean accepts words such as "true", "on" or "yes" in any case. A
        // missing or unrecognised value gives false, which drops the level to INFO instead of
        // leaving it unchanged.
        Boolean enableDebugLogs = BooleanUtils.toBoolean(req.getParameter("enableDebugLogs"));
        // Setting the level on the package-prefix logger also changes every logger under that name
        // that has no level of its own, so the whole plugin switches level at once.
        Logger logger = Logger.getLogger("com.lanvirio.twofactor");
        if(enableDebugLogs) {
            logger.setLevel(Level.DEBUG);
        } else {
            logger.setLevel(Level.INFO);
        }

        // The flag is saved in settings as well as applied to the live Log4j logger, so the stored
        // value and the running level agree after this call.
        settings.setEnableDebugLogs(enableDebugLogs);
        sendSuccessFullResponse("SUCCESS", resp);
    }

    private void downloadDebugLogs(HttpServletRequest req, HttpServletResponse resp) {
        // Non-admins get a bare 403 with no body. This differs from enableDebugLogs, which
        // redirects non-admins instead.
        if(!isSystemAdmin(req)) {
            LOGGER.error("You don't have an access to download the logs.");
            resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        // The file is looked up as <local home>/logs/atlassian-crowd.log. The home path comes from
        // HomeDirectoryService, so the download follows wherever the Crowd home directory is set.
        File crowdLogsFile = new File(this.homeDirectoryService.getLocalHome()+File.separator+"logs", "atlassian-crowd.log");
        try {
            resp.setHeader("Content-Disposition", "attachment; filename=\"atlassian-crowd.log\"");
            resp.setHeader("Cache-Control", "max-age=0");
            resp.setHeader("Pragma", "");
            resp.setContentType("text/plain");
            // Streams the whole file to the response. If the file is missing or unreadable, the
            // exception is only logged and the client gets whatever status and headers were
            // already set, without a body.
            FileUtils.copyFile(crowdLogsFile, resp.getOutputStream());

        } catch (Exception e) {
            LOGGER.error("Error in retrieving the Logs file");
        }
    }

    /**
     * Builds the suggestion list for a group picker. The trimmed search term (null stays null)
     * goes to the handler with a limit of 10 names. Each name is used as both "id" and "text". For
     * example, the search " dev " with matches dev-team and devops returns
     * {"results":[{"id":"dev-team","text":"dev-team"},{"id":"devops","text":"devops"}]}. On
     * failure nothing is written, so the client receives an empty response.
     */
    private void fetchGroups(HttpServletRequest request, HttpServletResponse response) {
        LOGGER.debug("Calling fetchGroups");
        try {
            String search = StringUtils.trim(request.getParameter("search"));
            List<String> groups = pluginHandler.getGroupsFromCrowdUsingGroupname(search, 10);
            JsonObject data = new JsonObject();
            JsonArray resultArray = new JsonArray();
            for (String groupName : groups) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("id", groupName);
                jsonObject.addProperty("text", groupName);
                resultArray.add(jsonObject);
            }
            LOGGER.debug("Sending array : " + resultArray);
            
            data.add("results", resultArray);
            sendSuccessFullResponse(data.toString(), response);
        } catch(Exception e) {
            LOGGER.error("An error occurred while fetching groups ", e);
        }
    }

    /**
     * Changes the logged-in user's current 2FA method, never another user's, and stores the string
     * exactly as the client sent it. With no logged-in user the caller is redirected to the base
     * URL. Load, change and save happen in one try block, so a failure in any of them returns 500.
     */
    private void setAsDefault2fa(HttpServletRequest request, HttpServletResponse response, String method) throws IOException {
        LOGGER.debug("Calling setAsDefault2fa");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        if(StringUtils.isNotBlank(username)) {
            try {
                LOGGER.debug("Setting default 2FA method to : " + method);
                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                twoFactorUserClass.setCurrent2FAMethod(method);
                settings.setUserSettings(username, twoFactorUserClass);
                LOGGER.debug("Successfully set default 2fa method to : " + method);
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Setting Default 2FA : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    private void sendOtpOverEmail(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling sendOtpOverEmail");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        if(StringUtils.isNotBlank(username)) {
            // toBoolean maps a null or false answer to false, so an unset SMTP configuration gives
            // the "No SMTP Configured" error and no email is attempted.
            if(BooleanUtils.toBoolean(pluginHandler.isSmtpConfigured())) {
                try {
                    // The profile comes from the configuration's no-argument lookup, while the SMS
                    // handler passes the username explicitly. Both target the same logged-in user,
                    // whose email the handler sends the code to, using the request for whatever
                    // state it keeps.
                    UserProfile user = pluginConfiguration.getCrowdUser();
                    LOGGER.debug("Sending OTP to: " + user.getEmail());
                    pluginHandler.sendOtpOnEmail(request, user);
                    LOGGER.debug("Successfully Send OTP on Email : " + user.getEmail());
                    sendSuccessFullResponse("Success", response);
                } catch (Exception e) {
                    LOGGER.debug("Error : " + e);
                    e.printStackTrace();
                    sendErrorResponse("Error", response);
                }
            } else {
                sendErrorResponse("No SMTP Configured", response);
            }
        } else {
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Sends an SMS code to the number given in the request, not one stored in the user settings.
     * The gateway check mirrors the SMTP check in sendOtpOverEmail. A blank user is redirected,
     * and a send failure returns 500 with the exception logged only at debug level.
     */
    private void sendOtpOverSms(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("sendOtpOverSms Called");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        if(StringUtils.isNotBlank(username)) {
            if(BooleanUtils.toBoolean(pluginHandler.isSmsGatewayConfigured())) {
                try {
                    UserProfile user = pluginConfiguration.getCrowdUser(username);
                    // Country code and number are passed through unchanged. Splitting them, for
                    // example "+44" and "7700900000", is left to the client and the plugin
                    // handler.
                    String countryCode = request.getParameter("countryCode");
                    String mobileNumber = request.getParameter("mobileNumber");
                    LOGGER.debug("Sending OTP to: " + username + " on mobile : " + countryCode + " " + mobileNumber);
                    pluginHandler.sendOtpOnSms(request, user, countryCode, mobileNumber );
                    LOGGER.debug("Successfully Sent OTP on SMS : " + countryCode + " " + mobileNumber);
                    sendSuccessFullResponse("Success", response);
                } catch (Exception e) {
                    e.printStackTrace();
                    LOGGER.debug("An error occurred while sending the OTP over SMS " + e);
                    sendErrorResponse("Error", response);
                }
            } else {
                LOGGER.debug("SMS Gateway Not Configured");
                sendErrorResponse("SMS Gateway Not Configured", response);
            }
        } else {
            LOGGER.debug("User is not logged in");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Replaces the logged-in user's backup codes with a newly generated set. Only the encoded form
     * is saved, and the response body is just "Success", so the plain codes never leave this
     * method. The configured-methods list is not touched, so the user must already have backup
     * codes set up for them to count as a method.
     */
    private void changeBackupCode(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling changeBackupCode");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        if(StringUtils.isNotBlank(username)) {
            try {
                LOGGER.debug("Changing Backup Code for : " + username);
                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                List<String> backupCodes = pluginHandler.generateBackupCode();
                twoFactorUserClass.setBackupCodes(pluginHandler.encodeBackupCode(backupCodes));

                // The success audit entry is recorded before the settings are saved, so it appears
                // even though saving comes afterwards.
                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "2FA Configuration Successful", "Backup Code");
                settings.setUserSettings(username, twoFactorUserClass);
                LOGGER.debug("Successfully Changed Backup Code for : " + username);
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Changing Backup Code : " + e);
                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "2FA Configuration Failed", "Backup Code");
                sendErrorResponse("Error", response);
            }
        } else {
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Turns off backup codes for the logged-in user. The user's configured methods are read first
     * to decide whether the user leaves the configured-users list, then every "BackupCode" entry
     * is removed. The stored codes are replaced with an empty list so none can be used again.
     */
    private void disableBackupCode(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling disableBackupCode");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        if(StringUtils.isNotBlank(username)) {
            try {
                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                LOGGER.debug("Disabling Backup Code for : " + username);

                List<String> configured2FAByUserList = twoFactorUserClass.getConfigured2FAMethodsByUser();
                // The size is checked before the removal. For example, ["BackupCode"] has size 1,
                // so the user is dropped from the configured-users list.
                // ["BackupCode","OtpOverEmail"] keeps the user listed.
                if(configured2FAByUserList.size() == 1) {
                    List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
                    configuredUser.remove(username);
                    settings.setListOf2FAConfiguredUsers(configuredUser);
                }
                configured2FAByUserList.removeAll(Collections.singleton("BackupCode"));
                twoFactorUserClass.setConfigured2FAMethodsByUser(configured2FAByUserList);

                twoFactorUserClass.setBackupCodes(new ArrayList<>());
                settings.setUserSettings(username, twoFactorUserClass);

                LOGGER.debug("Successfully Disable Backup Code for : " + username);
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Disabling Backup Code : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Gives the logged-in user a new encoded set of backup codes, records BackupCode as a
     * configured method, and makes sure the user is in the configured-users list. Both the success
     * and failure paths write an audit entry with the client IP, using the plugin's IP resolution
     * from settings.
     */
    private void enableBackupCode(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling enableBackupCode");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        if(StringUtils.isNotBlank(username)) {
            try {
                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                LOGGER.debug("Enabling Backup Code for : " + username);
                List<String> backupCodes = pluginHandler.generateBackupCode();
                twoFactorUserClass.setBackupCodes(pluginHandler.encodeBackupCode(backupCodes));
                // This call takes a single method name, unlike the list form used elsewhere in
                // this class, so what it does with methods already configured is up to the
                // settings class.
                twoFactorUserClass.setConfigured2FAMethodsByUser("BackupCode");
                settings.setUserSettings(username, twoFactorUserClass);

                List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
                // The contains check keeps the configured-users list free of duplicates when a
                // user who already has another method turns on backup codes.
                if(!configuredUser.contains(username)) {
                    configuredUser.add(username);
                    settings.setListOf2FAConfiguredUsers(configuredUser);
                }

                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "2FA Configuration Successful", "Backup Code");
                LOGGER.debug("Successfully Enabled Backup Code for : " + username);
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "2FA Configuration Failed", "Backup Code");
                LOGGER.error("Issue with Removing Backup Code : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Empties the whole locked-user map in one write. The checks are the same as the other
     * user-management actions, and failing any of them redirects to the base URL.
     */
    private void removeAllLockedUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling removeAllLockedUsers");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);

        // All three conditions must hold. The Referer must start with the base URL, where a
        // missing header becomes an empty string instead of null. It must also contain
        // "userdetails" in any case, and the current user's accessible pages must include
        // User_Management_readwrite. The same pattern guards every admin action below, with a
        // different page word and permission for the IP actions.
        if(MoTwoFactorUtility.startsWithBaseUrl(StringUtils.defaultString(referer), pluginConfiguration.getBaseUrl()) && StringUtils.containsIgnoreCase(referer, "userdetails") &&
                pluginHandler.getUserAccessiblePages().contains("User_Management_readwrite")) {
            try {
                settings.setLockedUserDetails(new HashMap<>());
                LOGGER.debug("Successfully Removed All Users from Locked List");
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Removing Locked User : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to Remove the users from Locked list.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Removes the usernames posted as repeated selectedLockedUserList values. If the parameter is
     * missing, getParameterValues returns null and the loop throws, which becomes a 500. Names
     * that are not locked are skipped, and the map is written back even when nothing changed.
     */
    private void removeSelectedLockedUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling removeSelectedLockedUsers");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);

        if(MoTwoFactorUtility.startsWithBaseUrl(StringUtils.defaultString(referer), pluginConfiguration.getBaseUrl()) && StringUtils.containsIgnoreCase(referer, "userdetails") &&
                pluginHandler.getUserAccessiblePages().contains("User_Management_readwrite")) {
            try {
                String[] selectedLockedUserList = request.getParameterValues("selectedLockedUserList");
                Map<String, String> lockedUserDetails = settings.getLockedUserDetails();
                for(String selectedUser : selectedLockedUserList) {
                    LOGGER.debug("Removing Locked User : " + selectedUser);
                    if(lockedUserDetails.containsKey(selectedUser)) {
                        lockedUserDetails.remove(selectedUser);
                    }
                }
                settings.setLockedUserDetails(lockedUserDetails);
                LOGGER.debug("Successfully Removed Selected User from Locked List");
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Removing Locked User : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to Remove the users from Locked list.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Unlocks one user by map key. The username parameter is required, since trim on a missing
     * value throws and gives a 500. A user who was not locked still gets "Success", and settings
     * are saved only when a key was actually removed.
     */
    private void removeLockedUser(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling removeLockedUser");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);

        if(MoTwoFactorUtility.startsWithBaseUrl(StringUtils.defaultString(referer), pluginConfiguration.getBaseUrl()) && StringUtils.containsIgnoreCase(referer, "userdetails") &&
                pluginHandler.getUserAccessiblePages().contains("User_Management_readwrite")) {
            try {
                String username = request.getParameter("username").trim();
                LOGGER.debug("Removing Locked User : " + username);
                Map<String, String> lockedUserDetails = settings.getLockedUserDetails();
                if(lockedUserDetails.containsKey(username)) {
                    lockedUserDetails.remove(username);
                    settings.setLockedUserDetails(lockedUserDetails);
                }
                LOGGER.debug("Successfully Removed User from Locked List: " + username);
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Removing Locked User : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to Remove user from Locked list.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Clears the whole IP blacklist by saving an empty map. Access needs a Referer under the base
     * URL that contains "adaptiveauthentication" and the IP_Restriction_readwrite permission.
     */
    private void removeAllBlacklistIps(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling removeAllBlacklistIps");

        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);

        if(MoTwoFactorUtility.startsWithBaseUrl(StringUtils.defaultString(referer), pluginConfiguration.getBaseUrl()) && StringUtils.containsIgnoreCase(referer, "adaptiveauthentication") &&
                pluginHandler.getUserAccessiblePages().contains("IP_Restriction_readwrite")) {
            try {
                settings.setBlacklistIpAddressWithMessages(new HashMap<>());
                LOGGER.debug("Successfully Removed All IPs from Blacklist");
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Removing Blacklist IP : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to remove IPs from Blacklist.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Clears the whole IP whitelist by saving an empty map. The checks are the same as the
     * blacklist clear-all.
     */
    private void removeAllWhitelistIps(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling removeAllWhitelistIps");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);

        if(MoTwoFactorUtility.startsWithBaseUrl(StringUtils.defaultString(referer), pluginConfiguration.getBaseUrl()) && StringUtils.containsIgnoreCase(referer, "adaptiveauthentication") &&
                pluginHandler.getUserAccessiblePages().contains("IP_Restriction_readwrite")) {
            try {
                settings.setWhitelistIpAddressWithMessages(new HashMap<>());
                LOGGER.debug("Successfully Removed All IPs from Whitelist");
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Removing Whitelist IP : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to remove IPs from Whitelist.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    private void removeSelectedBlacklistIps(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling removeSelectedBlacklistIps");

        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);

        if(MoTwoFactorUtility.startsWithBaseUrl(StringUtils.defaultString(referer), pluginConfiguration.getBaseUrl()) && StringUtils.containsIgnoreCase(referer, "adaptiveauthentication") &&
                pluginHandler.getUserAccessiblePages().contains("IP_Restriction_readwrite")) {
            try {
                String[] selectedBlacklistIps = request.getParameterValues("selectedBlacklistIps");
                Map<String, String> blacklistIpAddressMessageMap = settings.getBlacklistIpAddressWithMessages();
                for (String ipAddress : selectedBlacklistIps) {
                    blacklistIpAddressMessageMap.entrySet().removeIf(entry -> ipAddress.equals(entry.getKey()));
                }

                settings.setBlacklistIpAddressWithMessages(blacklistIpAddressMessageMap);
                LOGGER.debug("Successfully Removed Selected IPs from Blacklist");
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Removing Blacklist IP : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to remove IPs from Blacklist.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Whitelist counterpart of removeSelectedBlacklistIps. It removes entries by exact key match,
     * needs selectedWhitelistIps to be present or returns 500, and saves the map once at the end.
     */
    private void removeSelectedWhitelistIps(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling removeSelectedWhitelistIps");

        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);

        if(MoTwoFactorUtility.startsWithBaseUrl(StringUtils.defaultString(referer), pluginConfiguration.getBaseUrl()) && StringUtils.containsIgnoreCase(referer, "adaptiveauthentication") &&
                pluginHandler.getUserAccessiblePages().contains("IP_Restriction_readwrite")) {
            try {
                String[] selectedWhitelistIps = request.getParameterValues("selectedWhitelistIps");
                Map<String, String> whitelistIpAddressMessageMap = settings.getWhitelistIpAddressWithMessages();
                for (String ipAddress : selectedWhitelistIps) {
                    whitelistIpAddressMessageMap.entrySet().removeIf(entry ->  ipAddress.equals(entry.getKey()));
                }

                settings.setWhitelistIpAddressWithMessages(whitelistIpAddressMessageMap);
                LOGGER.debug("Successfully Removed Selected IPs from Whitelist");
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Removing Whitelist IP : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to remove IPs from Whitelist.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Deletes one blacklist key and saves the map even if the key was absent. In that case the
     * response is still "Success". The before and after debug lines show the whole map, messages
     * included.
     */
    private void removeBlacklistIp(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling removeBlacklistIp");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);

        if(MoTwoFactorUtility.startsWithBaseUrl(StringUtils.defaultString(referer), pluginConfiguration.getBaseUrl()) && StringUtils.containsIgnoreCase(referer, "adaptiveauthentication") &&
                pluginHandler.getUserAccessiblePages().contains("IP_Restriction_readwrite")) {
            try {
                String ipAddress = request.getParameter("ipAddress");
                Map<String, String> blacklistIpAddressMessageMap = settings.getBlacklistIpAddressWithMessages();
                LOGGER.debug("Before Remove : " + blacklistIpAddressMessageMap);
                blacklistIpAddressMessageMap.remove(ipAddress);
                LOGGER.debug("After Remove : " + blacklistIpAddressMessageMap);
                settings.setBlacklistIpAddressWithMessages(blacklistIpAddressMessageMap);
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Removing Blacklist IP : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to Remove IP from Blacklist.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Deletes one whitelist key. Like the blacklist version, an absent key leaves the map
     * unchanged but still gives "Success".
     */
    private void removeWhitelistIp(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling removeWhitelistIp");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);

        if(MoTwoFactorUtility.startsWithBaseUrl(StringUtils.defaultString(referer), pluginConfiguration.getBaseUrl()) && StringUtils.containsIgnoreCase(referer, "adaptiveauthentication") &&
                pluginHandler.getUserAccessiblePages().contains("IP_Restriction_readwrite")) {
            try {
                String ipAddress = request.getParameter("ipAddress");
                LOGGER.debug("Removing IP : " + ipAddress);
                Map<String, String> whitelistIpAddressMessageMap = settings.getWhitelistIpAddressWithMessages();
                LOGGER.debug("Before Remove : " + whitelistIpAddressMessageMap);
                whitelistIpAddressMessageMap.remove(ipAddress);
                LOGGER.debug("After Remove : " + whitelistIpAddressMessageMap);
                settings.setWhitelistIpAddressWithMessages(whitelistIpAddressMessageMap);
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Removing Whitelist IP : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to Remove IP from Whitelist.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Saves the chosen IP-management action string exactly as sent. There is no try block, so a
     * failing setter propagates out of doGet instead of producing the 500 body.
     */
    private void changeIpManagementSelectedAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String selectedAction = request.getParameter("selectedAction");
        settings.setIpManagementSelectedAction(selectedAction);
        sendSuccessFullResponse("Success", response);
    }

    /**
     * Removes one remembered-device entry from a user's settings. Both parameters are required and
     * trimmed, so a missing one throws and gives a 500. Callers may change their own entries, and
     * changing another user's needs User_Management_readwrite. removeAll drops every equal copy,
     * so ["a","b","a"] minus "a" leaves ["b"].
     */
    private void removeDeviceDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling removeDeviceDetails");
        try {
            String deviceDetails = request.getParameter("deviceDetails").trim();
            String username = request.getParameter("username").trim();
            if(!StringUtils.equals(username, pluginConfiguration.getCurrentLoggedInUser()) &&
                    !pluginHandler.getUserAccessiblePages().contains("User_Management_readwrite")) {
                LOGGER.error("You don't have an access to Remove the device details for user.");
                sendErrorResponse("Not enough permission", response);
                return;
            }
            LOGGER.debug("Removing Device Details : " + deviceDetails + " for Username : " + username);
            MoTwoFactorCommonUserSettings twoFactorCommonUserSettings = settings.getUserSettings(username);
            List<String> rememberMeDeviceDetails = twoFactorCommonUserSettings.getRememberMeDeviceDetails();
            rememberMeDeviceDetails.removeAll(Collections.singleton(deviceDetails));
            twoFactorCommonUserSettings.setRememberMeDeviceDetails(rememberMeDeviceDetails);
            settings.setUserSettings(username, twoFactorCommonUserSettings);
            sendSuccessFullResponse("Success", response);
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error("Issue with Removing Device Details : " + e);
            sendErrorResponse("Error", response);
        }
    }

    /**
     * Undoes the logged-in user's Duo push setup. The same steps appear in every reset below. If
     * exactly one method was configured, the user leaves the configured-users list. Every copy of
     * this method is then removed. If it was the current method, the current method becomes
     * whatever getPrimaryConfigured2faMethod picks from the remaining list. Everything is saved
     * with one setUserSettings call.
     */
    private void resetDuoPushNotification(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling resetDuoPushNotification");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        if(StringUtils.isNotBlank(username)) {
            try {
                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                LOGGER.debug("Resetting Duo Push Notification for : " + username);

                List<String> configured2FAByUserList = twoFactorUserClass.getConfigured2FAMethodsByUser();
                if(configured2FAByUserList.size() == 1) {
                    List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
                    configuredUser.remove(username);
                    settings.setListOf2FAConfiguredUsers(configuredUser);
                }
                configured2FAByUserList.removeAll(Collections.singleton("DuoPushNotification"));
                twoFactorUserClass.setConfigured2FAMethodsByUser(configured2FAByUserList);

                LOGGER.debug("Current 2fa Method : " + twoFactorUserClass.getCurrent2FAMethod());
                // Matching ignores case, so a stored current method of "duopushnotification" is
                // also replaced. A different current method is kept as it was.
                if(StringUtils.equalsIgnoreCase(twoFactorUserClass.getCurrent2FAMethod(), "DuoPushNotification")) {
                    twoFactorUserClass.setCurrent2FAMethod(pluginHandler.getPrimaryConfigured2faMethod(configured2FAByUserList));
                }

                settings.setUserSettings(username, twoFactorUserClass);
                LOGGER.debug("Successfully Reset Duo Push Notification for : " + username);
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Resetting Duo Push Notification : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Resets the logged-in user's hardware token. The user's raw-id entry is overwritten with the
     * string form of an empty JSONObject instead of being removed, the stored U2F device details
     * are cleared, and the user is marked as not WebAuthn-configured. The configured-method and
     * current-method steps match resetDuoPushNotification.
     */
    private void resetU2FHardwareToken(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling resetU2FHardwareToken");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        if(StringUtils.isNotBlank(username)) {
            try {
                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                LOGGER.debug("Resetting Hardware Token for : " + username);

                // This map is the U2F raw-id map. The WebAuthn clear below uses a separate map
                // from getUserRawIdForWebAuthn, so resetting one leaves the other untouched.
                HashMap<String, String> userRawId = moSettings.getUserRawId();

                // Replace the stored credentials with an empty JSON object
                JSONObject credObj= new JSONObject();
                userRawId.put(username,credObj.toString());

                moSettings.setUserRawId(userRawId);

                List<String> configured2FAByUserList = twoFactorUserClass.getConfigured2FAMethodsByUser();
                if(configured2FAByUserList.size() == 1) {
                    List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
                    configuredUser.remove(username);
                    settings.setListOf2FAConfiguredUsers(configuredUser);
                }
                configured2FAByUserList.removeAll(Collections.singleton("YubikeyHardwareTokenAsU2F"));
                twoFactorUserClass.setConfigured2FAMethodsByUser(configured2FAByUserList);

                twoFactorUserClass.setHardwareTokenU2FDeviceDetails(new HashMap<>());

                LOGGER.debug("Current 2fa Method : " + twoFactorUserClass.getCurrent2FAMethod());
                if(StringUtils.equalsIgnoreCase(twoFactorUserClass.getCurrent2FAMethod(), "YubikeyHardwareTokenAsU2F")) {
                    twoFactorUserClass.setCurrent2FAMethod(pluginHandler.getPrimaryConfigured2faMethod(configured2FAByUserList));
                }
                settings.setIsWebAuthnConfigured(username,false);
                settings.setUserSettings(username, twoFactorUserClass);

                LOGGER.debug("Successfully Reset Hardware Token for : " + username);
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Resetting Hardware Token : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to Disable the 2FA for user.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Turns on 2FA for one trimmed group name. A group already in the list is skipped and still
     * gets "Success". Otherwise the group's current members are enabled first and then the updated
     * list is saved, so an exception while fetching members leaves the group unsaved.
     */
    private void enable2faForGroup(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling enable2faForGroup");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);

        if(MoTwoFactorUtility.startsWithBaseUrl(StringUtils.defaultString(referer), pluginConfiguration.getBaseUrl()) && StringUtils.containsIgnoreCase(referer, "userdetails") &&
                pluginHandler.getUserAccessiblePages().contains("User_Management_readwrite")) {
            try {
                String groupname = request.getParameter("groupname").trim();
                LOGGER.debug("Enabling 2FA for Group : " + groupname);
                List<String> enable2FAForGroupsList = settings.getEnable2FAForGroupsList();
                if(!enable2FAForGroupsList.contains(groupname)) {
                    enable2FAForGroupsList.add(groupname);
                    performEnable2FAForGroup(groupname);
                    settings.setEnable2FAForGroupsList(enable2FAForGroupsList);
                }

                LOGGER.debug("Successfully Enabled 2FA for Group : " + groupname);
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with enabling 2FA : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to Enable the 2FA for Groups.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Turns off 2FA for one group. The reduced group list is saved before members are processed
     * because performDisable2FAForGroup re-reads the enabled-group list from settings. If this
     * group were still in it, every member would count as belonging to a 2FA group and none would
     * be disabled.
     */
    private void disable2faForGroup(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling disable2faForGroup");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);

        if(MoTwoFactorUtility.startsWithBaseUrl(StringUtils.defaultString(referer), pluginConfiguration.getBaseUrl()) && StringUtils.containsIgnoreCase(referer, "userdetails") &&
                pluginHandler.getUserAccessiblePages().contains("User_Management_readwrite")) {
            try {
                String groupname = request.getParameter("groupname").trim();
                LOGGER.debug("Disabling 2FA for Group : " + groupname);
                List<String> enable2FAForGroupsList = settings.getEnable2FAForGroupsList();
                if(enable2FAForGroupsList.contains(groupname)) {
                    enable2FAForGroupsList.removeAll(Collections.singleton(groupname));
                    settings.setEnable2FAForGroupsList(enable2FAForGroupsList);
                    performDisable2FAForGroup(groupname,false);
                }
                LOGGER.debug("Successfully Disable 2FA for Group : " + groupname);
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with disabling 2fa : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to Enable the 2FA for Groups.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    private void changeUserManagementSelectedAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String selectedAction = request.getParameter("selectedAction");
        settings.setUserManagementSelectedAction(selectedAction);
        sendSuccessFullResponse("Success", response);
    }

    /**
     * Applies the all-users switch to groups first and then to users. Only the user step writes
     * the response, because the group step is given sendResponseBack false. A missing or
     * unrecognised isEnableForAllUserChecked value becomes false, which takes the disable path for
     * every group and user.
     */
    private void enableDisable2FAForAllUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling enableDisable2FAForAllUsers");
        Boolean isEnableForAllUserChecked = BooleanUtils.toBoolean(request.getParameter("isEnableForAllUserChecked"));
        if(BooleanUtils.toBoolean(isEnableForAllUserChecked)) {
            enable2FAForAllGroups(request, response, false);
            enable2FAForAllUser(request, response);
        } else {
            disable2FAForAllGroups(request, response, false);
            disable2FAForAllUser(request, response);
        }
    }

    /**
     * Turns off 2FA for every listed group. With disableForAll true, each member is disabled even
     * if they belong to another group, so the cross-group check is skipped. The list is then
     * replaced with an empty one. When called without its own response, a failure redirects
     * instead of returning 500.
     */
    private void disable2FAForAllGroups(HttpServletRequest request, HttpServletResponse response, Boolean sendResponseBack) throws IOException {
        LOGGER.debug("Calling disable2FAForAllGroups");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);

        if(MoTwoFactorUtility.startsWithBaseUrl(StringUtils.defaultString(referer), pluginConfiguration.getBaseUrl()) && StringUtils.containsIgnoreCase(referer, "userdetails") && pluginHandler.getUserAccessiblePages().contains("User_Management_readwrite")) {
            try {
                List<String> enable2FAGroupList = settings.getEnable2FAForGroupsList();
                LOGGER.debug("Total 2FA enabled Groups : " + enable2FAGroupList.size());
                // The loop only reads the list, so going backwards just processes the groups in
                // reverse order. Members that appear in several groups are disabled again each
                // time, which performDisable2FAForUser treats as a no-op once they are out of the
                // enabled list.
                for (int i = enable2FAGroupList.size() - 1; i >= 0; i--) {
                    String groupname = enable2FAGroupList.get(i);
                    LOGGER.debug("Disabling 2FA for Group :" + groupname);
                    performDisable2FAForGroup(groupname, true);
                }
                settings.setEnable2FAForGroupsList(new ArrayList<>());
                LOGGER.debug("Successfully Disable 2FA for All Groups");
                if(BooleanUtils.toBoolean(sendResponseBack)) {
                    sendSuccessFullResponse("Success", response);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with disabling 2FA : " + e);
                if(BooleanUtils.toBoolean(sendResponseBack)) {
                    sendErrorResponse("Error", response);
                } else {
                    response.sendRedirect(pluginConfiguration.getBaseUrl());
                }
            }
        } else {
            LOGGER.error("You don't have an access to Enable the 2FA for Groups.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Fetches every Crowd group with an unlimited query and enables each one not already listed,
     * adding its members through performEnable2FAForGroup. The list is saved once at the end, so a
     * failure partway leaves earlier members enabled while the group list stays as it was before.
     */
    private void enable2FAForAllGroups(HttpServletRequest request, HttpServletResponse response, Boolean sendResponseBack) throws IOException {
        LOGGER.debug("Calling enable2FAForAllGroups");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);

        if(MoTwoFactorUtility.startsWithBaseUrl(StringUtils.defaultString(referer), pluginConfiguration.getBaseUrl()) && StringUtils.containsIgnoreCase(referer, "userdetails") &&
                pluginHandler.getUserAccessiblePages().contains("User_Management_readwrite")) {
            try {
                // EntityQuery.ALL_RESULTS removes the result limit, so the search returns every
                // group in the directory. Each new group's members are then fetched one group at a
                // time.
                EntityQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group()).returningAtMost(EntityQuery.ALL_RESULTS);
                List<String> enable2FAGroupList = settings.getEnable2FAForGroupsList();
                LOGGER.debug("Query for Group : " + query);
                Iterable<Group> groupsFromSystem = this.crowdService.search(query);

                for(Group group : groupsFromSystem) {
                    if (!enable2FAGroupList.contains(group.getName())) {
                        enable2FAGroupList.add(group.getName());
                        performEnable2FAForGroup(group.getName());
                    }
                }

                settings.setEnable2FAForGroupsList(enable2FAGroupList);
                LOGGER.debug("Successfully Enabled 2FA for All Groups");
                if(BooleanUtils.toBoolean(sendResponseBack)) {
                    sendSuccessFullResponse("Success", response);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with enabling 2FA : " + e);
                if(BooleanUtils.toBoolean(sendResponseBack)) {
                    sendErrorResponse("Error", response);
                } else {
                    response.sendRedirect(pluginConfiguration.getBaseUrl());
                }
            }
        } else {
            LOGGER.error("You don't have an access to Enable the 2FA for Groups.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Resets each username posted as selectedUsers. A user who is not in the configured-users list
     * is skipped inside performReset2FAForUser. A missing parameter makes the loop throw and gives
     * a 500.
     */
    private void reset2faForSelectedUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling reset2faForSelectedUsers");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);
        if(MoTwoFactorUtility.startsWithBaseUrl(StringUtils.defaultString(referer), pluginConfiguration.getBaseUrl()) && StringUtils.containsIgnoreCase(referer, "userdetails") &&
                pluginHandler.getUserAccessiblePages().contains("User_Management_readwrite")) {
            try {
                String[] selectedUser = request.getParameterValues("selectedUsers");
                for(String username : selectedUser) {
                    performReset2FAForUser(username);
                }
                LOGGER.debug("Successfully Reset 2FA for Selected Users");
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with resetting 2FA : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to Reset the 2FA for user.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Disables each selected user by moving them from the enabled list to the disabled list. Users
     * not in the enabled list are left unchanged, and the response is still "Success".
     */
    private void disable2faForSelectedUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling disable2faForSelectedUsers");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);
        if(MoTwoFactorUtility.startsWithBaseUrl(StringUtils.defaultString(referer), pluginConfiguration.getBaseUrl()) && StringUtils.containsIgnoreCase(referer, "userdetails") &&
                pluginHandler.getUserAccessiblePages().contains("User_Management_readwrite")) {
            try {
                String[] selectedUser = request.getParameterValues("selectedUsers");
                for(String username : selectedUser) {
                    performDisable2FAForUser(username);
                }
                LOGGER.debug("Successfully Disabled 2FA for Selected Users");
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Disabling 2FA : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to Disable the 2FA for user.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Enables each selected user, removing them from the disabled list. Users already enabled are
     * skipped inside performEnable2FAForUser, so posting the same name twice adds it only once.
     */
    private void enable2FAForSelectedUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling enable2FAForSelectedUsers");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);
        if(MoTwoFactorUtility.startsWithBaseUrl(StringUtils.defaultString(referer), pluginConfiguration.getBaseUrl()) && StringUtils.containsIgnoreCase(referer, "userdetails") &&
                pluginHandler.getUserAccessiblePages().contains("User_Management_readwrite")) {
            try {
                String[] selectedUser = request.getParameterValues("selectedUsers");
                for(String username : selectedUser) {
                    performEnable2FAForUser(username);
                }
                LOGGER.debug("Successfully Enabled 2FA for Selected Users");
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Enabling 2FA : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to Enable the 2FA for user.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Enables every user Crowd returns, then sets the enable-for-all flag. The enabled list is
     * read once before the loop and only used to skip known users. performEnable2FAForUser
     * re-reads and saves the lists on each call, so this local copy is not updated as the loop
     * runs.
     */
    private void enable2FAForAllUser(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling enable2FAForAllUser");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);

        if(MoTwoFactorUtility.startsWithBaseUrl(StringUtils.defaultString(referer), pluginConfiguration.getBaseUrl()) && StringUtils.containsIgnoreCase(referer, "userdetails") &&
                pluginHandler.getUserAccessiblePages().contains("User_Management_readwrite")) {
            try {
                EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user()).returningAtMost(EntityQuery.ALL_RESULTS);
                LOGGER.debug("Query for User : " + query);
                Iterable<User> usersFromSystem = this.crowdService.search(query);
                List<String> enabled2FAUserList = settings.getEnable2FAForUsersList();
                for (User user : usersFromSystem) {
                    if (!enabled2FAUserList.contains(user.getName())) {
                        LOGGER.debug("Enabling 2FA for :-" + user.getName());
                        performEnable2FAForUser(user.getName());
                    }
                }

                settings.setEnable2FAForAllUsers(true);
                LOGGER.debug("Successfully Enabled 2FA for All Users");
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Enabling 2FA : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to Enable the 2FA for user.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Disables every user in the enabled list, then clears the enable-for-all flag. Going from the
     * last index down keeps each index valid even if performDisable2FAForUser removes that name
     * from the same list object the getter returned.
     */
    private void disable2FAForAllUser(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling disable2FAForAllUser");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);
        if(MoTwoFactorUtility.startsWithBaseUrl(StringUtils.defaultString(referer), pluginConfiguration.getBaseUrl()) && StringUtils.containsIgnoreCase(referer, "userdetails") &&
                pluginHandler.getUserAccessiblePages().contains("User_Management_readwrite")) {
            try {
                List<String> enabled2FAUserList = settings.getEnable2FAForUsersList();
                LOGGER.debug("Total 2FA Enabled User Count : " + enabled2FAUserList.size());
                for(int i = enabled2FAUserList.size()-1; i >=0; i--) {
                    String username = enabled2FAUserList.get(i);
                    performDisable2FAForUser(username);
                }
                settings.setEnable2FAForAllUsers(false);
                LOGGER.debug("Successfully Disabled 2FA for All Users");
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Disabling 2FA : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to Disable the 2FA for user.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Resets every user in the configured-users list, which wipes their 2FA settings. The backward
     * loop keeps indices valid while performReset2FAForUser removes each name from the list, for
     * example with three users it handles index 2, then 1, then 0.
     */
    private void reset2FAForAllUser(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling reset2FAForAllUser");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);

        if(MoTwoFactorUtility.startsWithBaseUrl(StringUtils.defaultString(referer), pluginConfiguration.getBaseUrl()) && StringUtils.containsIgnoreCase(referer, "userdetails") &&
                pluginHandler.getUserAccessiblePages().contains("User_Management_readwrite")) {
            try {
                List<String> configured2FAUsers = settings.getListOf2FAConfiguredUsers();
                LOGGER.debug("Total 2FA Enabled User Count : " + configured2FAUsers.size());
                for(int i = configured2FAUsers.size()-1; i >= 0; i--) {
                    String username = configured2FAUsers.get(i);
                    LOGGER.debug("Resetting 2FA for User :" + username);
                    performReset2FAForUser(username);
                }
                LOGGER.debug("Successfully Reset 2FA for All Users");
                sendSuccessFullResponse("Success", response);
            }catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Resetting 2FA : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to Reset the 2FA for user.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Resets one trimmed username from the request, replacing the user's settings with a new
     * default object when the user was configured. A missing username throws on trim and gives a
     * 500.
     */
    private void reset2FAForUser(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling reset2FAForUser");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);

        if(MoTwoFactorUtility.startsWithBaseUrl(StringUtils.defaultString(referer), pluginConfiguration.getBaseUrl()) && StringUtils.containsIgnoreCase(referer, "userdetails") &&
                pluginHandler.getUserAccessiblePages().contains("User_Management_readwrite")) {
            try {
                String username = request.getParameter("username").trim();
                if(BooleanUtils.toBoolean(performReset2FAForUser(username))) {
                    LOGGER.debug("Successfully Reset 2FA for Username : " +username);
                    sendSuccessFullResponse("Success", response);
                } else {
                    LOGGER.debug("Issue with resetting 2fa for username : " +username);
                    sendErrorResponse("Error", response);
                }

            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Resetting 2FA : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to Enable the 2FA for user.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }
    /**
     * Clears the logged-in user's WebAuthn credential by overwriting their entry in the WebAuthn
     * raw-id map with an empty JSON object, then removes "WebAuthn" from their configured methods.
     * The configured-user and current-method steps match the other resets.
     */
    private void clear_credentials_for_webAuth(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling clear_credentials_for_webAuth");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        if(StringUtils.isNotBlank(username)) {
            try {
                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                LOGGER.debug("Resetting webAuthn for : " + username);

                HashMap<String, String> userRawId = new HashMap<String, String>();
                userRawId = moSettings.getUserRawIdForWebAuthn();

                // Replace the stored credentials with an empty JSON object
                JSONObject credObj= new JSONObject();
                userRawId.put(username,credObj.toString());

                moSettings.setUserRawIdForWebAuthn(userRawId);

                List<String> configured2FAByUserList = twoFactorUserClass.getConfigured2FAMethodsByUser();
                if(configured2FAByUserList.size() == 1) {
                    List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
                    configuredUser.remove(username);
                    settings.setListOf2FAConfiguredUsers(configuredUser);
                }
                configured2FAByUserList.removeAll(Collections.singleton("WebAuthn"));
                twoFactorUserClass.setConfigured2FAMethodsByUser(configured2FAByUserList);

                LOGGER.debug("Current 2fa Method : " + twoFactorUserClass.getCurrent2FAMethod());
                if(StringUtils.equalsIgnoreCase(twoFactorUserClass.getCurrent2FAMethod(), "WebAuthn")) {
                    twoFactorUserClass.setCurrent2FAMethod(pluginHandler.getPrimaryConfigured2faMethod(configured2FAByUserList));
                }

                settings.setUserSettings(username, twoFactorUserClass);
                LOGGER.debug("Successfully cleared webAuthn for : " + username);
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with clearing webAuthn  : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have permissions to clear webAuthn 2FA for user.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Enables 2FA for one trimmed username, needing the user-management Referer and permission.
     * The response depends on the helper's result: true gives "Success" and false gives a 500.
     */
    private void enable2FAForUser(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling enable2FAForUser");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);

        if(MoTwoFactorUtility.startsWithBaseUrl(StringUtils.defaultString(referer), pluginConfiguration.getBaseUrl()) && StringUtils.containsIgnoreCase(referer, "userdetails") &&
                pluginHandler.getUserAccessiblePages().contains("User_Management_readwrite")) {
            try {
                String username = request.getParameter("username").trim();
                LOGGER.debug("Enabling 2FA for Username : " + username);
                if(BooleanUtils.toBoolean(performEnable2FAForUser(username))) {
                    LOGGER.debug("Successfully Enabled 2FA for Username : " +username);
                    sendSuccessFullResponse("Success", response);
                } else {
                    LOGGER.debug("Issue with enabling 2fa for username : " +username);
                    sendErrorResponse("Error", response);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with enabling 2fa : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to Enable the 2FA for user.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Disables 2FA for one trimmed username. The user moves from the enabled list to the disabled
     * list only if they were enabled. Otherwise nothing changes, but the helper still returns true
     * and the response is "Success".
     */
    private void disable2FAForUser(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling disable2FAForUser");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);
        if(MoTwoFactorUtility.startsWithBaseUrl(StringUtils.defaultString(referer), pluginConfiguration.getBaseUrl()) && StringUtils.containsIgnoreCase(referer, "userdetails") &&
                pluginHandler.getUserAccessiblePages().contains("User_Management_readwrite")) {
            try {
                String username = request.getParameter("username").trim();
                LOGGER.debug("Disabling 2FA for Username : " + username);
                if(BooleanUtils.toBoolean(performDisable2FAForUser(username))) {
                    LOGGER.debug("Successfully Disabled 2FA for Username : " +username);
                    sendSuccessFullResponse("Success", response);
                } else {
                    LOGGER.debug("Issue with disabling 2fa for username : " +username);
                    sendErrorResponse("Error", response);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with disabling 2fa : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to Disable the 2FA for user.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Resets SMS OTP for the logged-in user. The session attributes holding a pending code, its
     * timing and the number it was sent to are cleared first, so an earlier send in this session
     * can no longer be completed. getSession(true) creates a session if none exists, so the
     * removals never meet a null session.
     */
    private void resetOtpOverSms(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling resetOtpOverSms");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        if(StringUtils.isNotBlank(username)) {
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
                if(configured2FAByUserList.size() == 1) {
                    List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
                    configuredUser.remove(username);
                    settings.setListOf2FAConfiguredUsers(configuredUser);
                }
                configured2FAByUserList.removeAll(Collections.singleton("OtpOverSms"));
                twoFactorUserClass.setConfigured2FAMethodsByUser(configured2FAByUserList);

                LOGGER.debug("Current 2fa Method : " + twoFactorUserClass.getCurrent2FAMethod());
                if(StringUtils.equalsIgnoreCase(twoFactorUserClass.getCurrent2FAMethod(), "OtpOverSms")) {
                    twoFactorUserClass.setCurrent2FAMethod(pluginHandler.getPrimaryConfigured2faMethod(configured2FAByUserList));
                }

                // Empty strings, not null, replace the stored number and country code, so later
                // reads get a blank value instead of a missing one.
                twoFactorUserClass.setMobileNumber("");
                twoFactorUserClass.setCountryCode("");
                settings.setUserSettings(username, twoFactorUserClass);
                LOGGER.debug("After resetting: twoFactorUserClass : " + twoFactorUserClass);

                LOGGER.debug("Successfully Reset OTP Over SMS for : " + username);
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Resetting OTP Over SMS : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Resets email OTP for the logged-in user. Only the pending code and its expiry are removed
     * from the session, and the SMS-related attributes are left alone. The settings steps match
     * the other resets.
     */
    private void resetOtpOverEmail(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling resetOtpOverEmail");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        if(StringUtils.isNotBlank(username)) {
            try {
                HttpSession session = request.getSession(true);
                session.removeAttribute("otp_code");
                session.removeAttribute("otp_expiry_time");

                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                LOGGER.debug("Resetting OTP Over Email for : " + username);

                List<String> configured2FAByUserList = twoFactorUserClass.getConfigured2FAMethodsByUser();
                if(configured2FAByUserList.size() == 1) {
                    List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
                    configuredUser.remove(username);
                    settings.setListOf2FAConfiguredUsers(configuredUser);
                }
                configured2FAByUserList.removeAll(Collections.singleton("OtpOverEmail"));
                twoFactorUserClass.setConfigured2FAMethodsByUser(configured2FAByUserList);

                LOGGER.debug("Current 2fa Method : " + twoFactorUserClass.getCurrent2FAMethod());
                if(StringUtils.equalsIgnoreCase(twoFactorUserClass.getCurrent2FAMethod(), "OtpOverEmail")) {
                    twoFactorUserClass.setCurrent2FAMethod(pluginHandler.getPrimaryConfigured2faMethod(configured2FAByUserList));
                }

                settings.setUserSettings(username, twoFactorUserClass);
                LOGGER.debug("Successfully Reset OTP Over Email for : " + username);
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Resetting OTP Over Email : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Resets security questions for the logged-in user. The stored question-to-answer map is
     * replaced with an empty one, so the old answers are gone once settings are saved.
     */
    private void resetSecurityQuestion(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling resetSecurityQuestion");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        if(StringUtils.isNotBlank(username)) {
            try {
                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                LOGGER.debug("Resetting Security Question for : " + username);

                List<String> configured2FAByUserList = twoFactorUserClass.getConfigured2FAMethodsByUser();
                if(configured2FAByUserList.size() == 1) {
                    List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
                    configuredUser.remove(username);
                    settings.setListOf2FAConfiguredUsers(configuredUser);
                }
                configured2FAByUserList.removeAll(Collections.singleton("SecurityQuestion"));
                twoFactorUserClass.setConfigured2FAMethodsByUser(configured2FAByUserList);

                twoFactorUserClass.setSecurityQuestionAnswer(new HashMap<>());

                LOGGER.debug("Current 2fa Method : " + twoFactorUserClass.getCurrent2FAMethod());
                if(StringUtils.equalsIgnoreCase(twoFactorUserClass.getCurrent2FAMethod(), "SecurityQuestion")) {
                    twoFactorUserClass.setCurrent2FAMethod(pluginHandler.getPrimaryConfigured2faMethod(configured2FAByUserList));
                }

                settings.setUserSettings(username, twoFactorUserClass);
                LOGGER.debug("Successfully Reset Security Question for : " + username);
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Resetting Security Question : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Starts a new authenticator-app setup for the logged-in user. It generates a new secret and
     * QR code and keeps both in the session under 2fa_secret and 2fa_qrcode. It saves a salted,
     * encrypted form of the secret and removes GoogleAuthenticator from the configured methods, so
     * the app counts as configured again only after it is set up anew.
     */
    private void resetGoogleAuthenticator(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        LOGGER.debug("Calling resetGoogleAuthenticator");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        if(StringUtils.isNotBlank(username)) {
            try {
                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                LOGGER.debug("Resetting Mobile Authenticator for : " + username);

                HttpSession session = req.getSession();
                String secret = MoTwoFactorUtility.generateKey();
                session.setAttribute("2fa_secret", secret);

                String qrcode = MoTwoFactorUtility.generateQrCode(secret, username, settings.getAppLabel("Crowd"));
                session.setAttribute("2fa_qrcode", qrcode);

                // A new 10-character salt is generated on every reset, so the stored secret's salt
                // always changes even when the same user resets twice.
                String userSpecific_salt_key = MoTwoFactorUtility.generateRandomString(10);
                twoFactorUserClass.setUserSalt(userSpecific_salt_key);
                // The salt was set just above, so it is not blank here and the encryption branch
                // runs. For example, secret S with salt abcdefghij is stored as
                // encryptString("Sabcdefghij", key). The session keeps the plain S for the QR
                // setup.
                String userSalt = (String) StringUtils.defaultIfBlank(twoFactorUserClass.getUserSalt(), "");
                String secretWithSalt = "";

                if (StringUtils.isNotBlank(userSalt)) {
                    secretWithSalt = secret + userSalt;
                    String encryptedString = MoTwoFactorUtility.encryptString(secretWithSalt, settings.getEncryptionKey());
                    LOGGER.debug("Encrypted String " + encryptedString);
                    secret = encryptedString;
                }

                twoFactorUserClass.setTotpSecret(secret);

                List<String> configured2FAByUserList = twoFactorUserClass.getConfigured2FAMethodsByUser();
                if(configured2FAByUserList.size() == 1) {
                    List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
                    configuredUser.remove(username);
                    settings.setListOf2FAConfiguredUsers(configuredUser);
                }
                configured2FAByUserList.removeAll(Collections.singleton("GoogleAuthenticator"));
                twoFactorUserClass.setConfigured2FAMethodsByUser(configured2FAByUserList);

                LOGGER.debug("Current 2fa Method : " + twoFactorUserClass.getCurrent2FAMethod());
                if(StringUtils.equalsIgnoreCase(twoFactorUserClass.getCurrent2FAMethod(), "GoogleAuthenticator")) {
                    twoFactorUserClass.setCurrent2FAMethod(pluginHandler.getPrimaryConfigured2faMethod(configured2FAByUserList));
                }

                settings.setUserSettings(username, twoFactorUserClass);
                LOGGER.debug("Successfully Reset Mobile Authenticator for : " + username);
                sendSuccessFullResponse("Success", resp);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Resetting Google Authenticator : " + e);
                sendErrorResponse("Error", resp);
            }
        } else {
            resp.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Writes status 200 and the given text as the body, using the platform default charset from
     * getBytes(). Closing the stream ends the response, so nothing can be added after it. A null
     * result sends the status and content type with no body.
     */
    private void sendSuccessFullResponse(String result, HttpServletResponse resp) throws IOException {
        LOGGER.debug("sendSuccessFullResponse");
        resp.setContentType("application/json");
        resp.setStatus(200);
        if (result != null) {
            resp.getOutputStream().write(result.getBytes());
            resp.getOutputStream().close();
        }
    }

    /**
     * Always status 500. Callers tell errors apart only by the short text, such as "Error" or "Not
     * enough permission", sent under the JSON content type.
     */
    private void sendErrorResponse(String errorMessages, HttpServletResponse resp) throws IOException {
        LOGGER.debug("sendErrorResponse");
        resp.setContentType("application/json");
        resp.setStatus(500);
        resp.getOutputStream().write(errorMessages.getBytes());
        resp.getOutputStream().close();
    }


    /**
     * With no remote user the profile is null and the result is false, so anonymous requests are
     * never treated as admins.
     */
    private boolean isSystemAdmin(HttpServletRequest req) {
        UserProfile profile = userManager.getRemoteUser(req);
        return profile != null && userManager.isSystemAdmin(profile.getUserKey());
    }

    /**
     * Reads the plugin-wide switch that decides whether users may change methods they already set
     * up. When it is off, the 500 "Not enough permission" response is written here and false tells
     * doGet to skip the handler.
     */
    private boolean isAllowToReconfigureConfigured2faMethod(HttpServletResponse response, String action) throws IOException {
        if(!settings.getAllowToReconfigureConfigured2faMethod()) {
            LOGGER.debug("Insufficient Access to perform " +action);
            sendErrorResponse("Not enough permission", response);
            return false;
        }
        return true;
    }

    /**
     * Removes every copy of the username from the configured-users list and saves the list, even
     * when it was unchanged. Only when the user was listed are their settings replaced by a new
     * default object, which wipes all of their methods, secrets, codes and devices. The result is
     * true in both cases.
     */
    private Boolean performReset2FAForUser(String username) {
        LOGGER.debug("Calling performReset2FAForUser for User : " + username);
        List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
        String status;
        if(configuredUser.contains(username)) {
            configuredUser.removeAll(Collections.singleton(username));
            status = "SUCCESS";
        } else {
            status = "ERROR";
        }
        settings.setListOf2FAConfiguredUsers(configuredUser);

        if(StringUtils.equalsIgnoreCase("SUCCESS",status)) {
            settings.setUserSettings(username, new MoTwoFactorCommonUserSettings());
        }
        return true;
    }

    // Disable 2FA for User
    private Boolean performDisable2FAForUser(String username) {
        //This method is common to disable 2fa for users in group as well
        try {
            // A user in the enabled list is removed from it and added to the disabled list. A user
            // not in the enabled list, even one never listed, is left out of both. Any exception
            // from settings is logged and returned as false.
            List<String> enable2FAForUsersList = settings.getEnable2FAForUsersList();
            List<String> disable2FAForUsersList = settings.getDisable2FAForUsersList();
            if (enable2FAForUsersList.contains(username)) {
                LOGGER.debug("Disabling 2FA for User : " + username);
                enable2FAForUsersList.removeAll(Collections.singleton(username));
                settings.setEnable2FAForUsersList(enable2FAForUsersList);
                disable2FAForUsersList.add(username);
                settings.setDisable2FAForUsersList(disable2FAForUsersList);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error("Issue with disabling 2fa : " + e);
            return false;
        }
    }

    // Enable 2FA for User
    private Boolean performEnable2FAForUser(String username) {
        //This method is common to enable 2fa for users in group as well
        try {
            // Any copy of the user in the disabled list is removed before the user is added to the
            // enabled list, so after this call the user is in the enabled list once and not in the
            // disabled list. A user already enabled causes no write.
            List<String> enable2FAForUsersList = settings.getEnable2FAForUsersList();
            List<String> disable2FAForUsersList = settings.getDisable2FAForUsersList();
            if (!enable2FAForUsersList.contains(username)) {
                LOGGER.debug("Enabling 2FA for User : " + username);
                disable2FAForUsersList.removeAll(Collections.singleton(username));
                settings.setDisable2FAForUsersList(disable2FAForUsersList);
                enable2FAForUsersList.add(username);
                settings.setEnable2FAForUsersList(enable2FAForUsersList);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error("Issue with enabling 2fa : " + e);
            return false;
        }
    }

    /**
     * Enables each member that pluginHandler reports for the group at call time. Users who join
     * the group later are not covered by this call. It always returns TRUE, since failures for a
     * single user are caught in performEnable2FAForUser.
     */
    private Boolean performEnable2FAForGroup(String groupname) {
        LOGGER.debug("Calling performEnable2FAForGroup for Group : " + groupname);
        List<String> usersFromGroup = pluginHandler.getAllUsersInGroup(groupname);
        for(String username : usersFromGroup) {
            performEnable2FAForUser(username);
        }

        return Boolean.TRUE;
    }

    /**
     * With disableForAll true, every member is disabled. With false, a member is disabled only if
     * none of their groups is still in the enabled-group list, which is read from settings for
     * each member. That is why callers save the reduced group list before calling this.
     */
    private Boolean performDisable2FAForGroup(String groupname, Boolean disableForAll) {
        LOGGER.debug("Calling performDisable2FAForGroup for Group : " + groupname);
        List<String> usersFromGroup = pluginHandler.getAllUsersInGroup(groupname);
        Boolean shouldDisable2FAforUser;
        for(String username : usersFromGroup) {
            shouldDisable2FAforUser = true;
            if(BooleanUtils.toBoolean(disableForAll)) {
                performDisable2FAForUser(username);
            } else {
                // Keep 2FA for users that still belong to another 2FA-enabled group
                List<String> groupListOfUser = pluginHandler.getAllGroupsOfUser(username);
                List<String> enable2FAForGroupsList = settings.getEnable2FAForGroupsList();

                // Both branches ask whether the two lists share a name. Looping over the shorter
                // list is just a cheaper way to ask it. For example, user groups [a,b] and enabled
                // groups [b,c,d]: 2 < 3, so the loop checks a and then b, finds b, and keeps the
                // user's 2FA.
                if(groupListOfUser.size() < enable2FAForGroupsList.size()) {
                    for(String groupnameOfUser : groupListOfUser) {
                        if(enable2FAForGroupsList.contains(groupnameOfUser)) {
                            shouldDisable2FAforUser = false;
                            break;
                        }
                    }
                } else {
                    for(String enableGroupName : enable2FAForGroupsList) {
                        if(groupListOfUser.contains(enableGroupName)) {
                            shouldDisable2FAforUser = false;
                            break;
                        }
                    }
                }

                if(BooleanUtils.toBoolean(shouldDisable2FAforUser)) {
                    performDisable2FAForUser(username);
                }
            }
        }

        return Boolean.TRUE;
    }

    /**
     * Disables each selected group that is currently enabled. Each group is removed from the list
     * and the list is saved before its members are processed, so the cross-group check in
     * performDisable2FAForGroup already excludes it. Groups that are not enabled are skipped, and
     * a missing selectedGroups parameter gives a 500.
     */
    private void disable2faForSelectedGroups(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling disable2faForSelectedGroups");

        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);

        if(MoTwoFactorUtility.startsWithBaseUrl(StringUtils.defaultString(referer), pluginConfiguration.getBaseUrl()) && StringUtils.containsIgnoreCase(referer, "userdetails") &&
                pluginHandler.getUserAccessiblePages().contains("User_Management_readwrite")) {
            try {
                List<String> enable2FAGroupList = settings.getEnable2FAForGroupsList();
                String[] selectedGroup = request.getParameterValues("selectedGroups");
                for(String groupname : selectedGroup) {
                    if (enable2FAGroupList.contains(groupname)) {
                        enable2FAGroupList.removeAll(Collections.singleton(groupname));
                        settings.setEnable2FAForGroupsList(enable2FAGroupList);
                        performDisable2FAForGroup(groupname,false);
                    }
                }
                settings.setEnable2FAForGroupsList(enable2FAGroupList);
                LOGGER.debug("Successfully Disabled 2FA for Selected Groups");
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Disabling 2FA : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to Disable the 2FA for groups.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Enables each selected group not yet listed. Its members are enabled first, then the group is
     * added to the local list, which is saved once after the loop. A failure partway through
     * therefore keeps the members already enabled but saves none of the new groups.
     */
    private void enable2FAForSelectedGroups(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling enable2FAForSelectedGroups");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);

        if(MoTwoFactorUtility.startsWithBaseUrl(StringUtils.defaultString(referer), pluginConfiguration.getBaseUrl()) && StringUtils.containsIgnoreCase(referer, "userdetails") &&
                pluginHandler.getUserAccessiblePages().contains("User_Management_readwrite")) {
            try {
                List<String> enable2FAGroupList = settings.getEnable2FAForGroupsList();
                String[] selectedGroup = request.getParameterValues("selectedGroups");
                for(String groupname : selectedGroup) {
                    if (!enable2FAGroupList.contains(groupname)) {
                        performEnable2FAForGroup(groupname);
                        enable2FAGroupList.add(groupname);
                    }
                }
                settings.setEnable2FAForGroupsList(enable2FAGroupList);
                LOGGER.error("Successfully Enabled 2FA for Selected Groups");
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Enabling 2FA : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to Enable the 2FA for Groups.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * These accessors cover four of the seven injected instance fields. A setter replaces the
     * collaborator for every later request, because all requests share this one servlet instance.
     */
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

    public CrowdService getCrowdService() {
        return crowdService;
    }

    public void setCrowdService(CrowdService crowdService) {
        this.crowdService = crowdService;
    }
}
