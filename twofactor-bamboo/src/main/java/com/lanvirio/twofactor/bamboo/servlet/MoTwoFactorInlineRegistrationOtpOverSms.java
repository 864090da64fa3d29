/*
 * Serves the page where a logged-in user registers one-time codes sent by SMS as a two-factor
 * method. GET renders the form from a custom template fragment or the bundled Velocity file. POST
 * reads the country code and mobile number from the session, then either resends a code or checks
 * the submitted code against the gateway or against the code and expiry stored in the session. On
 * success it records the method, number and country code in the user's settings and redirects; on
 * failure or resend it re-renders the form with messages and a fresh CSRF token.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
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

public class MoTwoFactorInlineRegistrationOtpOverSms extends HttpServlet {


	/**
	 * Collaborators arrive through the constructor. The setters further down can replace all of
	 * them except the renderer, which is final.
	 */
	public MoTwoFactorInlineRegistrationOtpOverSms(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorPluginHandler pluginHandler, MoTwoFactorBambooPluginSettings pluginSettings) {
		this.renderer = renderer;
		this.settings = settings;
		this.pluginConfiguration = pluginConfiguration;
		this.pluginHandler = pluginHandler;
		this.pluginSettings = pluginSettings;
	}

	private static Log LOGGER = LogFactory.getLog(MoTwoFactorInlineRegistrationOtpOverSms.class);

	/**
	 * Bundled template, used only when the Bamboo plugin settings hold no custom OTP-over-SMS
	 * template.
	 */
	private static final String REGISTRATION_VM_PATH =
			"/templates/com/lanvirio/twofactor/bamboo/inlineregistration_otpoversms.vm";

	private final TemplateRenderer renderer;

	/**
	 * Supplies the user's 2FA settings, CSRF tokens, the SMS gateway choice and the lists of
	 * enabled methods that both handlers read.
	 */
	private MoTwoFactorCommonPluginSettings settings;
	private MoTwoFactorPluginConfiguration pluginConfiguration;
	private MoTwoFactorPluginHandler pluginHandler;
	private MoTwoFactorBambooPluginSettings pluginSettings;

    /**
     * Handles the HTTP <code>GET</code> method.
     * 
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	LOGGER.debug("MoTwoFactorInlineRegistrationOtpOverSms doGet called");
    	String username = pluginConfiguration.getCurrentLoggedInUser();

    	// The form is shown only to a logged-in user who passes the URL check with the
    	// InlineRegistration_OtpOverSms key; anyone else is redirected by the plugin handler.
    	if(StringUtils.isNotBlank(username) && MoTwoFactorUtility.isValidUrlForUser(username, this.settings, "InlineRegistration_OtpOverSms")){
     		LOGGER.debug("inside");
			UserProfile userProfile = pluginConfiguration.getBambooUser(username);
			String displayName = userProfile.getFullName();
			// Falls back to the login name when the profile has no full name, so the greeting is
			// never blank.
			if(StringUtils.isBlank(displayName)){
				displayName = username;
			}
			HashMap<String, Object> context = new HashMap<String, Object>();
			context.put("username" , displayName);
			context.put("logoutUrl" , pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
			context.put("baseUrl" , pluginConfiguration.getBaseUrl());
			// The form starts with the administrator's default country code and an empty number;
			// no saved number is read from the user's settings here.
			context.put("countryCode" , settings.getDefaultContryCode());
			context.put("mobileNumber" , "");
			context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
			// Stores a new CSRF token in the session and hands it to the form as minio_token;
			// doPost rejects any request that does not send it back.
			context.put("minio_token",settings.setCSRFTokenInSession(request));
			context.put("multiLingualSupportToggle",settings.getMultiLingualSupportToggle());

			final List<String> errorMessage = new ArrayList<String>();
			// An empty error list and empty success message let the template use the same
			// variables it gets after a POST.
			context.put("errorMessage", errorMessage);
			context.put("successMessage", "");

			/*RENDER CONTEXT USING APT VM FILE*/

			String template = pluginSettings.getConfigureOtpOverSmsTemplate();

			// A non-blank custom template takes precedence and is rendered as a fragment with an
			// explicit UTF-8 content type; the bundled file is the fallback.
			if(StringUtils.isNotBlank(template)){
				String result = renderer.renderFragment(template, context);
				response.setContentType("text/html;charset=utf-8");
				response.getWriter().write(result);
				return;
			}

			renderer.render(REGISTRATION_VM_PATH, context, response.getWriter());
		} else {
			pluginHandler.redirectToValidUrl(request, response);
		}
	}

	/**
     * Handles the HTTP <code>POST</code> method.
     * 
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		LOGGER.debug("MoTwoFactorInlineRegistrationOtpOverSms doPost called");

		String username = pluginConfiguration.getCurrentLoggedInUser();
		HttpSession session = request.getSession();

		// Country code and number come from session attributes, not request parameters, and are
		// sanitized before they are logged or used.
		String countryCode = (String)session.getAttribute("countryCode");
		countryCode = MoTwoFactorUtility.sanitizeText(countryCode);
		String mobileNumber = (String)session.getAttribute("mobileNumber");
		mobileNumber = MoTwoFactorUtility.sanitizeText(mobileNumber);
		LOGGER.debug("countryCode: "+countryCode);
		LOGGER.debug("mobileNumber: "+mobileNumber);

		// On top of the login and URL checks that doGet makes, POST requires the minio_token
		// parameter to pass the session CSRF check; any failure only redirects.
		if(StringUtils.isNotBlank(username) && MoTwoFactorUtility.isValidUrlForUser(username, this.settings, "InlineRegistration_OtpOverSms")
				&& settings.isValidCSRFToken(request, request.getParameter("minio_token"))){
			final ArrayList<String> errorMessage = new ArrayList<String>();
			String successMessage = "";


			// A resendOtpLinkClicked value such as true, on or yes sends a new code to the
			// session's number, and no submitted code is checked on that path.
			if(BooleanUtils.toBoolean((String) request.getParameter("resendOtpLinkClicked"))){
				LOGGER.debug("Resend OTP link clicked");
				try {
					// Without a configured gateway no send is attempted. Any exception from the
					// send is caught and turned into a generic message, so the page still renders.
					if(BooleanUtils.toBoolean(pluginHandler.isSmsGatewayConfigured())){
						pluginHandler.sendOtpOnSms(request, pluginConfiguration.getBambooUser(username),countryCode,mobileNumber);
						successMessage = "Successfully resent the OTP to your mobile.";
					} else {
						errorMessage.add("Issue with sending SMS on mobile. SMS gateway is not Configured. Please contact the administrator.");
					}
				} catch(Exception e){
					errorMessage.add("Issue with sending SMS on mobile. Please contact to admin");
					LOGGER.debug("An error occurred while sending the OTP over SMS " + e);
				}
			} else {
				LOGGER.debug("Checking OTP validation");
				// The code is trimmed first, so " 123456 " is checked as "123456"; a missing
				// parameter becomes an empty string.
				String otp = StringUtils.trimToEmpty((String) request.getParameter("otpCode"));
				if(MoTwoFactorUtility.isValidNumberFormat(otp)){
					LOGGER.debug("OTP format is valid");
					Boolean isValid = false;
					// With the "lanviRio Gateway" setting the code is checked against the
					// session's txId. An exception during that check leaves isValid false.
					if(StringUtils.equals(settings.getSmsGateway(),"lanviRio Gateway")) {
						String txId = ((String) session.getAttribute("txId"));
						txId = MoTwoFactorUtility.sanitizeText(txId);
						LOGGER.debug("txId: "+txId);
						try {
							// validate OTP via lanviRio Gateway
							isValid = pluginHandler.validateOtpUsingLanviRioGateway(System.currentTimeMillis(),otp, txId);
						} catch (Exception e) {
							LOGGER.error("Error occurred while validating OTP via lanviRio Gateway"+e);
						}
						if (!isValid) {
							errorMessage.add("Invalid OTP Entered.");
						}
					} else {
						// validate OTP locally
						String storedOtpCode = ((String) session.getAttribute("sms_otp_code"));
						storedOtpCode = MoTwoFactorUtility.sanitizeText(storedOtpCode);
						if (StringUtils.equalsIgnoreCase(otp, storedOtpCode)) {
							long currentTimeInMili = System.currentTimeMillis();
							final long storedOtpExpiryTime = ((long)session.getAttribute("otp_expiry_time"));

							if (currentTimeInMili < storedOtpExpiryTime) {
								isValid = true;
							} else {
								isValid = false;
								// A matching but expired code leaves the stored code and expiry in
								// the session. Only a mismatch removes them.
								errorMessage.add("OTP is Valid. But Time Expired.");
							}
						} else {
							isValid = false;
							errorMessage.add("Invalid OTP Entered");
							// After a mismatch the stored code and expiry are gone, so later
							// attempts fail until a new code is stored in the session.
							session.removeAttribute("sms_otp_code");
							session.removeAttribute("otp_expiry_time");
						}
					}
					if(isValid){

						// Success is audited with the client IP before any session or settings
						// change.
						pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request,settings), "2FA Configuration Successful", "OTP Over SMS");

						LOGGER.debug("OTP validated Successfully...");

						//remove OTP related session attributes
						session.removeAttribute("sms_otp_code");
						session.removeAttribute("txId");
						session.removeAttribute("otp_expiry_time");
						session.removeAttribute("last_otp_sent_time");
						session.removeAttribute("countryCode");
						session.removeAttribute("mobileNumber");


						// The method, number and country code are set on the loaded settings
						// object. They are saved only by a later setUserSettings call, either on
						// the backup redirect or at the end of this branch.
						MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
						twoFactorUserClass.setConfigured2FAMethodsByUser("OtpOverSms");
						twoFactorUserClass.setMobileNumber(mobileNumber);
						twoFactorUserClass.setCountryCode(countryCode);

						LOGGER.debug("twoFactorUserClass: "+twoFactorUserClass);

						List<String> enabledBackupMethodList = settings.getBackupMethodForUserList();
						// The method becomes the primary one when the session has no
						// considering_backup_method flag and the user has no current method yet.
						// Otherwise it counts as a backup, and the flag is cleared.
						if(session.getAttribute("considering_backup_method") == null
								&& !StringUtils.isNotBlank(twoFactorUserClass.getCurrent2FAMethod())){
							// When backup methods are enabled, the settings are saved with
							// OtpOverSms as the current method and the user is redirected to
							// backup registration. If no backup URL comes back, control falls
							// through and setup finishes here.
							if(enabledBackupMethodList.size() != 0){
								LOGGER.debug("Backup Method is enabled. Redirecting to Backup Method.");
								twoFactorUserClass.setCurrent2FAMethod("OtpOverSms");
								settings.setUserSettings(username,twoFactorUserClass);
								String url = pluginHandler.getInlineRegistrationBackupMethodUrl(request, twoFactorUserClass.getConfigured2FAMethodsByUser());
								if(StringUtils.isNotBlank(url)){
									response.sendRedirect(url);
									return;
								}
							} else{
								LOGGER.debug("Setting up Otp over sms as primary method");
								twoFactorUserClass.setCurrent2FAMethod("OtpOverSms");
							}
						} else {
							LOGGER.debug("Configured Otp over sms as a Backup Method");
							session.removeAttribute("considering_backup_method");
						}

 						LOGGER.debug("2FA is Configured successfully");

 						// Offers the remaining methods when the admin enables it and the count of
 						// enabled methods exceeds the count the user has configured. For example,
 						// 3 primary + 2 backup - 2 configured = 3, which is above 0, so the flag
 						// is set.
 						if(settings.getShowRemaining2FAMethodsAfterInlineRegistration() &&  settings.get2FAMethodForUserList().size() + settings.getBackupMethodForUserList().size() - twoFactorUserClass.getConfigured2FAMethodsByUser().size() > 0) {
 							session.setAttribute("2fa_show_remaining_methods", true);

 						}

 						// Marks this session as having passed 2FA and ends the 2FA flow. It then
 						// saves the settings and adds the user to the configured-users list before
 						// redirecting.
 						session.setAttribute("2fa_verification", true);
						session.removeAttribute("executing_2fa_flow");
						settings.setUserSettings(username,twoFactorUserClass);
						settings.addTo2FAConfiguredUsersList(username);
						pluginHandler.redirectToValidUrl(request, response);
						return;
					}
					else {
						pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request,settings), "2FA Configuration Failed", "OTP Over SMS");

						// The gateway and local paths have usually added a specific message
						// already; this generic one is added only when the list is still empty.
						if(errorMessage.size() == 0)
							errorMessage.add("OTP is not valid");
					}
				}
				else {
					// A code that fails the number-format check is audited as a failure without
					// calling the gateway or reading the session code.
					pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request,settings), "2FA Configuration Failed", "OTP Over SMS");
					LOGGER.debug("OTP is Not valid");
					errorMessage.add("Invalid OTP entered. Please enter valid OTP.");
				}
			}
			// Failed checks and resends fall through to re-render the form with the messages, the
			// session's country code and number, and a fresh CSRF token.
			UserProfile userProfile = pluginConfiguration.getBambooUser(username);
			String displayName = userProfile.getFullName();
			if(StringUtils.isBlank(displayName)){
				displayName = username;
			}
			HashMap<String, Object> context = new HashMap<String, Object>();
			context.put("username" , displayName);
			context.put("errorMessage", errorMessage);
			context.put("successMessage", successMessage);
			context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
			context.put("baseUrl" , pluginConfiguration.getBaseUrl());
			context.put("countryCode" , countryCode);
			context.put("mobileNumber" , mobileNumber);
			context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
			context.put("minio_token",settings.setCSRFTokenInSession(request));
			context.put("multiLingualSupportToggle",settings.getMultiLingualSupportToggle());

			String template = pluginSettings.getConfigureOtpOverSmsTemplate();

			if(StringUtils.isNotBlank(template)){
				String result = renderer.renderFragment(template, context);
				response.setContentType("text/html;charset=utf-8");
				response.getWriter().write(result);
				return;
			}

			renderer.render(REGISTRATION_VM_PATH, context, response.getWriter());
		} else {
			pluginHandler.redirectToValidUrl(request, response);
		}
	}


	/**
	 * The accessors expose the injected collaborators; only the renderer has no setter.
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
