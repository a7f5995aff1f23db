package ir.co.meldavo.pos.view.setting.report;

import static ir.co.meldavo.pos.StartSupport.*;
import static ir.co.meldavo.pos.view.setting.report.ReportRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.NumberPicker;

import java.util.Calendar;

import calendar.CalendarConverter;
import calendar.DateInput;
import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.setting.subtransaction.SubTransactionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.transactions.TransactionQueries;
import ir.co.meldavo.pos.view.form.DateFormActivity;
import ir.co.meldavo.pos.view.setting.SettingResultActivity;

/**
 * The period of a report: both of its ends belong to it, the instant before and the one after do
 * not; the daily report's period is the whole day picked.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportPeriodTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private long begin;
    private long end;

    @Before
    public void setUp() {
        terminal(folder.getRoot());
        begin = today(0, 0);
        end = begin + DAY - 1;
        approved(PURCHASE, begin - 1, "1000", "000001", "000000000001");
        approved(PURCHASE, begin, "2000", "000002", "000000000002");
        approved(PURCHASE, end, "3000", "000003", "000000000003");
        approved(PURCHASE, end + 1, "4000", "000004", "000000000004");
    }

    @After
    public void tearDown() {
        done();
    }

    @Test
    public void theReportQueriesTakeBothEndsOfThePeriodAndNothingOutside() {
        Cursor rows = TransactionQueries.querySwitchTransactions(app(), 2112, begin, end, 0);
        assertEquals(2, rows.getCount());
        rows.close();

        Cursor sum = TransactionQueries.querySummaryBySwitch(app(), begin, end, 2141, 0);
        assertTrue(sum.moveToFirst());
        assertEquals("2", sum.getString(sum.getColumnIndexOrThrow("count")));
        assertEquals(5000, sum.getLong(sum.getColumnIndexOrThrow("totalAmount")));
        sum.close();

        Cursor inner = TransactionQueries.querySwitchTransactions(app(), 2112, begin + 1, end - 1, 0);
        assertEquals("a period that leaves both out", 0, inner.getCount());
        inner.close();
    }

    @Test
    public void theDailyReportCoversTheWholeDayPicked() {
        DateFormActivity form = openFrom(openShopMenu(), 22027, DateFormActivity.class);
        form.OnConfirm(null);
        SettingResultActivity screen = next(SettingResultActivity.class);
        waitUntil(5000, () -> rows(screen).contains("000000000002"));

        String rows = rows(screen);
        assertTrue("the first instant of the day: " + rows, rows.contains("000000000002"));
        assertTrue("the last instant of the day: " + rows, rows.contains("000000000003"));
        assertFalse(rows, rows.contains("000000000001") || rows.contains("000000000004"));
    }

    /** Opens the start date's picker, sets a Persian year, month (1-12) and day, and confirms. */
    private static Dialog pick(DateFormActivity form, int year, int month, int day) {
        form.findViewById(R.id.et_1).performClick();
        Dialog picker = shownDialog();
        ((NumberPicker) picker.findViewById(R.id.year_picker)).setValue(year);
        ((NumberPicker) picker.findViewById(R.id.month_picker)).setValue(month - 1);
        ((NumberPicker) picker.findViewById(R.id.day_picker)).setValue(day);
        picker.findViewById(R.id.dismis).performClick();
        return picker;
    }

    @Test
    public void theStartIsPickedOnThePersianCalendar() {
        DateFormActivity form = openFrom(openShopMenu(), 22004, DateFormActivity.class);
        Calendar yesterday = Calendar.getInstance();
        yesterday.setTimeInMillis(begin - DAY);
        DateInput persian = CalendarConverter.convert(app(), yesterday);

        // Mehr (month 7) has 30 days: the picker refuses the 31st and keeps the date
        pick(form, persian.getYear(), 7, 31);
        assertTrue("the date message", textOf(shownDialog()).contains("تاریخ"));
        shownDialog().dismiss();

        pick(form, persian.getYear(), persian.getMonth(), persian.getDay());
        form.OnConfirm(null);
        Intent report = awaitStarted(SubTransactionActivity.class, 2000);
        assertEquals("yesterday at 00:00", begin - DAY, report.getLongExtra(TypeFaceActivity.KEY_BEGIN_DATE, 0));
        assertEquals(end, report.getLongExtra(TypeFaceActivity.KEY_END_DATE, 0));
    }
}
