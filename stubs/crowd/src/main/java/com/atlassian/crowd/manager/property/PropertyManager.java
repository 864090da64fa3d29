// Stand-in for the identity server host's property manager.
package com.atlassian.crowd.manager.property;

import java.net.URI;

/**
 * Properties of the running host.
 */
public interface PropertyManager {

    /** The base URL of the host. */
    URI getBaseUrl();

    /** The number of users the host's own licence counts. */
    int getCurrentLicenseResourceTotal();
}
