// Stand-in for the host's own licence handler (SAL). The add-on holds it and calls no member.
package com.atlassian.sal.api.license;

/**
 * The host's licence handler.
 */
public interface LicenseHandler {
}
