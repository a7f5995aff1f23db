package ir.co.meldavo.pos.view.setting;

import static ir.co.meldavo.pos.StartSupport.*;
import static ir.co.meldavo.pos.view.setting.SettingsRoute.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.settings.AppPreferences;
import ir.co.meldavo.pos.R;

/** Job 13: the shop and support menus behind their passwords. */
@RunWith(RobolectricTestRunner.class)
public class PasswordMenusTest {

    @Test
    public void shopPasswordOpensTheShopMenuAndThreeWrongOnesBlockIt() {
        terminal(1);
        SettingActivity settings = openSettings();

        tap(settings, 21002);
        Dialog dialog = typePassword("1111");
        assertTrue("a wrong password is refused", dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_tv_error).getVisibility());
        assertNull(awaitStarted(ShopSettingActivity.class, 100));

        typePassword(SHOP_PASS);
        Intent shop = awaitStarted(ShopSettingActivity.class, 2000);
        assertEquals(4001, shop.getIntExtra("KEY_SETING_TYPE", -1));
        ShopSettingActivity menu = open(ShopSettingActivity.class, shop);
        assertTrue("the shop menu lists its entries", lists(menu, 22001) && lists(menu, 22030) && !lists(menu, 22017));

        tap(settings, 21002);
        typePassword("1"); typePassword("2"); typePassword("3");
        assertTrue(AppPreferences.getInstance().isShopPassBlock());
        tap(settings, 21002);
        assertTrue("a blocked shop password opens nothing", textOf(shownDialog()).contains(settings.getString(R.string.shop_pass_is_blocked)));
        assertNull(awaitStarted(ShopSettingActivity.class, 100));
    }

    @Test
    public void firstVisitForcesANewShopPassword() {
        terminal(1);
        AppPreferences.getInstance().setFirstTimeMerchantPass(true);
        ShopSettingActivity menu = openShopMenu();

        Dialog change = shownDialog();
        change.onBackPressed();
        change.findViewById(R.id.dialog_btn_cancel).performClick();
        assertTrue("the first-visit change can't be skipped", change.isShowing());

        ((EditText) change.findViewById(R.id.dialog_et_old_password)).setText(SHOP_PASS);
        ((EditText) change.findViewById(R.id.dialog_et_password)).setText("1357");
        ((EditText) change.findViewById(R.id.dialog_et_password_repeat)).setText("1357");
        change.findViewById(R.id.confirm).performClick();
        assertFalse(change.isShowing());
        assertEquals("1357", AppPreferences.getInstance().getIconKeySecret());
        assertFalse(AppPreferences.getInstance().isFirstTimeMerchantPass());

        menu.finish();
        tap(openSettings(), 21002);
        typePassword("1357");
        open(ShopSettingActivity.class, awaitStarted(ShopSettingActivity.class, 2000));
        assertFalse("no change is asked on the next visit", textOf(shownDialog()).contains(menu.getString(R.string.change_pass_label)));
    }

    @Test
    public void supportResetsTheShopPassword() {
        terminal(0);
        AppPreferences.getInstance().setShopPassBlock(true);
        ShopSettingActivity support = openSupportMenu();
        assertTrue("switch type 0 lists key loading and merchant data", lists(support, 32007) && lists(support, 32019));

        tap(support, 22017);
        assertTrue(textOf(shownDialog()).contains(support.getString(R.string.shop_pass_is_reset)));
        assertEquals("0000", AppPreferences.getInstance().getIconKeySecret());
        assertFalse(AppPreferences.getInstance().isShopPassBlock());
    }
}
