/*
 * One host serves every row of the parameterised test: start() adds carol to a copy of the users
 * file, starts the host, and stores the 2FA settings, bob's configured methods, carol's lock and a
 * blocked IP once, before any row runs. Each row then stores its vendor account state through
 * setAccount and builds a GET or a form POST to the add-on's servlet path. It sends that request
 * with a logged-in browser cached per user, then checks for status 200 and for the expected text,
 * with BASE replaced by the base URL. Rows run in list order over shared host state, logins and
 * settings.
 */
package com.lanvirio.twofactor.crowd.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import com.lanvirio.twofactor.crowd.HostBrowser;
import com.lanvirio.twofactor.crowd.MoTwoFactorCrowdPluginSettings;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;

import host.crowd.CrowdHost;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Renders every page template through the add-on's own servlet in the Crowd host stand-in and checks that a value
 * the code puts in the page's context shows up. Each row names the vendor account state it needs (none, the
 * customer only, or customer and verified licence, set on the add-on's settings as the customer login and licence
 * pages store them after a vendor answer). Admin pages are opened by admin; the inline registration pages by
 * alice, who must set up 2FA; the validation pages by bob, who has set it up; the locked page by carol.
 */
class CrowdViewsTest {

    private static final String PS = "/plugins/servlet/twofactor/";
    /**
     * The three account states rise in order, so setAccount stores the customer for both CUSTOMER
     * and LICENCE through account >= CUSTOMER.
     */
    private static final int NONE = 0;
    private static final int CUSTOMER = 1;
    private static final int LICENCE = 2;
    /**
     * Epoch milliseconds; the same value goes into carol's lock record in start() and, converted
     * by LocalDateTime.ofInstant in the system zone, into the text the user_locked row expects, so
     * the expected text is built in whatever zone the test runs in.
     */
    private static final long LOCKED_UNTIL = 4102444800000L;

    @TempDir
    static Path dir;

    private static CrowdHost host;
    private static String base;
    /**
     * Browsers by user name, kept across rows so each user logs in once and later rows reuse that
     * login.
     */
    private static final Map<String, HostBrowser> browsers = new HashMap<>();

