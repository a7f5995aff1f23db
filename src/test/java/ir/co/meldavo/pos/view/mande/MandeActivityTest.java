/*
 * Tests the balance inquiry screen against the payment switch that PaymentRig runs on the app's
 * ports. tile builds the intent the balance tile sends. inquire opens the screen, types a PIN into
 * the PIN dialog and builds the result screen from the intent it starts. shown reads that screen's
 * rows. Tests that start the switch keep it in rig so stopSwitch can stop it, while the timeout
 * test never starts one.
 */
package ir.co.meldavo.pos.view.mande;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.encoding.PersianUtils;
import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.StartSupport;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.kharid.KharidResultActivity;
import ir.co.meldavo.pos.view.qabz.PaymentRig;
import ir.co.meldavo.pos.view.qabz.PinPad;

import pos.message.PaymentCodes;

/** Balance inquiry from the main menu's balance tile, against the switch stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MandeActivityTest {

    /**
     * Null until a test calls PaymentRig.start. The timeout test leaves it null, which is why
     * stopSwitch checks before stopping.
     */
    private PaymentRig rig;

    /** The app has started once (status row seeded) and has its keys and merchant data. */
    @Before
    public void terminalReady() {
        // Runs before every test, so the status row and the switch type 1 configuration exist
        // before any screen is built.
        StartSupport.statusSeeded();
        StartSupport.terminalConfigured(1);
    }

    @After
    public void stopSwitch() {
        if (rig != null)
            rig.stop();
    }

    /** What the main menu's balance tile sends, with the card swiped. */
    private static Intent tile(String track2) {
        Intent tile = new Intent(RuntimeEnvironment.getApplication(), MandeActivity.class);
        tile.putExtra(TypeFaceActivity.KEY_TRACK2, track2);
        // The activity type 1002 put here comes back on the result intent, and inquire asserts
        // that it does.
        tile.putExtra(TypeFaceActivity.KEY_ACTIVITY_TYPE, 1002);
        return tile;
    }

    /** Balance tile with the card swiped, PIN typed: the result screen as it is opened. */
    private static KharidResultActivity inquire(String track2, String pin) {
        // Clicking the password field opens the PIN dialog that PinPad.type fills and confirms.
        // The switch reply can take time, so the result intent is awaited for up to 30000 ms.
        MandeActivity screen = Robolectric.buildActivity(MandeActivity.class, tile(track2)).setup().get();
        screen.findViewById(R.id.et_pass).performClick();
        PinPad.type(pin);
        Intent result = StartSupport.awaitStarted(KharidResultActivity.class, 30000);
        assertEquals(1002, result.getIntExtra(TypeFaceActivity.KEY_ACTIVITY_TYPE, 0));
        return Robolectric.buildActivity(KharidResultActivity.class, result).setup().get();
    }

    private static String shown(KharidResultActivity result) {
        return ir.co.meldavo.pos.view.kharid.KharidActivityTest.rowsOf(result);
    }

    @Test
    public void twoCardsShowAndPrintTheirOwnBalances() throws Exception {
        rig = PaymentRig.start(1);
        // Adds a second card with PIN 2468 and balance 7250000. The TRACK2 card's balance is read
        // from the switch data rather than fixed here.
        rig.paymentSwitch.addCard("6219861234567890", "2468", 7250000);
        long first = rig.paymentSwitch.findCard("6037991234567893").balance;

        KharidResultActivity one = inquire(PaymentRig.TRACK2, PaymentRig.PIN);
        KharidResultActivity two = inquire("6219861234567890=29121010000000000", "2468");

        // Balances are compared in displayed form: grouped by formatNumber, then turned into
        // Persian digits. For example, 7250000 is looked for as its grouped Persian rendering.
        assertTrue(shown(one), shown(one).contains(PersianUtils.toPersianDigits(PersianUtils.formatNumber("" + first))));
        assertTrue(shown(two), shown(two).contains(PersianUtils.toPersianDigits(PersianUtils.formatNumber("7250000"))));
        // Confirming the second result prints it, and until waits up to 30 s for exactly one PNG
        // receipt.
        two.findViewById(R.id.confirm_btn).performClick();
        PaymentRig.until(() -> rig.receipts().length == 1);
    }

    @Test
    public void touchesKeepTheScreenFromTimingOut() {
        MandeActivity screen = Robolectric.buildActivity(MandeActivity.class, tile(PaymentRig.TRACK2)).setup().get();
        ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());

        // The looper clock moves 30 s, then a touch comes. Another 30 s (60 since opening, 30
        // since the touch) shows no dialog. 10 s more (40 since the touch) shows the timeout
        // message. So the touch restarted the countdown, which ends between 30 and 40 s.
        main.idleFor(Duration.ofSeconds(30));
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        main.idleFor(Duration.ofSeconds(30));
        assertNull(StartSupport.shownDialog());
        main.idleFor(Duration.ofSeconds(10));
        assertTrue(StartSupport.textOf(StartSupport.shownDialog()).contains(screen.getString(R.string.iap_timeout)));
    }

    @Test
    public void wrongPinShowsTheDeclineMessage() throws Exception {
        rig = PaymentRig.start(1);

        // PIN 9999 differs from PaymentRig.PIN 1234, so the switch answers response code 55. Its
        // message is shown and the confirm button stays disabled.
        KharidResultActivity result = inquire(PaymentRig.TRACK2, "9999");

        assertTrue(shown(result), shown(result).contains(PaymentCodes.getResponseMessage("55")));
        assertTrue(!result.findViewById(R.id.confirm_btn).isEnabled());
    }
}
