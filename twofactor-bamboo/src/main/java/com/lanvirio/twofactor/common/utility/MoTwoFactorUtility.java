/*
 * Static helpers shared by both host add-ons, plus two instance methods for TOTP.
 * get_interval_time gives the current time step, and code_verification checks a typed code at that
 * step and the steps next to it, so callers make an instance and pass the first result into the
 * second. generateKey makes Base32 secrets, which is the form code_verification decodes and
 * generateQrCode puts into the key URI. encryptString and decryptString share getCipher, so a
 * value decrypts only under the key text it was encrypted with.
 */
package com.lanvirio.twofactor.common.utility;

import com.google.common.io.BaseEncoding;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginConstants;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Servlet-free helpers shared by both add-ons: text clean-up, AES of stored secrets, random strings,
 * TOTP secrets, key URIs and code checks, SHA hashing and the default security questions. The
 * host-specific utilities of each add-on extend this class and add the request and cookie helpers.
 */
public class MoTwoFactorUtility {

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorUtility.class);

    /**
     * One shared instance feeds both random helpers; SecureRandom can be used from several threads
     * at once.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * 62 characters, each drawn with equal chance by nextInt(62).
     */
    private static final String RANDOM_STRING_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * Each character stands for one 5-bit value, 0 to 31.
     */
    private static final String BASE32_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    /**
     * Codes of this many time steps before and after the current one are accepted too, for the
     * clock drift between the server and the phone.
     */
    private static final int ALLOWED_TIME_STEPS = 1;

    /**
     * Drops control characters (line breaks included) and angle brackets, so a value taken from a
     * request can go into a header, a cookie or a page. Null stays null.
     */
    public static String sanitizeText(String text) {
        if (text == null) {
            return null;
        }
        // Example: "a<b>\r\nc" becomes "abc"; quotes, ampersands and every other character pass
        // unchanged.
        return text.replaceAll("[\\p{Cntrl}<>]", "");
    }

    /**
     * AES of a stored secret under a key derived from the given text (SHA-256, first 128 bits),
     * given as Base64. The same text and key always give the same result: callers compare stored
     * values with a freshly encrypted one. Null text, or any failure, gives null.
     */
    public static String encryptString(String text, String key) {
        if (text == null) {
            return null;
        }
        try {
            Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, key);
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            LOGGER.error("An error occurred while encrypting", e);
            return null;
        }
    }

    /**
     * Reverses {@link #encryptString(String, String)}. Blank text is given back as it is; text that
     * was not encrypted under this key gives null.
     */
    public static String decryptString(String cipherText, String key) {
        // Blank stored values come back unchanged, with no decryption attempt and no error log.
        if (cipherText == null || cipherText.trim().isEmpty()) {
            return cipherText;
        }
        try {
            Cipher cipher = getCipher(Cipher.DECRYPT_MODE, key);
            // The text is trimmed first, since stored Base64 may carry surrounding whitespace;
            // Base64 or padding errors under a wrong key land in the catch and give null.
            return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText.trim())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOGGER.error("An error occurred while decrypting", e);
            return null;
        }
    }

    private static Cipher getCipher(int mode, String key) throws Exception {
        // SHA-256 gives 32 bytes and the first 16 form an AES-128 key, so key text of any length
        // yields a usable key; a null key throws, which the callers turn into a null result.
        byte[] keyBytes = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
        // No IV is involved, so the key alone is enough to decrypt.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"));
        return cipher;
    }

    /**
     * Random letters and digits of the given length, from a secure random source.
     */
    public static String generateRandomString(int length) {
        // Length 0 gives ""; a negative length throws from the StringBuilder constructor.
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(RANDOM_STRING_CHARACTERS.charAt(SECURE_RANDOM.nextInt(RANDOM_STRING_CHARACTERS.length())));
        }
        return builder.toString();
    }

    /**
     * A new TOTP secret: {@code NO_OF_BYTES_FOR_SECRET} random bytes in Base32 (RFC 4648, no
     * padding), the form authenticator apps read.
     */
    public static String generateKey() {
        byte[] secret = new byte[MoTwoFactorCommonPluginConstants.NO_OF_BYTES_FOR_SECRET];
        SECURE_RANDOM.nextBytes(secret);
        StringBuilder builder = new StringBuilder();
        // buffer holds the bits not yet written, and bitsLeft is how many of its low bits are
        // pending, never more than 12 after a byte is added, so losing high bits to the shifts
        // does no harm.
        int buffer = 0;
        int bitsLeft = 0;
        for (byte b : secret) {
            buffer = (buffer << 8) | (b & 0xFF);
            bitsLeft += 8;
            while (bitsLeft >= 5) {
                // Takes the top 5 pending bits. Example: 10 bytes are 80 bits, which give exactly
                // 16 characters with nothing left over.
                builder.append(BASE32_ALPHABET.charAt((buffer >> (bitsLeft - 5)) & 31));
                bitsLeft -= 5;
            }
        }
        if (bitsLeft > 0) {
            // Fewer than 5 bits left are padded with zero bits on the right to make a last
            // character, and no "=" padding follows. Example: a single byte gives its top 5 bits,
            // then its last 3 bits shifted left by 2.
            builder.append(BASE32_ALPHABET.charAt((buffer << (5 - bitsLeft)) & 31));
        }
        return builder.toString();
    }

    /**
     * The otpauth:// key URI that the QR code on the page carries: the user as account label, the
     * application label as issuer, and the secret.
     */
    public static String generateQrCode(String secret, String username, String appLabel) {
        // The format takes the encoded username and then the secret, in that order, and the issuer
        // replaces the "##issuerName##" placeholder afterwards. The secret goes in unencoded,
        // which works because the Base32 alphabet holds only URI-safe characters.
        String uri = String.format(MoTwoFactorCommonPluginConstants.GOOGLE_AUTH_CODE_URI_FORMAT, encodeUriPart(username), secret);
        return uri.replace("##issuerName##", encodeUriPart(appLabel));
    }

    private static String encodeUriPart(String text) {
        try {
            // URLEncoder uses form encoding, which turns a space into "+"; a URI needs "%20", so
            // "build admin" becomes "build%20admin".
            return URLEncoder.encode(text == null ? "" : text, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            // Only the charset lookup can fail here; in that case the text is used unencoded.
            return text;
        }
    }

    /**
     * SHA-256 of the text as lower-case hex, used for security-question answers.
     */
    public static String hashString(String text) throws NoSuchAlgorithmException {
        // Null text throws NullPointerException. The same text always gives the same hash, so an
        // answer is checked by hashing it again and comparing the results.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        for (byte b : hash) {
            // "%02x" keeps leading zeros, so each byte is two characters and the hash is always 64
            // characters.
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    /**
     * The default security questions: the "select" prompt first, then the ten built-in questions,
     * in a new list the caller may change.
     */
    public static List<String> getQuestionList() {
        return new ArrayList<>(Arrays.asList(MoTwoFactorCommonPluginConstants.MO2FA_SECURITY_QUESTION_SELECT,
                MoTwoFactorCommonPluginConstants.MO2FA_SECURITY_QUESTION_1, MoTwoFactorCommonPluginConstants.MO2FA_SECURITY_QUESTION_2,
                MoTwoFactorCommonPluginConstants.MO2FA_SECURITY_QUESTION_3, MoTwoFactorCommonPluginConstants.MO2FA_SECURITY_QUESTION_4,
                MoTwoFactorCommonPluginConstants.MO2FA_SECURITY_QUESTION_5, MoTwoFactorCommonPluginConstants.MO2FA_SECURITY_QUESTION_6,
                MoTwoFactorCommonPluginConstants.MO2FA_SECURITY_QUESTION_7, MoTwoFactorCommonPluginConstants.MO2FA_SECURITY_QUESTION_8,
                MoTwoFactorCommonPluginConstants.MO2FA_SECURITY_QUESTION_9, MoTwoFactorCommonPluginConstants.MO2FA_SECURITY_QUESTION_10));
    }

    /**
     * True for a non-empty run of digits, the form of every one-time code.
     */
    public static boolean isValidNumberFormat(String text) {
        // Example: "0123" passes, while "12 34", "-1" and "" do not; length is not limited.
        return text != null && text.matches("\\d+");
    }

    /**
     * Method to get the current TOTP time step: Unix seconds divided by the token interval.
     */
    public Long get_interval_time() {
        // Integer division gives every moment within one interval the same step, and the result is
        // the counter that code_verification hashes.
        return System.currentTimeMillis() / 1000 / MoTwoFactorCommonPluginConstants.TOKEN_INTERVAL;
    }

    /**
     * Method to check a code from an authenticator app (RFC 6238: HMAC-SHA1 of the time step, six
     * digits) at the given time step or the ones next to it.
     *
     * @param secret   the user's Base32 secret
     * @param code     the code the user typed
     * @param interval the time step, see {@link #get_interval_time()}
     */
    public Boolean code_verification(String secret, Long code, Long interval) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(MoTwoFactorCommonPluginConstants.CODE_GENERATION_ALGORITHM);
        // Whitespace is removed and the text upper-cased, so a secret typed in groups or in lower
        // case still decodes. Characters outside Base32 make Guava throw IllegalArgumentException,
        // which is unchecked and not a GeneralSecurityException.
        mac.init(new SecretKeySpec(BaseEncoding.base32().decode(StringUtils.deleteWhitespace(secret).toUpperCase()),
                MoTwoFactorCommonPluginConstants.CODE_GENERATION_ALGORITHM));
        // With ALLOWED_TIME_STEPS at 1, three steps are tried: interval - 1, interval and interval
        // + 1.
        for (long step = interval - ALLOWED_TIME_STEPS; step <= interval + ALLOWED_TIME_STEPS; step++) {
            // The step is hashed as an 8-byte big-endian counter, as RFC 4226 requires.
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            // Dynamic truncation: the low 4 bits of the last byte choose a start from 0 to 15, and
            // the 4 bytes read from there, with the sign bit cleared, give a 31-bit number.
            int offset = hash[hash.length - 1] & 0xf;
            int binary = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff;
            // Modulo 1000000 keeps six digits. A code typed as "012345" and parsed to 12345 still
            // matches, and a null code throws when unboxed.
            if (binary % 1000000 == code) {
                return true;
            }
        }
        return false;
    }

    /**
     * Quotes a CSV cell and prefixes values that a spreadsheet would read as a formula (a single
     * character, such as the "-" of an audit row without a method, is none).
     */
    public static String escapeCsvValue(String value) {
        if (value == null) {
            return null;
        }
        String escaped = value;
        // Example: "+1" becomes "'+1", while "-" alone stays as it is, because its length is 1.
        if (escaped.length() > 1 && "=+-@\t\r".indexOf(escaped.charAt(0)) >= 0) {
            escaped = "'" + escaped;
        }
        // The formula prefix is added before quoting, so the cell is quoted as a whole; inner
        // quotes are doubled, so a"b becomes "a""b".
        if (escaped.contains(",") || escaped.contains("\"") || escaped.contains("\n") || escaped.contains("\r")) {
            escaped = "\"" + escaped.replace("\"", "\"\"") + "\"";
        }
        return escaped;
    }

    /**
     * True when the URL is the base URL itself or a path or query below it.
     */
    public static boolean startsWithBaseUrl(String url, String baseUrl) {
        // Requiring "/" or "?" after the base stops a URL that only shares a prefix, such as the
        // base followed by "x", from matching; a null url throws NullPointerException.
        return url.equals(baseUrl) || url.startsWith(baseUrl + "/") || url.startsWith(baseUrl + "?");
    }
}
