package com.lanvirio.twofactor.crowd;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationNotFoundException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.manager.application.ApplicationManager;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.mail.MailManager;
import com.atlassian.crowd.model.application.ApplicationDirectoryMapping;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.duosecurity.client.Http;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvirio.twofactor.common.dto.MoTwoFactorCommonAuditLogDetails;
import com.lanvirio.twofactor.common.exception.MoTwoFactorCommonPluginException;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;
import com.lanvirio.twofactor.crowd.common.entity.MoAdminsLogEntity;
import com.lanvirio.twofactor.crowd.common.entity.MoLogEntity;
import com.lanvirio.twofactor.crowd.common.service.MoAdminsAuditService;
import com.lanvirio.twofactor.crowd.common.service.MoLogEntityService;
import com.lanvirio.twofactor.crowd.utility.MoTwoFactorUtility;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.TreeMap;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.util.SubnetUtils;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;

/**
 * Shared logic for the Crowd 2FA plugin: saving admin settings with admin audit entries, deciding
 * whether a login needs 2FA and where to send it, which 2FA methods a user may use, brute-force
 * locks, IP allow rules, OTP delivery by mail, SMS and Duo, audit log exports and the customer
 * and licence calls.
 */
public class MoTwoFactorPluginHandler {

	private static Log LOGGER = LogFactory.getLog(MoTwoFactorPluginHandler.class);

	// used for backup codes and OTPs
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();

	private MoTwoFactorCommonPluginSettings settings;

	private MoTwoFactorPluginConfiguration pluginConfiguration;

	private UserManager userManager;

	private CrowdService crowdService;

	private MoTwoFactorCrowdPluginSettings pluginSettings;

	private MailManager mailManager;

	private MoAdminsAuditService moAdminsAuditService;

	private MoLogEntityService moLogEntityService;

	private DirectoryManager directoryManager;

	private ApplicationManager applicationManager;

	public MoTwoFactorPluginHandler(MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration, UserManager userManager,
			CrowdService crowdService, MoTwoFactorCrowdPluginSettings pluginSettings, MailManager mailManager, TransactionTemplate transactionTemplate,
			MoAdminsAuditService moAdminsAuditService, MoLogEntityService moLogEntityService, DirectoryManager directoryManager, ApplicationManager applicationManager) {
		super();
		this.settings = settings;
		this.pluginConfiguration = pluginConfiguration;
		this.userManager = userManager;
		this.crowdService = crowdService;
		this.pluginSettings = pluginSettings;
		this.mailManager = mailManager;
		this.moAdminsAuditService = moAdminsAuditService;
		this.moLogEntityService = moLogEntityService;
		this.directoryManager = directoryManager;
		this.applicationManager = applicationManager;
	}

	//user audit logs types
	public void storeAuditLogs(
			String username,
			String ip,
			String action,
			String loginMethod
			) {
		Calendar calendar = Calendar.getInstance();
		long timeMilliSecs = calendar.getTimeInMillis();
		Date newdate = new Date(timeMilliSecs);
		// A user event is stored only when recording is on and its action is in the chosen filter.
		if(settings.getRecordAuditLogsToggleButton() && settings.getRecordAuditLogFilter().contains(action)){
			moLogEntityService.add(username, ip, newdate, action, loginMethod);
		}
	}

	//admin audit logs types
	public void storeAdminsAuditLogs(
			String performedOn,
			String action,
			String details,
			HttpServletRequest request
			) {
		try {
			String ip ="";
			Calendar calendar = Calendar.getInstance();
			long timeMilliSecs = calendar.getTimeInMillis();
			Date newdate = new Date(timeMilliSecs);
			String user = pluginConfiguration.getCurrentLoggedInUser();
			LOGGER.debug("performedOn : " + performedOn);
			LOGGER.debug("action: " + action);
			LOGGER.debug("details: " + details);
			if(request != null) {
				ip = MoTwoFactorUtility.getCurrentIpAddress(request, settings);
			}
			if(StringUtils.isBlank(details)) {
				details = "-";
			}
			if(performedOn.contains("GoogleAuthenticator")) {
				performedOn = "Mobile Authenticator";
			}
			// The actor is shown as "user(ip)" only when both are known, and as "System"
			// otherwise. Any exception is logged and swallowed, so a failed audit never stops the
			// settings save that called it.
			if(StringUtils.isNotBlank(user) && !StringUtils.isEmpty(ip))
				moAdminsAuditService.add(performedOn, user+"("+ip+")", newdate, action, details);
			else
				moAdminsAuditService.add(performedOn, "System", newdate, action, details);

		}catch (Exception e) {
			LOGGER.error("Error while storing Admins Audit logs", e);
		}
	}

	//old logs for user
	public List<String> getOldLogs(
			List<String> auditLogsList,
			String username,
			String ip,
			String action,
			String period
			) throws ParseException {
		List<String> filteredAuditLogsList = new ArrayList<>();
		Gson gson = new Gson();

		for(String auditLog : auditLogsList) {
			MoTwoFactorCommonAuditLogDetails auditLogDetails = gson.fromJson(auditLog, MoTwoFactorCommonAuditLogDetails.class);
			// Username is a case-insensitive substring match, IP must match exactly, and action
			// must match exactly unless "All Actions" is chosen. period is a number of days, or
			// "All Days", which skips the date test.
			if((StringUtils.isBlank(username) || StringUtils.containsIgnoreCase(auditLogDetails.getUsername(), username)) &&
				(StringUtils.isBlank(ip) || StringUtils.equals(auditLogDetails.getIpAddress(), ip)) &&
				(StringUtils.equals("All Actions", action)|| StringUtils.equals(auditLogDetails.getAction(), action)) &&
				(StringUtils.equals("All Days", period) || isLoggedWithinDays(auditLogDetails, NumberUtils.createInteger(period)))) {
				filteredAuditLogsList.add(auditLog);
			}
		}
		return filteredAuditLogsList;
	}

	//autodelete logs
	public List<String> autoDeleteAuditLogs(List<String> auditLogsList, Integer daysForAutoDeleteLogs) throws ParseException{
		List<String> UpdatedListAfterRemoval = new ArrayList<>();
		Gson gson = new Gson();

		// Entries newer than the given number of days are kept. Kept entries are re-serialised from
		// the parsed objects.
		for(String auditLog : auditLogsList) {
			MoTwoFactorCommonAuditLogDetails auditLogDetails = gson.fromJson(auditLog, MoTwoFactorCommonAuditLogDetails.class);
			if(isLoggedWithinDays(auditLogDetails, daysForAutoDeleteLogs)) {
				UpdatedListAfterRemoval.add(gson.toJson(auditLogDetails));
			}
		}
		return UpdatedListAfterRemoval;
	}

	// Whether the entry was logged at or after the cutoff the given number of days ago, e.g. 7 days
	// gives a cutoff 604,800,000 ms ago. Stored dates must match "dd MMM yyyy HH:mm:ss z" in the
	// default locale. A mismatch throws ParseException and aborts the whole list.
	private boolean isLoggedWithinDays(MoTwoFactorCommonAuditLogDetails auditLogDetails, Integer days) throws ParseException {
		Date dateBeforeInterval = new Date(System.currentTimeMillis() - days.longValue() * 86400000);
		return new SimpleDateFormat("dd MMM yyyy HH:mm:ss z").parse(auditLogDetails.getLoginDateWithTime()).compareTo(dateBeforeInterval) >= 0;
	}

	//check whether the given 2FA method may be used by the user, following the 2FA methods based on groups
	public boolean isPageAllowed(String methodName, String username) {

		Map<String, String> mfaMethodsBasedOnGroupsMap = this.settings.getMfaMethodsBasedOnGroupsMap();
		// Without any group based mapping every method may be used.
		if(mfaMethodsBasedOnGroupsMap.isEmpty()) {
			return true;
		}

		// Each entry maps a method to the ',' separated groups allowed to use it. A user in at
		// least one mapped group may use exactly the methods mapped to his groups; any other user
		// may use only the fall back methods.
		List<String> userGroups = this.pluginConfiguration.getUsersGroup(username);
		Boolean isUserInMappedGroup = false;
		for(Map.Entry<String, String> entry : mfaMethodsBasedOnGroupsMap.entrySet()) {
			List<String> methodGroups = Arrays.asList(StringUtils.stripAll(StringUtils.split(entry.getValue(), ",")));
			if(!Collections.disjoint(userGroups, methodGroups)) {
				if(StringUtils.equals(entry.getKey(), methodName)) {
					return true;
				}
				isUserInMappedGroup = true;
			}
		}
		if(BooleanUtils.toBoolean(isUserInMappedGroup)) {
			LOGGER.debug(methodName + " is not mapped to the groups of " + username);
			return false;
		}
		return this.settings.getFallBackMethods().contains(methodName);
	}

public void redirectToValidUrl(HttpServletRequest request, HttpServletResponse response) throws IOException {

	LOGGER.debug("Calling redirectToValidUrl for User");

	String currentLoggedInUser = pluginConfiguration.getCurrentLoggedInUser();

	if(StringUtils.isBlank(currentLoggedInUser)) {
		LOGGER.debug("User is not Logged in");
		response.sendRedirect(pluginConfiguration.getBaseUrl());
	}
	else {

		LOGGER.debug("User is Logged in : "+currentLoggedInUser);

		HttpSession session = request.getSession();
		String referer = MoTwoFactorUtility.sanitizeText((String)session.getAttribute("Referer"));

		LOGGER.debug("Current Referer : "+referer);

		// The login filter writes the return-to cookie encrypted with the install event's key.
		Cookie returnToCookie = MoTwoFactorUtility.getCookie("CROWD_RETURNTOCOOKIE", request);
		String returnTo = returnToCookie != null ? decryptWithDynamicKey(returnToCookie) : null;

		// Priority: session referer, then the return-to cookie, then the base URL. A referer
		// pointing at a 2FA registration or validation page is ignored so the user is not sent
		// back into the 2FA flow. The cookie is cleared before each redirect so a stale target is
		// not reused.
		if(StringUtils.isNotBlank(referer) && !StringUtils.containsIgnoreCase(referer, "/plugins/servlet/twofactor/inlineregistration_")
				 && !StringUtils.containsIgnoreCase(referer, "/plugins/servlet/twofactor/validate_")
				 && isSameOriginRedirectTarget(referer)) {
			MoTwoFactorUtility.clearCookie(request, response, "CROWD_RETURNTOCOOKIE");
			response.sendRedirect(referer);
		}
		else if(isSameOriginRedirectTarget(returnTo)) {
			LOGGER.debug("Redirect To : "+returnTo);
			MoTwoFactorUtility.clearCookie(request, response, "CROWD_RETURNTOCOOKIE");
			response.sendRedirect(returnTo);
		}else {
			LOGGER.debug("Redirecting to Base URL");
			response.sendRedirect(pluginConfiguration.getBaseUrl());
		}
	}
}

//decrypt a cookie written with the install event's current key, or with the one before it
public String decryptWithDynamicKey(Cookie cookie) {

	for(String keyName : Arrays.asList("currentKey", "previousKey")) {
		List<String> keyDetails = PluginInstallEvent.encryptionKeys != null ? PluginInstallEvent.encryptionKeys.get(keyName) : null;
		if(keyDetails != null && !keyDetails.isEmpty()) {
			String value = MoTwoFactorUtility.decryptString(cookie.getValue(), keyDetails.get(0));
			if(StringUtils.isNotBlank(value)) {
				return value;
			}
		}
	}
	LOGGER.debug("Unable to decrypt the cookie "+cookie.getName());
	return null;
}

//check that the redirect target is a relative path or points to the Crowd base URL host
private boolean isSameOriginRedirectTarget(String target) {
	// A target is accepted only if it is relative with no authority, or absolute with the same
	// scheme, host and port as the base URL. A protocol-relative "//host/path" has an authority
	// but no scheme, so it is rejected up front. Parse errors also count as rejection.
	if(StringUtils.isBlank(target) || target.startsWith("//")) {
		return false;
	}
	try {
		URI uri = new URI(target);
		if(!uri.isAbsolute() && uri.getRawAuthority() == null) {
			return true;
		}
		URI base = new URI(pluginConfiguration.getBaseUrl().trim());
		return StringUtils.equalsIgnoreCase(uri.getScheme(), base.getScheme())
				&& StringUtils.equalsIgnoreCase(uri.getHost(), base.getHost())
				&& effectivePort(uri) == effectivePort(base);
	} catch (URISyntaxException e) {
		LOGGER.debug("Invalid redirect target : "+target);
		return false;
	}
}

private int effectivePort(URI uri) {
	if(uri.getPort() != -1) {
		return uri.getPort();
	}
	return StringUtils.equalsIgnoreCase(uri.getScheme(), "https") ? 443 : 80;
}

//this method check that to perform two factor authentication or not
public Boolean shouldConsiderMo2FA(String username, HttpServletRequest request, HttpServletResponse response) {

	// The license gate runs first, so none of the session or group checks below are evaluated
	// when it fails.
	if(!BooleanUtils.toBoolean(pluginSettings.getLicenseVerified()) || BooleanUtils.toBoolean(pluginSettings.isLicenseExpired())) {
		LOGGER.debug("Invalid License found");
		return false;
	}

	// if user not logged in
	if(StringUtils.isBlank(username)) {
		LOGGER.debug("User is not logged in");
		return false;
	}

	//if session already verified
	if(isTwoFactorVerified(request)) {
		LOGGER.debug("2FA already performed");
		return false;
	}

	LOGGER.debug("User is logged in & valid license found.");

	MoTwoFactorCommonUserSettings twoFactorUserSettings = this.settings.getUserSettings(username);
	// check is two factor enabled for user or not
	if(check2FAIsEnabledForUser(username, request)) {
		LOGGER.debug("Two Factor is enabled");
		// check if current url is a two factor url
		if(checkIsTwofactorUrl(request)) {
			LOGGER.debug("Is twofactor URL");
			return false;
		}
		//check if user perform two factor auth and 2FA is enabled
		if(!isTwoFactorVerified(request)) {
			LOGGER.debug("Is Remember me enabled : "+BooleanUtils.toBoolean(this.settings.getEnableRememberMeDevice()));

			//remember me device code
			if(checkAndEvaluateDeviceDetails(username, request, twoFactorUserSettings)
					&& BooleanUtils.toBoolean(this.settings.getEnableRememberMeDevice())) {

				LOGGER.debug("Current Device is in Remember My device List");
				this.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings),"Skipped 2FA (Remembered Device)","-");
				// Remembered devices and whitelisted IPs set the same "2fa_verification" session
				// attribute as the group exclusion in check2FAIsEnabledForUser.
				request.getSession().setAttribute("2fa_verification", true);
				return false;
			}

			//ip address whitelisting code
			String currentIpAddress = MoTwoFactorUtility.getCurrentIpAddress(request, settings);
			Map<String, String> whitelistIpAddressWithMessages = this.settings.getWhitelistIpAddressWithMessages();
			if(BooleanUtils.toBoolean(isInStoredIpAddress(currentIpAddress, whitelistIpAddressWithMessages))) {
				LOGGER.debug("Current IP Address is in Whitelist IP Address");
				this.storeAuditLogs(username, currentIpAddress,"Skipped 2FA (Whitelisted IP)","-");
				request.getSession().setAttribute("2fa_verification", true);
				return false;
			}

			LOGGER.debug("2FA not performed");
			return true;
		}
		LOGGER.debug("2FA performed");
		return false;
	}
	LOGGER.debug("Two Factor is not enabled");
	return false;
}

