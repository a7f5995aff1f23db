/*
 * Tests IAQActivity as another app starts it for a bill payment, by reading the "Result" JSON it
 * returns when it finishes. billFromBarcode builds a request carrying a 26-character barcode.
 * result waits for the screen to finish and parses the extra. Each test checks Status and
 * ResponseCode for one outcome: paid, malformed data, or no switch listening. rig holds the switch
 * so stopSwitch can stop it.
 */
package ir.co.meldavo.pos.view.qabz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import app.encoding.PersianUtils;
import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

/** A bill payment asked by another app with a 26-character barcode; its "Result" JSON. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IAQActivityTest {

    /**
     * Left null by the failed-inquiry test, which stops its switch at once, so stopSwitch skips it
     * there.
     */
    private PaymentRig rig;

    @After
    public void stopSwitch() {
        if (rig != null)
            rig.stop();
    }

    private static IAQActivity billFromBarcode() {
        Intent request = new Intent(RuntimeEnvironment.getApplication(), IAQActivity.class);
        request.putExtra(TypeFaceActivity.KEY_TRACK2, PaymentRig.TRACK2);
        request.putExtra(TypeFaceActivity.KEY_ACTIVITY_TYPE, 1004);
        request.putExtra(TypeFaceActivity.KEY_QABZ_GET_DATA_TYPE, TypeFaceActivity.REQUEST_CODE_3001);
        // BILL_ID's 13 digits plus the payment ID zero-padded to 13 give the 26-character barcode.
        request.putExtra(TypeFaceActivity.KEY_BARCODE_DATA, BillCheckDigitTest.BILL_ID + "0000012550106");
        return Robolectric.buildActivity(IAQActivity.class, request).setup().get();
    }

    /** The "Result" JSON that the finished screen hands its caller, always with RESULT_OK. */
    private static JSONObject result(IAQActivity screen) throws Exception {
        // The answer exists only once the screen is finishing. Error answers also come with
        // RESULT_OK, so the outcome is read only from the JSON.
        PaymentRig.until(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
        return new JSONObject(Shadows.shadowOf(screen).getResultIntent().getStringExtra("Result"));
    }

    @Test
    public void billFromBarcodeAnswersItsResult() throws Exception {
        // Switch type 0 takes the amount from the payment ID. After Check, the amount field reads
        // 125000 once Persian digits and grouping commas are removed.
        rig = PaymentRig.start(0);
        IAQActivity screen = billFromBarcode();
        screen.findViewById(R.id.check_btn).performClick();
        assertEquals("125000", PersianUtils.toLatinDigits(((EditText) screen.findViewById(R.id.et_3)).getText().toString()).replace(",", ""));
        screen.findViewById(R.id.et_5).performClick();
        PinPad.type(PaymentRig.PIN);

        JSONObject result = result(screen);
        assertEquals("OK", result.getString("Status"));
        assertEquals("00", result.getString("ResponseCode"));
        // The TRACK2 card number comes back with its first six and last four digits kept and the
        // middle masked.
        assertEquals("603799***7893", result.getString("CustomerCardNO"));
        // The switch marks the bill paid, and one PNG receipt must appear before the test ends.
        assertTrue(rig.bill().paid);
        PaymentRig.until(() -> rig.receipts().length == 1);
    }

    @Test
    public void malformedBillJsonAnswersFormatError() throws Exception {
        rig = PaymentRig.start(0);
        Intent request = new Intent(RuntimeEnvironment.getApplication(), IAQActivity.class);
        request.putExtra(TypeFaceActivity.KEY_TRACK2, PaymentRig.TRACK2);
        request.putExtra(TypeFaceActivity.KEY_ACTIVITY_TYPE, 1004);
        request.putExtra(TypeFaceActivity.KEY_QABZ_GET_DATA_TYPE, TypeFaceActivity.REQUEST_CODE_3002);
        // The JSON lacks its closing brace, so the screen answers ERROR with code 101 without any
        // bill inquiry.
        request.putExtra("Data", "{\"BillId\":\"" + BillCheckDigitTest.BILL_ID + "\"");
        IAQActivity screen = Robolectric.buildActivity(IAQActivity.class, request).setup().get();

        JSONObject result = result(screen);
        assertEquals("ERROR", result.getString("Status"));
        assertEquals("101", result.getString("ResponseCode"));
    }

    @Test
    public void failedBillInquiryAnswersError123() throws Exception {
        // switch type 1 asks the switch for the bill; nothing listens on the terminal's port
        PaymentRig.start(1).stop();
        IAQActivity screen = billFromBarcode();
        screen.findViewById(R.id.check_btn).performClick();

        // The bill inquiry gets no answer, so the screen answers ERROR with code 123, type 01, and
        // qabz_query_error as the description.
        JSONObject result = result(screen);
        assertEquals("ERROR", result.getString("Status"));
        assertEquals("123", result.getString("ResponseCode"));
        assertEquals("01", result.getString("ResponseType"));
        assertEquals(screen.getString(R.string.qabz_query_error), result.getString("Description"));
    }
}
