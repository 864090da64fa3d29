/*
 * Lists the 2FA methods that a logged-in user who is not yet configured may register, and routes
 * the user to the chosen one. doGet and doPost share the same guard and the same
 * initializeContext, which builds one boolean flag per method. doGet renders the list. doPost
 * matches the posted configureTwoFactor value, ignoring case, against fixed method names and
 * redirects to that method's registration path; when nothing matches, it renders the list again
 * with an error. Both use the stored custom template when it is non-blank and the bundled file
 * otherwise. Users who fail the guard are redirected to the console page.
 */
package com.lanvirio.twofactor.crowd.servlet;

import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;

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

public class MoTwoFactorInlineRegistration2FAMethodList extends HttpServlet {
	private static final Log LOGGER = LogFactory.getLog(MoTwoFactorInlineRegistration2FAMethodList.class);

	private final TemplateRenderer renderer;
	private MoTwoFactorCommonPluginSettings settings;
	private MoTwoFactorPluginConfiguration pluginConfiguration;
	private MoTwoFactorPluginHandler pluginHandler;

	/**
	 * Classpath fallback used when the common settings hold no custom method-list template.
	 */
	private final static String METHODLIST_VM_PATH = "/templates/com/lanvirio/twofactor/crowd/inlineregistration_2famethodlist.vm";

	public MoTwoFactorInlineRegistration2FAMethodList(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings,
													  MoTwoFactorPluginConfiguration pluginConfiguration,
													  MoTwoFactorPluginHandler pluginHandler) {
		this.renderer = renderer;
		this.settings = settings;
		this.pluginConfiguration = pluginConfiguration;
		this.pluginHandler = pluginHandler;
	}

	protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
			throws ServletException, IOException {
		LOGGER.debug("MoTwoFactorInlineRegistration2FAMethodList doGet called");
		final String username = pluginConfiguration.getCurrentLoggedInUser();
		// Same guard as doPost: it requires a session user who is not in the configured list.
		if (StringUtils.isNotBlank(username) && !settings.getListOf2FAConfiguredUsers().contains(username)) {
			final Map<String, Object> context = initializeContext(username, request);

			// GET and POST read the same template, so a custom template must work both with the
			// empty errorMessage and with the error text.
			final String template = settings.getInlineRegistration_2faMethodListTemplate();

			if (StringUtils.isNotBlank(template)) {
				final String renderedHtml = renderer.renderFragment(template, context);
				response.setContentType("text/html;charset=utf-8");
				response.getWriter().write(renderedHtml);
			} else {
				response.setContentType("text/html;charset=utf-8");
				renderer.render(METHODLIST_VM_PATH, context, response.getWriter());
			}
		} else {
			LOGGER.debug("user is not logged in ");
			// Sends failed users to the console page, not to the base URL used by the welcome
			// page.
			response.sendRedirect(pluginConfiguration.getBaseUrl().concat("/console/secure/console.action"));
		}
	}



	protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
			throws ServletException, IOException {
		LOGGER.debug("MoTwoFactorInlineRegistration2FAMethodList doPost called");
		final String username = pluginConfiguration.getCurrentLoggedInUser();
		if (StringUtils.isNotBlank(username) && !settings.getListOf2FAConfiguredUsers().contains(username)) {

			// The posted value names the method; a null value matches no branch below, because
			// equalsIgnoreCase returns false when only one side is null.
			final String configureTwoFactor = request.getParameter("configureTwoFactor");

			if (StringUtils.isNotBlank("configureTwoFactor")) {

				String urlToContinue;
				// Each branch appends a fixed servlet path to the base URL and returns at once, so
				// nothing is written after the redirect. Matching ignores case, so "otpoveremail"
				// routes the same as "OtpOverEmail".
				if (StringUtils.equalsIgnoreCase(configureTwoFactor, "GoogleAuthenticator")) {
					LOGGER.debug("Redirecting to Google Authentication");
					urlToContinue = "/plugins/servlet/twofactor/inlineregistration_googleauthenticator";
					response.sendRedirect(pluginConfiguration.getBaseUrl().concat(urlToContinue));
					return;
				} else if (StringUtils.equalsIgnoreCase(configureTwoFactor, "OtpOverEmail")) {
					LOGGER.debug("Redirecting to OTP Over EMail");
					urlToContinue = "/plugins/servlet/twofactor/inlineregistration_otpoveremail";
					response.sendRedirect(pluginConfiguration.getBaseUrl().concat(urlToContinue));
					return;
				} else if (StringUtils.equalsIgnoreCase(configureTwoFactor, "OtpOverSms")) {
					LOGGER.debug("Redirecting to OTP Over SMS");
					urlToContinue = "/plugins/servlet/twofactor/inlineregistration_otpoversms";
					response.sendRedirect(pluginConfiguration.getBaseUrl().concat(urlToContinue));
					return;
				} else if (StringUtils.equalsIgnoreCase(configureTwoFactor, "SecurityQuestion")) {
					LOGGER.debug("Redirecting to Security Question");
					urlToContinue = "/plugins/servlet/twofactor/inlineregistration_securityquestion";
					response.sendRedirect(pluginConfiguration.getBaseUrl().concat(urlToContinue));
					return;
				} else if (StringUtils.equalsIgnoreCase(configureTwoFactor, "YubikeyHardwareTokenAsU2F")) {
					LOGGER.debug("Redirecting to U2F Hardware Token");
					urlToContinue = "/plugins/servlet/twofactor/inlineregistration_webauthnhardwaretoken";
					response.sendRedirect(pluginConfiguration.getBaseUrl().concat(urlToContinue));
					return;
				} else if (StringUtils.equalsIgnoreCase(configureTwoFactor, "WebAuthn")) {
					LOGGER.debug("Redirecting WebAuthn as 2FA");
					urlToContinue = "/plugins/servlet/twofactor/inlineregistration_webauthnas2famethod";
					response.sendRedirect(pluginConfiguration.getBaseUrl().concat(urlToContinue));
					return;
				} else if (StringUtils.equalsIgnoreCase(configureTwoFactor, "DuoPushNotification")) {
					LOGGER.debug("Redirecting to Duo Push Notification");
					urlToContinue = "/plugins/servlet/twofactor/inlineregistration_duopushnotification";
					response.sendRedirect(pluginConfiguration.getBaseUrl().concat(urlToContinue));
					return;
				}
			}
			// Reached only when no branch redirected, for example an unknown value; this text
			// replaces the empty default that initializeContext puts in.
			String errorMessage = "Please select valid method.";

			final Map<String, Object> context = initializeContext(username, request);
			context.put("errorMessage", errorMessage);

			final String template = settings.getInlineRegistration_2faMethodListTemplate();
			if (StringUtils.isNotBlank(template)) {
				final String renderedHtml = renderer.renderFragment(template, context);
				response.setContentType("text/html;charset=utf-8");
				response.getWriter().write(renderedHtml);
			} else {
				response.setContentType("text/html;charset=utf-8");
				renderer.render(METHODLIST_VM_PATH, context, response.getWriter());
			}
		} else {
			LOGGER.debug("user is not logged in ");
			response.sendRedirect(pluginConfiguration.getBaseUrl().concat("/console/secure/console.action"));
		}
	}

