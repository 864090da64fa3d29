/*
 * Handles administrative AJAX actions for a two-factor authentication add-on. Each POST names an
 * action, and doGet routes it to a handler only if pluginHandler accepts the caller and the caller
 * holds the matching read-write page permission. Handlers read user, group, IP, locked-user and
 * method lists from the common settings, change them, and save them back, mostly through the
 * plugin configuration. Most handlers also record an admin audit entry and answer with a JSON or
 * plain body. Group handlers reach individual users through performEnable2FAForGroup and
 * performDisable2FAForGroup, which move member names between the enabled and disabled user lists.
 * Replies go through two send helpers that set the shared responseSent flag, which doGet checks to
 * stop after the first handler that answered.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.bamboo.configuration.logs.ConfigureLog4jAction;
import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.json.jsonorg.JSONObject;
import com.google.gson.JsonObject;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.common.MoAdminsAuditService;
import com.lanvirio.twofactor.common.MoAuditService;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

/**
 * One instance serves every request. Its collaborators come from the constructor and can be
 * swapped through the accessors at the end.
 */
public class MoTwoFactorAjaxCallsEditServlet extends HttpServlet {

	private static Log LOGGER = LogFactory.getLog(MoTwoFactorAjaxCallsEditServlet.class);

	/**
	 * The handlers read current lists and flags from this object, and several of them also write
	 * changed lists back through it.
	 */
	private MoTwoFactorCommonPluginSettings settings;
	private MoTwoFactorPluginHandler pluginHandler;
	/**
	 * Most handlers write the lists they changed to this store after reading them from settings.
	 * They also take the base URL and the current user name from it.
	 */
	private MoTwoFactorPluginConfiguration pluginConfiguration;
	/**
	 * Marks whether the current request has been answered. Only sendSuccessFullResponse and
	 * sendErrorResponse set it to TRUE. It is shared by all requests on this instance, and doGet
	 * is synchronized, so one request at a time resets and reads it.
	 */
	private Boolean responseSent;
	/**
	 * Used only for the unbounded searches of all users and all groups in the enable-for-all
	 * handlers.
	 */
	private CrowdService crowdService;
	/**
	 * Resolves a group's member names and a user's group names for the group enable and disable
	 * helpers.
	 */
	private BambooUserManager bambooUserManager;
	/**
	 * Used only by ClearAuditLogs to delete admin audit entries. New admin entries are written
	 * through pluginHandler.
	 */
	private MoAdminsAuditService moAdminsAuditService;
	/**
	 * Used only by ClearAuditLogs to delete the end-user audit entries.
	 */
	private MoAuditService moAuditService;

	/**
	 * Takes every collaborator. responseSent stays null until the first doGet call sets it.
	 */
	public MoTwoFactorAjaxCallsEditServlet(MoTwoFactorCommonPluginSettings settings,MoTwoFactorPluginHandler pluginHandler, MoTwoFactorPluginConfiguration pluginConfiguration,
			CrowdService crowdService, BambooUserManager bambooUserManager, MoAuditService moAuditService, MoAdminsAuditService moAdminsAuditService) {

		this.settings = settings;
		this.pluginHandler = pluginHandler;
		this.pluginConfiguration = pluginConfiguration;
		this.crowdService = crowdService;
		this.bambooUserManager = bambooUserManager;
		this.moAuditService = moAuditService;
		this.moAdminsAuditService = moAdminsAuditService;
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		// POST requests are passed straight to doGet, which then passes its own method check.
		doGet(req,resp);
	}

