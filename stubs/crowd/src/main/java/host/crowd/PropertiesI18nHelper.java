// Host-side message helper (plays the identity server host's I18nHelper): texts from the add-on's i18n .properties.
package host.crowd;

import com.atlassian.crowd.util.I18nHelper;

import host.PropertiesI18nResolver;

/**
 * Gives the texts of the add-on's resource bundle, as {@link PropertiesI18nResolver} does.
 */
public class PropertiesI18nHelper extends PropertiesI18nResolver implements I18nHelper {

    public PropertiesI18nHelper(String baseName) {
        super(baseName);
    }
}
