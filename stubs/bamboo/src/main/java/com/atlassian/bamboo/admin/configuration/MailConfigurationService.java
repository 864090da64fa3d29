// Stand-in for the build server host's mail configuration service. The add-on holds it and calls no member.
package com.atlassian.bamboo.admin.configuration;

/**
 * The host's mail configuration.
 */
public interface MailConfigurationService {
}
