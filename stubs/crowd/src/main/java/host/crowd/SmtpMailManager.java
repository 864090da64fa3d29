// Host-side mail manager (plays the identity server host's MailManager); sends over SMTP with host.SmtpMailServer.
package host.crowd;

import com.atlassian.crowd.manager.mail.MailManager;
import com.atlassian.crowd.manager.mail.MailSendException;

import host.SmtpMailServer;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

/**
 * Sends HTML mail from the host's default sender through the SMTP server of {@link SmtpMailServer}
 * (system properties mail.smtp.host and mail.smtp.port).
 */
public class SmtpMailManager implements MailManager {

    private final SmtpMailServer server = new SmtpMailServer();

    @Override
    public boolean isConfigured() {
        return server.getDefaultSMTPMailServer() != null;
    }

    @Override
    public void sendEmail(InternetAddress to, String subject, String body) throws MailSendException {
        try {
            server.send(to.toString(), server.getDefaultFrom(), subject, body, "text/html");
        } catch (MessagingException e) {
            throw new MailSendException("Could not send mail to " + to + ": " + e.getMessage(), e);
        }
    }
}
