package crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import pos.message.HexUtil;

/**
 * Triple-DES (ECB, no padding) on hex text, for session keys that arrive encrypted under another
 * key (the MAC and data keys of a logon reply).
 */
public class CipherUtil {

    static SecretKeySpec desKey(String hexKey) throws GeneralSecurityException {
        byte[] k = HexUtil.hexStringToBytes(hexKey);
        byte[] full;
        if (k.length == 16) {
            full = new byte[24];
            System.arraycopy(k, 0, full, 0, 16);
            System.arraycopy(k, 0, full, 16, 8);
        } else if (k.length == 24) {
            full = k;
        } else if (k.length == 8) {
            full = new byte[24];
            for (int i = 0; i < 3; i++)
                System.arraycopy(k, 0, full, 8 * i, 8);
        } else {
            throw new GeneralSecurityException("bad key length " + k.length);
        }
        return new SecretKeySpec(full, "DESede");
    }

    static byte[] run(int mode, byte[] data, String hexKey) throws GeneralSecurityException {
        if (data.length == 0 || data.length % 8 != 0)
            throw new GeneralSecurityException("data is not whole blocks");
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(mode, desKey(hexKey));
        return cipher.doFinal(data);
    }

    /** Decrypts hex data with a hex key; the result is hex. */
    public static String decrypt(String hexData, String hexKey) throws GeneralSecurityException {
        if (hexData == null)
            throw new GeneralSecurityException("nothing to decrypt");
        return HexUtil.bytesToHex(run(Cipher.DECRYPT_MODE, HexUtil.hexStringToBytes(hexData), hexKey));
    }

    /** Encrypts hex data with a hex key; the result is hex. */
    public static String encrypt(String hexData, String hexKey) throws GeneralSecurityException {
        if (hexData == null)
            throw new GeneralSecurityException("nothing to encrypt");
        return HexUtil.bytesToHex(run(Cipher.ENCRYPT_MODE, HexUtil.hexStringToBytes(hexData), hexKey));
    }
}
