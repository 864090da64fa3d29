/*
 * Drives the WebAuthn hardware-token flow end to end against one Bamboo host that is started once
 * for the whole class: registration for bob and login for alice. Each test posts to the add-on's
 * webAuthn servlets what the browser script would post. The credential method builds the
 * authenticator's answer by hand from a P-256 key pair, CBOR and SHA-256. The host and settings
 * fields are static and shared by both tests, so what one test stores, such as raw ids or user
 * settings, stays for the other.
 */
package com.lanvirio.twofactor.bamboo;

import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.fasterxml.jackson.dataformat.cbor.CBORGenerator;
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;
import com.lanvirio.twofactor.webauthn.MoSettings;

import host.bamboo.BambooHost;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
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
 * makes, with a generated P-256 key as the authenticator.
 */
class MoTwoFactorWebAuthnTest {

    private static final String PS = "/plugins/servlet/";
    /**
     * URL-safe Base64 without padding is the form WebAuthn uses for credential ids and for the
     * challenge inside clientDataJSON.
     */
    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();

    private static BambooHost host;
    private static MoTwoFactorCommonPluginSettings settings;

    /**
     * Both tests register or present this credential id. Its raw bytes go into authData, and its
     * encoded form goes into id, rawId and the stored raw-id map.
     */
    private final byte[] id = "credential-of-the-key".getBytes(StandardCharsets.UTF_8);
    /**
     * The key pair is made lazily in credential. JUnit builds a new instance per test, so each
     * test signs with its own key pair.
     */
    private KeyPair key;

