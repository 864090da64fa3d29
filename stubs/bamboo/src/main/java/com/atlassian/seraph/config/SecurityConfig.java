// Stand-in for the build server host's security configuration.
package com.atlassian.seraph.config;

import com.atlassian.seraph.auth.Authenticator;

/**
 * The host's security configuration.
 */
public interface SecurityConfig {

    Authenticator getAuthenticator();
}