    @BeforeAll
    static void start() throws Exception {
        // A port that is free right now is taken and released when the try ends, so the vendor URL
        // names a local address where this test runs no server.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("lanvirio.customer.url", "http://localhost:" + socket.getLocalPort());
        }
        // The line for carol is appended to the temporary copy only, in the same pipe-separated
        // form, with her own group and directory.
        Path users = Files.copy(Path.of("../stubs/crowd/users.txt"), dir.resolve("users.txt"));
        Files.writeString(users, "carol | carol | Carol Cole | carol@localhost | partners | | Partner Directory\n",
                StandardOpenOption.APPEND);
        host = CrowdHost.start(0, users);
        // Kept as a string both to build request URLs and to fill the BASE token in expected
        // texts.
        base = host.getBaseUrl().toString();
        MoTwoFactorCommonPluginSettings settings = host.getBean(MoTwoFactorCommonPluginSettings.class);
        settings.setEnableTwoFactor(true);
        // Seven methods are offered to users and BackupCode as backup; the method-list rows look
        // for YubikeyHardwareTokenAsU2F, DuoPushNotification and BackupCode among them.
        settings.set2FAMethodForUserList(list("GoogleAuthenticator", "OtpOverEmail", "OtpOverSms", "SecurityQuestion",
                "DuoPushNotification", "WebAuthn", "YubikeyHardwareTokenAsU2F"));
        settings.setBackupMethodForUserList(list("BackupCode"));
        settings.setSmsGateway("Custom Gateway");
        // The SMS gateway and the Duo host both name localhost port 1, so no outside host is named
        // by these settings.
        settings.setSmsGatewayUrl("http://localhost:1/sms?to=##phone##&m=##message##");
        settings.setDuoPushNotificationIntegrationKey("DIKEY");
        settings.setDuoPushNotificationSecretKey("secret");
        settings.setDuoPushNotificationHostName("localhost:1");
        settings.setEnable2FAForUsersList(list("alice", "bob"));
        // bob's settings are read, filled in and written back with setUserSettings, then he joins
        // the configured-users list; his number and security question are the texts the
        // validate_otpoversms and validate_securityquestion rows look for.
        MoTwoFactorCommonUserSettings bob = settings.getUserSettings("bob");
        bob.setConfigured2FAMethodsByUser(list("GoogleAuthenticator", "OtpOverEmail", "OtpOverSms", "SecurityQuestion",
                "DuoPushNotification", "WebAuthn", "YubikeyHardwareTokenAsU2F", "BackupCode"));
        bob.setCurrent2FAMethod("OtpOverSms");
        bob.setCountryCode("+44");
        bob.setMobileNumber("7700900123");
        bob.setSecurityQuestionAnswer(new HashMap<>(Map.of("What is your pet's name?", "x")));
        settings.setUserSettings("bob", bob);
        settings.addTo2FAConfiguredUsersList("bob");
        // carol's lock record joins the lock-end milliseconds and an IP address with "====="; the
        // user_locked row expects that time back.
        settings.setLockedUserDetails(new HashMap<>(Map.of("carol", LOCKED_UNTIL + "=====127.0.0.1")));
        // The access_denied row sends this address in X-Forwarded-For, and expects the blocked
        // page.
        settings.setBlacklistIpAddressWithMessages(new HashMap<>(Map.of("10.9.9.9", "blocked")));
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    /** One row a template: account state, who opens it, the path, an optional form posted to it, the text it must show. */
    static Stream<Arguments> pages() {
        // Only the vendor login and verify rows run without a verified licence. Three of the four
        // form rows post invalid input (an empty e-mail, an empty key, the placeholder question)
        // and expect the page's error text; the adaptive authentication row posts a whitelist
        // entry and expects it in the table.
        return Stream.of(
                arguments(NONE, "admin", "dologin", "submitted=true&email=&password=x", "Please enter your e-mail address."),
                arguments(CUSTOMER, "admin", "doverify", null, "<span id=\"email\">owner@localhost</span>"),
                arguments(CUSTOMER, "admin", "doverify", "submitted=true&key=", "Please enter a licence key."),
                arguments(LICENCE, "admin", "advancedsettings", null, "name=\"bruteForceNumberOfAttempts\" value=\"3\""),
                arguments(LICENCE, "admin", "adaptiveauthentication", "whiteListIpFormSubmitted=true&ipAddress=10.1.2.3"
                        + "&ipAddressMessage=office", "<td>10.1.2.3</td><td>office</td>"),
                arguments(LICENCE, "admin", "auditlogs", null, "name=\"autoDeleteLogsAfterDays\" value=\"60\""),
                arguments(LICENCE, "admin", "userdetails", null, "<td>alice</td><td>Alice Able</td><td>alice@localhost</td>"),
                arguments(LICENCE, "admin", "lookandfeeltemplates", null, "asks you to set up two-factor authentication"),
                arguments(LICENCE, "admin", "troubleshooting", null, "Licence: PREMIUM, expires 2099-12-31 00:00:00.000"),
                arguments(LICENCE, "admin", "knowledgebase", null, "Licence: PREMIUM, expires 2099-12-31 00:00:00.000"),
                arguments(LICENCE, "admin", "account", null, "<td id=\"customerId\">4711</td>"),
                arguments(LICENCE, "admin", "configure2fabyuser", null, "(<span id=\"username\">admin</span>, admin@localhost)"),
                arguments(LICENCE, "admin", "loadingPage?next=/console/user/viewprofile.action", null,
                        "href=\"BASE/console/user/viewprofile.action\""),
                arguments(LICENCE, "carol", "user_locked", null, "<span id=\"expiryTime\">"
                        + LocalDateTime.ofInstant(Instant.ofEpochMilli(LOCKED_UNTIL), ZoneId.systemDefault()) + "</span>"),
                arguments(LICENCE, "anonymous", "access_denied", null, "Access from your IP address is blocked."),
                arguments(LICENCE, "alice", "inlineregistration_2faenabledinfo", null,
                        "href=\"BASE" + PS + "inlineregistration_2famethodlist\""),
                arguments(LICENCE, "alice", "inlineregistration_2famethodlist", null, "value=\"YubikeyHardwareTokenAsU2F\""),
                arguments(LICENCE, "alice", "inlineregistration_backupmethodlist", null, "value=\"BackupCode\""),
                arguments(LICENCE, "alice", "inlineregistration_googleauthenticator", null, "otpauth://totp/Crowd:alice?"),
                arguments(LICENCE, "alice", "inlineregistration_otpoveremail", null, "<span id=\"email\">alice@localhost</span>"),
                arguments(LICENCE, "alice", "inlineregistration_otpoversms", null, "name=\"countryCode\" value=\"+1\""),
                arguments(LICENCE, "alice", "inlineregistration_securityquestion", null,
                        "name=\"question_0\"><option>Select Security Question</option><option>What is your first company name?</option>"),
                arguments(LICENCE, "alice", "inlineregistration_securityquestion", "question_0=Select+Security+Question"
                        + "&answer_0=a&question_1=b&answer_1=c&custom_question=q&custom_answer=a", "Please select valid question answer"),
                arguments(LICENCE, "alice", "inlineregistration_duopushnotification", null, "Alice Able"),
                arguments(LICENCE, "alice", "inlineregistration_u2fhardwaretoken", null, "Alice Able"),
                arguments(LICENCE, "alice", "inlineregistration_webauthnas2famethod", null, "attestationType: 'none'"),
                arguments(LICENCE, "alice", "inlineregistration_webauthnhardwaretoken", null, "userVerification: 'discouraged'"),
                arguments(LICENCE, "alice", "inlineregistration_backupcode", null, "href=\"BASE" + PS + "downloadbackupcode\""),
                arguments(LICENCE, "alice", "inlineregistration_remaining2famethods", null,
                        "href=\"BASE" + PS + "configure2fabyuser\""),
                arguments(LICENCE, "bob", "validate_2famethodlist", null, "value=\"DuoPushNotification\""),
                arguments(LICENCE, "bob", "validate_otp", null, "Bob Baker"),
                arguments(LICENCE, "bob", "validate_otpoveremail", null, "href=\"BASE" + PS + "validate_2famethodlist\""),
                arguments(LICENCE, "bob", "validate_otpoversms", null, "+44 7700900123"),
                arguments(LICENCE, "bob", "validate_securityquestion", null, "value=\"What is your pet's name?\""),
                arguments(LICENCE, "bob", "validate_backupcode", null, "Bob Baker"),
                arguments(LICENCE, "bob", "validate_duopushnotification", null, "Bob Baker"),
                arguments(LICENCE, "bob", "validate_u2fhardwaretoken", null, "Bob Baker"),
                arguments(LICENCE, "bob", "validate_webauthnhardwaretoken", null, "Bob Baker"),
                arguments(LICENCE, "bob", "validate_webauthnas2famethod", null, "Bob Baker"),
                // Last: on a plain-http base URL the configuration page takes WebAuthn and hardware tokens off the lists.
                arguments(LICENCE, "admin", "configure", null, "name=\"appLabel\" value=\"Crowd\""));
    }