private boolean isTwoFactorVerified(HttpServletRequest request) {
	return BooleanUtils.toBoolean((Boolean) request.getSession().getAttribute("2fa_verification"));
}

//check and return if current url is 2FA url
private boolean checkIsTwofactorUrl(HttpServletRequest request) {

	String url = request.getRequestURI();
	String contextPath = request.getContextPath();

	LOGGER.debug("URL : "+ url);
	LOGGER.debug("Context Path : "+ contextPath);

	if(url.equals(contextPath+"/plugins/servlet/twofactor/inlineregistration_2faenabledinfo")
		|| url.equals(contextPath+"/plugins/servlet/twofactor/inlineregistration_googleauthenticator")
		|| url.equals(contextPath+"/plugins/servlet/twofactor/inlineregistration_securityquestion")
		|| url.equals(contextPath+"/plugins/servlet/twofactor/inlineregistration_backupcode")
		|| url.equals(contextPath+"/plugins/servlet/twofactor/inlineregistration_otpoveremail")
		|| url.equals(contextPath+"/plugins/servlet/twofactor/inlineregistration_otpoversms")
		|| url.equals(contextPath+"/plugins/servlet/twofactor/inlineregistration_u2fhardwaretoken")
		|| url.equals(contextPath+"/plugins/servlet/twofactor/inlineregistration_webauthnhardwaretoken")
		|| url.equals(contextPath+"/plugins/servlet/twofactor/inlineregistration_2famethodlist")
		|| url.equals(contextPath+"/plugins/servlet/twofactor/inlineregistration_backupmethodlist")
		|| url.equals(contextPath+"/plugins/servlet/twofactor/inlineregistration_duopushnotification")
		|| url.equals(contextPath+"/plugins/servlet/twofactor/inlineregistration_webauthnas2famethod")

		|| url.equals(contextPath+"/plugins/servlet/twofactor/validate_securityquestion")
		|| url.equals(contextPath+"/plugins/servlet/twofactor/validate_backupcode")
		|| url.equals(contextPath+"/plugins/servlet/twofactor/validate_otp")
		|| url.equals(contextPath+"/plugins/servlet/twofactor/validate_2famethodlist")
		|| url.equals(contextPath+"/plugins/servlet/twofactor/validate_otpoveremail")
		|| url.equals(contextPath+"/plugins/servlet/twofactor/validate_webauthnas2famethod")
		|| url.equals(contextPath+"/plugins/servlet/twofactor/validate_otpoversms")
		|| url.equals(contextPath+"/plugins/servlet/twofactor/validate_u2fhardwaretoken")
		|| url.equals(contextPath+"/plugins/servlet/twofactor/validate_webauthnhardwaretoken")
		|| url.equals(contextPath+"/plugins/servlet/twofactor/validate_duopushnotification")

		|| url.equals(contextPath+"/plugins/servlet/webAuthn/MoSecureUtil")
		|| url.equals(contextPath+"/plugins/servlet/webAuthn/MoSaveCredentials")
		|| url.equals(contextPath+"/plugins/servlet/webAuthn/DataStore")
		|| url.equals(contextPath+"/plugins/servlet/webAuthn/FinishAssertion")){

		LOGGER.debug("Is Two factor URL");
		return true;
		}
	LOGGER.debug("Is not 2FA URL");
	return false;
}

//verify device details and return if the current device details stored or not
private Boolean checkAndEvaluateDeviceDetails(String username, HttpServletRequest request, MoTwoFactorCommonUserSettings twoFactorUserSettings) {

	Boolean shouldIgnore2FA = false;

	if(twoFactorUserSettings.getRememberMeDeviceDetails().size() > 0) {
		String currentDeviceDetails = MoTwoFactorUtility.getDeviceDetails(request);
		currentDeviceDetails = currentDeviceDetails.replaceAll(" ", "");
		LOGGER.debug("Current Device Details : "+currentDeviceDetails);

		// check if user agent is changed or not. The agent is normalised: ';' becomes ':' and
		// spaces are removed. A request without a User-Agent header fails here.
		String userAgent = request.getHeader("User-Agent");
		userAgent = userAgent.replaceAll(";", ":");
		userAgent = userAgent.replaceAll(" ", "");

		// If the device details no longer contain the normalised User-Agent, the current details
		// are blanked, so a changed browser always falls through to 2FA.
		if(StringUtils.isNotBlank(currentDeviceDetails) && !StringUtils.containsIgnoreCase(currentDeviceDetails, userAgent)) {
			LOGGER.debug("Invalid Agent Found. "+userAgent);
			currentDeviceDetails = "";
		}

		List<String> rememberMeDeviceDetails = twoFactorUserSettings.getRememberMeDeviceDetails();
		LOGGER.debug("Stored Device Details : "+rememberMeDeviceDetails);

		// Walks backwards so remove(i) never shifts an entry that has not been visited yet. Each
		// stored entry is "deviceDetails=====expiryMillis". Expired entries are dropped whether or
		// not they match, and the pruned list is saved back below.
		for(int i=rememberMeDeviceDetails.size()-1; i>=0; i--) {
			String storedDeviceDetails = rememberMeDeviceDetails.get(i).replaceAll(" ", "");
			long storeTimeInMili = Long.parseLong(storedDeviceDetails.split("=====")[1]);
			if(System.currentTimeMillis() > storeTimeInMili) {
				rememberMeDeviceDetails.remove(i);
			}else if(StringUtils.isNotBlank(currentDeviceDetails) && (StringUtils.containsIgnoreCase(storedDeviceDetails, currentDeviceDetails) ||
							StringUtils.startsWithIgnoreCase(storedDeviceDetails, currentDeviceDetails))) {
				shouldIgnore2FA = true;
			}
		}

		twoFactorUserSettings.setRememberMeDeviceDetails(rememberMeDeviceDetails);
		LOGGER.debug("Stored Device Details After change : "+rememberMeDeviceDetails);
		this.settings.setUserSettings(username, twoFactorUserSettings);
	}

	LOGGER.debug("Is Current Device store : "+shouldIgnore2FA);
	return shouldIgnore2FA;
}

//return valid url on which user can be directed
public String findValidUrlToRedirect(String username, HttpServletRequest request) {

	LOGGER.debug("Calling findValidUrlToRedirect");

	List<String> twoFactorConfiguredUser = this.settings.getListOf2FAConfiguredUsers();
	Boolean is2FAConfigured = twoFactorConfiguredUser.contains(username);
	String url = "";
	MoTwoFactorCommonUserSettings twoFactorUserClass = this.settings.getUserSettings(username);

	List<String> enabled2faMethods = this.settings.get2FAMethodForUserList();
	List<String> enabledBackupMethods = this.settings.getBackupMethodForUserList();

	List<String> configured2FAMethodsByUser = twoFactorUserClass.getConfigured2FAMethodsByUser();

	LOGGER.debug("All enabled (as primary) 2FA methods = "+enabled2faMethods);
	LOGGER.debug("All enabled backup 2FA methods = "+enabledBackupMethods);
	LOGGER.debug("All configured 2FA methods = "+configured2FAMethodsByUser);

	if(!BooleanUtils.toBoolean(is2FAConfigured)) {
		// A 10-character per-user salt is created once, the first time an unconfigured user is
		// routed, and persisted at once.
		if(StringUtils.isBlank(twoFactorUserClass.getUserSalt())) {
			twoFactorUserClass.setUserSalt(MoTwoFactorUtility.generateRandomString(10));
			this.settings.setUserSettings(username, twoFactorUserClass);
		}

		if(configured2FAMethodsByUser.size() == 0) {
			LOGGER.debug("2FA is Not configured. Redirecting for inline registration :- Showing 2FA enabled message");
			url = this.pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/inlineregistration_2faenabledinfo");
		}else if(enabledBackupMethods.size() <= 1) {

			Map<String, String> inlineRegistrationUrls = this.settings.getInlineRegistrationUrls();

			Boolean isBackupMethodNotEnabled = true;
			for(String methodName: inlineRegistrationUrls.keySet()) {
				if(enabledBackupMethods.contains(methodName)) {
					LOGGER.debug("2FA is Not configured. Redirecting for inline registration :-"+ methodName);
					url = this.pluginConfiguration.getBaseUrl().concat(inlineRegistrationUrls.get(methodName));
					isBackupMethodNotEnabled = false;
					break;
				}
			}
			if(isBackupMethodNotEnabled) {
				LOGGER.debug("Backup Method is disabled after configuring primary 2FA.");
				this.settings.addTo2FAConfiguredUsersList(username);
				url = this.pluginConfiguration.getBaseUrl();
			}
		}else {
			LOGGER.debug("2FA is Not configured. Showing Backup method list");
			url = this.pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/inlineregistration_backupmethodlist");
		}
	}else {

		LOGGER.debug("2FA is Configured.");

		if(BooleanUtils.toBoolean(this.settings.getEnableEnforce2faMethodForUser()))
		{
			String primaryMethodForUser = this.settings.getPrimary2faMethodForUser();
			LOGGER.debug("Primary method for User : "+primaryMethodForUser);

			// The admin-enforced method replaces the user's current method only if the user has
			// already configured it. Otherwise the current method is left alone.
			if(!StringUtils.equalsIgnoreCase(primaryMethodForUser, twoFactorUserClass.getCurrent2FAMethod())
					&& configured2FAMethodsByUser.contains(primaryMethodForUser))
			{
				twoFactorUserClass.setCurrent2FAMethod(primaryMethodForUser);
				this.settings.setUserSettings(username, twoFactorUserClass);
				LOGGER.debug("Updated the primary method as enforced by the admin");
			}
		}

		// A configured method counts only while it is enabled and allowed for the user's groups,
		// as the validation pages accept no other method.
		List<String> usableMethods = new ArrayList<>();
		for(String method : configured2FAMethodsByUser) {
			if((enabled2faMethods.contains(method) || enabledBackupMethods.contains(method)) && isPageAllowed(method, username)) {
				usableMethods.add(method);
			}
		}

		LOGGER.debug("Enabled and configured methods = "+usableMethods);

		Map<String, String> validateUrls = this.settings.getValidationUrls();

		if(BooleanUtils.toBoolean(this.settings.getShowAllConfiguredMethodToUser()) && usableMethods.size() >1)
		{
			LOGGER.debug("Showing the list of configured 2FA methods");
			url = this.pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_2famethodlist");
		}
		else
		{
			// Having no configured method that is still usable takes the user off the configured
			// list and restarts inline registration.
			if(usableMethods.isEmpty())
			{
				LOGGER.debug("2FA is not configured as per enabled methods. Redirecting for inline registration :- Showing 2FA enabled message");
				twoFactorConfiguredUser.remove(username);
				this.settings.setListOf2FAConfiguredUsers(twoFactorConfiguredUser);
				return this.pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/inlineregistration_2faenabledinfo");
			}

			String current2FAMethod = twoFactorUserClass.getCurrent2FAMethod();
			if(enabled2faMethods.contains(current2FAMethod) && usableMethods.contains(current2FAMethod)) {
				LOGGER.debug("Validating using the current method : "+current2FAMethod);
				url = StringUtils.defaultString(validateUrls.get(current2FAMethod));
			}
			else {
				// When several configured methods are usable, the last one in the user's
				// configured list that has a validation URL sets the URL.
				for(String method: usableMethods) {
					if(validateUrls.containsKey(method)) {
						LOGGER.debug("Validating using an enabled and configured 2FA method other than the current method");
						url = validateUrls.get(method);
					}
				}
			}
			if(StringUtils.isNotBlank(url)) {
				url = this.pluginConfiguration.getBaseUrl().concat(url);
			}
		}

		// No usable URL at all: every occurrence of the user is removed from the configured list, and
		// their settings are replaced with a fresh object, so the next login starts registration from
		// scratch.
		if(StringUtils.isBlank(url)) {
			LOGGER.debug("Removing user from configured 2FA list.");
			twoFactorConfiguredUser.removeAll(Collections.singleton(username));
			this.settings.setListOf2FAConfiguredUsers(twoFactorConfiguredUser);
			this.settings.setUserSettings(username, new MoTwoFactorCommonUserSettings());
		}
	}

	if(StringUtils.isBlank(url)) {
		url = this.pluginConfiguration.getBaseUrl();
	}

	return url;

}

//generate backup code : return list of backup codes
public List<String> generateBackupCode(){

	List<String> backupCode = new ArrayList<>();
	for(int i=0; i<15; i++){
		// 15 codes of 15 characters drawn from 36 symbols, about 77 bits each.
		backupCode.add(randomString("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", 15));
	}
	return backupCode;
}

//encode backup codes
public List<String> encodeBackupCode(List<String> backupCodes){

	List<String> encryptedBackupCode = new ArrayList<>();
	for(String backupCode: backupCodes){
		encryptedBackupCode.add(MoTwoFactorUtility.encryptString(backupCode, pluginConfiguration.secretKey));
	}
	return encryptedBackupCode;
}

