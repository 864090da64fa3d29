/*
 * Runs one-time data migrations over the stored two-factor plugin settings when Spring finishes
 * building this bean, and logs when it is destroyed. afterPropertiesSet checks a per-migration
 * flag in the settings, runs that migration only while the flag is false, and then sets the flag
 * so later starts skip it. The Crowd flag and the per-method configure-tab toggles are instead
 * recomputed on every start. The private helpers read and rewrite the shared plugin settings and
 * the WebAuthn credential maps, and the disabled-users step asks the plugin handler for user
 * names.
 */
package com.lanvirio.twofactor.bamboo;

import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.google.gson.Gson;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.common.dto.MoTwoFactorCommonAuditLogDetails;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;
import com.lanvirio.twofactor.webauthn.MoSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Class which implements to a specific spring event callback so that the object is
 * notified of the execution status.
 */
public class MoTwoFactorMigrationEvent implements InitializingBean, DisposableBean {

    /** Class level logger */
    private static Log LOGGER = LogFactory.getLog(MoTwoFactorMigrationEvent.class);

    /**
     * Shared settings store that every migration step reads from and writes back to, including the
     * completion flags.
     */
    private MoTwoFactorCommonPluginSettings settings;

    /**
     * Used only by migrateDisableUsersSettings, to fetch the user names the disabled list is built
     * from.
     */
    private MoTwoFactorPluginHandler pluginHandler;

    /**
     * Holds the two raw-id credential maps that migrateWebAuthenticationDetails rewraps and may
     * move.
     */
    private MoSettings moSettings;
    /**
     * Constructor
     *
     * @param settings       {@link MoTwoFactorCommonPluginSettings}
     * @param pluginHandler  {@link MoTwoFactorPluginHandler}
     * @param moSettings     {@link MoSettings}
     */
    public MoTwoFactorMigrationEvent(MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginHandler pluginHandler,
                                     MoSettings moSettings) {
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.moSettings = moSettings;
    }

