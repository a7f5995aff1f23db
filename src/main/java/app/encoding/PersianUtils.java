/*
 * Static helpers for Persian display: converting digits between the Latin and Persian sets,
 * grouping numbers, and building date and time strings. Dates are built by setting a Calendar from
 * millis or a yyyyMMdd string and passing it to CalendarConverter, which supplies the date,
 * alternate date or weekday text; clock parts are then appended. Digit conversion relies on both
 * digit tables being indexed by digit value. It also holds small view helpers for dp scaling,
 * screen size, delayed keyboard display and drawable tinting.
 */
package app.encoding;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import calendar.CalendarConverter;
import app.text.TextPadding;

public class PersianUtils {

    /**
     * Index i holds the Persian form of digit i, matching latinDigits at the same index.
     */
    private static String[] persianDigits = {"\u06f0", "\u06f1", "\u06f2", "\u06f3", "\u06f4","\u06f5", "\u06f6", "\u06f7", "\u06f8", "\u06f9"};
    private static String[] latinDigits = {"0", "1", "2", "3", "4","5", "6", "7", "8", "9"};

    public static float dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // 160 dpi is the baseline density, so at 320 dpi 10 dp becomes 20 px.
        float px = dp * (displayMetrics.densityDpi / 160f);
        return px;
    }

    public static String getCurrentDateTimeText(Context context){

        Calendar calendar = Calendar.getInstance();
        CalendarConverter calendarConverter = CalendarConverter.create(context, calendar);

        @SuppressLint("SimpleDateFormat")
        String time = new SimpleDateFormat("HH:mm").format(new Date());

        return calendarConverter.getDate() + " - " + PersianUtils.toPersianDigits(time);

    }

    public static String formatDate(Context context, long time) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        CalendarConverter calendarConverter = CalendarConverter.create(context, calendar);

        return calendarConverter.getDate();
    }

    public static String formatWeekday(Context context, long time){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        CalendarConverter calendarConverter = CalendarConverter.create(context, calendar);
        return calendarConverter.getWeekday();
    }

    public static String formatDateFromYmd(Context context, String ymd){

        Calendar calendar = Calendar.getInstance();

        // ymd must be at least eight chars of digits: chars 0-3 year, 4-5 month, 6-7 day; shorter
        // input throws StringIndexOutOfBoundsException and non-digits NumberFormatException. Month
        // is lowered by one since Calendar months start at zero. Time fields keep the current
        // clock time from getInstance.
        calendar.set(Calendar.YEAR, Integer.parseInt(ymd.substring(0, 4)));
        calendar.set(Calendar.MONTH, Integer.parseInt(ymd.substring(4, 6)) - 1);
        calendar.set(Calendar.DATE, Integer.parseInt(ymd.substring(6, 8)));

        CalendarConverter calendarConverter = CalendarConverter.create(context, calendar);

        return calendarConverter.getDate();
    }

    public static String formatDateAlternate(Context context, String ymd){

        Calendar calendar = Calendar.getInstance();

        // Same yyyyMMdd parsing as formatDateFromYmd, but the alternate date text is returned.
        calendar.set(Calendar.YEAR, Integer.parseInt(ymd.substring(0, 4)));
        calendar.set(Calendar.MONTH, Integer.parseInt(ymd.substring(4, 6)) - 1);
        calendar.set(Calendar.DATE, Integer.parseInt(ymd.substring(6, 8)));

        CalendarConverter calendarConverter = CalendarConverter.create(context, calendar);

        return calendarConverter.getAlternateDate();
    }

    public static String formatTime(String hisTime){
        // Expects at least six chars laid out as HHmmss: "093015" gives "09:30:15".
        return hisTime.substring(0, 2) + ":" + hisTime.substring(2, 4) + ":" + hisTime.substring(4, 6);
    }

    public static String formatShortTime(String hisTime){
        return hisTime.substring(0, 2) + ":" + hisTime.substring(2, 4);
    }

    public static String formatTwoDigits(int number) {

        String result = "";

        // Pads single digits with a leading zero: 7 gives "07", then "۰۷".
        if (number < 10) {
            result = "0" + number;
        } else {
            result = String.valueOf(number);
        }

        return PersianUtils.toPersianDigits(result);

    }

    public static Point getScreenSize(Activity activity) {

        if (activity != null) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();

            display.getSize(size);

            // Returns null when there is no activity, so callers must check.
            return size;

        }else
            return null;
    }

    public static String formatDateTime(Context context, long time) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);

        CalendarConverter calendarConverter = CalendarConverter.create(context, calendar);

        // Hour and minute are padded to width 2 but left in Latin digits, unlike
        // getCurrentDateTimeText.
        return calendarConverter.getDate() + " - " + TextPadding.padStart(calendar.get(Calendar.HOUR_OF_DAY) + "", 2)
                + ":" + TextPadding.padStart(calendar.get(Calendar.MINUTE) + "", 2);
    }

    public static String formatTimeDate(Context context, long time) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);

        return TextPadding.padStart(calendar.get(Calendar.HOUR_OF_DAY) + "", 2)
                + ":" + TextPadding.padStart(calendar.get(Calendar.MINUTE) + "", 2) + " - " + formatWeekday(context, time);
    }

    public static void showKeyboardDelayed(final Context context, final EditText editText) {

        Handler handler = new Handler();
        // The Handler binds to the calling thread's Looper, so this must run on such a thread; the
        // 200 ms delay runs the request later rather than at once.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 200);
    }

    public static Drawable tintDrawable(Context context, int drawableId, int color){

        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        // Wrapping lets DrawableCompat apply the tint on all supported versions.
        drawable = DrawableCompat.wrap(drawable);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            DrawableCompat.setTint(drawable, color);
        else
            drawable.mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        return drawable;

    }

    public static String toLatinDigits(String numberString) {

        String latinNumbers = "";

        if (numberString.length() == 0)
            return "";

        for (int i = 0; i < numberString.length(); i++) {
            char ch = numberString.charAt(i);
            // Only the ten Persian digit chars are mapped; the inner loop finds the matching index
            // and appends the Latin digit.
            if (ch >= '\u06f0' && ch <= '\u06f9') {
                for (int j = 0; j < persianDigits.length; j++) {
                    if (persianDigits[j].equalsIgnoreCase(String.valueOf(ch)))
                        latinNumbers += latinDigits[j];
                }
            }else if (ch == '\u060c'){
                // Arabic comma becomes the Arabic decimal separator
                latinNumbers += '\u066b';
            }else{
                // Anything else, including Latin digits and commas, passes through unchanged.
                latinNumbers += ch;
            }
        }

        return latinNumbers;
    }


    public static String toPersianDigits(String numberString) {

        String persianNumber = "";

        // Empty input returns at once; a null string throws here.
        if (numberString.length() == 0)
            return "";

        for (int i = 0; i < numberString.length(); i++) {

            char ch = numberString.charAt(i);
            if (ch >= '0' && ch <= '9') {
                // The digit value indexes the Persian table: "12:30" gives "۱۲:۳۰".
                int number = Integer.parseInt(String.valueOf(ch));
                persianNumber += persianDigits[number];
            }else if (ch == '\u066b'){
                // Arabic decimal separator is shown as the Arabic comma
                persianNumber += "\u060c";
            }else{
                persianNumber += ch;
            }
        }

        return persianNumber;
    }

    public static String formatNumber(String number){

        double value;

        if (number == null){
            return "0";
        }else{
            // Non-numeric or empty input throws NumberFormatException; only null maps to "0".
            value = Double.parseDouble(number);
        }

        // Groups by threes with no fraction digits, using the default locale's symbols, so
        // "1234567" gives "1,234,567" and a fractional part is rounded away.
        DecimalFormat formatter = new DecimalFormat("###,###,###,###");
        String yourFormattedString = formatter.format(value);

        return yourFormattedString;

    }

}
