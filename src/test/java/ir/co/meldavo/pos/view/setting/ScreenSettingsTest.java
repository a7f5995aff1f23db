package ir.co.meldavo.pos.view.setting;

import static ir.co.meldavo.pos.StartSupport.*;
import static ir.co.meldavo.pos.view.setting.SettingsRoute.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.settings.AppPreferences;
import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.view.cart.CartActivity;

/** Job 16: print, function type and device settings, saved and read back (services: KalaBargTest). */
@RunWith(RobolectricTestRunner.class)
public class ScreenSettingsTest {

    @After
    public void tearDown() {
        System.clearProperty("pos.card.track");
    }

    private static int selected(android.app.Activity screen, int spinner) {
        return ((Spinner) screen.findViewById(spinner)).getSelectedItemPosition();
    }

    private static void select(android.app.Activity screen, int spinner, int position) {
        ((Spinner) screen.findViewById(spinner)).setSelection(position);
    }

    @Test
    public void printSettingsAreSavedAndShownAgain() {
        terminal(1);
        ShopSettingActivity shop = openShopMenu();

        PrintSettingActivity print = openFrom(shop, 22030, PrintSettingActivity.class);
        select(print, R.id.type_spinner, 1);
        select(print, R.id.customer_print_spinner, 3);
        select(print, R.id.sp_print_position, 1);
        print.findViewById(R.id.btn_confirm).performClick();
        assertTrue(print.isFinishing());
        assertFalse(AppPreferences.getInstance().isMerchantPrintBillActive());
        assertEquals(4, AppPreferences.getInstance().getCustomerPrintBillActive());
        assertEquals(2, AppPreferences.getInstance().getShaparakPosition());

        PrintSettingActivity again = openFrom(shop, 22030, PrintSettingActivity.class);
        assertEquals(1, selected(again, R.id.type_spinner));
        assertEquals(3, selected(again, R.id.customer_print_spinner));
        assertEquals(1, selected(again, R.id.sp_print_position));
    }

    @Test
    public void inAppPaymentFunctionTypeStopsCardPaymentsOnTheHomeScreen() {
        terminal(1);
        ShopSettingActivity support = openSupportMenu();

        FuncSettingActivity func = openFrom(support, 22034, FuncSettingActivity.class);
        select(func, R.id.type_spinner, 1);
        func.findViewById(R.id.btn_confirm).performClick();
        assertEquals(2, AppPreferences.getInstance().getFuncType());

        System.setProperty("pos.card.track", TRACK2);
        ActivityController<CartActivity> home = home();
        assertTrue("a swipe is refused while the app does in-app payments", waitUntil(3000,
                () -> textOf(shownDialog()).contains(home.get().getString(R.string.app_is_in_active))));
        close(home);
    }

    @Test
    public void deviceSettingsAreSavedAppliedAndShownAgain() {
        terminal(1);
        ShopSettingActivity shop = openShopMenu();

        DeviceSettingActivity device = openFrom(shop, 22024, DeviceSettingActivity.class);
        select(device, R.id.type_spinner, 3);
        select(device, R.id.s_result_voice, 0);
        device.findViewById(R.id.btn_confirm).performClick();
        assertEquals(120000, AppPreferences.getInstance().getDimScreen());
        assertTrue(AppPreferences.getInstance().isVoiceResultEnabled());
        assertEquals(120000, Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));

        DeviceSettingActivity again = openFrom(shop, 22024, DeviceSettingActivity.class);
        assertEquals(3, selected(again, R.id.type_spinner));
        assertEquals(0, selected(again, R.id.s_result_voice));
    }
}
