// Stand-in for the host's error on sending mail.
package com.atlassian.mail;

/**
 * Thrown when a message cannot be sent.
 */
public class MailException extends Exception {

    public MailException(String message, Throwable cause) {
        super(message, cause);
    }
}