//return random string of the given symbols
private String randomString(String symbols, int count) {
	StringBuilder builder = new StringBuilder();
	while (count-- != 0) {
		builder.append(symbols.charAt(SECURE_RANDOM.nextInt(symbols.length())));
	}
	return builder.toString();
}

//get primary configured 2fa method
public String getPrimaryConfigured2faMethod(List<String> configured2FAByUserList){

	// Fixed priority order when several methods are configured. Returns "" when none of these is
	// configured.
	for(String method : Arrays.asList("GoogleAuthenticator", "OtpOverEmail", "OtpOverSms", "WebAuthn", "SecurityQuestion",
			"YubikeyHardwareTokenAsU2F", "DuoPushNotification")) {
		if(configured2FAByUserList.contains(method)) {
			return method;
		}
	}
	return "";
}

//if 2fa is enabled for user
private Boolean check2FAIsEnabledForUser(String username, HttpServletRequest request) {

	if(BooleanUtils.toBoolean(this.settings.getEnableTwoFactor())) {
		List<String> excludeGroups = this.settings.getExclude2faForGroupList();
		List<String> enable2FAForUsersList = this.settings.getEnable2FAForUsersList();
		if(excludeGroups.size() > 0) {
			LOGGER.debug("Exclude Groups : "+excludeGroups);
			List<String> userGroups = this.pluginConfiguration.getUsersGroup(username);
			LOGGER.debug("User Groups : "+userGroups);

			for(String group: excludeGroups) {
				// Any excluded group disables 2FA for the user. The skip is audited and the
				// session marked only if the user is also on the enable list.
				if(userGroups.contains(group)) {
					if(enable2FAForUsersList.contains(username)) {
						LOGGER.debug("Group is present in Exclude Groups.");
						this.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings),"Skipped 2FA (Based on group)","-");
						request.getSession().setAttribute("2fa_verification", true);
					}
					return false;
				}
			}

		}
		if(enable2FAForUsersList.contains(username)) {
			return true;
		}
	}
	return false;
}

// check if logged in user is enabled or disabled for 2FA
public Boolean isTwoFactorVerifiedOrIsTwoFactorDisabled(HttpServletRequest request) {

	String username = this.pluginConfiguration.getCurrentLoggedInUser();

	if(StringUtils.isBlank(username)) {
		LOGGER.error("No Logged in user found");
		return false;
	}
	Boolean enabledForUser = this.settings.getEnable2FAForUsersList().contains(username);

	// true when 2FA is off globally, the user is not enabled, the session is already verified, or
	// the user is in an excluded group.
	Boolean verifiedOrDisabled = !BooleanUtils.toBoolean(this.settings.getEnableTwoFactor()) || !enabledForUser || isTwoFactorVerified(request)
			|| !Collections.disjoint(this.settings.getExclude2faForGroupList(), this.pluginConfiguration.getUsersGroup(username));
	LOGGER.debug("Two Factor Verified Or Two Factor Disabled :"+verifiedOrDisabled);
	return verifiedOrDisabled;
}

public Boolean isSystemAdmin() {
	UserProfile user = this.userManager.getRemoteUser();
	LOGGER.debug("Current Logged In User : "+user);
	return isAdmin(user);
}

public String getPageAccessForCurrentUser(String pageName) {

	if(isSystemAdmin())
	{
		return "readwrite";
	}

	String username = this.pluginConfiguration.getCurrentLoggedInUser();
	String accessType = "";
	Map<String,String> groupsWithAdminPagesAccessMap = this.settings.getGroupsWithAdminPagesAccess();
	List<String> userGroups = this.pluginConfiguration.getUsersGroup(username);

	List<String> pageAccessGroups_read = getPageAccessGroups(groupsWithAdminPagesAccessMap, pageName + "_read");
	List<String> pageAccessGroups_readwrite = getPageAccessGroups(groupsWithAdminPagesAccessMap, pageName + "_readwrite");

	for(String group: userGroups)
	{
		LOGGER.debug("Group Name present in User Group:" + group);
		if(pageAccessGroups_read.contains(group))
		{
			accessType = "read";
		}
		// readwrite wins and ends the search. A read match keeps looking in case a later group
		// grants readwrite.
		if(pageAccessGroups_readwrite.contains(group))
		{
			accessType = "readwrite";
			break;
		}
	}
	return accessType;
}

// Group lists are split on ',' without trimming, so "a, b" stores " b", which will not match
// group "b".
private List<String> getPageAccessGroups(Map<String,String> groupsWithAdminPagesAccessMap, String key) {
	if(groupsWithAdminPagesAccessMap.get(key) != null)
	{
		return Arrays.asList(groupsWithAdminPagesAccessMap.get(key).split(","));
	}
	return new ArrayList<>();
}

public List<String> getUserAccessiblePages() {

	List<String> pages = new ArrayList<>();

	Boolean isSystemAdmin = isSystemAdmin();
	String username = this.pluginConfiguration.getCurrentLoggedInUser();
	Map<String,String> groupsWithAdminPagesAccessMap = this.settings.getGroupsWithAdminPagesAccess();
	List<String> userGroups = isSystemAdmin ? new ArrayList<>() : this.pluginConfiguration.getUsersGroup(username);

	for(String pageName : Arrays.asList("Basic_Configuration", "Advanced_Settings", "User_Management", "IP_Restriction", "Audit_Logs",
			"LookAndFeel", "TroubleShooting")) {

		if(isSystemAdmin) {
			pages.add(pageName + "_" + "readwrite");
			continue;
		}

		// The result can hold both "_read" and "_readwrite" for one page, and the same entry more
		// than once if several groups grant it.
		for(String accessType : Arrays.asList("read", "readwrite")) {
			for(String accessGroup : getPageAccessGroups(groupsWithAdminPagesAccessMap, pageName + "_" + accessType)) {
				if(userGroups.contains(accessGroup)) {
					pages.add(pageName + "_" + accessType);
				}
			}
		}
	}
	return pages;
}

// check brute force action and send email to user for more than provided attempts
public Boolean checkBruteForceInvalidAttemptAction(HttpServletRequest request) {

	if(BooleanUtils.toBoolean(this.settings.getEnableBruteForceProtection())) {

		HttpSession session = request.getSession();

		int count = 0;
		// Attempts are counted per HTTP session. The count is incremented before the limit check.
		// With a limit of 3, failures 1 and 2 are stored, and the third returns false without
		// storing. A new session starts again from 0.
		if(session.getAttribute("2fa_invalid_validation_attempt_count") != null) {
			count = (int)session.getAttribute("2fa_invalid_validation_attempt_count");
		}

		count++;

		LOGGER.debug("Count : "+count);

		if(count >= this.settings.getBruteForceNumberOfAttempts()) {
			try {
				String username = this.pluginConfiguration.getCurrentLoggedInUser();
				UserProfile crowdUser = this.userManager.getUserProfile(username);

				// true means a normal lock applies and the user gets the lock notice. false means
				// the user is the only unlocked admin, who gets the alert mail instead. Either way
				// this call returns false.
				if(shouldLockedOutUser(username)){
					sendEmailBruteForce(request, crowdUser);
				}
				else{
					sendAlertEmailToSoloAdmin(request, crowdUser);
				}
			} catch (Exception e) {
				LOGGER.error("Failed to send email : "+e);
			}
			return false;
		}else {
			session.setAttribute("2fa_invalid_validation_attempt_count", count);
		}
	}

	return true;
}

public void performBruteForceUserLockAction(String username, HttpServletRequest request) {

	long newTimeInMili = this.getBruteForceLockingTimeInMili() + System.currentTimeMillis();
	LOGGER.debug("newTimeInMili : "+newTimeInMili);
	String currentIp = MoTwoFactorUtility.getCurrentIpAddress(request, settings);
	// The lock entry is "expiryMillis=====ip". isUserLocked, the cleanup and the pagination all
	// split on "=====" and expect the expiry at index 0. A new lock for the same user overwrites
	// the old entry.
	Map<String, String> lockedUserDetails = this.settings.getLockedUserDetails();
	lockedUserDetails.put(username, Long.toString(newTimeInMili) + "=====" + currentIp);
	this.settings.setLockedUserDetails(lockedUserDetails);
}

// get locking time in milliseconds
private long getBruteForceLockingTimeInMili() {

	long newTimeInMili = 0;
	long minutesMilis = 60000;
	long hoursMilis = 3600000;
	long daysMilis = 86400000;

	String bruteForceTimeInterval = settings.getBruteForceTimeInterval();
	String bruteForceCustomTimeInterval = settings.getBruteForceCustomTimeInterval();
	Integer bruteForceCustomTimeDuration = settings.getBruteForceCustomTimeDuration();

	// Lock duration in milliseconds. For example, custom "hours" with a duration of 2 gives 2 *
	// 3,600,000 = 7,200,000. An unrecognised interval leaves 0, so the lock expires at once.
	if(StringUtils.equalsIgnoreCase(bruteForceTimeInterval, "custom")) {
		switch(bruteForceCustomTimeInterval) {
		case "minutes":
			newTimeInMili = bruteForceCustomTimeDuration * minutesMilis;
			break;
		case "hours":
			newTimeInMili = bruteForceCustomTimeDuration * hoursMilis;
			break;
		case "days":
			newTimeInMili = bruteForceCustomTimeDuration * daysMilis;
			break;
		}
	}
	else {
		switch(bruteForceTimeInterval) {
		case "15 minutes":
			newTimeInMili = 15 * minutesMilis;
			break;
		case "30 minutes":
			newTimeInMili = 30 * minutesMilis;
			break;
		case "1 hour":
			newTimeInMili = hoursMilis;
			break;
		case "5 hours":
			newTimeInMili = 5 * hoursMilis;
			break;
		case "1 day":
			newTimeInMili = daysMilis;
			break;
		case "7 days":
			newTimeInMili = 7 * daysMilis;
			break;
		}
	}
	return newTimeInMili;
}

//check if current user locked out
public Boolean isUserLocked(String username) {

	Map<String, String> lockedUserDetails = this.settings.getLockedUserDetails();
	String fieldValue = lockedUserDetails.get(username);

	// Precondition: username must have an entry in the locked map, or fieldValue is null and split
	// fails. An expired entry is removed and persisted, so the call also unlocks.
	long storedTime = Long.parseLong(fieldValue.split("=====")[0]);

	if(storedTime > System.currentTimeMillis()) {
		return true;
	}
	lockedUserDetails.remove(username);
	this.settings.setLockedUserDetails(lockedUserDetails);
	return false;
}

//logout user: ends the Crowd session and its SSO cookie, and leaves the response to the caller,
//which redirects or renders next
public void performUserLogout(HttpServletRequest request, HttpServletResponse response, String username) {
	LOGGER.debug("Performing Logout for :" + username);
	HttpSession session = request.getSession(false);
	if(session != null) {
		session.invalidate();
	}
	MoTwoFactorUtility.clearCookie(request, response, pluginConfiguration.getSSOCookieName());
}

// get locked user details for provided username
public Map<String,String> getLockedUserDetailsUsingUsername(String usernameSearchKeyword, int userCount){

	Map<String, String> lockedUserDetails = this.settings.getLockedUserDetails();

	// -1 returns the stored map unfiltered. Otherwise returns the first userCount names containing
	// the keyword, sorted by name.
	if(userCount == -1) {
		return lockedUserDetails;
	}

	Map<String, String> tempLockedUserDetails = new TreeMap<String, String>();

	for(String username: lockedUserDetails.keySet()) {
		if(StringUtils.containsIgnoreCase(username, usernameSearchKeyword)) {
			tempLockedUserDetails.put(username, lockedUserDetails.get(username));
		}
		if(tempLockedUserDetails.size() >= userCount) {
			return tempLockedUserDetails;
		}
	}
	return tempLockedUserDetails;
}

// pagination in locked user details
public Map<String, String> getSelectedDetailsForPagination(Map<String, String> detailsList, Integer startIndex, Integer endIndex)
{
	Map<String, String> selectedDetailsPagination = new TreeMap<String, String>();

	// Indexes are 0-based and inclusive, as the user details page passes them: startIndex 0 to
	// endIndex 19 yields the first twenty keys. Values are turned into Date.toString() + "=====" +
	// ip for display.
	int count = -1;
	for(String username: detailsList.keySet()){
		count++;
		if(count >= startIndex && count <= endIndex) {
			String[] fieldValue = detailsList.get(username).split("=====");
			selectedDetailsPagination.put(username, new Date(Long.parseLong(fieldValue[0])).toString() + "=====" + fieldValue[1]);
		}
	}
	LOGGER.debug("Selected Details : " + selectedDetailsPagination);

	return selectedDetailsPagination;
}

// perform cleanup for expired locked user details
public void performLockedUserDetailsCleanUp() {

	LOGGER.debug("Performing Locked User Details Cleanup");

	Map<String, String> lockedUserDetails = this.settings.getLockedUserDetails();
	long currentTime = System.currentTimeMillis();
	List<String> detailsNeedsToBeRemoved = new ArrayList<>();

	// Expired names are collected first and removed afterwards, because removing while iterating
	// keySet would throw ConcurrentModificationException.
	for(String username: lockedUserDetails.keySet()) {
		if(currentTime > Long.parseLong(lockedUserDetails.get(username).split("=====")[0])) {
			detailsNeedsToBeRemoved.add(username);
		}
	}
	for(String username: detailsNeedsToBeRemoved) {
		lockedUserDetails.remove(username);
	}

	LOGGER.debug("Locked User Details after remove : "+ lockedUserDetails);

	this.settings.setLockedUserDetails(lockedUserDetails);
}

public Boolean shouldLockedOutUser(String username) {
	//validate username should not be solo admin
	// A missing profile counts as non-admin and can be locked. An admin can be locked only while
	// another admin remains unlocked, so the last unlocked admin cannot be locked out.
	if (isAdmin(this.userManager.getUserProfile(username)) && isOnlyUnlockedAdminUser(username)) {
		LOGGER.debug("Single Unlock Admin. Unable to lock the user : "+username);
		return false;
	}
	return true;
}

private boolean isAdmin(UserProfile user) {
	return user != null && (userManager.isSystemAdmin(user.getUserKey()) || userManager.isAdmin(user.getUserKey()));
}

