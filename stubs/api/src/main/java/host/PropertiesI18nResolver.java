// Host-side message resolver (plays the host's SAL I18nResolver): texts from the add-on's i18n .properties.
package host;

import com.atlassian.sal.api.message.I18nResolver;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Gives the texts of the resource bundle that the add-on's descriptor names (a base name such as
 * {@code i18n.twofactor}, found on the classpath). An unknown key is its own text.
 */
public class PropertiesI18nResolver implements I18nResolver {

    private final ResourceBundle bundle;

    public PropertiesI18nResolver(String baseName) {
        bundle = ResourceBundle.getBundle(baseName);
    }

    @Override
    public String getText(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
