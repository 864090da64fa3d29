/*
 * Builds the add-on's page URLs by appending fixed servlet paths to the Bamboo base URL, looks up
 * users and groups through the SAL and Bamboo user managers, and posts form data over HTTP. The
 * setters at the end keep no state of their own and forward each value to the common settings
 * object, which owns what is stored. Every URL getter goes through getBaseUrl, so they all follow
 * the base URL the application reports at call time.
 */
package com.lanvirio.twofactor.bamboo;

import com.atlassian.bamboo.user.BambooUser;
import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * The Bamboo add-on's URLs, its look-ups of Bamboo users and groups, and setters that pass values
 * straight on to the common settings.
 */
public class MoTwoFactorPluginConfiguration {

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorPluginConfiguration.class);

    /**
     * Key of the add-on's own cookies (remember-me login, verified session) and of stored backup
     * codes.
     */
    public final String lanviRioSecretKey = "lanviRioSecretKey";

    /**
     * userManager serves the current remote user and SAL profile look-ups, while bambooUserManager
     * serves BambooUser objects and their group names.
     */
    private UserManager userManager;
    private ApplicationProperties applicationProperties;
    private BambooUserManager bambooUserManager;
    private MoTwoFactorCommonPluginSettings settings;

    public MoTwoFactorPluginConfiguration(UserManager userManager, ApplicationProperties applicationProperties,
                                          BambooUserManager bambooUserManager, MoTwoFactorCommonPluginSettings settings) {
        this.userManager = userManager;
        this.applicationProperties = applicationProperties;
        this.bambooUserManager = bambooUserManager;
        this.settings = settings;
    }

    public String getBaseUrl() {
        return applicationProperties.getBaseUrl();
    }

    public String getManageAddOnURL() {
        return getBaseUrl().concat("/plugins/servlet/upm");
    }

    public String getConfigureActionUrl() {
        return getBaseUrl().concat("/plugins/servlet/twofactor/pluginconfig.configure.action");
    }

    /**
     * The dashboard is the base URL itself, with no path added.
     */
    public String getDashboardUrl() {
        return getBaseUrl();
    }

    public String getLogoutActionUrl() {
        return getBaseUrl().concat("/userLogout.action");
    }

    public String getDownloadBackupCodeUrl() {
        return getBaseUrl().concat("/plugins/servlet/twofactor/downloadbackupcode");
    }

    public String getExportUsersUrl() {
        return getBaseUrl().concat("/plugins/servlet/twofactor/exportUsers");
    }

    public String getExportGroupsUrl() {
        return getBaseUrl().concat("/plugins/servlet/twofactor/exportGroups");
    }

    public String getExportAuditLogsUrl() {
        return getBaseUrl().concat("/plugins/servlet/twofactor/exportAuditLogs");
    }

    /**
     * The username of the current user, or null when nobody is logged in.
     */
    public String getCurrentLoggedInUser() {
        UserProfile user = userManager.getRemoteUser();
        return user == null ? null : user.getUsername();
    }

    /**
     * With no argument this is the logged-in user's SAL profile, or null when nobody is logged in;
     * the overload looks up any username.
     */
    public UserProfile getBambooUser() {
        return userManager.getRemoteUser();
    }

    public UserProfile getBambooUser(String username) {
        return userManager.getUserProfile(username);
    }

    /**
     * Returns Bamboo's own user type rather than the SAL profile, for callers that need
     * Bamboo-specific data.
     */
    public BambooUser getBambooUserFromManager(String username) {
        return bambooUserManager.getBambooUser(username);
    }

    /**
     * The names of the user's groups, each once; an unknown user has none.
     */
    public List<String> getUsersGroup(String username) {
        List<String> groups = new ArrayList<>();
        BambooUser user = bambooUserManager.getBambooUser(username);
        if (user != null) {
            // Group order follows getGroupNamesAsList; the contains check makes each add linear in
            // the groups kept so far.
            for (String group : bambooUserManager.getGroupNamesAsList(user)) {
                if (!groups.contains(group)) {
                    groups.add(group);
                }
            }
        }
        return groups;
    }

    /**
     * Posts the form parameters to the URL and gives back the response body, or "Failed" when the
     * call fails.
     */
    public String sendPostRequest(String url, ArrayList<NameValuePair> postParameters, String contentType, Map<String, String> headers) {
        // A new client is created per call and closed by try-with-resources when the call ends,
        // whether it succeeds or fails.
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpPost postRequest = new HttpPost(url);
            postRequest.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));
            postRequest.setHeader("Content-Type", contentType);
            if (headers != null) {
                // Map headers are applied after contentType, and setHeader replaces a header of
                // the same name, so a "Content-Type" entry in the map overrides the argument.
                headers.forEach(postRequest::setHeader);
            }
            // The response handler reads the body while the client is still open. The status code
            // is not inspected, so the body of a 4xx or 5xx reply is returned like any other.
            return httpClient.execute(postRequest, response -> response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity()));
        } catch (Exception e) {
            LOGGER.error("An error occurred while sending a post request to " + url, e);
            return "Failed";
        }
    }

    /**
     * Each setter below writes straight through to the common settings with no checks. The handler
     * uses them to save pruned remember-me devices, the configured-users list and brute-force lock
     * entries.
     */
    public void setUserSettings(String username, MoTwoFactorCommonUserSettings userSettings) {
        settings.setUserSettings(username, userSettings);
    }

    public void setListOf2FAConfiguredUsers(List<String> users) {
        settings.setListOf2FAConfiguredUsers(users);
    }

    /**
     * Appends one user, whereas setListOf2FAConfiguredUsers replaces the whole list.
     */
    public void addTo2FAConfiguredUsersList(String username) {
        settings.addTo2FAConfiguredUsersList(username);
    }

    public void setEnable2FAForUsersList(List<String> users) {
        settings.setEnable2FAForUsersList(users);
    }

    public void setDisable2FAForUsersList(List<String> users) {
        settings.setDisable2FAForUsersList(users);
    }

    public void setEnable2FAForGroupsList(List<String> groups) {
        settings.setEnable2FAForGroupsList(groups);
    }

    public void setEnable2FAForAllUsers(Boolean enable2FAForAllUsers) {
        settings.setEnable2FAForAllUsers(enable2FAForAllUsers);
    }

    /**
     * Values are expected as "expiryMillis=====ip", the form the handler writes on a lock and
     * splits when it reads one back.
     */
    public void setLockedUserDetails(Map<String, String> lockedUserDetails) {
        settings.setLockedUserDetails(lockedUserDetails);
    }

    public void setWhitelistIpAddressWithMessages(Map<String, String> whitelistIpAddressWithMessages) {
        settings.setWhitelistIpAddressWithMessages(whitelistIpAddressWithMessages);
    }

    public void setBlacklistIpAddressWithMessages(Map<String, String> blacklistIpAddressWithMessages) {
        settings.setBlacklistIpAddressWithMessages(blacklistIpAddressWithMessages);
    }

    public void setEncryptionKey(String encryptionKey) {
        settings.setEncryptionKey(encryptionKey);
    }

    public void setIpManagementSelectedAction(String selectedAction) {
        settings.setIpManagementSelectedAction(selectedAction);
    }

    public void setUserManagementSelectedAction(String selectedAction) {
        settings.setUserManagementSelectedAction(selectedAction);
    }
}
