/*
 * Builds outgoing terminal messages and decodes replies, using a 64-entry bitmap that says which
 * fields are present. Each of buildStandardMessage, buildAlternateMessage and buildLocatedMessage
 * fills a PaymentMessage template and a bit array, then hands both to buildMessage. buildMessage
 * concatenates the fields, appends a MAC from CryptoUtils, and prepends a device header and two
 * zero characters. parseMessage works in the other direction: it skips a 70-character header,
 * reads the type and the bitmap, and then consumes fields in index order. The templates advance
 * the stan counter stored in AppPreferences, and buildStatusBlock uses up entries from the stored
 * turn-device list.
 */
package pos.message;

import android.location.Location;
import android.os.Build;

import device.DeviceInfo;
import app.encoding.PersianUtils;
import logging.AppLogger;
import app.settings.AppPreferences;
import app.signing.CryptoUtils;
import app.transactions.TransactionQueries;
import version.VersionHelper;
import ir.co.meldavo.pos.model.Application;
import util.time.TimeRange;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PosMessage {

    /**
     * Serialises a PaymentMessage in this order: the four characters of merchantId, the hex
     * bitmap, then every field whose entry in bitArray is 1, in ascending index order, and finally
     * the MAC. The MAC covers everything from merchantId to the last field. The header and the two
     * zero characters are added after the MAC, so it does not cover them. Fields have no
     * separators, so a reader depends on the bitmap and on each field's width or length prefix.
     * Changing the width of one field shifts every field after it.
     */
    private static String buildMessage(PaymentMessage message, int[] bitArray, Location location) {
        String result = "" + message.merchantId;
        // concatDigits writes one digit per entry, so 64 entries of 0 or 1 give a 64-digit binary
        // string, which binaryStringToHex then converts.
        String bitArrayString = concatDigits(bitArray).trim();
        String hexBuffer = HexUtil.binaryStringToHex(bitArrayString);
        result += hexBuffer.trim();
        // Index 1 is a two-digit length prefix followed by the card number, matching the 18
        // characters that parseMessage consumes for the same index.
        if (bitArray[1] == 1) {
            String field2 = message.cardNumber;
            String length = HexUtil.padLeftZeros(field2.length() + "", 2);
            result += length;
            result += field2;
        }
        if (bitArray[2] == 1) {
            result += message.responseCode;
        }
        if (bitArray[5] == 1) {
            result += message.requestId;
        }
        if (bitArray[6] == 1) {
            result += message.getRrn();
            result += message.getAuthCode();
        }
        // Indices 10, 11 and 12 carry stan, the HHmmss time held in authCode and the MMdd date
        // held in rrn. parseMessage reads the same indices as 6, 6 and 4 characters.
        if (bitArray[10] == 1) {
            result += message.stan;
        }
        if (bitArray[11] == 1) {
            result += message.authCode;
        }
        if (bitArray[12] == 1) {
            result += message.rrn;
        }
        if (bitArray[21] == 1) {
            result += message.transactionTime;
        }
        if (bitArray[23] == 1) {
            result += message.depositCode;
        }
        if (bitArray[24] == 1) {
            result += message.pan;
        }
        // Index 34 appends the length of track2 minus one as a plain decimal number with no
        // padding, then track2 itself. For example, a 38-character track2 writes 37 followed by
        // the 38 characters.
        if (bitArray[34] == 1) {
            String crd = message.track2;
            int length = message.track2.length()-1;
            result += length;
            result += crd;
        }
        if (bitArray[36] == 1) {
            result += message.currency;
        }
        // Indices 40 and 41 carry statusCode and reversalFlag, which the templates fill from the
        // stored terminal id and the merchant id padded to 15 characters.
        if (bitArray[40] == 1) {
            result += message.statusCode;
        }
        if (bitArray[41] == 1) {
            result += message.reversalFlag;
        }
        // Index 47 chooses its block by responseCode: 000300 appends buildIdBlock and 000330
        // appends buildStatusBlock with the given location. Any other code appends nothing, even
        // when the bit is set.
        if (bitArray[47] == 1) {
            if (message.responseCode.equalsIgnoreCase("000300")) {
                result += buildIdBlock();
            } else if (message.responseCode.equalsIgnoreCase("000330")) {
                result += buildStatusBlock(location);
            }
        }
        if (bitArray[51] == 1) {
            result += message.receiptText;
        }
        if (bitArray[60] == 1) {
            result += message.branchCode;
        }
        // Index 61 appends only the four-digit byte count of the hex-decoded branchCode, not the
        // data itself.
        if (bitArray[61] == 1) {
            int length = HexUtil.decodeHexBytes(message.branchCode).length;
            String field61 = HexUtil.padLeftZeros(length+"",4);
            result += field61;
        }
        // dueDate is a hex string, so its byte count is half its length. For example, 20 hex
        // digits give a count of 10, padded to four digits, followed by the 20 digits.
        if (bitArray[62] == 1) {
            int length = message.dueDate.length() / 2;
            String field62 =  HexUtil.padLeftZeros(length+"",4);
            result += field62;
            result += message.dueDate;
        }
        AppLogger.log("", "message without mac : " + result);
        message.getRequestCode();
        String mac = null;
        // getBytes() without a charset uses the platform default. The whole byte range is
        // encrypted with the key from hexStringToBytes, and the hex form of the result becomes the
        // MAC.
        byte[] bytes= result.getBytes();
        try {
            mac = HexUtil.bytesToHex(CryptoUtils.encrypt(bytes, 0, bytes.length, HexUtil.hexStringToBytes("MAC_KEY_HEX_PLACEHOLDER")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When the message type is 0800, a fixed MAC string replaces the computed one.
        if (message.merchantId.equalsIgnoreCase("0800")) {
            mac =  "303546344438374234";
        }
        AppLogger.log("***********","mac is:"+mac);
        result += mac;
        AppLogger.log("meessage is:",result);
        // The header widths of 30, 20 and 20 add up to 70, the same prefix length that
        // parseMessage skips on replies.
        String prefix = buildDeviceHeader();
        result = prefix + result;
        int packet_length = result.length();
        // two zero bytes in front of the message
        byte[] sizeBytes = new byte[2];
        sizeBytes[0] = 0;
        sizeBytes[1] = 0;

        // new String over two zero bytes with the default charset gives two U+0000 characters in
        // front of the header.
        String sizeString = new String(sizeBytes);
        result = sizeString + result;
        return result;
    }

    /**
     * Expands each hex character into four binary digits through hexDigitToBits, then keeps the
     * first 64 as ints. For example, "2238000000C10001" begins 0010 0010 0011 1000, which sets
     * indices 2, 6, 10, 11 and 12. Fewer than 16 hex characters make charAt throw
     * StringIndexOutOfBoundsException. A non-hex character makes hexDigitToBits return null,
     * StringBuilder appends that as "null", and parseInt then throws NumberFormatException.
     */
    private static int[] toBitArray(String hex) {
        int[] bitArray = new int[64];
        StringBuilder binary = new StringBuilder();
        char[] chars = hex.toCharArray();
        for (int i = 0, length = chars.length; i < length; i++) {
            binary.append(hexDigitToBits("" + chars[i]));
        }

        for (int i = 0; i < 64; i++) {
            bitArray[i] = Integer.parseInt("" + binary.toString().charAt(i));
        }

        return bitArray;
    }

    /**
     * Decodes a reply in this order: the 70-character header is dropped, then the 4-character
     * type, the 16-digit hex bitmap, and the fields in ascending index order. A field is read only
     * when its bit is set and enough characters remain. When too few remain, the field is left
     * unset and nothing is consumed, so later fields read from the same position. Length prefixes
     * go through Integer.parseInt, and a non-digit prefix throws NumberFormatException, which is
     * not caught here.
     */
    public static ApiResponse parseMessage(String aMessage) {
        final int prefixLength = 70;
        ApiResponse apiResponse = new ApiResponse();
        // A message shorter than 70 characters leaves extract empty, so every later read is
        // skipped and none of the fields here is assigned.
        String extract = stripPrefix(aMessage, prefixLength);
        // extract field one
        if (extract.length() >= 4) {
            apiResponse.messageType = extract.substring(0, 4);
            extract = extract.substring(4, extract.length());
        }
        // extract field two
        int[] fields = new int[64];

        // With fewer than 16 characters left, fields stays all zeros and no further field is read.
        if (extract.length() >= 16) {
            fields = toBitArray(extract.substring(0, 16));
            extract = extract.substring(16, extract.length());
        }

        // Consumes 18 characters: the 2-digit length, then the 16-character value.
        if (fields[1] == 1) {
                    if (extract.length() >= 18) {
                        apiResponse.pan = extract.substring(2, 18);
                        extract = extract.substring(18, extract.length());
                    }
        }

        if (fields[2] == 1) {
            if (extract.length() >= 6) {
                apiResponse.processingCode = extract.substring(0, 6);
                extract = extract.substring(6, extract.length());
            }
        }

        if (fields[3] == 1) {
            if (extract.length() >= 12) {
                apiResponse.amount = extract.substring(0, 12);
                extract = extract.substring(12, extract.length());
            }
        }

        // Index 6 is a fixed 10-character field.
        if (fields[6] == 1) {
            if (extract.length() >= 10) {
                apiResponse.transmissionDateTime = extract.substring(0, 10);
                extract = extract.substring(10);
            }
        }

        if (fields[10] == 1) {
            if (extract.length() >= 6) {
                apiResponse.stan = extract.substring(0, 6);
                extract = extract.substring(6, extract.length());
            }
        }

        if (fields[11] == 1) {
            if (extract.length() >= 6) {
                apiResponse.localTime = extract.substring(0, 6);
                extract = extract.substring(6, extract.length());
            }
        }

        if (fields[12] == 1) {
            if (extract.length() >= 4) {
                apiResponse.localDate = extract.substring(0, 4);
                extract = extract.substring(4, extract.length());
            }
        }

        if (fields[21] == 1) {
            if (extract.length() >= 4) {
                apiResponse.expiryDate = extract.substring(0, 4);
                extract = extract.substring(4, extract.length());
            }
        }

        if (fields[23] == 1) {
            if (extract.length() >= 4) {
                apiResponse.nii = extract.substring(0, 4);
                extract = extract.substring(4, extract.length());
            }
        }

        if (fields[24] == 1) {
            if (extract.length() >= 2) {
                apiResponse.posConditionCode = extract.substring(0, 2);
                extract = extract.substring(2, extract.length());
            }
        }

        // Indices 36 and 37 are 12 characters each and pass through packedHexToString before they
        // are stored.
        if (fields[36] == 1) {
            if (extract.length() >= 12) {
                apiResponse.rrn = HexUtil.packedHexToString(extract.substring(0,12));
                extract = extract.substring(12, extract.length());
            }
        }

        if (fields[37] == 1) {
            if (extract.length() >= 12) {
                apiResponse.authId = HexUtil.packedHexToString(extract.substring(0,12));
                extract = extract.substring(12, extract.length());
            }
        }

        // Index 38 is a two-character responseCode.
        if (fields[38] == 1) {
            if (extract.length() >= 2) {
                apiResponse.responseCode = extract.substring(0, 2);
                extract = extract.substring(2, extract.length());
            }
        }

        if (fields[40] == 1) {
            if (extract.length() >= 8) {
                apiResponse.terminalId = extract.substring(0, 8);
                extract = extract.substring(8, extract.length());
            }
        }

        if (fields[41] == 1) {
            if (extract.length() >= 15) {
                apiResponse.merchantId = extract.substring(0, 15);
                extract = extract.substring(15, extract.length());
            }
        }

        // The layout of index 47 depends on processingCode from index 2. When that is absent, or
        // is not one of the three codes, the block is not consumed and index 60 reads from its
        // characters.
        if (fields[47] == 1 && apiResponse.processingCode != null) {
            if (apiResponse.processingCode.equalsIgnoreCase("000312")) {
                // In the 000312 layout, a three-digit total length is read and dropped. Six
                // sub-fields follow, going to dataOne through dataSix, with length prefixes of 2,
                // 3, 2, 2, 2 and 2 digits. For example, "05ABCDE" gives dataOne ABCDE.
                if (extract.length() >= 3) {
                    // length of all data
                    Integer.parseInt(extract.substring(0, 3));
                    extract = extract.substring(3);
                }

                if (extract.length() >= 2) {
                    int len = Integer.parseInt(extract.substring(0, 2));
                    extract = extract.substring(2);
                    // When a sub-field is longer than the data left, it is skipped, but its prefix
                    // has already been consumed. The next prefix is then read from the start of
                    // that sub-field's data.
                    if (len >= 0 && extract.length() >= len) {
                        apiResponse.dataOne = extract.substring(0, len);
                        extract = extract.substring(len);
                    }
                }

                if (extract.length() >= 3) {
                    int len = Integer.parseInt(extract.substring(0, 3));
                    extract = extract.substring(3);
                    if (len >= 0 && extract.length() >= len) {
                        apiResponse.dataTwo = extract.substring(0, len);
                        extract = extract.substring(len);
                    }
                }

                if (extract.length() >= 2) {
                    int len = Integer.parseInt(extract.substring(0, 2));
                    extract = extract.substring(2);
                    if (len >= 0 && extract.length() >= len) {
                        apiResponse.dataThree = extract.substring(0, len);
                        extract = extract.substring(len);
                    }
                }

                if (extract.length() >= 2) {
                    int len = Integer.parseInt(extract.substring(0, 2));
                    extract = extract.substring(2);
                    if (len >= 0 && extract.length() >= len) {
                        apiResponse.dataFour = extract.substring(0, len);
                        extract = extract.substring(len);
                    }
                }

                if (extract.length() >= 2) {
                    int len = Integer.parseInt(extract.substring(0, 2));
                    extract = extract.substring(2);
                    if (len >= 0 && extract.length() >= len) {
                        apiResponse.dataFive = extract.substring(0, len);
                        extract = extract.substring(len);
                    }
                }

                if (extract.length() >= 2) {
                    int len = Integer.parseInt(extract.substring(0, 2));
                    extract = extract.substring(2);
                    if (len >= 0 && extract.length() >= len) {
                        apiResponse.dataSix = extract.substring(0, len);
                        extract = extract.substring(len);
                    }
                }
            } else if (apiResponse.processingCode.equalsIgnoreCase("000300")) {
                // In the 000300 layout, a three-digit total length bounds temp, a copy of the
                // block. Entries are cut from temp while extract is advanced by the same amounts,
                // so the two stay aligned. With no length present, len stays 0 and nothing is
                // read.
                String temp = null;
                int len = 0;
                if (extract.length() >= 3) {
                    // length of all data
                    len = Integer.parseInt(extract.substring(0, 3));
                    extract = extract.substring(3);
                }
                // A negative total length, or one that runs past the data, returns here with the
                // fields read so far, so indices 60 to 62 are not read.
                if (len < 0 || len > extract.length()) {
                    return apiResponse;
                }
                temp = extract.substring(0, len);

                // Each entry is a two-digit length followed by that many characters; the first
                // goes to dataOne and the second to dataSeven. For example, "01306123456" followed
                // by "03ABC" gives a total of 13, dataOne 123456 and dataSeven ABC.
                if (temp.length() >= 2) {
                    int keyLen = Integer.parseInt(temp.substring(0, 2));
                    extract = extract.substring(2);
                    temp = temp.substring(2);
                    if (keyLen >= 0 && temp.length() >= keyLen) {
                        apiResponse.dataOne = temp.substring(0, keyLen);
                        extract = extract.substring(keyLen);
                        temp = temp.substring(keyLen);
                    }
                }

                if (temp.length() >= 2) {
                    int keyLen = Integer.parseInt(temp.substring(0, 2));
                    extract = extract.substring(2);
                    temp = temp.substring(2);
                    if (keyLen >= 0 && temp.length() >= keyLen) {
                        apiResponse.dataSeven = temp.substring(0, keyLen);
                        extract = extract.substring(keyLen);
                        temp = temp.substring(keyLen);
                    }
                }

            } else if (apiResponse.processingCode.equalsIgnoreCase("000330")) {
                // The 000330 layout is read exactly like 000300, into dataOne and dataSeven.
                String temp = null;
                int len = 0;
                if (extract.length() >= 3) {
                    // length of all data
                    len = Integer.parseInt(extract.substring(0, 3));
                    extract = extract.substring(3);
                }

                if (len < 0 || len > extract.length()) {
                    return apiResponse;
                }
                temp = extract.substring(0, len);

                if (temp.length() >= 2) {
                    int keyLen = Integer.parseInt(temp.substring(0, 2));
                    extract = extract.substring(2);
                    temp = temp.substring(2);
                    if (keyLen >= 0 && temp.length() >= keyLen) {
                        apiResponse.dataOne = temp.substring(0, keyLen);
                        extract = extract.substring(keyLen);
                        temp = temp.substring(keyLen);
                    }
                }

                if (temp.length() >= 2) {
                    int keyLen = Integer.parseInt(temp.substring(0, 2));
                    extract = extract.substring(2);
                    temp = temp.substring(2);
                    if (keyLen >= 0 && temp.length() >= keyLen) {
                        apiResponse.dataSeven = temp.substring(0, keyLen);
                        extract = extract.substring(keyLen);
                        temp = temp.substring(keyLen);
                    }
                }
            }
        }

        // The index 60 length counts bytes, each two hex digits. For example, "0003ABCDEF" gives
        // byteLen 3 and len 6, stores ABCDEF and consumes 10 characters.
        if (fields[60] == 1) {
            if (extract.length() >= 4) {
                // length of all data (bytes)
                int byteLen = Integer.parseInt(extract.substring(0, 4));
                // number of hex digits
                int len = 2*byteLen;
                if (len >= 0 && len + 4 <= extract.length()) {
                    apiResponse.additionalData = extract.substring(4, len + 4);
                    extract = extract.substring(len + 4, extract.length());
                }
            }
        }

        // Index 61 is a four-digit key length followed by two keys of that length, and only 16 and
        // 32 are handled. For example, "0016" followed by 32 characters gives keyOne and keyTwo of
        // 16 each. Any other length, or too few characters, leaves both keys unset, and the four
        // digits are still consumed.
        if (fields[61] == 1) {
            int keyLen = 0;
            if (extract.length() >= 4) {
                keyLen = Integer.parseInt(extract.substring(0, 4));
                extract = extract.substring(4, extract.length());
            }

            if (keyLen == 16) {
                // key one + key two
                if (extract.length() >= 32) {
                    apiResponse.keyOne = extract.substring(0, 16);
                    String tempKey = extract.substring(16, extract.length());
                    apiResponse.keyTwo = tempKey.substring(0, 16);
                    extract = tempKey.substring(16, tempKey.length());
                }
            }
            else if (keyLen == 32) {
                // key one + key two
                if (extract.length() >= 64) {
                    apiResponse.keyOne = extract.substring(0, 32);
                    String tempKey = extract.substring(32, extract.length());
                    apiResponse.keyTwo = tempKey.substring(0, 32);
                    extract = tempKey.substring(32, tempKey.length());
                }
            }
        }

        // Index 62 takes everything that remains, with no length check.
        if (fields[62] == 1) {
            apiResponse.rawField62 = extract;
        }

        return apiResponse;
    }

    /**
     * Maps a single hex character of either case to its four-digit binary string. Any other input,
     * including a string longer than one character, returns null.
     */
    private static String hexDigitToBits(String x) {

        if ((x.equalsIgnoreCase("0")) == true) {
            return "0000";
        }
        if ((x.equalsIgnoreCase("1")) == true) {
            return "0001";
        }
        if ((x.equalsIgnoreCase("2")) == true) {
            return "0010";
        }
        if ((x.equalsIgnoreCase("3")) == true) {
            return "0011";
        }
        if ((x.equalsIgnoreCase("4")) == true) {
            return "0100";
        }
        if ((x.equalsIgnoreCase("5")) == true) {
            return "0101";
        }
        if ((x.equalsIgnoreCase("6")) == true) {
            return "0110";
        }
        if ((x.equalsIgnoreCase("7")) == true) {
            return "0111";
        }
        if ((x.equalsIgnoreCase("8")) == true) {
            return "1000";
        }
        if ((x.equalsIgnoreCase("9")) == true) {
            return "1001";
        }
        if ((x.equalsIgnoreCase("A") == true) || (x.equalsIgnoreCase("a") == true)) {
            return "1010";
        }
        if ((x.equalsIgnoreCase("B") == true) || (x.equalsIgnoreCase("b") == true)) {
            return "1011";
        }
        if ((x.equalsIgnoreCase("C") == true) || (x.equalsIgnoreCase("c") == true)) {
            return "1100";
        }
        if ((x.equalsIgnoreCase("D") == true) || (x.equalsIgnoreCase("d") == true)) {
            return "1101";
        }
        if ((x.equalsIgnoreCase("E") == true) || (x.equalsIgnoreCase("e") == true)) {
            return "1110";
        }
        if ((x.equalsIgnoreCase("F") == true) || (x.equalsIgnoreCase("f") == true)) {
            return "1111";
        }

        return null;
    }

    /**
     * Appends each entry's decimal form in order, for example {0,1,1} to "011". Values other than
     * 0 or 1 would add extra characters and change the length of the bitmap string.
     */
    private static String concatDigits(int[] bitArray) {
        String allBitsString = "";
        int len = bitArray.length;
        for (int i = 0; i < len; i++) {
            String num = bitArray[i] + "";
            allBitsString += num;
        }
        return allBitsString;
    }


    /**
     * Both entries hold the app's version name. The layout is a three-digit total length, then a
     * two-digit length before each value. For example, a five-character version gives prefixes of
     * 05 and a total of 5+2+5+2, which is 14, written as 014.
     */
    private static String buildIdBlock() {
        String result = "";

        String pin = VersionHelper.getVersionName(Application.getContext())+"";
        String fieldFour = HexUtil.padLeftZeros(pin.length()+"",2);

        String crd = VersionHelper.getVersionName(Application.getContext())+"";
        String fieldFive = HexUtil.padLeftZeros(pin.length()+"",2);
        result += HexUtil.padLeftZeros((pin+fieldFour+crd+fieldFive).length()+"",3);
        result += fieldFour;
        result += pin;
        result += fieldFive;
        result += crd;
        return result;
    }

    /**
     * Builds a key-value block in which each entry is a two-digit key length, the key name, a
     * two-digit value length and the value. A two-digit entry count comes first, and the whole
     * block is then prefixed with its three-digit total length. Values come from AppPreferences,
     * the last stored transaction, the app version and the location, and turn on/off pairs are
     * taken from the stored turn-device list.
     */
    private static String buildStatusBlock(Location myLocation) {
        final String pinKeyName = "PaperRollCount";
        final String crdKeyName = "PrintCount";
        final String prvKeyName = "LastTxnDateTime";
        final String txcKeyName = "TurnOnDateTime";
        final String tnfKeyName = "TurnOffDateTime";
        final String trnKeyName = "TransactionCount";
        final String latKeyName = "Latitude";
        final String lgnKeyName = "Longitude";
        final String apvKeyName = "AppVersion";
        final String cfvKeyName = "ConfigVersion";
        String result = "";

        // roll count
        String pinKey = HexUtil.padLeftZeros(pinKeyName.length()+"",2);
        String pin = ""+ AppPreferences.getInstance().getRollCount();
        String len = pin.length()+"";
        String fieldSix = HexUtil.padLeftZeros(len,2);

        // print count
        String crdKey = HexUtil.padLeftZeros(crdKeyName.length()+"",2);
        String crd = ""+AppPreferences.getInstance().getPrintCount();
        String len1 = crd.length()+"";
        String fieldEight = HexUtil.padLeftZeros(len1,2);

        // last transaction date time
        String prvKey = HexUtil.padLeftZeros(prvKeyName.length()+"",2);

        String prv;
        DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

        // The stored value is read as epoch milliseconds by Long.parseLong, and a non-numeric
        // value throws NumberFormatException. With no transaction, the current time is used. The
        // pattern yyyyMMddHHmmss with Locale.US gives 14 ASCII digits.
        String lastTransactionTime = TransactionQueries.findLastTransactionString(Application.getContext());
        if (lastTransactionTime != null) {
            Date date =  new Date(Long.parseLong(lastTransactionTime));
            prv = df.format(date);
        } else{
            Date d = new Date();
            prv = df.format(d);
        }
        String len2 = prv.length()+"";
        String fieldTen = HexUtil.padLeftZeros(len2,2);

        List<TimeRange> list = AppPreferences.getInstance().getTurnDevices();

        String lof = "";
        // count starts at 8 for the fixed entries: roll count, print count, last transaction time,
        // transaction count, latitude, longitude, app version and config version. It grows by 2
        // for each turn on/off pair.
        int count = 8;
        // Each pair takes the head of the list and adds 65 characters: 2+14+2+14 for the
        // TurnOnDateTime part and 2+15+2+14 for the TurnOffDateTime part. The 750 test runs before
        // each pair is added, so after 11 pairs (715 characters) a twelfth is still added,
        // reaching 780. That gives at most 12 pairs and a count of at most 32.
        while (lof.length() < 750 && list.size() > 0) {
            String txnKey = HexUtil.padLeftZeros(txcKeyName.length()+"",2);
            // The TurnOnDateTime value comes from the range's end time and the TurnOffDateTime
            // value from its start time.
            String txnr = df.format(new Date(list.get(0).getEndTime()));
            String lentxn = txnr.length()+"";
            String fieldTwelve = HexUtil.padLeftZeros(lentxn,2);

            String tfcKey = HexUtil.padLeftZeros(tnfKeyName.length()+"",2);
            String turnOff = df.format(new Date(list.get(0).getStartTime()));
            String lentf = turnOff.length()+"";
            String fieldFourteen = HexUtil.padLeftZeros(lentf,2);

            lof = lof+txnKey+txcKeyName+fieldTwelve+txnr+tfcKey+tnfKeyName+fieldFourteen+turnOff;

            list.remove(0);
            count+=2;
        }

        // update turn devices with items remaining
        AppPreferences.getInstance().setTurnDevicesTemp(list);

        // txn count
        String trnKey = HexUtil.padLeftZeros(trnKeyName.length()+"",2);
        String trn = AppPreferences.getInstance().getTransactionCount()+"";
        String fieldSixteen = HexUtil.padLeftZeros(trn.length()+"",2);

        // lat
        String latKey = HexUtil.padLeftZeros(latKeyName.length()+"",2);
        // Without a location, both coordinates are sent as 0.0. Otherwise the value is the default
        // string form of a double, whose length varies, which is why the prefix is computed.
        String lat = "0.0";
        if(myLocation!=null){
            lat= myLocation.getLatitude()+"";
        }
        String fieldEighteen = HexUtil.padLeftZeros(lat.length()+"",2);


        String lgnKey = HexUtil.padLeftZeros(lgnKeyName.length()+"",2);
        String lng = "0.0";
        if(myLocation!=null){
            lng= myLocation.getLongitude()+"";
        }
        String fieldTwenty = HexUtil.padLeftZeros(lng.length()+"",2);


        String apvKey = HexUtil.padLeftZeros(apvKeyName.length()+"",2);
        String apv = VersionHelper.getVersionName(Application.getContext())+"";
        String fieldTwentTwo = HexUtil.padLeftZeros(apv.length()+"",2);


        String cfvKey = HexUtil.padLeftZeros(cfvKeyName.length()+"",2);
        // The config version is always the one-character value 1.
        String cfv = 1+"";
        String fieldTwentyFour = HexUtil.padLeftZeros(cfv.length()+"",2);

        // Entries are joined in a fixed order, with the turn on/off pairs placed between the last
        // transaction time and the transaction count.
        result = HexUtil.padLeftZeros(count+"",2) + pinKey + pinKeyName + fieldSix + pin +
                crdKey + crdKeyName + fieldEight + crd + prvKey + prvKeyName + fieldTen + prv +
                lof +
                trnKey + trnKeyName + fieldSixteen + trn +
                latKey + latKeyName + fieldEighteen + lat +
                lgnKey + lgnKeyName + fieldTwenty + lng +
                apvKey + apvKeyName + fieldTwentTwo + apv+
                cfvKey + cfvKeyName + fieldTwentyFour + cfv;
        // total size of fields
        result = HexUtil.padLeftZeros(result.length()+"",3) + result;

        return result;
    }

    /**
     * Builds the 000300 request, whose index 47 carries the version block from buildIdBlock.
     * Indices 2, 6, 10, 11, 12, 40, 41, 47 and 63 are set, and index 0 keeps the array default of
     * 0. The binary bitmap string therefore starts 0010001000111000.
     */
    public static String buildStandardMessage(boolean isTMS){
        PaymentMessage paymentMessage = createStandardTemplate();

        int[] bitArray = new int[64];
        bitArray[1] = 0;
        bitArray[2] = 1;
        bitArray[3] = 0;
        bitArray[4] = 0;
        bitArray[5] = 0;
        bitArray[6] = 1;
        bitArray[7] = 0;
        bitArray[8] = 0;
        bitArray[9] = 0;
        bitArray[10] = 1;
        bitArray[11] = 1;
        bitArray[12] = 1;
        bitArray[13] = 0;
        bitArray[14] = 0;
        bitArray[15] = 0;
        bitArray[16] = 0;
        bitArray[17] = 0;
        bitArray[18] = 0;
        bitArray[19] = 0;
        bitArray[20] = 0;
        bitArray[21] = 0;
        bitArray[22] = 0;
        bitArray[23] = 0;
        bitArray[24] = 0;
        bitArray[25] = 0;
        bitArray[26] = 0;
        bitArray[27] = 0;
        bitArray[28] = 0;
        bitArray[29] = 0;
        bitArray[30] = 0;
        bitArray[31] = 0;
        bitArray[32] = 0;
        bitArray[33] = 0;
        bitArray[34] = 0;
        bitArray[35] = 0;
        bitArray[36] = 0;
        bitArray[37] = 0;
        bitArray[38] = 0;
        bitArray[39] = 0;
        bitArray[40] = 1;
        bitArray[41] = 1;
        bitArray[42] = 0;
        bitArray[43] = 0;
        bitArray[44] = 0;
        bitArray[45] = 0;
        bitArray[46] = 0;
        bitArray[47] = 1;
        bitArray[48] = 0;
        bitArray[49] = 0;
        bitArray[50] = 0;
        bitArray[51] = 0;
        bitArray[52] = 0;
        bitArray[53] = 0;
        bitArray[54] = 0;
        bitArray[55] = 0;
        bitArray[56] = 0;
        bitArray[57] = 0;
        bitArray[58] = 0;
        bitArray[59] = 0;
        bitArray[60] = 0;
        bitArray[61] = 0;
        bitArray[62] = 0;
        bitArray[63] = 1;

        return buildMessage(paymentMessage, bitArray, null);
    }

    /**
     * Each call takes a trace number from nextTraceNumber, so building a message advances the
     * stored stan. The time and date fields are read from the clock at the moment of the call.
     */
    private static PaymentMessage createStandardTemplate() {
        PaymentMessage paymentMessage = new PaymentMessage();
        paymentMessage.merchantId = "0304";
        paymentMessage.responseCode = "000300";
        paymentMessage.stan = nextTraceNumber();
        paymentMessage.rrn = formatMonthDay();
        paymentMessage.authCode = formatTime();
        paymentMessage.transactionTime = "0021";
        paymentMessage.depositCode = getTerminalId();
        paymentMessage.statusCode = getTransactionCounter();
        paymentMessage.reversalFlag = buildTerminalCounter();
        paymentMessage.encryptedPin = buildIdBlock();
        paymentMessage.approved = true;
        return paymentMessage;
    }

    /**
     * Uses the same bitmap as buildStandardMessage except that index 47 is clear, so no block
     * follows index 41. The template carries 000312 as responseCode.
     */
    public static String buildAlternateMessage(boolean isTMS) {
        PaymentMessage paymentMessage = createAlternateTemplate();

        int[] bitArray = new int[64];
        bitArray[1] = 0;
        bitArray[2] = 1;
        bitArray[3] = 0;
        bitArray[4] = 0;
        bitArray[5] = 0;
        bitArray[6] = 1;
        bitArray[7] = 0;
        bitArray[8] = 0;
        bitArray[9] = 0;
        bitArray[10] = 1;
        bitArray[11] = 1;
        bitArray[12] = 1;
        bitArray[13] = 0;
        bitArray[14] = 0;
        bitArray[15] = 0;
        bitArray[16] = 0;
        bitArray[17] = 0;
        bitArray[18] = 0;
        bitArray[19] = 0;
        bitArray[20] = 0;
        bitArray[21] = 0;
        bitArray[22] = 0;
        bitArray[23] = 0;
        bitArray[24] = 0;
        bitArray[25] = 0;
        bitArray[26] = 0;
        bitArray[27] = 0;
        bitArray[28] = 0;
        bitArray[29] = 0;
        bitArray[30] = 0;
        bitArray[31] = 0;
        bitArray[32] = 0;
        bitArray[33] = 0;
        bitArray[34] = 0;
        bitArray[35] = 0;
        bitArray[36] = 0;
        bitArray[37] = 0;
        bitArray[38] = 0;
        bitArray[39] = 0;
        bitArray[40] = 1;
        bitArray[41] = 1;
        bitArray[42] = 0;
        bitArray[43] = 0;
        bitArray[44] = 0;
        bitArray[45] = 0;
        bitArray[46] = 0;
        bitArray[47] = 0;
        bitArray[48] = 0;
        bitArray[49] = 0;
        bitArray[50] = 0;
        bitArray[51] = 0;
        bitArray[52] = 0;
        bitArray[53] = 0;
        bitArray[54] = 0;
        bitArray[55] = 0;
        bitArray[56] = 0;
        bitArray[57] = 0;
        bitArray[58] = 0;
        bitArray[59] = 0;
        bitArray[60] = 0;
        bitArray[61] = 0;
        bitArray[62] = 0;
        bitArray[63] = 1;

        return buildMessage(paymentMessage, bitArray, null);
    }

    /**
     * Returns the stored getNiiTms value, which the templates put in depositCode for index 23.
     */
    private static String getTerminalId() {
        return AppPreferences.getInstance().getNiiTms();
    }

    /**
     * Returns the current stan, passed to padLeftZeros with width 6, and stores the next value.
     * The counter wraps after 999999: a stored 999999 is returned as is, and 0 is saved for the
     * next call.
     */
    private static String nextTraceNumber() {
        String traceNumber = HexUtil.padLeftZeros(AppPreferences.getInstance().getStan() + "", 6);

        int stan = AppPreferences.getInstance().getStan();
        stan++;
        if (stan > 999999) {
            stan = 0;
        }

        AppPreferences.getInstance().setStan(stan);
        return traceNumber;
    }

    /**
     * Reads the stored terminal id with -1 as the argument. null becomes an empty string before it
     * goes through toLatinDigits.
     */
    private static String getTransactionCounter() {
        String terminalId = AppPreferences.getInstance().getTerminalId(-1);
        return PersianUtils.toLatinDigits(terminalId == null ? "" : terminalId);
    }

    /**
     * HHmmss with Locale.US gives six ASCII digits, the width parseMessage expects at index 11.
     */
    private static String formatTime() {
        return new SimpleDateFormat("HHmmss", Locale.US).format(new Date());
    }

    /**
     * Uses the same bitmap as buildStandardMessage, but the template's 000330 code makes index 47
     * carry buildStatusBlock. myLocation may be null, in which case both coordinates are sent as
     * 0.0.
     */
    public static String buildLocatedMessage(Location myLocation) {
        PaymentMessage paymentMessage = createLocatedTemplate(myLocation);
        int[] bitArray = new int[64];
        bitArray[1] = 0;
        bitArray[2] = 1;
        bitArray[3] = 0;
        bitArray[4] = 0;
        bitArray[5] = 0;
        bitArray[6] = 1;
        bitArray[7] = 0;
        bitArray[8] = 0;
        bitArray[9] = 0;
        bitArray[10] = 1;
        bitArray[11] = 1;
        bitArray[12] = 1;
        bitArray[13] = 0;
        bitArray[14] = 0;
        bitArray[15] = 0;
        bitArray[16] = 0;
        bitArray[17] = 0;
        bitArray[18] = 0;
        bitArray[19] = 0;
        bitArray[20] = 0;
        bitArray[21] = 0;
        bitArray[22] = 0;
        bitArray[23] = 0;
        bitArray[24] = 0;
        bitArray[25] = 0;
        bitArray[26] = 0;
        bitArray[27] = 0;
        bitArray[28] = 0;
        bitArray[29] = 0;
        bitArray[30] = 0;
        bitArray[31] = 0;
        bitArray[32] = 0;
        bitArray[33] = 0;
        bitArray[34] = 0;
        bitArray[35] = 0;
        bitArray[36] = 0;
        bitArray[37] = 0;
        bitArray[38] = 0;
        bitArray[39] = 0;
        bitArray[40] = 1;
        bitArray[41] = 1;
        bitArray[42] = 0;
        bitArray[43] = 0;
        bitArray[44] = 0;
        bitArray[45] = 0;
        bitArray[46] = 0;
        bitArray[47] = 1;
        bitArray[48] = 0;
        bitArray[49] = 0;
        bitArray[50] = 0;
        bitArray[51] = 0;
        bitArray[52] = 0;
        bitArray[53] = 0;
        bitArray[54] = 0;
        bitArray[55] = 0;
        bitArray[56] = 0;
        bitArray[57] = 0;
        bitArray[58] = 0;
        bitArray[59] = 0;
        bitArray[60] = 0;
        bitArray[61] = 0;
        bitArray[62] = 0;
        bitArray[63] = 1;

        return buildMessage(paymentMessage, bitArray, myLocation);
    }

    /**
     * Same as the standard template but with 000312 and no block stored in encryptedPin.
     */
    private static PaymentMessage createAlternateTemplate() {
        PaymentMessage paymentMessage = new PaymentMessage();
        paymentMessage.merchantId = "0304";
        paymentMessage.responseCode = "000312";
        paymentMessage.stan = nextTraceNumber();
        paymentMessage.rrn = formatMonthDay();
        paymentMessage.authCode = formatTime();
        paymentMessage.transactionTime = "0021";
        paymentMessage.depositCode = getTerminalId();
        paymentMessage.statusCode = getTransactionCounter();
        paymentMessage.reversalFlag = buildTerminalCounter();
        paymentMessage.approved = true;
        return paymentMessage;
    }

    /**
     * buildStatusBlock runs here and again inside buildMessage for index 47. Each run reads
     * getTurnDevices, takes up to 12 pairs and passes the rest to setTurnDevicesTemp.
     */
    private static PaymentMessage createLocatedTemplate(Location location) {
        PaymentMessage paymentMessage = new PaymentMessage();
        paymentMessage.merchantId = "0304";
        paymentMessage.responseCode = "000330";
        paymentMessage.stan = nextTraceNumber();
        paymentMessage.rrn = formatMonthDay();
        paymentMessage.authCode = formatTime();
        paymentMessage.transactionTime = "0021";
        paymentMessage.depositCode = getTerminalId();
        paymentMessage.statusCode = getTransactionCounter();
        paymentMessage.reversalFlag = buildTerminalCounter();
        paymentMessage.encryptedPin = buildStatusBlock(location);
        paymentMessage.approved = true;
        return paymentMessage;
    }

    /**
     * MMdd with Locale.US gives four ASCII digits, the width parseMessage expects at index 12.
     */
    private static String formatMonthDay() {
        return new SimpleDateFormat("MMdd", Locale.US).format(new Date());
    }

    /**
     * The device serial number is logged, then passed to padLeftZeros with width 14 before the
     * header pads it further.
     */
    private static String deviceSerialId() {
        String result = DeviceInfo.getInstance().getSerialNumber();
        AppLogger.log("", "device serial id : " + result);
        result = HexUtil.padLeftZeros(result, 14);
        return result;
    }

    /**
     * Reads the stored merchant id, turns null into an empty string, applies toLatinDigits and
     * pads to 15. That width matches the 15 characters parseMessage reads at index 41.
     */
    private static String buildTerminalCounter() {
       String terminalCounter = AppPreferences.getInstance().getMerchantId(-1);
        String nice = PersianUtils.toLatinDigits(terminalCounter == null ? "" : terminalCounter);
        String donuts = HexUtil.padLeftZeros(nice, 15);
        return donuts;
    }

    /**
     * Joins the serial, Build.BRAND and Build.MODEL, each passed to padRight with widths 30, 20
     * and 20.
     */
    private static String buildDeviceHeader() {
        String result = HexUtil.padRight(deviceSerialId(), 30, " ") + HexUtil.padRight(Build.BRAND, 20, " ") + HexUtil.padRight(Build.MODEL,20," ");
        return result;
    }

    /**
     * Returns everything after the first prefixLength characters. A message exactly that long
     * gives an empty string, and a shorter one also returns an empty string instead of throwing.
     */
    private static String stripPrefix(String message, int prefixLength) {
        if (message.length() < prefixLength) {
            return "";
        }
        return message.substring(prefixLength, message.length());
    }

}
