/*
 * Serves the page where a signed-in Bamboo user reviews and changes their own two-factor methods.
 * doGet only builds the page when a license is defined and it is not an evaluation or subscription
 * license, a user is signed in, and the session is not mid-way through a second-factor login;
 * every other path redirects to the base URL. Before reading the session attributes "2fa_secret"
 * and "2fa_qrcode", doGet calls initializeQrCode, which fills them and may also persist a user
 * salt and an instance encryption key. The template context then combines per-user settings,
 * global plugin settings and handler checks such as SMTP, SMS and Duo, and is rendered with the
 * Velocity renderer.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.bamboo.security.BambooPermissionManager;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.gson.JsonObject;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginConstants;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorConfigure2FAByUser extends HttpServlet {

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorConfigure2FAByUser.class);
    /**
     * doGet passes the same path to render as a literal string, so editing this constant alone
     * does not change which template is rendered.
     */
    private static final String CONFIGURE_2FA_BY_USER_VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/configure2fabyuser.vm";
    private final TemplateRenderer renderer;
    private MoTwoFactorCommonPluginSettings settings;
    private UserManager userManager;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private BambooPermissionManager bambooPermissionManager;
    private MoTwoFactorPluginHandler pluginHandler;
    private String qrcode;
    private String secretKey;


    /**
     * Collaborators arrive through the constructor; the renderer is final, while the others can be
     * swapped later through the setters below.
     */
    public MoTwoFactorConfigure2FAByUser(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings, UserManager userManager, MoTwoFactorPluginConfiguration pluginConfiguration, BambooPermissionManager bambooPermissionManager, MoTwoFactorPluginHandler pluginHandler) {
        this.renderer = renderer;
        this.settings = settings;
        this.userManager = userManager;
        this.pluginConfiguration = pluginConfiguration;
        this.bambooPermissionManager = bambooPermissionManager;
        this.pluginHandler = pluginHandler;
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorConfigure2FAByUser doGet called");

        String username = pluginConfiguration.getCurrentLoggedInUser();
        // BooleanUtils.toBoolean treats a null result as false, so an unknown license state falls
        // through to the else branch and the redirect at the end.
        if (BooleanUtils.toBoolean(settings.isLicenseDefined()) && !BooleanUtils.toBoolean(settings.isEvaluationOrSubscriptionLicense())) {
            // A blank username, or a session flagged as running the 2FA login flow, sends the user
            // back to the base URL without rendering.
            if (!StringUtils.isNotBlank(username) || !canAccessPage(request)) {
                response.sendRedirect(pluginConfiguration.getBaseUrl());
                return;
            }

            UserProfile userProfile = pluginConfiguration.getBambooUser();
            MoTwoFactorCommonUserSettings twoFactorUserClass = this.settings.getUserSettings(username);
            List<String> methodsConfiguredByUser = twoFactorUserClass.getConfigured2FAMethodsByUser();
            // This must run before the two session reads below, because it is what stores
            // "2fa_secret" and "2fa_qrcode" when they are absent.
            initializeQrCode(request, twoFactorUserClass);
            HttpSession session = request.getSession();
            String qrcode = (String) session.getAttribute("2fa_qrcode");
            // This session secret is what the page offers for a new authenticator-app enrolment;
            // it is replaced below when the user already has an authenticator secret stored.
            String secretKey = MoTwoFactorUtility.sanitizeText((String) session.getAttribute("2fa_secret"));
            HashMap<String, Object> context = new HashMap<String, Object>();
            context.put("username", username);
            context.put("enableTwoFactor", BooleanUtils.toBoolean(settings.getEnableTwoFactor()));
            context.put("qrcode", qrcode);
            context.put("shareSecretKey",settings.getEnableShareSecretKey());

            // For a user who already has an authenticator app, the stored secret is shown instead.
            // It is decrypted with the instance key, and then every match of the user salt is
            // removed. For example, a decrypted value "ABCDsalt" with salt "salt" gives "ABCD".
            // The salt is used as a regular-expression pattern. If decryption throws, the
            // exception is logged only at debug level and the session secret stays in place.
            if (methodsConfiguredByUser.contains("GoogleAuthenticator")) {
                String encryptedSecret = twoFactorUserClass.getTotpSecret();
                String userSalt = twoFactorUserClass.getUserSalt();
                try {
                    String decryptedString = MoTwoFactorUtility.decryptString(encryptedSecret, settings.getEncryptionKey());
                    secretKey = decryptedString.replaceAll(userSalt, "");
                    LOGGER.debug("Displayed secret key");
                } catch (Exception e) {
                    LOGGER.debug("Error while decrypting: " + e.toString());
                }
            }

            context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());
            context.put("secretKey", secretKey);
            context.put("googleAuthenticatorConfigured", methodsConfiguredByUser.contains("GoogleAuthenticator"));
            context.put("otpOverEmailConfigured", methodsConfiguredByUser.contains("OtpOverEmail"));
            context.put("otpOverSmsConfigured", methodsConfiguredByUser.contains("OtpOverSms"));
            context.put("securityQuestionConfigured", methodsConfiguredByUser.contains("SecurityQuestion"));
            context.put("webAuthnConfigured", methodsConfiguredByUser.contains("WebAuthn"));
            context.put("backupCodeConfigured", methodsConfiguredByUser.contains("BackupCode"));
            context.put("u2fHardwareTokenConfigured", methodsConfiguredByUser.contains("YubikeyHardwareTokenAsU2F"));
            // This is a plain substring test, so any base URL containing "https" anywhere counts
            // as SSL.
            context.put("isSslSetup", StringUtils.contains(pluginConfiguration.getBaseUrl(), "https"));
            context.put("duoPushNotificationConfigured", methodsConfiguredByUser.contains("DuoPushNotification"));
            context.put("attestationType", settings.getAttestationType());
            context.put("authenticatorType", settings.getAuthenticatorType());
            context.put("userVerification", settings.getUserVerification());
            context.put("residentKey", settings.getResidentKey());

            // The remote user may be null, and shouldShowMethod handles that by skipping the admin
            // check.
            UserProfile user = userManager.getRemoteUser();

            List<String> methodForUserList = settings.get2FAMethodForUserList();
            List<String> backupMethodForUser = settings.getBackupMethodForUserList();


            // Each method gets the same visibility test, shouldShowMethod, which combines the
            // admin role with the two admin-chosen method lists.
            Boolean shouldShowGoogleAuthenticator = this.shouldShowMethod("GoogleAuthenticator", user, methodForUserList, backupMethodForUser);
            context.put("shouldShowGoogleAuthenticator", shouldShowGoogleAuthenticator);
            Boolean shouldShowDuoPushNotification = this.shouldShowMethod("DuoPushNotification", user, methodForUserList, backupMethodForUser);
            context.put("shouldShowDuoPushNotification", shouldShowDuoPushNotification);
            context.put("duoPushNotificationSettingsConfigured", this.pluginHandler.isDuoPushNotificationSettingsConfigured());
            // The value stays empty when Duo is not configured or the preauth call fails. A
            // preauth result of "enroll" (any case) yields the portal URL, and any other result
            // yields the marker "ENROLLED" for the template.
            String duoPushNotificationEnrollPortalUrl = "";
            try {
                if (BooleanUtils.toBoolean(this.pluginHandler.isDuoPushNotificationSettingsConfigured())) {
                    LOGGER.debug("Duo Settings Configured");
                    JsonObject jsonObject = this.pluginHandler.sendDuoPushNotificationPreauth(username, request);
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
            Boolean shouldShowWebAuthn = this.shouldShowMethod("WebAuthn", user, methodForUserList, backupMethodForUser);
            context.put("shouldShowWebAuthn", shouldShowWebAuthn);
            Boolean shouldShowU2FHardwareToken = this.shouldShowMethod("YubikeyHardwareTokenAsU2F", user, methodForUserList, backupMethodForUser);
            context.put("shouldShowU2FHardwareToken", shouldShowU2FHardwareToken);
            Boolean shouldShowOtpOverEmail = this.shouldShowMethod("OtpOverEmail", user, methodForUserList, backupMethodForUser);
            context.put("shouldShowOtpOverEmail", shouldShowOtpOverEmail);
            context.put("smtpConfigured", this.pluginHandler.isSmtpConfigured());

            Boolean shouldShowOtpOverSms = this.shouldShowMethod("OtpOverSms", user, methodForUserList, backupMethodForUser);
            context.put("shouldShowOtpOverSms", shouldShowOtpOverSms);
            context.put("smsGatewayConfigured", this.pluginHandler.isSmsGatewayConfigured());

            Boolean shouldShowSecurityQuestion = this.shouldShowMethod("SecurityQuestion", user, methodForUserList, backupMethodForUser);
            context.put("shouldShowSecurityQuestion", shouldShowSecurityQuestion);

            Boolean shouldShowBackupCode = this.shouldShowMethod("BackupCode", user, methodForUserList, backupMethodForUser);
            context.put("shouldShowBackupCode", shouldShowBackupCode);
            // The warning appears only when backup codes are offered and the user holds none;
            // getBackupCodes must not return null here.
            context.put("shouldShowBackupCodeWarning", shouldShowBackupCode && twoFactorUserClass.getBackupCodes().size() == 0);

            // This counts methods the page will show, not methods the user has set up. For
            // example, if only the authenticator app and backup codes are shown, the count is 2.
            int totalConfiguredMethods = 0;
            if (BooleanUtils.toBoolean(shouldShowGoogleAuthenticator))
                totalConfiguredMethods++;
            if (BooleanUtils.toBoolean(shouldShowOtpOverEmail))
                totalConfiguredMethods++;
            if (BooleanUtils.toBoolean(shouldShowOtpOverSms))
                totalConfiguredMethods++;
            if (BooleanUtils.toBoolean(shouldShowSecurityQuestion))
                totalConfiguredMethods++;
            if (BooleanUtils.toBoolean(shouldShowBackupCode))
                totalConfiguredMethods++;
            if (BooleanUtils.toBoolean(shouldShowU2FHardwareToken))
                totalConfiguredMethods++;
            if (BooleanUtils.toBoolean(shouldShowWebAuthn))
                totalConfiguredMethods++;
            if (BooleanUtils.toBoolean(shouldShowDuoPushNotification))
                totalConfiguredMethods++;
            context.put("totalConfiguredMethods", totalConfiguredMethods);
            context.put("totalMethodsConfiguredByUser", methodsConfiguredByUser);

            context.put("securityQuestionNumber", getSecurityQuestionNumber());
            context.put("downloadBackupCodeUrl", pluginConfiguration.getDownloadBackupCodeUrl());

            // When the admin has defined no security questions, the built-in list from
            // MoTwoFactorUtility is offered instead.
            if (settings.getSecurityQuestionsList().size() == 0) {
                context.put("questionList", MoTwoFactorUtility.getQuestionList());
            } else
                context.put("questionList", settings.getSecurityQuestionsList());
            context.put("backupCodeConfigured", methodsConfiguredByUser.contains("BackupCode"));
            // 2FA counts as enabled for this user only if their exact username is in the admin's
            // enable list.
            context.put("is2faEnabled", settings.getEnable2FAForUsersList().contains(username));
            context.put("isAdmin", pluginHandler.isSystemAdministrator());
            context.put("userFullName", userProfile.getFullName());
            context.put("emailAddress", userProfile.getEmail());
            context.put("countryCode", settings.getDefaultContryCode());
            context.put("rememberMeDeviceDetails", twoFactorUserClass.getRememberMeDeviceDetails());
            // The parsed map is added only when the device list is non-empty, so the template must
            // tolerate the key being absent.
            if (twoFactorUserClass.getRememberMeDeviceDetails().size() > 0)
                context.put("rememberMeDeviceDetailsMap", generateRememberMeDeviceDetailsMap(twoFactorUserClass.getRememberMeDeviceDetails()));
            context.put("currentDefault2faMethod", twoFactorUserClass.getCurrent2FAMethod());
            context.put("allowToReconfigureMethod", settings.getAllowToReconfigureConfigured2faMethod());
            context.put("enableEnforceCurrentMethod", settings.getEnableEnforce2faMethodForUser());
            context.put("currentLoggedInUser", pluginConfiguration.getCurrentLoggedInUser());
            context.put("displayEndUserReconfigurationPage", Boolean.TRUE);
            context.put("contextpath", pluginConfiguration.getBaseUrl());
            context.put("currentIPAddress", MoTwoFactorUtility.getCurrentIpAddress(request, this.settings));
            // The CSRF token is stored in the session by settings and exposed to the template
            // under the key "minio_token", so form posts from the page can carry it back.
            context.put("minio_token", settings.setCSRFTokenInSession(request));
            response.setContentType("text/html;charset=utf-8");
            this.renderer.render("/templates/com/lanvirio/twofactor/bamboo/configure2fabyuser.vm", context, response.getWriter());
            return;
        } else {
            LOGGER.debug("Is License Defined : " + settings.isLicenseDefined());
            LOGGER.debug("Is License Valid : " + settings.isLicenseValid());
            LOGGER.debug("Is Evaluation or Subscription license: " + settings.isEvaluationOrSubscriptionLicense());
            LOGGER.debug("Invalid License found");
        }
        // This is reached only from the license else branch, because the rendering branch returns
        // early.
        response.sendRedirect(pluginConfiguration.getBaseUrl());
    }

    /**
     * Because && binds tighter than ||, the result is true if the user is a system admin or admin,
     * or if the method is in the backup list or the primary method list. The clause that involves
     * enableTwoFactor also requires membership in methodForUserList, and that membership alone
     * already returns true, so the flag never changes the result. For example, a non-admin with
     * "OtpOverSms" in neither list gets false.
     */
    private boolean shouldShowMethod(String methodName,
                                     UserProfile user,
                                     List<String> methodForUserList,
                                     List<String> backupMethodForUser
    ) {
        return
                user != null &&
                        (userManager.isSystemAdmin(user.getUserKey()) ||
                                userManager.isAdmin(user.getUserKey()))
                        ||
                        BooleanUtils.toBoolean(settings.getEnableTwoFactor()) &&
                                methodForUserList.contains(methodName)
                        ||
                        BooleanUtils.toBoolean(backupMethodForUser.contains(methodName))
                        ||
                        BooleanUtils.toBoolean(methodForUserList.contains(methodName));
    }

    /**
     * getSession creates a session if none exists. A missing "executing_2fa_flow" attribute reads
     * as null, toBoolean turns it into false, and access is allowed; only a stored Boolean.TRUE
     * blocks the page.
     */
    private boolean canAccessPage(HttpServletRequest req) {
        HttpSession session = req.getSession();
        if (BooleanUtils.toBoolean((Boolean) session.getAttribute("executing_2fa_flow")))
            return false;
        return true;
    }

    /**
     * Each entry is expected to look like "a || browser || os ===== millis". Fields 1 and 2 of the
     * part before "=====" give the browser and OS, and the part after it is epoch milliseconds
     * turned into a Date string. For example, "x || Chrome || Linux ===== 1000" gives [Linux,
     * Chrome, and the Date string for 1000 ms]. An entry missing a separator or field throws
     * ArrayIndexOutOfBoundsException, and a non-numeric time throws NumberFormatException.
     */
    private Map<String, List<String>> generateRememberMeDeviceDetailsMap(List<String> rememberMeDeviceDetails) {
        // A TreeMap orders the rows by the raw entry string, and each entry string is kept as the
        // key, so the template can refer back to the exact stored value.
        Map<String, List<String>> rememberMeDeviceDetailsMap = new TreeMap<String, List<String>>();
        LOGGER.debug("rememberMeDeviceDetails : " + rememberMeDeviceDetails);
        for (String deviceDetails : rememberMeDeviceDetails) {
            List<String> mapValues = new LinkedList<String>();
            String osName = deviceDetails.split("=====")[0].trim().split("\\|\\|")[2].trim();
            String browserName = deviceDetails.split("=====")[0].trim().split("\\|\\|")[1].trim();
            String expiryDate = (new Date(Long.parseLong(deviceDetails.split("=====")[1].trim()))).toString();
            mapValues.add(osName);
            mapValues.add(browserName);
            mapValues.add(expiryDate);
            rememberMeDeviceDetailsMap.put(deviceDetails, mapValues);
        }

        return rememberMeDeviceDetailsMap;
    }

    public TemplateRenderer getRenderer() {
        return renderer;
    }

    public MoTwoFactorCommonPluginSettings getSettings() {
        return settings;
    }

    /**
     * The setters replace collaborators for all later requests on this servlet instance; the
     * renderer has no setter.
     */
    public void setSettings(MoTwoFactorCommonPluginSettings settings) {
        this.settings = settings;
    }

    public UserManager getUserManager() {
        return userManager;
    }

    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    public MoTwoFactorPluginConfiguration getPluginConfiguration() {
        return pluginConfiguration;
    }

    public void setPluginConfiguration(MoTwoFactorPluginConfiguration pluginConfiguration) {
        this.pluginConfiguration = pluginConfiguration;
    }

    /**
     * This reuses a non-blank session secret, or else stores a fresh one. The QR code is rebuilt
     * and stored on every call from that secret, the username and the "Bamboo" app label. It also
     * creates and persists a 10-character user salt if the user has none, and a 10-character
     * instance encryption key if none is set.
     */
    private void initializeQrCode(HttpServletRequest request, MoTwoFactorCommonUserSettings twoFactorUserClass) {
        String username = pluginConfiguration.getCurrentLoggedInUser();
        // The key is generated up front, and it is discarded whenever the session already holds a
        // secret.
        String secretKey = MoTwoFactorUtility.generateKey();
        HttpSession session = request.getSession();
        if (session.getAttribute("2fa_secret") != null && !StringUtils.isBlank((String) session.getAttribute("2fa_secret"))) {
            secretKey = (String) session.getAttribute("2fa_secret");
            // The sanitized value is used for the QR code, but the session attribute keeps the
            // unsanitized text; doGet sanitizes it again when it reads it.
            secretKey = MoTwoFactorUtility.sanitizeText(secretKey);
        } else {
            session.setAttribute("2fa_secret", secretKey);
        }

        String qrcode = MoTwoFactorUtility.generateQrCode(secretKey, username, settings.getAppLabel("Bamboo"));
        session.setAttribute("2fa_qrcode", qrcode);
        // The salt is saved through pluginConfiguration so later secret encryption and the salt
        // stripping in doGet have a value to work with.
        if (StringUtils.isBlank(twoFactorUserClass.getUserSalt())) {
            String user_specific_salt_key = MoTwoFactorUtility.generateRandomString(10);
            twoFactorUserClass.setUserSalt(user_specific_salt_key);
            pluginConfiguration.setUserSettings(username, twoFactorUserClass);
        }
        String bambooInstanceKeyValue = settings.getEncryptionKey();
        // Only an empty key triggers generation; the new key is written through
        // pluginConfiguration and is not read back in this method.
        if (StringUtils.isEmpty(bambooInstanceKeyValue)) {
            String bamboo_instance_key = MoTwoFactorUtility.generateRandomString(10);
            pluginConfiguration.setEncryptionKey(bamboo_instance_key);
        }
    }

    /**
     * The labels cover only the predefined questions, which is the total count minus the custom
     * count. For example, totals of 3 and 1 give ["Question 1", "Question 2"]. A result of zero or
     * less gives an empty list.
     */
    private List<String> getSecurityQuestionNumber() {
        int securityQuestionCount = MoTwoFactorCommonPluginConstants.MO2FA_SECURITY_QUESTION_COUNT.intValue()
                - MoTwoFactorCommonPluginConstants.MO2FA_SECURITY_CUSTOM_QUESTION_COUNT.intValue();
        List<String> securityQuestionNumber = new ArrayList<String>();
        for (int i = 1; i <= securityQuestionCount; i++) {
            securityQuestionNumber.add("Question " + i);
        }

        return securityQuestionNumber;
    }

    public BambooPermissionManager getBambooPermissionManager() {
        return bambooPermissionManager;
    }

    public void setBambooPermissionManager(BambooPermissionManager bambooPermissionManager) {
        this.bambooPermissionManager = bambooPermissionManager;
    }
}