    /**
     * Callback method called when the spring event gets fired.
     *
     * @throws Exception
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // Each guarded block sets its flag only after the migration returns. An exception
        // therefore leaves the flag false, and that migration runs again on the next start.
        if (!settings.getRememberMeMigrated()) {
            LOGGER.debug("Migrating Remember Me Settings - Removed Resolution info");
            migrateRememberMeDeviceDetails();
            settings.setRememberMeMigrated(true);
        } else {
            LOGGER.debug("Remember Me Settings are Already Migrated");
        }
        if (!settings.getUsernameMigrated()) {
            migrateUserNameSettings();
            settings.setUsernameMigrated(true);
        } else {
            LOGGER.debug("username settings are already migrated");
        }
        // Crowd is detected by a substring match on the authenticator's string form, so only a
        // lower-case "crowd" counts. Without it, one-time 2FA is also forced off.
        if (SecurityConfigFactory.getInstance().getAuthenticator().toString().contains("crowd")) {
            settings.setIsCrowdAuthenticationEnabled(Boolean.TRUE);
        } else {
            settings.setIsCrowdAuthenticationEnabled(Boolean.FALSE);
            settings.setEnableOneTime2fa(Boolean.FALSE);
        }
        // Runs unconditionally on every start, rebuilding the method toggles from the current
        // primary and backup method lists.
        migrateConfigureTab();
        if (!settings.getDisableUsersListMigrated()) {
            migrateDisableUsersSettings();
            settings.setDisableUsersListMigrated(true);
        } else {
            LOGGER.debug("Disabled users settings are already migrated");
        }
        if (!settings.getCombineIpAddressAndIpMessage()) {
            LOGGER.debug("Migrating IP Address list to IP Address Map with IP Comments");
            migrateWhiteListIpAddressToIpAddressMapWithIpComments();
            migrateBlackListIpAddressToIpAddressMapWithIpComments();
            settings.setCombineIpAddressAndIpMessage(true);
        } else {
            LOGGER.debug("IP Address list is already migrated to IP Address Map with IP Comments");
        }
        // Only the first two audit entries are compared, and a list with zero or one entry is left
        // as it is. If entry 0 parses to 1000 ms and entry 1 to 2000 ms, 1000 < 2000, so the whole
        // list is reversed and stored to put the newest entry first.
        if(!settings.getAuditLogsSchedulerMigrate()){
            LOGGER.debug("Migrating Audit logs: enabling auto delete logs");
            List<String> oldAuditLogs = settings.getAuditLogs();
            if(oldAuditLogs.size() > 1 ){
                Gson gson = new Gson();
                MoTwoFactorCommonAuditLogDetails backToObject = gson.fromJson(oldAuditLogs.get(0), MoTwoFactorCommonAuditLogDetails.class);
                // Parsing uses this fixed pattern with the default locale. A stored date in any
                // other form throws ParseException out of afterPropertiesSet, so the audit flag
                // stays unset.
                Date StringToDateForDatabaseEntry1 = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z").parse(backToObject.getLoginDateWithTime());
                LOGGER.debug("\n oldAuditLogs index 0 :"+ backToObject.getLoginDateWithTime());
                backToObject = gson.fromJson(oldAuditLogs.get(1), MoTwoFactorCommonAuditLogDetails.class);
                Date StringToDateForDatabaseEntry2 = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z").parse(backToObject.getLoginDateWithTime());
                LOGGER.debug("\n oldAuditLogs index 1 :"+ backToObject.getLoginDateWithTime());
                LOGGER.debug("\n entry 1 :"+ StringToDateForDatabaseEntry1.getTime());
                LOGGER.debug("\n entry 2 :"+ StringToDateForDatabaseEntry2.getTime());
                if(StringToDateForDatabaseEntry1.getTime()<StringToDateForDatabaseEntry2.getTime()){
                    LOGGER.debug("\n reversing logs");
                    Collections.reverse(oldAuditLogs);
                    settings.setAuditLogs(oldAuditLogs);
                }
            }
            // Auto-delete is switched on whether or not the list was reversed.
            settings.setAutoDeleteAuditLogs(Boolean.TRUE);
            settings.setAuditLogsSchedulerMigrate( Boolean.TRUE);
        }else {
            LOGGER.debug("Audit logs are already migrated");
        }

        if(!settings.getWebAuthenticationDetailsMigrated()){
            migrateWebAuthenticationDetails();
            settings.setWebAuthenticationDetailsMigrated(true);
        } else{
            LOGGER.debug("WebAuthentication details are already migrated");
        }
    }

    /**
     * Each stored value must be a JSON object. Only the first key returned by keys() is read, and
     * its value is rewrapped under "Previous Credential", so {"id1": X} becomes {"Previous
     * Credential": X}. The map key, the user entry, stays the same.
     */
    private void migrateWebAuthenticationDetails(){
        LOGGER.debug("Migrating Web Authentication Details");
        List<String> twoFactorMethodForUserList = settings.get2FAMethodForUserList();
        List<String> backupMethodForUserList = settings.getBackupMethodForUserList();
        HashMap<String, String> userRawId = moSettings.getUserRawId();
        HashMap<String, String> userRawIdForWebAuth = moSettings.getUserRawIdForWebAuthn();

        if(!userRawIdForWebAuth.isEmpty()){
            HashMap<String, String> newMap = new HashMap<>();
            for (Map.Entry<String, String> entry : userRawIdForWebAuth.entrySet()) {

                JSONObject webAuthnCredObj = new JSONObject(entry.getValue());
                String keys = (String) webAuthnCredObj.keys().next();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("Previous Credential", webAuthnCredObj.get(keys));
                newMap.put(entry.getKey(), String.valueOf(jsonObject));
            }
            moSettings.setUserRawIdForWebAuthn(newMap);
        }
        if(!userRawId.isEmpty()){
            HashMap<String, String> newMap = new HashMap<>();
            for (Map.Entry<String, String> entry : userRawId.entrySet()) {

                JSONObject yubikeyCredObj = new JSONObject(entry.getValue());
                String keys = (String) yubikeyCredObj.keys().next();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("Previous Credential", yubikeyCredObj.get(keys));
                newMap.put(entry.getKey(), String.valueOf(jsonObject));
            }
            moSettings.setUserRawId(newMap);
        }
        // userRawId and userRawIdForWebAuth still point to the maps read at the start, so these
        // emptiness checks see the data as it was before the rewrapping above. When WebAuthn is a
        // primary or backup method, raw ids exist and no WebAuthn map existed, the map
        // getUserRawId now returns moves to the WebAuthn slot and the raw-id map is emptied.
        if ((twoFactorMethodForUserList.contains("WebAuthn") || backupMethodForUserList.contains("WebAuthn")) && !userRawId.isEmpty() &&
                userRawIdForWebAuth.isEmpty()) {
            moSettings.setUserRawIdForWebAuthn(moSettings.getUserRawId());
            moSettings.setUserRawId(new HashMap<>());
            LOGGER.debug("Migrating WebAuthentication Details completed");
        }
    }
    /**
     * Primary and backup methods are merged into one list. The mobile authenticator toggle is
     * forced off only when that list is non-empty and lacks GoogleAuthenticator. An empty list
     * leaves it untouched, and a list that has it turns it on in the loop. The other seven toggles
     * are reset to false and turned on per listed method. Unknown names are ignored, and
     * duplicates only repeat a true.
     */
    private void migrateConfigureTab(){
        List<String> twoFactorMethodForUserList = settings.get2FAMethodForUserList();
        List<String> backupMethodForUserList = settings.getBackupMethodForUserList();
        List<String> allMethodsToggle = new ArrayList<>(twoFactorMethodForUserList);
        allMethodsToggle.addAll(backupMethodForUserList);
        if (allMethodsToggle.size() > 0 && !allMethodsToggle.contains("GoogleAuthenticator")) {
            settings.setTwoFactorForMobileAuthn(Boolean.FALSE);
        }
        settings.setTwoFactorForDuopush(Boolean.FALSE);
        settings.setTwoFactorForYubikey(Boolean.FALSE);
        settings.setTwoFactorForWebAuthn(Boolean.FALSE);
        settings.setTwoFactorForOtpOverEmail(Boolean.FALSE);
        settings.setTwoFactorForOtpOverSms(Boolean.FALSE);
        settings.setTwoFactorForSecurityQuestion(Boolean.FALSE);
        settings.setTwoFactorForBackup(Boolean.FALSE);

        for (String twoFactorMethod : allMethodsToggle) {
            switch (twoFactorMethod) {
                case "GoogleAuthenticator": settings.setTwoFactorForMobileAuthn(Boolean.TRUE);
                    break;
                case "DuoPushNotification": settings.setTwoFactorForDuopush(Boolean.TRUE);
                    break;
                case "YubikeyHardwareTokenAsU2F": settings.setTwoFactorForYubikey(Boolean.TRUE);
                    break;
                case "WebAuthn": settings.setTwoFactorForWebAuthn(Boolean.TRUE);
                    break;
                case "OtpOverEmail": settings.setTwoFactorForOtpOverEmail(Boolean.TRUE);
                    break;
                case "OtpOverSms": settings.setTwoFactorForOtpOverSms(Boolean.TRUE);
                    break;
                case "SecurityQuestion": settings.setTwoFactorForSecurityQuestion(Boolean.TRUE);
                    break;
                case "BackupCode": settings.setTwoFactorForBackup(Boolean.TRUE);
                    break;
            }
        }
    }