private Boolean isOnlyUnlockedAdminUser(String username) {

	Map<String, String> lockedUserDetails = this.settings.getLockedUserDetails();

	// Looks for one other admin of the directory who is not locked. Admin names are compared
	// case-insensitively, but the locked-map lookup uses the exact name.
	for(User user : crowdService.search(QueryBuilder.queryFor(User.class, EntityDescriptor.user()).returningAtMost(-1))) {
		String adminUsername = user.getName();
		if(!StringUtils.equalsIgnoreCase(adminUsername, username) && lockedUserDetails.get(adminUsername) == null
				&& isAdmin(this.userManager.getUserProfile(adminUsername))) {
			return false;
		}
	}
	return true;
}

public int checkNumberOfLoginAttemptsLeft(HttpServletRequest request, String username) {

	//check for solo admin according to brute force protection
	if(this.settings.getEnableBruteForceProtection() && !isOnlyUnlockedAdminUser(username)) {
		Object attemptCount = request.getSession().getAttribute("2fa_invalid_validation_attempt_count");
		// Remaining attempts = limit - failures so far, e.g. 5 - 2 = 3.
		return this.settings.getBruteForceNumberOfAttempts() - (attemptCount != null ? (Integer) attemptCount : 0);
	}
	// -1 means unlimited: either protection is off or the user is the only unlocked admin.
	LOGGER.debug("Unlimited login attempts available");
	return -1;
}

//get Stored IP Address With Message
public Map<String, String> getStoredIpAddressWithMessage(Map<String, String> StoredIpAddressWithMessage, String ipSearchKeyword, int limit) {

	// -1 returns the stored map itself. Otherwise keys are matched by case-insensitive prefix.
	if(limit == -1) {
		return StoredIpAddressWithMessage;
	}
	Map<String, String> searchedAddressWithMessage = new LinkedHashMap<String, String>();
	for(Map.Entry<String, String> entry: StoredIpAddressWithMessage.entrySet()) {
		if(StringUtils.startsWithIgnoreCase(entry.getKey(), ipSearchKeyword))
			searchedAddressWithMessage.put(entry.getKey(), entry.getValue());
	}
	return searchedAddressWithMessage;
}

// method to save the whitelist IP address and their messages in a map
public void saveWhitelistIpAddressAndMessagesInMap(String ipAddress, String ipAddressMessage) {
	Map<String, String> whitelistIpAddressAndMessagesInMap = this.settings.getWhitelistIpAddressWithMessages();
	whitelistIpAddressAndMessagesInMap.put(ipAddress, ipAddressMessage);

	this.settings.setWhitelistIpAddressWithMessages(whitelistIpAddressAndMessagesInMap);
}

// method to save the blacklist IP address and their messages
public void saveBlacklistIpAddressAndMessagesInMap(String ipAddress, String ipAddressMessage) {
	Map<String, String> blacklistIpAddressAndMessagesInMap = this.settings.getBlacklistIpAddressWithMessages();
	blacklistIpAddressAndMessagesInMap.put(ipAddress, ipAddressMessage);

	this.settings.setBlacklistIpAddressWithMessages(blacklistIpAddressAndMessagesInMap);
}

// method to format the ip address correctly
public String getValidIpAddress(String ipAddress) {
	// Pads a partial IPv4 prefix to four parts for storage, e.g. "10.1" becomes "10.1.*.*" and
	// "10.1.2" becomes "10.1.2.*". Input with four or more parts is returned untrimmed.
	int count = ipAddress.split("\\.").length;
	if(count < 4) {
		return ipAddress.trim() + StringUtils.repeat(".*", 4 - count);
	}
	return ipAddress;
}

// parse the given IP address text; a text that is no address throws UnknownHostException
public InetAddress isIPaddressValid(String ipAddress) throws UnknownHostException {
	return InetAddress.getByName(ipAddress);
}

// pagination for IP address details
public Map<String, String> getSelectedDetailsForPaginationForIpAddress(Map<String, String> detailsList, Integer startIndex, Integer endIndex)
{
	Map<String, String> selectedDetailsPagination = new TreeMap<String, String>();

	// Indexes are 0-based and inclusive: startIndex 0 to endIndex 9 yields the first ten keys in
	// detailsList order. The TreeMap then re-sorts that page by IP.
	int count = -1;
	for(String entry: detailsList.keySet()) {
		count++;
		if(count >= startIndex && count <= endIndex) {
			selectedDetailsPagination.put(entry,detailsList.get(entry));
		}
	}
	LOGGER.debug("Selected Details for IP Address: " + selectedDetailsPagination);

	return selectedDetailsPagination;
}

// check if the ip address matches any stored ip address, ip prefix or CIDR range
public Boolean isInStoredIpAddress(String ipAddress, Map<String,String> storedIpAddresses){

	LOGGER.debug("Current IP Address : "+ipAddress);
	LOGGER.debug("Stored IP Addresses : "+storedIpAddresses);

	// IPv6 clients never match any stored entry.
	if(StringUtils.contains(ipAddress, ":")) {
		LOGGER.debug("IP Address Received is IPv6");
		return false;
	}

	for(String storedIpAddress: storedIpAddresses.keySet()){

		if(storedIpAddress.split("/").length == 2) {
			SubnetUtils subnetUtils = new SubnetUtils(storedIpAddress);
			if(subnetUtils.getInfo().isInRange(ipAddress) || StringUtils.equalsIgnoreCase(ipAddress, subnetUtils.getInfo().getBroadcastAddress())
					|| StringUtils.equalsIgnoreCase(ipAddress, subnetUtils.getInfo().getNetworkAddress())) {
				LOGGER.debug("IP is matched with stored CIDR IP Range: "+storedIpAddress);
				return true;
			}
			continue;
		}
		// Wildcard entries are compared as prefixes. "10.1.*.*" becomes "10.1", so any address
		// starting with "10.1." matches. A full four-part entry needs an exact match, and the
		// trailing "." stops "10.1" from matching "10.10.x.x".
		storedIpAddress = storedIpAddress.replace(".*", "");
		if(storedIpAddress.split("\\.").length == 4 ? StringUtils.equalsIgnoreCase(ipAddress, storedIpAddress)
				: StringUtils.startsWithIgnoreCase(ipAddress, storedIpAddress+".")) {
			LOGGER.debug("IP is matched with stored IP : "+storedIpAddress);
			return true;
		}
	}
	return false;
}

//return the users of the given list matching the search, for default user search. page is the
//offset of the first user returned, and -1 returns the list unfiltered
public List<String> getFromList(List<String> userList, String searchKeyword, String userStatusFilter, String userSearchParameter, int page) {

	if(page == -1) {
		return userList;
	}
	List<String> userToReturn = getPage(getMatchingUsers(userList, searchKeyword, userStatusFilter, userSearchParameter), page);
	LOGGER.debug("userToReturn = "+userToReturn);
	return userToReturn;
}

//return total user list size for default search user
public Integer getSizeOfUserList(List<String> userList, String searchKeyword, String userStatusFilter, String userSearchParameter) {
	return getMatchingUsers(userList, searchKeyword, userStatusFilter, userSearchParameter).size();
}

// return count of users from crowd matching the search query
public Integer getTotalUserCount(String searchQuery, String userStatusFilter, String userSearchParameter) {
	LOGGER.debug("Fetching users with searchQuery for total users count="+searchQuery);
	return getMatchingUsers(null, searchQuery, userStatusFilter, userSearchParameter).size();
}

// return users according to searchkeyword for default search users; -1 returns all of them
public List<String> getUserFromCrowdUsingUsername(String usernameSearchKeyword, String userStatusFilter, String userSearchParameter, int userCount) {

	List<String> availableUser = getMatchingUsers(null, usernameSearchKeyword, userStatusFilter, userSearchParameter);
	if(userCount != -1) {
		availableUser = getPage(availableUser, userCount);
	}
	LOGGER.debug("availableUser = " + availableUser);
	return availableUser;
}

// The names of the given list, or of every Crowd user when it is null, that match the search. The
// status filter "ActiveUsers" or "InactiveUsers" keeps the active or the inactive users; any other
// value keeps all. The search parameter "mobilenumber" matches the keyword within the configured
// mobile number; any other value matches it within the username or the email address. Matching
// ignores case, and a blank keyword matches every user.
private List<String> getMatchingUsers(List<String> usernameList, String searchKeyword, String userStatusFilter, String userSearchParameter) {

	Map<String, User> crowdUsers = new TreeMap<>();
	for(User user : crowdService.search(QueryBuilder.queryFor(User.class, EntityDescriptor.user()).returningAtMost(-1))) {
		crowdUsers.put(user.getName(), user);
	}
	Map<String, String> configuredMobileNumbers = this.settings.getConfiguredMobileNumbers();
	String keyword = StringUtils.trimToEmpty(searchKeyword);

	List<String> matchingUsers = new ArrayList<>();
	for(String username : usernameList != null ? usernameList : crowdUsers.keySet()) {
		User user = crowdUsers.get(username);
		if((StringUtils.equals(userStatusFilter, "ActiveUsers") && (user == null || !user.isActive()))
				|| (StringUtils.equals(userStatusFilter, "InactiveUsers") && (user == null || user.isActive()))) {
			continue;
		}
		Boolean isMatched;
		if(StringUtils.equals(userSearchParameter, "mobilenumber")) {
			isMatched = StringUtils.containsIgnoreCase(StringUtils.defaultString(configuredMobileNumbers.get(username)), keyword);
		} else {
			isMatched = StringUtils.containsIgnoreCase(username, keyword)
					|| (user != null && StringUtils.containsIgnoreCase(user.getEmailAddress(), keyword));
		}
		if(isMatched && !matchingUsers.contains(username)) {
			matchingUsers.add(username);
		}
	}
	return matchingUsers;
}

//return the page of up to 20 names starting at the given offset
private List<String> getPage(List<String> names, int offset) {
	return new ArrayList<>(names.subList(Math.min(offset, names.size()), Math.min(offset + 20, names.size())));
}

//return the names of the given list containing the keyword, ignoring case
private List<String> getNamesContaining(Collection<String> names, String searchKeyword) {
	List<String> namesToReturn = new LinkedList<String>();
	for(String name : names) {
		if(StringUtils.isBlank(searchKeyword) || StringUtils.containsIgnoreCase(name, searchKeyword.trim())) {
			namesToReturn.add(name);
		}
	}
	return namesToReturn;
}

//return a list for default group search
public List<String> getFromListForGroups(List<String> groupList, String searchKeyword, int page) {

	LOGGER.debug("Inside getFromListForGroups");
	if(page == -1) {
		return groupList;
	}
	return getPage(getNamesContaining(groupList, searchKeyword), page);
}

//return a total group size for default search group
public Integer getSizeOfGroupsList(List<String> groupList, String searchKeyword) {
	return getNamesContaining(groupList, searchKeyword).size();
}

//return count of groups from crowd matching the group name
public Integer getTotalGroupsSize(String groupnameSearchKeyword)
{
	EntityQuery<Group> query;

	if (StringUtils.isNotBlank(groupnameSearchKeyword)) {
		query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group())
				.with(Restriction.on(GroupTermKeys.NAME).containing(groupnameSearchKeyword)).returningAtMost(-1);
	} else {
		query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group()).returningAtMost(-1);
	}

	try {
		Iterable<Group> groups = crowdService.search(query);
		int size = 0;
		for(Group group : groups) {
			size++;
		}
		return size;
	} catch(Exception e) {
		LOGGER.debug("An error occurred while fetching the groups");
		return 0;
	}
}

// return groups according to groupname for default search groups
public List<String> getGroupsFromCrowdUsingGroupname(String groupnameSearchKeyword, int groupCount) {

	EntityQuery<Group> query;
	List<String> availableGroups = new ArrayList<String>();

	if (groupCount == -1) {
		query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group()).returningAtMost(-1);
	} else if (StringUtils.isBlank(groupnameSearchKeyword)) {
		// Otherwise groupCount is an offset, and at most 20 groups come back per page.
		query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group()).startingAt(groupCount)
				.returningAtMost(20);
	} else {
		query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group())
				.with(Restriction.on(GroupTermKeys.NAME).containing(groupnameSearchKeyword))
				.startingAt(groupCount).returningAtMost(20);
	}
	LOGGER.debug("Query for Group : " + query);
	for (Group group : crowdService.search(query)) {
		if (!availableGroups.contains(group.getName()))
			availableGroups.add(group.getName());
	}

	return availableGroups;
}

//return the users of the given list that have configured 2FA
public List<String> getListOf2FAConfiguredUsersUsingUsername(List<String> usernameList){

	List<String> twoFactorConfiguredUsers = settings.getListOf2FAConfiguredUsers();
	List<String> selectedUsers = new ArrayList<>();
	for (String username : usernameList) {
		if (twoFactorConfiguredUsers.contains(username)) {
			selectedUsers.add(username);
		}
	}
	return selectedUsers;
}

//return list with total enabled users, in which list of users selected is enabled
public List<String> getListOf2FAEnabledUsersUsingUsername(List<String> usernameList){
	return getListedNames(usernameList, settings.getEnable2FAForUsersList());
}

//return list with total enabled groups, list of groups selected is in that enabled list
public List<String> getListOf2FAEnabledGroupsUsingGroupname(List<String> groupnameList){
	return getListedNames(groupnameList, settings.getEnable2FAForGroupsList());
}

//return list with total enabled directories, list of directories selected is in that enabled list
public List<String> getListOf2FAEnabledDirectoriesUsingDirectoryname(List<String> directorynameList){
	return getListedNames(directorynameList, settings.getEnable2FAForDirectoriesList());
}

// Input order is kept and duplicates are dropped.
private List<String> getListedNames(List<String> names, List<String> enabledNames) {
	List<String> selectedNames = new ArrayList<>();
	for (String name : names) {
		if (enabledNames.contains(name) && !selectedNames.contains(name)) {
			selectedNames.add(name);
		}
	}
	return selectedNames;
}

