/*
 * Handles administrator edit actions for the two-factor plugin, sent as POST requests that carry
 * an "action" parameter. doGet first checks the licence and the caller's own 2FA state. It then
 * tries one switch block per permission page, in a fixed order. Each handler changes lists and
 * flags in the plugin settings, records an admin audit entry, and answers through
 * sendSuccessFullResponse or sendErrorResponse. Both of those set the shared responseSent field,
 * which stops later blocks from running and suppresses the final 405 reply. Because responseSent
 * is instance state, doGet is synchronized, so only one request at a time uses it.
 */
package com.lanvirio.twofactor.crowd.servlet;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationNotFoundException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.manager.application.ApplicationManager;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.application.ApplicationDirectoryMapping;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.sal.api.user.UserProfile;
import com.lanvirio.twofactor.crowd.MoTwoFactorCrowdPluginSettings;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;
import com.lanvirio.twofactor.crowd.common.service.MoAdminsAuditService;
import com.lanvirio.twofactor.crowd.common.service.MoLogEntityService;
import com.lanvirio.twofactor.crowd.utility.MoTwoFactorUtility;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

/**
 * All collaborators arrive through the constructor. Settings lists are read, changed in memory and
 * written back through the settings setters, so each handler does its own read-modify-write on the
 * list it touches.
 */
public class MoTwoFactorAjaxCallsEditServlet extends HttpServlet {
    /**
     * One logger is shared by every instance. Many messages interpolate request values such as
     * user names, IPs and URLs.
     */
    private static Log LOGGER = LogFactory.getLog(MoTwoFactorAjaxCallsEditServlet.class);

    /**
     * Holds the stored configuration: enabled and disabled user lists, group and directory lists,
     * IP maps, locked users, method lists and mail settings. Nearly every handler reads and writes
     * through it.
     */
    private MoTwoFactorCommonPluginSettings settings;
    /**
     * Supplies the caller's page permissions, the 2FA verification check, audit logging, e-mail
     * sending and the user, group and directory lookups used by the perform helpers.
     */
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    /**
     * Read only for the licence checks at the start of doGet.
     */
    private MoTwoFactorCrowdPluginSettings pluginSettings;
    private CrowdService crowdService;
    /**
     * Set to FALSE at the start of each doGet and to TRUE inside either response helper. doGet
     * checks it before each permission block and before the final 405, and SavedMethodSettings
     * checks it before its closing reply. Since it lives on the shared servlet instance,
     * overlapping requests would overwrite each other's value; doGet is synchronized to serialize
     * them.
     */
    private Boolean responseSent;
    /**
     * Used only by ClearAuditLogs, which calls delete with the argument 0 to clear end-user
     * authentication logs.
     */
    MoLogEntityService service;
    /**
     * Used only by ClearAuditLogs to delete configuration (admin) logs.
     */
    MoAdminsAuditService moAdminsAuditService;
    /**
     * Used by enable2FAForAllDirectories to find the application named "crowd" and read its
     * directory mappings.
     */
    private ApplicationManager applicationManager;


