package pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.pos.sdk.security.POIHsmManage;
import com.pos.sdk.security.PedKcvInfo;
import com.pos.sdk.security.PedKeyInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

import app.settings.AppPreferences;
import ir.co.meldavo.pos.R;
import pos.message.HexUtil;
import standin.PaymentSwitch;

/**
 * The PIN typed into the PIN dialog becomes the PIN block the payment switch stand-in checks.
 */
@RunWith(RobolectricTestRunner.class)
public class PinDialogTest {

    private Activity activity;
    private PaymentSwitch.Terminal terminal;
    private PaymentSwitch.Card card;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PaymentSwitch.Data data = PaymentSwitch.loadDefaultData();
        terminal = data.terminals.get(0);
        card = data.cards.get(0);
        POIHsmManage.getDefault().PedErase();
    }

    /** Loads the PIN key as logon's updatePinKey writes it, at the index of the switch type. */
    private void loadPinKey() {
        int keyNumber = AppPreferences.getInstance().getSwitchType() == 1 ? 2 : 1;
        int ret = POIHsmManage.getDefault().PedWriteKey(
                new PedKeyInfo(2, 1, 3, keyNumber, 0, 16, HexUtil.hexStringToBytes(terminal.pinKey)),
                new PedKcvInfo(0, new byte[5]));
        assertEquals(0, ret);
    }

    /** Types pin into a new dialog for the card and confirms; returns the 9 result bytes. */
    private byte[] enterPin(String pin) {
        Bundle bundle = new Bundle();
        bundle.putInt("pinType", 1);
        bundle.putBoolean("pinEncrypt", false);
        bundle.putString("pinCard", card.pan);
        bundle.putBoolean("pinBypass", false);
        byte[] result = new byte[9];
        result[0] = 0x03;
        AtomicBoolean dismissed = new AtomicBoolean();
        PinDialog dialog = new PinDialog(activity, false, bundle, 1, result, d -> dismissed.set(true));
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.pin_input)).setText(pin);
        dialog.findViewById(R.id.pin_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the dialog stayed open", dismissed.get());
        return result;
    }

    private String expectedBlock(String pin) {
        return PaymentSwitch.encryptPinBlock(PaymentSwitch.isoPinBlock(pin, card.pan), terminal.pinKey);
    }

    @Test
    public void pinBlockIsAcceptedForTheRightPinOnly() {
        loadPinKey();

        byte[] right = enterPin(card.pin);
        assertEquals(0x00, right[0]);
        assertEquals(expectedBlock(card.pin), HexUtil.bytesToHexRange(right, 1, right.length).toUpperCase());

        byte[] wrong = enterPin("9876");
        assertEquals(0x00, wrong[0]);
        assertNotEquals(expectedBlock(card.pin), HexUtil.bytesToHexRange(wrong, 1, wrong.length).toUpperCase());
    }

    @Test
    public void cancelledEntryReportsStatus1() {
        loadPinKey();
        Bundle bundle = new Bundle();
        bundle.putInt("pinType", 1);
        bundle.putString("pinCard", card.pan);
        byte[] result = {0x03, 0, 0, 0, 0, 0, 0, 0, 0};
        AtomicBoolean dismissed = new AtomicBoolean();
        PinDialog dialog = new PinDialog(activity, false, bundle, 1, result, d -> dismissed.set(result[0] == 0x01));

        dialog.findViewById(R.id.pin_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue("the caller must see status 1 when its listener runs", dismissed.get());
    }

    @Test
    public void withoutAPinKeyThePinPadReportsAnError() {
        byte[] result = enterPin(card.pin);

        assertEquals(0x02, result[0]);
    }
}
