/*
 * Serves the page where a logged-in Bamboo user picks which configured second-factor method to
 * validate with. A GET builds a template context from the user's profile and 2FA settings and
 * renders it, using an admin-supplied template when one is set and the bundled Velocity file
 * otherwise. A POST matches the submitted method name against the validation-URL map and redirects
 * there, or re-renders the same page with an error message. Both handlers redirect anonymous
 * requests to the base URL. The shared context is rebuilt on every request by initializeContext,
 * so no per-user state is kept in the servlet.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.bamboo.security.xsrf.XsrfTokenUtils;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.bamboo.MoTwoFactorBambooPluginSettings;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorValidate2FAMethodList extends HttpServlet{

	private static Log LOGGER = LogFactory.getLog(MoTwoFactorValidate2FAMethodList.class);
	/**
	 * Classpath template used whenever the Bamboo plugin settings hold no custom method-list
	 * template.
	 */
	private static final String METHODLIST_VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/validate_2famethodlist.vm";


	/**
	 * Renders either the custom template text as a fragment or the bundled file straight to the
	 * response writer.
	 */
	private final TemplateRenderer renderer;
	/**
	 * Source of per-user 2FA settings, the admin-enabled primary and backup method lists, and the
	 * method-name to validation-path map.
	 */
	private MoTwoFactorCommonPluginSettings settings;
	/**
	 * Supplies the current username, the user profile and the base URL used for every redirect and
	 * for the logout link.
	 */
	private MoTwoFactorPluginConfiguration pluginConfiguration;
	private MoTwoFactorPluginHandler pluginHandler;
	private MoTwoFactorBambooPluginSettings pluginSettings;

	public MoTwoFactorValidate2FAMethodList(TemplateRenderer renderer,MoTwoFactorCommonPluginSettings settings, 
			MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorPluginHandler pluginHandler,
			MoTwoFactorBambooPluginSettings pluginSettings) {
		this.renderer = renderer;
		this.settings = settings;
		this.pluginConfiguration = pluginConfiguration;
		this.pluginHandler = pluginHandler;
		this.pluginSettings = pluginSettings;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		LOGGER.debug("MoTwoFactorValidateEnabled2FAMethodList doGet called");
		// A blank username means no session, so the page is never rendered for anonymous requests.
		String username = pluginConfiguration.getCurrentLoggedInUser();
		if(StringUtils.isNotBlank(username)) {
			Map<String, Object> context = initializeContext(username, request);
			// A non-blank custom template takes priority; the response is then written from the
			// rendered string rather than streamed by the renderer.
			String template = pluginSettings.getValidate_2faMethodListTemplate();
			if(StringUtils.isNotBlank(template)) {
				String result = renderer.renderFragment(template, context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
                return;
			}
			// The content type is set before the writer is fetched so the UTF-8 charset applies to
			// the rendered page.
			response.setContentType("text/html;charset=utf-8");
            renderer.render(METHODLIST_VM_PATH, context, response.getWriter());
            return;
		}
		else {
			LOGGER.debug("user is not logged in ");
			response.sendRedirect(pluginConfiguration.getBaseUrl());
		}
		
	}

	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		LOGGER.debug("MoValidateOtpAction doPost called");
		String username = pluginConfiguration.getCurrentLoggedInUser();
		if(StringUtils.isNotBlank(username)) {
			// If the parameter is absent it is null, and StringUtils.equalsIgnoreCase then matches
			// no key, so the request falls through to the error page.
			String configureTwoFactor = request.getParameter("configureTwoFactor");
			if(StringUtils.isNotBlank("configureTwoFactor")) {
				Map<String, String> validateUrls = settings.getValidationUrls();
				// Matching is case-insensitive: a submitted "otpoveremail" selects the key
				// "OtpOverEmail" and redirects to that key's mapped path.
				for(String methodName : validateUrls.keySet()) {
					
					if(StringUtils.equalsIgnoreCase(configureTwoFactor, methodName)) {
						LOGGER.debug("Redirecting to :"+methodName);
						// The mapped path is appended to the base URL exactly as stored, with no
						// separator added.
						response.sendRedirect(pluginConfiguration.getBaseUrl().concat(validateUrls.get(methodName)));
						return;
					}
				}
			}
		
			//come back to page with error
			String errorMessage = "Please select valid method.";
			// The context is rebuilt from scratch, then its default empty errorMessage is
			// overwritten so the template shows the failure.
			Map<String, Object> context = initializeContext(username, request);
			context.put("errorMessage", errorMessage);

			String template = pluginSettings.getValidate_2faMethodListTemplate();
			if(StringUtils.isNotBlank(template)) {
				String result = renderer.renderFragment(template, context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
                return;
			}
			response.setContentType("text/html;charset=utf-8");
            renderer.render(METHODLIST_VM_PATH, context, response.getWriter());
            return;
		}
		else {
			LOGGER.debug("user is not logged in ");
			response.sendRedirect(pluginConfiguration.getBaseUrl());
		}
	}

	/**
	 * Builds the template model: the display name, the XSRF token, the multilingual toggle, the
	 * logout URL and one boolean flag for each known method.
	 */
	private  Map<String, Object> initializeContext(String username, HttpServletRequest request){
		UserProfile userProfile = pluginConfiguration.getBambooUser(username);
		String displayName = userProfile.getFullName();
		// A profile with a blank full name falls back to the raw username so the greeting is never
		// empty.
		if(StringUtils.isBlank(displayName)) {
			displayName = username;
		}
		MoTwoFactorCommonUserSettings twoFactorCommonUserSettings = settings.getUserSettings(username);
		List<String> configuredMethodList = twoFactorCommonUserSettings.getConfigured2FAMethodsByUser();
		
		Map<String, Object> context = new HashMap<>();		
		List<String> enabled2faMethods = settings.get2FAMethodForUserList();
		List<String> enabledBackupMethods = settings.getBackupMethodForUserList();
		context.put("username", displayName);
		context.put("errorMessage", "");
		context.put("xsrfToken", XsrfTokenUtils.getXsrfToken(request));
		context.put("multiLingualSupportToggle",settings.getMultiLingualSupportToggle());
		// Each method flag is true only when the user has configured the method and the admin has
		// enabled it as either a primary or a backup method. Example: configured ["OtpOverEmail"],
		// primary ["GoogleAuthenticator"], backup ["OtpOverEmail"] gives otpOverEmailConfigured
		// true and googleAuthenticatorConfigured false.
		if(configuredMethodList.contains("GoogleAuthenticator") &&
				(enabled2faMethods.contains("GoogleAuthenticator") ||
				enabledBackupMethods.contains("GoogleAuthenticator"))) {
			context.put("googleAuthenticatorConfigured",true);
		}else {
			context.put("googleAuthenticatorConfigured",false);
		}
		if(configuredMethodList.contains("OtpOverEmail") &&
				(enabled2faMethods.contains("OtpOverEmail") ||
				enabledBackupMethods.contains("OtpOverEmail"))) {
			context.put("otpOverEmailConfigured",true);
		}else {
			context.put("otpOverEmailConfigured",false);
		}
		if(configuredMethodList.contains("OtpOverSms") &&
				(enabled2faMethods.contains("OtpOverSms") ||
						enabledBackupMethods.contains("OtpOverSms"))) {
			context.put("otpOverSmsConfigured",true);
		}else {
			context.put("otpOverSmsConfigured",false);
		}
		
		if(configuredMethodList.contains("SecurityQuestion") &&
				 (enabled2faMethods.contains("SecurityQuestion") ||
							enabledBackupMethods.contains("SecurityQuestion"))) {
			context.put("securityQuestionConfigured",true);
		}else {
			context.put("securityQuestionConfigured",false);
		}
		// Backup codes are checked against the backup list alone, so enabling "BackupCode" as a
		// primary method never sets this flag.
		if(configuredMethodList.contains("BackupCode") &&
				enabledBackupMethods.contains("BackupCode")) {
			context.put("backupCodeConfigured",true);
		}else {
			context.put("backupCodeConfigured",false);	
		}
		
		// This flag and the next are named "Enabled" rather than "Configured", but they follow the
		// same configured-and-enabled rule.
		if(configuredMethodList.contains("YubikeyHardwareTokenAsU2F") &&
				(enabled2faMethods.contains("YubikeyHardwareTokenAsU2F") ||
						enabledBackupMethods.contains("YubikeyHardwareTokenAsU2F"))){
			context.put("u2fHardwareTokenEnabled",true);
		}else {
			context.put("u2fHardwareTokenEnabled",false);
		}
		if(configuredMethodList.contains("WebAuthn") && (enabled2faMethods.contains("WebAuthn") ||
				enabledBackupMethods.contains("WebAuthn"))){
			context.put("webAuthnAs2faEnabled",true);
		}else {
			context.put("webAuthnAs2faEnabled",false);
		}
		if(configuredMethodList.contains("DuoPushNotification") && (enabled2faMethods.contains
				("DuoPushNotification") || enabledBackupMethods.contains("DuoPushNotification"))){
			context.put("duoPushNotificationConfigured",true);
		}else {
			context.put("duoPushNotificationConfigured",false);
		}
		// The logout link is the base URL with the Bamboo logout action appended.
		context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
		return context;
	}



	/**
	 * Only the renderer lacks a setter, because it is final and fixed by the constructor; the
	 * other collaborators can be replaced after construction.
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

	public MoTwoFactorBambooPluginSettings getPluginSettings() {
		return pluginSettings;
	}

	public void setPluginSettings(MoTwoFactorBambooPluginSettings pluginSettings) {
		this.pluginSettings = pluginSettings;
	}
	

}
