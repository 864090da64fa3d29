/*
 * Serves the two-factor plugin's troubleshooting page as a Bamboo web action. The constructor
 * copies the debug-log flag, license details, admin status and language toggle from the injected
 * settings, and applies the debug flag to the com.lanvirio.twofactor log level before any request
 * is handled. execute then works out the caller's page access level, sends callers with no access
 * to the login page and sends everyone to add-on management while the license is invalid.
 * Otherwise it returns SUCCESS. The page reads the loaded values and the access level through the
 * getters.
 */
package com.lanvirio.twofactor.bamboo.action;

import com.atlassian.bamboo.configuration.logs.ConfigureLog4jAction;
import com.atlassian.bamboo.security.xsrf.XsrfTokenUtils;
import com.atlassian.bamboo.ww2.BambooActionSupport;
import com.atlassian.plugin.PluginException;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.common.MoOfflineLicenseSettings;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.ServletActionContext;

public class MoTwoFactorTroubleshootingAction extends BambooActionSupport {
    private static final long serialVersionUID = 1L;

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorTroubleshootingAction.class);

    private String xsrfToken;
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;
    private UserManager userManager;
    private LoginUriProvider loginUriProvider;

    /**
     * Copied from settings when the action is built; the setter changes only this field, not the
     * stored setting or the log level already applied.
     */
    private boolean enableDebugLogs;

    private MoOfflineLicenseSettings offlineLicenseSettings;

    private Boolean isDatacenter;
    private Boolean isValidOfflineLicenseConfigured;
    private int daysLeftToExpire;
    private String licenseExpiryDate;
    /**
     * Set by execute to "readwrite", "read" or the empty string, and null until execute has run.
     */
    private String pageAccessType;
    /**
     * Read once at construction from pluginHandler. It is separate from the userManager admin
     * check that execute uses to decide the login redirect.
     */
    public Boolean isAdmin;
    public List<String> pagesAccessibleToUser;
    private Boolean multiLingualSupportToggle;

    public MoTwoFactorTroubleshootingAction(MoTwoFactorCommonPluginSettings settings,
                                         MoTwoFactorPluginConfiguration pluginConfiguration,
                                         UserManager userManager,
                                         LoginUriProvider loginUriProvider, MoOfflineLicenseSettings offlineLicenseSettings,
                                         MoTwoFactorPluginHandler pluginHandler) {
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.offlineLicenseSettings = offlineLicenseSettings;
        this.pluginHandler = pluginHandler;
        // Must run after all six fields above are assigned, because InitializeConfig reads
        // settings, offlineLicenseSettings and pluginHandler.
        InitializeConfig();
    }

    /**
     * Called from the constructor.
     * Loads the field values from the plugin and license settings.
     */
    private void InitializeConfig() {
        enableDebugLogs = settings.getEnableDebugLogs();
        // Sets Bamboo's log level for the com.lanvirio.twofactor package from the stored debug
        // flag. This happens each time the action is constructed.
        ConfigureLog4jAction configureLog4jAction = new ConfigureLog4jAction();
        configureLog4jAction.setExtraClassName("com.lanvirio.twofactor");
        if (enableDebugLogs) {
            configureLog4jAction.setExtraLevelName("DEBUG");
            LOGGER.debug("Debug logs are enabled.");
        } else {
            configureLog4jAction.setExtraLevelName("INFO");
            LOGGER.debug("Debug logs are disabled.");
        }
        // Called only after both the package name and the level are set on the helper action, so
        // the level goes to that package.
        configureLog4jAction.add();

        isDatacenter = offlineLicenseSettings.isDatacenter();
        isValidOfflineLicenseConfigured = offlineLicenseSettings.getIsValidLicenseFileConfigured();
        // The day count and the displayed date below come from the same expiry string, so they
        // describe the same expiry.
        daysLeftToExpire = offlineLicenseSettings
                .getDaysLeftToExpire(offlineLicenseSettings.getMOLicenseExpiryDate());
        // Keeps only the text before the first space, so a value like "A B" becomes "A". A value
        // with no space is kept whole.
        licenseExpiryDate = offlineLicenseSettings.getMOLicenseExpiryDate().split(" ")[0];
        isAdmin = pluginHandler.isSystemAdministrator();
        multiLingualSupportToggle = settings.getMultiLingualSupportToggle();
    }

    @Override
    public void validate() {
        LOGGER.info("Configure Action doValidate callled.");
        super.validate();
    }

    /**
     * Fills xsrfToken and pageAccessType for the page first, then checks access, then the license.
     * A null return means a redirect was already sent and no view is rendered.
     */
    public String execute() throws Exception {
        LOGGER.debug("execute is called from MoTwoFactorTroubleshootingAction");
        final UserProfile user = userManager.getRemoteUser();
        final HttpServletRequest request = ServletActionContext.getRequest();
        final HttpServletResponse response = ServletActionContext.getResponse();
        xsrfToken = XsrfTokenUtils.getXsrfToken(request);
        pagesAccessibleToUser = pluginHandler.getUserAccessiblePages();
        // "readwrite" is tested first, so a user listed with both entries gets the wider level.
        if (pagesAccessibleToUser.contains("TroubleShooting_readwrite")) {
            pageAccessType = "readwrite";
        } else if (pagesAccessibleToUser.contains("TroubleShooting_read")) {
            pageAccessType = "read";
        } else {
            pageAccessType = "";
        }
        // Any one page grant is enough to get past this check. A non-admin with only
        // "TroubleShooting_read" gets "read" and continues. A non-admin with no grant, or a caller
        // who is not logged in and has no grant, is redirected. The identity comparison matches
        // because the else branch assigns this same literal.
        if ((user == null || !userManager.isAdmin(user.getUserKey())) && pageAccessType == "") {
            // This redirect sits outside the try block, so an IOException here propagates out of
            // execute instead of becoming an action error.
            response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
            return null;
        }
        try {
            LOGGER.info("Configure Action doExecute called. ");
            // Checked only after access passes, so callers without access always go to login
            // first, whatever the license state.
            if (!settings.isLicenseValid()) {
                try {
                    response.sendRedirect(pluginConfiguration.getManageAddOnURL());
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                    return SUCCESS;
                }
            }
            return SUCCESS;
        } catch (PluginException e) {
            LOGGER.error(e.getMessage());
            e.printStackTrace();
            addActionError(e.getMessage());
            return INPUT;
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            e.printStackTrace();
            addActionError("An error occured while saving your details. Please check logs for more info.");
            return INPUT;
        }
    }


    /**
     * Rebuilds the full requested address so the login page can return the user to it. For
     * example, request URL ".../troubleshoot.action" with query "tab=1" becomes
     * ".../troubleshoot.action?tab=1". With no query string, no "?" is added.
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
     * The getters expose the state loaded in the constructor and in execute to the page. The
     * setters only replace fields and do not rerun InitializeConfig.
     */
    public MoTwoFactorCommonPluginSettings getSettings() {
        return settings;
    }

    public void setSettings(MoTwoFactorCommonPluginSettings settings) {
        this.settings = settings;
    }

    public MoTwoFactorPluginConfiguration getPluginConfiguration() {
        return pluginConfiguration;
    }

    public void setPluginConfiguration(MoTwoFactorPluginConfiguration pluginConfiguration) {
        this.pluginConfiguration = pluginConfiguration;
    }

    public String getXsrfToken() {
        return xsrfToken;
    }

    public void setXsrfToken(String xsrfToken) {
        this.xsrfToken = xsrfToken;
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

    public boolean isEnableDebugLogs() {
        return enableDebugLogs;
    }

    public void setEnableDebugLogs(boolean enableDebugLogs) {
        this.enableDebugLogs = enableDebugLogs;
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

    public String getLicenseExpiryDate() {
        return licenseExpiryDate;
    }

    public void setLicenseExpiryDate(String licenseExpiryDate) {
        this.licenseExpiryDate = licenseExpiryDate;
    }

    /**
     * Read by the page to choose between read-only and editable views, after execute has set it.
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
}
