/*
 * Tests IAPActivity, which takes a purchase request from another app as JSON in the Data extra
 * together with a card track. It answers by finishing with RESULT_OK and a Result extra holding
 * JSON; success and each refusal are told apart only by Status and ResponseCode. request builds
 * the intent, and result checks the finish and parses the answer. Only the approved case starts a
 * PaymentRig; the refusals are read right after setup, with no PIN typed.
 */
package ir.co.meldavo.pos.view.kharid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import app.settings.AppPreferences;
import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.view.qabz.PaymentRig;
import ir.co.meldavo.pos.view.qabz.PinPad;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

/** A purchase asked by another app: the intent it sends, the "Result" JSON it reads back. */
@RunWith(RobolectricTestRunner.class)
public class IAPActivityTest {

    static final String TRACK2 = PaymentRig.TRACK2;

    @Before
    public void setUpTerminal() {
        AppPreferences.getInstance().setTerminalId("12345678");
    }

    static Intent request(String data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IAPActivity.class);
        intent.putExtra(TypeFaceActivity.KEY_TRACK2, TRACK2);
        intent.putExtra("Data", data);
        return intent;
    }

    static JSONObject result(Activity activity) throws Exception {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        // An error answer is still RESULT_OK, so result has to parse the JSON to see the outcome.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return new JSONObject(shadow.getResultIntent().getStringExtra("Result"));
    }

    @Test
    public void approvedPurchaseAnswersStanRrnAndMaskedCard() throws Exception {
        PaymentRig rig = PaymentRig.start(0);
        // The rig is stopped in finally, so a failed assertion does not leave it running.
        try {
            // above 500000 the receipt prints without asking
            String data = "{\"AndroidPosMessageHeader\":\"@@PNA@@\",\"TransactionType\":\"0\",\"ECRType\":\"1\",\"Amount\":\"600000\"}";
            IAPActivity screen = Robolectric.buildActivity(IAPActivity.class, request(data)).setup().get();
            screen.findViewById(R.id.et_pin).performClick();
            PinPad.type(PaymentRig.PIN);

            // result asserts that the screen is finishing, so the test waits for the finish after
            // the PIN first.
            PaymentRig.until(screen::isFinishing);
            JSONObject json = result(screen);
            assertEquals("OK", json.getString("Status"));
            assertEquals("00", json.getString("ResponseCode"));
            assertTrue(json.getString("STAN").matches("\\d+"));
            assertTrue(json.getString("RRN").matches("\\d+"));
            // The card number comes back with its first six and last four digits and *** between
            // them.
            assertEquals("603799***7893", json.getString("CustomerCardNO"));
            PaymentRig.until(() -> rig.receipts().length == 1);
        } finally {
            rig.stop();
        }
    }

    @Test
    public void splitAmountsNotAddingUpAreRefused() throws Exception {
        // With both split flags on, the account amounts 10000 and 15000 add up to 25000, not the
        // 30000 Amount, so the request is refused with 115 before any PIN or switch is involved.
        AppPreferences.getInstance().setTashimEnabled(true);
        AppPreferences.getInstance().setDestinationTashimEnabled(true);
        String data = "{\"AndroidPosMessageHeader\":\"@@PNA@@\",\"TransactionType\":\"4\",\"ECRType\":\"1\","
                + "\"Amount\":\"30000\",\"AdditionalData\":[{\"Index\":\"1\",\"AccountAmount\":\"10000\"},"
                + "{\"Index\":\"2\",\"AccountAmount\":\"15000\"}]}";

        IAPActivity activity = Robolectric.buildActivity(IAPActivity.class, request(data)).setup().get();

        JSONObject json = result(activity);
        assertEquals("ERROR", json.getString("Status"));
        assertEquals("115", json.getString("ResponseCode"));
        assertEquals("603799***7893", json.getString("CustomerCardNO"));
    }

    @Test
    public void unknownOrNonNumericTransactionTypeAnswersError108() throws Exception {
        // 2 is used as an unknown type and x as a non-numeric one; both answer 108, and the type
        // is the assertion message, so a failure shows which case failed.
        for (String type : new String[]{"2", "x"}) {
            String data = "{\"AndroidPosMessageHeader\":\"@@PNA@@\",\"TransactionType\":\"" + type + "\",\"ECRType\":\"1\",\"Amount\":\"120000\"}";
            IAPActivity activity = Robolectric.buildActivity(IAPActivity.class, request(data)).setup().get();

            JSONObject json = result(activity);
            assertEquals("ERROR", json.getString("Status"));
            assertEquals(type, "108", json.getString("ResponseCode"));
        }
    }

    @Test
    public void malformedDataAnswersFormatError() throws Exception {
        // The Data JSON has no closing brace, so parsing fails and the answer is 101 with
        // ResponseType 01.
        IAPActivity activity = Robolectric.buildActivity(IAPActivity.class, request("{\"Amount\": 1000")).setup().get();

        JSONObject json = result(activity);
        assertEquals("ERROR", json.getString("Status"));
        assertEquals("101", json.getString("ResponseCode"));
        assertEquals("01", json.getString("ResponseType"));
    }
}
