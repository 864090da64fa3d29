/*
 * Runs WebAuthn hardware-token registration and login end to end against one embedded Bamboo host,
 * started once for the class. The test posts to the add-on's servlets the way the pages' script
 * would. Registration chains MoSecureUtil's options, MoSaveCredentials, DataStore's setRawId and
 * the inline registration page. Login seeds the credential straight into MoSettings, then checks
 * that the validation page refuses until MoSaveCredentials accepts an assertion from the
 * registered key. Both tests share the host and its stored settings.
 */
package com.lanvirio.twofactor.bamboo;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;
import com.lanvirio.twofactor.webauthn.MoSettings;

import host.SecurityKey;
import host.bamboo.BambooHost;

import java.net.http.HttpResponse;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * WebAuthn with a hardware token on the Bamboo host: the test plays the browser, making the calls the pages' script
 * makes, with the stand-in security key as the authenticator.
 */
class MoTwoFactorWebAuthnTest {

    private static final String PS = "/plugins/servlet/";

    private static BambooHost host;
    private static MoTwoFactorCommonPluginSettings settings;

    @BeforeAll
    static void start() throws Exception {
        // One host serves both tests and is stopped once in stop.
        host = BambooHost.start(0, Paths.get("../stubs/bamboo/users.txt"));
        HostBrowser.setLicence(host, true);
        settings = host.getService(MoTwoFactorCommonPluginSettings.class);
        settings.setEnableTwoFactor(true);
        // Both method names are allowed, so a user can pick either WebAuthn or the hardware token.
        settings.set2FAMethodForUserList(new ArrayList<>(List.of("WebAuthn", "YubikeyHardwareTokenAsU2F")));
        // Only these two users have 2FA enabled.
        settings.setEnable2FAForUsersList(new ArrayList<>(List.of("alice", "bob")));
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    @Test
    void bobRegistersAHardwareTokenAndHisNextLoginAsksForIt() throws Exception {
        HostBrowser bob = HostBrowser.loggedIn(host, "bob");
        SecurityKey key = new SecurityKey("credential-of-the-key");
        // The returned rpId and challenge are passed to key.register. The signed client data then
        // carries the challenge that the servlet stored in this browser's session.
        JsonObject options = json(bob.post(PS + "webAuthn/MoSecureUtil", Map.of("action", "cableRegistrationData", "username", "",
                "methodUnderConsideration", "hardwareToken")));
        saveCredential(bob, key.register(options.get("rpId").getAsString(), options.get("challenge").getAsString(), host.getBaseUrl()));
        // The credential is stored under the name "Blue key". The assertion on the stored JSON
        // further down expects exactly that name mapped to the key's id.
        bob.post(PS + "webAuthn/DataStore", Map.of("action", "setRawId", "username", "", "authMethod", "hardwareToken",
                "rawId", key.getId(), "credName", "Blue key"));

        // The 302 shows that the inline registration page accepted the device and moved on.
        assertEquals(302, bob.post(PS + "twofactor/inlineregistration_webauthnhardwaretoken", Map.of("deviceRegistered", "true")).statusCode());
        assertEquals("YubikeyHardwareTokenAsU2F", settings.getUserSettings("bob").getCurrent2FAMethod());
        assertEquals("{\"Blue key\":\"" + key.getId() + "\"}", host.getService(MoSettings.class).getUserRawId().get("bob"));
        // A fresh login for the same user must now be redirected to the hardware-token validation
        // page.
        assertEquals(host.getBaseUrl() + PS + "twofactor/validate_webauthnhardwaretoken",
                HostBrowser.loggedIn(host, "bob").get("/").headers().firstValue("Location").orElse(""));
    }

    @Test
    void aliceGetsInWithHerHardwareTokenAndNotWithoutIt() throws Exception {
        // The user's configuration is written directly into settings, so the registration servlets
        // are skipped.
        MoTwoFactorCommonUserSettings user = settings.getUserSettings("alice");
        user.setConfigured2FAMethodsByUser(new ArrayList<>(List.of("YubikeyHardwareTokenAsU2F")));
        user.setCurrent2FAMethod("YubikeyHardwareTokenAsU2F");
        settings.setUserSettings("alice", user);
        settings.addTo2FAConfiguredUsersList("alice");
        SecurityKey key = new SecurityKey("credential-of-the-key");
        MoSettings webAuthn = host.getService(MoSettings.class);
        // Registering with an empty challenge only produces the response stored by setCredParam.
        // No session challenge is involved at this point.
        webAuthn.setCredParam(JsonParser.parseString(key.register("localhost", "", host.getBaseUrl())).getAsJsonObject().get("response"),
                key.getId(), "public-key", "alice", key.getId());
        HashMap<String, String> rawIds = webAuthn.getUserRawId();
        rawIds.put("alice", "{\"Blue key\":\"" + key.getId() + "\"}");
        webAuthn.setUserRawId(rawIds);
        HostBrowser alice = HostBrowser.loggedIn(host, "alice");
        String page = PS + "twofactor/validate_webauthnhardwaretoken";

        // Posting the validation flag before any accepted assertion is refused.
        assertTrue(alice.post(page, Map.of("deviceValidated", "true")).body().contains("Invalid Hardware Token Key"));
        // A spare key she never registered does not let her in.
        assertEquals(500, login(alice, new SecurityKey("spare-key"), key).statusCode());
        // The failed attempt leaves the user still refused.
        assertTrue(alice.post(page, Map.of("deviceValidated", "true")).body().contains("Invalid Hardware Token Key"));
        // The success from MoSaveCredentials is what lets the following validation post redirect,
        // and then the home page loads with 200.
        assertTrue(login(alice, key, key).body().contains("\"success\":true"));
        assertEquals(302, alice.post(page, Map.of("deviceValidated", "true")).statusCode());
        assertEquals(200, alice.get("/").statusCode());
    }

    /** The login page's calls: the add-on's challenge for the user's registered key, answered by the key she uses. */
    private static HttpResponse<String> login(HostBrowser browser, SecurityKey used, SecurityKey registered) throws Exception {
        JsonObject request = json(browser.post(PS + "webAuthn/DataStore", Map.of("action", "getRawId", "authMethod", "hardwareToken")));
        // The challenge must list exactly the registered key's id as the first allowed credential.
        assertEquals(registered.getId(), request.getAsJsonArray("allowCredential").get(0).getAsJsonObject().get("id").getAsString());
        // The key in use signs the fresh challenge. The assertion is posted with origin "login",
        // which is how the login page submits it.
        return browser.post(PS + "webAuthn/MoSaveCredentials", Map.of("username", "", "origin", "login", "data",
                used.login(request.get("rpId").getAsString(), request.get("challenge").getAsString(), host.getBaseUrl())));
    }

    /**
     * Fails the test if the body is not a JSON object.
     */
    private static JsonObject json(HttpResponse<String> response) {
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /**
     * Any registration reply without "success":true fails the test.
     */
    private static void saveCredential(HostBrowser browser, String data) throws Exception {
        assertTrue(browser.post(PS + "webAuthn/MoSaveCredentials", Map.of("username", "", "origin", "login", "data", data)).body()
                .contains("\"success\":true"));
    }
}
