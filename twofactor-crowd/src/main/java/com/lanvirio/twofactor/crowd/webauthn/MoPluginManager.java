/*
 * Wraps UPM's PluginLicenseManager to say whether a licence is installed, valid, or an invalid
 * evaluation or subscription; each call reads the licence afresh.
 */
package com.lanvirio.twofactor.crowd.webauthn;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

/**
 * Answers the WebAuthn servlets from the marketplace licence that UPM holds for the plugin.
 */
public class MoPluginManager {

    private PluginLicenseManager pluginLicenseManager;

    public MoPluginManager(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    /**
     * True when UPM holds a licence for the plugin.
     */
    public boolean isLicenseDefined() {
        return pluginLicenseManager.getLicense().isDefined();
    }

    /**
     * No installed licence counts as valid; a defined one must be valid and carry no error.
     */
    public boolean isLicenseValid() {
        if (isLicenseDefined()) {
            PluginLicense pluginLicense = pluginLicenseManager.getLicense().get();
            return pluginLicense.isValid() && !pluginLicense.getError().isDefined();
        }
        return true;
    }

    /**
     * True only for an invalid licence that is an evaluation or a subscription.
     */
    public boolean isEvaluationOrSubscriptionLicense() {
        if (!isLicenseValid()) {
            // Reached only when a licence is defined, because isLicenseValid returns true when
            // none is, so get() always has a licence to return.
            PluginLicense pluginLicense = pluginLicenseManager.getLicense().get();
            return pluginLicense.isEvaluation() || pluginLicense.isSubscription();
        }
        return false;
    }
}
