// Host-side outgoing mail server (plays the host's configured SMTP server); the work is done by javax.mail.
package host;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sends mail over SMTP to the server named by the system properties {@code mail.smtp.host}
 * (default localhost) and {@code mail.smtp.port} (default 3025), read at each send, from the
 * address in {@code mail.from} (default noreply@localhost). It is also the host's only server.
 */
public class SmtpMailServer implements SMTPMailServer, MailServerManager {

    private static final Log LOGGER = LogFactory.getLog(SmtpMailServer.class);

    @Override
    public SMTPMailServer getDefaultSMTPMailServer() {
        return this;
    }

    @Override
    public String getDefaultFrom() {
        return System.getProperty("mail.from", "noreply@localhost");
    }

    @Override
    public void send(Email email) throws MailException {
        try {
            // Only the to, from, subject, body and MIME type are sent. The Email's cc, bcc,
            // reply-to and extra headers are dropped here, while the atlassian-mail server would
            // pass them on.
            send(email.getTo(), email.getFrom() != null ? email.getFrom() : getDefaultFrom(), email.getSubject(),
                    email.getBody(), email.getMimeType());
        } catch (MessagingException e) {
            throw new MailException("Could not send mail to " + email.getTo() + ": " + e.getMessage(), e);
        }
    }

    /** Sends one message; the body has the given MIME type (for example text/html). */
    public void send(String to, String from, String subject, String body, String mimeType) throws MessagingException {
        Properties properties = new Properties();
        properties.setProperty("mail.smtp.host", System.getProperty("mail.smtp.host", "localhost"));
        properties.setProperty("mail.smtp.port", System.getProperty("mail.smtp.port", "3025"));
        MimeMessage message = new MimeMessage(Session.getInstance(properties));
        message.setFrom(new InternetAddress(from));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        message.setSubject(subject, "UTF-8");
        message.setContent(body, mimeType + "; charset=UTF-8");
        LOGGER.debug("Sending mail to " + to + " over " + properties);
        Transport.send(message);
    }
}
