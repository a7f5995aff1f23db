/*
 * Builds and parses hex-encoded, bitmap-driven payment messages for a card terminal. The public
 * builders fill a PaymentMessage with fixed codes, clock values, preference-backed terminal ids
 * and a tagged private-data block. They then set a 64-entry flag array and pass both to
 * buildMessage, which writes the merchantId value, the bitmap, the flagged fields in ascending
 * order, a MAC and a length header. parseMessage walks that layout back, cutting fixed-width or
 * length-prefixed fields off the front of the string. buildBatchSale, buildBatchSaleWithData and
 * buildAndSubmit also save the last transaction to AppPreferences and insert a transaction row,
 * and most builders advance the shared trace counter through nextTraceNumber.
 */
package pos.message;

import app.db.Account;
import app.db.TashimRepository;
import app.transactions.TransactionQueries;
import logging.AppLogger;
import ir.co.meldavo.pos.model.Application;
import app.pos.transaction.TransactionCodes;
import app.encoding.PersianUtils;
import app.settings.AppPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no state of its own; shared state lives in AppPreferences (trace
 * counter, last transaction data) and in the transaction table.
 */
public class IsoMessageBuilder {

    /**
     * Produces the field written under flag 34. The = separator becomes the hex digit d, and the
     * result goes to HexUtil.padRight with width 38 and pad "0". toJson later finds the card
     * number by looking for that d.
     */
    static String toTrack2Field(String track2Data) {
        String hex = track2Data.replace("=", "d");
        return HexUtil.padRight(hex, 38, "0");
    }

