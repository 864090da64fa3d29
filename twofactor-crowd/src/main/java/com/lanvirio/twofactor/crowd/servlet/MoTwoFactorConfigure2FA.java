/*
 * Finishes enrolling the logged-in user in one second-factor method and records the result. GET
 * requests carry what the user typed (an OTP, a TOTP code or security answers), which is checked
 * against values an earlier request left in the HTTP session, against the SMS gateway, the TOTP
 * verifier or Duo. POST requests record hardware-token or WebAuthn registration without checking
 * anything here. On success each path updates the user's MoTwoFactorCommonUserSettings, saves it
 * with settings.setUserSettings, adds the user to the configured-users list, writes an audit entry
 * and answers 200 with a short text. Every failure writes a failed audit entry and answers 500.
 */
package com.lanvirio.twofactor.crowd.servlet;

import com.lanvirio.twofactor.crowd.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginConstants;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;
import com.lanvirio.twofactor.crowd.utility.MoTwoFactorUtility;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorConfigure2FA extends HttpServlet {

	private static final Log LOGGER = LogFactory.getLog(MoTwoFactorConfigure2FA.class);

	private MoTwoFactorCommonPluginSettings settings;
	private MoTwoFactorPluginConfiguration pluginConfiguration;
	private MoTwoFactorPluginHandler pluginHandler;

	/**
	 * All three collaborators are dereferenced on every request and none is checked here, so each
	 * must be non-null before the servlet serves traffic.
	 */
	public MoTwoFactorConfigure2FA(MoTwoFactorCommonPluginSettings settings,
			MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorPluginHandler pluginHandler) {
		this.settings = settings;
		this.pluginConfiguration = pluginConfiguration;
		this.pluginHandler = pluginHandler;
	}

	/**
	 * Picks the check to run from the method parameter. Each configure method writes the whole
	 * response itself.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		String method = req.getParameter("method");
		// Switching on a String calls hashCode on it, so a request without a method parameter
		// throws NullPointerException before any case or the default is reached.
		switch (method) {
		case "GoogleAuthenticator":
			configureGoogleAuthenticator(req, resp);
			break;
		case "SecurityQuestion":
			configureSecurityQuestion(req, resp);
			break;
		case "OtpOverEmail":
			configureOtpOverEmail(req, resp);
			break;
		case "OtpOverSms":
			configureOtpOverSMS(req, resp);
			break;
		case "DuoPushNotification":
			configureDuoPushNotification(req, resp);
			break;
		// An unknown method name gets 405 through sendError, so the container renders the body and
		// not sendErrorResponse.
		default:
			resp.setContentType("application/json");
			resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED,
					"The requested method is not allowed. Choose valid Method");
			return;
		}
	}

	/**
	 * Only the two token registrations are accepted by POST. The token data itself is not read
	 * here; only the isWebAuthn flag is used, by configureU2FHardwareToken.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		
		LOGGER.debug("Calling doPost Configure2FA");
		String method = req.getParameter("method");
		switch (method) {
		case "YubikeyHardwareTokenAsU2F":
			configureU2FHardwareToken(req, resp);
			break;
		case "WebAuthn":
			configureWebAuthn(req, resp);
			break;
		default:
			resp.setContentType("application/json");
			resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED,
					"The requested method is not allowed. Choose valid Method");
			return;
		}
	}

	/**
	 * Confirms a phone number by checking the SMS OTP. If the gateway setting matches, the gateway
	 * checks it; otherwise the code and expiry stored in the session are used. The number must
	 * also be the one the code was sent to.
	 */
	private void configureOtpOverSMS(HttpServletRequest req, HttpServletResponse resp) throws IOException {

		LOGGER.debug("Calling configureOtpOverSms");

		String username = pluginConfiguration.getCurrentLoggedInUser();
		String countryCode = StringUtils.trimToEmpty(req.getParameter("countryCode"));
		String mobileNumber = StringUtils.trimToEmpty(req.getParameter("mobileNumber"));
		// Parts are trimmed before they are joined, so a country code of " +1" and a number of
		// "5550100 " become "+15550100". Only the joined form goes into the
		// configured-mobile-numbers map; the parts are stored separately on the user settings.
		String mobileNumberWithCountryCode = countryCode + mobileNumber;

		LOGGER.debug("countryCode: " + countryCode);
		LOGGER.debug("mobileNumber: " + mobileNumber);
		// A blank user name skips every check and answers "User is not logged in".
		if (StringUtils.isNotBlank(username)) {
			Boolean isValid = Boolean.FALSE;
			String errorMessage = "";
			String otp = StringUtils.trimToEmpty(req.getParameter("otp"));
			// getSession(true) creates a session when none exists. A new session holds none of the
			// attributes read below, so the checks then fail.
			HttpSession session = req.getSession(true);

			// Exact, case-sensitive match on the gateway setting. In this branch pluginHandler
			// judges the code against the transaction id saved in the session, and any exception
			// it throws leaves isValid FALSE with the message "Invalid OTP Entered.".
			if (StringUtils.equals(settings.getSmsGateway(), "lanviRio Gateway")) {
				String txId = (String) session.getAttribute("txId");
				LOGGER.debug("txId: " + txId);
				try {
					isValid = this.pluginHandler.validateOtpUsingLanviRioGateway(System.currentTimeMillis(), otp,
							txId);

				} catch (Exception e) {

					LOGGER.error("Error occurred while validating OTP via lanviRio Gateway");
				}

				if (!isValid) {
					errorMessage = "Invalid OTP Entered.";
				}

			} else {
				// The entered code is trimmed to "" and never null, so a missing stored code never
				// matches and the request gets "Invalid OTP Entered". Matching ignores case.
				String storedOtpCode = (String) session.getAttribute("sms_otp_code");
				LOGGER.debug("storedOtpCode present: " + (storedOtpCode != null));
				LOGGER.debug("otp entered: " + StringUtils.isNotEmpty(otp));
				if (StringUtils.equalsIgnoreCase(otp, storedOtpCode)) {

					long currentTimeInMili = System.currentTimeMillis();
					// Read only after the code matches. The cast unboxes the attribute, so it must
					// be present as a Long; if it is missing, unboxing null throws.
					long storedOtpExpiryTime = (long) session.getAttribute("otp_expiry_time");
					// The comparison is strict, so a request landing exactly on the expiry
					// millisecond counts as expired.
					if (currentTimeInMili < storedOtpExpiryTime) {

						isValid = Boolean.TRUE;
					} else {
						isValid = Boolean.FALSE;
						errorMessage = "Time Expires.";
					}
				} else {
					isValid = Boolean.FALSE;
					errorMessage = "Invalid OTP Entered";
				}
			}

			// A correct, unexpired code is still rejected unless the submitted country code and
			// number equal the ones saved in the session when the OTP was sent, both trimmed and
			// with a missing value read as "". Example: code sent to "+1"/"5550100" but "5550199"
			// submitted gives the mismatch message.
			if (BooleanUtils.toBoolean(isValid) && !(StringUtils.equals(countryCode,
					StringUtils.trimToEmpty(Objects.toString(session.getAttribute("countryCode"), "")))
					&& StringUtils.equals(mobileNumber,
							StringUtils.trimToEmpty(Objects.toString(session.getAttribute("mobileNumber"), ""))))) {
				isValid = Boolean.FALSE;
				errorMessage = "Mobile number does not match the number the OTP was sent to.";
			}

			if (BooleanUtils.toBoolean(isValid)) {
				LOGGER.debug("OTP validated Successfully...");
				// The code, gateway transaction, expiry, resend time and bound number are removed
				// once used, so a later request cannot reuse them.
				session.removeAttribute("sms_otp_code");
				session.removeAttribute("txId");
				session.removeAttribute("otp_expiry_time");
				session.removeAttribute("last_otp_sent_time");
				session.removeAttribute("countryCode");
				session.removeAttribute("mobileNumber");

				MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
				LOGGER.debug("Saving 2FA details for username : " + username);
				LOGGER.debug("Details Before Save : " + twoFactorUserClass.toString());

				twoFactorUserClass.setConfigured2FAMethodsByUser("OtpOverSms");
				twoFactorUserClass.setMobileNumber(mobileNumber);
				twoFactorUserClass.setCountryCode(countryCode);

				// The map is keyed by user name, so re-enrolling replaces the user's earlier
				// number.
				Map<String, String> configuredMobileNumbers = settings.getConfiguredMobileNumbers();
				configuredMobileNumbers.put(username, mobileNumberWithCountryCode);
				settings.setConfiguredMobileNumbers(configuredMobileNumbers);

				// If an administrator enforces a primary method and it is this one, it becomes the
				// current method even over an existing choice. Otherwise it is made current only
				// when the user has none. Every configure method applies this rule with its own
				// method name.
				if (BooleanUtils.toBoolean(settings.getEnableEnforce2faMethodForUser())
						&& StringUtils.equalsIgnoreCase(settings.getPrimary2faMethodForUser(), "OtpOverSms")
						) {
					twoFactorUserClass.setCurrent2FAMethod("OtpOverSms");

				} else if (StringUtils.isBlank(twoFactorUserClass.getCurrent2FAMethod())) {
					twoFactorUserClass.setCurrent2FAMethod("OtpOverSms");
				}

				twoFactorUserClass.setCountryCode(countryCode);
				twoFactorUserClass.setMobileNumber(mobileNumber);
				settings.setUserSettings(username, twoFactorUserClass);

				// The user is added only when absent, so the list stays free of duplicates and the
				// setter runs only when the list changed.
				List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
				if (!configuredUser.contains(username)) {

					configuredUser.add(username);
					settings.setListOf2FAConfiguredUsers(configuredUser);
				}
				pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(req, settings),
						"2FA Configuration Successful", "OTP Over SMS");
				LOGGER.debug("Details After Save : " + twoFactorUserClass.toString());
				sendSuccessFullResponse("OTP Over SMS Added", resp);

			} else {
				LOGGER.debug("Error : " + errorMessage);
				pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(req, settings),
						"2FA Configuration Failed", "OTP Over SMS");
				sendErrorResponse(errorMessage, resp);
			}

		} else {
			sendErrorResponse("User is not logged in", resp);
		}
	}

	/**
	 * Same code and expiry check as the local SMS branch, but it uses the otp_code session key.
	 * There is no gateway branch and no phone binding.
	 */
	private void configureOtpOverEmail(HttpServletRequest req, HttpServletResponse resp) throws IOException {

		LOGGER.debug("Calling configureSecurityQuestion");

		String username = pluginConfiguration.getCurrentLoggedInUser();
		if (StringUtils.isNotBlank(username)) {
			Boolean isValid = Boolean.FALSE;
			String errorMessage = "";
			String otp = StringUtils.trimToEmpty(req.getParameter("otp"));
			HttpSession session = req.getSession(true);
			String storedOtpCode = (String) session.getAttribute("otp_code");
			// A missing stored code cannot match the trimmed, non-null input, so a request without
			// a prior send always fails.
			if (StringUtils.equalsIgnoreCase(otp, storedOtpCode)) {

				long currentTimeInMili = System.currentTimeMillis();
				long storedOtpExpiryTime = (long) session.getAttribute("otp_expiry_time");
				if (currentTimeInMili < storedOtpExpiryTime) {
					isValid = Boolean.TRUE;
				} else {
					isValid = Boolean.FALSE;
					errorMessage = "Time Expires.";
				}
			} else {
				isValid = Boolean.FALSE;
				errorMessage = "Invalid OTP Entered";
			}

			if (BooleanUtils.toBoolean(isValid)) {
				// The code, expiry and email resend time are cleared after use, so the same code
				// cannot confirm again.
				session.removeAttribute("otp_code");
				session.removeAttribute("otp_expiry_time");
				session.removeAttribute("last_email_otp_sent_time");

				MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
				LOGGER.debug("Details Before Save : " + twoFactorUserClass.toString());
				twoFactorUserClass.setConfigured2FAMethodsByUser("OtpOverEmail");

				if (BooleanUtils.toBoolean(settings.getEnableEnforce2faMethodForUser())
						&& StringUtils.equalsIgnoreCase(settings.getPrimary2faMethodForUser(), "OtpOverEmail")) {
					twoFactorUserClass.setCurrent2FAMethod("OtpOverEmail");

				} else if (StringUtils.isBlank(twoFactorUserClass.getCurrent2FAMethod())) {
					twoFactorUserClass.setCurrent2FAMethod("OtpOverEmail");
				}
				
				settings.setUserSettings(username, twoFactorUserClass);
				List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
				if (!configuredUser.contains(username)) {

					configuredUser.add(username);
					settings.setListOf2FAConfiguredUsers(configuredUser);
				}
				pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(req, settings),
						"2FA Configuration Successful", "OTP Over Email");
				LOGGER.debug("Details After Save : " + twoFactorUserClass.toString());
				sendSuccessFullResponse("OTP Over Email Added", resp);

			} else {
				pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(req, settings),
						"2FA Configuration Failed", "OTP Over Email");
				LOGGER.debug("Error : " + errorMessage);
				sendErrorResponse(errorMessage, resp);
			}
		} else {

			sendErrorResponse("User is not logged in", resp);
		}

	}

	/**
	 * Reads the fixed questions question_0..question_{n-1} with answers answer_0..answer_{n-1},
	 * then custom_question and custom_answer. Each answer is lowercased and hashed and the set is
	 * saved as the user's question map, replacing the whole earlier map. The error code returned
	 * is "EMPTY" or "DUPLICATE".
	 */
	private void configureSecurityQuestion(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		LOGGER.debug("Calling configureSecurityQuestion");

		String username = pluginConfiguration.getCurrentLoggedInUser();
		if (StringUtils.isNotBlank(username)) {

			// The number of fixed questions is the total minus the custom ones. For example,
			// constants of 3 and 1 would read indexes 0 and 1.
			int securityQuestionCount = MoTwoFactorCommonPluginConstants.MO2FA_SECURITY_QUESTION_COUNT
					- MoTwoFactorCommonPluginConstants.MO2FA_SECURITY_CUSTOM_QUESTION_COUNT;
			// The case-insensitive order makes "What is your pet?" and "what is your pet?" the
			// same key, so they count as a duplicate.
			Map<String, String> securityQuestionAnswer = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			Boolean isValid = Boolean.TRUE;
			String errorMessage = "";

			for (int i = 0; i < securityQuestionCount; i++) {

				// A missing parameter stops the loop at once with "EMPTY".
				if (req.getParameter("question_" + i) == null || req.getParameter("answer_" + i) == null) {

					errorMessage = "EMPTY";
					isValid = Boolean.FALSE;
					break;
				} else {

					String key = req.getParameter("question_" + i).trim();
					String value = req.getParameter("answer_" + i).trim();
					// Both fields must be non-empty after trimming, and the dropdown placeholder
					// text counts as no question chosen.
					if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)
							&& !StringUtils.equalsIgnoreCase(key, "Select Security Question")) {

						// A duplicate marks the request invalid but does not break the loop, so a
						// later empty pair can still change the message to "EMPTY".
						if (BooleanUtils.toBoolean(securityQuestionAnswer.containsKey(key))) {

							errorMessage = "DUPLICATE";
							isValid = Boolean.FALSE;
						} else {

							try {
								// The answer is lowercased before hashing, so stored answers
								// ignore case. If hashing is unavailable the request is invalid
								// and keeps whatever message was set so far, possibly "".
								value = MoTwoFactorUtility.hashString(value.toLowerCase());
							} catch (NoSuchAlgorithmException e) {
								LOGGER.error("Error " + e);
								isValid = Boolean.FALSE;
								break;
							}
							securityQuestionAnswer.put(key, value);
						}

					} else {

						errorMessage = "EMPTY";
						isValid = Boolean.FALSE;
						break;
					}
				}

			}

			// This check runs even after the loop has failed, so a missing custom field replaces
			// an earlier "DUPLICATE" with "EMPTY".
			if (req.getParameter("custom_question") == null || req.getParameter("custom_answer") == null) {
				errorMessage = "EMPTY";
				isValid = Boolean.FALSE;

			}
			// The custom pair is looked at only when every fixed pair was accepted.
			if (BooleanUtils.toBoolean(isValid)) {

				String key = req.getParameter("custom_question").trim();
				String value = req.getParameter("custom_answer").trim();
				LOGGER.debug("hash Custom Question Value");

				if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {

					// The custom question must differ, ignoring case, from every fixed question
					// already taken.
					if (BooleanUtils.toBoolean(securityQuestionAnswer.containsKey(key))) {
						errorMessage = "DUPLICATE";
						isValid = Boolean.FALSE;
					} else {
						try {
							value = MoTwoFactorUtility.hashString(value.toLowerCase());
						} catch (NoSuchAlgorithmException e) {
							LOGGER.error("Error " + e);
						}
						securityQuestionAnswer.put(key, value);
					}

				} else {
					errorMessage = "EMPTY";
					isValid = Boolean.FALSE;
				}
			}

			if (BooleanUtils.toBoolean(isValid)) {

				MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
				LOGGER.debug("Details Before Save : " + twoFactorUserClass.toString());

				twoFactorUserClass.setSecurityQuestionAnswer(securityQuestionAnswer);
				twoFactorUserClass.setConfigured2FAMethodsByUser("SecurityQuestion");
				if (BooleanUtils.toBoolean(settings.getEnableEnforce2faMethodForUser())
						&& StringUtils.equalsIgnoreCase(settings.getPrimary2faMethodForUser(),
								"SecurityQuestion")) {
					twoFactorUserClass.setCurrent2FAMethod("SecurityQuestion");

				} else if (StringUtils.isBlank(twoFactorUserClass.getCurrent2FAMethod())) {

					twoFactorUserClass.setCurrent2FAMethod("SecurityQuestion");
				}

				settings.setUserSettings(username, twoFactorUserClass);
				List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
				if (!configuredUser.contains(username)) {

					configuredUser.add(username);
					settings.setListOf2FAConfiguredUsers(configuredUser);
				}
				pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(req, settings),
						"2FA Configuration Successful", "Security Question");
				LOGGER.debug("Details After Save : " + twoFactorUserClass.toString());
				sendSuccessFullResponse("Security Question Added", resp);

			} else {
				pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(req, settings),
						"2FA Configuration Failed", "Security Question");
				sendErrorResponse(errorMessage, resp);
			}

		} else {

			sendErrorResponse("User is not logged in", resp);
		}
	}

	/**
	 * Verifies a TOTP code before storing the secret. The secret is either typed in by the user
	 * (own-key mode) or taken from the session under 2fa_secret (QR mode). When the user has a
	 * salt, the stored secret is encrypted first.
	 */
	private void configureGoogleAuthenticator(HttpServletRequest req, HttpServletResponse resp) throws IOException {

		LOGGER.debug("Calling configureGoogleAuthenticator");

		String username = pluginConfiguration.getCurrentLoggedInUser(); 
		if (StringUtils.isNotBlank(username)) {
			String otpForQrCode = StringUtils.trimToEmpty(req.getParameter("otp"));
			String ownSecretKey = StringUtils.trimToEmpty(req.getParameter("ownSecretKey"));
			String otpForOwnSecretKey = StringUtils.trimToEmpty(req.getParameter("otpForOwnSecretKey"));
			String otp;

			// Own-key mode needs both the key and its code. If either is blank, the QR-mode code
			// in the otp parameter is used and any typed key is ignored.
			if (StringUtils.isNotBlank(ownSecretKey) && StringUtils.isNotBlank(otpForOwnSecretKey)) {
				LOGGER.debug("Registration using Own Secret Key");
				otp = otpForOwnSecretKey;

			} else {
				
				LOGGER.debug("Registration by scanning a QR code");
				otp = otpForQrCode;
			}

			// A code failing the number-format check skips verification and goes straight to the
			// failure response at the end.
			if (MoTwoFactorUtility.isValidNumberFormat(otp)) {
				
				LOGGER.debug("OTP is Valid");
				// Parsing drops leading zeros, so "012345" reaches the verifier as 12345.
				Long otp_cast = Long.parseLong(otp);
				String secret;
				
				// Repeats the test from above so that the secret comes from the same mode as the
				// code.
				if (StringUtils.isNotBlank(ownSecretKey) && StringUtils.isNotBlank(otpForOwnSecretKey)) {

					secret = ownSecretKey;
				} else {
					HttpSession session = req.getSession(true);
					secret = (String) session.getAttribute("2fa_secret");
				}
				MoTwoFactorUtility moTwoFactorUtility = new MoTwoFactorUtility();
				// The current time step is taken once and handed to code_verification together
				// with the secret. Any exception there, such as a missing session secret, counts
				// as a wrong code.
				Long time = moTwoFactorUtility.get_interval_time();
				Boolean is_otp_valid = false;
				try {
					LOGGER.debug("Verifying OTP");
					is_otp_valid = moTwoFactorUtility.code_verification(secret, otp_cast, time);
					LOGGER.debug("IS OTP VALID After 2fa : " + is_otp_valid);
				} catch (Exception e) {
					LOGGER.error("Error " + e);
					is_otp_valid = false;
				}

				if (BooleanUtils.toBoolean(is_otp_valid)) {
					
					MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
					// Appends to the list the user settings return and then sets that list back.
					List<String> configured2FAMethodsByUser = twoFactorUserClass.getConfigured2FAMethodsByUser();
					configured2FAMethodsByUser.add("GoogleAuthenticator");
					twoFactorUserClass.setConfigured2FAMethodsByUser(configured2FAMethodsByUser);
					if (BooleanUtils.toBoolean(settings.getEnableEnforce2faMethodForUser())
							&& StringUtils.equalsIgnoreCase(settings.getPrimary2faMethodForUser(),
									"GoogleAuthenticator")) {
						twoFactorUserClass.setCurrent2FAMethod("GoogleAuthenticator");

					} else if (StringUtils.isBlank(twoFactorUserClass.getCurrent2FAMethod())) {

						twoFactorUserClass.setCurrent2FAMethod("GoogleAuthenticator");
					}

					LOGGER.debug("OTP validated Successfully...");
					// With a salt, the secret and salt are joined and encrypted with the
					// configured key; for example secret "ABC" and salt "xyz" encrypt "ABCxyz".
					// Without a salt the secret is stored as given.
					String userSalt = (String) StringUtils.defaultIfBlank(twoFactorUserClass.getUserSalt(), "");
					String secretWithSalt = "";
					if (StringUtils.isNotBlank(userSalt)) {

						secretWithSalt = secret + userSalt;
						String encryptedString = MoTwoFactorUtility.encryptString(secretWithSalt,
								settings.getEncryptionKey());
						LOGGER.debug("Encrypted String " + encryptedString);
						secret = encryptedString;

					}
					twoFactorUserClass.setTotpSecret(secret);
					settings.addTo2FAConfiguredUsersList(username);
					settings.setUserSettings(username, twoFactorUserClass);

					List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
					if (!configuredUser.contains(username)) {

						configuredUser.add(username);
						settings.setListOf2FAConfiguredUsers(configuredUser);
					}
					pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(req, settings),
							"2FA Configuration Successful", "Mobile Authenticator");
					sendSuccessFullResponse("Configured Mobile Authenticator", resp);
					// Returning here keeps the success path from also reaching the failure audit
					// and response below.
					return;
				} 
			}

			// Reached when the code is not numeric or verification returned false.
			pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(req, settings),
					"2FA Configuration Failed", "Mobile Authenticator");
			sendErrorResponse("Issue with Configuring Mobile Authenticator", resp);

		} else {
			sendErrorResponse("User is not logged in", resp);
		}

	}

	/**
	 * Enrols Duo only when Duo approves. The push is tried first, and the phone call only when the
	 * push returns false, because || short-circuits.
	 */
	private void configureDuoPushNotification(HttpServletRequest req, HttpServletResponse resp) throws IOException {

		LOGGER.debug("Calling configureDuoPushNotification");

		String username = pluginConfiguration.getCurrentLoggedInUser();
		if (StringUtils.isNotBlank(username)) {

			// The flag is set before the Duo calls and must still be in the session after they
			// return for the enrolment to count.
			HttpSession session = req.getSession();
			session.setAttribute("SendingDuoPushNotificationRequest", Boolean.TRUE);

			Boolean isValid = this.pluginHandler.sendDuoPushNotificationAuth(username, req)
					|| this.pluginHandler.sendDuoPhoneCallAuth(username, req);
			LOGGER.debug("isValid::" + isValid);
			LOGGER.debug(
					"Duo push session Attribute: " + session.getAttribute("SendingDuoPushNotificationRequest"));

			if (isValid && session.getAttribute("SendingDuoPushNotificationRequest") != null) {
				LOGGER.debug("Duo Push Notification Validates Successfully");
				pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(req, settings),
						"2FA Configuration Successful", "DUO Push Notification");
				session.removeAttribute("SendingDuoPushNotificationRequest");
				MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
				LOGGER.debug("Details Before Save : " + twoFactorUserClass.toString());
				twoFactorUserClass.setConfigured2FAMethodsByUser("DuoPushNotification");
				if (BooleanUtils.toBoolean(settings.getEnableEnforce2faMethodForUser())
						&& StringUtils.equalsIgnoreCase(settings.getPrimary2faMethodForUser(),
								"DuoPushNotification")) {
					twoFactorUserClass.setCurrent2FAMethod("DuoPushNotification");

				} else if (StringUtils.isBlank(twoFactorUserClass.getCurrent2FAMethod())) {

					twoFactorUserClass.setCurrent2FAMethod("DuoPushNotification");
				}

				settings.setUserSettings(username, twoFactorUserClass);
				List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
				if (!configuredUser.contains(username)) {

					configuredUser.add(username);
					settings.setListOf2FAConfiguredUsers(configuredUser);
				}
				pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(req, settings),
						"2FA Configuration Successful", "DUO Push Notification");
				LOGGER.debug("Details After Save : " + twoFactorUserClass.toString());
				sendSuccessFullResponse("OTP Over Email Added", resp);
				return;

			} else {
				LOGGER.debug(
						"Invalid response from Duo Push Notification. Either timeout or user is performing other action.");

				pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(req, settings),
						"2FA Configuration Failed", "DUO Push Notification");
				// The flag is removed on both paths, so a failed attempt leaves nothing behind for
				// the next one.
				session.removeAttribute("SendingDuoPushNotificationRequest");
				sendErrorResponse("Not Allowed", resp);
			}
		} else {

			sendErrorResponse("User is not logged in", resp);
		}

	}

	/**
	 * Records a hardware token as registered without checking anything here. The method is added
	 * to the configured list when isWebAuthn is "true" (any case) and again when it becomes the
	 * current method. The WebAuthn-configured flag is set in every case.
	 */
	private void configureU2FHardwareToken(HttpServletRequest request, HttpServletResponse response) throws IOException {
		LOGGER.debug("Calling configureU2FHardwareToken");

		String username = pluginConfiguration.getCurrentLoggedInUser();
		if (StringUtils.isNotBlank(username)) {
			MoTwoFactorCommonUserSettings twoFactorUserClass = this.settings.getUserSettings(username);
			LOGGER.debug("Details Before Save : " + twoFactorUserClass.toString());

			// The flag is compared ignoring case, so "TRUE" counts. A missing parameter does not
			// match.
			if (StringUtils.equalsIgnoreCase(request.getParameter("isWebAuthn"), "true")) {

				twoFactorUserClass.setConfigured2FAMethodsByUser("YubikeyHardwareTokenAsU2F");
				settings.setUserSettings(username, twoFactorUserClass);
			}

			// When this rule makes the method current, it also adds the method to the configured
			// list, so a request without the flag still registers it this way.
			if (BooleanUtils.toBoolean(settings.getEnableEnforce2faMethodForUser())
					&& StringUtils.equalsIgnoreCase(settings.getPrimary2faMethodForUser(),
							"YubikeyHardwareTokenAsU2F")) {

				twoFactorUserClass.setCurrent2FAMethod("YubikeyHardwareTokenAsU2F");
				twoFactorUserClass.setConfigured2FAMethodsByUser("YubikeyHardwareTokenAsU2F");

			} else if (StringUtils.isBlank(twoFactorUserClass.getCurrent2FAMethod())) {

				twoFactorUserClass.setCurrent2FAMethod("YubikeyHardwareTokenAsU2F");
				twoFactorUserClass.setConfigured2FAMethodsByUser("YubikeyHardwareTokenAsU2F");
			}

			// Set whatever the request says, before the user settings are saved.
			settings.setIsWebAuthnConfigured(username, true);
			settings.setUserSettings(username, twoFactorUserClass);
			List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
			if (!configuredUser.contains(username)) {

				configuredUser.add(username);
				settings.setListOf2FAConfiguredUsers(configuredUser);
			}

			pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings),
					"2FA Configuration Successful", "Yubikey Hardware Token");
			LOGGER.debug("Details After Save : " + twoFactorUserClass.toString());

			sendSuccessFullResponse("U2F Hardware Token Added", response);
		} else {

			sendErrorResponse("User is not logged in", response);
		}
	}

	/**
	 * Saves WebAuthn as configured first, reads the settings back, then applies the current-method
	 * rule to the copy that was read back and saves again.
	 */
	private void configureWebAuthn(HttpServletRequest request, HttpServletResponse response) throws IOException {
		LOGGER.debug("Calling configureWebAuthn");

		String username = pluginConfiguration.getCurrentLoggedInUser();
		if (StringUtils.isNotBlank(username)) {
			MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
			LOGGER.debug("Details Before Save : " + twoFactorUserClass.toString());

			twoFactorUserClass.setConfigured2FAMethodsByUser("WebAuthn");

			settings.setUserSettings(username, twoFactorUserClass);
			// The current-method rule then works on whatever getUserSettings returns after the
			// first save.
			twoFactorUserClass = settings.getUserSettings(username);

			if (BooleanUtils.toBoolean(settings.getEnableEnforce2faMethodForUser())
					&& StringUtils.equalsIgnoreCase(settings.getPrimary2faMethodForUser(), "WebAuthn")) {

				twoFactorUserClass.setCurrent2FAMethod("WebAuthn");
				twoFactorUserClass.setConfigured2FAMethodsByUser("WebAuthn");

			} else if (StringUtils.isBlank(twoFactorUserClass.getCurrent2FAMethod())) {

				twoFactorUserClass.setCurrent2FAMethod("WebAuthn");
				twoFactorUserClass.setConfigured2FAMethodsByUser("WebAuthn");
			}

			settings.setUserSettings(username, twoFactorUserClass);
			List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
			if (!configuredUser.contains(username)) {

				configuredUser.add(username);
				settings.setListOf2FAConfiguredUsers(configuredUser);
			}
			pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings),
					"2FA Configuration Successful", "Web Authentication");
			LOGGER.debug("Details After Save : " + twoFactorUserClass.toString());

			sendSuccessFullResponse("Successfully configured web authn as a 2FA method",
					response);
		} else {
			sendErrorResponse("User is not logged in", response);
		}
	}

	/**
	 * Always 200. The body is the text encoded with the platform default charset and the stream is
	 * closed afterwards; a null result leaves the body empty.
	 */
	private void sendSuccessFullResponse(String result, HttpServletResponse resp) throws IOException {
		LOGGER.debug("sendSuccessFullResponse");
		resp.setContentType("application/json");
		resp.setStatus(HttpServletResponse.SC_OK);
		if (result != null) {
			resp.getOutputStream().write(result.getBytes());
			resp.getOutputStream().close();
		}

	}

	/**
	 * Every failure, including "User is not logged in", goes out as 500 with the message as the
	 * body, so callers must tell errors apart by that text. A null message would throw when
	 * getBytes is called on it.
	 */
	private void sendErrorResponse(String errorMessages, HttpServletResponse resp) throws IOException {
		LOGGER.debug("sendErrorResponse");
		resp.setContentType("application/json");
		resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		resp.getOutputStream().write(errorMessages.getBytes());
		resp.getOutputStream().close();

	}

	/**
	 * The container uses one servlet instance for all requests, so replacing a collaborator here
	 * affects every request after it.
	 */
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
