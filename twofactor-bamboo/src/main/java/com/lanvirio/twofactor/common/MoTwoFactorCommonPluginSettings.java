/*
 * Wraps one global plugin settings store in typed getters and setters, so the rest of the plugin
 * reads flags, numbers, text, lists, maps and per-user records without handling raw keys or stored
 * types. Setters normalize their input before writing: booleans become "true" or "false", numbers
 * become decimal text, and many strings are trimmed or replaced by a default. Getters apply a
 * fallback when a key is absent or blank, so the store can be empty at any time and still read as
 * a working configuration. Per-user settings are kept as JSON text: convertToJsonObject builds it
 * on write, and getFromJsonObject turns it back into the settings object with Gson. License
 * questions go to the plugin license manager first and, for some checks, to the offline license
 * settings afterwards, while reset helpers remove most keys and per-user records and a few request
 * helpers handle session CSRF tokens, header capture, fixed servlet URL tables and format checks.
 */
package com.lanvirio.twofactor.common;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Typed access to the plugin's global settings store. Every value lives under a fixed string key.
 * Booleans and numbers are stored as strings, lists and maps as collection objects, and per-user
 * settings as a JSON string under a prefix joined to the username. Getters supply a default when a
 * key is absent or blank, so an empty store reads as a complete default configuration.
 */
public class MoTwoFactorCommonPluginSettings {

    /**
     * The single store behind every accessor. Values come back as plain Objects, so each getter
     * casts to the type its own setter writes: String for flags, numbers and text, and a list or
     * map for collections. Writing a different type under one of these keys, for example through
     * getPluginSettings, makes the matching getter throw ClassCastException.
     */
    private PluginSettings pluginSettings;
    /**
     * Asked afresh by each license method; no license state is cached in this class, so every
     * check reflects what the manager reports at the moment of the call.
     */
    private PluginLicenseManager pluginLicenseManager;
    private PluginSettingsFactory pluginSettingsFactory;
    /**
     * Consulted only as a fallback in isLicenseDefined and isEvaluationOrSubscriptionLicense,
     * after the installed license has failed their first test, and only when isDatacenter()
     * reports false.
     */
    private MoOfflineLicenseSettings offlineLicenseSettings;
    /**
     * Used only to read the "my.plugin.platform" text that gates the offline-license fallback in
     * the two license methods; no other lookups go through it here.
     */
    private I18nResolver i18nResolver;

    /**
     * Written to by the two CSRF helpers when they catch an exception, and by getRequestInfo at
     * debug level; the license methods do not use it.
     */
    private static Log LOGGER = LogFactory.getLog(MoTwoFactorCommonPluginSettings.class);


