package app.text;

/**
 * Left padding of numbers for fixed-width text, e.g. hours and minutes.
 */
public final class TextPadding {

    private TextPadding() {
    }

    /** Pads text on the left with '0' up to length characters: ("7", 2) gives "07". */
    public static String padStart(String text, int length) {
        StringBuilder result = new StringBuilder(length);
        for (int i = text.length(); i < length; i++)
            result.append('0');
        return result.append(text).toString();
    }
}
