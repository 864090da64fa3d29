/*
 * Renders and saves the admin 2FA configuration page. doGet and doPost both require a remote user
 * who is an admin or has any access level for "Basic_Configuration". They send unregistered or
 * unlicensed installs to the login or verify pages, and 2FA is switched off before each of those
 * redirects. doPost can also store the OTP-over-SMS gateway fields before it renders. Both render
 * configure.vm from the map that initializeConfig builds. Building that map also writes state: it
 * creates or reuses a pending TOTP secret in the session, enforces the admin's primary method, and
 * removes methods from the enabled lists when HTTPS, Duo settings, an SMS gateway or a mail server
 * is missing. message and errorMessage are instance fields. Each request clears them first, and
 * initializeConfig reads them later, so they must be set before it runs.
 */
package com.lanvirio.twofactor.crowd.action;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.user.UserRole;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.gson.JsonObject;
import com.lanvirio.twofactor.crowd.MoTwoFactorCrowdPluginSettings;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginConstants;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;
import com.lanvirio.twofactor.crowd.utility.MoTwoFactorUtility;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorSettingsAction extends HttpServlet {
    private static final Log LOGGER = LogFactory.getLog(MoTwoFactorSettingsAction.class);
    private static final String CONFIGURE_VM_PATH = "/templates/com/lanvirio/twofactor/crowd/configure.vm";
    private TemplateRenderer renderer;
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorCrowdPluginSettings crowdPluginSettings;
    /**
     * Feedback text for the rendered page. It is cleared on every request, and doPost only sends
     * it to the template when it is non-blank, in which case it wins over errorMessage.
     */
    public String message = "";
    /**
     * Validation errors collected during doPost. A fresh list is created per request. It only
     * reaches the template as the separate errorMessage entry when message is blank.
     */
    public ArrayList errorMessage;
    private UserManager userManager;
    private LoginUriProvider loginUriProvider;
    /**
     * A fixed count handed to the template as totalConfiguredMethods. No shown code changes it.
     */
    private int totalConfiguredMethods = 8;
    /**
     * Holds the stored welcome-prompt flag as it was before initializeConfig clears it, so the
     * prompt is rendered on exactly one page load.
     */
    private Boolean showWelcomePrompt;

    //Constructor
    public MoTwoFactorSettingsAction(MoTwoFactorCommonPluginSettings settings,
                                     MoTwoFactorPluginHandler pluginHandler,
                                     UserManager userManager,
                                     TemplateRenderer renderer,
                                     LoginUriProvider loginUriProvider,
                                     MoTwoFactorPluginConfiguration pluginConfiguration,
                                     MoTwoFactorCrowdPluginSettings crowdPluginSettings) {
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.userManager = userManager;
        this.renderer = renderer;
        this.loginUriProvider = loginUriProvider;
        this.pluginConfiguration = pluginConfiguration;
        this.crowdPluginSettings = crowdPluginSettings;

    }

    /**
     * GET path. It performs the access, registration and license checks, then renders the page
     * with no stored changes apart from those made inside initializeConfig.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorSettingsAction Servlet doGet() called.");
        UserProfile user = userManager.getRemoteUser();
        this.message = "";
        this.errorMessage = new ArrayList();
        // Any non-empty access type lets a non-admin view the page. Only the exact value
        // "readwrite" lets doPost save the SMS fields.
        String pageAccessType = this.pluginHandler.getPageAccessForCurrentUser("Basic_Configuration");
        if (user != null && (this.userManager.isAdmin(user.getUserKey()) || StringUtils.isNotEmpty(pageAccessType))) {
            // Every redirect is followed by return, because sendRedirect commits the response and
            // rendering afterwards would write to a committed response.
            if (!this.crowdPluginSettings.isCustomerRegistered()) {
                LOGGER.debug("Customer is not registered");
                this.settings.setEnableTwoFactor(Boolean.FALSE);
                res.sendRedirect(this.pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/dologin");
                return;
            }
            // Sends the user to license verification when the license is unverified, or when it is
            // verified but is both a trial and expired. A verified non-trial license passes this
            // check even when isLicenseExpired is true. That flag is still passed to the template
            // at the end of initializeConfig.
            if (!this.crowdPluginSettings.getLicenseVerified() || this.crowdPluginSettings.getLicenseVerified() && this.crowdPluginSettings.isTrialLicense() && this.crowdPluginSettings.isLicenseExpired()) {
                this.settings.setEnableTwoFactor(Boolean.FALSE);
                res.sendRedirect(this.pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/doverify");
                return;
            }
            res.setContentType("text/html;charset=utf-8");
            this.renderer.render(CONFIGURE_VM_PATH, initializeConfig(req), res.getWriter());
        } else {
            // Unauthorized users go to the admin login. The return URI is rebuilt from the full
            // request URL and query by getUri, so after login they land back on this page.
            res.sendRedirect(this.loginUriProvider.getLoginUriForRole(this.getUri(req), UserRole.ADMIN).toASCIIString());
        }
    }

    /**
     * POST path. It runs the same gatekeeping as doGet, optionally saves the SMS gateway form,
     * then renders with either a success notice, a reset notice or the error list.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorSettingsAction Servlet doPost() called.");
        UserProfile user = this.userManager.getRemoteUser();
        this.message = "";
        this.errorMessage = new ArrayList();
        String pageAccessType = this.pluginHandler.getPageAccessForCurrentUser("Basic_Configuration");
        if (user != null && (this.userManager.isAdmin(user.getUserKey()) || StringUtils.isNotEmpty(pageAccessType))) {
            if (!this.crowdPluginSettings.isCustomerRegistered()) {
                LOGGER.debug("Customer is not registered");
                this.settings.setEnableTwoFactor(Boolean.FALSE);
                res.sendRedirect(this.pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/dologin");
                return;
            }
            if (!this.crowdPluginSettings.getLicenseVerified() || this.crowdPluginSettings.getLicenseVerified() && this.crowdPluginSettings.isTrialLicense() && this.crowdPluginSettings.isLicenseExpired()) {
                this.settings.setEnableTwoFactor(Boolean.FALSE);
                res.sendRedirect(this.pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/doverify");
                return;
            }
            // BooleanUtils.toBoolean maps "true", "on", "yes" and similar values to true, and maps
            // null or anything else to false. A request without this field therefore never touches
            // the SMS settings.
            Boolean otpOverSmsSettingsSubmitted = BooleanUtils.toBoolean(MoTwoFactorUtility.sanitizeText(req.getParameter("otpOverSmsSettingsSubmitted")));
            String smsGateway = MoTwoFactorUtility.sanitizeText(req.getParameter("smsGateway"));

            String customerKey = MoTwoFactorUtility.sanitizeText(req.getParameter("customerKey"));
            String apiKey = MoTwoFactorUtility.sanitizeText(req.getParameter("apiKey"));
            String smsGatewayUrl = MoTwoFactorUtility.sanitizeText(req.getParameter("smsGatewayUrl"));
            String smsTemplate = MoTwoFactorUtility.sanitizeText(req.getParameter("smsTemplate"));
            String defaultCountryCode = MoTwoFactorUtility.sanitizeText(req.getParameter("defaultCountryCode"));

            // Set to true only when at least one submitted SMS field differs from the stored
            // value. It decides whether an admin audit entry is written.
            Boolean isOtpOverSMSSettingsChanged = false;
            // Saving needs both the exact "readwrite" access type and the submitted flag. An admin
            // with an empty access type therefore never saves through this branch.
            if (StringUtils.equals(pageAccessType, "readwrite") && BooleanUtils.toBoolean(otpOverSmsSettingsSubmitted)) {
                // The country code is validated before any field is written. On failure nothing is
                // stored, and only "Invalid Default Country Code" is queued.
                if (this.settings.validateDefaultCountryCode(defaultCountryCode)) {
                    LOGGER.debug("defaultCountryCode =" + defaultCountryCode);
                    LOGGER.debug("smsGateway =" + smsGateway);

                    // The comparison ignores case. Changing only the letter case of, say, the API
                    // key is still saved below but produces no audit entry.
                    if (!StringUtils.equalsIgnoreCase(this.settings.getSmsGateway(), smsGateway) || !StringUtils.equalsIgnoreCase(this.settings.getSmsTemplate(), smsTemplate) || !StringUtils.equalsIgnoreCase(this.settings.getDefaultContryCode(), defaultCountryCode) || !StringUtils.equalsIgnoreCase(this.settings.getSmsGatewayUrl(), smsGatewayUrl) || !StringUtils.equalsIgnoreCase(this.settings.getCustomerKey(), customerKey) || !StringUtils.equalsIgnoreCase(this.settings.getApiKey(), apiKey)) {
                        isOtpOverSMSSettingsChanged = true;
                    }

                    this.settings.setDefaultContryCode(MoTwoFactorUtility.sanitizeText(defaultCountryCode));
                    this.settings.setSmsGateway(smsGateway);

                    this.settings.setCustomerKey(customerKey);
                    this.settings.setApiKey(apiKey);
                    this.settings.setSmsGatewayUrl(smsGatewayUrl);
                    this.settings.setSmsTemplate(smsTemplate);
                    LOGGER.info("Successfully save configuration");
                    // The audit log records a settings update only for real changes. Resubmitting
                    // identical values leaves no entry.
                    if (isOtpOverSMSSettingsChanged) {
                        this.pluginHandler.storeAdminsAuditLogs("OtpOverSms", "Method Settings Updated", "-", req);
                    }
                    this.message = "Two Factor Settings Updated.";
                } else {
                    errorMessage.add("Invalid Default Country Code");
                }
            }
            // The context is built after the save, so the form shows the stored values. It already
            // carries the current message and errorMessage under their own keys.
            HashMap<String, Object> context = this.initializeConfig(req);
            // The reset notice is chosen only when no save message exists. The reset=success and
            // method query values select the text. An unlisted method leaves message blank.
            if (StringUtils.isBlank(this.message) && StringUtils.equalsIgnoreCase(req.getParameter("reset"), "success")) {
                if (StringUtils.equalsIgnoreCase(req.getParameter("method"), "GoogleAuthenticator")) {
                    this.message = "Mobile Authenticator is removed. Now you can reconfigure it again.";
                } else if (StringUtils.equalsIgnoreCase(req.getParameter("method"), "OtpOverEmail")) {
                    this.message = "OTP Over Email is removed. Now you can reconfigure it again.";
                } else if (StringUtils.equalsIgnoreCase(req.getParameter("method"), "OtpOverSms")) {
                    this.message = "OTP Over SMS is removed. Now you can reconfigure it again.";
                } else if (StringUtils.equalsIgnoreCase(req.getParameter("method"), "SecurityQuestion")) {
                    this.message = "Security Question is removed. Now you can reconfigure it again.";
                } else if (StringUtils.equalsIgnoreCase(req.getParameter("method"), "YubikeyHardwareTokenAsU2F")) {
                    this.message = "Yubikey Hardware Token(U2F) is removed. Now you can reconfigure it again.";
                } else if (StringUtils.equalsIgnoreCase(req.getParameter("method"), "DuoPushNotification")) {
                    this.message = "Duo Push Notification is removed. Now you can reconfigure it again.";
                } else if (StringUtils.equalsIgnoreCase(req.getParameter("method"), "WebAuthn")) {
                    this.message = "Web Authentication is removed. Now you can reconfigure it again.";
                }

            }

            // initializeConfig read message before the reset notice was chosen, so this put
            // replaces the earlier value. errorMessage is put again only when no message is set.
            if (StringUtils.isNotBlank(this.message)) {
                context.put("message", this.message);
            } else if (!this.getErrorMessage().isEmpty()) {
                context.put("errorMessage", this.errorMessage);
            }

            res.setContentType("text/html;charset=utf-8");
            this.renderer.render(CONFIGURE_VM_PATH, context, res.getWriter());
        } else {
            res.sendRedirect(this.loginUriProvider.getLoginUriForRole(this.getUri(req), UserRole.ADMIN).toASCIIString());
        }
    }

    private ArrayList getErrorMessage() {
        return this.errorMessage;
    }


    /**
     * Builds the template model for the current user. It reads the global method lists first, then
     * mutates and persists them further down. Because the lists are reused across the pruning
     * blocks, the final versions put into the context reflect every removal.
     */
    private HashMap<String, Object> initializeConfig(HttpServletRequest req) {
        LOGGER.debug("inside initializeConfig...");
        HashMap<String, Object> context = new HashMap();
        List<String> twoFactorMethodForUserList = this.settings.get2FAMethodForUserList();
        Boolean enableTwoFactor = this.settings.getEnableTwoFactor();
        Boolean enableBackupMethod = this.settings.getEnableBackupMethod();
        List<String> backupMethodForUserList = this.settings.getBackupMethodForUserList();
        String duoPushNotificationEnrollPortalUrl = "";

        String username = this.pluginConfiguration.getCurrentLoggedInUser();
        // The per-user object holds the configured method keys. Each "...Configured" flag below is
        // a plain contains check on that list.
        MoTwoFactorCommonUserSettings twoFactorUserClass = this.settings.getUserSettings(username);
        Boolean googleAuthenticatorConfigured = twoFactorUserClass.getConfigured2FAMethodsByUser().contains("GoogleAuthenticator");
        Boolean otpOverEmailConfigured = twoFactorUserClass.getConfigured2FAMethodsByUser().contains("OtpOverEmail");

        Boolean smtpConfigured = this.pluginHandler.isSmtpConfigured();
        Boolean otpOverSmsConfigured = twoFactorUserClass.getConfigured2FAMethodsByUser().contains("OtpOverSms");
        Boolean smsGatewayConfigured = this.pluginHandler.isSmsGatewayConfigured();
        Boolean webAuthnConfigured = twoFactorUserClass.getConfigured2FAMethodsByUser().contains("WebAuthn");
        String currentLoggedInUser = this.pluginConfiguration.getCurrentLoggedInUser();
        Boolean displayEndUserReconfigurationPage = false;
        Boolean securityQuestionConfigured = twoFactorUserClass.getConfigured2FAMethodsByUser().contains("SecurityQuestion");

        // The stored flag is cleared the first time it is read as true. The captured field value
        // is what the template receives.
        this.showWelcomePrompt = settings.getShowWelcomePrompt();
        if (showWelcomePrompt) {
            this.settings.setShowWelcomePrompt(false);
        }

        // initializeQrCode must run first, because it places the secret and QR code on the request
        // attributes read on the next two lines.
        this.initializeQrCode(twoFactorUserClass, req);
        String qrcode = (String) req.getAttribute("2fa_qrcode");
        String secretKey = (String) req.getAttribute("2fa_secret");
        Boolean backupCodeConfigured = twoFactorUserClass.getConfigured2FAMethodsByUser().contains("BackupCode");
        // The warning fires only when BackupCode is configured but the stored code list is empty.
        // For example, three used codes leave size 0, so the flag is true.
        Boolean shouldShowBackupCodeWarning = backupCodeConfigured && twoFactorUserClass.getBackupCodes().size() == 0;

        Boolean u2fHardwareTokenConfigured = twoFactorUserClass.getConfigured2FAMethodsByUser().contains("YubikeyHardwareTokenAsU2F");
        Boolean isSslSetup = StringUtils.contains(this.pluginConfiguration.getBaseUrl(), "https");

        context.put("contextPath", req.getContextPath());
        context.put("attestationType", this.settings.getAttestationType());
        context.put("authenticatorType", this.settings.getAuthenticatorType());
        context.put("userVerification", this.settings.getUserVerification());
        context.put("residentKey", this.settings.getResidentKey());
        context.put("showWelcomePrompt", this.showWelcomePrompt);
        Boolean duoPushNotificationConfigured = twoFactorUserClass.getConfigured2FAMethodsByUser().contains("DuoPushNotification");
        Boolean duoPushNotificationSettingsConfigured = this.pluginHandler.isDuoPushNotificationSettingsConfigured();

        context.put("message", this.message);
        context.put("errorMessage", this.errorMessage);
        context.put("enableTwoFactor", enableTwoFactor);
        context.put("shareSecretKey", this.settings.getEnableShareSecretKey());
        // For a user who already set up the authenticator, the freshly generated session secret is
        // replaced by the stored one. It is decrypted with the instance encryption key and the
        // user salt is stripped. Secret "ABC" stored with salt "xyz" decrypts to "ABCxyz", which
        // becomes "ABC".
        if (twoFactorUserClass.getConfigured2FAMethodsByUser().contains("GoogleAuthenticator")) {
            String encryptedSecret = twoFactorUserClass.getTotpSecret();
            String userSalt = twoFactorUserClass.getUserSalt();
            String decryptedString = MoTwoFactorUtility.decryptString(encryptedSecret, settings.getEncryptionKey());
            secretKey = decryptedString.replaceAll(userSalt, "");

        }
        context.put("enableBackupMethod", enableBackupMethod);

        context.put("googleAuthenticatorConfigured", googleAuthenticatorConfigured);
        context.put("otpOverEmailConfigured", otpOverEmailConfigured);
        context.put("smtpConfigured", smtpConfigured);
        context.put("customMailServer", settings.getCustomMailServer());
        context.put("otpOverSmsConfigured", otpOverSmsConfigured);
        context.put("smsGatewayConfigured", smsGatewayConfigured);
        context.put("webAuthnConfigured", webAuthnConfigured);
        context.put("currentLoggedInUser", currentLoggedInUser);
        context.put("displayEndUserReconfigurationPage", displayEndUserReconfigurationPage);
        context.put("securityQuestionConfigured", securityQuestionConfigured);
        context.put("backupCodeConfigured", backupCodeConfigured);
        context.put("shouldShowBackupCodeWarning", shouldShowBackupCodeWarning);
        context.put("u2fHardwareTokenConfigured", u2fHardwareTokenConfigured);
        context.put("isSslSetup", isSslSetup);
        context.put("duoPushNotificationConfigured", duoPushNotificationConfigured);
        context.put("duoPushNotificationSettingsConfigured", duoPushNotificationSettingsConfigured);
        context.put("qrcode", qrcode);
        context.put("secretKey", secretKey);
        context.put("questionList", this.getQuestionList());
        context.put("securityQuestionNumber", this.getSecurityQuestionNumber());
        // Overwrites the servlet context path put earlier, so templates see the configured base
        // URL under contextPath.
        context.put("contextPath", this.pluginConfiguration.getBaseUrl());
        context.put("total2faEnabledUsers", this.settings.getEnable2FAForUsersList().size());
        context.put("totalConfiguredMethods", this.totalConfiguredMethods);
        context.put("shouldShowGoogleAuthenticator", true);
        context.put("shouldShowOtpOverEmail", true);
        context.put("shouldShowOtpOverSms", true);
        context.put("shouldShowSecurityQuestion", true);
        context.put("shouldShowWebAuthn", true);
        context.put("shouldShowBackupCode", true);
        context.put("shouldShowU2FHardwareToken", true);
        context.put("shouldShowDuoPushNotification", true);
        context.put("downloadBackupCodeUrl", this.pluginConfiguration.getDownloadBackupCodeUrl());
        context.put("totalMethodsConfiguredByUser", twoFactorUserClass.getConfigured2FAMethodsByUser().size());
        context.put("allowToReconfigureMethod", this.settings.getAllowToReconfigureConfigured2faMethod());
        context.put("enableEnforceCurrentMethod", this.settings.getEnableEnforce2faMethodForUser());
        context.put("primaryMethodForUser", this.settings.getPrimary2faMethodForUser());
        context.put("showAllConfiguredMethodsDirectly", this.settings.getShowAllConfiguredMethodToUser());
        context.put("showRemaining2FAMethodsAfterConfiguration", this.settings.getShowRemaining2FAMethodsAfterInlineRegistration());
        // The Duo preauth result decides the enrollment link. "enroll" yields the portal URL and
        // any other result yields "ENROLLED". A thrown exception is logged and the value stays
        // empty, so the page still renders.
        try {
            if (BooleanUtils.toBoolean(this.pluginHandler.isDuoPushNotificationSettingsConfigured())) {
                JsonObject jsonObject = this.pluginHandler.sendDuoPushNotificationPreauth(username, req);
                if (StringUtils.equalsIgnoreCase("enroll", jsonObject.get("result").getAsString())) {
                    duoPushNotificationEnrollPortalUrl = jsonObject.get("enroll_portal_url").getAsString();
                } else {
                    duoPushNotificationEnrollPortalUrl = "ENROLLED";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error("Error while sending Duo Push Notification pre auth request" + e);

        }

        context.put("duoPushNotificationEnrollPortalUrl", duoPushNotificationEnrollPortalUrl);

        // When the admin enforces a primary method that the user has configured but is not
        // currently using, the user's current method is switched and persisted. A page load can
        // therefore rewrite user settings.
        if (this.settings.getEnableEnforce2faMethodForUser() && twoFactorUserClass.getConfigured2FAMethodsByUser().contains(this.settings.getPrimary2faMethodForUser()) && !StringUtils.equalsIgnoreCase(twoFactorUserClass.getCurrent2FAMethod(), this.settings.getPrimary2faMethodForUser())) {
            twoFactorUserClass.setCurrent2FAMethod(this.settings.getPrimary2faMethodForUser());
            this.settings.setUserSettings(username, twoFactorUserClass);
        }
        context.put("currentDefault2faMethod", twoFactorUserClass.getCurrent2FAMethod());

        String appLabel = this.settings.getAppLabel("Crowd");
        context.put("appLabel", appLabel);
        context.put("showSupportedAppPopup", this.settings.getShowSupportedAppPopup());

        context.put("enableShareSecretKey", this.settings.getEnableShareSecretKey());
        context.put("emailTemplate", this.settings.getEmailTemplate());
        context.put("emailSubject", this.settings.getEmailSubject());
        context.put("emailTemplateBruteForce", this.settings.getEmailTemplateBruteForce());
        context.put("otpLength", this.settings.getOtpLength());
        context.put("otpValidityDuration", this.settings.getOtpValidityDuration());
        context.put("smtpConfigured", pluginHandler.isSmtpConfigured());
        context.put("authenticationLinkValidityDuration", this.settings.getAuthenticationLinkValidityDuration());
        context.put("smsGateway", this.settings.getSmsGateway());
        context.put("customerKey", this.settings.getCustomerKey());
        context.put("apiKey", this.settings.getApiKey());
        context.put("smsGatewayUrl", this.settings.getSmsGatewayUrl());
        context.put("smsTemplate", this.settings.getSmsTemplate());
        context.put("smsGatewayOptions", getSmsGatewayOptions());
        context.put("defaultCountryCode", this.settings.getDefaultContryCode());
        context.put("duoPushNotificationIntegrationKey", this.settings.getDuoPushNotificationIntegrationKey());
        context.put("duoPushNotificationSecretKey", this.settings.getDuoPushNotificationSecretKey());
        context.put("duoPushNotificationHostName", this.settings.getDuoPushNotificationHostName());
        context.put("attestationType", this.settings.getAttestationType());
        context.put("authenticatorType", this.settings.getAuthenticatorType());
        context.put("userVerification", this.settings.getUserVerification());
        context.put("residentKey", this.settings.getResidentKey());
        if (StringUtils.startsWithIgnoreCase(this.pluginConfiguration.getBaseUrl().trim(), "https://")) {
            context.put("twoFactorForYubikey", this.settings.getTwoFactorForYubikey());
            context.put("twoFactorForWebAuthn", this.settings.getTwoFactorForWebAuthn());
        } else {
            context.put("twoFactorForYubikey", false);
            context.put("twoFactorForWebAuthn", false);
            twoFactorMethodForUserList.remove("WebAuthn");
            backupMethodForUserList.remove("WebAuthn");
            twoFactorMethodForUserList.remove("YubikeyHardwareTokenAsU2F");
            backupMethodForUserList.remove("YubikeyHardwareTokenAsU2F");
            this.settings.set2FAMethodForUserList(twoFactorMethodForUserList);
            this.settings.setBackupMethodForUserList(backupMethodForUserList);
            this.settings.setTwoFactorForWebAuthn(false);
            this.settings.setTwoFactorForYubikey(false);
        }

        // When Duo is not configured, it is removed from both lists. If the primary list becomes
        // empty, the authenticator key is added and the mobile flag turned on, so at least one
        // method stays enabled. For example, ["DuoPushNotification"] becomes [] and then
        // ["GoogleAuthenticator"].
        if (duoPushNotificationSettingsConfigured) {
            context.put("twoFactorForDuopush", this.settings.getTwoFactorForDuopush());
        } else {
            context.put("twoFactorForDuopush", false);
            twoFactorMethodForUserList.remove("DuoPushNotification");
            backupMethodForUserList.remove("DuoPushNotification");
            if (twoFactorMethodForUserList.isEmpty()) {
                twoFactorMethodForUserList.add("GoogleAuthenticator");
                this.settings.setTwoFactorForMobileAuthn(Boolean.TRUE);
            }
            this.settings.set2FAMethodForUserList(twoFactorMethodForUserList);
            this.settings.setBackupMethodForUserList(backupMethodForUserList);
            this.settings.setTwoFactorForDuopush(false);
        }

        // The same pruning rule applies to SMS when no gateway is configured, including the
        // fallback to the authenticator when the primary list empties.
        if (this.pluginHandler.isSmsGatewayConfigured()) {
            context.put("twoFactorForOtpOverSms", this.settings.getTwoFactorForOtpOverSms());
        } else {
            context.put("twoFactorForOtpOverSms", false);
            twoFactorMethodForUserList.remove("OtpOverSms");
            backupMethodForUserList.remove("OtpOverSms");
            if (twoFactorMethodForUserList.isEmpty()) {
                twoFactorMethodForUserList.add("GoogleAuthenticator");
                this.settings.setTwoFactorForMobileAuthn(Boolean.TRUE);
            }
            this.settings.set2FAMethodForUserList(twoFactorMethodForUserList);
            this.settings.setBackupMethodForUserList(backupMethodForUserList);
            this.settings.setTwoFactorForOtpOverSms(false);
        }
        // Email OTP is removed only when neither the system SMTP server nor a custom mail server
        // is available. Either one keeps the method.
        if (!this.pluginHandler.isSmtpConfigured() && !this.settings.getCustomMailServer()) {
            context.put("twoFactorForOtpOverEmail", false);
            twoFactorMethodForUserList.remove("OtpOverEmail");
            backupMethodForUserList.remove("OtpOverEmail");
            if (twoFactorMethodForUserList.isEmpty()) {
                twoFactorMethodForUserList.add("GoogleAuthenticator");
                this.settings.setTwoFactorForMobileAuthn(Boolean.TRUE);
            }
            this.settings.set2FAMethodForUserList(twoFactorMethodForUserList);
            this.settings.setBackupMethodForUserList(backupMethodForUserList);
            this.settings.setTwoFactorForOtpOverEmail(false);
        } else {
            context.put("twoFactorForOtpOverEmail", this.settings.getTwoFactorForOtpOverEmail());
        }
        // These are put only after all pruning blocks, so the template sees the final lists that
        // were also persisted.
        context.put("twoFactorMethodForUserList", twoFactorMethodForUserList);
        context.put("backupMethodForUserList", backupMethodForUserList);

        context.put("twoFactorForMobileAuthn", this.settings.getTwoFactorForMobileAuthn());
        context.put("twoFactorForsecurityQuestion", this.settings.getTwoFactorForSecurityQuestion());
        context.put("twoFactorForBackup", this.settings.getTwoFactorForBackup());
        context.put("enable2FAForAllUsers", this.settings.getEnable2FAForAllUsers());
        context.put("adminEmail", this.pluginConfiguration.getCrowdApplicationUser(username).getEmailAddress());

        context.put("customMailServer", this.settings.getCustomMailServer());
        context.put("customMailServerHostName", this.settings.getCustomMailServerHostName());
        context.put("customMailServerProtocol", this.settings.getCustomMailServerProtocol());
        context.put("customMailServerFromAddress", this.settings.getCustomMailServerFromAddress());
        context.put("customMailServerSmtpPort", this.settings.getCustomMailServerSmtpPort());
        // The stored custom mail credentials are decrypted with their own per-field keys before
        // rendering. The form therefore receives the readable values.
        context.put("customMailServerUsername", MoTwoFactorUtility.decryptString(this.settings.getCustomMailServerUsername(), "MO2FA_CUSTOM_MAIL_SERVER_USERNAME"));
        context.put("customMailServerPassword", MoTwoFactorUtility.decryptString(this.settings.getCustomMailServerPassword(), "MO2FA_CUSTOM_MAIL_SERVER_PASSWORD"));
        context.put("customMailServerTls", this.settings.getCustomMailServerTls());
        context.put("multiLingualSupportToggle", this.settings.getMultiLingualSupportToggle());
        context.put("isAdmin", pluginHandler.isSystemAdmin());
        context.put("pagesAccessibleToUser", pluginHandler.getUserAccessiblePages());
        context.put("pageAccessType", this.pluginHandler.getPageAccessForCurrentUser("Basic_Configuration"));

        context.put("otpOverSmsGatewayReqHeaders", settings.getOtpOverSmsGatewayReqHeaders());
        // The header count comes from the key set of the stored header map, so the count matches
        // the number of distinct header names.
        context.put("totalReqHeaders", this.settings.getOtpOverSmsGatewayReqHeaders().keySet().size());

        context.put("gatewayMethod", this.settings.getOtpOverSmsGatewayMethod());
        context.put("gatewayAuthMethod", this.settings.getOtpOverSmsGatewayAuthMethod());
        context.put("gatewayBasicAuthUsername", this.settings.getOtpOverSmsGatewayAuthBasicauthUsername());
        context.put("gatewayBasicAuthPassword", this.settings.getOtpOverSmsGatewayAuthBasicauthPassword());
        context.put("gatewayBearerToken", this.settings.getOtpOverSmsGatewayAuthBearerToken());
        context.put("gatewayApiKey", this.settings.getOtpOverSmsGatewayAuthAPIKey());
        context.put("gatewayRequestBody", this.settings.getOtpOverSmsGatewayBody());
        context.put("gatewayBodyType", this.settings.getOtpOverSmsGatewayBodyType());

        // License details for the banner, read straight from the Crowd plugin settings.
        context.put("daysLeftToExpire", crowdPluginSettings.getDaysLeftToExpire());
        context.put("licenseType", crowdPluginSettings.getLicenseType());
        context.put("licenseExpireDate", crowdPluginSettings.getLicenseExpireDate());
        context.put("isNoOfUserExceed", crowdPluginSettings.isNoOfUserExceed());
        context.put("isLicenseExpired", crowdPluginSettings.isLicenseExpired());


        return context;
    }

    /**
     * Returns a new two-entry list in a fixed order on every call. The order is the order of the
     * dropdown in the form.
     */
    public ArrayList getSmsGatewayOptions() {
        ArrayList smsGatewayOptions = new ArrayList();
        smsGatewayOptions.add("lanviRio Gateway");
        smsGatewayOptions.add("Custom Gateway");
        return smsGatewayOptions;
    }

    /**
     * Rebuilds the absolute request URL and adds "?query" only when a query string exists. For
     * example, /configure with tab=sms becomes /configure?tab=sms. URI.create throws on characters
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
     * The number of selectable labels is the total question count minus the custom question count.
     * If the difference is 3, the labels are "Question 1" to "Question 3". A difference of zero or
     * less gives an empty list.
     */
    public List<String> getSecurityQuestionNumber() {
        int securityQuestionCount = MoTwoFactorCommonPluginConstants.MO2FA_SECURITY_QUESTION_COUNT - MoTwoFactorCommonPluginConstants.MO2FA_SECURITY_CUSTOM_QUESTION_COUNT;
        List<String> securityQuestionNumber = new ArrayList();

        for (int i = 1; i <= securityQuestionCount; i++) {
            securityQuestionNumber.add("Question " + i);
        }
        return securityQuestionNumber;
    }

    public static List<String> getQuestionList() {
        return MoTwoFactorUtility.getQuestionList();

    }

    /**
     * Prepares a pending authenticator secret and QR code for the current user. It also guarantees
     * that a user salt and an instance encryption key exist before initializeConfig decrypts with
     * them, and persists the user settings each time.
     */
    private void initializeQrCode(MoTwoFactorCommonUserSettings twoFactorUserClass, HttpServletRequest request) {
        String username = pluginConfiguration.getCurrentLoggedInUser();

        String secretKey = MoTwoFactorUtility.generateKey();
        HttpSession session = request.getSession();
        // A non-blank session secret is reused, so reloading the page keeps showing the same QR
        // code until the session changes or a reset replaces it.
        if (session.getAttribute("2fa_secret") != null && !StringUtils.isBlank((String) session.getAttribute("2fa_secret"))) {
            secretKey = (String) session.getAttribute("2fa_secret");
            secretKey = MoTwoFactorUtility.sanitizeText(secretKey);

        } else {
            session.setAttribute("2fa_secret", secretKey);

        }

        String qrcode = MoTwoFactorUtility.generateQrCode(secretKey, username, settings.getAppLabel("Crowd"));
        session.setAttribute("2fa_qrcode", qrcode);
        // Both values are copied onto the request because initializeConfig reads them from request
        // attributes, not from the session.
        request.setAttribute("2fa_qrcode", qrcode);
        request.setAttribute("2fa_secret", secretKey);

        // A salt is generated only when none exists. Keeping an existing salt keeps the stored
        // encrypted secret decodable, since decryption strips this exact salt.
        if (StringUtils.isBlank(twoFactorUserClass.getUserSalt())) {
            String userSpecific_salt_key = MoTwoFactorUtility.generateRandomString(10);
            twoFactorUserClass.setUserSalt(userSpecific_salt_key);

        }

        String crowdInstanceKeyValue = this.settings.getEncryptionKey();
        // The instance encryption key is created once, when empty. Both the decryption in
        // initializeConfig and the encryption in resetGoogleAuthenticator depend on this value.
        if (StringUtils.isEmpty(crowdInstanceKeyValue)) {
            String crowd_instance_key = MoTwoFactorUtility.generateRandomString(10);
            settings.setEncryptionKey(crowd_instance_key);

        }
        settings.setUserSettings(username, twoFactorUserClass);
        // Marks the session with 2fa_verification = true whenever this page is prepared.
        session.setAttribute("2fa_verification", true);

    }

}
