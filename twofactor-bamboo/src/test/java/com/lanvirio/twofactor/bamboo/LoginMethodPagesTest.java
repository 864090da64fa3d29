/*
 * Drives the 2FA login pages through six ordered tests that build on each other. Setup has the
 * admin enable security questions, backup codes, and 2FA for every user once. Alice's registration
 * in test 1 yields the secret and backup codes the later tests reuse, and test 6 changes the
 * settings service directly. Authenticator codes are computed locally from the registered secret,
 * and page values are taken out of the HTML with regular expressions, so the tests depend on that
 * markup.
 */
package com.lanvirio.twofactor.bamboo;

import com.google.common.io.BaseEncoding;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;

import host.bamboo.BambooHost;

import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Alice's and Bob's first 2FA logins and the logins after, on the Bamboo host with a licence set by the test:
 * the authenticator app, security questions and backup codes (enabled by the admin's AJAX calls), in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoginMethodPagesTest {

    private static final String PS = "/plugins/servlet/twofactor/";
    private static BambooHost host;
    /**
     * Shared across the ordered tests: test 1 fills both, test 2 reads the secret, and tests 3, 4
     * and 6 read the codes, so a later test run alone fails.
     */
    private static String aliceSecret;
    private static List<String> aliceCodes;

    @BeforeAll
    static void start() throws Exception {
        host = BambooHost.start(0, Paths.get("../stubs/bamboo/users.txt"));
        HostBrowser.setLicence(host, true);
        HostBrowser admin = HostBrowser.loggedIn(host, "admin");
        // Security questions are saved with Main true and backup codes with Main false, both
        // enabled, before 2FA is turned on.
        admin.post(PS + "edit/moapi", Map.of("action", "SavedMethodSettings", "selectedMethod", "moSecurityQuestion", "Main", "true", "enabled", "true"));
        admin.post(PS + "edit/moapi", Map.of("action", "SavedMethodSettings", "selectedMethod", "moBackupCode", "Main", "false", "enabled", "true"));
        admin.post(PS + "edit/moapi", Map.of("action", "Enable2faForSoftware"));
        // Only this last reply is checked; Success confirms 2FA was switched on for all users.
        assertEquals("Success", admin.post(PS + "edit/moapi", Map.of("action", "Enable2faForAllUsers")).body());
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    /** Alice registers the app with a code from the secret her page shows, after a wrong code is refused. */
    @Test
    @Order(1)
    void aliceRegistersTheAuthenticatorApp() throws Exception {
        HostBrowser alice = HostBrowser.loggedIn(host, "alice");
        alice.get("/"); // the dashboard sends her into the 2FA flow
        // The secret is read from the page's secret= value, written in the Base32 letters A-Z and
        // 2-7.
        aliceSecret = find("secret=([A-Z2-7]+)", alice.get(PS + "inlineregistration_googleauthenticator").body()).get(0);
        assertTrue(alice.post(PS + "inlineregistration_googleauthenticator", Map.of("qrCodeOtp", wrong(aliceSecret))).body().contains("Passcode is not valid"));
        HttpResponse<String> registered = alice.post(PS + "inlineregistration_googleauthenticator", Map.of("qrCodeOtp", code(aliceSecret)));
        // A valid code redirects to the backup-code page, which lists the codes as 15 list items
        // of 15 characters each.
        assertEquals(host.getBaseUrl() + PS + "inlineregistration_backupcode", registered.headers().firstValue("Location").orElse(""));
        aliceCodes = find("<li>([A-Z0-9]{15})</li>", alice.get(PS + "inlineregistration_backupcode").body());
        assertEquals(15, aliceCodes.size());
    }

    /** Logged in again, alice's wrong code is refused and a fresh one lets her in. */
    @Test
    @Order(2)
    void validateOtpTakesAFreshCode() throws Exception {
        HostBrowser alice = HostBrowser.loggedIn(host, "alice");
        assertTrue(alice.post(PS + "validate_otp", Map.of("validate_otp", wrong(aliceSecret))).body().contains("Invalid OTP."));
        assertEquals(host.getBaseUrl(), alice.post(PS + "validate_otp", Map.of("validate_otp", code(aliceSecret))).headers().firstValue("Location").orElse(""));
    }

    /** A backup code lets alice in once; the next login refuses it. */
    @Test
    @Order(3)
    void aBackupCodeWorksOnce() throws Exception {
        Map<String, String> form = Map.of("backupCodeOtp", aliceCodes.get(0));
        // Each loggedIn call starts a new session, so the second attempt submits the same first
        // code on a fresh login.
        assertEquals(host.getBaseUrl(), HostBrowser.loggedIn(host, "alice").post(PS + "validate_backupcode", form).headers().firstValue("Location").orElse(""));
        assertTrue(HostBrowser.loggedIn(host, "alice").post(PS + "validate_backupcode", form).body().contains("Invalid Backup code entered."));
    }

    /** The "Download codes" link gives alice the codes she has left, in plain text. */
    @Test
    @Order(4)
    void downloadListsTheUsersCodes() throws Exception {
        String file = HostBrowser.loggedIn(host, "alice").get(PS + "downloadbackupcode").body();
        // Code 0 was used in test 3, so the file lists the remaining fourteen codes, one per
        // numbered line such as 1. CODE.
        assertEquals(aliceCodes.subList(1, 15), find("\\d+\\. (\\S+)", file));
    }

    /** Bob registers security questions; logged in again, a wrong answer is refused and the right answers to the questions asked next let him in. */
    @Test
    @Order(5)
    void bobPassesHisSecurityQuestions() throws Exception {
        HostBrowser bob = HostBrowser.loggedIn(host, "bob");
        bob.get("/");
        // Answers are keyed by question text because the validation page chooses which questions
        // it asks.
        Map<String, String> answers = Map.of("What is your first company name?", "Acme", "What is your favourite sport?", "Chess", "Pet?", "Rex");
        bob.post(PS + "inlineregistration_securityquestion", Map.of("question_0", "What is your first company name?", "answer_0", "Acme",
                "question_1", "What is your favourite sport?", "answer_1", "Chess", "custom_question", "Pet?", "custom_answer", "Rex"));
        bob.get(PS + "inlineregistration_backupcode");
        bob = HostBrowser.loggedIn(host, "bob");
        List<String> questions = find("name=\"question_\\d\" value=\"([^\"]+)\"", bob.get(PS + "validate_securityquestion").body());
        // The first answer is wrong and the second right, so the refusal comes from a single wrong
        // answer.
        Map<String, String> form = Map.of("question_0", questions.get(0), "answer_0", "wrong", "question_1", questions.get(1), "answer_1", answers.get(questions.get(1)));
        String refused = bob.post(PS + "validate_securityquestion", form).body();
        assertTrue(refused.contains("The answers provided are incorrect."));
        // The questions are read again from the refusal page, which may ask a different pair.
        questions = find("name=\"question_\\d\" value=\"([^\"]+)\"", refused);
        form = Map.of("question_0", questions.get(0), "answer_0", answers.get(questions.get(0)), "question_1", questions.get(1), "answer_1", answers.get(questions.get(1)));
        assertEquals(host.getBaseUrl(), bob.post(PS + "validate_securityquestion", form).headers().firstValue("Location").orElse(""));
    }

    /** Once backup codes are switched off, alice's unused code no longer lets her in. */
    @Test
    @Order(6)
    void aSwitchedOffBackupCodeLetsNoOneIn() throws Exception {
        MoTwoFactorCommonPluginSettings settings = host.getService(MoTwoFactorCommonPluginSettings.class);
        // Backup codes are switched off through the settings service, not through a page.
        settings.setBackupMethodForUserList(new ArrayList<>());
        HostBrowser alice = HostBrowser.loggedIn(host, "alice");
        alice.post(PS + "validate_backupcode", Map.of("backupCodeOtp", aliceCodes.get(1)));
        // The unused code is not accepted, so the dashboard still redirects alice into the 2FA
        // pages.
        assertTrue(alice.get("/").headers().firstValue("Location").orElse("").contains(PS), "the dashboard still sends her into the 2FA flow");
    }

    private static List<String> find(String regex, String text) {
        List<String> found = new ArrayList<>();
        for (Matcher matcher = Pattern.compile(regex).matcher(text); matcher.find(); ) {
            found.add(matcher.group(1));
        }
        return found;
    }

    /** The app's code now (RFC 6238: HMAC-SHA1 of the 30-second step, last six digits). */
    private static String code(String secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(BaseEncoding.base32().decode(secret), "HmacSHA1"));
        // The counter is the number of whole 30-second steps since the epoch, written as 8
        // big-endian bytes.
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
        // SHA-1 gives 20 bytes, and the low four bits of the last byte pick an offset from 0 to
        // 15, so the four bytes read always lie inside the hash. Masking the sign bit and taking
        // the remainder by 1000000 leaves six digits, zero-padded: 1234 becomes 001234.
        return String.format("%06d", (ByteBuffer.wrap(hash, hash[19] & 0xf, 4).getInt() & 0x7fffffff) % 1000000);
    }

    private static String wrong(String secret) throws Exception {
        // Adding 500000 modulo 1000000 always gives a different six-digit value: 123456 becomes
        // 623456 and 700000 becomes 200000.
        return String.format("%06d", (Integer.parseInt(code(secret)) + 500000) % 1000000);
    }
}
