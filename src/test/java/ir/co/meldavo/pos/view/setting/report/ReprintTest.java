/*
 * Tests the shop menu's reprint entries over three approved transactions of today: two purchases
 * and one charge. One path picks a receipt type from a dialog and reprints the last receipt of
 * that type. The other path types a reference or tracking number into a form, finds the matching
 * transaction and prints it. Receipts are read back as PNG bitmaps, so two prints can be compared
 * pixel by pixel. Invalid numbers are rejected on the form itself, with a message and without
 * starting the result screen.
 */
package ir.co.meldavo.pos.view.setting.report;

import static ir.co.meldavo.pos.StartSupport.*;
import static ir.co.meldavo.pos.view.setting.report.ReportRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.pos.sdk.printer.POIPrinterManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import ir.co.meldavo.pos.R;
import statusstore.AdviceFlags;
import ir.co.meldavo.pos.view.setting.SettingFormActivity;
import ir.co.meldavo.pos.view.setting.SettingResultActivity;
import ir.co.meldavo.pos.view.setting.ShopSettingActivity;

/**
 * Reprints from the shop menu (JOBS 14): the last receipt of a type, and a receipt found by its
 * reference number (RRN, 12 digits) or tracking number (STAN, 6 digits).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReprintTest {

    /**
     * Gives each test a fresh root for the terminal's stored data.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // The terminal must be set up first, because the transactions added below are stored under
        // this folder.
        terminal(folder.getRoot());
        approved(PURCHASE, today(9, 0), "125000", "000111", "000000001111");
        approved(PURCHASE, today(10, 0), "200000", "000222", "000000002222");
        approved(CHARGE, today(11, 0), "50000", "000333", "000000003333");
    }

    @After
    public void tearDown() {
        done();
    }

    /** Shop menu, "reprint last receipt", the purchase type: the last purchase's screen. */
    private SettingResultActivity lastPurchase() {
        ShopSettingActivity shop = openShopMenu();
        tap(shop, 22002);
        // Tapping entry 22002 does not start a screen. It shows a dialog that lists the receipt
        // types to choose from.
        Dialog types = shownDialog();
        assertNotNull("the receipt types are offered", types);
        ListView list = types.findViewById(R.id.dialog_lv_items);
        // Position 0 of the dialog's list is the purchase type used by this test. The click's
        // effect is posted to the main looper, so the looper must be idled before the next screen
        // starts.
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return next(SettingResultActivity.class);
    }

    private static File print(SettingResultActivity screen) {
        // The newest receipt file from before the print is the baseline, so the file returned must
        // be a new one written by this confirm.
        File before = POIPrinterManager.getLastReceipt();
        screen.OnConfirm(null);
        File receipt = awaitReceipt(before);
        assertNotNull("the reprint writes a receipt", receipt);
        return receipt;
    }

    static Bitmap png(File file) {
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            // Decoding the receipt file into a Bitmap lets tests compare size and pixels. An
            // IOException is rethrown as an AssertionError, so the test fails instead of needing a
            // throws clause.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void reprintOfTheLastReceiptGivesTheSameReceiptAgain() {
        // the purchases' own receipts came out whole, so no logo is owed at the head of the next one
        AdviceFlags.setPrintShaparak(false);
        SettingResultActivity screen = lastPurchase();
        String rows = rows(screen);
        assertTrue(rows, rows.contains("000000002222"));
        assertFalse("the older purchase is not the last one", rows.contains("000000001111"));
        // The 10:00 purchase (000000002222) is the newest purchase, so the screen shows it and not
        // the 09:00 one.
        Bitmap first = png(print(screen));

        // Opens the reprint flow again from the shop menu and prints a second time, to show that
        // reprinting does not change the receipt.
        Bitmap second = png(print(lastPurchase()));

        // 384 is the pixel width the receipt must have; sameAs then requires the second print to
        // match the first in size, configuration and every pixel.
        assertEquals(384, first.getWidth());
        assertTrue("the reprint is the same receipt", first.sameAs(second));
    }

    /** Shop menu entry 22003 (RRN) or 22005 (STAN), the number typed and confirmed. */
    private SettingFormActivity typed(int entry, String number) {
        SettingFormActivity form = openFrom(openShopMenu(), entry, SettingFormActivity.class);
        ((EditText) form.findViewById(R.id.et_1)).setText(number);
        form.OnConfirm(null);
        // Idling the main looper lets the form run its validation and start the result screen, or
        // show its error dialog, before the caller checks which happened.
        shadowOf(Looper.getMainLooper()).idle();
        return form;
    }

    @Test
    public void reprintByReferenceNumberFindsItsTransactionAndPrints() {
        typed(22003, "000000001111");
        SettingResultActivity screen = next(SettingResultActivity.class);

        String rows = rows(screen);
        // Finding the 09:00 purchase by reference number 000000001111 shows its tracking number
        // 000111 and its amount.
        assertTrue(rows, rows.contains("000111"));
        assertTrue(rows, rows.contains("125,000"));
        print(screen);
    }

    @Test
    public void reprintByTrackingNumberFindsItsTransaction() {
        // Typing "333" exercises padding: the code pads it to 000333, which is the charge's
        // tracking number, so the screen shows that transaction's reference number.
        typed(22005, "333");
        SettingResultActivity screen = next(SettingResultActivity.class);

        String rows = rows(screen);
        assertTrue("a short number is padded to 6 digits: " + rows, rows.contains("000000003333"));
        assertTrue(rows, rows.contains("50,000"));
    }

    @Test
    public void anUnknownNumberShowsTheScreensMessage() {
        typed(22003, "999999999999");
        SettingResultActivity screen = next(SettingResultActivity.class);

        // When no transaction matches, the result screen still opens but shows a message instead
        // of receipt rows.
        assertTrue(rows(screen).contains(screen.getString(R.string.no_exist_transaction)));
        // The confirm button is hidden because there is no receipt to print.
        assertEquals("nothing to print", View.GONE, screen.findViewById(R.id.confirm_btn).getVisibility());
    }

    @Test
    public void anEmptyOrZeroNumberIsRefused() {
        typed(22003, "");
        // An empty reference number is rejected with a dialog, and within the 300 ms wait no
        // result screen starts.
        assertTrue(textOf(shownDialog()).contains(app().getString(R.string.please_inter_refnum_correctly)));
        assertNull("no search without a reference number", awaitStarted(SettingResultActivity.class, 300));

        // The first error dialog must be dismissed, so that shownDialog afterwards returns the
        // dialog raised by the tracking-number check.
        shownDialog().dismiss();
        // "000" is all zeros after padding, so it is also rejected before any search is made.
        typed(22005, "000");
        assertTrue(textOf(shownDialog()).contains(app().getString(R.string.please_enter_peygiri_number_correctly)));
        assertNull("no search for the all-zero tracking number", awaitStarted(SettingResultActivity.class, 300));
    }
}
