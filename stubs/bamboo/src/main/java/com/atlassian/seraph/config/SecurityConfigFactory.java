// Stand-in for the build server host's static access to its security configuration.
package com.atlassian.seraph.config;

/**
 * Static access to the host's security configuration, which the host start puts in place.
 */
public final class SecurityConfigFactory {

    private static volatile SecurityConfig instance;

    private SecurityConfigFactory() {
    }

    /** Returns the host's configuration; throws IllegalStateException before the host has set one. */
    public static SecurityConfig getInstance() {
        // Seraph loads its configuration from seraph-config.xml on first use here; this stub
        // throws instead.
        if (instance == null) {
            throw new IllegalStateException("The host has set no security configuration");
        }
        return instance;
    }

    /** Used by the host start. */
    public static void setInstance(SecurityConfig securityConfig) {
        instance = securityConfig;
    }
}
