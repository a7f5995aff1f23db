package crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

import pos.message.HexUtil;

/**
 * Encrypts text that a receipt or the database keeps (a charge PIN) with the data key:
 * Triple-DES/ECB over the UTF-8 text padded with zero bytes to whole blocks, hex out.
 */
public class Encryptor {

    public static String encrypt(String plainText, String hexKey) throws GeneralSecurityException {
        byte[] text = plainText.getBytes(StandardCharsets.UTF_8);
        byte[] padded = new byte[(text.length + 7) / 8 * 8];
        System.arraycopy(text, 0, padded, 0, text.length);
        return HexUtil.bytesToHex(CipherUtil.run(Cipher.ENCRYPT_MODE, padded, hexKey));
    }
}
