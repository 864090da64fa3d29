/*
 * Serves the page where a signed-in user enters a one-time code from an authenticator app as a
 * second login factor. doGet first checks that the GoogleAuthenticator method is enabled and
 * allowed for the current user. It then fills a template context with the display name,
 * remember-device options and links to other methods, and renders either an admin-set custom
 * template or the bundled one. doPost parses the submitted code, decrypts the user's stored secret
 * and verifies the code. On success it may record the device for remember-me, marks the session as
 * verified and redirects; on failure it audits the attempt, may lock the user out, or re-renders
 * the page with errors.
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

/*
 * MoTwoFactor GoogleAuthenticator Method
 * 
 */

public class MoValidateOtpAction extends HttpServlet {

	private static final Log LOGGER = LogFactory.getLog(MoValidateOtpAction.class);
	/**
	 * Classpath template rendered whenever pluginSettings holds no non-blank custom template for
	 * this page.
	 */
	private final static String VALIDATEOTP_VM_PATH = "/templates/com/lanvirio/twofactor/crowd/validate_otp.vm";

	private final TemplateRenderer renderer;
	private String otpToken;
	/**
	 * Shared store of global 2FA settings and per-user settings; doPost writes a user's
	 * remember-me data back through it.
	 */
	private MoTwoFactorCommonPluginSettings settings;
	private MoTwoFactorPluginHandler pluginHandler;
	private MoTwoFactorPluginConfiguration pluginConfiguration;
	private MoTwoFactorCrowdPluginSettings pluginSettings;

