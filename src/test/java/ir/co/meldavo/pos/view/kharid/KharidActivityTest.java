/*
 * Runs card purchases through KharidActivity against a PaymentRig switch and checks what each
 * outcome leaves behind: the card balance on the switch, the stored transaction row and its
 * rev_set flag, the message types the switch received, the advice flags, the printed receipts and
 * the text of KharidResultActivity. Each test first seeds the status row and terminal
 * configuration, builds the purchase screen from purchaseTile's intent, and mostly drives it
 * through buy. The rig, when started, is stopped after the test. The helpers read a private row
 * field by reflection, look for ink on receipt images, and lay out the result screen before
 * collecting its text.
 */
package ir.co.meldavo.pos.view.kharid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import com.pos.sdk.printer.POIPrinterManager;

import app.db.TashimRepository;
import app.encoding.PersianUtils;
import app.settings.AppPreferences;
import app.transactions.ReportRow;
import app.transactions.TransactionQueries;
import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.StartSupport;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.info.AdditionalInfoActivity;
import ir.co.meldavo.pos.view.qabz.PaymentRig;
import ir.co.meldavo.pos.view.qabz.PinPad;

import pos.message.HexUtil;
import pos.message.PaymentCodes;
import statusstore.AdviceFlags;

/** Purchase by card from the main menu's purchase tiles, against the switch stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KharidActivityTest {

    /**
     * The card number is the part of TRACK2 before the = separator.
     */
    private static final String PAN = PaymentRig.TRACK2.split("=")[0];
    /**
     * The result screen shows the card as its first six digits, three dots and its last four, all
     * in Persian digits.
     */
    private static final String MASKED_PAN = PersianUtils.toPersianDigits(PAN.substring(0, 6) + "..." + PAN.substring(PAN.length() - 4));

    /**
     * Stays null in tests that never start it, hence the check in stopSwitch.
     */
    private PaymentRig rig;

    /** The app has started once (status row seeded) and has its keys and merchant data. */
    @Before
    public void terminalReady() {
        StartSupport.statusSeeded();
        StartSupport.terminalConfigured(1);
    }

    @After
    public void stopSwitch() {
        if (rig != null)
            rig.stop();
    }

    /** What the main menu's purchase tile sends (withId: the purchase-ID tile). */
    private static Intent purchaseTile(boolean withId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KharidActivity.class);
        intent.putExtra(TypeFaceActivity.KEY_TRACK2, PaymentRig.TRACK2);
        intent.putExtra(TypeFaceActivity.KEY_ACTIVITY_TYPE, 1001);
        if (withId) {
            intent.putExtra(TypeFaceActivity.KEY_PURCHASE_WITH_ID, true);
            intent.putExtra(TypeFaceActivity.KEY_PURCHASE_WITH_ID_TYPE, TypeFaceActivity.REQUEST_CODE_3004);
        }
        return intent;
    }

    /** Types the amount, taps the PIN field and types the PIN: the result screen's intent. */
    private static Intent buy(KharidActivity screen, String amount, String pin) {
        ((EditText) screen.findViewById(R.id.et_amount)).setText(amount);
        // The amount has to be in place before this tap, because the tap is where the amount range
        // is checked (see amountOutOfRangeIsRefusedBeforeSending).
        screen.findViewById(R.id.et_pin).performClick();
        PinPad.type(pin);
        // Waits for the next activity the purchase screen starts, which after the PIN is the
        // result screen.
        return PaymentRig.nextStarted(screen);
    }

    /** Whether a printed receipt has anything drawn on its white paper. */
    private static boolean inked(java.awt.image.BufferedImage receipt) {
        // Samples every second pixel in both directions and masks off alpha, returning at the
        // first pixel that is not pure white; an empty or all-white image gives false.
        for (int y = 0; y < receipt.getHeight(); y += 2)
            for (int x = 0; x < receipt.getWidth(); x += 2)
                if ((receipt.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF)
                    return true;
        return false;
    }

    /**
     * Takes characters 10 to 13 of each hex message the switch received as its message type; the
     * tests look for 0200 when the purchase arrives, 0220 after an approval and 0400 when a
     * reversal is sent.
     */
    private List<String> mtis() {
        List<String> out = new ArrayList<>();
        for (String hex : rig.paymentSwitch.getReceived())
            out.add(hex.substring(10, 14));
        return out;
    }

    /** The row's rev_set ("S" settled, "R" to reverse). */
    private static String revSet(ReportRow row) {
        try {
            // revSet is private on ReportRow, so it is read by reflection; a missing field becomes
            // an AssertionError and fails the test instead of surfacing as a checked exception.
            java.lang.reflect.Field field = ReportRow.class.getDeclaredField("revSet");
            field.setAccessible(true);
            return (String) field.get(row);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static ReportRow lastRow() {
        // Found by the transaction ID the app last stored in preferences, so it is the row of the
        // latest purchase.
        return TransactionQueries.findByTransId(RuntimeEnvironment.getApplication(), AppPreferences.getInstance().getLastTransactionId());
    }

    private static String shown(Intent resultIntent) {
        // Builds the result screen from the intent the purchase screen started and returns its
        // laid-out text.
        KharidResultActivity result = Robolectric.buildActivity(KharidResultActivity.class, resultIntent).setup().get();
        return rowsOf(result);
    }

    /** The result screen's text with all its rows laid out (a tall window, as on the device). */
    public static String rowsOf(android.app.Activity screen) {
        android.view.View decor = screen.getWindow().getDecorView();
        // Measured exactly at 480 by 4000 and laid out before the text is collected, so views that
        // add their children during layout have them when textOf walks the tree.
        decor.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 4000);
        return StartSupport.textOf(decor);
    }

    @Test
    public void approvedPurchaseIsDebitedAdvisedPrintedAndShown() throws Exception {
        rig = PaymentRig.start(1);
        // Read before buying so the debit can be checked as exactly 600000.
        long before = rig.paymentSwitch.findCard(PAN).balance;

        // above 500000 the customer receipt prints without asking and the result screen follows
        Intent result = buy(Robolectric.buildActivity(KharidActivity.class, purchaseTile(false)).setup().get(), "600000", PaymentRig.PIN);

        assertEquals(KharidResultActivity.class.getName(), result.getComponent().getClassName());
        assertFalse(result.getBooleanExtra(TypeFaceActivity.KEY_IS_REVERSAL, true));
        assertEquals(before - 600000, rig.paymentSwitch.findCard(PAN).balance);
        assertEquals("S", revSet(lastRow()));
        assertEquals("00", lastRow().getResponseCode());
        // The 0220 message and the receipt arrive after the result screen has started, so both are
        // waited for.
        PaymentRig.until(() -> mtis().contains("0220"));
        PaymentRig.until(() -> rig.receipts().length == 1);
        // The first receipt image must have at least one non-white pixel.
        assertTrue(inked(javax.imageio.ImageIO.read(rig.receipts()[0])));
        String text = shown(result);
        // The amount must appear grouped by formatNumber and written in Persian digits.
        assertTrue(text, text.contains(PersianUtils.toPersianDigits(PersianUtils.formatNumber("600000"))));
        assertTrue(text, text.contains(MASKED_PAN));
    }

    @Test
    public void receiptThatFailsToPrintIsPrintedAgainFromThePrinterDialog() throws Exception {
        rig = PaymentRig.start(1);
        Intent resultIntent = buy(Robolectric.buildActivity(KharidActivity.class, purchaseTile(false)).setup().get(), "600000", PaymentRig.PIN);
        PaymentRig.until(() -> rig.receipts().length == 1);
        KharidResultActivity result = Robolectric.buildActivity(KharidResultActivity.class, resultIntent).setup().get();

        // out of paper: the dialog asks to check the printer, and its confirm prints again
        System.setProperty(POIPrinterManager.PROPERTY_STATE, "3");
        Dialog printer;
        // The printer state is set only around the confirm click and cleared in finally, so the
        // reprint through the dialog's confirm runs without it.
        try {
            result.findViewById(R.id.confirm_btn).performClick();
            // until returns the dialog once its text asks to check the printer, and null keeps it
            // waiting; the result screen must stay open while the print has failed.
            printer = PaymentRig.until(() -> StartSupport.textOf(StartSupport.shownDialog())
                    .contains(result.getString(R.string.please_check_printer)) ? StartSupport.shownDialog() : null);
            assertFalse(result.isFinishing());
        } finally {
            System.clearProperty(POIPrinterManager.PROPERTY_STATE);
        }
        printer.findViewById(R.id.confirm).performClick();
        // The second receipt is the reprint, after which the result screen finishes.
        PaymentRig.until(() -> rig.receipts().length == 2);
        PaymentRig.until(result::isFinishing);
    }

    @Test
    public void splitPurchaseSendsEachAccountsRialShare() throws Exception {
        rig = PaymentRig.start(1);
        AppPreferences.getInstance().setTashimEnabled(true);
        AppPreferences.getInstance().setDestinationTashimEnabled(true);
        // Two accounts at 70 and 30 percent of a 1200000 purchase get 840000 and 360000. The
        // purchase message must carry, in hex, each account index followed by its share padded
        // with zeros to twelve digits: 1 then 000000840000, and 2 then 000000360000.
        TashimRepository.insertTashim(RuntimeEnvironment.getApplication(), "1", "Account one", 1);
        TashimRepository.insertTashim(RuntimeEnvironment.getApplication(), "2", "Account two", 1);
        TashimRepository.updatePercent(RuntimeEnvironment.getApplication(), "1", "70");
        TashimRepository.updatePercent(RuntimeEnvironment.getApplication(), "2", "30");

        buy(Robolectric.buildActivity(KharidActivity.class, purchaseTile(false)).setup().get(), "1200000", PaymentRig.PIN);

        // The first message the switch received is the purchase; both sides are upper-cased so the
        // letter case of the hex does not matter.
        String purchase = rig.paymentSwitch.getReceived().get(0).toUpperCase();
        assertTrue(purchase, purchase.contains(HexUtil.stringToHex("1000000840000" + "2000000360000").toUpperCase()));
    }

    @Test
    public void wrongPinIsDeclinedWithItsMessage() throws Exception {
        rig = PaymentRig.start(1);
        long before = rig.paymentSwitch.findCard(PAN).balance;

        // 9999 is not the card's PIN. The balance stays as it was, no 0400 is sent, no reversal is
        // flagged, and the result shows the message for code 55.
        Intent result = buy(Robolectric.buildActivity(KharidActivity.class, purchaseTile(false)).setup().get(), "600000", "9999");

        assertEquals(before, rig.paymentSwitch.findCard(PAN).balance);
        assertFalse(mtis().contains("0400"));
        assertFalse(AdviceFlags.isNeedReversal());
        assertTrue(shown(result), shown(result).contains(PaymentCodes.getResponseMessage("55")));
    }

    @Test
    public void amountOutOfRangeIsRefusedBeforeSending() throws Exception {
        rig = PaymentRig.start(1);
        KharidActivity screen = Robolectric.buildActivity(KharidActivity.class, purchaseTile(false)).setup().get();

        ((EditText) screen.findViewById(R.id.et_amount)).setText("999");
        // 999 is below the 1000 minimum, so tapping the PIN field shows the dialog for the range
        // 1000 to 1000000000, and nothing reaches the switch.
        screen.findViewById(R.id.et_pin).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(PaymentRig.text(dialog).contains(screen.getString(R.string.amount_range_error_message,
                PersianUtils.toPersianDigits(PersianUtils.formatNumber("1000")),
                PersianUtils.toPersianDigits(PersianUtils.formatNumber("1000000000")))));
        assertTrue(rig.paymentSwitch.getReceived().isEmpty());
    }

    @Test
    public void unansweredPurchaseIsMarkedAndReversed() throws Exception {
        rig = PaymentRig.start(1);
        long before = rig.paymentSwitch.findCard(PAN).balance;
        // The switch takes the purchase but sends no answer until answering is turned back on.
        rig.paymentSwitch.setAnswering(false);
        KharidActivity screen = Robolectric.buildActivity(KharidActivity.class, purchaseTile(false)).setup().get();
        ((EditText) screen.findViewById(R.id.et_amount)).setText("600000");
        screen.findViewById(R.id.et_pin).performClick();
        PinPad.type(PaymentRig.PIN);

        // the purchase reached the switch and stays unanswered; the reversal will be answered
        PaymentRig.until(() -> mtis().contains("0200"));
        rig.paymentSwitch.setAnswering(true);
        // The row must end up marked R with code 199, the result recorded for the unanswered
        // purchase.
        PaymentRig.until(() -> "R".equals(revSet(lastRow())) && "199".equals(lastRow().getResponseCode()));

        // The result screen starts flagged as a reversal. By then a 0400 has been sent, both
        // reversal flags are cleared, a receipt is printed, and the card balance is back where it
        // began.
        Intent result = PaymentRig.nextStarted(screen);
        assertTrue(mtis().contains("0400"));
        assertTrue(result.getBooleanExtra(TypeFaceActivity.KEY_IS_REVERSAL, false));
        assertFalse(AdviceFlags.isNeedReversal());
        assertFalse(AdviceFlags.isNeedReversalPrint());
        PaymentRig.until(() -> rig.receipts().length == 1);
        assertEquals(before, rig.paymentSwitch.findCard(PAN).balance);
    }

    @Test
    public void retryCodeLeadsToReversal() throws Exception {
        rig = PaymentRig.start(1);
        // The switch answers the next request with 91. The row is then marked R with code 91, a
        // 0400 is sent, and the result screen is flagged as a reversal.
        rig.paymentSwitch.setNextResponseCode("91");

        Intent result = buy(Robolectric.buildActivity(KharidActivity.class, purchaseTile(false)).setup().get(), "600000", PaymentRig.PIN);

        assertEquals("R", revSet(lastRow()));
        assertEquals("91", lastRow().getResponseCode());
        assertTrue(mtis().contains("0400"));
        assertTrue(result.getBooleanExtra(TypeFaceActivity.KEY_IS_REVERSAL, false));
        assertFalse(AdviceFlags.isNeedReversal());
    }

    @Test
    public void codesScreenOpensPurchaseWithTheJoinedId() {
        // The info screen joins its three codes into the purchase ID, each padded on the left with
        // zeros to ten digits: 123456, 1234567 and 12345678 become 0000123456, 0001234567 and
        // 0012345678.
        Intent codes = new Intent(RuntimeEnvironment.getApplication(), AdditionalInfoActivity.class);
        codes.putExtra(TypeFaceActivity.KEY_TRACK2, PaymentRig.TRACK2);
        AdditionalInfoActivity info = Robolectric.buildActivity(AdditionalInfoActivity.class, codes).setup().get();
        ((EditText) info.findViewById(R.id.et_1)).setText("123456");
        ((EditText) info.findViewById(R.id.et_2)).setText("1234567");
        ((EditText) info.findViewById(R.id.et_3)).setText("12345678");

        info.OnConfirm(null);

        // OnConfirm starts KharidActivity by itself; the test waits up to five seconds for that
        // intent.
        Intent purchase = StartSupport.awaitStarted(KharidActivity.class, 5000);
        assertEquals("000012345600012345670012345678", purchase.getStringExtra(TypeFaceActivity.KEY_PURCHASE_ID));
        KharidActivity screen = Robolectric.buildActivity(KharidActivity.class, purchase).setup().get();
        // When the intent already carries the ID, the purchase screen hides its own purchase-ID
        // field.
        assertEquals(android.view.View.GONE, screen.findViewById(R.id.purchase_id_lay).getVisibility());
    }

    @Test
    public void typedPurchaseIdGoesToSwitchAndReceipt() throws Exception {
        rig = PaymentRig.start(1);
        String purchaseId = "1234567890123";
        // purchaseTile(true) gives the purchase-ID variant, whose screen has the ID field typed
        // into below.
        KharidActivity screen = Robolectric.buildActivity(KharidActivity.class, purchaseTile(true)).setup().get();
        ((EditText) screen.findViewById(R.id.et_purchase_id)).setText(purchaseId);

        Intent result = buy(screen, "600000", PaymentRig.PIN);

        String purchase = rig.paymentSwitch.getReceived().get(0);
        // The typed ID must appear in the purchase message as the hex of its characters, in the
        // result intent's extras, and in Persian digits on the result screen.
        assertTrue(purchase.toUpperCase().contains(HexUtil.stringToHex(purchaseId).toUpperCase()));
        assertEquals(purchaseId, result.getStringExtra(TypeFaceActivity.KEY_PURCHASE_ID));
        assertTrue(shown(result), shown(result).contains(PersianUtils.toPersianDigits(purchaseId)));
    }
}