    /**
     * Each whitelist entry is padded to four dot-separated parts with wildcards: "10.2" splits
     * into 2 parts and becomes "10.2.*.*". Entries of four or more parts are kept as is, without
     * trimming. Every entry gets the comment "-", and entries that pad to the same text collapse
     * into one map key. An empty list writes no map at all.
     */
    private void migrateWhiteListIpAddressToIpAddressMapWithIpComments() {
        LOGGER.debug("Migrating WhiteList IP Addresses - Mapping IP Addresses with IP Comments");
        Map<String, String> listOfIpAddressesWithIpComments = new HashMap<>();
        List<String> listOfIpAddresses = settings.getWhitelistIpAddresses();
        if (listOfIpAddresses.size() > 0) {
            for (String IpAddress : listOfIpAddresses) {
                String validIpAddress;
                int count = IpAddress.split("\\.").length;
                if (count == 1) {
                    validIpAddress = IpAddress.trim() + ".*.*.*";
                } else if (count == 2) {
                    validIpAddress = IpAddress.trim() + ".*.*";
                } else if (count == 3) {
                    validIpAddress = IpAddress.trim() + ".*";
                } else {
                    validIpAddress = IpAddress;
                }
                LOGGER.debug("Migrating IP Address = " + validIpAddress);
                listOfIpAddressesWithIpComments.put(validIpAddress, "-");
            }
            settings.setWhitelistIpAddressWithMessages(listOfIpAddressesWithIpComments);
            LOGGER.debug("Successfully Migrated WhiteList IP Addresses to IP Address Map with IP Comments");
        } else {
            LOGGER.error("List of IP Addresses is empty. No IP Address is whitelisted yet!");
        }
    }