	@Override
	protected synchronized void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		LOGGER.debug("Calling Ajax with edit acces");
		// doGet is also reached directly by GET requests. This check makes every action POST-only
		// and answers anything else with 405.
		if (!"POST".equalsIgnoreCase(req.getMethod())) {
			LOGGER.error("Edit actions are only accepted through POST");
			resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "The requested method is not allowed.");
			return;
		}
		String action = req.getParameter("action");
		LOGGER.debug("action to perform :" + action);
		// Reset for this request. Any handler that answers sets it to TRUE, which stops the later
		// permission blocks from running the same action again.
		responseSent=FALSE;

		// With an invalid license the request ends here, without this servlet writing a status or
		// a body.
		if(!settings.isLicenseValid()) {
			LOGGER.error("Invalid License Found");
			return;
		}

		// When pluginHandler rejects the request, no action runs and the caller gets HTTP 500 with
		// the body "Not enough permission".
		if(!pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(req)){
			LOGGER.error("Either 2FA is not verified by the user or 2FA is disabled for them");
			sendErrorResponse("Not enough permission",resp);
			return;
		}


		// Each block below runs only if the caller has the named read-write page and no earlier
		// block has answered. An action listed in two blocks, such as Enable2faForAllUsers, runs
		// once, in whichever permitted block comes first.
		List<String> userAccessiblePages = pluginHandler.getUserAccessiblePages();

		if(userAccessiblePages.contains("User_Management_readwrite") && !responseSent) {
			// An action name with no case here leaves responseSent false, so the next permitted
			// block can try it.
			switch (action) {

				case "Disable2faForUser": disable2FAForUser(req,resp);
					break;

				case "Enable2faForUser": enable2FAForUser(req,resp);
					break;

				case "Reset2faForUser":  reset2FAForUser(req,resp);
					break;

				case "Enable2faForSelectedUsers":  enable2FAForSelectedUsers(req,resp);
					break;

				case "Disable2faForSelectedUsers":  disable2faForSelectedUsers(req,resp);
					break;

				case "Reset2faForSelectedUsers":  reset2faForSelectedUsers(req,resp);
					break;

				case "Reset2faForAllUsers":  reset2FAForAllUser(req,resp);
					break;

				case "Enable2faForGroup":  enable2faForGroup(req,resp);
					break;

				case "Disable2faForGroup":  disable2faForGroup(req,resp);
					break;

				case "Enable2faForSelectedGroups":  enable2FAForSelectedGroups(req,resp);
					break;

				case "Disable2faForSelectedGroups":  disable2faForSelectedGroups(req,resp);
					break;

				// TRUE makes the all-groups handlers answer the request themselves. If this flag
				// were FALSE, a failure would redirect to the base URL instead.
				case "Enable2faForAllGroups":  enable2FAForAllGroups(req, resp,TRUE);
					break;

				case "Disable2faForAllGroups":  disable2FAForAllGroups(req, resp, TRUE);
					break;

				case "RemoveLockedUser": removeLockedUser(req,resp);
					break;

				case "RemoveSelectedLockedUsers": removeSelectedLockedUsers(req,resp);
					break;

				case "RemoveAllLockedUsers": removeAllLockedUsers(req,resp);
					break;

				case "Enable2faForAllUsers":  enable2FAForAllUser(req,resp);
					break;

				case "Disable2faForAllUsers":  disable2FAForAllUser(req,resp);
					break;

				case "TestOtpOverSmsConfig":  TestOtpOverSmsConfig(req,resp);
					break;

			}
		}

		// IP list actions. Each handler reads the map from settings and saves the result through
		// pluginConfiguration.
		if(userAccessiblePages.contains("IP_Restriction_readwrite") && !responseSent){
			switch (action) {

				case "RemoveWhitelistIp": removeWhitelistIp(req,resp);
					break;

				case "RemoveBlacklistIp": removeBlacklistIp(req,resp);
					break;

				case "RemoveSelectedWhitelistIps": removeSelectedWhitelistIps(req,resp);
					break;

				case "RemoveSelectedBlacklistIps": removeSelectedBlacklistIps(req,resp);
					break;

				case "RemoveAllWhitelistIps": removeAllWhitelistIps(req,resp);
					break;

				case "RemoveAllBlacklistIps": removeAllBlacklistIps(req,resp);
					break;

			}
		}

		// Repeats the two all-users actions from the user management block, so a caller who has
		// only basic configuration rights can still run them.
		if (userAccessiblePages.contains("Basic_Configuration_readwrite") && !responseSent) {

			switch (action) {

				case "Enable2faForAllUsers": enable2FAForAllUser(req, resp);
					break;

				case "Disable2faForAllUsers": disable2FAForAllUser(req, resp);
					break;

				case "Enable2faForSoftware": enable2faForSoftware(req, resp);
					break;

				case "Disable2faForSoftware": disable2faForSoftware(req, resp);
					break;

				case "SavedMethodSettings": SavedMethodSettings(req, resp);
					break;

				case "ConfigureMobileAuthnSettings":  ConfigureMobileAuthnSettings(req,resp);
					break;

				case "SendTestOtpOverEmail":   SendTestOtpOverEmail(req,resp);
					break;


			}

		}

		if (userAccessiblePages.contains("Advanced_Settings_readwrite") && !responseSent) {

			switch (action) {
				case "RemoveSkip2FAUrl": removeSkip2FAUrl(req,resp);
					break;
			}
		}

		if (userAccessiblePages.contains("TroubleShooting_readwrite") && !responseSent) {

			switch (action) {
				case "enableDebugLogs":  enableDebugLogs(req,resp);
					break;

			}
		}

		if (userAccessiblePages.contains("Audit_Logs_readwrite") && !responseSent) {

			switch (action) {
				case "ClearAuditLogs":  ClearAuditLogs(req,resp);
					break;

			}
		}

		// Reached with responseSent still false in two cases: no permitted block had the action,
		// or a handler returned without answering, as SavedMethodSettings does for the
		// U2F/WebAuthn clash. The reply is 405.
		if(!responseSent){
			LOGGER.error("The Requested method is not allowed or the user do not have enough access");
			resp.setContentType("application/json");
			resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED,"The requested method is not allowed or you do not have enough access.");
		}


	}

	/**
	 * Always answers 200 with a JSON object. Its Error field holds either the string returned by
	 * sendEmail or the exception message, so the page gets an outcome either way.
	 */
	private void SendTestOtpOverEmail(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		try{
			String toEmail = req.getParameter("ToEmail");
			String Subject = "Test Email";
			String Body = "Hello, <br><br>This is a Test email to ensure the connections are working as expected. <br>Thank you.";
			String error = pluginHandler.sendEmail(Subject, Body, toEmail);
			JSONObject data = new JSONObject();
			data.put("Error",error);
			sendSuccessFullResponse(data.toString(), resp);
		}catch (Exception e) {
			LOGGER.error("error while sending test mail :", e);
			JSONObject data = new JSONObject();
			data.put("Error", e.getMessage());
			sendSuccessFullResponse(data.toString(), resp);
		}

	}

	/**
	 * A logsType other than the two handled values clears nothing but still answers Success. Each
	 * clear also writes an admin audit entry describing what was cleared.
	 */
	private void ClearAuditLogs(HttpServletRequest req, HttpServletResponse resp) throws IOException {

		try{

			String logsType = req.getParameter("logsType");
			if(StringUtils.equals(logsType,"EndUsersLogs")){
				moAuditService.delete(0);
				pluginHandler.storeAdminsAuditLogs("-","Cleared End User's Audit Logs","", req);
			}else if(StringUtils.equals(logsType,"AdminsLogs")) {
				moAdminsAuditService.deleteLogs();
				pluginHandler.storeAdminsAuditLogs("-","Cleared Admin's Audit Logs","", req);
			}

			sendSuccessFullResponse("Success", resp);

		}catch (Exception e) {
			LOGGER.error("Error while Clearing Audit Logs :",e);
			sendErrorResponse("Error",resp);
		}
	}

	/**
	 * There is no try/catch here, so a failure while configuring the log level leaves doGet as an
	 * exception instead of an Error reply.
	 */
	private void enableDebugLogs(HttpServletRequest req, HttpServletResponse resp) throws IOException {

		boolean enableDebugLogs = BooleanUtils.toBoolean(req.getParameter("enableDebugLogs"));
		ConfigureLog4jAction configureLog4jAction = new ConfigureLog4jAction();
		// The package prefix is used as the logger name, so the level applies to every logger
		// under that package.
		configureLog4jAction.setExtraClassName("com.lanvirio.twofactor");
		if (enableDebugLogs) {
			configureLog4jAction.setExtraLevelName("DEBUG");
			LOGGER.debug("Debug logs are enabled.");
			pluginHandler.storeAdminsAuditLogs("Troubleshooting","Enabled debug logs","-", req);
		} else{
			configureLog4jAction.setExtraLevelName("INFO");
			LOGGER.debug("Debug logs are disabled.");
			pluginHandler.storeAdminsAuditLogs("Troubleshooting","Disabled debug logs","-", req);
		}
		configureLog4jAction.add();
		// The chosen state is also stored in settings, next to the live log level set by add().
		settings.setEnableDebugLogs(enableDebugLogs);
		sendSuccessFullResponse("Success",resp);

	}

	/**
	 * Skip-2FA URLs are stored twice, as a list and as a semicolon-joined string, and both forms
	 * are updated here. The audit entry is written between the two updates.
	 */
	private void removeSkip2FAUrl(HttpServletRequest request, HttpServletResponse response) throws IOException {
		LOGGER.debug("Calling removeSkip2FAUrl");
		try{
			String url = request.getParameter("url");
			LOGGER.debug("Removing URL : " +url);
			List<String> skip2FAUrlList = settings.getSkip2FAForGivenUrlList();
			LOGGER.debug("Before Remove : " +skip2FAUrlList );
			// List.remove drops only the first equal entry, while the string loop below drops
			// every equal one.
			skip2FAUrlList.remove(url);
			LOGGER.debug("After Remove : " +skip2FAUrlList );
			settings.setSkip2FAForGivenUrlList(skip2FAUrlList);
			pluginHandler.storeAdminsAuditLogs(url,"Removed Skip 2FA for API","-", request);
			String skip2FAUrlString = settings.getSkip2faUrls();
			LOGGER.debug("skip2FAUrlString before removing specific url : " +skip2FAUrlString);
			String[] urls = skip2FAUrlString.split(";");
			// The array keeps the original length, so unused tail slots stay null. Example:
			// removing b from "a;b;c" leaves [a, c, null], which join writes as "a;c;" because
			// null joins as an empty string. A later split(";") drops that trailing empty part.
			String[] updated_urls = new String[urls.length];
			int counter = 0;
			for (int index = 0; index < urls.length; index++) {
				if(!urls[index].equals(url)){
					updated_urls[counter] = urls[index];
					counter++;
				}
			}
			skip2FAUrlString = StringUtils.join(updated_urls,";");
			LOGGER.debug("skip2FAUrlString after removing specific url : " +skip2FAUrlString);
			settings.setSkip2faUrls(skip2FAUrlString);
			sendSuccessFullResponse("Success",response);
		}catch (Exception e) {
			LOGGER.error("Issue with Removing URL : "+e);
			sendErrorResponse("Error",response);
		}

	}

	/**
	 * A parameter left out of the request leaves its setting unchanged. Present flags go through
	 * BooleanUtils.toBoolean, so values such as "true", "yes" or "on" count as true and anything
	 * else as false.
	 */
	private void ConfigureMobileAuthnSettings(HttpServletRequest req, HttpServletResponse resp) throws IOException {

		try{
			LOGGER.debug("Saving Mobile Authenticator Settings");
			String appLabel = req.getParameter("appLabel");
			String showSupportedAppPopup = req.getParameter("showSupportedAppPopup");
			String enableShareSecretKey = req.getParameter("enableShareSecretKey");

			LOGGER.debug("appLabel :" + appLabel);
			LOGGER.debug("showSupportedAppPopup :" + showSupportedAppPopup);
			LOGGER.debug("enableShareSecretKey :"+enableShareSecretKey);

			if(appLabel!=null){
				settings.setAppLabel(appLabel,"Bamboo");
			}
			if(showSupportedAppPopup!=null){
				settings.setShowSupportedAppPopup(BooleanUtils.toBoolean(showSupportedAppPopup));
			}
			if(enableShareSecretKey!=null){
				settings.setEnableShareSecretKey(BooleanUtils.toBoolean(enableShareSecretKey));
			}
			pluginHandler.storeAdminsAuditLogs("Mobile Authenticator","Method Settings Updated","-",req);
			sendSuccessFullResponse("Success",resp);
			return;
		}catch (Exception e) {
			LOGGER.error("Error while saving Mobile Authenticator settings :" + e.getMessage());
			sendErrorResponse("Error",resp);
			return;
		}

	}

	/**
	 * Handles two controls. The enable toggle turns a method on or off. The radio buttons move an
	 * enabled method between the primary (Main) list and the backup list. Adding a method to one
	 * list takes it out of the other. The toggle path also updates the method's feature flag, and
	 * the reply echoes the method name and its type.
	 */
	private void SavedMethodSettings(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		try{
			String selectedMethod=req.getParameter("selectedMethod");
			String enabled = req.getParameter("enabled");
			String Main = req.getParameter("Main");
			String FromRadio = req.getParameter("FromRadio");
			LOGGER.debug(" Main :"+Main);
			LOGGER.debug(" FromRadio :"+FromRadio);
			LOGGER.debug(" selectedMethod :"+selectedMethod);
			// Radio ids carry a suffix that is cut by length: 4 characters when the id contains
			// Main, otherwise 6. Example: "abOtpOverSmsMain" becomes "abOtpOverSms".
			if(BooleanUtils.toBoolean(FromRadio)){
				if(selectedMethod.contains("Main")) {
					selectedMethod = selectedMethod.substring(0, selectedMethod.length() - 4);
				}else{
					selectedMethod = selectedMethod.substring(0, selectedMethod.length() - 6);
				}
			}
			List<String> twoFactorMethodForUserList = settings.get2FAMethodForUserList();
			List<String> backupMethodForUserList = settings.getBackupMethodForUserList();

			// The first two characters are dropped, so "abOtpOverSms" gives "OtpOverSms". The
			// switch below matches on this name.
			String methodName = selectedMethod.substring(2);

			if(BooleanUtils.toBoolean(enabled)) {
				if (BooleanUtils.toBoolean(Main)) {
					if (!twoFactorMethodForUserList.contains(methodName)) {
						// U2F YubiKey and WebAuthn are kept exclusive. If the other method is in
						// either list, the handler returns without answering, saving nothing, and
						// doGet then replies 405.
						if(StringUtils.contains(methodName,"YubikeyHardwareTokenAsU2F") && (twoFactorMethodForUserList.contains("WebAuthn") || backupMethodForUserList.contains("WebAuthn")) || (StringUtils.contains(methodName,"WebAuthn") && (twoFactorMethodForUserList.contains("YubikeyHardwareTokenAsU2F") || backupMethodForUserList.contains("YubikeyHardwareTokenAsU2F")))){
							return;
						}else {
							twoFactorMethodForUserList.add(methodName);
							LOGGER.debug(" added as 2fa method: " + methodName);
							pluginHandler.storeAdminsAuditLogs(methodName, "2FA Method Enabled", "", req);
						}
					}
					// Becoming a primary method removes the name from the backup list.
					if (backupMethodForUserList.contains(methodName)) {
						backupMethodForUserList.remove(methodName);
						LOGGER.debug(" removed as backup method: " + methodName);
						pluginHandler.storeAdminsAuditLogs(methodName, "Backup Method Disabled", "", req);
					}
				} else {
					if (twoFactorMethodForUserList.contains(methodName)) {
						twoFactorMethodForUserList.remove(methodName);
						LOGGER.debug(" removed as 2fa method: " + methodName);
						pluginHandler.storeAdminsAuditLogs(methodName, "2FA Method Disabled", "", req);
					}
					if (!backupMethodForUserList.contains(methodName)) {
						// With no primary method left, the name is made primary instead, unless it
						// is BackupCode. The reply sets enablingBackupWithout2FA, and the return
						// skips the list saves below.
						if (twoFactorMethodForUserList.size() <= 0) {
								if(!methodName.contains("BackupCode")) {
									twoFactorMethodForUserList.add(methodName);
									LOGGER.debug(" added as 2fa method: " + methodName);
								}
								JsonObject data = new JsonObject();
								data.addProperty("methodName", methodName);
								if (BooleanUtils.toBoolean(Main)) {
									data.addProperty("type", "2FA Method");
								} else {
									data.addProperty("type", "Backup Method");
								}
								data.addProperty("enablingBackupWithout2FA",Boolean.TRUE);
								sendSuccessFullResponse(data.toString(),resp);
								return;
						}else if(StringUtils.contains(methodName,"YubikeyHardwareTokenAsU2F") && (twoFactorMethodForUserList.contains("WebAuthn") || backupMethodForUserList.contains("WebAuthn")) || (StringUtils.contains(methodName,"WebAuthn") && (twoFactorMethodForUserList.contains("YubikeyHardwareTokenAsU2F") || backupMethodForUserList.contains("YubikeyHardwareTokenAsU2F")))){
							return;
						}else {
							backupMethodForUserList.add(methodName);
							LOGGER.debug(" added as backup method: " + methodName);
							pluginHandler.storeAdminsAuditLogs(methodName, "Backup Method Enabled", "", req);
						}
					}
				}
				settings.set2FAMethodForUserList(twoFactorMethodForUserList);
				settings.setBackupMethodForUserList(backupMethodForUserList);

			}else {
				if (twoFactorMethodForUserList.contains(methodName)) {
					// Disabling the only primary method changes nothing. The reply carries
					// disablingLast2FAMethod instead of removing the method.
					if (twoFactorMethodForUserList.size() == 1) {
						JSONObject data = new JSONObject();
						data.put("methodName", methodName);
						if (BooleanUtils.toBoolean(Main)) {
							data.put("type", "2FA Method");
						} else {
							data.put("type", "Backup Method");
						}
						data.put("disablingLast2FAMethod",true);
						sendSuccessFullResponse(data.toString(),resp);
						return;
					}
					twoFactorMethodForUserList.remove(methodName);
					LOGGER.debug(" removed as 2fa method: " + methodName);
				}
				if (backupMethodForUserList.contains(methodName)) {
					backupMethodForUserList.remove(methodName);
					LOGGER.debug(" removed as backup method: " + methodName);
				}
				settings.set2FAMethodForUserList(twoFactorMethodForUserList);
				settings.setBackupMethodForUserList(backupMethodForUserList);
				pluginHandler.storeAdminsAuditLogs(methodName, "Method Disabled", "", req);
			}

			// Only the toggle path updates the per-method feature flags. Radio changes only move
			// the name between lists.
			if(!BooleanUtils.toBoolean(FromRadio)){
				switch (methodName) {
					case "GoogleAuthenticator":
						LOGGER.debug("Saving google authenticator Toggle button");
						if (BooleanUtils.toBoolean(enabled)) {
							settings.setTwoFactorForMobileAuthn(TRUE);
						} else {
							settings.setTwoFactorForMobileAuthn(FALSE);
							twoFactorMethodForUserList.remove(methodName);
							backupMethodForUserList.remove(methodName);
						}
						break;
					case "DuoPushNotification":
						LOGGER.debug(" saving Duo Push Notification toggle button");
						// Duo push can be switched on only when pluginHandler reports its settings
						// as configured. Otherwise the flag is forced off and the name is removed
						// from both lists.
						if (BooleanUtils.toBoolean(enabled) && pluginHandler.isDuoPushNotificationSettingsConfigured()) {
							settings.setTwoFactorForDuopush(TRUE);
						} else {
							settings.setTwoFactorForDuopush(FALSE);
							twoFactorMethodForUserList.remove(methodName);
							backupMethodForUserList.remove(methodName);
						}
						break;
					case "YubikeyHardwareTokenAsU2F":
						LOGGER.debug(" Saving Yubikey Hardware Toggle button");
						if (BooleanUtils.toBoolean(enabled) && StringUtils.startsWithIgnoreCase(pluginConfiguration.getBaseUrl().trim(), "https://")) {
							if(!settings.getTwoFactorForWebAuthn()){
								settings.setTwoFactorForYubikey(TRUE);
							}
						} else {
							settings.setTwoFactorForYubikey(FALSE);
							twoFactorMethodForUserList.remove(methodName);
							backupMethodForUserList.remove(methodName);
						}
						break;
					case "WebAuthn":
						LOGGER.debug(" Saving WebAuthn Toggle button");
						if (BooleanUtils.toBoolean(enabled) && StringUtils.startsWithIgnoreCase(pluginConfiguration.getBaseUrl().trim(), "https://")) {
							if(!settings.getTwoFactorForYubikey()){
								settings.setTwoFactorForWebAuthn(TRUE);
							}
						} else {
							settings.setTwoFactorForWebAuthn(FALSE);
							twoFactorMethodForUserList.remove(methodName);
							backupMethodForUserList.remove(methodName);
						}
						break;
					case "OtpOverEmail":
						LOGGER.debug(" Saving OtpoverEmail's Toggle button");
						// OTP over email needs either a configured SMTP server or a custom mail
						// server setting. Otherwise the toggle is forced off and the name is
						// removed from both lists.
						if (BooleanUtils.toBoolean(enabled) && (pluginHandler.isSmtpConfigured() || settings.getCustomMailServer())) {
							settings.setTwoFactorForOtpOverEmail(TRUE);
						} else {
							settings.setTwoFactorForOtpOverEmail(FALSE);
							twoFactorMethodForUserList.remove(methodName);
							backupMethodForUserList.remove(methodName);
						}
						break;
					case "OtpOverSms":
						LOGGER.debug(" Saving Otpoversms's Toggle button");
						// OTP over SMS can be switched on only when pluginHandler reports an SMS
						// gateway as configured.
						if (BooleanUtils.toBoolean(enabled) && pluginHandler.isSmsGatewayConfigured()) {
							settings.setTwoFactorForOtpOverSms(TRUE);
						} else {
							settings.setTwoFactorForOtpOverSms(FALSE);
							twoFactorMethodForUserList.remove(methodName);
							backupMethodForUserList.remove(methodName);
						}
						break;
					case "SecurityQuestion":
						LOGGER.debug(" Saving Securtiy Question Toggle Button");
						if (BooleanUtils.toBoolean(enabled)) {
							settings.setTwoFactorForSecurityQuestion(TRUE);
						} else {
							settings.setTwoFactorForSecurityQuestion(FALSE);
							twoFactorMethodForUserList.remove(methodName);
							backupMethodForUserList.remove(methodName);
						}
						break;
					case "BackupCode":
						LOGGER.debug(" Saving BackupCode Toggle Button");
						if (BooleanUtils.toBoolean(enabled)) {
							settings.setTwoFactorForBackup(TRUE);
						} else {
							settings.setTwoFactorForBackup(FALSE);
							twoFactorMethodForUserList.remove(methodName);
							backupMethodForUserList.remove(methodName);
						}
						break;
				}
				// The lists are saved again because the switch cases above may have removed the
				// name after the first save.
				settings.set2FAMethodForUserList(twoFactorMethodForUserList);
				settings.setBackupMethodForUserList(backupMethodForUserList);
			}

			JSONObject data = new JSONObject();
			data.put("methodName", methodName);
			if (BooleanUtils.toBoolean(Main)) {
				data.put("type", "2FA Method");
			} else {
				data.put("type", "Backup Method");
			}
			sendSuccessFullResponse(data.toString(),resp);
			return;

		}catch (Exception e) {
			LOGGER.error("Error while saving 2fa toggle/radio button :"+e.getMessage());
			sendErrorResponse("Error",resp);
		}
	}

	/**
	 * The reply is sent before the audit entry is written, so an audit failure reaches the catch
	 * after Success has already been written.
	 */
	private void enable2faForSoftware(HttpServletRequest request, HttpServletResponse response) throws IOException {
		LOGGER.debug("Calling enable2faForSoftware");
		try{
			settings.setEnableTwoFactor(TRUE);
			sendSuccessFullResponse("Success",response);
			pluginHandler.storeAdminsAuditLogs("Bamboo Software","2FA Activated","-", request);
		}catch (Exception e) {
			LOGGER.error("Issue with Enabling 2FA for bamboo : "+e);
			sendErrorResponse("Error",response);
		}

	}

	private void disable2faForSoftware(HttpServletRequest request, HttpServletResponse response) throws IOException {
		LOGGER.debug("Calling disable2faForSoftware");
		try{
			settings.setEnableTwoFactor(FALSE);
			pluginHandler.storeAdminsAuditLogs("Bamboo Software","2FA Deactivated","", request);
			sendSuccessFullResponse("Success",response);
		}catch (Exception e) {
			LOGGER.error("Issue with Disabling 2FA for bamboo : "+e);
			sendErrorResponse("Error",response);
		}


	}

	/**
	 * Replaces the whole blacklist with an empty map instead of removing the entries one by one.
	 */
	private void removeAllBlacklistIps(HttpServletRequest request, HttpServletResponse response) throws IOException {
		LOGGER.debug("Calling removeAllBlacklistIps");
		try{
			pluginConfiguration.setBlacklistIpAddressWithMessages(new HashMap<>());
			LOGGER.debug("Successfully Removed All IPs from Blacklist");
			pluginHandler.storeAdminsAuditLogs("All IP's","Removed IP for Blocking","-", request);
			sendSuccessFullResponse("Success",response);
		}catch (Exception e) {
			LOGGER.error("Issue with Removing Blacklist IP : "+e);
			sendErrorResponse("Error",response);
		}

	}

	/**
	 * Replaces the whole whitelist with an empty map. One audit entry covers all the removed
	 * addresses.
	 */
	private void removeAllWhitelistIps(HttpServletRequest request, HttpServletResponse response) throws IOException {
		LOGGER.debug("Calling removeAllWhitelistIps");
		try{
			pluginConfiguration.setWhitelistIpAddressWithMessages(new HashMap<>());
			LOGGER.debug("Successfully Removed All IPs from Whitelist");
			pluginHandler.storeAdminsAuditLogs("All IP","Removed IP for Whitelisting","", request);
			sendSuccessFullResponse("Success",response);
		}catch (Exception e) {
			LOGGER.error("Issue with Removing Whitelist IP : "+e);
			sendErrorResponse("Error",response);
		}

	}

	private void removeSelectedBlacklistIps(HttpServletRequest request, HttpServletResponse response) throws IOException {
		LOGGER.debug("Calling removeSelectedBlacklistIps");
		try{
			// The array may arrive under the plain name or with a [] suffix. If neither is
			// present, the null array makes the loop throw and the catch replies Error.
			String[] selectedBlacklistIps = request.getParameterValues("selectedBlacklistIps");
			if (selectedBlacklistIps==null){
				LOGGER.debug("selectedBlacklistIps were found as null");
				selectedBlacklistIps = request.getParameterValues("selectedBlacklistIps[]");
			}
			Map<String, String> blacklistIpAddressMessageMap = settings.getBlacklistIpAddressWithMessages();
			for (String ipAddress : selectedBlacklistIps) {
				// Removing by key here has the same effect as Map.remove. An audit entry is
				// written for every selected address, whether or not it was in the map.
				blacklistIpAddressMessageMap.entrySet().removeIf(entry -> ipAddress.equals(entry.getKey()));
				pluginHandler.storeAdminsAuditLogs(ipAddress,"Removed IP for Blocking","", request);
			}
			pluginConfiguration.setBlacklistIpAddressWithMessages(blacklistIpAddressMessageMap);
			LOGGER.debug("Successfully Removed Selected IPs from Blacklist");
			sendSuccessFullResponse("Success",response);

		}catch (Exception e) {
			LOGGER.error("Issue with Removing Blacklist IP : "+e);
			sendErrorResponse("Error",response);

		}


	}

	private void removeSelectedWhitelistIps(HttpServletRequest request, HttpServletResponse response) throws IOException {
		LOGGER.debug("Calling removeSelectedWhitelistIps");
		try{
			String[] selectedWhitelistIps = request.getParameterValues("selectedWhitelistIps");
			if (selectedWhitelistIps==null){
				LOGGER.debug("selectedWhitelistIps were found as null");
				selectedWhitelistIps = request.getParameterValues("selectedWhitelistIps[]");
			}
			Map<String, String> whitelistIpAddressMessageMap = settings.getWhitelistIpAddressWithMessages();
			for (String ipAddress : selectedWhitelistIps) {
				// Same pattern as the blacklist: one audit entry per selected address, and the map
				// is saved once after the loop.
				whitelistIpAddressMessageMap.entrySet().removeIf(entry ->  ipAddress.equals(entry.getKey()));
				pluginHandler.storeAdminsAuditLogs(ipAddress,"Removed IP for Whitelisting","", request);
			}
			pluginConfiguration.setWhitelistIpAddressWithMessages(whitelistIpAddressMessageMap);
			LOGGER.debug("Successfully Removed Selected IPs from Whitelist");
			sendSuccessFullResponse("Success",response);

		}catch (Exception e) {
			LOGGER.error("Issue with Removing Whitelist IP : "+e);
			sendErrorResponse("Error",response);

		}

	}

	private void removeBlacklistIp(HttpServletRequest request, HttpServletResponse response) throws IOException {
		LOGGER.debug("Calling removeBlacklistIp");
		try{
			String ipAddress = request.getParameter("ipAddress");
			Map<String, String> blacklistIpAddressMessageMap = settings.getBlacklistIpAddressWithMessages();
			LOGGER.debug("Before Remove : " +blacklistIpAddressMessageMap );
			// The audit entry and the Success reply follow even when the address was not in the
			// map.
			blacklistIpAddressMessageMap.remove(ipAddress);
			LOGGER.debug("After Remove : " +blacklistIpAddressMessageMap );
			pluginConfiguration.setBlacklistIpAddressWithMessages(blacklistIpAddressMessageMap);
			pluginHandler.storeAdminsAuditLogs(ipAddress,"Removed IP for Blocking","", request);
			sendSuccessFullResponse("Success",response);
		}catch (Exception e) {
			LOGGER.error("Issue with Removing Blacklist IP : "+e);
			sendErrorResponse("Error",response);
		}

	}

	private void removeWhitelistIp(HttpServletRequest request, HttpServletResponse response) throws IOException {
		LOGGER.debug("Calling removeWhitelistIp");
		try{
			String ipAddress = request.getParameter("ipAddress");
			LOGGER.debug("Removing IP : " +ipAddress);
			Map<String, String> whitelistIpAddressMessageMap = settings.getWhitelistIpAddressWithMessages();
			LOGGER.debug("Before Remove : " +whitelistIpAddressMessageMap );
			// An address that is absent leaves the map unchanged, but it is still saved and
			// audited.
			whitelistIpAddressMessageMap.remove(ipAddress);
			LOGGER.debug("After Remove : " +whitelistIpAddressMessageMap );
			pluginConfiguration.setWhitelistIpAddressWithMessages(whitelistIpAddressMessageMap);
			pluginHandler.storeAdminsAuditLogs(ipAddress,"Removed IP for Whitelisting","", request);
			sendSuccessFullResponse("Success",response);
		}catch (Exception e) {
			LOGGER.error("Issue with Removing Whitelist IP : "+e);
			sendErrorResponse("Error",response);
		}

	}

	private void removeAllLockedUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {
		LOGGER.debug("Calling removeAllLockedUsers");
		try{
			// Clears every lockout at once by saving an empty map.
			pluginConfiguration.setLockedUserDetails(new HashMap<>());
			LOGGER.debug("Successfully Removed All Users from Locked List");
			pluginHandler.storeAdminsAuditLogs("All Locked Users","Unlocked all users","-", request);
			sendSuccessFullResponse("Success",response);
		}catch (Exception e) {
			LOGGER.error("Issue with Removing Locked User : "+e);
			sendErrorResponse("Error",response);
		}

	}

	private void removeSelectedLockedUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {
		LOGGER.debug("Calling removeSelectedLockedUsers");
		try{
			// The array may arrive under the plain name or with a [] suffix. Only names actually
			// present in the locked map get an audit entry.
			String[] selectedLockedUserList = request.getParameterValues("selectedLockedUserList");
			if (selectedLockedUserList==null){
				LOGGER.debug("selectedLockedUserList were found as null");
				selectedLockedUserList = request.getParameterValues("selectedLockedUserList[]");
			}
			Map<String, String> lockedUserDetails = settings.getLockedUserDetails();
			for (String selectedUser : selectedLockedUserList) {
				LOGGER.debug("Removing Locked User : "+selectedUser);
				if (lockedUserDetails.containsKey(selectedUser)) {
					lockedUserDetails.remove(selectedUser);
					pluginHandler.storeAdminsAuditLogs(selectedUser,"Unlocked User","", request);
				}
			}
			pluginConfiguration.setLockedUserDetails(lockedUserDetails);
			LOGGER.debug("Successfully Removed Selected User from Locked List");
			sendSuccessFullResponse("Success",response);

		}catch (Exception e) {
			LOGGER.error("Issue with Removing Locked User : "+e);
			sendErrorResponse("Error",response);
		}


	}

	private void removeLockedUser(HttpServletRequest request, HttpServletResponse response) throws IOException {
		LOGGER.debug("Calling removeLockedUser");
		try{
			// A missing username makes trim() throw, which leads to an Error reply. The map is
			// saved only when the user was locked, but the audit entry is always written.
			String username = request.getParameter("username").trim();
			LOGGER.debug("Removing Locked User : "+username);
			Map<String, String> lockedUserDetails = settings.getLockedUserDetails();
			if (lockedUserDetails.containsKey(username)) {
				lockedUserDetails.remove(username);
				pluginConfiguration.setLockedUserDetails(lockedUserDetails);
			}
			pluginHandler.storeAdminsAuditLogs(username,"Unlocked User","", request);
			LOGGER.debug("Successfully Removed User from Locked List: "+username);
			sendSuccessFullResponse("Success",response);
		}catch (Exception e) {
			LOGGER.error("Issue with Removing Locked User : "+e);
			sendErrorResponse("Error",response);
		}

	}

	/**
	 * Called with disableForAll TRUE, so every member of every enabled group goes to the disabled
	 * user list, even if another group would otherwise keep them enabled. Afterwards the group
	 * list is replaced with an empty one.
	 */
	private void disable2FAForAllGroups(HttpServletRequest request, HttpServletResponse response, Boolean sendResponseBack ) throws IOException {
		LOGGER.debug("Calling disable2FAForAllGroups");
		try{
			List<String> enable2FAGroupList = settings.getEnable2FAForGroupsList();
			LOGGER.debug("Total 2FA enabled Groups : " +enable2FAGroupList.size() );
			// The walk runs from the end. The helper does not change the group list, and the list
			// is cleared in one step afterwards.
			for (int i = enable2FAGroupList.size()-1; i >=0; i--) {
				String groupname = enable2FAGroupList.get(i);
				LOGGER.debug("Disabling 2FA for Group :"+groupname);
				performDisable2FAForGroup(groupname,TRUE);
			}
			pluginConfiguration.setEnable2FAForGroupsList(new ArrayList<>());
			LOGGER.debug("Successfully Disable 2FA for All Groups");
			pluginHandler.storeAdminsAuditLogs("All groups","2FA Disabled","", request);
			// When sendResponseBack is false the method writes no reply on success, and on failure
			// it redirects to the base URL.
			if (BooleanUtils.toBoolean(sendResponseBack)) {
				sendSuccessFullResponse("Success", response);
			}
		}catch (Exception e) {
			LOGGER.error("Issue with disabling 2FA : "+e);
			if (BooleanUtils.toBoolean(sendResponseBack)) {
				sendErrorResponse("Error", response);
			}else{
				response.sendRedirect(pluginConfiguration.getBaseUrl());
			}
		}

	}

	private void enable2FAForAllGroups(HttpServletRequest request, HttpServletResponse response, Boolean sendResponseBack) throws IOException {
		LOGGER.debug("Calling enable2FAForAllGroups");
		try{
			// Passing -1 to returningAtMost asks the directory for all groups rather than a fixed
			// page.
			EntityQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group()).returningAtMost(-1);
			List<String> enable2FAGroupList = settings.getEnable2FAForGroupsList();
			LOGGER.debug("Query for Group : "+query);
			Iterable<Group> groupsFromSystem = crowdService.search(query);
			for (Group group : groupsFromSystem) {
				// Only groups not yet in the list are added and have their members enabled. A
				// second run skips groups that are already enabled, even if their membership has
				// changed since.
				if (!enable2FAGroupList.contains(group.getName())) {
					enable2FAGroupList.add(group.getName());
					performEnable2FAForGroup(group.getName());
				}
			}
			pluginConfiguration.setEnable2FAForGroupsList(enable2FAGroupList);
			pluginHandler.storeAdminsAuditLogs("All groups","2FA Enabled","", request);
			LOGGER.debug("Successfully Enabled 2FA for All Groups");
			if (BooleanUtils.toBoolean(sendResponseBack)){
				sendSuccessFullResponse("Success",response);
			}
		}catch (Exception e) {
			LOGGER.error("Issue with enabling 2FA : "+e);
			if (BooleanUtils.toBoolean(sendResponseBack)){
				sendErrorResponse("Error",response);
			}else
				response.sendRedirect(pluginConfiguration.getBaseUrl());
		}

	}

	private void disable2faForSelectedGroups(HttpServletRequest request, HttpServletResponse response) throws IOException {
		LOGGER.debug("Calling disable2faForSelectedGroups");
		try{
			List<String> enable2FAGroupList = settings.getEnable2FAForGroupsList();
			// The array may arrive under the plain name or with a [] suffix. A group that is not
			// enabled is skipped without an audit entry.
			String[] selectedGroup = request.getParameterValues("selectedGroups");
			if (selectedGroup==null){
				LOGGER.debug("selectedGroup were found as null");
				selectedGroup = request.getParameterValues("selectedGroups[]");
			}
			for (String groupname : selectedGroup) {
				if (enable2FAGroupList.contains(groupname)) {
					enable2FAGroupList.removeAll(Collections.singleton(groupname));
					// The smaller group list is saved before performDisable2FAForGroup runs. That
					// helper reads the enabled-group list from settings to decide which members
					// stay enabled through another group.
					pluginConfiguration.setEnable2FAForGroupsList(enable2FAGroupList);
					performDisable2FAForGroup(groupname, FALSE);
					pluginHandler.storeAdminsAuditLogs(groupname,"2FA disabled for group","-",request);
				}
			}
			LOGGER.debug("Successfully Disabled 2FA for Selected Groups");
			sendSuccessFullResponse("Success",response);
		}catch (Exception e) {
			LOGGER.error("Issue with Disabling 2FA : "+e);
			sendErrorResponse("Error",response);
		}

	}

	private void enable2FAForSelectedGroups(HttpServletRequest request, HttpServletResponse response) throws IOException {
		LOGGER.debug("Calling enable2FAForSelectedGroups");
		try{
			List<String> enable2FAGroupList = settings.getEnable2FAForGroupsList();
			String[] selectedGroup = request.getParameterValues("selectedGroups");
			if (selectedGroup==null){
				LOGGER.debug("selectedGroup were found as null");
				selectedGroup = request.getParameterValues("selectedGroups[]");
			}
			// Names already in the list are skipped without an audit entry. The group list is
			// saved once, after the loop.
			for (String groupname : selectedGroup) {
				if (!enable2FAGroupList.contains(groupname)) {
					performEnable2FAForGroup(groupname);
					enable2FAGroupList.add(groupname);
					pluginHandler.storeAdminsAuditLogs(groupname,"2FA enabled for group","-",request);
				}
			}
			pluginConfiguration.setEnable2FAForGroupsList(enable2FAGroupList);
			LOGGER.error("Successfully Enabled 2FA for Selected Groups");
			sendSuccessFullResponse("Success",response);
		}catch (Exception e){
			LOGGER.error("Issue with Enabling 2FA : " +e);
			sendErrorResponse("Error",response);
		}

	}

	private void enable2faForGroup(HttpServletRequest request, HttpServletResponse response) throws IOException {
		LOGGER.debug("Calling enable2faForGroup");
		try{
			// A missing groupname makes trim() throw, which leads to an Error reply. The audit
			// entry and Success follow even when the group was already enabled.
			String groupname = request.getParameter("groupname").trim();
			LOGGER.debug("Enabling 2FA for Group : "+groupname);
			List<String> enable2FAForGroupsList = settings.getEnable2FAForGroupsList();
			if (!enable2FAForGroupsList.contains(groupname)) {
				enable2FAForGroupsList.add(groupname);
				performEnable2FAForGroup(groupname);
				pluginConfiguration.setEnable2FAForGroupsList(enable2FAForGroupsList);
			}
			LOGGER.debug("Successfully Enabled 2FA for Group : "+groupname);
			pluginHandler.storeAdminsAuditLogs(groupname,"2FA enabled for group","-", request);
			sendSuccessFullResponse("Success",response);

		}catch (Exception e) {
			LOGGER.error("Issue with enabling 2FA : " +e);
			sendErrorResponse("Error",response);
		}

	}

	private void disable2faForGroup(HttpServletRequest request, HttpServletResponse response) throws IOException {
		LOGGER.debug("Calling disable2faForGroup");
		try{
			String groupname = request.getParameter("groupname").trim();
			LOGGER.debug("Disabling 2FA for Group : "+groupname);
			List<String> enable2FAForGroupsList = settings.getEnable2FAForGroupsList();
			if (enable2FAForGroupsList.contains(groupname)) {
				enable2FAForGroupsList.removeAll(Collections.singleton(groupname));
				// The group list is saved before the helper runs, so that members keep 2FA only if
				// another enabled group still contains them.
				pluginConfiguration.setEnable2FAForGroupsList(enable2FAForGroupsList);
				performDisable2FAForGroup(groupname,FALSE);
			}
			pluginHandler.storeAdminsAuditLogs(groupname,"2FA disabled for group","-", request);
			LOGGER.debug("Successfully Disable 2FA for Group : "+groupname);
			sendSuccessFullResponse("Success",response);
		}catch (Exception e) {
			LOGGER.error("Issue with disabling 2fa : "+e);
			sendErrorResponse("Error",response);
		}

	}

	/**
	 * Lists every user in the directory. Any name missing from the enabled list is added to it and
	 * removed from the disabled list, then the enable-for-all flag is set. A name that was already
	 * enabled keeps any entry it has in the disabled list.
	 */
	private void enable2FAForAllUser(HttpServletRequest request, HttpServletResponse response) throws IOException {
		LOGGER.debug("Calling enable2FAForAllUser");
		try{
			EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user()).returningAtMost(-1);
			LOGGER.debug("Query for User : "+query);
			Iterable<User> usersFromSystem = crowdService.search(query);
			List<String> enabled2FAUserList = settings.getEnable2FAForUsersList();
			List<String> disable2FAForUsersList =  settings.getDisable2FAForUsersList();
			for (User user : usersFromSystem) {
				if (!enabled2FAUserList.contains(user.getName())) {
					LOGGER.debug("Enabling 2FA for :-"+user.getName());
					enabled2FAUserList.add(user.getName());
					if (disable2FAForUsersList.contains(user.getName())) {
						disable2FAForUsersList.removeAll(Collections.singleton(user.getName()));
					}
				}
			}
			settings.setEnable2FAForUsersList(enabled2FAUserList);
			settings.setDisable2FAForUsersList(disable2FAForUsersList);
			pluginConfiguration.setEnable2FAForAllUsers(Boolean.TRUE);
			pluginHandler.storeAdminsAuditLogs("All users","2FA Enabled","", request);
			LOGGER.debug("Successfully Enabled 2FA for All Users");
			sendSuccessFullResponse("Success",response);
		}catch (Exception e) {
			LOGGER.error("Issue with Enabling 2FA : " +e);
			sendErrorResponse("Error",response);
		}


	}

	private void disable2FAForAllUser(HttpServletRequest request, HttpServletResponse response) throws IOException {
		LOGGER.debug("Calling disable2FAForAllUser");
		try{
			List<String> enabled2FAUserList = settings.getEnable2FAForUsersList();
			// The same getter is called twice. Names are read by index from the first list, while
			// removals are applied to the second, which is the one saved.
			List<String> enabled2FAUserListNew = settings.getEnable2FAForUsersList();
			List<String> disable2FAForUsersList = settings.getDisable2FAForUsersList();
			LOGGER.debug("Total 2FA Enabled User Count : " + enabled2FAUserList.size());
			for (int i = enabled2FAUserList.size()-1; i >= 0; i--) {
				String username = enabled2FAUserList.get(i);
				enabled2FAUserListNew.removeAll(Collections.singleton(username));
				// Each name is added to the disabled list once. Afterwards the enable-for-all flag
				// is cleared.
				if (!disable2FAForUsersList.contains(username)) {
					disable2FAForUsersList.add(username);
				}
			}
			settings.setEnable2FAForUsersList(enabled2FAUserListNew);
			settings.setDisable2FAForUsersList(disable2FAForUsersList);
			pluginConfiguration.setEnable2FAForAllUsers(Boolean.FALSE);
			pluginHandler.storeAdminsAuditLogs("All users","2FA Disabled","", request);
			LOGGER.debug("Successfully Disabled 2FA for All Users");
			sendSuccessFullResponse("Success",response);
		}catch (Exception e) {
			LOGGER.error("Issue with Disabling 2FA : " +e);
			sendErrorResponse("Error",response);
		}

	}

	private void reset2FAForAllUser(HttpServletRequest request, HttpServletResponse response) throws IOException {
		LOGGER.debug("Calling reset2FAForAllUser");
		try{
			List<String> configured2FAUsers =  settings.getListOf2FAConfiguredUsers();
			LOGGER.debug("Total 2FA Enabled User Count : " + configured2FAUsers.size());
			// The walk runs from the end. If the helper removes a name from this same list
			// instance, names not yet visited keep their positions.
			for (int i = configured2FAUsers.size()-1; i >= 0; i--) {
				String username = configured2FAUsers.get(i);
				LOGGER.debug("Resetting 2FA for User :" +username);
				performReset2FAForUser(username);
			}
			LOGGER.debug("Successfully Reset 2FA for All Users");
			pluginHandler.storeAdminsAuditLogs("All users","2FA Reset","", request);
			sendSuccessFullResponse("Success",response);
		}catch (Exception e) {
			LOGGER.error("Issue with Resetting 2FA : "+e);
			sendErrorResponse("Error",response);
		}

	}

	private void reset2faForSelectedUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {
		LOGGER.debug("Calling reset2faForSelectedUsers");
		try{
			String[] selectedUser = request.getParameterValues("selectedUsers");
			if (selectedUser==null){
				LOGGER.debug("selectedUser were found as null");
				selectedUser = request.getParameterValues("selectedUsers[]");
			}
			// The array may arrive under the plain name or with a [] suffix. The helper's Boolean
			// is ignored, so every selected name gets an audit entry, configured or not.
			for (String username : selectedUser) {
				performReset2FAForUser(username);
				pluginHandler.storeAdminsAuditLogs(username,"2FA Reset","", request);
			}
			LOGGER.debug("Successfully Reset 2FA for Selected Users");
			sendSuccessFullResponse("Success",response);
		}catch (Exception e) {
			LOGGER.error("Issue with resetting 2FA : " +e);
			sendErrorResponse("Error",response);
		}

	}

	private void disable2faForSelectedUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {
		LOGGER.debug("Calling disable2faForSelectedUsers");
		try{
			String[] selectedUser = request.getParameterValues("selectedUsers");
			if (selectedUser==null){
				LOGGER.debug("selectedUser were found as null");
				selectedUser = request.getParameterValues("selectedUsers[]");
			}
			// The helper's result is ignored here. Each selected name is audited even if it was
			// not in the enabled list.
			for (String username : selectedUser) {
				performDisable2FAForUser(username);
				pluginHandler.storeAdminsAuditLogs(username,"2FA Disabled for user","", request);
			}
			LOGGER.debug("Successfully Disabled 2FA for Selected Users");
			sendSuccessFullResponse("Success",response);

		}catch (Exception e) {
			LOGGER.error("Issue with Disabling 2FA : "+e);
			sendErrorResponse("Error",response);
		}


	}

	private void enable2FAForSelectedUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {
		LOGGER.debug("Calling enable2FAForSelectedUsers");
		try{
			String[] selectedUser = request.getParameterValues("selectedUsers");
			if (selectedUser==null){
				LOGGER.debug("selectedUser were found as null");
				selectedUser = request.getParameterValues("selectedUsers[]");
			}
			List<String> enabled2FAUserList = settings.getEnable2FAForUsersList();
			List<String> disable2FAForUsersList = settings.getDisable2FAForUsersList();
			// An audit entry is written only when the name was newly enabled and was also in the
			// disabled list. Both lists are saved once, after the loop.
			for (String username : selectedUser) {
				if (!enabled2FAUserList.contains(username)) {
					enabled2FAUserList.add(username);
					if (disable2FAForUsersList.contains(username)) {
						disable2FAForUsersList.removeAll(Collections.singleton(username));
						pluginHandler.storeAdminsAuditLogs(username,"2FA Enabled for user","", request);
					}
				}
			}
			settings.setEnable2FAForUsersList(enabled2FAUserList);
			settings.setDisable2FAForUsersList(disable2FAForUsersList);
			LOGGER.debug("Successfully Enabled 2FA for Selected Users");
			sendSuccessFullResponse("Success",response);

		}catch (Exception e) {
			LOGGER.error("Issue with Enabling 2FA : " +e);
			sendErrorResponse("Error",response);
		}


	}

	private void reset2FAForUser(HttpServletRequest request, HttpServletResponse response) throws IOException {
		LOGGER.debug("Calling reset2FAForUser");
		try{
			String username = request.getParameter("username").trim();
			// Success and the audit entry depend on the helper's Boolean. A missing username makes
			// trim() throw, which leads to an Error reply.
			if (BooleanUtils.toBoolean(performReset2FAForUser(username))) {
				LOGGER.debug("Successfully Reset 2FA for Username : "+username);
				pluginHandler.storeAdminsAuditLogs(username,"2FA Reset","", request);
				sendSuccessFullResponse("Success",response);
			}else{
				LOGGER.debug("Issue with resetting 2fa for username : "+username);
				sendErrorResponse("Error",response);
			}
		}catch (Exception e) {
			LOGGER.error("Issue with Resetting 2FA : "+e);
			sendErrorResponse("Error",response);
		}


	}

	private void enable2FAForUser(HttpServletRequest request, HttpServletResponse response) throws IOException {
		LOGGER.debug("Calling enable2FAForUser");
		try{
			String username = request.getParameter("username").trim();
			LOGGER.debug("Enabling 2FA for Username : "+username);
			// Follows performEnable2FAForUser's Boolean, which is FALSE only when reading or
			// saving the lists throws.
			if (BooleanUtils.toBoolean(performEnable2FAForUser(username))) {
				LOGGER.debug("Successfully Enabled 2FA for Username : "+username);
				pluginHandler.storeAdminsAuditLogs(username,"2FA Enabled for user","", request);
				sendSuccessFullResponse("Success",response);
			}else {
				LOGGER.debug("Issue with enabling 2fa for username : "+username);
				sendErrorResponse("Error",response);
			}
		}catch (Exception e) {
			LOGGER.error("Issue with enabling 2fa : "+e);
			sendErrorResponse("Error",response);
		}

	}

	private void disable2FAForUser(HttpServletRequest request, HttpServletResponse response) throws IOException {
		LOGGER.debug("Calling disable2FAForUser");
		try{
			String username = request.getParameter("username").trim();
			LOGGER.debug("Disabling 2FA for Username : "+username);
			// Follows performDisable2FAForUser's Boolean. A user not in the enabled list still
			// gets Success and an audit entry.
			if (BooleanUtils.toBoolean(performDisable2FAForUser(username))) {
				LOGGER.debug("Successfully Disabled 2FA for Username : "+username);
				pluginHandler.storeAdminsAuditLogs(username,"2FA Disabled for user","", request);
				sendSuccessFullResponse("Success",response);
			}else {
				LOGGER.debug("Issue with disabling 2fa for username : "+username);
				sendErrorResponse("Error",response);
			}
		}catch (Exception e) {
			LOGGER.error("Issue with disabling 2fa : "+e);
			sendErrorResponse("Error",response);
		}

	}

	/**
	 * Sends one real request to the SMS gateway described by the form, using a freshly generated
	 * OTP of the configured length, and passes the gateway's status and body back to the page. A
	 * missing form field, or a body that does not parse as JSON, raises an exception that this
	 * method does not catch.
	 */
	private void TestOtpOverSmsConfig(HttpServletRequest request, HttpServletResponse response) throws IOException {
		LOGGER.debug("TestOtpOverSmsConfig called");
		OkHttpClient client = new OkHttpClient();
		Request.Builder builder = new Request.Builder();

		String gatewayUrl = request.getParameter("gateway_url");
		String message = request.getParameter("gateway_template");
		String authType = request.getParameter("authType");
		String authCredentials = request.getParameter("authBody");
		String[] requestHeaders = request.getParameter("headers").split(",");
		String requestBodyType = request.getParameter("bodyTypeVal");
		String requestBody = request.getParameter("bodyContent");
		String mobileNumber = request.getParameter("mobileNumber");
		String otp = randomNumericString(settings.getOtpLength());

		// $$username$$ and $$otp$$ are filled into the template. The message is URL-encoded only
		// where it goes into the URL, and it is inserted into headers and the body as is.
		message = StringUtils.replace(message, "$$username$$", pluginConfiguration.getCurrentLoggedInUser());
		message = StringUtils.replace(message, "$$otp$$", otp);

		gatewayUrl = StringUtils.replace(gatewayUrl, "##phone##", mobileNumber);
		gatewayUrl = StringUtils.replace(gatewayUrl, "##message##", URLEncoder.encode(message, "UTF-8"));

		builder.url(gatewayUrl);

		// authType is matched as a substring. BASIC_AUTH and API_KEY both send the credentials
		// Base64-encoded after "Basic ", and BEARER_TOKEN sends them unchanged. Example:
		// "user:pass" becomes "Basic dXNlcjpwYXNz". Empty credentials add no header.
		if (authType.contains("BASIC_AUTH")) {
			if (!authCredentials.isEmpty()) {
				builder.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(authCredentials.getBytes()));
			}
		} else if (authType.contains("BEARER_TOKEN")) {
			if (!authCredentials.isEmpty()) {
				builder.addHeader("Authorization", "Bearer " + authCredentials);
			}
		} else if (authType.contains("API_KEY")){
			if(!authCredentials.isEmpty()){
				builder.addHeader("Authorization", "Basic " + new String(Base64.getEncoder().encodeToString(authCredentials.getBytes())));
			}
		}

		String contentType = "";

		for (String reqHeader : requestHeaders) {
			if (reqHeader.split(":").length == 2) {
				String header = reqHeader.split(":")[0];
				String value = reqHeader.split(":")[1];

				if (value.contains("##phone##")) {
					value = StringUtils.replace(value, "##phone##", mobileNumber);
				}

				if (value.contains("##message##")) {
					value = StringUtils.replace(value, "##message##", message);
				}

				// A header spelled exactly Content-Type decides the body's media type below and
				// takes precedence over the bodyTypeVal choice.
				if(header.equals("Content-Type")) {
					contentType = value;
				}
				builder.addHeader(header, value);
			}
		}

		if (requestBody.contains("##phone##")){
			requestBody = StringUtils.replace(requestBody, "##phone##", mobileNumber);
		}

		if (requestBody.contains("##message##")) {
			requestBody = StringUtils.replace(requestBody, "##message##", message);
		}

		RequestBody body;
		if(StringUtils.isNotBlank(contentType)) {
			if(contentType.contains("json")){
				// JSON bodies are re-serialized through JSONObject, so the text must be one JSON
				// object after the placeholders are replaced.
				JSONObject jsonObject=new JSONObject(requestBody);
				body = RequestBody.create(MediaType.parse(contentType), jsonObject.toString());
			}else{
				body = RequestBody.create(MediaType.parse(contentType),requestBody);
			}
		}else {
			if (requestBodyType.equals("JSON")) {
				JSONObject jsonObject=new JSONObject(requestBody);
				body = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
			} else if (requestBodyType.equals("XML")) {
				body = RequestBody.create(MediaType.parse("text/xml"), requestBody);
			} else {
				body = RequestBody.create(MediaType.parse("text/plain"), requestBody);
			}
		}

		// GET or POST comes from the saved gateway setting, not from the form. With GET, the body
		// built above is not sent.
		if (settings.getOtpOverSmsGatewayMethod().equals("GET")) {
			builder.get();
		} else {
			builder.method("POST", body);
		}

		Request httpRequest = builder.build();
		Response customResponse = client.newCall(httpRequest).execute();

		String respMessage = customResponse.body().string();
		JSONObject responseBody = null;
		// Only text that starts with '{' is parsed and pretty-printed with an indent of 4. Any
		// other response text is passed on unchanged.
		if (!respMessage.isEmpty() && respMessage.charAt(0) == '{') {
			responseBody = new JSONObject(respMessage);
			LOGGER.debug("Response for HTTP Request: " + responseBody.toString() + " and Status Code: " + customResponse.code());
		} else {
			LOGGER.debug("Response for HTTP Request: " + respMessage + " and Status Code: " + customResponse.code());
		}

		// Any gateway status other than 200, even 201, goes out through sendErrorResponse. The
		// page then receives HTTP 500, with the gateway's code inside the JSON.
		if (customResponse.code() == 200) {
			JSONObject resp = new JSONObject();
			if (responseBody != null) {
				resp.put("data", responseBody.toString(4));
			} else {
				resp.put("data", respMessage);
			}
			resp.put("statusCode", Integer.toString(customResponse.code()));
			sendSuccessFullResponse(resp.toString(), response);
		} else {
			JSONObject resp = new JSONObject();
			if (responseBody != null) {
				resp.put("data", responseBody.toString(4));
			} else {
				resp.put("data", respMessage);
			}
			resp.put("statusCode", Integer.toString(customResponse.code()));
			sendErrorResponse(resp.toString(), response);
		}
	}

	/**
	 * A null result sends only the status and content type, with no body. Closing the output
	 * stream completes the reply.
	 */
	private void sendSuccessFullResponse(String result, HttpServletResponse resp) throws IOException {
		LOGGER.debug("sendSuccessFullResponse");
		responseSent=TRUE;
		resp.setContentType("application/json");
		resp.setStatus(200);
		if (result!=null) {
			resp.getOutputStream().write(result.getBytes());
			resp.getOutputStream().close();
		}
	}

	/**
	 * Always HTTP 500. The given string is the whole body, whether or not it is JSON.
	 */
	private void sendErrorResponse(String errorMessages, HttpServletResponse resp) throws IOException {
		LOGGER.debug("sendErrorResponse");
		responseSent=TRUE;
		resp.setContentType("application/json");
		resp.setStatus(500);
		resp.getOutputStream().write(errorMessages.getBytes());
		resp.getOutputStream().close();
	}

	/**
	 * Appends count digits, each drawn uniformly from 0 to 9 by SecureRandom. Example: count 6
	 * gives a string such as "482913", and count 0 gives an empty string.
	 */
	private String randomNumericString(int count) {
		final String ALPHA_NUMERIC_STRING = "0123456789";
		SecureRandom random = new SecureRandom();
		StringBuilder builder = new StringBuilder();
		while (count-- != 0) {
			int character = random.nextInt(ALPHA_NUMERIC_STRING.length());
			builder.append(ALPHA_NUMERIC_STRING.charAt(character));
		}
		return builder.toString();
	}

	/**
	 * Removes every copy of the name from the configured-user list. Only if the name was there are
	 * the user's stored settings replaced with a new default MoTwoFactorCommonUserSettings. The
	 * list is saved and TRUE is returned in both cases.
	 */
	private Boolean performReset2FAForUser(String username) {
		LOGGER.debug("Calling performReset2FAForUser for User : " +username);
		String status;
		List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
		if (configuredUser.contains(username)) {
			configuredUser.removeAll(Collections.singleton(username));
			status="SUCCESS";
		}else
			status="ERROR";
		pluginConfiguration.setListOf2FAConfiguredUsers(configuredUser);
		if(StringUtils.equalsIgnoreCase("SUCCESS", status)){
			MoTwoFactorCommonUserSettings twoFactorUserSettings = settings.getUserSettings(username);
			twoFactorUserSettings = new MoTwoFactorCommonUserSettings();
			pluginConfiguration.setUserSettings(username,twoFactorUserSettings);
		}
		return Boolean.TRUE;
	}

	/**
	 * Only a name currently in the enabled list is moved to the disabled list. Otherwise nothing
	 * changes and TRUE is still returned. FALSE comes only from an exception in the settings
	 * calls.
	 */
	private Boolean performDisable2FAForUser(String username) {
		try {
			List<String> enable2FAForUsersList = settings.getEnable2FAForUsersList();
			List<String> disable2FAForUsersList = settings.getDisable2FAForUsersList();
			if (enable2FAForUsersList.contains(username)) {
				LOGGER.debug("Disabling 2FA for User : "+ username);
				enable2FAForUsersList.removeAll(Collections.singleton(username));
				pluginConfiguration.setEnable2FAForUsersList(enable2FAForUsersList);
				disable2FAForUsersList.add(username);
				pluginConfiguration.setDisable2FAForUsersList(disable2FAForUsersList);
			}
			return Boolean.TRUE;
		} catch (Exception e) {
			LOGGER.error("Issue with disabling 2fa : "+e);
			return Boolean.FALSE;
		}

	}

	/**
	 * A name not yet enabled is added to the enabled list and all its copies are removed from the
	 * disabled list. An already enabled name is left alone, and TRUE is returned either way.
	 */
	private Boolean performEnable2FAForUser(String username) {
		try {
			List<String> enable2FAForUsersList = settings.getEnable2FAForUsersList();
			List<String> disable2FAForUsersList = settings.getDisable2FAForUsersList();
			if (!enable2FAForUsersList.contains(username)) {
				LOGGER.debug("Enabling 2FA for User : "+ username);
				enable2FAForUsersList.add(username);
				pluginConfiguration.setEnable2FAForUsersList(enable2FAForUsersList);
				disable2FAForUsersList.removeAll(Collections.singleton(username));
				pluginConfiguration.setDisable2FAForUsersList(disable2FAForUsersList);
			}
			return Boolean.TRUE;
		} catch (Exception e) {
			LOGGER.error("Issue with enabling 2fa : "+e);
			return Boolean.FALSE;
		}

	}

	/**
	 * Enables every current member of the group and removes them from the disabled list. Members
	 * are read at the time of the call, so users who join later are not added here.
	 */
	private Boolean performEnable2FAForGroup(String groupname) {
		LOGGER.debug("Calling performEnable2FAForGroup for Group : " +groupname);
		List<String> usersFromGroup = bambooUserManager.getMemberNamesAsList(bambooUserManager.getGroup(groupname));
		List<String> enable2FAForUsersList = settings.getEnable2FAForUsersList();
		List<String> disable2FAForUsersList = settings.getDisable2FAForUsersList();
		for (String username : usersFromGroup) {
			if (!enable2FAForUsersList.contains(username)) {
				enable2FAForUsersList.add(username);
			}
			if (disable2FAForUsersList.contains(username)) {
				disable2FAForUsersList.removeAll(Collections.singleton(username));
			}
		}
		settings.setEnable2FAForUsersList(enable2FAForUsersList);
		settings.setDisable2FAForUsersList(disable2FAForUsersList);
		return Boolean.TRUE;
	}

	/**
	 * Moves group members to the disabled user list. When disableForAll is TRUE every member is
	 * moved. Otherwise only members with no other enabled group are moved.
	 */
	private Boolean performDisable2FAForGroup(String groupname, Boolean disableForAll) {

		LOGGER.debug("Calling performDisable2FAForGroup for Group : " +groupname);
		List<String> usersFromGroup = bambooUserManager.getMemberNamesAsList(bambooUserManager.getGroup(groupname));
		List<String> enable2FAForUsersList = settings.getEnable2FAForUsersList();
		List<String> disable2FAForUsersList = settings.getDisable2FAForUsersList();
		Boolean shouldDisable2FAforUser = Boolean.TRUE;

		for (String username : usersFromGroup) {
			shouldDisable2FAforUser = Boolean.TRUE;

			if(BooleanUtils.toBoolean(disableForAll)){
				if (enable2FAForUsersList.contains(username)) {
					enable2FAForUsersList.removeAll(Collections.singleton(username));
				}
				if (!disable2FAForUsersList.contains(username)) {
					disable2FAForUsersList.add(username);
				}
			}else{
				// A member keeps 2FA if any of their groups is still in the enabled-group list.
				// The shorter of the two lists drives the loop, and both loops answer the same
				// question. Example: a user in dev and qa, with enabled groups [qa], stays
				// enabled, while a user only in dev is disabled.
				List<String> groupListOfUser = bambooUserManager.getGroupNamesAsList(bambooUserManager.getBambooUser(username));
				List<String> enable2FAForGroupsList = settings.getEnable2FAForGroupsList();
				if (groupListOfUser.size() < enable2FAForGroupsList.size()) {
					for(String groupnameOfUser : groupListOfUser){
						if (enable2FAForGroupsList.contains(groupnameOfUser)) {
							shouldDisable2FAforUser = Boolean.FALSE;
							break;
						}
					}
				}
				else {
					for (String enableGroupName : enable2FAForGroupsList) {
						if (groupListOfUser.contains(enableGroupName)) {
							shouldDisable2FAforUser = Boolean.FALSE;
							break;
						}
					}
				}

				if (BooleanUtils.toBoolean(shouldDisable2FAforUser)) {
					if (enable2FAForUsersList.contains(username)) {
						enable2FAForUsersList.removeAll(Collections.singleton(username));
					}
					if (!disable2FAForUsersList.contains(username)) {
						disable2FAForUsersList.add(username);
					}
				}
			}
		}
		// The user lists are saved once, after every member has been processed, and TRUE is always
		// returned.
		settings.setEnable2FAForUsersList(enable2FAForUsersList);
		settings.setDisable2FAForUsersList(disable2FAForUsersList);
		return Boolean.TRUE;
	}

	/**
	 * Accessors for the injected collaborators. bambooUserManager and responseSent have none.
	 */
	public MoTwoFactorCommonPluginSettings getSettings() {
		return settings;
	}public void setSettings(MoTwoFactorCommonPluginSettings settings) {
		this.settings = settings;
	}public MoTwoFactorPluginHandler getPluginHandler() {
		return pluginHandler;
	}public void setPluginHandler(MoTwoFactorPluginHandler pluginHandler) {
		this.pluginHandler = pluginHandler;
	}public MoTwoFactorPluginConfiguration getPluginConfiguration() {
		return pluginConfiguration;
	}public void setPluginConfiguration(MoTwoFactorPluginConfiguration pluginConfiguration) {
		this.pluginConfiguration = pluginConfiguration;
	}public CrowdService getCrowdService() {
		return crowdService;
	}public void setCrowdService(CrowdService crowdService) {
		this.crowdService = crowdService;
	}public MoAdminsAuditService getMoAdminsAuditService() {
		return moAdminsAuditService;
	}public void setMoAdminsAuditService(MoAdminsAuditService moAdminsAuditService) {
		this.moAdminsAuditService = moAdminsAuditService;
	}public MoAuditService getMoAuditService() {
		return moAuditService;
	}public void setMoAuditService(MoAuditService moAuditService) {
		this.moAuditService = moAuditService;
	}
}
