/*
 * Serves the admin page for advanced two-factor options. A GET renders a template filled from the
 * stored settings. A POST reads the submitted form, validates it, writes an audit entry for
 * changed page-access rules, saves the settings when validation passes, and re-renders the page.
 * Both handlers check the same gates in the same order: a signed-in user who is an admin or holds
 * page access, then a registered customer, then a verified license that is not an expired trial.
 * Per-request results live in the instance fields message, errorMessage and showWarningMssg, which
 * initializeConfig reads when it builds the template context, so it must run after validation.
 */
package com.lanvirio.twofactor.crowd.action;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.crowd.MoTwoFactorCrowdPluginSettings;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.utility.MoTwoFactorUtility;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Collaborators come in through the constructor, and the setters below let most of them be
 * replaced later.
 */
public class MoTwoFactorAdvancedSettings extends HttpServlet {
	private static final Log LOGGER = LogFactory.getLog(MoTwoFactorAdvancedSettings.class);
	/**
	 * Velocity template rendered by both doGet and doPost.
	 */
	private static final String VM_PATH = "/templates/com/lanvirio/twofactor/crowd/advancedsettings.vm";

	private UserManager userManager;
	private TemplateRenderer renderer;
	private LoginUriProvider loginUriProvider;
	private MoTwoFactorCommonPluginSettings settings;
	private MoTwoFactorCrowdPluginSettings pluginSettings;
	private MoTwoFactorPluginHandler pluginHandler;
	private MoTwoFactorPluginConfiguration pluginConfiguration;
	/**
	 * Success text for the page. A non-blank value makes doPost put it into the context instead of
	 * errorMessage.
	 */
	public String message = "";
	/**
	 * Validation messages collected by doValidate. Both handlers recreate the list before doing
	 * anything else, so messages from an earlier request are dropped.
	 */
	public ArrayList errorMessage;
	/**
	 * Set when a page-access row is only partly filled or repeats a group already given for the
	 * same page and access type. It is rendered as a warning flag.
	 */
	public Boolean showWarningMssg;