    /**
     * Stores each collaborator as given, without null checks. A null argument only fails later,
     * when a handler first uses that field.
     */
    public MoTwoFactorAjaxCallsEditServlet(MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginHandler pluginHandler
            , MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorCrowdPluginSettings pluginSettings,
                                           CrowdService crowdService, MoLogEntityService service, MoAdminsAuditService moAdminsAuditService, ApplicationManager applicationManager) {
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginSettings = pluginSettings;
        this.crowdService = crowdService;
        this.service = service;
        this.moAdminsAuditService = moAdminsAuditService;
        this.applicationManager=applicationManager;
    }
    /**
     * POST is forwarded to doGet, where the real work happens. doGet itself rejects any method
     * other than POST, so only this path gets past its first check.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }

    /**
     * Each request runs in a fixed order: method check, action read, flag reset, licence check,
     * caller 2FA check, then the permission blocks in order. Each block runs only if no earlier
     * step has already answered.
     */
    @Override
    protected synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("Calling Ajax with edit access");
        // This check is needed because a plain GET reaches doGet directly. Without it,
        // state-changing actions could be triggered by GET.
        if (!"POST".equalsIgnoreCase(request.getMethod())) {
            LOGGER.error("Edit actions are only accepted through POST");
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "The requested method is not allowed.");
            return;
        }
        // The action string drives the switches below. If sanitizeText hands back null (for
        // example when the parameter is absent), switching on that null String throws
        // NullPointerException out of doGet.
        String action = MoTwoFactorUtility.sanitizeText(request.getParameter("action"));
        LOGGER.debug("action to perform :" + action);
        // The flag must be cleared before any check that can answer. Otherwise a TRUE left over
        // from the previous request would skip every block and also the final 405.
        responseSent = FALSE;
        // A request is refused when the licence is not verified, or when it is a verified trial
        // licence that has expired. A verified non-trial licence passes whatever isLicenseExpired
        // returns.
        if(!pluginSettings.getLicenseVerified() || (pluginSettings.getLicenseVerified() && pluginSettings.isTrialLicense() && pluginSettings.isLicenseExpired())){
            LOGGER.error("Invalid license found");
            sendErrorResponse( "Invalid License Found", response);
            return;
        }
        // The caller must either have completed 2FA verification or have 2FA disabled for them, as
        // decided by the plugin handler from the request.
        Boolean isVerifiedOrDisabled = pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(request);
        if(!isVerifiedOrDisabled){
            LOGGER.error("Either 2FA is not verified by the user or 2FA is disabled for them");
            sendErrorResponse("Not enough permission", response);
            return;
        }
        // Each block below is gated by its own "_readwrite" entry in this list. A caller with
        // several entries can reach several blocks, but once one handler answers, the later blocks
        // are skipped.
        List<String> userAccessiblePages = pluginHandler.getUserAccessiblePages();
        // Basic configuration actions. The switch has no default branch, so an action not listed
        // here leaves responseSent FALSE and falls through to the next permitted block.
        if(userAccessiblePages.contains("Basic_Configuration_readwrite") && !responseSent) {
            switch (action) {
                case "Enable2faForAllUsers":
                    enable2FAForAllUser(request, response);
                    break;
                case "Disable2faForAllUsers":
                    disable2FAForAllUser(request, response);
                    break;
                case "Enable2faForSoftware":
                    enable2faForSoftware(request, response);
                    break;
                case "Disable2faForSoftware":
                    disable2faForSoftware(request, response);
                    break;
                case "SavedMethodSettings":
                    SavedMethodSettings(request, response);
                    break;
                case "ConfigureMobileAuthnSettings":
                    ConfigureMobileAuthnSettings(request, response);
                    break;
                case "ConfigureDuoPushSettings":
                    ConfigureDuoPushSettings(request, response);
                    break;
                case "ConfigureWebAuthnSettings":
                    ConfigureWebAuthnSettings(request, response);
                    break;
                case "ConfigureOtpOverEmailSettings":
                    ConfigureOtpOverEmailSettings(request, response);
                    break;
                // As the last case of the switch, it needs no break.
                case "SendTestOtpOverEmail":
                    SendTestOtpOverEmail(request, response);
            }
        }
        // User management actions. Enable2faForAllUsers and Disable2faForAllUsers appear here as
        // well as in the basic block, so either permission allows them. A caller holding both runs
        // them once, because the first block sets responseSent.
        if(userAccessiblePages.contains("User_Management_readwrite") && !responseSent) {
            switch (action) {

                case "Disable2faForUser":
                    disable2FAForUser(request, response);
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
                case "Enable2faForAllUsers":
                    enable2FAForAllUser(request, response);
                    break;
                case "Disable2faForAllUsers":
                    disable2FAForAllUser(request, response);
                    break;
                case "Reset2faForSelectedUsers":
                    reset2faForSelectedUsers(request, response);
                    break;
                case "Reset2faForAllUsers":
                    reset2FAForAllUser(request, response);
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
                    // TRUE tells the handler to write its own success or error response. It also
                    // means failures answer with an error, not a redirect to the base URL.
                    enable2FAForAllGroups(request, response, TRUE);
                    break;
                case "Disable2faForAllGroups":
                    disable2FAForAllGroups(request, response, TRUE);
                    break;
                case "Enable2faForDirectory":
                    enable2faForDirectory(request, response);
                    break;
                case "Disable2FAForDirectory":
                    disable2faForDirectory(request, response);
                    break;
                case "Enable2faForSelectedDirectories":
                    enable2FAForSelectedDirectories(request, response);
                    break;
                case "Disable2faForSelectedDirectories":
                    disable2faForSelectedDirectories(request, response);
                    break;
                case "Enable2faForAllDirectories":
                    // Passing TRUE makes the handler answer the request itself, with an error
                    // response on failure instead of a redirect.
                    enable2FAForAllDirectories(request, response, TRUE);
                    break;
                case "Disable2faForAllDirectories":
                    // disable2FAForAllDirectories declares DirectoryNotFoundException and has no
                    // catch of its own. Here that exception is wrapped and escapes doGet with no
                    // JSON response. Other runtime exceptions from that method also leave doGet
                    // uncaught.
                    try {
                        disable2FAForAllDirectories(request, response, TRUE);
                    } catch (DirectoryNotFoundException e) {
                        throw new RuntimeException(e);
                    }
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
            }
        }
        // IP restriction actions. Every handler in this block edits the whitelist or blacklist
        // map, keyed by IP address.
        if(userAccessiblePages.contains("IP_Restriction_readwrite") && !responseSent) {
            switch (action) {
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
            }
        }
        // Advanced settings actions: removing a URL from the skip-2FA list and regenerating the
        // one-time validation secret.
        if(userAccessiblePages.contains("Advanced_Settings_readwrite") && !responseSent) {
            switch (action) {
                case "RemoveSkip2FAUrl":
                    removeSkip2FAUrl(request, response);
                    break;
                case "ResetSecretKeyForOneTime2FAValidation":
                    ResetSecretKeyForOneTime2FAValidation(request, response);
                    break;
            }
        }
        // Audit log actions. Clearing either log type needs this permission.
        if(userAccessiblePages.contains("Audit_Logs_readwrite") && !responseSent) {
            switch (action) {
                case "ClearAuditLogs":
                    ClearAuditLogs(request, response);
                    break;
            }
        }
        // No handler answered: the action is unknown or the user lacks the required access
        if(!responseSent) {
            // Reached when no block matched the action, or the caller lacked the permission for
            // the block that lists it. sendError hands the 405 to the container, which may replace
            // the body and content type set just before.
            LOGGER.error("The Requested method is not allowed or the user do not have enough access");
            response.setContentType("application/json");
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED,"The requested method is not allowed or you do not have enough access.");
        }
    }

    /**
     * logsType picks which store is cleared: "EndUsersLogs" clears authentication logs and
     * "AdminsLogs" clears configuration logs. Any other value, or a missing one, changes nothing,
     * yet still answers "Success".
     */
    private void ClearAuditLogs(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try
        {
            String logsType = req.getParameter("logsType");
            if (StringUtils.equals(logsType, "EndUsersLogs")) {
                service.delete(0);
                pluginHandler.storeAdminsAuditLogs("-", "Cleared Authentication logs", "", req);
            } else if (StringUtils.equals(logsType, "AdminsLogs")) {
                // The audit entry is written after deleteLogs, so the freshly cleared admin log
                // starts with the record of its own clearing.
                moAdminsAuditService.deleteLogs();
                pluginHandler.storeAdminsAuditLogs("-", "Cleared Configuration logs", "", req);
            }
            sendSuccessFullResponse("Success", resp);

        }catch (Exception e){
            LOGGER.error("Error while Clearing Audit Logs :",e);
            sendErrorResponse("Error",resp);
        }

    }

    /**
     * The skip list is kept in two forms: a List and a semicolon-joined string. Both are updated
     * so they stay in step. The List removes only the first equal entry, while the string loop
     * drops every match.
     */
    private void removeSkip2FAUrl(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.info("Calling removeSkip2FAUrl");
        try {
            String url = MoTwoFactorUtility.sanitizeText(request.getParameter("url"));
            LOGGER.debug("Removing URL : " + url);
            List<String> skip2FAUrlList = settings.getSkip2FAForGivenUrlList();
            LOGGER.debug("Before Remove : " + skip2FAUrlList);
            skip2FAUrlList.remove(url);
            LOGGER.debug("After Remove : " + skip2FAUrlList);
            settings.setSkip2FAForGivenUrlList(skip2FAUrlList);
            // The audit entry and the list update are stored before the string is rebuilt. If the
            // string steps throw (for example when getSkip2faUrls returns null), those changes
            // remain while the caller receives "Error".
            pluginHandler.storeAdminsAuditLogs("Skip 2FA for API", "Updated Advanced Options Tab", "Removed :  " + url, request);
            String skip2FAUrlString = settings.getSkip2faUrls();
            LOGGER.debug("skip2FAUrlString before removing specific url : " + skip2FAUrlString);
            String[] urls = skip2FAUrlString.split(";");
            // The new array has the original length. Slots past counter stay null, and
            // StringUtils.join writes nulls as empty strings. For example, "a;b;c" with url "b"
            // gives [a, c, null] and joins to "a;c;". The trailing separator is dropped again by
            // the next split(";"), because String.split discards trailing empty strings.
            String[] updated_urls = new String[urls.length];
            int counter = 0;
            for (int index = 0; index < urls.length; index++) {
                if (!urls[index].equals(url)) {
                    updated_urls[counter] = urls[index];
                    counter = counter + 1;
                }
            }
            skip2FAUrlString = StringUtils.join(updated_urls, ";");
            LOGGER.debug("skip2FAUrlString after removing specific url : " + skip2FAUrlString);
            settings.setSkip2faUrls(skip2FAUrlString);
            sendSuccessFullResponse("Success", response);
        }catch (Exception e){
            LOGGER.error("Issue with Removing URL : "  + e);
            sendErrorResponse("Error", response);
        }
    }

    /**
     * The whole blacklist map is replaced with an empty one, and a single audit entry covers all
     * removed IPs.
     */
    private void removeAllBlacklistIps(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling removeAllBlacklistIps");
        try {
            settings.setBlacklistIpAddressWithMessages(new HashMap<>());
            LOGGER.debug("Successfully Removed All IPs from Blacklist");
            pluginHandler.storeAdminsAuditLogs("IP Blacklist", "Updated IP restrictions Tab", "Removed All IPs from Blacklist" , request);
            sendSuccessFullResponse("Success", response);
        }catch (Exception e){
            LOGGER.error("Issue with Removing Blacklist IP : "  + e);
            sendErrorResponse("Error", response);
        }
    }

    /**
     * The whole whitelist map is replaced with an empty one, with a single audit entry for the
     * removal.
     */
    private void removeAllWhitelistIps(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling removeAllWhitelistIps");
        try {
            settings.setWhitelistIpAddressWithMessages(new HashMap<>());
            LOGGER.debug("Successfully Removed All IPs from Whitelist");
            pluginHandler.storeAdminsAuditLogs("IP Whitelist", "Updated IP restrictions Tab", "Removed All IPs from Whitelist" , request);
            sendSuccessFullResponse("Success", response);
        }catch (Exception e){
            LOGGER.error("Issue with Removing Whitelist IP : "  + e);
            sendErrorResponse("Error", response);
        }
    }

    /**
     * The selected IPs are used exactly as sent, without sanitizeText. If the parameter is
     * missing, getParameterValues returns null and the for loop throws before any change, so the
     * catch answers "Error" and nothing is saved. An audit entry is written for every selected IP,
     * even one that was not in the map.
     */
    private void removeSelectedBlacklistIps(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling removeSelectedBlacklistIps");
        try {
            String[] selectedBlacklistIps = request.getParameterValues("selectedBlacklistIps");
            Map<String, String> blacklistIpAddressMessageMap = settings.getBlacklistIpAddressWithMessages();
            for (String ipAddress : selectedBlacklistIps) {
                // removeIf on the entry set removes entries from the map itself. It has the same
                // effect as removing the key, and the changed map is written back after the loop.
                blacklistIpAddressMessageMap.entrySet().removeIf(entry -> ipAddress.equals(entry.getKey()));
                StringBuilder builder = new StringBuilder();
                builder.append("Removed IP for Blacklisting");
                builder.append("////");
                builder.append("Ip Address:" + ipAddress);
                pluginHandler.storeAdminsAuditLogs("IP Blacklist", "Updated IP restrictions Tab", builder.toString(), request);
            }
            settings.setBlacklistIpAddressWithMessages(blacklistIpAddressMessageMap);
            LOGGER.debug("Successfully Removed Selected IPs from Blacklist");
            sendSuccessFullResponse("Success", response);
        }catch (Exception e){
            LOGGER.error("Issue with Removing Blacklist IP : "  + e);
            sendErrorResponse("Error", response);
        }
    }

    /**
     * Mirrors removeSelectedBlacklistIps for the whitelist. Values are used as sent, a missing
     * parameter throws before any change, and every selected IP is audited whether or not it was
     * present.
     */
    private void removeSelectedWhitelistIps(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling removeSelectedWhitelistIps");
        try {
            String[] selectedWhitelistIps = request.getParameterValues("selectedWhitelistIps");
            Map<String, String> whitelistIpAddressMessageMap = settings.getWhitelistIpAddressWithMessages();
            for (String ipAddress : selectedWhitelistIps) {
                whitelistIpAddressMessageMap.entrySet().removeIf(entry -> ipAddress.equals(entry.getKey()));
                StringBuilder builder = new StringBuilder();
                builder.append("Removed IP for Whitelisting");
                builder.append("////");
                builder.append("Ip Address:" + ipAddress);
                pluginHandler.storeAdminsAuditLogs("IP Whitelist", "Updated IP restrictions Tab", builder.toString(), request);
            }
            settings.setWhitelistIpAddressWithMessages(whitelistIpAddressMessageMap);
            LOGGER.debug("Successfully Removed Selected IPs from Whitelist");
            sendSuccessFullResponse("Success", response);
        }catch (Exception e){
            LOGGER.error("Issue with Removing Whitelist IP : "  + e);
            sendErrorResponse("Error", response);
        }
    }

    /**
     * Removing a missing key is a no-op, so an absent IP still leaves the map saved unchanged, an
     * audit entry written and "Success" returned.
     */
    private void removeBlacklistIp(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling removeBlacklistIp");
        try {
            String ipAddress = MoTwoFactorUtility.sanitizeText(request.getParameter("ipAddress"));
            Map<String, String> blacklistIpAddressMessageMap = settings.getBlacklistIpAddressWithMessages();
            LOGGER.debug("Before Remove : " + blacklistIpAddressMessageMap);
            blacklistIpAddressMessageMap.remove(ipAddress);
            LOGGER.debug("After Remove : " + blacklistIpAddressMessageMap);
            settings.setBlacklistIpAddressWithMessages(blacklistIpAddressMessageMap);
            StringBuilder builder = new StringBuilder();
            builder.append("Removed IP from Blacklisting");
            builder.append("////");
            builder.append("Ip Address:" + ipAddress);
            pluginHandler.storeAdminsAuditLogs("IP Blacklist", "Updated IP restrictions Tab", builder.toString(), request);
            sendSuccessFullResponse("Success", response);
        }catch (Exception e){
            LOGGER.error("Issue with Removing Blacklist IP : "  + e);
            sendErrorResponse("Error", response);
        }
    }

    /**
     * Unlike the blacklist variant, the audit entry is written before the map is saved. If the
     * save throws, the audit record exists while the caller gets "Error".
     */
    private void removeWhitelistIp(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling removeWhitelistIp");
        try {
            String ipAddress = MoTwoFactorUtility.sanitizeText(request.getParameter("ipAddress"));
            LOGGER.debug("Removing IP : " + ipAddress);
            Map<String, String> whitelistIpAddressMessageMap = settings.getWhitelistIpAddressWithMessages();
            LOGGER.debug("Before Remove : " + whitelistIpAddressMessageMap);
            whitelistIpAddressMessageMap.remove(ipAddress);
            StringBuilder builder = new StringBuilder();
            builder.append("Removed IP from Whitelisting");
            builder.append("////");
            builder.append("Ip Address:" + ipAddress);
            pluginHandler.storeAdminsAuditLogs("IP Whitelist", "Updated IP restrictions Tab", builder.toString(), request);
            LOGGER.debug("After Remove : " + whitelistIpAddressMessageMap);
            settings.setWhitelistIpAddressWithMessages(whitelistIpAddressMessageMap);
            sendSuccessFullResponse("Success", response);
        }catch (Exception e){
            LOGGER.error("Issue with Removing Whitelist IP : "  + e);
            sendErrorResponse("Error", response);
        }
    }

    /**
     * Every lock is cleared by storing an empty map. One audit entry is recorded for all users.
     */
    private void removeAllLockedUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling removeAllLockedUsers");
        try {
            settings.setLockedUserDetails(new HashMap<>());
            LOGGER.debug("Successfully Removed All Users from Locked List");
            pluginHandler.storeAdminsAuditLogs("All users", "Unlocked Users" , "", request);
            sendSuccessFullResponse("Success", response);
        }catch (Exception e){
            LOGGER.error("Issue with Removing Locked User : "  + e);
            sendErrorResponse("Error", response);
        }
    }

    /**
     * Only users actually present in the locked map are removed and audited, so unknown names are
     * skipped silently. The map is saved once after the loop. A missing parameter gives a null
     * array, which throws and answers "Error".
     */
    private void removeSelectedLockedUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling removeSelectedLockedUsers");
        try {
            String[] selectedLockedUserList = request.getParameterValues("selectedLockedUserList");
            Map<String, String> lockedUserDetails = settings.getLockedUserDetails();
            for (String selectedUser : selectedLockedUserList) {
                LOGGER.debug("Removing Locked User : " + selectedUser);
                if (lockedUserDetails.containsKey(selectedUser)) {
                    lockedUserDetails.remove(selectedUser);
                    pluginHandler.storeAdminsAuditLogs(selectedUser, "Unlocked User", "", request);
                }
            }
            settings.setLockedUserDetails(lockedUserDetails);
            LOGGER.debug("Successfully Removed Selected User from Locked List");
            sendSuccessFullResponse("Success", response);
        }catch (Exception e){
            LOGGER.error("Issue with Removing Locked User : "  + e);
            sendErrorResponse("Error", response);
        }
    }

    /**
     * trim runs before sanitizeText, so a missing "username" parameter throws NullPointerException
     * here, which is caught as "Error". The audit entry is recorded even when the user was not
     * locked.
     */
    private void removeLockedUser(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling removeLockedUser");
        try {
            String username = MoTwoFactorUtility.sanitizeText(request.getParameter("username").trim());
            LOGGER.debug("Removing Locked User : " + username);
            Map<String, String> lockedUserDetails = settings.getLockedUserDetails();
            if (lockedUserDetails.containsKey(username)) {
                lockedUserDetails.remove(username);
                settings.setLockedUserDetails(lockedUserDetails);
            }
            pluginHandler.storeAdminsAuditLogs(username, "Unlocked User", "", request);
            LOGGER.debug("Successfully Removed User from Locked List: " + username);
            sendSuccessFullResponse("Success", response);
        }catch (Exception e){
            LOGGER.error("Issue with Removing Locked User : "  + e);
            sendErrorResponse("Error", response);
        }
    }

    /**
     * Every user known to the CrowdService is enabled one by one, and then the global enable-all
     * flag is set. The flag is written only after the loop, so a failure part way leaves some
     * users enabled and the flag unchanged.
     */
    private void enable2FAForAllUser(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling enable2FAForAllUser");
        try {
            // -1 is Crowd's all-results value for returningAtMost, so the search is not capped.
            EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user()).returningAtMost(-1);
            LOGGER.debug("Query for User : " + query);
            Iterable<User> usersFromSystem = crowdService.search(query);
            // This list is read once and is not refreshed inside the loop. The contains check
            // therefore only skips users who were enabled before the call; performEnable2FAForUser
            // re-reads the settings and skips duplicates itself.
            List<String> enabled2FAUserList = settings.getEnable2FAForUsersList();
            for (User user : usersFromSystem) {
                if (!enabled2FAUserList.contains(user.getName())) {
                    LOGGER.debug("Enabling 2FA for :-" + user.getName());
                    performEnable2FAForUser(user.getName());
                }
            }
            settings.setEnable2FAForAllUsers(TRUE);
            pluginHandler.storeAdminsAuditLogs("All users", "2FA Enabled for user", "", request);
            LOGGER.debug("Successfully Enabled 2FA for All Users");
            sendSuccessFullResponse("Success", response);
        }catch (Exception e){
            LOGGER.error("Issue with Enabling 2FA : "  + e);
            sendErrorResponse("Error", response);
        }
    }

    /**
     * Every user in the enabled list is moved to the disabled list, then the enable-all flag is
     * cleared. Users not in the enabled list are untouched, so they are not added to the disabled
     * list.
     */
    private void disable2FAForAllUser(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling disable2FAForAllUser");
        try {
            List<String> enabled2FAUserList = settings.getEnable2FAForUsersList();
            LOGGER.debug("Total 2FA Enabled User Count : " + enabled2FAUserList.size());
            String username;
            // The walk goes from the last index down. If this list is the same object that
            // performDisable2FAForUser shrinks, each removal only touches indices already visited,
            // and no element is skipped.
            for(int i = enabled2FAUserList.size() - 1 ; i >= 0 ; i--) {
                username = enabled2FAUserList.get(i);
                performDisable2FAForUser(username);
            }
            settings.setEnable2FAForAllUsers(FALSE);
            LOGGER.debug("Successfully Disabled 2FA for All Users");
            pluginHandler.storeAdminsAuditLogs("All users", "2FA Disabled", "", request);
            sendSuccessFullResponse("Success", response);
        }catch (Exception e){
            LOGGER.error("Issue with Disabling 2FA : "  + e);
            sendErrorResponse("Error", response);
        }
    }

    /**
     * sendResponseBack chooses how the result is reported. TRUE writes a success or error
     * response. Otherwise nothing is written on success and a failure redirects to the base URL.
     * The only call in this servlet passes TRUE.
     */
    private void disable2FAForAllGroups(HttpServletRequest request, HttpServletResponse response,
                                        Boolean sendResponseBack) throws IOException {
        LOGGER.debug("Calling disable2FAForAllGroups");
        try {
            List<String> enable2FAGroupList = settings.getEnable2FAForGroupsList();
            LOGGER.debug("Total 2FA enabled Groups : " + enable2FAGroupList.size());
            String groupname;
            for (int i = enable2FAGroupList.size() - 1; i >= 0; i--) {
                groupname = enable2FAGroupList.get(i);
                LOGGER.debug("Disabling 2FA for Group :" + groupname);
                // TRUE disables every member of the group outright, without checking whether they
                // belong to another enabled group. This is fine here because every group is being
                // disabled anyway.
                performDisable2FAForGroup(groupname, TRUE);
            }
            // The group list is cleared only after all members are processed. If a member update
            // throws, the list still names the groups and the catch answers or redirects.
            settings.setEnable2FAForGroupsList(new ArrayList<>());
            LOGGER.debug("Successfully Disable 2FA for All Groups");
            pluginHandler.storeAdminsAuditLogs("All groups", "2FA Disabled", "", request);
            if(BooleanUtils.toBoolean(sendResponseBack)){
                sendSuccessFullResponse("Success",response);
            }
        }catch (Exception e){
            LOGGER.error("Issue with disabling 2FA : " + e);
            if(BooleanUtils.toBoolean(sendResponseBack))
                sendErrorResponse("Error", response);
            else
                response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Every group found by the search is added to the enabled list and its members are enabled.
     * Groups already in the list are skipped, so their members are not revisited. The list is
     * saved once after the loop.
     */
    private void enable2FAForAllGroups(HttpServletRequest request, HttpServletResponse response,
                                       Boolean sendResponseBack) throws IOException {
        LOGGER.debug("Calling enable2FAForAllGroups");
        try {
            EntityQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group()).returningAtMost(-1);
            List<String> enable2FAGroupList = settings.getEnable2FAForGroupsList();
            LOGGER.debug("Query for Group : " + query);
            Iterable<Group> groupsFromSystem = crowdService.search(query);
            for (Group group : groupsFromSystem) {
                if (!enable2FAGroupList.contains(group.getName())) {
                    enable2FAGroupList.add(group.getName());
                    performEnable2FAForGroup(group.getName());
                }
            }
            settings.setEnable2FAForGroupsList(enable2FAGroupList);
            pluginHandler.storeAdminsAuditLogs("All groups", "2FA Enabled for group", "", request);
            LOGGER.debug("Successfully Enabled 2FA for All Groups");
            if(BooleanUtils.toBoolean(sendResponseBack)){
                sendSuccessFullResponse("Success",response);
            }
        }catch (Exception e){
            LOGGER.error("Issue with enabling 2FA : "  + e);
            if(BooleanUtils.toBoolean(sendResponseBack))
                sendErrorResponse("Error", response);
            else
                response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * For each selected group that is currently enabled, all copies of its name are removed and
     * the list is saved at once. performDisable2FAForGroup with FALSE re-reads the saved list to
     * see whether a member is still covered by another enabled group; saving first keeps the
     * removed group out of that check.
     */
    private void disable2faForSelectedGroups(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling disable2faForSelectedGroups");
        try {
            List<String> enable2FAGroupList = settings.getEnable2FAForGroupsList();
            String[] selectedGroup = request.getParameterValues("selectedGroups");
            // A missing "selectedGroups" parameter yields null, so this loop throws and the catch
            // answers "Error" with nothing changed.
            for (String groupname : selectedGroup) {
                if (enable2FAGroupList.contains(groupname)) {
                    enable2FAGroupList.removeAll(Collections.singleton(groupname));
                    pluginHandler.storeAdminsAuditLogs(groupname, "2FA Disabled for group", "", request);
                    settings.setEnable2FAForGroupsList(enable2FAGroupList);
                    performDisable2FAForGroup(groupname, FALSE);
                }
            }
            settings.setEnable2FAForGroupsList(enable2FAGroupList);
            LOGGER.debug("Successfully Disabled 2FA for Selected Groups");
            sendSuccessFullResponse("Success", response);
        }catch (Exception e){
            LOGGER.error("Issue with Disabling 2FA : " + e);
            sendErrorResponse("Error", response);
        }
    }

    /**
     * Members are enabled before the group is added to the list. Groups already in the list are
     * skipped and produce no audit entry. The list is saved once after the loop.
     */
    private void enable2FAForSelectedGroups(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling enable2FAForSelectedGroups");
        try {
            List<String> enable2FAGroupList = settings.getEnable2FAForGroupsList();
            String[] selectedGroup = request.getParameterValues("selectedGroups");
            for (String groupname : selectedGroup) {
                if (!enable2FAGroupList.contains(groupname)) {
                    performEnable2FAForGroup(groupname);
                    enable2FAGroupList.add(groupname);
                    pluginHandler.storeAdminsAuditLogs(groupname, "2FA Enabled for group", "", request);
                }
            }
            settings.setEnable2FAForGroupsList(enable2FAGroupList);
            LOGGER.error("Successfully Enabled 2FA for Selected Groups");
            sendSuccessFullResponse("Success", response);
        }catch (Exception e){
            LOGGER.error("Issue with Enabling 2FA : "  + e);
            sendErrorResponse("Error", response);
        }
    }

    /**
     * A missing "groupname" parameter throws at trim and answers "Error". When the group is
     * already enabled, nothing changes and no audit entry is written, but the reply is still
     * "Success".
     */
    private void enable2faForGroup(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling enable2faForGroup");
        try {
            String groupname = MoTwoFactorUtility.sanitizeText(request.getParameter("groupname").trim());
            LOGGER.debug("Enabling 2FA for Group : " + groupname);
            List<String> enable2FAForGroupsList = settings.getEnable2FAForGroupsList();
            if (!enable2FAForGroupsList.contains(groupname)) {
                enable2FAForGroupsList.add(groupname);
                performEnable2FAForGroup(groupname);
                settings.setEnable2FAForGroupsList(enable2FAForGroupsList);
                pluginHandler.storeAdminsAuditLogs(groupname, "2FA Enabled for group", "", request);
            }
            LOGGER.debug("Successfully Enabled 2FA for Group : " + groupname);
            sendSuccessFullResponse("Success", response);
        }catch (Exception e){
            LOGGER.error("Issue with enabling 2FA : "  + e);
            sendErrorResponse("Error", response);
        }
    }

    /**
     * The list is saved before performDisable2FAForGroup runs, so the member check no longer
     * counts this group. Members who also belong to another enabled group keep 2FA. A group not in
     * the list still gets "Success", with no audit entry.
     */
    private void disable2faForGroup(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling disable2faForGroup");
        try {
            String groupname = MoTwoFactorUtility.sanitizeText(request.getParameter("groupname").trim());
            LOGGER.debug("Disabling 2FA for Group : " + groupname);
            List<String> enable2FAForGroupsList = settings.getEnable2FAForGroupsList();
            if (enable2FAForGroupsList.contains(groupname)) {
                enable2FAForGroupsList.removeAll(Collections.singleton(groupname));
                settings.setEnable2FAForGroupsList(enable2FAForGroupsList);
                pluginHandler.storeAdminsAuditLogs(groupname, "2FA Disabled for group", "", request);
                performDisable2FAForGroup(groupname, FALSE);
            }
            LOGGER.debug("Successfully Disable 2FA for Group : " + groupname);
            sendSuccessFullResponse("Success", response);
        }catch (Exception e){
            LOGGER.error("Issue with disabling 2fa : " + e);
            sendErrorResponse("Error", response);
        }
    }

    /**
     * There is no try/catch here, so any exception leaves the method; doGet wraps
     * DirectoryNotFoundException in a RuntimeException. Each listed directory has its groups
     * removed from the group list and its users disabled. Then the directory list is emptied.
     */
    private void disable2FAForAllDirectories(HttpServletRequest request, HttpServletResponse response,
                                             Boolean sendResponseBack) throws IOException, DirectoryNotFoundException {
        LOGGER.debug("Calling disable2FAForAllDirectories");

            List<String> enable2FADirectoryList = settings.getEnable2FAForDirectoriesList();
            for (int i = enable2FADirectoryList.size() - 1 ; i >= 0 ; i--) {
                String directoryName = enable2FADirectoryList.get(i);
                performDisable2FAForDirectory(directoryName);
            }
            settings.setEnable2FAForDirectoriesList(new ArrayList<>());
            LOGGER.debug("Successfully Disabled 2FA for All Directories");
            pluginHandler.storeAdminsAuditLogs("All Directories", "2FA Disabled", "", request);
            if (BooleanUtils.toBoolean(sendResponseBack)) {
                sendSuccessFullResponse("Success", response);
            }

    }

    /**
     * The directories are those mapped to the application named "crowd", not every directory in
     * the system. A missing application becomes a RuntimeException, which the outer catch turns
     * into an error response or a redirect, depending on sendResponseBack.
     */
    private void enable2FAForAllDirectories(HttpServletRequest request, HttpServletResponse response,
                                            Boolean sendResponseBack)
            throws IOException {
        LOGGER.debug("Calling enable2FAForAllDirectories");
        try {
            List<Directory> directoriesFromCrowd = new ArrayList<>();
            Application crowdApplication = null;
            try {
                crowdApplication = applicationManager.findByName("crowd");
            } catch (ApplicationNotFoundException e) {
                throw new RuntimeException(e);
            }
            // Each mapping contributes its directory once. A directory added to the list here gets
            // its groups added to the group list and its users enabled.
            List<ApplicationDirectoryMapping> directoryMappings = crowdApplication.getApplicationDirectoryMappings();
            for(ApplicationDirectoryMapping mapping : directoryMappings){
                directoriesFromCrowd.add(mapping.getDirectory());
            }

            List<String> enable2FADirectoryList = settings.getEnable2FAForDirectoriesList();
            for (Directory directory : directoriesFromCrowd) {
                if (!enable2FADirectoryList.contains(directory.getName())) {
                    enable2FADirectoryList.add(directory.getName());
                    performEnable2FAForDirectory(directory.getName());
                }
            }
            settings.setEnable2FAForDirectoriesList(enable2FADirectoryList);
            LOGGER.debug("Successfully Enabled 2FA for All Directories");
            pluginHandler.storeAdminsAuditLogs("All Directories", "2FA Enabled for directory", "", request);
            if(BooleanUtils.toBoolean(sendResponseBack)){
                sendSuccessFullResponse("Success",response);
            }
        }catch (Exception e){
            LOGGER.error("Issue with enabling 2FA: "  + e);
            if(BooleanUtils.toBoolean(sendResponseBack))
                sendErrorResponse("Error", response);
            else
                response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * For each selected directory that is enabled, the name is removed and the list saved before
     * its groups and users are disabled. Unknown names are skipped without audit. A missing
     * parameter throws and answers "Error".
     */
    private void disable2faForSelectedDirectories(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        LOGGER.debug("Calling disable2FAForSelectedDirectories");
        try {
            List<String> enable2FADirectoryList = settings.getEnable2FAForDirectoriesList();
            String[] selectedDirectories = request.getParameterValues("selectedDirectories");
            for (String directoryName : selectedDirectories) {
                if (enable2FADirectoryList.contains(directoryName)) {
                    enable2FADirectoryList.removeAll(Collections.singleton(directoryName));
                    pluginHandler.storeAdminsAuditLogs(directoryName, "2FA Disabled for directory", "", request);
                    settings.setEnable2FAForDirectoriesList(enable2FADirectoryList);
                    performDisable2FAForDirectory(directoryName);
                }
            }
            settings.setEnable2FAForDirectoriesList(enable2FADirectoryList);
            LOGGER.debug("Successfully Disabled 2FA for Selected Directories");
            sendSuccessFullResponse("Success", response);
        }catch (Exception e){
            LOGGER.error("Issue with Disabling 2FA : " + e);
            sendErrorResponse("Error", response);
        }
    }

    /**
     * Each directory that is not yet enabled has its groups and users enabled first, then it is
     * added to the list and audited. If performEnable2FAForDirectory throws part way, the loop
     * stops and the list is not saved.
     */
    private void enable2FAForSelectedDirectories(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        LOGGER.debug("Calling enable2FAForSelectedDirectories");
        try {
            List<String> enable2FADirectoryList = settings.getEnable2FAForDirectoriesList();
            String[] selectedDirectories = request.getParameterValues("selectedDirectories");
            for (String directoryName : selectedDirectories) {
                if (!enable2FADirectoryList.contains(directoryName)) {
                    performEnable2FAForDirectory(directoryName);
                    enable2FADirectoryList.add(directoryName);
                    pluginHandler.storeAdminsAuditLogs(directoryName, "2FA Enabled for directory", "", request);
                }
            }
            settings.setEnable2FAForDirectoriesList(enable2FADirectoryList);
            LOGGER.debug("Successfully Enabled 2FA for Selected Directories");
            sendSuccessFullResponse("Success", response);
        }catch (Exception e){
            LOGGER.error("Issue with Enabling 2FA : "  + e);
            sendErrorResponse("Error", response);
        }
    }

    /**
     * The "directoryname" parameter is trimmed before sanitizing, so a missing value throws and
     * answers "Error". A directory that is already enabled returns "Success" with no change and no
     * audit entry.
     */
    private void enable2faForDirectory(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling enable2faForDirectory");
        try {
            String directoryName = MoTwoFactorUtility.sanitizeText(request.getParameter("directoryname").trim());
            List<String> enable2FAForDirectoriesList = settings.getEnable2FAForDirectoriesList();
            if (!enable2FAForDirectoriesList.contains(directoryName)) {
                enable2FAForDirectoriesList.add(directoryName);
                performEnable2FAForDirectory(directoryName);
                settings.setEnable2FAForDirectoriesList(enable2FAForDirectoriesList);
                pluginHandler.storeAdminsAuditLogs(directoryName, "2FA Enabled for directory", "", request);
            }
            LOGGER.debug("Successfully Enabled 2FA for Directory: " + directoryName);
            sendSuccessFullResponse("Success",response);
        }catch (Exception e){
            LOGGER.error("Issue with enabling 2FA: "  + e);
            sendErrorResponse("Error", response);
        }
    }

    /**
     * The directory list is saved before its groups are dropped from the group list and its users
     * are disabled. All of its users are disabled, whatever other groups or directories they
     * belong to.
     */
    private void disable2faForDirectory(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling disable2faForDirectory");
        try {
            String directoryName = MoTwoFactorUtility.sanitizeText(request.getParameter("directoryname").trim());
            List<String> enable2FAForDirectoriesList = settings.getEnable2FAForDirectoriesList();
            if (enable2FAForDirectoriesList.contains(directoryName)) {
                enable2FAForDirectoriesList.removeAll(Collections.singleton(directoryName));
                settings.setEnable2FAForDirectoriesList(enable2FAForDirectoriesList);
                pluginHandler.storeAdminsAuditLogs(directoryName, "2FA Disabled for directory", "", request);
                performDisable2FAForDirectory(directoryName);
            }
            LOGGER.debug("Successfully Disabled 2FA for Directory: " + directoryName);
            sendSuccessFullResponse("Success", response);
        }catch (Exception e){
            LOGGER.error("Issue with disabling 2FA: "  + e);
            sendErrorResponse("Error", response);
        }
    }

    /**
     * The names are used exactly as sent, without sanitizeText. performReset2FAForUser returns
     * TRUE whenever it does not throw, so every name gets an audit entry, including users who had
     * no 2FA configured.
     */
    private void reset2faForSelectedUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling reset2faForSelectedUsers");
        try {
            String[] selectedUser = request.getParameterValues("selectedUsers");
            for (String username : selectedUser) {
                performReset2FAForUser(username);
                pluginHandler.storeAdminsAuditLogs(username, "2FA reset for User", "", request);
            }
            LOGGER.debug("Successfully Reset 2FA for Selected Users");
            sendSuccessFullResponse("Success", response);
        }catch (Exception e){
            LOGGER.error("Issue with resetting 2FA : "  + e);
            sendErrorResponse("Error", response);
        }
    }

    /**
     * Each selected user is moved from the enabled to the disabled list. An audit entry is written
     * for each name, even if that user was not enabled. A missing parameter throws and answers
     * "Error".
     */
    private void disable2faForSelectedUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling disable2faForSelectedUsers");
        try {
            String[] selectedUser = request.getParameterValues("selectedUsers");
            for (String username : selectedUser) {
                performDisable2FAForUser(username);
                pluginHandler.storeAdminsAuditLogs(username, "2FA Disabled for user", "", request);
            }
            LOGGER.debug("Successfully Disabled 2FA for Selected Users");
            sendSuccessFullResponse("Success", response);
        }catch (Exception e){
            LOGGER.error("Issue with Disabling 2FA : "  + e);
            sendErrorResponse("Error", response);
        }
    }

    /**
     * Each selected name is added to the enabled list and removed from the disabled list if it was
     * not already enabled. Every name is audited. The names are not checked against the user
     * directory.
     */
    private void enable2FAForSelectedUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling enable2FAForSelectedUsers");
        try {
            String[] selectedUser = request.getParameterValues("selectedUsers");
            for (String username : selectedUser) {
                performEnable2FAForUser(username);
                pluginHandler.storeAdminsAuditLogs(username, "2FA Enabled for user", "", request);
            }
            LOGGER.debug("Successfully Enabled 2FA for Selected Users");
            sendSuccessFullResponse("Success", response);
        }catch (Exception e){
            LOGGER.error("Issue with Enabling 2FA : "  + e);
            sendErrorResponse("Error", response);
        }
    }

    /**
     * Only users in the configured list are reset. The walk goes from the last index down, so if
     * performReset2FAForUser shrinks this same list, the indices still to visit stay valid. One
     * audit entry covers all users.
     */
    private void reset2FAForAllUser(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling reset2FAForAllUser");
        try {
            List<String> configured2FAUsers = settings.getListOf2FAConfiguredUsers();
            LOGGER.debug("Total 2FA Enabled User Count : " + configured2FAUsers.size());
            String username;
            for(int i = configured2FAUsers.size() - 1 ;i >= 0 ;i--) {
                username = configured2FAUsers.get(i);
                LOGGER.debug("Resetting 2FA for User :" + username);
                performReset2FAForUser(username);
            }
            LOGGER.debug("Successfully Reset 2FA for All Users");
            pluginHandler.storeAdminsAuditLogs("All users", "2FA Reset", "", request);
            sendSuccessFullResponse("Success", response);
        }catch (Exception e){
            LOGGER.error("Issue with Resetting 2FA : "  + e);
            sendErrorResponse("Error", response);
        }
    }

    /**
     * performReset2FAForUser returns TRUE whenever it completes. A failure therefore arrives as an
     * exception, handled by the catch, rather than through the else branch.
     */
    private void reset2FAForUser(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling reset2FAForUser");
        try {
            String username = MoTwoFactorUtility.sanitizeText(request.getParameter("username").trim());
            if(BooleanUtils.toBoolean(performReset2FAForUser(username))) {
                LOGGER.debug("Successfully Reset 2FA for Username : " + username);
                pluginHandler.storeAdminsAuditLogs(username, "2FA reset for User", "", request);
                sendSuccessFullResponse("Success", response);
            }else {
                LOGGER.debug("Issue with resetting 2fa for username : " + username);
                sendErrorResponse("Error", response);
            }
        }catch (Exception e){
            LOGGER.error("Issue with Resetting 2FA : "  + e);
            sendErrorResponse("Error", response);
        }
    }

    /**
     * performEnable2FAForUser catches its own exceptions and returns FALSE, which selects the else
     * branch and answers "Error". An already-enabled user still gets TRUE, an audit entry and
     * "Success".
     */
    private void enable2FAForUser(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling enable2FAForUser");
        try {
            String username = MoTwoFactorUtility.sanitizeText(request.getParameter("username").trim());
            LOGGER.debug("Enabling 2FA for Username : " + username);
            if (BooleanUtils.toBoolean(performEnable2FAForUser(username))) {
                LOGGER.debug("Successfully Enabled 2FA for Username : " + username);
                pluginHandler.storeAdminsAuditLogs(username, "2FA Enabled for user", "", request);
                sendSuccessFullResponse("Success", response);
            }else {
                LOGGER.debug("Issue with enabling 2fa for username : " + username);
                sendErrorResponse("Error", response);
            }
        }catch (Exception e){
            LOGGER.error("Issue with enabling 2fa : " + e);
            sendErrorResponse("Error", response);
        }
    }

    /**
     * A user who was not enabled still makes performDisable2FAForUser return TRUE. So the reply is
     * "Success" with an audit entry even though no list changed.
     */
    private void disable2FAForUser(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling disable2FAForUser");
        try {
            String username = MoTwoFactorUtility.sanitizeText(request.getParameter("username").trim());
            LOGGER.debug("Disabling 2FA for Username : " + username);
            if (BooleanUtils.toBoolean(performDisable2FAForUser(username))) {
                LOGGER.debug("Successfully Disabled 2FA for Username : " + username);
                pluginHandler.storeAdminsAuditLogs(username, "2FA Disabled for user", "", request);
                sendSuccessFullResponse("Success", response);
            }else {
                LOGGER.debug("Issue with disabling 2fa for username : " + username);
                sendErrorResponse("Error", response);
            }
        }catch (Exception e){
            LOGGER.error("Issue with disabling 2fa : " + e);
            sendErrorResponse("Error", response);
        }
    }

    /**
     * Only the global two-factor switch is set. The per-user, group and directory lists are left
     * as they are.
     */
    private void enable2faForSoftware(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling enable2faForSoftware");
        try {
            settings.setEnableTwoFactor(TRUE);
            pluginHandler.storeAdminsAuditLogs("Crowd Software", "2FA Activated", "", request);
            sendSuccessFullResponse("Success", response);
        }catch (Exception e){
            LOGGER.error("Issue with Enabling 2FA for crowd : " + e);
            sendErrorResponse("Error", response);
        }
    }

    /**
     * Clears the global two-factor switch and leaves every user, group and directory list intact,
     * so enabling it again restores the earlier coverage.
     */
    private void disable2faForSoftware(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling disable2faForSoftware");
        try {
            settings.setEnableTwoFactor(FALSE);
            pluginHandler.storeAdminsAuditLogs("Crowd Software", "2FA Deactivated", "", request);
            sendSuccessFullResponse("Success", response);
        }catch (Exception e){
            LOGGER.error("Issue with Disabling 2FA for crowd : " + e);
            sendErrorResponse("Error", response);
        }
    }

    /**
     * A parameter that was not sent leaves that setting unchanged. The audit entry is written when
     * any sent value differs from the stored one. appLabel is compared ignoring case, so changing
     * "Crowd" to "CROWD" is saved but not audited.
     */
    private void ConfigureMobileAuthnSettings(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try {
            LOGGER.debug("Saving Mobile Authenticator Settings");

            String appLabel = req.getParameter("appLabel");
            String showSupportedAppPopup = req.getParameter("showSupportedAppPopup");
            String enableShareSecretKey = req.getParameter("enableShareSecretKey");
            LOGGER.debug("appLabel :"+appLabel );
            LOGGER.debug("showSupportedAppPopup :"+showSupportedAppPopup );
            LOGGER.debug("enableShareSecretKey :"+enableShareSecretKey );

            // BooleanUtils.toBoolean maps "true", "on" and "yes" (in any case) to true and every
            // other value to false. So a sent "1" stores false.
            if((appLabel != null && !StringUtils.equalsIgnoreCase(settings.getAppLabel("Crowd"), appLabel)) ||
                    (showSupportedAppPopup != null && settings.getShowSupportedAppPopup() != BooleanUtils.toBoolean(showSupportedAppPopup)) ||
                    (enableShareSecretKey != null && settings.getEnableShareSecretKey() != BooleanUtils.toBoolean(enableShareSecretKey))){
                pluginHandler.storeAdminsAuditLogs("Mobile Authenticator", "Method Settings Updated", "-", req);
            }
            if(appLabel != null) {
                settings.setAppLabel(appLabel, "Crowd");
            }
            if(showSupportedAppPopup != null) {
                settings.setShowSupportedAppPopup(BooleanUtils.toBoolean(showSupportedAppPopup));
            }
            if(enableShareSecretKey != null) {
                settings.setEnableShareSecretKey(BooleanUtils.toBoolean(enableShareSecretKey));
            }
            sendSuccessFullResponse("Success",resp);
        }catch (Exception e) {
            LOGGER.error("Error while saving Mobile Authenticator settings :"+e.getMessage());
            sendErrorResponse("Error",resp);
        }
    }

    /**
     * The three Duo values are checked by the plugin handler before anything is stored. Rejected
     * values answer "Invalid Duo Push credentials" and leave the stored settings alone. The check
     * runs outside the try, so an exception it throws leaves this method.
     */
    private void ConfigureDuoPushSettings(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        LOGGER.debug("Saving Duo Push Notification Settings");
        String duoPushNotificationIntegrationKey = req.getParameter("duoPushNotificationIntegrationKey");
        String duoPushNotificationSecretKey = req.getParameter("duoPushNotificationSecretKey");
        String duoPushNotificationHostName = req.getParameter("duoPushNotificationHostName");
        if(pluginHandler.isValidIntegrationKeyAndSecretKey(duoPushNotificationIntegrationKey, duoPushNotificationSecretKey, duoPushNotificationHostName )) {
            try {
                LOGGER.debug("Saving Duo Push Notification Settings");
                // The audit entry is written when any of the key, secret or host name differs from
                // the stored value, ignoring case. All three are then saved, even when none
                // changed.
                if (!(StringUtils.equalsIgnoreCase(settings.getDuoPushNotificationIntegrationKey(), duoPushNotificationIntegrationKey)) || !(StringUtils.equalsIgnoreCase(settings.getDuoPushNotificationSecretKey(), duoPushNotificationSecretKey)) || !(StringUtils.equalsIgnoreCase(settings.getDuoPushNotificationHostName(), duoPushNotificationHostName))) {
                    pluginHandler.storeAdminsAuditLogs("DuoPushNotification", "Method Settings Updated", "-", req);
                }

                settings.setDuoPushNotificationIntegrationKey(duoPushNotificationIntegrationKey);
                settings.setDuoPushNotificationSecretKey(duoPushNotificationSecretKey);
                settings.setDuoPushNotificationHostName(duoPushNotificationHostName);

                sendSuccessFullResponse("Success", resp);

            } catch (Exception e) {
                LOGGER.error("Error while saving Duo Push Notifications settings :" + e.getMessage());
                sendErrorResponse("Error", resp);
            }
        }
        else
        {
            LOGGER.debug("Invalid Duo Push credentials");
            sendErrorResponse("Invalid Duo Push credentials",resp);
        }

    }

    /**
     * A blank or missing parameter keeps the stored value for that field. The audit entry is
     * written only when a non-blank value differs, ignoring case, from the stored one.
     */
    private void ConfigureWebAuthnSettings(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try {
            LOGGER.debug("Saving Web Authn Settings");

            String attestationType = req.getParameter("attestationType");
            String authenticatorType = req.getParameter("authenticatorType");
            String userVerification = req.getParameter("userVerification");
            String residentKey = req.getParameter("residentKey");

            LOGGER.debug("attestationType :"+attestationType);
            LOGGER.debug("authenticatorType :"+authenticatorType);
            LOGGER.debug("userVerification :"+userVerification);
            LOGGER.debug("residentKey :"+residentKey);

            if((StringUtils.isNotBlank(attestationType) && !StringUtils.equalsIgnoreCase(settings.getAttestationType(), attestationType)) ||
                    (StringUtils.isNotBlank(authenticatorType) && !StringUtils.equalsIgnoreCase(settings.getAuthenticatorType(), authenticatorType)) ||
                    (StringUtils.isNotBlank(userVerification) && !StringUtils.equalsIgnoreCase(settings.getUserVerification(), userVerification)) ||
                    (StringUtils.isNotBlank(residentKey) && !StringUtils.equalsIgnoreCase(settings.getResidentKey(), residentKey))) {
                pluginHandler.storeAdminsAuditLogs("WebAuthn", "Method Settings Updated", "-", req);
            }
            if (StringUtils.isNotBlank(attestationType)) {
                settings.setAttestationType(attestationType);
            }
            if (StringUtils.isNotBlank(authenticatorType)) {
                settings.setAuthenticatorType(authenticatorType);
            }
            if (StringUtils.isNotBlank(userVerification)) {
                settings.setUserVerification(userVerification);
            }
            if (StringUtils.isNotBlank(residentKey)) {
                settings.setResidentKey(residentKey);
            }
            sendSuccessFullResponse("Success", resp);
        } catch (Exception e) {
            LOGGER.error("Error while saving Web Authn Notifications settings :" + e.getMessage());
            sendErrorResponse("Error", resp);
        }
    }

    /**
     * The basic configuration permission is checked again here. Without it, the method answers
     * "Success" without storing anything.
     */
    private void ConfigureOtpOverEmailSettings(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try {
            if (pluginHandler.getUserAccessiblePages().contains("Basic_Configuration_readwrite")) {
                LOGGER.debug("Saving Otp over Email Settings");
                String emailSubject = req.getParameter("emailSubject");
                String emailTemplate = req.getParameter("emailTemplate");
                String otpLength = req.getParameter("otpLength");
                String otpValidityDuration = req.getParameter("otpValidityDuration");
                Boolean isChanged = FALSE;
                String customMailServer = req.getParameter("customMailServer");
                String customMailServerProtocol = req.getParameter("protocol");
                String customMailServerHostName = req.getParameter("hostName");
                String customMailServerSmtpPort = req.getParameter("smtpPort");
                String customMailServerFromAddress = req.getParameter("fromAddress");
                String customMailServerUsername = req.getParameter("mailServerUsername");
                String customMailServerPassword = req.getParameter("mailServerPassword");
                String customMailServerTls = req.getParameter("customMailServerTls");
                LOGGER.debug("Saving Custom Mail Server Configurations :, customMailServer :" + customMailServer + ", customMailServerProtocol :" + customMailServerProtocol +
                        ", customMailServerHostName :" + customMailServerHostName + ", customMailServerSmtpPort :" + customMailServerSmtpPort +
                        ", customMailServerFromAddress :" + customMailServerFromAddress + ", customMailServerUsername :" + customMailServerUsername +
                        ", customMailServerTls :" + customMailServerTls);
                // isChanged records whether any audited setting differs. It is only used near the
                // end, to decide on one "Method Settings Updated" entry.
                if (!settings.getCustomMailServer().equals(BooleanUtils.toBoolean(customMailServer))) {
                    isChanged = TRUE;
                }

                // The custom mail server flag is forced FALSE when the SMTP port, host name or
                // from-address is blank, whatever the request asked for. This flag is also what
                // the OtpOverEmail toggle in SavedMethodSettings accepts instead of a configured
                // SMTP server.
                if (StringUtils.isBlank(customMailServerSmtpPort) || StringUtils.isBlank(customMailServerHostName) || StringUtils.isBlank(customMailServerFromAddress)) {
                    settings.setCustomMailServer(FALSE);
                } else {
                    settings.setCustomMailServer(BooleanUtils.toBoolean(customMailServer));
                }

                // The username and password are compared in their encrypted form. The new value is
                // encrypted with the same named key used when saving it below.
                if (!(StringUtils.equalsIgnoreCase(settings.getCustomMailServerProtocol(), customMailServerProtocol)) ||
                        !(StringUtils.equalsIgnoreCase(settings.getCustomMailServerHostName(), customMailServerHostName)) ||
                        !(StringUtils.equalsIgnoreCase(settings.getCustomMailServerSmtpPort(), customMailServerSmtpPort)) ||
                        !(StringUtils.equalsIgnoreCase(settings.getCustomMailServerFromAddress(), customMailServerFromAddress)) ||
                        !(StringUtils.equalsIgnoreCase(settings.getCustomMailServerUsername(), MoTwoFactorUtility.encryptString(customMailServerUsername, "MO2FA_CUSTOM_MAIL_SERVER_USERNAME"))) ||
                        !(StringUtils.equalsIgnoreCase(settings.getCustomMailServerPassword(), MoTwoFactorUtility.encryptString(customMailServerPassword, "MO2FA_CUSTOM_MAIL_SERVER_PASSWORD"))) ||
                        settings.getCustomMailServerTls() != BooleanUtils.toBoolean(customMailServerTls)) {
                    isChanged = TRUE;
                }
                // The mail server fields are saved before the OTP values are validated. An invalid
                // OTP length or duration therefore still leaves the new mail settings stored while
                // the reply is "Error".
                settings.setCustomMailServerProtocol(customMailServerProtocol);
                settings.setCustomMailServerHostName(customMailServerHostName);
                settings.setCustomMailServerSmtpPort(customMailServerSmtpPort);
                settings.setCustomMailServerFromAddress(customMailServerFromAddress);
                settings.setCustomMailServerUsername(MoTwoFactorUtility.encryptString(customMailServerUsername, "MO2FA_CUSTOM_MAIL_SERVER_USERNAME"));
                settings.setCustomMailServerPassword(MoTwoFactorUtility.encryptString(customMailServerPassword, "MO2FA_CUSTOM_MAIL_SERVER_PASSWORD"));
                settings.setCustomMailServerTls(BooleanUtils.toBoolean(customMailServerTls));

                emailSubject = MoTwoFactorUtility.sanitizeText(emailSubject);
                Boolean isError = FALSE;

                try {
                    // OTP length must parse as an int from 4 to 8 inclusive. "9" and "3" are
                    // rejected, and "abc" or a missing value throws NumberFormatException, which
                    // the catch turns into an error.
                    int number = Integer.parseInt(otpLength);
                    if (number > 8 || number < 4) {
                        LOGGER.error("Invalid OTP Length. The OTP Length must be between 4 to 8.");
                        isError = TRUE;
                    }
                } catch (Exception e) {
                    LOGGER.error("Please enter valid OTP Length. OTP Length should be in number format.");
                    isError = TRUE;
                }
                try {
                    // Validity duration must be an int from 1 to 30 inclusive. For example "45" or
                    // "0" sets isError, and non-numeric input is caught the same way.
                    int number = Integer.parseInt(otpValidityDuration);
                    if (number > 30 || number < 1) {
                        LOGGER.error("Invalid OTP Validity Duration. The OTP Validity Duration must be between 1 and 30.");
                        isError = TRUE;
                    }
                } catch (Exception e) {
                    LOGGER.error("Please enter valid OTP Validity Duration. OTP Validity Duration date should be in number format.");
                    isError = TRUE;
                }
                // Subject, template, length and duration are stored only when both numbers passed
                // validation.
                if (!isError) {
                    if (StringUtils.isNotBlank(emailSubject)) {
                        if (!StringUtils.equalsIgnoreCase(settings.getEmailSubject(), emailSubject)) {
                            isChanged = TRUE;
                        }
                        settings.setEmailSubject(emailSubject);
                    }
                    // The template is stored exactly as sent, even blank or missing, while a blank
                    // subject keeps the stored one.
                    if (!StringUtils.equalsIgnoreCase(settings.getEmailTemplate(), emailTemplate)) {
                        isChanged = TRUE;
                    }
                    settings.setEmailTemplate(emailTemplate);
                    // Reaching this point means otpLength parsed as a number, so this blank check
                    // always passes here. The same holds for otpValidityDuration below.
                    if (StringUtils.isNotBlank(otpLength)) {
                        if (settings.getOtpLength() != Integer.parseInt(otpLength)) {
                            isChanged = TRUE;
                        }
                        settings.setOtpLength(Integer.parseInt(otpLength));
                    }
                    if (StringUtils.isNotBlank(otpValidityDuration)) {
                        if (settings.getOtpValidityDuration() != Integer.parseInt(otpValidityDuration)) {
                            isChanged = TRUE;
                        }
                        settings.setOtpValidityDuration(Integer.parseInt(otpValidityDuration));
                    }
                    if (isChanged) {
                        pluginHandler.storeAdminsAuditLogs("OtpOverEmail", "Method Settings Updated", "-", req);
                    }
                    sendSuccessFullResponse("Success", resp);
                } else {
                    sendErrorResponse("Error", resp);
                }
            } else {
                sendSuccessFullResponse("Success", resp);
            }
        } catch (Exception e) {
            LOGGER.error("Error while saving Otp Over Email settings :" + e.getMessage());
            sendErrorResponse("Error", resp);
        }
    }

    /**
     * The test mail is sent through pluginHandler.sendEmail. Whatever string it returns is placed
     * under the key "Error" and sent with status 200, so the client must inspect that key to tell
     * a failure. An exception instead sends its message with status 500.
     */
    private void SendTestOtpOverEmail(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try
        {
            String toEmail = req.getParameter("ToEmail");
            String Subject="Test Email";
            String Body= "This is a Test Email to ensure the connections you configured for your custom mail server in Crowd is working as expected. <br><br>Thank you.";
            String error=pluginHandler.sendEmail(Subject,Body,toEmail);
            JSONObject data=new JSONObject();
            data.put("Error",error);
            sendSuccessFullResponse(data.toString(), resp);

        }catch (Exception e){
            LOGGER.error("error while sending test mail :", e);
            JSONObject data=new JSONObject();
            data.put("Error",e.getMessage());
            sendErrorResponse(data.toString(), resp);
        }

    }
    /**
     * A new 16-character random string replaces the stored secret. The new value is not written to
     * the audit entry or the response.
     */
    private void ResetSecretKeyForOneTime2FAValidation(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try
        {
            String encryptionKey = MoTwoFactorUtility.generateRandomString(16);
            settings.setSecretKeyForOneTime2FAValidation(encryptionKey);
            StringBuilder builder = new StringBuilder();
            builder.append("Secret Key regenerated");
            builder.append("////");
            pluginHandler.storeAdminsAuditLogs("One Time 2FA Validation", "Updated Advanced Options Tab", builder.toString(), req);
            sendSuccessFullResponse("Success",resp);

        }catch (Exception e){
            LOGGER.error("Error while updating the secret key :", e);
            sendErrorResponse("Error",resp);
        }
    }

    /**
     * Handles both the radio buttons (FromRadio true), which move a method between the primary and
     * backup lists, and the toggles, which also set the per-method enable flag. The reply is JSON
     * naming the method and whether it was treated as "2FA Method" or "Backup Method". Special
     * flags mark refused or redirected changes.
     */
    private void SavedMethodSettings(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try{
            String selectedMethod = req.getParameter("selectedMethod");
            String enabled = req.getParameter("enabled");
            String Main = req.getParameter("Main");
            String FromRadio = req.getParameter("FromRadio");
            LOGGER.debug(" FromRadio :"+FromRadio );
            LOGGER.debug(" selectedMethod :"+selectedMethod );
            // For radio input the suffix is cut off: 4 characters when the id contains "Main",
            // otherwise 6. Then substring(2) drops the first two characters. For example
            // "abWebAuthnMain" becomes "abWebAuthn" and then "WebAuthn". A missing selectedMethod
            // throws and answers "Error".
            if (BooleanUtils.toBoolean(FromRadio)) {
                if (selectedMethod.contains("Main")) {
                    selectedMethod = selectedMethod.substring(0, selectedMethod.length() - 4);
                } else {
                    selectedMethod = selectedMethod.substring(0, selectedMethod.length() - 6);
                }
            }

            List<String> twoFactorMethodForUserList = settings.get2FAMethodForUserList();
            List<String> backupMethodForUserList = settings.getBackupMethodForUserList();

            String methodName = selectedMethod.substring(2);
            if(BooleanUtils.toBoolean(enabled)) {
                if(BooleanUtils.toBoolean(Main)) {
                    if (!twoFactorMethodForUserList.contains(methodName)) {
                        // WebAuthn and the Yubikey U2F method may not both be present in either
                        // list. On a conflict the method returns without writing a response, so
                        // responseSent stays FALSE. doGet then reaches its final 405 reply.
                        if (StringUtils.contains(methodName, "YubikeyHardwareTokenAsU2F") &&
                                (twoFactorMethodForUserList.contains("WebAuthn") || backupMethodForUserList.contains("WebAuthn"))
                                || StringUtils.contains(methodName, "WebAuthn") &&
                                (twoFactorMethodForUserList.contains("YubikeyHardwareTokenAsU2F") || backupMethodForUserList.contains("YubikeyHardwareTokenAsU2F"))){
                            LOGGER.debug("Web Authn and Yubikey can't be configured together");
                            return;
                        }
                        twoFactorMethodForUserList.add(methodName);
                        LOGGER.debug(" added as 2fa method: " + methodName);
                        pluginHandler.storeAdminsAuditLogs(methodName , "2FA Method Enabled" ,"",req);
                    }
                    // A method chosen as primary is taken out of the backup list, so it never sits
                    // in both lists at once.
                    if(backupMethodForUserList.contains(methodName)) {
                        backupMethodForUserList.remove(methodName);
                        LOGGER.debug(" removed as backup method: " + methodName);
                    }
                } else {
                    // Moving a method out of the primary list is refused when it is the last
                    // primary method that is also a fallback method. The helper has then already
                    // written the reply.
                    if(CheckIfOnlyPrimaryMethodInFallback(methodName,twoFactorMethodForUserList,resp))
                        return;
                    if(twoFactorMethodForUserList.contains(methodName)) {
                        twoFactorMethodForUserList.remove(methodName);
                        LOGGER.debug(" removed as 2fa method: " + methodName);
                    }
                    if(!backupMethodForUserList.contains(methodName)) {

                        // If no primary methods would remain, a method other than BackupCode is
                        // put in the primary list instead of the backup list. The reply carries
                        // enablingBackupWithout2FA, and the method returns before the settings
                        // setters at the end of this branch.
                        if(twoFactorMethodForUserList.size() <= 0) {
                            if(!methodName.contains("BackupCode")) {
                                twoFactorMethodForUserList.add(methodName);
                                LOGGER.debug(" added as 2fa method: " + methodName);
                            }
                            JSONObject data = new JSONObject();
                            data.put("methodName", methodName);
                            if (BooleanUtils.toBoolean(Main)) {
                                data.put("type", "2FA Method");
                            } else {
                                data.put("type", "Backup Method");
                            }
                            data.put("enablingBackupWithout2FA",TRUE);
                            sendSuccessFullResponse(data.toString(), resp);
                            return;
                        }
                        if (StringUtils.contains(methodName, "YubikeyHardwareTokenAsU2F") &&
                                (twoFactorMethodForUserList.contains("WebAuthn") || backupMethodForUserList.contains("WebAuthn"))
                                || StringUtils.contains(methodName, "WebAuthn") &&
                                (twoFactorMethodForUserList.contains("YubikeyHardwareTokenAsU2F") || backupMethodForUserList.contains("YubikeyHardwareTokenAsU2F"))){
                            LOGGER.debug("Web Authn and Yubikey can't be configured together");
                            return;
                        }
                        backupMethodForUserList.add(methodName);
                        LOGGER.debug(" added as backup method: " + methodName);
                        pluginHandler.storeAdminsAuditLogs(methodName , "Backup Method Enabled" ,"",req);
                    }
                }
                settings.set2FAMethodForUserList(twoFactorMethodForUserList);
                settings.setBackupMethodForUserList(backupMethodForUserList);
            } else {
                if(twoFactorMethodForUserList.contains(methodName)) {
                    // Disabling the only primary method is refused. The client gets
                    // disablingLast2FAMethod and no list is changed.
                    if(twoFactorMethodForUserList.size() == 1) {
                        JSONObject data = new JSONObject();
                        data.put("methodName", methodName);
                        if (BooleanUtils.toBoolean(Main)) {
                            data.put("type", "2FA Method");
                        } else {
                            data.put("type", "Backup Method");
                        }
                        data.put("disablingLast2FAMethod",TRUE);
                        sendSuccessFullResponse(data.toString(), resp);
                        return;
                    }
                    if(CheckIfOnlyPrimaryMethodInFallback(methodName,twoFactorMethodForUserList,resp))
                        return;
                    twoFactorMethodForUserList.remove(methodName);
                    LOGGER.debug(" removed as 2fa method: " + methodName);
                }
                if(backupMethodForUserList.contains(methodName)) {
                    backupMethodForUserList.remove(methodName);
                    LOGGER.debug(" removed as backup method: " + methodName);
                }
                settings.set2FAMethodForUserList(twoFactorMethodForUserList);
                settings.setBackupMethodForUserList(backupMethodForUserList);
                // When the method is also used in the group-based method map, a reply carrying
                // disablingMfaMethodsBasedOnGroupsMethod is sent now. The audit entry and the
                // toggle handling below still run, and the final reply is skipped because
                // responseSent is TRUE.
                if(settings.getMfaMethodsBasedOnGroupsMap().containsKey(methodName)) {
                    JSONObject data = new JSONObject();
                    data.put("methodName", methodName);
                    if (BooleanUtils.toBoolean(Main)) {
                        data.put("type", "2FA Method");
                    } else {
                        data.put("type", "Backup Method");
                    }
                    data.put("disablingMfaMethodsBasedOnGroupsMethod",TRUE);
                    sendSuccessFullResponse(data.toString(), resp);
                }
                pluginHandler.storeAdminsAuditLogs(methodName , "2FA Method Disabled" ,"",req);
            }
            // Toggles also set the per-method enable flag. Methods that need a backend stay off
            // unless it is ready: Duo settings, an https base URL, SMTP or a custom mail server,
            // or an SMS gateway. Whenever a flag ends FALSE, the method is removed from both
            // lists, and the lists are saved after the switch.
            if(!BooleanUtils.toBoolean(FromRadio)) {
                switch (methodName) {
                    case "GoogleAuthenticator":
                        LOGGER.debug(" Saving google authenticator Toggle button");
                        if (BooleanUtils.toBoolean(enabled)) {
                            settings.setTwoFactorForMobileAuthn(TRUE);
                        } else {
                            settings.setTwoFactorForMobileAuthn(FALSE);
                            twoFactorMethodForUserList.remove(methodName);
                            backupMethodForUserList.remove(methodName);
                        }
                        break;
                    case "DuoPushNotification":
                        LOGGER.debug(" saving Duo Push Notification toggle button");

                        if (BooleanUtils.toBoolean(enabled) && pluginHandler.isDuoPushNotificationSettingsConfigured()) {
                            settings.setTwoFactorForDuopush(TRUE);
                        } else {
                            settings.setTwoFactorForDuopush(FALSE);
                            twoFactorMethodForUserList.remove(methodName);
                            backupMethodForUserList.remove(methodName);
                        }
                        break;

                    case "YubikeyHardwareTokenAsU2F":
                        LOGGER.debug(" Saving Yubikey Hardware Toggle button");
                        if (BooleanUtils.toBoolean(enabled) && (StringUtils.startsWithIgnoreCase(pluginConfiguration.getBaseUrl().trim(), "https://"))) {
                            if (!settings.getTwoFactorForWebAuthn())
                                settings.setTwoFactorForYubikey(TRUE);
                        } else {
                            settings.setTwoFactorForYubikey(FALSE);
                            twoFactorMethodForUserList.remove(methodName);
                            backupMethodForUserList.remove(methodName);
                        }
                        break;
                    case "WebAuthn":
                        LOGGER.debug("Saving WebAuthn Toggle button");
                        // WebAuthn follows the same https rule, and its flag is set only while the
                        // Yubikey flag is off. So at most one of the two is switched on by this
                        // code.
                        if (BooleanUtils.toBoolean(enabled) && (StringUtils.startsWithIgnoreCase(pluginConfiguration.getBaseUrl().trim(), "https://"))) {
                            if (!settings.getTwoFactorForYubikey())
                                settings.setTwoFactorForWebAuthn(TRUE);
                        } else {
                            settings.setTwoFactorForWebAuthn(FALSE);
                            twoFactorMethodForUserList.remove(methodName);
                            backupMethodForUserList.remove(methodName);
                        }
                        break;
                    case "OtpOverEmail":
                        LOGGER.debug(" Saving OtpoverEmail's Toggle button");
                        // OTP over e-mail can be switched on when either an SMTP server is
                        // configured or the custom mail server flag saved by
                        // ConfigureOtpOverEmailSettings is TRUE.
                        if (BooleanUtils.toBoolean(enabled) && (pluginHandler.isSmtpConfigured() || settings.getCustomMailServer())) {
                            settings.setTwoFactorForOtpOverEmail(TRUE);
                        } else {
                            settings.setTwoFactorForOtpOverEmail(FALSE);
                            twoFactorMethodForUserList.remove(methodName);
                            backupMethodForUserList.remove(methodName);
                        }
                        break;
                    case "OtpOverSms":
                        LOGGER.debug(" Saving Otpoversms's Toggle button");
                        if (BooleanUtils.toBoolean(enabled) && pluginHandler.isSmsGatewayConfigured()) {
                            settings.setTwoFactorForOtpOverSms(TRUE);
                        } else {
                            settings.setTwoFactorForOtpOverSms(FALSE);
                            twoFactorMethodForUserList.remove(methodName);
                            backupMethodForUserList.remove(methodName);
                        }
                        break;
                    case "SecurityQuestion":
                        LOGGER.debug(" Saving Securtiy Question Toggle Button");
                        if (BooleanUtils.toBoolean(enabled)) {
                            settings.setTwoFactorForSecurityQuestion(TRUE);
                        } else {
                            settings.setTwoFactorForSecurityQuestion(FALSE);
                            twoFactorMethodForUserList.remove(methodName);
                            backupMethodForUserList.remove(methodName);
                        }
                        break;
                    case "BackupCode":
                        LOGGER.debug(" Saving BackupCode Toggle Button");
                        if (BooleanUtils.toBoolean(enabled)) {
                            settings.setTwoFactorForBackup(TRUE);
                        } else {
                            settings.setTwoFactorForBackup(FALSE);
                            twoFactorMethodForUserList.remove(methodName);
                            backupMethodForUserList.remove(methodName);
                        }
                        break;
                }
                settings.set2FAMethodForUserList(twoFactorMethodForUserList);
                settings.setBackupMethodForUserList(backupMethodForUserList);
            }
            JSONObject data = new JSONObject();
            data.put("methodName", methodName);
            if(BooleanUtils.toBoolean(Main)) {
                data.put("type", "2FA Method");
            } else {
                data.put("type", "Backup Method");
            }
            // The closing reply is skipped when an earlier step has already answered in this
            // request, such as the group-based method notice.
            if (!responseSent) {
                sendSuccessFullResponse(data.toString(), resp);
            }
        } catch (Exception e) {
            LOGGER.error("Error while saving 2fa toggle/radio button :" + e.getMessage());
            sendErrorResponse("Error", resp);
        }
    }

    /**
     * Resetting removes every copy of the user from the configured list and, when the setting asks
     * for it, e-mails the user. It then replaces their per-user settings with a fresh object and
     * drops their stored mobile number. The list is saved even for users who were not configured,
     * and the result is TRUE unless something throws.
     */
    private Boolean performReset2FAForUser(String username) throws Exception {
        LOGGER.debug("Calling performReset2FAForUser for User : " + username);
        String status = "ERROR";
        List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
        if (configuredUser.contains(username)) {
            configuredUser.removeAll(Collections.singleton(username));
            UserProfile crowdUser = pluginConfiguration.getCrowdUserFromManager(username);
            if(BooleanUtils.toBoolean(settings.getSendEmailAfterReset2fa())) {
                pluginHandler.sendEmailReset2fa(crowdUser);
            }
            status = "SUCCESS";
        }
        settings.setListOf2FAConfiguredUsers(configuredUser);
        if(StringUtils.equalsIgnoreCase("SUCCESS", status)) {
            settings.setUserSettings(username, new MoTwoFactorCommonUserSettings());
            Map<String, String> configuredMobileNumbers = settings.getConfiguredMobileNumbers();
            configuredMobileNumbers.remove(username);
            settings.setConfiguredMobileNumbers(configuredMobileNumbers);
        }
        return TRUE;
    }

    /**
     * The user is moved from the enabled list to the disabled list only if they were enabled. A
     * user in neither list is left out of both. Exceptions are caught and reported as FALSE, so
     * callers that ignore the result carry on.
     */
    private Boolean performDisable2FAForUser(String username) {
        try {
            List<String> enable2FAForUsersList = settings.getEnable2FAForUsersList();
            List<String> disable2FAForUsersList = settings.getDisable2FAForUsersList();
            if (enable2FAForUsersList.contains(username)) {
                LOGGER.debug("Disabling 2FA for User : " + username);
                enable2FAForUsersList.removeAll(Collections.singleton(username));
                settings.setEnable2FAForUsersList(enable2FAForUsersList);
                disable2FAForUsersList.add(username);
                settings.setDisable2FAForUsersList(disable2FAForUsersList);
            }
            return TRUE;
        }catch (Exception e){
            LOGGER.error("Issue with disabling 2fa : " + e);
            return FALSE;
        }
    }

    /**
     * A user not yet enabled has every copy removed from the disabled list and is added once to
     * the enabled list. Repeated calls therefore never create duplicates. Failures are logged and
     * returned as FALSE.
     */
    private Boolean performEnable2FAForUser(String username) {
        try {
            List<String> enable2FAForUsersList = settings.getEnable2FAForUsersList();
            List<String> disable2FAForUsersList = settings.getDisable2FAForUsersList();
            if (!enable2FAForUsersList.contains(username)) {
                LOGGER.debug("Enabling 2FA for User : " + username);
                disable2FAForUsersList.removeAll(Collections.singleton(username));
                settings.setDisable2FAForUsersList(disable2FAForUsersList);
                enable2FAForUsersList.add(username);
                settings.setEnable2FAForUsersList(enable2FAForUsersList);
            }
            return TRUE;
        }catch (Exception e){
            LOGGER.error("Issue with enabling 2fa : " + e);
            return FALSE;
        }
    }

    /**
     * Every current member of the group is enabled. The group name itself is not added to the
     * group list, which is left to the callers.
     */
    private Boolean performEnable2FAForGroup(String groupname) {
        LOGGER.debug("Calling performEnable2FAForGroup for Group : " + groupname);
        List<String> usersFromGroup = pluginHandler.getAllUsersInGroup(groupname);
        for (String username : usersFromGroup) {
            performEnable2FAForUser(username);
        }
        return TRUE;
    }

    /**
     * With disableForAll TRUE every member is disabled. Otherwise a member keeps 2FA if any of
     * their groups is still in the enabled group list, which is re-read for each member. The loop
     * walks the shorter of the two lists. A user in 2 groups with 5 enabled groups scans their 2
     * groups; the answer is the same either way.
     */
    private Boolean performDisable2FAForGroup(String groupname, Boolean disableForAll) {
        LOGGER.debug("Calling performDisable2FAForGroup for Group : " + groupname);
        List<String> usersFromGroup = pluginHandler.getAllUsersInGroup(groupname);
        Boolean shouldDisable2FAforUser = TRUE;
        for (String username : usersFromGroup) {
            shouldDisable2FAforUser = TRUE;
            if(BooleanUtils.toBoolean(disableForAll))
                performDisable2FAForUser(username);
            else {
                // Keep 2FA for users who still belong to another 2FA-enabled group
                List<String> groupListOfUser = pluginHandler.getAllGroupsOfUser(username);
                List<String> enable2FAForGroupsList = settings.getEnable2FAForGroupsList();
                if (groupListOfUser.size() < enable2FAForGroupsList.size()) {
                    for (String groupnameOfUser : groupListOfUser) {
                        if (enable2FAForGroupsList.contains(groupnameOfUser)) {
                            shouldDisable2FAforUser = FALSE;
                            break;
                        }
                    }
                } else {
                    for (String enableGroupName : enable2FAForGroupsList) {
                        if (groupListOfUser.contains(enableGroupName)) {
                            shouldDisable2FAforUser = FALSE;
                            break;
                        }
                    }
                }
                if (BooleanUtils.toBoolean(shouldDisable2FAforUser)) {
                    performDisable2FAForUser(username);
                }
            }
        }
        return TRUE;
    }

    /**
     * Each group of the directory that is missing from the enabled group list is added, with the
     * list saved after each addition. Then every user of the directory is enabled. Members added
     * to those groups later are not enabled by this call.
     */
    private Boolean performEnable2FAForDirectory(String directoryname) throws DirectoryNotFoundException {
        LOGGER.debug("Calling performEnable2FAForDirectory");
            List<String> groupsInDirectory = pluginHandler.getAllGroupsInDirectory(directoryname);
            List<String> enable2FAForGroupsList = settings.getEnable2FAForGroupsList();
            for (String groupname : groupsInDirectory) {
                if (!enable2FAForGroupsList.contains(groupname)) {
                    enable2FAForGroupsList.add(groupname);
                    settings.setEnable2FAForGroupsList(enable2FAForGroupsList);
                }
            }
            List<String> usersFromDirectory = pluginHandler.getAllUsersInDirectory(directoryname);
            for (String username : usersFromDirectory) {
                performEnable2FAForUser(username);
            }
            return TRUE;
    }

    /**
     * Every group of the directory is removed from the enabled group list, and then every user of
     * the directory is disabled. Users in other enabled groups are not spared, unlike
     * performDisable2FAForGroup with FALSE.
     */
    public Boolean performDisable2FAForDirectory(String directoryname) throws DirectoryNotFoundException {
        LOGGER.debug("Calling performDisable2FAForDirectory");
            List<String> groupsFromDirectory = pluginHandler.getAllGroupsInDirectory(directoryname);
            List<String> enable2FAForGroupsList = settings.getEnable2FAForGroupsList();
            for (String groupname : groupsFromDirectory) {
                if (enable2FAForGroupsList.contains(groupname)) {
                    enable2FAForGroupsList.removeAll(Collections.singleton(groupname));
                    settings.setEnable2FAForGroupsList(enable2FAForGroupsList);
                }
            }
            List<String> usersFromDirectory = pluginHandler.getAllUsersInDirectory(directoryname);
            for (String username : usersFromDirectory) {
                performDisable2FAForUser(username);
            }
            return TRUE;
    }

    /**
     * The flag is set first, so even a null result counts as answered and ends with status 200 and
     * no body. The output stream is closed after writing, so nothing more can be sent in this
     * request. getBytes uses the platform default charset.
     */
    private void sendSuccessFullResponse(String result, HttpServletResponse resp) throws IOException {
        LOGGER.debug("sendSuccessFullResponse");
        responseSent = TRUE;
        resp.setContentType("application/json");
        resp.setStatus(HttpServletResponse.SC_OK);
        if (result != null) {
            resp.getOutputStream().write(result.getBytes());
            resp.getOutputStream().close();
        }
    }

    /**
     * Answers with status 500 and the given text as the body, even though the content type says
     * JSON. error must not be null, because getBytes would throw NullPointerException.
     */
    private void sendErrorResponse(String error, HttpServletResponse resp) throws IOException {
        LOGGER.debug("sendErrorResponse");
        responseSent = TRUE;
        resp.setContentType("application/json");
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        resp.getOutputStream().write(error.getBytes());
        resp.getOutputStream().close();
    }

    /**
     * Returns TRUE, after sending a reply flagged disablingLastConfiguredFallBackMethod, when the
     * method is a fallback method and exactly one fallback method is also primary. With fallbacks
     * [A,B,C], primaries [A,D] and method A, the kept set is [A], which is refused. With primaries
     * [A,B] the kept set has two entries, so the result is FALSE.
     */
    private Boolean CheckIfOnlyPrimaryMethodInFallback(String methodName,List<String> twoFactorMethodForUserList,HttpServletResponse resp) throws IOException {
        List<String> fallBackMethods = settings.getFallBackMethods();
        if(fallBackMethods.contains(methodName)){
            // retainAll changes the list returned by getFallBackMethods in place. The result is
            // used only for counting and is not written back through the settings.
            fallBackMethods.retainAll(twoFactorMethodForUserList);
            if(fallBackMethods.size() == 1) {
                JSONObject data = new JSONObject();
                data.put("methodName", methodName);
                data.put("disablingLastConfiguredFallBackMethod",TRUE);
                sendSuccessFullResponse(data.toString(), resp);
                return TRUE;
            }
        }
        return FALSE;
    }


}
