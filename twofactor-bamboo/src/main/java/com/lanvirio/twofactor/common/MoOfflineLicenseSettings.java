/*
 * Reads the offline licence state from the global plugin settings and decides whether a licence
 * counts as valid; the class only reads the settings. isOfflineLicenseValid chains three checks:
 * the configured flag, the days left to the stored expiry date, and validateOfflineLicense on the
 * stored key. Because && short-circuits, the key check and its error log run only when the first
 * two checks pass.
 */
package com.lanvirio.twofactor.common;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The offline licence state, kept in the global plugin settings: whether a valid licence file is
 * configured and its expiry date ("yyyy-MM-dd", optionally followed by a space and a time). There
 * is no vendor key to check an uploaded licence against, so every uploaded key is refused and the
 * state can only be unlicensed.
 */
public class MoOfflineLicenseSettings {

    private static Log LOGGER = LogFactory.getLog(MoOfflineLicenseSettings.class);

    private PluginSettings pluginSettings;

    public MoOfflineLicenseSettings(PluginSettingsFactory pluginSettingsFactory) {
        // Global settings belong to the whole instance, not to any one project or plan.
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
    }

    /**
     * The add-on runs on one node here, never in a data-center cluster.
     */
    public boolean isDatacenter() {
        return false;
    }

    public Boolean getIsValidLicenseFileConfigured() {
        // BooleanUtils.toBoolean accepts "true", "on" and "yes" in any case; a missing value is
        // false.
        return BooleanUtils.toBoolean((String) pluginSettings.get(MoTwoFactorCommonPluginConstants.MO2FA_VALID_OFFLINE_LICENSE_CONFIGURED));
    }

    /**
     * The stored expiry date, or "" when none is stored.
     */
    public String getMOLicenseExpiryDate() {
        return StringUtils.defaultString((String) pluginSettings.get(MoTwoFactorCommonPluginConstants.MO2FA_OFFLINE_LICENSE_EXPIRY_DATE));
    }

    /**
     * Whole days from today to the given expiry date, negative once it has passed; 0 for a blank
     * or unreadable date.
     */
    public int getDaysLeftToExpire(String expiryDate) {
        try {
            // Only the text before the first space is parsed as an ISO date. On the expiry day
            // itself this gives 0, and a date three days ahead gives 3.
            return (int) ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(expiryDate.trim().split(" ")[0]));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * True only for a configured licence file whose expiry date is still ahead and whose stored key
     * verifies, so stored settings alone never make a licence.
     */
    public boolean isOfflineLicenseValid() {
        // The test is > 0, so the licence stops counting on the expiry day, not the day after.
        return getIsValidLicenseFileConfigured() && getDaysLeftToExpire(getMOLicenseExpiryDate()) > 0
                && validateOfflineLicense((String) pluginSettings.get(MoTwoFactorCommonPluginConstants.MO2FA_OFFLINE_LICENSE_KEY), null);
    }

    /**
     * Refuses every key: no vendor key exists here to verify an offline licence with.
     */
    public boolean validateOfflineLicense(String licenseKey, String baseUrl) {
        // The baseUrl argument is not read.
        LOGGER.error("The offline licence key was refused: there is no vendor key to verify it with");
        return false;
    }
}
