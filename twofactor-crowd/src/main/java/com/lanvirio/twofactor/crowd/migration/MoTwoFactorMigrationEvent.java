/*
 * Runs one-time settings migrations when Spring finishes building this bean, with
 * afterPropertiesSet calling each step in a fixed order on the shared settings object. Most steps
 * check a boolean flag in the settings and set it afterwards, so a later startup skips work it has
 * already done. Data moves from older fields (old IP maps, plain IP lists, the enabled-user list,
 * the skip-2FA URL string) into newer maps, lists and per-method toggles. The plugin handler
 * supplies the user list and saves the skip-2FA URLs. The configure-tab step has no flag and runs
 * on every startup.
 */
package com.lanvirio.twofactor.crowd.migration;

import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Spring calls afterPropertiesSet after the constructor has stored both collaborators, so every
 * migration can use them. destroy has no cleanup to do.
 */
public class MoTwoFactorMigrationEvent implements InitializingBean, DisposableBean {
    private static final Log LOGGER = LogFactory.getLog(MoTwoFactorMigrationEvent.class);

    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginHandler pluginHandler;

    public MoTwoFactorMigrationEvent(MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginHandler pluginHandler) {
        this.settings = settings;
        this.pluginHandler = pluginHandler;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        LOGGER.debug("MoPluginMigrationEvent afterPropertiesSet Called");
        // Runs before the list-to-map conversion below and checks its own migration flag inside
        // the method.
        migrateIpAddressToIpAddressAndIpCommentsInMap();
        if (!settings.getCombineIpAddressAndIpMessage()) {
            LOGGER.debug("Migrating IP Address list to IP Address Map with IP Comments");
            migrateWhiteListIpAddressToIpAddressMapWithIpComments();
            migrateBlackListIpAddressToIpAddressMapWithIpComments();
            // Set only after both conversions return; if either throws, the flag stays false and
            // both lists are converted again on the next startup.
            settings.setCombineIpAddressAndIpMessage(true);
        } else {
            LOGGER.debug("IP Address list is already migrated to IP Address Map with IP Comments");
        }
        if (!settings.getDisableUsersListMigrated()) {
            migrateDisableUsersSettings();
            // As above, the flag is written only after the disabled-user list has been computed
            // and stored.
            settings.setDisableUsersListMigrated(true);
        } else {
            LOGGER.debug("Disabled users settings are already migrated");
        }
        // following the same migration on advance setting as in above cases
        if (!settings.getAdvanceSettingMigrate()) {
            LOGGER.debug("Migrating Advance Settings");
            // Resets the list to empty, then gives the stored skip-2FA URL string to the plugin
            // handler to process and save.
            settings.setSkip2FAForGivenUrlList(new ArrayList<String>());
            pluginHandler.modifyAndSaveStringOfSkip2FAUrls(settings.getSkip2faUrls());
            settings.setAdvanceSettingMigrate(Boolean.TRUE);
        } else {
            LOGGER.debug("Advance Settings are already migrated");
        }

        // Has no completion flag, so the toggles are recomputed from the method lists on every
        // startup.
        migrateConfigureTab();
    }

    public void destroy() throws Exception {
    }

