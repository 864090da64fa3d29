// Stand-in for the host's login page locator (SAL).
package com.atlassian.sal.api.auth;

import com.atlassian.sal.api.user.UserRole;

import java.net.URI;

/**
 * Gives the address of the host's login page that returns to a given address after login.
 */
public interface LoginUriProvider {

    URI getLoginUri(URI returnUri);

    URI getLoginUriForRole(URI returnUri, UserRole role);
}
