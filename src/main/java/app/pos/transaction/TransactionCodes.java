/*
 * Converts between six-character processing codes, two families of numeric type ids (100x and
 * 211x) and display text, and formats card numbers, dates and generated ids. The mappings are not
 * one-to-one. 180000 and 220000 share one 211x id, so
 * typeIdToCode(codeToTransactionType("220000")) returns 180000, and 2112 and 2115 both give
 * 000000.
 */
package app.pos.transaction;

import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.model.Application;
import calendar.CalendarConverter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TransactionCodes {
    /**
     * Case-insensitive match on the known codes; anything else gives -1, and a null message throws
     * NullPointerException.
     */
    public static int codeToTypeId(String message) {
        if (message.equalsIgnoreCase("000000")) {
            return 1001;
        }
        if (message.equalsIgnoreCase("170000")) {
            return 1004;
        }
        if (message.equalsIgnoreCase("180000")) {
            return 1003;
        }
        if (message.equalsIgnoreCase("220000")) {
            return 1003;
        }
        if (message.equalsIgnoreCase("690002")) {
            return 1013;
        }
        return -1;
    }


    /**
     * Keeps the first six and last four characters of the part before the first lowercase d, e.g.
     * "1234560000009999d123" becomes "123456***9999". Fewer than six characters before the d make
     * substring throw.
     */
    public static String maskCardNumber(String num) {
        String[] splitted = num.split("d");
        String num2 = splitted[0];
        return num2.substring(0, 6) + "***" + num2.substring(num2.length() - 4, num2.length());
    }

    /**
     * Parses yyyyMMdd with SimpleDateFormat, whose default lenient mode rolls out-of-range parts
     * over instead of failing. On ParseException the input string is returned unchanged instead of
     * a converted date.
     */
    public static String formatDate(String date) {
        Date utilDate = null;
        Calendar currentDateTime = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        try {
            utilDate = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return date;
        }
        currentDateTime.setTime(utilDate);
        return CalendarConverter.convert(Application.getContext(), currentDateTime).getDateString();
    }


    /**
     * Reverse of codeToTransactionType; unknown ids give null, not an empty string.
     */
    public static String typeIdToCode(int typeId) {
        if (typeId == 2112 || typeId == 2115) {
            return "000000";
        }
        if (typeId == 2113) {
            return "180000";
        }
        if (typeId == 2114) {
            return "170000";
        }
        if (typeId != 2117) {
            return null;
        }
        return "690002";
    }

    /**
     * Same code set as codeToTypeId, but producing the 211x ids used by typeIdToCode and
     * getTypeName; unmatched codes give -1.
     */
    public static int codeToTransactionType(String code) {
        if (code.equalsIgnoreCase("000000")) {
            return 2112;
        }
        if (code.equalsIgnoreCase("170000")) {
            return 2114;
        }
        if (code.equalsIgnoreCase("180000")) {
            return 2113;
        }
        if (code.equalsIgnoreCase("220000")) {
            return 2113;
        }
        if (code.equalsIgnoreCase("690002")) {
            return 2117;
        }
        return -1;
}

    /**
     * 2141 has a name here but no code in typeIdToCode, and 2115, which maps to 000000 there, gets
     * an empty name here.
     */
    public static String getTypeName(int typeId) {
        if (typeId == 2141) {
            return Application.getContext().getString(R.string.all_transaction);
        }
        if (typeId == 2113) {
            return Application.getContext().getString(R.string.charge);
        }
        if (typeId == 2112) {
            return Application.getContext().getString(R.string.kharid);
        }
        if (typeId == 2114) {
            return Application.getContext().getString(R.string.qabz);
        }
        if (typeId != 2117) {
            return "";
        }
        return Application.getContext().getString(R.string.kala_barg);
    }

    /**
     * Case-sensitive switch, unlike the equalsIgnoreCase converters. For 000000, a non-null phone
     * adds a second symbol after the first; a null code throws NullPointerException.
     */
    public static String getCodeSymbol(String code, String phone) {
        switch (code) {
            case "000000":
                return phone == null ? "خ" : "خ ش";
            case "170000":
                return "ق";
            case "180000":
            case "220000":
                return "ش";
            case "690002":
                return "ک";
            default:
                return "";
        }
    }

    /**
     * Uniqueness rests on the clock: two calls within the same millisecond return the same id.
     */
    public static String generateTransactionId() {
        return "trans" + System.currentTimeMillis();
    }

    /**
     * Unlike codeToTransactionType, 180000 and 220000 get different titles here; unknown codes
     * give an empty string.
     */
    public static String getCodeTitle(String code) {
        switch (code) {
            case "000000":
                return Application.getContext().getString(R.string.purchase);
            case "180000":
                return Application.getContext().getString(R.string.charge);
            case "220000":
                return Application.getContext().getString(R.string.topup_charge2);
            case "170000":
                return Application.getContext().getString(R.string.qabz);
            case "690002":
                return Application.getContext().getString(R.string.kala_barg);
            default:
                return "";
        }
    }

}
