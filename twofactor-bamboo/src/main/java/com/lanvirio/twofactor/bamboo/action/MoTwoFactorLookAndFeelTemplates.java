/*
 * Serves the page where the login page templates and the security question list are viewed and
 * edited. execute first works out the caller's access level from the page list the plugin handler
 * reports. It then redirects away when the license is not valid. On a submit from a read-write
 * user, it merges the posted questions into the stored list and passes every template field and
 * that list to the plugin handler to be saved. In every path that reaches it, initializeConfig
 * then refills the template, question, license and admin fields from the settings stores, so the
 * view reads current values through the getters.
 */
package com.lanvirio.twofactor.bamboo.action;

import com.atlassian.bamboo.security.xsrf.XsrfTokenUtils;
import com.atlassian.bamboo.ww2.BambooActionSupport;
import com.atlassian.plugin.PluginException;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.lanvirio.twofactor.bamboo.MoTwoFactorBambooPluginSettings;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;
import com.lanvirio.twofactor.common.MoOfflineLicenseSettings;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.ServletActionContext;

/**
 * Action backing the look and feel page.
 * Loads and saves the 2FA page templates and the security questions.
 */

public class MoTwoFactorLookAndFeelTemplates extends BambooActionSupport {
    /**
     * Shared by every instance; records debug traces of posted questions, info on save, and the
     * message of any exception caught in execute.
     */
    private static Log LOGGER = LogFactory.getLog(MoTwoFactorLookAndFeelTemplates.class);
    private PluginLicenseManager pluginLicenseManager;
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginHandler pluginHandler;
	private UserManager userManager;
	private MoTwoFactorPluginConfiguration pluginConfiguration;
	private LoginUriProvider loginUriProvider;
	private MoTwoFactorBambooPluginSettings twoFactorBambooPluginSettings;
    /**
     * Bound from the posted form through its setter; null or false means the request only loads
     * the page, and only true from a read-write caller triggers the save branch.
     */
    private Boolean settingsSubmitted;
    /**
     * Read from the current request on each execute so the view can embed it in the form it
     * renders.
     */
    private String xsrfToken;
    /**
     * This and the template fields below hold the posted values during a save and the stored
     * values after initializeConfig, so one set of fields serves both directions.
     */
    private String welcomeMessageTemplate;
    private String inlineRegistration_2faMethodListTemplate;
    private String validate_2faMethodListTemplate;
    private String inlineRegistration_backupMethodListTemplate;
    private String inlineRegistration_remaining2faMethodsListTemplate;
    private String configureGoogleAuthenticatorTemplate;
    private String validateGoogleAuthenticatorTemplate;
    private String configureSecurityQuestionTemplate;
    private String validateSecurityQuestionTemplate;
    private String configureOtpOverEmailTemplate;
    private String validateOtpOverEmailTemplate;
    private String configureBackupCodeTemplate;
    private String validateBackupCodeTemplate;
    private String lockedUsersTemplate;
    private String blocklistIpTemplate;
    private String configureU2FHardwareTokenTemplate;
    private String validateU2FHardwareTokenTemplate;
    private String configureOtpOverSmsTemplate;
    private String validateOtpOverSmsTemplate;
    private String configureDuoPushNotificationTemplate;
    private String validateDuoPushNotificationTemplate;
    private String configureWebAuthenticationTemplate;
    private String validateWebAuthenticationTemplate;
    /**
     * Starts empty, then is replaced by the stored list or the default list; indexes in this list
     * match the question_N form fields that execute reads.
     */
    private List<String> securityQuestionsList = new ArrayList<>();
    private MoOfflineLicenseSettings offlineLicenseSettings;
    private Boolean isDatacenter;
    private Boolean isValidOfflineLicenseConfigured;
    /**
     * Computed from the expiry text on each page load, not kept between requests.
     */
    private int daysLeftToExpire;
    /**
     * Holds only the text before the first space of the stored expiry value, as cut in
     * initializeConfig.
     */
    private String licenseExpiryDate;
    private Boolean isAdmin;
    /**
     * Filled on every execute from the plugin handler; its entries decide pageAccessType and
     * whether the action returns "invalid".
     */
    private List<String> pagesAccessibleToUser;
    /**
     * Set to "readwrite" or "read" before anything else in execute uses it; only "readwrite"
     * allows the save branch.
     */
    private String pageAccessType;
    private Boolean multiLingualSupportToggle;

