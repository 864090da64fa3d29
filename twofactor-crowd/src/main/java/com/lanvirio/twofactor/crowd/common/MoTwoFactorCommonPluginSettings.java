/*
 * Keeps the two-factor plugin's configuration in one global SAL PluginSettings store, with a
 * getter and setter for each key under a shared key prefix. Flags and numbers are stored as
 * strings and parsed back with Commons Lang, so each getter supplies its own default when a key is
 * absent, blank or unparsable. Lists and maps are stored as objects and cast on read. Per-user
 * data is a JSON string under a prefix plus the username, written by setUserSettings and read by
 * getUserSettings. clearPluginSettings and the delete actions remove keys, and a few helpers build
 * fixed URL tables, collect request headers and issue or check a session CSRF token.
 */
package com.lanvirio.twofactor.crowd.common;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps no cached values: every getter re-reads pluginSettings on each call, so a change made
 * through any holder of the same store, or a store swapped in with setPluginSettings, shows on the
 * next read.
 */
public class MoTwoFactorCommonPluginSettings {

    /**
     * Shared logger. getRequestInfo uses it for header names, and the two CSRF methods use it to
     * record the exceptions they catch.
     */
    private static Log LOGGER = LogFactory.getLog(MoTwoFactorCommonPluginSettings.class);

    /**
     * The single store behind every getter and setter. It is filled from the factory's global
     * settings at construction and can be replaced with setPluginSettings.
     */
    private PluginSettings pluginSettings;
    /**
     * Read only in the constructor, to create the global settings; no other method in this class
     * uses it.
     */
    private PluginSettingsFactory pluginSettingsFactory;

