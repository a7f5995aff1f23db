package calendar;

import android.content.Context;

import java.util.Calendar;
import java.util.Locale;

import ir.co.meldavo.pos.R;

/**
 * Converts between the Gregorian calendar of {@link java.util.Calendar} and the Persian (Jalali)
 * calendar. Leap years follow the table of years at which the 33-year leap pattern shifts (valid
 * up to Persian year 3177); dates go through their Julian day number.
 *
 * An instance made by {@link #create} formats one day for display.
 */
public class CalendarConverter {

    static final int MIN_YEAR = 1;
    static final int MAX_YEAR = 3177;

    /** Persian years at which the 33-year leap pattern shifts. */
    private static final int[] BREAKS = {-61, 9, 38, 199, 426, 686, 756, 818, 1111, 1181, 1210,
            1635, 2060, 2097, 2192, 2262, 2324, 2394, 2456, 3178};

    private final Context context;
    private final DateInput persian;
    private final CalendarDate gregorian;
    private final int dayOfWeek;

    private CalendarConverter(Context context, Calendar calendar) {
        this.context = context;
        this.persian = convert(context, calendar);
        this.gregorian = new CalendarDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
        this.dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
    }

    /** Formats the day of the given calendar. */
    public static CalendarConverter create(Context context, Calendar calendar) {
        return new CalendarConverter(context, calendar);
    }

    /** The Persian date of the calendar's day. */
    public static DateInput convert(Context context, Calendar calendar) {
        int jdn = gregorianToJdn(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
        int[] jalali = jdnToJalali(jdn);
        return new DateInput(context, jalali[0], jalali[1], jalali[2]);
    }

    /** The Gregorian date of a Persian date. */
    public static CalendarDate convert(Context context, DateInput date) {
        int[] g = jdnToGregorian(jalaliToJdn(date.getYear(), date.getMonth(), date.getDay()));
        return new CalendarDate(g[0], g[1], g[2]);
    }

    /** The Persian date as "yyyy/MM/dd", e.g. "1403/12/30". */
    public String getDate() {
        return String.format(Locale.ENGLISH, "%04d/%02d/%02d", persian.getYear(), persian.getMonth(), persian.getDay());
    }

    /** The Gregorian date as "yyyy/MM/dd", e.g. "2025/03/20". */
    public String getAlternateDate() {
        return String.format(Locale.ENGLISH, "%04d/%02d/%02d", gregorian.getYear(), gregorian.getMonth(), gregorian.getDay());
    }

    /** The Persian name of the weekday. */
    public String getWeekday() {
        return context.getResources().getStringArray(R.array.persian_weekdays)[dayOfWeek - Calendar.SUNDAY];
    }

    /** Days in a Persian month: 31 in months 1-6, 30 in 7-11, 29 in Esfand or 30 in a leap year. */
    static int monthLength(int year, int month) {
        if (month <= 6)
            return 31;
        if (month <= 11)
            return 30;
        return isLeapYear(year) ? 30 : 29;
    }

    static boolean isLeapYear(int year) {
        return leapInfo(year)[0] == 0;
    }

    /**
     * For a Persian year: {years since the last leap year (0 in a leap year), the Gregorian year
     * in which it begins, the day of March on which it begins}.
     */
    private static int[] leapInfo(int jy) {
        if (jy < BREAKS[0] || jy >= BREAKS[BREAKS.length - 1])
            throw new InvalidDateException("year out of range: " + jy);
        int gy = jy + 621;
        int leapJ = -14;
        int jp = BREAKS[0];
        int jump = 0;
        for (int i = 1; i < BREAKS.length; i++) {
            int jm = BREAKS[i];
            jump = jm - jp;
            if (jy < jm)
                break;
            leapJ += div(jump, 33) * 8 + div(mod(jump, 33), 4);
            jp = jm;
        }
        int n = jy - jp;
        leapJ += div(n, 33) * 8 + div(mod(n, 33) + 3, 4);
        if (mod(jump, 33) == 4 && jump - n == 4)
            leapJ++;
        int leapG = div(gy, 4) - div((div(gy, 100) + 1) * 3, 4) - 150;
        int march = 20 + leapJ - leapG;
        if (jump - n < 6)
            n = n - jump + div(jump + 4, 33) * 33;
        int leap = mod(mod(n + 1, 33) - 1, 4);
        if (leap == -1)
            leap = 4;
        return new int[]{leap, gy, march};
    }

    private static int jalaliToJdn(int jy, int jm, int jd) {
        int[] info = leapInfo(jy);
        return gregorianToJdn(info[1], 3, info[2]) + (jm - 1) * 31 - div(jm, 7) * (jm - 7) + jd - 1;
    }

    private static int[] jdnToJalali(int jdn) {
        int gy = jdnToGregorian(jdn)[0];
        int jy = gy - 621;
        int[] info = leapInfo(jy);
        int k = jdn - gregorianToJdn(gy, 3, info[2]);
        if (k >= 0) {
            if (k <= 185)
                return new int[]{jy, 1 + div(k, 31), mod(k, 31) + 1};
            k -= 186;
        } else {
            jy--;
            k += 179;
            if (info[0] == 1)
                k++;
        }
        return new int[]{jy, 7 + div(k, 30), mod(k, 30) + 1};
    }

    private static int gregorianToJdn(int gy, int gm, int gd) {
        int d = div((gy + div(gm - 8, 6) + 100100) * 1461, 4) + div(153 * mod(gm + 9, 12) + 2, 5) + gd - 34840408;
        return d - div(div(gy + 100100 + div(gm - 8, 6), 100) * 3, 4) + 752;
    }

    private static int[] jdnToGregorian(int jdn) {
        int j = 4 * jdn + 139361631;
        j = j + div(div(4 * jdn + 183187720, 146097) * 3, 4) * 4 - 3908;
        int i = div(mod(j, 1461), 4) * 5 + 308;
        int gd = div(mod(i, 153), 5) + 1;
        int gm = mod(div(i, 153), 12) + 1;
        int gy = div(j, 1461) - 100100 + div(8 - gm, 6);
        return new int[]{gy, gm, gd};
    }

    private static int div(int a, int b) {
        return a / b;
    }

    private static int mod(int a, int b) {
        return a - (a / b) * b;
    }
}
