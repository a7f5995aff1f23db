/*
 * Computes an 8-byte MAC over data[offset..offset+length). The first 8 key bytes chain-encrypt
 * zero-padded 8-byte blocks with DES. A longer key then finishes the last block by decrypting with
 * key bytes 8–15 and encrypting again with the first 8.
 */
package app.signing;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Message authentication code of message bytes: ISO 9797-1 algorithm 3 (retail MAC) for a
 * double-length key, algorithm 1 (DES CBC-MAC) for a single-length key; zero padding, 8 bytes out.
 */
public class CryptoUtils {

    public static byte[] encrypt(byte[] data, int offset, int length, byte[] key) throws GeneralSecurityException {
        if (key == null || (key.length != 8 && key.length != 16 && key.length != 24))
            throw new GeneralSecurityException("bad MAC key length");
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"));
        byte[] block = new byte[8];
        // Length 0 still gives one all-zero block. For example, length 9 gives two blocks, the
        // second padded with seven zeros.
        int blocks = Math.max(1, (length + 7) / 8);
        for (int b = 0; b < blocks; b++) {
            for (int i = 0; i < 8; i++) {
                int at = b * 8 + i;
                // Each data byte is XORed into the previous cipher output, which is CBC chaining
                // from a zero start block.
                block[i] ^= at < length ? data[offset + at] : 0;
            }
            block = des.doFinal(block);
        }
        // A 24-byte key is accepted, but only its first 16 bytes are read here.
        if (key.length > 8) {
            Cipher second = Cipher.getInstance("DES/ECB/NoPadding");
            second.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 8, 8, "DES"));
            block = second.doFinal(block);
            block = des.doFinal(block);
        }
        return block;
    }
}