    /**
     * Sets one toggle per 2FA method from the combined primary and backup method lists. Example:
     * primary ["OtpOverEmail"] and backup ["BackupCode"] leave only the OtpOverEmail and Backup
     * toggles true and MobileAuthn false. With both lists empty, every toggle except MobileAuthn
     * ends false and MobileAuthn keeps its earlier value.
     */
    private void migrateConfigureTab() {
        List<String> twoFactorMethodForUserList = settings.get2FAMethodForUserList();
        List<String> backupMethodForUserList = settings.getBackupMethodForUserList();
        // Copies into a new list so that addAll does not grow the list held by settings. A null
        // list from either getter makes this line throw NullPointerException.
        List<String> allMethodsToggle = new ArrayList<>(twoFactorMethodForUserList);
        allMethodsToggle.addAll(backupMethodForUserList);
        // MobileAuthn is cleared only when at least one method is listed and none is
        // "GoogleAuthenticator". The reset below leaves it out, so an empty list keeps its stored
        // value.
        if(allMethodsToggle.size()>0 && !allMethodsToggle.contains("GoogleAuthenticator")){
            settings.setTwoFactorForMobileAuthn(Boolean.FALSE);
        }

        /* initializing the other method toggles to false */
        settings.setTwoFactorForDuopush(Boolean.FALSE);
        settings.setTwoFactorForYubikey(Boolean.FALSE);
        settings.setTwoFactorForWebAuthn(Boolean.FALSE);
        settings.setTwoFactorForOtpOverEmail(Boolean.FALSE);
        settings.setTwoFactorForOtpOverSms(Boolean.FALSE);
        settings.setTwoFactorForSecurityQuestion(Boolean.FALSE);
        settings.setTwoFactorForBackup(Boolean.FALSE);

        for(String twoFactorMethod :allMethodsToggle){
            // Names not matched by a case are ignored because there is no default branch, and
            // repeated names just set the same toggle again. A null element makes the switch throw
            // NullPointerException.
            switch (twoFactorMethod){
                case "GoogleAuthenticator":
                    settings.setTwoFactorForMobileAuthn(Boolean.TRUE);
                    break;
                case "DuoPushNotification":
                    settings.setTwoFactorForDuopush(Boolean.TRUE);
                    break;
                case "YubikeyHardwareTokenAsU2F":
                    settings.setTwoFactorForYubikey(Boolean.TRUE);
                    break;
                case "WebAuthn":
                    settings.setTwoFactorForWebAuthn(Boolean.TRUE);
                    break;
                case "OtpOverEmail":
                    settings.setTwoFactorForOtpOverEmail(Boolean.TRUE);
                    break;
                case "OtpOverSms":
                    settings.setTwoFactorForOtpOverSms(Boolean.TRUE);
                    break;
                case "SecurityQuestion":
                    settings.setTwoFactorForSecurityQuestion(Boolean.TRUE);
                    break;
                case "BackupCode":
                    settings.setTwoFactorForBackup(Boolean.TRUE);
                    break;
            }
         }
    }

    /**
     * Copies each old whitelist and blacklist entry into the matching new map unless that key
     * already maps to a non-null value, so new entries win. Example: old {a=x, b=y} and new {a=z}
     * give {a=z, b=y}. The map returned by the getter is changed in place and then stored again
     * through the setter.
     */
    private void migrateIpAddressToIpAddressAndIpCommentsInMap() {
        LOGGER.debug("Migrating IP Addresses with message to IP Address and message Map IP Map");
        Map<String, String> whitelistIpAddressWithCommentsInMapOld;
        Map<String, String> blacklistIpAddressWithCommentsInMapOld;
        Map<String, String> whitelistIpAddressWithCommentsInMapNew;
        Map<String, String> blacklistIpAddressWithCommentsInMapNew;

        if (!settings.getCombineIpAddressAndIpMessageInMapMigration()) {
            whitelistIpAddressWithCommentsInMapOld = settings.getWhitelistIpAddressWithMessagesOld();
            whitelistIpAddressWithCommentsInMapNew = settings.getWhitelistIpAddressWithMessages();
            for (Map.Entry<String, String> entry : whitelistIpAddressWithCommentsInMapOld.entrySet()) {
                if (whitelistIpAddressWithCommentsInMapNew.get(entry.getKey()) == null) {
                    whitelistIpAddressWithCommentsInMapNew.put(entry.getKey(), entry.getValue());
                }
            }
            settings.setWhitelistIpAddressAndMessagesInMap(whitelistIpAddressWithCommentsInMapNew);
            blacklistIpAddressWithCommentsInMapOld = settings.getBlacklistIpAddressWithMessagesOld();
            blacklistIpAddressWithCommentsInMapNew = settings.getBlacklistIpAddressWithMessages();
            for (Map.Entry<String, String> entry : blacklistIpAddressWithCommentsInMapOld.entrySet()) {
                if (blacklistIpAddressWithCommentsInMapNew.get(entry.getKey()) == null) {
                    blacklistIpAddressWithCommentsInMapNew.put(entry.getKey(), entry.getValue());
                }
            }
            settings.setBlacklistIpAddressAndMessagesInMap(blacklistIpAddressWithCommentsInMapNew);

            settings.setCombineIpAddressAndCommentsInMap(true);
            LOGGER.debug("Successfully Migrated IP Addresses with message to IP Address and message Map IP Map");
        }
    }