    /**
     * Settings are global because the store comes from createGlobalSettings(), not from a
     * per-project store. A caller that needs a different store must call setPluginSettings after
     * construction.
     */
    public MoTwoFactorCommonPluginSettings(PluginSettingsFactory pluginSettingsFactory,
                                           PluginSettings pluginSettings) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
    }

    /**
     * Replaces the store for all later calls. Values already handed out are not refreshed, and a
     * null store makes every later accessor throw NullPointerException.
     */
    public void setPluginSettings(PluginSettings pluginSettings) {
        this.pluginSettings = pluginSettings;
    }

    /**
     * Returns a fixed string constant and neither reads nor writes the store.
     */
    public String getSecret() {
        return "80000";
    }

    /**
     * An absent key reads as false. BooleanUtils.toBoolean maps "true" in any letter case to true
     * and maps null or unrecognised text to false, so "TRUE" gives true and "enabled" gives false.
     * toBoolean already returns a primitive, so the default passed to toBooleanDefaultIfNull is
     * never needed.
     */
    public Boolean getEnableTwoFactor() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR")), false);
    }
    
    /**
     * Stores the text "true" or "false". The third fallback of BooleanUtils.toString turns a null
     * argument into "false", so passing null and switching the flag off read back the same.
     */
    public void setEnableTwoFactor(Boolean enableTwoFactor) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR", BooleanUtils.toString(enableTwoFactor, "true", "false", "false"));    
    }
    /**
     * Uses the same parsing as getEnableTwoFactor, on the base-URL-type key. Only a stored
     * true-like string yields true, and absent or unknown text yields false.
     */
    public Boolean getRedirectionBasedOnAbsoluteUrl() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_BASE_URL_TYPE")), false);
    }
    
    /**
     * Null is stored as "false", like the other flag setters; the stored text is always exactly
     * "true" or "false".
     */
    public void setRedirectionBasedOnAbsoluteUrl(Boolean redirectionBasedOnAbsoluteUrl) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_BASE_URL_TYPE", BooleanUtils.toString(redirectionBasedOnAbsoluteUrl, "true", "false", "false"));    
    }

    /**
     * Unlike most flags here, an absent key yields TRUE. Once any string is stored it is parsed
     * strictly, so a stored "false", or text toBoolean does not recognise, gives false.
     */
    public Boolean getEnableTwoFactorForSoftware() {
        final Object enableTwoFactorForSoftware = pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_SOFTWARE");
        if (enableTwoFactorForSoftware == null) {
            return Boolean.TRUE;
        }
        return BooleanUtils.toBoolean((String) enableTwoFactorForSoftware);
    }

    /**
     * A null argument stores "false", which the getter then reads as false instead of its TRUE
     * default; only removing the key restores that default.
     */
    public void setEnableTwoFactorForSoftware(Boolean enableTwoFactorSoftware) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_SOFTWARE", BooleanUtils.toString(enableTwoFactorSoftware, "true", "false", "false"));
    }

    /**
     * Same rule as getEnableTwoFactorForSoftware on the JSD key: true while nothing is stored,
     * then whatever toBoolean makes of the stored text.
     */
    public Boolean getEnableTwoFactorForJsd() {
        final Object enableTwoFactorForJSD = pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_JSD");
        if (enableTwoFactorForJSD == null) {
            return Boolean.TRUE;
        }
        return BooleanUtils.toBoolean((String) enableTwoFactorForJSD);
    }

    /**
     * Writes "true" or "false". Once written, the getter's absent-key TRUE default no longer
     * applies.
     */
    public void setEnableTwoFactorForJsd(Boolean enableTwoFactorJsd) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_JSD", BooleanUtils.toString(enableTwoFactorJsd, "true", "false", "false"));
    }
    /**
     * Takes a primitive, so the stored text is always "true" or "false" and the null fallback
     * never applies.
     */
    public void setConfiguredMobileNumbersMigrated(boolean isMigrated) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_CONFIGURED_MOBILE_NUMBERS_MIGRATED",
                BooleanUtils.toString(isMigrated,"true","false","false"));
    }
    /**
     * Reads false until setConfiguredMobileNumbersMigrated(true) has stored "true" under this key.
     */
    public Boolean getConfiguredMobileNumbersMigrated() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_CONFIGURED_MOBILE_NUMBERS_MIGRATED")), false);
    }
    /**
     * Returns the stored map through an unchecked cast. An absent key yields a new empty HashMap
     * that is not saved, so changes to it persist only if the caller passes it to
     * setConfiguredMobileNumbers.
     */
    public Map<String,String> getConfiguredMobileNumbers() {
        if (pluginSettings.get("lanvirio.twofactor.MO2FA_CONFIGURED_MOBILE_NUMBERS") != null) {
            return (Map<String,String>)pluginSettings.get("lanvirio.twofactor.MO2FA_CONFIGURED_MOBILE_NUMBERS");    
        }
        return new HashMap<>();
    }
    
    /**
     * Stores the map object as given, with no copy, validation or trimming in this class.
     */
    public void setConfiguredMobileNumbers(Map<String,String> configuredMobileNumbers) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_CONFIGURED_MOBILE_NUMBERS", configuredMobileNumbers);
    }

    /**
     * Absent or unknown text reads as false; only a stored true-like string enables the reset
     * notification flag.
     */
    public Boolean getSendEmailAfterReset2fa() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_SEND_MAIL_AFTER_RESET_2FA")), false);
    }
    /**
     * Null becomes "false", the same as an explicit false.
     */
    public void setSendEmailAfterReset2fa(Boolean sendEmailAfterReset2fa) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_SEND_MAIL_AFTER_RESET_2FA", BooleanUtils.toString(sendEmailAfterReset2fa, "true", "false", "false"));
    }

    /**
     * A blank or absent value yields the built-in two-paragraph notice. Stored values come back as
     * written, and the setter has already trimmed them.
     */
    public String getReset2faEmailTemplate() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_EMAIL_TEMPLATE_RESET_2FA"), "We want to inform you that your Two-Factor Authentication (2FA) settings have been reset by our system administrator.\n" + "\n" + "To continue accessing service, please configure your second factor again.");
    }

    /**
     * Blank input stores the built-in notice text itself, not an empty value, and the result is
     * then trimmed. For example, "  Hello \n" is stored as "Hello".
     */
    public void setReset2faEmailTemplate(String reset2faEmailTemplate) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_EMAIL_TEMPLATE_RESET_2FA", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(reset2faEmailTemplate, "We want to inform you that your Two-Factor Authentication (2FA) settings have been reset by our system administrator.\n" + "\n" + "To continue accessing service, please configure your second factor again.")));
    }

    /**
     * Absent reads false. This flag has its own key, separate from the send-after-reset flag
     * above.
     */
    public Boolean getHighlightSendEmailAfterReset2faInfo() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_SEND_MAIL_AFTER_RESET_2FA_INFO")), false);
    }
    /**
     * Writes "true" or "false"; null is stored as "false".
     */
    public void setHighlightSendEmailAfterReset2faInfo(Boolean sendEmailAfterReset2faInfo) {
       pluginSettings.put("lanvirio.twofactor.MO2FA_SEND_MAIL_AFTER_RESET_2FA_INFO", BooleanUtils.toString(sendEmailAfterReset2faInfo, "true", "false", "false"));
    }

    /**
     * A blank or absent value yields "UserAction". Every ASCII space is then removed, so a stored
     * "User Action" comes back as "UserAction". Tabs and other whitespace are left in place.
     */
    public String getUserManagementSelectedAction() {
        String userManagementSelectedAction = (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_USER_MANAGEMENT_SELECTED_ACTION"), "UserAction");
        userManagementSelectedAction = userManagementSelectedAction.replaceAll(" ", "");
        return userManagementSelectedAction;
    }

    /**
     * Spaces are removed before the blank check, so "   " becomes "" and falls back to
     * "UserAction". A null argument throws NullPointerException at replaceAll before any default
     * can apply.
     */
    public void setUserManagementSelectedAction(String userManagementSelectedAction) {
        userManagementSelectedAction = userManagementSelectedAction.replaceAll(" ", "");
        pluginSettings.put("lanvirio.twofactor.MO2FA_USER_MANAGEMENT_SELECTED_ACTION", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(userManagementSelectedAction, "UserAction")));
    }

    /**
     * Works like getUserManagementSelectedAction, with "EndUserAuditLogAction" as the fallback:
     * blank becomes the default, then spaces are removed.
     */
    public String getAuditLogsSelectedAction() {
        String auditLogsSelectedAction = (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_AUDIT_MANAGEMENT_SELECTED_ACTION"), "EndUserAuditLogAction");
        auditLogsSelectedAction = auditLogsSelectedAction.replaceAll(" ", "");
        return auditLogsSelectedAction;
    }

    /**
     * Removes spaces, then stores "EndUserAuditLogAction" if nothing is left. A null argument
     * throws NullPointerException at replaceAll.
     */
    public void setAuditLogsSelectedAction(String auditLogsSelectedAction) {
        auditLogsSelectedAction = auditLogsSelectedAction.replaceAll(" ", "");
        pluginSettings.put("lanvirio.twofactor.MO2FA_AUDIT_MANAGEMENT_SELECTED_ACTION", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(auditLogsSelectedAction, "EndUserAuditLogAction")));
    }

    /**
     * Returns the stored list through an unchecked cast, or a new unsaved ArrayList when the key
     * is absent.
     */
    public List<String> getAuditLogs() {
        if (pluginSettings.get("lanvirio.twofactor.MO2FA_AUDIT_LOGS") != null) {
            return (List<String>) pluginSettings.get("lanvirio.twofactor.MO2FA_AUDIT_LOGS");
        }
        return new ArrayList<>();
    }

    /**
     * Stores the list object as given. clearPluginSettings removes this key together with the
     * other audit-log settings.
     */
    public void setAuditLogs(List<String> auditLogList) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_AUDIT_LOGS", auditLogList);
    }

    /**
     * An absent key reads as false, so the backup-method option stays off until "true" is stored.
     */
    public Boolean getEnableBackupMethod() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_BACKUP_METHOD")), false);    
    }

    /**
     * A null argument is stored as "false".
     */
    public void setEnableBackupMethod(Boolean enableBackupMethod) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_BACKUP_METHOD", BooleanUtils.toString(enableBackupMethod, "true", "false", "false"));    
    }

    /**
     * Falls back to the caller's defaultValue when the stored label is blank, then removes all
     * spaces, so "My App" becomes "MyApp". If nothing is stored and defaultValue is null,
     * replaceAll throws NullPointerException.
     */
    public String getAppLabel(String defaultValue) {
        String appLabel = (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_APP_LABEL"), defaultValue);
        appLabel = appLabel.replaceAll(" ", "");
        return appLabel;
    }

    /**
     * Removes spaces before the blank check, so an all-space label stores the trimmed
     * defaultValue. A null appLabel throws NullPointerException, and a null defaultValue with
     * blank input stores "" after trimToEmpty.
     */
    public void setAppLabel(String appLabel,String defaultValue) {
        appLabel = appLabel.replaceAll(" ", "");
        pluginSettings.put("lanvirio.twofactor.MO2FA_APP_LABEL", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(appLabel, defaultValue)));
    }

    /**
     * An absent key reads as false. Only a true-like stored string turns remember-device on.
     */
    public Boolean getEnableRememberMeDevice() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_REMEMBER_ME_DEVICE")), false);    
    }

    /**
     * Null is stored as "false".
     */
    public void setEnableRememberMeDevice(Boolean enableRememberMeDevice) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_REMEMBER_ME_DEVICE", BooleanUtils.toString(enableRememberMeDevice, "true", "false", "false"));    
    }

    /**
     * Absent means false; parsed the same way as the other default-false flags.
     */
    public Boolean getAllowUserSpecificRememberMeDeviceDuration() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_ALLOW_USER_SPECIFIC_REMEMBER_ME_DEVICE_DURATION")), false);    
    }

    /**
     * Writes "true" or "false"; null is stored as "false".
     */
    public void setAllowUserSpecificRememberMeDeviceDuration(Boolean allowUserSpecificRememberMeDeviceDuration) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ALLOW_USER_SPECIFIC_REMEMBER_ME_DEVICE_DURATION", BooleanUtils.toString(allowUserSpecificRememberMeDeviceDuration, "true", "false", "false"));    
    }
    /**
     * Null is stored as "false", like every flag setter in this class.
     */
    public void setBypass2faAfterCrowdSso(Boolean bypass2faAfterCrowdSso) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_BYPASS_2FA_AFTER_CROWDSSO", BooleanUtils.toString(bypass2faAfterCrowdSso, "true",
                "false", "false"));
    }
    /**
     * An absent key gives false, so the CROWDSSO bypass key reads false until "true" is stored.
     */
    public Boolean getBypass2faAfterCrowdSso() {
        return BooleanUtils.toBooleanDefaultIfNull(
                BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_BYPASS_2FA_AFTER_CROWDSSO")), false);
    }
    /**
     * NumberUtils.isDigits rejects null, empty text, signs and decimal points, so "-5", "1.5" or
     * "null" yield the default 1. createInteger goes through Integer.decode, so a leading zero is
     * read as octal ("010" gives 8, "09" throws NumberFormatException). A digit string larger than
     * Integer.MAX_VALUE also throws.
     */
    public Integer getRememberMeDeviceDuration() {
        final String rememberMeDeviceDuration = (String) pluginSettings.get("lanvirio.twofactor.MO2FA_REMEMBER_ME_DEVICE_DURATION");
        if (NumberUtils.isDigits(rememberMeDeviceDuration)) {
            return NumberUtils.createInteger(rememberMeDeviceDuration);
        }
        return 1;
    }

    /**
     * String.valueOf stores "null" for a null argument. The getter's isDigits check rejects that,
     * so the default 1 comes back. A negative value is stored as "-3" and also reads back as the
     * default.
     */
    public void setRememberMeDeviceDuration(Integer rememberMeDeviceDuration) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_REMEMBER_ME_DEVICE_DURATION", String.valueOf(rememberMeDeviceDuration));
    }

    /**
     * The cast is to ArrayList, not List, so a stored list of any other List type fails with
     * ClassCastException. An absent key gives a new empty list.
     */
    public List<String> getBackupMethodForUserList() {
        Object value = pluginSettings.get("lanvirio.twofactor.MO2FA_BACKUP_METHODS_FOR_USER");
        if (value == null)
            return new ArrayList<>();
        return (ArrayList<String>) value;
    }

    /**
     * Stores the list as given; the getter expects to read it back as an ArrayList.
     */
    public void setBackupMethodForUserList(List<String> backupMethodList) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_BACKUP_METHODS_FOR_USER", backupMethodList);
    }

    /**
     * Reads the list, appends the username only if absent, and writes the whole list back, so this
     * path never adds a duplicate. Matching uses String.equals, so "Alice" and "alice" are
     * different entries. Nothing is written when the user is already present.
     */
    public void addTo2FAConfiguredUsersList(String username) {
        List<String> configuredUsers = getListOf2FAConfiguredUsers();
        if (!configuredUsers.contains(username)) {
            configuredUsers.add(username);
            setListOf2FAConfiguredUsers(configuredUsers);
        }
    }

    /**
     * Returns the stored list through an unchecked cast, or a new empty list that is not saved.
     * addTo2FAConfiguredUsersList and deleteUserAction write their changes back explicitly.
     */
    public List<String> getListOf2FAConfiguredUsers() {
        if (pluginSettings.get("lanvirio.twofactor.MO2FA_CONFIGURED_2FA_USERS_LIST") != null) {
            return (List<String>) pluginSettings.get("lanvirio.twofactor.MO2FA_CONFIGURED_2FA_USERS_LIST");    
        }
        return new ArrayList<>();
    }

    /**
     * Replaces the whole stored list with the given one.
     */
    public void setListOf2FAConfiguredUsers(List<String> configuredUsers) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_CONFIGURED_2FA_USERS_LIST", configuredUsers);
    }

    /**
     * A blank or absent key reads back as an empty string.
     */
    public String getEncryptionKey() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_ENCRYPTION_KEY"),"");
    }

    /**
     * The value is trimmed before storing, and null or blank input is stored as an empty string.
     */
    public void setEncryptionKey(String encryptionKey) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENCRYPTION_KEY", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(encryptionKey,"")));
    }

    /**
     * Serialises the user object with convertToJsonObject and stores the JSON text under the
     * prefix with the username appended directly, no separator, replacing the whole previous
     * entry. getUserSettings and removeUserSettings build the key the same way. Fields that
     * convertToJsonObject does not write are not persisted.
     */
    public void setUserSettings(String username, MoTwoFactorCommonUserSettings userRelatedSettings) {
        JsonObject jsonObject = convertToJsonObject(userRelatedSettings);
        pluginSettings.put("lanvirio.twofactor.MO2FA_USERNAME_PREFIX" + username, jsonObject.toString());
    }

    /**
     * An absent entry returns a new default object that is not saved. A present entry is cast to
     * String, so a non-string value throws ClassCastException, and text that is not a JSON object
     * makes the parse in getFromJsonObject throw.
     */
    public MoTwoFactorCommonUserSettings getUserSettings(String username) {
        Object userRelatedSettings = pluginSettings.get("lanvirio.twofactor.MO2FA_USERNAME_PREFIX" + username);
        if (userRelatedSettings != null) {
            MoTwoFactorCommonUserSettings twoFactorUserClass = getFromJsonObject((String) userRelatedSettings);
            return twoFactorUserClass;
        }
        return new MoTwoFactorCommonUserSettings();
    }

    /**
     * A per-user key made of the WebAuthn prefix plus the username. Null is stored as "false".
     */
    public void setIsWebAuthnConfigured(String username, Boolean isWebAuthnConfigured) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_IS_WEBAUTHN_CONFIGURED" + username, BooleanUtils.toString(isWebAuthnConfigured, "true", "false", "false"));
    }

    /**
     * False until "true" is stored for this exact username; the key match is case-sensitive.
     */
    public Boolean getIsWebAuthnConfigured(String username) {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_IS_WEBAUTHN_CONFIGURED" + username)), false);
    }

    /**
     * Unchecked cast of the stored list, or a new unsaved empty list when the key is absent.
     */
    public List<String> getEnable2FAForUsersList() {
       if (pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_2FA_USERS_LIST") != null) {
           return (List<String>) pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_2FA_USERS_LIST");
        }
        return new ArrayList<>();
    }

    /**
     * Replaces the whole list; deleteUserAction uses this to write back the list with the user
     * removed.
     */
    public void setEnable2FAForUsersList(List<String> enable2FAFor) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_2FA_USERS_LIST", enable2FAFor);
    }

    /**
     * Same pattern as the enable list, on the disabled-users key. An absent key gives an empty
     * list that is not saved.
     */
    public List<String> getDisable2FAForUsersList() {
       if (pluginSettings.get("lanvirio.twofactor.MO2FA_DISABLED_2FA_USERS_LIST") != null) {
           return (List<String>) pluginSettings.get("lanvirio.twofactor.MO2FA_DISABLED_2FA_USERS_LIST");
        }
        return new ArrayList<>();
    }
    /**
     * Replaces the stored disabled-users list; deleteUserAction writes it back through here.
     */
    public void setDisable2FAForUsersList(List<String> disable2FAFor) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_DISABLED_2FA_USERS_LIST", disable2FAFor);
    }

    /**
     * Returns the group list through an unchecked cast. Absent yields an empty ArrayList that is
     * not saved.
     */
    public List<String> getEnable2FAForGroupsList() {
       if (pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_2FA_GROUPS_LIST") != null) {
           return (List<String>) pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_2FA_GROUPS_LIST");
        }
        return new ArrayList<>();
    }

    /**
     * Replaces the group list; deleteGroupAction writes its filtered list back through here.
     */
    public void setEnable2FAForGroupsList(List<String> enable2FAFor) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_2FA_GROUPS_LIST", enable2FAFor);
    }

    /**
     * The directories list uses the same cast and empty-default pattern as the group list.
     */
    public List<String> getEnable2FAForDirectoriesList() {
       if (pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_2FA_DIRECTORIES_LIST") != null) {
           return (List<String>) pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_2FA_DIRECTORIES_LIST");
        }
        return new ArrayList<>();
    }

    /**
     * Stores the list as given, without copying or checking it.
     */
    public void setEnable2FAForDirectoriesList(List<String> enable2FAFor) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_2FA_DIRECTORIES_LIST", enable2FAFor);
    }

    /**
     * Absent reads false. The getter and setter share the same key text exactly.
     */
    public Boolean getEnable2FAForAllUsers() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_2FA_FOL_ALL_USERS")), false);
    }

    /**
     * Writes "true" or "false" under the same key the getter reads; null is stored as "false".
     */
    public void setEnable2FAForAllUsers(Boolean enableTwoFactorForAllUsers) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_2FA_FOL_ALL_USERS", BooleanUtils.toString(enableTwoFactorForAllUsers, "true", "false", "false"));
    }

    /**
     * A blank or absent value falls back to "WhitelistIpAction", then all spaces are removed.
     */
    public String getIpManagementSelectedAction() {
        String ipManagementSelectedAction = (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_IP_MANAGEMENT_SELECTED_ACTION"), "WhitelistIpAction");
        ipManagementSelectedAction = ipManagementSelectedAction.replaceAll(" ", "");
        return ipManagementSelectedAction;
    }

    /**
     * A null argument throws NullPointerException at replaceAll. All-space input becomes "" and is
     * stored as "WhitelistIpAction".
     */
    public void setIpManagementSelectedAction(String ipManagementSelectedAction) {
        ipManagementSelectedAction = ipManagementSelectedAction.replaceAll(" ", "");
        pluginSettings.put("lanvirio.twofactor.MO2FA_IP_MANAGEMENT_SELECTED_ACTION", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(ipManagementSelectedAction, "WhitelistIpAction")));
    }

    /**
     * Returns the semicolon-joined string written by setSkip2faUrls, or "" when nothing is stored.
     */
    public String getSkip2faUrls() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_SKIP_2FA_URLS"),"");
    }

    /**
     * Splits on ";", trims each piece and joins them again with ";", so " /a ; /b " becomes
     * "/a;/b". String.split drops trailing empty pieces, so "/a;;" becomes "/a", but an empty
     * middle piece survives, as in "/a;;/b". A null argument throws NullPointerException at split.
     */
    public void setSkip2faUrls(String skip2faUrls) {
        String[] urls = skip2faUrls.split(";");
        for (int index = 0; index < urls.length; index++){
            urls[index] = StringUtils.trim(urls[index]);
        }
        skip2faUrls = StringUtils.join(urls, ";");
        pluginSettings.put("lanvirio.twofactor.MO2FA_SKIP_2FA_URLS", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(skip2faUrls,"")));
    }
	
	    /**
	     * Stores the group-to-value map as given. clearPluginSettings removes it along with the
	     * other admin settings.
	     */
	    public void setGroupsWithAdminPagesAccess(Map<String, String> groupsWithAdminPagesAccess) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ADMIN_PAGE_ACCESS", groupsWithAdminPagesAccess);
    }
	
    /**
     * Unchecked Map cast of the stored value; an absent key gives a new empty map that is not
     * saved.
     */
    public Map<String, String> getGroupsWithAdminPagesAccess() {
        if (pluginSettings.get("lanvirio.twofactor.MO2FA_ADMIN_PAGE_ACCESS") != null) {
            return (Map<String, String>)pluginSettings.get("lanvirio.twofactor.MO2FA_ADMIN_PAGE_ACCESS");  
        }
        return new HashMap<>();
    }

    /**
     * Stores the plain address list, a separate key from the address-to-message maps below.
     */
    public void setWhitelistIpAddresses(List<String> whitelistIpAddresses) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_WHITELIST_IP_ADDRESSES", whitelistIpAddresses);
    }

    /**
     * An unchecked List cast, or a new empty list when the key is absent.
     */
    public List<String> getWhitelistIpAddresses() {
       if (pluginSettings.get("lanvirio.twofactor.MO2FA_WHITELIST_IP_ADDRESSES") != null) {
           return (List<String>) pluginSettings.get("lanvirio.twofactor.MO2FA_WHITELIST_IP_ADDRESSES");
        }
        return new ArrayList<>();
    }

    /**
     * Writes the same key as setWhitelistIpAddressAndMessagesInMap, so the two setters do the same
     * thing.
     */
    public void setWhitelistIpAddressWithMessages(Map<String, String> whitelistIpAddressAndMessagesInMap) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_WHITELIST_IP_ADDRESSES_AND_MESSAGES_IN_MAP", whitelistIpAddressAndMessagesInMap);
    }

    /**
     * Reads the map written by either of the two whitelist map setters. Absent yields a new empty
     * map.
     */
    public Map<String,String> getWhitelistIpAddressWithMessages() {
        if (pluginSettings.get("lanvirio.twofactor.MO2FA_WHITELIST_IP_ADDRESSES_AND_MESSAGES_IN_MAP") != null) {
            return (Map<String,String>)pluginSettings.get("lanvirio.twofactor.MO2FA_WHITELIST_IP_ADDRESSES_AND_MESSAGES_IN_MAP");
        }
        return new HashMap<>();
    }
    /**
     * Writes the key that getWhitelistIpAddressWithMessages reads.
     */
    public void setWhitelistIpAddressAndMessagesInMap(Map<String, String> whitelistIpAddressAndMessagesInMap) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_WHITELIST_IP_ADDRESSES_AND_MESSAGES_IN_MAP",whitelistIpAddressAndMessagesInMap);
    }
    /**
     * Reads a different key from getWhitelistIpAddressWithMessages, and no setter in this class
     * writes that key.
     */
    public Map<String,String> getWhitelistIpAddressWithMessagesOld() {
        if (pluginSettings.get("lanvirio.twofactor.MO2FA_WHITELIST_IP_ADDRESSES_WITH_COMMENT") != null) {
            return (Map<String,String>)pluginSettings.get("lanvirio.twofactor.MO2FA_WHITELIST_IP_ADDRESSES_WITH_COMMENT");
        }
        return new HashMap<>();
    }
    /**
     * Writes the same key as setBlacklistIpAddressAndMessagesInMap below.
     */
    public void setBlacklistIpAddressWithMessages(Map<String, String> blacklistIpAddressAndMessagesInMap) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_BLACKLIST_IP_ADDRESSES_AND_MESSAGES_IN_MAP", blacklistIpAddressAndMessagesInMap);
    }

    /**
     * Reads the blacklist address-to-message map, or a new empty map when the key is absent.
     */
    public Map<String,String> getBlacklistIpAddressWithMessages() {
        if (pluginSettings.get("lanvirio.twofactor.MO2FA_BLACKLIST_IP_ADDRESSES_AND_MESSAGES_IN_MAP") != null) {
            return (Map<String,String>)pluginSettings.get("lanvirio.twofactor.MO2FA_BLACKLIST_IP_ADDRESSES_AND_MESSAGES_IN_MAP");
        }
        return new HashMap<>();
    }
    /**
     * Writes the key that getBlacklistIpAddressWithMessages reads.
     */
    public void setBlacklistIpAddressAndMessagesInMap(Map<String, String> blacklistIpAddressAndMessagesInMap) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_BLACKLIST_IP_ADDRESSES_AND_MESSAGES_IN_MAP",blacklistIpAddressAndMessagesInMap);
    }
    /**
     * Reads a separate key from the in-map getter above; no setter in this class writes it.
     */
    public Map<String,String> getBlacklistIpAddressWithMessagesOld() {
        if (pluginSettings.get("lanvirio.twofactor.MO2FA_BLACKLIST_IP_ADDRESSES_WITH_COMMENT") != null) {
            return (Map<String,String>)pluginSettings.get("lanvirio.twofactor.MO2FA_BLACKLIST_IP_ADDRESSES_WITH_COMMENT");
        }
        return new HashMap<>();
    }
    /**
     * Stores the plain blacklist address list under its own key.
     */
    public void setBlacklistIpAddresses(List<String> blacklistIpAddresses) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_BLACKLIST_IP_ADDRESSES", blacklistIpAddresses);
    }

    /**
     * Unchecked List cast; an absent key gives a new empty list.
     */
    public List<String> getBlacklistIpAddresses() {
       if (pluginSettings.get("lanvirio.twofactor.MO2FA_BLACKLIST_IP_ADDRESSES") != null) {
           return (List<String>) pluginSettings.get("lanvirio.twofactor.MO2FA_BLACKLIST_IP_ADDRESSES");
        }
        return new ArrayList<>();
    }

    /**
     * Stores the locked-user map as given; the getter expects it to read back as a HashMap.
     */
    public void setLockedUserDetails(Map<String, String> lockedUserDetails) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_LOCKED_USERS_DETAILS", lockedUserDetails);
    }

    /**
     * The cast is to HashMap, so a stored map of any other Map type throws ClassCastException. An
     * absent key yields a new empty map that is not saved.
     */
    public Map<String, String> getLockedUserDetails() {
        HashMap<String, String> lockedUserDetails = (HashMap<String, String>) pluginSettings.get("lanvirio.twofactor.MO2FA_LOCKED_USERS_DETAILS");
        if(lockedUserDetails == null) {
            return new HashMap<>();
        }
        return lockedUserDetails;
    }

    /**
     * An absent key reads as false, so brute-force protection is off until "true" is stored.
     */
    public Boolean getEnableBruteForceProtection() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_BRUTE_FORCE_PROTECTION")), false);
    }

    /**
     * Null is stored as "false".
     */
    public void setEnableBruteForceProtection(Boolean enableBruteForceProtection) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_BRUTE_FORCE_PROTECTION", BooleanUtils.toString(enableBruteForceProtection, "true", "false", "false"));
    }

    /**
     * Parsed the same way as getRememberMeDeviceDuration, but the fallback for missing or
     * non-digit text is 3.
     */
    public Integer getBruteForceNumberOfAttempts() {
        final String bruteForceNumberOfAttempts = (String) pluginSettings.get("lanvirio.twofactor.MO2FA_BRUTE_FORCE_NUMBER_OF_ATTEMPTS");
        if (NumberUtils.isDigits(bruteForceNumberOfAttempts)) {
            return NumberUtils.createInteger(bruteForceNumberOfAttempts);
        }
        return 3;
    }

    /**
     * "null" or a negative number is stored as text, which the getter rejects, so it returns 3.
     */
    public void setBruteForceNumberOfAttempts(Integer bruteForceNumberOfAttempts) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_BRUTE_FORCE_NUMBER_OF_ATTEMPTS", String.valueOf(bruteForceNumberOfAttempts));
    }

    /**
     * Returns free text, "30 minutes" when blank; this class does not parse it into a number.
     */
    public String getBruteForceTimeInterval() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_BRUTE_FORCE_TIME_INTERVAL"),"30 minutes");
    }

    /**
     * Trims the value, and blank input stores "30 minutes".
     */
    public void setBruteForceTimeInterval(String bruteForceTimeInterval) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_BRUTE_FORCE_TIME_INTERVAL", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(bruteForceTimeInterval, "30 minutes")));
    }

    /**
     * The unit label for a custom interval. Blank reads as "minutes".
     */
    public String getBruteForceCustomTimeInterval() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_BRUTE_FORCE_CUSTOM_TIME_INTERVAL"), "minutes");
    }

    /**
     * Trims the value; blank input stores "minutes".
     */
    public void setBruteForceCustomTimeInterval(String bruteForceCustomTimeInterval) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_BRUTE_FORCE_CUSTOM_TIME_INTERVAL", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(bruteForceCustomTimeInterval, "minutes")));
    }

    /**
     * Reads the custom-duration key with the same isDigits and createInteger rules as the other
     * number getters; the fallback is 30.
     */
    public Integer getBruteForceCustomTimeDuration() {
        final String bruteForceNumberOfAttempts = (String) pluginSettings.get("lanvirio.twofactor.MO2FA_BRUTE_FORCE_CUSTOM_TIME_DURATION");
        if (NumberUtils.isDigits(bruteForceNumberOfAttempts)) {
            return NumberUtils.createInteger(bruteForceNumberOfAttempts);
        }
        return 30;
    }

    /**
     * Stores String.valueOf of the argument, so null becomes "null" and reads back as 30.
     */
    public void setBruteForceCustomTimeDuration(Integer bruteForceNumberOfAttempts) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_BRUTE_FORCE_CUSTOM_TIME_DURATION", String.valueOf(bruteForceNumberOfAttempts));
    }

    /**
     * When nothing is stored, returns a new one-element list holding the same method identifier
     * that getPrimary2faMethodForUser uses as its default. A stored list must be an ArrayList, or
     * the cast throws ClassCastException.
     */
    public List<String> get2FAMethodForUserList() {
        Object value = pluginSettings.get("lanvirio.twofactor.MO2FA_2FA_METHODS_FOR_USER");
        if (value == null){
            List<String> arrayList = new ArrayList<>();
            arrayList.add("GoogleAuthenticator");
            return arrayList;
        }
        return (ArrayList<String>) value;
    }

    /**
     * Stores the list as given; the getter's one-element default no longer applies once anything
     * is stored, even an empty list.
     */
    public void set2FAMethodForUserList(List<String> methodForUserList) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_2FA_METHODS_FOR_USER", methodForUserList);
    }

    /**
     * A blank value, not only an absent key, yields TRUE, so a stored "" gives true while "no" or
     * "false" gives false.
     */
    public Boolean getAllowToReconfigureConfigured2faMethod() {
        final String allowToReconfigureConfigured2faMethod = (String) pluginSettings.get("lanvirio.twofactor.MO2FA_ALLOW_TO_RECONFIGURE_CONFIGURED_METHOD");
        if (StringUtils.isBlank(allowToReconfigureConfigured2faMethod)) {
            return Boolean.TRUE;
        }
        return BooleanUtils.toBoolean(allowToReconfigureConfigured2faMethod);
    }

    /**
     * Null is stored as "false", which disables the option, unlike a blank value, which the getter
     * reads as true.
     */
    public void setAllowToReconfigureConfigured2faMethod(Boolean allowToReconfigureConfigured2faMethod) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ALLOW_TO_RECONFIGURE_CONFIGURED_METHOD", BooleanUtils.toString(allowToReconfigureConfigured2faMethod, "true", "false", "false"));
    }
    /**
     * Writes the "IP comments migrated" flag. getCombineIpAddressAndIpMessage reads it back.
     */
    public void setCombineIpAddressAndIpMessage(boolean isMigrated) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_COMBINE_IP_ADDRESS_AND_IP_COMMENTS_MIGRATED",
                BooleanUtils.toString(isMigrated,"true","false","false"));
    }
    /**
     * False until setCombineIpAddressAndIpMessage(true) has run. It does not share a key with the
     * in-map migration flag below.
     */
    public Boolean getCombineIpAddressAndIpMessage() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_COMBINE_IP_ADDRESS_AND_IP_COMMENTS_MIGRATED")), false);
    }
    /**
     * Reads the in-map migration key written by setCombineIpAddressAndCommentsInMap, not by
     * setCombineIpAddressAndIpMessage.
     */
    public Boolean getCombineIpAddressAndIpMessageInMapMigration() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_COMBINE_IP_ADDRESS_AND_COMMENTS_TO_IN_MAP_MIGRATED")), false);
    }
    /**
     * The partner of getCombineIpAddressAndIpMessageInMapMigration. It takes a primitive, so it
     * always stores "true" or "false".
     */
    public void setCombineIpAddressAndCommentsInMap(boolean isMigrated) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_COMBINE_IP_ADDRESS_AND_COMMENTS_TO_IN_MAP_MIGRATED",
        BooleanUtils.toString(isMigrated,"true","false","false"));
    }

    /**
     * An absent key reads as false, so per-user method enforcement is off by default.
     */
    public Boolean getEnableEnforce2faMethodForUser() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_ENFORCE_2FA_METHOD_FOR_USER")), false);
    }
    /**
     * Migration marker for the disabled-users list, stored as "true" or "false".
     */
    public void setDisableUsersListMigrated(boolean isMigrated) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_DISABLED_USERS_LIST_MIGRATED",
        BooleanUtils.toString(isMigrated,"true","false","false"));
    }
    /**
     * Reads false until setDisableUsersListMigrated(true) has stored "true".
     */
    public Boolean getDisableUsersListMigrated() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_DISABLED_USERS_LIST_MIGRATED")), false);
    }
    /**
     * Writes the key read by getEnableEnforce2faMethodForUser; null is stored as "false".
     */
    public void setEnableEnforce2faMethodForUser(Boolean enableEnforceCurrentmethod) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_ENFORCE_2FA_METHOD_FOR_USER", BooleanUtils.toString(enableEnforceCurrentmethod, "true", "false", "false"));
    }

    /**
     * A blank or absent value yields the same method identifier used as the single default entry
     * of get2FAMethodForUserList.
     */
    public String getPrimary2faMethodForUser() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_PRIMARY_2FA_METHOD_FOR_USER"), "GoogleAuthenticator");
    }

    /**
     * Trims the value; blank input stores the default method identifier instead of an empty value.
     */
    public void setPrimary2faMethodForUser(String primary2faMethodForUser) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_PRIMARY_2FA_METHOD_FOR_USER", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(primary2faMethodForUser, "GoogleAuthenticator")));
    }

    /**
     * The default is an HTML body containing the $$username$$ and $$otp$$ placeholders. This class
     * only stores and returns the text; replacing the placeholders is left to callers.
     */
    public String getEmailTemplate() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_EMAIL_TEMPLATE"),"Dear $$username$$, <br><br>Your OTP is <b><font size=\"3\" face=\"verdana\" color=\"blue\">$$otp$$</font></b>. <br>Use this passcode to complete your action. <br><br>Thank you.");
    }

    /**
     * Blank input stores the full default HTML template, trimmed, so later reads never see an
     * empty template.
     */
    public void setEmailTemplate(String emailTemplate) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_EMAIL_TEMPLATE", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(emailTemplate,"Dear $$username$$, <br><br>Your OTP is <b><font size=\"3\" face=\"verdana\" color=\"blue\">$$otp$$</font></b>. <br>Use this passcode to complete your action. <br><br>Thank you.")));
    }

    /**
     * Blank or absent yields "OTP Verification".
     */
    public String getEmailSubject() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_EMAIL_SUBJECT"),"OTP Verification");
    }

    /**
     * Trims the subject; blank input stores "OTP Verification".
     */
    public void setEmailSubject(String emailSubject) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_EMAIL_SUBJECT", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(emailSubject,"OTP Verification")));
    }

    /**
     * The default text contains the $$ipaddress$$ placeholder, which callers must fill in.
     */
    public String getEmailTemplateBruteForce() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_BRUTE_FORCE_EMAIL_TEMPLATE"),"Due to several failed attempts from $$ipaddress$$, your Crowd account is temporarily locked. If it is not you then please contact your administrator and change your password as soon as possible.");
    }

    /**
     * Blank input stores the default lockout text; any other value is trimmed and stored.
     */
    public void setEmailTemplateBruteForce(String emailTemplateBruteForce) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_BRUTE_FORCE_EMAIL_TEMPLATE", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(emailTemplateBruteForce, "Due to several failed attempts from $$ipaddress$$, your Crowd account is temporarily locked. If it is not you then please contact your administrator and change your password as soon as possible.")));
    }
       /**
        * Returns fixed text that is never read from or written to the store, so no setter can
        * change it.
        */
       public String getEmailTemplateBruteForceForSoloAdmin() {
        return "Dear $$username$$,\n\nYour organization has introduced Two-factor Authentication(2FA) in your system to increase the security of your account.\n \nSeveral failed 2FA attempts were observed from <b>$$ipaddress$$</b> address. <br>If it is not you then it is likely that your account has been hacked. Please change your credentials as soon as possible to ensure security.\n\nBest Regards!";
    }
    
    /**
     * Blank or absent yields a plain-text template with the $$username$$ and $$otp$$ placeholders.
     * Its setter, setSmsTemplate, appears further down.
     */
    public String getSmsTemplate() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_SMS_TEMPLATE"),"Dear $$username$$, Your OTP is $$otp$$. Use this Passcode to complete your transaction. Thank you.");
    }
     /**
      * Null is stored as "false".
      */
     public void setEnableShareSecretKey(Boolean enableShareSecretKey) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_SHARE_SECRET_KEY", BooleanUtils.toString(enableShareSecretKey, "true", "false", "false"));
    }
    /**
     * An absent key explicitly returns false; stored text goes through toBoolean.
     */
    public Boolean getEnableShareSecretKey() {
        final Object enableShareSecretkey = pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_SHARE_SECRET_KEY");
        if (enableShareSecretkey == null)
            return false;
        return BooleanUtils.toBoolean((String) enableShareSecretkey);
    }
    /**
     * Trims the cookie domain and stores "" for blank input.
     */
    public void setBypass2FACookieDomain(String bypass2FACookieDomain) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_BYPASS_2FA_COOKIE_DOMAIN",
                StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(bypass2FACookieDomain, "")));
    }
    /**
     * A blank or absent value reads back as "".
     */
    public String getBypass2FACookieDomain() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_BYPASS_2FA_COOKIE_DOMAIN"), "");
    }