    /**
     * Same padding and "-" comment rules as the whitelist step, applied to the blacklist and
     * stored in the blacklist map.
     */
    private void migrateBlackListIpAddressToIpAddressMapWithIpComments() {
        LOGGER.debug("Migrating BlackList IP Addresses - Mapping IP Addresses with IP Comments");
        Map<String, String> listOfIpAddressesWithIpComments = new HashMap<>();
        List<String> listOfIpAddresses = settings.getBlacklistIpAddresses();
        if (listOfIpAddresses.size() > 0) {
            for (String IpAddress : listOfIpAddresses) {
                String validIpAddress;
                int count = IpAddress.split("\\.").length;
                if (count == 1) {
                    validIpAddress = IpAddress.trim() + ".*.*.*";
                } else if (count == 2) {
                    validIpAddress = IpAddress.trim() + ".*.*";
                } else if (count == 3) {
                    validIpAddress = IpAddress.trim() + ".*";
                } else {
                    validIpAddress = IpAddress;
                }
                LOGGER.debug("Migrating IP Address = " + validIpAddress);
                listOfIpAddressesWithIpComments.put(validIpAddress, "-");
            }
            settings.setBlacklistIpAddressWithMessages(listOfIpAddressesWithIpComments);
            LOGGER.debug("Successfully Migrated BlackList IP Addresses to IP Address Map with IP Comments");
        } else {
            LOGGER.error("List of IP Addresses is empty. No IP Address is blacklisted yet!");
        }
    }

    /**
     * Only runs while remember-me is enabled, and walks every configured user's stored device
     * strings. The first device without "Current Resolution" is taken to mean the data is already
     * migrated. It ends the whole method, not just this user, and users rewritten before it keep
     * their new lists.
     */
    private void migrateRememberMeDeviceDetails() {
        LOGGER.debug("Migrating Remember Me Device Details - Removing resolution parameter from device fingerprint");
        if (settings.getEnableRememberMeDevice()){
            LOGGER.debug("Remember Me is enabled");
            List<String> listOf2FAConfiguredUsers = settings.getListOf2FAConfiguredUsers();
            for(String username : listOf2FAConfiguredUsers){
                LOGGER.debug("username in listOf2FAConfiguredUsers: "+username);
                MoTwoFactorCommonUserSettings twoFactorUserSettings = settings.getUserSettings(username);
                List<String> rememberMeDeviceDetails = twoFactorUserSettings.getRememberMeDeviceDetails();
                if(rememberMeDeviceDetails.size() > 0){
                    LOGGER.debug("rememberMeDeviceDetails.size() > 0");
                    List<String> newRememberMeDeviceDetails = new ArrayList<>();
                    for(String device : rememberMeDeviceDetails){
                        LOGGER.debug("device: " +device);
                        if(!device.contains("Current Resolution")){
                            LOGGER.debug("Resolution details are already removed from all the device details");
                            return;
                        }
                        newRememberMeDeviceDetails.add(removeResolutionDetails(device));
                    }
                    twoFactorUserSettings.setRememberMeDeviceDetails(newRememberMeDeviceDetails);
                    settings.setUserSettings(username, twoFactorUserSettings);

                }else {
                    LOGGER.debug("No device details stored for this user");
                }
            }
        } else {
            LOGGER.debug("Remember Me is not enabled");
        }
    }

