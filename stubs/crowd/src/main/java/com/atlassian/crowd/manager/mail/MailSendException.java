// Stand-in for the identity server host's error on sending mail.
package com.atlassian.crowd.manager.mail;

/**
 * Thrown when a message cannot be sent.
 */
public class MailSendException extends Exception {

    public MailSendException(String message, Throwable cause) {
        super(message, cause);
    }
}