	/**
	 * Builds the context shared by GET and POST: a display name that falls back to the login name,
	 * an empty errorMessage, seven method flags, the logout URL and the language toggle. Several
	 * flag keys differ from their method names, for example WebAuthn becomes webAuthnAs2faEnabled
	 * and the hardware-token name becomes u2fHardwareTokenEnabled, so templates must use these
	 * exact keys.
	 */
	private Map<String, Object> initializeContext(final String username, final HttpServletRequest request) {

		//generate fullname
		UserProfile userProfile = pluginConfiguration.getCrowdUser(username);
		String displayName = userProfile.getFullName();
		if (StringUtils.isBlank(displayName)) {
			displayName = username;
		}

		final Map<String, Object> context = new HashMap<>();
		context.put("username", displayName);
		// Gives templates an errorMessage key on GET, where no error exists.
		context.put("errorMessage", "");

		// Fetched once and checked against every flag below.
		final List<String> methodList = settings.get2FAMethodForUserList();
		// A flag is TRUE only when both checks hold; for example, a method the handler allows but
		// the admin list lacks renders as FALSE.
		if (pluginHandler.isPageAllowed("GoogleAuthenticator", username) && methodList.contains("GoogleAuthenticator")) {
			context.put("googleAuthenticatorEnabled", Boolean.TRUE);
		} else {
			context.put("googleAuthenticatorEnabled", Boolean.FALSE);
		}
		if (pluginHandler.isPageAllowed("OtpOverEmail", username) && methodList.contains("OtpOverEmail")) {
			context.put("otpOverEmailEnabled", Boolean.TRUE);
		} else {
			context.put("otpOverEmailEnabled", Boolean.FALSE);
		}
		if (pluginHandler.isPageAllowed("OtpOverSms", username) && methodList.contains("OtpOverSms")) {
			context.put("otpOverSmsEnabled", Boolean.TRUE);
		} else {
			context.put("otpOverSmsEnabled", Boolean.FALSE);
		}
		if (pluginHandler.isPageAllowed("SecurityQuestion", username) && methodList.contains("SecurityQuestion")) {
			context.put("securityQuestionEnabled", Boolean.TRUE);
		} else {
			context.put("securityQuestionEnabled", Boolean.FALSE);
		}
		if (pluginHandler.isPageAllowed("WebAuthn", username) && methodList.contains("WebAuthn")) {
			context.put("webAuthnAs2faEnabled", Boolean.TRUE);
		} else {
			context.put("webAuthnAs2faEnabled", Boolean.FALSE);
		}
		if (pluginHandler.isPageAllowed("YubikeyHardwareTokenAsU2F", username) && methodList.contains("YubikeyHardwareTokenAsU2F")) {
			context.put("u2fHardwareTokenEnabled", Boolean.TRUE);
		} else {
			context.put("u2fHardwareTokenEnabled", Boolean.FALSE);
		}
		if (pluginHandler.isPageAllowed("DuoPushNotification", username) && methodList.contains("DuoPushNotification")) {
			context.put("duoPushNotificationEnabled", Boolean.TRUE);
		} else {
			context.put("duoPushNotificationEnabled", Boolean.FALSE);
		}

		// Same logoff path as the welcome page, appended to the base URL.
		context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/console/logoff.action"));
		context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());

		return context;
	}

	public TemplateRenderer getRenderer() {
		return renderer;
	}

	public MoTwoFactorCommonPluginSettings getSettings() {
		return settings;
	}

	/**
	 * Setters swap collaborators after construction; the renderer is final and has no setter.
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
}
