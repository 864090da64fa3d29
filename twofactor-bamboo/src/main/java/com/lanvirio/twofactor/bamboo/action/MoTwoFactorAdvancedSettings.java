/*
 * Backs the two-factor advanced settings page as a Struts action. It decides who may view or edit
 * the page, validates and saves a submitted form, and then fills its fields from stored settings
 * for rendering. Form values arrive through the setters, and execute works out access from admin
 * status and the page grants returned by the plugin handler. Only an admin, or a user with a
 * readwrite grant, whose submission passes doValidate reaches the save. The save rebuilds a
 * page-to-groups access map from numbered request parameters, writes an audit entry for changed
 * entries, and hands everything to the plugin handler. initializeConfig runs at the end of every
 * successful pass, so the page shows persisted values rather than what was posted.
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
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;
import com.lanvirio.twofactor.common.MoOfflineLicenseSettings;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.common.exception.MoTwoFactorCommonPluginException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.ServletActionContext;

/**
 * Each settings field plays two roles: Struts fills it from the posted form before execute, and
 * initializeConfig later overwrites it with the stored value that the page template reads back
 * through the getter.
 */
public class MoTwoFactorAdvancedSettings extends BambooActionSupport  {

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorAdvancedSettings.class);

    private UserManager userManager;
    private LoginUriProvider loginUriProvider;
    private PluginLicenseManager pluginLicenseManager;

    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorPluginConfiguration pluginConfiguration;

    /**
     * Bound from the form. BooleanUtils treats null as false, so a plain page load never saves
     * anything.
     */
    private Boolean settingsSubmitted;
    /**
     * Refreshed from the request on every execute and exposed to the page so the form can send it
     * back.
     */
    private String xsrfToken;

    private Boolean enableBruteForceProtection;
    private String bruteForceNumberOfAttempts;
    private String bruteForceTimeInterval;
    private String bruteForceCustomTimeInterval;
    private String  bruteForceCustomTimeDuration;
    private String emailTemplateBruteForce;
    private Boolean enableRememberMeDevice;
    private String rememberMeDeviceDuration;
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
    private String primaryMethodForUser;
    private Boolean showRemaining2FAMethodsAfterConfiguration;
    /**
     * List form of the skipped URLs, loaded only for display. The comma-separated text in
     * skip2faUrls is what gets saved.
     */
    private List<String> skip2FAForGivenUrlList;
    private MoOfflineLicenseSettings offlineLicenseSettings;
    private Boolean isDatacenter;
    private Boolean isValidOfflineLicenseConfigured;
    /**
     * Filled by initializeConfig from the offline license settings, together with
     * licenseExpiryDate.
     */
    private int daysLeftToExpire;
    private String licenseExpiryDate;
    /**
     * Sorted copy of the stored page-to-groups grants, so rows render ordered by key.
     */
    private SortedMap<String, String> groupsWithAdminPagesAccess;
    /**
     * Read from the request as the number of posted grant rows, then reset by initializeConfig to
     * the stored map size for the next render.
     */
    private int totalGroupsWithAdminPagesAccessConfigs;
    /**
     * Grant keys for the current user, such as "Advanced_Settings_read" or
     * "Advanced_Settings_readwrite", as returned by the plugin handler.
     */
    private List<String> pagesAccessibleToUser;
    private Boolean isAdmin;
    /**
     * Set to true when a grant row is partly filled or repeats a group already listed for the same
     * page and access type.
     */
    private Boolean showWarningMssg;
    /**
     * Holds "readwrite", "read" or "". It is recomputed on every execute from
     * pagesAccessibleToUser.
     */
    private String pageAccessType ="";

    private Boolean multiLingualSupportToggle;
    private Boolean enforce2faOnRestApiToggle;

    /**
     * Receives every collaborator except pluginLicenseManager, which is only ever assigned through
     * its setter.
     */
    public MoTwoFactorAdvancedSettings(UserManager userManager, LoginUriProvider loginUriProvider, MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginHandler pluginHandler, MoTwoFactorPluginConfiguration pluginConfiguration, MoOfflineLicenseSettings offlineLicenseSettings) {
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.pluginConfiguration = pluginConfiguration;
        this.offlineLicenseSettings = offlineLicenseSettings;
    }

    /**
     * Returns TRUE when at least one check failed, so callers negate it to mean "valid". Each
     * failed check adds its own action error and the next check still runs, so the user sees every
     * problem at once. The SSO URL loop is the exception: it reports only the first bad URL.
     */
    public Boolean doValidate() {
        LOGGER.debug("Configure Action doValidate");
        Boolean hasError = Boolean.FALSE;
        try {
            // A null flag counts as false and skips the check. A null, empty or non-numeric
            // duration makes parseInt throw, which the catch turns into the format message. For
            // example, "400" gives the range error and "12x" gives the format error.
            if (BooleanUtils.toBoolean(enableRememberMeDevice)) {
                int number = Integer.parseInt(rememberMeDeviceDuration);
                LOGGER.debug("number : "+ number);
                if (number > 365 || number < 1) {
                    addActionError("The expiry time must be between 1 and 365.");
                    hasError = Boolean.TRUE;
                }
            }
        } catch (Exception e) {
            addActionError("Please enter valid Expiry Time. Expiry Time should be in number format.");
            hasError = Boolean.TRUE;
        }

        try {
            // Allowed attempts run from 1 to 10 inclusive, so "0" and "11" are both rejected.
            if (BooleanUtils.toBoolean(enableBruteForceProtection)) {
                int number = Integer.parseInt(bruteForceNumberOfAttempts);
                if (number > 10 || number < 1) {
                    addActionError("Invalid Number of Login attempts Entered. The Login Attempt must be between 1 and 10.");
                    hasError = Boolean.TRUE;
                }
            }
        } catch (Exception e) {
            addActionError("Please enter valid Number of Login attempts. Number of Login attempts should be in number format.");
            hasError = Boolean.TRUE;
        }

        try {

            if (BooleanUtils.toBoolean(enableBruteForceProtection)) {
                // The interval must exactly equal one of the fixed labels from
                // getBruteForceTimeIntervalArray. A null interval is never contained, so it is
                // reported as invalid.
                if (!getBruteForceTimeIntervalArray().contains(bruteForceTimeInterval)) {
                    addActionError("Please select valid Time Interval");
                    hasError = Boolean.TRUE;
                } else if (StringUtils.equalsIgnoreCase("custom", bruteForceTimeInterval)) {
                    if (!getBruteForceCustomTimeIntervalArray().contains(bruteForceCustomTimeInterval)) {
                        addActionError("Please select valid Time Custom Interval");
                        hasError = Boolean.TRUE;
                    } else {
                        // Only a lower bound is enforced here: "0" is rejected and "500" passes. A
                        // non-numeric value throws and lands in the catch below with the Locking
                        // Expiry message.
                        int number = Integer.parseInt(bruteForceCustomTimeDuration);
                        if (number < 1) {
                            addActionError("The Custom Locking Expiry Time should be greater than equal to 1.");
                            hasError = Boolean.TRUE;
                        }
                    }
                }
            }

        } catch (Exception e) {
            addActionError("Please enter valid Locking Expiry Time. Locking Expiry Time should be in number format.");
            hasError = Boolean.TRUE;
        }

        if (BooleanUtils.toBoolean(ignore2FAAfterSso)) {
            if (!StringUtils.isBlank(ssoLoginUrl)) {
                String[] allSSOLoginUrlList = ssoLoginUrl.split(",");
                for(String url:allSSOLoginUrlList) {
                    try {
                        new URL(url.trim());
                    }catch (MalformedURLException ex){
                        LOGGER.error("Invalid URL" ,ex );
                        addActionError("Invalid SSO Login URL Found.");
                        hasError = Boolean.TRUE;
                        break;
                    }
                }

            } else {
                addActionError("SSO Login URL is Empty. Please add valid SSO Login URL.");
                hasError = Boolean.TRUE;
            }
        }

        // The primary method must be one of the methods enabled for end users, but only when
        // enforcement is on. A null or empty method list skips the check.
        List<String> twoFactorMethodForUserList = settings.get2FAMethodForUserList();
        if((twoFactorMethodForUserList != null && twoFactorMethodForUserList.size() != 0) && (BooleanUtils.toBoolean(enableEnforceCurrentMethod))) {
            if ((twoFactorMethodForUserList.size() !=0) && (!twoFactorMethodForUserList.contains(primaryMethodForUser))) {
                addActionError("Please select the valid Primary method. It should be among selected 2fa methods for end users.");
                hasError = Boolean.TRUE;
            }
        }

        // A blank or whitespace-only secret key is rejected when Crowd SSO is on.
        if (BooleanUtils.toBoolean(crowdSsoEnabled) && StringUtils.isBlank(keyProvidedByCrowdSso)) {
            addActionError("Secret Key is Empty. Please add valid Secret Key Provided by Crowd SSO.");
            hasError = Boolean.TRUE;
        }
        // By the time this runs, execute has already removed a leading dot from the domain and
        // sanitized it. The check is also skipped whenever execute has forced enableOneTime2fa
        // off.
        if(BooleanUtils.toBoolean(enableOneTime2fa) && !settings.validateOneTime2faDomain(bypass2FACookieDomain))
        {
            addActionError("Invalid Crowd Cookie Domain found. Please add valid Cookie Domain Provided by Crowd.");
            hasError = Boolean.TRUE;
        }
        return hasError;
    }

    /**
     * Flow: read the token and the user's grants, redirect users without access to login, redirect
     * to the add-on management URL if the license is invalid, then normalize the inputs. If the
     * submission is editable and valid, the grant map is rebuilt, audited and saved. Finally the
     * fields are reloaded from storage. It returns "success" to render the page, "input" after an
     * exception, or null after a redirect.
     */
    public String execute() throws Exception {
        LOGGER.debug("MoTwoFactorAdvancedSettings doExecute called");
        UserProfile user = userManager.getRemoteUser();
        HttpServletRequest request = ServletActionContext.getRequest();
        HttpServletResponse response = ServletActionContext.getResponse();
        xsrfToken = XsrfTokenUtils.getXsrfToken(request);
        pagesAccessibleToUser =  pluginHandler.getUserAccessiblePages();
        // If both grants are present, readwrite wins over read.
        if(pagesAccessibleToUser.contains("Advanced_Settings_readwrite"))
            pageAccessType = "readwrite";
        else if(pagesAccessibleToUser.contains("Advanced_Settings_read"))
            pageAccessType = "read";
        else
            pageAccessType = "";
        // Admins and users holding either grant get in. Everyone else is sent to login with the
        // full current URL as the return target, and returning null tells Struts that no result
        // should be rendered.
        if (!((user != null && userManager.isAdmin(user.getUserKey())) || pageAccessType!="")) {
            response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
            return null;
        } else {

            try {
                // An invalid license sends even an admin to the add-on management URL instead of
                // the page.
                if(!settings.isLicenseValid() ) {
                    try {
                        response.sendRedirect(pluginConfiguration.getManageAddOnURL());
                        return null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Sanitizing happens before doValidate and the save, so both see the cleaned text.
                skip2faUrls = MoTwoFactorUtility.sanitizeText(skip2faUrls);
                isCrowdAuthenticationEnabled = settings.getIsCrowdAuthenticationEnabled();
                // One-time 2FA cannot stay on without Crowd authentication. Turning it off here
                // also skips the cookie-domain validation in doValidate.
                if(!isCrowdAuthenticationEnabled)
                    enableOneTime2fa = false;
                // For example, ".example.com" becomes "example.com" before sanitizing and
                // validation.
                if (StringUtils.isNotBlank(bypass2FACookieDomain) && bypass2FACookieDomain.startsWith(".")) {
                    bypass2FACookieDomain = bypass2FACookieDomain.substring(1);
                }

                bypass2FACookieDomain = MoTwoFactorUtility.sanitizeText(bypass2FACookieDomain);
                secretKeyForOneTime2FAValidation = MoTwoFactorUtility.sanitizeText(secretKeyForOneTime2FAValidation);

                showWarningMssg=false;
                // A read-only grant can view the page, but a form it submits is ignored: nothing
                // is validated or saved.
                boolean canEditSettings = (user != null && userManager.isAdmin(user.getUserKey()))
                        || StringUtils.equals(pageAccessType, "readwrite");
                if (BooleanUtils.toBoolean(settingsSubmitted) && canEditSettings && !BooleanUtils.toBoolean(doValidate())) {
                    // A missing or non-numeric count makes parseInt throw. The generic catch below
                    // then shows "An error occurred." and nothing is saved.
                    totalGroupsWithAdminPagesAccessConfigs = Integer.parseInt(request.getParameter("totalGroupsWithAdminPagesAccessConfigs"));
                    Map<String,String> groupsWithAdminPagesAccessMapping = new HashMap<>();
                    // Each row i is posted as PageName_i, AccessType_i and includeGroups_i. A row
                    // with all three empty is skipped silently, a row with all three present is
                    // kept, and any partly filled row is dropped with a warning.
                    for(int i=0;i<totalGroupsWithAdminPagesAccessConfigs;i++){
                        String pageName = request.getParameter("PageName_"+i);
                        String accessType = request.getParameter("AccessType_"+i);
                        String value = request.getParameter("includeGroups_"+i);
                        if(StringUtils.isEmpty(pageName) && StringUtils.isEmpty(accessType) && StringUtils.isEmpty(value))
                        {
                            continue;
                        }
                        else if(StringUtils.isNotEmpty(pageName)  && StringUtils.isNotEmpty(accessType) && StringUtils.isNotEmpty(value))
                        {
                            // For example, page "Advanced_Settings" with access "readwrite" gives
                            // the key "Advanced_Settings_readwrite", which the audit code below
                            // splits at its last underscore.
                            String key = pageName+"_"+accessType;
                            List<String> groups = Arrays.asList(value.split(","));
                            // The first row for a key stores its comma-separated groups unchanged.
                            // Later rows for the same page and access type are merged into that
                            // entry.
                            if(groupsWithAdminPagesAccessMapping.keySet().isEmpty() || !groupsWithAdminPagesAccessMapping.containsKey(key))
                                groupsWithAdminPagesAccessMapping.put(key,value);
                            else {
                                // Merge the groups into the existing entry, warning on duplicates
                                String existingGroups = groupsWithAdminPagesAccessMapping.get(key);
                                for(String group:groups)
                                {
                                    // Membership is tested with String.contains on the joined
                                    // text. For example, existing "devs,qa" merged with "qa,ops"
                                    // becomes "devs,qa,ops", and the repeated qa raises the
                                    // warning.
                                    if(!existingGroups.contains(group))
                                    {
                                        existingGroups = existingGroups + ","+group;
                                    }
                                    else
                                    {
                                        showWarningMssg=true;
                                    }
                                }
                                groupsWithAdminPagesAccessMapping.put(key,existingGroups);
                            }
                        }
                        else
                        {
                            showWarningMssg = true;
                            continue;
                        }
                    }
                        // Builds one audit text with "////" between entries. It lists only keys
                        // that are new, or whose groups differ from what is stored. Keys dropped
                        // from the form add no entry.
                        StringBuilder builder = new StringBuilder();
                        builder.append("Page : Groups : Access Type");
                        builder.append("////");
                        // The stored map is read before the save below, so the comparison is
                        // against the previous state.
                        Map<String,String> groupsWithAdminPagesAccessOldMap = settings.getGroupsWithAdminPagesAccess();
                        int count = 1;

                        for(Map.Entry<String,String> k : groupsWithAdminPagesAccessMapping.entrySet()) {
                            if(groupsWithAdminPagesAccessOldMap.containsKey(k.getKey())) {
                                // Group lists are compared case-insensitively, so a change of case
                                // alone is not logged.
                                if(!StringUtils.equalsIgnoreCase(k.getValue(),groupsWithAdminPagesAccessOldMap.get(k.getKey()))){
                                    // For "Advanced_Settings_readwrite", Page is "Advanced
                                    // Settings" and the last segment "readwrite" contains "write",
                                    // so it is logged as EDIT. A key ending in "read" is logged as
                                    // VIEW.
                                    int lastIndex = k.getKey().lastIndexOf("_");
                                    String Page = k.getKey().substring(0, lastIndex).replace("_", " ");
                                    String accessType = k.getKey().split("_")[k.getKey().split("_").length - 1];
                                    if(accessType.contains("write"))
                                        accessType = "EDIT";
                                    else
                                        accessType = "VIEW";
                                    builder.append(count).append(") ").append(Page).append(": ").append(k.getValue()).append(": ").append(accessType);
                                    builder.append("////");
                                    count++;
                                }
                            }
                            else
                            {
                                int lastIndex = k.getKey().lastIndexOf("_");
                                String Page = k.getKey().substring(0, lastIndex).replace("_", " ");
                                String accessType = k.getKey().split("_")[k.getKey().split("_").length - 1];
                                if(accessType.contains("write"))
                                    accessType = "EDIT";
                                else
                                    accessType = "VIEW";
                                builder.append(count).append(") ").append(Page).append(": ").append(k.getValue()).append(": ").append(accessType);
                                builder.append("////");
                                count++;
                            }
                        }
                        // count starts at 1 and rises once per logged entry, so 1 means nothing
                        // changed and no audit entry is written.
                        if(count != 1)
                            pluginHandler.storeAdminsAuditLogs("-", "Updated Access to plugins Pages", builder.toString(), request);

                    // The argument order must match the handler's signature, since most of the
                    // arguments are untyped strings and Booleans. The rebuilt grant map replaces
                    // the stored one through this call.
                    pluginHandler.saveAdvanced2FASettings(enableBruteForceProtection, bruteForceNumberOfAttempts, bruteForceTimeInterval, bruteForceCustomTimeInterval, bruteForceCustomTimeDuration, emailTemplateBruteForce, enableRememberMeDevice, rememberMeDeviceDuration, skip2faUrls, ignore2FAAfterSso, ssoLoginUrl,crowdSsoEnabled, keyProvidedByCrowdSso,crowdSsoCookieName,enableOneTime2fa, allowToReconfigureMethod, enableEnforceCurrentMethod, primaryMethodForUser, showAllConfiguredMethodsDirectly,showRemaining2FAMethodsAfterConfiguration, bypass2FACookieDomain, groupsWithAdminPagesAccessMapping,multiLingualSupportToggle,request);
                    // These two values are written straight to the settings instead of through the
                    // handler's save.
                    settings.setEnforce2faOnRestApiToggle(enforce2faOnRestApiToggle);
                    settings.setSecretKeyForOneTime2FAValidation(secretKeyForOneTime2FAValidation);
                    LOGGER.info("Successfully save configuration");
                    addActionMessage("Two Factor Settings Updated");
                }

                // Runs after both saving and plain viewing, so the form always reflects what is
                // stored, and submitted values that failed validation are replaced by the stored
                // ones.
                initializeConfig();
                return "success";
            } catch (MoTwoFactorCommonPluginException e) {
                e.printStackTrace();
                addActionError(e.getMessage());
                return "input";
            } catch (Exception e) {
                e.printStackTrace();
                addActionError("An error occurred.");
                return "input";
            }
        }
    }

    /**
     * Overwrites every bound field from the stored settings and the offline license settings, and
     * derives the display-only values.
     */
    private void initializeConfig() {

        LOGGER.debug("inside initializeConfig...");
        enableRememberMeDevice = settings.getEnableRememberMeDevice();
        // These toString calls expect the stored numeric settings to be non-null.
        rememberMeDeviceDuration = settings.getRememberMeDeviceDuration().toString();

        enableBruteForceProtection  = settings.getEnableBruteForceProtection();
        bruteForceNumberOfAttempts = settings.getBruteForceNumberOfAttempts().toString();

        bruteForceTimeInterval = settings.getBruteForceTimeInterval();
        bruteForceCustomTimeInterval = settings.getBruteForceCustomTimeInterval();
        bruteForceCustomTimeDuration = settings.getBruteForceCustomTimeDuration().toString();

        emailTemplateBruteForce = settings.getEmailTemplateBruteForce();
        skip2faUrls = settings.getSkip2faUrls();
        ignore2FAAfterSso = settings.getIgnore2FAAfterSso();
        ssoLoginUrl = settings.getSsoLoginUrl();
        crowdSsoEnabled = settings.getCrowdSsoEnabled();
        keyProvidedByCrowdSso = settings.getSecretKeyProvidedByCrowdSso();
        crowdSsoCookieName = settings.getCrowdSsoCookieName();
        enableOneTime2fa = settings.getEnableOneTime2fa();
        allowToReconfigureMethod = settings.getAllowToReconfigureConfigured2faMethod();
        enableEnforceCurrentMethod = settings.getEnableEnforce2faMethodForUser();
        primaryMethodForUser = settings.getPrimary2faMethodForUser();
        showAllConfiguredMethodsDirectly = settings.getShowAllConfiguredMethodToUser();
        showRemaining2FAMethodsAfterConfiguration = settings.getShowRemaining2FAMethodsAfterInlineRegistration();
        skip2FAForGivenUrlList = settings.getSkip2FAForGivenUrlList();
        bypass2FACookieDomain = settings.getBypass2FACookieDomain();
        secretKeyForOneTime2FAValidation = settings.getSecretKeyForOneTime2FAValidation();
        isDatacenter = offlineLicenseSettings.isDatacenter();
        isValidOfflineLicenseConfigured = offlineLicenseSettings.getIsValidLicenseFileConfigured();
        daysLeftToExpire = offlineLicenseSettings.getDaysLeftToExpire(offlineLicenseSettings.getMOLicenseExpiryDate());
        // Keeps only the text before the first space of the stored expiry date, so a date followed
        // by a time shows just the date.
        licenseExpiryDate = offlineLicenseSettings.getMOLicenseExpiryDate().split(" ")[0];
        Map<String,String> groupsWithAdminPageAccessMap = settings.getGroupsWithAdminPagesAccess();
        // Copying into a TreeMap orders the grant rows by key, which groups the read and readwrite
        // rows of each page next to each other.
        groupsWithAdminPagesAccess = new TreeMap<>();
        for(Map.Entry<String,String> entry: groupsWithAdminPageAccessMap.entrySet())
        {
            groupsWithAdminPagesAccess.put(entry.getKey(), entry.getValue());
        }
        // Both branches produce the map size, with 0 for an empty map. The form uses this value as
        // its starting row count.
        if(groupsWithAdminPagesAccess.keySet().isEmpty())
            totalGroupsWithAdminPagesAccessConfigs = 0;
        else
          totalGroupsWithAdminPagesAccessConfigs = groupsWithAdminPagesAccess.keySet().size();
        // Exposed to the page through getIsAdmin, separately from the page-level grant checks in
        // execute.
        isAdmin = pluginHandler.isSystemAdministrator();
        multiLingualSupportToggle=settings.getMultiLingualSupportToggle();
        enforce2faOnRestApiToggle = settings.getEnforce2faOnRestApiToggle();
    }

    /**
     * Rebuilds the full request URL, adding the query string when there is one, so the login page
     * can send the user back to exactly this address.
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
     * The valid interval labels for brute-force lockout. The list is rebuilt on each call and
     * checked with exact, case-sensitive equality.
     */
    private List<String> getBruteForceTimeIntervalArray(){
        List<String> bruteForceTimeIntervalArray = new ArrayList<>();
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
     * Units allowed when the interval is "custom". They pair with the numeric
     * bruteForceCustomTimeDuration.
     */
    private List<String> getBruteForceCustomTimeIntervalArray(){
        List<String> bruteForceCustomTimeIntervalArray = new ArrayList<>();
        bruteForceCustomTimeIntervalArray.add("minutes");
        bruteForceCustomTimeIntervalArray.add("hours");
        bruteForceCustomTimeIntervalArray.add("days");
        return bruteForceCustomTimeIntervalArray;
    }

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

    /**
     * Only available after the setter has been called, because the constructor does not assign
     * this field.
     */
    public PluginLicenseManager getPluginLicenseManager() {
        return pluginLicenseManager;
    }

    public void setPluginLicenseManager(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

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

    /**
     * Returns the token captured during the last execute, for the page to embed in its form.
     */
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

    public String getRememberMeDeviceDuration() {
        return rememberMeDeviceDuration;
    }

    public void setRememberMeDeviceDuration(String rememberMeDeviceDuration) {
        this.rememberMeDeviceDuration = rememberMeDeviceDuration;
    }

    public Boolean getEnableBruteForceProtection() {
        return enableBruteForceProtection;
    }

    public void setEnableBruteForceProtection(Boolean enableBruteForceProtection) {
        this.enableBruteForceProtection = enableBruteForceProtection;
    }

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

    public MoOfflineLicenseSettings getOfflineLicenseSettings() {
        return offlineLicenseSettings;
    }

    public void setOfflineLicenseSettings(MoOfflineLicenseSettings offlineLicenseSettings) {
        this.offlineLicenseSettings = offlineLicenseSettings;
    }

    public Boolean getIsDatacenter() {
        return isDatacenter;
    }

    public void setIsDatacenter(Boolean datacenter) {
        isDatacenter = datacenter;
    }

    public Boolean getIsValidOfflineLicenseConfigured() {
        return isValidOfflineLicenseConfigured;
    }

    public void setIsValidOfflineLicenseConfigured(Boolean validOfflineLicenseConfigured) {
        isValidOfflineLicenseConfigured = validOfflineLicenseConfigured;
    }

    public int getDaysLeftToExpire() {
        return daysLeftToExpire;
    }

    public void setDaysLeftToExpire(int daysLeftToExpire) {
        this.daysLeftToExpire = daysLeftToExpire;
    }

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

    /**
     * Returns the sorted copy built by initializeConfig, not the map held by the settings.
     */
    public SortedMap<String, String> getGroupsWithAdminPagesAccess() {
        return groupsWithAdminPagesAccess;
    }

    public void setGroupsWithAdminPagesAccess(SortedMap<String, String> groupsWithAdminPagesAccess) {
        this.groupsWithAdminPagesAccess = groupsWithAdminPagesAccess;
    }

    /**
     * After execute, this is the stored row count. Before execute, Struts may set it from the
     * form.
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

    public Boolean getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(Boolean admin) {
        isAdmin = admin;
    }

    /**
     * Reset to false on every execute before rows are parsed, so it only reflects the current
     * submission.
     */
    public Boolean getShowWarningMssg() {
        return showWarningMssg;
    }

    public void setShowWarningMssg(Boolean showWarningMssg) {
        this.showWarningMssg = showWarningMssg;
    }

    /**
     * The page can compare this with "read" to show a non-editable view.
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

    public Boolean getEnforce2faOnRestApiToggle() {
        return enforce2faOnRestApiToggle;
    }

    public void setEnforce2faOnRestApiToggle(Boolean enforce2faOnRestApiToggle) {
        this.enforce2faOnRestApiToggle = enforce2faOnRestApiToggle;
    }
}