// Both maps of emails and of full names are sorted by username, and unknown users get "" in
// both. The third map holds the configured mobile numbers. Index 0 holds emails, index 1 full
// names and index 2 mobile numbers.
public List<Map<String,String>> getUserData(List<String> usernameList) {

	List<Map<String,String>> userData= new ArrayList<>();

	Map<String,String> usernameEmailMap = new TreeMap<String,String>();
	Map<String,String> usernameFullNameMap = new TreeMap<String,String>();
	Map<String,String> usernameMobileNumberMap = new TreeMap<String,String>();
	Map<String,String> configuredMobileNumbers = this.settings.getConfiguredMobileNumbers();

	for(String username: usernameList) {
		UserProfile userProfile = userManager.getUserProfile(username);
		usernameEmailMap.put(username, userProfile != null ? userProfile.getEmail() : "");
		usernameFullNameMap.put(username, userProfile != null ? userProfile.getFullName() : "");
		usernameMobileNumberMap.put(username, StringUtils.defaultString(configuredMobileNumbers.get(username)));
	}

	userData.add(usernameEmailMap);
	userData.add(usernameFullNameMap);
	userData.add(usernameMobileNumberMap);
	return userData;
}

// The usernames of the members of the given group
public List<String> getAllUsersInGroup(String groupname) {
	List<String> users = new ArrayList<>();
	for(User user : crowdService.search(QueryBuilder.queryFor(User.class, EntityDescriptor.user())
			.childrenOf(EntityDescriptor.group()).withName(groupname).returningAtMost(-1))) {
		users.add(user.getName());
	}
	return users;
}

// The names of the groups the given user belongs to
public List<String> getAllGroupsOfUser(String username) {
	return this.pluginConfiguration.getAllGroupsOfUser(username);
}

// The usernames of the users of the given directory
public List<String> getAllUsersInDirectory(String directoryname) throws DirectoryNotFoundException {
	List<String> users = new ArrayList<>();
	for(User user : directoryManager.searchUsers(directoryManager.findDirectoryByName(directoryname).getId(),
			QueryBuilder.queryFor(User.class, EntityDescriptor.user()).returningAtMost(-1))) {
		users.add(user.getName());
	}
	return users;
}

// The names of the groups of the given directory
public List<String> getAllGroupsInDirectory(String directoryname) throws DirectoryNotFoundException {
	List<String> groups = new ArrayList<>();
	for(Group group : directoryManager.searchGroups(directoryManager.findDirectoryByName(directoryname).getId(),
			QueryBuilder.queryFor(Group.class, EntityDescriptor.group()).returningAtMost(-1))) {
		groups.add(group.getName());
	}
	return groups;
}

// The names of the directories mapped to the Crowd application itself, the same directories the
// enable-all and export actions work on
private List<String> getCrowdDirectoryNames() {
	List<String> directories = new ArrayList<>();
	try {
		for(ApplicationDirectoryMapping mapping : applicationManager.findByName("crowd").getApplicationDirectoryMappings()) {
			directories.add(mapping.getDirectory().getName());
		}
	} catch (ApplicationNotFoundException e) {
		LOGGER.error("Crowd application not found", e);
	}
	return directories;
}

// return directories according to directoryname for default search directories; -1 returns all
public List<String> getDirectoryFromCrowdUsingDirectoryname(String directorySearchKeyword, int directoryCount) {
	List<String> directories = getNamesContaining(getCrowdDirectoryNames(), directorySearchKeyword);
	return directoryCount == -1 ? directories : getPage(directories, directoryCount);
}

//return count of directories from crowd matching the directory name
public Integer getTotalDirectoriesSize(String directorySearchKeyword) {
	return getNamesContaining(getCrowdDirectoryNames(), directorySearchKeyword).size();
}

//return a list for default directory search
public List<String> getFromListForDirectories(List<String> directoryList, String searchKeyword, int page) {
	return getFromListForGroups(directoryList, searchKeyword, page);
}

