package com.lanvirio.twofactor.crowd;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.manager.property.PropertyManager;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Class responsible for Plugin URLs
 *
 */
public class MoTwoFactorPluginConfiguration {

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorPluginConfiguration.class);
    public final String SECRETE_KEY = "lanviRioSecretKey";
    /**
     * Key of the stored backup codes: the handler encodes them and the validation page checks them with it.
     */
    public final String secretKey = SECRETE_KEY;
    private UserManager userManager;
    private CrowdService crowdService;
    private PropertyManager propertyManager;
    private ApplicationProperties applicationProperties;
    private MoTwoFactorCommonPluginSettings settings;

    /**
     * parameterized constructor.
     *
     * @param userManager           Atlassian user manager
     * @param crowd                 Atlassian crowd service
     * @param propertyManager       crowd property manager, source of the base URL
     * @param applicationProperties atlassian application property
     * @param settings              plugin settings
     */
    public MoTwoFactorPluginConfiguration(UserManager userManager, CrowdService crowd,
                                          PropertyManager propertyManager,
                                          ApplicationProperties applicationProperties,
                                          MoTwoFactorCommonPluginSettings settings) {
        this.userManager = userManager;
        this.crowdService = crowd;
        this.applicationProperties = applicationProperties;
        this.propertyManager = propertyManager;
        this.settings = settings;
    }

    /**
     * Method to get base URL
     *
     * @return crowd base URL, or null if it could not be read
     */
    public String getBaseUrl() {
        try {
            // Any failure while reading the property is logged and turned into null rather than
            // thrown.
            String baseURL = this.propertyManager.getBaseUrl().toString();
            return baseURL;
        } catch (Exception e) {
            LOGGER.error("An error occurred while getting base URL", e);
            return null;
        }
    }

    /**
     * Method to get manage addon URL
     *
     * @return atlassian manage addon url
     */
    public String getManageAddOnURL() {
        // Every URL getter appends a fixed path, which must keep its leading slash, to the Crowd
        // base URL exactly as returned by getBaseUrl.
        return this.getBaseUrl().concat("/plugins/servlet/upm");
    }

    /**
     * Method to get configure action URL
     *
     * @return conigure action URL
     */
    public String getConfigureActionUrl() {
        return this.getBaseUrl().concat("/plugins/servlet/twofactor/configure");
    }

    /**
     * Method to get Logout URL
     *
     * @return logout action url
     */
    public String getLogoutActionUrl() {
        return this.getBaseUrl().concat("/plugins/servlet/twofactor/userlogout");
    }

    /**
     * Method to get 2fa Login URL
     *
     * @return 2fa Login URL
     */
    public String getLoginActionUrl() {
        return this.getBaseUrl().concat("/console/secure/plugins/twofactor-mologin/dologin.action");
    }

    /**
     * Method to get ajax configuration save URL
     *
     * @return ajax configuration save URL
     */
    public String getAjaxConfigurationSaveUrl() {
        return this.getBaseUrl().concat("/plugins/servlet/twofactor/ajaxconfigurationsave");
    }

    /**
     * Method to get Download Backup Code URL
     *
     * @return downloadBackupCodeUrl
     */

    public String getDownloadBackupCodeUrl() {
        return this.getBaseUrl().concat("/plugins/servlet/twofactor/downloadbackupcode");
    }

    /**
     * Method to get export Users URL
     *
     * @return exportUsersUrl
     */

    public String getExportUsersUrl() {
        return this.getBaseUrl().concat("/plugins/servlet/twofactor/exportUsers");
    }

    /**
     * Method to get export Groups URL
     *
     * @return exportGroupsUrl
     */
    public String getExportGroupsUrl() {
        return this.getBaseUrl().concat("/plugins/servlet/twofactor/exportGroups");

    }

    /**
     * Method to get export Directories URL
     *
     * @return exportDirectoriesUrl
     */
    public String getExportDirectoriesUrl() {
        return this.getBaseUrl().concat("/plugins/servlet/twofactor/exportDirectories");
    }

    /**
     * Method to get export Audit Logs URL
     *
     * @return exportAuditLogsUrl
     */
    public String getExportAuditLogsUrl() {
        return this.getBaseUrl().concat("/plugins/servlet/twofactor/exportAuditLogs");
    }

    /**
     * Method to get user details URL
     *
     * @return userDetailsUrl
     */

    public String getUserDetailsUrl() {
        return this.getBaseUrl().concat("/plugins/servlet/twofactor/userdetails.action");
    }

    /**
     * Method to get dashboard URL
     *
     * @return dashboardUrl
     */

    public String getDashboardUrl() {
        return this.getBaseUrl().concat("/console/user/viewprofile.action");
    }

    //------------------------------ utils Method ---------------------------------------------

    /**
     * Method to get current Loggedin user
     *
     * @return username of the logged in user, or an empty string if none
     */
    public String getCurrentLoggedInUser() {        //remoteUser
        // An anonymous request has no remote user, so callers get an empty string and can test
        // with isEmpty instead of a null check.
        UserProfile user = this.userManager.getRemoteUser();
        if (user == null) {
            return "";
        }
        return user.getUsername();

    }

    /**
     * Method to get userObject based on given username
     *
     * @param username
     * @return and object of user
     */
    public UserProfile getCrowdUser(String username) {
        UserProfile user = this.userManager.getUserProfile(username);
        return user;
    }


    /**
     * Method to get the currently logged in user
     *
     * @return and object of user
     */
    public UserProfile getCrowdUser() {
        UserProfile user = this.userManager.getRemoteUser();
        return user;
    }


    /**
     * Method to get userObject based on given username
     *
     * @param username username of user
     * @return userObject
     */
    public UserProfile getCrowdUserFromManager(String username) {
        // Same lookup as getCrowdUser(String); both return whatever the user manager gives for the
        // name.
        return this.userManager.getUserProfile(username);
    }

    /**
     * Method to get the Crowd user of the given username
     *
     * @param username username of user
     * @return the Crowd user, or null if there is none
     */
    public User getCrowdApplicationUser(String username) {
        EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                .with(Restriction.on(UserTermKeys.USERNAME).containing(username)).returningAtMost(-1);
        for (User user : crowdService.search(query)) {
            if (StringUtils.equalsIgnoreCase(user.getName(), username)) {
                return user;
            }
        }
        return null;
    }

    /**
     * Method to get the name of the Crowd SSO token cookie
     *
     * @return SSO cookie name
     */
    public String getSSOCookieName() {
        return "crowd.token_key";
    }

    /**
     * get groups of the given user
     *
     * @param username username of user
     * @return distinct groups of the user.
     */
    public List<String> getUsersGroup(String username) {
        List<String> currentUserGroups = getAllGroupsOfUser(username);
        List<String> existingUserRoles = new ArrayList<String>();
        // drop duplicate group names
        for (String group : currentUserGroups) {
            if (!existingUserRoles.contains(group)) {
                existingUserRoles.add(group);
            }
        }
        return existingUserRoles;
    }

    /**
     * Method to get group of user based on given username
     *
     * @param username username of user
     * @return list of group which user belongs to
     */
    public List<String> getAllGroupsOfUser(String username) {
        // A limit of -1 removes the result cap, so every parent group found for the user is
        // returned.
        MembershipQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group())
                .parentsOf(EntityDescriptor.user()).withName(username).returningAtMost(-1);
        LOGGER.debug("query =  " + query);
        List<String> existingGroups = new ArrayList<String>();
        Iterable<Group> groups = crowdService.search(query);
        existingGroups = new ArrayList<String>();
        for (Group groupObject : groups) {
            existingGroups.add(groupObject.getName());
        }
        return existingGroups;
    }

    public UserManager getUserManager() {
        return userManager;
    }

    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    /**
     * Joins the whole response body into one string. readLine drops line breaks, so a body
     * "ok\ndone" comes back as "okdone". A response with no entity gives "", and any exception
     * gives "Failed", so a body reading exactly "Failed" cannot be told apart from an error. The
     * client is closed once a response has been read, so callers must not reuse it afterwards.
     */
    public static String executePostRequest(CloseableHttpClient httpClient, HttpPost postRequest) {
        try {
            HttpResponse response = httpClient.execute(postRequest);
            if (response.getEntity() != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                String output;
                String status = "";

                while ((output = br.readLine()) != null) {
                    status += output;
                }
                httpClient.close();
                return status;
            } else {
                httpClient.close();
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "Failed";
        }
    }

    /**
     * Builds the JSON form of one user's 2FA settings. The configured methods, remember-me devices
     * and backup codes lists are iterated directly, so they must be non-null. Every entry must be
     * non-null too, since JsonPrimitive rejects null. The security question map may be null and
     * then serializes as an empty object.
     */
    private JsonObject convertToJsonObject(MoTwoFactorCommonUserSettings userRelatedSettings) {

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("enable2FaForUser", userRelatedSettings.getEnable2FaForUser());
        jsonObject.addProperty("totpSecret", userRelatedSettings.getTotpSecret());
        jsonObject.addProperty("userSalt", userRelatedSettings.getUserSalt());
        jsonObject.addProperty("current2FAMethod", userRelatedSettings.getCurrent2FAMethod());
        JsonArray configured2FAMethodsByUserArray = new JsonArray();
        for (String method : userRelatedSettings.getConfigured2FAMethodsByUser()) {
            JsonElement defaultGroupObject = new JsonPrimitive(method);
            configured2FAMethodsByUserArray.add(defaultGroupObject);
        }
        jsonObject.add("configured2FAMethodsByUser", configured2FAMethodsByUserArray);

        JsonObject securityQuestionAnswerObj = new JsonObject();

        if (userRelatedSettings.getSecurityQuestionAnswer() != null) {
            for (String securityQuestion : userRelatedSettings.getSecurityQuestionAnswer().keySet()) {
                // Null question keys are skipped, but a null answer is still written, as a JSON
                // null.
                if (securityQuestion != null) {
                    securityQuestionAnswerObj.addProperty(securityQuestion, userRelatedSettings.getSecurityQuestionAnswer().get(securityQuestion));
                }
            }
        }
        jsonObject.add("securityQuestionAnswer", securityQuestionAnswerObj);
        JsonArray rememberMeDeviceDetails = new JsonArray();
        for (String deviceDetails : userRelatedSettings.getRememberMeDeviceDetails()) {
            JsonElement defaultGroupObject = new JsonPrimitive(deviceDetails);
            rememberMeDeviceDetails.add(defaultGroupObject);
        }
        jsonObject.add("rememberMeDeviceDetails", rememberMeDeviceDetails);

        JsonArray backupCodes = new JsonArray();
        for (String backupCode : userRelatedSettings.getBackupCodes()) {
            JsonElement backupCodeElement = new JsonPrimitive(backupCode);
            backupCodes.add(backupCodeElement);
        }
        jsonObject.add("backupCodes", backupCodes);
        return jsonObject;
    }

}
