/*
 * Shows a logged-in user the two-factor methods they can verify with, and sends their choice to
 * that method's validation page. GET renders the page. POST reads the configureTwoFactor parameter
 * and redirects to the matching validation servlet. If no method matches, POST renders the same
 * page again with an error message. Both paths build their template model through
 * initializeContext. Both prefer a template string stored in settings over the bundled Velocity
 * file. A user who is not logged in is sent to the console page.
 */
package com.lanvirio.twofactor.crowd.servlet;

import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorValidate2FAMethodList extends HttpServlet {

	private static final Log LOGGER = LogFactory.getLog(MoTwoFactorValidate2FAMethodList.class);
	/**
	 * This bundled template is rendered by its path only when settings hold no custom template.
	 */
	private static final String METHODLIST_VM_PATH = "/templates/com/lanvirio/twofactor/crowd/validate_2famethodlist.vm";

	private final TemplateRenderer renderer;

	private MoTwoFactorCommonPluginSettings settings;
	private MoTwoFactorPluginConfiguration pluginConfiguration;
	private MoTwoFactorPluginHandler pluginHandler;

	public MoTwoFactorValidate2FAMethodList(TemplateRenderer renderer,MoTwoFactorCommonPluginSettings settings,MoTwoFactorPluginConfiguration pluginConfiguration,MoTwoFactorPluginHandler pluginHandler) {
		this.renderer = renderer ;
		this.settings = settings;
		this.pluginConfiguration = pluginConfiguration;
		this.pluginHandler = pluginHandler;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		LOGGER.debug("MoTwoFactorValidate2FAMethodList doGet called");

		String username = pluginConfiguration.getCurrentLoggedInUser();

		if(StringUtils.isNotBlank(username)) {

			Map<String,Object> context = initializeContext(username, request);

			// A stored template is rendered as a string with renderFragment. When none is stored,
			// the bundled file is streamed straight to the response writer.
			String template = settings.getValidate_2faMethodListTemplate();

			if(StringUtils.isNotBlank(template)) {

				String result = renderer.renderFragment(template,context);
				// The content type is set before getWriter is called, so the UTF-8 charset takes
				// effect on the writer.
				response.setContentType("text/html;charset=utf-8");
				response.getWriter().write(result);
				return;

			}else {

				response.setContentType("text/html;charset=utf-8");
				renderer.render(METHODLIST_VM_PATH, context , response.getWriter());
				return;

			}

		}else {
			LOGGER.debug("user is not logged in ");
			response.sendRedirect(pluginConfiguration.getBaseUrl().concat("/console/secure/console.action"));
		}
	}


	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		LOGGER.debug("MoTwoFactorValidate2FAMethodList doPost called");

		String username = pluginConfiguration.getCurrentLoggedInUser();
		
		if(StringUtils.isNotBlank(username)) {

			// The value is compared case-insensitively with each method name below.
			// equalsIgnoreCase returns false for null, so a missing parameter matches no branch.
			String configureTwoFactor = request.getParameter("configureTwoFactor");

			if(StringUtils.isNotBlank("configureTwoFactor")) {

				// The first branch that matches redirects and returns. Each branch needs both the
				// handler's permission for that method and a name match. For example,
				// "otpoveremail" with OtpOverEmail allowed goes to validate_otpoveremail. If that
				// method is not allowed, the request falls through to the error page.
				if (pluginHandler.isPageAllowed("GoogleAuthenticator", username) && StringUtils.equalsIgnoreCase(configureTwoFactor,"GoogleAuthenticator")) {

					LOGGER.debug("Redirecting to Google Authentication");
					response.sendRedirect(pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_otp"));
					return;

				}else if(pluginHandler.isPageAllowed("OtpOverEmail", username) && StringUtils.equalsIgnoreCase(configureTwoFactor,"OtpOverEmail")) {

					LOGGER.debug("Redirecting to OTP Over EMail");
					response.sendRedirect(pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_otpoveremail"));
					return;

				}else if(pluginHandler.isPageAllowed("OtpOverSms", username) && StringUtils.equalsIgnoreCase(configureTwoFactor,"OtpOverSms")) {

					LOGGER.debug("Redirecting to OTP Over SMS");
					response.sendRedirect(pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_otpoversms"));
					return;

				}else if(pluginHandler.isPageAllowed("SecurityQuestion", username) && StringUtils.equalsIgnoreCase(configureTwoFactor,"SecurityQuestion")) {

					LOGGER.debug("Redirecting to Security Question");
					response.sendRedirect(pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_securityquestion"));
					return;

				}else if(pluginHandler.isPageAllowed("YubikeyHardwareTokenAsU2F", username) && StringUtils.equalsIgnoreCase(configureTwoFactor,"YubikeyHardwareTokenAsU2F")) {

					LOGGER.debug("Redirecting to U2F Hardware Token");
					response.sendRedirect(pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_webauthnhardwaretoken"));
					return;

				}
				else if(pluginHandler.isPageAllowed("WebAuthn", username) && StringUtils.equalsIgnoreCase(configureTwoFactor,"WebAuthn")) {

					LOGGER.debug("Redirecting to WebAuthentication as 2FA method");
					response.sendRedirect(pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_webauthnas2famethod"));
					return;

				}else if(pluginHandler.isPageAllowed("BackupCode", username) && StringUtils.equalsIgnoreCase(configureTwoFactor,"BackupCode")) {

					LOGGER.debug("Redirecting to Backup Code");
					response.sendRedirect(pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_backupcode"));
					return;

				}else if(pluginHandler.isPageAllowed("DuoPushNotification", username) && StringUtils.equalsIgnoreCase(configureTwoFactor,"DuoPushNotification")) {

					LOGGER.debug("Redirecting to Duo push Notification");
					response.sendRedirect(pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_duopushnotification"));
					return;

				}

			}

			// This point is reached only when no branch redirected: the name was unknown, missing
			// or not allowed for this user.
			String errorMessage = "Please select valid method.";

			// The model is rebuilt from scratch, and then the empty default error message is
			// replaced.
			Map<String,Object> context = initializeContext(username, request);
			context.put("errorMessage", errorMessage);

			String template = settings.getValidate_2faMethodListTemplate();

			if(StringUtils.isNotBlank(template)) {

				String result = renderer.renderFragment(template,context);
				response.setContentType("text/html;charset=utf-8");
				response.getWriter().write(result);
				return;

			}else {

				response.setContentType("text/html;charset=utf-8");
				renderer.render(METHODLIST_VM_PATH, context , response.getWriter());
				return;

			}
		}else {
			LOGGER.debug("user is not logged in ");
			response.sendRedirect(pluginConfiguration.getBaseUrl().concat("/console/secure/console.action"));
		}
	}

	/**
	 * Builds the model used by both GET and POST. The user's full name is shown, or the username
	 * when the full name is blank. Each method gets a Boolean flag, and the flag is TRUE only when
	 * three things hold: the handler allows that page for the user, the user has configured the
	 * method, and the method appears in the enabled 2FA list or the backup list. Backup codes are
	 * the exception and need the backup list alone. The console logout URL is added last.
	 */
	private Map<String,Object> initializeContext(String username,HttpServletRequest request){

		UserProfile userProfile = pluginConfiguration.getCrowdUser(username);

		String displayName = userProfile.getFullName();

		if(StringUtils.isBlank(displayName)) {
			displayName = username;
		}

		MoTwoFactorCommonUserSettings twoFactorCommonUserSettings = settings.getUserSettings(username);
		
		List<String> configuredMethodList = twoFactorCommonUserSettings.getConfigured2FAMethodsByUser();
		List<String> enabled2faMethods = settings.get2FAMethodForUserList();
		// These two lists hold the methods turned on for users, as primary methods and as backup
		// methods. A method qualifies if it is in either list.
		List<String> enabledBackupMethods = settings.getBackupMethodForUserList();

		Map<String,Object> context = new HashMap<String,Object>();

		context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());
		context.put("username", displayName);
		// Every render has this key. It is empty on GET, and POST overwrites it on failure.
		context.put("errorMessage", "");


		// For example, a user who configured GoogleAuthenticator when the method is listed only
		// among backup methods still gets TRUE, provided the page is allowed.
		if(pluginHandler.isPageAllowed("GoogleAuthenticator", username) && configuredMethodList.contains("GoogleAuthenticator") && 
				(enabled2faMethods.contains("GoogleAuthenticator") || enabledBackupMethods.contains("GoogleAuthenticator"))) {
			context.put("googleAuthenticatorConfigured", Boolean.TRUE);
		}else {
			context.put("googleAuthenticatorConfigured", Boolean.FALSE);
		}

		if(pluginHandler.isPageAllowed("OtpOverEmail", username) && configuredMethodList.contains("OtpOverEmail") && 
				(enabled2faMethods.contains("OtpOverEmail") || enabledBackupMethods.contains("OtpOverEmail"))) {
			context.put("otpOverEmailConfigured", Boolean.TRUE);
		}else {
			context.put("otpOverEmailConfigured", Boolean.FALSE);
		}

		if(pluginHandler.isPageAllowed("OtpOverSms", username) && configuredMethodList.contains("OtpOverSms") && 
				(enabled2faMethods.contains("OtpOverSms") || enabledBackupMethods.contains("OtpOverSms"))) {
			context.put("otpOverSmsConfigured", Boolean.TRUE);
		}else {
			context.put("otpOverSmsConfigured", Boolean.FALSE);
		}

		// This flag and the WebAuthn one are named with "Enabled" rather than "Configured", and
		// the template must read them under those keys.
		if(pluginHandler.isPageAllowed("YubikeyHardwareTokenAsU2F", username) && configuredMethodList.contains("YubikeyHardwareTokenAsU2F") && 
				(enabled2faMethods.contains("YubikeyHardwareTokenAsU2F") || enabledBackupMethods.contains("YubikeyHardwareTokenAsU2F"))) {
			context.put("u2fHardwareTokenEnabled", Boolean.TRUE);
		}else {
			context.put("u2fHardwareTokenEnabled", Boolean.FALSE);
		}

		if(pluginHandler.isPageAllowed("WebAuthn", username) && configuredMethodList.contains("WebAuthn") && 
				(enabled2faMethods.contains("WebAuthn") || enabledBackupMethods.contains("WebAuthn"))) {
			context.put("webAuthnAs2faEnabled", Boolean.TRUE);
		}else {
			context.put("webAuthnAs2faEnabled", Boolean.FALSE);
		}

		if(pluginHandler.isPageAllowed("SecurityQuestion", username) && configuredMethodList.contains("SecurityQuestion") && 
				(enabled2faMethods.contains("SecurityQuestion") || enabledBackupMethods.contains("SecurityQuestion"))) {
			context.put("securityQuestionConfigured", Boolean.TRUE);
		}
		else {
			context.put("securityQuestionConfigured", Boolean.FALSE);
		}

		// Backup codes only count when enabled as a backup method
		if(pluginHandler.isPageAllowed("BackupCode", username) && configuredMethodList.contains("BackupCode") && 
				enabledBackupMethods.contains("BackupCode")) {
			// A backup code configured by the user stays FALSE while BackupCode is only in the
			// primary 2FA list.
			context.put("backupCodeConfigured", Boolean.TRUE);
		}else {
			context.put("backupCodeConfigured", Boolean.FALSE);
		}
		// Duo follows the same three-way rule as the other primary methods.
		if(pluginHandler.isPageAllowed("DuoPushNotification", username) && configuredMethodList.contains("DuoPushNotification") && 
				(enabled2faMethods.contains("DuoPushNotification") || enabledBackupMethods.contains("DuoPushNotification"))) {
			context.put("duoPushNotificationConfigured", Boolean.TRUE);
		}else {
			context.put("duoPushNotificationConfigured", Boolean.FALSE);
		}

		// The logout link always points at the console logoff action under the base URL.
		context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/console/logoff.action"));
		return context;

	}

	/**
	 * The renderer is final and set only by the constructor, so it has a getter but no setter.
	 */
	public TemplateRenderer getRenderer() {
		return renderer;
	}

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

	public MoTwoFactorPluginHandler getPluginHandler() {
		return pluginHandler;
	}

	public void setPluginHandler(MoTwoFactorPluginHandler pluginHandler) {
		this.pluginHandler = pluginHandler;
	}

}
