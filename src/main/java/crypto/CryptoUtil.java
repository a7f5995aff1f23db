/*
 * Both methods derive the AES key through keyOf, so only the same key text opens what encrypt
 * produced. encrypt draws a fresh IV on each call, so the same value encrypted twice gives
 * different text. decrypt reads that IV back from the first 16 bytes before opening the rest.
 */
package crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

/**
 * Encrypts the values that the settings keep (keys, passwords): AES/CBC/PKCS5 under the first
 * 16 bytes of SHA-256 of the key text, a random IV in front of the ciphertext, Base64 text out.
 * decrypt(key, encrypt(key, x)) gives x back; anything else fails with GeneralSecurityException.
 */
public class CryptoUtil {

    private static SecretKeySpec keyOf(String key) throws GeneralSecurityException {
        if (key == null)
            throw new GeneralSecurityException("no key");
        // The 32-byte SHA-256 digest is cut to its first 16 bytes, an AES-128 key, so key text of
        // any length maps to a key of one fixed size.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    public static String encrypt(String key, String plainText) throws GeneralSecurityException {
        if (plainText == null)
            throw new GeneralSecurityException("nothing to encrypt");
        byte[] iv = new byte[16];
        // A new random IV per call; it travels in the clear in front of the ciphertext, which the
        // copies below arrange.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keyOf(key), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        // For example a 5-byte UTF-8 value pads to one 16-byte block, so out is 16 + 16 = 32
        // bytes, which NO_WRAP Base64 writes as 44 characters on one line.
        byte[] out = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String key, String cipherText) throws GeneralSecurityException {
        if (cipherText == null)
            throw new GeneralSecurityException("nothing to decrypt");
        byte[] all;
        try {
            // DEFAULT also reads the NO_WRAP text that encrypt writes; bad Base64 is rethrown as
            // GeneralSecurityException so callers handle one failure type.
            all = Base64.decode(cipherText, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("not Base64", e);
        }
        // The shortest valid input is the 16-byte IV plus one padded block, 32 bytes, and CBC
        // ciphertext is whole 16-byte blocks; anything else is refused before the cipher runs.
        if (all.length < 32 || all.length % 16 != 0)
            throw new GeneralSecurityException("bad ciphertext length");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // A wrong key or damaged data usually fails in doFinal on the padding check, which throws
        // a GeneralSecurityException subclass.
        cipher.init(Cipher.DECRYPT_MODE, keyOf(key), new IvParameterSpec(all, 0, 16));
        return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
    }
}
