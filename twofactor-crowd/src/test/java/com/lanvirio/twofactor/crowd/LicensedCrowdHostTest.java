/*
 * Runs three user flows against one Crowd host started for the whole class: a redirect after
 * login, a user-management search by a delegated group, and registering and then signing in with a
 * security key. start() points the vendor URL at a local port, starts the host, sets the licence
 * and turns 2FA on. All tests share the static host and settings, and none resets what it sets, so
 * values set by one test stay set for the tests that run after it.
 */
package com.lanvirio.twofactor.crowd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;

import host.SecurityKey;
import host.crowd.CrowdHost;

import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The add-on's user jobs in the Crowd host, with a licence set by the test's own call and 2FA on. */
class LicensedCrowdHostTest {

    private static CrowdHost host;

    private static MoTwoFactorCommonPluginSettings settings;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // A port that is free right now is taken, then released when the try ends, so the vendor
        // URL names a local address where this test runs no server.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("lanvirio.customer.url", "http://localhost:" + socket.getLocalPort());
        }
        // The host gets a copy in the temporary directory, so anything it writes lands in the copy
        // and the users file under ../stubs stays unchanged.
        host = CrowdHost.start(0, Files.copy(Path.of("../stubs/crowd/users.txt"), dir.resolve("users.txt")));
        HostBrowser.setLicence(host);
        settings = host.getBean(MoTwoFactorCommonPluginSettings.class);
        settings.setEnableTwoFactor(true);
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    /** With remember-this-device on, a user 2FA is enabled for goes to the loading page after his login. */
    @Test
    void enabledUserIsSentToTheLoadingPage() throws Exception {
        settings.setEnableRememberMeDevice(true);
        settings.setEnable2FAForUsersList(new ArrayList<>(List.of("bob")));

        HttpResponse<String> console = HostBrowser.loggedIn(host, "bob").get("/console/secure/console.action");

        // The redirect is read, not followed; orElse("") turns a missing Location header into a
        // failed equality with a readable message.
        assertEquals(host.getBaseUrl() + "/plugins/servlet/twofactor/loadingPage", console.headers().firstValue("Location").orElse(""));
    }

    /** A user whose group has read access to user management searches the users page. */
    @Test
    void userManagementDelegateSearchesUsers() throws Exception {
        settings.setGroupsWithAdminPagesAccess(Map.of("User_Management_read", "developers"));

        // The three form fields pick the user action, mark the form as submitted and search for
        // bob.
        HttpResponse<String> search = HostBrowser.loggedIn(host, "alice").post("/plugins/servlet/twofactor/userdetails",
                Map.of("userManagementSelectedAction", "UserAction", "userDetailsSubmitted", "true", "usernameSearchKeyword", "bob"));

        assertEquals(200, search.statusCode());
        assertTrue(search.body().contains("Access: read"), search.body());
    }

    /** A user registers a security key and signs in with it, each step answering the add-on's own challenge. */
    @Test
    void userSignsInWithTheSecurityKeyHeRegistered() throws Exception {
        HostBrowser bob = HostBrowser.loggedIn(host, "bob");
        SecurityKey key = new SecurityKey("key-1");
        String webAuthn = "/plugins/servlet/webAuthn/";
        JsonObject options = JsonParser.parseString(bob.post(webAuthn + "MoSecureUtil", Map.of("action", "cableRegistrationData",
                "username", "", "methodUnderConsideration", "hardwareToken")).body()).getAsJsonObject();
        // The key is given this challenge and the base URL so its client data can carry both, the
        // values AuthenticatorAttestationResponse.isValid compares before it accepts a new
        // credential.
        assertTrue(bob.post(webAuthn + "MoSaveCredentials", Map.of("username", "", "origin", "login", "data", key.register(
                options.get("rpId").getAsString(), options.get("challenge").getAsString(), host.getBaseUrl().toString()))).body().contains("\"success\":true"));
        bob.post(webAuthn + "DataStore", Map.of("action", "setRawId", "username", "", "authMethod", "hardwareToken",
                "rawId", key.getId(), "credName", "Blue key"));

        // A second request hands out a fresh challenge for the login, and the same key object must
        // sign it, since isValid checks a login's signature with the public key from the
        // registration response.
        JsonObject request = JsonParser.parseString(bob.post(webAuthn + "DataStore", Map.of("action", "getRawId",
                "authMethod", "hardwareToken")).body()).getAsJsonObject();
        assertTrue(bob.post(webAuthn + "MoSaveCredentials", Map.of("username", "", "origin", "login", "data", key.login(
                request.get("rpId").getAsString(), request.get("challenge").getAsString(), host.getBaseUrl().toString()))).body().contains("\"success\":true"));
    }
}
