/*
 * Tests the app's start under Robolectric. Launching MainActivity must lead to CartActivity
 * showing the terminal ID in Persian digits, the merchant name and version 1.0. A card track fed
 * through the pos.card.track system property either opens MainMenuActivity carrying that track or,
 * when the track is too short, shows the read error. Each test starts from deviceReady and
 * terminalConfigured and ends with closeAll.
 */
package ir.co.meldavo.pos.view.cart;

import static ir.co.meldavo.pos.StartSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.encoding.PersianUtils;
import ir.co.meldavo.pos.MainActivity;
import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.mainmenu.MainMenuActivity;

/**
 * The start: from the launcher to the home screen, and a card swiped on the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CartActivityTest {

    @Before
    public void setUp() {
        deviceReady();
        terminalConfigured(1);
    }

    @After
    public void tearDown() {
        closeAll();
    }

    @Test
    public void startUpGateEndsOnTheHomeScreenWithTerminalMerchantAndVersion() {
        // MainActivity starts the home screen by itself; the test waits up to two seconds for that
        // intent and then opens it.
        open(MainActivity.class, new Intent(app(), MainActivity.class));

        Intent home = awaitStarted(CartActivity.class, 2000);
        assertNotNull("the start-up gate opens the home screen", home);
        CartActivity cart = open(CartActivity.class, home);

        assertEquals(PersianUtils.toPersianDigits(TERMINAL_ID), ((TextView) cart.findViewById(R.id.tv_merchant_no)).getText().toString());
        assertEquals(MERCHANT_NAME, ((TextView) cart.findViewById(R.id.tv_merchant_name)).getText().toString());
        assertEquals(cart.getString(R.string.version) + "1.0", ((TextView) cart.findViewById(R.id.cart_tv_version)).getText().toString());
    }

    @Test
    public void swipedCardOpensTheMainMenuWithItsTrack() {
        statusSeeded();
        // Set before the screen opens, so the swipe is already there when the home screen reads
        // the card.
        System.setProperty("pos.card.track", TRACK2);
        open(CartActivity.class, new Intent(app(), CartActivity.class));

        Intent menu = awaitStarted(MainMenuActivity.class, 3000);
        assertNotNull("a good swipe opens the main menu", menu);
        assertEquals(TRACK2, menu.getStringExtra(TypeFaceActivity.KEY_TRACK2));
    }

    @Test
    public void shortTrackIsRefusedWithTheHomeScreensMessage() {
        statusSeeded();
        // This track has only four digits after the separator; the dialog must show
        // error_in_read_cart, and no main menu may start within 200 ms.
        System.setProperty("pos.card.track", "6037991234567890=2512");
        CartActivity cart = open(CartActivity.class, new Intent(app(), CartActivity.class));

        assertTrue("the read error is shown", waitUntil(3000,
                () -> textOf(shownDialog()).contains(cart.getString(R.string.error_in_read_cart))));
        assertNull("the main menu is not opened", awaitStarted(MainMenuActivity.class, 200));
    }
}
