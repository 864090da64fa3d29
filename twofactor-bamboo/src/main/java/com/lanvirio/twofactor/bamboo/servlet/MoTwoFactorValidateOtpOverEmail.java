/*
 * Serves the email one-time-code step of a two-factor login, rendering the entry page and checking
 * what the user submits. doGet first redirects away unless "OtpOverEmail" is enabled as a primary
 * or backup method. It then sends a code only when the session has no "otp_code" attribute, and
 * renders the page. doPost either resends the code or compares the submitted code with the
 * session's "otp_code" and "otp_expiry_time". On success it clears those attributes, may record a
 * remembered device, marks the session verified and redirects. On failure it writes an audit
 * entry, may lock the user out, and otherwise re-renders the page with errors.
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
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorValidateOtpOverEmail extends HttpServlet{

	private static Log LOGGER = LogFactory
			.getLog(MoTwoFactorValidateOtpOverEmail.class);

	/**
	 * Classpath template, used only when pluginSettings holds no custom template text.
	 */
	private static final String VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/validate_otpoveremail.vm";
	
	private final TemplateRenderer renderer;
	
	/**
	 * Global and per-user two-factor settings; doPost writes back through it via setUserSettings
	 * and addTo2FAConfiguredUsersList.
	 */
	private MoTwoFactorCommonPluginSettings settings;

	private MoTwoFactorPluginConfiguration pluginConfiguration;
	
	private MoTwoFactorPluginHandler pluginHandler;

	private MoTwoFactorBambooPluginSettings pluginSettings;
	
	/**
	 * Only stores the collaborators; none is checked, so a null argument fails at its first use
	 * inside doGet or doPost.
	 */
	public MoTwoFactorValidateOtpOverEmail(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings, 
			MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorPluginHandler pluginHandler, 
			MoTwoFactorBambooPluginSettings pluginSettings) {
		this.renderer = renderer;
		this.settings = settings;
		this.pluginConfiguration = pluginConfiguration;
		this.pluginHandler = pluginHandler;
		this.pluginSettings = pluginSettings;
	}
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		LOGGER.debug("MoTwoFactorValidateOtpOverEmail doGet called");
		// May be blank when nobody is logged in; that case is handled at the later check, after
		// the method-enabled test.
		String username = pluginConfiguration.getCurrentLoggedInUser();
		
		// check in settings if primary or configured backup 2FA method
		List<String> enabled2faMethods = settings.get2FAMethodForUserList();
		List<String> enabledBackupMethods = settings.getBackupMethodForUserList();
		
		// The match is exact and case-sensitive, so the method is offered only when the literal
		// name "OtpOverEmail" is in either enabled list.
		if(!enabled2faMethods.contains("OtpOverEmail") && !enabledBackupMethods.contains("OtpOverEmail")) {
			// redirect to any enabled 2FA method
			String redirectToAnotherMethodUrl = pluginHandler.findValidUrlToRedirect(username, request);
			LOGGER.debug("Redirecting to another enabled and configured method = " + redirectToAnotherMethodUrl);
			response.sendRedirect(redirectToAnotherMethodUrl);
			return;
		}
		
		// Both a non-blank user and a per-user URL check against "Validate_OtpOverEmail" are
		// required; otherwise control falls to the redirect at the end of doGet.
		if(StringUtils.isNotBlank(username) && 
				MoTwoFactorUtility.isValidUrlForUser(username, settings, "Validate_OtpOverEmail")) {
			UserProfile userProfile = pluginConfiguration.getBambooUser(username);
			// A blank full name falls back to the login name, so the page always has something to
			// greet.
			String displayName = userProfile.getFullName();
			if(StringUtils.isBlank(displayName)) {
				displayName = username;
			}

			MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
			
			HashMap<String, Object> context = new HashMap<>();
			context.put("username", displayName);
			context.put("xsrfToken", XsrfTokenUtils.getXsrfToken(request));
			context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
			context.put("baseUrl", pluginConfiguration.getBaseUrl());
			context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());

			// BooleanUtils.toBoolean maps null to false, so the remember-me option is shown only
			// when the setting is explicitly true and the browser is not detected as Internet
			// Explorer.
			Boolean enableRememberMeDevice = BooleanUtils.toBoolean(settings.getEnableRememberMeDevice()) && !BooleanUtils.toBoolean(isInternetExplorer(request));
			context.put("enableRememberMeDevice", enableRememberMeDevice);
			
			Boolean allowUserSpecificRememberMeDeviceDuration = BooleanUtils.toBoolean(settings.getAllowUserSpecificRememberMeDeviceDuration());
			context.put("allowUserSpecificRememberMeDeviceDuration", allowUserSpecificRememberMeDeviceDuration);
			
			// Zero means the user has no personal duration, so the global value is offered
			// instead; e.g. user 0 and global 30 gives 30, while user 7 gives 7.
			int userSpecificRememberMeDeviceDuration = twoFactorUserClass.getUserSpecificRememberMeDeviceDuration();
			LOGGER.debug("twoFactorUSerClass: "+twoFactorUserClass.toString());
			if (userSpecificRememberMeDeviceDuration==NumberUtils.INTEGER_ZERO) {
				context.put("userSpecificRememberMeDeviceDuration", settings.getRememberMeDeviceDuration());
			} else {
				context.put("userSpecificRememberMeDeviceDuration", userSpecificRememberMeDeviceDuration);
			}
			
			
			List<String> errorMessage = new ArrayList<>();
			HttpSession session = request.getSession();
			// A code is sent only when the session holds none, so reloading the page does not send
			// another email; resending goes through the doPost flag instead.
			if(session.getAttribute("otp_code")==null){
				try {
					// Sending is attempted when either the product's SMTP server or the plugin's
					// custom mail server is available; if neither is, only an error message is
					// shown.
					if(!BooleanUtils.toBoolean(pluginHandler.isSmtpConfigured()) && !settings.getCustomMailServer()) {
						errorMessage.add("Issue with sending email. Mail Server is not Configured. Please contact to administrator.");
					} else {
						// Any result other than "Success" (ignoring case), or any exception,
						// becomes the same generic error. The exception itself is not logged.
						String message = pluginHandler.sendOtpOnEmail(request, pluginConfiguration.getBambooUser());
						if(!StringUtils.equalsIgnoreCase(message,  "Success")){
							errorMessage.add("Issue with sending Email. Please contact to administrator.");
						}
					}
				} catch (Exception e) {
					errorMessage.add("Issue with sending Email. Please contact to administrator.");
				}
			}
			// An empty list here means either the email went out or a code was already in the
			// session.
			context.put("errorMessage", errorMessage);
			context.put("successMessage", "");
			
			// check if atleast one more 2FA method or one of the backup method configured
			List<String> configuredMethodList = twoFactorUserClass.getConfigured2FAMethodsByUser();
			// Every "OtpOverEmail" entry is dropped so that only alternative methods are counted
			// below.
			configuredMethodList.removeAll(Collections.singleton("OtpOverEmail"));
			
			int enabledAndConfiguredPrimaryAndBackupMethods = 0;
			
			// A configured method counts if it is enabled as primary or backup; e.g. configured
			// [OtpOverEmail, X, Y], primary [X], backup [] gives 1, so the link to the method list
			// is shown.
			for(String configuredMethod: configuredMethodList) {
				if(enabled2faMethods.contains(configuredMethod) || enabledBackupMethods.contains(configuredMethod)) {
					enabledAndConfiguredPrimaryAndBackupMethods++;
				}
			}
			
			Boolean shouldShowLinkToListMethod = false;
			if(enabledAndConfiguredPrimaryAndBackupMethods >= 1) {
				shouldShowLinkToListMethod = true;
				context.put("validate2faMethodListUrl", pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_2famethodlist"));
			}
			context.put("shouldShowLinkToValidateListMethod", shouldShowLinkToListMethod);
			
			// A non-blank custom template is rendered as a fragment into a string and then
			// written. Otherwise the file template at VM_PATH is streamed directly to the writer.
			String template = pluginSettings.getValidateOtpOverEmailTemplate();
            if (StringUtils.isNotBlank(template)) {
                String result = renderer.renderFragment(template, context);
                response.setContentType("text/html;charset=utf-8"); 
                response.getWriter().write(result);
            } else {
            	response.setContentType("text/html;charset=utf-8");
            	renderer.render(VM_PATH, context, response.getWriter());
            }
		} else {
			// Reached when no user is logged in or the URL check fails; the handler chooses where
			// to send them.
			pluginHandler.redirectToValidUrl(request, response);
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		LOGGER.debug("MoTwoFactorValidateOtpOverEmail doPost called");
		String username = pluginConfiguration.getCurrentLoggedInUser();
		
		if(StringUtils.isNotBlank(username)) {
			LOGGER.debug("User is valid user");
			ArrayList<String> errorMessage = new ArrayList<>();
			String successMessage = "";
			
			MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
			// BooleanUtils.toBoolean(String) accepts values such as "true", "on" or "yes" in any
			// case. A resend only emails a code: it writes no audit entry and does not count as a
			// failed attempt.
			if(BooleanUtils.toBoolean(MoTwoFactorUtility.sanitizeText(
					request.getParameter("resendOtpLinkClicked")))) {
				LOGGER.debug("Resend OTP link clicked");
				try {
					if(!BooleanUtils.toBoolean(pluginHandler.isSmtpConfigured()) && !settings.getCustomMailServer()) {
						errorMessage.add("Issue with sending email. Mail Server is not Configured. Please contact to administrator.");
					} else {
						String message = pluginHandler.sendOtpOnEmail(request, pluginConfiguration.getBambooUser(username));
						if(StringUtils.equalsIgnoreCase(message,  "Success")){
							successMessage = "Successfully resent the OTP to your email.";
						}else{
							errorMessage.add("Issue with sending email. Please contact to admin");
						}
					}
				} catch (Exception e) {
					errorMessage.add("Issue with sending Email. Please contact to admin");
				}
			}
			else {
				LOGGER.debug("Checking OTP validation");
				// trimToEmpty turns a missing parameter into "", which then goes through the same
				// format check as any other input.
				String otp = StringUtils.trimToEmpty(MoTwoFactorUtility.sanitizeText(
						request.getParameter("otpCode")));
				// Input that fails the number-format check skips the session comparison and goes
				// to the failure branch, where it is still audited and counted toward lockout.
				if (MoTwoFactorUtility.isValidNumberFormat(otp)) {
					LOGGER.debug("OTP is Valid");
					// getSession(true) creates a session if needed. With no stored code, the
					// comparison below fails and the user sees "Invalid OTP Entered".
					HttpSession session = request.getSession(true);
					String storedOtpCode = (String) session.getAttribute("otp_code");
					storedOtpCode = MoTwoFactorUtility.sanitizeText(storedOtpCode);
					Boolean isValid = false;

					// The code must match first, and only then is expiry checked. The expiry is in
					// epoch milliseconds and passes only when the current time is strictly before
					// it.
					if (StringUtils.equalsIgnoreCase(otp, storedOtpCode)) {
						long currentTimeInMili = System.currentTimeMillis();
						long storedOtpExpiryTime = (long) session
								.getAttribute("otp_expiry_time");
						if (currentTimeInMili < storedOtpExpiryTime) {
							isValid = true;
						} else {
							isValid = false;
							errorMessage.add("OTP is Valid. But Time Expired.");
						}
					} else {
						isValid = false;
						errorMessage.add("Invalid OTP Entered. Please enter valid OTP.");
					}
					

					// The three session attributes are removed after a match, so the same code
					// cannot be reused and the next page load sends a fresh one.
					if (isValid) {
						pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), 
								"Login Successful", "OTP Over Email");
						LOGGER.debug("OTP validated Successfully...");
						session.removeAttribute("otp_code");
						session.removeAttribute("otp_expiry_time");
						session.removeAttribute("last_otp_sent_time");

						// Boolean.parseBoolean is true only for "true" ignoring case; any other
						// value or a missing parameter skips remembering the device.
						Boolean rememberMeOnThisDevice = Boolean.parseBoolean(MoTwoFactorUtility.sanitizeText(
								request.getParameter("rememberMeOnThisDevice")));

						if(BooleanUtils.toBoolean(rememberMeOnThisDevice)) {
							String deviceDetails = MoTwoFactorUtility.getDeviceDetails(request);

							LOGGER.debug("Current Device Details : "+deviceDetails);

							List<String> rememberMeDeviceDetails = twoFactorUserClass.getRememberMeDeviceDetails();
                           
							// Blank device details store nothing, but the login itself still
							// succeeds below.
							if(StringUtils.isNotBlank(deviceDetails)) {
								LOGGER.debug("Device details is not a blank");

								LOGGER.debug("Stored Device Details : "+rememberMeDeviceDetails);
								
								int rememberDeviceDuration = settings.getRememberMeDeviceDuration(); // its in days
							

								Calendar calendar = Calendar.getInstance(); 

								// A user-chosen duration is used only when it is between 1 and the
								// global duration. E.g. with global 30, "7" gives 7 days and is
								// saved on the user. "0", "45", "abc" or a blank value give 30
								// days and leave the user's value unchanged.
								if(settings.getAllowUserSpecificRememberMeDeviceDuration()) {
									LOGGER.debug("Inside AllowUserSpecificRememberMeDeviceDuration");
									String userSpecificRememberMeDeviceDurationString = request.getParameter("userSpecificRememberMeDeviceDuration");
									LOGGER.debug("userSpecificRememberMeDeviceDurationString"+userSpecificRememberMeDeviceDurationString);
									if(StringUtils.isNotBlank(userSpecificRememberMeDeviceDurationString)) {
										try {
											int userSpecificRememberMeDeviceDuration = Integer.parseInt(userSpecificRememberMeDeviceDurationString);

											if (userSpecificRememberMeDeviceDuration > 0
													&& userSpecificRememberMeDeviceDuration <= rememberDeviceDuration) {
												calendar.add(Calendar.DATE, userSpecificRememberMeDeviceDuration); 
									
												twoFactorUserClass.setUserSpecificRememberMeDeviceDuration(userSpecificRememberMeDeviceDuration);
											} else {
												calendar.add(Calendar.DATE, rememberDeviceDuration); 
											}
										} catch(NumberFormatException e){
											calendar.add(Calendar.DATE, rememberDeviceDuration); 
										}
									} else {
										calendar.add(Calendar.DATE, rememberDeviceDuration); 
									}
								} else {
									calendar.add(Calendar.DATE, rememberDeviceDuration); 
								}

								// The remembered-device expiry is stored as epoch milliseconds
								// after the "=====" separator.
								Date date = calendar.getTime();
								long newTimeInMili = date.getTime();
								
								Boolean containsDeviceInList = false;
								// Stored entries carry the "=====time" suffix, so
								// containsIgnoreCase finds the device inside an entry. Only the
								// first match is refreshed with the new expiry.
								for(int i = 0; i < rememberMeDeviceDetails.size(); i++) {
									String device = rememberMeDeviceDetails.get(i);
									if(StringUtils.containsIgnoreCase(device, deviceDetails)) {
										LOGGER.debug("Changing device details time : "+newTimeInMili);
										containsDeviceInList = true;
										rememberMeDeviceDetails.set(i, deviceDetails.concat("====="+newTimeInMili));
										break;
									}
								}
								if(!BooleanUtils.toBoolean(containsDeviceInList)) {
									// New devices are added only when splitting on "||" yields
									// more than two parts; e.g. "a||b||c" is kept, while "a||b" is
									// only logged.
									String[] deviceDetailsItems = deviceDetails.split("\\|\\|");

									if (deviceDetailsItems.length>2){
										LOGGER.debug("Adding device details with time : "+newTimeInMili);
										rememberMeDeviceDetails.add(deviceDetails.concat("====="+newTimeInMili));
									} else {
										LOGGER.debug("Invalid Device Details : "+deviceDetails);
									}
								}

								twoFactorUserClass.setRememberMeDeviceDetails(rememberMeDeviceDetails);
								LOGGER.debug("After change Device Details : "+rememberMeDeviceDetails);
								// This is the only place in this block where user settings are
								// saved. A duration set on the user above is therefore persisted
								// only when device details were non-blank.
								settings.setUserSettings(username, twoFactorUserClass);
							}
						}

						// The session is marked verified and the in-flow flag removed before the
						// cookie check and redirect. The return stops the method from rendering
						// after the redirect has been sent.
						session.setAttribute("2fa_verification", true);
						session.removeAttribute("executing_2fa_flow");
						settings.addTo2FAConfiguredUsersList(username);
						pluginHandler.validateCookie(request, response);
						pluginHandler.redirectToValidUrl(request, response);
						return;
					} 
					// Reached on a wrong or expired code; errorMessage already holds the specific
					// reason.
					pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), 
							"Login Failed", "OTP Over Email");
					
					// Lockout happens only when the brute-force check returns false and the user
					// has passed the lockout threshold. The user is then audited, locked and
					// logged out, and no page is rendered.
					if(!BooleanUtils.toBoolean(pluginHandler.checkBruteForceInvalidAttemptAction(request))
							&& BooleanUtils.toBoolean(pluginHandler.shouldLockedOutUser(username))) {
						LOGGER.debug("User has exceeded number of invalid attempts");
						pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), 
								"Temporarily Locked", "OTP Over Email");
						pluginHandler.performBruteForceUserLockAction(username, request, response);
						pluginHandler.performUserLogout(username, response);
						return;
					} else{
						// A generic message is added only when no specific reason was recorded, so
						// the reason text is not replaced.
						if (errorMessage.isEmpty()) {
							errorMessage.add("Invalid OTP. Please enter valid OTP.");
							LOGGER.debug("Invalid OTP. Please enter valid OTP.");
						}
					}
				}	
				else {
					// Malformed input gets the same audit entry and lockout check as a wrong code,
					// so it cannot be used to dodge the attempt count.
					pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), 
							"Login Failed", "OTP Over Email");

					if(!BooleanUtils.toBoolean(pluginHandler.checkBruteForceInvalidAttemptAction(request))
							&& BooleanUtils.toBoolean(pluginHandler.shouldLockedOutUser(username))) {
						LOGGER.debug("User has exceeded number of invalid attempts");
						pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), 
								"Temporarily Locked", "OTP Over Email");
						pluginHandler.performBruteForceUserLockAction(username, request, response);
						pluginHandler.performUserLogout(username, response);
						return;
					} else{
						errorMessage.add("Invalid OTP. Please enter valid OTP.");
						LOGGER.debug("Invalid OTP. Please enter valid OTP.");
					}
				}
			}
			// Rebuilds the page after a resend or a failed attempt, using the messages collected
			// above.
			UserProfile userProfile = pluginConfiguration.getBambooUser(username);
			String displayName = userProfile.getFullName();
			if(StringUtils.isBlank(displayName)) {
				displayName = username;
			}
			
			HashMap<String, Object> context = new HashMap<>();
			context.put("username", displayName);
			context.put("xsrfToken", XsrfTokenUtils.getXsrfToken(request));
			context.put("errorMessage", errorMessage);
			context.put("successMessage", successMessage);
			context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
			context.put("baseUrl", pluginConfiguration.getBaseUrl());
			
			Boolean enableRememberMeDevice = BooleanUtils.toBoolean(settings.getEnableRememberMeDevice()) && !BooleanUtils.toBoolean(isInternetExplorer(request));
			context.put("enableRememberMeDevice", enableRememberMeDevice);
			
			// Unlike doGet, this also hides the user-specific duration choice from Internet
			// Explorer, so the two requests can render that option differently.
			Boolean allowUserSpecificRememberMeDeviceDuration = BooleanUtils.toBoolean(settings.getAllowUserSpecificRememberMeDeviceDuration()) && !BooleanUtils.toBoolean(isInternetExplorer(request));
			context.put("allowUserSpecificRememberMeDeviceDuration", allowUserSpecificRememberMeDeviceDuration);
			
			int userSpecificRememberMeDeviceDuration = twoFactorUserClass.getUserSpecificRememberMeDeviceDuration();
			if (userSpecificRememberMeDeviceDuration==NumberUtils.INTEGER_ZERO) {
				context.put("userSpecificRememberMeDeviceDuration", settings.getRememberMeDeviceDuration());
			} else {
				context.put("userSpecificRememberMeDeviceDuration", userSpecificRememberMeDeviceDuration);
			}
			
			context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());
			
			// check if atleast one more 2FA method or one of the backup method configured
			List<String> configuredMethodList = twoFactorUserClass.getConfigured2FAMethodsByUser();
			configuredMethodList.removeAll(Collections.singleton("OtpOverEmail"));
			int enabledAndConfiguredPrimaryAndBackupMethods = 0;
			// get all the enabled primary and backup methods
			List<String> enabled2faMethods = settings.get2FAMethodForUserList();
			List<String> enabledBackupMethods = settings.getBackupMethodForUserList();
			for(String configuredMethod: configuredMethodList) {
				if(enabled2faMethods.contains(configuredMethod) || enabledBackupMethods.contains(configuredMethod)) {
					enabledAndConfiguredPrimaryAndBackupMethods++;
				}
			}
			Boolean shouldShowLinkToListMethod = false;
			if(enabledAndConfiguredPrimaryAndBackupMethods >= 1) {
				shouldShowLinkToListMethod = true;
				context.put("validate2faMethodListUrl", pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_2famethodlist"));
			}
			context.put("shouldShowLinkToValidateListMethod", shouldShowLinkToListMethod);
			
			// Same rendering choice as in doGet: the custom template text first, otherwise the
			// file template.
			String template = pluginSettings.getValidateOtpOverEmailTemplate();
            if (StringUtils.isNotBlank(template)) {
                String result = renderer.renderFragment(template, context);
                response.setContentType("text/html;charset=utf-8"); 
                response.getWriter().write(result);
            } else {
            	response.setContentType("text/html;charset=utf-8");
            	renderer.render(VM_PATH, context, response.getWriter());
            }
		} else {
			// A POST without a logged-in user gets no processing and is only redirected.
			pluginHandler.redirectToValidUrl(request, response);
		}
	}
	/**
	 * Detects Internet Explorer from the user-agent header. A missing header gives -1 and so
	 * false. Because the test is "> 0", a match at the very start of the string does not count;
	 * "Mozilla/5.0 (Windows NT 10.0; Trident/7.0; rv:11.0)" returns true.
	 */
	private Boolean isInternetExplorer(HttpServletRequest request) {
		
		String userAgent = request.getHeader("user-agent");
		
		if(StringUtils.indexOfIgnoreCase(userAgent, "MSIE") > 0 ||
				StringUtils.indexOfIgnoreCase(userAgent, "Trident/") > 0) {
			LOGGER.debug("Browser is IE");
			return true;
		}
		return false;
	}

	/**
	 * The renderer is final and has only a getter. The setters below replace collaborators that
	 * later requests will use.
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
