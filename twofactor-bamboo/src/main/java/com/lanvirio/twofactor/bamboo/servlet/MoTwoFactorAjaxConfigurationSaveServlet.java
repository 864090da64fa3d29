/*
 * Receives admin AJAX posts that save two-factor plugin configuration and dispatches each one by
 * its "action" parameter to a handler. doPost first checks that the caller is a system
 * administrator through the plugin handler and answers 403 otherwise. Each handler reads its own
 * request parameters, decodes JSON lists, maps or a user-settings object with Gson where needed,
 * and writes the result into the shared settings store. Every handler that completes ends by
 * sending the same plain "Success" body with status 200, so the client learns only that the call
 * went through.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@UnrestrictedAccess
public class MoTwoFactorAjaxConfigurationSaveServlet extends HttpServlet {

	/**
	 * Shared by every instance; used only for debug tracing of calls and incoming payloads.
	 */
	private static Log LOGGER = LogFactory.getLog(MoTwoFactorAjaxConfigurationSaveServlet.class);
	/**
	 * Store that every handler writes to; it is replaced through setSettings, so later requests
	 * use whatever store was set last.
	 */
	private MoTwoFactorCommonPluginSettings settings;
	/**
	 * Used only for the administrator check that gates every POST.
	 */
	private MoTwoFactorPluginHandler pluginHandler;

	/**
	 * Both collaborators are supplied from outside rather than looked up, so whoever constructs
	 * the servlet decides which store and permission source apply.
	 */
	public MoTwoFactorAjaxConfigurationSaveServlet(MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginHandler pluginHandler) {
		this.settings = settings;
		this.pluginHandler = pluginHandler;
	}

	/**
	 * GET carries no configuration and falls through to HttpServlet's default, which rejects the
	 * method with an error status.
	 */
	@Override
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException {
		LOGGER.debug("Calling doGet");
		super.doGet(req, resp);
	}

	/**
	 * The permission check runs before the action is read, so a non-admin gets 403 even for an
	 * unknown or missing action.
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		LOGGER.debug("Calling doPost");
		if (!pluginHandler.isSystemAdministrator()) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		String actioneType = request.getParameter("action");

		// Switching on a String needs a non-null value: a request with no "action" parameter
		// throws NullPointerException here. An unrecognised action drops to default and returns
		// without writing a body.
		switch (actioneType) {

		case "SetUserSettings":
			performSetUserSettings(request, response);
			break;
		case "SetEnable2FAForGroupsList":
			performSetEnable2FAForGroupsList(request, response);
			break;
		case "SetListOf2FAConfiguredUsers":
			performSetListOf2FAConfiguredUsers(request, response);
			break;
		case "SetEnable2FAForUsersList":
			performSetEnable2FAForUsersList(request, response);
			break;
		case "SetDisable2FAForUsersList":
			performSetDisable2FAForUsersList(request, response);
			break;
		case "SetUserManagementSelectedAction":
			performSetUserManagementSelectedAction(request, response);
			break;
		case "SetEncryptionKey":
			performSetEncryptionKey(request, response);
			break;
		case "SetEnable2FAForAllUsers":
			setEnable2FAForAllUsers(request, response);
			break;
		case "AddTo2FAConfiguredUsersList":
			addTo2FAConfiguredUsersList(request, response);
			break;
		case "SetIpManagementSelectedAction":
			setIpManagementSelectedAction(request,response);
			break;
		case "setWhitelistIpAddressWithMessages":
			setWhitelistIpAddressWithMessages(request,response);
			break;
		case "setBlacklistIpAddressWithMessages":
			setBlacklistIpAddressWithMessages(request, response);
			break;
		case "SetLockedUserDetails":
			setLockedUserDetails(request,response);
			break;
		default:
			break;
		}
	}
	
	/**
	 * A blank or missing parameter stores an empty map instead of trying to parse it; otherwise
	 * the JSON object text becomes the new locked-user map.
	 */
	private void setLockedUserDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String data = request.getParameter("lockedUserDetails");
		Map<String,String> lockedUserDetails;
		if(StringUtils.isBlank(data)) {
			lockedUserDetails = new HashMap<>();
		}else {
			lockedUserDetails = parseToMap(data);
		}
		settings.setLockedUserDetails(lockedUserDetails);
		
		sendSuccessFullResponse("Success", response);
	}

	/**
	 * Blank or missing input yields an empty map; otherwise the JSON object text is decoded again
	 * in the else branch and that result is what gets stored.
	 */
	private void setBlacklistIpAddressWithMessages(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String data = request.getParameter("blacklistIpAddresses");
		Map<String,String> blacklistIpAddresses= parseToMap(data);
		if(StringUtils.isBlank(data)) {
			blacklistIpAddresses = new HashMap<>();
		}else {
			blacklistIpAddresses = parseToMap(data);
		}
		settings.setBlacklistIpAddressWithMessages(blacklistIpAddresses);
		sendSuccessFullResponse("Success", response);
	}

	/**
	 * Same shape as the blacklist handler: blank input means an empty map, otherwise the decoded
	 * JSON object is stored.
	 */
	private void setWhitelistIpAddressWithMessages(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String data = request.getParameter("whitelistIpAddresses");
		Map<String,String> whitelistIpAddresses = parseToMap(data);
		if(StringUtils.isBlank(data)) {
			whitelistIpAddresses = new HashMap<>();
		}else {
			whitelistIpAddresses = parseToMap(data);
		}
		settings.setWhitelistIpAddressWithMessages(whitelistIpAddresses);
		sendSuccessFullResponse("Success", response);
	}

	/**
	 * The selected IP-management mode is stored exactly as sent, with no check against a set of
	 * known values.
	 */
	private void setIpManagementSelectedAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String selectedAction = request.getParameter("selectedAction");
		LOGGER.debug("selectedAction : " + selectedAction);
		settings.setIpManagementSelectedAction(selectedAction);
		sendSuccessFullResponse("Success", response);
	}

	/**
	 * Adds one username taken directly from the request, unlike the list action, which takes a
	 * whole JSON array.
	 */
	private void addTo2FAConfiguredUsersList(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String username = request.getParameter("username");
		settings.addTo2FAConfiguredUsersList(username);
		sendSuccessFullResponse("Success", response);
		
	}

	private void setEnable2FAForAllUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String enable2FAForAllUsers = request.getParameter("enable2FAForAllUsers");
		// Only a case-insensitive "true" enables the flag: "TRUE" gives true, while "yes", an
		// empty string or a missing parameter all give false.
		if(StringUtils.equalsIgnoreCase(enable2FAForAllUsers, "true")) {
			settings.setEnable2FAForAllUsers(Boolean.TRUE);
		}else {
			settings.setEnable2FAForAllUsers(Boolean.FALSE);
		}
		sendSuccessFullResponse("Success", response);
	}
	
	/**
	 * The key is stored exactly as received, including null when the parameter is absent.
	 */
	private void performSetEncryptionKey(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String encryptionKey = request.getParameter("encryptionKey");
		settings.setEncryptionKey(encryptionKey);
		sendSuccessFullResponse("Success", response);
	}

	private void performSetUserManagementSelectedAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String selectedAction = request.getParameter("selectedAction");
		LOGGER.debug("selectedAction : " + selectedAction);
		settings.setUserManagementSelectedAction(selectedAction);
		sendSuccessFullResponse("Success", response);
	}

	/**
	 * The enable and disable user lists arrive as separate actions, each carrying its own JSON
	 * array parameter.
	 */
	private void performSetEnable2FAForUsersList(HttpServletRequest request, HttpServletResponse response) throws IOException {
		List<String> enable2FAFor = parseToList(request.getParameter("enable2FAFor"));
		settings.setEnable2FAForUsersList(enable2FAFor);
		sendSuccessFullResponse("Success", response);
	}

	private void performSetDisable2FAForUsersList(HttpServletRequest request, HttpServletResponse response) throws IOException {
		List<String> disable2FAFor = parseToList(request.getParameter("disable2FAFor"));
		settings.setDisable2FAForUsersList(disable2FAFor);
		sendSuccessFullResponse("Success", response);
	}

	private void performSetListOf2FAConfiguredUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {
		List<String> configuredUser = parseToList(request.getParameter("configuredUsers"));
		settings.setListOf2FAConfiguredUsers(configuredUser);
		sendSuccessFullResponse("Success", response);
	}

	private void performSetEnable2FAForGroupsList(HttpServletRequest request, HttpServletResponse response) throws IOException {
		List<String> enable2FAFor = parseToList(request.getParameter("enable2FAFor"));
		settings.setEnable2FAForGroupsList(enable2FAFor);
		sendSuccessFullResponse("Success", response);
	}

	/**
	 * twoFactorUserClass must hold a JSON object, which is bound to MoTwoFactorCommonUserSettings
	 * before being stored under the given username.
	 */
	private void performSetUserSettings(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String username = request.getParameter("username");
		String twoFactorUserClass = request.getParameter("twoFactorUserClass");
		settings.setUserSettings(username, getFromJsonObject(twoFactorUserClass));
		sendSuccessFullResponse("Success", response);
	}

	/**
	 * Parses the text to a tree first; getAsJsonObject throws IllegalStateException if the top
	 * level is not an object, and Gson then fills the settings fields by matching names.
	 */
	private MoTwoFactorCommonUserSettings getFromJsonObject(String jsonObject) {

		JsonParser parser = new JsonParser();
		Gson gson = new Gson();
		MoTwoFactorCommonUserSettings twoFactorUserSettings = gson.fromJson(
				parser.parse(jsonObject).getAsJsonObject(), MoTwoFactorCommonUserSettings.class);
		return twoFactorUserSettings;

	}
	
	/**
	 * Expects a JSON array of strings, for example ["admins","devs"], which becomes a two-element
	 * list; a non-array top level makes getAsJsonArray throw IllegalStateException.
	 */
	private List<String> parseToList(String listOfData) {
		LOGGER.debug("List Data : " + listOfData);
		Gson gson = new Gson();
		JsonParser parser = new JsonParser();
		JsonArray groupListJsonArray = parser.parse(listOfData).getAsJsonArray();
		// The anonymous TypeToken subclass keeps the generic element type, so Gson builds a List
		// of String.
		Type listType = new TypeToken<List<String>>() {
		}.getType();
		List<String> groupsToAssign = gson.fromJson(groupListJsonArray, listType);
		return groupsToAssign;
	}
	
	/**
	 * Decodes a JSON object with the raw Map class, so Gson picks the value types itself rather
	 * than being told they are strings.
	 */
	private Map<String, String> parseToMap(String listOfData) {
		LOGGER.debug("Map Data : " + listOfData);
		Gson gson = new Gson();
		Map<String, String> dataInMap = gson.fromJson(listOfData, Map.class);
		return dataInMap;
	}
	
	/**
	 * Sets the JSON content type and status 200, then writes the bytes of the result in the
	 * platform default charset and closes the stream; with a null result only the headers are set.
	 */
	private void sendSuccessFullResponse(String result, HttpServletResponse response) throws IOException {
		LOGGER.debug("sendSuccessFullResponse");
		response.setContentType("application/json");
		response.setStatus(HttpServletResponse.SC_OK);
		if (result != null) {
			response.getOutputStream().write(result.getBytes());
			response.getOutputStream().close();
		}
		
	}
	
	public MoTwoFactorCommonPluginSettings getSettings() {
		return settings;
	}
	/**
	 * Swapping the store here changes where all later handler calls write.
	 */
	public void setSettings(MoTwoFactorCommonPluginSettings settings) {
		this.settings = settings;
	}
}
