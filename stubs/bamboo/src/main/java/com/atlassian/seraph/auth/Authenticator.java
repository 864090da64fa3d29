// Stand-in for the build server host's login authenticator; the add-on reads only its name.
package com.atlassian.seraph.auth;

/**
 * Checks user logins for the host. Its {@code toString} names the kind of authenticator.
 */
public interface Authenticator {
}
