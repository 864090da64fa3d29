package com.lanvirio.twofactor.bamboo;

import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;

import host.SmsGateway;
import host.bamboo.BambooHost;

import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Admin settings whose job reaches past the settings pages: the REST API 2FA toggle, which refuses REST calls
 * (Basic credentials) of users with 2FA, the SSO login URLs after which 2FA is skipped, and the configuration
 * page's test call to the SMS gateway.
 */
class AdminSettingsJobsTest {

    private static final String EDIT = "/plugins/servlet/twofactor/edit/moapi";
    private static final String EXPORT = "/plugins/servlet/twofactor/exportAuditLogs";
    private static final String ADVANCED = "/plugins/servlet/twofactor/pluginconfig.advancedsettings.action";
    private static SmsGateway sms;
    private static BambooHost host;

    @BeforeAll
    static void start() throws Exception {
        sms = SmsGateway.start(0, "Basic " + base64("sms-key"));
        host = BambooHost.start(0, Paths.get("../stubs/bamboo/users.txt"));
        HostBrowser.setLicence(host, true);
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
        sms.stop();
    }

    /** Ticked, the toggle has alice (2FA on) refused under /rest/ and lets bob (2FA off) through to the host; unticked, alice passes. */
    @Test
    void restApiToggleRefusesRestCallsOfUsersWith2fa() throws Exception {
        HostBrowser admin = HostBrowser.loggedIn(host, "admin");
        admin.post(EDIT, Map.of("action", "Enable2faForSoftware"));
        admin.post(EDIT, Map.of("action", "Enable2faForUser", "username", "alice"));
        admin.post(ADVANCED, Map.of("settingsSubmitted", "true", "totalGroupsWithAdminPagesAccessConfigs", "0", "skip2faUrls", "",
                "primaryMethodForUser", "GoogleAuthenticator", "enforce2faOnRestApiToggle", "true"));
        assertTrue(admin.get(ADVANCED).body().contains("name=\"enforce2faOnRestApiToggle\" value=\"true\" checked"));
        assertEquals(403, rest("alice"));
        assertEquals(404, rest("bob"));
        admin.post(ADVANCED, Map.of("settingsSubmitted", "true", "totalGroupsWithAdminPagesAccessConfigs", "0", "skip2faUrls", "",
                "primaryMethodForUser", "GoogleAuthenticator"));
        assertEquals(404, rest("alice"));
    }

    /** The gateway test call reaches a GET gateway with the API key sent as "Basic <base64 key>". */
    @Test
    void smsGatewayTestCallReachesTheGateway() throws Exception {
        assertEquals(200, HostBrowser.loggedIn(host, "admin").post(EDIT, Map.of("action", "TestOtpOverSmsConfig",
                "gateway_url", sms.getUrl() + "/send?phone=##phone##&message=##message##", "gateway_template", "Test code $$otp$$",
                "authType", "API_KEY", "authBody", "sms-key", "headers", "", "bodyTypeVal", "TEXT", "bodyContent", "", "mobileNumber", "5550142")).statusCode());
        JSONObject message = sms.getMessages().getJSONObject(0);
        assertEquals("5550142", message.getString("phone"));
        assertTrue(message.getString("message").matches("Test code \\d{6}"));
    }

    /** With 2FA skipped after SSO, a logged-out visit to the SSO login URL is marked as an SSO login and one to the dashboard is not. */
    @Test
    void onlyTheSsoLoginUrlMarksAnSsoLogin() throws Exception {
        HostBrowser.loggedIn(host, "admin").post(ADVANCED, Map.of("settingsSubmitted", "true", "totalGroupsWithAdminPagesAccessConfigs", "0", "skip2faUrls", "",
                "primaryMethodForUser", "GoogleAuthenticator", "ignore2FAAfterSso", "true", "ssoLoginUrl", host.getBaseUrl() + "/plugins/servlet/sso/login"));
        assertFalse(new HostBrowser(host).get("/").headers().allValues("Set-Cookie").toString().matches(".*Bamboo_loginWithSso=[^;].*"));
        assertTrue(new HostBrowser(host).get("/plugins/servlet/sso/login").headers().allValues("Set-Cookie").toString().matches(".*Bamboo_loginWithSso=[^;].*"));
    }

    /** "Export and delete" clears the end users' audit logs for read-write access only: a read-only delegate's (bob's) export keeps them. */
    @Test
    void onlyReadWriteAccessDeletesTheExportedAuditLogs() throws Exception {
        host.getService(MoTwoFactorCommonPluginSettings.class).setGroupsWithAdminPagesAccess(Map.of("Audit_Logs_read", "developers"));
        host.getService(MoTwoFactorPluginHandler.class).storeAuditLogs("carol", "127.0.0.1", "Login Successful", "-");
        HostBrowser bob = HostBrowser.loggedIn(host, "bob");
        bob.get(EXPORT + "?clearLogs=true");
        assertTrue(bob.get(EXPORT).body().contains("carol"));
        HostBrowser admin = HostBrowser.loggedIn(host, "admin");
        admin.get(EXPORT + "?clearLogs=true");
        assertFalse(admin.get(EXPORT).body().contains("carol"));
    }

    /** A command-line REST call with the user's Basic credentials; the host has no REST resource, so a call let through gets 404. */
    private static int rest(String username) throws Exception {
        return new HostBrowser(host).send(HttpRequest.newBuilder(URI.create(host.getBaseUrl() + "/rest/api/latest/plan"))
                .header("Authorization", "Basic " + base64(username + ":" + username)).header("User-Agent", "curl/8.5.0")).statusCode();
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
