/*
 * Starts GreenMail, the SMS gateway, the Duo server and a Crowd host once for the whole class. As
 * admin it then stores the Duo, e-mail and SMS settings and enables the three methods before any
 * test runs. The mail port, trust store and customer URL properties are set before
 * CrowdHost.start, so the host starts with them in place. Each test logs in through HostBrowser
 * and checks what the matching outside server received or what the page shows.
 */
package com.lanvirio.twofactor.crowd;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;

import host.DuoServer;
import host.SmsGateway;
import host.crowd.CrowdHost;

import jakarta.mail.internet.MimeMessage;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The outside servers of the OTP and Duo methods, played on localhost: GreenMail as the host's mail server,
 * the SMS gateway and the Duo stand-ins. With a licence the test sets, the admin stores their settings on
 * the configuration page and its AJAX calls, and the inline registration pages reach them.
 */
class OutsideServersTest {

    /**
     * dynamicPort lets GreenMail pick a free SMTP port; start copies that port into
     * mail.smtp.port.
     */
    private static final GreenMail MAIL = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    private static final String PS = "/plugins/servlet/twofactor/";
    private static SmsGateway sms;
    private static DuoServer duo;
    private static CrowdHost host;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        MAIL.start();
        System.setProperty("mail.smtp.port", String.valueOf(MAIL.getSmtp().getPort()));
        // Binds port 0 to get a free port number and closes the socket at once, so
        // lanvirio.customer.url points at a localhost port that no server in this class opens.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("lanvirio.customer.url", "http://localhost:" + socket.getLocalPort());
        }
        sms = SmsGateway.start(0, null);
        duo = DuoServer.start(0, "DIXXXXXXXXXXXXXXXXXX", "duo-secret", dir.resolve("duo-trust.p12"));
        // Points the JVM default trust store at the file that DuoServer.start was given, with the
        // password DuoServer supplies.
        System.setProperty("javax.net.ssl.trustStore", dir.resolve("duo-trust.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", DuoServer.TRUST_STORE_PASSWORD);
        // The host gets a copy of the stub user list inside the temp directory, not the stub file
        // itself.
        host = CrowdHost.start(0, Files.copy(Path.of("../stubs/crowd/users.txt"), dir.resolve("users.txt")));
        HostBrowser.setLicence(host);

        HostBrowser admin = HostBrowser.loggedIn(host, "admin");
        // The Duo settings call answers with the body "Success"; the integration key and secret
        // match those DuoServer.start received.
        assertEquals("Success", admin.post(PS + "edit/moapi", Map.of("action", "ConfigureDuoPushSettings", "duoPushNotificationIntegrationKey",
                "DIXXXXXXXXXXXXXXXXXX", "duoPushNotificationSecretKey", "duo-secret", "duoPushNotificationHostName", duo.getHostName())).body());
        Map<String, String> mail = new LinkedHashMap<>(Map.of("action", "ConfigureOtpOverEmailSettings", "protocol", "SMTP", "otpLength", "6",
                "otpValidityDuration", "5", "emailSubject", "Your code", "emailTemplate", "Hello $$username$$, your code is $$otp$$"));
        // The five mail server fields are sent as empty strings, and the e-mail test still expects
        // its message at GreenMail.
        for (String field : new String[] {"hostName", "smtpPort", "fromAddress", "mailServerUsername", "mailServerPassword"}) {
            mail.put(field, "");
        }
        assertEquals(200, admin.post(PS + "edit/moapi", mail).statusCode());
        // The gateway URL template carries ##phone## and ##message## placeholders; the SMS test
        // reads both back from the gateway.
        assertEquals(200, admin.post(PS + "configure", Map.of("otpOverSmsSettingsSubmitted", "true", "defaultCountryCode", "+1", "smsGateway",
                "Custom Gateway", "smsGatewayUrl", sms.getUrl() + "/send?phone=##phone##&message=##message##", "smsTemplate",
                "Your code is $$otp$$", "customerKey", "", "apiKey", "")).statusCode());
        // The results of these three posts are not asserted; each enables one method, named with
        // the "mo" prefix.
        for (String method : new String[] {"OtpOverEmail", "OtpOverSms", "DuoPushNotification"}) {
            admin.post(PS + "edit/moapi", Map.of("action", "SavedMethodSettings", "selectedMethod", "mo" + method, "enabled", "true", "Main", "true",
                    "FromRadio", "false"));
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // Stops the host first, then the outside servers it called.
        host.stop();
        duo.stop();
        sms.stop();
        MAIL.stop();
        System.clearProperty("mail.smtp.port");
    }

    /** Opening the e-mail registration page mails the user an OTP through the host's mail manager. */
    @Test
    void otpOverEmailArrivesAtTheMailServer() throws Exception {
        assertEquals(200, HostBrowser.loggedIn(host, "alice").get(PS + "inlineregistration_otpoveremail").statusCode());
        // Waits up to 5000 ms for one message; otpLength 6 and the subject and template stored in
        // start give the expected values.
        assertTrue(MAIL.waitForIncomingEmail(5000, 1));
        MimeMessage mail = MAIL.getReceivedMessages()[0];
        assertEquals("alice@localhost", mail.getAllRecipients()[0].toString());
        assertEquals("Your code", mail.getSubject());
        assertTrue(GreenMailUtil.getBody(mail).matches("Hello alice, your code is \\d{6}"));
    }

    /** The SMS page's send call has the custom gateway send the OTP; the page's code form registers it. */
    @Test
    void otpOverSmsArrivesAtTheCustomGateway() throws Exception {
        HostBrowser admin = HostBrowser.loggedIn(host, "admin");
        String page = admin.get(PS + "inlineregistration_otpoversms").body();
        // The page's csrf_token hidden field must go with the send call.
        Matcher token = Pattern.compile("name=\"csrf_token\" value=\"([^\"]+)\"").matcher(page);
        assertTrue(token.find());
        assertEquals(200, admin.post(PS + "user/moapi", Map.of("action", "SendOtpOverSms", "csrf_token", token.group(1), "countryCode", "+1",
                "mobileNumber", "5550100")).statusCode());
        JSONObject message = sms.getMessages().getJSONObject(0);
        // Only the end of the phone value is checked, so +1 and 5550100 may reach the gateway with
        // any prefix.
        assertTrue(message.getString("phone").endsWith("15550100"));
        assertTrue(message.getString("message").matches("Your code is \\d{6}"));
        Matcher pageToken = Pattern.compile("name=\"minio_token\" value=\"([^\"]+)\"").matcher(page);
        assertTrue(pageToken.find());
        // substring(13) drops "Your code is " (13 characters) and leaves the six-digit OTP. The
        // form posts it back with the page's minio_token and expects a 302 answer.
        assertEquals(302, admin.post(PS + "inlineregistration_otpoversms", Map.of("minio_token", pageToken.group(1),
                "otpCode", message.getString("message").substring(13))).statusCode());
        assertTrue(host.getBean(MoTwoFactorCommonPluginSettings.class).getListOf2FAConfiguredUsers().contains("admin"));
    }

    /** The Duo registration page shows the enrolment address of the Duo server's preauth answer. */
    @Test
    void duoPreauthAnswerReachesThePage() throws Exception {
        String page = HostBrowser.loggedIn(host, "bob").get(PS + "inlineregistration_duopushnotification").body();
        // Passing the page as the message prints it when the check fails.
        assertTrue(page.contains("https://" + duo.getHostName() + "/portal?user=bob"), page);
    }
}