    @BeforeAll
    static void start() throws Exception {
        host = BambooHost.start(0, Paths.get("../stubs/bamboo/users.txt"));
        HostBrowser.setLicence(host, true);
        settings = host.getService(MoTwoFactorCommonPluginSettings.class);
        settings.setEnableTwoFactor(true);
        // Both method names are enabled. Bob registers through the WebAuthn servlets, yet his
        // current method ends up as YubikeyHardwareTokenAsU2F.
        settings.set2FAMethodForUserList(new ArrayList<>(List.of("WebAuthn", "YubikeyHardwareTokenAsU2F")));
        settings.setEnable2FAForUsersList(new ArrayList<>(List.of("alice", "bob")));
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    @Test
    void bobRegistersAHardwareTokenAndHisNextLoginAsksForIt() throws Exception {
        HostBrowser bob = HostBrowser.loggedIn(host, "bob");
        JsonObject options = json(bob.post(PS + "webAuthn/MoSecureUtil", Map.of("action", "cableRegistrationData", "username", "",
                "methodUnderConsideration", "hardwareToken")));
        // Only rpId is taken from the registration options. The challenge placed in clientDataJSON
        // is a fixed one built here, not one from the options.
        saveCredential(bob, credential(options.get("rpId").getAsString(), B64.encodeToString(new byte[32]), true));
        // This names the saved credential "Blue key". The assertion below expects the stored
        // raw-id entry to be a one-key JSON object mapping this name to the encoded id.
        bob.post(PS + "webAuthn/DataStore", Map.of("action", "setRawId", "username", "", "authMethod", "hardwareToken",
                "rawId", B64.encodeToString(id), "credName", "Blue key"));

        assertEquals(302, bob.post(PS + "twofactor/inlineregistration_webauthnhardwaretoken", Map.of("deviceRegistered", "true")).statusCode());
        assertEquals("YubikeyHardwareTokenAsU2F", settings.getUserSettings("bob").getCurrent2FAMethod());
        assertEquals("{\"Blue key\":\"" + B64.encodeToString(id) + "\"}", host.getService(MoSettings.class).getUserRawId().get("bob"));
        // A fresh login by bob must be redirected to the hardware-token validation page, which
        // shows that registration marked his 2FA as set up.
        assertEquals(host.getBaseUrl() + PS + "twofactor/validate_webauthnhardwaretoken",
                HostBrowser.loggedIn(host, "bob").get("/").headers().firstValue("Location").orElse(""));
    }

    @Test
    void aliceGetsInWithHerHardwareTokenAndNotWithoutIt() throws Exception {
        // Alice is set up directly in the settings, without a registration run: her configured
        // method, her current method, membership in the configured-users list, and her raw id
        // under the same key name.
        MoTwoFactorCommonUserSettings user = settings.getUserSettings("alice");
        user.setConfigured2FAMethodsByUser(new ArrayList<>(List.of("YubikeyHardwareTokenAsU2F")));
        user.setCurrent2FAMethod("YubikeyHardwareTokenAsU2F");
        settings.setUserSettings("alice", user);
        settings.addTo2FAConfiguredUsersList("alice");
        MoSettings webAuthn = host.getService(MoSettings.class);
        HashMap<String, String> rawIds = webAuthn.getUserRawId();
        rawIds.put("alice", "{\"Blue key\":\"" + B64.encodeToString(id) + "\"}");
        webAuthn.setUserRawId(rawIds);
        HostBrowser alice = HostBrowser.loggedIn(host, "alice");
        String page = PS + "twofactor/validate_webauthnhardwaretoken";

        // Posting deviceValidated before any assertion has been saved must fail with the
        // invalid-key message rather than let her in.
        assertTrue(alice.post(page, Map.of("deviceValidated", "true")).body().contains("Invalid Hardware Token Key"));
        JsonObject request = json(alice.post(PS + "webAuthn/DataStore", Map.of("action", "getRawId", "authMethod", "hardwareToken")));
        assertEquals(B64.encodeToString(id), request.getAsJsonArray("allowCredential").get(0).getAsJsonObject().get("id").getAsString());
        // getRawId returns the challenge in standard Base64. It is decoded and re-encoded URL-safe
        // without padding, the form clientDataJSON must carry.
        saveCredential(alice, credential(request.get("rpId").getAsString(),
                B64.encodeToString(Base64.getDecoder().decode(request.get("challenge").getAsString())), false));
        assertEquals(302, alice.post(page, Map.of("deviceValidated", "true")).statusCode());
        // After the 302 the session passes the login filter, so the dashboard answers 200 instead
        // of redirecting back to validation.
        assertEquals(200, alice.get("/").statusCode());
    }

    private static JsonObject json(HttpResponse<String> response) {
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    private static void saveCredential(HostBrowser browser, String data) throws Exception {
        // The servlet's JSON answer must contain "success":true. It is checked as text, not
        // parsed.
        assertTrue(browser.post(PS + "webAuthn/MoSaveCredentials", Map.of("username", "", "origin", "login", "data", data)).body()
                .contains("\"success\":true"));
    }

    /** The credential as the pages' script posts it: a new one (attestation) or an assertion signed by the key. */
    private String credential(String rpId, String challenge, boolean create) throws Exception {
        if (key == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            key = generator.generateKeyPair();
        }
        // The type is webauthn.create for registration and webauthn.get for login. The origin is
        // the host's base URL.
        byte[] clientData = ("{\"type\":\"webauthn." + (create ? "create" : "get") + "\",\"challenge\":\"" + challenge
                + "\",\"origin\":\"" + host.getBaseUrl() + "\"}").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream authData = new ByteArrayOutputStream();
        // authData starts with the 32-byte SHA-256 of the rpId, then one flags byte and a 4-byte
        // big-endian sign count of 1, which makes 37 bytes before any attested data.
        authData.write(MessageDigest.getInstance("SHA-256").digest(rpId.getBytes(StandardCharsets.UTF_8)));
        // Flag 0x01 means user present. 0x41 adds 0x40, meaning attested credential data follows,
        // and only registration carries that.
        authData.write(new byte[] {(byte) (create ? 0x41 : 0x01), 0, 0, 0, 1});
        JsonObject response = new JsonObject();
        response.addProperty("clientDataJSON", B64.encodeToString(clientData));
        if (create) {
            // Attested credential data is a 16-byte AAGUID of zero bytes, then the id length as
            // two big-endian bytes (here 21, so 0x00 0x15), then the id, then the COSE public key.
            // Because the high byte is always written as 0, the id must stay under 256 bytes.
            authData.write(new byte[16]);
            authData.write(new byte[] {0, (byte) id.length});
            authData.write(id);
            // The X.509 encoding of an EC public key ends with the uncompressed point 0x04 || X ||
            // Y. Its last 64 bytes are therefore X then Y, 32 bytes each for P-256.
            byte[] point = key.getPublic().getEncoded();
            // The CBOR generator writes onto authData directly, so the key lands right after the
            // id. close flushes it before authData.toByteArray is read.
            CBORGenerator cose = new CBORFactory().createGenerator(authData);
            // This is a COSE_Key map of five entries: kty 2 (EC2), alg -7 (ES256), crv 1 (P-256),
            // x under -2 and y under -3.
            cose.writeStartObject(null, 5);
            cose.writeFieldId(1);
            cose.writeNumber(2);
            cose.writeFieldId(3);
            cose.writeNumber(-7);
            cose.writeFieldId(-1);
            cose.writeNumber(1);
            cose.writeFieldId(-2);
            cose.writeBinary(Arrays.copyOfRange(point, point.length - 64, point.length - 32));
            cose.writeFieldId(-3);
            cose.writeBinary(Arrays.copyOfRange(point, point.length - 32, point.length));
            cose.writeEndObject();
            cose.close();
            // The attestation object uses fmt "none" with an empty attStmt, so no attestation
            // signature is needed. authData goes in as a CBOR byte string.
            response.addProperty("attestationObject", B64.encodeToString(new CBORMapper().writeValueAsBytes(
                    Map.of("fmt", "none", "attStmt", Map.of(), "authData", authData.toByteArray()))));
        } else {
            // The assertion signature is ECDSA with SHA-256 over authData followed by the SHA-256
            // of clientDataJSON. Java's SHA256withECDSA yields the DER-encoded signature WebAuthn
            // uses.
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(key.getPrivate());
            signature.update(authData.toByteArray());
            signature.update(MessageDigest.getInstance("SHA-256").digest(clientData));
            response.addProperty("authenticatorData", B64.encodeToString(authData.toByteArray()));
            response.addProperty("signature", B64.encodeToString(signature.sign()));
        }
        JsonObject credential = new JsonObject();
        // id and rawId carry the same encoded value, as a browser's serialised PublicKeyCredential
        // does.
        credential.addProperty("id", B64.encodeToString(id));
        credential.addProperty("rawId", B64.encodeToString(id));
        credential.addProperty("type", "public-key");
        credential.add("response", response);
        return credential.toString();
    }
}
