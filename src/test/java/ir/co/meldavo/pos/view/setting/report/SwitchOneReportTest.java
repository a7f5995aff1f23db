/*
 * Runs one complete purchase with a purchase ID on a switch type 1 terminal, through the purchase
 * screen, PIN entry and the payment rig. It then finds the stored row for that purchase and checks
 * that it is reachable everywhere reports reach it. First it is reprinted by reference number and
 * by tracking number. Then it is counted in the summary, listed in the daily report, and listed
 * alone in the purchase tab of the sub-transaction report. The report, printed and rrns helpers
 * come from ReportsTest by static import, so these checks follow the same steps as there.
 */
package ir.co.meldavo.pos.view.setting.report;

import static ir.co.meldavo.pos.StartSupport.*;
import static ir.co.meldavo.pos.view.setting.report.ReportRig.*;
import static ir.co.meldavo.pos.view.setting.report.ReportsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.settings.AppPreferences;
import app.transactions.ReportRow;
import app.transactions.TransactionQueries;
import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.kharid.KharidActivity;
import ir.co.meldavo.pos.view.qabz.PaymentRig;
import ir.co.meldavo.pos.view.qabz.PinPad;
import ir.co.meldavo.pos.view.setting.SettingFormActivity;
import ir.co.meldavo.pos.view.setting.SettingResultActivity;
import ir.co.meldavo.pos.view.setting.subtransaction.SubTransactionActivity;
import transactionlist.TransactionListFragment;

/**
 * On a switch type 1 terminal, a purchase made through the purchase screen against the switch
 * stand-in is found by its numbers for a reprint and counted in the reports (JOBS 4, 14, 15).
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchOneReportTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set only once the test has started the payment rig, so tearDown stops it only if it is
     * running.
     */
    private PaymentRig rig;

    @After
    public void tearDown() {
        // Stops the rig before done, so its server is not left running if an assertion fails
        // partway through.
        if (rig != null)
            rig.stop();
        done();
    }

    @Test
    public void purchaseWithIdIsReprintedByItsNumbersAndCountedInTheReports() throws Exception {
        // The second argument selects switch type 1, and PaymentRig.start(1) must be started for
        // the same switch type.
        terminal(folder.getRoot(), 1);
        rig = PaymentRig.start(1);
        // These extras open the purchase screen the same way its home tile does: with a card
        // track, activity type 1001, and a purchase ID of the type REQUEST_CODE_3004.
        Intent tile = new Intent(app(), KharidActivity.class)
                .putExtra(TypeFaceActivity.KEY_TRACK2, PaymentRig.TRACK2)
                .putExtra(TypeFaceActivity.KEY_ACTIVITY_TYPE, 1001)
                .putExtra(TypeFaceActivity.KEY_PURCHASE_WITH_ID, true)
                .putExtra(TypeFaceActivity.KEY_PURCHASE_WITH_ID_TYPE, TypeFaceActivity.REQUEST_CODE_3004);
        KharidActivity purchase = open(KharidActivity.class, tile);
        ((EditText) purchase.findViewById(R.id.et_purchase_id)).setText("1234567890123");
        ((EditText) purchase.findViewById(R.id.et_amount)).setText("730000");
        purchase.findViewById(R.id.et_pin).performClick();
        // Typing the PIN sends the purchase; nextStarted waits for the screen the purchase starts
        // after it completes, so the stored row can be read afterwards.
        PinPad.type(PaymentRig.PIN);
        PaymentRig.nextStarted(purchase);

        // The last transaction ID in the preferences points to the row this purchase just stored.
        ReportRow row = TransactionQueries.findByTransId(app(), AppPreferences.getInstance().getLastTransactionId());
        assertEquals("00", row.getResponseCode());
        assertEquals("the purchase ID is kept for its reprint", "1234567890123", row.getBillNo());
        // Each entry holds the menu entry, the number to type, and the other number, which the
        // result screen must show. The purchase is searched by RRN and must show its STAN, then
        // searched by STAN and must show its RRN.
        String[][] reprints = {{"22003", row.getReferenceNumber(), row.getStan()}, {"22005", row.getStan(), row.getReferenceNumber()}};
        for (String[] reprint : reprints) {
            SettingFormActivity form = openFrom(openShopMenu(), Integer.parseInt(reprint[0]), SettingFormActivity.class);
            ((EditText) form.findViewById(R.id.et_1)).setText(reprint[1]);
            form.OnConfirm(null);
            SettingResultActivity screen = next(SettingResultActivity.class);
            assertTrue(rows(screen), rows(screen).contains(reprint[2]) && rows(screen).contains("730,000"));
            printed(() -> screen.OnConfirm(null));
        }

        SettingResultActivity summary = report(22026, SettingResultActivity.class);
        waitUntil(5000, () -> rows(summary).contains(summary.getString(R.string.kharid)));
        // This is the only transaction on the terminal, so purchases show a count of 1 and a sum
        // of 730,000.
        assertTrue(rows(summary), rows(summary).contains(summary.getString(R.string.kharid) + "\n1\n730,000\n"));
        SettingResultActivity daily = report(22027, SettingResultActivity.class);
        waitUntil(5000, () -> rows(daily).contains(row.getReferenceNumber()));
        assertTrue(rows(daily), rows(daily).contains(row.getReferenceNumber()) && rows(daily).contains("730,000"));
        SubTransactionActivity tabs = report(22004, SubTransactionActivity.class);
        ViewPager pager = tabs.findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        TransactionListFragment purchases = (TransactionListFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1);
        // Tab 1 is the purchase tab, and with this single transaction it must hold exactly one
        // item, whose reference number is this purchase's.
        waitUntil(5000, () -> purchases.getItems().size() == 1);
        assertEquals(List.of(row.getReferenceNumber()), rrns(purchases));
    }
}
