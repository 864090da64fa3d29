/*
 * Runs the inline registration page for Duo push. doGet uses MoTwoFactorUtility.isValidUrlForUser
 * to check that the user belongs on this step. It then asks Duo preauth whether enrollment is
 * needed and renders the page with either the enroll portal URL or the marker ENROLLED. doPost
 * tries a push and then a phone call. On success it records the method in the user's settings, and
 * then either redirects to backup-method registration or marks 2FA complete in the session. On
 * failure it writes an audit entry and re-renders the page with a fresh preauth result. The
 * session attributes SendingDuoPushNotificationRequest, considering_backup_method,
 * 2fa_verification and executing_2fa_flow carry state between this servlet and the rest of the
 * flow.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.gson.JsonObject;
import com.lanvirio.twofactor.bamboo.MoTwoFactorBambooPluginSettings;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This servlet handles the Inline Registration Dashboard for DUO Push Notification 2FA Method.
 */
public class MoTwoFactorInlineRegistrationDuoPushNotification extends HttpServlet{
	
	private final TemplateRenderer renderer;
	private MoTwoFactorCommonPluginSettings settings;
	private static final Log LOGGER = LogFactory.getLog(MoTwoFactorInlineRegistrationDuoPushNotification.class);
	/**
	 * Bundled template, used when the Duo template in pluginSettings is blank.
	 */
	private static final String REGISTRATION_VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/inlineregistration_duopushnotification.vm";
	private MoTwoFactorPluginConfiguration pluginConfiguration;
	private MoTwoFactorPluginHandler pluginHandler;
	private MoTwoFactorBambooPluginSettings pluginSettings;


	public MoTwoFactorInlineRegistrationDuoPushNotification(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorPluginHandler pluginHandler, MoTwoFactorBambooPluginSettings pluginSettings) {
		this.renderer = renderer;
		this.settings = settings;
		this.pluginConfiguration = pluginConfiguration;
		this.pluginHandler = pluginHandler;
		this.pluginSettings=pluginSettings;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		LOGGER.debug("MoTwoFactorInlineRegistrationDuoPushNotification doGet called");

		String username = pluginConfiguration.getCurrentLoggedInUser();
		if (StringUtils.isNotBlank(username)) {
			// Users who are not allowed on this registration step, or who have no logged-in name,
			// are sent on by redirectToValidUrl.
			Boolean isValidUrlForUser = MoTwoFactorUtility.isValidUrlForUser(username, settings, "InlineRegistration_DuoPushNotification");
			if (isValidUrlForUser) {
				LOGGER.debug("inside if.........");
				UserProfile userProfile = pluginConfiguration.getBambooUser(username);
				String displayName = userProfile.getFullName();
				if (StringUtils.isBlank(displayName)) {
					displayName = username;
				}
				HashMap<String, Object> context = new HashMap<String, Object>();
				context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());
				context.put("username", displayName);
				context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
				context.put("baseUrl", pluginConfiguration.getBaseUrl());
				
				List<String> errorMessage = new ArrayList<>();
				// The empty default stays in place if Duo is not configured or preauth throws, and
				// the template then receives an empty URL.
				String duoPushNotificationEnrollPortalUrl = "";
				try {
					if (BooleanUtils.toBoolean(pluginHandler.isDuoPushNotificationSettingsConfigured())) {

						JsonObject jsonObject = pluginHandler.sendDuoPushNotificationPreauth(username, request);					
						// A preauth result of "enroll" means Duo wants the user to enroll, so its
						// enroll_portal_url is passed on. Any other result reaches the template as
						// the marker ENROLLED.
						if (StringUtils.equalsIgnoreCase("enroll", jsonObject.get("result").getAsString())) {
							duoPushNotificationEnrollPortalUrl = jsonObject.get("enroll_portal_url").getAsString();
						} else {
							duoPushNotificationEnrollPortalUrl = "ENROLLED";
						}
					} else {
						errorMessage.add("Issue with sending email. Mail Server is not Configured. Please contact to administrator.");
					}
				} catch (Exception e) {
					e.printStackTrace();
					LOGGER.error("Error while sending Duo Push Notification pre auth request" + e);
				}

				LOGGER.debug("duoPushNotificationEnrollPortalUrl :" + duoPushNotificationEnrollPortalUrl);

				context.put("duoPushNotificationEnrollPortalUrl", duoPushNotificationEnrollPortalUrl);
				context.put("errorMessage", errorMessage);
				context.put("successMessage", "");

				String template = pluginSettings.getConfigureDuoPushNotificationTemplate();
				LOGGER.debug("getting inline registration template :");

				if (StringUtils.isNotBlank(template)) {
					LOGGER.debug("rendering template..........");
					String result = renderer.renderFragment(template, context);
					response.setContentType("text/html;charset=utf-8");
					response.getWriter().write(result);
					return;
				}

				// Fallback that writes the bundled template directly to the response writer.
				renderer.render(REGISTRATION_VM_PATH, context, response.getWriter());

			} else {
				LOGGER.debug("inside else of do validate inline registration duo push notification.........");
				pluginHandler.redirectToValidUrl(request, response);
			}

		} else {
			pluginHandler.redirectToValidUrl(request, response);
		}
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		LOGGER.debug("MoTwoFactorInlineRegistrationDuoPushNotification doPost called");

