// Stand-in for the host's configured outgoing (SMTP) mail server.
package com.atlassian.mail.server;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;

/**
 * An outgoing mail server.
 */
public interface SMTPMailServer {

    /** The sender address the host uses by default. */
    String getDefaultFrom();

    void send(Email email) throws MailException;
}
