package keys;

import pos.message.HexUtil;

/**
 * Key text as the bytes the PIN pad takes.
 */
public class KeyUtil {

    /** A hex key as bytes; no key gives no bytes, which the PIN pad refuses. */
    public static byte[] toBytes(String hexKey) {
        if (hexKey == null)
            return new byte[0];
        return HexUtil.hexStringToBytes(hexKey);
    }
}