    /**
     * Splits on the literal "||" and always keeps segment 0, even if it mentions a resolution.
     * Each later segment containing "Current Resolution" is dropped. "Chrome||Current Resolution:
     * 800x600||Windows" becomes "Chrome||Windows".
     */
    private String removeResolutionDetails(String currentDeviceDetails){
        LOGGER.debug("currentDeviceDetails: " +currentDeviceDetails);
        String[] detailsArray = currentDeviceDetails.split("\\|\\|");
        String newDeviceDetails = detailsArray[0];
        for (int i=1; i<detailsArray.length; i++){
            if(!detailsArray[i].contains("Current Resolution")){
                newDeviceDetails = newDeviceDetails.concat("||"+detailsArray[i]);
            }
        }
        LOGGER.debug("newDeviceDetails: " +newDeviceDetails);
        return newDeviceDetails;
    }

    /**
     * Users with 2FA enabled are handled first, then configured users not in that list, so no one
     * is handled twice. When the raw plugin settings still hold a JSON string under the bare
     * username, it is parsed, saved through setUserSettings and removed. A missing entry is
     * treated as already migrated.
     */
    private void migrateUserNameSettings(){
        LOGGER.debug("Migrating Username Settings. Adding prefix before username while saving to database.");
        List<String> enable2FAForUsersList = settings.getEnable2FAForUsersList();
        if(enable2FAForUsersList.size() > 0){
            LOGGER.debug("Migrating Username Settings for 2fa enabled users.");
            LOGGER.debug("Enable2FAForUsersList: " +Arrays.toString(enable2FAForUsersList.toArray()));
            for (String enabledUser: enable2FAForUsersList) {
                LOGGER.debug("Migrating user : "+enabledUser);
                if (settings.getPluginSettings().get(enabledUser)!=null){
                    settings.setUserSettings(enabledUser,settings.getFromJsonObject((String) settings.getPluginSettings().get(enabledUser)));
                    settings.getPluginSettings().remove(enabledUser);
                } else {
                    LOGGER.debug("No entry found in database for : "+enabledUser+" :- MO2FA_USERNAME_PREFIX prefix is already added.");
                }
            }
        }else {
            LOGGER.debug("enable2FAForUsersList empty.");
        }

        List<String> listOf2FAConfiguredUsers = settings.getListOf2FAConfiguredUsers();
        if(listOf2FAConfiguredUsers.size() > 0){
            LOGGER.debug("Migrating Username Settings for users who have configured 2fa but their 2fa is disabled.");
            LOGGER.debug("ListOf2FAConfiguredUsers: " +Arrays.toString(listOf2FAConfiguredUsers.toArray()));
            for (String configuredUser: listOf2FAConfiguredUsers) {
                if(enable2FAForUsersList.contains(configuredUser)){
                    continue;
                } else {
                    LOGGER.debug("Migrating user : "+configuredUser);
                    if(settings.getPluginSettings().get(configuredUser)!=null){
                        settings.setUserSettings(configuredUser,settings.getFromJsonObject((String) settings.getPluginSettings().get(configuredUser)));
                        settings.getPluginSettings().remove(configuredUser);
                    } else {
                        LOGGER.debug("No entry found in database for : "+configuredUser+" :- MO2FA_USERNAME_PREFIX prefix is already added.");
                    }
                }
            }
        }else {
            LOGGER.debug("listOf2FAConfiguredUsers empty.");
        }
    }

    private void migrateDisableUsersSettings() {
        // The list returned for an empty name and -1 is the base that the enabled users are
        // subtracted from.
        List<String> allUsers = pluginHandler.getUserFromBambooUsingUsername("", -1);
        List<String> enabled2FAForUsersList = settings.getEnable2FAForUsersList();
        // CollectionUtils.subtract returns a new list and removes one occurrence per enabled name.
        // With users [a, b, c] and enabled [b], the disabled list stored is [a, c].
        List<String> disable2FAForUsersList = (List<String>) CollectionUtils.subtract(allUsers, enabled2FAForUsersList);
        settings.setDisable2FAForUsersList(disable2FAForUsersList);
    }

    /**
     * Callback method called when the spring Context is destroyed
     *
     * @throws Exception
     */
    @Override
    public void destroy() throws Exception {
        LOGGER.debug("destroy method called");
    }
}
