// Stand-in for the host's list of configured mail servers.
package com.atlassian.mail.server;

/**
 * Gives the host's mail servers.
 */
public interface MailServerManager {

    /** Returns the default outgoing server, or null when none is configured. */
    SMTPMailServer getDefaultSMTPMailServer();
}
