// Stand-in for the identity server host's mail manager: sends mail over the host's mail server.
package com.atlassian.crowd.manager.mail;

import javax.mail.internet.InternetAddress;

/**
 * Sends mail from the host's configured mail server.
 */
public interface MailManager {

    /** True when the host has a mail server to send with. */
    boolean isConfigured();

    /** Sends an HTML message from the host's default sender address. */
    void sendEmail(InternetAddress to, String subject, String body) throws MailSendException;
}