/**
 * A blank or absent value falls back to a built-in fixed string, and the setter applies the same
 * fallback.
 */
public String getSecretKeyForOneTime2FAValidation() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_SECRET_KEY_FOR_ONE_TIME_2FA_VALIDATION"),"MO2FA_BYPASS_2FA");
    }
    /**
     * Blank input stores the built-in fallback string rather than an empty value; other input is
     * trimmed.
     */
    public void setSecretKeyForOneTime2FAValidation(String secretKeyForOneTime2FAValidation) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_SECRET_KEY_FOR_ONE_TIME_2FA_VALIDATION", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(secretKeyForOneTime2FAValidation,"MO2FA_BYPASS_2FA")));
    }
 /**
  * A blank or absent value reads as "".
  */
 public String getConfigureDuoPushNotificationTemplate() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_CONFIGURE_DUO_PUSH_NOTIFICATION_TEMPLATE"),"");
    }

    /**
     * Stores the argument unchanged, with no trimming or default, unlike most string setters here;
     * the getter then turns a blank value into "".
     */
    public void setConfigureDuoPushNotificationTemplate(String duoPushNotificationTemplate) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_CONFIGURE_DUO_PUSH_NOTIFICATION_TEMPLATE", duoPushNotificationTemplate);
    }
    /**
     * Blank reads as "", the same handling as the configure template above.
     */
    public String getValidateDuoPushNotificationTemplate() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_VALIDATE_DUO_PUSH_NOTIFICATION_TEMPLATE"),"");
    }

    /**
     * Stores the raw text as given.
     */
    public void setValidateDuoPushNotificationTemplate(String duoPushNotificationTemplate) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_VALIDATE_DUO_PUSH_NOTIFICATION_TEMPLATE", duoPushNotificationTemplate);
    }
    /**
     * Writes the SMS template key read by getSmsTemplate. Blank input stores the built-in SMS
     * text, trimmed.
     */
    public void setSmsTemplate(String emailTemplate) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_SMS_TEMPLATE", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(emailTemplate,"Dear $$username$$, Your OTP is $$otp$$. Use this Passcode to complete your transaction. Thank you.")));
    }

    /**
     * Same digit-only parsing as the other number getters; missing or non-digit text yields 6.
     */
    public Integer getOtpLength() {
        final String otpLength = (String) pluginSettings.get("lanvirio.twofactor.MO2FA_OTP_LENGTH");
        if (NumberUtils.isDigits(otpLength)) {
            return NumberUtils.createInteger(otpLength);
        }
        return 6;
    }

    /**
     * Null or a negative length is stored as text that the getter rejects, so reads return 6.
     */
    public void setOtpLength(Integer otpLength) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_OTP_LENGTH", String.valueOf(otpLength));
    }

    /**
     * Missing or non-digit text yields 2. This method stores and returns only the number, with no
     * unit attached.
     */
    public Integer getOtpValidityDuration() {
        final String otpValidityTime = (String) pluginSettings.get("lanvirio.twofactor.MO2FA_OTP_VALIDITY_DURATION");
        if (NumberUtils.isDigits(otpValidityTime)) {
            return NumberUtils.createInteger(otpValidityTime);
        }
        return 2;
    }

    /**
     * String.valueOf of the argument; null becomes "null", which reads back as 2.
     */
    public void setOtpValidityDuration(Integer otpValidityTime) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_OTP_VALIDITY_DURATION", String.valueOf(otpValidityTime));
    }

    /**
     * A blank value yields the built-in gateway name. setSmsGateway stores "" for blank input, so
     * clearing the field makes reads return that built-in name.
     */
    public String getSmsGateway() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_SMS_GATEWAY"), "lanviRio Gateway");
    }

    /**
     * Unlike its getter, the fallback here is "", so blank input is stored as an empty string.
     */
    public void setSmsGateway(String smsGateway) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_SMS_GATEWAY", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(smsGateway, "")));
    }

    /**
     * A blank or absent customer key reads as "".
     */
    public String getCustomerKey() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_LANVIRIO_GATEWAY_CUSTOMER_KEY"), "");
    }

    /**
     * Trims the value; blank input stores "".
     */
    public void setCustomerKey(String customerKey) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_LANVIRIO_GATEWAY_CUSTOMER_KEY", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(customerKey, "")));
    }

    /**
     * A blank or absent API key reads as "".
     */
    public String getApiKey() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_LANVIRIO_GATEWAY_API_KEY"), "");
    }

    /**
     * Trims the value; null or blank input stores "".
     */
    public void setApiKey(String apiKey) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_LANVIRIO_GATEWAY_API_KEY", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(apiKey, "")));
    }

    /**
     * A blank or absent gateway URL reads as "".
     */
    public String getSmsGatewayUrl() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_SMS_GATEWAY_URL"), "");
    }

    /**
     * Trims the URL; blank input stores "".
     */
    public void setSmsGatewayUrl(String smsGatewayUrl) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_SMS_GATEWAY_URL", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(smsGatewayUrl, "")));
    }

    /**
     * Writes "true" or "false"; null is stored as "false".
     */
    public void setShowWelcomePrompt(Boolean showWelcomePrompt) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_WELCOME_PROMPT", BooleanUtils.toString(showWelcomePrompt, "true", "false", "false"));
    }

    /**
     * StringUtils.defaultString replaces only null, so an absent key yields true, while a stored
     * empty string yields false. The setter never writes empty text, so in practice only a stored
     * "false" hides the prompt.
     */
    public Boolean getShowWelcomePrompt() {
        return BooleanUtils.toBoolean(StringUtils.defaultString((String) pluginSettings.get("lanvirio.twofactor.MO2FA_WELCOME_PROMPT"), "true"));
    }
    /**
     * An absent key yields TRUE. Once any text is stored, it is parsed strictly by toBoolean.
     */
    public Boolean getShowSupportedAppPopup() {
        final Object showSupportedAppPopup = pluginSettings.get("lanvirio.twofactor.MO2FA_SHOW_SUPPORTED_APP_POPUP");
        if (showSupportedAppPopup == null) {
            return Boolean.TRUE;
        }
        return BooleanUtils.toBoolean((String) showSupportedAppPopup);
    }

    /**
     * Null is stored as "false", which overrides the getter's TRUE default.
     */
    public void setShowSupportedAppPopup(Boolean showSupportedAppPopup) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_SHOW_SUPPORTED_APP_POPUP", BooleanUtils.toString(showSupportedAppPopup, "true", "false", "false"));
    }
    /**
     * An absent key returns false; stored text is parsed with toBoolean.
     */
    public Boolean getIgnore2FAAfterSso() {
        final Object ignore2FAAfterSso = pluginSettings.get("lanvirio.twofactor.MO2FA_IGNORE_2FA_AFTER_SSO");
        if (ignore2FAAfterSso == null) {
            return false;
        }
        return BooleanUtils.toBoolean((String) ignore2FAAfterSso);
    }
    
    /**
     * Writes "true" or "false"; null is stored as "false".
     */
    public void setIgnore2FAAfterSso(Boolean ignore2FAAfterSso) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_IGNORE_2FA_AFTER_SSO", BooleanUtils.toString(ignore2FAAfterSso, "true", "false", "false"));
    }
    
    /**
     * Blank or absent reads as "".
     */
    public String getSsoLoginUrl() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_SSO_LOGIN_URL"),"");
    }
    
    /**
     * Stores the argument unchanged, with no trimming or defaulting.
     */
    public void setSsoLoginUrl(String ssoUrlsList) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_SSO_LOGIN_URL", ssoUrlsList);
    }
    
    /**
     * The cast is to ArrayList, so a stored list of another type throws ClassCastException. An
     * absent key gives a new empty list.
     */
    public List<String> getExclude2faForGroupList() {
        Object value = pluginSettings.get("lanvirio.twofactor.MO2FA_EXCLUDE_2FA_FOR_GROUPS");
        if (value == null)
            return new ArrayList<String>();
        return (ArrayList<String>) value;
    }
    
    /**
     * Stores the group list as given.
     */
    public void setExclude2faForGroupList(List<String> exclude2faForGroupList) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_EXCLUDE_2FA_FOR_GROUPS", exclude2faForGroupList);
    }
    
    /**
     * Absent reads false; stored text is parsed with toBoolean.
     */
    public Boolean getShowAllConfiguredMethodToUser() {
        final Object showAllConfiguredMethodToUser = pluginSettings.get("lanvirio.twofactor.MO2FA_SHOW_ALL_CONFIGURED_METHODS_TO_USER");
        if (showAllConfiguredMethodToUser == null) {
            return false;
        }
        return BooleanUtils.toBoolean((String) showAllConfiguredMethodToUser);
    }
    
    /**
     * Null is stored as "false".
     */
    public void setShowAllConfiguredMethodToUser(Boolean showAllConfiguredMethodToUser) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_SHOW_ALL_CONFIGURED_METHODS_TO_USER", BooleanUtils.toString(showAllConfiguredMethodToUser, "true", "false", "false"));
    }

    /**
     * An absent key returns false. The flag is stored under its own key.
     */
    public Boolean getShowRemaining2FAMethodsAfterInlineRegistration() {
        final Object showRemaining2FAMethodsAfterConfiguration = pluginSettings.get("lanvirio.twofactor.MO2FA_SHOW_REMAINING_2FA_METHODS_AFTER_INLINE_REGISTRATION");
        if (showRemaining2FAMethodsAfterConfiguration == null) {
            return false;
        }
        return BooleanUtils.toBoolean((String) showRemaining2FAMethodsAfterConfiguration);
    }

    /**
     * Writes "true" or "false"; null is stored as "false".
     */
    public void setShowRemaining2FAMethodsAfterInlineRegistration(Boolean showRemaining2FAMethodsAfterConfiguration) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_SHOW_REMAINING_2FA_METHODS_AFTER_INLINE_REGISTRATION", BooleanUtils.toString(showRemaining2FAMethodsAfterConfiguration, "true", "false", "false"));
    }


    /**
     * Blank or absent yields "none".
     */
    public String getAttestationType() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_ATTESTATION_TYPE"),"none");
    }

    /**
     * Trims the value and stores "none" for blank input.
     */
    public void setAttestationType(String attestationType) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ATTESTATION_TYPE", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(attestationType, "none")));
    }

    /**
     * Blank or absent yields "unspecified".
     */
    public String getAuthenticatorType() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_AUTHENTICATOR_TYPE"),"unspecified");
    }

    /**
     * Trims the value; blank input stores "unspecified".
     */
    public void setAuthenticatorType(String authenticatorType) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_AUTHENTICATOR_TYPE", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(authenticatorType, "unspecified")));
    }

    /**
     * Blank or absent yields "discouraged".
     */
    public String getUserVerification() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_USER_VERIFICATION"),"discouraged");
    }

    /**
     * Trims the value and stores "discouraged" for blank input.
     */
    public void setUserVerification(String userVerification) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_USER_VERIFICATION", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(userVerification, "discouraged")));
    }

    /**
     * Returned as text, "false" by default. Unlike the flag getters, it is not turned into a
     * Boolean here.
     */
    public String getResidentKey() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_RESIDENT_KEY"),"false");
    }

    /**
     * Trims the value; blank input stores the text "false".
     */
    public void setResidentKey(String residentKey) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_RESIDENT_KEY", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(residentKey, "false")));
    }

    /**
     * An absent key returns false; stored text goes through toBoolean.
     */
    public Boolean getMultiLingualSupportToggle() {
        final Object multiLingualSupportToggle = pluginSettings.get("lanvirio.twofactor.MO2FA_MULTILINGUAL_SUPPORT_TOGGLE");
        if (multiLingualSupportToggle == null) {
            return false;
        }
        return BooleanUtils.toBoolean((String) multiLingualSupportToggle);
    }

    /**
     * Null is stored as "false".
     */
    public void setMultiLingualSupportToggle(Boolean multiLingualSupportToggle) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_MULTILINGUAL_SUPPORT_TOGGLE", BooleanUtils.toString(multiLingualSupportToggle, "true", "false", "false"));
    }

    /**
     * Casts to List rather than ArrayList, so any List type is accepted. An absent key gives a new
     * empty list that is not saved.
     */
    public List<String> getFallBackMethods() {
        Object value = pluginSettings.get("lanvirio.twofactor.MO2FA_FALL_BACK_METHODS");
        if (value == null){
           List<String> arrayList = new ArrayList<>();
            return arrayList;
        }
        return (List<String>) value;
    }

    /**
     * Stores the list as given.
     */
    public void setFallBackMethods(List<String> FallBackMethods) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_FALL_BACK_METHODS", FallBackMethods);
    }

    /**
     * Stores the group-to-methods map under its own key, which clearPluginSettings also removes.
     */
    public void setMfaMethodsBasedOnGroupsMap(Map<String,String> MfaMethodsBasedOnGroupsNewMap){
        pluginSettings.put("lanvirio.twofactor.MFA_METHODS_BASED_ON_GROUPS_MAP", MfaMethodsBasedOnGroupsNewMap);
    }

    /**
     * Unchecked Map cast, or a new empty map when the key is absent.
     */
    public Map<String,String> getMfaMethodsBasedOnGroupsMap() {
        if (pluginSettings.get("lanvirio.twofactor.MFA_METHODS_BASED_ON_GROUPS_MAP") != null) {
            return (Map<String,String>)pluginSettings.get("lanvirio.twofactor.MFA_METHODS_BASED_ON_GROUPS_MAP");
        }
        return new HashMap<>();
    }

    /**
     * Removes a fixed set of keys one at a time, and in the middle removes each listed user's
     * per-user entries through removeUserSettings. Only keys named in this method are reset, so
     * any new setting key must be added here to be cleared.
     */
    public void clearPluginSettings(List<String> allAvailableConfluenceUserNameList) {
        pluginSettings.remove("lanvirio.twofactor.BASE_URL");
        pluginSettings.remove("lanvirio.twofactor.CUSTOMER_ID");
        pluginSettings.remove("lanvirio.twofactor.CUSTOMER_EMAIL");
        pluginSettings.remove("lanvirio.twofactor.CUSTOMER_API_KEY");
        pluginSettings.remove("lanvirio.twofactor.CUSTOMER_TOKEN_KEY");
        pluginSettings.remove("lanvirio.twofactor.CUSTOMER_LICENSE_KEY");
        pluginSettings.remove("lanvirio.twofactor.LICENSE_VERIFIED");
        pluginSettings.remove("lanvirio.twofactor.LICENSE_EXPIRE_DATE");
        pluginSettings.remove("lanvirio.twofactor.IS_TRIAL_LICENSE");
        pluginSettings.remove("lanvirio.twofactor.LICENCED_USERS");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_APP_LABEL");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_BACKUP_METHOD");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_SOFTWARE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_SECURITYQUESTION");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_DUOPUSH");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_MOBILEAUTHN");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_BACKUP");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_DEFAULT_COUNTRY_CODE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_YUBIKEY");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_WEBAUTHN");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_OTPOVERSMS");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_OTPOVEREMAIL");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_EMAIL_SUBJECT");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_WELCOME_PROMPT");
        // For each name, removes the JSON entry, the WebAuthn flag and the bare-username key. A
        // null list throws NullPointerException at this point, after the keys above have already
        // been removed.
        for (String user : allAvailableConfluenceUserNameList) {
            removeUserSettings(user);
        }
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_2FA_GROUPS_LIST");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_2FA_DIRECTORIES_LIST");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_2FA_USERS_LIST");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CONFIGURED_2FA_USERS_LIST");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_BACKUP_METHODS_FOR_USER");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CONFIGURED_2FA_METHODS_BY_USER");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CONFIGURED_CURRENT_2FA_BY_USER");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_SECURITY_QUESTION_ANSWER_CONFIGURED_BY_USER");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_TOTP_SECRET");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_USER_SALT");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENCRYPTION_KEY");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_REMEMBER_ME_DEVICE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_REMEMBER_ME_DEVICE_DURATION");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ALLOW_USER_SPECIFIC_REMEMBER_ME_DEVICE_DURATION");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_USER_MANAGEMENT_SELECTED_ACTION");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_2FA_FOL_ALL_USERS");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_IP_MANAGEMENT_SELECTED_ACTION");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_WHITELIST_IP_ADDRESSES");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_BLACKLIST_IP_ADDRESSES");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_BLACKLIST_USER_MESSAGE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_LOCKED_USERS_DETAILS");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_BRUTE_FORCE_PROTECTION");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_BRUTE_FORCE_NUMBER_OF_ATTEMPTS");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_BRUTE_FORCE_TIME_INTERVAL");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_BRUTE_FORCE_CUSTOM_TIME_INTERVAL");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_BRUTE_FORCE_CUSTOM_TIME_DURATION");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_2FA_METHODS_FOR_USER");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_EMAIL_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_BRUTE_FORCE_EMAIL_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_OTP_VALIDITY_DURATION");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_OTP_LENGTH");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_SKIP_2FA_URLS");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CLIENT_IP_REQUEST_HEADER");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_WHITELIST_IP_ADDRESSES_AND_MESSAGES_IN_MAP");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_BLACKLIST_IP_ADDRESSES_AND_MESSAGES_IN_MAP");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ALLOW_TO_RECONFIGURE_CONFIGURED_METHOD");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_ENFORCE_2FA_METHOD_FOR_USER");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_PRIMARY_2FA_METHOD_FOR_USER");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_SHOW_SUPPORTED_APP_POPUP");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_BASE_URL_TYPE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_SHARE_SECRET_KEY");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_EXCLUDE_2FA_FOR_GROUPS");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_SHOW_ALL_CONFIGURED_METHODS_TO_USER");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_SHOW_REMAINING_2FA_METHODS_AFTER_INLINE_REGISTRATION");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_REMEMBER_ME_MIGRATED");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_USERNAME_PREFIX_MIGRATED");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_COMBINE_IP_ADDRESS_AND_IP_COMMENTS_MIGRATED");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ADVANCE_SETTINGS_MIGRATED");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_WELCOME_MESSAGE_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_INLINE_REGISTRATION_2FA_METHOD_LIST_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_VALIDATE_2FA_METHOD_LIST_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_INLINE_REGISTRATION_BACKUP_METHOD_LIST_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_INLINE_REGISTRATION_REMAINING_2FA_METHODS_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CONFIGURE_GOOGLE_AUTHENTICATOR_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_VALIDATE_GOOGLE_AUTHENTICATOR_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CONFIGURE_SECURITY_QUESTION_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_VALIDATE_SECURITY_QUESTION_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CONFIGURE_U2F_HARDWARE_TOKEN_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_VALIDATE_U2F_HARDWARE_TOKEN_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_VALIDATE_WEBAUTHN_HARDWARE_TOKEN_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CONFIGURE_WEBAUTHN_HARDWARE_TOKEN_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CONFIGURE_WEBAUTHN_AS_2FA_METHOD_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_VALIDATE_WEBAUTHN_AS_2FA_METHOD_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CONFIGURE_OTP_OVER_EMAIL_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_VALIDATE_OTP_OVER_EMAIL_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CONFIGURE_OTP_OVER_SMS_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_VALIDATE_OTP_OVER_SMS_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CONFIGURE_BACKUP_CODE_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_VALIDATE_BACKUP_CODE_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_LOCKED_USER_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_BLOCKLIST_IP_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_BYPASS_2FA_AFTER_CROWDSSO");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_SMS_GATEWAY");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_LANVIRIO_GATEWAY_CUSTOMER_KEY");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_LANVIRIO_GATEWAY_API_KEY");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_SMS_GATEWAY_URL");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_SMS_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_BYPASS_2FA_AFTER_CROWDSSO");   
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ATTESTATION_TYPE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_AUTHENTICATOR_TYPE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_USER_VERIFICATION");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_RESIDENT_KEY");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_DUO_PUSH_NOTIFICATION_INTEGRATION_KEY");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_DUO_PUSH_NOTIFICATION_SECRET_KEY");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_DUO_PUSH_NOTIFICATION_HOSTNAME");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ADMIN_PAGE_ACCESS");
        pluginSettings.remove("lanvirio.twofactor.AUTODELETE_AUDITLOGS");
        pluginSettings.remove("lanvirio.twofactor.AUTODELET_EAUDITLOGS_AFTERDAYS");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_MULTILINGUAL_SUPPORT_TOGGLE");

        pluginSettings.remove("lanvirio.twofactor.MO2FA_SECRET_KEY_PROVIDED_BY_CROWD_SSO");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_IGNORE_2FA_AFTER_SSO");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CONFIGURED_MOBILE_NUMBERS");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CONFIGURED_MOBILE_NUMBERS_MIGRATED");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_SEND_MAIL_AFTER_RESET_2FA");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_EMAIL_TEMPLATE_RESET_2FA");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_SEND_MAIL_AFTER_RESET_2FA_INFO");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_FALL_BACK_METHODS");
        pluginSettings.remove("lanvirio.twofactor.MFA_METHODS_BASED_ON_GROUPS_MAP");

        pluginSettings.remove("lanvirio.twofactor.MO2FA_DAYS_FOR_AUTO_DELETE_AUDIT_LOGS");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_RECORD_AUDIT_LOG_TOGGLE_BUTTON");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_AUDIT_LOGS");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CUSTOM_SCHEDULER_TIME");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_AUDIT_LOGS_TO_LOWER_CASE_MIGRATED");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_RECORD_AUDIT_LOG_FILTER");
        // These two removals, and the one after the audit-selection key, use audit event labels as
        // keys rather than prefixed setting names.
        pluginSettings.remove("Skipped 2FA (on Crowd SSO)");
        pluginSettings.remove("Skipped 2FA (One time 2FA)");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_NUMBER_OF_LOGS_TO_BE_RETAINED");

        pluginSettings.remove("lanvirio.twofactor.MO2FA_AUDIT_MANAGEMENT_SELECTED_ACTION");
        pluginSettings.remove("Skipped 2FA (One time 2FA)");
        
        // The custom mail server keys are cleared here because their setters ignore blank input
        // and so cannot reset them.
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_PROTOCAL");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER__HOSTNAME");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_SMTP_PORT");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_FROM_ADDRESS");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_USERNAME");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_PASSWORD");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_TLS");

        pluginSettings.remove("lanvirio.twofactor.SECURITY_QUESTIONS_LIST");
    }

    /**
     * Removes only the three per-user keys, including one named by the bare username. The user
     * lists are left alone; deleteUserAction updates those.
     */
    public void removeUserSettings(String username) {
        pluginSettings.remove("lanvirio.twofactor.MO2FA_USERNAME_PREFIX" + username);
        pluginSettings.remove("lanvirio.twofactor.MO2FA_IS_WEBAUTHN_CONFIGURED" + username);
        pluginSettings.remove(username);
    }

    /**
     * Parses the text into a JSON tree and requires its root to be an object; getAsJsonObject
     * throws IllegalStateException for input such as "[]". Gson then maps properties onto the
     * settings class by field name. The property names written by convertToJsonObject must match
     * that class's fields for a value to survive a round trip.
     */
    public MoTwoFactorCommonUserSettings getFromJsonObject(String jsonObject) {
        JsonParser parser = new JsonParser();
        Gson gson = new Gson();
        MoTwoFactorCommonUserSettings twoFactorUserSettings = gson.fromJson(parser.parse(jsonObject).getAsJsonObject(), MoTwoFactorCommonUserSettings.class);
        return twoFactorUserSettings;
    }

    /**
     * Builds the stored JSON by hand. Scalars are added with addProperty, where a null value
     * becomes JSON null; three string lists become arrays, and the security-question map becomes a
     * nested object.
     */
    private JsonObject convertToJsonObject(MoTwoFactorCommonUserSettings userRelatedSettings) {
        final JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("enable2FaForUser", userRelatedSettings.getEnable2FaForUser());
        jsonObject.addProperty("totpSecret", userRelatedSettings.getTotpSecret());
        jsonObject.addProperty("userSalt", userRelatedSettings.getUserSalt());
        jsonObject.addProperty("current2FAMethod", userRelatedSettings.getCurrent2FAMethod());
        JsonArray configured2FAMethodsByUserArray = new JsonArray();
        // The method list must not be null, or this for-each throws NullPointerException. A null
        // element also throws, because JsonPrimitive rejects null. The same rules apply to the
        // remember-me and backup-code loops below.
        for (String method : userRelatedSettings.getConfigured2FAMethodsByUser()) {
            JsonElement defaultGroupObject = new JsonPrimitive(method);
            configured2FAMethodsByUserArray.add(defaultGroupObject);
        }
        jsonObject.add("configured2FAMethodsByUser", configured2FAMethodsByUserArray);
        JsonObject securityQuestionAnswerObj = new JsonObject();
        // Unlike the lists, a null map is allowed and is written as an empty object. Null question
        // keys are skipped because a JSON property needs a name.
        if (userRelatedSettings.getSecurityQuestionAnswer() != null) {
            for (String securityQuestion : userRelatedSettings.getSecurityQuestionAnswer().keySet()) {
                if (securityQuestion != null) {
                    // Each answer is cast to String, so a value of any other type throws
                    // ClassCastException.
                    securityQuestionAnswerObj.addProperty(securityQuestion, (String)userRelatedSettings.getSecurityQuestionAnswer().get(securityQuestion));
                }
            }
        }
        jsonObject.add("securityQuestionAnswer", securityQuestionAnswerObj);
        JsonArray rememberMeDeviceDetails = new JsonArray();
        // Each remember-me entry is written as a plain string array element, in the list's
        // iteration order.
        for (String deviceDetails : userRelatedSettings.getRememberMeDeviceDetails()) {
            JsonElement defaultGroupObject = new JsonPrimitive(deviceDetails);
            rememberMeDeviceDetails.add(defaultGroupObject);
        }
        jsonObject.add("rememberMeDeviceDetails", rememberMeDeviceDetails);
        JsonArray backupCodeArray = new JsonArray();
        // Backup codes are copied in order into a JSON array, so the stored order matches the
        // list.
        for (String backupCode : userRelatedSettings.getBackupCodes()) {
            JsonElement backupCodeElement = new JsonPrimitive(backupCode);
            backupCodeArray.add(backupCodeElement);
        }
        jsonObject.add("backupCodes", backupCodeArray);
        // Country code and mobile number are stored as separate properties; null values are
        // written as JSON null.
        jsonObject.addProperty("countryCode", userRelatedSettings.getCountryCode());
        jsonObject.addProperty("mobileNumber", userRelatedSettings.getMobileNumber());
        return jsonObject;
    }

    /**
     * Removes every occurrence of the username from the configured, enabled and disabled user
     * lists, writing each list back, then deletes the per-user keys. Because removeAll is given a
     * singleton, ["a","b","a"] becomes ["b"] for user "a". Group lists are left unchanged.
     */
    public void deleteUserAction(String username) {
        List<String> userList = getListOf2FAConfiguredUsers();
        userList.removeAll(Collections.singleton(username));
        setListOf2FAConfiguredUsers(userList);
        List<String> twoFactorEnabledUsers = getEnable2FAForUsersList();
        twoFactorEnabledUsers.removeAll(Collections.singleton(username));
        setEnable2FAForUsersList(twoFactorEnabledUsers);
        List<String> twoFactorDisabledUsers = getDisable2FAForUsersList();
        twoFactorDisabledUsers.removeAll(Collections.singleton(username));
        setDisable2FAForUsersList(twoFactorDisabledUsers);
        removeUserSettings(username);
    }

    /**
     * Removes every occurrence of the group name from the enabled-groups list and writes the list
     * back. Other group-keyed settings are not touched.
     */
    public void deleteGroupAction(String groupName) {
        List<String> groupList = getEnable2FAForGroupsList();
        groupList.removeAll(Collections.singleton(groupName));
        setEnable2FAForGroupsList(groupList);
    }
    /**
     * Takes a primitive boolean, so it always stores "true" or "false".
     */
    public void setRememberMeMigrated(boolean isMigrated) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_REMEMBER_ME_MIGRATED",
                BooleanUtils.toString(isMigrated,"true","false","false"));
    }

    /**
     * Reads false until setRememberMeMigrated(true) has run.
     */
    public Boolean getRememberMeMigrated() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_REMEMBER_ME_MIGRATED")), false);
    }
    /**
     * Returns the live store itself. Writes made through it skip the defaults, trimming and string
     * conversion that this class's setters apply.
     */
    public PluginSettings getPluginSettings() {
        return pluginSettings;
    }
    /**
     * Marker that per-user keys have been migrated, stored as "true" or "false".
     */
    public void setUsernameMigrated(boolean isMigrated) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_USERNAME_PREFIX_MIGRATED",
                BooleanUtils.toString(isMigrated,"true","false","false"));
    }
    /**
     * Absent reads as false.
     */
    public Boolean getUsernameMigrated() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_USERNAME_PREFIX_MIGRATED")), false);
    }
    /**
     * Null is stored as "false".
     */
    public void setAuditLogsToLowerCaseMigrated(Boolean isMigrated) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_AUDIT_LOGS_TO_LOWER_CASE_MIGRATED", BooleanUtils.toString(isMigrated, "true", "false", "false"));
    }

    /**
     * False until "true" is stored; clearPluginSettings removes this key too.
     */
    public Boolean getAuditLogsToLowerCaseMigrated() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_AUDIT_LOGS_TO_LOWER_CASE_MIGRATED")), false);    }
    /**
     * Blank or absent reads as "". The template setters in this group store their argument
     * unchanged, with no trimming.
     */
    public String getWelcomeMessageTemplate() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_WELCOME_MESSAGE_TEMPLATE"),"");
    }

    /**
     * Stores the raw template text. A later blank read turns into "" in the getter.
     */
    public void setWelcomeMessageTemplate(String welcomeMessageTemplate) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_WELCOME_MESSAGE_TEMPLATE", welcomeMessageTemplate);
    }
    /**
     * The inline-registration method-list template; blank reads as "".
     */
    public String getInlineRegistration_2faMethodListTemplate() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_INLINE_REGISTRATION_2FA_METHOD_LIST_TEMPLATE"),"");
    }

    /**
     * Stores the argument as given.
     */
    public void setInlineRegistration_2faMethodListTemplate(String inlineRegistration_2faMethodListTemplate) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_INLINE_REGISTRATION_2FA_METHOD_LIST_TEMPLATE", inlineRegistration_2faMethodListTemplate);
    }
    /**
     * The validation method-list template; blank or absent reads as "".
     */
    public String getValidate_2faMethodListTemplate() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_VALIDATE_2FA_METHOD_LIST_TEMPLATE"),"");
    }

    /**
     * Stores the raw text.
     */
    public void setValidate_2faMethodListTemplate(String validate_2faMethodListTemplate) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_VALIDATE_2FA_METHOD_LIST_TEMPLATE", validate_2faMethodListTemplate);
    }
    /**
     * The backup-method list template for inline registration; blank reads as "".
     */
    public String getInlineRegistration_backupMethodListTemplate() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_INLINE_REGISTRATION_BACKUP_METHOD_LIST_TEMPLATE"),"");
    }

    /**
     * Stores the argument unchanged.
     */
    public void setInlineRegistration_backupMethodListTemplate(String inlineRegistration_backupMethodListTemplate) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_INLINE_REGISTRATION_BACKUP_METHOD_LIST_TEMPLATE", inlineRegistration_backupMethodListTemplate);
    }
    /**
     * The template shown for remaining methods after inline registration; blank reads as "".
     */
    public String getInlineRegistration_remaining2faMethodsListTemplate() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_INLINE_REGISTRATION_REMAINING_2FA_METHODS_TEMPLATE"),"");
    }

    /**
     * Stores the raw template text.
     */
    public void setInlineRegistration_remaining2faMethodsListTemplate(String inlineRegistration_remaining2faMethodsListTemplate) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_INLINE_REGISTRATION_REMAINING_2FA_METHODS_TEMPLATE", inlineRegistration_remaining2faMethodsListTemplate);
    }
    /**
     * The authenticator-app configure template; blank or absent reads as "".
     */
    public String getConfigureGoogleAuthenticatorTemplate() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_CONFIGURE_GOOGLE_AUTHENTICATOR_TEMPLATE"),"");
    }

    /**
     * Stores the argument unchanged. Its validate counterpart below uses a separate key.
     */
    public void setConfigureGoogleAuthenticatorTemplate(String googleAuthenticatorTemplate) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_CONFIGURE_GOOGLE_AUTHENTICATOR_TEMPLATE", googleAuthenticatorTemplate);
    }
    /**
     * The authenticator-app validation template; blank reads as "".
     */
    public String getValidateGoogleAuthenticatorTemplate() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_VALIDATE_GOOGLE_AUTHENTICATOR_TEMPLATE"),"");
    }

    /**
     * Stores the raw text.
     */
    public void setValidateGoogleAuthenticatorTemplate(String googleAuthenticatorTemplate) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_VALIDATE_GOOGLE_AUTHENTICATOR_TEMPLATE", googleAuthenticatorTemplate);
    }
    /**
     * The security-question configure template; blank or absent reads as "".
     */
    public String getConfigureSecurityQuestionTemplate() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_CONFIGURE_SECURITY_QUESTION_TEMPLATE"),"");
    }

    /**
     * Stores the argument as given.
     */
    public void setConfigureSecurityQuestionTemplate(String securityQuestionTemplate) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_CONFIGURE_SECURITY_QUESTION_TEMPLATE", securityQuestionTemplate);
    }

    /**
     * The security-question validation template; blank reads as "".
     */
    public String getValidateSecurityQuestionTemplate() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_VALIDATE_SECURITY_QUESTION_TEMPLATE"),"");
    }

    /**
     * Stores the raw text under the validation key.
     */
    public void setValidateSecurityQuestionTemplate(String securityQuestionTemplate) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_VALIDATE_SECURITY_QUESTION_TEMPLATE", securityQuestionTemplate);
    }
    /**
     * The WebAuthn hardware-token configure template; blank or absent reads as "".
     */
    public String getConfigureWebAuthnHardwareTokenTemplate() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_CONFIGURE_WEBAUTHN_HARDWARE_TOKEN_TEMPLATE"),"");
    }

    /**
     * Stores the argument unchanged.
     */
    public void setConfigureWebAuthnHardwareTokenTemplate(String hardwareTokenTemplate) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_CONFIGURE_WEBAUTHN_HARDWARE_TOKEN_TEMPLATE", hardwareTokenTemplate);
    }
    /**
     * The U2F hardware-token configure template, stored under a key separate from the WebAuthn
     * token template.
     */
    public String getConfigureU2FHardwareTokenTemplate() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_CONFIGURE_U2F_HARDWARE_TOKEN_TEMPLATE"),"");
    }

    /**
     * Stores the raw template text.
     */
    public void setConfigureU2FHardwareTokenTemplate(String hardwareTokenTemplate) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_CONFIGURE_U2F_HARDWARE_TOKEN_TEMPLATE", hardwareTokenTemplate);
    }
    /**
     * The U2F validation template; blank reads as "".
     */
    public String getValidateU2FHardwareTokenTemplate() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_VALIDATE_U2F_HARDWARE_TOKEN_TEMPLATE"),"");
    }

    /**
     * Stores the argument as given.
     */
    public void setValidateU2FHardwareTokenTemplate(String hardwareTokenTemplate) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_VALIDATE_U2F_HARDWARE_TOKEN_TEMPLATE", hardwareTokenTemplate);
    }
    /**
     * Writes the WebAuthn hardware-token validation template that the getter below reads.
     */
    public void setValidateWebAuthnHardwareTokenTemplate(String hardwareTokenTemplate) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_VALIDATE_WEBAUTHN_HARDWARE_TOKEN_TEMPLATE", hardwareTokenTemplate);
    }
    /**
     * Blank or absent reads as "".
     */
    public String getValidateWebAuthnHardwareTokenTemplate() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_VALIDATE_WEBAUTHN_HARDWARE_TOKEN_TEMPLATE"),"");
    }
    /**
     * The WebAuthn-as-method configure template; blank reads as "".
     */
    public String getConfigureWebAuthnAs2faMethodTemplate() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_CONFIGURE_WEBAUTHN_AS_2FA_METHOD_TEMPLATE"),"");
    }

    /**
     * Stores the argument unchanged.
     */
    public void setConfigureWebAuthnAs2faMethodTemplate(String weAuthn2faTemplate) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_CONFIGURE_WEBAUTHN_AS_2FA_METHOD_TEMPLATE", weAuthn2faTemplate);
    }

    /**
     * Writes the key read by getValidateWebAuthnAs2faMethodTemplate.
     */
    public void setValidateWebAuthnAs2faMethodTemplate(String webAuthnAs2faMethodTemplate) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_VALIDATE_WEBAUTHN_AS_2FA_METHOD_TEMPLATE", webAuthnAs2faMethodTemplate);
    }
    /**
     * Blank or absent reads as "".
     */
    public String getValidateWebAuthnAs2faMethodTemplate() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_VALIDATE_WEBAUTHN_AS_2FA_METHOD_TEMPLATE"),"");
    }

    /**
     * The OTP-over-email configure template; blank reads as "".
     */
    public String getConfigureOtpOverEmailTemplate() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_CONFIGURE_OTP_OVER_EMAIL_TEMPLATE"),"");
    }

    /**
     * Stores the raw text.
     */
    public void setConfigureOtpOverEmailTemplate(String otpOverEmailTemplate) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_CONFIGURE_OTP_OVER_EMAIL_TEMPLATE", otpOverEmailTemplate);
    }
    /**
     * The OTP-over-email validation template; blank or absent reads as "".
     */
    public String getValidateOtpOverEmailTemplate() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_VALIDATE_OTP_OVER_EMAIL_TEMPLATE"),"");
    }

    /**
     * Stores the argument as given.
     */
    public void setValidateOtpOverEmailTemplate(String otpOverEmailTemplate) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_VALIDATE_OTP_OVER_EMAIL_TEMPLATE", otpOverEmailTemplate);
    }
    /**
     * The OTP-over-SMS configure template; blank reads as "".
     */
    public String getConfigureOtpOverSmsTemplate() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_CONFIGURE_OTP_OVER_SMS_TEMPLATE"),"");
    }

    /**
     * Stores the raw template text.
     */
    public void setConfigureOtpOverSmsTemplate(String otpOverSmsTemplate) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_CONFIGURE_OTP_OVER_SMS_TEMPLATE", otpOverSmsTemplate);
    }
    /**
     * The OTP-over-SMS validation template; blank or absent reads as "".
     */
    public String getValidateOtpOverSmsTemplate() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_VALIDATE_OTP_OVER_SMS_TEMPLATE"),"");
    }

    /**
     * Stores the argument unchanged.
     */
    public void setValidateOtpOverSmsTemplate(String otpOverSmsTemplate) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_VALIDATE_OTP_OVER_SMS_TEMPLATE", otpOverSmsTemplate);
    }
    /**
     * The backup-code configure template; blank reads as "".
     */
    public String getConfigureBackupCodeTemplate() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_CONFIGURE_BACKUP_CODE_TEMPLATE"),"");
    }

    /**
     * Stores the raw text.
     */
    public void setConfigureBackupCodeTemplate(String backupCodeTemplate) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_CONFIGURE_BACKUP_CODE_TEMPLATE", backupCodeTemplate);
    }
    /**
     * The backup-code validation template; blank reads as "".
     */
    public String getValidateBackupCodeTemplate() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_VALIDATE_BACKUP_CODE_TEMPLATE"),"");
    }

    /**
     * Stores the argument as given.
     */
    public void setValidateBackupCodeTemplate(String backupCodeTemplate) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_VALIDATE_BACKUP_CODE_TEMPLATE", backupCodeTemplate);
    }
    /**
     * The locked-user page template; blank or absent reads as "".
     */
    public String getLockedUserTemplate() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_LOCKED_USER_TEMPLATE"),"");
    }

    /**
     * Stores the raw template text.
     */
    public void setLockedUserTemplate(String lockedUserTemplate) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_LOCKED_USER_TEMPLATE", lockedUserTemplate);
    }
    /**
     * The contact-administrator template; blank reads as "".
     */
    public String getContactAdminTemplate() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_CONTACT_ADMIN_TEMPLATE"),"");
    }

    /**
     * Stores the argument unchanged.
     */
    public void setContactAdminTemplate(String contactAdminTemplate) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_CONTACT_ADMIN_TEMPLATE", contactAdminTemplate);
    }
    /**
     * The blocked-IP page template; blank or absent reads as "".
     */
    public String getBlocklistIpTemplate() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_BLOCKLIST_IP_TEMPLATE"),"");
    }

    /**
     * Stores the raw text.
     */
    public void setBlocklistIpTemplate(String blocklistIpTemplate) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_BLOCKLIST_IP_TEMPLATE", blocklistIpTemplate);
    }
