// Host-side licence lookup (plays the plugin manager, UPM): no licence is installed.
package host;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/**
 * Answers that the add-on has no licence. Only a test may install one, with {@link #setLicense}.
 */
public class UnlicensedPluginLicenseManager implements PluginLicenseManager {

    private volatile PluginLicense license;

    @Override
    public Option<PluginLicense> getLicense() {
        PluginLicense current = license;
        return current == null ? Option.none() : Option.some(current);
    }

    /** For tests only: installs the licence (null removes it). */
    public void setLicense(PluginLicense license) {
        this.license = license;
    }
}
