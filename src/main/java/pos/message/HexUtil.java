package pos.message;

import java.nio.charset.StandardCharsets;

/**
 * Hex, padding and date-text helpers for the switch and TMS messages. Messages are built as hex
 * text (two digits a byte) and turned into bytes only when written to the socket.
 */
public class HexUtil {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /** "0111 0010..." (no spaces) to hex, four binary digits a hex digit. */
    public static String binaryStringToHex(String bits) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 4 <= bits.length(); i += 4) {
            sb.append(DIGITS[Integer.parseInt(bits.substring(i, i + 4), 2)]);
        }
        return sb.toString();
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null)
            return "";
        return bytesToHexRange(bytes, 0, bytes.length);
    }

    /** Hex of bytes[from] up to, not including, bytes[to]. */
    public static String bytesToHexRange(byte[] bytes, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to && i < bytes.length; i++) {
            sb.append(DIGITS[(bytes[i] >> 4) & 0x0F]).append(DIGITS[bytes[i] & 0x0F]);
        }
        return sb.toString();
    }

    /** Hex text to bytes; a trailing odd digit is dropped. */
    public static byte[] decodeHexBytes(String hex) {
        if (hex == null)
            return new byte[0];
        int n = hex.length() / 2;
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            out[i] = (byte) (((hi < 0 ? 0 : hi) << 4) | (lo < 0 ? 0 : lo));
        }
        return out;
    }

    public static byte[] hexStringToBytes(String hex) {
        return decodeHexBytes(hex);
    }

    /** The hex-text message as the bytes that go on the wire. */
    public static byte[] messageToBytes(String message) {
        return decodeHexBytes(message);
    }

    /** Each hex pair as one character (Latin-1). */
    public static String hexPairsToString(String hex) {
        return new String(decodeHexBytes(hex), StandardCharsets.ISO_8859_1);
    }

    /** Hex of ASCII text (packed fields such as RRN, terminal and merchant ids) back to text. */
    public static String packedHexToString(String hex) {
        return new String(decodeHexBytes(hex), StandardCharsets.ISO_8859_1);
    }

    /** Hex of UTF-8 text (names and addresses may be Persian) back to text. */
    public static String hexToArabicString(String hex) {
        return new String(decodeHexBytes(hex), StandardCharsets.UTF_8);
    }

    /** Text as the hex of its UTF-8 bytes. */
    public static String stringToHex(String text) {
        if (text == null)
            return "";
        return bytesToHex(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String padLeftZeros(String value, int length) {
        if (value == null)
            value = "";
        StringBuilder sb = new StringBuilder();
        for (int i = value.length(); i < length; i++)
            sb.append('0');
        return sb.append(value).toString();
    }

    public static String padLeft(String value, int length) {
        return padLeftZeros(value, length);
    }

    public static String padRight(String value, int length, String pad) {
        StringBuilder sb = new StringBuilder(value == null ? "" : value);
        while (sb.length() < length)
            sb.append(pad);
        return sb.toString();
    }

    /** "MMdd" as "MM/dd". */
    public static String formatMonthDay(String mmdd) {
        if (mmdd == null || mmdd.length() < 4)
            return mmdd;
        return mmdd.substring(0, 2) + "/" + mmdd.substring(2, 4);
    }

    /** "yyyyMMdd" as "yyyy/MM/dd". */
    public static String formatFullDate(String date) {
        if (date == null || date.length() < 8)
            return formatDate(date);
        return date.substring(0, 4) + "/" + date.substring(4, 6) + "/" + date.substring(6, 8);
    }

    /** "yyyyMMdd", "yyMMdd" or "MMdd" with slashes between the parts. */
    public static String formatDate(String date) {
        if (date == null)
            return "";
        if (date.length() >= 8)
            return formatFullDate(date);
        if (date.length() == 6)
            return date.substring(0, 2) + "/" + date.substring(2, 4) + "/" + date.substring(4, 6);
        return formatMonthDay(date);
    }

    /** "HHmmss" as "HH:mm:ss" ("HHmm" as "HH:mm"). */
    public static String formatTime(String time) {
        if (time == null)
            return "";
        if (time.length() >= 6)
            return time.substring(0, 2) + ":" + time.substring(2, 4) + ":" + time.substring(4, 6);
        if (time.length() == 4)
            return time.substring(0, 2) + ":" + time.substring(2, 4);
        return time;
    }

    /** Title of a receipt's extra-info line. */
    public static String formatInfoTitle(String title) {
        return title.trim() + ":";
    }

    public static String formatInfoValue(String value) {
        return value.trim();
    }
}
