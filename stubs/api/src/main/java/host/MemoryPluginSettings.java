// Host-side plugin settings store (plays the host's SAL settings): values kept in memory for the life of the process.
package host;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's one settings store, which is also its own factory: the global settings are this
 * store. Putting null removes the key.
 */
public class MemoryPluginSettings implements PluginSettingsFactory, PluginSettings {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    @Override
    public PluginSettings createGlobalSettings() {
        return this;
    }

    @Override
    public Object get(String key) {
        return values.get(key);
    }

    @Override
    public Object put(String key, Object value) {
        // Values of any type are kept here, unlike SAL, which accepts only a String, List or Map.
        return value == null ? values.remove(key) : values.put(key, value);
    }

    @Override
    public Object remove(String key) {
        return values.remove(key);
    }
}
