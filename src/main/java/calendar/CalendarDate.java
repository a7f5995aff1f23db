package calendar;

/**
 * A Gregorian date; the month counts from 1 (January) as in {@link DateInput}, so it goes into
 * {@code java.util.Calendar.MONTH} as {@code getMonth() - 1}.
 */
public class CalendarDate {

    private final int year;
    private final int month;
    private final int day;

    CalendarDate(int year, int month, int day) {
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
}