/**
 * Reads the troubleshooting key; absent or unrecognised text gives false.
 */
public Boolean getEnableDebugLogs() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.TROUBLESHOOTING")), false);
    }
    /**
     * Null is stored as "false".
     */
    public void setEnableDebugLogs(Boolean enableDebugLogs) {
        pluginSettings.put("lanvirio.twofactor.TROUBLESHOOTING", BooleanUtils.toString(enableDebugLogs, "true", "false", "false"));    
    }

    /**
     * A blank or absent value yields "X-FORWARDED-FOR", the header name used when nothing else is
     * configured.
     */
    public String getClientIpRequestHeader() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_CLIENT_IP_REQUEST_HEADER"), "X-FORWARDED-FOR");
    }

    /**
     * Trims the header name; blank input stores "X-FORWARDED-FOR".
     */
    public void setClientIpRequestHeader(String clientIpRequestHeader) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_CLIENT_IP_REQUEST_HEADER", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(clientIpRequestHeader, "X-FORWARDED-FOR")));
    }

    /**
     * Missing or non-digit text yields 60. Values are parsed with the same isDigits and
     * createInteger rules as the other number getters.
     */
    public Integer getDaysForAutoDeleteLogs() {
        final String autoDeleteLogsAfterDays = (String) pluginSettings.get("lanvirio.twofactor.MO2FA_DAYS_FOR_AUTO_DELETE_AUDIT_LOGS");
        if (NumberUtils.isDigits(autoDeleteLogsAfterDays)) {
            return NumberUtils.createInteger(autoDeleteLogsAfterDays);
        }
        return 60;
    }

    /**
     * String.valueOf of the argument; null becomes "null", which reads back as 60.
     */
    public void setDaysForAutoDeleteLogs(Integer autoDeleteLogsAfterDays) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_DAYS_FOR_AUTO_DELETE_AUDIT_LOGS", String.valueOf(autoDeleteLogsAfterDays));
    }
    /**
     * Returns a primitive boolean; an absent key reads as false.
     */
    public boolean getAutoDeleteAuditLogs() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.AUTODELETE_AUDITLOGS")),
                false);
    }

    /**
     * Null is stored as "false".
     */
    public void setAutoDeleteAuditLogs(Boolean autoDeleteAuditLogs) {
        pluginSettings.put("lanvirio.twofactor.AUTODELETE_AUDITLOGS", BooleanUtils.toString(autoDeleteAuditLogs, "true", "false", "false"));
    }   
    /**
     * A separate key from getDaysForAutoDeleteLogs, with the same default of 60. The two day
     * counts are stored and read independently.
     */
    public Integer getAutoDeleteAuditLogsAfterDays() {
        final String days = (String) pluginSettings.get("lanvirio.twofactor.AUTODELET_EAUDITLOGS_AFTERDAYS");
        if (NumberUtils.isDigits(days)) {
            return NumberUtils.createInteger(days);
        }
        return 60;
    }   

    /**
     * Writes only the AUTODELET_EAUDITLOGS_AFTERDAYS key; the other day count is not changed.
     */
    public void setAutoDeleteAuditLogsAfterDays(Integer autoDeleteLogsAfterDays) {
        pluginSettings.put("lanvirio.twofactor.AUTODELET_EAUDITLOGS_AFTERDAYS", String.valueOf(autoDeleteLogsAfterDays));
    }
    /**
     * A blank or absent integration key reads as "".
     */
    public String getDuoPushNotificationIntegrationKey() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_DUO_PUSH_NOTIFICATION_INTEGRATION_KEY"), "");
    }

    /**
     * Trims the value; null or blank input stores "".
     */
    public void setDuoPushNotificationIntegrationKey(String duoPushNotificationIntegrationKey) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_DUO_PUSH_NOTIFICATION_INTEGRATION_KEY", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(duoPushNotificationIntegrationKey, "")));
    }

    /**
     * A blank or absent secret key reads as "".
     */
    public String getDuoPushNotificationSecretKey() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_DUO_PUSH_NOTIFICATION_SECRET_KEY"), "");
    }

    /**
     * Trims the value and stores "" for blank input.
     */
    public void setDuoPushNotificationSecretKey(String duoPushNotificationSecretKey) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_DUO_PUSH_NOTIFICATION_SECRET_KEY", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(duoPushNotificationSecretKey, "")));
    }

    /**
     * A blank hostname reads as "".
     */
    public String getDuoPushNotificationHostName() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_DUO_PUSH_NOTIFICATION_HOSTNAME"), "");
    }

    /**
     * Trims the hostname; blank input stores "".
     */
    public void setDuoPushNotificationHostName(String duoPushNotificationHostName) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_DUO_PUSH_NOTIFICATION_HOSTNAME", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(duoPushNotificationHostName, "")));
    }

    /**
     * Collects every request header into a new map, plus a marker entry and one entry for each
     * known proxy or client-IP header name. A null request returns an empty map and logs nothing.
     */
    public Map<String,String> getRequestInfo(HttpServletRequest request) {
      if(request != null) {
        Enumeration<String> headerNames = request.getHeaderNames();
        Map<String,String> requestInfo = new HashMap<>();
        // A marker key with an empty value, added before the real headers.
        requestInfo.put("HTTP Request Header", "");
        while (headerNames.hasMoreElements()) {
            String key = (String) headerNames.nextElement();
            String value = request.getHeader(key);
            requestInfo.put(key, value);
        }
        // Header names checked one by one after the copy, so each of these names is always present
        // in the result.
        String[] VALID_IP_HEADER_CANDIDATES = {"X-FORWARDED-FOR", "Proxy-Client-IP", "WL-Proxy-Client-IP", "HTTP_X_FORWARDED_FOR", "HTTP_X_FORWARDED", "HTTP_X_CLUSTER_CLIENT_IP", "HTTP_CLIENT_IP", "HTTP_FORWARDED_FOR", "HTTP_FORWARDED", "HTTP_VIA", "REMOTE_ADDR", "Set-Cookie"};
        for (String header : VALID_IP_HEADER_CANDIDATES) {
            // The servlet getHeader lookup ignores letter case, but the HashMap does not. A header
            // already copied as "x-forwarded-for" therefore gets a second entry under
            // "X-FORWARDED-FOR". A missing header gets "-".
            if (request.getHeader(header) == null) {
                requestInfo.put(header, "-");
                continue;
            }
            requestInfo.put(header, request.getHeader(header));
        }
        // Only header names are logged; values may carry cookies or credentials
        LOGGER.debug(("requestInfo") + requestInfo.keySet());
        return requestInfo;
      }
      return new HashMap<>();      
    }

    /**
     * Missing or non-digit text yields 20000.
     */
    public Integer getNumberOfLogsToBeRetained() {
        final String numberOfLogsToBeRetained = (String) pluginSettings.get("lanvirio.twofactor.MO2FA_NUMBER_OF_LOGS_TO_BE_RETAINED");
        if (NumberUtils.isDigits(numberOfLogsToBeRetained)) {
            return NumberUtils.createInteger(numberOfLogsToBeRetained);
        }
        return 20000;
    }

    /**
     * Null is stored as "null", so the getter falls back to 20000.
     */
    public void setNumberOfLogsToBeRetained(Integer numberOfLogsToBeRetained) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_NUMBER_OF_LOGS_TO_BE_RETAINED", String.valueOf(numberOfLogsToBeRetained));
    }
    /**
     * An absent key yields TRUE; a stored value is parsed strictly with toBoolean.
     */
    public Boolean getRecordAuditLogsToggleButton() {
        final Object recordAuditLogsToggleButton = pluginSettings.get("lanvirio.twofactor.MO2FA_RECORD_AUDIT_LOG_TOGGLE_BUTTON");
        if (recordAuditLogsToggleButton == null) {
            return Boolean.TRUE;
        }
        return BooleanUtils.toBoolean((String) recordAuditLogsToggleButton);
    }

    /**
     * Null is stored as "false", which overrides the TRUE default.
     */
    public void setRecordAuditLogsToggleButton(Boolean recordAuditLogsToggleButton) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_RECORD_AUDIT_LOG_TOGGLE_BUTTON", BooleanUtils.toString(recordAuditLogsToggleButton, "true", "false", "false"));
    }
    /**
     * When nothing is stored, returns all eleven labels from populateRecordAuditLogs. A stored
     * list must be an ArrayList, or the cast throws ClassCastException.
     */
    public List<String> getRecordAuditLogFilter() {
        Object value = pluginSettings.get("lanvirio.twofactor.MO2FA_RECORD_AUDIT_LOG_FILTER");
        if (value == null)
            return populateRecordAuditLogs();
        return (ArrayList<String>) value;
    }
    /**
     * Builds a new list of eleven event labels on every call, so changes made by a caller are not
     * kept. These exact strings are what a stored filter is compared against.
     */
    public List<String> populateRecordAuditLogs() {
        List<String> recordAuditLogsList = new ArrayList<>();
        recordAuditLogsList.add("Login Successful");
        recordAuditLogsList.add("Login Failed");
        recordAuditLogsList.add("2FA Configuration Successful");
        recordAuditLogsList.add("2FA Configuration Failed");
        recordAuditLogsList.add("Skipped 2FA (Remembered Device)");
        recordAuditLogsList.add("Temporarily Locked");
        recordAuditLogsList.add("Skipped 2FA (Based on group)");
        recordAuditLogsList.add("Skipped 2FA (Whitelisted IP)");
        recordAuditLogsList.add("Skipped 2FA (on SSO)");
        recordAuditLogsList.add("Skipped 2FA (on Crowd SSO)");
        recordAuditLogsList.add("Skipped 2FA (One time 2FA)");

        return recordAuditLogsList;
    }
    /**
     * Stores the filter list as given; once anything is stored, the getter no longer returns the
     * default labels.
     */
    public void setRecordAuditLogFilter(List<String> recordAuditLogFilter) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_RECORD_AUDIT_LOG_FILTER", recordAuditLogFilter);
    }
    /**
     * A blank or absent scheduler time reads as "".
     */
    public String getCustomSchedulerTime() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_CUSTOM_SCHEDULER_TIME"),"");
    }
    /**
     * Stores the argument unchanged.
     */
    public void setCustomSchedulerTime(String customSchedulerTime) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_CUSTOM_SCHEDULER_TIME", customSchedulerTime);
    }

    /**
     * An absent key yields TRUE, unlike the other method toggles below, which default to false.
     */
    public Boolean getTwoFactorForMobileAuthn() {
        final Object twoFactorForMobileAuthn = pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_MOBILEAUTHN");
        if (twoFactorForMobileAuthn == null) {
            return Boolean.TRUE;
        }
        return BooleanUtils.toBoolean((String) twoFactorForMobileAuthn);
    }

    /**
     * Null is stored as "false".
     */
    public void setTwoFactorForMobileAuthn(Boolean twoFactorForMobileAuthn) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_MOBILEAUTHN", BooleanUtils.toString(twoFactorForMobileAuthn, "true", "false", "false"));
    }

    /**
     * An absent key returns false; a stored value goes through toBoolean.
     */
    public Boolean getTwoFactorForYubikey() {
        final Object twoFactorForYubikey = pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_YUBIKEY");
        if (twoFactorForYubikey == null) {
            return false;
        }
        return BooleanUtils.toBoolean((String) twoFactorForYubikey);
    }

    /**
     * Writes "true" or "false"; null is stored as "false".
     */
    public void setTwoFactorForYubikey(Boolean twoFactorForYubikey) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_YUBIKEY", BooleanUtils.toString(twoFactorForYubikey, "true", "false", "false"));
    }

    /**
     * Absent means false.
     */
    public Boolean getTwoFactorForDuopush() {
        final Object twoFactorForDuopush = pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_DUOPUSH");
        if (twoFactorForDuopush == null) {
            return false;
        }
        return BooleanUtils.toBoolean((String) twoFactorForDuopush);
    }

    /**
     * Null is stored as "false".
     */
    public void setTwoFactorForDuopush(Boolean twoFactorForDuopush) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_DUOPUSH", BooleanUtils.toString(twoFactorForDuopush, "true", "false", "false"));
    }

    /**
     * An absent key returns false.
     */
    public Boolean getTwoFactorForSecurityQuestion() {
        final Object twoFactorForSecurityQuestion = pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_SECURITYQUESTION");
        if (twoFactorForSecurityQuestion == null) {
            return false;
        }
        return BooleanUtils.toBoolean((String) twoFactorForSecurityQuestion);
    }

    /**
     * Writes "true" or "false".
     */
    public void setTwoFactorForSecurityQuestion(Boolean twoFactorForSecurityQuestion) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_SECURITYQUESTION", BooleanUtils.toString(twoFactorForSecurityQuestion, "true", "false", "false"));
    }

    /**
     * Absent means false; stored text is parsed with toBoolean.
     */
    public Boolean getTwoFactorForOtpOverEmail() {
        final Object twoFactorForOtpOverEmail = pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_OTPOVEREMAIL");
        if (twoFactorForOtpOverEmail == null) {
            return false;
        }
        return BooleanUtils.toBoolean((String) twoFactorForOtpOverEmail);
    }

    /**
     * Null is stored as "false".
     */
    public void setTwoFactorForOtpOverEmail(Boolean twoFactorForOtpOverEmail) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_OTPOVEREMAIL", BooleanUtils.toString(twoFactorForOtpOverEmail, "true", "false", "false"));
    }

    /**
     * Reads the OTP-over-SMS toggle key; absent means false.
     */
    public Boolean getTwoFactorForOtpOverSms() {
        final Object ignore2FAAfterSso = pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_OTPOVERSMS");
        if (ignore2FAAfterSso == null) {
            return false;
        }
        return BooleanUtils.toBoolean((String) ignore2FAAfterSso);
    }

    /**
     * Writes that toggle key; null is stored as "false".
     */
    public void setTwoFactorForOtpOverSms(Boolean ignore2FAAfterSso) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_OTPOVERSMS", BooleanUtils.toString(ignore2FAAfterSso, "true", "false", "false"));
    }

    /**
     * Absent means false.
     */
    public Boolean getTwoFactorForWebAuthn() {
        final Object twoFactorForWebAuthn = pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_WEBAUTHN");
        if (twoFactorForWebAuthn == null) {
            return false;
        }
        return BooleanUtils.toBoolean((String) twoFactorForWebAuthn);
    }

    /**
     * Null is stored as "false".
     */
    public void setTwoFactorForWebAuthn(Boolean twoFactorForWebAuthn) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_WEBAUTHN", BooleanUtils.toString(twoFactorForWebAuthn, "true", "false", "false"));
    }

    /**
     * An absent key returns false.
     */
    public Boolean getTwoFactorForBackup() {
        final Object twoFactorForBackup = pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_BACKUP");
        if (twoFactorForBackup == null) {
            return false;
        }
        return BooleanUtils.toBoolean((String) twoFactorForBackup);
    }

    /**
     * Writes "true" or "false".
     */
    public void setTwoFactorForBackup(Boolean twoFactorForBackup) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_BACKUP", BooleanUtils.toString(twoFactorForBackup, "true", "false", "false"));
    }

    /**
     * ArrayList cast; an absent key gives a new empty list that is not saved.
     */
    public List<String> getSecurityQuestionsList() {
        Object value = pluginSettings.get("lanvirio.twofactor.SECURITY_QUESTIONS_LIST");
        if (value == null) {
            return new ArrayList<>();
        }
        return (ArrayList<String>) value;
    }

    /**
     * Stores the question list as given. clearPluginSettings removes it last.
     */
    public void setSecurityQuestionsList(List<String> securityQuestionsList) {
        pluginSettings.put("lanvirio.twofactor.SECURITY_QUESTIONS_LIST", securityQuestionsList);
    }

    /**
     * Generates a random UUID string, stores it as the session attribute "CSRF_TOKEN" and returns
     * it for the page to send back. getSession() creates a session if none exists. Each call
     * replaces the previous token, so only the latest one validates. Any exception is logged and
     * the method returns null.
     */
    public String setCSRFTokenInSession(HttpServletRequest request) {
        try {
            String token = UUID.randomUUID().toString();
            request.getSession().setAttribute("CSRF_TOKEN", token);
            return token;
        } catch (Exception e) {
            LOGGER.error("Error occurred while setting up a session token", e);
        }
        return null;
    }

    /**
     * Returns true only when the session holds a non-blank token exactly equal to the submitted
     * value. A missing attribute, a null submission or any exception gives false. The token is not
     * removed after a match, so it stays valid until setCSRFTokenInSession issues a new one.
     */
    public boolean isValidCSRFToken(HttpServletRequest request, String CSRF_TOKEN) {
        try {
            if (request.getSession().getAttribute("CSRF_TOKEN") != null) {
                String sessionToken = request.getSession().getAttribute("CSRF_TOKEN").toString();
                if (StringUtils.isNotBlank(sessionToken) && sessionToken.equals(CSRF_TOKEN)) {
                    return Boolean.TRUE;
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error Occurred", e);
        }
        return Boolean.FALSE;
    }

    /**
     * Stores the URL list under its own key, separate from the semicolon string kept by
     * setSkip2faUrls.
     */
    public void setSkip2FAForGivenUrlList(List<String> skip2FAUrlList) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_LIST_OF_SKIP_2FA_URLS", skip2FAUrlList);
    }

    /**
     * Unchecked List cast, or a new empty list when the key is absent.
     */
    public List<String> getSkip2FAForGivenUrlList() {
        if (pluginSettings.get("lanvirio.twofactor.MO2FA_LIST_OF_SKIP_2FA_URLS") != null) {
            return (List<String>) pluginSettings.get("lanvirio.twofactor.MO2FA_LIST_OF_SKIP_2FA_URLS");
        }
        return new ArrayList<>();

    }
    /**
     * Marker for the advanced-settings migration, stored as "true" or "false".
     */
    public void setAdvanceSettingMigrate(boolean isMigrated) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ADVANCE_SETTINGS_MIGRATED",BooleanUtils.toString(isMigrated,"true","false","false"));
    }
    /**
     * Absent reads as false.
     */
    public Boolean getAdvanceSettingMigrate() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_ADVANCE_SETTINGS_MIGRATED")), false);
    }
    /**
     * Builds a new map on every call, from method identifier to the inline-registration servlet
     * path. The keys are the same eight identifiers used by getValidationUrls, so any identifier
     * found in one map is also found in the other.
     */
    public Map<String,String> getInlineRegistrationUrls(){
        Map<String,String> inlineRegistrationurls = new HashMap<>();
        inlineRegistrationurls.put("GoogleAuthenticator", "/plugins/servlet/twofactor/inlineregistration_googleauthenticator");
        inlineRegistrationurls.put("OtpOverEmail", "/plugins/servlet/twofactor/inlineregistration_otpoveremail");
        inlineRegistrationurls.put("OtpOverSms","/plugins/servlet/twofactor/inlineregistration_otpoversms");
        inlineRegistrationurls.put("SecurityQuestion","/plugins/servlet/twofactor/inlineregistration_securityquestion");
        inlineRegistrationurls.put("DuoPushNotification", "/plugins/servlet/twofactor/inlineregistration_duopushnotification");
        inlineRegistrationurls.put("YubikeyHardwareTokenAsU2F", "/plugins/servlet/twofactor/inlineregistration_webauthnhardwaretoken");
        inlineRegistrationurls.put("WebAuthn", "/plugins/servlet/twofactor/inlineregistration_webauthnas2famethod");
        inlineRegistrationurls.put("BackupCode", "/plugins/servlet/twofactor/inlineregistration_backupcode");
        return inlineRegistrationurls;
    }

    /**
     * A new map on every call, with the same eight method keys as getInlineRegistrationUrls, each
     * mapped to its validation servlet path.
     */
    public Map<String,String> getValidationUrls(){
        Map<String,String> validationUrls = new HashMap<>();
        validationUrls.put("GoogleAuthenticator", "/plugins/servlet/twofactor/validate_otp");
        validationUrls.put("OtpOverEmail", "/plugins/servlet/twofactor/validate_otpoveremail");
        validationUrls.put("OtpOverSms","/plugins/servlet/twofactor/validate_otpoversms");
        validationUrls.put("SecurityQuestion","/plugins/servlet/twofactor/validate_securityquestion");
        validationUrls.put("DuoPushNotification", "/plugins/servlet/twofactor/validate_duopushnotification");
        validationUrls.put("YubikeyHardwareTokenAsU2F", "/plugins/servlet/twofactor/validate_webauthnhardwaretoken");
        validationUrls.put("WebAuthn", "/plugins/servlet/twofactor/validate_webauthnas2famethod");
        validationUrls.put("BackupCode", "/plugins/servlet/twofactor/validate_backupcode");
        return validationUrls;
    }
    /**
     * Returns a new list of twelve fixed path fragments on every call. This method does not define
     * how callers match them against request URLs.
     */
    public List<String> getIgnore2faUrlList() {
        List<String> getIgnore2faUrlList = new ArrayList<>();
        getIgnore2faUrlList.add("/download/");
        getIgnore2faUrlList.add("/images/");
        getIgnore2faUrlList.add("/favicon.ico");
        getIgnore2faUrlList.add("/rest/");
        getIgnore2faUrlList.add("/download/contextbatch");
        getIgnore2faUrlList.add("/twofactor/unlockuser");
        getIgnore2faUrlList.add("/twofactor/view/moapi");
        getIgnore2faUrlList.add("/twofactor/edit/moapi");
        getIgnore2faUrlList.add("/twofactor/user/moapi");
        getIgnore2faUrlList.add("/console/logoff.action");
        getIgnore2faUrlList.add("/twofactor/userlogout");
        getIgnore2faUrlList.add("/twofactor/loadingPage");
        return getIgnore2faUrlList;
    }
    /**
     * An empty string is accepted. A null argument passes the first check and then throws
     * NullPointerException in matcher.
     */
    public boolean validateDefaultCountryCode(String countryCode) {
        if(countryCode != null && countryCode.isEmpty()) {
            return true;
        }
        // The whole string must be "+" followed by one to three digits. "+1", "+44" and "+880"
        // pass; "44", "+1234" and "+1 " fail. The pattern is compiled again on each call.
        String countryCodeRegex = "^(\\+\\d{1,3})$";
        Pattern countryCodeRegexPattern = Pattern.compile(countryCodeRegex);
        Matcher countryCodeRegexMatcher = countryCodeRegexPattern.matcher(countryCode);
        if (countryCodeRegexMatcher.matches()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores the header map as given, without copying it.
     */
    public void setOtpOverSmsGatewayReqHeaders(Map<String,String> otpOverSmsGatewayReqHeaders) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_REQ_HEADERS", otpOverSmsGatewayReqHeaders);
    }

    /**
     * Unchecked Map cast, or a new empty map when the key is absent.
     */
    public Map<String,String> getOtpOverSmsGatewayReqHeaders() {
        if (pluginSettings.get("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_REQ_HEADERS") != null) {
            return (Map<String, String>)pluginSettings.get("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_REQ_HEADERS");
        }
        return new HashMap<>();
    }

    /**
     * Trims the method name; blank input stores "GET".
     */
    public void setOtpOverSmsGatewayMethod(String method) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_GATEWAY_METHOD", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(method, "GET")));
    }

    /**
     * Blank or absent yields "GET".
     */
    public String getOtpOverSmsGatewayMethod() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_GATEWAY_METHOD"),"GET");
    }

    /**
     * Trims the value; blank input stores "BASIC_AUTH".
     */
    public void setOtpOverSmsGatewayAuthMethod(String method) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_AUTH_METHOD", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(method, "BASIC_AUTH")));
    }

    /**
     * Blank or absent yields "BASIC_AUTH".
     */
    public String getOtpOverSmsGatewayAuthMethod() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_AUTH_METHOD"),"BASIC_AUTH");
    }

    /**
     * Trims the username; blank input stores "".
     */
    public void setOtpOverSmsGatewayAuthBasicauthUsername(String username) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_BASICAUTH_USERNAME",StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(username,"")));
    }

    /**
     * A blank username reads as "".
     */
    public String getOtpOverSmsGatewayAuthBasicauthUsername() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_BASICAUTH_USERNAME"),"");
    }

    /**
     * Trims the password; blank input stores "".
     */
    public void setOtpOverSmsGatewayAuthBasicauthPassword(String password) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_BASICAUTH_PASSWORD", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(password,"")));
    }

    /**
     * A blank or absent password reads as "".
     */
    public String getOtpOverSmsGatewayAuthBasicauthPassword() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_BASICAUTH_PASSWORD"),"");
    }

    /**
     * Trims the token; blank input stores "".
     */
    public void setOtpOverSmsGatewayAuthBearerToken(String bearerToken) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_BEARER_TOKEN",StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(bearerToken,"")));
    }

    /**
     * A blank token reads as "".
     */
    public String getOtpOverSmsGatewayAuthBearerToken() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_BEARER_TOKEN"),"");
    }

    /**
     * Trims the key; blank input stores "".
     */
    public void setOtpOverSmsGatewayAuthAPIKey(String apiKey) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_API_KEY", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(apiKey,"")));
    }

    /**
     * A blank key reads as "".
     */
    public String getOtpOverSmsGatewayAuthAPIKey() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_API_KEY"),"");
    }
    /**
     * The body is trimmed before storing, so leading and trailing whitespace, including newlines,
     * is lost; blank input stores "".
     */
    public void setOtpOverSmsGatewayBody(String body) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_BODY",StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(body, "")));
    }

    /**
     * A blank body reads as "".
     */
    public String getOtpOverSmsGatewayBody() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_BODY"),"");
    }
    /**
     * Trims the value; blank input stores "TEXT".
     */
    public void setOtpOverSmsGatewayBodyType(String body) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_BODY_TYPE",StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(body, "TEXT")));
    }

    /**
     * Blank or absent yields "TEXT".
     */
    public String getOtpOverSmsGatewayBodyType() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_BODY_TYPE"),"TEXT");
    }

    /**
     * Returns the stored code only when it is non-blank and passes validateDefaultCountryCode;
     * otherwise returns "+1". For example, "+91" comes back as "+91", while "91" or "" gives "+1".
     * The inner defaultIfBlank never applies, because blank text is already excluded.
     */
    public String getDefaultContryCode() {
        String defaultCountryCode = (String) pluginSettings.get("lanvirio.twofactor.MO2FA_DEFAULT_COUNTRY_CODE");
        if(StringUtils.isNotBlank(defaultCountryCode) && validateDefaultCountryCode(defaultCountryCode)) {
            return (String) StringUtils.defaultIfBlank((String) defaultCountryCode, "+1");
        }
        return "+1";
    }
    /**
     * Stores the argument raw, without validation; the getter checks the value on each read and
     * falls back to "+1".
     */
    public void setDefaultContryCode(String DefaultContryCode) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_DEFAULT_COUNTRY_CODE",DefaultContryCode);
    }
    /**
     * Missing or non-digit text yields 2; parsed with the same isDigits and createInteger rules as
     * the other number getters.
     */
    public Integer getAuthenticationLinkValidityDuration() {
        final String authenticationLinkValidityTime = (String) pluginSettings.get("lanvirio.twofactor.MO2FA_AUTHENTICATION_LINK_VALIDITY_DURATION");
        if (NumberUtils.isDigits(authenticationLinkValidityTime)) {
            return NumberUtils.createInteger(authenticationLinkValidityTime);
        }
        return 2;
    }  

    /**
     * Null is stored as "false".
     */
    public void setCustomMailServer(Boolean customMailServer) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER", BooleanUtils.toString(customMailServer, "true", "false", "false"));
    }

    /**
     * An absent key reads as false.
     */
    public Boolean getCustomMailServer() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER")),
                false);
    }    
    /**
     * Blank or absent yields "SMTP".
     */
    public String getCustomMailServerProtocol() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_PROTOCAL"),"SMTP");

    }

    /**
     * Blank input is ignored and leaves the previous value in place, so the inner default never
     * applies and only the trim has an effect. The same rule holds for the other custom mail
     * server setters below.
     */
    public void setCustomMailServerProtocol(String customMailServerProtocol) {
        if(StringUtils.isNotBlank(customMailServerProtocol)){
            pluginSettings.put("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_PROTOCAL", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(customMailServerProtocol, "")));        }
        }

    /**
     * A blank or absent hostname reads as "".
     */
    public String getCustomMailServerHostName() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER__HOSTNAME"),"");
    }

    /**
     * Writes only non-blank input, trimmed; a blank value cannot clear an existing hostname.
     */
    public void setCustomMailServerHostName(String customMailServerHostName) {
        if(StringUtils.isNotBlank(customMailServerHostName)) {
            pluginSettings.put("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER__HOSTNAME", StringUtils.trimToEmpty((String)StringUtils.defaultIfBlank(customMailServerHostName,"")));
        }
    }

    /**
     * The port is kept as text. Blank reads as "", and this class does not parse it.
     */
    public String getCustomMailServerSmtpPort() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_SMTP_PORT"),"");
    }

    /**
     * Stores only non-blank input, trimmed. The port is not checked for digits.
     */
    public void setCustomMailServerSmtpPort(String customMailServerSmtpPort) {

        if(StringUtils.isNotBlank(customMailServerSmtpPort)) {
            pluginSettings.put("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_SMTP_PORT", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(customMailServerSmtpPort,"")));        
        }
    }

    /**
     * A blank from-address reads as "".
     */
    public String getCustomMailServerFromAddress() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_FROM_ADDRESS"),"");
    }

    /**
     * Ignores blank input; otherwise stores the trimmed address.
     */
    public void setCustomMailServerFromAddress(String customMailServerFromAddress) {
        if(StringUtils.isNotBlank(customMailServerFromAddress)) {
            pluginSettings.put("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_FROM_ADDRESS", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(customMailServerFromAddress,"")));
        }
    }
    /**
     * A blank username reads as "".
     */
    public String getCustomMailServerUsername() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_USERNAME"),"");
    }

    /**
     * Writes only non-blank input, trimmed.
     */
    public void setCustomMailServerUsername(String customMailServerUsername) {
        if(StringUtils.isNotBlank(customMailServerUsername)) {
            pluginSettings.put("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_USERNAME", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(customMailServerUsername,"")));
        }
    }
    /**
     * A blank or absent password reads as "".
     */
    public String getCustomMailServerPassword() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_PASSWORD"),"");
    }

    /**
     * Blank input keeps the stored password; other input is trimmed and stored.
     */
    public void setCustomMailServerPassword(String customMailServerPassword) {
        if(StringUtils.isNotBlank(customMailServerPassword)) {
            pluginSettings.put("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_PASSWORD", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(customMailServerPassword,"")));
        }    
    }

    /**
     * Unlike the other mail server setters, this always writes; null is stored as "false".
     */
    public void setCustomMailServerTls(Boolean customMailServerTls) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_TLS", BooleanUtils.toString(customMailServerTls, "true", "false", "false"));    

    }
    
    /**
     * An absent key reads as false.
     */
    public Boolean getCustomMailServerTls() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_TLS")), false);
    }
    /**
     * A blank or absent key reads as "".
     */
    public String getSecretKeyProvidedByCrowdSso() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_SECRET_KEY_PROVIDED_BY_CROWD_SSO"),"");
    }
    /**
     * Stores the argument unchanged, with no trimming or defaulting.
     */
    public void setSecretKeyProvidedByCrowdSso(String keyProvidedByCrowdSso) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_SECRET_KEY_PROVIDED_BY_CROWD_SSO", keyProvidedByCrowdSso);
    }
}
