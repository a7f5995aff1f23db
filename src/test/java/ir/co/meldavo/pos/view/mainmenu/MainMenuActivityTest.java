/*
 * Drives the main menu along the path a card swipe takes. Each test first configures the terminal
 * with a switch type. swipeToMenu then sets a card track, opens the cart screen, waits for the
 * menu intent that screen starts and builds the menu from it. The test clicks a tile and checks
 * the dialog shown or the screen started next. StartSupport sets up device and status state before
 * each test and runs closeAll after it.
 */
package ir.co.meldavo.pos.view.mainmenu;

import static ir.co.meldavo.pos.StartSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.db.TashimRepository;
import app.settings.AppPreferences;
import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.view.cart.CartActivity;
import ir.co.meldavo.pos.view.kharid.KharidActivity;

/**
 * The main menu as a swipe on the home screen opens it: its tiles and the checks before them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

    /**
     * Runs before every test, so device and status state exist before any test adds its own
     * terminal configuration and opens a screen.
     */
    @Before
    public void setUp() {
        deviceReady();
        statusSeeded();
    }

    /**
     * Runs after every test, failed ones included, so closeAll runs before the next test opens its
     * screens.
     */
    @After
    public void tearDown() {
        closeAll();
    }

    /** Swipes the card on the home screen and brings up the main menu that it opens. */
    private MainMenuActivity swipeToMenu() {
        // The track is set before the cart screen opens so that the swipe carries TRACK2. The menu
        // exists only as an intent the cart screen starts, so it is awaited for up to 3000 ms
        // before being built.
        System.setProperty("pos.card.track", TRACK2);
        open(CartActivity.class, new Intent(app(), CartActivity.class));
        Intent menu = awaitStarted(MainMenuActivity.class, 3000);
        assertNotNull("the swipe opens the main menu", menu);
        return open(MainMenuActivity.class, menu);
    }

    @Test
    public void menuShowsItsFiveTiles() {
        terminalConfigured(1);
        MainMenuActivity menu = swipeToMenu();
        // On switch type 1 all five tiles must be visible. A missing id fails with a null view
        // before the visibility check.
        for (int id : new int[]{R.id.llBalance, R.id.llCharge, R.id.llPurchase, R.id.llBill, R.id.llPurchaseId}) {
            assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
        }
    }

    @Test
    public void chargeTileShowsTheChargeTypesOnSwitchType1() {
        terminalConfigured(1);
        MainMenuActivity menu = swipeToMenu();
        menu.findViewById(R.id.llCharge).performClick();
        // The dialog can appear after the click, so waitUntil polls for up to 1000 ms. The second
        // assertion then reads the same dialog without waiting.
        assertTrue(waitUntil(1000, () -> textOf(shownDialog()).contains(menu.getString(R.string.top_up_charge))));
        assertTrue(textOf(shownDialog()).contains(menu.getString(R.string.charge_with_code)));
    }

    @Test
    public void chargeTileSaysNextVersionOnSwitchType0() {
        // Switch type 0 makes the same charge tile answer with the next-version text instead of
        // the charge types.
        terminalConfigured(0);
        MainMenuActivity menu = swipeToMenu();
        menu.findViewById(R.id.llCharge).performClick();
        assertTrue(waitUntil(1000, () -> textOf(shownDialog()).contains(menu.getString(R.string.added_in_next_version))));
    }

    @Test
    public void tileStopsWithThePrinterMessageWhenThePaperIsOut() {
        terminalConfigured(1);
        // Printer state "3" is set before the swipe and is paired here with the out-of-paper
        // message. The click must also record the no-paper flag and start no screen.
        System.setProperty("pos.printer.state", "3");
        MainMenuActivity menu = swipeToMenu();
        menu.findViewById(R.id.llBill).performClick();
        assertTrue(textOf(shownDialog()).contains(menu.getString(R.string.printer_out_of_paper)));
        assertTrue("the next tile counts the new roll", AppPreferences.getInstance().isPrinterNoPaper());
        assertNull(nextStarted());
    }

    @Test
    public void tashimSumCheckStopsAPurchaseWhenPercentsMissTheHundred() {
        terminalConfigured(1);
        AppPreferences.getInstance().setTashimEnabled(true);
        AppPreferences.getInstance().setDestinationTashimEnabled(true);
        TashimRepository.insertTashim(app(), "1", "Account one", 1);
        TashimRepository.insertTashim(app(), "2", "Account two", 1);
        // Shares of 60 and 30 add up to 90, not 100. With both tashim flags on, the purchase tile
        // stops with the settings message and KharidActivity is not started within 100 ms.
        TashimRepository.updatePercent(app(), "1", "60");
        TashimRepository.updatePercent(app(), "2", "30");
        MainMenuActivity menu = swipeToMenu();
        menu.findViewById(R.id.llPurchase).performClick();
        assertTrue(textOf(shownDialog()).contains(menu.getString(R.string.please_do_tashim_setting)));
        assertNull("no purchase is started", awaitStarted(KharidActivity.class, 100));
    }
}
