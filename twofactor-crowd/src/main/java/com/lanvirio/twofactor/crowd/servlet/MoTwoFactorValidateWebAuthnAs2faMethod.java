/*
 * Serves the login-time WebAuthn verification page and completes the login after WebAuthn
 * succeeds. GET checks that WebAuthn is an enabled primary method or YubikeyHardwareTokenAsU2F an
 * enabled backup method, then that the user may reach this page. It then renders either the stored
 * custom template or the bundled Velocity file. POST does no cryptographic check itself; it reads
 * a session attribute and, on success, logs the audit entry, optionally remembers the device,
 * marks the session as 2FA-verified and redirects. On failure it logs, may lock the user out, or
 * re-renders the page with an error, building the same context keys as GET.
 */
package com.lanvirio.twofactor.crowd.servlet;

import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.crowd.MoTwoFactorCrowdPluginSettings;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;
import com.lanvirio.twofactor.crowd.utility.MoTwoFactorUtility;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorValidateWebAuthnAs2faMethod extends HttpServlet {

	private static final Log LOGGER = LogFactory.getLog(MoTwoFactorValidateWebAuthnAs2faMethod.class);
	/**
	 * This classpath resource is rendered when no custom template is stored.
	 */
	private static final String VM_PATH = "/templates/com/lanvirio/twofactor/crowd/validate_webauthnas2famethod.vm";


	private final TemplateRenderer renderer;
	private MoTwoFactorCommonPluginSettings settings;
	private MoTwoFactorPluginConfiguration pluginConfiguration;
	private MoTwoFactorPluginHandler pluginHandler;
	private MoTwoFactorCrowdPluginSettings pluginSettings;

	public MoTwoFactorValidateWebAuthnAs2faMethod(TemplateRenderer renderer,
												  MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration,
												  MoTwoFactorPluginHandler pluginHandler, MoTwoFactorCrowdPluginSettings pluginSettings) {
		this.renderer = renderer;
		this.settings = settings;
		this.pluginHandler = pluginHandler;
		this.pluginConfiguration = pluginConfiguration;
		this.pluginSettings=pluginSettings;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		LOGGER.debug("MoTwoFactorValidateWebAuthnAs2faMethod doGet called");

		String username = pluginConfiguration.getCurrentLoggedInUser();

		List<String> enabled2faMethods = settings.get2FAMethodForUserList();
		List<String> enabledBackupMethods = settings.getBackupMethodForUserList();
		// This runs before the user checks below, so a request is redirected whenever neither
		// method is enabled, whatever the login state.
		if(!enabled2faMethods.contains("WebAuthn") && !(enabledBackupMethods.contains("YubikeyHardwareTokenAsU2F"))) {
			String redirectToAnotherMethodUrl=pluginHandler.findValidUrlToRedirect(username,req);
			LOGGER.debug("Redirecting to another enabled and configured method = "+redirectToAnotherMethodUrl);
			resp.sendRedirect(redirectToAnotherMethodUrl);
			return;
		}

		// All three must hold: a non-blank user, page permission for WebAuthn, and
		// isValidUrlForUser for this page key. Otherwise the browser is sent to the base URL.
		if (StringUtils.isNotBlank(username) && pluginHandler.isPageAllowed("WebAuthn", username)
				&& MoTwoFactorUtility.isValidUrlForUser(username, settings, "Validate_WebAuthnAs2faMethod")) {
			LOGGER.debug("Valid User");
			UserProfile userProfile = pluginConfiguration.getCrowdUser(username);
			String displayName = userProfile.getFullName();
			if (StringUtils.isBlank(displayName)) {
				displayName = username;
			}
			MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);

			List<String> configuredMethodList = twoFactorUserClass.getConfigured2FAMethodsByUser();
			HashMap<String, Object> context = new HashMap<String, Object>();
			context.put("username", displayName);
			context.put("errorMessage", new ArrayList<>());
			context.put("successMessage", "");
			context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/console/logoff.action"));
			context.put("contextPath", pluginConfiguration.getBaseUrl());
			context.put("baseUrl", pluginConfiguration.getBaseUrl());
			context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());
			// Remember-me options are turned off for Internet Explorer even when the admin enables
			// them.
			Boolean enableRememberMeDevice = BooleanUtils.toBoolean(settings.getEnableRememberMeDevice())
					&& !BooleanUtils.toBoolean(isInternetExplorer(req));
			context.put("enableRememberMeDevice", enableRememberMeDevice);

			Boolean allowUserSpecificRememberMeDeviceDuration = BooleanUtils.toBoolean(settings.getAllowUserSpecificRememberMeDeviceDuration())
					&& !BooleanUtils.toBoolean(isInternetExplorer(req));
			context.put("allowUserSpecificRememberMeDeviceDuration", allowUserSpecificRememberMeDeviceDuration);

			int userSpecificRememberMeDeviceDuration = twoFactorUserClass.getUserSpecificRememberMeDeviceDuration();
			// A stored per-user duration of 0 means none was chosen, so the global duration is
			// shown instead. For example, user 0 with global 30 shows 30, while user 7 shows 7.
			if (userSpecificRememberMeDeviceDuration == NumberUtils.INTEGER_ZERO) {
				context.put("userSpecificRememberMeDeviceDuration", settings.getRememberMeDeviceDuration());
			} else {
				context.put("userSpecificRememberMeDeviceDuration", userSpecificRememberMeDeviceDuration);
			}

			// WebAuthn is removed so that the count below covers only the user's other methods.
			configuredMethodList.removeAll(Collections.singleton("WebAuthn"));
			int enabledAndConfiguredPrimaryAndBackupMethods = 0;
			for (String configuredMethod : configuredMethodList) {
				// && binds tighter than ||, so a method counts when it is page-allowed and an
				// enabled primary method. It also counts when it is in the enabled backup list,
				// whatever isPageAllowed returns.
				if (pluginHandler.isPageAllowed(configuredMethod, username) && enabled2faMethods.contains(configuredMethod) || enabledBackupMethods.contains(configuredMethod)) {
					enabledAndConfiguredPrimaryAndBackupMethods++;
				}
			}
			Boolean shouldShowLinkToListMethod = false;
			// One other usable method is enough to offer the link to the method list page.
			if (enabledAndConfiguredPrimaryAndBackupMethods >= 1) {
				shouldShowLinkToListMethod = true;
				context.put("validate2faMethodListUrl",pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_2famethodlist"));
			}
			context.put("shouldShowLinkToValidateListMethod", shouldShowLinkToListMethod);
			// A non-blank stored template is rendered from its own text and takes precedence over
			// the VM file.
			String template = pluginSettings.getValidateWebAuthnAs2faMethodTemplate();
			if(StringUtils.isNotBlank(template)) {
				String result = renderer.renderFragment(template, context);
				resp.setContentType("text/html;charset=utf-8");
				resp.getWriter().write(result);
				return;
			}
			resp.setContentType("text/html;charset=utf-8");

			renderer.render(VM_PATH, context, resp.getWriter());

		} else {
			resp.sendRedirect(pluginConfiguration.getBaseUrl());
		}

	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		LOGGER.debug("MoTwoFactorValidateWebAuthnAs2faMethod doPost called");
		String username = pluginConfiguration.getCurrentLoggedInUser();
		// Only login and WebAuthn page permission are checked before handling the result.
		if (StringUtils.isNotBlank(username) && pluginHandler.isPageAllowed("WebAuthn", username)) {
			LOGGER.debug("User is valid user");
			ArrayList<String> errorMessage = new ArrayList<>();

			MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
			HttpSession session = req.getSession();

			// Success depends only on this session attribute equalling "true", ignoring case. An
			// absent attribute counts as failure.
			if (StringUtils.equalsIgnoreCase((String) session.getAttribute("validate_WebAuthn_successfully"), "TRUE")) {
				pluginHandler.storeAuditLogs(username,
						MoTwoFactorUtility.getCurrentIpAddress(req, settings), "Login Successful",
						"Web Authentication");
				// parseBoolean gives false for a missing value or anything other than "true", so
				// remember-me has to be requested on each submit.
				Boolean rememberMeOnThisDevice = Boolean.parseBoolean(req.getParameter("rememberMeOnThisDevice"));

				if (BooleanUtils.toBoolean(rememberMeOnThisDevice)) {
					String deviceDetails = MoTwoFactorUtility.getDeviceDetails(req);
					LOGGER.debug("Current Device Details : " + deviceDetails);
					List<String> rememberMeDeviceDetails = twoFactorUserClass.getRememberMeDeviceDetails();

					if (StringUtils.isNotBlank(deviceDetails)) {
						LOGGER.debug("Device details is not a blank");
						LOGGER.debug("Stored Device Details : " + rememberMeDeviceDetails);
						// The expiry is now plus a number of days. When user-specific durations
						// are allowed, a valid integer from the request replaces the global days
						// and is set on the user's settings. A blank or non-numeric value falls
						// back to the global value; for example, global 30 with request "7" gives
						// an expiry seven days from now.
						int rememberDeviceDuration = settings.getRememberMeDeviceDuration();
						Calendar calendar = Calendar.getInstance();
						if (settings.getAllowUserSpecificRememberMeDeviceDuration()) {
							LOGGER.debug("Inside AllowUserSpecificRememberMeDeviceDuration");
							String userSpecificRememberMeDeviceDurationString = req.getParameter("userSpecificRememberMeDeviceDuration");
							LOGGER.debug("userSpecificRememberMeDeviceDurationString" + userSpecificRememberMeDeviceDurationString);
							if (StringUtils.isNotBlank(userSpecificRememberMeDeviceDurationString)) {
								try {
									int userSpecificRememberMeDeviceDuration = Integer.parseInt(userSpecificRememberMeDeviceDurationString);
									calendar.add(Calendar.DATE, userSpecificRememberMeDeviceDuration);
									twoFactorUserClass.setUserSpecificRememberMeDeviceDuration(userSpecificRememberMeDeviceDuration);
								} catch (NumberFormatException e) {
									calendar.add(Calendar.DATE, rememberDeviceDuration);
								}
							} else {
								calendar.add(Calendar.DATE, rememberDeviceDuration);
							}
						} else {
							calendar.add(Calendar.DATE, rememberDeviceDuration);
						}

						Date date = calendar.getTime();
						long newTimeInMili = date.getTime();
						// Each stored entry is "<device details>=====<expiry in millis>"
						Boolean containsDeviceInList = false;
						// The first stored entry that contains the current details, ignoring case,
						// gets its expiry replaced. The loop stops there, so at most one entry is
						// refreshed.
						for (int i = 0; i < rememberMeDeviceDetails.size(); i++) {
							String device = rememberMeDeviceDetails.get(i);
							if (StringUtils.containsIgnoreCase(device, deviceDetails)) {
								LOGGER.debug("Changing device details time : " + newTimeInMili);
								containsDeviceInList = true;
								rememberMeDeviceDetails.set(i, deviceDetails.concat("=====" + newTimeInMili));
								break;
							}
						}
						if (!BooleanUtils.toBoolean(containsDeviceInList)) {
							// A new device is stored only when its details split on "||" into more
							// than two parts. "a||b||c" gives three parts and is added; "a||b"
							// gives two and is only logged.
							if (deviceDetails.split("\\|\\|").length > 2) {
								LOGGER.debug("Adding device details with time : " + newTimeInMili);
								rememberMeDeviceDetails.add(deviceDetails.concat("=====" + newTimeInMili));
							} else {
								LOGGER.debug("Invalid Device Details : " + deviceDetails);
							}
						}
						twoFactorUserClass.setRememberMeDeviceDetails(rememberMeDeviceDetails);
						LOGGER.debug("After change Device Details : " + rememberMeDeviceDetails);
						// This saves the user settings, including any new per-user duration. It
						// runs only when remember-me was requested and device details were
						// non-blank.
						settings.setUserSettings(username, twoFactorUserClass);
					}
				}
				// The session is marked verified, and the flow flags, including the U2F one, are
				// cleared before the redirect so a later request does not reuse them.
				session.setAttribute("2fa_verification", true);
				session.removeAttribute("executing_2fa_flow");
				session.removeAttribute("validate_U2F_successfully");
				session.removeAttribute("validate_WebAuthn_successfully");
				// Records the user among those with 2FA set up.
				settings.addTo2FAConfiguredUsersList(username);
				pluginHandler.redirectToValidUrl(req, resp);
			} else {
				pluginHandler.storeAuditLogs(username,
						MoTwoFactorUtility.getCurrentIpAddress(req, settings), "Login Failed",
						"Web Authentication");

				// Lockout applies only when checkBruteForceInvalidAttemptAction is false and
				// shouldLockedOutUser is true. The user is then locked, logged out and sent to the
				// user_locked page, with a second audit entry recorded.
				if (!BooleanUtils.toBoolean(pluginHandler.checkBruteForceInvalidAttemptAction(req)) && BooleanUtils
						.toBoolean(pluginHandler.shouldLockedOutUser(username))) {
					pluginHandler.storeAuditLogs(username,
							MoTwoFactorUtility.getCurrentIpAddress(req, settings),
							"Temporarily Locked", "Web Authentication");
					LOGGER.debug("User has exceeded number of invalid attempts");
					pluginHandler.performBruteForceUserLockAction(username, req);
					pluginHandler.performUserLogout(req, resp, username);
					resp.sendRedirect(pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/user_locked"));
					return;
				} else {
					errorMessage.add("Invalid system credentials. Please add valid one.");
					LOGGER.debug("Invalid system credentials. Please add valid one.");
				}

				// The failure page is rebuilt with the same context keys as GET, with errorMessage
				// holding the single message.
				UserProfile userProfile = pluginConfiguration.getCrowdUser(username);
				String displayName = userProfile.getFullName();
				if (StringUtils.isBlank(displayName)) {
					displayName = username;
				}
				HashMap<String, Object> context = new HashMap<String, Object>();
				context.put("username", displayName);
				context.put("errorMessage", errorMessage);
				context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/console/logoff.action"));
				context.put("contextPath", pluginConfiguration.getBaseUrl());
				context.put("baseUrl", pluginConfiguration.getBaseUrl());
				context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());
				Boolean enableRememberMeDevice = BooleanUtils.toBoolean(settings.getEnableRememberMeDevice())
						&& !BooleanUtils.toBoolean(isInternetExplorer(req));
				context.put("enableRememberMeDevice", enableRememberMeDevice);

				Boolean allowUserSpecificRememberMeDeviceDuration = BooleanUtils.toBoolean(settings.getAllowUserSpecificRememberMeDeviceDuration())
						&& !BooleanUtils.toBoolean(isInternetExplorer(req));
				context.put("allowUserSpecificRememberMeDeviceDuration", allowUserSpecificRememberMeDeviceDuration);

				int userSpecificRememberMeDeviceDuration = twoFactorUserClass.getUserSpecificRememberMeDeviceDuration();
				if (userSpecificRememberMeDeviceDuration == NumberUtils.INTEGER_ZERO) {
					context.put("userSpecificRememberMeDeviceDuration",
							settings.getRememberMeDeviceDuration());
				} else {
					context.put("userSpecificRememberMeDeviceDuration", userSpecificRememberMeDeviceDuration);
				}

				List<String> configuredMethodList = twoFactorUserClass.getConfigured2FAMethodsByUser();
				configuredMethodList.removeAll(Collections.singleton("WebAuthn"));
				
				List<String> enabled2faMethods = settings.get2FAMethodForUserList();
				List<String> enabledBackupMethods = settings.getBackupMethodForUserList();
				int enabledAndConfiguredPrimaryAndBackupMethods = 0;
				for (String configuredMethod : configuredMethodList) {
					if (pluginHandler.isPageAllowed(configuredMethod, username) && enabled2faMethods.contains(configuredMethod) || enabledBackupMethods.contains(configuredMethod)) {
						enabledAndConfiguredPrimaryAndBackupMethods++;
					}
				}
				Boolean shouldShowLinkToListMethod = false;
				if (enabledAndConfiguredPrimaryAndBackupMethods >= 1) {
					shouldShowLinkToListMethod = true;
					context.put("validate2faMethodListUrl", pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_2famethodlist"));
				}
				context.put("shouldShowLinkToValidateListMethod", shouldShowLinkToListMethod);
				String template = pluginSettings.getValidateWebAuthnAs2faMethodTemplate();
				if(StringUtils.isNotBlank(template)) {
					String result = renderer.renderFragment(template, context);
					resp.setContentType("text/html;charset=utf-8");
					resp.getWriter().write(result);
					return;
				}
				resp.setContentType("text/html;charset=utf-8");
				renderer.render(VM_PATH, context, resp.getWriter());
			}

		} else {
			resp.sendRedirect(pluginConfiguration.getBaseUrl());
		}

	}

	/**
	 * indexOfIgnoreCase returns -1 for a null header, so a missing user-agent means not IE. The
	 * test is > 0, so a token at index 0 does not match, while a header ending in "Trident/7.0)"
	 * does.
	 */
	private Boolean isInternetExplorer(HttpServletRequest request) {
		String userAgent = request.getHeader("user-agent");
		if (StringUtils.indexOfIgnoreCase(userAgent, "MSIE") > 0
				|| StringUtils.indexOfIgnoreCase(userAgent, "Trident/") > 0) {
			LOGGER.debug("Browser is IE");
			return true;
		}
		return false;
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

}
