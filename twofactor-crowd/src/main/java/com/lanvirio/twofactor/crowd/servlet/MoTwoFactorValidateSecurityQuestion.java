/*
 * Serves the security-question step of a two-factor login for the currently logged-in Crowd user.
 * A GET draws a random subset of the user's stored questions, saves it in the HTTP session under
 * "securityQuestionsToAsk" and renders the challenge page from a custom template fragment or the
 * bundled Velocity file. A POST checks each submitted question and answer pair against that
 * session subset and against the user's stored answer hashes. On success it marks the session as
 * verified, may remember the device, saves the user settings and redirects onward. On failure it
 * writes an audit entry, may lock the user out, and otherwise re-renders the page with a freshly
 * drawn set, so every POST depends on the list left by the previous GET or failed POST.
 */
package com.lanvirio.twofactor.crowd.servlet;

import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.crowd.MoTwoFactorCrowdPluginSettings;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Servlet whose collaborators arrive through the constructor; every request takes the user from
 * pluginConfiguration's current login, not from request parameters.
 */
public class MoTwoFactorValidateSecurityQuestion extends HttpServlet {

	private static final Log LOGGER = LogFactory.getLog(MoTwoFactorValidateSecurityQuestion.class);

	/**
	 * Classpath location of the default page, used only when no custom template text is
	 * configured.
	 */
	private static final String VALIDATE_SECURITYQUESTION_VM_PATH = "/templates/com/lanvirio/twofactor/crowd/validate_securityquestion.vm";

	private final TemplateRenderer renderer;

	/**
	 * Holds plugin-wide options and per-user settings; both handlers read it, and doPost writes
	 * updated user settings back to it.
	 */
	private MoTwoFactorCommonPluginSettings settings;

	private MoTwoFactorPluginHandler pluginHandler;

	private MoTwoFactorPluginConfiguration pluginConfiguration;

	/**
	 * Source of the optional custom template text that replaces the default page.
	 */
	private MoTwoFactorCrowdPluginSettings pluginSettings;