    private void migrateWhiteListIpAddressToIpAddressMapWithIpComments() {
        LOGGER.debug("Migrating WhiteList IP Addresses - Mapping IP Addresses with IP Comments");
        Map<String, String> listOfIpAddressesWithIpComments;
        List<String> listOfIpAddresses;
        int count;
        listOfIpAddressesWithIpComments = new HashMap<>();
        listOfIpAddresses = settings.getWhitelistIpAddresses();
        if (listOfIpAddresses.size() > 0) {
            String validIpAddress;
            for (String IpAddress : listOfIpAddresses) {
                // The dot is escaped because split takes a regular expression, and a bare "."
                // would match every character.
                count = IpAddress.split("\\.").length;
                if (count == 1) validIpAddress = IpAddress.trim() + ".*" + ".*" + ".*";
                else if (count == 2) validIpAddress = IpAddress.trim() + ".*" + ".*";
                else if (count == 3) validIpAddress = IpAddress.trim() + ".*";
                else validIpAddress = IpAddress;
                LOGGER.debug("Migrating IP Address = " + validIpAddress);
                listOfIpAddressesWithIpComments.put(validIpAddress, "-");
            }
            settings.setWhitelistIpAddressWithMessages(listOfIpAddressesWithIpComments);
            LOGGER.debug("Successfully Migrated WhiteList IP Addresses to IP Address Map with IP Comments");
        } else {
            // With an empty list the stored map is left untouched and nothing is written.
            LOGGER.error("List of IP Addresses is empty. No IP Address is whitelisted yet!");
        }
    }

    /**
     * Does the same conversion as the whitelist method, using the blacklist list and its setters.
     */
    private void migrateBlackListIpAddressToIpAddressMapWithIpComments() {
        LOGGER.debug("Migrating BlackList IP Addresses - Mapping IP Addresses with IP Comments");
        Map<String, String> listOfIpAddressesWithIpComments;
        List<String> listOfIpAddresses;
        int count;
        listOfIpAddressesWithIpComments = new HashMap<>();
        listOfIpAddresses = settings.getBlacklistIpAddresses();
        if (listOfIpAddresses.size() > 0) {
            String validIpAddress;
            for (String IpAddress : listOfIpAddresses) {
                count = IpAddress.split("\\.").length;
                if (count == 1) validIpAddress = IpAddress.trim() + ".*" + ".*" + ".*";
                else if (count == 2) validIpAddress = IpAddress.trim() + ".*" + ".*";
                else if (count == 3) validIpAddress = IpAddress.trim() + ".*";
                else validIpAddress = IpAddress;
                LOGGER.debug("Migrating IP Address = " + validIpAddress);
                listOfIpAddressesWithIpComments.put(validIpAddress, "-");
            }
            settings.setBlacklistIpAddressWithMessages(listOfIpAddressesWithIpComments);
            LOGGER.debug("Successfully Migrated BlackList IP Addresses to IP Address Map with IP Comments");
        } else {
            LOGGER.error("List of IP Addresses is empty. No IP Address is blacklisted yet!");
        }
    }

    private void migrateDisableUsersSettings() {
        // The user list from the plugin handler, fetched with the "AllUsers" argument, is the base
        // set the enabled users are removed from.
        List<String> allUsers = pluginHandler.getUserFromCrowdUsingUsername("", "AllUsers", "", -1);
        List<String> enabled2FAForUsersList = settings.getEnable2FAForUsersList();
        // CollectionUtils.subtract returns a new collection holding the first argument minus the
        // second, removing one occurrence for each match. Example: all [a, b, c] and enabled [b]
        // give [a, c]. Users who are enabled but missing from the handler's list have no effect on
        // the result.
        List<String> disable2FAForUsersList = (List<String>) CollectionUtils.subtract(allUsers, enabled2FAForUsersList);
        settings.setDisable2FAForUsersList(disable2FAForUsersList);
        LOGGER.debug("destroy method called");
    }
}
