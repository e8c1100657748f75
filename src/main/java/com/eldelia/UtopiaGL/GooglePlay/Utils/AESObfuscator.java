package com.eldelia.UtopiaGL.GooglePlay.Utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hides the values a policy stores with AES, under a key derived from the salt, the package name
 * and the device ID, so that stored answers cannot be read or copied to another device or app.
 */
public class AESObfuscator {
    /**
     * AES-CBC needs a 16-byte IV, one cipher block. It is stored in front of each ciphertext, so
     * decryption can read it back.
     */
    private static final int IV_LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SecretKey mKey;

    /** The stored value could not be recovered under this key. */
    public static class ValidationException extends Exception {
        ValidationException(String message) {
            super(message);
        }
    }

    public AESObfuscator(byte[] salt, String packageName, String deviceId) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            // 1024 PBKDF2 iterations with a 256-bit output, which SecretKeySpec uses as an AES-256
            // key. Changing the salt, package name, device ID, count or length gives a different
            // key, and every value stored before then fails to decode.
            PBEKeySpec spec = new PBEKeySpec((packageName + deviceId).toCharArray(), salt, 1024, 256);
            mKey = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES key derivation unavailable", e);
        }
    }

    /**
     * Encrypts the value together with the name it is stored under, so that it cannot be moved
     * to another name either.
     */
    public String obfuscate(String original, String key) {
        // null passes through both ways, so an absent preference stays absent.
        if (original == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV for each call makes the same value encrypt differently every time.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
            // The name is sealed in with the value. For example, key "lastResponse" and value
            // "256" encrypt the text "lastResponse|256".
            byte[] sealed = cipher.doFinal((key + "|" + original).getBytes(StandardCharsets.UTF_8));
            // Output layout is the 16-byte IV followed by the ciphertext, Base64 with no line
            // breaks.
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES unavailable", e);
        }
    }

    public String unobfuscate(String obfuscated, String key) throws ValidationException {
        if (obfuscated == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(obfuscated, Base64.NO_WRAP);
            // 16 bytes or fewer is only an IV, with no ciphertext after it.
            if (in.length <= IV_LENGTH) {
                throw new ValidationException("Stored value too short");
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(in, 0, IV_LENGTH));
            String plain = new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
            String header = key + "|";
            // A value copied from another preference name can still decrypt, but it fails this
            // prefix check.
            if (!plain.startsWith(header)) {
                throw new ValidationException("Stored value does not belong to " + key);
            }
            return plain.substring(header.length());
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new ValidationException("Stored value cannot be recovered: " + e.getMessage());
        }
    }
}
