/*
 * Builds and saves the advanced two-factor settings page of a Bamboo plugin. The action framework
 * binds the form fields through the setters, and then calls execute(). execute() checks the user's
 * page access and the license. On a submitted form with write access and no errors from
 * doValidate(), it rebuilds the page-access and group-based 2FA-method maps from indexed request
 * parameters, writes audit entries for what changed, and passes everything to the plugin handler.
 * In every allowed case, initializeConfig() then reloads all fields from the stored settings, so
 * the page shows what is stored.
 */
package com.lanvirio.twofactor.bamboo.action;

import com.atlassian.bamboo.security.xsrf.XsrfTokenUtils;
import com.atlassian.bamboo.ww2.BambooActionSupport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.common.exception.MoTwoFactorCommonPluginException;
import com.lanvirio.twofactor.common.utility.MoTwoFactorUtility;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.ServletActionContext;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.util.Arrays.asList;
import static org.apache.commons.lang3.BooleanUtils.toBoolean;
import static org.apache.commons.lang3.StringUtils.equalsIgnoreCase;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;

/**
 * Each field has a getter and a setter, so a field serves both as the form value bound from the
 * request and as the value the page reads back after initializeConfig() runs.
 */
public class MoTwoFactorAdvancedSettings extends BambooActionSupport {
    private static Log LOGGER = LogFactory.getLog(MoTwoFactorAdvancedSettings.class);
    private UserManager userManager;
    private LoginUriProvider loginUriProvider;
    private PluginLicenseManager pluginLicenseManager;
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    /**
     * Set from the form when the user presses save; when false or null, execute() only reloads and
     * displays the stored settings.
     */
    private Boolean settingsSubmitted;
    /**
     * Filled on each execute() call from the current request, so the page can send the token back
     * with the next submission.
     */
    private String xsrfToken;
    private Boolean enableBruteForceProtection;
    private String bruteForceNumberOfAttempts;
    private Boolean enforce2faOnRestApiToggle;
    private String bruteForceTimeInterval;
    private String bruteForceCustomTimeInterval;
    private String bruteForceCustomTimeDuration;
    private String emailTemplateBruteForce;
    private Boolean enableRememberMeDevice;
    private String rememberMeDeviceDuration;
    private Boolean allowUserSpecificRememberMeDeviceDuration;
    private String skip2faUrls;
    private Boolean ignore2FAAfterSso;
    private Boolean enableOneTime2fa;
    private String ssoLoginUrl;
    private Boolean crowdSsoEnabled;
    private String keyProvidedByCrowdSso;
    private String crowdSsoCookieName;
    private Boolean isCrowdAuthenticationEnabled;
    private String bypass2FACookieDomain;
    private String secretKeyForOneTime2FAValidation;
    private Boolean allowToReconfigureMethod;
    private Boolean enableEnforceCurrentMethod;
    private Boolean showAllConfiguredMethodsDirectly;
    private String primaryMethodForUser; // To enforce a primary method to login
    private Boolean showRemaining2FAMethodsAfterConfiguration;
    private List<String> skip2FAForGivenUrlList;
    private String licenseExpiryDate;
    /**
     * Sorted copy of the stored page-access map, keyed as page name plus "_" plus access type,
     * with comma-joined groups as values; being a TreeMap keeps the page rows in key order.
     */
    private SortedMap<String, String> groupsWithAdminPagesAccess;
    /**
     * Row count for the page-access table: read from the request when saving, and set to the map
     * size when reloading.
     */
    private int totalGroupsWithAdminPagesAccessConfigs;
    /**
     * Access names returned by the plugin handler; execute() looks in it for
     * "Advanced_Settings_readwrite" and then "Advanced_Settings_read".
     */
    private List<String> pagesAccessibleToUser;
    private Boolean isAdmin;
    private Boolean showWarningMssg;
    /**
     * One of "readwrite", "read" or "", chosen in execute(); "" together with a non-admin user
     * sends the request to the login page.
     */
    private String pageAccessType = "";
    private Boolean multiLingualSupportToggle;
    private Boolean redirectionBasedOnAbsoluteUrl;
    /**
     * Starts as TRUE on save, and turns FALSE as soon as one method row has both a method and
     * groups, or when fallback methods are not kept.
     */
    private Boolean showWarningMessageForGroupBasedMethods;
    /**
     * Sorted copy of the stored map from 2FA method name to comma-joined groups, used to render
     * the group-based method rows.
     */
    private SortedMap<String, String> mfaMethodsBasedOnGroupsMap;
    /**
     * Highest row index the page has used for group-based method rows; it is bound from the form
     * before doValidate() runs, and execute() also reads it from the request.
     */
    private int totalCntFor2faMethodBasedOnGroups;
    /**
     * Number of group-based method rows that execute() reads back, from method_0 up to this count
     * minus one.
     */
    private int totalCntForSaving2faMethodBasedOnGroups;
    /**
     * True when the stored primary method is one of the stored 2FA methods for users, as computed
     * at the end of initializeConfig().
     */
    private Boolean showPrimaryMethodWarning;
    /**
     * Stored 2FA methods for users followed by the backup methods, in that order; duplicates are
     * not removed.
     */
    private List<String> enabledMethods;
    /**
     * Same list object that the settings return for the user 2FA methods; it is not copied.
     */
    private List<String> primary2FAMethods;
    private List<String> fallBackMethods;
    /**
     * The license manager is not passed in here; it can only be set through
     * setPluginLicenseManager.
     */
    public MoTwoFactorAdvancedSettings(UserManager userManager, LoginUriProvider loginUriProvider, MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginHandler pluginHandler, MoTwoFactorPluginConfiguration pluginConfiguration) {
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.pluginConfiguration = pluginConfiguration;
    }

