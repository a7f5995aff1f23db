/*
 * Static checks on user-entered strings: emptiness, length bounds, digits only, IP and
 * mobile-number patterns, and a weighted mod-11 check digit shared by the check-digit methods.
 * Methods taking a Context resolve localized messages from ValidationMessages, either returning
 * one or writing it into the first slot of a caller's array.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.resources.ValidationMessages;

public class Validator {

    /**
     * The last character is the check digit for everything before it, e.g. "1236" passes because
     * computeCheckDigit("123") is 6.
     */
    public static boolean hasValidCheckDigit(String code) {
        String substring = code.substring(0, code.length() - 1);
        int digit = computeCheckDigit(substring);
        return digit == Integer.parseInt(code.substring(code.length() - 1));
    }

    public static boolean isFourDigits(String code) {
        return code.length() == 4;
    }

    /**
     * Returns null when the value's length lies within min and max inclusive, otherwise a message
     * built from the label and the violated bound.
     */
    public static String getLengthError(Context context, String value, int min, int max, String label) {
        if (value == null || value.isEmpty()) {
            return context.getString(ValidationMessages.fieldRequired, label);
        } else if (value.length() < min) {
            return context.getString(ValidationMessages.fieldTooShort,label, min);
        } else if (value.length() > max) {
            return context.getString(ValidationMessages.fieldTooLong,label, max);
        }
       return null;
    }

    /**
     * The last two digits of value2 are two check digits: the second-to-last covers value2 without
     * its final two digits, and the last covers value1 followed by value2 without its final digit.
     */
    public static boolean hasValidDoubleCheckDigit(String value1, String value2) {
        String valueTemp1 = value2.substring(0, value2.length() - 2);
        int digit = computeCheckDigit(valueTemp1);
        boolean dig = digit == Integer.parseInt(value2.substring(value2.length() - 2, value2.length() - 1));
        // Parsing as long and back drops leading zeros from both values before they are joined for
        // the second check.
        value1 = Long.parseLong(value1) + "";
        value2 = Long.parseLong(value2) + "";
        String combinedCode = value1 + value2.substring(0, value2.length() - 1);
        int check = computeCheckDigit(combinedCode);
        int toCheck = Integer.parseInt(value2.substring(value2.length() - 1));
        boolean checkdigit = check == toCheck;
        return (dig && checkdigit);
    }

    /**
     * Weights run 2, 3, 4, 5, 6, 7 and then repeat, starting from the rightmost digit; e.g. "123"
     * gives 3*2 + 2*3 + 1*4 = 16, 16 % 11 = 5, and 11 - 5 = 6.
     */
    public static int computeCheckDigit(String id) {
        int sum = 0;
        int factor = 2;
        for (int i = id.length() - 1; i >= 0; i--) {
            int digit = Integer.parseInt(id.charAt(i) + "");
            sum += factor * digit;
            factor = factor%7 == 0 ? 2 : factor + 1;
        }

        int divisor = sum%11;
        // Remainders 0 and 1 both map to 0, so the digit always stays in 0 to 9.
        return (divisor == 0 || divisor == 1) ? 0 : 11 - divisor;
    }

    public static boolean isNumericNonEmpty(String string) {
        if (!isNotBlankIgnoreCase(string))
            return false;

        return TextUtils.isDigitsOnly(string);
    }

    /**
     * The length limit is checked first; any 19-digit value above the long range still fails
     * through the caught parse exception.
     */
    public static boolean isValidLongNumber(String string) {
        if (TextUtils.isEmpty(string))
            return false;
        else if (!TextUtils.isDigitsOnly(string))
            return false;
        else if (string.length() > 19)
            return false;
        try {
            Long.parseLong(string);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * True only for non-null, non-empty text of at most 30 characters.
     */
    public static boolean isShortText(String input) {
        if (input == null)
            return false;
        else if (TextUtils.isEmpty(input))
            return false;
        else return input.length() <= 30;
    }


    public static boolean isIpAddress(String string) {
        return Patterns.IP_ADDRESS.matcher(string).matches();
    }

    /**
     * Only the exact six-zero string counts as the default; empty input also fails.
     */
    public static boolean isNotDefaultCode(String code) {
        if (TextUtils.isEmpty(code))
            return false;
        else return !code.equals("000000");
    }

    public static boolean isMobileNumber(String string) {
        // The pattern must match the whole string, and the length check then keeps only
        // 11-character forms such as "09123456789"; a "98"-prefixed number of 12 characters
        // matches the pattern but is rejected.
        Pattern r = Pattern.compile("(98|0)?9?(0|1|2|3|9)?()\\d{8}");
        Matcher m = r.matcher(string);
        if (!m.matches())
            return false;
        else if (string.length() == 11)
            return true;
        return false;
    }

    public static boolean isNotEmpty(String string) {
        return !TextUtils.isEmpty(string);
    }

    public static boolean isDigitsNonEmpty(String text) {
        if (TextUtils.isEmpty(text))
            return false;
        else if (!TextUtils.isDigitsOnly(text))
            return false;
        return true;
    }

    public static boolean isNotDefaultAccount(String account) {
        if (TextUtils.isEmpty(account))
            return false;
        else return !account.equals("000000000000");
    }

    public static boolean hasText(String string) {
        return !TextUtils.isEmpty(string);
    }

    public static boolean hasValue(String string) {
        return !TextUtils.isEmpty(string);
    }

    // Length must be between 4 and 8
    public static boolean validatePasswordLength(Context context, String password, String[] msgHolder) {
        // The message is written only on failure, so msgHolder must have at least one slot and
        // keeps its old content when validation passes.
        if (TextUtils.isEmpty(password)) {
            msgHolder[0] = context.getString(ValidationMessages.valueRequired);
            return false;
        } else if (password.length() < 4 || password.length() > 8) {
            msgHolder[0] = context.getString(ValidationMessages.invalidLengthRange);
            return false;
        }
        return true;
    }

    // Length must be exactly 8
    public static boolean validateEightDigitCode(Context context, String code, String[] msgHolder) {
        if (TextUtils.isEmpty(code)) {
            msgHolder[0] = context.getString(ValidationMessages.valueRequired);
            return false;
        } else if (code.length() != 8) {
            msgHolder[0] = context.getString(ValidationMessages.invalidLengthEight);
            return false;
        }
        return true;
    }

    /**
     * Returns true for any non-empty string, including one made only of spaces.
     */
    public static boolean isNotBlankIgnoreCase(String input) {
        if (TextUtils.isEmpty(input))
            return false;
        return input != null && !input.equalsIgnoreCase("");
    }

}
