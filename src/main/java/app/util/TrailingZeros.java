/*
 * Removes trailing zeros from a decimal string by counting them from the end, then
 * integer-dividing the parsed value by ten raised to that count.
 */
package app.util;

public class TrailingZeros {
    public static String stripTrailingZeros(String str) {
        int numberOfTrailingZeros = countTrailingZeros(str);
        int divisor = 1;
        for (int i = 0; i < numberOfTrailingZeros; i++) {
            divisor *= 10;
        }
        int number = Integer.parseInt(str);
        // E.g. "1200" has two zeros, so the divisor is 100 and 1200/100 gives "12"; leading zeros
        // also vanish through parsing.
        int result = number / divisor;
        return result + "";
    }

    public static int countTrailingZeros(String str) {
        int count = 0;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(str.length() - 1 - i);
            if (c == '0') {
                count++;
            } else {
                break;
            }
        }
        return count;
    }
}