//return a total directory size for default search directory
public Integer getSizeOfDirectoriesList(List<String> directoryList, String searchKeyword) {
	return getSizeOfGroupsList(directoryList, searchKeyword);
}

	// method to check if Crowd's mail server is configured or not
	public Boolean isSmtpConfigured() {
		return mailManager.isConfigured();
	}

	public String sendEmail(String subject, String body, String toMail) {

		try
		{
			// Returns "Success" or an error text. Callers test for "Success" to decide whether to
			// keep the OTP.
			if (this.settings.getCustomMailServer()) {
				// send mail via custom mail server
				LOGGER.debug("Sending Mail via Custom Mail Server");

				// The context class loader is switched to the mail library's loader so that mail
				// provider lookup works.
				ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader();
				Thread.currentThread().setContextClassLoader(Session.class.getClassLoader());
				try {
					Properties properties = new Properties();

					String protocol = this.settings.getCustomMailServerProtocol();
					String hostname = this.settings.getCustomMailServerHostName();
					Integer port = Integer.parseInt(this.settings.getCustomMailServerSmtpPort());
					// Credentials are stored encrypted, each under its own fixed key string, and are
					// decrypted only for the connection.
					String mailServerUsername = MoTwoFactorUtility.decryptString(this.settings.getCustomMailServerUsername(), "MO2FA_CUSTOM_MAIL_SERVER_USERNAME");
					String mailServerPassword = MoTwoFactorUtility.decryptString(this.settings.getCustomMailServerPassword(), "MO2FA_CUSTOM_MAIL_SERVER_PASSWORD");
					String mailFrom = this.settings.getCustomMailServerFromAddress();

					LOGGER.debug("Details: protocol = "+protocol+" hostname = "+hostname+" port = "+port+" mailFrom = "+mailFrom);

					// connect to custom server
					properties.setProperty("mail.transport.protocol", String.valueOf(protocol).toLowerCase());
					properties.setProperty("mail.smtps.host", hostname);

					if(StringUtils.equals(String.valueOf(protocol), "SMTPS")) {
						properties.setProperty("mail.smtps.auth", "true");
						properties.setProperty("mail.smtp.starttls.enable", "true");
					}else {
						properties.setProperty("mail.smtp.auth", "true");
						if(this.settings.getCustomMailServerTls()) {
							properties.setProperty("mail.smtp.starttls.enable", "true");
						}
					}

					Session sessionObject = Session.getInstance(properties);

					MimeMessage message = new MimeMessage(sessionObject);
					message.setSubject(subject);
					message.setContent(body, "text/html");
					message.setSender(new InternetAddress(mailFrom));
					message.setFrom(new InternetAddress(mailFrom));
					message.addRecipient(Message.RecipientType.TO, new InternetAddress(toMail));

					//send message
					Transport transport = sessionObject.getTransport();
					transport.connect(hostname, port, mailServerUsername, mailServerPassword);
					transport.sendMessage(message, message.getRecipients(Message.RecipientType.TO));
					transport.close();
					LOGGER.debug("mail sent");
				} finally {
					Thread.currentThread().setContextClassLoader(threadClassLoader);
				}
			}else {
				// send mail via Crowd's Mail Server
				LOGGER.debug("Sending Mail via Crowd's Mail Server");
				mailManager.sendEmail(new InternetAddress(toMail), subject, body);
				LOGGER.debug("Directly sent mail containing the OTP");
			}
		}
		catch(Exception e)
		{
			LOGGER.error("Error while sending Email :",e);
			return "Error while sending Email :"+e.getMessage();
		}
		return "Success";
	}

	// generate an OTP, send it by email and store it in the session
	public String sendOtpOnEmail(HttpServletRequest request, UserProfile crowdUser) throws Exception {

		HttpSession httpSession = request.getSession(true);
		long currentTimeInMili = System.currentTimeMillis();
		//for weak brute force protection, wait for 15 seconds before sending an OTP again
		if(isOtpSentRecently(httpSession, currentTimeInMili)) {
			LOGGER.debug("OTP mail not sent");
			return "OTP mail not sent";
		}

		String otp = randomString("0123456789", this.settings.getOtpLength());

		String body = this.settings.getEmailTemplate();
		body = StringUtils.replaceIgnoreCase(body, "$$username$$", crowdUser.getUsername());
		body = StringUtils.replaceIgnoreCase(body, "$$otp$$", otp);
		String message = sendEmail(this.settings.getEmailSubject(), body, crowdUser.getEmail());
		LOGGER.debug(" Message received from Mail server:" +message);
		// The OTP, its expiry and the send time are stored only after a successful send, so a
		// failed mail never replaces a code the user may already have. Expiry = validity minutes *
		// 60,000 + now, e.g. 5 minutes adds 300,000 ms.
		if(StringUtils.equalsIgnoreCase(message, "Success")){
			httpSession.setAttribute("otp_code",otp);
			storeOtpTimes(httpSession, currentTimeInMili);
			LOGGER.debug("Send email successfully");
		}
		return message;
	}

	// Throttles resends to one per 15 seconds per session.
	private boolean isOtpSentRecently(HttpSession session, long currentTimeInMili) {
		Object lastOtpSentTime = session.getAttribute("last_otp_sent_time");
		return lastOtpSentTime != null && currentTimeInMili - (Long) lastOtpSentTime < 15000;
	}

	private void storeOtpTimes(HttpSession session, long currentTimeInMili) {
		session.setAttribute("otp_expiry_time", this.settings.getOtpValidityDuration() * 60 * 1000 + currentTimeInMili);
		session.setAttribute("last_otp_sent_time", currentTimeInMili);
	}

	// tell the user by email that an admin has reset the user's 2FA settings
	public void sendEmailReset2fa(UserProfile crowdUser) {
		if(!isSmtpConfigured() && !this.settings.getCustomMailServer()) {
			LOGGER.debug("The 2FA reset email is not sent as no mail server is configured.");
			return;
		}
		String message = sendEmail("Your Two-Factor Authentication is reset", this.settings.getReset2faEmailTemplate(), crowdUser.getEmail());
		LOGGER.debug("Status of email sent for 2FA reset:" +message);
	}

	private void sendEmailBruteForce(HttpServletRequest request, UserProfile crowdUser) {

		// With neither Crowd SMTP nor a custom server configured, the lock still applies but no
		// mail is sent.
		if(!isSmtpConfigured() && !this.settings.getCustomMailServer()) {
			LOGGER.debug("Crowd account is temporarily locked but no mail is sent as no mail server is configured.");
			return;
		}
		String body = this.settings.getEmailTemplateBruteForce();
		body = body.replace("$$ipaddress$$", MoTwoFactorUtility.getCurrentIpAddress(request, settings));
		String message = sendEmail("Your Crowd account is temporarily locked.", body, crowdUser.getEmail());
		LOGGER.debug("Status of email sent for locked account:" +message);
	}

	private void sendAlertEmailToSoloAdmin(HttpServletRequest request, UserProfile crowdUser) {
		if(!isSmtpConfigured() && !this.settings.getCustomMailServer()) {
			LOGGER.debug("Unable to send an alert email to solo admin as no mail server is configured.");
			return;
		}
		String body = this.settings.getEmailTemplateBruteForceForSoloAdmin();
		body = body.replace("$$ipaddress$$", MoTwoFactorUtility.getCurrentIpAddress(request, settings));
		body = body.replace("$$username$$", crowdUser.getUsername());
		String message = sendEmail("Your Crowd account may be hacked.", body, crowdUser.getEmail());
		LOGGER.debug("Status of alert email sent to solo admin:" +message);
	}

	public Boolean isSmsGatewayConfigured() {

		if(StringUtils.equals(this.settings.getSmsGateway(), "lanviRio Gateway")) {
			// The named gateway needs both API key and customer key. Any other gateway needs only
			// a URL.
			return StringUtils.isNotBlank(this.settings.getApiKey()) && StringUtils.isNotBlank(this.settings.getCustomerKey());
		}
		return StringUtils.isNotBlank(this.settings.getSmsGatewayUrl());
	}

	// send an OTP by SMS using the configured gateway and store the details in the session
	public void sendOtpOnSms(HttpServletRequest request, UserProfile crowdUser, String countryCode, String mobileNumber) throws Exception {
		LOGGER.debug("countryCode: "+countryCode);
		LOGGER.debug("mobileNumber: "+mobileNumber);
		HttpSession session = request.getSession(true);
		long currentTimeInMili = System.currentTimeMillis();
		//for weak brute force protection, wait for 15 seconds before sending an OTP again
		if(isOtpSentRecently(session, currentTimeInMili)) {
			LOGGER.debug("another SMS OTP not sent as previous is send just a few seconds ago");
			return;
		}

		// With the named gateway the OTP is generated remotely and only txId is kept for later
		// validation. With a custom gateway the OTP is generated here and kept as "sms_otp_code".
		if(StringUtils.equals(this.settings.getSmsGateway(), "lanviRio Gateway")) {

			//otp over sms using lanviRioGateway
			String jsonRequestString = "{" + "\"customerKey\":\"" + this.settings.getCustomerKey() + "\" ," + "\"email\" : \" "
					+ crowdUser.getEmail() + "\" ," + "\"phone\":\"" + countryCode + mobileNumber + "\" ," + "\"authType\" : \""
					+ "SMS" + "\" ," + "\"transactionName\" : \"" + "CUSTOM-OTP-VERIFICATION" + "\"" + "}";
			JsonObject jsonResponseObject = executeVendorRequest(getPostRequestObjectForLanviRioGateway(currentTimeInMili, jsonRequestString,
					getVendorServerUrl() + "/moas/api/auth/challenge", this.settings.getCustomerKey(), this.settings.getApiKey()));

			if(jsonResponseObject == null || !jsonResponseObject.has("txId")) {
				LOGGER.error("Error in sending SMS using LanviRio Gateway. "+jsonResponseObject);
				throw new Exception("Error in sending SMS using LanviRio Gateway");
			}

			session.setAttribute("txId", jsonResponseObject.get("txId").getAsString());
			session.setAttribute("last_otp_sent_time", currentTimeInMili);
			session.setAttribute("mobileNumber", mobileNumber);
			session.setAttribute("countryCode", countryCode);
		}
		else {
			//otp over sms using custom gateway
			OkHttpClient client = new OkHttpClient();
			Request.Builder builder = new Request.Builder();
			String otp = randomString("0123456789", this.settings.getOtpLength());
			String message = this.settings.getSmsTemplate();
			message = StringUtils.replace(message, "$$username$$", crowdUser.getUsername());
			message = StringUtils.replace(message, "$$otp$$", otp);
			String phone = countryCode + mobileNumber;
			// ##phone## is country code and number joined with no separator, e.g. "1" and
			// "5550100" give "15550100". The message is URL-encoded inside the URL but inserted
			// raw into headers and body.
			String smsGatewayUrl = StringUtils.replace(this.settings.getSmsGatewayUrl(), "##phone##", phone);
			smsGatewayUrl = StringUtils.replace(smsGatewayUrl, "##message##", URLEncoder.encode(message, "UTF-8"));
			builder.url(smsGatewayUrl);
			//add headers for authentication
			String authMethod = this.settings.getOtpOverSmsGatewayAuthMethod();
			if(authMethod.contains("BASIC_AUTH")) {
				if(!this.settings.getOtpOverSmsGatewayAuthBasicauthUsername().isEmpty() && !this.settings.getOtpOverSmsGatewayAuthBasicauthPassword().isEmpty()) {
					String valueToEncode = this.settings.getOtpOverSmsGatewayAuthBasicauthUsername() + ":" + this.settings.getOtpOverSmsGatewayAuthBasicauthPassword();
					builder.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(valueToEncode.getBytes()));
				}
			}
			else if(authMethod.contains("BEARER_TOKEN")) {
				if(!this.settings.getOtpOverSmsGatewayAuthBearerToken().isEmpty())
					builder.addHeader("Authorization", "Bearer " + this.settings.getOtpOverSmsGatewayAuthBearerToken());
			}
			else if (authMethod.contains("API_KEY")) {
				if(!this.settings.getOtpOverSmsGatewayAuthAPIKey().isEmpty())
					builder.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(this.settings.getOtpOverSmsGatewayAuthAPIKey().getBytes()));
			}
			Map<String, String> headers = this.settings.getOtpOverSmsGatewayReqHeaders();
			String contentType = "";
			for (String header : headers.keySet()) {
				String value = StringUtils.replace(StringUtils.replace(headers.get(header), "##phone##", phone), "##message##", message);
				if (header.equals("Content-Type"))
					contentType = value;
				// addHeader appends, so configured headers are sent in addition to any
				// Authorization header set above.
				builder.addHeader(header, value);
			}
			String bodyContent = StringUtils.replace(StringUtils.replace(this.settings.getOtpOverSmsGatewayBody(), "##phone##", phone), "##message##", message);
			RequestBody body;
			// A JSON body must still be valid JSON after the placeholders are filled.
			if (StringUtils.isNotBlank(contentType)) {
				body = RequestBody.create(MediaType.parse(contentType), contentType.contains("json") ? new JSONObject(bodyContent).toString() : bodyContent);
			} else if (this.settings.getOtpOverSmsGatewayBodyType().equals("JSON")) {
				body = RequestBody.create(MediaType.parse("application/json"), new JSONObject(bodyContent).toString());
			} else if(this.settings.getOtpOverSmsGatewayBodyType().equals("XML")) {
				body = RequestBody.create(MediaType.parse("text/xml"), bodyContent);
			} else {
				body = RequestBody.create(MediaType.parse("text/plain"), bodyContent);
			}
			// OkHttp refuses a body on GET, so a GET gateway gets its data in the URL only.
			if (this.settings.getOtpOverSmsGatewayMethod().equals("GET")) {
				builder.get();
			} else {
				builder.method("POST", body);
			}
			Response customResponse = client.newCall(builder.build()).execute();
			String respMessage = customResponse.body().string();
			LOGGER.debug("Response for HTTP Request: " + respMessage + " and Status Code: " + customResponse.code());
			// Only a 200 stores the OTP and starts the resend throttle. Any other status throws,
			// and the session is left unchanged.
			if(customResponse.code()==200) {
				session.setAttribute("sms_otp_code",otp);
				storeOtpTimes(session, currentTimeInMili);
				session.setAttribute("mobileNumber", mobileNumber);
				session.setAttribute("countryCode", countryCode);
				LOGGER.debug("SMS sent successfully");
			}else {
				LOGGER.error("Error in sending SMS using Custom Gateway");
				throw new Exception("Error in sending SMS using Custom Gateway");
			}
		}
	}

	// The vendor's gateway, customer and licence server, named by the system property
	// lanvirio.customer.url
	private String getVendorServerUrl() {
		return System.getProperty("lanvirio.customer.url", "http://localhost:8099");
	}

	private HttpPost getPostRequestObjectForLanviRioGateway(long currentTimeInMili, String jsonRequestString, String url, String customerKey, String apiKey)
	throws NoSuchAlgorithmException {
		// The Authorization header is the hex SHA-512 of customerKey + timestamp + apiKey. The
		// Timestamp header carries the same value that was hashed, so both must come from one
		// currentTimeInMili.
		String stringToHash = customerKey + String.valueOf(currentTimeInMili) + apiKey;
		byte[] messageDigest = MessageDigest.getInstance("SHA-512").digest(stringToHash.getBytes());
		String hashValue = new BigInteger(1, messageDigest).toString(16);
		HttpPost postRequest = getJsonPostRequest(url, jsonRequestString);
		postRequest.setHeader("Customer-Key", customerKey);
		postRequest.setHeader("Timestamp", String.valueOf(currentTimeInMili));
		postRequest.setHeader("Authorization", hashValue);
		return postRequest;
	}

	private HttpPost getJsonPostRequest(String url, String jsonRequestString) {
		HttpPost postRequest = new HttpPost(url);
		postRequest.setEntity(new StringEntity(jsonRequestString, ContentType.APPLICATION_JSON));
		return postRequest;
	}

	// Sends the request to the vendor's server and returns its JSON answer, or null when no answer
	// came, the answer is no JSON object, or its status is FAILED or ERROR.
	private JsonObject executeVendorRequest(HttpPost postRequest) {
		String response = MoTwoFactorPluginConfiguration.executePostRequest(HttpClients.createDefault(), postRequest);
		LOGGER.debug("Response payload: " + response);
		try {
			JsonObject jsonResponseObject = JsonParser.parseString(response).getAsJsonObject();
			String responseStatus = jsonResponseObject.has("status") ? jsonResponseObject.get("status").getAsString() : "";
			if(StringUtils.equals(responseStatus, "FAILED") || StringUtils.equals(responseStatus, "ERROR")) {
				LOGGER.error("Request refused: " + jsonResponseObject.get("message"));
				return null;
			}
			return jsonResponseObject;
		} catch (Exception e) {
			LOGGER.error("Invalid response from " + postRequest.getURI());
			return null;
		}
	}

	// validate an OTP sent via the gateway
	public Boolean validateOtpUsingLanviRioGateway(long currentTimeInMili, String otp, String txId) throws Exception {
		String jsonRequestString = "{" + "\"txId\":\"" + txId + "\"," + "\"token\":\"" + otp + "\"" + "}";
		// true only for an answer whose status is neither FAILED nor ERROR.
		return executeVendorRequest(getPostRequestObjectForLanviRioGateway(currentTimeInMili, jsonRequestString,
				getVendorServerUrl() + "/moas/api/auth/validate", this.settings.getCustomerKey(), this.settings.getApiKey())) != null;
	}

	public Boolean isDuoPushNotificationSettingsConfigured() {

		return (StringUtils.isNotBlank(this.settings.getDuoPushNotificationIntegrationKey()) && StringUtils.isNotBlank(this.settings.getDuoPushNotificationSecretKey())
							&& StringUtils.isNotBlank(this.settings.getDuoPushNotificationHostName()));
	}

	// check the Duo integration and secret key against the Duo host before they are saved
	public boolean isValidIntegrationKeyAndSecretKey(String integrationKey, String secretKey, String hostName) {
		try {
			Http duoHttp = new Http("GET", hostName, "/auth/v2/check");
			duoHttp.signRequest(integrationKey, secretKey);
			// executeJSONRequest throws unless Duo answers with stat OK.
			duoHttp.executeJSONRequest();
			return true;
		} catch (Exception e) {
			LOGGER.error("Invalid Duo credentials : " + e);
			return false;
		}
	}

	public JsonObject sendDuoPushNotificationPreauth(String username, HttpServletRequest request) {

		try {
			LOGGER.debug("Calling sendDuoPushNotificationPreauth");

			//create http req for /auth/v2/preauth api
			Http duoHttp = new Http("POST", this.settings.getDuoPushNotificationHostName(), "/auth/v2/preauth");
			// All parameters are added before signRequest, as the request signature covers them.
			duoHttp.addParam("username", username);
			duoHttp.addParam("ipaddr", MoTwoFactorUtility.getCurrentIpAddress(request, settings));
			duoHttp.signRequest(this.settings.getDuoPushNotificationIntegrationKey(), this.settings.getDuoPushNotificationSecretKey());

			String httpResponse = duoHttp.executeRequestRaw();
			LOGGER.debug("httpResponse inside Push Preauth: "+httpResponse);

			// Duo wraps the payload in "response". Only "result" and "enroll_portal_url" are
			// passed on, and any failure returns null.
			JsonObject responseJsonObject = JsonParser.parseString(httpResponse).getAsJsonObject().get("response").getAsJsonObject();
			JsonObject result = new JsonObject();
			for(String property : Arrays.asList("result", "enroll_portal_url")) {
				if(responseJsonObject.has(property)) {
					result.addProperty(property, responseJsonObject.get(property).getAsString());
				}
			}
			return result;
		}
		catch (Exception e) {
			LOGGER.error(""+e);
			return null;
		}
	}

	public Boolean sendDuoPushNotificationAuth(String username, HttpServletRequest request) {
		LOGGER.debug("Calling sendDuoPushNotificationAuth");
		return sendDuoAuth(username, "push", request);
	}

	public Boolean sendDuoPhoneCallAuth(String username, HttpServletRequest request) {
		LOGGER.debug("Calling sendDuoPhoneCallAuth");
		// Same call as the push request, but with factor "mobile_otp".
		return sendDuoAuth(username, "mobile_otp", request);
	}

	private Boolean sendDuoAuth(String username, String factor, HttpServletRequest request) {

		//create http req for /auth/v2/auth api
		Http duoHttp = new Http("POST", this.settings.getDuoPushNotificationHostName(), "/auth/v2/auth");
		duoHttp.addParam("username", username);
		duoHttp.addParam("factor", factor);
		duoHttp.addParam("hostname", "Crowd Server");
		duoHttp.addParam("device", "auto");
		duoHttp.addParam("ipaddr", MoTwoFactorUtility.getCurrentIpAddress(request, settings));

		try {
			duoHttp.signRequest(this.settings.getDuoPushNotificationIntegrationKey(), this.settings.getDuoPushNotificationSecretKey());

			String httpResponse = duoHttp.executeRequestRaw();
			LOGGER.debug("httpResponse inside Duo Auth: "+httpResponse);

			JsonObject responseJsonObject = JsonParser.parseString(httpResponse).getAsJsonObject().get("response").getAsJsonObject();
			// Only a result of "allow" counts as success. Errors and missing results give false.
			if(responseJsonObject.has("result")) {
				return StringUtils.equalsIgnoreCase("allow", responseJsonObject.get("result").getAsString());
			}
		}
		catch (Exception e) {
			LOGGER.error(""+e);
		}
		return Boolean.FALSE;
	}

	public String getInlineRegistrationBackupMethodUrl(HttpServletRequest request, List<String> configuredMethodsByUser, String username) {
		String url = "";
		List<String> remainingMethods = new ArrayList<>();
		// Remaining = enabled backup methods, allowed for the user, not yet configured. None gives
		// "". One gives its registration URL. Two or more give the list page. The session flag is
		// set only when a URL was found.
		for(String method : this.settings.getBackupMethodForUserList()) {
			if(!configuredMethodsByUser.contains(method) && isPageAllowed(method, username)) {
				remainingMethods.add(method);
			}
		}
		if(remainingMethods.size() == 0) {
			LOGGER.debug("No backup method Enabled or backup method is already configured.");
			return url;
		}
		if (remainingMethods.size() == 1) {
			String inlineRegistrationUrl = this.settings.getInlineRegistrationUrls().get(remainingMethods.get(0));
			if(inlineRegistrationUrl != null) {
				LOGGER.debug("Redirecting to "+ remainingMethods.get(0));
				url = this.pluginConfiguration.getBaseUrl().concat(inlineRegistrationUrl);
			}
		}else {
			LOGGER.debug("Redirecting to Backup Method List");
			url = this.pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/inlineregistration_backupmethodlist");
		}
		if(StringUtils.isNotBlank(url)) {
			request.getSession().setAttribute("considering_backup_method", true);
		}
		return url;
	}

	//save advanced second factor settings
	public void saveAdvanced2FASettings(Boolean enableBruteForceProtection, String bruteForceNumberOfAttempts, String bruteForceTimeInterval, String bruteForceCustomTimeInterval,
			String bruteForceCustomTimeDuration, String emailTemplateBruteForce, Boolean enableRememberMeDevice, String rememberMeDeviceDuration,
			Boolean allowUserSpecificRememberMeDeviceDuration, Boolean bypass2faAfterCrowdSso, String secretKeyForOneTime2FAValidation, String bypass2FACookieDomain,
			Boolean ignore2FAAfterSso, String skip2faUrls, Map<String,String> groupsWithAdminPagesAccess, Boolean multiLingualSupportToggle,
			Boolean allowToReconfigureMethod, Boolean enableEnforceCurrentMethod, String primaryMethodForUser, Boolean showAllConfiguredMethodsDirectly,
			Boolean showRemaining2FAMethodsAfterConfiguration, String keyProvidedByCrowdSso, Boolean redirectionBasedOnAbsoluteUrl,
			Map<String,String> mfaMethodsBasedOnGroups, List<String> fallBackMethods, HttpServletRequest request) {

		LOGGER.debug("Saving Advanced Two Factor Settings : , enableRememberMeDevice : "+enableRememberMeDevice+", rememberMeDeviceDuration : "+rememberMeDeviceDuration+
						", enableBruteForceProtection : "+enableBruteForceProtection+", bruteForceNumberOfAttempts : "+bruteForceNumberOfAttempts+
						", bruteForceTimeInterval : "+bruteForceTimeInterval+ ", skip2faUrls : "+skip2faUrls +", ignore2FAAfterSso:"+ignore2FAAfterSso+
						", keyProvidedByCrowdSso:****, bypass2faAfterCrowdSso : "+bypass2faAfterCrowdSso+", bypass2FACookieDomain : "+bypass2FACookieDomain+
						", mfaMethodsBasedOnGroups : "+mfaMethodsBasedOnGroups+", fallBackMethods : "+fallBackMethods);

		//for admins page audit logs
		StringBuilder details1 = new StringBuilder();

		// Each audit comparison reads the stored value before the matching setter runs. Moving a
		// setter above its check would make the change invisible to the audit log.
		if (BooleanUtils.toBoolean(enableRememberMeDevice) != settings.getEnableRememberMeDevice() ||
			rememberMeDeviceDuration != null && Integer.parseInt(rememberMeDeviceDuration) != settings.getRememberMeDeviceDuration()) {
			if(BooleanUtils.toBoolean(enableRememberMeDevice) != settings.getEnableRememberMeDevice()) {
				details1.append("Remember My Device for Users" + ":" + BooleanUtils.toBoolean(enableRememberMeDevice));
				details1.append("////");
			}
			if ( rememberMeDeviceDuration != null && Integer.parseInt(rememberMeDeviceDuration) != settings.getRememberMeDeviceDuration() ) {
				details1.append("Expiry Time (in Days)" + ":" + Integer.parseInt(rememberMeDeviceDuration));
				details1.append("////");
			}
			this.storeAdminsAuditLogs("-", BooleanUtils.toBoolean(enableRememberMeDevice) ? "Enabled Remember My Device" : "Disabled Remember My Device", details1.toString(), request);
		}

		settings.setEnableRememberMeDevice(enableRememberMeDevice);
		if (BooleanUtils.toBoolean(enableRememberMeDevice)) {
			// The duration is parsed and saved only while the feature is enabled. Disabling keeps
			// the previous duration.
			settings.setRememberMeDeviceDuration(Integer.parseInt(rememberMeDeviceDuration));
			settings.setAllowUserSpecificRememberMeDeviceDuration(allowUserSpecificRememberMeDeviceDuration);
		}

		details1 = new StringBuilder();
		if (BooleanUtils.toBoolean(enableBruteForceProtection) != settings.getEnableBruteForceProtection() || (bruteForceNumberOfAttempts != null && Integer.parseInt(bruteForceNumberOfAttempts) != settings.getBruteForceNumberOfAttempts())||
				(bruteForceTimeInterval != null && !bruteForceTimeInterval.equals(settings.getBruteForceTimeInterval())) ) {
			if(BooleanUtils.toBoolean(enableBruteForceProtection) != settings.getEnableBruteForceProtection()) {
				details1.append("Brute Force Protection" + ":" + BooleanUtils.toBoolean(enableBruteForceProtection));
				details1.append("////");
			}
			if ( bruteForceNumberOfAttempts != null && Integer.parseInt(bruteForceNumberOfAttempts) != settings.getBruteForceNumberOfAttempts() ) {
				details1.append("Number of Attempts" + ":" + bruteForceNumberOfAttempts);
				details1.append("////");
			}
			if ( bruteForceTimeInterval != null && !bruteForceTimeInterval.equals(settings.getBruteForceTimeInterval()) ) {
				details1.append("User Locked out Period" + ":" + bruteForceTimeInterval);
				details1.append("////");
			}
			this.storeAdminsAuditLogs("-", BooleanUtils.toBoolean(enableBruteForceProtection) ? "Enabled Brute Force Protection" : "Disabled Brute Force Protection", details1.toString(), request);
		}
		settings.setEnableBruteForceProtection(enableBruteForceProtection);
		// All brute-force fields are written only when protection is on, and
		// bruteForceNumberOfAttempts and bruteForceCustomTimeDuration must both parse as integers
		// then.
		if (BooleanUtils.toBoolean(enableBruteForceProtection)) {
			settings.setBruteForceNumberOfAttempts(Integer.parseInt(bruteForceNumberOfAttempts));
			settings.setBruteForceTimeInterval(bruteForceTimeInterval);
			settings.setBruteForceCustomTimeInterval(bruteForceCustomTimeInterval);
			settings.setBruteForceCustomTimeDuration(Integer.parseInt(bruteForceCustomTimeDuration));
			settings.setEmailTemplateBruteForce(emailTemplateBruteForce);
		}

		modifyAndSaveStringOfSkip2FAUrls(skip2faUrls, request);

		details1 = new StringBuilder();
		if(BooleanUtils.toBoolean(bypass2faAfterCrowdSso) != settings.getBypass2faAfterCrowdSso() || (StringUtils.isNotBlank(bypass2FACookieDomain) && !StringUtils.equals(bypass2FACookieDomain, settings.getBypass2FACookieDomain()))) {
			if(BooleanUtils.toBoolean(bypass2faAfterCrowdSso) != settings.getBypass2faAfterCrowdSso()) {
				details1.append("one Time 2FA Validation" + ":" + BooleanUtils.toBoolean(bypass2faAfterCrowdSso));
				details1.append("////");
			}
			if (StringUtils.isNotBlank(bypass2FACookieDomain) && !StringUtils.equals(bypass2FACookieDomain, settings.getBypass2FACookieDomain())) {
				details1.append("Crowd SSO Domain" + ":" + bypass2FACookieDomain);
				details1.append("////");
			}
			this.storeAdminsAuditLogs("-", BooleanUtils.toBoolean(bypass2faAfterCrowdSso) ? "Enabled one Time 2FA Validation" : "Disabled one Time 2FA Validation", details1.toString(), request);
		}

		settings.setBypass2faAfterCrowdSso(bypass2faAfterCrowdSso);
		if (BooleanUtils.toBoolean(bypass2faAfterCrowdSso)) {
			settings.setSecretKeyForOneTime2FAValidation(secretKeyForOneTime2FAValidation);
			settings.setBypass2FACookieDomain(bypass2FACookieDomain);
		}

		details1 = new StringBuilder();
		if(BooleanUtils.toBoolean(ignore2FAAfterSso) != settings.getIgnore2FAAfterSso()
				|| (StringUtils.isNotBlank(keyProvidedByCrowdSso) && !StringUtils.equals(keyProvidedByCrowdSso, settings.getSecretKeyProvidedByCrowdSso()))) {
			if(BooleanUtils.toBoolean(ignore2FAAfterSso) != settings.getIgnore2FAAfterSso())
			{
				details1.append("Skip 2FA for Crowd SSO Users : " +BooleanUtils.toBoolean(ignore2FAAfterSso));
				details1.append("//// ////");
			}
			// Only "Updated" goes into the audit text, so the secret never reaches the admin log.
			if(StringUtils.isNotBlank(keyProvidedByCrowdSso) && !StringUtils.equals(keyProvidedByCrowdSso, settings.getSecretKeyProvidedByCrowdSso()))
			{
				details1.append("Secret Key Provided by Crowd SSO: Updated");
				details1.append("//// ////");
			}
			this.storeAdminsAuditLogs("-","Updated Skip 2FA on SSO",details1.toString(),request);
		}
		settings.setIgnore2FAAfterSso(ignore2FAAfterSso);
		if(BooleanUtils.toBoolean(ignore2FAAfterSso))
		{
			settings.setSecretKeyProvidedByCrowdSso(keyProvidedByCrowdSso);
		}

		auditToggle(allowToReconfigureMethod, settings.getAllowToReconfigureConfigured2faMethod(), "Allow to Reconfigure 2fa method", request);
		settings.setAllowToReconfigureConfigured2faMethod(allowToReconfigureMethod);

		if(BooleanUtils.toBoolean(enableEnforceCurrentMethod) != settings.getEnableEnforce2faMethodForUser()
				|| (BooleanUtils.toBoolean(enableEnforceCurrentMethod) && !StringUtils.equalsIgnoreCase(primaryMethodForUser, settings.getPrimary2faMethodForUser())))
		{
			details1 = new StringBuilder();
			details1.append("Enforce 2fa Method: " + BooleanUtils.toBoolean(enableEnforceCurrentMethod));
			details1.append("//// ////");
			if (BooleanUtils.toBoolean(enableEnforceCurrentMethod))
			{
				details1.append("Method: " + primaryMethodForUser);
				details1.append("//// ////");
			}
			String action = BooleanUtils.toBoolean(enableEnforceCurrentMethod) == settings.getEnableEnforce2faMethodForUser() ? "Updated primary 2fa method"
					: BooleanUtils.toBoolean(enableEnforceCurrentMethod) ? "Enabled Enforce current method" : "Disabled Enforce current method";
			this.storeAdminsAuditLogs("-", action, details1.toString(), request);
		}
		settings.setEnableEnforce2faMethodForUser(enableEnforceCurrentMethod);
		if(BooleanUtils.toBoolean(enableEnforceCurrentMethod))
		{
			settings.setPrimary2faMethodForUser(primaryMethodForUser);
		}

		auditToggle(showAllConfiguredMethodsDirectly, settings.getShowAllConfiguredMethodToUser(), "Show all configured methods to user", request);
		settings.setShowAllConfiguredMethodToUser(showAllConfiguredMethodsDirectly);

		auditToggle(showRemaining2FAMethodsAfterConfiguration, settings.getShowRemaining2FAMethodsAfterInlineRegistration(), "Show Remaining 2fa methods after configuration", request);
		settings.setShowRemaining2FAMethodsAfterInlineRegistration(showRemaining2FAMethodsAfterConfiguration);

		settings.setGroupsWithAdminPagesAccess(groupsWithAdminPagesAccess);

		auditToggle(multiLingualSupportToggle, settings.getMultiLingualSupportToggle(), "Multilingual Support for Users", request);
		settings.setMultiLingualSupportToggle(multiLingualSupportToggle);

		auditToggle(redirectionBasedOnAbsoluteUrl, settings.getRedirectionBasedOnAbsoluteUrl(), "Redirection based on absolute URL", request);
		settings.setRedirectionBasedOnAbsoluteUrl(redirectionBasedOnAbsoluteUrl);

		if(!mfaMethodsBasedOnGroups.equals(settings.getMfaMethodsBasedOnGroupsMap()) || !fallBackMethods.equals(settings.getFallBackMethods()))
		{
			this.storeAdminsAuditLogs("-","Updated 2FA Methods Based on Groups","Methods : "+mfaMethodsBasedOnGroups+"////Fall back methods : "+fallBackMethods,request);
		}
		// Both are stored as new modifiable objects, as the callers of the getters change them.
		settings.setMfaMethodsBasedOnGroupsMap(new HashMap<>(mfaMethodsBasedOnGroups));
		settings.setFallBackMethods(new ArrayList<>(fallBackMethods));
	}

	// Writes an "Enabled <name>" or "Disabled <name>" audit entry when the toggle changes.
	private void auditToggle(Boolean newValue, Boolean storedValue, String name, HttpServletRequest request) {
		if(BooleanUtils.toBoolean(newValue) != BooleanUtils.toBoolean(storedValue))
		{
			this.storeAdminsAuditLogs("-", (BooleanUtils.toBoolean(newValue) ? "Enabled " : "Disabled ") + name, "-", request);
		}
	}

	//add the given ';' separated urls to the skip 2FA url list
	public void modifyAndSaveStringOfSkip2FAUrls(String skip2FAUrls) {
		modifyAndSaveStringOfSkip2FAUrls(skip2FAUrls, null);
	}

	private void modifyAndSaveStringOfSkip2FAUrls(String skip2FAUrls, HttpServletRequest request) {

		List<String> skip2FAForGivenUrlList = settings.getSkip2FAForGivenUrlList();
		// Entries are split on ';' and trimmed. Blanks and entries already in the list are
		// skipped, e.g. "a; b;;a" adds "a" and "b". URLs are only added here, never removed. Audit
		// entries are written only when a request is present.
		for(String url : StringUtils.defaultString(skip2FAUrls).split(";")) {
			url = StringUtils.trim(url);
			if (!url.isEmpty() && !skip2FAForGivenUrlList.contains(url)) {
				if(request!=null) {
					this.storeAdminsAuditLogs(url,"Added Skip 2FA for API","-", request);
				}
				skip2FAForGivenUrlList.add(url);
			}
		}
		settings.setSkip2FAForGivenUrlList(skip2FAForGivenUrlList);
	}

	//save templates
	public void save2FATemplateSettings(String welcomeMessageTemplate,
			String configureGoogleAuthenticatorTemplate, String validateGoogleAuthenticatorTemplate,
			String configureSecurityQuestionTemplate, String validateSecurityQuestionTemplate,
			String configureOtpOverEmailTemplate, String validateOtpOverEmailTemplate,
			String configureOtpOverSmsTemplate, String validateOtpOverSmsTemplate,
			String configureDuoPushNotificationTemplate, String validateDuoPushNotificationTemplate,
			String configureHardwareTokenTemplate, String validateHardwareTokenTemplate,
			String configureWebAuthenticationTemplate, String validateWebAuthenticationTemplate,
			String configureBackupCodeTemplate, String validateBackupCodeTemplate,
			String lockedUsersTemplate, String blocklistIpTemplate,
			String inlineRegistration_2faMethodListTemplate, String inlineRegistration_backupMethodListTemplate,
			String inlineRegistration_remaining2faMethodsListTemplate, String validate_2faMethodListTemplate,
			List<String> securityQuestionsList, HttpServletRequest request) {
		LOGGER.debug("Calling save2FATemplateSettings");
		StringBuilder details1 = new StringBuilder();
		details1.append("Updated templates for://// ////");

		// Only changed templates are written and listed in the audit detail.
		if(!pluginSettings.getWelcomeMessageTemplate().equals(welcomeMessageTemplate))
		{
			details1.append("Welcome Prompt////");
			pluginSettings.setWelcomeMessageTemplate(welcomeMessageTemplate);
		}
		if(!pluginSettings.getInlineRegistration_2faMethodListTemplate().equals(inlineRegistration_2faMethodListTemplate))
		{
			details1.append("Inline Registration 2FA Method List////");
			pluginSettings.setInlineRegistration_2faMethodListTemplate(inlineRegistration_2faMethodListTemplate);
		}
		if(!pluginSettings.getValidate_2faMethodListTemplate().equals(validate_2faMethodListTemplate))
		{
			details1.append("Validate 2FA Method List////");
			pluginSettings.setValidate_2faMethodListTemplate(validate_2faMethodListTemplate);
		}
		if(!pluginSettings.getInlineRegistration_backupMethodListTemplate().equals(inlineRegistration_backupMethodListTemplate))
		{
			details1.append("Inline Registration Backup Method////");
			pluginSettings.setInlineRegistration_backupMethodListTemplate(inlineRegistration_backupMethodListTemplate);
		}
		if(!pluginSettings.getInlineRegistration_remaining2faMethodsListTemplate().equals(inlineRegistration_remaining2faMethodsListTemplate))
		{
			details1.append("Inline Registration Remaining 2FA Method List////");
			pluginSettings.setInlineRegistration_remaining2faMethodsListTemplate(inlineRegistration_remaining2faMethodsListTemplate);
		}
		if(!pluginSettings.getConfigureGoogleAuthenticatorTemplate().equals(configureGoogleAuthenticatorTemplate))
		{
			details1.append("Configure Mobile Authenticator ////");
			pluginSettings.setConfigureGoogleAuthenticatorTemplate(configureGoogleAuthenticatorTemplate);
		}
		if(!pluginSettings.getValidateGoogleAuthenticatorTemplate().equals(validateGoogleAuthenticatorTemplate))
		{
			details1.append("Validate Mobile Authenticator ////");
			pluginSettings.setValidateGoogleAuthenticatorTemplate(validateGoogleAuthenticatorTemplate);
		}
		if(!pluginSettings.getConfigureSecurityQuestionTemplate().equals(configureSecurityQuestionTemplate))
		{
			details1.append("Configure Security Question  ////");
			pluginSettings.setConfigureSecurityQuestionTemplate(configureSecurityQuestionTemplate);
		}
		if(!pluginSettings.getValidateSecurityQuestionTemplate().equals(validateSecurityQuestionTemplate))
		{
			details1.append("Validate Security Question  ////");
			pluginSettings.setValidateSecurityQuestionTemplate(validateSecurityQuestionTemplate);
		}
		if(!pluginSettings.getConfigureOtpOverEmailTemplate().equals(configureOtpOverEmailTemplate))
		{
			details1.append("Configure OTP Over Email  ////");
			pluginSettings.setConfigureOtpOverEmailTemplate(configureOtpOverEmailTemplate);
		}
		if(!pluginSettings.getValidateOtpOverEmailTemplate().equals(validateOtpOverEmailTemplate))
		{
			details1.append("Validate OTP Over Email  ////");
			pluginSettings.setValidateOtpOverEmailTemplate(validateOtpOverEmailTemplate);
		}
		if(!pluginSettings.getConfigureBackupCodeTemplate().equals(configureBackupCodeTemplate))
		{
			details1.append("Configure Backup Code  ////");
			pluginSettings.setConfigureBackupCodeTemplate(configureBackupCodeTemplate);
		}
		if(!pluginSettings.getValidateBackupCodeTemplate().equals(validateBackupCodeTemplate))
		{
			details1.append("Validate Backup Code  ////");
			pluginSettings.setValidateBackupCodeTemplate(validateBackupCodeTemplate);
		}
		if(!pluginSettings.getLockedUserTemplate().equals(lockedUsersTemplate))
		{
			details1.append("Locked Users Template  ////");
			pluginSettings.setLockedUserTemplate(lockedUsersTemplate);
		}
		if(!pluginSettings.getBlocklistIpTemplate().equals(blocklistIpTemplate))
		{
			details1.append("Blocklist IP Template  ////");
			pluginSettings.setBlocklistIpTemplate(blocklistIpTemplate);
		}
		// The page shows the U2F configure template, while Yubikey registration renders the
		// WebAuthn hardware token one, so an edit is stored under both.
		if(!pluginSettings.getConfigureU2FHardwareTokenTemplate().equals(configureHardwareTokenTemplate))
		{
			details1.append("Configure Yubikey Hardware Token  ////");
			pluginSettings.setConfigureU2FHardwareTokenTemplate(configureHardwareTokenTemplate);
			pluginSettings.setConfigureWebAuthnHardwareTokenTemplate(configureHardwareTokenTemplate);
		}
		if(!pluginSettings.getValidateWebAuthnHardwareTokenTemplate().equals(validateHardwareTokenTemplate))
		{
			details1.append("Validate Yubikey Hardware Token  ////");
			pluginSettings.setValidateWebAuthnHardwareTokenTemplate(validateHardwareTokenTemplate);
		}
		if(!pluginSettings.getConfigureOtpOverSmsTemplate().equals(configureOtpOverSmsTemplate))
		{
			details1.append("Configure OTP over SMS  ////");
			pluginSettings.setConfigureOtpOverSmsTemplate(configureOtpOverSmsTemplate);
		}
		if(!pluginSettings.getValidateOtpOverSmsTemplate().equals(validateOtpOverSmsTemplate))
		{
			details1.append("Validate OTP over SMS  ////");
			pluginSettings.setValidateOtpOverSmsTemplate(validateOtpOverSmsTemplate);
		}
		if(!pluginSettings.getConfigureWebAuthnAs2faMethodTemplate().equals(configureWebAuthenticationTemplate))
		{
			details1.append("Configure Web Authentication  ////");
			pluginSettings.setConfigureWebAuthnAs2faMethodTemplate(configureWebAuthenticationTemplate);
		}
		if(!pluginSettings.getValidateWebAuthnAs2faMethodTemplate().equals(validateWebAuthenticationTemplate))
		{
			details1.append("Validate Web Authentication  ////");
			pluginSettings.setValidateWebAuthnAs2faMethodTemplate(validateWebAuthenticationTemplate);
		}
		if(!pluginSettings.getConfigureDuoPushNotificationTemplate().equals(configureDuoPushNotificationTemplate))
		{
			details1.append("Configure Duo Push Notification  ////");
			pluginSettings.setConfigureDuoPushNotificationTemplate(configureDuoPushNotificationTemplate);
		}
		if(!pluginSettings.getValidateDuoPushNotificationTemplate().equals(validateDuoPushNotificationTemplate))
		{
			details1.append("Validate Duo Push Notification  ////");
			pluginSettings.setValidateDuoPushNotificationTemplate(validateDuoPushNotificationTemplate);
		}

		//if no questions are configured
		if(securityQuestionsList.size() == 0) {
			securityQuestionsList = MoTwoFactorUtility.getQuestionList();
		}
		settings.setSecurityQuestionsList(securityQuestionsList);

		if(details1.length() > 31)
			this.storeAdminsAuditLogs("-","Updated Look and Feel Tab",details1.toString(),request);
	}

	// Builds the CSV of the end users' audit logs matching the filters and adds their rows to the
	// given list. With clearLogs true and read-write access to the audit logs, the logs are cleared
	// once exported.
	public String exportAuditLogs(String action, String period, String username, String ip, List<HashMap> filteredAuditLogsList, String clearLogs,
			HttpServletRequest request, HttpServletResponse response) {

		SimpleDateFormat formatter = new SimpleDateFormat(" dd MMM yyyy HH:mm:ss z");
		for(MoLogEntity moLogEntity : moLogEntityService.getLogs(1, action, period, username, ip, -1)) {
			HashMap<String,String> moLogEntityHash = new HashMap<>();
			moLogEntityHash.put("user", moLogEntity.getUserName());
			moLogEntityHash.put("dateTime", formatter.format(moLogEntity.getDateAndTime()));
			moLogEntityHash.put("ipAddress", moLogEntity.getIpAddress());
			moLogEntityHash.put("action", moLogEntity.getAction());
			moLogEntityHash.put("type", moLogEntity.getLoginMethod());
			filteredAuditLogsList.add(moLogEntityHash);
		}
		if(BooleanUtils.toBoolean(clearLogs) && StringUtils.equals(getPageAccessForCurrentUser("Audit_Logs"), "readwrite")) {
			moLogEntityService.delete(0);
			this.storeAdminsAuditLogs("-", "Cleared Authentication logs", "", request);
		}
		this.storeAdminsAuditLogs("Authentication Audit Logs", "Export Logs", "-", request);

		return getCsv(Arrays.asList("Sr.no", "Username", "Date", "IP Address", "Action", "2FA Method"),
				Arrays.asList("user", "dateTime", "ipAddress", "action", "type"), filteredAuditLogsList);
	}

	// Builds the CSV of the admins' audit logs matching the filters and adds their rows to the given
	// list. With clearLogs true, and read-write access to the audit logs page, the logs are cleared
	// once exported.
	public String exportAdminAuditLogs(String performedBy, String performedOn, String details, String action, String period, List<HashMap> filteredAdminsAuditLogsList,
			String clearLogs, String pageAccess, HttpServletRequest request, HttpServletResponse response) {

		SimpleDateFormat formatter = new SimpleDateFormat(" dd MMM yyyy HH:mm:ss z");
		for(MoAdminsLogEntity moAdminsLogEntity : moAdminsAuditService.getLogs(1, action, performedOn, performedBy, period, details, -1)) {
			HashMap<String,String> moAdminsLogEntityHash = new HashMap<>();
			moAdminsLogEntityHash.put("performedOn", moAdminsLogEntity.getPerformedOn());
			moAdminsLogEntityHash.put("dateTime", formatter.format(moAdminsLogEntity.getDateAndTime()));
			moAdminsLogEntityHash.put("details", moAdminsLogEntity.getMoreDetails());
			moAdminsLogEntityHash.put("action", moAdminsLogEntity.getAction());
			moAdminsLogEntityHash.put("performedBy", moAdminsLogEntity.getPerformedBy());
			filteredAdminsAuditLogsList.add(moAdminsLogEntityHash);
		}
		if(BooleanUtils.toBoolean(clearLogs) && StringUtils.equals(pageAccess, "readwrite")) {
			moAdminsAuditService.deleteLogs();
			this.storeAdminsAuditLogs("-", "Cleared Configuration logs", "", request);
		}
		this.storeAdminsAuditLogs("Configuration Audit Logs", "Export Logs", "-", request);

		return getCsv(Arrays.asList("Sr.no", "Action", "Performed On", "Performed By", "Date", "More Details"),
				Arrays.asList("action", "performedOn", "performedBy", "dateTime", "details"), filteredAdminsAuditLogsList);
	}

	// A date row, the header row, then one row per log numbered from 1, with the given keys as
	// columns.
	private String getCsv(List<String> header, List<String> keys, List<HashMap> logs) {
		StringBuilder csv = new StringBuilder(",,Date : " + new Date(System.currentTimeMillis()) + "\n");
		csv.append(String.join(",", header)).append("\n");
		int listCounter = 0;
		for(HashMap log : logs) {
			StringJoiner stringJoiner = new StringJoiner(",");
			stringJoiner.add(String.valueOf(++listCounter));
			for(String key : keys) {
				stringJoiner.add(String.valueOf(log.get(key)));
			}
			csv.append(stringJoiner.toString()).append("\n");
		}
		return csv.toString();
	}

	// log in to the vendor's customer server with the admin's account there. A refused or failed
	// call throws, and nothing is stored.
	public Customer fetchCustomer(String email, String password) {
		JsonObject request = new JsonObject();
		request.addProperty("email", email);
		request.addProperty("password", password);
		JsonObject response = executeVendorRequest(getJsonPostRequest(getVendorServerUrl() + "/customer/login", request.toString()));
		if(response == null || !response.has("customerId") || !response.has("apiKey") || !response.has("tokenKey")) {
			throw new MoTwoFactorCommonPluginException("Invalid customer account");
		}
		return new Customer(response.get("customerId").getAsLong(), email, response.get("apiKey").getAsString(), response.get("tokenKey").getAsString());
	}

	// verify the licence key of the registered customer with the vendor's licence server. Only a
	// verified key is stored, with its type, expiry date and number of users. A refused or failed
	// call leaves the licence unverified.
	public Boolean verifyLicense(MoTwoFactorCrowdPluginSettings pluginSettings, String licenseKey) {
		JsonObject request = new JsonObject();
		request.addProperty("customerId", pluginSettings.getCustomerID());
		request.addProperty("licenseKey", licenseKey);
		JsonObject response = executeLicenseRequest(pluginSettings, "/license/verify", request);
		if(response == null || !response.has("licenseExpireDate") || !response.has("licencedUsers")) {
			LOGGER.debug("License verification failed");
			pluginSettings.setLicenseVerified(false);
			return false;
		}
		pluginSettings.setCustomerLicenseKey(licenseKey);
		pluginSettings.setLicenseType(response.has("licenseType") ? response.get("licenseType").getAsString() : "");
		pluginSettings.setLicenseExpireDate(response.get("licenseExpireDate").getAsString());
		pluginSettings.setLicencedUsers(response.get("licencedUsers").getAsInt());
		pluginSettings.setLicenseVerified(true);
		return true;
	}

	// the licence holds while the number of Crowd users is within the licensed number, or for a
	// trial licence
	public Boolean checkLicenseCondition() {
		return !BooleanUtils.toBoolean(pluginSettings.isNoOfUserExceed()) || BooleanUtils.toBoolean(pluginSettings.isTrialLicense());
	}

	// fetch the number of licensed users of the registered customer. A refused or failed call
	// throws.
	public void getLicencedUsers(MoTwoFactorCrowdPluginSettings pluginSettings) {
		JsonObject request = new JsonObject();
		request.addProperty("customerId", pluginSettings.getCustomerID());
		request.addProperty("licenseKey", pluginSettings.getCustomerLicenseKey());
		JsonObject response = executeLicenseRequest(pluginSettings, "/license/users", request);
		if(response == null || !response.has("licencedUsers")) {
			throw new MoTwoFactorCommonPluginException("License not found");
		}
		pluginSettings.setLicencedUsers(response.get("licencedUsers").getAsInt());
	}

	// tell the vendor's server that this instance leaves the customer account, and remove the
	// stored account whatever the answer
	public void deactivateAndRemoveCustomerAccount() {
		JsonObject request = new JsonObject();
		request.addProperty("customerId", pluginSettings.getCustomerID());
		request.addProperty("licenseKey", pluginSettings.getCustomerLicenseKey());
		executeLicenseRequest(pluginSettings, "/customer/deactivate", request);
		pluginSettings.removeCustomerAccount();
	}

	// Licence calls are signed like the gateway calls, with the customer id and API key.
	private JsonObject executeLicenseRequest(MoTwoFactorCrowdPluginSettings pluginSettings, String path, JsonObject request) {
		try {
			return executeVendorRequest(getPostRequestObjectForLanviRioGateway(System.currentTimeMillis(), request.toString(),
					getVendorServerUrl() + path, pluginSettings.getCustomerID(), pluginSettings.getCustomerAPIKey()));
		} catch (NoSuchAlgorithmException e) {
			LOGGER.error("Unable to sign the licence request", e);
			return null;
		}
	}

}
