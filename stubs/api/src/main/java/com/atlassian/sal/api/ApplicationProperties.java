// Stand-in for the host's application properties (SAL).
package com.atlassian.sal.api;

/**
 * Properties of the running host.
 */
public interface ApplicationProperties {

    /** Returns the base URL of the host, without a trailing slash. */
    String getBaseUrl();
}
