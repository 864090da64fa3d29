package com.lanvirio.twofactor.webauthn;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * WebAuthn data of both add-ons, kept in the global plugin settings: the credential parameters per
 * user, which user owns which credential and the response that registered it, the raw ids of each user's hardware tokens and WebAuthn
 * credentials (each a JSON object: credential name to raw id), and the users who turned WebAuthn
 * off for themselves.
 */
public class MoSettings {

    private static Log LOGGER = LogFactory.getLog(MoSettings.class);

    private PluginSettings pluginSettings;
    private ApplicationProperties applicationProperties;
    private UserManager userManager;

    public MoSettings(PluginSettingsFactory pluginSettingsFactory, PluginSettings pluginSettings, ApplicationProperties applicationProperties,
                      I18nResolver i18nResolver, UserManager userManager) {
        // Global settings, as every other settings class of the add-ons uses.
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
        this.applicationProperties = applicationProperties;
        this.userManager = userManager;
    }

    /**
     * The username of the current user, or an empty string when nobody is logged in.
     */
    public String getCurrentLoggedInUser() {
        UserProfile user = userManager.getRemoteUser();
        return user == null ? "" : user.getUsername();
    }

    /**
     * True when a user is logged in and is an administrator.
     */
    public boolean isCurrentUserAdmin() {
        UserProfile user = userManager.getRemoteUser();
        return user != null && userManager.isAdmin(user.getUserKey());
    }

    public String getApplicationBaseUrl() {
        return applicationProperties.getBaseUrl();
    }

    public HashMap<String, String> getCredParamMap() {
        return getMap("lanvirio.webauthn.CREDPARAM");
    }

    public void setCredParamMap(HashMap<String, String> credParamMap) {
        pluginSettings.put("lanvirio.webauthn.CREDPARAM", credParamMap);
    }

    /**
     * Credential id to the name of the user who registered it.
     */
    public HashMap<String, String> getUserCredMap() {
        return getMap("lanvirio.webauthn.USERCRED");
    }

    public HashMap<String, String> getUserRawId() {
        return getMap("lanvirio.webauthn.RAWID");
    }

    public void setUserRawId(HashMap<String, String> userRawId) {
        pluginSettings.put("lanvirio.webauthn.RAWID", userRawId);
    }

    public HashMap<String, String> getUserRawIdForWebAuthn() {
        return getMap("lanvirio.webauthn.RAWID_FOR_WEBAUTHN");
    }

    public void setUserRawIdForWebAuthn(HashMap<String, String> userRawIdForWebAuthn) {
        pluginSettings.put("lanvirio.webauthn.RAWID_FOR_WEBAUTHN", userRawIdForWebAuthn);
    }

    public List<String> getListOfWebAuthnDisabledUsers() {
        Object users = pluginSettings.get("lanvirio.webauthn.DISABLED_USERS");
        return users == null ? new ArrayList<String>() : new ArrayList<String>((List<String>) users);
    }

    public void setListOfWebAuthnDisabledUsers(List<String> users) {
        pluginSettings.put("lanvirio.webauthn.DISABLED_USERS", users);
    }

    public Boolean getEnableWebAuthn() {
        return BooleanUtils.toBoolean((String) pluginSettings.get(MoTwoFactorCommonPluginConstants.MO2FA_ENABLE_WEBAUTHN));
    }

    public Boolean getForceWebAuthn() {
        return BooleanUtils.toBoolean((String) pluginSettings.get(MoTwoFactorCommonPluginConstants.MO2FA_FORCE_WEBAUTHN));
    }

    /**
     * Keeps a newly made credential: its parameters (id, type, raw id and the authenticator's
     * response) as the user's entry, and the user as owner of the credential id.
     */
    public void setCredParam(JsonElement response, String credentialId, String type, String username, String rawId) {
        JsonObject credParam = new JsonObject();
        credParam.addProperty("credentialId", credentialId);
        credParam.addProperty("type", type);
        credParam.addProperty("rawId", rawId);
        credParam.add("response", response);
        HashMap<String, String> credParamMap = getCredParamMap();
        credParamMap.put(username, credParam.toString());
        setCredParamMap(credParamMap);

        HashMap<String, String> userCredMap = getUserCredMap();
        userCredMap.put(credentialId, username);
        pluginSettings.put("lanvirio.webauthn.USERCRED", userCredMap);
        HashMap<String, String> registrations = getMap("lanvirio.webauthn.REGISTRATIONS");
        registrations.put(credentialId, response.toString());
        pluginSettings.put("lanvirio.webauthn.REGISTRATIONS", registrations);
        LOGGER.debug("Stored credential parameters of user " + username);
    }

    /**
     * The authenticator's response that registered the credential, or null when the user does not own it.
     */
    public JsonElement getRegistrationResponse(String credentialId, String username) {
        String response = getMap("lanvirio.webauthn.REGISTRATIONS").get(credentialId);
        return response == null || !StringUtils.equals(getUserCredMap().get(credentialId), username) ? null : JsonParser.parseString(response);
    }

    /**
     * Forgets one credential of the user: its owner entry and, when it is the one held as the
     * user's parameters, those too. Another user's credential is left alone.
     */
    public void removeUserCred(String credentialId, String username) {
        HashMap<String, String> userCredMap = getUserCredMap();
        if (StringUtils.equals(userCredMap.get(credentialId), username)) {
            userCredMap.remove(credentialId);
            pluginSettings.put("lanvirio.webauthn.USERCRED", userCredMap);
        }
        HashMap<String, String> credParamMap = getCredParamMap();
        String credParam = credParamMap.get(username);
        if (credParam != null && StringUtils.equalsAny(credentialId, getText(credParam, "credentialId"), getText(credParam, "rawId"))) {
            credParamMap.remove(username);
            setCredParamMap(credParamMap);
        }
    }

    /**
     * Removes every WebAuthn key of the add-on (the plugin reset).
     */
    public void clearPluginSetting() {
        pluginSettings.remove("lanvirio.webauthn.CREDPARAM");
        pluginSettings.remove("lanvirio.webauthn.USERCRED");
        pluginSettings.remove("lanvirio.webauthn.REGISTRATIONS");
        pluginSettings.remove("lanvirio.webauthn.RAWID");
        pluginSettings.remove("lanvirio.webauthn.RAWID_FOR_WEBAUTHN");
        pluginSettings.remove("lanvirio.webauthn.DISABLED_USERS");
    }

    private String getText(String json, String name) {
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    private HashMap<String, String> getMap(String key) {
        Object map = pluginSettings.get(key);
        return map == null ? new HashMap<String, String>() : new HashMap<String, String>((Map<String, String>) map);
    }
}