	/**
	 * All collaborators are injected here; the setters below can replace every one of them except
	 * the renderer, which is final.
	 */
	public MoValidateOtpAction(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings,
			MoTwoFactorPluginHandler pluginHandler, MoTwoFactorPluginConfiguration pluginConfiguration,
			MoTwoFactorCrowdPluginSettings pluginSettings) {
		this.renderer = renderer;
		this.settings = settings;
		this.pluginHandler = pluginHandler;
		this.pluginConfiguration = pluginConfiguration;
		this.pluginSettings = pluginSettings;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		LOGGER.debug("MoValidateOtpAction doGet called");
		// A blank username falls through to the final else branch, which redirects to the base
		// URL.
		String username = pluginConfiguration.getCurrentLoggedInUser();
		List<String> enabled2faMethods = settings.get2FAMethodForUserList();
		List<String> enabledBackupMethods = settings.getBackupMethodForUserList();
		// The method must be enabled either as a primary or as a backup method; otherwise the
		// handler picks another enabled and configured method to redirect to, before any per-user
		// check runs.
		if(!(enabled2faMethods.contains("GoogleAuthenticator") || enabledBackupMethods.contains("GoogleAuthenticator"))) {
			String redirectToAnotherMethodUrl = pluginHandler.findValidUrlToRedirect(username, request);
			LOGGER.debug("Redirecting to another enabled and configured method = "+redirectToAnotherMethodUrl);
			response.sendRedirect(redirectToAnotherMethodUrl);
			return;
		}
		// The page renders only for a non-blank user whom the handler allows on this method and
		// whose access to the Validate_Otp page the utility accepts; anything else goes to the
		// base URL.
		if (StringUtils.isNotBlank(username) && pluginHandler.isPageAllowed("GoogleAuthenticator", username)
				&& MoTwoFactorUtility.isValidUrlForUser(username, settings, "Validate_Otp")) {
			LOGGER.debug("Valid User");
			UserProfile userProfile = pluginConfiguration.getCrowdUser(username);
			String displayName = userProfile.getFullName();
			// Set username as user full name is blank
			if (StringUtils.isBlank(displayName)) {
				displayName = username;
			}
			MoTwoFactorCommonUserSettings twoFactorCommonUserSettings = settings.getUserSettings(username);
			HashMap<String, Object> context = new HashMap<>();
			context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());
			context.put("username", displayName);
			context.put("errorMessage", new ArrayList<>());

			// Add security question link if user has configured and
			// backup method is enable
			context.put("shouldShowLinkToBackupMethod",settings.getEnableTwoFactor() && settings.getEnableBackupMethod() && twoFactorCommonUserSettings
							.getConfigured2FAMethodsByUser().contains("SecurityQuestion"));

			context.put("validateBackupMethodUrl",
					pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_securityquestion"));

			context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/console/logoff.action"));
			context.put("contextPath", pluginConfiguration.getBaseUrl());

			LOGGER.debug("Enable remember me device : "+BooleanUtils.toBoolean(settings.getEnableRememberMeDevice()));
			// Remember-me is offered only when it is enabled globally and isInternetExplorer does
			// not flag the browser.
			Boolean enableRememberMeDevice = BooleanUtils.toBoolean(settings.getEnableRememberMeDevice())
					&& !BooleanUtils.toBoolean(isInternetExplorer(request));
			context.put("enableRememberMeDevice", enableRememberMeDevice);

			Boolean allowUserSpecificRememberMeDeviceDuration = BooleanUtils
					.toBoolean(settings.getAllowUserSpecificRememberMeDeviceDuration())
					&& !BooleanUtils.toBoolean(isInternetExplorer(request));

			context.put("allowUserSpecificRememberMeDeviceDuration",allowUserSpecificRememberMeDeviceDuration);
			MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
			int userSpecificRememberMeDeviceDuration = twoFactorUserClass.getUserSpecificRememberMeDeviceDuration();
			// A stored user duration of zero means the user never chose one, so the global
			// duration is shown instead; e.g. user value 0 with global 30 shows 30, while user
			// value 7 shows 7.
			if (userSpecificRememberMeDeviceDuration == NumberUtils.INTEGER_ZERO) {
				context.put("userSpecificRememberMeDeviceDuration",settings.getRememberMeDeviceDuration());
			} else {
				context.put("userSpecificRememberMeDeviceDuration",userSpecificRememberMeDeviceDuration);
			}
			List<String> configuredMethodList = twoFactorCommonUserSettings.getConfigured2FAMethodsByUser();
			// Removing this page's own method leaves only the other configured methods for the
			// count below.
			configuredMethodList.removeAll(Collections.singleton("GoogleAuthenticator"));
			int enabledAndConfiguredPrimaryAndBackupMethods = 0;
			for(String configuredMethod:configuredMethodList) {
				// Because && binds tighter than ||, a method counts when it is allowed and an
				// enabled primary method, or whenever it is an enabled backup method.
				if(pluginHandler.isPageAllowed(configuredMethod, username) && enabled2faMethods.contains(configuredMethod)||enabledBackupMethods.contains(configuredMethod)) {
					enabledAndConfiguredPrimaryAndBackupMethods++;
				}
			}
			Boolean shouldShowLinkToListMethod = Boolean.FALSE;
			// With at least one other usable method the list URL is added and the link flag set;
			// with zero, the URL key is absent from the context.
			if(enabledAndConfiguredPrimaryAndBackupMethods>=1) {
				shouldShowLinkToListMethod = Boolean.TRUE;
				context.put("validate2faMethodListUrl",
						pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_2famethodlist"));
			}
			context.put("shouldShowLinkToValidateListMethod", shouldShowLinkToListMethod);
			
			// If a custom template is set then use it else use default
			String template = pluginSettings.getValidateGoogleAuthenticatorTemplate();
			// A custom template is rendered to a string first and then written, while the default
			// path renders straight into the writer.
			if (StringUtils.isNotBlank(template)) {
				// Render html
				String result = renderer.renderFragment(template, context);
				// The content type with charset is set before getWriter is called, because the
				// servlet API only applies the encoding to a writer obtained afterwards.
				response.setContentType("text/html;charset=utf-8");
				// Write html
				response.getWriter().write(result);
				return;
			}

			// Render Default template
			response.setContentType("text/html;charset=utf-8");
			renderer.render(VALIDATEOTP_VM_PATH, context, response.getWriter());
			return;
		} else {
			// Reached for a blank user, a disallowed page or a URL the utility rejects.
			response.sendRedirect(pluginConfiguration.getBaseUrl());
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		LOGGER.debug("MoValidateOtpAction doPost called");
		String username = pluginConfiguration.getCurrentLoggedInUser();

		// Unlike doGet, only a non-blank user and the handler's page permission are checked here;
		// the enabled-method and URL checks are not repeated.
		if (StringUtils.isNotBlank(username) && pluginHandler.isPageAllowed("GoogleAuthenticator", username)) {
			LOGGER.debug("User is valid user");

			// Collects messages for the re-rendered page; it is only shown when no redirect
			// happens.
			ArrayList<String> errorMessage = new ArrayList<>();
			// Trimming keeps surrounding spaces from failing the number check, and a missing
			// parameter becomes an empty string rather than null.
			String otp = StringUtils.trimToEmpty(request.getParameter("validate_otp"));

			// The same user settings object is used for verification, for remember-me updates and
			// for the re-rendered page.
			MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);

			// Input that fails the number check skips verification and goes to the outer else
			// branch, which is handled exactly like a wrong code.
			if (MoTwoFactorUtility.isValidNumberFormat(otp)) {
				Long otp_cast = Long.parseLong(otp);

				// Blank stored values are replaced with empty strings so decryption and replace
				// always receive non-null arguments.
				String encryptedSecret = (String) StringUtils.defaultIfBlank(twoFactorUserClass.getTotpSecret(), "");
				String userSalt = (String) StringUtils.defaultIfBlank(twoFactorUserClass.getUserSalt(), "");
				String decryptedString = MoTwoFactorUtility.decryptString(encryptedSecret, settings.getEncryptionKey());

				// The decrypted value carries the user's salt; removing every occurrence of it
				// leaves the secret the code is checked against.
				String user_secret = decryptedString.replace(userSalt, "");
				MoTwoFactorUtility moTwoFactorUtility = new MoTwoFactorUtility();
				Long time = moTwoFactorUtility.get_interval_time();
				Boolean is_otp_valid = false;
				// Any exception during verification is logged and leaves is_otp_valid false, so it
				// counts as a failed attempt.
				try {
					is_otp_valid = moTwoFactorUtility.code_verification(user_secret, otp_cast, time);
					LOGGER.debug("Is valid OTP " + is_otp_valid);
				} catch (Exception e) {
					LOGGER.error("Error " + e);
				}
				if (is_otp_valid) {
					// Remember me on this device
					Boolean rememberMeOnThisDevice = Boolean
							.parseBoolean(request.getParameter("rememberMeOnThisDevice"));
					
					// The success audit entry is written before any device data is stored.
					pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings),
							"Login Successful", "Mobile Authenticator");
					
					// Store Device Details with Time-Stamp
					LOGGER.debug("rememberMeOnThisDevice : " + rememberMeOnThisDevice);
					// Boolean.parseBoolean gives true only for the text true in any case, so an
					// absent checkbox means no device is remembered.
					if (BooleanUtils.toBoolean(rememberMeOnThisDevice)) {
						String deviceDetails = MoTwoFactorUtility.getDeviceDetails(request);
						LOGGER.debug("Current Device Details : " + deviceDetails);
						List<String> rememberMeDeviceDetails = twoFactorUserClass.getRememberMeDeviceDetails();
						// With blank device details nothing is saved at all, including any
						// user-chosen duration.
						if (StringUtils.isNotBlank(deviceDetails)) {
							LOGGER.debug("Device details is not a blank");
							LOGGER.debug("Stored Device Details : " + rememberMeDeviceDetails);

							// Get date after adding the remember device
							// duration into current date
							int rememberDeviceDuration = settings.getRememberMeDeviceDuration();
							Calendar calendar = Calendar.getInstance();
							// When user durations are allowed, the form value replaces the global
							// one; a blank or non-numeric value falls back to the global duration.
							if (settings.getAllowUserSpecificRememberMeDeviceDuration()) {
								LOGGER.debug("Inside AllowUserSpecificRememberMeDeviceDuration");
								String userSpecificRememberMeDeviceDurationString = request
										.getParameter("userSpecificRememberMeDeviceDuration");
								LOGGER.debug("userSpecificRememberMeDeviceDurationString"
										+ userSpecificRememberMeDeviceDurationString);
								if (StringUtils.isNotBlank(userSpecificRememberMeDeviceDurationString)) {
									try {
										int userSpecificRememberMeDeviceDuration = Integer
												.parseInt(userSpecificRememberMeDeviceDurationString);
										// For example the form value 7 sets the expiry to now plus
										// 7 days and also becomes the user's stored duration,
										// which later pages show as the default.
										calendar.add(Calendar.DATE, userSpecificRememberMeDeviceDuration);
										
										// set user specific remember device duration
										twoFactorUserClass
												.setUserSpecificRememberMeDeviceDuration(userSpecificRememberMeDeviceDuration);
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
							// The expiry is kept as epoch milliseconds and appended to the device
							// entry after a ===== separator.
							long newTimeInMili = date.getTime();
							// This check if to override the expire time
							// and not adding a duplicate entry
							Boolean containsDeviceInList = Boolean.FALSE;
							for (int i = 0; i < rememberMeDeviceDetails.size(); i++) {
								String device = rememberMeDeviceDetails.get(i);
								// Check if device already exist than override
								// previous device expire date with new date
								if (StringUtils.containsIgnoreCase(device, deviceDetails)) {
									LOGGER.debug("Changing device details time : " + newTimeInMili);
									containsDeviceInList = Boolean.TRUE;
									rememberMeDeviceDetails.set(i,deviceDetails.concat("=====" + newTimeInMili));
									break;
								}
							}
							// If device doesn't exist in remember me device list
							if (!BooleanUtils.toBoolean(containsDeviceInList)) {
								// Check if device details is valid before
								// setting
								if (deviceDetails.split("\\|\\|").length > 2) {
									LOGGER.debug("Adding device details with time : " + newTimeInMili);
									rememberMeDeviceDetails.add(deviceDetails.concat("=====" + newTimeInMili));
								} else {
									LOGGER.debug("Invalid Device Details : " + deviceDetails);
								}
							}
							twoFactorUserClass.setRememberMeDeviceDetails(rememberMeDeviceDetails);
							LOGGER.debug("After change Device Details : " + rememberMeDeviceDetails);
							// This is the only place doPost saves user settings, so a new
							// user-specific duration persists only when device details were
							// present.
							settings.setUserSettings(username, twoFactorUserClass);
						}
					}
					HttpSession session = request.getSession();
					// Marks the session as having passed 2FA and clears the in-progress marker
					// before the handler chooses where to send the user.
					session.setAttribute("2fa_verification", true);
					session.removeAttribute("executing_2fa_flow");
					// Records the user as having configured 2FA before the redirect.
					settings.addTo2FAConfiguredUsersList(username);
					pluginHandler.redirectToValidUrl(request, response);
					return;
				} else {
					
					// Failed codes are audited before the lockout check, so the audit log always
					// records the failure even when the user is then locked.
					pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings),
							"Login Failed", "Mobile Authenticator");
					
					// When the handler's brute-force check yields false, the lockout test runs; a
					// locked-out user is audited, locked, logged out and sent to the locked page,
					// in that order, and the method returns.
					if(!BooleanUtils.toBoolean(pluginHandler.checkBruteForceInvalidAttemptAction(request))) {
						if(BooleanUtils.toBoolean(pluginHandler.shouldLockedOutUser(username))) {
							LOGGER.debug("User has exceeded number of invalid attempts");
							pluginHandler.storeAuditLogs(username,
									MoTwoFactorUtility.getCurrentIpAddress(request, settings),
									"Temporarily Locked", "Mobile Authenticator");
							pluginHandler.performBruteForceUserLockAction(username, request);
							pluginHandler.performUserLogout(request, response, username);
							response.sendRedirect(pluginConfiguration.getBaseUrl()
									.concat("/plugins/servlet/twofactor/user_locked"));
							return;
						}
					}
					
					errorMessage.add("Invalid OTP. Please add valid one.");
					LOGGER.debug("Invalid OTP. Please add valid one.");	
					
					// Two attempts left adds the two-attempt warning and one left adds the
					// last-attempt warning; any other count shows only the generic error.
					Integer loginAttemptsLeft = pluginHandler.checkNumberOfLoginAttemptsLeft(request, username);
					if (loginAttemptsLeft == 2) {
						LOGGER.debug("Only a last 2 login attempts left");
						errorMessage.add("You will be locked out of your account after next 2 invalid login attempts!");
					} else if (loginAttemptsLeft == 1) {
						LOGGER.debug("Last login attempt");
						errorMessage.add("This is your last login attempt! Incorrect answers will lock you out of your account.");
					}	
				
				}
			} else {
				
				// Non-numeric input gets the same audit, lockout and warning handling as a wrong
				// numeric code.
				pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings),
						"Login Failed", "Mobile Authenticator");
				
				if(!BooleanUtils.toBoolean(pluginHandler.checkBruteForceInvalidAttemptAction(request))) {
					if(BooleanUtils.toBoolean(pluginHandler.shouldLockedOutUser(username))) {
						LOGGER.debug("User has exceeded number of invalid attempts");
						pluginHandler.storeAuditLogs(username,
								MoTwoFactorUtility.getCurrentIpAddress(request, settings),
								"Temporarily Locked", "Mobile Authenticator");
						pluginHandler.performBruteForceUserLockAction(username, request);
						pluginHandler.performUserLogout(request, response, username);
						response.sendRedirect(pluginConfiguration.getBaseUrl()
								.concat("/plugins/servlet/twofactor/user_locked"));
						return;
					}
				}
				
				errorMessage.add("Invalid OTP. Please add valid one.");
				LOGGER.debug("Invalid OTP. Please add valid one.");
				
				Integer loginAttemptsLeft = pluginHandler.checkNumberOfLoginAttemptsLeft(request, username);
				if (loginAttemptsLeft == 2) {
					LOGGER.debug("Only a last 2 login attempts left");
					errorMessage.add("You will be locked out of your account after next 2 invalid login attempts!");
				} else if (loginAttemptsLeft == 1) {
					LOGGER.debug("Last login attempt");
					errorMessage.add("This is your last login attempt! Incorrect answers will lock you out of your account.");
				}
			}

