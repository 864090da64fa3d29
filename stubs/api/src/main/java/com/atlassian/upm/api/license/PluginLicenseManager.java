// Stand-in for the plugin manager's (UPM) licence lookup for the calling add-on.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/**
 * Gives the licence installed for the add-on.
 */
public interface PluginLicenseManager {

    /** Returns the installed licence, or none. */
    Option<PluginLicense> getLicense();
}