    /**
     * Receives every collaborator at construction, so the action needs no lookups of its own; the
     * setters below can replace any of them afterwards.
     */
    public MoTwoFactorLookAndFeelTemplates(PluginLicenseManager pluginLicenseManager,
                                  MoTwoFactorCommonPluginSettings settings,
                                  MoTwoFactorPluginHandler pluginHandler,
                                  MoTwoFactorPluginConfiguration pluginConfiguration,
                                  UserManager userManager, LoginUriProvider loginUriProvider,
                                  MoTwoFactorBambooPluginSettings twoFactorBambooPluginSettings,
                                  MoOfflineLicenseSettings offlineLicenseSettings) {
        this.pluginLicenseManager = pluginLicenseManager;
        this.settings = settings;
        this.pluginHandler = pluginHandler;
		this.pluginConfiguration = pluginConfiguration;
		this.userManager = userManager;
		this.loginUriProvider = loginUriProvider;
		this.twoFactorBambooPluginSettings = twoFactorBambooPluginSettings;
		this.offlineLicenseSettings = offlineLicenseSettings;
    }

    /**
     * Returns "invalid" when the caller has neither look and feel page entry, null after sending a
     * redirect, SUCCESS after loading (and possibly saving), and INPUT when anything inside the
     * main try block throws.
     */
    public String execute() throws Exception {
        LOGGER.debug("execute is called from MoTwoFactorLookAndFeelTemplates");
		UserProfile user = userManager.getRemoteUser();
        HttpServletRequest request = ServletActionContext.getRequest();
        HttpServletResponse response = ServletActionContext.getResponse();
        // Fetched before the access check, so the token is set even on the paths that return
        // early.
        xsrfToken = XsrfTokenUtils.getXsrfToken(request);
        pagesAccessibleToUser = pluginHandler.getUserAccessiblePages();
        
        // The read-write entry is checked first, so a caller whose list has both entries is
        // treated as read-write.
        if (pagesAccessibleToUser.contains("LookAndFeel_readwrite")) {
            this.pageAccessType = "readwrite";
		} else if (pagesAccessibleToUser.contains("LookAndFeel_read")) {
            this.pageAccessType = "read";
		} else {
            // Returning here skips the license check and initializeConfig, so none of the template
            // or license fields are filled for the "invalid" result.
            return "invalid";
		}

		if ((user == null || !userManager.isAdmin(user.getUserKey())) && pageAccessType == "") {
			// Builds the login URI from the full current URL via getUri, so the query string is
			// part of the URI passed to the login provider.
			response.sendRedirect(loginUriProvider
					.getLoginUri(getUri(request))
					.toASCIIString());

			return null;
		} else {
            try {

                LOGGER.info("Configure Action doExecute called. ");
                // With an invalid license the caller is sent to the add-on management URL and
                // nothing is loaded or saved; if sending the redirect throws IOException, the
                // trace is printed and the method carries on to the save check and page load.
                if(!settings.isLicenseValid()) {
                    try {
                        response.sendRedirect(pluginConfiguration.getManageAddOnURL());
                        return null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // BooleanUtils.toBoolean treats null as false, so a plain page load without the
                // flag never saves; a read-only caller who submits gets no error, and the page is
                // just reloaded.
                if (BooleanUtils.toBoolean(settingsSubmitted) && StringUtils.equals(pageAccessType, "readwrite")) {

                    // Retrieving values of security question from form
                    securityQuestionsList = settings.getSecurityQuestionsList();

                    // An empty stored list is replaced by the default questions, so the
                    // index-based replacement below has entries to overwrite.
                    if(securityQuestionsList.size()==0) {
                        securityQuestionsList = MoTwoFactorUtility.getQuestionList();
                    }

                    // Set to 1 at most once per request, so the loop records a single audit entry
                    // however many questions change.
                    Integer flagForSecurityQuestionAuditLog = 0;
                    // Covers eleven form fields, question_0 through question_10, each mapped to
                    // the list entry at the same index.
                    for (int i = 0; i <= 10; i++) {
                        // Each value is trimmed, then passed through the utility's sanitizer
                        // before it is tested or stored.
                        String question = MoTwoFactorUtility.sanitizeText(ServletActionContext.getRequest().getParameter("question_" + i).trim());
                        // A blank field leaves the entry at that index unchanged rather than
                        // clearing it.
                        if (StringUtils.isNotBlank(question)) {
                            LOGGER.debug("question_" + i + " value :" + question);
                            // A question already present anywhere in the list is not written
                            // again; for example, posting the text of entry 2 in field question_5
                            // leaves entry 5 as it was and does not set the audit flag.
                            if(!securityQuestionsList.contains(question)) {
                                // Overwrites rather than inserts, so the list keeps its length;
                                // for example, a new text in question_3 replaces entry 3 and sets
                                // the flag.
                                securityQuestionsList.set(i,question.trim());
                                flagForSecurityQuestionAuditLog = 1;
                            }
                        }
                    }

                    // If security questions are updated
                    if(flagForSecurityQuestionAuditLog == 1)
                        pluginHandler.storeAdminsAuditLogs("-","Updated Security Questions","",request);

                    // Passes the template fields as bound from the posted form, together with the
                    // merged question list and the request, in the order this handler method
                    // expects; a template field the form did not post is passed as whatever value
                    // the field holds at that point.
                    pluginHandler.save2FATemplateSettings(welcomeMessageTemplate,
                            inlineRegistration_2faMethodListTemplate,
                            validate_2faMethodListTemplate,
                            inlineRegistration_backupMethodListTemplate,
                            inlineRegistration_remaining2faMethodsListTemplate,
                            configureGoogleAuthenticatorTemplate,
                            validateGoogleAuthenticatorTemplate,
                            configureSecurityQuestionTemplate,
                            validateSecurityQuestionTemplate,
                            configureOtpOverEmailTemplate,
                            validateOtpOverEmailTemplate,
                            configureBackupCodeTemplate,
                            validateBackupCodeTemplate,
                            lockedUsersTemplate,
                            blocklistIpTemplate,
                            configureU2FHardwareTokenTemplate,
                            validateU2FHardwareTokenTemplate,
                            configureOtpOverSmsTemplate,
                            validateOtpOverSmsTemplate,
                            configureDuoPushNotificationTemplate,
                            validateDuoPushNotificationTemplate,
                            configureWebAuthenticationTemplate,
                            validateWebAuthenticationTemplate,
                            securityQuestionsList,
                            request);

                    LOGGER.info("Successfully save configuration");
                    // Queued for the view only after the save call returns without throwing.
                    addActionMessage("Two Factor Settings Updated");
                }
                // Runs after a save as well as on a plain load, so the page shows what the
                // settings stores return, not the raw posted values.
                initializeConfig();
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
    }

    /**
     * Fills every field the view reads from three sources: the plugin's template settings, the
     * common settings for the questions and language toggle, and the offline license settings. It
     * also asks the plugin handler whether the caller is a system administrator.
     */
    private void initializeConfig() {
        this.welcomeMessageTemplate = twoFactorBambooPluginSettings.getWelcomeMessageTemplate();
        this.inlineRegistration_2faMethodListTemplate = twoFactorBambooPluginSettings.getInlineRegistration_2faMethodListTemplate();
        this.validate_2faMethodListTemplate = twoFactorBambooPluginSettings.getValidate_2faMethodListTemplate();
        this.inlineRegistration_backupMethodListTemplate = twoFactorBambooPluginSettings.getInlineRegistration_backupMethodListTemplate();
        this.inlineRegistration_remaining2faMethodsListTemplate = twoFactorBambooPluginSettings.getInlineRegistration_remaining2faMethodsListTemplate();
        this.configureGoogleAuthenticatorTemplate = twoFactorBambooPluginSettings.getConfigureGoogleAuthenticatorTemplate();
        this.validateGoogleAuthenticatorTemplate = twoFactorBambooPluginSettings.getValidateGoogleAuthenticatorTemplate();
        this.configureSecurityQuestionTemplate = twoFactorBambooPluginSettings.getConfigureSecurityQuestionTemplate();
        this.validateSecurityQuestionTemplate = twoFactorBambooPluginSettings.getValidateSecurityQuestionTemplate();
        this.configureOtpOverEmailTemplate = twoFactorBambooPluginSettings.getConfigureOtpOverEmailTemplate();
        this.validateOtpOverEmailTemplate = twoFactorBambooPluginSettings.getValidateOtpOverEmailTemplate();
        this.configureBackupCodeTemplate = twoFactorBambooPluginSettings.getConfigureBackupCodeTemplate();
        this.validateBackupCodeTemplate = twoFactorBambooPluginSettings.getValidateBackupCodeTemplate();
        // The getter name is singular here while the field name is plural; the value is the locked
        // users template.
        this.lockedUsersTemplate = twoFactorBambooPluginSettings.getLockedUserTemplate();
        this.blocklistIpTemplate = twoFactorBambooPluginSettings.getBlocklistIpTemplate();
        // The two U2F hardware token fields are filled from the WebAuthn hardware token getters,
        // so the page's U2F fields show those stored templates.
        this.configureU2FHardwareTokenTemplate = twoFactorBambooPluginSettings.getConfigureWebAuthnHardwareTokenTemplate();
        this.validateU2FHardwareTokenTemplate = twoFactorBambooPluginSettings.getValidateWebAuthnHardwareTokenTemplate();
        this.configureOtpOverSmsTemplate = twoFactorBambooPluginSettings.getConfigureOtpOverSmsTemplate();
        this.validateOtpOverSmsTemplate = twoFactorBambooPluginSettings.getValidateOtpOverSmsTemplate();
        this.configureDuoPushNotificationTemplate = twoFactorBambooPluginSettings.getConfigureDuoPushNotificationTemplate();
        this.validateDuoPushNotificationTemplate = twoFactorBambooPluginSettings.getValidateDuoPushNotificationTemplate();
        // Distinct from the hardware token pair above: these two fields come from the
        // WebAuthn-as-2FA-method getters.
        this.configureWebAuthenticationTemplate = twoFactorBambooPluginSettings.getConfigureWebAuthnAs2faMethodTemplate();
        this.validateWebAuthenticationTemplate = twoFactorBambooPluginSettings.getValidateWebAuthnAs2faMethodTemplate();
        this.securityQuestionsList = settings.getSecurityQuestionsList();
        // Same fallback as in the save branch: an empty stored question list is shown as the
        // default questions.
        if(securityQuestionsList.size()==0){
            securityQuestionsList = MoTwoFactorUtility.getQuestionList();
        }
        this.isDatacenter = offlineLicenseSettings.isDatacenter();
        this.isValidOfflineLicenseConfigured = offlineLicenseSettings.getIsValidLicenseFileConfigured();
        // Days left are computed from the same stored expiry text that is trimmed on the next
        // line, so both values describe one expiry.
        this.daysLeftToExpire = offlineLicenseSettings.getDaysLeftToExpire(offlineLicenseSettings.getMOLicenseExpiryDate());
        // Splitting on a space and taking element 0 drops anything after the first space; a value
        // with no space is kept whole.
        this.licenseExpiryDate = offlineLicenseSettings.getMOLicenseExpiryDate().split(" ")[0];
        this.isAdmin = pluginHandler.isSystemAdministrator();
        this.multiLingualSupportToggle = settings.getMultiLingualSupportToggle();
    }

    /**
     * Rebuilds the full address of the current request so the login page can return the caller to
     * it. For a request to /plugins/page.action with query a=1, the result ends in
     * page.action?a=1.
     */
    private URI getUri(HttpServletRequest request) {

		StringBuffer builder = request.getRequestURL();
		// Without this check a request with no query string would get a trailing question mark.
		if (request.getQueryString() != null) {
			builder.append("?");
			builder.append(request.getQueryString());
		}
		// URI.create throws IllegalArgumentException if the rebuilt text is not a valid URI.
		return URI.create(builder.toString());
	}

    // Getters and Setters
    public PluginLicenseManager getPluginLicenseManager() {
        return pluginLicenseManager;
    }

    public void setPluginLicenseManager(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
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

    /**
     * Read by the view so the rendered form carries the token taken from the request in execute.
     */
    public String getXsrfToken() {
        return xsrfToken;
    }

    public void setXsrfToken(String xsrfToken) {
        this.xsrfToken = xsrfToken;
    }

    public MoTwoFactorBambooPluginSettings getTwoFactorBambooPluginSettings() {
        return twoFactorBambooPluginSettings;
    }

    public void setTwoFactorBambooPluginSettings(MoTwoFactorBambooPluginSettings twoFactorBambooPluginSettings) {
        this.twoFactorBambooPluginSettings = twoFactorBambooPluginSettings;
    }

    public Boolean getSettingsSubmitted() {
        return settingsSubmitted;
    }

    /**
     * Called by the framework when the form posts the settingsSubmitted field, which is what arms
     * the save branch in execute.
     */
    public void setSettingsSubmitted(Boolean settingsSubmitted) {
        this.settingsSubmitted = settingsSubmitted;
    }

    /**
     * Each template getter below returns the stored value after initializeConfig has run, which is
     * what the view renders.
     */
    public String getWelcomeMessageTemplate() {
        return welcomeMessageTemplate;
    }

    /**
     * Each template setter below receives the posted form value, and execute passes that value to
     * the save call unchanged.
     */
    public void setWelcomeMessageTemplate(String welcomeMessageTemplate) {
        this.welcomeMessageTemplate = welcomeMessageTemplate;
    }

    public String getInlineRegistration_2faMethodListTemplate() {
        return inlineRegistration_2faMethodListTemplate;
    }

    public void setInlineRegistration_2faMethodListTemplate(String inlineRegistration_2faMethodListTemplate) {
        this.inlineRegistration_2faMethodListTemplate = inlineRegistration_2faMethodListTemplate;
    }

    public String getValidate_2faMethodListTemplate() {
        return validate_2faMethodListTemplate;
    }

    public void setValidate_2faMethodListTemplate(String validate_2faMethodListTemplate) {
        this.validate_2faMethodListTemplate = validate_2faMethodListTemplate;
    }

    public String getInlineRegistration_backupMethodListTemplate() {
        return inlineRegistration_backupMethodListTemplate;
    }

    public void setInlineRegistration_backupMethodListTemplate(String inlineRegistration_backupMethodListTemplate) {
        this.inlineRegistration_backupMethodListTemplate = inlineRegistration_backupMethodListTemplate;
    }

    public String getInlineRegistration_remaining2faMethodsListTemplate() {
        return inlineRegistration_remaining2faMethodsListTemplate;
    }

    public void setInlineRegistration_remaining2faMethodsListTemplate(String inlineRegistration_remaining2faMethodsListTemplate) {
        this.inlineRegistration_remaining2faMethodsListTemplate = inlineRegistration_remaining2faMethodsListTemplate;
    }

    public String getConfigureGoogleAuthenticatorTemplate() {
        return configureGoogleAuthenticatorTemplate;
    }

    public void setConfigureGoogleAuthenticatorTemplate(String configureGoogleAuthenticatorTemplate) {
        this.configureGoogleAuthenticatorTemplate = configureGoogleAuthenticatorTemplate;
    }

    public String getValidateGoogleAuthenticatorTemplate() {
        return validateGoogleAuthenticatorTemplate;
    }

    public void setValidateGoogleAuthenticatorTemplate(String validateGoogleAuthenticatorTemplate) {
        this.validateGoogleAuthenticatorTemplate = validateGoogleAuthenticatorTemplate;
    }

    public String getConfigureSecurityQuestionTemplate() {
        return configureSecurityQuestionTemplate;
    }

    public void setConfigureSecurityQuestionTemplate(String configureSecurityQuestionTemplate) {
        this.configureSecurityQuestionTemplate = configureSecurityQuestionTemplate;
    }

    public String getValidateSecurityQuestionTemplate() {
        return validateSecurityQuestionTemplate;
    }

    public void setValidateSecurityQuestionTemplate(String validateSecurityQuestionTemplate) {
        this.validateSecurityQuestionTemplate = validateSecurityQuestionTemplate;
    }

    public String getConfigureOtpOverEmailTemplate() {
        return configureOtpOverEmailTemplate;
    }

    public void setConfigureOtpOverEmailTemplate(String configureOtpOverEmailTemplate) {
        this.configureOtpOverEmailTemplate = configureOtpOverEmailTemplate;
    }

    public String getValidateOtpOverEmailTemplate() {
        return validateOtpOverEmailTemplate;
    }

    public void setValidateOtpOverEmailTemplate(String validateOtpOverEmailTemplate) {
        this.validateOtpOverEmailTemplate = validateOtpOverEmailTemplate;
    }

    public String getConfigureBackupCodeTemplate() {
        return configureBackupCodeTemplate;
    }

    public void setConfigureBackupCodeTemplate(String configureBackupCodeTemplate) {
        this.configureBackupCodeTemplate = configureBackupCodeTemplate;
    }

    public String getValidateBackupCodeTemplate() {
        return validateBackupCodeTemplate;
    }

    public void setValidateBackupCodeTemplate(String validateBackupCodeTemplate) {
        this.validateBackupCodeTemplate = validateBackupCodeTemplate;
    }

    public String getLockedUsersTemplate() {
        return lockedUsersTemplate;
    }

    public void setLockedUsersTemplate(String lockedUsersTemplate) {
        this.lockedUsersTemplate = lockedUsersTemplate;
    }

    public String getBlocklistIpTemplate() {
        return blocklistIpTemplate;
    }

    public void setBlocklistIpTemplate(String blocklistIpTemplate) {
        this.blocklistIpTemplate = blocklistIpTemplate;
    }

    /**
     * Returns the value loaded from the WebAuthn hardware token getter, despite the U2F name.
     */
    public String getConfigureU2FHardwareTokenTemplate() {
        return configureU2FHardwareTokenTemplate;
    }

    public void setConfigureU2FHardwareTokenTemplate(String configureU2FHardwareTokenTemplate) {
        this.configureU2FHardwareTokenTemplate = configureU2FHardwareTokenTemplate;
    }

    public String getValidateU2FHardwareTokenTemplate() {
        return validateU2FHardwareTokenTemplate;
    }

    public void setValidateU2FHardwareTokenTemplate(String validateU2FHardwareTokenTemplate) {
        this.validateU2FHardwareTokenTemplate = validateU2FHardwareTokenTemplate;
    }

    public String getConfigureOtpOverSmsTemplate() {
        return configureOtpOverSmsTemplate;
    }

    public void setConfigureOtpOverSmsTemplate(String configureOtpOverSmsTemplate) {
        this.configureOtpOverSmsTemplate = configureOtpOverSmsTemplate;
    }

    public String getValidateOtpOverSmsTemplate() {
        return validateOtpOverSmsTemplate;
    }

    public void setValidateOtpOverSmsTemplate(String validateOtpOverSmsTemplate) {
        this.validateOtpOverSmsTemplate = validateOtpOverSmsTemplate;
    }

    public String getConfigureDuoPushNotificationTemplate() {
        return configureDuoPushNotificationTemplate;
    }

    public void setConfigureDuoPushNotificationTemplate(String configureDuoPushNotificationTemplate) {
        this.configureDuoPushNotificationTemplate = configureDuoPushNotificationTemplate;
    }

    public String getValidateDuoPushNotificationTemplate() {
        return validateDuoPushNotificationTemplate;
    }

    public void setValidateDuoPushNotificationTemplate(String validateDuoPushNotificationTemplate) {
        this.validateDuoPushNotificationTemplate = validateDuoPushNotificationTemplate;
    }

    public String getConfigureWebAuthenticationTemplate() {
        return configureWebAuthenticationTemplate;
    }

    public void setConfigureWebAuthenticationTemplate(String configureWebAuthenticationTemplate) {
        this.configureWebAuthenticationTemplate = configureWebAuthenticationTemplate;
    }

    public String getValidateWebAuthenticationTemplate() {
        return validateWebAuthenticationTemplate;
    }

    public void setValidateWebAuthenticationTemplate(String validateWebAuthenticationTemplate) {
        this.validateWebAuthenticationTemplate = validateWebAuthenticationTemplate;
    }

    /**
     * Returns the merged or default list after execute; it is the list the view uses to fill the
     * question_N fields.
     */
    public List<String> getSecurityQuestionsList() {
        return securityQuestionsList;
    }

    /**
     * A list set here is replaced during execute, because both the save branch and
     * initializeConfig reassign the field from the settings.
     */
    public void setSecurityQuestionsList(List<String> securityQuestionsList) {
        this.securityQuestionsList = securityQuestionsList;
    }

    public MoOfflineLicenseSettings getOfflineLicenseSettings() {
        return offlineLicenseSettings;
    }

    public void setOfflineLicenseSettings(MoOfflineLicenseSettings offlineLicenseSettings) {
        this.offlineLicenseSettings = offlineLicenseSettings;
    }

    /**
     * Named with the Is prefix, so the view reads it as the property isDatacenter; it is filled
     * from the offline license settings.
     */
    public Boolean getIsDatacenter() {
        return isDatacenter;
    }

    public void setIsDatacenter(Boolean datacenter) {
        isDatacenter = datacenter;
    }

    /**
     * Reports what the offline license settings returned on the last load.
     */
    public Boolean getIsValidOfflineLicenseConfigured() {
        return isValidOfflineLicenseConfigured;
    }

    public void setIsValidOfflineLicenseConfigured(Boolean validOfflineLicenseConfigured) {
        isValidOfflineLicenseConfigured = validOfflineLicenseConfigured;
    }

    /**
     * Zero until initializeConfig runs, since the field is a primitive int.
     */
    public int getDaysLeftToExpire() {
        return daysLeftToExpire;
    }

    public void setDaysLeftToExpire(int daysLeftToExpire) {
        this.daysLeftToExpire = daysLeftToExpire;
    }

    /**
     * Holds only the part before the first space, as trimmed in initializeConfig.
     */
    public String getLicenseExpiryDate() {
        return licenseExpiryDate;
    }

    public void setLicenseExpiryDate(String licenseExpiryDate) {
        this.licenseExpiryDate = licenseExpiryDate;
    }

    /**
     * Lets the view tell read-only callers from read-write ones; it is "read" or "readwrite"
     * whenever the page renders.
     */
    public String getPageAccessType() {
        return pageAccessType;
    }

    public void setPageAccessType(String pageAccessType) {
        this.pageAccessType = pageAccessType;
    }

    /**
     * True when the plugin handler reports the caller as a system administrator at load time.
     */
    public Boolean getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(Boolean admin) {
        isAdmin = admin;
    }

    /**
     * Exposes the same page list that decided the access level, so the view can check the other
     * page entries in it.
     */
    public List<String> getPagesAccessibleToUser() {
        return pagesAccessibleToUser;
    }

    public void setPagesAccessibleToUser(List<String> pagesAccessibleToUser) {
        this.pagesAccessibleToUser = pagesAccessibleToUser;
    }

    /**
     * Copied from the common settings on each load; it is not changed by the save branch in this
     * action.
     */
    public Boolean getMultiLingualSupportToggle() {
        return multiLingualSupportToggle;
    }

    public void setMultiLingualSupportToggle(Boolean multiLingualSupportToggle) {
        this.multiLingualSupportToggle = multiLingualSupportToggle;
    }
}