    /**
     * Returns TRUE when any check failed, and FALSE otherwise, so callers must negate the result
     * to proceed. Each check runs independently and adds its own action error, so several messages
     * can show at once. A parse failure inside a try block adds that block's format message
     * instead of the range message.
     */
    public Boolean doValidate(){
        LOGGER.debug("Configure Action doValidate");
        Boolean hasError = FALSE;
        try {
            // Example: a remember-me duration of "0" gives the range error, "400" gives it too,
            // and "abc" makes parseInt throw, which gives the format message instead.
            if (toBoolean(enableRememberMeDevice)) {
                int number = Integer.parseInt(rememberMeDeviceDuration);
                    LOGGER.debug("number : " + number);
                // Valid range is 1 to 365 inclusive.
                if (number > 365 || number < 1) {
                    addActionError("The expiry time must be between 1 and 365.");
                    hasError = TRUE;
                }
            }
        } catch (Exception e) {
            addActionError("Please enter valid Expiry Time. Expiry Time should be in number format.");
            hasError = TRUE;
        }
        try {
            // Attempts must parse as an integer from 1 to 10 inclusive; "11" fails the range
            // check, and an empty value fails in parseInt.
            if (toBoolean(enableBruteForceProtection)) {
                int number = Integer.parseInt(bruteForceNumberOfAttempts);
                if (number > 10 || number < 1) {
                    addActionError("Invalid Number of Login attempts Entered. The Login Attempt must be between 1 and 10.");
                    hasError = TRUE;
                }
            }
        } catch (Exception e) {
            addActionError("Please enter valid Number of Login attempts. Number of Login attempts should be in number format.");
            hasError = TRUE;
        }
        try {
            if (toBoolean(enableBruteForceProtection)) {
                // The interval must match one of the fixed labels exactly, case included, because
                // List.contains is used here, even though the next test ignores case.
                if (!getBruteForceTimeIntervalArray().contains(bruteForceTimeInterval)) {
                    addActionError("Please select valid Time Interval");
                    hasError = TRUE;
                } else if (equalsIgnoreCase("custom", bruteForceTimeInterval)) {
                    if (!getBruteForceCustomTimeIntervalArray().contains(bruteForceCustomTimeInterval)) {
                        addActionError("Please select valid Time Custom Interval");
                        hasError = TRUE;
                    } else {
                        // An unparseable duration throws here and falls to the shared catch, which
                        // reports the locking expiry format message.
                        int number = Integer.parseInt(bruteForceCustomTimeDuration);
                        if (number < 1) {
                            addActionError("The Custom Locking Expiry Time should be greater than equal to 1.");
                            hasError = TRUE;
                        }
                    }
                }
            }
        } catch (Exception e) {
            addActionError("Please enter valid Locking Expiry Time. Locking Expiry Time should be in number format.");
            hasError = TRUE;
        }
        //Validate SSO Login Url
        if (toBoolean(ignore2FAAfterSso)) {
            // The field can hold several comma-separated URLs; each is trimmed and must build a
            // java.net.URL, so an entry with no scheme throws MalformedURLException.
            if (!isBlank(ssoLoginUrl)) {
                String[] ss = ssoLoginUrl.split(",");
                for (String url: ss) {
                    try {
                        new URL(url.trim());
                    } catch (MalformedURLException e) {
                        LOGGER.error("Invalid URL", e);
                        addActionError("Invalid SSO Login URL Found.");
                        hasError = TRUE;
                        // One bad entry is enough, so the loop stops and only one URL error is
                        // reported however many entries are bad.
                        break;
                    }
                }
            } else {
                addActionError("SSO Login URL is Empty. Please add valid SSO Login URL.");
                hasError = TRUE;
            }
        }
        // The stored list of 2FA methods for users; the primary-method and fallback checks below
        // both compare against it.
        List<String> twoFactorMethodForUserList= settings.get2FAMethodForUserList();
        // The enforced primary method must be one of the stored user methods; when that list is
        // null or empty, the check is skipped.
        if (twoFactorMethodForUserList!=null && twoFactorMethodForUserList.size() != 0 && toBoolean(enableEnforceCurrentMethod) && twoFactorMethodForUserList.size() != 0 && !twoFactorMethodForUserList.contains(primaryMethodForUser)) {
            addActionError("Please select the valid Primary method. It should be among selected 2fa methods for end users.");
            hasError = TRUE;
        }
        //Validate Crowd SSO Secret Key
        if (toBoolean(crowdSsoEnabled) && isBlank(keyProvidedByCrowdSso)) {
            addActionError("Secret Key is Empty. Please add valid Secret Key Provided by Crowd SSO.");
            hasError = TRUE;
        }
        //Validate One Time 2FA Cookie Domain
        if (toBoolean(enableOneTime2fa) && !settings.validateOneTime2faDomain(bypass2FACookieDomain)) {
            // The domain check is done by the common settings, using the value after execute() has
            // already removed a leading dot and sanitized it.
            addActionError("Invalid Crowd Cookie Domain found. Please add valid Cookie Domain Provided by Crowd.");
            hasError = TRUE;
        }
        try {
            // This is the fallback list as bound from the submitted form, before execute()
            // replaces it.
            List<String> fallBackMethodsString = fallBackMethods;
            LOGGER.debug("totalCntFor2faMethodBasedOnGroups :" + totalCntFor2faMethodBasedOnGroups);
            //if group based 2fa methods are not empty and no fallback methods are selected
            if (totalCntFor2faMethodBasedOnGroups != 0 && fallBackMethodsString == null) {
                // Group rows were added on the page, but no fallback method was sent with them.
                addActionError("Fall back method or 2FA Methods Based on Groups can not be empty.");
                hasError = TRUE;
            } else if (fallBackMethodsString != null && Collections.disjoint(twoFactorMethodForUserList, fallBackMethodsString)) {
                addActionError("Select atleast one primary method in fallback method.");
                hasError = TRUE;
            }
        } catch (Exception e) {
            // Any exception from these checks is only logged, so it adds no error and does not set
            // hasError.
            LOGGER.error("Error occurred while saving FallBack method",e);
        }

        // The result is read with toBoolean in execute(), so a TRUE here blocks the save.
        return hasError;
    }