    /**
     * The store and the three license collaborators are all fixed here. Of these, only the store
     * can be swapped later, through setPluginSettings; the license manager, offline settings and
     * resolver stay for the life of the instance.
     */
    public MoTwoFactorCommonPluginSettings(PluginLicenseManager pluginLicenseManager, PluginSettingsFactory pluginSettingsFactory, MoOfflineLicenseSettings offlineLicenseSettings, I18nResolver i18nResolver) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        // Global settings: every instance built from the same factory reads and writes the same
        // keys.
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
        this.pluginLicenseManager = pluginLicenseManager;
        this.offlineLicenseSettings = offlineLicenseSettings;
        this.i18nResolver = i18nResolver;
    }

    /**
     * Returns the edition number of the UPM license: 0 when none is installed, and -1 when reading
     * it throws, for example when the edition is absent and get() fails. Callers must keep -1 and
     * 0 apart from a real limit.
     */
    public int getMaxUsers() {
        int t = 0;
        try {
            if (pluginLicenseManager.getLicense().isDefined()) {
                // Example: a defined license whose edition reads 250 gives 250. getLicense() is
                // called a second time rather than reusing the result checked above, so each step
                // is a separate lookup.
                t=pluginLicenseManager.getLicense().get().getEdition().get();
            }
            return t;
        }
        catch (Exception e)
        {
            // Every exception type is caught, not just a missing edition, so a failure inside the
            // license manager itself is also reported as -1 instead of propagating to the caller.
            return -1;
        }
    }

    /**
     * Replaces the backing store. Every later read, write and clear goes to the replacement
     * instead of the global settings made in the constructor.
     */
    public void setPluginSettings(PluginSettings pluginSettings) {
        this.pluginSettings = pluginSettings;
    }

    /**
     * A fixed literal that is not read from the store, so clearPluginSettings has nothing to
     * remove for it.
     */
    public String getSecret() {
        return "80000";
    }

    /**
     * BooleanUtils.toBoolean(String) returns a primitive, so toBooleanDefaultIfNull never receives
     * null here and its false default is never used; the wrapper only boxes the result. A round
     * trip through setEnableTwoFactor returns the value passed in, with null coming back as false.
     */
    public Boolean getEnableTwoFactor() {
        // BooleanUtils.toBoolean accepts "true", "on", "yes" and their case variants, and maps
        // null or any other text to false. An absent key therefore reads as false; every getter
        // written in this style behaves the same way.
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR")), false);
    }

    public void setEnableTwoFactor(Boolean enableTwoFactor) {
        // A null argument is stored as "false", so after this call the key is never missing. Every
        // setter written in this style does the same.
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR", BooleanUtils.toString(enableTwoFactor, "true", "false", "false"));
    }

    /**
     * Read under the same string rules as getEnableTwoFactor. Its key is not among those
     * clearPluginSettings removes, so a value stored here outlives a reset while the neighbouring
     * flags return to their defaults.
     */
    public Boolean getBaseUrlType() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_BASE_URL_TYPE")), false);
    }

    public void setBaseUrlType(Boolean baseUrlType) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_BASE_URL_TYPE", BooleanUtils.toString(baseUrlType, "true", "false", "false"));
    }

    public Boolean getEnableTwoFactorForSoftware() {
        Object enableTwoFactorForSoftware = pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_SOFTWARE");
        // An absent key reads as false. A stored value that is not a String fails the cast with
        // ClassCastException.
        if (enableTwoFactorForSoftware == null)
            return false;
        else
            return BooleanUtils.toBoolean((String) enableTwoFactorForSoftware);
    }

    /**
     * clearPluginSettings removes this key, after which the getter's null branch reports false
     * again until this setter writes a value.
     */
    public void setEnableTwoFactorForSoftware(Boolean enableTwoFactorSoftware) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_SOFTWARE", BooleanUtils.toString(enableTwoFactorSoftware, "true", "false", "false"));
    }

    /**
     * Same shape as the previous getter: the explicit null check gives false, and any stored
     * String goes through toBoolean, so "yes", "on" and "TRUE" all read as true while any other
     * text reads as false.
     */
    public Boolean getEnableTwoFactorForJsd() {
        Object enableTwoFactorForJSD = pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_JSD");
        if (enableTwoFactorForJSD == null)
            return false;
        else
            return BooleanUtils.toBoolean((String) enableTwoFactorForJSD);
    }

    public void setEnableTwoFactorForJsd(Boolean enableTwoFactorJsd) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_JSD", BooleanUtils.toString(enableTwoFactorJsd, "true", "false", "false"));
    }

    public String getUserManagementSelectedAction() {
        // Returned with all spaces removed, and "UserAction" when the key is absent or blank.
        String userManagementSelectedAction = (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_USER_MANAGEMENT_SELECTED_ACTION"), "UserAction");
        // The setter already strips spaces, but this strip still applies to a value written
        // straight into the store, so a stored "User Action" is returned as "UserAction". Tabs and
        // newlines are not touched by this replaceAll.
        userManagementSelectedAction = userManagementSelectedAction.replaceAll(" ", ""); //remove spaces
        return userManagementSelectedAction;
    }

    public void setUserManagementSelectedAction(String userManagementSelectedAction) {
        // Precondition: not null, since replaceAll runs before any blank check. Spaces are removed
        // first, so an all-space value becomes empty and is stored as "UserAction". trimToEmpty
        // then strips any tabs or newlines left at the ends.
        userManagementSelectedAction = userManagementSelectedAction.replaceAll(" ", "");//remove spaces
        pluginSettings.put("lanvirio.twofactor.MO2FA_USER_MANAGEMENT_SELECTED_ACTION", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(userManagementSelectedAction, "UserAction")));
    }

    /**
     * Same read path as getUserManagementSelectedAction, with "EndUserAuditLogAction" as the
     * fallback. Unlike the user and IP selected-action keys, this key is not removed by
     * clearPluginSettings, so the chosen value persists across a reset.
     */
    public String getAuditLogsSelectedAction() {
        String auditLogsSelectedAction = (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_AUDIT_MANAGEMENT_SELECTED_ACTION"), "EndUserAuditLogAction");
        auditLogsSelectedAction = auditLogsSelectedAction.replaceAll(" ", ""); //remove spaces
        return auditLogsSelectedAction;
    }

    public void setAuditLogsSelectedAction(String auditLogsSelectedAction) {
        // Precondition: not null. An all-space value is stored as "EndUserAuditLogAction".
        auditLogsSelectedAction = auditLogsSelectedAction.replaceAll(" ", "");//remove spaces
        // trimToEmpty can never yield an empty string here, because defaultIfBlank has already
        // replaced a blank or whitespace-only value with the fallback. Example: "\tAudit Logs\n"
        // loses its spaces, then trimToEmpty strips the tab and newline, storing "AuditLogs".
        pluginSettings.put("lanvirio.twofactor.MO2FA_AUDIT_MANAGEMENT_SELECTED_ACTION", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(auditLogsSelectedAction, "EndUserAuditLogAction")));
    }

    /**
     * Reads a different key from getTwoFactorForBackup; the two flags are stored, defaulted and
     * cleared independently, and changing one leaves the other as it was.
     */
    public Boolean getEnableBackupMethod() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_BACKUP_METHOD")), false);
    }

    public void setEnableBackupMethod(Boolean enableBackupMethod) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_BACKUP_METHOD", BooleanUtils.toString(enableBackupMethod, "true", "false", "false"));
    }

    /**
     * Passing null stores "false", so a null argument hides the prompt even though an absent key
     * would show it. clearPluginSettings removes the key, which brings back the show-by-default
     * reading.
     */
    public void setShowWelcomePrompt(Boolean showWelcomePrompt) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_WELCOME_PROMPT", BooleanUtils.toString(showWelcomePrompt, "true", "false", "false"));
    }

    public Boolean getShowWelcomePrompt() {
        // Unlike most flags here, an absent key reads as true, so the prompt shows until it is
        // explicitly switched off.
        return BooleanUtils.toBoolean(StringUtils.defaultString((String) pluginSettings.get("lanvirio.twofactor.MO2FA_WELCOME_PROMPT"), "true"));
    }

    public String getAppLabel(String defaultValue) {
        // The caller chooses the default. If it is null and nothing is stored, replaceAll throws
        // NullPointerException.
        String appLabel = (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_APP_LABEL"), defaultValue);
        // Example: a stored "My App" is returned as "MyApp". When nothing usable is stored, the
        // caller's defaultValue is returned with its spaces removed too, so a default of "My App"
        // also comes back as "MyApp".
        appLabel = appLabel.replaceAll(" ", ""); //remove spaces
        return appLabel;
    }

    public void setAppLabel(String appLabel, String defaultValue) {
        // Example: " My App " is stored as "MyApp". appLabel must not be null.
        appLabel = appLabel.replaceAll(" ", "");//remove spaces
        // defaultValue is used only when the space-stripped label is blank. If defaultValue is
        // null in that case, defaultIfBlank returns null and trimToEmpty stores an empty string,
        // which the getter then replaces with whatever default its own caller passes.
        pluginSettings.put("lanvirio.twofactor.MO2FA_APP_LABEL", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(appLabel, defaultValue)));
    }

    /**
     * Stored separately from the duration read by getRememberMeDeviceDuration. clearPluginSettings
     * removes both keys, which returns this flag to false and the duration to its fallback of 1.
     */
    public Boolean getEnableRememberMeDevice() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_REMEMBER_ME_DEVICE")), false);
    }

    public void setEnableRememberMeDevice(Boolean enableRememberMeDevice) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_REMEMBER_ME_DEVICE", BooleanUtils.toString(enableRememberMeDevice, "true", "false", "false"));
    }

    public Integer getRememberMeDeviceDuration() {
        String rememberMeDeviceDuration = (String) pluginSettings.get("lanvirio.twofactor.MO2FA_REMEMBER_ME_DEVICE_DURATION");
        // isDigits is false for null, empty, signed or decimal text, so "-5", "1.5" and a missing
        // key all give 1. A digit string beyond Integer range, such as "99999999999", passes
        // isDigits and makes createInteger throw NumberFormatException.
        if (NumberUtils.isDigits(rememberMeDeviceDuration))
            return NumberUtils.createInteger(rememberMeDeviceDuration);
        // The fallback is 1, so a value that cannot be parsed never reads as zero; a stored "0",
        // however, passes isDigits and is returned as 0.
        return 1;
    }

    /**
     * Returns the stored text as is; the setter trims before saving, so values saved through it
     * carry no outer whitespace, while a value written straight into the store keeps whatever it
     * had.
     */
    public String getDuoPushNotificationIntegrationKey() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_DUO_PUSH_NOTIFICATION_INTEGRATION_KEY"), "");
    }

    /**
     * A null or blank argument is stored as empty text rather than removing the key, so the key
     * exists afterwards but the getter still reports nothing configured.
     */
    public void setDuoPushNotificationIntegrationKey(String pushNotificationIntegrationKey) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_DUO_PUSH_NOTIFICATION_INTEGRATION_KEY", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(pushNotificationIntegrationKey, "")));
    }

    public String getDuoPushNotificationSecretKey() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_DUO_PUSH_NOTIFICATION_SECRET_KEY"), "");
    }

    /**
     * Same trimming rule as the integration key: leading or trailing whitespace pasted along with
     * the value is dropped, so " abc " is stored as "abc".
     */
    public void setDuoPushNotificationSecretKey(String pushNotificationSecretKey) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_DUO_PUSH_NOTIFICATION_SECRET_KEY", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(pushNotificationSecretKey, "")));
    }

    public String getDuoPushNotificationHostName() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_DUO_PUSH_NOTIFICATION_HOSTNAME"), "");
    }

    public void setDuoPushNotificationHostName(String pushNotificationHostName) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_DUO_PUSH_NOTIFICATION_HOSTNAME", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(pushNotificationHostName, "")));
    }

    /**
     * defaultIfBlank maps a stored null or whitespace-only template to empty, so callers never
     * receive null from this getter even though the setter stores its argument unchanged.
     */
    public String getConfigureDuoPushNotificationTemplate() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_CONFIGURE_DUO_PUSH_NOTIFICATION_TEMPLATE"), "");
    }

    public void setConfigureDuoPushNotificationTemplate(String duoPushNotificationTemplate) {
        // Templates are stored exactly as given, with no trimming or blank default, unlike the key
        // and host name setters above.
        pluginSettings.put("lanvirio.twofactor.MO2FA_CONFIGURE_DUO_PUSH_NOTIFICATION_TEMPLATE", (duoPushNotificationTemplate));
    }

    /**
     * Same reading rule as the configure template: whatever the setter stored, a blank template
     * reads as empty rather than null.
     */
    public String getValidateDuoPushNotificationTemplate() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_VALIDATE_DUO_PUSH_NOTIFICATION_TEMPLATE"), "");
    }

    public void setValidateDuoPushNotificationTemplate(String duoPushNotificationTemplate) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_VALIDATE_DUO_PUSH_NOTIFICATION_TEMPLATE", (duoPushNotificationTemplate));
    }


    public void setRememberMeDeviceDuration(Integer rememberMeDeviceDuration) {
        // A null duration is stored as the text "null", which fails isDigits and reads back as the
        // default 1.
        pluginSettings.put("lanvirio.twofactor.MO2FA_REMEMBER_ME_DEVICE_DURATION", String.valueOf(rememberMeDeviceDuration));
    }

    /**
     * Returns the semicolon-joined string exactly as stored, for example "/a;/b"; it is not split
     * into a list here, and the list form lives under a different key.
     */
    public String getSkip2faUrls() {
        return (String) StringUtils.defaultIfBlank((String)pluginSettings.get("lanvirio.twofactor.MO2FA_SKIP_2FA_URLS"), "");
    }

    public void setSkip2faUrls(String skip2faUrls) {
        // Precondition: skip2faUrls is not null. String.split drops trailing empty parts, so "a ;
        // b;" is stored as "a;b". A leading ";" keeps an empty first entry, so ";a" stays ";a".
        String[] urls = skip2faUrls.split(";");
        for(int index = 0; index < urls.length; index++) {
            // StringUtils.trim would pass null through, but split never produces null entries, so
            // each slot ends up as trimmed text, possibly empty.
            urls[index] = StringUtils.trim(urls[index]);
        }
        // join places exactly one ";" between the trimmed parts. Example: " /a ; /b " splits into
        // " /a " and " /b ", trims to "/a" and "/b", and joins as "/a;/b".
        skip2faUrls = StringUtils.join(urls, ";");
        // The blank check runs after the join, so an input of " ; " splits into two spaces, trims
        // to two empty parts and is stored as ";" rather than as empty.
        pluginSettings.put("lanvirio.twofactor.MO2FA_SKIP_2FA_URLS", StringUtils.trimToEmpty((String)StringUtils.defaultIfBlank(skip2faUrls, "")));
    }

    public String getClientIpRequestHeader() {
        // Header name for the client IP, "X-FORWARDED-FOR" when unset or blank. The setter stores
        // the same default for blank input, so the key is never saved empty.
        return (String) StringUtils.defaultIfBlank((String)pluginSettings.get("lanvirio.twofactor.MO2FA_CLIENT_IP_REQUEST_HEADER"), "X-FORWARDED-FOR");
    }

    public void setClientIpRequestHeader(String clientIpRequestHeader) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_CLIENT_IP_REQUEST_HEADER", StringUtils.trimToEmpty((String)StringUtils.defaultIfBlank(clientIpRequestHeader, "X-FORWARDED-FOR")));
    }

    public List<String> getRecordAuditLogFilter() {
        Object object = pluginSettings.get("lanvirio.twofactor.MO2FA_RECORD_AUDIT_LOG_FILTER");
        // An absent key yields the full default event list. A stored value must be an ArrayList,
        // or the cast throws ClassCastException.
        if (object == null) {
            // Only a missing key reaches this branch. A saved empty list is not null, so once an
            // empty filter is stored the defaults are no longer supplied and no events are listed.
            return populateRecordAuditLogs();
        } else {
            List<String> listOfAuditLogs = (ArrayList<String>) object;
            return listOfAuditLogs;
        }
    }

    /**
     * Builds a new list of all eleven event names on each call. Editing it leaves the store
     * unchanged until setRecordAuditLogFilter is called.
     */
    public List<String> populateRecordAuditLogs() {
        // The list keeps the order of the add calls. Each name is a plain string, so anything that
        // checks an event against the stored filter must use identical spelling, spacing and
        // parentheses for the entry to count.
        List<String> recordAuditLogsList = new ArrayList<String>();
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
     * The getter casts the value it reads back to ArrayList, not just List, so what the store
     * returns for this key must be an ArrayList or that read throws ClassCastException.
     */
    public void setRecordAuditLogFilter(List<String> recordAuditLogFilter) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_RECORD_AUDIT_LOG_FILTER", recordAuditLogFilter);
    }


    public Integer getNumberOfLogsToBeRetained() {
        String numberOfLogsToBeRetained = (String) pluginSettings.get("lanvirio.twofactor.MO2FA_NUMBER_OF_LOGS_TO_BE_RETAINED");
        // Same isDigits rules as the remember-me duration; the default is 20000.
        if (NumberUtils.isDigits(numberOfLogsToBeRetained)) {
            return NumberUtils.createInteger(numberOfLogsToBeRetained);
        } else {
            // This key is not removed by clearPluginSettings, so a saved retention count survives
            // a reset instead of falling back to 20000.
            return 20000;
        }
    }

    /**
     * String.valueOf turns 500 into "500", which the getter accepts; a negative number such as -5
     * is stored as "-5", fails isDigits and reads back as 20000.
     */
    public void setNumberOfLogsToBeRetained(Integer numberOfLogsToBeRetained) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_NUMBER_OF_LOGS_TO_BE_RETAINED", String.valueOf(numberOfLogsToBeRetained));
    }

    public Boolean getRecordAuditLogsToggleButton(){
        Object isRecordAuditLogsToggleButtonEnabled = pluginSettings.get("lanvirio.twofactor.MO2FA_RECORD_AUDIT_LOG_TOGGLE_BUTTON");
        // An absent key reads as true, so audit logging stays on until switched off.
        if (isRecordAuditLogsToggleButtonEnabled == null)
            return true;
        else
            return BooleanUtils.toBoolean((String) isRecordAuditLogsToggleButtonEnabled);
    }

    public void setRecordAuditLogsToggleButton(Boolean recordAuditLogsToggleButton){
        pluginSettings.put("lanvirio.twofactor.MO2FA_RECORD_AUDIT_LOG_TOGGLE_BUTTON", BooleanUtils.toString(recordAuditLogsToggleButton, "true", "false", "false"));
    }

    public Boolean getTwoFactorForMobileAuthn() {
        Object twoFactorForMobileAuthn = pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_MOBILEAUTHN");
        // An absent key reads as true; this is the only per-method toggle here that defaults to
        // enabled.
        if (twoFactorForMobileAuthn == null)
            return true;
        else
            return BooleanUtils.toBoolean((String) twoFactorForMobileAuthn);
    }

    public void setTwoFactorForMobileAuthn(Boolean twoFactorForMobileAuthn) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_MOBILEAUTHN", BooleanUtils.toString(twoFactorForMobileAuthn, "true", "false", "false"));
    }

    /**
     * Uses an explicit null check rather than toBooleanDefaultIfNull; the outcome is the same,
     * false for an absent key, and a stored "TRUE" also counts as true because toBoolean ignores
     * case.
     */
    public Boolean getTwoFactorForYubikey() {
        Object twoFactorForYubikey = pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_YUBIKEY");
        if (twoFactorForYubikey == null)
            return false;
        else
            return BooleanUtils.toBoolean((String) twoFactorForYubikey);
    }

    public void setTwoFactorForYubikey(Boolean twoFactorForYubikey) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_YUBIKEY", BooleanUtils.toString(twoFactorForYubikey, "true", "false", "false"));
    }

    /**
     * Absent reads as false. The stored value must be a String for the cast; the matching setter
     * only ever writes "true" or "false".
     */
    public Boolean getTwoFactorForDuopush() {
        Object twoFactorForDuopush = pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_DUOPUSH");
        if (twoFactorForDuopush == null)
            return false;
        else
            return BooleanUtils.toBoolean((String) twoFactorForDuopush);
    }

    public void setTwoFactorForDuopush(Boolean twoFactorForDuopush) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_DUOPUSH", BooleanUtils.toString(twoFactorForDuopush, "true", "false", "false"));
    }

    public Boolean getTwoFactorForSecurityQuestion() {
        Object twoFactorForSecurityQuestion = pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_SECURITYQUESTION");
        if (twoFactorForSecurityQuestion == null)
            return false;
        else
            return BooleanUtils.toBoolean((String) twoFactorForSecurityQuestion);
    }

    public void setTwoFactorForSecurityQuestion(Boolean twoFactorForSecurityQuestion) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_SECURITYQUESTION", BooleanUtils.toString(twoFactorForSecurityQuestion, "true", "false", "false"));
    }

    public Boolean getTwoFactorForOtpOverEmail() {
        Object twoFactorForOtpOverEmail = pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_OTPOVEREMAIL");
        if (twoFactorForOtpOverEmail == null)
            return false;
        else
            return BooleanUtils.toBoolean((String) twoFactorForOtpOverEmail);
    }

    public void setTwoFactorForOtpOverEmail(Boolean twoFactorForOtpOverEmail) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_OTPOVEREMAIL", BooleanUtils.toString(twoFactorForOtpOverEmail, "true", "false", "false"));
    }

    public Boolean getTwoFactorForOtpOverSms() {
        Object ignore2FAAfterSso = pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_OTPOVERSMS");
        if (ignore2FAAfterSso == null)
            return false;
        else
            return BooleanUtils.toBoolean((String) ignore2FAAfterSso);
    }

    public void setTwoFactorForOtpOverSms(Boolean ignore2FAAfterSso) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_OTPOVERSMS", BooleanUtils.toString(ignore2FAAfterSso, "true", "false", "false"));
    }

    public Boolean getTwoFactorForWebAuthn() {
        Object twoFactorForWebAuthn = pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_WEBAUTHN");
        if (twoFactorForWebAuthn == null)
            return false;
        else
            return BooleanUtils.toBoolean((String) twoFactorForWebAuthn);
    }

    public void setTwoFactorForWebAuthn(Boolean twoFactorForWebAuthn) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_WEBAUTHN", BooleanUtils.toString(twoFactorForWebAuthn, "true", "false", "false"));
    }

    public Boolean getTwoFactorForBackup() {
        Object twoFactorForBackup = pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_BACKUP");
        if (twoFactorForBackup == null)
            return false;
        else
            return BooleanUtils.toBoolean((String) twoFactorForBackup);
    }

    public void setTwoFactorForBackup(Boolean twoFactorForBackup) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_BACKUP", BooleanUtils.toString(twoFactorForBackup, "true", "false", "false"));
    }

    /**
     * This key lacks the "MO2FA_" segment that most keys here carry, so a search for that segment
     * misses it; clearPluginSettings removes it under this exact spelling.
     */
    public Boolean getEnforce2faOnRestApiToggle() {
        Object enforce2faOnRestApiToggle = pluginSettings.get("lanvirio.twofactor.ENFORCE_2FA_ON_REST_API_TOGGLE");
        if (enforce2faOnRestApiToggle == null)
            return false;
        else
            return BooleanUtils.toBoolean((String) enforce2faOnRestApiToggle);

    }

    public void setEnforce2faOnRestApiToggle(Boolean enforce2faOnRestApiToggle) {
        pluginSettings.put("lanvirio.twofactor.ENFORCE_2FA_ON_REST_API_TOGGLE", BooleanUtils.toString(enforce2faOnRestApiToggle, "true", "false", "false"));
    }

    /**
     * No format check is applied here or in the setter. validateOneTime2faDomain is a separate
     * check that a caller can run before saving.
     */
    public String getBypass2FACookieDomain() {
        return (String) StringUtils.defaultIfBlank((String)pluginSettings.get("lanvirio.twofactor.MO2FA_BYPASS_2FA_DOMAIN"), "");

    }

    /**
     * Blank input is stored as empty text after trimming, and validateOneTime2faDomain also
     * accepts an empty value, so both agree that no domain is set.
     */
    public void setBypass2FACookieDomain(String pushNotificationIntegrationKey) {
            pluginSettings.put("lanvirio.twofactor.MO2FA_BYPASS_2FA_DOMAIN", StringUtils.trimToEmpty((String)StringUtils.defaultIfBlank(pushNotificationIntegrationKey, "")));
    }

    public Boolean getIgnore2FAAfterSso() {
        Object ignore2FAAfterSso = pluginSettings.get("lanvirio.twofactor.MO2FA_IGNORE_2FA_AFTER_SSO");
        if (ignore2FAAfterSso == null)
            return false;
        else
            return BooleanUtils.toBoolean((String) ignore2FAAfterSso);
    }

    public void setIgnore2FAAfterSso(Boolean ignore2FAAfterSso) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_IGNORE_2FA_AFTER_SSO", BooleanUtils.toString(ignore2FAAfterSso, "true", "false", "false"));
    }

    /**
     * Returned as raw text; nothing in this class parses it into a time, and the setter stores it
     * untrimmed.
     */
    public String getCustomSchedulerTime() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_CUSTOM_SCHEDULER_TIME"), "");
    }

    /**
     * No blank handling or trimming: the argument is put as given, unlike most string setters
     * here, so a value with surrounding spaces keeps them.
     */
    public void setCustomSchedulerTime(String customSchedulerTime) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_CUSTOM_SCHEDULER_TIME", customSchedulerTime);
    }

    public String getSsoLoginUrl() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_SSO_LOGIN_URL"), "");
    }

    /**
     * Stored as given, without trimming or a default; the getter reads it back as one string and
     * maps a blank value to empty.
     */
    public void setSsoLoginUrl(String ssoUrlsList) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_SSO_LOGIN_URL", ssoUrlsList);
    }

    public Boolean getCrowdSsoEnabled() {
        Object crowdSsoEnabled = pluginSettings.get("lanvirio.twofactor.MO2FA_CROWD_SSO_ENABLED");
        if (crowdSsoEnabled == null)
            return false;
        else
            return BooleanUtils.toBoolean((String) crowdSsoEnabled);
    }

    public void setCrowdSsoEnabled(Boolean crowdSsoEnabled) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_CROWD_SSO_ENABLED", BooleanUtils.toString(crowdSsoEnabled, "true", "false", "false"));
    }

    public String getSecretKeyProvidedByCrowdSso() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_SECRET_KEY_PROVIDED_BY_CROWD_SSO"), "");
    }

    /**
     * Stored untrimmed, so a pasted value with a trailing space or newline keeps it; only the
     * getter's blank check applies on read.
     */
    public void setSecretKeyProvidedByCrowdSso(String keyProvidedByCrowdSso) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_SECRET_KEY_PROVIDED_BY_CROWD_SSO", keyProvidedByCrowdSso);
    }

    public String getCrowdSsoCookieName() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_CROWD_SSO_COOKIE_NAME"), "crowd.token_key");
    }

    public void setCrowdSsoCookieName(String crowdSsoCookieName) {
        // Blank input, including null, is replaced by "crowd.token_key", the same default the
        // getter applies. A non-blank name is stored without trimming.
        if (StringUtils.isBlank(crowdSsoCookieName)) {
            crowdSsoCookieName = "crowd.token_key";
        }
        pluginSettings.put("lanvirio.twofactor.MO2FA_CROWD_SSO_COOKIE_NAME", crowdSsoCookieName);
    }

    public List<String> getBackupMethodForUserList() {
        Object object = pluginSettings.get("lanvirio.twofactor.MO2FA_BACKUP_METHODS_FOR_USER");
        if (object == null) {
            // An absent key yields a new empty list that is not stored. Add to it and call
            // setBackupMethodForUserList to persist.
            return new ArrayList<String>();
        } else {
            List<String> listOfAuditLogs = (ArrayList<String>) object;
            return listOfAuditLogs;
        }
    }

    /**
     * Replaces the whole list in one write. Edits to a list obtained from
     * getBackupMethodForUserList reach the store only when passed back through here.
     */
    public void setBackupMethodForUserList(List<String> backupMethodList) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_BACKUP_METHODS_FOR_USER", backupMethodList);
    }

    /**
     * Adds only when the name is absent, so the list stays free of duplicates while additions go
     * through here. The list is written back only when it changed.
     */
    public void addTo2FAConfiguredUsersList(String username) {
        List<String> users = getListOf2FAConfiguredUsers();
        // contains uses String.equals, so names that differ only in letter case are treated as
        // different users and both are kept.
        if (!users.contains(username)) {
            users.add(username);
            setListOf2FAConfiguredUsers(users);
        }
    }

    public List<String> getListOf2FAConfiguredUsers() {
        // An absent key yields a new empty list. Changes reach the store only through
        // setListOf2FAConfiguredUsers.
        if (pluginSettings.get("lanvirio.twofactor.MO2FA_CONFIGURED_2FA_USERS_LIST") != null) {
            return (List<String>) pluginSettings.get("lanvirio.twofactor.MO2FA_CONFIGURED_2FA_USERS_LIST");
        } else {
            return new ArrayList<String>();
        }
    }

    public void setListOf2FAConfiguredUsers(List<String> users) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_CONFIGURED_2FA_USERS_LIST", users);
    }

    /**
     * Falls back to "MO2FA_BYPASS_2FA" when unset or blank, and the setter stores that same text
     * for blank input, so an unset key and a blank save read the same.
     */
    public String getSecretKeyForOneTime2FAValidation() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get(MoTwoFactorCommonPluginConstants.MO2FA_SECRET_KEY_FOR_ONE_TIME_2FA_VALIDATION), "MO2FA_BYPASS_2FA");
    }

    public void setSecretKeyForOneTime2FAValidation(String secretKeyForOneTime2FAValidation) {
        pluginSettings.put(MoTwoFactorCommonPluginConstants.MO2FA_SECRET_KEY_FOR_ONE_TIME_2FA_VALIDATION, StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(secretKeyForOneTime2FAValidation, "MO2FA_BYPASS_2FA")));
    }

    public String getEncryptionKey() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_ENCRYPTION_KEY"), "");
    }

    public void setEncryptionKey(String encryptionKey) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENCRYPTION_KEY", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(encryptionKey, "")));
    }

    /**
     * defaultString maps only null to empty; a whitespace-only stored value is returned unchanged,
     * unlike the defaultIfBlank getters around it.
     */
    public String getUserEncryptionKey() {
        return StringUtils.defaultString((String) pluginSettings.get(MoTwoFactorCommonPluginConstants.MO2FA_USER_ENCRYPTION_KEY));
    }

    /**
     * Stored exactly as given, with no trimming, no blank default and no null conversion.
     */
    public void setUserEncryptionKey(String userEncryptionKey) {
        pluginSettings.put(MoTwoFactorCommonPluginConstants.MO2FA_USER_ENCRYPTION_KEY, userEncryptionKey);
    }

    /**
     * toBoolean maps a missing key to false and accepts "yes", "on" and "true" in any case as
     * true.
     */
    public Boolean getAllowUserSpecificRememberMeDeviceDuration() {
        return BooleanUtils.toBoolean((String) pluginSettings.get(MoTwoFactorCommonPluginConstants.MO2FA_ALLOW_USER_SPECIFIC_REMEMBER_ME_DEVICE_DURATION));
    }

    /**
     * Returns the stored list or a new empty one. The empty list is not saved, so entries added to
     * it are kept only after setAuditLogs is called with it.
     */
    public List<String> getAuditLogs() {
        if (pluginSettings.get("lanvirio.twofactor.MO2FA_AUDIT_LOGS") != null) {
            return (List<String>) pluginSettings.get("lanvirio.twofactor.MO2FA_AUDIT_LOGS");
        } else {
            return new ArrayList<String>();
        }
    }

    /**
     * Replaces all stored audit entries in one write; clearPluginSettings removes the key
     * entirely.
     */
    public void setAuditLogs(List<String> auditLogList) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_AUDIT_LOGS", auditLogList);
    }

    /**
     * The key is the prefix followed directly by the username, with no separator. Each call
     * replaces the whole record.
     */
    public void setUserSettings(String username, MoTwoFactorCommonUserSettings userRelatedSettings) {
        // convertToJsonObject runs before the put, so a settings object with a null method,
        // remember-me or backup-code list throws here and the previously stored record stays in
        // place.
        JsonObject jsonObject = convertToJsonObject(userRelatedSettings);
        // Example: username "user1" is stored under the prefix with "user1" appended and no
        // separator; the value is the compact JSON text produced by JsonObject.toString().
        pluginSettings.put("lanvirio.twofactor.MO2FA_USERNAME_PREFIX" + username, jsonObject.toString());
    }

    /**
     * A per-user flag kept apart from the JSON record under the same prefix-plus-username scheme.
     * removeUserSettings clears both.
     */
    public void setIsWebAuthnConfigured(String username, Boolean isWebAuthnConfigured) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_IS_WEBAUTHN_CONFIGURED"+username, BooleanUtils.toString(isWebAuthnConfigured, "true", "false", "false"));
    }
    public Boolean getIsWebAuthnConfigured(String username) {
        // An absent flag reads as false, including after removeUserSettings has removed it for
        // that user.
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_IS_WEBAUTHN_CONFIGURED"+username)), false);
    }


    public MoTwoFactorCommonUserSettings getUserSettings(String username) {
        // An absent record yields a fresh default MoTwoFactorCommonUserSettings that is not
        // stored; changes need setUserSettings. A stored value that is not a JSON object makes
        // getFromJsonObject throw.
        Object userRelatedSettings = pluginSettings.get("lanvirio.twofactor.MO2FA_USERNAME_PREFIX" + username);
        if (userRelatedSettings != null) {
            // The cast requires a String. setUserSettings always writes jsonObject.toString(), so
            // records written through this class pass it.
            MoTwoFactorCommonUserSettings twoFactorUserClass = getFromJsonObject((String) userRelatedSettings);
            return twoFactorUserClass;
        } else {
            // The default record comes from the settings class's no-argument constructor, so
            // whatever that constructor sets is what callers see for a user with no record.
            return new MoTwoFactorCommonUserSettings();
        }
    }

    /**
     * Kept apart from the disabled-user list under its own key; deleteUserAction removes a name
     * from both lists and from the configured-users list.
     */
    public List<String> getEnable2FAForUsersList() {
        if (pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_2FA_USERS_LIST") != null) {
            return (List<String>) pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_2FA_USERS_LIST");
        } else {
            return new ArrayList<String>();
        }
    }

    public void setEnable2FAForUsersList(List<String> enable2FAFor) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_2FA_USERS_LIST", enable2FAFor);
    }

    public List<String> getDisable2FAForUsersList() {
        if (pluginSettings.get("lanvirio.twofactor.MO2FA_DISABLE_2FA_USERS_LIST") != null) {
            return (List<String>) pluginSettings.get("lanvirio.twofactor.MO2FA_DISABLE_2FA_USERS_LIST");
        } else {
            return new ArrayList<String>();
        }
    }

    public void setDisable2FAForUsersList(List<String> disable2FAFor) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_DISABLE_2FA_USERS_LIST", disable2FAFor);
    }

    public List<String> getEnable2FAForGroupsList() {
        if (pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_2FA_GROUPS_LIST") != null) {
            return (List<String>) pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_2FA_GROUPS_LIST");
        } else {
            return new ArrayList<String>();
        }
    }

    public void setEnable2FAForGroupsList(List<String> enable2FAFor) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_2FA_GROUPS_LIST", enable2FAFor);
    }

    /**
     * The key is spelled with "FOL" in place of "FOR"; clearPluginSettings uses the same spelling,
     * so both must change together if either does.
     */
    public Boolean getEnable2FAForAllUsers() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_2FA_FOL_ALL_USERS")), false);
    }

    public void setEnable2FAForAllUsers(Boolean enableTwoFactorForAllUsers) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_2FA_FOL_ALL_USERS", BooleanUtils.toString(enableTwoFactorForAllUsers, "true", "false", "false"));
    }

    public void setEnableDebugLogs(Boolean enableDebugLogs) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_IS_DEBUGLOGS_ENABLED", BooleanUtils.toString(enableDebugLogs, "true", "false", "false"));
    }

    public Boolean getEnableDebugLogs() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_IS_DEBUGLOGS_ENABLED")), false);
    }

    public void setEnableOneTime2fa(Boolean enableOneTime2fa) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_BYPASS_2FA_AFTER_CROWDSSO", BooleanUtils.toString(enableOneTime2fa, "true", "false", "false"));
    }

    public Boolean getEnableOneTime2fa() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_BYPASS_2FA_AFTER_CROWDSSO")), false);
    }

    public void setCustomMailServer(Boolean customMailServer) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER", BooleanUtils.toString(customMailServer, "true", "false", "false"));
    }

    public Boolean getCustomMailServer() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER")), false);
    }

    public String getCustomMailServerProtocol() {
        // Defaults to "SMTP" when unset or blank.
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_PROTOCAL"), "SMTP");
    }

    public void setCustomMailServerProtocol(String customMailServerProtocol) {
        // Blank input is ignored rather than stored, so these mail server values cannot be cleared
        // through their setters; only clearPluginSettings removes them.
        if (StringUtils.isNotBlank(customMailServerProtocol)) {
            // Inside the isNotBlank guard, defaultIfBlank can never pick its fallback, so the
            // stored value is just the trimmed input; for example " SMTPS " is stored as "SMTPS".
            pluginSettings.put("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_PROTOCAL", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(customMailServerProtocol, "")));
        }
    }

    /**
     * The key has a double underscore before HOSTNAME; the setter and clearPluginSettings use the
     * same text, so all three must stay identical.
     */
    public String getCustomMailServerHostName() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER__HOSTNAME"), ""); 
    }

    public void setCustomMailServerHostName(String customMailServerHostName) {
        if (StringUtils.isNotBlank(customMailServerHostName)) {
            pluginSettings.put("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER__HOSTNAME", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(customMailServerHostName, "")));
        }
    }

    /**
     * The port is kept as text and never parsed here; the setter trims it, so " 8025 " is stored
     * as "8025".
     */
    public String getCustomMailServerSmtpPort() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_SMTP_PORT"), "");
    }

    public void setCustomMailServerSmtpPort(String customMailServerSmtpPort) {
        if (StringUtils.isNotBlank(customMailServerSmtpPort)) {
            pluginSettings.put("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_SMTP_PORT", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(customMailServerSmtpPort, "")));
        }
    }

    public String getCustomMailServerFromAddress() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_FROM_ADDRESS"), "");
    }

    public void setCustomMailServerFromAddress(String customMailServerFromAddress) {
        if (StringUtils.isNotBlank(customMailServerFromAddress)) {
            pluginSettings.put("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_FROM_ADDRESS", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(customMailServerFromAddress, "")));
        }
    }

    public String getCustomMailServerUsername() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_USERNAME"), "");
    }

    public void setCustomMailServerUsername(String customMailServerUsername) {
        if (StringUtils.isNotBlank(customMailServerUsername)) {
            pluginSettings.put("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_USERNAME", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(customMailServerUsername, "")));
        }
    }

    public String getCustomMailServerPassword() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_PASSWORD"), "");
    }

    public void setCustomMailServerPassword(String customMailServerPassword) {
        if (StringUtils.isNotBlank(customMailServerPassword)) {
            pluginSettings.put("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_PASSWORD", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(customMailServerPassword, "")));
        }
    }

    public void setCustomMailServerTls(Boolean customMailServerTls) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_TLS", BooleanUtils.toString(customMailServerTls, "true", "false", "false"));
    }

    public Boolean getCustomMailServerTls() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_TLS")), false);
    }

    /**
     * This key is not removed by clearPluginSettings, so the flag keeps its stored value after a
     * reset, while the key written by setEnableOneTime2fa is removed.
     */
    public void setIsCrowdAuthenticationEnabled(Boolean isCrowdAuthenticationEnabled) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ALLOW_BYPASS_2FA_AFTER_CROWDSSO", BooleanUtils.toString(isCrowdAuthenticationEnabled, "true", "false", "false"));
    }

    public Boolean getIsCrowdAuthenticationEnabled() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_ALLOW_BYPASS_2FA_AFTER_CROWDSSO")), false);
    }

    /**
     * Same pattern as the other selected-action getters: spaces are stripped, and
     * "WhitelistIpAction" is returned when the key is absent or blank.
     */
    public String getIpManagementSelectedAction() {
        String ipManagementSelectedAction = (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_IP_MANAGEMENT_SELECTED_ACTION"), "WhitelistIpAction");
        ipManagementSelectedAction = ipManagementSelectedAction.replaceAll(" ", ""); //remove spaces
        return ipManagementSelectedAction;
    }

    public void setIpManagementSelectedAction(String ipManagementSelectedAction) {
        ipManagementSelectedAction = ipManagementSelectedAction.replaceAll(" ", "");  //remove spaces
        pluginSettings.put("lanvirio.twofactor.MO2FA_IP_MANAGEMENT_SELECTED_ACTION", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(ipManagementSelectedAction, "WhitelistIpAction")));
    }

    /**
     * The plain address list and the address-to-message map are two separate keys, and no code
     * here links them; updating one leaves the other as it was.
     */
    public void setWhitelistIpAddresses(List<String> whitelistIpAddresses) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_WHITELIST_IP_ADDRESSES", whitelistIpAddresses);
    }

    public List<String> getWhitelistIpAddresses() {
        if (pluginSettings.get("lanvirio.twofactor.MO2FA_WHITELIST_IP_ADDRESSES") != null) {
            return (List<String>) pluginSettings.get("lanvirio.twofactor.MO2FA_WHITELIST_IP_ADDRESSES");
        } else {
            return new ArrayList<String>();
        }
    }

    public void setWhitelistIpAddressWithMessages(Map<String, String> whitelistIpAddressAndMessagesInMap) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_WHITELIST_IP_ADDRESSES_AND_MESSAGES_IN_MAP", whitelistIpAddressAndMessagesInMap);
    }

    /**
     * An absent key yields a new empty map that is not stored. Changes need
     * setWhitelistIpAddressWithMessages.
     */
    public Map<String, String> getWhitelistIpAddressWithMessages() {
        if (pluginSettings.get("lanvirio.twofactor.MO2FA_WHITELIST_IP_ADDRESSES_AND_MESSAGES_IN_MAP") != null) {
            return (Map<String, String>) pluginSettings.get("lanvirio.twofactor.MO2FA_WHITELIST_IP_ADDRESSES_AND_MESSAGES_IN_MAP");
        } else {
            return new HashMap<String, String>();
        }
    }

    public void setGroupsWithAdminPagesAccess(Map<String, String> groupsWithAdminPagesAccess) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ADMIN_PAGE_ACCESS", groupsWithAdminPagesAccess);
    }

    public Map<String, String> getGroupsWithAdminPagesAccess() {
        // An absent key yields a new empty map. The stored value must be a Map, or the cast throws
        // ClassCastException.
        if (pluginSettings.get("lanvirio.twofactor.MO2FA_ADMIN_PAGE_ACCESS") != null) {
            return (Map<String, String>) pluginSettings.get("lanvirio.twofactor.MO2FA_ADMIN_PAGE_ACCESS");
        } else {
            return new HashMap<String, String>();
        }
    }

    /**
     * Same two-key layout as the allow list: the address list and the address-to-message map are
     * written independently of each other.
     */
    public void setBlacklistIpAddresses(List<String> blacklistIpAddresses) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_BLACKLIST_IP_ADDRESSES", blacklistIpAddresses);
    }

    public List<String> getBlacklistIpAddresses() {
        if (pluginSettings.get("lanvirio.twofactor.MO2FA_BLACKLIST_IP_ADDRESSES") != null) {
            return (List<String>) pluginSettings.get("lanvirio.twofactor.MO2FA_BLACKLIST_IP_ADDRESSES");
        } else {
            return new ArrayList<String>();
        }
    }

    public void setBlacklistIpAddressWithMessages(Map<String, String> blacklistIpAddressAndMessagesInMap) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_BLACKLIST_IP_ADDRESSES_AND_MESSAGES_IN_MAP", blacklistIpAddressAndMessagesInMap);
    }

    public Map<String, String> getBlacklistIpAddressWithMessages() {
        if (pluginSettings.get("lanvirio.twofactor.MO2FA_BLACKLIST_IP_ADDRESSES_AND_MESSAGES_IN_MAP") != null) {
            return (Map<String, String>) pluginSettings.get("lanvirio.twofactor.MO2FA_BLACKLIST_IP_ADDRESSES_AND_MESSAGES_IN_MAP");
        } else {
            return new HashMap<String, String>();
        }
    }

    public void setLockedUserDetails(Map<String, String> lockedUserDetails) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_LOCKED_USERS_DETAILS", lockedUserDetails);
    }

    public Map<String, String> getLockedUserDetails() {
        // Unchecked cast. An absent key yields a new empty map that is not stored.
        Map<String, String> lockedUserDetails = (Map<String, String>) pluginSettings.get("lanvirio.twofactor.MO2FA_LOCKED_USERS_DETAILS");
        if (lockedUserDetails == null)
            return new HashMap<String, String>();
        else
            return lockedUserDetails;
    }

    /**
     * defaultString substitutes "true" only for null, so an absent key reads as true, while a
     * stored empty string reaches toBoolean and reads as false.
     */
    public Boolean getAutoDeleteAuditLogs() {
        return BooleanUtils.toBoolean(StringUtils.defaultString((String) pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_AUTO_DELETE_AUDIT_LOGS"), "true"));
    }

    public void setAutoDeleteAuditLogs(Boolean autoDeleteAuditLogs) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_AUTO_DELETE_AUDIT_LOGS", BooleanUtils.toString(autoDeleteAuditLogs, "true", "false", "false"));
    }

    /**
     * Falls back to 60 under the same isDigits rules; a stored "0" passes isDigits and is returned
     * as 0, so zero can be saved and read back.
     */
    public Integer getDaysForAutoDeleteLogs() {
        String autoDeleteLogsAfterDays = (String) pluginSettings.get("lanvirio.twofactor.MO2FA_DAYS_FOR_AUTO_DELETE_AUDIT_LOGS");
        if (NumberUtils.isDigits(autoDeleteLogsAfterDays)) {
            return NumberUtils.createInteger(autoDeleteLogsAfterDays);
        } else {
            return 60; // 2 months
        }
    }

    public void setDaysForAutoDeleteLogs(Integer autoDeleteLogsAfterDays) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_DAYS_FOR_AUTO_DELETE_AUDIT_LOGS", String.valueOf(autoDeleteLogsAfterDays));
    }

    public Boolean getEnableBruteForceProtection() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_BRUTE_FORCE_PROTECTION")), false);
    }

    public void setEnableBruteForceProtection(Boolean enableBruteForceProtection) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_BRUTE_FORCE_PROTECTION", BooleanUtils.toString(enableBruteForceProtection, "true", "false", "false"));
    }

    public Boolean getUpdateUserGroupsAfterLogin() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_UPDATE_USER_GROUPS_AFTER_LOGIN")), false);
    }

    public void setUpdateUserGroupsAfterLogin(Boolean updateUserGroupsAfterLogin) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_UPDATE_USER_GROUPS_AFTER_LOGIN", BooleanUtils.toString(updateUserGroupsAfterLogin, "true", "false", "false"));
    }

    public Integer getBruteForceNumberOfAttempts() {
        String bruteForceNumberOfAttempts = (String) pluginSettings.get("lanvirio.twofactor.MO2FA_BRUTE_FORCE_NUMBER_OF_ATTEMPTS");
        if (NumberUtils.isDigits(bruteForceNumberOfAttempts)) {
            // Example: a stored "5" gives 5 attempts. A stored "0" passes isDigits and is returned
            // as 0 rather than the fallback of 3.
            return NumberUtils.createInteger(bruteForceNumberOfAttempts);
        } else {
            return 3; // 3 attempts
        }
    }

    /**
     * String.valueOf(5) stores "5", which the getter returns as 5; null is stored as "null", fails
     * isDigits and reads back as 3.
     */
    public void setBruteForceNumberOfAttempts(Integer bruteForceNumberOfAttempts) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_BRUTE_FORCE_NUMBER_OF_ATTEMPTS", String.valueOf(bruteForceNumberOfAttempts));
    }

    public String getBruteForceTimeInterval() {
        // Stored as free text such as "30 minutes", not as a number. The custom unit and duration
        // live under two other keys, defaulting to "minutes" and 30.
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_BRUTE_FORCE_TIME_INTERVAL"), "30 minutes");
    }

    public void setBruteForceTimeInterval(String bruteForceTimeInterval) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_BRUTE_FORCE_TIME_INTERVAL", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(bruteForceTimeInterval, "30 minutes")));
    }

    public String getBruteForceCustomTimeInterval() {
        return(String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_BRUTE_FORCE_CUSTOM_TIME_INTERVAL"), "minutes");
    }

    public void setBruteForceCustomTimeInterval(String bruteForceCustomTimeInterval){
        pluginSettings.put("lanvirio.twofactor.MO2FA_BRUTE_FORCE_CUSTOM_TIME_INTERVAL", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(bruteForceCustomTimeInterval, "minutes")));
    }

    public Integer getBruteForceCustomTimeDuration() {
        String bruteForceNumberOfAttempts = (String) pluginSettings.get("lanvirio.twofactor.MO2FA_BRUTE_FORCE_CUSTOM_TIME_DURATION");
        if (NumberUtils.isDigits(bruteForceNumberOfAttempts)) {
            return NumberUtils.createInteger(bruteForceNumberOfAttempts);
        } else {
            return 30; // 30 minutes
        }
    }

    public void setBruteForceCustomTimeDuration(Integer bruteForceNumberOfAttempts) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_BRUTE_FORCE_CUSTOM_TIME_DURATION", String.valueOf(bruteForceNumberOfAttempts));
    }

    public List<String> get2FAMethodForUserList() {
        // An absent key yields a one-entry list holding "GoogleAuthenticator". That is the same
        // name getPrimary2faMethodForUser defaults to, and a key in getInlineRegistrationUrls and
        // getValidationUrls.
        Object object = pluginSettings.get("lanvirio.twofactor.MO2FA_2FA_METHODS_FOR_USER");
        if (object == null) {
            List<String> alList = new ArrayList<>();
            alList.add("GoogleAuthenticator");
            return alList;
        } else {
            // The stored value must be an ArrayList, or the cast throws ClassCastException.
            List<String> listOfAuthenticationMethods = (ArrayList<String>) object;
            return listOfAuthenticationMethods;
        }
    }

    /**
     * Saving an empty list replaces the one-entry default, because the getter's fallback applies
     * only to an absent key; an empty stored list reads back empty.
     */
    public void set2FAMethodForUserList(List<String> methodForUserList) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_2FA_METHODS_FOR_USER", methodForUserList);
    }

    public Boolean getAllowToReconfigureConfigured2faMethod() {
        String allowToReconfigureConfigured2faMethod = (String) pluginSettings.get("lanvirio.twofactor.MO2FA_ALLOW_TO_RECONFIGURE_CONFIGURED_METHOD");
        // Blank or absent reads as true, so reconfiguring stays allowed until "false" is stored.
        if (StringUtils.isBlank(allowToReconfigureConfigured2faMethod)) {
            return true;
        }
        return BooleanUtils.toBoolean(allowToReconfigureConfigured2faMethod);
    }

    public void setAllowToReconfigureConfigured2faMethod(Boolean allowToReconfigureConfigured2faMethod) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ALLOW_TO_RECONFIGURE_CONFIGURED_METHOD", BooleanUtils.toString(allowToReconfigureConfigured2faMethod, "true", "false", "false"));
    }

    public Boolean getEnableEnforce2faMethodForUser() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_ENFORCE_2FA_METHOD_FOR_USER")), false);
    }

    public void setEnableEnforce2faMethodForUser(Boolean enableEnforceCurrentmethod) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_ENFORCE_2FA_METHOD_FOR_USER", BooleanUtils.toString(enableEnforceCurrentmethod, "true", "false", "false"));
    }

    public String getPrimary2faMethodForUser() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_PRIMARY_2FA_METHOD_FOR_USER"), "GoogleAuthenticator");
    }

    /**
     * Blank input stores the default method name rather than empty text, so after this setter runs
     * the key never holds a blank value.
     */
    public void setPrimary2faMethodForUser(String primary2faMethodForUser) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_PRIMARY_2FA_METHOD_FOR_USER", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(primary2faMethodForUser, "GoogleAuthenticator")));
    }

    public String getEmailTemplate() {
        // HTML text. The $$username$$ and $$otp$$ tokens are returned unreplaced.
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_EMAIL_TEMPLATE"), "Dear $$username$$, <br><br>Your OTP is <b><font size=\"3\" face=\"verdana\" color=\"blue\">$$otp$$</font></b>. <br>Use this passcode to complete your action. <br><br>Thank you.");
    }

    /**
     * Falls back to "OTP Verification", and the setter stores that same text for blank input, so
     * unset and blank saves read identically.
     */
    public String getEmailSubject() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_EMAIL_SUBJECT"), "OTP Verification");
    }

    /**
     * The default template text is written out again in the getter; both copies must match
     * exactly, or an unset key and a blank save would produce different emails.
     */
    public void setEmailTemplate(String emailTemplate) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_EMAIL_TEMPLATE", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(emailTemplate, "Dear $$username$$, <br><br>Your OTP is <b><font size=\"3\" face=\"verdana\" color=\"blue\">$$otp$$</font></b>. <br>Use this passcode to complete your action. <br><br>Thank you.")));
    }

    public void setEmailSubject(String emailSubject) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_EMAIL_SUBJECT", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(emailSubject, "OTP Verification")));
    }

    /**
     * Carries a single placeholder, $$ipaddress$$, which is returned unreplaced; the setter stores
     * this same text for blank input.
     */
    public String getEmailTemplateBruteForce() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_BRUTE_FORCE_EMAIL_TEMPLATE"), "Due to several failed attempts from <b>$$ipaddress$$</b>, your account is temporarily locked.<br> If it is not you then please contact your administrator and change your password as soon as possible.");
    }

    public void setEmailTemplateBruteForce(String emailTemplateBruteForce) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_BRUTE_FORCE_EMAIL_TEMPLATE", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(emailTemplateBruteForce, "Due to several failed attempts from <b>$$ipaddress$$</b>, your account is temporarily locked.<br> If it is not you then please contact your administrator and change your password as soon as possible.")));
    }

    public String getEmailTemplateBruteForceForSoloAdmin() {
        // Fixed text that is never stored; the $$username$$ and $$ipaddress$$ tokens are left in
        // place.
        return "Dear $$username$$,\n\nYour organization has introduced Two-factor Authentication(2FA) in your system to increase the security of your account.\n \nSeveral failed 2FA attempts were observed from <b>$$ipaddress$$</b> address. <br>If it is not you then it is likely that your account has been hacked. Please change your credentials as soon as possible to ensure security.\n\nBest Regards!";
    }

    /**
     * Plain text without HTML tags, unlike the email template; the $$username$$ and $$otp$$ tokens
     * are returned unreplaced.
     */
    public String getSmsTemplate() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_SMS_TEMPLATE"), "Dear $$username$$, Your OTP is $$otp$$. Use this Passcode to complete your transaction. Thank you.");
    }

    /**
     * Blank input stores the default SMS text, which the getter also returns for an absent key, so
     * a blank save and an unset key read the same.
     */
    public void setSmsTemplate(String emailTemplate) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_SMS_TEMPLATE", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(emailTemplate, "Dear $$username$$, Your OTP is $$otp$$. Use this Passcode to complete your transaction. Thank you.")));
    }

    public Integer getOtpLength() {
        String otpLength = (String) pluginSettings.get("lanvirio.twofactor.MO2FA_OTP_LENGTH");
        // Defaults to 6 when the value is unset or not plain digits; a digit string beyond Integer
        // range throws NumberFormatException.
        if (NumberUtils.isDigits(otpLength)) {
            // createInteger decodes like Integer.decode, so a leading zero means octal: a stored
            // "010" gives 8, and "08" throws NumberFormatException even though isDigits accepted
            // it. The same applies to every isDigits-guarded getter in this class.
            return NumberUtils.createInteger(otpLength);
        } else {
            return 6;
        }
    }

    public void setOtpLength(Integer otpLength) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_OTP_LENGTH", String.valueOf(otpLength));
    }

    public Integer getOtpValidityDuration() {
        String otpValidityTime = (String) pluginSettings.get("lanvirio.twofactor.MO2FA_OTP_VALIDITY_DURATION");
        // Defaults to 2 when the value is unset or not plain digits.
        if (NumberUtils.isDigits(otpValidityTime)) {
            // Example: a stored "10" gives 10. Only the number is stored; no unit is recorded
            // under this key.
            return NumberUtils.createInteger(otpValidityTime);
        } else {
            return 2;
        }
    }

    public void setOtpValidityDuration(Integer otpValidityTime) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_OTP_VALIDITY_DURATION", String.valueOf(otpValidityTime));
    }

    public String getSmsGateway() {
        // Reads "lanviRio Gateway" when nothing usable is stored. The setter saves blank input
        // as "", which this getter turns back into that default.
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_SMS_GATEWAY"), "lanviRio Gateway");
    }

    public void setSmsGateway(String smsGateway) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_SMS_GATEWAY", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(smsGateway, "")));
    }

    public String getCustomerKey() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_LANVIRIO_GATEWAY_CUSTOMER_KEY"), "");
    }

    public void setCustomerKey(String customerKey) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_LANVIRIO_GATEWAY_CUSTOMER_KEY", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(customerKey, "")));
    }

    public String getApiKey() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_LANVIRIO_GATEWAY_API_KEY"), "");
    }

    /**
     * Trimmed before storing; a blank key is saved as empty text rather than removed, and the
     * getter reads that back as empty.
     */
    public void setApiKey(String apiKey) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_LANVIRIO_GATEWAY_API_KEY", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(apiKey, "")));
    }

    public String getSmsGatewayUrl() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_SMS_GATEWAY_URL"), "");
    }

    public void setSmsGatewayUrl(String smsGatewayUrl) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_SMS_GATEWAY_URL", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(smsGatewayUrl, "")));
    }

    public Boolean getShowSupportedAppPopup() {
        Object showSupportedAppPopup = pluginSettings.get("lanvirio.twofactor.MO2FA_SHOW_SUPPORTED_APP_POPUP");
        // An absent key reads as false.
        if (showSupportedAppPopup == null)
            return false;
        else
            return BooleanUtils.toBoolean((String) showSupportedAppPopup);
    }

    public void setShowSupportedAppPopup(Boolean showSupportedAppPopup) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_SHOW_SUPPORTED_APP_POPUP", BooleanUtils.toString(showSupportedAppPopup, "true", "false", "false"));
    }

    public Boolean getEnableShareSecretKey() {
        Object enableShareSecretKey = pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_SHARE_SECRET_KEY");
        if (enableShareSecretKey == null)
            return false;
        else
            return BooleanUtils.toBoolean((String) enableShareSecretKey);
    }

    public void setEnableShareSecretKey(Boolean enableShareSecretKey) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_SHARE_SECRET_KEY", BooleanUtils.toString(enableShareSecretKey, "true", "false", "false"));
    }

    public List<String> getExclude2faForGroupList() {
        // An absent key yields a new empty list that is not stored.
        Object object = pluginSettings.get("lanvirio.twofactor.MO2FA_EXCLUDE_2FA_FOR_GROUPS");
        if (object == null) {
            return new ArrayList<String>();
        } else {
            // The cast is to ArrayList, so a stored List of another class fails here even though
            // the declared return type is List.
            List<String> listOfGroupsForWhichToSkip2FA = (ArrayList<String>) object;
            return listOfGroupsForWhichToSkip2FA;
        }
    }

    public void setExclude2faForGroupList(List<String> exclude2faForGroupList) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_EXCLUDE_2FA_FOR_GROUPS", exclude2faForGroupList);
    }

    public Boolean getShowAllConfiguredMethodToUser() {
        Object showAllConfiguredMethodToUser = pluginSettings.get("lanvirio.twofactor.MO2FA_SHOW_ALL_CONFIGURED_METHODS_TO_USER");
        if (showAllConfiguredMethodToUser == null)
            return false;
        else
            return BooleanUtils.toBoolean((String) showAllConfiguredMethodToUser);
    }

    /**
     * A list form kept under its own key, apart from the semicolon-joined string written by
     * setSkip2faUrls. Nothing here keeps the two in step.
     */
    public void setSkip2FAForGivenUrlList(List<String> skip2FAUrlList) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_LIST_OF_SKIP_2FA_URLS", skip2FAUrlList);
    }

    public List<String> getSkip2FAForGivenUrlList() {
        if (pluginSettings.get("lanvirio.twofactor.MO2FA_LIST_OF_SKIP_2FA_URLS") != null) {
            return (List<String>) pluginSettings.get("lanvirio.twofactor.MO2FA_LIST_OF_SKIP_2FA_URLS");
        } else {
            return new ArrayList<String>();
        }
    }

    public void setShowAllConfiguredMethodToUser(Boolean showAllConfiguredMethodToUser) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_SHOW_ALL_CONFIGURED_METHODS_TO_USER", BooleanUtils.toString(showAllConfiguredMethodToUser, "true", "false", "false"));
    }

    public Boolean getShowRemaining2FAMethodsAfterInlineRegistration() {
        Object showRemaining2FAMethodsAfterConfiguration = pluginSettings.get("lanvirio.twofactor.MO2FA_SHOW_REMAINING_2FA_METHODS_AFTER_INLINE_REGISTRATION");
        if (showRemaining2FAMethodsAfterConfiguration == null)
            return false;
        else
            return BooleanUtils.toBoolean((String) showRemaining2FAMethodsAfterConfiguration);
    }

    public void setShowRemaining2FAMethodsAfterInlineRegistration(Boolean showRemaining2FAMethodsAfterConfiguration) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_SHOW_REMAINING_2FA_METHODS_AFTER_INLINE_REGISTRATION", BooleanUtils.toString(showRemaining2FAMethodsAfterConfiguration, "true", "false", "false"));
    }

    /**
     * Header names and values are stored together as one map; when none was saved, the getter
     * returns a new empty map that is not stored.
     */
    public void setOtpOverSmsGatewayReqHeaders(Map<String, String> otpOverSmsGatewayReqHeaders){
        pluginSettings.put("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_REQ_HEADERS", otpOverSmsGatewayReqHeaders);

    }

    public Map<String, String> getOtpOverSmsGatewayReqHeaders() {
        if (pluginSettings.get("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_REQ_HEADERS") != null) {
            return (Map<String, String>) pluginSettings.get("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_REQ_HEADERS");
        } else {
            return new HashMap<String, String>();
        }
    }

    public void setOtpOverSmsGatewayMethod(String method){
        // Blank input is stored as "GET", the same default the getter applies.
        pluginSettings.put("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_GATEWAY_METHOD", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(method, "GET")));
    }

    public String getOtpOverSmsGatewayMethod(){
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_GATEWAY_METHOD"), "GET");
    }

    public void setOtpOverSmsGatewayAuthMethod(String method){
        // Blank input is stored as "BASIC_AUTH", the same default the getter applies.
        pluginSettings.put("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_AUTH_METHOD", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(method, "BASIC_AUTH")));
    }

    public String getOtpOverSmsGatewayAuthMethod(){
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_AUTH_METHOD"), "BASIC_AUTH");
    }

    public void setOtpOverSmsGatewayAuthBasicauthUsername(String username){
        pluginSettings.put("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_BASICAUTH_USERNAME", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(username, "")));
    }

    public String getOtpOverSmsGatewayAuthBasicauthUsername(){
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_BASICAUTH_USERNAME"), "");
    }

    /**
     * Trimmed before storing, so a password entered with leading or trailing spaces is saved
     * without them.
     */
    public void setOtpOverSmsGatewayAuthBasicauthPassword(String password){
        pluginSettings.put("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_BASICAUTH_PASSWORD", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(password, "")));
    }

    public String getOtpOverSmsGatewayAuthBasicauthPassword(){
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_BASICAUTH_PASSWORD"), "");
    }

    public void setOtpOverSmsGatewayAuthBearerToken(String bearerToken){
        pluginSettings.put("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_BEARER_TOKEN", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(bearerToken, "")));
    }

    public String getOtpOverSmsGatewayAuthBearerToken(){
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_BEARER_TOKEN"), "");
    }

    public void setOtpOverSmsGatewayAuthAPIKey(String apiKey){
        pluginSettings.put("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_API_KEY", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(apiKey, "")));
    }

    public String getOtpOverSmsGatewayAuthAPIKey(){
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_API_KEY"), "");
    }

    /**
     * The request body is trimmed like the credentials, so leading and trailing whitespace and
     * newlines are not kept in the stored body.
     */
    public void setOtpOverSmsGatewayBody(String body){
        pluginSettings.put("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_BODY", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(body, "")));
    }

    public String getOtpOverSmsGatewayBody(){
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_BODY"), "");
    }

    public void setOtpOverSmsGatewayBodyType(String body){
        // Blank input is stored as "TEXT", the same default the getter applies.
        pluginSettings.put("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_BODY_TYPE", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(body, "TEXT")));
    }

    public String getOtpOverSmsGatewayBodyType(){
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_BODY_TYPE"), "TEXT");
    }

    /**
     * The "+1" default is returned for any stored text that fails the check.
     */
    public String getDefaultContryCode() {
        String defaultCountryCode = (String) pluginSettings.get("lanvirio.twofactor.MO2FA_DEFAULT_COUNTRY_CODE");
        // The stored code is returned only when it is non-blank and matches a plus sign with one
        // to three digits. Anything else, including a value saved unchecked through
        // setDefaultContryCode, reads as "+1". The isNotBlank check also keeps null out of
        // validateDefaultCountryCode.
        if(StringUtils.isNotBlank(defaultCountryCode) && validateDefaultCountryCode(defaultCountryCode)){
            // Inside this branch the value is already non-blank, so defaultIfBlank returns it
            // unchanged; a stored "+44" is returned as "+44".
            return (String) StringUtils.defaultIfBlank(defaultCountryCode, "+1");
        }
        else
        return "+1";
    }

    public void setDefaultContryCode(String DefaultContryCode) {
        // Stored as given, with no validation or trimming; the getter filters the value on read.
        pluginSettings.put("lanvirio.twofactor.MO2FA_DEFAULT_COUNTRY_CODE", DefaultContryCode);
    }

    /**
     * An absent key reads as false. A non-String stored value fails the cast.
     */
    public Boolean getMultiLingualSupportToggle() {
        Object multiLingualSupportToggle = pluginSettings.get("lanvirio.twofactor.MO2FA_MULTILINGUAL_SUPPORT_TOGGLE");
        if (multiLingualSupportToggle == null)
            return false;
        else
            return BooleanUtils.toBoolean((String) multiLingualSupportToggle);

    }

    public void setMultiLingualSupportToggle(Boolean multiLingualSupportToggle){
        pluginSettings.put("lanvirio.twofactor.MO2FA_MULTILINGUAL_SUPPORT_TOGGLE", BooleanUtils.toString(multiLingualSupportToggle, "true", "false", "false"));
    }

    /**
     * Reads a different key from getTwoFactorForWebAuthn; both are removed by clearPluginSettings,
     * but each is read and written on its own.
     */
    public Boolean getEnableWebAuthn() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_WEBAUTHN")), false);
    }

    public void setEnableWebAuthn(Boolean enableWebAuthn) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_WEBAUTHN", BooleanUtils.toString(enableWebAuthn, "true", "false", "false"));
    }

    /**
     * Stored as the literal option string, "none" by default. Blank input to the setter stores the
     * same default, as do the three WebAuthn options below.
     */
    public String getAttestationType() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_ATTESTATION_TYPE"), "none");
    }

    public void setAttestationType(String attestationType){
        pluginSettings.put("lanvirio.twofactor.MO2FA_ATTESTATION_TYPE", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(attestationType, "none")));
    }

    public String getAuthenticatorType() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_AUTHENTICATOR_TYPE"), "unspecified");
    }

    public void setAuthenticatorType(String authenticatorType){
        pluginSettings.put("lanvirio.twofactor.MO2FA_AUTHENTICATOR_TYPE", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(authenticatorType, "unspecified")));
    }

    public String getUserVerification() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_USER_VERIFICATION"), "discouraged");
    }

    public void setUserVerification(String userVerification){
        pluginSettings.put("lanvirio.twofactor.MO2FA_USER_VERIFICATION", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(userVerification, "discouraged")));
    }

    /**
     * A string, not a boolean: "false" is returned as text.
     */
    public String getResidentKey() {
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.twofactor.MO2FA_RESIDENT_KEY"), "false");
    }

    /**
     * Blank input stores the text "false", matching the getter's fallback, so the key never holds
     * blank text after this setter runs.
     */
    public void setResidentKey(String residentKey){
        pluginSettings.put("lanvirio.twofactor.MO2FA_RESIDENT_KEY", StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(residentKey, "false")));
    }

    public Boolean getForceWebAuthn() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_FORCE_WEBAUTHN")), false);
    }

    public void setForceWebAuthn(Boolean enableWebAuthn) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_FORCE_WEBAUTHN", BooleanUtils.toString(enableWebAuthn, "true", "false", "false"));
    }
    

    /**
     * Neither warning flag is removed by clearPluginSettings, so a stored true survives a reset
     * and keeps reading as true.
     */
    public Boolean getDisableLicenseExpiringWarning() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean(
                (String)pluginSettings.get("lanvirio.twofactor.MO2FA_DISABLE_LICENSE_EXPIRING_WARNING")), false);
    }

    public void setDisableLicenseExpiringWarning(Boolean disableLicenseExpiringWarning) {
        // Precondition: the argument must not be null, because booleanValue() unboxes it. Unlike
        // the other flag setters, null is not turned into "false" here.
        pluginSettings.put(
            "lanvirio.twofactor.MO2FA_DISABLE_LICENSE_EXPIRING_WARNING", BooleanUtils.toString(disableLicenseExpiringWarning.booleanValue(), "true", "false")

            );
    }

    public Boolean getDisableLicenseExpiredWarning() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean(
                (String)pluginSettings.get("lanvirio.twofactor.MO2FA_DISABLE_LICENSE_EXPIRED_WARNING")), false);
    }

    public void setDisableLicenseExpiredWarning(Boolean disableLicenseExpiredWarning) {
        // Precondition: the argument must not be null, because booleanValue() unboxes it before
        // conversion.
        pluginSettings.put(
            "lanvirio.twofactor.MO2FA_DISABLE_LICENSE_EXPIRED_WARNING", BooleanUtils.toString(disableLicenseExpiredWarning.booleanValue(), "true", "false")

             
            );

    }

    public String getOfflineLicenseKey() {
        return (String) StringUtils.defaultIfBlank((String)pluginSettings.get("lanvirio.twofactor.MO2FA_OFFLINE_LICENSE_KEY"), ""); 
    }

    public void setOfflineLicenseKey(String licenseKey) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_OFFLINE_LICENSE_KEY", 
            StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(licenseKey, ""))
        );
    }

    /**
     * Per-user records are keyed by a prefix plus the username and cannot be listed from the
     * store, so the caller passes every username whose records should go. Removing an absent key
     * does nothing, so the repeated removals below are harmless. Offline license keys are left in
     * place; clearMiniOLicenseSettings removes those.
     */
    public void clearPluginSettings(List<String> allAvailableConfluenceUserNameList) {
        // Keys are removed one at a time with no grouping; if a removal throws, the keys handled
        // before it are gone while later ones, including user records and templates, stay stored.
        pluginSettings.remove("lanvirio.twofactor.MO2FA_WELCOME_PROMPT");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_APP_LABEL");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_BACKUP_METHOD");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_SOFTWARE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_JSD");
        // This key is spelled "minioarnge", exactly as setAuditLogsSchedulerMigrate writes it.
        // Removal only takes effect while the two strings are identical.
        pluginSettings.remove("minioarnge.twofactor.MO2FA__AUDIT_LOGS_SCHEDULER_MIGRATED");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_SECURITYQUESTION");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_DUOPUSH");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_MOBILEAUTHN");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_BACKUP");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_YUBIKEY");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_WEBAUTHN");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_OTPOVERSMS");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_OTPOVEREMAIL");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_EMAIL_SUBJECT");
        pluginSettings.remove("lanvirio.webauthn.RAWID");
        pluginSettings.remove("lanvirio.webauthn.RAWID_FOR_WEBAUTHN");
        pluginSettings.remove("lanvirio.webauthn.CREDPARAM");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_UPDATE_USER_GROUPS_AFTER_LOGIN");

        // A null list makes this loop throw NullPointerException after the earlier removals have
        // already run; an empty list removes no per-user records.
        for (String user : allAvailableConfluenceUserNameList) {
            removeUserSettings(user);
        }
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_2FA_GROUPS_LIST");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_DISABLE_2FA_USERS_LIST");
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
        pluginSettings.remove("lanvirio.twofactor.MO2FA_USER_MANAGEMENT_SELECTED_ACTION");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_2FA_FOL_ALL_USERS");

        pluginSettings.remove("lanvirio.twofactor.MO2FA_IP_MANAGEMENT_SELECTED_ACTION");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_WHITELIST_IP_ADDRESSES");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_WHITELIST_IP_ADDRESSES_AND_MESSAGES_IN_MAP");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_BLACKLIST_IP_ADDRESSES");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_BLACKLIST_IP_ADDRESSES_AND_MESSAGES_IN_MAP");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_BLACKLIST_USER_MESSAGE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CLIENT_IP_REQUEST_HEADER");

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
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ALLOW_TO_RECONFIGURE_CONFIGURED_METHOD");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_ENFORCE_2FA_METHOD_FOR_USER");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_PRIMARY_2FA_METHOD_FOR_USER");

        pluginSettings.remove("lanvirio.twofactor.MO2FA_SHOW_SUPPORTED_APP_POPUP");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_SHARE_SECRET_KEY");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_EXCLUDE_2FA_FOR_GROUPS");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_SHOW_ALL_CONFIGURED_METHODS_TO_USER");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_SHOW_REMAINING_2FA_METHODS_AFTER_INLINE_REGISTRATION");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_OTPOVERSMS");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_OTPOVEREMAIL");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_SECURITYQUESTION");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_DUOPUSH");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_YUBIKEY");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_WEBAUTHN");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_MOBILEAUTHN");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_BACKUP");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_REMEMBER_ME_MIGRATED");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_USERNAME_PREFIX_MIGRATED");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_DISABLED_USERS_LIST_MIGRATED");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_COMBINE_IP_ADDRESS_AND_IP_COMMENTS_MIGRATED");
        // Spelled "minioarnge" to match the key written by setReverseAuditLogs.
        pluginSettings.remove("minioarnge.twofactor.MO2FA_REVERSE_AUDIT_LOGS_MIGRATED");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ADVANCE_SETTINGS_MIGRATED");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_WEB_AUTHENTICATION_DETAILS_MIGRATED");
        
        pluginSettings.remove("lanvirio.twofactor.MO2FA_WELCOME_MESSAGE_TEMPLATE");

        pluginSettings.remove("lanvirio.twofactor.MO2FA_INLINE_REGISTRATION_2FA_METHOD_LIST_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_VALIDATE_2FA_METHOD_LIST_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_INLINE_REGISTRATION_BACKUP_METHOD_LIST_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_INLINE_REGISTRATION_REMAINING_2FA_METHODS_TEMPLATE");


        pluginSettings.remove("lanvirio.twofactor.MO2FA_CONFIGURE_GOOGLE_AUTHENTICATOR_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_VALIDATE_GOOGLE_AUTHENTICATOR_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CONFIGURE_SECURITY_QUESTION_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_VALIDATE_SECURITY_QUESTION_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.SECURITY_QUESTIONS_LIST");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CONFIGURE_OTP_OVER_EMAIL_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_VALIDATE_OTP_OVER_EMAIL_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CONFIGURE_OTP_OVER_SMS_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_VALIDATE_OTP_OVER_SMS_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CONFIGURE_BACKUP_CODE_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_VALIDATE_BACKUP_CODE_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CONFIGURE_U2F_HARDWARE_TOKEN_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_VALIDATE_U2F_HARDWARE_TOKEN_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CONFIGURE_WEBAUTHN_HARDWARE_TOKEN_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_VALIDATE_WEBAUTHN_HARDWARE_TOKEN_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CONFIGURE_WEBAUTHN_AS_2FA_METHOD_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_VALIDATE_WEBAUTHN_AS_2FA_METHOD_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CONFIGURE_DUO_PUSH_NOTIFICATION_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_VALIDATE_DUO_PUSH_NOTIFICATION_TEMPLATE");
        
        pluginSettings.remove("lanvirio.twofactor.MO2FA_LOCKED_USER_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_BLOCKLIST_IP_TEMPLATE");
        // This discards every stored audit entry, not only the audit settings; afterwards
        // getAuditLogs returns a new empty list.
        pluginSettings.remove("lanvirio.twofactor.MO2FA_AUDIT_LOGS");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_RECORD_AUDIT_LOG_TOGGLE_BUTTON");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CUSTOM_SCHEDULER_TIME");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_AUTO_DELETE_AUDIT_LOGS");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_DAYS_FOR_AUTO_DELETE_AUDIT_LOGS");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_RECORD_AUDIT_LOG_FILTER");

        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_WEBAUTHN");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ATTESTATION_TYPE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_AUTHENTICATOR_TYPE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_USER_VERIFICATION");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_RESIDENT_KEY");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_FORCE_WEBAUTHN");

        pluginSettings.remove("lanvirio.twofactor.MO2FA_SMS_GATEWAY");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_LANVIRIO_GATEWAY_CUSTOMER_KEY");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_LANVIRIO_GATEWAY_API_KEY");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_SMS_GATEWAY_URL");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_SMS_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_SKIP_2FA_URLS");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_LIST_OF_SKIP_2FA_URLS");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_PROTOCAL");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER__HOSTNAME");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_SMTP_PORT");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_FROM_ADDRESS");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_USERNAME");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_PASSWORD");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_TLS");

        pluginSettings.remove("lanvirio.twofactor.MO2FA_IGNORE_2FA_AFTER_SSO");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_SSO_LOGIN_URL");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CROWD_SSO_ENABLED");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_SECRET_KEY_PROVIDED_BY_CROWD_SSO");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CROWD_SSO_COOKIE_NAME");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_DUO_PUSH_NOTIFICATION_INTEGRATION_KEY");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_DUO_PUSH_NOTIFICATION_SECRET_KEY");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_DUO_PUSH_NOTIFICATION_HOSTNAME");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_BYPASS_2FA_AFTER_CROWDSSO");   
        pluginSettings.remove("lanvirio.twofactor.MO2FA_BYPASS_2FA_DOMAIN");   

        pluginSettings.remove("lanvirio.twofactor.MO2FA_IS_DEBUGLOGS_ENABLED");

        pluginSettings.remove("lanvirio.twofactor.MO2FA_ADMIN_PAGE_ACCESS");   

        pluginSettings.remove("lanvirio.twofactor.ENFORCE_2FA_ON_REST_API_TOGGLE");

        pluginSettings.remove("lanvirio.twofactor.MO2FA_MULTILINGUAL_SUPPORT_TOGGLE");

        pluginSettings.remove("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_REQ_HEADERS");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_GATEWAY_METHOD");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_AUTH_METHOD");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_BASICAUTH_USERNAME");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_BASICAUTH_PASSWORD");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_BEARER_TOKEN");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_API_KEY");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_BODY");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_OTP_OVER_SMS_BODY_TYPE");

        
        // Removed last; afterwards getDefaultContryCode reads "+1" until a new code is stored.
        pluginSettings.remove("lanvirio.twofactor.MO2FA_DEFAULT_COUNTRY_CODE");
    }

    /**
     * Removes only the offline license keys that clearPluginSettings keeps. The UPM license is not
     * touched.
     */
    public void clearMiniOLicenseSettings() {
        // Runs independently of clearPluginSettings: calling only this leaves every other setting
        // in place, and calling both removes the settings and the offline license data.
        pluginSettings.remove("lanvirio.twofactor.MO2FA_OFFLINE_LICENSE_KEY");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_OFFLINE_LICENSE_USER_TIER");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_OFFLINE_LICENSE_EXPIRY_DATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_VALID_OFFLINE_LICENSE_CONFIGURED");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_MO_CUSTOMER_TOKEN");
    }

    /**
     * Removes the JSON record, the per-user WebAuthn flag and any entry keyed by the bare
     * username. The username stays in the configured, enabled and disabled user lists;
     * deleteUserAction removes it from those as well.
     */
    public void removeUserSettings(String username) {
        pluginSettings.remove("lanvirio.twofactor.MO2FA_USERNAME_PREFIX" + username);
        pluginSettings.remove("lanvirio.twofactor.MO2FA_IS_WEBAUTHN_CONFIGURED" + username);
        pluginSettings.remove(username);
    }

    /**
     * No installed license counts as valid. The result is false only when a defined license
     * reports itself invalid or carries an error.
     */
    public Boolean isLicenseValid() {
        // Each getLicense() call asks the manager again; the lookups here are separate requests
        // for the same license.
        if (pluginLicenseManager.getLicense().isDefined()) {
            boolean isPluginLicenseValid = pluginLicenseManager.getLicense().get().isValid();
            // The license is reported invalid when isValid is false or any error is present.
            if (!isPluginLicenseValid || pluginLicenseManager.getLicense().get().getError().isDefined()) {
                return false;
            }
        }
        return true;
    }

    /**
     * True for an installed UPM license. Otherwise true for a valid offline license, but only when
     * isDatacenter() is false and the platform text is not "confluence". Any exception is printed
     * and gives false.
     */
    public boolean isLicenseDefined() {
        try {
            if (pluginLicenseManager.getLicense().isDefined()) {
                return true;
            }
            // The offline license is consulted only after the UPM license turns out to be absent.
            if (!offlineLicenseSettings.isDatacenter() && !StringUtils.equalsIgnoreCase(i18nResolver.getText("my.plugin.platform"), "confluence")) {
                if (offlineLicenseSettings.isOfflineLicenseValid()) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true only when the license fails isLicenseValid, because both checks sit inside that
     * branch. Example: an evaluation license reported valid gives false, while one reported
     * invalid gives true; a valid offline license also gives true only after the installed license
     * has failed.
     */
    public Boolean isEvaluationOrSubscriptionLicense() {
        if (!isLicenseValid()) {
            // Reached only when a license is defined and reported invalid, because isLicenseValid
            // returns true when none is defined. So get() here always has a value.
            PluginLicense pluginLicense = (PluginLicense) pluginLicenseManager.getLicense().get();
            if (pluginLicense.isEvaluation() || pluginLicense.isSubscription()) {
                return true;
            }
            // An offline license counts only when isDatacenter() is false and the platform text is
            // not "confluence". This is the same gate used in isLicenseDefined.
            if (!offlineLicenseSettings.isDatacenter() && !StringUtils.equalsIgnoreCase(i18nResolver.getText("my.plugin.platform"), "confluence")) {
                if (offlineLicenseSettings.isOfflineLicenseValid()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Throws JsonSyntaxException when the text is not valid JSON, and IllegalStateException from
     * getAsJsonObject when it is valid JSON but not an object. Gson binds properties to the DTO's
     * fields by name or serialized-name annotation. The property names written in
     * convertToJsonObject must therefore stay in step with those fields, or the values are dropped
     * on read.
     */
    public MoTwoFactorCommonUserSettings getFromJsonObject(String jsonObject) {
        // A new parser and Gson instance are made on each call, so the method keeps no state
        // between reads.
        JsonParser parser = new JsonParser();
        Gson gson = new Gson();
        // Example: {"totpSecret":"x","backupCodes":["a"]} gives a settings object with those two
        // fields set, and every other field as Gson leaves it when its property is missing.
        MoTwoFactorCommonUserSettings twoFactorUserSettings = gson.fromJson(parser.parse(jsonObject).getAsJsonObject(), MoTwoFactorCommonUserSettings.class);
        return twoFactorUserSettings;
    }

    /**
     * Writes the fields the settings record keeps. The configured-methods, remember-me and
     * backup-code getters must return non-null lists with non-null elements: a null list fails the
     * for loop, and a null element makes new JsonPrimitive throw. The two maps may be null, and
     * null keys inside them are skipped.
     */
    private JsonObject convertToJsonObject(MoTwoFactorCommonUserSettings userRelatedSettings) {
        JsonObject jsonObject = new JsonObject();
        // addProperty with a null value writes JSON null, which Gson reads back as a null field.
        jsonObject.addProperty("enable2FaForUser", userRelatedSettings.getEnable2FaForUser());
        jsonObject.addProperty("totpSecret", userRelatedSettings.getTotpSecret());
        jsonObject.addProperty("userSalt", userRelatedSettings.getUserSalt());
        jsonObject.addProperty("current2FAMethod", userRelatedSettings.getCurrent2FAMethod());

        // Each list becomes a JSON array of strings in list order, so the order of configured
        // methods, remember-me entries and backup codes is kept across a save and load.
        JsonArray configured2FAMethodsByUserArray = new JsonArray();
        for (String str : userRelatedSettings.getConfigured2FAMethodsByUser()) {
            JsonElement defaultGroupObject = new JsonPrimitive(str);
            configured2FAMethodsByUserArray.add(defaultGroupObject);
        }
        jsonObject.add("configured2FAMethodsByUser", configured2FAMethodsByUserArray);

        // securityQuestionAnswer is always written, as an empty object when the map is null or
        // empty, so readers see {} instead of a missing property.
        JsonObject securityQuestionAnswerObj = new JsonObject();
        if (userRelatedSettings.getSecurityQuestionAnswer() != null)
            for (String ansKey : userRelatedSettings.getSecurityQuestionAnswer().keySet()) {
                if (ansKey != null) {
                    // A null value under a non-null key is written as JSON null, not skipped.
                    securityQuestionAnswerObj.addProperty(ansKey, userRelatedSettings.getSecurityQuestionAnswer().get(ansKey));
                }
            }
        jsonObject.add("securityQuestionAnswer", securityQuestionAnswerObj);

        JsonArray rememberMeDeviceDetails = new JsonArray();
        for (String str : userRelatedSettings.getRememberMeDeviceDetails()) {
            JsonElement defaultGroupObject = new JsonPrimitive(str);
            rememberMeDeviceDetails.add(defaultGroupObject);
        }
        jsonObject.add("rememberMeDeviceDetails", rememberMeDeviceDetails);

        JsonArray backupCodeArray = new JsonArray();
        for (String str : userRelatedSettings.getBackupCodes()) {
            JsonElement backupCodeElement = new JsonPrimitive(str);
            backupCodeArray.add(backupCodeElement);
        }
        jsonObject.add("backupCodes", backupCodeArray);

        jsonObject.addProperty("countryCode", userRelatedSettings.getCountryCode());

        jsonObject.addProperty("mobileNumber", userRelatedSettings.getMobileNumber());
        jsonObject.addProperty("hardwareTokenKey", userRelatedSettings.getHardwareTokenKey());

        // Raw IDs are written as single string properties, not as arrays.
        jsonObject.addProperty("webauthnRawIds", userRelatedSettings.getWebAuthnRawId());
        jsonObject.addProperty("hardwareTokenRawIds", userRelatedSettings.getHardwareTokeRawId());
        JsonObject u2fTokenDetailsObject = new JsonObject();
        if (userRelatedSettings.getHardwareTokenU2FDeviceDetails() != null)
            for (String u2fTokenDetails : userRelatedSettings.getHardwareTokenU2FDeviceDetails().keySet()) {
                if (u2fTokenDetails != null) {
                    u2fTokenDetailsObject.addProperty(u2fTokenDetails, userRelatedSettings.getHardwareTokenU2FDeviceDetails().get(u2fTokenDetails));
                }
            }
        jsonObject.add("hardwareTokenU2FDeviceDetails", u2fTokenDetailsObject);
        
        jsonObject.addProperty("countryCode", userRelatedSettings.getCountryCode());
        jsonObject.addProperty("mobileNumber", userRelatedSettings.getMobileNumber());


        return jsonObject;
    }


    //For Deleting actions

    public void deleteUserAction(String username) {
        // Removes the user from the three user lists, then all per-user keys. Each list is written
        // back even when the name was not in it.
        List<String> userList = getListOf2FAConfiguredUsers();
        // removeAll with a singleton drops every occurrence, not just the first, so duplicate
        // entries cannot survive.
        userList.removeAll(Collections.singleton(username));
        setListOf2FAConfiguredUsers(userList);

        List<String> twoFactorEnabledUsers = getEnable2FAForUsersList();
        twoFactorEnabledUsers.removeAll(Collections.singleton(username));
        setEnable2FAForUsersList(twoFactorEnabledUsers);

        List<String> twoFactorDisabledUsers = getDisable2FAForUsersList();
        twoFactorDisabledUsers.removeAll(Collections.singleton(username));
        setDisable2FAForUsersList(twoFactorDisabledUsers);

       // Runs after the three list updates, so a failure while writing one of the lists leaves the
       // user's record and flag in place.
       removeUserSettings(username);
    }

    /**
     * Only the enabled-groups list changes; the excluded-groups list still holds the group.
     */
    public void deleteGroupAction(String groupName){
        List<String> groupList = getEnable2FAForGroupsList();
        // Every copy of the group name is dropped; names are compared with equals, so letter case
        // must match exactly.
        groupList.removeAll(Collections.singleton(groupName));
        setEnable2FAForGroupsList(groupList);
    }

    /**
     * Migration markers: an absent key reads as false, so a fresh store reports every migration as
     * not done.
     */
    public void setRememberMeMigrated(boolean isMigrated) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_REMEMBER_ME_MIGRATED", BooleanUtils.toString(isMigrated, "true", "false", "false") );
    }

    public Boolean getRememberMeMigrated() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_REMEMBER_ME_MIGRATED")), false);
    }

    public void setWebAuthenticationDetailsMigrated(boolean isMigrated) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_WEB_AUTHENTICATION_DETAILS_MIGRATED", BooleanUtils.toString(isMigrated, "true", "false", "false") );
    }

    public Boolean getWebAuthenticationDetailsMigrated() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_WEB_AUTHENTICATION_DETAILS_MIGRATED")), false);
    }

    public void setCombineIpAddressAndIpMessage(boolean isMigrated) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_COMBINE_IP_ADDRESS_AND_IP_COMMENTS_MIGRATED", BooleanUtils.toString(isMigrated, "true", "false", "false") );
    }

    public Boolean getCombineIpAddressAndIpMessage() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_COMBINE_IP_ADDRESS_AND_IP_COMMENTS_MIGRATED")), false);
    }

    public void setReverseAuditLogs(boolean isMigrated) {
        // The key text must stay identical to the one removed in clearPluginSettings, or the
        // marker survives a reset.
        pluginSettings.put("minioarnge.twofactor.MO2FA_REVERSE_AUDIT_LOGS_MIGRATED", BooleanUtils.toString(isMigrated, "true", "false", "false") );
    }

    public Boolean getReverseAuditLogs() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("minioarnge.twofactor.MO2FA_REVERSE_AUDIT_LOGS_MIGRATED")), false);
    }

    public void setAuditLogsSchedulerMigrate(boolean isMigrated) {
        // Same spelling as the removal in clearPluginSettings; the two strings must stay
        // identical.
        pluginSettings.put("minioarnge.twofactor.MO2FA__AUDIT_LOGS_SCHEDULER_MIGRATED", BooleanUtils.toString(isMigrated, "true", "false", "false") );
    }

    public Boolean getAuditLogsSchedulerMigrate() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("minioarnge.twofactor.MO2FA__AUDIT_LOGS_SCHEDULER_MIGRATED")), false);
    }

    public void setAdvanceSettingMigrate(boolean isMigrated) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ADVANCE_SETTINGS_MIGRATED", BooleanUtils.toString(isMigrated, "true", "false", "false") );
     }

    public Boolean getAdvanceSettingMigrate() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_ADVANCE_SETTINGS_MIGRATED")), false);
    }

    /**
     * Returns the live store held in the field, so callers can read or write keys directly and
     * bypass every default and normalization rule in this class.
     */
    public PluginSettings getPluginSettings() {
        return pluginSettings;
    }

    public void setUsernameMigrated(boolean isMigrated) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_USERNAME_PREFIX_MIGRATED", BooleanUtils.toString(isMigrated, "true", "false", "false") );
    }

    public Boolean getUsernameMigrated() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_USERNAME_PREFIX_MIGRATED")), false);
    }

    /**
     * This marker and the one-time 2FA marker below are not removed by clearPluginSettings, so
     * once set to true they stay true after a reset.
     */
    public void setConfigureMigrated(boolean isMigrated) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_CONFIGURE_MIGRATED", BooleanUtils.toString(isMigrated, "true", "false", "false") );
    }

    public Boolean getConfigureMigrated() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_CONFIGURE_MIGRATED")), false);
    }

    public void setDisableUsersListMigrated(boolean isMigrated) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_DISABLED_USERS_LIST_MIGRATED", BooleanUtils.toString(isMigrated, "true", "false", "false") );
    }

    public Boolean getDisableUsersListMigrated() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_DISABLED_USERS_LIST_MIGRATED")), false);
    }

    public void setOneTime2faCheckboxMigrated(boolean isMigrated) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ONE_TIME_2FA_MIGRATED", BooleanUtils.toString(isMigrated, "true", "false", "false") );
    }

    public Boolean getOneTime2faCheckboxMigrated() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_ONE_TIME_2FA_MIGRATED")), false);
    }

    public String getWelcomeMessageTemplate() {
        return (String) StringUtils.defaultIfBlank((String)pluginSettings.get("lanvirio.twofactor.MO2FA_WELCOME_MESSAGE_TEMPLATE"), "");
    }

    /**
     * Like the other page templates below, stored exactly as passed, with no trimming or default,
     * and read back through defaultIfBlank so a blank template becomes empty.
     */
    public void setWelcomeMessageTemplate(String welcomeMessageTemplate) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_WELCOME_MESSAGE_TEMPLATE", welcomeMessageTemplate);
    }

    public String getInlineRegistration_2faMethodListTemplate() {
        return (String) StringUtils.defaultIfBlank((String)pluginSettings.get("lanvirio.twofactor.MO2FA_INLINE_REGISTRATION_2FA_METHOD_LIST_TEMPLATE"), "");
    }

    public void setInlineRegistration_2faMethodListTemplate(String inlineRegistration_2faMethodListTemplate) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_INLINE_REGISTRATION_2FA_METHOD_LIST_TEMPLATE", inlineRegistration_2faMethodListTemplate);
    }

    public String getValidate_2faMethodListTemplate() {
        return (String) StringUtils.defaultIfBlank((String)pluginSettings.get("lanvirio.twofactor.MO2FA_VALIDATE_2FA_METHOD_LIST_TEMPLATE"), "");
    }

    public void setValidate_2faMethodListTemplate(String validate_2faMethodListTemplate) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_VALIDATE_2FA_METHOD_LIST_TEMPLATE", validate_2faMethodListTemplate);
    }

    public String getInlineRegistration_backupMethodListTemplate() {
        return (String) StringUtils.defaultIfBlank((String)pluginSettings.get("lanvirio.twofactor.MO2FA_INLINE_REGISTRATION_BACKUP_METHOD_LIST_TEMPLATE"), "");
    }

    public void setInlineRegistration_backupMethodListTemplate(String inlineRegistration_backupMethodListTemplate) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_INLINE_REGISTRATION_BACKUP_METHOD_LIST_TEMPLATE", inlineRegistration_backupMethodListTemplate);
    }

    public String getInlineRegistration_remaining2faMethodsListTemplate() {
        return (String) StringUtils.defaultIfBlank((String)pluginSettings.get("lanvirio.twofactor.MO2FA_INLINE_REGISTRATION_REMAINING_2FA_METHODS_TEMPLATE"), "");
    }

    public void setInlineRegistration_remaining2faMethodsListTemplate(String inlineRegistration_remaining2faMethodsListTemplate) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_INLINE_REGISTRATION_REMAINING_2FA_METHODS_TEMPLATE", inlineRegistration_remaining2faMethodsListTemplate);
    }

    public String getConfigureGoogleAuthenticatorTemplate(){
        return (String) StringUtils.defaultIfBlank((String)pluginSettings.get("lanvirio.twofactor.MO2FA_CONFIGURE_GOOGLE_AUTHENTICATOR_TEMPLATE"), "");
    }

    public void setConfigureGoogleAuthenticatorTemplate(String googleAuthenticatorTemplate){
        pluginSettings.put("lanvirio.twofactor.MO2FA_CONFIGURE_GOOGLE_AUTHENTICATOR_TEMPLATE", googleAuthenticatorTemplate);
    }

    public String getValidateGoogleAuthenticatorTemplate(){
        return (String) StringUtils.defaultIfBlank((String)pluginSettings.get("lanvirio.twofactor.MO2FA_VALIDATE_GOOGLE_AUTHENTICATOR_TEMPLATE"), "");
    }

    public void setValidateGoogleAuthenticatorTemplate(String googleAuthenticatorTemplate){
        pluginSettings.put("lanvirio.twofactor.MO2FA_VALIDATE_GOOGLE_AUTHENTICATOR_TEMPLATE", googleAuthenticatorTemplate);
    }

    public List<String> getSecurityQuestionsList() {
        // An absent key yields a new empty list. A stored value must be an ArrayList, or the cast
        // throws.
        Object object = pluginSettings.get("lanvirio.twofactor.SECURITY_QUESTIONS_LIST");
        if (object == null) {
            return new ArrayList<String>();
        } else {
            List<String> listOfQuestions = (ArrayList<String>) object;
            return listOfQuestions;
        }
    }

    public void setSecurityQuestionsList(List<String> securityQuestionsList) {
        pluginSettings.put("lanvirio.twofactor.SECURITY_QUESTIONS_LIST", securityQuestionsList);
    }

    public String getConfigureSecurityQuestionTemplate() {
        return (String) StringUtils.defaultIfBlank((String)pluginSettings.get("lanvirio.twofactor.MO2FA_CONFIGURE_SECURITY_QUESTION_TEMPLATE"), "");
    }

    public void setConfigureSecurityQuestionTemplate(String securityQuestionTemplate) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_CONFIGURE_SECURITY_QUESTION_TEMPLATE", securityQuestionTemplate);
    }

    public String getValidateSecurityQuestionTemplate() {
        return (String) StringUtils.defaultIfBlank((String)pluginSettings.get("lanvirio.twofactor.MO2FA_VALIDATE_SECURITY_QUESTION_TEMPLATE"), "");
    }

    public void setValidateSecurityQuestionTemplate(String securityQuestionTemplate) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_VALIDATE_SECURITY_QUESTION_TEMPLATE", securityQuestionTemplate);
    }

    public String getConfigureOtpOverEmailTemplate(){
        return (String) StringUtils.defaultIfBlank((String)pluginSettings.get("lanvirio.twofactor.MO2FA_CONFIGURE_OTP_OVER_EMAIL_TEMPLATE"), "");
    }

    public void setConfigureOtpOverEmailTemplate(String otpOverEmailTemplate){
        pluginSettings.put("lanvirio.twofactor.MO2FA_CONFIGURE_OTP_OVER_EMAIL_TEMPLATE", otpOverEmailTemplate);
    }

    public String getValidateOtpOverEmailTemplate() {
        return (String) StringUtils.defaultIfBlank((String)pluginSettings.get("lanvirio.twofactor.MO2FA_VALIDATE_OTP_OVER_EMAIL_TEMPLATE"), "");
    }

    public void setValidateOtpOverEmailTemplate(String otpOverEmailTemplate){
        pluginSettings.put("lanvirio.twofactor.MO2FA_VALIDATE_OTP_OVER_EMAIL_TEMPLATE", otpOverEmailTemplate);
    }

    public String getConfigureOtpOverSmsTemplate(){
        return (String) StringUtils.defaultIfBlank((String)pluginSettings.get("lanvirio.twofactor.MO2FA_CONFIGURE_OTP_OVER_SMS_TEMPLATE"), "");
    }

    public void setConfigureOtpOverSmsTemplate(String otpOverSmsTemplate){
        pluginSettings.put("lanvirio.twofactor.MO2FA_CONFIGURE_OTP_OVER_SMS_TEMPLATE", otpOverSmsTemplate);
    }

    public String getValidateOtpOverSmsTemplate() {
        return (String) StringUtils.defaultIfBlank((String)pluginSettings.get("lanvirio.twofactor.MO2FA_VALIDATE_OTP_OVER_SMS_TEMPLATE"), "");
    }

    public void setValidateOtpOverSmsTemplate(String otpOverSmsTemplate){
        pluginSettings.put("lanvirio.twofactor.MO2FA_VALIDATE_OTP_OVER_SMS_TEMPLATE", otpOverSmsTemplate);
    }

    public String getConfigureBackupCodeTemplate() {
        return (String) StringUtils.defaultIfBlank((String)pluginSettings.get("lanvirio.twofactor.MO2FA_CONFIGURE_BACKUP_CODE_TEMPLATE"), "");
    }

    public void setConfigureBackupCodeTemplate(String backupCodeTemplate) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_CONFIGURE_BACKUP_CODE_TEMPLATE", backupCodeTemplate);
    }

    public String getValidateBackupCodeTemplate() {
        return (String) StringUtils.defaultIfBlank((String)pluginSettings.get("lanvirio.twofactor.MO2FA_VALIDATE_BACKUP_CODE_TEMPLATE"), "");
    }

    public void setValidateBackupCodeTemplate(String backupCodeTemplate) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_VALIDATE_BACKUP_CODE_TEMPLATE", backupCodeTemplate);
    }

    public String getConfigureU2FHardwareTokenTemplate(){
        return (String) StringUtils.defaultIfBlank((String)pluginSettings.get("lanvirio.twofactor.MO2FA_CONFIGURE_U2F_HARDWARE_TOKEN_TEMPLATE"), "");
    }

    public void setConfigureU2FHardwareTokenTemplate(String hardwareTokenTemplate){
        pluginSettings.put("lanvirio.twofactor.MO2FA_CONFIGURE_U2F_HARDWARE_TOKEN_TEMPLATE", hardwareTokenTemplate);
    }

    public String getValidateU2FHardwareTokenTemplate(){
        return (String) StringUtils.defaultIfBlank((String)pluginSettings.get("lanvirio.twofactor.MO2FA_VALIDATE_U2F_HARDWARE_TOKEN_TEMPLATE"), "");
    }

    public void setValidateU2FHardwareTokenTemplate(String hardwareTokenTemplate){
        pluginSettings.put("lanvirio.twofactor.MO2FA_VALIDATE_U2F_HARDWARE_TOKEN_TEMPLATE", hardwareTokenTemplate);
    }


    public void setValidateWebAuthnHardwareTokenTemplate(String hardwareTokenTemplate){
        pluginSettings.put("lanvirio.twofactor.MO2FA_VALIDATE_WEBAUTHN_HARDWARE_TOKEN_TEMPLATE", hardwareTokenTemplate);
    }

    public String getValidateWebAuthnHardwareTokenTemplate(){
        return (String) StringUtils.defaultIfBlank((String)pluginSettings.get("lanvirio.twofactor.MO2FA_VALIDATE_WEBAUTHN_HARDWARE_TOKEN_TEMPLATE"), "");
    }

    public String getConfigureWebAuthnHardwareTokenTemplate(){
        return (String) StringUtils.defaultIfBlank((String)pluginSettings.get("lanvirio.twofactor.MO2FA_CONFIGURE_WEBAUTHN_HARDWARE_TOKEN_TEMPLATE"), "");
    }

    public void setConfigureWebAuthnHardwareTokenTemplate(String hardwareTokenTemplate){
        pluginSettings.put("lanvirio.twofactor.MO2FA_CONFIGURE_WEBAUTHN_HARDWARE_TOKEN_TEMPLATE", hardwareTokenTemplate);
    }

    public String getConfigureWebAuthnAs2faMethodTemplate(){
        return (String) StringUtils.defaultIfBlank((String)pluginSettings.get("lanvirio.twofactor.MO2FA_CONFIGURE_WEBAUTHN_AS_2FA_METHOD_TEMPLATE"), "");
    }

    public void setConfigureWebAuthnAs2faMethodTemplate(String weAuthn2faTemplate){
        pluginSettings.put("lanvirio.twofactor.MO2FA_CONFIGURE_WEBAUTHN_AS_2FA_METHOD_TEMPLATE", weAuthn2faTemplate);
    }

    public void setValidateWebAuthnAs2faMethodTemplate(String webAuthnAs2faMethodTemplate){
        pluginSettings.put("lanvirio.twofactor.MO2FA_VALIDATE_WEBAUTHN_AS_2FA_METHOD_TEMPLATE", webAuthnAs2faMethodTemplate);
    }

    public String getValidateWebAuthnAs2faMethodTemplate(){
        return (String) StringUtils.defaultIfBlank((String)pluginSettings.get("lanvirio.twofactor.MO2FA_VALIDATE_WEBAUTHN_AS_2FA_METHOD_TEMPLATE"), "");
    }

    /**
     * Stores a random UUID under the session attribute "CSRF_TOKEN", creating a session if needed.
     * It replaces any earlier token, so only the most recently issued token validates. Returns
     * null when this fails, and callers must treat null as having no token.
     */
    public String setCSRFTokenInSession(HttpServletRequest request) {
        try {
            // A random version 4 UUID rendered as 36 characters with hyphens, so each call issues
            // a different token.
            String token = UUID.randomUUID().toString();
            request.getSession().setAttribute("CSRF_TOKEN", token);
            return token;
        } catch (Exception e) {
            LOGGER.error("Error occurred while setting up a session token", e);
        }
        return null;
    }

    /**
     * True only when the session holds a non-blank token equal to the one supplied, so a null
     * supplied token never matches. getSession() creates an empty session when none exists, and
     * that session then fails the check. Errors are logged and give false. A match does not clear
     * the token, so it keeps validating until setCSRFTokenInSession replaces it.
     */
    public boolean isValidCSRFToken(HttpServletRequest request, String CSRF_TOKEN) {
        try {
            if (request.getSession().getAttribute("CSRF_TOKEN") != null) {
                String sessionToken = request.getSession().getAttribute("CSRF_TOKEN").toString();
                // equals is exact and case-sensitive, so a submitted token with surrounding
                // whitespace does not match; the supplied token is compared as given.
                if (StringUtils.isNotBlank(sessionToken) && sessionToken.equals(CSRF_TOKEN)) {
                    return true;
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error Occurred",e);
        }
        return false;
    }

    /**
     * Like the page templates, stored as given with no trimming; clearPluginSettings removes the
     * key.
     */
    public String getLockedUserTemplate(){
        return (String) StringUtils.defaultIfBlank((String)pluginSettings.get("lanvirio.twofactor.MO2FA_LOCKED_USER_TEMPLATE"), "");
    }

    public void setLockedUserTemplate(String lockedUserTemplate){
        pluginSettings.put("lanvirio.twofactor.MO2FA_LOCKED_USER_TEMPLATE", lockedUserTemplate);
    }

    public String getBlocklistIpTemplate(){
        return (String) StringUtils.defaultIfBlank((String)pluginSettings.get("lanvirio.twofactor.MO2FA_BLOCKLIST_IP_TEMPLATE"), "");
    }

    public void setBlocklistIpTemplate(String blocklistIpTemplate){
        pluginSettings.put("lanvirio.twofactor.MO2FA_BLOCKLIST_IP_TEMPLATE", blocklistIpTemplate);
    }

    /**
     * A new map on each call. The keys are the 2FA method names used elsewhere in this class, such
     * as "GoogleAuthenticator", and must match the keys in getValidationUrls. Both
     * YubikeyHardwareTokenAsU2F and WebAuthn map to WebAuthn servlets.
     */
    public Map<String, String> getInlineRegistrationUrls() {
        Map<String, String> inlineRegistrationurls = new HashMap<>();
        inlineRegistrationurls.put("GoogleAuthenticator", "/plugins/servlet/twofactor/inlineregistration_googleauthenticator");
        inlineRegistrationurls.put("OtpOverEmail", "/plugins/servlet/twofactor/inlineregistration_otpoveremail");
        inlineRegistrationurls.put("OtpOverSms", "/plugins/servlet/twofactor/inlineregistration_otpoversms");
        inlineRegistrationurls.put("SecurityQuestion", "/plugins/servlet/twofactor/inlineregistration_securityquestion");
        inlineRegistrationurls.put("DuoPushNotification", "/plugins/servlet/twofactor/inlineregistration_duopushnotification");
        inlineRegistrationurls.put("YubikeyHardwareTokenAsU2F", "/plugins/servlet/twofactor/inlineregistration_webauthnhardwaretoken");
        inlineRegistrationurls.put("WebAuthn", "/plugins/servlet/twofactor/inlineregistration_webauthnas2famethod");
        inlineRegistrationurls.put("BackupCode", "/plugins/servlet/twofactor/inlineregistration_backupcode");
        return inlineRegistrationurls;
    }

    /**
     * A new map on each call, with the same keys as getInlineRegistrationUrls. A method added to
     * one map needs an entry in the other.
     */
    public Map<String, String> getValidationUrls() {
        Map<String, String> validationUrls = new HashMap<>();
        validationUrls.put("GoogleAuthenticator", "/plugins/servlet/twofactor/validate_otp");
        validationUrls.put("OtpOverEmail", "/plugins/servlet/twofactor/validate_otpoveremail");
        validationUrls.put("OtpOverSms", "/plugins/servlet/twofactor/validate_otpoversms");
        validationUrls.put("SecurityQuestion", "/plugins/servlet/twofactor/validate_securityquestion");
        validationUrls.put("DuoPushNotification", "/plugins/servlet/twofactor/validate_duopushnotification");
        validationUrls.put("YubikeyHardwareTokenAsU2F", "/plugins/servlet/twofactor/validate_webauthnhardwaretoken");
        validationUrls.put("WebAuthn", "/plugins/servlet/twofactor/validate_webauthnas2famethod");
        validationUrls.put("BackupCode", "/plugins/servlet/twofactor/validate_backupcode");
        return validationUrls;
    }

    /**
     * A null request gives an empty map. Otherwise the map holds a marker entry "HTTP Request
     * Header" with an empty value, then every request header under its sent name, then each
     * candidate IP header, with "-" where the header is absent.
     */
    public Map<String, String> getRequestInfo(HttpServletRequest request) {

        if(request != null) {
            Enumeration<String> headerNames = request.getHeaderNames();
            Map<String, String> requestInfo = new HashMap<>();
            // The marker is added first, but HashMap keeps no order, so it is not guaranteed to
            // come first when the map is iterated.
            requestInfo.put("HTTP Request Header","");
            while (headerNames.hasMoreElements()) {
                String key = (String) headerNames.nextElement();
                // getHeader returns only the first value of a repeated header.
                String value = request.getHeader(key);
                requestInfo.put(key, value);
            }

            // Rebuilt on each call. Names such as "REMOTE_ADDR" are looked up as ordinary request
            // headers through getHeader, not as the servlet's remote address.
            String[] VALID_IP_HEADER_CANDIDATES = {"X-FORWARDED-FOR", "Proxy-Client-IP", "WL-Proxy-Client-IP", "HTTP_X_FORWARDED_FOR", "HTTP_X_FORWARDED", "HTTP_X_CLUSTER_CLIENT_IP", "HTTP_CLIENT_IP", "HTTP_FORWARDED_FOR", "HTTP_FORWARDED", "HTTP_VIA", "REMOTE_ADDR"};
            for (String header : VALID_IP_HEADER_CANDIDATES) {
                // Servlet header lookup ignores case but the map keys do not. A header sent as
                // "x-forwarded-for" therefore appears twice: under its sent name and under
                // "X-FORWARDED-FOR".
                if (request.getHeader(header) == null) {
                    // A "-" placeholder rather than leaving the entry out keeps every candidate
                    // name present, so a missing header can be told apart from one that was never
                    // checked.
                    requestInfo.put(header, "-");
                } else {
                    requestInfo.put(header, request.getHeader(header));
                }
            }
            // header values may carry cookies or credentials, so only the names are logged
            LOGGER.debug("requestInfo" + requestInfo.keySet());
            return requestInfo;
        }
        else{
            // A fresh empty map, so callers can use the result without checking for null.
            return new HashMap<String, String>();
        }
    }

    /**
     * Precondition: the argument is not null, since isEmpty is called on it. Empty input is
     * accepted so the domain can be left unset.
     */
    public Boolean validateOneTime2faDomain(String bypassCookieDomain) {
        if (bypassCookieDomain.isEmpty()) {
            return true;
        }

        // At least two characters, each a letter, digit, dot or hyphen: "example.com" and "a-b"
        // pass, while "x" and "my_host" fail.
        String domainRegex = "^[a-zA-Z0-9.-]{2,}$";
        // Rejects values shaped like a URL with a scheme. Since ":" and "/" already fail the
        // domain pattern, such values fail either way.
        String urlRegex = "^(https?|ftp)://[^\\s/$.?#].[^\\s]*$";
  
        Pattern domainRegexPattern = Pattern.compile(domainRegex);
        Pattern urlRegexPattern = Pattern.compile(urlRegex);

        Matcher domainRegexMatcher = domainRegexPattern.matcher(bypassCookieDomain);
        Matcher urlRegexMatcher = urlRegexPattern.matcher(bypassCookieDomain);

        if (domainRegexMatcher.matches() && !urlRegexMatcher.matches()) {
            return true;
        } 
        else{
        return false;
        }
    }

    /**
     * The empty string is accepted. Null passes the first check and then makes matcher throw
     * NullPointerException, so callers must pass a non-null value, as getDefaultContryCode does.
     */
    public Boolean validateDefaultCountryCode(String countryCode) {
        if (countryCode != null && countryCode.isEmpty()) {
            return true;
        }

        // A plus sign followed by one to three digits. "+1", "+91" and "+358" pass; "91", "+1234"
        // and "+ 1" fail.
        String countryCodeRegex = "^(\\+\\d{1,3})$";
  
        Pattern countryCodeRegexPattern = Pattern.compile(countryCodeRegex);


        // Example: "+91" matches; " +91" with a leading space fails, because neither the setter
        // nor getDefaultContryCode trims before this check.
        Matcher countryCodeRegexMatcher = countryCodeRegexPattern.matcher(countryCode);

        if (countryCodeRegexMatcher.matches()) {
            return true;
        } else {
            return false;
        }
    }
}