	public MoTwoFactorAdvancedSettings(UserManager userManager, LoginUriProvider loginUriProvider,
									   MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginHandler pluginHandler,
									   MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorCrowdPluginSettings pluginSettings,
									   TemplateRenderer renderer) {
		this.userManager = userManager;
		this.loginUriProvider = loginUriProvider;
		this.settings = settings;
		this.pluginHandler = pluginHandler;
		this.pluginConfiguration = pluginConfiguration;
		this.pluginSettings = pluginSettings;
		this.renderer = renderer;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		LOGGER.info("Advanced Settings Servlet doGet() called.");
		showWarningMssg = false;
		// Access level the current user holds for this page through group rules. A non-admin whose
		// value compares equal to the empty literal is sent to the login page.
		String pageAccessType = pluginHandler.getPageAccessForCurrentUser("Advanced_Settings");

		UserProfile user = userManager.getRemoteUser();
		message = "";
		errorMessage = new ArrayList();
		// The login URI is built from the current request URL, so after signing in the user comes
		// back to this page.
		if (user == null || (!userManager.isAdmin(user.getUserKey()) && pageAccessType == "")) {
			response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
			return;
		}

		// An unregistered customer has two-factor turned off globally before being sent to the
		// login servlet.
		if(!pluginSettings.isCustomerRegistered()){
			LOGGER.debug("Customer is not registered");
			settings.setEnableTwoFactor(false);
			response.sendRedirect(pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/dologin");
			return;
		}
		// Sends the user to the verify page when the license is unverified, or when it is a
		// verified trial that has expired. In both cases two-factor is first switched off.
		if(!pluginSettings.getLicenseVerified() || (pluginSettings.getLicenseVerified() && pluginSettings.isTrialLicense() && pluginSettings.isLicenseExpired())){
			settings.setEnableTwoFactor(false);
			response.sendRedirect(pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/doverify");
			return;
		}

		response.setContentType("text/html;charset=utf-8");
		// The stored primary method is passed only so initializeConfig can compute
		// showPrimaryMethodWarning.
		String primaryMethodForUser = settings.getPrimary2faMethodForUser();
		renderer.render(VM_PATH, initializeConfig(primaryMethodForUser), response.getWriter());
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		LOGGER.info("Advanced Settings Servlet doPost() called.");
		UserProfile user = userManager.getRemoteUser();
		message = "";
		String pageAccessType = pluginHandler.getPageAccessForCurrentUser("Advanced_Settings");
		errorMessage = new ArrayList();
		if (user == null || (!userManager.isAdmin(user.getUserKey()) && pageAccessType == "")) {
			response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
			return;
		}
		if(!pluginSettings.isCustomerRegistered()){
			LOGGER.debug("Customer is not registered");
			response.sendRedirect(pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/dologin");
			return;
		}
		if(!pluginSettings.getLicenseVerified() || (pluginSettings.getLicenseVerified() && pluginSettings.isTrialLicense() && pluginSettings.isLicenseExpired())){
			response.sendRedirect(pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/doverify");
			return;
		}

		// BooleanUtils.toBoolean also accepts "on", "yes" and similar strings, and a null becomes
		// false.
		Boolean redirectionBasedOnAbsoluteUrl = BooleanUtils
				.toBoolean(MoTwoFactorUtility.sanitizeText(request.getParameter("redirectionBasedOnAbsoluteUrl")));

		Boolean settingsSubmitted = BooleanUtils
				.toBoolean(MoTwoFactorUtility.sanitizeText(request.getParameter("settingsSubmitted")));

		String primaryMethodForUser = MoTwoFactorUtility
				.sanitizeText(request.getParameter("primaryMethodForUser"));

		// When the form was not submitted, nothing is read or saved and the page is re-rendered
		// from the stored values.
		if (BooleanUtils.toBoolean(settingsSubmitted)) {

			// Boolean.parseBoolean is true only for "true" in any case. Any other value, or a
			// missing one, becomes false, so "on" here means false.
			Boolean allowUserSpecificRememberMeDeviceDuration = Boolean.parseBoolean(MoTwoFactorUtility.sanitizeText(request.getParameter("allowUserSpecificRememberMeDeviceDuration")));
			Boolean enableRememberMeDevice = Boolean.parseBoolean(MoTwoFactorUtility.sanitizeText(request.getParameter("enableRememberMeDevice")));
			String rememberMeDeviceDuration = MoTwoFactorUtility
					.sanitizeText(request.getParameter("rememberMeDeviceDuration"));
			int j;
			showWarningMssg = false;
			String PageName;
			String AccessType;
			String value;
			String totalGroupsWithAdminPagesAccessConfigs = MoTwoFactorUtility.sanitizeText(request.getParameter("totalGroupsWithAdminPagesAccessConfigs"));
			// A non-numeric count makes parseInt throw, which ends the request before anything is
			// audited or saved.
			j = Integer.parseInt(totalGroupsWithAdminPagesAccessConfigs);
			Map<String, String> groupsWithAdminPagesAccessMapping = new HashMap<>();

			// Form rows are indexed from 0 to the count minus 1, with fields PageName_i,
			// AccessType_i and includeGroups_i.
			for (int i = 0; i < j; i++) {
				PageName = MoTwoFactorUtility
						.sanitizeText(request.getParameter("PageName_" + i));
				AccessType = MoTwoFactorUtility
						.sanitizeText(request.getParameter("AccessType_" + i));
				value = MoTwoFactorUtility
						.sanitizeText(request.getParameter("includeGroups_" + i));

				// A row with all three fields empty is skipped silently. A row with only some of
				// them filled only raises the warning and is not stored.
				if (!(StringUtils.isEmpty(PageName) && StringUtils.isEmpty(AccessType) && StringUtils.isEmpty(value))) {

					if ((StringUtils.isNotEmpty(PageName) && StringUtils.isNotEmpty(AccessType) && StringUtils.isNotEmpty(value))) {

						// The key joins page and access type. For example, "Page_A" with "read"
						// gives "Page_A_read", which the audit code below splits again at the last
						// underscore.
						String key = PageName + "_" + AccessType;
						List<String> groups = Arrays.asList(value.split(","));
						// When a second row has the same key, its groups are merged into the
						// stored comma string. Existing "a,b" plus new "b,c" gives "a,b,c" and
						// sets the warning for "b". Presence is tested with a substring check on
						// the joined string.
						if (!groupsWithAdminPagesAccessMapping.keySet().isEmpty() && groupsWithAdminPagesAccessMapping.containsKey(key)) {
							String existingGroups = groupsWithAdminPagesAccessMapping.get(key);
							for (String group : groups) {
								if (!existingGroups.contains(group)) {
									existingGroups += "," + group;
								} else {
									showWarningMssg = true;
								}
							}

							groupsWithAdminPagesAccessMapping.put(key, existingGroups);
						} else {
							groupsWithAdminPagesAccessMapping.put(key, value);
						}
					} else {
						showWarningMssg = true;
					}
				}
			}

			// The first count drives the fallback-method rule in doValidate. The second is the
			// number of method_i rows read below.
			int totalCntFor2faMethodBasedOnGroups = Integer.parseInt(MoTwoFactorUtility.sanitizeText(request.getParameter("totalCntFor2faMethodBasedOnGroups")));
			int totalCntForSaving2faMethodBasedOnGroups = Integer.parseInt(MoTwoFactorUtility.sanitizeText(request.getParameter("totalCntForSaving2faMethodBasedOnGroups")));

			Map<String, String> mfaMethodsBasedOnGroupsNewMap = new HashMap<>();

			for (int i = 0; i < totalCntForSaving2faMethodBasedOnGroups; i++) {
				String method = MoTwoFactorUtility
						.sanitizeText(request.getParameter("method_" + i));
				String groups = MoTwoFactorUtility
						.sanitizeText(request.getParameter("mfaMethodsBasedOnGroups_" + i));

				if (StringUtils.isNotBlank(method) && StringUtils.isNotBlank(groups)) {
					List<String> groupsList = Arrays.asList(groups.split(","));
					// Rows naming the same method are merged like the page-access rows, but
					// repeated groups raise no warning.
					if (!mfaMethodsBasedOnGroupsNewMap.keySet().isEmpty() && mfaMethodsBasedOnGroupsNewMap.containsKey(method)) {
						String existingGroups = mfaMethodsBasedOnGroupsNewMap.get(method);
						for (String group : groupsList) {
							if (!existingGroups.contains(group)) {
								existingGroups += "," + group;
							}
						}
						mfaMethodsBasedOnGroupsNewMap.put(method, existingGroups);
					} else {
						mfaMethodsBasedOnGroupsNewMap.put(method, groups);
					}
				}
			}

			String[] fallBackMethodsString = request.getParameterValues("fallBackMethods");
			List<String> fallBackMethods;
			// Fallback methods are saved empty when no group-based methods exist or none were
			// selected. Otherwise the list is a fixed-size view over the request array.
			if (totalCntFor2faMethodBasedOnGroups == 0 || fallBackMethodsString == null || fallBackMethodsString.length == 0) {
				fallBackMethods = new ArrayList<>();
			} else {
				fallBackMethods = Arrays.asList(fallBackMethodsString);
			}

			Boolean enableBruteForceProtection = Boolean
					.parseBoolean(MoTwoFactorUtility.sanitizeText(request.getParameter("enableBruteForceProtection")));
			String bruteForceNumberOfAttempts = MoTwoFactorUtility
					.sanitizeText(request.getParameter("bruteForceNumberOfAttempts"));
			String bruteForceTimeInterval = MoTwoFactorUtility
					.sanitizeText(request.getParameter("bruteForceTimeInterval"));
			String bruteForceCustomTimeInterval = MoTwoFactorUtility
					.sanitizeText(request.getParameter("bruteForceCustomTimeInterval"));
			String bruteForceCustomTimeDuration = MoTwoFactorUtility
					.sanitizeText(request.getParameter("bruteForceCustomTimeDuration"));
			String emailTemplateBruteForce = request.getParameter("emailTemplateBruteForce");
			String skip2faUrls = MoTwoFactorUtility.sanitizeText(request.getParameter("skip2faUrls"));

			Boolean enableOneTime2fa = Boolean
					.parseBoolean(MoTwoFactorUtility.sanitizeText(request.getParameter("enableOneTime2fa")));
			String byPassCookieDomain = MoTwoFactorUtility.sanitizeText(request.getParameter("byPassCookieDomain"));
			String secretKeyForOneTime2FAValidation = MoTwoFactorUtility
					.sanitizeText(request.getParameter("secretKeyForOneTime2FAValidation"));
			Boolean ignore2FAAfterSso = Boolean
					.parseBoolean(MoTwoFactorUtility.sanitizeText(request.getParameter("ignore2FAAfterSso")));
			Boolean allowToReconfigureMethod = Boolean.parseBoolean(MoTwoFactorUtility.sanitizeText(request.getParameter("allowToReconfigureMethod")));
			Boolean enableEnforceCurrentMethod = Boolean.parseBoolean(MoTwoFactorUtility.sanitizeText(request.getParameter("enableEnforceCurrentMethod")));
			Boolean showAllConfiguredMethodsDirectly = Boolean.parseBoolean(MoTwoFactorUtility.sanitizeText(request.getParameter("showAllConfiguredMethodsDirectly")));
			Boolean showRemaining2FAMethodsAfterConfiguration = Boolean.parseBoolean(MoTwoFactorUtility.sanitizeText(request.getParameter("showRemaining2FAMethodsAfterConfiguration")));
			Boolean multiLingualSupportToggle = Boolean.parseBoolean(MoTwoFactorUtility.sanitizeText(request.getParameter("multiLingualSupportToggle")));
			Boolean bypass2faAfterCrowdSso = Boolean
					.parseBoolean(MoTwoFactorUtility.sanitizeText(request.getParameter("bypass2faAfterCrowdSso")));
			String keyProvidedByCrowdSso = MoTwoFactorUtility
					.sanitizeText(request.getParameter("keyProvidedByCrowdSso"));

			LOGGER.debug("enableOneTime2fa :" + enableOneTime2fa);
			// Only one leading dot is removed, so ".example.com" is validated and saved as
			// "example.com".
			if (StringUtils.isNotBlank(byPassCookieDomain) && byPassCookieDomain.startsWith(".")) {
				byPassCookieDomain = byPassCookieDomain.substring(1);
			}


			// doValidate returns FALSE or TRUE, never null, and adds a message to errorMessage for
			// every failed check.
			Boolean hasError = BooleanUtils
					.toBoolean(doValidate(enableRememberMeDevice, rememberMeDeviceDuration, enableBruteForceProtection, allowUserSpecificRememberMeDeviceDuration,
										  bruteForceNumberOfAttempts, bruteForceTimeInterval, bruteForceCustomTimeInterval,
										  bruteForceCustomTimeDuration, ignore2FAAfterSso, bypass2faAfterCrowdSso, enableEnforceCurrentMethod, primaryMethodForUser,
										  byPassCookieDomain, keyProvidedByCrowdSso, totalCntFor2faMethodBasedOnGroups, fallBackMethodsString));

			// ***********Auditlog Starts

			StringBuilder builder = new StringBuilder();
			// Audit text uses "////" to separate its entries. The first entry is this header.
			builder.append("Page : Groups : Access Type");
			builder.append("////");

			// Compared against the stored map before any save, and independent of hasError, so
			// this audit step runs whether or not validation passes.
			Map<String, String> groupsWithAdminPagesAccessOldMap = settings.getGroupsWithAdminPagesAccess();
			int count = 1;

			// Only new keys, or keys whose group string differs ignoring case, are logged. Keys
			// that have been removed are not iterated, so they produce no entry.
			for (Map.Entry<String, String> k : groupsWithAdminPagesAccessMapping.entrySet()) {
				if (groupsWithAdminPagesAccessOldMap.containsKey(k.getKey())) {
					if (!StringUtils.equalsIgnoreCase(k.getValue(), groupsWithAdminPagesAccessOldMap.get(k.getKey()))) {
						// For key "Page_A_write" the page becomes "Page A" and the last segment
						// "write" maps to EDIT. Any segment not containing "write" maps to VIEW.
						int lastIndex = k.getKey().lastIndexOf("_");
						String Page = k.getKey().substring(0, lastIndex).replace("_", " ");
						String accessType = k.getKey().split("_")[k.getKey().split("_").length - 1];
						if (accessType.contains("write")) {
							accessType = "EDIT";
						} else {
							accessType = "VIEW";
						}

						builder.append(count).append(") ").append(Page).append(": ").append(k.getValue()).append(": ")
								.append(accessType);
						builder.append("////");
						count++;
					}
					// Skips the new-key branch below, because a key that already exists was either
					// logged above or left unchanged.
					continue;
				}

				int lastIndex = k.getKey().lastIndexOf("_");
				String Page = k.getKey().substring(0, lastIndex).replace("_", " ");
				String accessType = k.getKey().split("_")[k.getKey().split("_").length - 1];
				if (accessType.contains("write")) {
					accessType = "EDIT";
				} else {
					accessType = "VIEW";
				}

				builder.append(count).append(") ").append(Page).append(": ").append(k.getValue()).append(": ")
						.append(accessType);
				builder.append("////");
				count++;

			}
			// count starts at 1, so a value other than 1 means at least one changed entry was
			// appended.
			if (count != 1) {
				pluginHandler.storeAdminsAuditLogs("Access to plugins pages", "Updated Advanced Options Tab",
						builder.toString(), request);

			}

			//*************Audit logs Ends.

			if (!hasError) {
				// Saves every advanced option in one call. The arguments are positional, so their
				// order must match the handler's parameter list.
				pluginHandler.saveAdvanced2FASettings(enableBruteForceProtection,
													  bruteForceNumberOfAttempts, bruteForceTimeInterval, bruteForceCustomTimeInterval,
													  bruteForceCustomTimeDuration, emailTemplateBruteForce, enableRememberMeDevice,
													  rememberMeDeviceDuration, allowUserSpecificRememberMeDeviceDuration, bypass2faAfterCrowdSso,
													  secretKeyForOneTime2FAValidation, byPassCookieDomain, ignore2FAAfterSso, skip2faUrls,
													  groupsWithAdminPagesAccessMapping, multiLingualSupportToggle, allowToReconfigureMethod,
													  enableEnforceCurrentMethod, primaryMethodForUser, showAllConfiguredMethodsDirectly,
													  showRemaining2FAMethodsAfterConfiguration, keyProvidedByCrowdSso, redirectionBasedOnAbsoluteUrl, mfaMethodsBasedOnGroupsNewMap,
													  fallBackMethods, request
				);

				// Reached only when doValidate added no messages, because each message it adds
				// also sets hasError.
				message = "Advanced Options Updated.";
				LOGGER.info("Successfully save configuration");
			}
		}

		// Built after saving, so a successful save shows the new stored values. A failed
		// validation shows the previously stored values rather than the submitted ones.
		HashMap<String, Object> context = initializeConfig(primaryMethodForUser);
		if (StringUtils.isNotBlank(message)) {
			context.put("message", message);
		} else if (!errorMessage.isEmpty()) {
			context.put("errorMessage", errorMessage);
		}

		response.setContentType("text/html;charset=utf-8");
		renderer.render(VM_PATH, context, response.getWriter());
	}

	/**
	 * Runs every check, even after one has failed, so a single submit can collect several
	 * messages. Returns TRUE if any check failed.
	 */
	public Boolean doValidate(Boolean enableRememberMeDevice,
							  String rememberMeDeviceDuration,
							  Boolean enableBruteForceProtection, Boolean allowUserSpecificRememberMeDeviceDuration,
							  String bruteForceNumberOfAttempts, String bruteForceTimeInterval, String bruteForceCustomTimeInterval,
							  String bruteForceCustomTimeDuration, Boolean ignore2FAAfterSso,
							  Boolean bypass2faAfterCrowdSso, Boolean enableEnforceCurrentMethod, String primaryMethodForUser,
							  String byPassCookieDomain, String keyProvidedByCrowdSso,
							  int totalCntFor2faMethodBasedOnGroups, String[] fallBackMethodsString) {

		LOGGER.debug("Configure Action doValidate");
		Boolean hasError = Boolean.FALSE;

		try {
			if (BooleanUtils.toBoolean(enableRememberMeDevice)) {


				// Parsed only when remember-me is on. A missing or non-numeric value lands in the
				// catch below. The valid range is 1 to 365 inclusive, so 0 and 366 both fail.
				int number = Integer.parseInt(rememberMeDeviceDuration);

				LOGGER.debug("number : " + number);
				// validate expire time
				if (number > 365 || number < 1) {
					errorMessage.add("The expiry time must be between 1 and 365.");
					hasError = Boolean.TRUE;
				}
			}
		} catch (Exception e) {
			errorMessage.add("Please enter valid Expiry Time. Expiry Time should be in number format.");
			hasError = Boolean.TRUE;
		}

		try {

			if (BooleanUtils.toBoolean(enableBruteForceProtection)) {
				// validate number of login attempt

				int number = Integer.parseInt(bruteForceNumberOfAttempts);

				// Allowed attempts are 1 to 10 inclusive. For example, 11 fails and 10 passes.
				if (number > 10 || number < 1) {
					errorMessage.add(
							"Invalid Number of Login attempts Entered. The Login Attempt must be between 1 and 10.");
					hasError = Boolean.TRUE;
				}

			}

		} catch (Exception e) {
			errorMessage.add(
					"Please enter valid Number of Login attempts. Number of Login attempts should be in number format.");
			hasError = Boolean.TRUE;
		}

		if (!BooleanUtils.toBoolean(bypass2faAfterCrowdSso)) {
			bypass2faAfterCrowdSso = false;
		}

		try {

			if (BooleanUtils.toBoolean(enableBruteForceProtection)) {
				// validate time interval
				if (!getBruteForceTimeIntervalArray().contains(bruteForceTimeInterval)) {
					errorMessage.add("Please select valid Time Interval");
					hasError = Boolean.TRUE;
				} else if (StringUtils.equalsIgnoreCase("custom", bruteForceTimeInterval)) {
					if (!getBruteForceCustomTimeIntervalArray().contains(bruteForceCustomTimeInterval)) {
						errorMessage.add("Please select valid Time Custom Interval");
						hasError = Boolean.TRUE;
					} else {
						// validate custom locking duration
						int number = Integer.parseInt(bruteForceCustomTimeDuration);
						if (number < 1) {
							errorMessage.add(
									"The Custom Locking Expiry Time should be greater than equal to 1.");
							hasError = Boolean.TRUE;
						}
					}
				}
			}

		} catch (Exception e) {
			errorMessage.add(
					"Please enter valid Locking Expiry Time. Locking Expiry Time should be in number format.");
			hasError = Boolean.TRUE;
		}
		// The enforce-current-method rule is checked only when some user methods are configured.
		// The primary method then has to be one of them.
		List<String> twoFactorMethodForUserList = settings.get2FAMethodForUserList();
		if (twoFactorMethodForUserList != null && !twoFactorMethodForUserList.isEmpty()) {
			if (BooleanUtils.toBoolean(enableEnforceCurrentMethod)) {

				if (!twoFactorMethodForUserList.contains(primaryMethodForUser)) {
					errorMessage.add(
							"Please select the valid Primary method. It should be among selected 2fa methods for end users.");
					hasError = Boolean.TRUE;
				}
			}
		}
		// Ignoring two-factor after SSO needs a non-blank key to check against.
		if (BooleanUtils.toBoolean(ignore2FAAfterSso) && StringUtils.isBlank(keyProvidedByCrowdSso)) {
			errorMessage.add("Empty Secret Key Provided by Crowd SSO. Please add valid secret key.");
			hasError = Boolean.TRUE;
		}

		// The cookie domain is checked only when bypass is enabled, and it arrives already
		// stripped of one leading dot.
		if (BooleanUtils.toBoolean(bypass2faAfterCrowdSso)) {
			if (!validateOneTime2faDomain(byPassCookieDomain)) {
				errorMessage.add("Invalid Crowd Cookie Domain found. Please add valid Cookie Domain Provided by Crowd.");
				hasError = Boolean.TRUE;
			}
		}

		LOGGER.debug("totalCntFor2faMethodBasedOnGroups :" + totalCntFor2faMethodBasedOnGroups);
		// With group-based methods but no fallback submitted, the check fails. When fallbacks are
		// submitted, at least one must be a user method: with user methods [A,B], a fallback list
		// of [C] is disjoint and fails.
		if (totalCntFor2faMethodBasedOnGroups != 0 && fallBackMethodsString == null) {
			errorMessage.add("Fall back method or 2FA Methods Based on Groups can not be empty.");
			hasError = Boolean.TRUE;
		} else if (fallBackMethodsString != null) {
			if (Collections.disjoint(twoFactorMethodForUserList, Arrays.asList(fallBackMethodsString))) {
				errorMessage.add("Select at least one primary method in fallback method.");
				hasError = Boolean.TRUE;
			}
		}

		return hasError;
	}

	public Boolean validateOneTime2faDomain(String bypassCookieDomain) {
		String domainRegex = "^[a-zA-Z0-9.-]{2,}$";
		String urlRegex = "^(https?|ftp)://[^\\s/$.?#].[^\\s]*$";
		Pattern domainRegexPattern = Pattern.compile(domainRegex);
		Pattern urlRegexPattern = Pattern.compile(urlRegex);
		Matcher domainRegexMatcher = domainRegexPattern.matcher(bypassCookieDomain);
		Matcher urlRegexMatcher = urlRegexPattern.matcher(bypassCookieDomain);

		if (domainRegexMatcher.matches() && !urlRegexMatcher.matches()) {
			return true;
		}
		return false;
	}

	/**
	 * Builds the template context from stored settings plus the current message, errorMessage and
	 * showWarningMssg. The primaryMethodForUser argument affects only showPrimaryMethodWarning,
	 * since the primaryMethodForUser entry comes from settings.
	 */
	private HashMap<String, Object> initializeConfig(String primaryMethodForUser) {
		LOGGER.debug("inside initializeConfig...");
		HashMap<String, Object> context = new HashMap<String, Object>();

		context.put("contextPath", pluginConfiguration.getBaseUrl());
		context.put("message", message);
		context.put("errorMessage", errorMessage);

		context.put("enableRememberMeDevice", settings.getEnableRememberMeDevice());
		context.put("rememberMeDeviceDuration", settings.getRememberMeDeviceDuration());
		context.put("allowUserSpecificRememberMeDeviceDuration", settings.getAllowUserSpecificRememberMeDeviceDuration());
		context.put("enableBruteForceProtection", settings.getEnableBruteForceProtection());
		context.put("bruteForceNumberOfAttempts", settings.getBruteForceNumberOfAttempts());
		context.put("bruteForceTimeInterval", settings.getBruteForceTimeInterval());
		context.put("bruteForceCustomTimeInterval", settings.getBruteForceCustomTimeInterval());
		context.put("bruteForceCustomTimeDuration", settings.getBruteForceCustomTimeDuration());
		context.put("emailTemplateBruteForce", settings.getEmailTemplateBruteForce());
		context.put("skip2faUrls", settings.getSkip2faUrls());
		context.put("bypass2FACookieDomain", settings.getBypass2FACookieDomain());
		context.put("secretKeyForOneTime2FAValidation", settings.getSecretKeyForOneTime2FAValidation());
		context.put("ignore2FAAfterSso", settings.getIgnore2FAAfterSso());
		context.put("keyProvidedByCrowdSso", settings.getSecretKeyProvidedByCrowdSso());
		context.put("allowToReconfigureMethod", settings.getAllowToReconfigureConfigured2faMethod());
		context.put("enableEnforceCurrentMethod", settings.getEnableEnforce2faMethodForUser());
		context.put("primaryMethodForUser", settings.getPrimary2faMethodForUser());
		context.put("showAllConfiguredMethodsDirectly", settings.getShowAllConfiguredMethodToUser());
		context.put("showRemaining2FAMethodsAfterConfiguration", settings.getShowRemaining2FAMethodsAfterInlineRegistration());
		context.put("skip2FAForGivenUrlList", settings.getSkip2FAForGivenUrlList());
		context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());
		context.put("showWarningMssg", showWarningMssg);
		context.put("bypass2faAfterCrowdSso", settings.getBypass2faAfterCrowdSso());
		context.put("byPassCookieDomain", settings.getBypass2FACookieDomain());

		Map<String, String> groupsWithAdminPageAccessMap = settings.getGroupsWithAdminPagesAccess();
		// Copied into a TreeMap so the template lists page-access rules sorted by key.
		SortedMap<String, String> groupsWithAdminPagesAccess = new TreeMap<>();
		int totalGroupsWithAdminPagesAccessConfigs = 0;

		for (Map.Entry<String, String> entry : groupsWithAdminPageAccessMap.entrySet()) {
			groupsWithAdminPagesAccess.put(entry.getKey(), entry.getValue());
		}

		// The template uses this count to size its row inputs, which come back on submit as
		// totalGroupsWithAdminPagesAccessConfigs. It is 0 when nothing is stored.
		if (groupsWithAdminPagesAccess.keySet().isEmpty()) {
			totalGroupsWithAdminPagesAccessConfigs = 0;
		} else {
			totalGroupsWithAdminPagesAccessConfigs = groupsWithAdminPagesAccess.keySet().size();
		}
		List<String> pagesAccessibleToUser = pluginHandler.getUserAccessiblePages();

		context.put("isAdmin", pluginHandler.isSystemAdmin());
		context.put("pagesAccessibleToUser", pagesAccessibleToUser);
		context.put("pageAccessType", pluginHandler.getPageAccessForCurrentUser("Advanced_Settings"));

		context.put("totalGroupsWithAdminPagesAccessConfigs", totalGroupsWithAdminPagesAccessConfigs);
		context.put("groupsWithAdminPagesAccess", groupsWithAdminPagesAccess);

		Map<String, String> mfaMethodsBasedOnGroupsMap = settings.getMfaMethodsBasedOnGroupsMap();
		SortedMap<String, String> mfaMethodsBasedOnGroups = new TreeMap<>();
		int totalCntFor2faMethodBasedOnGroups = 0;
		for (Map.Entry<String, String> entry : mfaMethodsBasedOnGroupsMap.entrySet()) {
			mfaMethodsBasedOnGroups.put(entry.getKey(), entry.getValue());
		}

		if (mfaMethodsBasedOnGroups.keySet().isEmpty()) {
			totalCntFor2faMethodBasedOnGroups = 0;
		} else {
			totalCntFor2faMethodBasedOnGroups = mfaMethodsBasedOnGroupsMap.keySet().size();
		}

		context.put("totalCntFor2faMethodBasedOnGroups", totalCntFor2faMethodBasedOnGroups);
		// Both counts start equal to the stored number of methods, so a re-submitted form reads
		// back every existing row.
		context.put("totalCntForSaving2faMethodBasedOnGroups", totalCntFor2faMethodBasedOnGroups);

		// The unsorted original map is what gets rendered, while the sorted copy is used only for
		// counting.
		context.put("mfaMethodsBasedOnGroupsMap", mfaMethodsBasedOnGroupsMap);
		context.put("fallBackMethods", settings.getFallBackMethods());

		List<String> methodsForUser = settings.get2FAMethodForUserList();

		// True when the given method is among the configured user methods.
		context.put("showPrimaryMethodWarning", methodsForUser.contains(primaryMethodForUser));

		// Primary user methods come first, then backup methods. A method in both lists appears
		// twice.
		List<String> enabledMethods = new ArrayList<>();
		enabledMethods.addAll(settings.get2FAMethodForUserList());
		enabledMethods.addAll(settings.getBackupMethodForUserList());

		context.put("enabledMethods", enabledMethods);

		List<String> primary2FAMethods = settings.get2FAMethodForUserList();

		context.put("enabledMethods", enabledMethods);
		context.put("primary2FAMethods", primary2FAMethods);

		context.put("daysLeftToExpire", pluginSettings.getDaysLeftToExpire());
		context.put("isLicenseExpired", pluginSettings.isLicenseExpired());
		context.put("crowdBaseUrl", pluginSettings.getBaseUrl());
		context.put("licenseType", pluginSettings.getLicenseType());
		context.put("licenseExpireDate", pluginSettings.getLicenseExpireDate());
		context.put("isNoOfUserExceed", pluginSettings.isNoOfUserExceed());
		context.put("contextPath", pluginConfiguration.getBaseUrl());
		context.put("smtpConfigured", pluginHandler.isSmtpConfigured());
		context.put("redirectionBasedOnAbsoluteUrl", settings.getRedirectionBasedOnAbsoluteUrl());
		context.put("customMailServer",settings.getCustomMailServer());

		return context;
	}

	/**
	 * Rebuilds the full request URL with its query string for the login return address. URI.create
	 * throws IllegalArgumentException on malformed syntax.
	 */
	private URI getUri(HttpServletRequest request) {
		StringBuffer builder = request.getRequestURL();
		if (request.getQueryString() != null) {
			builder.append("?");
			builder.append(request.getQueryString());
		}
		return URI.create(builder.toString());
	}

	/**
	 * Allowed interval labels. doValidate matches them exactly and case-sensitively through
	 * List.contains.
	 */
	private List<String> getBruteForceTimeIntervalArray() {
		List<String> bruteForceTimeIntervalArray = new ArrayList<String>();
		bruteForceTimeIntervalArray.add("15 minutes");
		bruteForceTimeIntervalArray.add("30 minutes");
		bruteForceTimeIntervalArray.add("1 hour");
		bruteForceTimeIntervalArray.add("5 hours");
		bruteForceTimeIntervalArray.add("1 day");
		bruteForceTimeIntervalArray.add("7 days");
		bruteForceTimeIntervalArray.add("custom");
		return bruteForceTimeIntervalArray;
	}

	/**
	 * Units accepted when the interval is "custom".
	 */
	private List<String> getBruteForceCustomTimeIntervalArray() {
		List<String> bruteForceCustomTimeIntervalArray = new ArrayList<String>();
		bruteForceCustomTimeIntervalArray.add("minutes");
		bruteForceCustomTimeIntervalArray.add("hours");
		bruteForceCustomTimeIntervalArray.add("days");

		return bruteForceCustomTimeIntervalArray;
	}

	/**
	 * Accessors for the injected collaborators. No setter exists for pluginSettings, so it can
	 * only be set through the constructor.
	 */
	public UserManager getUserManager() {
		return userManager;
	}

	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	public TemplateRenderer getRenderer() {
		return renderer;
	}

	public void setRenderer(TemplateRenderer renderer) {
		this.renderer = renderer;
	}

	public LoginUriProvider getLoginUriProvider() {
		return loginUriProvider;
	}

	public void setLoginUriProvider(LoginUriProvider loginUriProvider) {
		this.loginUriProvider = loginUriProvider;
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
