/*
 * Runs the shop menu's period reports and the support menu's hardware and connection reports on a
 * terminal seeded with seven transactions. Five approved ones fall within today, one declined
 * purchase falls today and one approved purchase falls yesterday. Each test opens its screen,
 * checks the counts, sums or fields shown, and then confirms to print. The shared helpers report
 * and printed are static, so other tests in this package can open the same reports and check
 * printing the same way.
 */
package ir.co.meldavo.pos.view.setting.report;

import static ir.co.meldavo.pos.StartSupport.*;
import static ir.co.meldavo.pos.view.setting.report.ReportRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pos.sdk.printer.POIPrinterManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import device.DeviceInfo;
import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.view.form.DateFormActivity;
import ir.co.meldavo.pos.view.setting.SettingResultActivity;
import ir.co.meldavo.pos.view.setting.subtransaction.SubTransactionActivity;
import listitems.TransactionItem;
import transactionlist.TransactionListFragment;

/**
 * The reports of the shop and support menus (JOBS 15, 18), over today's transactions: the
 * sub-transaction tabs, the summary and daily reports, the hardware and connection reports; each
 * shown and printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /**
     * Gives each test a fresh root folder, which setUp hands to terminal, so no stored
     * transactions carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // The terminal must be set up before the transactions are added, because they are stored
        // under the root folder that this call receives.
        terminal(folder.getRoot());
        // The five approved rows of today give the expected totals used below: purchases 125,000 +
        // 200,000 = 325,000, and all five together 325,000 + 50,000 + 70,000 + 90,000 = 535,000.
        approved(PURCHASE, today(9, 0), "125000", "000111", "000000001111");
        approved(PURCHASE, today(10, 0), "200000", "000222", "000000002222");
        approved(CHARGE, today(11, 0), "50000", "000333", "000000003333");
        approved(BILL, today(12, 0), "70000", "000444", "000000004444");
        approved(KALA_BARG, today(13, 0), "90000", "000555", "000000005555");
        // declined today, and approved yesterday: in no successful report of today
        transaction(PURCHASE, today(14, 0), "300000", "000666", "000000006666", "51", "0");
        // One unit before the start of today, so this approved purchase belongs to yesterday and
        // must be left out of every report of today's period.
        approved(PURCHASE, today(0, 0) - 1, "400000", "000777", "000000007777");
    }

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so that state left by one test does not
        // leak into the next.
        done();
    }

    /**
     * Treats the newest receipt file from before the print as the baseline for awaitReceipt, so
     * only a receipt written by this print can satisfy the assertion.
     */
    static void printed(Runnable print) {
        File before = POIPrinterManager.getLastReceipt();
        print.run();
        assertNotNull("the report is printed", awaitReceipt(before));
    }

    /** Shop menu entry, the date form with today's period as it opens, preview. */
    static <T extends Activity> T report(int entry, Class<T> screen) {
        DateFormActivity form = openFrom(openShopMenu(), entry, DateFormActivity.class);
        // Confirms the date form without editing it, so the report uses the period the form opens
        // with; next then returns the screen that this confirm starts.
        form.OnConfirm(null);
        return next(screen);
    }

    /**
     * Gives the reference numbers in the fragment's item order, so an assertion on this list
     * checks both which rows are present and how they are sorted.
     */
    static List<String> rrns(TransactionListFragment tab) {
        List<String> out = new ArrayList<>();
        for (TransactionItem item : tab.getItems())
            out.add(item.getRow().getReferenceNumber());
        return out;
    }

    @Test
    public void subTransactionReportListsThePeriodPerTabAndPrints() {
        // Entry 22004 opens the tabbed list of today's transactions.
        SubTransactionActivity screen = report(22004, SubTransactionActivity.class);
        ViewPager pager = screen.findViewById(R.id.viewpager);
        assertEquals(5, ((TabLayout) screen.findViewById(R.id.tabs)).getTabCount());

        // Tab 0 holds all five approved transactions of today. Tab 1 holds the two purchases, and
        // each other tab holds one transaction. The declined purchase and yesterday's purchase
        // appear in none of them.
        int[] expected = {5, 2, 1, 1, 1};
        for (int tab = 0; tab < 5; tab++) {
            pager.setCurrentItem(tab);
            // getItem on a FragmentPagerAdapter returns the fragment for that position. The items
            // load in the background, so waitUntil polls the item count before the assertion reads
            // it.
            TransactionListFragment list = (TransactionListFragment) ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(tab);
            final int want = expected[tab];
            waitUntil(5000, () -> list.getItems().size() == want);
            assertEquals("tab " + tab + ": " + rrns(list), want, list.getItems().size());
        }
        pager.setCurrentItem(1);
        TransactionListFragment purchases = (TransactionListFragment) ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(1);
        // The 10:00 purchase (000000002222) comes before the 09:00 one, so the list shows the
        // newest first.
        assertEquals("newest first", List.of("000000002222", "000000001111"), rrns(purchases));
        androidx.recyclerview.widget.RecyclerView rowsView = purchases.getView().findViewById(R.id.recycleView);
        // The RecyclerView creates its rows only after measure and layout, so textOf would find no
        // amounts without this step.
        layOut(rowsView);
        // Digits on screen can be Persian, so they are turned into Latin digits before the amounts
        // with their thousands separators are matched.
        String shown = app.encoding.PersianUtils.toLatinDigits(textOf(rowsView));
        assertTrue(shown, shown.contains("200,000") && shown.contains("125,000"));

        printed(() -> screen.OnConfirm(null));
    }

    @Test
    public void summaryReportCountsAndSumsPerProcessCodeAndPrints() {
        // Entry 22026 opens the per-type summary, which counts and sums today's approved
        // transactions for each type.
        SettingResultActivity screen = report(22026, SettingResultActivity.class);
        // The rows fill in later, so the test waits until the purchase label appears before
        // reading them.
        waitUntil(5000, () -> rows(screen).contains(screen.getString(R.string.kharid)));

        String rows = rows(screen);
        // Each row reads label, count and sum on separate lines. For purchases, 2 transactions
        // give 125,000 + 200,000 = 325,000.
        assertTrue(rows, rows.contains(screen.getString(R.string.kharid) + "\n2\n325,000\n"));
        assertTrue(rows, rows.contains(screen.getString(R.string.charge) + "\n1\n50,000\n"));
        assertTrue(rows, rows.contains(screen.getString(R.string.qabz) + "\n1\n70,000\n"));
        assertTrue(rows, rows.contains(screen.getString(R.string.kala_barg) + "\n1\n90,000\n"));
        // all of the period: 5 transactions, 535,000
        assertTrue(rows, rows.contains("\n5\n") && rows.contains("535,000"));
        // 300,000 is the declined purchase and 400,000 is yesterday's. Neither amount may appear
        // in any row or in the total.
        assertFalse("yesterday's and declined purchases stay out", rows.contains("300,000") || rows.contains("400,000"));

        printed(() -> screen.OnConfirm(null));
    }

    @Test
    public void dailyReportListsTheDaysTransactionsWithTheirTotalAndPrints() {
        // Entry 22027 opens the day's list, one row per transaction plus a count and total.
        SettingResultActivity screen = report(22027, SettingResultActivity.class);
        // The row with the last reference number added signals that the list has finished filling.
        waitUntil(5000, () -> rows(screen).contains("000000005555"));

        String rows = rows(screen);
        for (String rrn : new String[]{"000000001111", "000000002222", "000000003333", "000000004444", "000000005555"})
            assertTrue(rrn + " in " + rows, rows.contains(rrn));
        // 000000006666 is the declined purchase and 000000007777 is yesterday's, so both must be
        // absent.
        assertFalse(rows, rows.contains("000000006666") || rows.contains("000000007777"));
        assertTrue(rows, rows.contains("\n5\n") && rows.contains("535,000"));

        printed(() -> screen.OnConfirm(null));
    }

    @Test
    public void hardwareReportShowsAndPrints() {
        // Entry 22011 of the support menu shows device details. It needs no date form, so the
        // screen opens directly.
        SettingResultActivity screen = openFrom(openSupportMenu(), 22011, SettingResultActivity.class);

        String rows = rows(screen);
        assertTrue(rows, rows.contains(Build.MODEL));
        assertTrue(rows, rows.contains(DeviceInfo.getInstance().getSerialNumber()));

        printed(() -> screen.OnConfirm(null));
        // Unlike a one-time result screen, this screen must stay open after printing so it can be
        // printed again.
        assertFalse("the screen stays for another print", screen.isFinishing());
    }

    @Test
    public void connectionReportShowsAndPrints() {
        // Entry 22014 shows the terminal and merchant identifiers and the host address that the
        // terminal fixture configures.
        SettingResultActivity screen = openFrom(openSupportMenu(), 22014, SettingResultActivity.class);

        String rows = rows(screen);
        assertTrue(rows, rows.contains(TERMINAL_ID));
        assertTrue(rows, rows.contains(MERCHANT_ID));
        assertTrue(rows, rows.contains("127.0.0.1"));

        printed(() -> screen.OnConfirm(null));
    }
}
