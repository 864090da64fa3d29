/*
 * One parameterised test renders each add-on page in a host started once for the class. Setup
 * stores the settings the pages read: enabled methods, a backup method, an SMS gateway, bob's
 * configured methods and phone, a lock for carol and a blocked address. It then logs in admin,
 * alice and bob, keeping one browser for each plus an anonymous one. Each row names the browser,
 * the path under the twofactor servlet, an optional urlencoded form and a text the page must
 * contain. A row with a form is posted, and any other row is fetched.
 */
package com.lanvirio.twofactor.bamboo.views;

import com.lanvirio.twofactor.bamboo.HostBrowser;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;

import host.bamboo.BambooHost;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.params.provider.Arguments.arguments;

/**
 * Renders every page template through the add-on's own action or servlet in the host stand-in and checks that a
 * value the code puts in the page's context shows up. Admin pages are opened by admin; the inline registration
 * pages by alice, who must set up 2FA; the validation pages by bob, who has set it up.
 */
class BambooViewsTest {

    private static final String PS = "/plugins/servlet/twofactor/";
    /**
     * Carol's lock expiry in epoch millis. The user_locked row expects the page to show new Date
     * of this value, which matches only while host and test format it in the same JVM default time
     * zone.
     */
    private static final long LOCKED_UNTIL = 4102444800000L;

    private static BambooHost host;
    /**
     * Each user keeps one session for all rows. Rows that post forms change settings on the shared
     * host, and later rows render with those changes.
     */
    private static final Map<String, HostBrowser> browsers = new HashMap<>();