		String username = pluginConfiguration.getCurrentLoggedInUser();
		if (StringUtils.isNotBlank(username)) {
			ArrayList<String> errorMessage = new ArrayList<String>();
			String successMessage = "";
			LOGGER.debug("Checking Push Notification Validation");
			
			HttpSession session = request.getSession();
			// The flag is set before the Duo calls, and success counts only if it is still present
			// afterwards. Both outcomes remove it.
			session.setAttribute("SendingDuoPushNotificationRequest", Boolean.TRUE);
			// The OR short-circuits, so a phone-call auth is attempted only when the push auth
			// returns false.
			Boolean isValid = pluginHandler.sendDuoPushNotificationAuth(username, request) || pluginHandler.sendDuoPhoneCallAuth(username, request);
			if (isValid && session.getAttribute("SendingDuoPushNotificationRequest") != null) {
				pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings),"2FA Configuration Successful", "DUO Push Notification");
				LOGGER.debug("Push Notification validated Successfully...");
				session.removeAttribute("SendingDuoPushNotificationRequest");

				// Records Duo push among the user's configured methods. The settings object is
				// saved again before any redirect below.
				MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
				twoFactorUserClass.setConfigured2FAMethodsByUser("DuoPushNotification");
				List<String> enabledBackupMethodList = settings.getBackupMethodForUserList();
				// This branch runs when the user is not adding a backup (no
				// considering_backup_method attribute) and has no current 2FA method yet, meaning
				// Duo is their first method. If any backup methods are enabled, Duo becomes
				// current, the settings are saved, and the user is redirected to backup
				// registration. If that URL is blank, control falls through to completion.
				if (session.getAttribute("considering_backup_method") == null && !StringUtils.isNotBlank(twoFactorUserClass.getCurrent2FAMethod())) {
					if (enabledBackupMethodList.size() != 0) {
						LOGGER.debug("Backup Method is enabled. Redirecting to Backup Method.");
						twoFactorUserClass.setCurrent2FAMethod("DuoPushNotification");
						settings.setUserSettings(username, twoFactorUserClass);
						String url = pluginHandler.getInlineRegistrationBackupMethodUrl(request, twoFactorUserClass.getConfigured2FAMethodsByUser());
						if (StringUtils.isNotBlank(url)) {
							response.sendRedirect(url);
							return;
						}
					} else {
						// With no backup methods enabled, Duo becomes the current method and
						// registration completes below.
						LOGGER.debug("Setting up DuoPush Noitification primary method");
						twoFactorUserClass.setCurrent2FAMethod("DuoPushNotification");
					}
				}else{
					// Otherwise Duo was registered as a backup, and the flag that marked the
					// backup flow is cleared.
					LOGGER.debug("Configured DuoPush Noitification as a Backup Method");
					session.removeAttribute("considering_backup_method");
				}
					// Completion marks the session as verified and ends the 2FA flow flag. It also
					// adds the user to the configured list, which makes the backup-method list
					// servlet redirect them away, then persists the settings and redirects.
					LOGGER.debug("2FA is Configured successfully");
					session.setAttribute("2fa_verification", true);
					session.removeAttribute("executing_2fa_flow");
					settings.addTo2FAConfiguredUsersList(username);
					settings.setUserSettings(username, twoFactorUserClass);
					pluginHandler.redirectToValidUrl(request, response);
					return;


			}else {
				// Failure path: the attempt is audited, then the same page is rebuilt with an
				// error.
				pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings),"2FA Configuration Failed", "DUO Push Notification");
				errorMessage.add("Issue with validating the request. Please try again.");
				session.removeAttribute("SendingDuoPushNotificationRequest");

				UserProfile userProfile = pluginConfiguration.getBambooUser(username);
				String displayName = userProfile.getFullName();
				if (StringUtils.isBlank(displayName)) {
					displayName = username;
				}
				HashMap<String, Object> context = new HashMap<String, Object>();
				context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());
				context.put("username", displayName);
				context.put("errorMessage", errorMessage);
				context.put("successMessage", successMessage);
				context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
				context.put("baseUrl", pluginConfiguration.getBaseUrl());
				// Preauth is run again so the re-rendered page reflects the current enrollment
				// state. Its exceptions are handled as in doGet.
				String pushNotificationEnrollPortalUrl = "";
				try {
					if (BooleanUtils.toBoolean(pluginHandler.isDuoPushNotificationSettingsConfigured())) {

						JsonObject jsonObject = pluginHandler.sendDuoPushNotificationPreauth(username, request);					
						if (StringUtils.equalsIgnoreCase("enroll", jsonObject.get("result").getAsString())) {
							pushNotificationEnrollPortalUrl = jsonObject.get("enroll_portal_url").getAsString();
						} else {
							pushNotificationEnrollPortalUrl = "ENROLLED";
						}
					} else {
						errorMessage.add("Issue with sending email. Mail Server is not Configured. Please contact to administrator.");
					}
				} catch (Exception e) {
					e.printStackTrace();
					LOGGER.error("Error while sending Duo Push Notification pre auth request" + e);
				}
				context.put("duoPushNotificationEnrollPortalUrl", pushNotificationEnrollPortalUrl);

				String template = pluginSettings.getConfigureDuoPushNotificationTemplate();
				if (StringUtils.isNotBlank(template)) {

					String result = renderer.renderFragment(template, context);

					response.setContentType("text/html;charset=utf-8");
					response.getWriter().write(result);
					return;
				}
				renderer.render(REGISTRATION_VM_PATH, context, response.getWriter());
			}

		} else {
			pluginHandler.redirectToValidUrl(request, response);
		}
	}


	/**
	 * Accessors; the setters replace the collaborators that later requests use.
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

	public MoTwoFactorBambooPluginSettings getPluginSettings() {
		return pluginSettings;
	}

	public void setPluginSettings(MoTwoFactorBambooPluginSettings pluginSettings) {
		this.pluginSettings = pluginSettings;
	}

	public MoTwoFactorPluginConfiguration getPluginConfiguration() {
		return pluginConfiguration;
	}

	public void setPluginConfiguration(MoTwoFactorPluginConfiguration pluginConfiguration) {
		this.pluginConfiguration = pluginConfiguration;
	}
}
