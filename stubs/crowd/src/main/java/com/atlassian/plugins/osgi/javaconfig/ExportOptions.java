// Stand-in for the host's options of a service that an add-on's Spring configuration exports.
package com.atlassian.plugins.osgi.javaconfig;

import java.util.List;

/**
 * The interfaces a service is exported under.
 */
public final class ExportOptions {

    private final List<Class<?>> interfaces;

    private ExportOptions(List<Class<?>> interfaces) {
        this.interfaces = interfaces;
    }

    public static ExportOptions as(Class<?>... interfaces) {
        return new ExportOptions(List.of(interfaces));
    }

    public List<Class<?>> getInterfaces() {
        return interfaces;
    }
}