    /**
     * The display name shows the user and the page, so a failing row names itself.
     */
    @ParameterizedTest(name = "{1} {2}")
    @MethodSource("pages")
    void pageShowsItsValues(int account, String user, String page, String form, String expected) throws Exception {
        // The account state is stored again before every row, since rows need different ones and
        // each leaves its own in place.
        setAccount(account);
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + PS + page).normalize());
        // Rows with a form are posted URL-encoded; all others use the builder's default GET.
        if (form != null) {
            request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        }
        if (page.equals("access_denied")) {
            request.header("X-Forwarded-For", "10.9.9.9");
        } else if (page.equals("inlineregistration_backupcode")) {
            request.header("Referer", base + PS + "inlineregistration_backupmethodlist");
        }
        // The user's cached browser sends the request with that user's login.
        HttpResponse<String> reply = browser(user).send(request);
        // A redirect fails here; the message shows its Location, or the body when there is none.
        assertEquals(200, reply.statusCode(), reply.headers().firstValue("Location").orElse(reply.body()));
        // The body is the failure message, so a missed text shows the whole page.
        assertTrue(reply.body().contains(expected.replace("BASE", base)), reply.body());
    }

    /** Stores the vendor account the row needs, as the customer login and licence pages store the vendor's answers. */
    private static void setAccount(int account) {
        MoTwoFactorCrowdPluginSettings settings = host.getBean(MoTwoFactorCrowdPluginSettings.class);
        // Clearing first means a row with a lower state never sees customer or licence values left
        // by an earlier row.
        settings.removeCustomerAccount();
        if (account >= CUSTOMER) {
            // The customer id and e-mail are the values the account and doverify rows expect.
            settings.setCustomerId("4711");
            settings.setCustomerEmail("owner@localhost");
            settings.setCustomerAPIKey("api-key");
            settings.setCustomerTokenKey("token-key");
        }
        if (account == LICENCE) {
            // The type and expiry are the text the troubleshooting and knowledge base rows expect.
            settings.setLicenseType("PREMIUM");
            settings.setLicenseExpireDate("2099-12-31 00:00:00.000");
            settings.setLicencedUsers(100);
            settings.setLicenseVerified(true);
        }
    }

    /** A browser logged in as the user (or none for "anonymous"), kept for the user's later rows. */
    private static HostBrowser browser(String username) throws Exception {
        // "anonymous" gets a browser that never logs in, for the access_denied row; every other
        // name logs in on first use.
        if (!browsers.containsKey(username)) {
            browsers.put(username, username.equals("anonymous") ? new HostBrowser(host) : HostBrowser.loggedIn(host, username));
        }
        return browsers.get(username);
    }

    /**
     * A modifiable ArrayList, since Arrays.asList alone returns a fixed-size list backed by the
     * array.
     */
    private static ArrayList<String> list(String... values) {
        return new ArrayList<>(Arrays.asList(values));
    }
}
