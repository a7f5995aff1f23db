package date;

/**
 * A calendar date as year, month (0-based, as java.util.Calendar gives it) and day of month.
 */
public class DateModel {
    private int year;
    private int month;
    private int day;

    public void setDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }
}
