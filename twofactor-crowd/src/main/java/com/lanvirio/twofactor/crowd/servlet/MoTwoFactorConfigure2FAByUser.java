/*
 * Renders the page where a logged-in user views and reconfigures their own second-factor methods.
 * GET and POST share one handler, which redirects to the base URL unless the plugin license is
 * verified, a user is logged in and the session is not marked as mid 2FA flow. Before building the
 * template context it makes sure the HTTP session holds a TOTP secret and QR code, and that the
 * settings hold a per-user salt and an instance encryption key. The context then gathers the
 * user's configured methods, the methods shouldShowMethod lets them see, stored hardware and
 * WebAuthn credentials, remembered devices and a CSRF token before the template is rendered.
 */
package com.lanvirio.twofactor.crowd.servlet;

import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.gson.JsonObject;
import com.lanvirio.twofactor.crowd.MoTwoFactorCrowdPluginSettings;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginConstants;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;
import com.lanvirio.twofactor.crowd.utility.MoTwoFactorUtility;
import com.lanvirio.twofactor.webauthn.MoSettings;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorConfigure2FAByUser extends HttpServlet {

	private static final Log LOGGER = LogFactory.getLog(MoTwoFactorConfigure2FAByUser.class);

	/**
	 * Template rendered for every successful request; all keys put into the context map in doGet
	 * are what it can read.
	 */
	private static final String CONFIGURE_2FA_BY_USER_VM_PATH = "/templates/com/lanvirio/twofactor/crowd/configure2fabyuser.vm";
	private final TemplateRenderer renderer;
	private MoTwoFactorCommonPluginSettings settings;
    private UserManager userManager;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorCrowdPluginSettings pluginSettings;
	private String qrcode;
	private String secretKey;
	private Boolean shareSecretKey;
	/**
	 * Supplies per-username credential strings for hardware tokens and for WebAuthn, read only
	 * when the matching method is visible.
	 */
	private MoSettings webAuthnSettings;

	public MoTwoFactorConfigure2FAByUser(TemplateRenderer renderer,
                                         MoTwoFactorCommonPluginSettings settings,
                                         UserManager userManager,
                                         MoTwoFactorPluginConfiguration pluginConfiguration,
                                         MoTwoFactorCrowdPluginSettings pluginSettings,
                                         MoTwoFactorPluginHandler pluginHandler,
                                         MoSettings webAuthnSettings) {
		this.renderer = renderer;
		this.settings = settings;
        this.userManager = userManager;
        this.pluginSettings = pluginSettings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
		this.webAuthnSettings = webAuthnSettings;
	}

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // POST has no handling of its own and only re-renders the same page through doGet.
        this.doGet(request, response);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorConfigure2FAByUser doGet called");

        // The license check comes before the login and session checks, so an unverified license
        // redirects every caller, admins included.
        if (!pluginSettings.getLicenseVerified()) {
            LOGGER.error("Crowd 2FA Plugin License Not Verified");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
            return;
        }

        String username = pluginConfiguration.getCurrentLoggedInUser();

        // A blank username or a session still flagged as executing the 2FA flow both fall through
        // to the redirect at the end of the method.
        if (StringUtils.isNotBlank(username) && canAccessPage(request)) {

            UserProfile userProfile = pluginConfiguration.getCrowdUser();
			MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
			List<String> methodsConfiguredByUser = twoFactorUserClass.getConfigured2FAMethodsByUser();

			// Must run before the session reads below, because it is what stores 2fa_secret and
			// 2fa_qrcode, and it also ensures the encryption key and user salt used a few lines
			// later exist.
			initializeQrCode(request, twoFactorUserClass);
			HttpSession session = request.getSession();
			String qrcode = (String) session.getAttribute("2fa_qrcode");
			String secretKey = (String) session.getAttribute("2fa_secret");

            HashMap<String, Object> context = new HashMap<>();
            context.put("username", username);
            context.put("enableTwoFactor", BooleanUtils.toBoolean(settings.getEnableTwoFactor()));
			context.put("qrcode", qrcode);
			context.put("shareSecretKey", settings.getEnableShareSecretKey());

            // Once GoogleAuthenticator is configured, the displayed key becomes the stored one:
            // the stored secret is decrypted with the instance key and every match of the salt is
            // removed, so decrypted "ABCDEFGHsalt123456" with salt "salt123456" yields "ABCDEFGH".
            // replaceAll treats the salt as a regular expression.
            if (twoFactorUserClass.getConfigured2FAMethodsByUser().contains("GoogleAuthenticator")){
				String encryptedSecret = twoFactorUserClass.getTotpSecret();
				String userSalt = twoFactorUserClass.getUserSalt();
				String decryptedString = MoTwoFactorUtility.decryptString(encryptedSecret, settings.getEncryptionKey());
				secretKey = decryptedString.replaceAll(userSalt,"");
			}

			context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());
			context.put("secretKey", secretKey);
			context.put("googleAuthenticatorConfigured", methodsConfiguredByUser.contains("GoogleAuthenticator"));
            context.put("otpOverEmailConfigured", methodsConfiguredByUser.contains("OtpOverEmail"));
            context.put("otpOverSmsConfigured", methodsConfiguredByUser.contains("OtpOverSms"));
            context.put("securityQuestionConfigured", methodsConfiguredByUser.contains("SecurityQuestion"));
            context.put("backupCodeConfigured", methodsConfiguredByUser.contains("BackupCode"));
			context.put("duoPushNotificationConfigured", methodsConfiguredByUser.contains("DuoPushNotification"));
			context.put("u2fHardwareTokenConfigured", methodsConfiguredByUser.contains("YubikeyHardwareTokenAsU2F"));
			context.put("webAuthnConfigured", methodsConfiguredByUser.contains("WebAuthn"));

			// True when the base URL contains "https" anywhere in the string, not only as its
			// scheme.
			context.put("isSslSetup", StringUtils.contains(pluginConfiguration.getBaseUrl(),"https"));
            context.put("displayEndUserReconfigurationPage", Boolean.TRUE);
            context.put("attestationType", settings.getAttestationType());
            context.put("authenticatorType", settings.getAuthenticatorType());
            context.put("userVerification", settings.getUserVerification());
            context.put("residentKey", settings.getResidentKey());
            context.put("currentLoggedInUser", pluginConfiguration.getCurrentLoggedInUser());

            // Admin-level lists of methods allowed as primary and as backup; both lists feed every
            // shouldShowMethod call below.
            List<String> methodForUserList = settings.get2FAMethodForUserList();
            List<String> backupMethodForUser = settings.getBackupMethodForUserList();

            context.put("methodForUserList", methodForUserList);
            context.put("countryCode",settings.getDefaultContryCode());

            MoTwoFactorCommonUserSettings twofactoruserclass = settings.getUserSettings(userProfile.getUsername());
            twofactoruserclass.getConfigured2FAMethodsByUser();

            Boolean shouldShowGoogleAuthenticator = shouldShowMethod("GoogleAuthenticator", userProfile, methodForUserList, backupMethodForUser);
            context.put("shouldShowGoogleAuthenticator", shouldShowGoogleAuthenticator);

            Boolean shouldShowDuoPushNotification = shouldShowMethod("DuoPushNotification", userProfile, methodForUserList, backupMethodForUser);
			context.put("shouldShowDuoPushNotification", shouldShowDuoPushNotification);
			context.put("duoPushNotificationSettingsConfigured", pluginHandler.isDuoPushNotificationSettingsConfigured());

			Boolean shouldShowWebAuthn = shouldShowMethod("WebAuthn", userProfile, methodForUserList, backupMethodForUser);
			context.put("shouldShowWebAuthn", shouldShowWebAuthn);

			Boolean shouldShowU2FHardwareToken = shouldShowMethod("YubikeyHardwareTokenAsU2F", userProfile, methodForUserList, backupMethodForUser);
			context.put("shouldShowU2FHardwareToken", shouldShowU2FHardwareToken);

            Boolean shouldShowOtpOverEmail = shouldShowMethod("OtpOverEmail", userProfile, methodForUserList, backupMethodForUser);
            context.put("shouldShowOtpOverEmail", shouldShowOtpOverEmail);
            context.put("smtpConfigured", pluginHandler.isSmtpConfigured());
            context.put("customMailServer", settings.getCustomMailServer());

            Boolean shouldShowOtpOverSms = shouldShowMethod("OtpOverSms", userProfile, methodForUserList, backupMethodForUser);
            context.put("shouldShowOtpOverSms", shouldShowOtpOverSms);
            context.put("smsGatewayConfigured", pluginHandler.isSmsGatewayConfigured());

            Boolean shouldShowSecurityQuestion = shouldShowMethod("SecurityQuestion", userProfile, methodForUserList, backupMethodForUser);
            context.put("shouldShowSecurityQuestion", shouldShowSecurityQuestion);

            Boolean shouldShowBackupCode = shouldShowMethod("BackupCode", userProfile, methodForUserList, backupMethodForUser);
            context.put("shouldShowBackupCode", shouldShowBackupCode);
            // The warning appears only when the backup code method is visible and the user holds
            // zero backup codes.
            context.put("shouldShowBackupCodeWarning", shouldShowBackupCode && twoFactorUserClass.getBackupCodes().size() == 0);

            // Counts the methods visible to the user, not the ones they configured. A system admin
            // or admin always gets 8. A non-admin whose pages are allowed, with software or JSD
            // 2FA enabled, GoogleAuthenticator and OtpOverEmail in the primary list and BackupCode
            // in the backup list, gets 3.
            int totalConfiguredMethods = 0;
            if(BooleanUtils.toBoolean(shouldShowGoogleAuthenticator)){
                totalConfiguredMethods ++;
            }
            if(BooleanUtils.toBoolean(shouldShowOtpOverSms)){
                totalConfiguredMethods ++;
            }
            if(BooleanUtils.toBoolean(shouldShowOtpOverEmail)){
                totalConfiguredMethods ++;
            }
            if(BooleanUtils.toBoolean(shouldShowSecurityQuestion)){
                totalConfiguredMethods ++;
            }
            if(BooleanUtils.toBoolean(shouldShowBackupCode)){
                totalConfiguredMethods ++;
            }
			if(BooleanUtils.toBoolean(shouldShowDuoPushNotification)){
				totalConfiguredMethods ++;
			}
			if(BooleanUtils.toBoolean(shouldShowU2FHardwareToken)){
				totalConfiguredMethods ++;
			}
			if(BooleanUtils.toBoolean(shouldShowWebAuthn)){
				totalConfiguredMethods ++;
			}

			// Stays empty when Duo settings are not configured or the pre-auth call fails. It
			// becomes the enroll portal URL when the response result is "enroll", and "ENROLLED"
			// for any other result.
			String duoPushNotificationEnrollPortalUrl = "";
			try {
				if (BooleanUtils.toBoolean(pluginHandler.isDuoPushNotificationSettingsConfigured())) {
					LOGGER.debug("Duo Settings Configured");
					JsonObject jsonObject = pluginHandler.sendDuoPushNotificationPreauth(username, request);

					if (StringUtils.equalsIgnoreCase("enroll", jsonObject.get("result").getAsString())) {
						duoPushNotificationEnrollPortalUrl = jsonObject.get("enroll_portal_url").getAsString();
					} else {
						duoPushNotificationEnrollPortalUrl = "ENROLLED";
					}
				}
			} catch (Exception e){
				LOGGER.error("Error while sending Duo Push Notification pre auth request" + e);
			}

			context.put("duoPushNotificationEnrollPortalUrl", duoPushNotificationEnrollPortalUrl);
            context.put("totalConfiguredMethods", totalConfiguredMethods);
            context.put("totalMethodsConfiguredByUser", methodsConfiguredByUser);
            context.put("securityQuestionNumber", getSecurityQuestionNumber());
            context.put("downloadBackupCodeUrl", pluginConfiguration.getDownloadBackupCodeUrl());
			context.put("backupCodeConfigured", methodsConfiguredByUser.contains("BackupCode"));
            // When the question list is empty, the default list is written back into the
            // persistent settings, so this GET request can change the stored configuration.
            if(settings.getSecurityQuestionsList().isEmpty()){
                settings.setSecurityQuestionsList(MoTwoFactorUtility.getQuestionList());
            }
            context.put("questionList", settings.getSecurityQuestionsList());
            context.put("is2faEnabled", settings.getEnable2FAForUsersList().contains(username));
            context.put("isAdmin", pluginHandler.isSystemAdmin());
            context.put("userFullName", userProfile.getFullName());
			context.put("emailAddress", userProfile.getEmail());
			context.put("rememberMeDeviceDetails", twoFactorUserClass.getRememberMeDeviceDetails());
			// The map key is only added when at least one device is remembered, so the template
			// must handle it being absent.
			if(twoFactorUserClass.getRememberMeDeviceDetails().size() > 0)
				context.put("rememberMeDeviceDetailsMap", generateRememberMeDeviceDetailsMap(twoFactorUserClass.getRememberMeDeviceDetails()));
			context.put("currentDefault2faMethod", twoFactorUserClass.getCurrent2FAMethod());
			context.put("allowToReconfigureMethod", settings.getAllowToReconfigureConfigured2faMethod());
			context.put("enableEnforceCurrentMethod", settings.getEnableEnforce2faMethodForUser());
			context.put("currentIPAddress", MoTwoFactorUtility.getCurrentIpAddress(request, settings));
			context.put("contextPath", request.getContextPath());

			// The token returned by the settings object when it stores it in the session is
			// exposed to the template under this key.
			context.put("minio_token",settings.setCSRFTokenInSession(request));

			// shouldShowMethod returns a primitive boolean, so unboxing this Boolean cannot meet
			// null.
			if (shouldShowU2FHardwareToken) {
				HashMap<String,String> hardwareCreds = webAuthnSettings.getUserRawId();
				String hardwareCredString = hardwareCreds.get(username);
				// A missing or empty entry for this user is treated as an empty JSON object, which
				// yields an empty credential map.
				if (StringUtils.isEmpty(hardwareCredString)) {
					hardwareCredString = "{}";
				}

				// A stored value that does not parse as a JSON object is wrapped under the key
				// "Previous Credential", so it still shows as a single entry.
				if (!isValidJson(hardwareCredString)) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("Previous Credential", hardwareCredString);
					context.put("hardwareCreds", generateWebAuthCredMap(jsonObject));
					context.put("hardwareCredsString", jsonObject.toString());
				} else {
					JSONObject hardwareCredsObj = new JSONObject(hardwareCredString);
					context.put("hardwareCreds", generateWebAuthCredMap(hardwareCredsObj));
					context.put("hardwareCredsString", hardwareCredsObj.toString());
				}
			}

			if (shouldShowWebAuthn) {
				HashMap<String,String> webAuthnCreds = webAuthnSettings.getUserRawIdForWebAuthn();
				String webAuthnCredString = webAuthnCreds.get(username);
				if (StringUtils.isEmpty(webAuthnCredString)) {
					webAuthnCredString = "{}";
				}

				if (!isValidJson(webAuthnCredString)) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("Previous Credential", webAuthnCredString);
					context.put("webAuthnCreds", generateWebAuthCredMap(jsonObject));
					context.put("webAuthnCredsString", jsonObject.toString());
				} else {
					JSONObject webAuthnCredObj = new JSONObject(webAuthnCredString);
					context.put("webAuthnCreds", generateWebAuthCredMap(webAuthnCredObj));
					context.put("webAuthnCredsString", webAuthnCredObj.toString());
				}
			}

			response.setContentType("text/html;charset=utf-8");
			renderer.render(CONFIGURE_2FA_BY_USER_VM_PATH, context, response.getWriter());
			return;
		}

		response.sendRedirect(pluginConfiguration.getBaseUrl());
	}

	/**
	 * System admins and admins, as reported by the user manager, see every method. Anyone else
	 * first needs the page for this method allowed by the plugin handler. The method is then
	 * visible if it is in the backup list, or if it is in the primary list while software or JSD
	 * 2FA is enabled. For example, a method only in the backup list is shown even with both enable
	 * flags off.
	 */
	private boolean shouldShowMethod(String methodName, UserProfile user, List<String> methodForUserList, List<String> backupMethodForUser) {

		if (user != null && (userManager.isSystemAdmin(user.getUserKey()) || userManager.isAdmin(user.getUserKey()))) {
			return true;
		}

		if(pluginHandler.isPageAllowed(methodName, user.getUsername())) {
			return BooleanUtils.toBoolean(((settings.getEnableTwoFactorForSoftware() || settings.getEnableTwoFactorForJsd()) && (methodForUserList.contains(methodName))))
					|| BooleanUtils.toBoolean(backupMethodForUser.contains(methodName));
		}else{
			return false;
		}
	}

    /**
     * Returns false while the session attribute executing_2fa_flow is true. BooleanUtils treats a
     * missing attribute as false, and getSession creates a session if none exists.
     */
    @SuppressWarnings("Duplicates")
    private boolean canAccessPage(HttpServletRequest req) {
        HttpSession session = req.getSession();
        if (BooleanUtils.toBoolean((Boolean) session.getAttribute("executing_2fa_flow"))) {
            return false;
        }
        return true;
    }

    /**
     * Each entry looks like "x || Chrome || Windows ===== 1234567890123". The text before ===== is
     * split on || and trimmed, with index 1 taken as the browser and index 2 as the OS, while the
     * text after it is parsed as epoch milliseconds and formatted with Date.toString. The raw
     * entry is the key, mapped to [OS, browser, expiry], and the TreeMap orders keys by that raw
     * string. An entry with fewer fields or a non-numeric time throws, failing the whole request.
     */
    private Map<String, List<String>> generateRememberMeDeviceDetailsMap(List<String> rememberMeDeviceDetails) {
		Map<String, List<String>> rememberMeDeviceDetailsMap = new TreeMap<>();
		LOGGER.debug("rememberMeDeviceDetails : " + rememberMeDeviceDetails);
		for(String deviceDetails : rememberMeDeviceDetails) {
			List<String> mapValues = new LinkedList<>();
			String osName = deviceDetails.split("=====")[0].trim()
					.split("\\|\\|")[2].trim();
			String browserName = deviceDetails.split("=====")[0].trim()
					.split("\\|\\|")[1].trim();
			String expiryDate = new Date((Long.parseLong(deviceDetails.split("=====")[1].trim()))).toString();
			mapValues.add(osName);
			mapValues.add(browserName);
			mapValues.add(expiryDate);
			rememberMeDeviceDetailsMap.put(deviceDetails, mapValues);
		}
		return rememberMeDeviceDetailsMap;
	}

	/**
	 * Nested objects, arrays, numbers and booleans are dropped. The result is a HashMap, so the
	 * JSON key order is not kept.
	 */
	private Map<String, String> generateWebAuthCredMap(JSONObject credObject) {
		Map<String, String> credMap = new HashMap<>();
		Iterator<String> keys = credObject.keys();
		// to generate map, only use key/value pair where value is string
		while (keys.hasNext()) {
			String key = keys.next();
			if (credObject.get(key) instanceof String) {
				String rId = credObject.getString(key);
				credMap.put(key, rId);
			}
		}
		return credMap;
	}

	/**
	 * Only a JSON object counts as valid. A JSON array string returns false and ends up wrapped by
	 * the caller.
	 */
	private boolean isValidJson(String jsonString) {
		try {
			new JSONObject(jsonString);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public TemplateRenderer getRenderer() {
		return renderer;
	}

	public MoTwoFactorCommonPluginSettings getSettings() {
		return settings;
	}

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
	 * A new key is generated on every call but only kept when the session has no non-blank
	 * 2fa_secret, so the secret, and with it the QR code, stays the same across refreshes for the
	 * life of the session. The QR code itself is rebuilt and stored on each call from that secret,
	 * the username and the app label.
	 */
	private void initializeQrCode(HttpServletRequest request, MoTwoFactorCommonUserSettings twoFactorUserClass) {
		String username = pluginConfiguration.getCurrentLoggedInUser();
		String secretKey = MoTwoFactorUtility.generateKey();
		HttpSession session = request.getSession();

		//to generate a same QR code for every page refresh
		if(session.getAttribute("2fa_secret") != null && !(StringUtils.isBlank((String) session.getAttribute("2fa_secret")))){
			secretKey = (String) session.getAttribute("2fa_secret");
		}
		else {
			session.setAttribute("2fa_secret",secretKey );
		}

		String qrcode = MoTwoFactorUtility.generateQrCode(secretKey,username,settings.getAppLabel("Crowd"));
		session.setAttribute("2fa_qrcode", qrcode);

		// Creates and persists a 10-character salt the first time. This mutates the same settings
		// object doGet holds, so the salt read there right after is already set.
		if (StringUtils.isBlank(twoFactorUserClass.getUserSalt())) {
			String userSpecific_salt_key = MoTwoFactorUtility.generateRandomString(10);
			twoFactorUserClass.setUserSalt(userSpecific_salt_key);
			settings.setUserSettings(username,twoFactorUserClass);
		}
		String crowdInstanceKeyValue = settings.getEncryptionKey();
		String crowd_instance_key;
		// Creates and persists a 10-character instance encryption key when none exists, before
		// doGet uses it for decryption.
		if(StringUtils.isEmpty(crowdInstanceKeyValue)) {
			crowd_instance_key = MoTwoFactorUtility.generateRandomString(10);
			settings.setEncryptionKey(crowd_instance_key);
		}
	}

	/**
	 * Builds the labels "Question 1" through "Question n", where n is the total question count
	 * minus the custom question count. With a total of 5 and 2 custom questions, it returns three
	 * labels. A difference of zero or less gives an empty list.
	 */
	private List<String> getSecurityQuestionNumber() {
		int securityQuestionCount = MoTwoFactorCommonPluginConstants.MO2FA_SECURITY_QUESTION_COUNT.intValue()
				- MoTwoFactorCommonPluginConstants.MO2FA_SECURITY_CUSTOM_QUESTION_COUNT.intValue();
		List<String> securityQuestionNumber = new ArrayList<>();
		for(int i =1;i<=securityQuestionCount;i++) {
			securityQuestionNumber.add("Question " + i);
		}
		return securityQuestionNumber;
	}

	public MoTwoFactorCrowdPluginSettings getPluginSettings() {
		return pluginSettings;
	}

	public void setPluginSettings(MoTwoFactorCrowdPluginSettings pluginSettings) {
		this.pluginSettings = pluginSettings;
	}
}