    /**
     * Order matters here: access is checked first, then the license, then the optional save, then
     * the reload. Returns "success" to render the page, INPUT when an exception was caught, and
     * null after a redirect has been sent.
     */
    public String execute() throws Exception {
        LOGGER.debug("MoTwoFactorAdvancedSettings doExecute called");
        // Null when no one is logged in, which rules out the admin path below.
        UserProfile user = userManager.getRemoteUser();
        HttpServletRequest request = ServletActionContext.getRequest();
        HttpServletResponse response = ServletActionContext.getResponse();
        xsrfToken = XsrfTokenUtils.getXsrfToken(request);
        // Read access alone lets the user view the page; only "readwrite" or admin status allows
        // saving.
        pagesAccessibleToUser = pluginHandler.getUserAccessiblePages();
        if (pagesAccessibleToUser.contains("Advanced_Settings_readwrite")) {
            pageAccessType = "readwrite";
        } else if (pagesAccessibleToUser.contains("Advanced_Settings_read")) {
            pageAccessType = "read";
        } else {
            pageAccessType = "";
        }
        // Admin status is checked only for a logged-in user, so an anonymous request always
        // depends on pageAccessType.
        boolean isUserAdmin = user != null && userManager.isAdmin(user.getUserKey());
        if(isUserAdmin || pageAccessType != ""){
        try {
            // With an invalid license, the user is sent to the add-on management page; if the
            // redirect throws IOException, the stack trace is printed and the method goes on.
            if (!settings.isLicenseValid()) {
                try {
                    response.sendRedirect(pluginConfiguration.getManageAddOnURL());
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The skip URL list is sanitized on every request, even when nothing is being saved.
            skip2faUrls = MoTwoFactorUtility.sanitizeText(skip2faUrls);
            isCrowdAuthenticationEnabled = settings.getIsCrowdAuthenticationEnabled();
            // One-time 2FA depends on Crowd authentication, so it is forced off when Crowd
            // authentication is disabled.
            if(!isCrowdAuthenticationEnabled){enableOneTime2fa = FALSE;}
            // A leading dot is removed before validation and saving, so ".example.org" is stored
            // as "example.org".
            if(isNotBlank(bypass2FACookieDomain) && bypass2FACookieDomain.startsWith(".")){
                bypass2FACookieDomain = bypass2FACookieDomain.substring(1);
            }
            bypass2FACookieDomain = MoTwoFactorUtility.sanitizeText(bypass2FACookieDomain);
            // Reset on each request; the page-access parsing below sets it when a row is
            // incomplete or a group is repeated.
            showWarningMssg=false;

            // Saving needs all three: a submitted form, admin status or readwrite access, and no
            // errors from doValidate(). A read-only user who submits still gets the page reloaded
            // with no error added.
            if (toBoolean(settingsSubmitted) && (isUserAdmin || "readwrite".equals(pageAccessType)) && !toBoolean(doValidate())) {
                // The fields are sanitized only after validation, so doValidate() sees the values
                // exactly as submitted.
                bruteForceNumberOfAttempts = MoTwoFactorUtility.sanitizeText(bruteForceNumberOfAttempts);
                bruteForceCustomTimeDuration= MoTwoFactorUtility.sanitizeText(bruteForceCustomTimeDuration);
                bruteForceCustomTimeInterval = MoTwoFactorUtility.sanitizeText(bruteForceCustomTimeInterval);
                crowdSsoCookieName = MoTwoFactorUtility.sanitizeText(crowdSsoCookieName);
                secretKeyForOneTime2FAValidation = MoTwoFactorUtility.sanitizeText(secretKeyForOneTime2FAValidation);
                primaryMethodForUser = MoTwoFactorUtility.sanitizeText(primaryMethodForUser);
                rememberMeDeviceDuration = MoTwoFactorUtility.sanitizeText(rememberMeDeviceDuration);
                ssoLoginUrl = MoTwoFactorUtility.sanitizeText(ssoLoginUrl);
                keyProvidedByCrowdSso = MoTwoFactorUtility.sanitizeText(keyProvidedByCrowdSso);
                crowdSsoCookieName =  MoTwoFactorUtility.sanitizeText(crowdSsoCookieName);
                // The row count comes straight from the request; a missing or non-numeric value
                // makes parseInt throw, and the generic catch then returns INPUT.
                totalGroupsWithAdminPagesAccessConfigs = Integer.parseInt(MoTwoFactorUtility.sanitizeText(request.getParameter("totalGroupsWithAdminPagesAccessConfigs")));

                // Maps "PageName_AccessType" to comma-joined groups, built only from the rows
                // submitted in this request.
                Map<String, String> groupsWithAdminPagesAccessMapping = new HashMap<String, String>();
                // Rows are read by index from 0 up to the submitted count, so any gaps left by
                // removed rows simply read as empty.
                for (int i=0;i<totalGroupsWithAdminPagesAccessConfigs;i++){
                    String pageName = MoTwoFactorUtility.sanitizeText(request.getParameter("PageName_"+i));
                    String accessType =  MoTwoFactorUtility.sanitizeText(request.getParameter("AccessType_"+i));
                    String value = MoTwoFactorUtility.sanitizeText(request.getParameter("includeGroups_"+i));
                    // Rows with all three fields empty are skipped without a warning; rows with
                    // only some fields filled are dropped and set the warning flag.
                    if (!isEmpty(pageName) || !isEmpty(accessType) || !isEmpty(value)) {
                        if (isNotEmpty(pageName) && isNotEmpty(accessType) && isNotEmpty(value)) {
                            // For example, page "Advanced_Settings" with access "readwrite" gives
                            // the key "Advanced_Settings_readwrite".
                            String key = pageName+"_"+accessType;
                            List<String> groups = asList(value.split(","));
                            // Two rows with the same page and access are merged. For example,
                            // "g1,g2" followed by "g2,g3" becomes "g1,g2,g3", and the repeat of g2
                            // sets the warning.
                            if (!groupsWithAdminPagesAccessMapping.keySet().isEmpty() && groupsWithAdminPagesAccessMapping.containsKey(key)) {
                                String existingGroups = groupsWithAdminPagesAccessMapping.get(key);
                                for (String group : groups) {
                                    // Membership is tested with String.contains on the
                                    // comma-joined text, not on separate group names.
                                    if (!existingGroups.contains(group)) {
                                        existingGroups = existingGroups + "," + group;
                                    } else {
                                        showWarningMssg = true;
                                    }
                                }
                                groupsWithAdminPagesAccessMapping.put(key, existingGroups);
                            } else {
                                groupsWithAdminPagesAccessMapping.put(key, value);
                           }
                        } else {
                            showWarningMssg = true;
                        }

                   }
                }
                // The audit text uses "////" as its line separator. It starts with a header, then
                // adds an "Updated-" section for new or changed keys and a "Removed-" section for
                // keys no longer present.
                StringBuilder builder = new StringBuilder();
                //New Mapping for Audit Logs
                builder.append("Page : Groups : Access Type");
                builder.append("////");
                // The stored map before this save, compared key by key with the new one to find
                // what changed.
                Map<String, String> groupsWithAdminPagesAccessOldMap = settings.getGroupsWithAdminPagesAccess();
                int count = 1;
                //Audit Log for Modified Logs
                for(Map.Entry<String,String> k :  groupsWithAdminPagesAccessMapping.entrySet()){
                    // Groups are compared ignoring case, so a change in letter case alone is not
                    // logged.
                    if (groupsWithAdminPagesAccessOldMap.containsKey(k.getKey())) {
                        if (!equalsIgnoreCase(k.getValue(), groupsWithAdminPagesAccessOldMap.get(k.getKey()))) {
                            // For "Advanced_Settings_readwrite", the page is everything before the
                            // last "_" with underscores made spaces, giving "Advanced Settings".
                            // The access is the last segment, "readwrite", which contains "write"
                            // and is shown as EDIT; "read" is shown as VIEW.
                            int lastIndex = k.getKey().lastIndexOf("_");
                            String Page = k.getKey().substring(0, lastIndex).replace("_"," ");
                            String accessType = k.getKey().split("_")[k.getKey().split("_").length - 1];
                            if (accessType.contains("write")) {
                                accessType = "EDIT";
                            } else {
                                accessType = "VIEW";
                            }
                            // The section header is added once, before the first updated entry, by
                            // searching the text built so far.
                            if (!builder.toString().contains("Updated")) {
                                builder.append("////");
                                builder.append("Updated-");
                                builder.append("////");
                            }
                            // Gives an entry such as "1) Advanced Settings: g1,g2,g3: EDIT",
                            // numbered across both sections.
                            builder.append(count).append(") ").append(Page).append(": ").append(k.getValue()).append(": ").append(accessType);
                            builder.append("////");
                            count++;
                        }
                    } else {
                        // A key with no stored counterpart is new, and is logged in the Updated
                        // section in the same format as a change.
                        int lastIndex = k.getKey().lastIndexOf("_");
                        String Page = k.getKey().substring(0, lastIndex).replace("_"," ");
                        String accessType = k.getKey().split("_")[k.getKey().split("_").length - 1];
                        if (accessType.contains("write")) {
                            accessType = "EDIT";
                        } else {
                            accessType = "VIEW";
                        }
                        if (!builder.toString().contains("Updated")) {
                            builder.append("////");
                            builder.append("Updated-");
                            builder.append("////");
                        }
                        builder.append(count).append(") ").append(Page).append(": ").append(k.getValue()).append(": ").append(accessType);
                        builder.append("////");
                        count++;
                    }
                }
                // Stored keys missing from the new map are listed under "Removed-", with numbering
                // that carries on from the updated entries.
                for(Map.Entry<String,String> k :  groupsWithAdminPagesAccessOldMap.entrySet()){
                    if(!groupsWithAdminPagesAccessMapping.containsKey(k.getKey())) {
                        int lastIndex = k.getKey().lastIndexOf("_");
                        String Page = k.getKey().substring(0,lastIndex).replace("_"," ");
                        String accessType = k.getKey().split("_")[k.getKey().split("_").length-1];
                        if (accessType.contains("write")) {
                            accessType = "EDIT";
                        } else {
                            accessType = "VIEW";
                        }
                        if (!builder.toString().contains("Removed")) {
                            builder.append("////");
                            builder.append("Removed-");
                            builder.append("////");
                        }
                        builder.append(count).append(") ").append(Page).append(": ").append(k.getValue()).append(": ").append(accessType);
                        builder.append("////");
                        count++;
                    }
                }
                // The count is still 1 only when nothing was added, changed or removed, and then
                // no audit entry is stored.
                if (count != 1) {
                    pluginHandler.storeAdminsAuditLogs("Access to plugins pages", "Updated Advanced Options Tab", builder.toString(), request);
                }
                /*
                 Inline Code for 2FA methods based on groups
                 */
                //New Map for 2FA Methods Based on Groups
                Map<String, String> mfaMethodsBasedOnGroupsNewMap = new HashMap<String, String>();
                // Assumes no usable method row until one is found in the loop below.
                showWarningMessageForGroupBasedMethods = TRUE;
                // get the total count of 2FA methods added ( this is used to get the latest index )
                totalCntFor2faMethodBasedOnGroups = Integer.parseInt(request.getParameter("totalCntFor2faMethodBasedOnGroups"));
                //get the total count of 2FA methods displayed and here target is to save them
                totalCntForSaving2faMethodBasedOnGroups = Integer.parseInt(request.getParameter("totalCntForSaving2faMethodBasedOnGroups"));
                // Unlike the page-access rows, these parameters are not sanitized, and rows with a
                // blank method or blank groups are skipped without a warning.
                for(int i=0; i<totalCntForSaving2faMethodBasedOnGroups; i++) {
                    String method = request.getParameter("method_"+i);
                    String groups = request.getParameter("mfaMethodsBasedOnGroups_"+i);
                    if(isNotBlank(method) && isNotBlank(groups)) {
                        List<String> groupsList = asList(groups.split(","));
                        // Rows naming the same method merge their groups. For example, "dev,qa"
                        // then "qa,ops" gives "dev,qa,ops", using the same contains test as above.
                        if (!mfaMethodsBasedOnGroupsNewMap.keySet().isEmpty() && mfaMethodsBasedOnGroupsNewMap.containsKey(method)) {
                            String existingGroups = mfaMethodsBasedOnGroupsNewMap.get(method);
                            for (String group : groupsList) {
                                if (!existingGroups.contains(group)) {
                                    existingGroups = existingGroups + "," + group;
                                }
                            }
                            mfaMethodsBasedOnGroupsNewMap.put(method, existingGroups);
                        } else {
                            mfaMethodsBasedOnGroupsNewMap.put(method, groups);
                        }
                        showWarningMessageForGroupBasedMethods = FALSE;
                    }
                }
                // Fallback methods are kept only when group based 2fa methods are configured
                String[] fallBackMethodsString = request.getParameterValues("fallBackMethods");
                // Fallback methods are kept only when group rows were added, at least one fallback
                // was sent and at least one complete method row exists; in every other case the
                // list is emptied and the warning is cleared.
                if ( totalCntFor2faMethodBasedOnGroups != 0 && fallBackMethodsString.length != 0 && !showWarningMessageForGroupBasedMethods) {
                    fallBackMethods = asList(fallBackMethodsString);
                }
                else {
                    showWarningMessageForGroupBasedMethods = FALSE;
                    fallBackMethods = new ArrayList<>();
                }

                // Set differences between the stored and submitted fallback lists, used only for
                // the audit text.
                List<String> addedMethods = new ArrayList<String>();
                List<String> removedMethods = new ArrayList<String>();
                builder = new StringBuilder();

                // Audit Log for Fallback 2FA Methods
                List<String> oldFallBackMethods = settings.getFallBackMethods();
                // Both loops use List.contains, so the order of the lists does not matter; for
                // example, stored [A, B] and new [B, C] give removed [A] and added [C].
                for(String method: oldFallBackMethods){
                    if(!fallBackMethods.contains(method)){
                        removedMethods.add(method);
                    }
                }
                for(String method: fallBackMethods){
                    if(!oldFallBackMethods.contains(method)){
                        addedMethods.add(method);
                    }
                }
                // One flag covers both fallback changes and group-method changes, so a single
                // audit entry records all of them.
                Boolean isMfaMethodsBasedOnGroupsAudit = FALSE;
                if(addedMethods.size()>0) {
                    builder.append("Added Methods for Fallback:"+addedMethods);
                    builder.append("////");
                    isMfaMethodsBasedOnGroupsAudit = TRUE;
                }
                if(removedMethods.size()>0) {
                    builder.append("Removed Methods for Fallback:"+removedMethods);
                    // The double separator leaves a blank line before the group-method sections
                    // that may follow.
                    builder.append("//// ////");
                    isMfaMethodsBasedOnGroupsAudit = TRUE;
                }

                // Audit Log for 2FA Methods Based on Groups

                Map<String, String> mfaMethodsBasedOngroupsOldMap = settings.getMfaMethodsBasedOnGroupsMap();
                // Numbering restarts for the group-method entries, because this builder was
                // started afresh above.
                count = 1;
                //Audit Log for Modified Logs
                for(Map.Entry<String,String> k :  mfaMethodsBasedOnGroupsNewMap.entrySet()) {
                    if (mfaMethodsBasedOngroupsOldMap.containsKey(k.getKey())) {
                        // Group strings are compared ignoring case, so "Dev,QA" and "dev,qa" count
                        // as unchanged.
                        if (!equalsIgnoreCase(k.getValue(), mfaMethodsBasedOngroupsOldMap.get(k.getKey()))) {
                            String Page = k.getKey();
                            if (!builder.toString().contains("Updated")) {
                                builder.append("////");
                                builder.append("Updated-");
                                builder.append("////");
                            }
                            builder.append(count).append(") ").append(Page).append(": ").append(k.getValue());
                            builder.append("////");
                            isMfaMethodsBasedOnGroupsAudit = TRUE;
                            count++;
                        }
                    } else {
                        String Page = k.getKey();
                        if (!builder.toString().contains("Updated")) {
                            builder.append("////");
                            builder.append("Updated-");
                            builder.append("////");
                        }
                        builder.append(count).append(") ").append(Page).append(": ").append(k.getValue());
                        builder.append("////");
                        isMfaMethodsBasedOnGroupsAudit = TRUE;
                        count++;
                    }
                }
                // Methods missing from the new map are logged under "Removed-" with their stored
                // groups.
                for(Map.Entry<String,String> k :  mfaMethodsBasedOngroupsOldMap.entrySet()){
                    if(!mfaMethodsBasedOnGroupsNewMap.containsKey(k.getKey())) {
                        String Page = k.getKey();
                        // The search is for "Removed-" because the fallback text above may already
                        // contain "Removed Methods for Fallback", which would otherwise stop this
                        // header from being added.
                        if (!builder.toString().contains("Removed-")) {
                            builder.append("////");
                            builder.append("////");
                            builder.append("Removed-");
                            builder.append("////");
                        }
                        builder.append(count).append(") ").append(Page).append(": ").append(k.getValue());
                        builder.append("////");
                        isMfaMethodsBasedOnGroupsAudit = TRUE;
                        count++;
                    }
                }
                if(isMfaMethodsBasedOnGroupsAudit) {
                    pluginHandler.storeAdminsAuditLogs("2FA Methods Based on Groups", "Updated Advanced Options Tab", builder.toString(), request);
                }
                /*
                 Code Ends - Inline Code for 2FA methods based on groups
                 */

                pluginHandler.saveAdvanced2FASettings(enableBruteForceProtection, bruteForceNumberOfAttempts, bruteForceTimeInterval, bruteForceCustomTimeInterval, bruteForceCustomTimeDuration, emailTemplateBruteForce, enableRememberMeDevice, rememberMeDeviceDuration, allowUserSpecificRememberMeDeviceDuration, skip2faUrls, ignore2FAAfterSso, ssoLoginUrl, crowdSsoEnabled, keyProvidedByCrowdSso, crowdSsoCookieName, enableOneTime2fa, allowToReconfigureMethod, enableEnforceCurrentMethod, primaryMethodForUser, showAllConfiguredMethodsDirectly, showRemaining2FAMethodsAfterConfiguration,bypass2FACookieDomain,secretKeyForOneTime2FAValidation,enforce2faOnRestApiToggle,groupsWithAdminPagesAccessMapping, multiLingualSupportToggle,request,redirectionBasedOnAbsoluteUrl,mfaMethodsBasedOnGroupsNewMap, fallBackMethods);
                // Reached only when saveAdvanced2FASettings returns without throwing; its
                // exceptions go to the catches below.
                LOGGER.info("Successfully save configuration");
                addActionMessage("Two Factor Settings Updated");
            }
            // Runs after both a save and a plain view, so the page always shows the stored values;
            // after a failed validation, the submitted values are replaced and only the action
            // errors are left.
            initializeConfig();
            return "success";
        } catch (MoTwoFactorCommonPluginException e) {
            // Exceptions from the plugin carry a message that is shown to the user as is.
            e.printStackTrace();
            addActionError(e.getMessage());
            // INPUT skips initializeConfig(), so the page renders whatever the fields held when
            // the exception was thrown.
            return INPUT;
        } catch (Exception e) {
            // Any other failure, such as a parse error on a row count, shows only a generic error.
            e.printStackTrace();
            addActionError("An error occurred.");
            return INPUT;
        }
    }
        // Reached only by a user who is not an admin and has no read or readwrite access to this
        // page; the current URL and query string are passed as the page to return to after login.
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
        return null;
    }

    /**
     * Copies every stored setting into the fields the page reads. Numeric settings are turned into
     * strings to match the form fields. Maps are copied into TreeMaps so rows render in key order,
     * and the row counts are set to the map sizes so the page's next indexes continue from there.
     */
    private void initializeConfig() {
        LOGGER.debug("inside initializeConfig...");
        //Remember me device
        enableRememberMeDevice = settings.getEnableRememberMeDevice();
        // toString() is called on the stored duration, so it must be present in the settings.
        rememberMeDeviceDuration = settings.getRememberMeDeviceDuration().toString();
        allowUserSpecificRememberMeDeviceDuration = settings.getAllowUserSpecificRememberMeDeviceDuration();
        enableBruteForceProtection = settings.getEnableBruteForceProtection();
        bruteForceNumberOfAttempts = settings.getBruteForceNumberOfAttempts().toString();
        bruteForceTimeInterval = settings.getBruteForceTimeInterval();
        bruteForceCustomTimeInterval = settings.getBruteForceCustomTimeInterval();
        bruteForceCustomTimeDuration = settings.getBruteForceCustomTimeDuration().toString();
        emailTemplateBruteForce = settings.getEmailTemplateBruteForce();
        skip2faUrls = settings.getSkip2faUrls();
        ignore2FAAfterSso= settings.getIgnore2FAAfterSso();
        ssoLoginUrl = settings.getSsoLoginUrl();
        crowdSsoEnabled = settings.getCrowdSsoEnabled();
        keyProvidedByCrowdSso = settings.getSecretKeyProvidedByCrowdSso();
        crowdSsoCookieName = settings.getCrowdSsoCookieName();
        enableOneTime2fa = settings.getEnableOneTime2fa();
        enforce2faOnRestApiToggle = settings.getEnforce2faOnRestApiToggle();
        allowToReconfigureMethod = settings.getAllowToReconfigureConfigured2faMethod();
        enableEnforceCurrentMethod = settings.getEnableEnforce2faMethodForUser();
        primaryMethodForUser = settings.getPrimary2faMethodForUser();
        showAllConfiguredMethodsDirectly = settings.getShowAllConfiguredMethodToUser();
        showRemaining2FAMethodsAfterConfiguration = settings.getShowRemaining2FAMethodsAfterInlineRegistration();
        skip2FAForGivenUrlList = settings.getSkip2FAForGivenUrlList();
        bypass2FACookieDomain = settings.getBypass2FACookieDomain();
        secretKeyForOneTime2FAValidation = settings.getSecretKeyForOneTime2FAValidation();
        Map<String, String> groupsWithAdminPageAccessMap = settings.getGroupsWithAdminPagesAccess();
        // A new TreeMap on each call, so repeated reloads never mix in entries from an earlier
        // request.
        groupsWithAdminPagesAccess = new TreeMap<String,String>();
        for(Map.Entry<String,String> entry : groupsWithAdminPageAccessMap.entrySet()){
            groupsWithAdminPagesAccess.put(entry.getKey(), entry.getValue());
        }
        // Both branches give the map size, zero when it is empty.
        if (groupsWithAdminPagesAccess.keySet().isEmpty()) {
            totalGroupsWithAdminPagesAccessConfigs = 0;
        } else {
            totalGroupsWithAdminPagesAccessConfigs = groupsWithAdminPagesAccess.keySet().size();
        }
        // Set from the plugin handler, separate from the isUserAdmin check that execute() uses to
        // allow saving.
        isAdmin = pluginHandler.isSystemAdministrator();
        multiLingualSupportToggle = settings.getMultiLingualSupportToggle();
        redirectionBasedOnAbsoluteUrl = settings.getRedirectionBasedOnAbsoluteUrl();
        // A new list on each call, so adding the backup methods does not change the list held by
        // the settings.
        enabledMethods = new ArrayList<>();
        enabledMethods.addAll(settings.get2FAMethodForUserList());
        enabledMethods.addAll(settings.getBackupMethodForUserList());
        primary2FAMethods = settings.get2FAMethodForUserList();
        Map<String, String> mfaMethodsBasedOnGroupsSavedMap = settings.getMfaMethodsBasedOnGroupsMap();
        // Same copy-and-count pattern as the page-access map: with three stored method rows, both
        // counters become 3, so new rows on the page start at index 3.
        mfaMethodsBasedOnGroupsMap = new TreeMap<String,String>();
        for(Map.Entry<String,String> e : mfaMethodsBasedOnGroupsSavedMap.entrySet()) {
            mfaMethodsBasedOnGroupsMap.put(e.getKey(), e.getValue());
        }
        if(mfaMethodsBasedOnGroupsMap.isEmpty()) {
            totalCntFor2faMethodBasedOnGroups = 0;
            totalCntForSaving2faMethodBasedOnGroups = 0;
        }
        else {
            int sizeOfMfaMethodsBasedOnGroupsMap = mfaMethodsBasedOnGroupsMap.size();
            totalCntFor2faMethodBasedOnGroups = sizeOfMfaMethodsBasedOnGroupsMap;
            totalCntForSaving2faMethodBasedOnGroups = sizeOfMfaMethodsBasedOnGroupsMap;
        }
        List<String> methodsForUser = settings.get2FAMethodForUserList();
        // contains works with a null primary method too, and gives false unless the list holds a
        // null.
        showPrimaryMethodWarning = methodsForUser.contains(primaryMethodForUser);
        // Replaces the list that execute() built with the stored fallback list, so the page
        // reflects what was saved.
        fallBackMethods = settings.getFallBackMethods();

    }

    /**
     * Rebuilds the full requested URL, for example "/path" plus "?" plus "a=1", so that the login
     * page can send the user back to it; URI.create throws IllegalArgumentException for a string
     * it cannot parse.
     */
    private URI getUri(HttpServletRequest request) {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }

    /**
     * Fixed labels accepted for the brute-force interval; "custom" is the one that makes
     * doValidate() check the custom unit and duration.
     */
    private List<String> getBruteForceTimeIntervalArray() {
        List<String> bruteForceTimeIntervalArray = new ArrayList<String>();
        bruteForceTimeIntervalArray.add("15 minutes");
        bruteForceTimeIntervalArray.add("30 minutes");
        bruteForceTimeIntervalArray.add("1 hour");
        bruteForceTimeIntervalArray.add("5 hours");
        bruteForceTimeIntervalArray.add("1 day");
        bruteForceTimeIntervalArray.add("7 days");
        bruteForceTimeIntervalArray.add("custom");
        return bruteForceTimeIntervalArray;
    }

    /**
     * Units accepted for a custom interval; doValidate() compares against them with a
     * case-sensitive contains.
     */
    private List<String> getBruteForceCustomTimeIntervalArray() {
        List<String> bruteForceCustomTimeIntervalArray = new ArrayList<String>();
        bruteForceCustomTimeIntervalArray.add("minutes");
        bruteForceCustomTimeIntervalArray.add("hours");
        bruteForceCustomTimeIntervalArray.add("days");
        return bruteForceCustomTimeIntervalArray;
    }

    /**
     * The accessors for the injected services let the framework or page replace or read them after
     * construction; execute() uses whatever instances are set at call time.
     */
    public UserManager getUserManager() {
        return userManager;
    }

    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    public LoginUriProvider getLoginUriProvider() {
        return loginUriProvider;
    }

    public void setLoginUriProvider(LoginUriProvider loginUriProvider) {
        this.loginUriProvider = loginUriProvider;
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

    public PluginLicenseManager getPluginLicenseManager() {
        return pluginLicenseManager;
    }

    public void setPluginLicenseManager(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    /**
     * Bound from the form's submit marker; execute() reads it with toBoolean, so a missing value
     * counts as false.
     */
    public Boolean getSettingsSubmitted() {
        return settingsSubmitted;
    }

    public void setSettingsSubmitted(Boolean settingsSubmitted) {
        this.settingsSubmitted = settingsSubmitted;
    }

    public String getEmailTemplateBruteForce() {
        return emailTemplateBruteForce;
    }

    public void setEmailTemplateBruteForce(String emailTemplateBruteForce) {
        this.emailTemplateBruteForce = emailTemplateBruteForce;
    }

    public String getXsrfToken() {
        return xsrfToken;
    }

    public void setXsrfToken(String xsrfToken) {
        this.xsrfToken = xsrfToken;
    }

    public Boolean getEnableRememberMeDevice() {
        return enableRememberMeDevice;
    }

    public void setEnableRememberMeDevice(Boolean enableRememberMeDevice) {
        this.enableRememberMeDevice = enableRememberMeDevice;
    }

    /**
     * Kept as a string so doValidate() can report text that is not a number instead of failing
     * during binding.
     */
    public String getRememberMeDeviceDuration() {
        return rememberMeDeviceDuration;
    }

    public void setRememberMeDeviceDuration(String rememberMeDeviceDuration) {
        this.rememberMeDeviceDuration = rememberMeDeviceDuration;
    }

    public Boolean getAllowUserSpecificRememberMeDeviceDuration() {
        return allowUserSpecificRememberMeDeviceDuration;
    }

    public void setAllowUserSpecificRememberMeDeviceDuration(Boolean allowUserSpecificRememberMeDeviceDuration) {
        this.allowUserSpecificRememberMeDeviceDuration = allowUserSpecificRememberMeDeviceDuration;
    }

    public Boolean getEnableBruteForceProtection() {
        return enableBruteForceProtection;
    }

    public void setEnableBruteForceProtection(Boolean enableBruteForceProtection) {
        this.enableBruteForceProtection = enableBruteForceProtection;
    }

    public Boolean getEnforce2faOnRestApiToggle() {
        return enforce2faOnRestApiToggle;
    }

    public void setEnforce2faOnRestApiToggle(Boolean enforce2faOnRestApiToggle) {
        this.enforce2faOnRestApiToggle = enforce2faOnRestApiToggle;
    }

    /**
     * Kept as a string for the same reason; valid values are 1 to 10 once parsed.
     */
    public String getBruteForceNumberOfAttempts() {
        return bruteForceNumberOfAttempts;
    }

    public void setBruteForceNumberOfAttempts(String bruteForceNumberOfAttempts) {
        this.bruteForceNumberOfAttempts = bruteForceNumberOfAttempts;
    }

    public String getBruteForceTimeInterval() {
        return bruteForceTimeInterval;
    }

    public void setBruteForceTimeInterval(String bruteForceTimeInterval) {
        this.bruteForceTimeInterval = bruteForceTimeInterval;
    }

    public String getBruteForceCustomTimeInterval() {
        return bruteForceCustomTimeInterval;
    }

    public void setBruteForceCustomTimeInterval(String bruteForceCustomTimeInterval) {
        this.bruteForceCustomTimeInterval = bruteForceCustomTimeInterval;
    }

    public String getBruteForceCustomTimeDuration() {
        return bruteForceCustomTimeDuration;
    }

    public void setBruteForceCustomTimeDuration(String bruteForceCustomTimeDuration) {
        this.bruteForceCustomTimeDuration = bruteForceCustomTimeDuration;
    }

    public String getSkip2faUrls() {
        return skip2faUrls;
    }

    public void setSkip2faUrls(String skip2faUrls) {
        this.skip2faUrls = skip2faUrls;
    }

    public Boolean getIsCrowdAuthenticationEnabled() {
        return isCrowdAuthenticationEnabled;
    }

    public void setIsCrowdAuthenticationEnabled(Boolean isCrowdAuthenticationEnabled) {
        this.isCrowdAuthenticationEnabled = isCrowdAuthenticationEnabled;
    }

    public Boolean getEnableOneTime2fa() {
        return enableOneTime2fa;
    }

    public void setEnableOneTime2fa(Boolean enableOneTime2fa) {
        this.enableOneTime2fa = enableOneTime2fa;
    }

    public Boolean getIgnore2FAAfterSso() {
        return ignore2FAAfterSso;
    }

    public void setIgnore2FAAfterSso(Boolean ignore2FAAfterSso) {
        this.ignore2FAAfterSso = ignore2FAAfterSso;
    }

    public Boolean getCrowdSsoEnabled() {
        return crowdSsoEnabled;
    }

    public void setCrowdSsoEnabled(Boolean crowdSsoEnabled) {
        this.crowdSsoEnabled = crowdSsoEnabled;
    }

    public String getSsoLoginUrl() {
        return ssoLoginUrl;
    }

    public void setSsoLoginUrl(String ssoLoginUrl) {
        this.ssoLoginUrl = ssoLoginUrl;
    }

    public String getKeyProvidedByCrowdSso() {
        return keyProvidedByCrowdSso;
    }

    public void setKeyProvidedByCrowdSso(String keyProvidedByCrowdSso) {
        this.keyProvidedByCrowdSso = keyProvidedByCrowdSso;
    }

    public String getCrowdSsoCookieName() {
        return crowdSsoCookieName;
    }

    public void setCrowdSsoCookieName(String crowdSsoCookieName) {
        this.crowdSsoCookieName = crowdSsoCookieName;
    }

    public Boolean getAllowToReconfigureMethod() {
        return allowToReconfigureMethod;
    }

    public void setAllowToReconfigureMethod(Boolean allowToReconfigureMethod) {
        this.allowToReconfigureMethod = allowToReconfigureMethod;
    }

    public Boolean getEnableEnforceCurrentMethod() {
        return enableEnforceCurrentMethod;
    }

    public void setEnableEnforceCurrentMethod(Boolean enableEnforceCurrentMethod) {
        this.enableEnforceCurrentMethod = enableEnforceCurrentMethod;
    }

    public Boolean getShowAllConfiguredMethodsDirectly() {
        return showAllConfiguredMethodsDirectly;
    }

    public void setShowAllConfiguredMethodsDirectly(Boolean showAllConfiguredMethodsDirectly) {
        this.showAllConfiguredMethodsDirectly = showAllConfiguredMethodsDirectly;
    }

    public String getPrimaryMethodForUser() {
        return primaryMethodForUser;
    }

    public void setPrimaryMethodForUser(String primaryMethodForUser) {
        this.primaryMethodForUser = primaryMethodForUser;
    }

    public Boolean getShowRemaining2FAMethodsAfterConfiguration() {
        return showRemaining2FAMethodsAfterConfiguration;
    }

    public void setShowRemaining2FAMethodsAfterConfiguration(Boolean showRemaining2FAMethodsAfterConfiguration) {
        this.showRemaining2FAMethodsAfterConfiguration = showRemaining2FAMethodsAfterConfiguration;
    }

    public List<String> getSkip2FAForGivenUrlList() {
        return skip2FAForGivenUrlList;
    }

    public void setSkip2FAForGivenUrlList(List<String> skip2FAForGivenUrlList) {
        this.skip2FAForGivenUrlList = skip2FAForGivenUrlList;
    }

    public Boolean getRedirectionBasedOnAbsoluteUrl() {
        return redirectionBasedOnAbsoluteUrl;
    }

    public void setRedirectionBasedOnAbsoluteUrl(Boolean redirectionBasedOnAbsoluteUrl) {
        this.redirectionBasedOnAbsoluteUrl = redirectionBasedOnAbsoluteUrl;
    }

    /**
     * After execute() runs, this holds the value with any leading dot removed and sanitized, and
     * then the stored value once initializeConfig() has run.
     */
    public String getBypass2FACookieDomain() {
        return bypass2FACookieDomain;
    }

    public void setBypass2FACookieDomain(String bypass2FACookieDomain) {
        this.bypass2FACookieDomain = bypass2FACookieDomain;
    }

    public String getSecretKeyForOneTime2FAValidation() {
        return secretKeyForOneTime2FAValidation;
    }

    public void setSecretKeyForOneTime2FAValidation(String secretKeyForOneTime2FAValidation) {
        this.secretKeyForOneTime2FAValidation = secretKeyForOneTime2FAValidation;
    }

    public String getLicenseExpiryDate() {
        return licenseExpiryDate;
    }

    public void setLicenseExpiryDate(String licenseExpiryDate) {
        this.licenseExpiryDate = licenseExpiryDate;
    }

    public SortedMap<String, String> getGroupsWithAdminPagesAccess() {
        return groupsWithAdminPagesAccess;
    }

    public void setGroupsWithAdminPagesAccess(SortedMap<String, String> groupsWithAdminPagesAccess) {
        this.groupsWithAdminPagesAccess = groupsWithAdminPagesAccess;
    }

    /**
     * When saving, execute() takes this count from the request parameter directly, not from this
     * setter's value.
     */
    public int getTotalGroupsWithAdminPagesAccessConfigs() {
        return totalGroupsWithAdminPagesAccessConfigs;
    }

    public void setTotalGroupsWithAdminPagesAccessConfigs(int totalGroupsWithAdminPagesAccessConfigs) {
        this.totalGroupsWithAdminPagesAccessConfigs = totalGroupsWithAdminPagesAccessConfigs;
    }

    public List<String> getPagesAccessibleToUser() {
        return pagesAccessibleToUser;
    }

    public void setPagesAccessibleToUser(List<String> pagesAccessibleToUser) {
        this.pagesAccessibleToUser = pagesAccessibleToUser;
    }

    /**
     * Holds the plugin handler's system-administrator result from initializeConfig(), not the
     * result of the user-manager admin check.
     */
    public Boolean getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(Boolean admin) {
        isAdmin = admin;
    }

    public Boolean getShowWarningMssg() {
        return showWarningMssg;
    }

    public void setShowWarningMssg(Boolean showWarningMssg) {
        this.showWarningMssg = showWarningMssg;
    }

    /**
     * The page can use this to choose between read-only and editable views.
     */
    public String getPageAccessType() {
        return pageAccessType;
    }

    public void setPageAccessType(String pageAccessType) {
        this.pageAccessType = pageAccessType;
    }

    public Boolean getMultiLingualSupportToggle() {
        return multiLingualSupportToggle;
    }

    public void setMultiLingualSupportToggle(Boolean multiLingualSupportToggle) {
        this.multiLingualSupportToggle = multiLingualSupportToggle;
    }

    /**
     * After a save, TRUE means no method row had both a method and groups, in the case where
     * fallback methods were kept.
     */
    public Boolean getShowWarningMessageForGroupBasedMethods() {
        return showWarningMessageForGroupBasedMethods;
    }

    public void setShowWarningMessageForGroupBasedMethods(Boolean showWarningMessageForGroupBasedMethods) {
        this.showWarningMessageForGroupBasedMethods = showWarningMessageForGroupBasedMethods;
    }

    public SortedMap<String, String> getMfaMethodsBasedOnGroupsMap() {
        return mfaMethodsBasedOnGroupsMap;
    }

    public void setMfaMethodsBasedOnGroupsMap(SortedMap<String, String> mfaMethodsBasedOnGroupsMap) {
        this.mfaMethodsBasedOnGroupsMap = mfaMethodsBasedOnGroupsMap;
    }

    /**
     * This bound value is what doValidate() tests before execute() overwrites it from the request.
     */
    public int getTotalCntFor2faMethodBasedOnGroups() {
        return totalCntFor2faMethodBasedOnGroups;
    }

    public void setTotalCntFor2faMethodBasedOnGroups(int totalCntFor2faMethodBasedOnGroups) {
        this.totalCntFor2faMethodBasedOnGroups = totalCntFor2faMethodBasedOnGroups;
    }

    /**
     * Tells execute() how many method_ and mfaMethodsBasedOnGroups_ parameter pairs to read when
     * saving.
     */
    public int getTotalCntForSaving2faMethodBasedOnGroups() {
        return totalCntForSaving2faMethodBasedOnGroups;
    }

    public void setTotalCntForSaving2faMethodBasedOnGroups(int totalCntForSaving2faMethodBasedOnGroups) {
        this.totalCntForSaving2faMethodBasedOnGroups = totalCntForSaving2faMethodBasedOnGroups;
    }

    public Boolean getShowPrimaryMethodWarning() {
        return showPrimaryMethodWarning;
    }

    public void setShowPrimaryMethodWarning(Boolean showPrimaryMethodWarning) {
        this.showPrimaryMethodWarning = showPrimaryMethodWarning;
    }

    public List<String> getEnabledMethods() {
        return enabledMethods;
    }

    public void setEnabledMethods(List<String> enabledMethods) {
        this.enabledMethods = enabledMethods;
    }

    /**
     * Holds the submitted fallback list during doValidate(), the filtered list during a save, and
     * the stored list after initializeConfig().
     */
    public List<String> getFallBackMethods() {
        return fallBackMethods;
    }

    public void setFallBackMethods(List<String> fallBackMethods) {
        this.fallBackMethods = fallBackMethods;
    }

    /**
     * Returns the same list object the settings returned for the user 2FA methods.
     */
    public List<String> getPrimary2FAMethods() {
        return primary2FAMethods;
    }

    public void setPrimary2FAMethods(List<String> primary2FAMethods) {
        this.primary2FAMethods = primary2FAMethods;
    }
}