	public MoTwoFactorValidateSecurityQuestion(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings,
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
		LOGGER.debug("MoTwoFactorValidateSecurityQuestion doGet called");

		String username = this.pluginConfiguration.getCurrentLoggedInUser();
		List<String> enabled2faMethods = settings.get2FAMethodForUserList();
		List<String> enabledBackupMethods = settings.getBackupMethodForUserList();
		// Security questions must be enabled as a primary or a backup method; otherwise the user
		// is sent to whichever URL the handler finds, before any further user checks.
		if (!enabled2faMethods.contains("SecurityQuestion")
				&& !enabledBackupMethods.contains("SecurityQuestion")) {
			String redirectToAnotherMethodUrl = pluginHandler.findValidUrlToRedirect(username, request);
			LOGGER.debug("Redirecting to another enabled and configured method = " + redirectToAnotherMethodUrl);
			response.sendRedirect(redirectToAnotherMethodUrl);
			return;
		}

		// All three checks must pass: a non-blank user, page permission for security questions,
		// and the utility accepting this validation URL for the user; any failure redirects to the
		// base URL.
		if (StringUtils.isNotBlank(username)
				&& pluginHandler.isPageAllowed("SecurityQuestion", username)
				&& MoTwoFactorUtility.isValidUrlForUser(username, settings,
						"Validate_SecurityQuestion")) {

			UserProfile userProfile = pluginConfiguration.getCrowdUser(username);
			String displayName = userProfile.getFullName();
			// Users without a full name are greeted by their username.
			if (StringUtils.isBlank(displayName))
				displayName = username;

			MoTwoFactorCommonUserSettings twoFactorUserClass = this.settings.getUserSettings(username);

			List errorMessage = new ArrayList<>();

			HashMap<String, Object> context = new HashMap<String, Object>();
			context.put("multiLingualSupportToggle",
					this.settings.getMultiLingualSupportToggle());
			context.put("username", displayName);
			context.put("errorMessage", errorMessage);
			// The drawn questions go into the session so that doPost accepts answers only to
			// these; reloading the page replaces them with a new draw.
			List<String> questionsToAsk = getSecurityQuestionForUsers(username, twoFactorUserClass);
			request.getSession().setAttribute("securityQuestionsToAsk", questionsToAsk);
			context.put("questionsListForUser", questionsToAsk);
			context.put("logoutUrl", this.pluginConfiguration.getBaseUrl().concat("/console/logoff.action"));
			context.put("contextPath", this.pluginConfiguration.getBaseUrl());

			/* RememberMe Device */
			context.put("enableRememberMeDevice",
					this.settings.getEnableRememberMeDevice());

			// The per-user duration chooser is offered only when the global setting allows it and
			// the browser is not detected as Internet Explorer.
			Boolean allowUserSpecificRememberMeDeviceDuration = BooleanUtils
					.toBoolean(this.settings.getAllowUserSpecificRememberMeDeviceDuration())
					&& !(BooleanUtils.toBoolean(isInternetExplorer(request)));
			context.put("allowUserSpecificRememberMeDeviceDuration", allowUserSpecificRememberMeDeviceDuration);

			int userSpecificRememberMeDeviceDuration = twoFactorUserClass.getUserSpecificRememberMeDeviceDuration();

			// A stored per-user duration of 0 means none was chosen, so the global duration is
			// shown instead; e.g. 0 with a global 30 shows 30, while a stored 7 shows 7.
			if (userSpecificRememberMeDeviceDuration == NumberUtils.INTEGER_ZERO.intValue()) {
				context.put("userSpecificRememberMeDeviceDuration", this.settings.getRememberMeDeviceDuration());
			} else {
				context.put("userSpecificRememberMeDeviceDuration", userSpecificRememberMeDeviceDuration);
			}

			/* Only if 2 or more enabled and configured methods */
			List<String> configuredMethodList = twoFactorUserClass.getConfigured2FAMethodsByUser();
			// Security questions are removed so only alternative methods are counted.
			configuredMethodList.removeAll(Collections.singleton("SecurityQuestion"));
			int enabledAndConfiguredPrimaryAndBackupMethods = 0;
			for (String configuredMethod : configuredMethodList) {
				// By Java precedence this reads (allowed and primary) or backup, so any configured
				// method listed as a backup counts without the page check.
				if (pluginHandler.isPageAllowed(configuredMethod, username)
						&& enabled2faMethods.contains(configuredMethod)
						|| enabledBackupMethods.contains(configuredMethod)) {
					enabledAndConfiguredPrimaryAndBackupMethods++;
				}
			}
			Boolean shouldShowLinkToListMethod = Boolean.FALSE;
			// A single alternative besides security questions is enough to offer the link to the
			// method list page.
			if (enabledAndConfiguredPrimaryAndBackupMethods >= 1) {
				shouldShowLinkToListMethod = Boolean.TRUE;
				context.put("validate2faMethodListUrl", this.pluginConfiguration.getBaseUrl()
						.concat("/plugins/servlet/twofactor/validate_2famethodlist"));
			}
			context.put("shouldShowLinkToValidateListMethod",
					shouldShowLinkToListMethod);

			String template = this.pluginSettings.getValidateSecurityQuestionTemplate();

			// A non-blank custom template is rendered as a fragment and written directly; the
			// return skips the default template.
			if (StringUtils.isNotBlank(template)) {
				String result = this.renderer.renderFragment(template, context);
				response.setContentType("text/html;charset=utf-8");
				response.getWriter().write(result);
				return;
			}

			response.setContentType("text/html;charset=utf-8");
			renderer.render(VALIDATE_SECURITYQUESTION_VM_PATH, context, response.getWriter());
		} else {
			// Users failing the checks above are sent to the base URL without any page being
			// rendered.
			response.sendRedirect(this.pluginConfiguration.getBaseUrl());
		}
		return;
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		LOGGER.debug("MoTwoFactorValidateSecurityQuestion doPost called");

		String username = pluginConfiguration.getCurrentLoggedInUser();

		// The POST is gated only by a non-blank user and page permission for security questions.
		if (StringUtils.isNotBlank(username) && pluginHandler
				.isPageAllowed("SecurityQuestion", username)) {

			MoTwoFactorCommonUserSettings twoFactorUserClass = this.settings.getUserSettings(username);

			List<String> errorMessage = new ArrayList<>();

			// Number of pairs read from the form, by integer division of the shared question-count
			// constant: half of it rounded down, plus one. The form is expected to carry
			// question_0/answer_0 up to that count minus one.
			int securityQuestionCountToBeAsk = MoTwoFactorCommonPluginConstants.MO2FA_SECURITY_QUESTION_COUNT / 2 + 1;

			// Maps each stored question text to the hash of its answer.
			Map<String, String> securityQuestionAnswer = twoFactorUserClass.getSecurityQuestionAnswer();

			// Tracks questions already accepted in this submission.
			Set<String> answeredQuestions = new HashSet<>();

			// Read once before the loop; it holds the list stored by the last GET or failed POST,
			// or null if no page was rendered in this session.
			Object askedQuestions = request.getSession().getAttribute("securityQuestionsToAsk");

			for (int i = 0; i < securityQuestionCountToBeAsk; i++) {
				// Question and answer are trimmed and passed through the utility's sanitizer; the
				// answer is read twice so it can be hashed in two forms.
				String key = MoTwoFactorUtility.sanitizeText(request.getParameter("question_" + i).trim());
				String value = MoTwoFactorUtility.sanitizeText(request.getParameter("answer_" + i).trim());
				String valueAsItIs = MoTwoFactorUtility.sanitizeText(request.getParameter("answer_" + i).trim());

				// A blank answer fails the whole submission at once, before any hashing.
				if (StringUtils.isBlank(value)) {
					errorMessage.add("The answers provided are incorrect.");
					break;
				}

				try {
					// A hash of the lower-cased answer is computed alongside a hash of the answer
					// as typed, so values stored under either form still match.
					value = MoTwoFactorUtility.hashString(value.toLowerCase());
					/* For backward compatibilty - Not use .toLowerCase() */
					valueAsItIs = MoTwoFactorUtility.hashString(valueAsItIs);
				} catch (NoSuchAlgorithmException e) {
					LOGGER.error("Error " + e);
				}

				LOGGER.debug("hash Custom Question Value computed");
				// Each check from here fails the whole submission with the same generic message
				// and stops the loop, so the page never shows which pair was wrong.
				if (!securityQuestionAnswer.containsKey(key)) {
					errorMessage.add("The answers provided are incorrect.");
					break;
				}
				// The question must be among those drawn for this session, so only the shown
				// questions can be answered.
				if (!(askedQuestions instanceof List) || !((List<?>) askedQuestions).contains(key)) {
					errorMessage.add("The answers provided are incorrect.");
					break;
				}
				// Set.add returns false on a repeat, so submitting the same question twice in one
				// form fails instead of counting twice.
				if (!answeredQuestions.add(key)) {
					errorMessage.add("The answers provided are incorrect.");
					break;
				}
				// The stored value is a hash, compared ignoring case against both computed hashes;
				// a match in either lets the loop continue.
				if (StringUtils.equalsIgnoreCase(value, securityQuestionAnswer.get(key)) || StringUtils
						.equalsIgnoreCase(valueAsItIs, securityQuestionAnswer.get(key))) {
				} else {
					errorMessage.add("The answers provided are incorrect.");
					break;
				}

			}

			// An empty list means every pair passed all checks.
			if (errorMessage.size() == 0) {

				errorMessage.add("Valid Mapping Found");
				pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, this.settings),
						"Login Successful", "Security Question");
				HttpSession session = request.getSession();
				// Records successful verification in the session and drops the in-progress flow
				// marker.
				session.setAttribute("2fa_verification", true);
				session.removeAttribute("executing_2fa_flow");

				/* Do remember this Device */
				twoFactorUserClass = rememberThisDevice(request, twoFactorUserClass);

				// Persisting happens only after rememberThisDevice has changed the settings, so
				// the device entry is saved together with the login.
				this.settings.addTo2FAConfiguredUsersList(username);
				this.settings.setUserSettings(username, twoFactorUserClass);
				pluginHandler.redirectToValidUrl(request,response);
				return;
			} else {

				pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, this.settings),
						"Login Failed", "Security Question");
				/* performBruteForceInvalidAttempt */
				if (!BooleanUtils.toBoolean(pluginHandler.checkBruteForceInvalidAttemptAction(request))) {
					if (BooleanUtils.toBoolean(pluginHandler.shouldLockedOutUser(username))) {
						LOGGER.debug("User has exceeded number of invalid attempts");
						pluginHandler.storeAuditLogs(username,
								MoTwoFactorUtility.getCurrentIpAddress(request, this.settings),
								"Temporarily Locked", "Security Question");
						/* Perform Block of user */
						pluginHandler.performBruteForceUserLockAction(username, request);
						pluginHandler.performUserLogout(request, response, username);
						response.sendRedirect(this.pluginConfiguration.getBaseUrl()
								.concat("/plugins/servlet/twofactor/user_locked"));
						return;
					}
				}

				// Warnings are added only for exactly 2 or 1 attempts left; any other count adds
				// nothing beyond the failure message.
				Integer loginAttemptsLeft = pluginHandler.checkNumberOfLoginAttemptsLeft(request, username);

				if (loginAttemptsLeft.intValue() == 2) {
					LOGGER.debug("Only a last 2 login attempts left");
					errorMessage.add("You will be locked out of your account after next 2 invalid login attempts!");
				} else if (loginAttemptsLeft.intValue() == 1) {
					LOGGER.debug("Last login attempt");
					errorMessage.add("This is your last login attempt! Incorrect answers will lock you out of your account.");
				}

				// The failure page is rebuilt the same way doGet builds it, with the error list
				// now holding the messages above.
				UserProfile userProfile = pluginConfiguration.getCrowdUser(username);
				String displayName = userProfile.getFullName();
				if (StringUtils.isBlank(displayName))
					displayName = username;

				HashMap<String, Object> context = new HashMap<String, Object>();
				context.put("multiLingualSupportToggle",
						this.settings.getMultiLingualSupportToggle());
				context.put("username", displayName);
				context.put("errorMessage", errorMessage);
				// A fresh draw replaces the session list, so a retry must answer the newly shown
				// questions, not the ones just failed.
				List<String> questionsToAsk = getSecurityQuestionForUsers(username, twoFactorUserClass);
				request.getSession().setAttribute("securityQuestionsToAsk", questionsToAsk);
				context.put("questionsListForUser", questionsToAsk);
				context.put("logoutUrl", this.pluginConfiguration.getBaseUrl().concat("/console/logoff.action"));
				context.put("contextPath", this.pluginConfiguration.getBaseUrl());

				/* RememberMe Device */
				context.put("enableRememberMeDevice",
						this.settings.getEnableRememberMeDevice());

				Boolean allowUserSpecificRememberMeDeviceDuration = BooleanUtils
						.toBoolean(this.settings.getAllowUserSpecificRememberMeDeviceDuration())
						&& !(BooleanUtils.toBoolean(isInternetExplorer(request)));
				context.put("allowUserSpecificRememberMeDeviceDuration", allowUserSpecificRememberMeDeviceDuration);

				int userSpecificRememberMeDeviceDuration = twoFactorUserClass.getUserSpecificRememberMeDeviceDuration();

				// Zero again means no per-user duration, so the global value is shown.
				if (userSpecificRememberMeDeviceDuration == NumberUtils.INTEGER_ZERO.intValue()) {
					context.put("userSpecificRememberMeDeviceDuration", this.settings.getRememberMeDeviceDuration());
				} else {
					context.put("userSpecificRememberMeDeviceDuration", userSpecificRememberMeDeviceDuration);
				}

				/* Only if 2 or more enabled and configured methods */
				List<String> configuredMethodList = twoFactorUserClass.getConfigured2FAMethodsByUser();
				configuredMethodList
						.removeAll(Collections.singleton("SecurityQuestion"));
				int enabledAndConfiguredPrimaryAndBackupMethods = 0;
				// doPost fetches the enabled method lists only here, since it skipped doGet's
				// enablement check.
				List<String> enabled2faMethods = settings.get2FAMethodForUserList();
				List<String> enabledBackupMethods = settings.getBackupMethodForUserList();
				for (String configuredMethod : configuredMethodList) {
					// Same counting as in doGet: a backup method counts without the page check.
					if (pluginHandler.isPageAllowed(configuredMethod, username) && enabled2faMethods.contains(configuredMethod) || enabledBackupMethods.contains(configuredMethod)) {
						enabledAndConfiguredPrimaryAndBackupMethods++;
					}
				}
				Boolean shouldShowLinkToListMethod = Boolean.FALSE;
				if (enabledAndConfiguredPrimaryAndBackupMethods >= 1) {
					shouldShowLinkToListMethod = Boolean.TRUE;
					context.put("validate2faMethodListUrl", this.pluginConfiguration.getBaseUrl()
							.concat("/plugins/servlet/twofactor/validate_2famethodlist"));
				}
				context.put("shouldShowLinkToValidateListMethod",
						shouldShowLinkToListMethod);

				String template = this.pluginSettings.getValidateSecurityQuestionTemplate();

				// A custom template, when present, replaces the default page exactly as in doGet.
				if (StringUtils.isNotBlank(template)) {
					String result = this.renderer.renderFragment(template, context);
					response.setContentType("text/html;charset=utf-8");
					response.getWriter().write(result);
					return;
				}

				response.setContentType("text/html;charset=utf-8");
				this.renderer.render(VALIDATE_SECURITYQUESTION_VM_PATH, context, response.getWriter());
			}
		} else {
			// Requests without a user or without page permission are redirected to the base URL.
			response.sendRedirect(this.pluginConfiguration.getBaseUrl());
		}

	}

	/**
	 * Acts only when the form sends rememberMeOnThisDevice as "true" in any case (null parses as
	 * false) and the utility yields non-blank device details; it sets an expiry of now plus some
	 * days in the user's device list and returns the same settings object.
	 */
	public MoTwoFactorCommonUserSettings rememberThisDevice(HttpServletRequest request,
			MoTwoFactorCommonUserSettings twoFactorUserClass) {
		Boolean rememberMeOnThisDevice = Boolean
				.parseBoolean(request.getParameter("rememberMeOnThisDevice"));
		if (BooleanUtils.toBoolean(rememberMeOnThisDevice)) {
			String deviceDetails = MoTwoFactorUtility.getDeviceDetails(request);
			LOGGER.debug("Current Device Details : " + deviceDetails);
			List<String> rememberMeDeviceDetails = twoFactorUserClass.getRememberMeDeviceDetails();
			if (StringUtils.isNotBlank(deviceDetails)) {
				LOGGER.debug("Device details is not a blank");
				LOGGER.debug("Stored Device Details : " + rememberMeDeviceDetails);

				// Global duration in days, used whenever no valid per-user value applies.
				int rememberDeviceDuration = this.settings.getRememberMeDeviceDuration();

				Calendar calendar = Calendar.getInstance();
				// A per-user duration from the form is used only if the global setting allows it.
				// Example: "7" adds 7 days and is saved as the user's duration; "abc" or a blank
				// value adds the global duration and saves nothing.
				if (this.settings.getAllowUserSpecificRememberMeDeviceDuration()) {
					LOGGER.debug("Inside AllowUserSpecificRememberMeDeviceDuration");

					String userSpecificRememberMeDeviceDurationString = request
							.getParameter("userSpecificRememberMeDeviceDuration");

					LOGGER.debug(
							"userSpecificRememberMeDeviceDurationString" + userSpecificRememberMeDeviceDurationString);

					if (StringUtils.isNotBlank(userSpecificRememberMeDeviceDurationString)) {
						try {
							int userSpecificRememberMeDeviceDuration = Integer
									.parseInt(userSpecificRememberMeDeviceDurationString);
							calendar.add(Calendar.DATE, userSpecificRememberMeDeviceDuration);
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
				// Expiry as epoch milliseconds, appended after the "=====" separator in each
				// stored entry.
				long newTimeInMili = date.getTime();

				Boolean containsDeviceInList = Boolean.FALSE;
				// The first entry that contains these device details, ignoring case, gets its
				// expiry replaced; later matches are left as they are.
				for (int i = 0; i < rememberMeDeviceDetails.size(); i++) {
					String device = rememberMeDeviceDetails.get(i);
					if (StringUtils.containsIgnoreCase(device, deviceDetails)) {
						LOGGER.debug("Changing device details time : " + newTimeInMili);
						containsDeviceInList = Boolean.TRUE;
						rememberMeDeviceDetails.set(i, deviceDetails.concat("=====" + newTimeInMili));
						break;
					}
				}

				if (!BooleanUtils.toBoolean(containsDeviceInList)) {
					// A new device is added only if its details split on "||" into more than two
					// parts; e.g. "a||b||c" is stored as "a||b||c=====" plus the millis, while
					// "a||b" is only logged.
					if (deviceDetails.split("\\|\\|").length > 2) {
						LOGGER.debug("Adding device details with time : " + newTimeInMili);
						rememberMeDeviceDetails.add(deviceDetails.concat("=====" + newTimeInMili));
					} else {
						LOGGER.debug("Invalid Device Details : " + deviceDetails);
					}
				}

				// The list is set back on the settings object so the change is carried whether or
				// not the getter returned the stored list itself.
				twoFactorUserClass.setRememberMeDeviceDetails(rememberMeDeviceDetails);

				LOGGER.debug(
						"Remember Me Device Details size:" + twoFactorUserClass.getRememberMeDeviceDetails().size());
				LOGGER.debug("After change Device Details : " + rememberMeDeviceDetails);
			}
		}
		return twoFactorUserClass;
	}

	/**
	 * Detects Internet Explorer by "MSIE" or "Trident/" in the user-agent, ignoring case; a match
	 * at index 0 does not count, and a missing header gives FALSE because StringUtils returns -1
	 * for a null string.
	 */
	private Boolean isInternetExplorer(HttpServletRequest request) {
		String userAgent = request.getHeader("user-agent");
		if (StringUtils.indexOfIgnoreCase(userAgent, "MSIE") > 0
				|| StringUtils.indexOfIgnoreCase(userAgent, "Trident/") > 0) {
			LOGGER.debug("Browser is IE");
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}

	public TemplateRenderer getRenderer() {
		return renderer;
	}

	public MoTwoFactorCommonPluginSettings getSettings() {
		return settings;
	}

	/**
	 * Setters let collaborators be replaced after construction; the renderer has none because it
	 * is final.
	 */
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

	public MoTwoFactorCrowdPluginSettings getPluginSettings() {
		return pluginSettings;
	}

	public void setPluginSettings(MoTwoFactorCrowdPluginSettings pluginSettings) {
		this.pluginSettings = pluginSettings;
	}

	/**
	 * Chooses which stored questions to ask: size/2+1 distinct ones drawn at random from the keys
	 * of the user's question-answer map. Example: 3 stored questions give 2 asked, 5 give 3, and
	 * an empty map gives an empty list without drawing.
	 */
	private List<String> getSecurityQuestionForUsers(String username,
			MoTwoFactorCommonUserSettings twoFactorUserClass) {

		Map<String, String> securityQuestionAnswer = twoFactorUserClass.getSecurityQuestionAnswer();
		LOGGER.debug("Security Question answers loaded for user " + username);
		List<String> questionsListForUser = new ArrayList<String>();
		for (String question : securityQuestionAnswer.keySet()) {
			questionsListForUser.add(question);
		}
		LOGGER.debug("Security Question configured by user : " + questionsListForUser);

		List<String> securityQuestionToAsk = new ArrayList<String>();
		if (questionsListForUser.size() > 0) {
			Integer numberOfQuestionToAsk = questionsListForUser.size() / 2 + 1;
			// Repeats until enough distinct questions are collected, skipping repeats; since
			// size/2+1 never exceeds the size of a non-empty list, the target can always be
			// reached.
			do {
				String question = getRandomList(questionsListForUser);
				LOGGER.debug("Security Question : " + question);
				if (!securityQuestionToAsk.contains(question)) {
					securityQuestionToAsk.add(question);
				}
			} while (securityQuestionToAsk.size() != numberOfQuestionToAsk);
		}
		LOGGER.debug("questionsListForUser : " + securityQuestionToAsk);
		return securityQuestionToAsk;
	}

	/**
	 * Uniform random element: Math.random() lies in [0,1), so the index runs from 0 to size-1,
	 * e.g. 0.7 with 3 items gives index 2; the caller here only passes a non-empty list.
	 */
	public String getRandomList(List<String> list) {
		int index = (int) (Math.random() * list.size());
		return list.get(index);
	}

}
