/*
 * Tests the bill payment screen end to end against the switch PaymentRig runs. billTile builds the
 * intent for typed IDs, and typeIds fills in bill and payment IDs and clicks Check. pay waits for
 * the amount, answers the PIN dialog and returns the intent of the next screen. assertPaid checks
 * that intent, the switch's bill and the printed PNG. Tests cover a typed bill, a check-digit
 * refusal that sends nothing, a scanned barcode, and a bill the switch already holds as paid.
 */
package ir.co.meldavo.pos.view.qabz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.encoding.PersianUtils;
import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.kharid.KharidResultActivity;
import pos.message.PaymentCodes;
import pos.message.PaymentMessage;

/** Bill payment from the main menu's bill tile, typed or from the scanner. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QabzActivityTest {

    /**
     * Stopped after each test, and null only if PaymentRig.start threw.
     */
    private PaymentRig rig;

    @After
    public void stopSwitch() {
        if (rig != null)
            rig.stop();
    }

    /** What the main menu's bill tile sends. */
    private static Intent billTile() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QabzActivity.class);
        intent.putExtra(TypeFaceActivity.KEY_TRACK2, PaymentRig.TRACK2);
        // REQUEST_CODE_3002 is what this tile sends for typed IDs, unlike the 3001 the scanner
        // path carries.
        intent.putExtra(TypeFaceActivity.KEY_QABZ_GET_DATA_TYPE, TypeFaceActivity.REQUEST_CODE_3002);
        intent.putExtra(TypeFaceActivity.KEY_ACTIVITY_TYPE, 1004);
        return intent;
    }

    private static QabzActivity typeIds(String billId, String payId) {
        QabzActivity screen = Robolectric.buildActivity(QabzActivity.class, billTile()).setup().get();
        ((EditText) screen.findViewById(R.id.et_1)).setText(billId);
        ((EditText) screen.findViewById(R.id.et_2)).setText(payId);
        // Check validates the IDs and, when they pass, starts the amount inquiry. Callers inspect
        // the outcome after this returns.
        screen.findViewById(R.id.check_btn).performClick();
        return screen;
    }

    /** Amount shown, PIN typed on the PIN pad: pays, and answers the receipt screen's intent. */
    private Intent pay(QabzActivity screen) {
        EditText amount = screen.findViewById(R.id.et_3);
        // The amount fills in after the inquiry, so the looper runs until et_3 has text. Only then
        // is et_5 clicked to open the PIN dialog.
        PaymentRig.until(() -> amount.getText().length() > 0);
        screen.findViewById(R.id.et_5).performClick();
        PinPad.type(PaymentRig.PIN);
        // Waits up to 30 s for the screen started after the PIN, which assertPaid expects to be
        // the receipt screen.
        return PaymentRig.nextStarted(screen);
    }

    private void assertPaid(Intent receipt) throws IOException {
        assertEquals(KharidResultActivity.class.getName(), receipt.getComponent().getClassName());
        assertTrue(receipt.getBooleanExtra(TypeFaceActivity.KEY_TRANSACTION_STATUS, false));
        // The IDs come back in "sq" and "sp" as PAY_ID's eight digits, even when the barcode
        // carried them zero-padded.
        assertEquals(BillCheckDigitTest.BILL_ID, receipt.getStringExtra("sq"));
        assertEquals(BillCheckDigitTest.PAY_ID, receipt.getStringExtra("sp"));
        PaymentMessage reply = (PaymentMessage) receipt.getSerializableExtra(TypeFaceActivity.KEY_PNA_MESSAGE);
        // The reply's request ID must parse to the bill amount, 125000.
        assertEquals(125000, Long.parseLong(reply.getRequestId()));
        assertTrue(rig.bill().paid);
        // until returns only on a non-null value, so the lambda maps zero receipts to null and
        // keeps polling.
        File[] receipts = PaymentRig.until(() -> rig.receipts().length > 0 ? rig.receipts() : null);
        assertEquals(1, receipts.length);
        BufferedImage png = ImageIO.read(receipts[0]);
        // Counts pixels whose low (blue) byte is under 128. White 0xFFFFFF gives 255 and is
        // skipped, black gives 0 and counts. More than 1000 such pixels means the receipt is not
        // blank.
        int ink = 0;
        for (int y = 0; y < png.getHeight(); y++)
            for (int x = 0; x < png.getWidth(); x++)
                if ((png.getRGB(x, y) & 0xFF) < 128)
                    ink++;
        assertTrue("receipt has printing", ink > 1000);
    }

    @Test
    public void typedBillIsPaid() throws Exception {
        rig = PaymentRig.start(1);

        assertPaid(pay(typeIds(BillCheckDigitTest.BILL_ID, BillCheckDigitTest.PAY_ID)));
    }

    @Test
    public void wrongCheckDigitIsRefusedBeforeSending() throws Exception {
        rig = PaymentRig.start(1);

        // A last digit of 1 instead of 0 fails the bill ID check digit. A dialog asks for a
        // correct bill ID, the PIN field stays GONE and the switch receives nothing.
        QabzActivity screen = typeIds("1234567801221", BillCheckDigitTest.PAY_ID);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(PaymentRig.text(dialog).contains(screen.getString(R.string.please_enter_shenase_qabz_correctly)));
        assertEquals(View.GONE, screen.findViewById(R.id.et_5).getVisibility());
        assertTrue(rig.paymentSwitch.getReceived().isEmpty());
    }

    @Test
    public void billFromScannedBarcodeIsPaid() throws Exception {
        rig = PaymentRig.start(0);
        // what QabzActivity's barcode button sends to the scanner
        Bundle extras = new Bundle();
        extras.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, 1004);
        extras.putInt(TypeFaceActivity.KEY_QABZ_GET_DATA_TYPE, TypeFaceActivity.REQUEST_CODE_3001);
        extras.putString(TypeFaceActivity.KEY_TRACK2, PaymentRig.TRACK2);

        // Bill ID plus the payment ID padded to 13 digits makes 26 characters. The scanner answers
        // with an intent that opens QabzActivity with the bill ID filled in and locked.
        Intent prefilled = ScannerPicture.scan("1234567801220" + "0000012550106", extras);

        QabzActivity screen = Robolectric.buildActivity(QabzActivity.class, prefilled).setup().get();
        EditText billId = screen.findViewById(R.id.et_1);
        assertEquals(BillCheckDigitTest.BILL_ID, PersianUtils.toLatinDigits(billId.getText().toString()));
        assertFalse(billId.isEnabled());
        screen.findViewById(R.id.check_btn).performClick();
        assertPaid(pay(screen));
    }

    @Test
    public void paidBillIsDeclinedWithSwitchMessage() throws Exception {
        rig = PaymentRig.start(1);
        // Marking the bill paid on the switch before the inquiry makes the switch decline it with
        // 94.
        rig.bill().paid = true;

        QabzActivity screen = typeIds(BillCheckDigitTest.BILL_ID, BillCheckDigitTest.PAY_ID);

        String queryError = screen.getString(R.string.qabz_query_error);
        // Polls the latest dialog until it shows the query error, then returns its text. That text
        // must also hold the message for 94 followed by "-94".
        String shown = PaymentRig.until(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && PaymentRig.text(dialog).contains(queryError) ? PaymentRig.text(dialog) : null;
        });
        assertTrue(shown, shown.contains(PaymentCodes.getResponseMessage("94") + "-94"));
        assertTrue(rig.bill().paid);
        // The declined bill stays paid and no receipt is printed.
        assertEquals(0, rig.receipts().length);
    }
}
