/*
 * Turns strings into Base64 ciphertext and back, using one cipher and one key that are built at
 * construction from a scheme name and a key text. Both directions initialise the shared cipher on
 * every call, so a single instance can encrypt and decrypt in any order. Every failure, including
 * null input, reaches the caller as the checked EncryptionException.
 */
package net.lanmenex.common.util;

import java.nio.charset.StandardCharsets;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * Encrypts and decrypts strings with a secret key made from a text (its first 24 bytes in UTF-8).
 * The result is Base64 text, so it can be stored in files and sent in JSON.
 */
public class StringEncrypter {

    private final Cipher cipher;
    private final SecretKey key;

    public StringEncrypter(String encryptionScheme, String encryptionKey) throws EncryptionException {
        if (encryptionKey == null) {
            throw new EncryptionException(new IllegalArgumentException("encryption key is null"));
        }
        try {
            byte[] keyAsBytes = encryptionKey.getBytes(StandardCharsets.UTF_8);
            // DESedeKeySpec reads the first 24 key bytes and throws when there are fewer, so a key
            // text shorter than 24 UTF-8 bytes fails here and surfaces as EncryptionException.
            KeySpec keySpec = new DESedeKeySpec(keyAsBytes);
            key = SecretKeyFactory.getInstance(encryptionScheme).generateSecret(keySpec);
            // The same scheme name serves both the key factory and the cipher, so it must name an
            // algorithm that both of them accept.
            cipher = Cipher.getInstance(encryptionScheme);
        } catch (Exception e) {
            throw new EncryptionException(e);
        }
    }

    public String encrypt(String unencryptedString) throws EncryptionException {
        if (unencryptedString == null) {
            throw new EncryptionException(new IllegalArgumentException("nothing to encrypt"));
        }
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] ciphertext = cipher.doFinal(unencryptedString.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ciphertext);
        } catch (Exception e) {
            throw new EncryptionException(e);
        }
    }

    public String decrypt(String encryptedString) throws EncryptionException {
        if (encryptedString == null) {
            throw new EncryptionException(new IllegalArgumentException("nothing to decrypt"));
        }
        try {
            cipher.init(Cipher.DECRYPT_MODE, key);
            // Trimming drops surrounding whitespace, such as a trailing newline from a stored
            // file, which the basic Base64 decoder would reject as outside its alphabet.
            byte[] clearText = cipher.doFinal(Base64.getDecoder().decode(encryptedString.trim()));
            return new String(clearText, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new EncryptionException(e);
        }
    }

    /**
     * Library exceptions and null-argument checks are wrapped alike, so callers catch a single
     * checked type and read the cause from it.
     */
    public static class EncryptionException extends Exception {
        public EncryptionException(Throwable cause) {
            super(cause);
        }
    }
}
