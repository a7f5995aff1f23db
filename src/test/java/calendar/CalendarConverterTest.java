/*
 * Checks a Persian–Gregorian converter against a table of known date pairs, converting each pair
 * both ways. It also checks the display strings for one day and the rejection of Persian dates
 * that do not exist through InvalidDateException. Robolectric is used to supply the Context that
 * the converter and DateInput take.
 */
package calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarConverterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Persian date, Gregorian date: new years, month edges and leap days. */
    private static final int[][] KNOWN = {
            {1402, 1, 1, 2023, 3, 21},
            {1402, 12, 29, 2024, 3, 19},   // last day of a common year
            {1403, 1, 1, 2024, 3, 20},
            {1403, 6, 31, 2024, 9, 21},    // last 31-day month ends
            {1403, 7, 1, 2024, 9, 22},
            {1403, 10, 11, 2024, 12, 31},  // Gregorian year edge
            {1403, 10, 12, 2025, 1, 1},
            {1403, 12, 30, 2025, 3, 20},   // leap day of a leap year
            {1404, 1, 1, 2025, 3, 21},
            {1398, 12, 10, 2020, 2, 29},   // Gregorian leap day
            {1399, 12, 30, 2021, 3, 20},
            {1400, 1, 1, 2021, 3, 21},
    };

    @Test
    public void convertsKnownDatesBothWays() {
        // Each row holds a Persian y/m/d followed by its Gregorian y/m/d. Persian to Gregorian is
        // compared unpadded, e.g. "2024-3-20" for 1403/1/1. The reverse is compared zero-padded as
        // "1403-01-01" through getDateString.
        for (int[] d : KNOWN) {
            CalendarDate g = CalendarConverter.convert(context, new DateInput(context, d[0], d[1], d[2]));
            assertEquals(d[0] + "/" + d[1] + "/" + d[2], d[3] + "-" + d[4] + "-" + d[5],
                    g.getYear() + "-" + g.getMonth() + "-" + g.getDay());

            Calendar calendar = Calendar.getInstance();
            // clear drops the current time so only the fields set next count. The noon hour keeps
            // the moment away from midnight.
            calendar.clear();
            // Calendar months are zero-based, hence d[4] - 1.
            calendar.set(d[3], d[4] - 1, d[5], 12, 0);
            DateInput p = CalendarConverter.convert(context, calendar);
            assertEquals(String.format("%04d-%02d-%02d", d[0], d[1], d[2]), p.getDateString());
        }
    }

    @Test
    public void formatsDayForDisplay() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // 20 March 2025 is the table's leap day 1403/12/30. Both dates are expected
        // slash-separated and zero-padded, and the weekday in Persian.
        calendar.set(2025, Calendar.MARCH, 20);
        CalendarConverter day = CalendarConverter.create(context, calendar);
        assertEquals("1403/12/30", day.getDate());
        assertEquals("2025/03/20", day.getAlternateDate());
        assertEquals("پنجشنبه", day.getWeekday());
    }

    @Test
    public void rejectsDaysThatDoNotExist() {
        // 1402 is a common year, so its month 12 ends on day 29. Month 7 has 30 days, and there is
        // no month 13.
        assertThrows(InvalidDateException.class, () -> new DateInput(context, 1402, 12, 30));
        assertThrows(InvalidDateException.class, () -> new DateInput(context, 1403, 7, 31));
        assertThrows(InvalidDateException.class, () -> new DateInput(context, 1403, 13, 1));
    }
}
