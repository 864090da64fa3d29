/*
 * Shows a logged-in user who has not yet configured two-factor authentication the list of methods
 * they may register, and forwards their choice to that method's inline registration page. doGet
 * and doPost both admit only a non-blank current user who is not in the configured-users list;
 * anyone else is redirected to the base URL. doPost maps the posted configureTwoFactor value to a
 * registration URL and redirects, and a blank or unknown value re-renders the list with an error.
 * initializeContext builds the context that both methods share, including one flag per known
 * method that the template uses to show or hide that option.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.bamboo.security.xsrf.XsrfTokenUtils;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.bamboo.MoTwoFactorBambooPluginSettings;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;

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

public class MoTwoFactorInlineRegistration2FAMethodList extends HttpServlet {

	private static Log LOGGER = LogFactory.getLog(MoTwoFactorInlineRegistration2FAMethodList.class);
	/**
	 * Bundled template, used only when the admin-edited list template is blank.
	 */
	private static final String METHODLIST_VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/inlineregistration_2famethodlist.vm";
	private final TemplateRenderer renderer;
	private MoTwoFactorCommonPluginSettings settings;
	private MoTwoFactorPluginConfiguration pluginConfiguration;
	private MoTwoFactorPluginHandler pluginHandler;
	private MoTwoFactorBambooPluginSettings pluginSettings;

	/**
	 * Collaborators are injected here, and all of them except the final renderer can be replaced
	 * later through the setters.
	 */
	public MoTwoFactorInlineRegistration2FAMethodList(final TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorPluginHandler pluginHandler, MoTwoFactorBambooPluginSettings pluginSettings) {
		this.renderer = renderer;
		this.settings = settings;
		this.pluginConfiguration = pluginConfiguration;
		this.pluginHandler = pluginHandler;
		this.pluginSettings = pluginSettings;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		LOGGER.debug("MoTwoFactorInlineRegistration2FAMethodList doGet called");

		String username = pluginConfiguration.getCurrentLoggedInUser();

		// Both conditions must hold: a user already in the configured list is redirected just like
		// an anonymous one, so only users without two-factor setup see this list.
		if(StringUtils.isNotBlank(username) && !settings.getListOf2FAConfiguredUsers().contains(username)) { // validate user login & 2FA configuration
			Map<String,Object> context = initializeContext(username, request);
			
			// Allowing admin to edit template
			String template = pluginSettings.getInlineRegistration_2faMethodListTemplate();

			if (StringUtils.isNotBlank(template)) {
				String result = renderer.renderFragment(template, context);
				response.setContentType("text/html;charset=utf-8");
				response.getWriter().write(result);

			} else {
				response.setContentType("text/html;charset=utf-8");
				renderer.render(METHODLIST_VM_PATH, context, response.getWriter());
			}


		} else {
			LOGGER.debug("user is not logged in ");
			response.sendRedirect(pluginConfiguration.getBaseUrl());
		}
	}

	/**
	 * Handles submission of the chosen method and applies the same gate as doGet before reading
	 * any input.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		LOGGER.debug("MoTwoFactorInlineRegistration2FAMethodList doPost called");

		String username = pluginConfiguration.getCurrentLoggedInUser();

		
		if(StringUtils.isNotBlank(username) && !settings.getListOf2FAConfiguredUsers().contains(username)) { // validate user login & 2FA configuration

			// Holds the name of the method the user picked in the form.
			String selectedMethod = request.getParameter("configureTwoFactor");
			if(StringUtils.isNotBlank(selectedMethod)){

				Map<String,String> inlineRegistrationUrls = settings.getInlineRegistrationUrls();
				// The match against the map keys ignores case, so a posted value of
				// googleauthenticator would select a key spelled GoogleAuthenticator; the first
				// match wins.
				for(String method: inlineRegistrationUrls.keySet()){
					if(StringUtils.equalsIgnoreCase(selectedMethod, method)){
						LOGGER.debug("2FA is Not configured. Redirecting for inline registration :-"+method);
						response.sendRedirect(pluginConfiguration.getBaseUrl().concat(inlineRegistrationUrls.get(method)));
						// Returning here stops the method from also rendering the error page after
						// the redirect has been sent.
						return;
					}
				}
			}

			// Reached when the parameter is blank or matches no key.
			String errorMessage = "Please select valid method.";
			Map<String,Object> context = initializeContext(username, request);
			// Replaces the empty errorMessage that initializeContext puts in by default.
			context.put("errorMessage", errorMessage);

			// Allowing admin to edit template
			String template = pluginSettings.getInlineRegistration_2faMethodListTemplate();

			if (StringUtils.isNotBlank(template)) {
				String result = renderer.renderFragment(template, context);
				response.setContentType("text/html;charset=utf-8");
				response.getWriter().write(result);

			} else {
				response.setContentType("text/html;charset=utf-8");
				renderer.render(METHODLIST_VM_PATH, context, response.getWriter());
			}


		} else {
			LOGGER.debug("user is not logged in ");
			response.sendRedirect(pluginConfiguration.getBaseUrl());
		}
	}

	/**
	 * Builds a new context on each call, so an error added in doPost never carries over to a later
	 * GET.
	 */
	private Map<String,Object> initializeContext(String username, HttpServletRequest request){
		UserProfile userProfile = pluginConfiguration.getBambooUser(username);
		String displayName = userProfile.getFullName();

		if(StringUtils.isBlank(displayName)) {
			displayName = username;
		}

		Map<String,Object> context = new HashMap<>();

		context.put("username", displayName);
		// Defaults to an empty string so the template always finds the key, even on a plain GET.
		context.put("errorMessage", "");
		context.put("xsrfToken", XsrfTokenUtils.getXsrfToken(request));
		context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());
		
		// Each flag is true only when that exact, case-sensitive name is in the allowed list; for
		// example, a list of GoogleAuthenticator and OtpOverSms makes googleAuthenticatorEnabled
		// and otpOverSmsEnabled true and the other five false, and names outside these seven get
		// no flag.
		List<String> methodList = settings.get2FAMethodForUserList();

		if (methodList.contains("GoogleAuthenticator")) {
			context.put("googleAuthenticatorEnabled", Boolean.TRUE);
		} else {
			context.put("googleAuthenticatorEnabled", Boolean.FALSE);
		}

		if (methodList.contains("OtpOverEmail")) {
			context.put("otpOverEmailEnabled", Boolean.TRUE);
		} else {
			context.put("otpOverEmailEnabled", Boolean.FALSE);
		}

		if (methodList.contains("OtpOverSms")) {
			context.put("otpOverSmsEnabled", Boolean.TRUE);
		} else {
			context.put("otpOverSmsEnabled", Boolean.FALSE);
		}

		if (methodList.contains("SecurityQuestion")) {
			context.put("securityQuestionEnabled", Boolean.TRUE);
		} else {
			context.put("securityQuestionEnabled", Boolean.FALSE);
		}

		if (methodList.contains("WebAuthn")) {
			context.put("webAuthnAs2faEnabled", Boolean.TRUE);
		} else {
			context.put("webAuthnAs2faEnabled", Boolean.FALSE);
		}

		if (methodList.contains("YubikeyHardwareTokenAsU2F")) {
			context.put("u2fHardwareTokenEnabled", Boolean.TRUE);
		} else {
			context.put("u2fHardwareTokenEnabled", Boolean.FALSE);
		}

		if (methodList.contains("DuoPushNotification")) {
			context.put("pushNotificationEnabled", Boolean.TRUE);
		} else {
			context.put("pushNotificationEnabled", Boolean.FALSE);
		}

		// Built the same way as on the welcome page, by appending to the base URL.
		context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
		
		return context;
	}
	
	public TemplateRenderer getRenderer() {
		return renderer;
	}

	public MoTwoFactorCommonPluginSettings getSettings() {
		return settings;
	}

	/**
	 * Setters swap collaborators after construction; the final renderer has only a getter.
	 */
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
