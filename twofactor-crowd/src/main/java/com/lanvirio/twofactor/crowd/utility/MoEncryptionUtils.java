/*
 * Offers static encrypt and decrypt calls that pass key and text on to MoTwoFactorUtility's string
 * cipher, putting the key first where the utility takes it second.
 */
package com.lanvirio.twofactor.crowd.utility;

/**
 * Encrypts and decrypts the stored licence fields with the customer token key, through the AES
 * of {@link MoTwoFactorUtility}.
 */
public class MoEncryptionUtils {

    public static String encrypt(String key, String text) {
        return MoTwoFactorUtility.encryptString(text, key);
    }

    public static String decrypt(String key, String cipher) {
        return MoTwoFactorUtility.decryptString(cipher, key);
    }
}
