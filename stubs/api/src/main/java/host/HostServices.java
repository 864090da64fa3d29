// Host-side registry of the services a stand-in host offers its add-on (plays the host's service registry).
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The services of the running host, by the type they are offered under. The host start adds its
 * services; an add-on's exports are added too (for example its LifecycleAware components, which the
 * host start calls after start-up).
 */
public final class HostServices {

    private static final Map<Class<?>, List<Object>> SERVICES = new ConcurrentHashMap<>();

    private HostServices() {
    }

    /** Offers the service under the type. */
    public static <T> void add(Class<T> type, T service) {
        SERVICES.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(type.cast(service));
    }

    /** Withdraws the service from the type. */
    public static void remove(Class<?> type, Object service) {
        List<Object> services = SERVICES.get(type);
        if (services != null) {
            services.remove(service);
        }
    }

    /** Returns the first service offered under the type; throws IllegalStateException when there is none. */
    public static <T> T get(Class<T> type) {
        List<T> services = all(type);
        if (services.isEmpty()) {
            throw new IllegalStateException("The host offers no " + type.getName());
        }
        return services.get(0);
    }

    /** Returns every service offered under the type, in the order they were added. */
    public static <T> List<T> all(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Object service : SERVICES.getOrDefault(type, List.of())) {
            result.add(type.cast(service));
        }
        return result;
    }

    /** Withdraws every service, for a host that stops. */
    public static void clear() {
        SERVICES.clear();
    }
}
