/*
 * Serves the add-on's settings page in Bamboo. execute first works out the caller's page access
 * and the licence state, then saves whichever of four method forms (OTP over SMS, Duo Push, OTP
 * over email, WebAuthn) arrived with its submitted flag, and last calls initializeConfig to reload
 * every page field from stored global settings and the current user's own 2FA record. The same
 * fields carry form input in and page values out: Struts fills them through the setters, the save
 * blocks read them, and initializeConfig overwrites them. Saving needs readwrite access; any
 * exception ends in the input result.
 */
package com.lanvirio.twofactor.bamboo.action;

import com.atlassian.bamboo.security.xsrf.XsrfTokenUtils;
import com.atlassian.bamboo.ww2.BambooActionSupport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.google.gson.JsonObject;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;
import com.lanvirio.twofactor.common.MoOfflineLicenseSettings;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginConstants;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;
import com.lanvirio.twofactor.common.exception.MoTwoFactorCommonPluginException;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.ServletActionContext;

public class MoTwoFactorSettingsAction extends BambooActionSupport {

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorSettingsAction.class);

    private UserManager userManager;
    private LoginUriProvider loginUriProvider;
    private PluginLicenseManager pluginLicenseManager;
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private Boolean settingsSubmitted;
    private String xsrfToken;

    private Boolean enableTwoFactor;
    /**
     * Text form of enableTwoFactor, set by initializeConfig: true gives "true", while false or
     * null gives "false".
     */
    private String enableTwoFactorString;
    private Boolean enableBackupMethod;
    private String setQR;
    private String[] backupMethodForUser;
    private List<String> backupMethodForUserList;
    private Boolean displayEndUserReconfigurationPage;
    private String[] twoFactorMethodForUser;
    private List<String> twoFactorMethodForUserList;

    private String qrcode;
    private String secretKey;
    private Boolean googleAuthenticatorConfigured;
    private Boolean securityQuestionConfigured;
    private List<String> questionList;

    private Integer total2faEnabledUsers;

    private Boolean backupCodeConfigured;
    private Boolean shouldShowBackupCodeWarning;

    private Boolean webAuthnConfigured;
    private String currentLoggedInUser;

    private Boolean smtpConfigured;
    private Boolean otpOverEmailConfigured;
    private String otpOverEmailConfiguredString;
    private Boolean u2fHardwareTokenConfigured;
    private Boolean isSslSetup;

    private Boolean smsGatewayConfigured;
    private Boolean otpOverSmsConfigured;

    private int totalConfiguredMethods = 8;
    private Integer totalMethodsConfiguredByUser;
    private String currentDefault2faMethod;
    private Boolean allowToReconfigureMethod;
    private Boolean enableEnforceCurrentMethod;
    private Boolean showAllConfiguredMethodsDirectly;
    private String primaryMethodForUser;
    private String downloadBackupCodeUrl;
    private Boolean showRemaining2FAMethodsAfterConfiguration;
    private String attestationType;
    private String authenticatorType;
    private String userVerification;
    private String residentKey;
    private Boolean duoPushNotificationConfigured;
    private Boolean duoPushNotificationSettingsConfigured;
    private String duoPushNotificationEnrollPortalUrl;
    private Boolean showWelcomePrompt;
    /**
     * Text form of showWelcomePrompt, built the same way as enableTwoFactorString.
     */
    private String showWelcomePromptString;
    private Boolean shareSecretKey;

    private MoOfflineLicenseSettings offlineLicenseSettings;
    private Boolean isDatacenter;
    private Boolean isValidOfflineLicenseConfigured;
    private int daysLeftToExpire;
    private String licenseExpiryDate;
    private Boolean twoFactorForMobileAuthn;
    private Boolean twoFactorForsecurityQuestion;
    private Boolean twoFactorForYubikey;
    private Boolean twoFactorForDuopush;
    private Boolean twoFactorForOtpOverEmail;
    private Boolean twoFactorForOtpOverSms;
    private Boolean twoFactorForWebAuthn;
    private Boolean twoFactorForBackup;
    private String appLabel;

    private Boolean showSupportedAppPopup;
    private Boolean enableShareSecretKey;

    /**
     * Duo credentials: bound from the Duo form on submit, stored as given, then replaced in
     * initializeConfig by the stored values, secret key included.
     */
    private String duoPushNotificationIntegrationKey;
    private String duoPushNotificationSecretKey;
    private String duoPushNotificationHostName;

    /**
     * Fields of the SMS and email forms. Struts binds them from the request; execute stores them
     * only for readwrite users whose matching submitted flag is true, and initializeConfig
     * replaces them with the stored values afterwards.
     */
    private String smsGateway;
    private ArrayList smsGatewayOptions;
    private String customerKey;
    private String apiKey;
    private String smsGatewayUrl;
    private String smsTemplate;
    private String emailTemplate;
    private String otpValidityDuration;
    private String otpLength;
    private String emailSubject;
    /**
     * One flag per method form; each selects one save block in execute. A null or missing flag
     * counts as false through BooleanUtils.toBoolean.
     */
    private Boolean otpOverSmsSettingsSubmitted;
    private Boolean duoPushSettingsSubmitted;
    private Boolean otpOverEmailSettingsSubmitted;
    private Boolean webAuthnSettingsSubmitted;

    private String adminEmail;
    private Boolean enable2FAForAllUsers;
    private Boolean isAdmin;
    private List<String> pagesAccessibleToUser;
    /**
     * One of "readwrite", "read" or "", chosen in execute from the pages the handler grants the
     * current user.
     */
    private String pageAccessType;

    private Boolean multiLingualSupportToggle;
    private String defaultCountryCode;

    /**
     * The username and password fields hold plain text on the action but are stored encrypted;
     * execute encrypts them on save and initializeConfig decrypts them on load.
     */
    private Boolean customMailServer;
    private String customMailServerProtocol;
    private String customMailServerHostName;
    private String customMailServerSmtpPort;
    private String customMailServerFromAddress;
    private String customMailServerUsername;
    private String customMailServerPassword;
    private Boolean customMailServerTls;

    // OTP Over SMS Advanced Setting
    private Map<String, String> otpOverSmsGatewayReqHeaders;
    /**
     * Number of header rows: parsed from the request on an SMS save and recomputed from the stored
     * header map in initializeConfig.
     */
    private int totalReqHeaders = 0;
    /**
     * execute fills these from request parameters with other names (gateway_method, auth_method,
     * username, password, bearer_token, api_key, bodyContent) rather than from the bound fields,
     * and initializeConfig then reloads them from settings.
     */
    private String gatewayMethod;
    private String gatewayAuthMethod;
    private String gatewayBasicAuthUsername;
    private String gatewayBasicAuthPassword;
    private String gatewayBearerToken;
    private String gatewayApiKey;
    private String gatewayRequestBody;
    private String gatewayBodyType;


    /**
     * Every collaborator is kept as given; execute and initializeConfig dereference each without a
     * null check.
     */
    public MoTwoFactorSettingsAction(MoTwoFactorCommonPluginSettings settings,
            MoTwoFactorPluginHandler pluginHandler,
            MoTwoFactorPluginConfiguration pluginConfiguration, UserManager userManager,
            LoginUriProvider loginUriProvider, MoOfflineLicenseSettings offlineLicenseSettings) {
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.pluginConfiguration = pluginConfiguration;
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.offlineLicenseSettings = offlineLicenseSettings;
    }

    public Boolean doValidate() {
        LOGGER.debug("Configure Action doValidate");
        Boolean hasError = false;
        return hasError;
    }

    /**
     * Steps in order: compute pageAccessType, turn away callers with no access, redirect on an
     * invalid licence, run each save block whose flag is set, then initializeConfig. Returns
     * success to render the page, null (no result rendered) after a redirect, or input when an
     * exception escapes the try.
     */
    @Override
    public String execute() throws Exception {
        LOGGER.debug("execute is called from MoTwoFactorSettingsAction");
        UserProfile user = userManager.getRemoteUser(); //get the current logged in user
        final HttpServletRequest request = ServletActionContext.getRequest();
        final HttpServletResponse response = ServletActionContext.getResponse();
        // Kept on the action so the page template can read it through getXsrfToken.
        xsrfToken = XsrfTokenUtils.getXsrfToken(request);

        pagesAccessibleToUser = pluginHandler.getUserAccessiblePages();
        // readwrite is tested first, so a list holding both Basic_Configuration_readwrite and
        // Basic_Configuration_read gives readwrite; a list with neither gives "", which blocks
        // every save below.
        if (pagesAccessibleToUser.contains("Basic_Configuration_readwrite")) {
            pageAccessType = "readwrite";
        } else if (pagesAccessibleToUser.contains("Basic_Configuration_read")) {
            pageAccessType = "read";
        } else {
            pageAccessType = "";
        }

        // Only callers who are not logged in or not admins face this check: such a caller with no
        // page access is sent to the login page with a return URI of this very request. An admin
        // with no listed pages passes with pageAccessType "" and can view but not save.
        if (user == null || !userManager.isAdmin(user.getUserKey())) {
            if (pageAccessType == "") {
                response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
                return null; //nothing to return
            }
        }
        try {
            // An invalid licence sends the caller to the add-on management URL. If sendRedirect
            // throws IOException, the error is only logged and execution carries on into the save
            // blocks and initializeConfig.
            if (!settings.isLicenseValid()) {
                try {
                    response.sendRedirect(pluginConfiguration.getManageAddOnURL());
                    return null;
                }catch (IOException e) {
                    LOGGER.error("error :"+e.getMessage());
                }
            }
            // When validateDefaultCountryCode rejects the code, nothing from the SMS form is
            // stored; the action error is added but execution still goes on to the other blocks
            // and initializeConfig, so the result is still success.
            if (pageAccessType.equals("readwrite") && BooleanUtils.toBoolean(otpOverSmsSettingsSubmitted)) {
                if (!settings.validateDefaultCountryCode(defaultCountryCode)){
                    this.addActionError("Invalid Default Country Code");
                } else {
                    LOGGER.debug("smsGateway =" + smsGateway);
                    LOGGER.debug("customerKey =" + customerKey);
                    LOGGER.debug("apiKey received");
                    LOGGER.debug("smsGatewayUrl =" + smsGatewayUrl);
                    LOGGER.debug("smsTemplate =" + smsTemplate);

                    // A missing gateway_method parameter is passed on to settings as null.
                    gatewayMethod = request.getParameter("gateway_method");
                    LOGGER.debug("gateway method = " + gatewayMethod);
                    settings.setOtpOverSmsGatewayMethod(gatewayMethod);

                    gatewayAuthMethod = request.getParameter("auth_method");
                    LOGGER.debug("authentication = " + gatewayAuthMethod);

                    // A missing auth_method parameter makes this equals throw
                    // NullPointerException, which the generic catch turns into "An error
                    // occurred." after the gateway method has already been stored. Values other
                    // than the three listed store no credentials but are still recorded as the
                    // auth method.
                    if (gatewayAuthMethod.equals("BASIC_AUTH")) {
                        gatewayBasicAuthUsername = request.getParameter("username");
                        gatewayBasicAuthPassword = request.getParameter("password");
                        LOGGER.debug("Username = " + gatewayBasicAuthUsername);
                        settings.setOtpOverSmsGatewayAuthBasicauthUsername(gatewayBasicAuthUsername);
                        settings.setOtpOverSmsGatewayAuthBasicauthPassword(gatewayBasicAuthPassword);
                    } else if (gatewayAuthMethod.equals("BEARER_TOKEN")) {
                        gatewayBearerToken = request.getParameter("bearer_token");
                        LOGGER.debug("bearer Token received");
                        settings.setOtpOverSmsGatewayAuthBearerToken(gatewayBearerToken);
                    } else if (gatewayAuthMethod.equals("API_KEY")) {
                        gatewayApiKey = request.getParameter("api_key");
                        LOGGER.debug("api key received");
                        settings.setOtpOverSmsGatewayAuthAPIKey(gatewayApiKey);
                    }
                    settings.setOtpOverSmsGatewayAuthMethod(gatewayAuthMethod);
                    Map<String, String> headersConfigMapping = new HashMap<String, String>();
                    // The parameter must be a number; a missing or non-numeric value throws
                    // NumberFormatException into the generic catch, leaving the gateway method,
                    // credentials and auth method above already stored.
                    totalReqHeaders = Integer.parseInt(request.getParameter("totalReqHeaders"));
                    // Rows key_0/value_0 up to key_(n-1)/value_(n-1) are read; a row with an empty
                    // key or value is dropped, and a repeated key keeps its last value. For n = 3
                    // with Accept/json, an empty key_1, and Accept/xml, the map handed to settings
                    // is {Accept=xml}.
                    for (int i = 0; i < totalReqHeaders; i++) {
                        String key = request.getParameter("key_" + i);
                        String value = request.getParameter("value_" + i);
                        if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
                            headersConfigMapping.put(key, value);
                        }
                    }
                    LOGGER.debug("Headers Config Mapping = " + headersConfigMapping);
                    settings.setOtpOverSmsGatewayReqHeaders(headersConfigMapping);
                    gatewayRequestBody = request.getParameter("bodyContent");
                    LOGGER.debug("Body Content = " + gatewayRequestBody);
                    settings.setOtpOverSmsGatewayBody(gatewayRequestBody);
                    settings.setOtpOverSmsGatewayBodyType(request.getParameter("body_type"));

                    // The bound SMS fields are stored after the advanced gateway settings; the
                    // country code was validated raw above and only goes through sanitizeText
                    // here.
                    settings.setSmsGateway(smsGateway);
                    settings.setCustomerKey(customerKey);
                    settings.setApiKey(apiKey);
                    settings.setSmsGatewayUrl(smsGatewayUrl);
                    settings.setSmsTemplate(smsTemplate);
                    settings.setDefaultContryCode(MoTwoFactorUtility.sanitizeText(defaultCountryCode));
                    // Each save block ends the same way: validateMethodSettings, an audit entry
                    // naming the method, and the "Two Factor Settings Updated" message; the audit
                    // entry and message are only reached when nothing before them threw.
                    pluginHandler.validateMethodSettings();

                    pluginHandler.storeAdminsAuditLogs("OtpOverSms", "Method Settings Updated", "-", request);
                    LOGGER.info("Successfully save configuration");
                    addActionMessage("Two Factor Settings Updated");
                }
            }
            // The Duo block has no checks of its own: the three bound values are stored as given,
            // empty or null included.
            if (pageAccessType.equals("readwrite") && BooleanUtils.toBoolean(duoPushSettingsSubmitted)) {
                LOGGER.debug("appLabel :"+duoPushNotificationIntegrationKey);
                LOGGER.debug("duoPushNotificationSecretKey received");
                LOGGER.debug("duoPushNotificationHostName :"+duoPushNotificationHostName);

                settings.setDuoPushNotificationIntegrationKey(duoPushNotificationIntegrationKey);
                settings.setDuoPushNotificationSecretKey(duoPushNotificationSecretKey);
                settings.setDuoPushNotificationHostName(duoPushNotificationHostName);
                pluginHandler.validateMethodSettings();

                pluginHandler.storeAdminsAuditLogs("DuoPushNotification", "Method Settings Updated", "-", request);
                LOGGER.info("Successfully save configuration");
                addActionMessage("Two Factor Settings Updated");
            }
            if (pageAccessType.equals("readwrite") &&  BooleanUtils.toBoolean(otpOverEmailSettingsSubmitted)) {
                LOGGER.debug("Saving Otp over Email Settings");
                LOGGER.debug("Saving Custom Mail Server Configurations :" +
                        ", customMailServer :" + customMailServer +
                        ", customMailServerProtocol :" + customMailServerProtocol +
                        ", customMailServerHostName :" + customMailServerHostName +
                        ", customMailServerSmtpPort :" + customMailServerSmtpPort +
                        ", customMailServerFromAddress :" + customMailServerFromAddress +
                        ", customMailServerUsername :" + customMailServerUsername +
                        ", customMailServerTls :" + customMailServerTls);
                // The custom mail server is stored as on only when requested and only when port,
                // host, from-address, username and password are all non-blank; otherwise it is
                // stored as off. Protocol and TLS take no part in this test, and the fields below
                // are stored either way.
                if(!StringUtils.isBlank(customMailServerSmtpPort) && !StringUtils.isBlank(customMailServerHostName) && !StringUtils.isBlank(customMailServerFromAddress) && !StringUtils.isBlank(customMailServerUsername) && !StringUtils.isBlank(customMailServerPassword)) {
                    settings.setCustomMailServer(BooleanUtils.toBoolean(customMailServer));
                }else{
                    settings.setCustomMailServer(false);
                }
                settings.setCustomMailServerProtocol(MoTwoFactorUtility.sanitizeText(customMailServerProtocol));
                settings.setCustomMailServerHostName(MoTwoFactorUtility.sanitizeText(customMailServerHostName));
                settings.setCustomMailServerSmtpPort(MoTwoFactorUtility.sanitizeText(customMailServerSmtpPort));
                settings.setCustomMailServerFromAddress(MoTwoFactorUtility.sanitizeText(customMailServerFromAddress));
                // Username and password are sanitised, then encrypted with a fixed second argument
                // each; initializeConfig decrypts them with the same two arguments, so both places
                // must change together.
                settings.setCustomMailServerUsername(MoTwoFactorUtility.encryptString(MoTwoFactorUtility.sanitizeText(customMailServerUsername), "MO2FA_CUSTOM_MAIL_SERVER_USERNAME"));
                settings.setCustomMailServerPassword(MoTwoFactorUtility.encryptString(MoTwoFactorUtility.sanitizeText(customMailServerPassword), "MO2FA_CUSTOM_MAIL_SERVER_PASSWORD"));
                settings.setCustomMailServerTls(BooleanUtils.toBoolean(customMailServerTls));
                // OTP length must parse and lie in 4 to 8, validity duration in 1 to 30, both
                // bounds inclusive: "06" parses to 6 and passes, "9" fails the range, and "six" or
                // null fails the parse. Failures are only logged, with no action error, and skip
                // storing subject, template, length and duration; the mail server settings above
                // are already stored by then.
                Boolean isError = false;
                try {
                    int number = Integer.parseInt(otpLength);
                    if (number > 8 || number < 4) {
                        LOGGER.error("Invalid OTP Length. The OTP Length must be between 4 to 8.");
                        isError = true;
                    }
                } catch (Exception e) {
                    LOGGER.error("Please enter valid OTP Length. OTP Length should be in number format.");
                    isError = true;
                }
                try {
                    int number = Integer.parseInt(otpValidityDuration);
                    if (number > 30 || number < 1) {
                        LOGGER.error("Invalid OTP Validity Duration. The OTP Validity Duration must be between 1 and 30.");
                        isError = true;
                    }
                } catch (Exception e) {
                    LOGGER.error("Please enter valid OTP Validity Duration. OTP Validity Duration date should be in number format.");
                    isError = true;
                }

                LOGGER.debug("emailSubject :"+emailSubject);
                LOGGER.debug("emailTemplate :"+emailTemplate);
                LOGGER.debug("otpLength :"+otpLength);
                LOGGER.debug("otpValidityDuration :"+otpValidityDuration);

                // Both strings are parsed again here; isError being false means both already
                // parsed once without error and passed their ranges.
                if (!isError) {
                    settings.setEmailSubject(emailSubject);
                    settings.setEmailTemplate(emailTemplate);
                    settings.setOtpLength(Integer.parseInt(otpLength));
                    settings.setOtpValidityDuration(Integer.parseInt(otpValidityDuration));
                    pluginHandler.validateMethodSettings();

                    LOGGER.info("Successfully save configuration");
                    pluginHandler.storeAdminsAuditLogs("OtpOverEmail","Method Settings Updated","-",request);
                    addActionMessage("Two Factor Settings Updated");
                }
            }
            // The WebAuthn values are stored as given with no checks, then read back into the same
            // fields by initializeConfig.
            if (pageAccessType.equals("readwrite") && BooleanUtils.toBoolean(webAuthnSettingsSubmitted)) {

                LOGGER.debug("attestationType :"+attestationType);
                LOGGER.debug("authenticatorType :"+authenticatorType);
                LOGGER.debug("userVerification :"+userVerification);
                LOGGER.debug("residentKey :"+residentKey);

                settings.setAttestationType(attestationType);
                settings.setAuthenticatorType(authenticatorType);
                settings.setUserVerification(userVerification);
                settings.setResidentKey(residentKey);
                pluginHandler.validateMethodSettings();

                pluginHandler.storeAdminsAuditLogs("WebAuthn", "Method Settings Updated", "-", request);
                LOGGER.info("Successfully save configuration");
                addActionMessage("Two Factor Settings Updated");
            }
            // Runs after all saves so the page shows stored values rather than what was typed; an
            // exception from it is caught below like a save failure, and the result is then input.
            initializeConfig();
            return "success";
        } catch (MoTwoFactorCommonPluginException e) {
            LOGGER.error("error :"+e.getMessage());
            this.addActionError(e.getMessage());
            return "input";
        }
        catch (Exception e) {
            LOGGER.error("error :"+e.getMessage());
            this.addActionError("An error occurred.");
            return "input";
        }
    }

    /**
     * Loads every field the page reads from the current user's own 2FA record, the global
     * settings, the handler's checks and the offline licence settings. It sets the session
     * attribute 2fa_verification to true on each run, makes one Duo preauth call when Duo settings
     * are configured, and writes the user record back only when primary method enforcement below
     * changes it.
     */
    private void initializeConfig(){
        LOGGER.debug("inside initializeConfig...");
        HttpSession session = ServletActionContext.getRequest().getSession();
        session.setAttribute("2fa_verification", true);

        String username = pluginConfiguration.getCurrentLoggedInUser();
        MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);

        enableTwoFactor= settings.getEnableTwoFactor();
        enableBackupMethod = settings.getEnableBackupMethod();
        // Each configured flag is a membership test on the user's configured method list by exact
        // name: a list [GoogleAuthenticator, BackupCode] makes googleAuthenticatorConfigured and
        // backupCodeConfigured true and the other method flags false.
        googleAuthenticatorConfigured = twoFactorUserClass.getConfigured2FAMethodsByUser().contains("GoogleAuthenticator");
        otpOverEmailConfigured = twoFactorUserClass.getConfigured2FAMethodsByUser().contains("OtpOverEmail");
        smtpConfigured = pluginHandler.isSmtpConfigured();
        otpOverSmsConfigured = twoFactorUserClass.getConfigured2FAMethodsByUser().contains("OtpOverSms");
        smsGatewayConfigured = pluginHandler.isSmsGatewayConfigured();
        duoPushNotificationConfigured = twoFactorUserClass.getConfigured2FAMethodsByUser().contains("DuoPushNotification");
        duoPushNotificationSettingsConfigured = pluginHandler.isDuoPushNotificationSettingsConfigured();
        securityQuestionConfigured = twoFactorUserClass.getConfigured2FAMethodsByUser().contains("SecurityQuestion");
        backupCodeConfigured = twoFactorUserClass.getConfigured2FAMethodsByUser().contains("BackupCode");
        u2fHardwareTokenConfigured= twoFactorUserClass.getConfigured2FAMethodsByUser().contains("YubikeyHardwareTokenAsU2F");
        // True when the base URL contains the text https anywhere; a null base URL gives false,
        // since StringUtils.contains accepts null.
        isSslSetup = StringUtils.contains(pluginConfiguration.getBaseUrl(), "https");
        webAuthnConfigured = twoFactorUserClass.getConfigured2FAMethodsByUser().contains("WebAuthn");
        currentLoggedInUser = pluginConfiguration.getCurrentLoggedInUser();
        displayEndUserReconfigurationPage = false;
        // Backup codes configured with 0 codes left gives true, configured with 3 left gives
        // false, and not configured gives false whatever the count.
        shouldShowBackupCodeWarning = backupCodeConfigured && (twoFactorUserClass.getBackupCodes().size() == 0);
        // getQuestionList also stores its result in questionList, so this assignment repeats what
        // the call has done.
        questionList = getQuestionList();
        total2faEnabledUsers = settings.getEnable2FAForUsersList().size();
        totalMethodsConfiguredByUser = twoFactorUserClass.getConfigured2FAMethodsByUser().size();
        allowToReconfigureMethod = settings.getAllowToReconfigureConfigured2faMethod();
        enableEnforceCurrentMethod = settings.getEnableEnforce2faMethodForUser();
        primaryMethodForUser = settings.getPrimary2faMethodForUser();
        showAllConfiguredMethodsDirectly = settings.getShowAllConfiguredMethodToUser();
        enableTwoFactorString = convertBooleanToString(enableTwoFactor);
        downloadBackupCodeUrl = pluginConfiguration.getDownloadBackupCodeUrl();
        showRemaining2FAMethodsAfterConfiguration = settings.getShowRemaining2FAMethodsAfterInlineRegistration();
        attestationType = settings.getAttestationType();
        authenticatorType = settings.getAuthenticatorType();
        userVerification = settings.getUserVerification();
        residentKey = settings.getResidentKey();
        shareSecretKey = settings.getEnableShareSecretKey();
        // The secret is filled only for a user with Google Authenticator configured; otherwise
        // secretKey keeps whatever it held. The stored secret is decrypted with the instance
        // encryption key, and replaceAll then reads the user's salt as a regular expression and
        // deletes every match; a null salt throws and ends in execute's generic catch.
        if(twoFactorUserClass.getConfigured2FAMethodsByUser().contains("GoogleAuthenticator")) {
            String encryptedSecret = twoFactorUserClass.getTotpSecret();
            String userSalt = twoFactorUserClass.getUserSalt();
            String decryptedString = MoTwoFactorUtility.decryptString(encryptedSecret, settings.getEncryptionKey());
            secretKey = decryptedString.replaceAll(userSalt, "");
            LOGGER.debug("Displayed secret key");
        }
        // Reset before the Duo call so it stays empty when Duo settings are missing or the call
        // fails.
        duoPushNotificationEnrollPortalUrl = "";

        HttpServletRequest request = ServletActionContext.getRequest();
        try {
            if(BooleanUtils.toBoolean(pluginHandler.isDuoPushNotificationSettingsConfigured())) {
                JsonObject jsonObject = pluginHandler.sendDuoPushNotificationPreauth(username, request);

                // A result of enroll, in any letter case, means the user still has to enrol, and
                // the response's enroll_portal_url is kept; every other result gives the marker
                // ENROLLED. A response lacking result, or lacking enroll_portal_url when enrolment
                // is due, throws, is logged below, and leaves the value empty.
                if (StringUtils.equalsIgnoreCase("enroll", jsonObject.get("result").getAsString())) {
                    duoPushNotificationEnrollPortalUrl = jsonObject.get("enroll_portal_url").getAsString();
                } else {
                    duoPushNotificationEnrollPortalUrl = "ENROLLED";
                }
            }
        }catch (Exception e){
            LOGGER.error("Error while sending Duo Push Notification pre auth request" + e);
        }

        // Switches the user's current method to the primary one and saves the record, only when
        // the user has already configured that method and the current one differs ignoring case.
        // With configured [OtpOverEmail, WebAuthn], primary WebAuthn and current OtpOverEmail,
        // current becomes WebAuthn; with primary SecurityQuestion nothing changes.
        // enableEnforceCurrentMethod is unboxed here, so a null setting throws.
        if (enableEnforceCurrentMethod && twoFactorUserClass.getConfigured2FAMethodsByUser().contains(primaryMethodForUser) && !StringUtils.equalsIgnoreCase(twoFactorUserClass.getCurrent2FAMethod(), primaryMethodForUser) ) {
            twoFactorUserClass.setCurrent2FAMethod(primaryMethodForUser);
            pluginConfiguration.setUserSettings(username, twoFactorUserClass);
        }
        // Read after the enforcement step so the page shows a method it has just set.
        currentDefault2faMethod = twoFactorUserClass.getCurrent2FAMethod();
        showWelcomePrompt = settings.getShowWelcomePrompt();
        showWelcomePromptString = convertBooleanToString(showWelcomePrompt);
        isDatacenter = offlineLicenseSettings.isDatacenter();
        isValidOfflineLicenseConfigured  = offlineLicenseSettings.getIsValidLicenseFileConfigured();
        daysLeftToExpire= offlineLicenseSettings.getDaysLeftToExpire(offlineLicenseSettings.getMOLicenseExpiryDate());
        // Keeps only the text before the first space of the stored expiry value; a value with no
        // space is kept whole.
        licenseExpiryDate =  offlineLicenseSettings.getMOLicenseExpiryDate().split(" ")[0];
        twoFactorForMobileAuthn = settings.getTwoFactorForMobileAuthn();
        twoFactorForsecurityQuestion = settings.getTwoFactorForSecurityQuestion();
        twoFactorForYubikey = settings.getTwoFactorForYubikey();
        twoFactorForWebAuthn = settings.getTwoFactorForWebAuthn();
        twoFactorForOtpOverSms = settings.getTwoFactorForOtpOverSms();
        twoFactorForOtpOverEmail = settings.getTwoFactorForOtpOverEmail();
        twoFactorForDuopush = settings.getTwoFactorForDuopush();
        backupMethodForUserList = settings.getBackupMethodForUserList();
        twoFactorMethodForUserList = settings.get2FAMethodForUserList();
        twoFactorForBackup = settings.getTwoFactorForBackup();
        appLabel = settings.getAppLabel("Bamboo");
        showSupportedAppPopup = settings.getShowSupportedAppPopup();
        enableShareSecretKey = settings.getEnableShareSecretKey();
        duoPushNotificationIntegrationKey = settings.getDuoPushNotificationIntegrationKey();
        duoPushNotificationSecretKey = settings.getDuoPushNotificationSecretKey();
        duoPushNotificationHostName = settings.getDuoPushNotificationHostName();
        smsGateway = settings.getSmsGateway();
        customerKey = settings.getCustomerKey();
        apiKey = settings.getApiKey();
        smsGatewayUrl = settings.getSmsGatewayUrl();
        smsTemplate = settings.getSmsTemplate();
        emailTemplate = settings.getEmailTemplate();
        emailSubject = settings.getEmailSubject();
        otpValidityDuration = settings.getOtpValidityDuration().toString();
        otpLength = settings.getOtpLength().toString();
        isDatacenter = offlineLicenseSettings.isDatacenter();
        isValidOfflineLicenseConfigured  = offlineLicenseSettings.getIsValidLicenseFileConfigured();
        daysLeftToExpire= offlineLicenseSettings.getDaysLeftToExpire(offlineLicenseSettings.getMOLicenseExpiryDate());
        licenseExpiryDate =  offlineLicenseSettings.getMOLicenseExpiryDate().split(" ")[0];
        // SAL gives null for a username with no profile, and getEmail would then throw into
        // execute's generic catch.
        UserProfile userProfile = userManager.getUserProfile(username);
        adminEmail = userProfile.getEmail();
        enable2FAForAllUsers = settings.getEnable2FAForAllUsers();
        isAdmin = pluginHandler.isSystemAdministrator();
        multiLingualSupportToggle = settings.getMultiLingualSupportToggle();

        customMailServer = settings.getCustomMailServer();
        customMailServerHostName = settings.getCustomMailServerHostName();
        customMailServerProtocol = settings.getCustomMailServerProtocol();
        customMailServerFromAddress = settings.getCustomMailServerFromAddress();
        customMailServerSmtpPort = settings.getCustomMailServerSmtpPort();
        // Decrypted with the same fixed second arguments that execute used to encrypt them.
        customMailServerUsername = MoTwoFactorUtility.decryptString(settings.getCustomMailServerUsername(), "MO2FA_CUSTOM_MAIL_SERVER_USERNAME");
        customMailServerPassword = MoTwoFactorUtility.decryptString(settings.getCustomMailServerPassword(), "MO2FA_CUSTOM_MAIL_SERVER_PASSWORD");
        customMailServerTls = settings.getCustomMailServerTls();

        defaultCountryCode = settings.getDefaultContryCode();
        // OTP Over SMS Advanced Setting
        otpOverSmsGatewayReqHeaders = settings.getOtpOverSmsGatewayReqHeaders();
        // Both branches give the map's size, so an empty map gives 0.
        if (otpOverSmsGatewayReqHeaders.keySet().isEmpty()) {
            totalReqHeaders = 0;
        } else {
            totalReqHeaders = otpOverSmsGatewayReqHeaders.keySet().size();
        }
        // Read back so the page shows what is stored, including the stored basic-auth password and
        // bearer token.
        gatewayMethod = settings.getOtpOverSmsGatewayMethod();
        gatewayAuthMethod = settings.getOtpOverSmsGatewayAuthMethod();
        gatewayBasicAuthUsername = settings.getOtpOverSmsGatewayAuthBasicauthUsername();
        gatewayBasicAuthPassword = settings.getOtpOverSmsGatewayAuthBasicauthPassword();
        gatewayBearerToken = settings.getOtpOverSmsGatewayAuthBearerToken();
        gatewayApiKey = settings.getOtpOverSmsGatewayAuthAPIKey();
        gatewayRequestBody = settings.getOtpOverSmsGatewayBody();
        gatewayBodyType = settings.getOtpOverSmsGatewayBodyType();
    }

    //get the request url
    private URI getUri(HttpServletRequest request) {
        // Rebuilds the full URL of this request, adding the query string after ? when there is
        // one, so the login page can return the caller here. getRequestURL builds a new buffer
        // each call, so appending leaves the request unchanged.
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        // URI.create throws IllegalArgumentException on text that is not a valid URI; since
        // execute calls this before its try, that exception leaves execute uncaught.
        return URI.create(builder.toString());
    }

    public Boolean getSettingsSubmitted() {
        return settingsSubmitted;
    }

    public void setSettingsSubmitted(Boolean settingsSubmitted) {
        this.settingsSubmitted = settingsSubmitted;
    }

    public Boolean getEnableTwoFactor() {
        return enableTwoFactor;
    }

    public void setEnableTwoFactor(Boolean enableTwoFactor) {
        this.enableTwoFactor = enableTwoFactor;
    }

    public Boolean getEnableBackupMethod() {
        return enableBackupMethod;
    }

    public void setEnableBackupMethod(Boolean enableBackupMethod) {
        this.enableBackupMethod = enableBackupMethod;
    }

    public String getSetQR() {
        return setQR;
    }

    public void setSetQR(String setQR) {
        this.setQR = setQR;
    }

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

    public String[] getBackupMethodForUser() {
        return backupMethodForUser;
    }

    public void setBackupMethodForUser(String[] backupMethodForUser) {
        this.backupMethodForUser = backupMethodForUser;
    }

    public List<String> getBackupMethodForUserList() { return backupMethodForUserList; }

    public void setBackupMethodForUserList(List<String> backupMethodForUserList) { this.backupMethodForUserList = backupMethodForUserList; }

    public String getQrcode() {
        return qrcode;
    }

    public void setQrcode(String qrcode) {
        this.qrcode = qrcode;
    }

    public Boolean getGoogleAuthenticatorConfigured() {
        return googleAuthenticatorConfigured;
    }

    public void setGoogleAuthenticatorConfigured(Boolean googleAuthenticatorConfigured) {
        this.googleAuthenticatorConfigured = googleAuthenticatorConfigured;
    }


    public Boolean getSecurityQuestionConfigured() { return securityQuestionConfigured; }

    public void setSecurityQuestionConfigured(Boolean securityQuestionConfigured) { this.securityQuestionConfigured = securityQuestionConfigured; }

    /**
     * Labels run from Question 1 up to the difference of the two constants: a difference of 3
     * gives Question 1, Question 2 and Question 3, and zero or less gives an empty list. The list
     * is built anew on each call.
     */
    public List<String> getSecurityQuestionNumber() {
        int securityQuestionCount = MoTwoFactorCommonPluginConstants.MO2FA_SECURITY_QUESTION_COUNT - MoTwoFactorCommonPluginConstants.MO2FA_SECURITY_CUSTOM_QUESTION_COUNT;
        List<String> securityQuestionNumber = new ArrayList<String>();
        for (int i = 1; i <= securityQuestionCount ; i++) {
            securityQuestionNumber.add("Question "+ i);
        }
        return securityQuestionNumber;
    }

    /**
     * Refreshes questionList from MoTwoFactorUtility on every call, so a list given through
     * setQuestionList is replaced the next time this getter runs.
     */
    public List<String> getQuestionList() {
        questionList = MoTwoFactorUtility.getQuestionList();
        return questionList;
    }

    public void setQuestionList(List<String> questionList) {
        this.questionList = questionList;
    }

    public String getXsrfToken() {
        return xsrfToken;
    }

    public void setXsrfToken(String xsrfToken) {
        this.xsrfToken = xsrfToken;
    }

    public Integer getTotal2faEnabledUsers() {
        return total2faEnabledUsers;
    }

    public void setTotal2faEnabledUsers(Integer total2faEnabledUsers) {
        this.total2faEnabledUsers = total2faEnabledUsers;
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

    private void initializeQrCode(MoTwoFactorCommonUserSettings twoFactorUserClass) {
        String username = pluginConfiguration.getCurrentLoggedInUser();
        secretKey = MoTwoFactorUtility.generateKey();
        HttpSession session = ServletActionContext.getRequest().getSession();
        if (session.getAttribute("2fa_secret") != null && !StringUtils.isBlank((String)session.getAttribute("2fa_secret"))) {
            secretKey = (String) session.getAttribute("2fa_secret");
            secretKey = MoTwoFactorUtility.sanitizeText(secretKey);
        }else{
            session.setAttribute("2fa_secret",secretKey);
        }
        qrcode = MoTwoFactorUtility.generateQrCode(secretKey, username, settings.getAppLabel("Bamboo"));

        session.setAttribute("2fa_qrcode", qrcode);

        if (StringUtils.isBlank(twoFactorUserClass.getUserSalt())) {
            String userSpecific_salt_key = MoTwoFactorUtility.generateRandomString(10);
            twoFactorUserClass.setUserSalt(userSpecific_salt_key);
        }

        String confluenceInstanceKeyValue = settings.getEncryptionKey();
        if (StringUtils.isEmpty(confluenceInstanceKeyValue)) {
            String confluence_instance_key = MoTwoFactorUtility.generateRandomString(10);
            pluginConfiguration.setEncryptionKey(confluence_instance_key);
        }
        pluginConfiguration.setUserSettings(username, twoFactorUserClass);
        session.setAttribute("2fa_verification",true);
    }
    public Integer getTotalConfiguredMethods() {
        return totalConfiguredMethods;
    }

    /**
     * This and the other getShouldShow getters always return true; nothing in this class turns any
     * of them off.
     */
    public Boolean getShouldShowSecurityQuestion() {
        return true;
    }

    public Boolean getShouldShowBackupCode() {
        return true;
    }

    public Boolean getShouldShowOtpOverEmail() {
        return true;
    }

    public Boolean getShouldShowOtpOverSms() {
        return true;
    }

    public Boolean getShouldShowU2FHardwareToken(){
        return true;
    }

    public Boolean getShouldShowDuoPushNotification(){
        return true;
    }

    public Boolean getShouldShowGoogleAuthenticator() {
        return true;
    }

    public String getEnableTwoFactorString() {
        return enableTwoFactorString;
    }

    public void setEnableTwoFactorString(String enableTwoFactorString) {
        this.enableTwoFactorString = enableTwoFactorString;
    }

    /**
     * BooleanUtils.toBoolean maps null to false, so a missing setting shows as "false" rather than
     * failing.
     */
    private String convertBooleanToString(Boolean booleanValue) {
        if (BooleanUtils.toBoolean(booleanValue)) {
            return "true";
        }else {
            return "false";
        }
    }

    /**
     * After initializeConfig, holds the user's decrypted TOTP secret with the salt removed when
     * Google Authenticator is configured.
     */
    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public Boolean getBackupCodeConfigured() {
        return backupCodeConfigured;
    }

    public void setBackupCodeConfigured(Boolean backupCodeConfigured) {
        this.backupCodeConfigured = backupCodeConfigured;
    }

    public Boolean getShouldShowBackupCodeWarning() {
        return shouldShowBackupCodeWarning;
    }

    public void setShouldShowBackupCodeWarning(Boolean shouldShowBackupCodeWarning) {
        this.shouldShowBackupCodeWarning = shouldShowBackupCodeWarning;
    }

    public void setTotalConfiguredMethods(int totalConfiguredMethods) {
        this.totalConfiguredMethods = totalConfiguredMethods;
    }

    public void setDownloadBackupCodeUrl(String downloadBackupCodeUrl) {
        this.downloadBackupCodeUrl = downloadBackupCodeUrl;
    }

    public String getDownloadBackupCodeUrl() {
        return this.downloadBackupCodeUrl;
    }

    public Integer getTotalMethodsConfiguredByUser() {
        return totalMethodsConfiguredByUser;
    }

    public void setTotalMethodsConfiguredByUser(Integer totalMethodsConfiguredByUser) {
        this.totalMethodsConfiguredByUser = totalMethodsConfiguredByUser;
    }

    public String[] getTwoFactorMethodForUser()  {
        return twoFactorMethodForUser;
    }

    public void setTwoFactorMethodForUser(String[] twoFactorMethodForUser) {
        this.twoFactorMethodForUser = twoFactorMethodForUser;
    }

    /**
     * Loaded in initializeConfig from settings.get2FAMethodForUserList.
     */
    public List<String> getTwoFactorMethodForUserList() {
        return twoFactorMethodForUserList;
    }

    public void setTwoFactorMethodForUserList(List<String> twoFactorMethodForUserList) {
        this.twoFactorMethodForUserList = twoFactorMethodForUserList;
    }

    public Boolean getSmtpConfigured() {
        return smtpConfigured;
    }

    public void setSmtpConfigured(Boolean smtpConfigured) {
        this.smtpConfigured = smtpConfigured;
    }

    public Boolean getOtpOverEmailConfigured() {
        return otpOverEmailConfigured;
    }

    public void setOtpOverEmailConfigured(Boolean otpOverEmailConfigured) {
        this.otpOverEmailConfigured = otpOverEmailConfigured;
    }

    public String getOtpOverEmailConfiguredString() {
        return otpOverEmailConfiguredString;
    }

    public void setOtpOverEmailConfiguredString(String otpOverEmailConfiguredString) {
        this.otpOverEmailConfiguredString = otpOverEmailConfiguredString;
    }

    public Boolean getSmsGatewayConfigured() {
        return smsGatewayConfigured;
    }

    public void setSmsGatewayConfigured(Boolean smsGatewayConfigured) {
        this.smsGatewayConfigured = smsGatewayConfigured;
    }

    public Boolean getOtpOverSmsConfigured() {
        return otpOverSmsConfigured;
    }

    public void setOtpOverSmsConfigured(Boolean otpOverSmsConfigured) {
        this.otpOverSmsConfigured = otpOverSmsConfigured;
    }

    public String getCurrentDefault2faMethod() {
        return currentDefault2faMethod;
    }

    public void setCurrentDefault2faMethod(String currentDefault2faMethod) {
        this.currentDefault2faMethod = currentDefault2faMethod;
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

    public String getPrimaryMethodForUser() {
        return primaryMethodForUser;
    }

    public void setPrimaryMethodForUser(String primaryMethodForUser) {
        this.primaryMethodForUser = primaryMethodForUser;
    }

    public Boolean getShowAllConfiguredMethodsDirectly() {
        return showAllConfiguredMethodsDirectly;
    }

    public void setShowAllConfiguredMethodsDirectly(Boolean showAllConfiguredMethodsDirectly) {
        this.showAllConfiguredMethodsDirectly = showAllConfiguredMethodsDirectly;
    }


    public Boolean getU2fHardwareTokenConfigured() {
        return u2fHardwareTokenConfigured;
    }

    public void setU2fHardwareTokenConfigured(Boolean u2fHardwareTokenConfigured) {
        this.u2fHardwareTokenConfigured = u2fHardwareTokenConfigured;
    }

    public Boolean getIsSslSetup() {
        return isSslSetup;
    }

    public void setIsSslSetup(Boolean sslSetup) {
        isSslSetup = sslSetup;
    }

    public Boolean getShowRemaining2FAMethodsAfterConfiguration() {
        return showRemaining2FAMethodsAfterConfiguration;
    }

    public void setShowRemaining2FAMethodsAfterConfiguration(Boolean showRemaining2FAMethodsAfterConfiguration) {
        this.showRemaining2FAMethodsAfterConfiguration = showRemaining2FAMethodsAfterConfiguration;
    }

    public String getAttestationType() {
        return attestationType;
    }

    public void setAttestationType(String attestationType) {
        this.attestationType = attestationType;
    }

    public String getAuthenticatorType() {
        return authenticatorType;
    }

    public void setAuthenticatorType(String authenticatorType) {
        this.authenticatorType = authenticatorType;
    }

    public String getUserVerification() {
        return userVerification;
    }

    public void setUserVerification(String userVerification) {
        this.userVerification = userVerification;
    }

    public String getResidentKey() {
        return residentKey;
    }

    public void setResidentKey(String residentKey) {
        this.residentKey = residentKey;
    }

    public Boolean getDuoPushNotificationConfigured() {
        return duoPushNotificationConfigured;
    }

    public void setDuoPushNotificationConfigured(Boolean duoPushNotificationConfigured) {
        this.duoPushNotificationConfigured = duoPushNotificationConfigured;
    }

    public Boolean getDuoPushNotificationSettingsConfigured() {
        return duoPushNotificationSettingsConfigured;
    }

    public void setDuoPushNotificationSettingsConfigured(Boolean duoPushNotificationSettingsConfigured) {
        this.duoPushNotificationSettingsConfigured = duoPushNotificationSettingsConfigured;
    }

    /**
     * Empty, the marker ENROLLED, or an enrol portal URL, as set in initializeConfig.
     */
    public String getDuoPushNotificationEnrollPortalUrl() {
        return duoPushNotificationEnrollPortalUrl;
    }

    public void setDuoPushNotificationEnrollPortalUrl(String duoPushNotificationEnrollPortalUrl) {
        this.duoPushNotificationEnrollPortalUrl = duoPushNotificationEnrollPortalUrl;
    }


    public Boolean getShowWelcomePrompt() {
        return showWelcomePrompt;
    }

    public void setShowWelcomePrompt(Boolean showWelcomePrompt) {
        this.showWelcomePrompt = showWelcomePrompt;
    }

    public String getShowWelcomePromptString() {
        return showWelcomePromptString;
    }

    public void setShowWelcomePromptString(String showWelcomePromptString) {
        this.showWelcomePromptString = showWelcomePromptString;
    }

    public Boolean getShareSecretKey() {
        return shareSecretKey;
    }

    public void setShareSecretKey(Boolean shareSecretKey) {
        this.shareSecretKey = shareSecretKey;
    }

    public Boolean getShouldShowWebAuthn() {
        return true;
    }

    public Boolean getWebAuthnConfigured() {
        return webAuthnConfigured;
    }

    public void setWebAuthnConfigured(Boolean webAuthnConfigured) {
        this.webAuthnConfigured = webAuthnConfigured;
    }
    public String getCurrentLoggedInUser() {
        return currentLoggedInUser;
    }

    public void setCurrentLoggedInUser(String currentLoggedInUser) {
        this.currentLoggedInUser = currentLoggedInUser;
    }

    public Boolean getDisplayEndUserReconfigurationPage() {
        return displayEndUserReconfigurationPage;
    }

    public void setDisplayEndUserReconfigurationPage(Boolean displayEndUserReconfigurationPage) {
        this.displayEndUserReconfigurationPage = displayEndUserReconfigurationPage;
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

    public void setIsValidOfflineLicenseConfigured(Boolean offlineLicensevalid) {
        isValidOfflineLicenseConfigured = offlineLicensevalid;
    }

    /**
     * Stays 0 until initializeConfig fills it from the stored expiry value.
     */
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

    public Boolean getTwoFactorForMobileAuthn() {
        return twoFactorForMobileAuthn;
    }

    public void setTwoFactorForMobileAuthn(Boolean twoFactorForMobileAuthn) {
        this.twoFactorForMobileAuthn = twoFactorForMobileAuthn;
    }

    public Boolean getTwoFactorForsecurityQuestion() {
        return twoFactorForsecurityQuestion;
    }

    public void setTwoFactorForsecurityQuestion(Boolean twoFactorForsecurityQuestion) {
        this.twoFactorForsecurityQuestion = twoFactorForsecurityQuestion;
    }

    public Boolean getTwoFactorForYubikey() {
        return twoFactorForYubikey;
    }

    public void setTwoFactorForYubikey(Boolean twoFactorForYubikey) {
        this.twoFactorForYubikey = twoFactorForYubikey;
    }

    public Boolean getTwoFactorForDuopush() {
        return twoFactorForDuopush;
    }

    public void setTwoFactorForDuopush(Boolean twoFactorForDuopush) {
        this.twoFactorForDuopush = twoFactorForDuopush;
    }

    public Boolean getTwoFactorForOtpOverEmail() {
        return twoFactorForOtpOverEmail;
    }

    public void setTwoFactorForOtpOverEmail(Boolean twoFactorForOtpOverEmail) {
        this.twoFactorForOtpOverEmail = twoFactorForOtpOverEmail;
    }

    public Boolean getTwoFactorForOtpOverSms() {
        return twoFactorForOtpOverSms;
    }

    public void setTwoFactorForOtpOverSms(Boolean twoFactorForOtpOverSms) {
        this.twoFactorForOtpOverSms = twoFactorForOtpOverSms;
    }

    public Boolean getTwoFactorForWebAuthn() {
        return twoFactorForWebAuthn;
    }

    public void setTwoFactorForWebAuthn(Boolean twoFactorForWebAuthn) {
        this.twoFactorForWebAuthn = twoFactorForWebAuthn;
    }

    public Boolean getTwoFactorForBackup() {
        return twoFactorForBackup;
    }

    public void setTwoFactorForBackup(Boolean twoFactorForBackup) {
        this.twoFactorForBackup = twoFactorForBackup;
    }

    public String getAppLabel() {
        return appLabel;
    }

    public void setAppLabel(String appLabel) {
        this.appLabel = appLabel;
    }

    public Boolean getShowSupportedAppPopup() {
        return showSupportedAppPopup;
    }

    public void setShowSupportedAppPopup(Boolean showSupportedAppPopup) {
        this.showSupportedAppPopup = showSupportedAppPopup;
    }

    public Boolean getEnableShareSecretKey() {
        return enableShareSecretKey;
    }

    public void setEnableShareSecretKey(Boolean enableShareSecretKey) {
        this.enableShareSecretKey = enableShareSecretKey;
    }

    public String getDuoPushNotificationIntegrationKey() {
        return duoPushNotificationIntegrationKey;
    }

    public void setDuoPushNotificationIntegrationKey(String duoPushNotificationIntegrationKey) {
        this.duoPushNotificationIntegrationKey = duoPushNotificationIntegrationKey;
    }

    public String getDuoPushNotificationSecretKey() {
        return duoPushNotificationSecretKey;
    }

    public void setDuoPushNotificationSecretKey(String duoPushNotificationSecretKey) {
        this.duoPushNotificationSecretKey = duoPushNotificationSecretKey;
    }

    public String getDuoPushNotificationHostName() {
        return duoPushNotificationHostName;
    }

    public void setDuoPushNotificationHostName(String duoPushNotificationHostName) {
        this.duoPushNotificationHostName = duoPushNotificationHostName;
    }

    public String getSmsGateway() {
        return smsGateway;
    }

    public void setSmsGateway(String smsGateway) {
        this.smsGateway = smsGateway;
    }

    /**
     * Builds a new two-entry list on every call, so a list set through setSmsGatewayOptions is
     * replaced on the next read.
     */
    public ArrayList getSmsGatewayOptions() {
        smsGatewayOptions = new ArrayList();
        smsGatewayOptions.add("lanviRio Gateway");
        smsGatewayOptions.add("Custom Gateway");
        return smsGatewayOptions;
    }

    public void setSmsGatewayOptions(ArrayList smsGatewayOptions) {
        this.smsGatewayOptions = smsGatewayOptions;
    }

    public String getCustomerKey() {
        return customerKey;
    }

    public void setCustomerKey(String customerKey) {
        this.customerKey = customerKey;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getSmsGatewayUrl() {
        return smsGatewayUrl;
    }

    public void setSmsGatewayUrl(String smsGatewayUrl) {
        this.smsGatewayUrl = smsGatewayUrl;
    }

    public String getSmsTemplate() {
        return smsTemplate;
    }

    public void setSmsTemplate(String smsTemplate) {
        this.smsTemplate = smsTemplate;
    }

    public String getEmailTemplate() {
        return emailTemplate;
    }

    public void setEmailTemplate(String emailTemplate) {
        this.emailTemplate = emailTemplate;
    }

    public String getOtpValidityDuration() {
        return otpValidityDuration;
    }

    public void setOtpValidityDuration(String otpValidityDuration) {
        this.otpValidityDuration = otpValidityDuration;
    }

    public String getOtpLength() {
        return otpLength;
    }

    public void setOtpLength(String otpLength) {
        this.otpLength = otpLength;
    }

    public String getEmailSubject() {
        return emailSubject;
    }

    public void setEmailSubject(String emailSubject) {
        this.emailSubject = emailSubject;
    }

    public Boolean getOtpOverSmsSettingsSubmitted() {
        return otpOverSmsSettingsSubmitted;
    }

    public void setOtpOverSmsSettingsSubmitted(Boolean otpOverSmsSettingsSubmitted) {
        this.otpOverSmsSettingsSubmitted = otpOverSmsSettingsSubmitted;
    }

    public String getAdminEmail() {
        return adminEmail;
    }

    public void setAdminEmail(String adminEmail) {
        this.adminEmail = adminEmail;
    }

    public Boolean getEnable2FAForAllUsers() {
        return enable2FAForAllUsers;
    }

    public void setEnable2FAForAllUsers(Boolean enable2FAForAllUsers) {
        this.enable2FAForAllUsers = enable2FAForAllUsers;
    }
    public Boolean getDuoPushSettingsSubmitted() {
        return duoPushSettingsSubmitted;
    }

    public void setDuoPushSettingsSubmitted(Boolean duoPushSettingsSubmitted) {
        this.duoPushSettingsSubmitted = duoPushSettingsSubmitted;
    }

    public Boolean getOtpOverEmailSettingsSubmitted() {
        return otpOverEmailSettingsSubmitted;
    }

    public void setOtpOverEmailSettingsSubmitted(Boolean otpOverEmailSettingsSubmitted) {
        this.otpOverEmailSettingsSubmitted = otpOverEmailSettingsSubmitted;
    }

    public Boolean getWebAuthnSettingsSubmitted() {
        return webAuthnSettingsSubmitted;
    }

    public void setWebAuthnSettingsSubmitted(Boolean webAuthnSettingsSubmitted) {
        this.webAuthnSettingsSubmitted = webAuthnSettingsSubmitted;
    }

    public String getPageAccessType() {
        return pageAccessType;
    }

    public void setPageAccessType(String pageAccessType) {
        this.pageAccessType = pageAccessType;
    }

    /**
     * Set from pluginHandler.isSystemAdministrator in initializeConfig, separate from the
     * userManager.isAdmin test that execute uses for access.
     */
    public Boolean getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(Boolean admin) {
        isAdmin = admin;
    }

    public List<String> getPagesAccessibleToUser() {
        return pagesAccessibleToUser;
    }

    public void setPagesAccessibleToUser(List<String> pagesAccessibleToUser) {
        this.pagesAccessibleToUser = pagesAccessibleToUser;
    }

    public Boolean getMultiLingualSupportToggle() {
        return multiLingualSupportToggle;
    }

    public void setMultiLingualSupportToggle(Boolean multiLingualSupportToggle) {
        this.multiLingualSupportToggle = multiLingualSupportToggle;
    }

    public String getDefaultCountryCode() {
        return defaultCountryCode;
    }

    public void setDefaultCountryCode(String defaultCountryCode) {
        this.defaultCountryCode = defaultCountryCode;
    }

    public Boolean getCustomMailServer() {
        return customMailServer;
    }

    public void setCustomMailServer(Boolean customMailServer) {
        this.customMailServer = customMailServer;
    }

    public String getCustomMailServerProtocol() {
        return customMailServerProtocol;
    }

    public void setCustomMailServerProtocol(String customMailServerProtocol) {
        this.customMailServerProtocol = customMailServerProtocol;
    }

    public String getCustomMailServerHostName() {
        return customMailServerHostName;
    }

    public void setCustomMailServerHostName(String customMailServerHostName) {
        this.customMailServerHostName = customMailServerHostName;
    }

    public String getCustomMailServerSmtpPort() {
        return customMailServerSmtpPort;
    }

    public void setCustomMailServerSmtpPort(String customMailServerSmtpPort) {
        this.customMailServerSmtpPort = customMailServerSmtpPort;
    }

    public String getCustomMailServerFromAddress() {
        return customMailServerFromAddress;
    }

    public void setCustomMailServerFromAddress(String customMailServerFromAddress) {
        this.customMailServerFromAddress = customMailServerFromAddress;
    }

    /**
     * Holds the decrypted username after initializeConfig; execute encrypts whatever is bound here
     * before storing it.
     */
    public String getCustomMailServerUsername() {
        return customMailServerUsername;
    }

    public void setCustomMailServerUsername(String customMailServerUsername) {
        this.customMailServerUsername = customMailServerUsername;
    }

    /**
     * Plain text on the action, like the username; execute encrypts it before storing and
     * initializeConfig decrypts the stored value back into this field.
     */
    public String getCustomMailServerPassword() {
        return customMailServerPassword;
    }

    public void setCustomMailServerPassword(String customMailServerPassword) {
        this.customMailServerPassword = customMailServerPassword;
    }

    public Boolean getCustomMailServerTls() {
        return customMailServerTls;
    }

    public void setCustomMailServerTls(Boolean customMailServerTls) {
        this.customMailServerTls = customMailServerTls;
    }

    public Map<String, String> getOtpOverSmsGatewayReqHeaders() {
        return otpOverSmsGatewayReqHeaders;
    }

    public void setOtpOverSmsGatewayReqHeaders(Map<String, String> otpOverSmsGatewayReqHeaders) {
        this.otpOverSmsGatewayReqHeaders = otpOverSmsGatewayReqHeaders;
    }

    /**
     * execute parses the totalReqHeaders request parameter itself rather than relying on this
     * setter, and initializeConfig resets the value to the stored header count.
     */
    public int getTotalReqHeaders() {
        return totalReqHeaders;
    }

    public void setTotalReqHeaders(int totalReqHeaders) {
        this.totalReqHeaders = totalReqHeaders;
    }

    public String getGatewayMethod() {
        return gatewayMethod;
    }

    public void setGatewayMethod(String gatewayMethod) {
        this.gatewayMethod = gatewayMethod;
    }

    public String getGatewayAuthMethod() {
        return gatewayAuthMethod;
    }

    public void setGatewayAuthMethod(String gatewayAuthMethod) {
        this.gatewayAuthMethod = gatewayAuthMethod;
    }

    public String getGatewayBasicAuthUsername() {
        return gatewayBasicAuthUsername;
    }

    public void setGatewayBasicAuthUsername(String gatewayBasicAuthUsername) {
        this.gatewayBasicAuthUsername = gatewayBasicAuthUsername;
    }

    public String getGatewayBasicAuthPassword() {
        return gatewayBasicAuthPassword;
    }

    public void setGatewayBasicAuthPassword(String gatewayBasicAuthPassword) {
        this.gatewayBasicAuthPassword = gatewayBasicAuthPassword;
    }

    public String getGatewayBearerToken() {
        return gatewayBearerToken;
    }

    public void setGatewayBearerToken(String gatewayBearerToken) {
        this.gatewayBearerToken = gatewayBearerToken;
    }

    public String getGatewayApiKey() {
        return gatewayApiKey;
    }

    public void setGatewayApiKey(String gatewayApiKey) {
        this.gatewayApiKey = gatewayApiKey;
    }

    public String getGatewayRequestBody() {
        return gatewayRequestBody;
    }

    public void setGatewayRequestBody(String gatewayRequestBody) {
        this.gatewayRequestBody = gatewayRequestBody;
    }

    /**
     * execute stores the body type straight from the body_type parameter; only initializeConfig
     * writes this field.
     */
    public String getGatewayBodyType() {
        return gatewayBodyType;
    }

    public void setGatewayBodyType(String gatewayBodyType) {
        this.gatewayBodyType = gatewayBodyType;
    }
}
