/*
 * Static helpers that read the device clock in the default time zone through Calendar and
 * Android's DateFormat, returning the current year or formatted date strings.
 */
package util.date;

import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static int getCurrentYear() {

        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.YEAR);
    }

    public static String formatDateTime(long time) {
        // hh is a 12-hour clock, so the trailing a marker tells morning from afternoon.
        return DateFormat.format("yyyy-MM-dd hh:mm:ss a", new Date(time)).toString();
    }

    public static String getCurrentDate()
    {
        // Yields eight digits with no separators, year first, so these strings sort
        // chronologically.
        return DateFormat.format("yyyyMMdd", new Date(System.currentTimeMillis())).toString();
    }


}
