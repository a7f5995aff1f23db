package message;

import pos.message.HexUtil;

/**
 * Byte helpers for PIN pad results.
 */
public class ByteUtils {

    /** Hex text of bytes[from] up to, not including, bytes[to]. */
    public static String bytesToString(byte[] bytes, int from, int to) {
        return HexUtil.bytesToHexRange(bytes, from, to);
    }
}
