package calendar;

import android.content.Context;

import java.util.Locale;

/**
 * A date of the Persian (Jalali) calendar: year, month from 1 (Farvardin) to 12 (Esfand) and day.
 * Building one checks that the date exists.
 */
public class DateInput {

    private final int year;
    private final int month;
    private final int day;

    /**
     * @throws InvalidDateException when the month is outside 1..12 or the day outside that
     *                              month's length (31 for months 1-6, 30 for 7-11, 29 or, in a
     *                              leap year, 30 for Esfand)
     */
    public DateInput(Context context, int year, int month, int day) {
        if (year < CalendarConverter.MIN_YEAR || year > CalendarConverter.MAX_YEAR)
            throw new InvalidDateException("year out of range: " + year);
        if (month < 1 || month > 12)
            throw new InvalidDateException("no month " + month);
        if (day < 1 || day > CalendarConverter.monthLength(year, month))
            throw new InvalidDateException("no day " + day + " in month " + month + " of " + year);
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    /**
     * The date as "yyyy-MM-dd" in Latin digits, e.g. "1403-12-30". It names the day's log file
     * and stamps log uploads, so it holds no character that a file name can't.
     */
    public String getDateString() {
        return String.format(Locale.ENGLISH, "%04d-%02d-%02d", year, month, day);
    }
}
