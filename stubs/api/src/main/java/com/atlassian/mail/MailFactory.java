// Stand-in for the host's static access to its mail servers.
package com.atlassian.mail;

import com.atlassian.mail.server.MailServerManager;

import host.SmtpMailServer;

/**
 * Static access to the host's mail server manager: the SMTP server named by the system properties
 * {@code mail.smtp.host} and {@code mail.smtp.port}.
 */
public final class MailFactory {

    private static final MailServerManager serverManager = new SmtpMailServer();

    private MailFactory() {
    }

    public static MailServerManager getServerManager() {
        return serverManager;
    }
}