    /**
     * Four-digit year from the default-locale clock; the transaction rows store it in front of the
     * MMdd value to give a yyyyMMdd date.
     */
    static String currentYear() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        return sdf.format(new Date());
    }

    /**
     * Returns everything from index to the end and throws StringIndexOutOfBoundsException when
     * index exceeds the length, so parseMessage needs at least 14 characters.
     */
    private static String substringFrom(String input, int index) {
        return input.substring(index, input.length());
    }

    /**
     * Joins the flags into one string with one digit per entry, index 0 first, so 64 flags of 0 or
     * 1 give a 64-character bit string.
     */
    private static String bitmapToString(int[] bits) {
        String bitString = "";
        for (int bit : bits) {
            bitString += bit;
        }
        return bitString;
    }

    /**
     * Assembles the whole wire string: the merchantId value, the bitmap, every flagged field in
     * ascending flag order, the MAC, and finally the length header in front. Callers pass fields
     * already formatted; only flags 1, 34, 60 and 62 get a length or padding added here.
     */
    private static String buildMessage(PaymentMessage p, int[] f) {

        String msg = "";
        msg += p.merchantId;

        // The 64 flags become a 16-digit hex bitmap, if binaryStringToHex maps each four bits to
        // one digit. For example, with only flags[2] and flags[63] set the result is
        // 2000000000000001.
        String bitmapString = bitmapToString(f);
        bitmapString = bitmapString.trim();
        bitmapString = HexUtil.binaryStringToHex(bitmapString);
        bitmapString = bitmapString.trim();
        msg += bitmapString;

        if (f[1] == 1) {
            String requestCode = p.requestCode;
            // A two-digit decimal count of digits, not bytes: code 12345 gets prefix 05.
            // parseMessage uses this count plus the odd-length pad to skip the field.
            msg += HexUtil.padLeftZeros(requestCode.length() + "", 2);
            // an odd number of digits is padded with F so the fields after it stay byte-aligned
            msg += requestCode.length() % 2 == 1 ? requestCode + "F" : requestCode;
        }

        if (f[2] == 1) {
            msg += p.responseCode;
        }
        if (f[3] == 1) {
            msg += p.requestId;
        }
        if (f[5] == 1) {
            msg += p.amountValue;
        }
        if (f[6] == 1) {
            // Flag 6 carries getRrn() followed directly by getAuthCode(), with no length prefix.
            msg += p.getRrn() + p.getAuthCode();
        }
        if (f[10] == 1) {
            msg += p.stan;
        }
        if (f[11] == 1) {
            msg += p.authCode;
        }
        if (f[12] == 1) {
            msg += p.rrn;
        }
        if (f[21] == 1) {
            msg += p.transactionTime;
        }
        if (f[23] == 1) {
            msg += p.depositCode;
        }
        if (f[24] == 1) {
            msg += p.pan;
        }
        if (f[34] == 1) {
            // Prefixed with the decimal value of the length minus one, so a 38-character track
            // field gets 37 in front. The prefix is not zero-padded, so a field under 11
            // characters gets a one-digit prefix.
            msg += (p.track2.length() - 1) + p.track2;
        }
        if (f[36] == 1) {
            msg += p.currency;
        }
        if (f[40] == 1) {
            msg += p.statusCode;
        }
        if (f[41] == 1) {
            msg += p.reversalFlag;
        }
        if (f[51] == 1) {
            msg += p.receiptText;
        }
        if (f[60] == 1) {
            // Four-digit decimal byte count of the private data, found by decoding the hex; 60 hex
            // characters give 0030. parseMessage reads this count back and takes twice as many hex
            // characters.
            msg += HexUtil.padLeftZeros(HexUtil.decodeHexBytes(p.branchCode).length + "", 4);
        }
        // Uses the same flag as the block above; together they write the count and then the data.
        if (f[60] == 1) {
            msg += p.branchCode;
        }
        if (f[62] == 1) {
            // The byte count is half the hex length, so 16 hex characters give 0008. parseMessage
            // takes everything left after earlier fields as flag 62, this prefix included.
            msg += HexUtil.padLeftZeros((p.dueDate.length() / 2) + "", 4);
            msg += p.dueDate;
        }

        p.getRequestCode();
        // The MAC covers the message without its header and is appended whatever the flags say;
        // every builder here also sets flags[63].
        String mac = computeMac(msg);
        p.merchantId.equalsIgnoreCase("0800");
        String result = msg + mac;
        AppLogger.debug("meessage length is:", "" + result.length());
        // The header is computed from the finished body, MAC included, so it has to come last; any
        // later change to the body would make its byte count wrong.
        String header = buildLengthHeader(result);
        result = header + result;
        return result;
    }


    /**
     * Expands a hex bitmap into 64 flags, four per digit via hexDigitToBits, with index 0 the top
     * bit of the first digit; a leading 7 gives 0111, setting flags 1, 2 and 3. It needs at least
     * 16 digits or charAt throws. A non-hex digit gives null, which is appended as the text null
     * and rejected by parseInt.
     */
    private static int[] bitmapFromHex(String hex) {
        int[] f = new int[64];
        String bitmap = "";
        StringBuilder result = new StringBuilder();
        for (char c : hex.toCharArray()) {
            String digit = "" + c;
            String bits = hexDigitToBits(digit);
            result.append(bits);
        }
        bitmap = result.toString();
        for (int i = 0; i < 64; i++) {
            f[i] = Integer.parseInt("" + bitmap.charAt(i));
        }


        return f;
    }

    /**
     * Reverses buildMessage for incoming strings. Fields are cut from the front of a shrinking
     * string in ascending flag order. A branch runs only when its flag is set and enough
     * characters remain; otherwise the field stays unset and nothing is consumed. Fields 36, 37,
     * 38, 40 and 41 are hex-decoded to text; the rest stay as raw characters.
     */
    public static PaymentMessage parseMessage(String message) {
        // Drops a 14-character prefix. buildLengthHeader writes 4 + 2 + NII + 4 characters, which
        // is 14 when the NII value has four characters.
        message = substringFrom(message, 14);
        PaymentMessage p = new PaymentMessage();
        if (message.length() >= 4) {
            // The first four characters become merchantId, the value buildMessage writes first.
            p.merchantId = message.substring(0, 4);
            message = message.substring(4, message.length());
        }
        int[] f = new int[64];
        // With fewer than 16 characters left, the flags stay all zero and no later field is read.
        if (message.length() >= 16) {
            String bitmapHex = message.substring(0, 16);
            f = bitmapFromHex(bitmapHex);
            message = message.substring(16, message.length());
        }
        // Reads a two-digit length and the code, then skips one extra character when the length is
        // odd. For example, 05 then 12345F consumes 2 + 5 + 1 = 8 characters. The 18-character
        // guard is checked before the length is known.
        if (f[1] == 1 && message.length() >= 18) {
            int requestCodeLength = Integer.parseInt(message.substring(0, 2));
            p.requestCode = message.substring(2, 2 + requestCodeLength);
            message = message.substring(2 + requestCodeLength + requestCodeLength % 2, message.length());
        }
        // Fixed widths from here on: 6 for responseCode, 12 for requestId, 6 each for stan and
        // authCode, 4 each for rrn, transactionTime and depositCode, and 2 for pan.
        if (f[2] == 1 && message.length() >= 6) {
            p.responseCode = message.substring(0, 6);
            message = message.substring(6, message.length());
        }
        if (f[3] == 1 && message.length() >= 12) {
            p.requestId = message.substring(0, 12);
            message = message.substring(12, message.length());
        }
        if (f[10] == 1 && message.length() >= 6) {
            p.stan = message.substring(0, 6);
            message = message.substring(6, message.length());
        }
        if (f[11] == 1 && message.length() >= 6) {
            p.authCode = message.substring(0, 6);
            message = message.substring(6, message.length());
        }
        if (f[12] == 1 && message.length() >= 4) {
            p.rrn = message.substring(0, 4);
            message = message.substring(4, message.length());
        }
        if (f[21] == 1 && message.length() >= 4) {
            p.transactionTime = message.substring(0, 4);
            message = message.substring(4, message.length());
        }

        if (f[23] == 1 && message.length() >= 4) {
            p.depositCode = message.substring(0, 4);
            message = message.substring(4, message.length());
        }
        if (f[24] == 1 && message.length() >= 2) {
            p.pan = message.substring(0, 2);
            message = message.substring(2, message.length());
        }

        if (f[36] == 1 && message.length() >= 24) {
            p.currency = HexUtil.packedHexToString(message.substring(0, 24));
            message = message.substring(24, message.length());
        }
        if (f[37] == 1 && message.length() >= 12) {
            p.cardAcceptor = HexUtil.packedHexToString(message.substring(0, 12));
            message = message.substring(12, message.length());
        }
        if (f[38] == 1 && message.length() >= 4) {
            p.processCode = HexUtil.packedHexToString(message.substring(0, 4));
            message = message.substring(4, message.length());
        }
        // Takes 16 hex characters, the width getBatchNumber produces from its eight-character
        // padded value.
        if (f[40] == 1 && message.length() >= 16) {
            p.statusCode = message.substring(0, 16);
            p.statusCode = HexUtil.packedHexToString(p.statusCode);
            message = message.substring(16, message.length());
        }
        // Takes 30 hex characters, the width getTerminalNumber produces from its 15-character
        // padded value.
        if (f[41] == 1 && message.length() >= 30) {
            p.reversalFlag = message.substring(0, 30);
            p.reversalFlag = HexUtil.packedHexToString(p.reversalFlag);
            message = message.substring(30, message.length());
        }
        if (f[60] == 1 && message.length() >= 4) {
            // A four-digit decimal byte count, doubled to get hex characters, so 0030 takes 60
            // characters. If the data would overrun the message, nothing is consumed, not even the
            // count, and branchCode stays unset.
            int branchPrivatDataLength = Integer.parseInt(message.substring(0, 4));
            int hexLength = branchPrivatDataLength * 2;
            if (4 + hexLength <= message.length()) {
                p.branchCode = message.substring(4, 4 + hexLength);
                message = message.substring(4 + hexLength, message.length());
            }
        }
        // A four-digit length picks one of two layouts: 16 gives a 16-character expiryDate then 16
        // characters of filler, and 32 gives 32 and 32. Any other value consumes only the length.
        // A layout is also skipped when fewer than twice its width remain.
        if (f[61] == 1) {
            int blength = 0;
            if (message.length() >= 4) {
                blength = Integer.parseInt(message.substring(0, 4));
                message = message.substring(4, message.length());
            }
            if (blength == 16) {
                if (message.length() >= 32) {
                    p.expiryDate = message.substring(0, 16);
                    message = message.substring(16, message.length());
                    p.filler = message.substring(0, 16);
                    message = message.substring(16, message.length());
                }
            } else if (blength == 32) {
                if (message.length() >= 64) {
                    p.expiryDate = message.substring(0, 32);
                    message = message.substring(32, message.length());
                    p.filler = message.substring(0, 32);
                    message = message.substring(32, message.length());
                }
            }
        }

        // Whatever remains, including its four-digit length prefix, becomes dueDate.
        if (f[62] == 1) {
            p.dueDate = message;
        }
        return p;

    }

    /**
     * Maps one hex character, in either case, to its four-bit string; any other input returns
     * null.
     */
    private static String hexDigitToBits(String hex) {
        String result = null;
        if (hex.equalsIgnoreCase("0")) {
            result = "0000";
        } else if (hex.equalsIgnoreCase("1")) {
            result = "0001";
        } else if (hex.equalsIgnoreCase("2")) {
            result = "0010";
        } else if (hex.equalsIgnoreCase("3")) {
            result = "0011";
        } else if (hex.equalsIgnoreCase("4")) {
            result = "0100";
        } else if (hex.equalsIgnoreCase("5")) {
            result = "0101";
        } else if (hex.equalsIgnoreCase("6")) {
            result = "0110";
        } else if (hex.equalsIgnoreCase("7")) {
            result = "0111";
        } else if (hex.equalsIgnoreCase("8")) {
            result = "1000";
        } else if (hex.equalsIgnoreCase("9")) {
            result = "1001";
        } else if (hex.equalsIgnoreCase("A") || hex.equalsIgnoreCase("a")) {
            result = "1010";
        } else if (hex.equalsIgnoreCase("B") || hex.equalsIgnoreCase("b")) {
            result = "1011";
        } else if (hex.equalsIgnoreCase("C") || hex.equalsIgnoreCase("c")) {
            result = "1100";
        } else if (hex.equalsIgnoreCase("D") || hex.equalsIgnoreCase("d")) {
            result = "1101";
        } else if (hex.equalsIgnoreCase("E") || hex.equalsIgnoreCase("e")) {
            result = "1110";
        } else if (hex.equalsIgnoreCase("F") || hex.equalsIgnoreCase("f")) {
            result = "1111";
        }
        return result;
    }

    /**
     * Builds a request for amount and requestid, tagged with the code TransactionCodes gives for
     * txType. The trace number comes from the stored PurchaseBackup rather than nextTraceNumber,
     * so the shared counter is not advanced here. A JSONException from PurchaseBackup is only
     * printed.
     */
    public static String buildFinancialRequest(String requestid, String amount, String pcode, String receiptText, int txType) {
        PaymentMessage payment = new PaymentMessage();
        network.PurchaseBackup purchase = null;
        try {
            purchase = new network.PurchaseBackup();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        payment.merchantId = "0220";
        payment.responseCode = TransactionCodes.typeIdToCode(txType);
        // requestId and amountValue both go through padLeftZeros with width 12, so amount 5000 is
        // sent as 000000005000.
        payment.requestId = HexUtil.padLeftZeros(requestid, 12);
        payment.amountValue = HexUtil.padLeftZeros(amount, 12);
        payment.stan = HexUtil.padLeftZeros("" + (purchase.getStan()), 6);
        // rrn holds the MMdd date and authCode the HHmmss time at build time; toJson reports them
        // as Date and Time.
        payment.rrn = currentMonthDay();
        payment.authCode = currentTime();
        payment.transactionTime = "0021";
        // depositCode (the NII), statusCode and reversalFlag come from AppPreferences through the
        // helpers below, so they reflect the terminal settings stored when the message is built.
        payment.depositCode = getMerchantNumber();
        payment.pan = "00";
        // pcode is hex-encoded here, so flag 36 carries two hex characters for each ASCII
        // character of pcode.
        payment.currency = HexUtil.stringToHex(pcode);
        payment.statusCode = getBatchNumber();
        payment.reversalFlag = getTerminalNumber();
        payment.receiptText = receiptText;
        payment.branchCode = buildPrivateData();
        payment.approved = true;
        // Index i of this 64-entry array is bitmap bit i; no builder here sets index 0.
        int[] flags = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0};

        flags[2] = 1;
        flags[3] = 1;
        flags[5] = 1;
        flags[10] = 1;
        flags[11] = 1;
        flags[12] = 1;
        flags[21] = 1;
        flags[23] = 1;
        flags[24] = 1;
        flags[36] = 1;
        flags[40] = 1;
        flags[41] = 1;
        flags[60] = 1;
        flags[63] = 1;

        return buildMessage(payment, flags);
    }


    /**
     * Card-read request built from track2. It sets flag 34 for the track field and flag 51 for
     * receiptText, and takes a fresh trace number.
     */
    public static String buildAuthRequest(String track2, String receiptText) {
        PaymentMessage payment = new PaymentMessage();
        payment.merchantId = "0100";
        // Flags 3 and 5 are not set here, so the request carries no requestId or amount field.
        payment.responseCode = "310000";
        payment.stan = nextTraceNumber();
        payment.rrn = currentMonthDay();
        payment.authCode = currentTime();
        payment.transactionTime = "0021";
        payment.depositCode = getMerchantNumber();
        payment.pan = "00";
        payment.track2 = toTrack2Field(track2);
        payment.statusCode = getBatchNumber();
        payment.reversalFlag = getTerminalNumber();
        payment.receiptText = receiptText;
        payment.branchCode = buildPrivateData();
        payment.approved = true;
        int[] flags = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0};

        flags[2] = 1;
        flags[10] = 1;
        flags[11] = 1;
        flags[12] = 1;
        flags[21] = 1;
        flags[23] = 1;
        flags[24] = 1;
        flags[34] = 1;
        flags[40] = 1;
        flags[41] = 1;
        flags[51] = 1;
        flags[60] = 1;
        flags[63] = 1;

        return buildMessage(payment, flags);
    }

    /**
     * Short request made of a trace number, the clock values, depositCode and private data, with
     * no card, amount or terminal fields.
     */
    public static String buildStatusRequest() {
        PaymentMessage payment = new PaymentMessage();
        payment.merchantId = "0100";
        payment.responseCode = "930000";
        payment.stan = nextTraceNumber();
        payment.rrn = currentMonthDay();
        payment.authCode = currentTime();
        payment.depositCode = getMerchantNumber();
        payment.branchCode = buildPrivateData();
        payment.filler = "1C1C1C1C1C1C1C1C";
        int[] flags = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0};
        flags[2] = 1;
        flags[10] = 1;
        flags[11] = 1;
        flags[12] = 1;
        flags[23] = 1;
        flags[60] = 1;
        flags[63] = 1;

        return buildMessage(payment, flags);
    }

    /**
     * Builds the flag-60 block as four entries: the year, device serial, Build.MODEL and
     * version(). Each entry is the hex of a two-digit tag joined with its value, preceded by a
     * four-digit byte count. For example, tag 01 with a four-digit year is six characters, so its
     * count is 0006 and its hex is 12 characters.
     */
    static String buildPrivateData() {
        String tag01 = HexUtil.stringToHex("01" + Calendar.getInstance().get(Calendar.YEAR));
        String tag02 = HexUtil.stringToHex("02" + device.DeviceInfo.getInstance().getSerialNumber());
        String tag03 = HexUtil.stringToHex("03" + android.os.Build.MODEL);
        String tag04 = HexUtil.stringToHex("04" + version());
        String tag01Length = HexUtil.padLeftZeros("" + (tag01.length() / 2), 4);
        String tag02Length = HexUtil.padLeftZeros("" + (tag02.length() / 2), 4);
        String tag03Length = HexUtil.padLeftZeros("" + (tag03.length() / 2), 4);
        String tag04Length = HexUtil.padLeftZeros("" + (tag04.length() / 2), 4);
        String data = tag01Length + tag01 + tag02Length + tag02 + tag03Length + tag03 + tag04Length + tag04;
        return data;
    }


    /**
     * Adds a fifth entry to the same four. Tag 05 carries the Tashim version from AppPreferences,
     * clamped at zero and padded to four digits, so its count is 0006 for any version up to 9999.
     */
    static String buildPrivateDataExtended() {
        String tag01 = HexUtil.stringToHex("01" + Calendar.getInstance().get(Calendar.YEAR));
        String tag02 = HexUtil.stringToHex("02" + device.DeviceInfo.getInstance().getSerialNumber());
        String tag03 = HexUtil.stringToHex("03" + android.os.Build.MODEL);
        String tag04 = HexUtil.stringToHex("04" + version());
        String tag05 = HexUtil.stringToHex("05" + HexUtil.padLeftZeros(Math.max(0, AppPreferences.getInstance().getTashimVersion()) + "", 4));
        String tag01Length = HexUtil.padLeftZeros("" + (tag01.length() / 2), 4);
        String tag02Length = HexUtil.padLeftZeros("" + (tag02.length() / 2), 4);
        String tag03Length = HexUtil.padLeftZeros("" + (tag03.length() / 2), 4);
        String tag04Length = HexUtil.padLeftZeros("" + (tag04.length() / 2), 4);
        String tag05Length = HexUtil.padLeftZeros("" + (tag05.length() / 2), 4);
        String data = tag01Length + tag01 + tag02Length + tag02 + tag03Length + tag03 + tag04Length + tag04 + tag05Length + tag05;
        return data;
    }

    /**
     * Network request with no track, amount or terminal-number field: only the trace number, clock
     * values, depositCode, statusCode and private data. buildLogOn and buildKeyRequest both return
     * this.
     */
    public static String buildNetworkRequest() {
        PaymentMessage payment = new PaymentMessage();
        payment.merchantId = "0800";
        payment.responseCode = "920000";
        payment.stan = nextTraceNumber();
        payment.rrn = currentMonthDay();
        payment.authCode = currentTime();
        payment.depositCode = getMerchantNumber();
        payment.statusCode = getBatchNumber();
        payment.branchCode = buildPrivateData();
        payment.filler = "1C1C1C1C1C1C1C1C";
        int[] flags = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0};
        flags[2] = 1;
        flags[10] = 1;
        flags[11] = 1;
        flags[12] = 1;
        flags[23] = 1;
        flags[40] = 1;
        flags[60] = 1;
        flags[63] = 1;
        return buildMessage(payment, flags);
    }

    /**
     * Writes the body's byte count plus 5 as four hex digits, then 60, the NII and 93FE. For
     * example, a 100-byte body gives 105, hex 69, written 0069.
     */
    static String buildLengthHeader(String message) {
        int messageLength = HexUtil.decodeHexBytes(message).length;
        messageLength += 5;
        String lengthHex = Integer.toHexString(messageLength);
        String lengthhHexWithPadding = HexUtil.padLeftZeros(lengthHex, 4);
        String tag60Length = "60";
        String merchnatNumber = getMerchantNumber();
        String result = HexUtil.padLeftZeros(lengthhHexWithPadding, 4) + tag60Length + merchnatNumber + "93FE";
        return result;
    }

    // The MAC is a fixed placeholder value; the message bytes are decoded but not used.
    private static String computeMac(String msg) {
        HexUtil.hexStringToBytes(msg);
        String mac = "1C1C1C1C1C1C1C1C";

        return mac;
    }

    /**
     * Sale built from a card track, amount pcode and bankName as receiptText, with an optional
     * split block. The split runs only when the switch type is 0 and both Tashim settings are on.
     * The method saves the JSON summary and last transaction id in AppPreferences and inserts a
     * transaction row before returning.
     */
    public static String buildBatchSale(String pcode, String input2, String bankName, ArrayList<Account> accounts) {
        PaymentMessage payment = new PaymentMessage();

        payment.merchantId = "0200";
        payment.responseCode = "000000";
        payment.requestId = HexUtil.padLeftZeros(pcode, 12);
        payment.stan = nextTraceNumber();
        payment.rrn = currentMonthDay();
        payment.authCode = currentTime();
        payment.transactionTime = "0021";
        payment.depositCode = getMerchantNumber();
        payment.pan = "00";
        payment.track2 = toTrack2Field(input2);
        payment.statusCode = getBatchNumber();
        payment.reversalFlag = getTerminalNumber();
        payment.receiptText = bankName;
        // Uses the same three-setting test as the tag-70 block below, so tag 05 appears in the
        // private data exactly when a split is added.
        payment.branchCode = (AppPreferences.getInstance().getSwitchType() == 0 && AppPreferences.getInstance().isTashimEnabled(-1) && AppPreferences.getInstance().isDestinationTashimEnabled(-1)) ? buildPrivateDataExtended() : buildPrivateData();

        String tag110Hex = HexUtil.stringToHex("000001");

        // Flag 62 opens with its own entry, the hex of 37 and of 000001: 16 hex characters, so
        // 0008 goes in front. buildMessage later adds an outer count over the whole flag-62 value.
        payment.dueDate = HexUtil.stringToHex("37") + tag110Hex;
        payment.dueDate = HexUtil.padLeftZeros((payment.dueDate.length() / 2) + "", 4) + payment.dueDate;

        // Split entries are joined as text and then hex-encoded under tag 70. Each entry is 1 for
        // the first entry or 0 for the rest, then the account code and a 12-digit amount. Accounts
        // with a zero amount are left out and do not count as first.
        if (AppPreferences.getInstance().getSwitchType() == 0 && AppPreferences.getInstance().isTashimEnabled(-1) && AppPreferences.getInstance().isDestinationTashimEnabled(-1)) {
            String tag70 = HexUtil.stringToHex("70");
            StringBuilder mainString = new StringBuilder();
            int index = 0;
            if (accounts != null) {
                for (Account account : accounts) {
                    // Passed accounts keep their own amounts; no remainder step applies in this
                    // branch.
                    String sAmount = HexUtil.padLeftZeros(account.getAmount() + "", 12);
                    String descString = "";
                    if (Integer.parseInt(sAmount) > 0) {
                        if (index == 0) {
                            descString = "1" + account.getAccountCode() + sAmount;
                        } else {
                            descString = "0" + account.getAccountCode() + sAmount;
                        }
                        mainString.append(descString);
                        index++;

                    }
                }
                tag70 = tag70 + HexUtil.stringToHex(mainString.toString());
            }else{
                // With no accounts passed, shares come from the repository's active accounts as
                // pcode times percent over 100, using integer division. For example, pcode 100
                // with three accounts at 33 percent gives 33, 33, and then 100 - 66 = 34 for the
                // last.
                ArrayList<Account> activeAccounts=TashimRepository.getAccounts(Application.getAppContext(), AppPreferences.getInstance().getSwitchType());
                long totalAmount=0;
                for (Account account:activeAccounts)
                {
                    String sAmount=""+Long.parseLong(pcode)*Long.parseLong(account.getPercent())/100;
                    sAmount=HexUtil.padLeftZeros(sAmount,12);
                    String descString = "";
                    // A share that rounds to zero is skipped; on the last account this also skips
                    // the remainder.
                    if (Integer.parseInt(sAmount) > 0) {
                        if (index == 0) {
                            descString = "1" + account.getAccountCode() + sAmount;
                            mainString.append(descString);
                            totalAmount+=Long.parseLong(sAmount);
                        }else{
                            // the last account gets the remainder so the shares add up to the full amount
                            if (account==activeAccounts.get(activeAccounts.size()-1))
                            {
                                long remaining=Long.parseLong(pcode)- (totalAmount);
                                sAmount=""+remaining;
                                sAmount=HexUtil.padLeftZeros(sAmount,12);
                                descString = "0" + account.getAccountCode() + sAmount;
                                mainString.append(descString);
                            }else {
                                descString = "0" + account.getAccountCode() + sAmount;
                                mainString.append(descString);
                                totalAmount+=Long.parseLong(sAmount);
                            }
                        }

                        index++;

                    }
                }

                tag70 = tag70 + HexUtil.stringToHex(mainString.toString());
            }
            // Adds tag 70 after the 37 entry, with its own four-digit byte count.
            payment.dueDate += HexUtil.padLeftZeros((tag70.length() / 2) + "", 4) + tag70;
        }

        int[] flags = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0};

        flags[2] = 1;
        flags[3] = 1;
        flags[10] = 1;
        flags[11] = 1;
        flags[12] = 1;
        flags[21] = 1;
        flags[23] = 1;
        flags[24] = 1;
        flags[34] = 1;
        flags[40] = 1;
        flags[41] = 1;
        flags[51] = 1;
        flags[60] = 1;
        flags[62] = 1;
        flags[63] = 1;
        // The JSON summary is written before buildMessage. toJson finds the card number at the d
        // in track2, so input2 needs its = separator.
        try {
            AppLogger.info("", "json is:" + toJson(payment));
            AppPreferences.getInstance().setLastTransactionInfo(toJson(payment));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String msg = buildMessage(payment, flags);
        // Persistence runs after the message is built; the row stores currentYear() plus the MMdd
        // rrn, and the masked track.
        String trackId = TransactionCodes.generateTransactionId();
        AppPreferences.getInstance().setLastTransactionId(trackId);
        String lastAccount = AppPreferences.getInstance().getSelectedAccount();
        TransactionQueries.insertTransaction(Application.getAppContext(), trackId, payment.responseCode, currentYear() + payment.getRrn(), payment.getAuthCode(), System.currentTimeMillis() + "", TransactionCodes.maskCardNumber(payment.track2), "191", null, payment.stan, payment.getRequestId(), null, null, null, null, null, null, "0", null, lastAccount);
        return msg;

    }

    /**
     * Same as buildBatchSale, except flag 62 opens with tag 94 carrying debitNumber instead of the
     * fixed 37 entry, and debitNumber is also stored in the transaction row. Here tag 70 is
     * appended once, after either split branch.
     */
    public static String buildBatchSaleWithData(String pcode, String input2, String bankName, String debitNumber, ArrayList<Account> accounts) {
        PaymentMessage payment = new PaymentMessage();
        payment.merchantId = "0200";
        payment.responseCode = "000000";
        payment.requestId = HexUtil.padLeftZeros(pcode, 12);
        payment.stan = nextTraceNumber();
        payment.rrn = currentMonthDay();
        payment.authCode = currentTime();
        payment.transactionTime = "0021";
        payment.depositCode = getMerchantNumber();
        payment.pan = "00";
        payment.track2 = toTrack2Field(input2);
        payment.statusCode = getBatchNumber();
        payment.reversalFlag = getTerminalNumber();
        payment.receiptText = bankName;
        payment.branchCode = (AppPreferences.getInstance().getSwitchType() == 0 && AppPreferences.getInstance().isTashimEnabled(-1) && AppPreferences.getInstance().isDestinationTashimEnabled(-1)) ? buildPrivateDataExtended() : buildPrivateData();
        String tag110Hex = HexUtil.stringToHex(debitNumber);

        payment.dueDate = HexUtil.stringToHex("94") + tag110Hex;
        payment.dueDate = HexUtil.padLeftZeros((payment.dueDate.length() / 2) + "", 4) + payment.dueDate;

        if (AppPreferences.getInstance().getSwitchType() == 0 && AppPreferences.getInstance().isTashimEnabled(-1) && AppPreferences.getInstance().isDestinationTashimEnabled(-1)) {
            String tag70 = HexUtil.stringToHex("70");
            StringBuilder mainString = new StringBuilder();
            int index = 0;
            if (accounts != null) {
                for (Account account : accounts) {
                    String sAmount = HexUtil.padLeftZeros(account.getAmount(), 12);
                    String descString = "";
                    if (Integer.parseInt(sAmount) > 0) {
                        if (index == 0) {
                            descString = "1" + account.getAccountCode() + sAmount;
                        } else {
                            descString = "0" + account.getAccountCode() + sAmount;
                        }
                        mainString.append(descString);
                        index++;

                    }
                }


            }else{
                ArrayList<Account> activeAccounts=TashimRepository.getAccounts(Application.getAppContext(), AppPreferences.getInstance().getSwitchType());
                long totalAmount=0;
                for (Account account:activeAccounts)
                {
                    String sAmount=""+Long.parseLong(pcode)*Long.parseLong(account.getPercent())/100;
                    sAmount=HexUtil.padLeftZeros(sAmount,12);
                    String descString = "";
                    if (Integer.parseInt(sAmount) > 0) {
                        if (index == 0) {
                            descString = "1" + account.getAccountCode() + sAmount;
                            mainString.append(descString);
                            totalAmount+=Long.parseLong(sAmount);
                        }else{
                            // the last account gets the remainder so the shares add up to the full amount
                            if (account==activeAccounts.get(activeAccounts.size()-1))
                            {
                                long remaining=Long.parseLong(pcode)- (totalAmount);
                                sAmount=""+remaining;
                                sAmount=HexUtil.padLeftZeros(sAmount,12);

                                descString = "0" + account.getAccountCode() + sAmount;
                                mainString.append(descString);
                            }else {
                                descString = "0" + account.getAccountCode() + sAmount;
                                mainString.append(descString);
                                totalAmount+=Long.parseLong(sAmount);
                            }
                        }

                        index++;

                    }
                }


            }
            // Runs after both branches, so passed accounts and repository shares both end up under
            // tag 70.
            tag70 = tag70 + HexUtil.stringToHex(mainString.toString());
            payment.dueDate += HexUtil.padLeftZeros((tag70.length() / 2) + "", 4) + tag70;
        }
        int[] flags = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0};

        flags[2] = 1;
        flags[3] = 1;
        flags[10] = 1;
        flags[11] = 1;
        flags[12] = 1;
        flags[21] = 1;
        flags[23] = 1;
        flags[24] = 1;
        flags[34] = 1;
        flags[40] = 1;
        flags[41] = 1;
        flags[51] = 1;
        flags[60] = 1;
        flags[62] = 1;
        flags[63] = 1;
        try {
            AppLogger.info("", "json is:" + toJson(payment));
            AppPreferences.getInstance().setLastTransactionInfo(toJson(payment));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String msg = buildMessage(payment, flags);
        String trackId = TransactionCodes.generateTransactionId();
        AppPreferences.getInstance().setLastTransactionId(trackId);
        String lastAccount = AppPreferences.getInstance().getSelectedAccount();
        TransactionQueries.insertTransaction(Application.getAppContext(), trackId, payment.responseCode, currentYear() + payment.getRrn(), payment.getAuthCode(), System.currentTimeMillis() + "", TransactionCodes.maskCardNumber(payment.track2), "191", null, payment.stan, payment.getRequestId(), null, null, null, null, null, debitNumber, "0", null, lastAccount);
        return msg;

    }


    /**
     * Used by buildAndSubmit. Fills a purchase with its fixed code, a new trace number, and a
     * flag-62 block holding tag 92, blackList and whiteList.
     */
    private static PaymentMessage createTransaction(String input2, String pcode, String bankName, String blackList, String whiteList) {
        PaymentMessage payment = new PaymentMessage();
        payment.merchantId = "0200";
        payment.responseCode = "170000";
        payment.requestId = HexUtil.padLeftZeros(pcode, 12);
        payment.stan = nextTraceNumber();
        payment.rrn = currentMonthDay();
        payment.authCode = currentTime();
        payment.transactionTime = "0021";
        payment.depositCode = getMerchantNumber();
        payment.pan = "00";
        payment.track2 = toTrack2Field(input2);
        payment.statusCode = getBatchNumber();
        payment.reversalFlag = getTerminalNumber();
        payment.receiptText = bankName;
        payment.branchCode = buildPrivateData();
        // Each list is padded to 13 digits before hex encoding. With lists of up to 13 characters
        // the entry is 2 + 13 + 13 = 28 bytes, so 0028 goes in front.
        payment.dueDate = HexUtil.stringToHex("92") + HexUtil.stringToHex(HexUtil.padLeftZeros(blackList, 13)) + HexUtil.stringToHex(HexUtil.padLeftZeros(whiteList, 13));
        payment.dueDate = HexUtil.padLeftZeros((payment.dueDate.length() / 2) + "", 4) + payment.dueDate;

        payment.approved = true;

        return payment;
    }

    /**
     * Builds the message from createTransaction, so a trace number is used up even for a batch
     * command. Only when batchCommandRequest is false does it save the JSON summary, the last
     * transaction id and a transaction row carrying both lists.
     */
    public static String buildAndSubmit(String input2, String pcode, String bankName, String blackList, String whiteList, boolean batchCommandRequest) {
        int[] flags = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0};

        flags[2] = 1;
        flags[3] = 1;
        flags[10] = 1;
        flags[11] = 1;
        flags[12] = 1;
        flags[21] = 1;
        flags[23] = 1;
        flags[24] = 1;
        flags[34] = 1;
        flags[40] = 1;
        flags[41] = 1;
        flags[51] = 1;
        flags[60] = 1;
        flags[62] = 1;
        flags[63] = 1;
        PaymentMessage payment = createTransaction(input2, pcode, bankName, blackList, whiteList);

        String msg = buildMessage(payment, flags);
        if (batchCommandRequest == false) {
            try {
                AppLogger.info("", "json is:" + toJson(payment));
                AppPreferences.getInstance().setLastTransactionInfo(toJson(payment));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String trackId = TransactionCodes.generateTransactionId();
            AppPreferences.getInstance().setLastTransactionId(trackId);
            String lastAccount = AppPreferences.getInstance().getSelectedAccount();
            TransactionQueries.insertTransaction(Application.getAppContext(), trackId, payment.responseCode, currentYear() + payment.getRrn(), payment.getAuthCode(), System.currentTimeMillis() + "", TransactionCodes.maskCardNumber(payment.track2), "191", null, payment.stan, payment.getRequestId(), blackList, whiteList, null, null, null, null, "0", null, lastAccount);
        }
        return msg;


    }

    /**
     * Rebuilds the stored purchase from PurchaseBackup, with its own trace number, date and time,
     * under a different merchantId value; only the private data is new. It is the only builder
     * that sets flag 1, so requestCode is written with its length prefix and odd pad.
     */
    public static String buildSettlementRequest() {
        network.PurchaseBackup purchase = null;
        try {
            purchase = new network.PurchaseBackup();
        } catch (JSONException e) {
            e.printStackTrace();
            AppLogger.error("", "cant parse purchase persistant data");
        }
        PaymentMessage payment = new PaymentMessage();

        payment.merchantId = "0400";
        payment.requestCode = purchase.getRequestCode();
        payment.responseCode = purchase.getResponseCode();
        payment.requestId = purchase.getRequestId();
        payment.stan = purchase.getStan();
        payment.rrn = purchase.getRrn();
        payment.authCode = purchase.getAuthCode();
        payment.transactionTime = purchase.getTransactionTime();
        payment.depositCode = purchase.getDepositCode();
        payment.pan = purchase.getPan();
        payment.statusCode = purchase.getStatusCode();
        payment.reversalFlag = purchase.getReversalFlag();
        payment.branchCode = buildPrivateData();
        payment.approved = true;

        int[] flags = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0};

        flags[1] = 1;
        flags[2] = 1;
        flags[3] = 1;
        flags[10] = 1;
        flags[11] = 1;
        flags[12] = 1;
        flags[21] = 1;
        flags[23] = 1;
        flags[24] = 1;
        flags[40] = 1;
        flags[41] = 1;
        flags[60] = 1;
        flags[63] = 1;

        return buildMessage(payment, flags);
    }

    /**
     * Reads a reply to the logon, purchase or advice; the same layout as parseMessage.
     */
    public static PaymentMessage parseResponse(String message) {
        return parseMessage(message);
    }

    /**
     * The logon (key exchange) request: a network management message whose reply carries the
     * PIN and MAC keys in field 62 and the switch date in field 61.
     */
    public static String buildLogOn() {
        return buildNetworkRequest();
    }

    /**
     * Same message as buildLogOn; each call takes a fresh trace number.
     */
    public static String buildKeyRequest() {
        return buildLogOn();
    }

    /**
     * Version text sent as tag 04 of the private data.
     */
    private static String version() {
        return "1.1.2";
    }

    /**
     * Month and day as MMdd in Locale.US, used as rrn.
     */
    static String currentMonthDay() {
        SimpleDateFormat sdf = new SimpleDateFormat("MMdd", Locale.US);
        return sdf.format(new Date());
    }

    /**
     * Pads the merchant id from AppPreferences, converted to Latin digits, on the right with
     * spaces to 15 and hex-encodes it. This gives the 30 characters parseMessage expects for flag
     * 41.
     */
    static String getTerminalNumber() {
        String terminal = HexUtil.padRight(PersianUtils.toLatinDigits(orEmpty(AppPreferences.getInstance().getMerchantId(-1))), 15, " ");
        return HexUtil.stringToHex(terminal);
    }

    /** Before the first logon or configuration the terminal has no ids yet. */
    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * NII from AppPreferences, used as depositCode and inside the header.
     */
    static String getMerchantNumber() {
        return AppPreferences.getInstance().getNii();
    }

    /**
     * Makes a one-line JSON summary of a built message, with the card number masked to its first
     * six and last four digits around ***. Needs a d in track2 with at least six characters before
     * it, or substring throws. The Amount entry holds requestId, which the sale builders fill with
     * the padded pcode.
     */
    static String toJson(PaymentMessage purcahes) throws JSONException {
        JSONObject result = new JSONObject();
        String pan = purcahes.getTrack2().substring(0, purcahes.getTrack2().indexOf("d"));
        pan = pan.substring(0, 6) + "***" + pan.substring(pan.length() - 4);
        AppLogger.debug("json pan", pan + "and rnn is:" + purcahes.getReferenceNumber());
        result.put("PAN", pan);
        result.put("ProcessCode", purcahes.getResponseCode());
        result.put("Amount", purcahes.getRequestId());
        result.put("STAN", purcahes.getStan());
        result.put("Date", purcahes.getRrn());
        result.put("Time", purcahes.getAuthCode());
        result.put("CardEntryMode", purcahes.getCardEntryMode());
        result.put("NII", purcahes.getNii());
        result.put("POSConditionCode", purcahes.getPosConditionCode());
        result.put("TerminalNumber", purcahes.getTerminalNumber());
        result.put("MerchantNumber", purcahes.getMerchantNumber());
        return result.toString();
    }

    /**
     * Returns the stored trace number padded to six digits, then stores the next one, wrapping
     * after 999999 to 0. For example, a stored 999999 is returned and 0 is left for the next call.
     */
    static String nextTraceNumber() {
        String result = HexUtil.padLeftZeros(AppPreferences.getInstance().getStan() + "", 6);
        int number = AppPreferences.getInstance().getStan() + 1;
        if (number > 999999) {
            number = 0;
        }
        AppPreferences.getInstance().setStan(number);
        return result;
    }

    /**
     * Pads the terminal id, converted to Latin digits, to eight digits and hex-encodes it. This
     * gives the 16 characters parseMessage reads for flag 40.
     */
    static String getBatchNumber() {
        String batchNumber = HexUtil.padLeftZeros(PersianUtils.toLatinDigits(orEmpty(AppPreferences.getInstance().getTerminalId(-1))), 8);
        return HexUtil.stringToHex(batchNumber);
    }

    /**
     * Time as HHmmss in Locale.US, used as authCode.
     */
    static String currentTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("HHmmss", Locale.US);
        return sdf.format(new Date());
    }

}
