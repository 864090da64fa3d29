// Stand-in for the host's bridge between an add-on's Spring configuration and the host's service registry.
package com.atlassian.plugins.osgi.javaconfig;

import host.HostServices;

import java.util.Dictionary;

import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.springframework.beans.factory.FactoryBean;

/**
 * Imports host services into an add-on's Spring context and exports the add-on's beans to the
 * host, both through {@link HostServices}.
 */
public final class OsgiServices {

    private OsgiServices() {
    }

    /** Returns the host service of the type; throws IllegalStateException when the host has none. */
    public static <T> T importOsgiService(Class<T> type) {
        return HostServices.get(type);
    }

    /**
     * Registers the bean with the host under each interface of the options, at once, and returns a
     * factory of the registration; unregistering removes it again.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static FactoryBean<ServiceRegistration> exportOsgiService(Object service, ExportOptions options) {
        for (Class type : options.getInterfaces()) {
            HostServices.add(type, service);
        }
        // Unlike an OSGi framework's registration, whose getReference and setProperties give and
        // update the service's reference and properties, this one throws on both; only unregister
        // works, taking the bean out of the host services under each interface.
        ServiceRegistration registration = new ServiceRegistration() {
            @Override
            public ServiceReference getReference() {
                throw new UnsupportedOperationException("The host keeps no service references");
            }

            @Override
            public void setProperties(Dictionary properties) {
                throw new UnsupportedOperationException("The host keeps no service properties");
            }

            @Override
            public void unregister() {
                for (Class<?> type : options.getInterfaces()) {
                    HostServices.remove(type, service);
                }
            }
        };
        return new FactoryBean<ServiceRegistration>() {
            @Override
            public ServiceRegistration getObject() {
                return registration;
            }

            @Override
            public Class<?> getObjectType() {
                return ServiceRegistration.class;
            }
        };
    }
}