    @BeforeAll
    static void start() throws Exception {
        host = BambooHost.start(0, Paths.get("../stubs/bamboo/users.txt"));
        HostBrowser.setLicence(host, true);
        MoTwoFactorCommonPluginSettings settings = host.getService(MoTwoFactorCommonPluginSettings.class);
        settings.setEnableTwoFactor(true);
        settings.set2FAMethodForUserList(list("OtpOverEmail", "OtpOverSms", "SecurityQuestion", "DuoPushNotification",
                "WebAuthn", "YubikeyHardwareTokenAsU2F"));
        settings.setBackupMethodForUserList(list("BackupCode"));
        settings.setSmsGateway("Custom Gateway");
        settings.setSmsGatewayUrl(host.getBaseUrl() + "/sms?to=##phone##&m=##message##");
        // Both alice and bob must use 2FA. Only bob is added to the configured list, so alice
        // meets the inline registration pages and bob the validation pages.
        settings.setEnable2FAForUsersList(list("alice", "bob"));
        MoTwoFactorCommonUserSettings bob = settings.getUserSettings("bob");
        bob.setConfigured2FAMethodsByUser(list("OtpOverEmail", "OtpOverSms", "DuoPushNotification", "WebAuthn"));
        // bob's current method is OtpOverSms. The validate_otpoversms row expects "+44
        // 7700900123", the country code and number joined by a space.
        bob.setCurrent2FAMethod("OtpOverSms");
        bob.setCountryCode("+44");
        bob.setMobileNumber("7700900123");
        settings.setUserSettings("bob", bob);
        settings.addTo2FAConfiguredUsersList("bob");
        // A lock entry has the form "expiry=====address". The user_locked page reads it for the
        // user named in the BAMBOO_USERNAME cookie.
        settings.setLockedUserDetails(new HashMap<>(Map.of("carol", LOCKED_UNTIL + "=====127.0.0.1")));
        // The access_denied row sends this blocked address in X-Forwarded-For.
        settings.setBlacklistIpAddressWithMessages(new HashMap<>(Map.of("10.9.9.9", "blocked")));
        for (String user : new String[] {"admin", "alice", "bob"}) {
            browsers.put(user, loggedIn(user));
        }
        // This browser never logs in, because the locked and denied pages must render for a
        // visitor without a session.
        browsers.put("anonymous", new HostBrowser(host));
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    /** One row a template: who opens it, the path, an optional form posted to it, and the text the page must show. */
    static Stream<Arguments> pages() {
        return Stream.of(
                arguments("alice", "inlineregistration_2faenabledinfo", null, PS + "inlineregistration_2famethodlist\""),
                arguments("alice", "inlineregistration_2famethodlist", null, "value=\"YubikeyHardwareTokenAsU2F\""),
                arguments("alice", "inlineregistration_backupmethodlist", null, "value=\"BackupCode\""),
                arguments("alice", "inlineregistration_duopushnotification", null, "Alice Able"),
                arguments("alice", "inlineregistration_otpoveremail", null, "alice@localhost"),
                arguments("alice", "inlineregistration_otpoversms", null, "name=\"countryCode\" value=\"+1\""),
                arguments("alice", "inlineregistration_securityquestion", null, "<option>What is your first company name?</option>"),
                arguments("alice", "inlineregistration_securityquestion", "question_0=x&answer_0=&question_1=y&answer_1=z"
                        + "&custom_question=q&custom_answer=a", "Please select valid question answer"),
                arguments("alice", "inlineregistration_u2fhardwaretoken", null, "Alice Able"),
                arguments("alice", "inlineregistration_webauthnas2famethod", null, "attestationType: 'none'"),
                arguments("alice", "inlineregistration_webauthnhardwaretoken", null, "userVerification: 'discouraged'"),
                arguments("alice", "inlineregistration_backupcode", null, PS + "downloadbackupcode\""),
                arguments("alice", "inlineregistration_remaining2famethods", null, PS + "configure2fabyuser\""),
                arguments("bob", "validate_2famethodlist", null, "value=\"DuoPushNotification\""),
                arguments("bob", "validate_duopushnotification", null, "Bob Baker"),
                arguments("bob", "validate_otpoveremail", null, PS + "validate_2famethodlist\""),
                arguments("bob", "validate_otpoversms", null, "+44 7700900123"),
                arguments("bob", "validate_webauthnas2famethod", null, "Bob Baker"),
                arguments("anonymous", "user_locked", null, new Date(LOCKED_UNTIL).toString()),
                arguments("anonymous", "access_denied", null, "Your IP address is blocked."),
                arguments("admin", "pluginconfig.configure.action", null, "name=\"appLabel\" value=\"Bamboo\""),
                arguments("admin", "pluginconfig.advancedsettings.action", null, "name=\"crowdSsoCookieName\" value=\"crowd.token_key\""),
                arguments("admin", "pluginconfig.userdetails.action", null, "<td>alice</td><td>Alice Able</td>"),
                arguments("admin", "pluginconfig.adaptiveauthentication.action", "whiteListIpFormSubmitted=true&ipAddress=10.1.2.3"
                        + "&ipAddressMessage=office", "value=\"10.1.2.3\""),
                arguments("admin", "pluginconfig.auditlogs.action", null, "name=\"autoDeleteLogsAfterDays\" value=\"60\""),
                arguments("admin", "pluginconfig.lookandfeeltemplates.action", null, "&lt;h1>Set up two-factor authentication&lt;/h1>"),
                arguments("admin", "pluginconfig.troubleshooting.action", null, "Debug logging is off."),
                arguments("admin", "pluginconfig.knowledgebase.action", null, "<h1>Knowledge base</h1>"),
                arguments("admin", "configure2fabyuser", null, "Ada Admin (admin, admin@localhost)"),
                arguments("admin", "handleuploadedlicense", null, "No valid licence file is installed."),
                arguments("admin", "pluginconfig.configure.action", "duoPushSettingsSubmitted=true&duoPushNotificationIntegrationKey=IKEY7"
                        + "&duoPushNotificationSecretKey=s&duoPushNotificationHostName=localhost", "value=\"IKEY7\""));
    }

    @ParameterizedTest(name = "{0} {1}")
    @MethodSource("pages")
    void pageShowsItsValues(String user, String page, String form, String expected) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + PS + page));
        // Form strings are already urlencoded and are posted as they are.
        if (form != null) {
            request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        }
        // These two pages take their subject from the request rather than the session: carol's
        // username cookie, and the blocked address as the forwarded client.
        if (page.equals("user_locked")) {
            request.header("Cookie", "BAMBOO_USERNAME=carol");
        } else if (page.equals("access_denied")) {
            request.header("X-Forwarded-For", "10.9.9.9");
        }
        HttpResponse<String> reply = browsers.get(user).send(request);
        // The body is the failure message for both checks, so a failing row shows the rendered
        // page.
        assertEquals(200, reply.statusCode(), reply.body());
        assertTrue(reply.body().contains(expected), reply.body());
    }

    private static ArrayList<String> list(String... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    /** Logs the user in and opens the dashboard, where the add-on's login filter starts the user's 2FA steps. */
    private static HostBrowser loggedIn(String username) throws Exception {
        HostBrowser browser = HostBrowser.loggedIn(host, username);
        browser.get("/secure/Dashboard.jspa");
        return browser;
    }
}