			// The failure page rebuilds most of the doGet context with the collected errors, but
			// without the security-question link keys.
			UserProfile userProfile = pluginConfiguration.getCrowdUser(username);
			String displayName = userProfile.getFullName();
			// Set username as user full name is blank
			if (StringUtils.isBlank(displayName)) {
				displayName = username;
			}

			HashMap<String, Object> context = new HashMap<>();
			context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());
			context.put("username", displayName);
			context.put("errorMessage", errorMessage);
			context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/console/logoff.action"));
			context.put("contextPath", pluginConfiguration.getBaseUrl());
			Boolean enableRememberMeDevice = BooleanUtils.toBoolean(settings.getEnableRememberMeDevice())
					&& !BooleanUtils.toBoolean(isInternetExplorer(request));
			context.put("enableRememberMeDevice", enableRememberMeDevice);
			Boolean allowUserSpecificRememberMeDeviceDuration = BooleanUtils
					.toBoolean(settings.getAllowUserSpecificRememberMeDeviceDuration())
					&& !BooleanUtils.toBoolean(isInternetExplorer(request));

			context.put("allowUserSpecificRememberMeDeviceDuration",
					allowUserSpecificRememberMeDeviceDuration);
			// Same zero fallback as doGet: 0 shows the global duration, any other stored value is
			// shown as is.
			int userSpecificRememberMeDeviceDuration = twoFactorUserClass.getUserSpecificRememberMeDeviceDuration();
			if (userSpecificRememberMeDeviceDuration == NumberUtils.INTEGER_ZERO) {
				context.put("userSpecificRememberMeDeviceDuration",
						settings.getRememberMeDeviceDuration());
			} else {
				context.put("userSpecificRememberMeDeviceDuration",
						userSpecificRememberMeDeviceDuration);
			}
			List<String> configuredMethodList = twoFactorUserClass.getConfigured2FAMethodsByUser();
			// As in doGet, this page's own method is left out of the count of alternative methods.
			configuredMethodList.removeAll(Collections.singleton("GoogleAuthenticator"));
			int enabledAndConfiguredPrimaryAndBackupMethods = 0;
			// These lists are read here because doPost does not load them before verification.
			List<String> enabled2faMethods = settings.get2FAMethodForUserList();
			List<String> enabledBackupMethods = settings.getBackupMethodForUserList();
			for(String configuredMethod:configuredMethodList) {
				// Same precedence as doGet: an enabled backup method counts whether or not the
				// page is allowed.
				if(pluginHandler.isPageAllowed(configuredMethod, username) && enabled2faMethods.contains(configuredMethod)||enabledBackupMethods.contains(configuredMethod)) {
					enabledAndConfiguredPrimaryAndBackupMethods++;
				}
			}
			Boolean shouldShowLinkToListMethod = Boolean.FALSE;
			if(enabledAndConfiguredPrimaryAndBackupMethods>=1) {
				shouldShowLinkToListMethod = Boolean.TRUE;
				context.put("validate2faMethodListUrl",
						pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_2famethodlist"));
			}
			context.put("shouldShowLinkToValidateListMethod", shouldShowLinkToListMethod);
			
			String template = pluginSettings.getValidateGoogleAuthenticatorTemplate();
			// Same template choice as doGet, with the content type again set before the writer is
			// obtained.
			if (StringUtils.isNotBlank(template)) {
				// Render html
				String result = renderer.renderFragment(template, context);
				response.setContentType("text/html;charset=utf-8");
				// Write html
				response.getWriter().write(result);
				return;
			}

			// Render Default template
			response.setContentType("text/html;charset=utf-8");
			renderer.render(VALIDATEOTP_VM_PATH, context, response.getWriter());
			return;
		} else {
			// A blank user or a page the handler disallows is sent to the base URL without
			// checking the code.
			response.sendRedirect(pluginConfiguration.getBaseUrl());
		}
	}

	// For Remember Device
	private Boolean isInternetExplorer(HttpServletRequest request) {
		// A missing header gives -1 from indexOfIgnoreCase and so false; because the test is
		// greater than zero, only a match after the first character counts.
		String userAgent = request.getHeader("user-agent");
		if (StringUtils.indexOfIgnoreCase(userAgent, "MSIE") > 0
				|| StringUtils.indexOfIgnoreCase(userAgent, "Trident/") > 0) {
			LOGGER.debug("Browser is IE");
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}

	public String getOtpToken() {
		return otpToken;
	}

	public void setOtpToken(String otpToken) {
		this.otpToken = otpToken;
	}

	public MoTwoFactorCommonPluginSettings getSettings() {
		return settings;
	}

	/**
	 * Replacing the settings store affects both request handlers, since neither keeps its own
	 * copy.
	 */
	public void setSettings(MoTwoFactorCommonPluginSettings settings) {
		this.settings = settings;
	}

	public TemplateRenderer getRenderer() {
		return renderer;
	}

	public MoTwoFactorPluginHandler getPluginHandler() {
		return pluginHandler;
	}

	/**
	 * The handler is used for permission checks, audit logs, lockout and redirects, so replacing
	 * it changes all of these at once.
	 */
	public void setPluginHandler(MoTwoFactorPluginHandler pluginHandler) {
		this.pluginHandler = pluginHandler;
	}

	public MoTwoFactorPluginConfiguration getPluginConfiguration() {
		return pluginConfiguration;
	}

	public void setPluginConfiguration(MoTwoFactorPluginConfiguration pluginConfiguration) {
		this.pluginConfiguration = pluginConfiguration;
	}

	public MoTwoFactorCrowdPluginSettings getPluginSettings() {
		return pluginSettings;
	}

	public void setPluginSettings(MoTwoFactorCrowdPluginSettings pluginSettings) {
		this.pluginSettings = pluginSettings;
	}

}
