package com.lanvirio.twofactor.bamboo;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;

import host.DuoServer;
import host.SmsGateway;
import host.bamboo.BambooHost;

import jakarta.mail.internet.MimeMessage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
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
 * the SMS gateway and the Duo stand-ins. The admin stores their settings on the configuration page, and the
 * inline registration pages reach them.
 */
class OutsideServersTest {

    /**
     * The port is chosen at start, so the real SMTP port is read back only after MAIL.start().
     */
    private static final GreenMail MAIL = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    private static SmsGateway sms;
    private static DuoServer duo;
    private static BambooHost host;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        MAIL.start();
        // The host's mail sending reads this property; it is cleared again in stop().
        System.setProperty("mail.smtp.port", String.valueOf(MAIL.getSmtp().getPort()));
        // The gateway accepts only "Basic " plus the Base64 of "sms-key". The form's api_key below
        // holds the same key, which the API_KEY branch of the SMS sender encodes the same way.
        sms = SmsGateway.start(0, "Basic " + Base64.getEncoder().encodeToString("sms-key".getBytes(StandardCharsets.UTF_8)));
        // The Duo server writes a trust store into the temp directory. The integration and secret
        // keys must match the Duo fields posted in the form.
        duo = DuoServer.start(0, "DIXXXXXXXXXXXXXXXXXX", "duo-secret", dir.resolve("duo-trust.p12"));
        // Lets the JVM's HTTPS calls trust the Duo server's certificate from that trust store.
        System.setProperty("javax.net.ssl.trustStore", dir.resolve("duo-trust.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", DuoServer.TRUST_STORE_PASSWORD);
        host = BambooHost.start(0, Paths.get("../stubs/bamboo/users.txt"));
        HostBrowser.setLicence(host, true);
        Map<String, String> form = new LinkedHashMap<>();
        form.put("otpOverEmailSettingsSubmitted", "true");
        // These fields are posted as empty strings.
        for (String field : new String[] {"customMailServerHostName", "customMailServerSmtpPort", "customMailServerFromAddress", "customMailServerUsername",
                "customMailServerPassword", "customerKey", "apiKey", "username", "password", "bearer_token", "key_0", "value_0", "bodyContent"}) {
            form.put(field, "");
        }
        form.put("customMailServerProtocol", "SMTP");
        form.put("otpLength", "6");
        form.put("otpValidityDuration", "5");
        form.put("emailSubject", "Your code");
        form.put("emailTemplate", "Hello $$username$$, your code is $$otp$$");
        form.put("otpOverSmsSettingsSubmitted", "true");
        form.put("defaultCountryCode", "+1");
        form.put("smsGateway", "Custom Gateway");
        // The handler fills ##phone## with the country code and number joined, and ##message##
        // with the URL-encoded SMS text.
        form.put("smsGatewayUrl", sms.getUrl() + "/send?phone=##phone##&message=##message##");
        // With GET the handler sends no body, so the gateway gets its data from the URL only.
        form.put("gateway_method", "GET");
        form.put("auth_method", "API_KEY");
        form.put("api_key", "sms-key");
        form.put("totalReqHeaders", "1");
        form.put("body_type", "TEXT");
        form.put("smsTemplate", "Your code is $$otp$$");
        form.put("duoPushSettingsSubmitted", "true");
        form.put("duoPushNotificationIntegrationKey", "DIXXXXXXXXXXXXXXXXXX");
        form.put("duoPushNotificationSecretKey", "duo-secret");
        form.put("duoPushNotificationHostName", duo.getHostName());
        // Each "...SettingsSubmitted" flag has its section of the one form saved.
        assertEquals(200, HostBrowser.loggedIn(host, "admin").post("/plugins/servlet/twofactor/pluginconfig.configure.action", form).statusCode());
        // Sets the primary methods under test directly in the stored settings.
        host.getService(MoTwoFactorCommonPluginSettings.class).set2FAMethodForUserList(new ArrayList<>(Arrays.asList("OtpOverEmail", "OtpOverSms", "DuoPushNotification")));
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
        duo.stop();
        sms.stop();
        MAIL.stop();
        System.clearProperty("mail.smtp.port");
    }

    /** Opening the e-mail registration page mails the user an OTP through the host's mail server. */
    @Test
    void otpOverEmailArrivesAtTheMailServer() throws Exception {
        assertEquals(200, HostBrowser.loggedIn(host, "alice").get("/plugins/servlet/twofactor/inlineregistration_otpoveremail").statusCode());
        // Waits up to 5000 ms for one message to arrive.
        assertTrue(MAIL.waitForIncomingEmail(5000, 1));
        MimeMessage mail = MAIL.getReceivedMessages()[0];
        assertEquals("alice@localhost", mail.getAllRecipients()[0].toString());
        assertEquals("Your code", mail.getSubject());
        // otpLength 6 makes $$otp$$ six digits, and $$username$$ becomes "alice".
        assertTrue(GreenMailUtil.getBody(mail).matches("Hello alice, your code is \\d{6}"));
    }

    /** The SMS page's send call has the custom gateway send the OTP, by GET with the gateway's API key; the page's code form registers it. */
    @Test
    void otpOverSmsArrivesAtTheCustomGateway() throws Exception {
        HostBrowser admin = HostBrowser.loggedIn(host, "admin");
        String page = admin.get("/plugins/servlet/twofactor/inlineregistration_otpoversms").body();
        // The send call must carry the csrf_token of the page it comes from.
        Matcher token = Pattern.compile("name=\"csrf_token\" value=\"([^\"]+)\"").matcher(page);
        assertTrue(token.find());
        Map<String, String> send = new LinkedHashMap<>();
        send.put("action", "SendOtpOverSms");
        send.put("csrf_token", token.group(1));
        send.put("countryCode", "+1");
        send.put("mobileNumber", "5550100");
        assertEquals(200, admin.post("/plugins/servlet/twofactor/user/moapi", send).statusCode());
        // The gateway records each request as JSON with phone and message fields. Index 0 is the
        // first, and this is the only test that sends an SMS.
        JSONObject message = sms.getMessages().getJSONObject(0);
        // "+1" and "5550100" are joined with no separator, so the phone ends in "15550100".
        // endsWith leaves whatever comes before it unchecked.
        assertTrue(message.getString("phone").endsWith("15550100"));
        assertTrue(message.getString("message").matches("Your code is \\d{6}"));
        Matcher pageToken = Pattern.compile("name=\"minio_token\" value=\"([^\"]+)\"").matcher(page);
        assertTrue(pageToken.find());
        // substring(13) drops "Your code is " (13 characters), leaving the six-digit OTP. A 302
        // means the code form accepted it.
        assertEquals(302, admin.post("/plugins/servlet/twofactor/inlineregistration_otpoversms",
                Map.of("minio_token", pageToken.group(1), "otpCode", message.getString("message").substring(13))).statusCode());
        // Registration puts the user on the list of 2FA-configured users.
        assertTrue(host.getService(MoTwoFactorCommonPluginSettings.class).getListOf2FAConfiguredUsers().contains("admin"));
    }

    /** The Duo registration page shows the enrolment address of the Duo server's preauth answer. */
    @Test
    void duoPreauthAnswerReachesThePage() throws Exception {
        String page = HostBrowser.loggedIn(host, "bob").get("/plugins/servlet/twofactor/inlineregistration_duopushnotification").body();
        // The handler passes the preauth answer's enroll_portal_url to the page. The page body is
        // the failure message.
        assertTrue(page.contains("https://" + duo.getHostName() + "/portal?user=bob"), page);
    }
}
