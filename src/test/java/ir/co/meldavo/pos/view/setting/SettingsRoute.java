package ir.co.meldavo.pos.view.setting;

import static ir.co.meldavo.pos.StartSupport.*;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.settings.AppPreferences;
import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.view.cart.CartActivity;
import statusstore.StatusTable;

/**
 * The way to the settings screens as a person takes it: the home screen's menu button, the
 * settings menu, its password dialogs and the menu entries.
 */
public final class SettingsRoute {

    public static final String SHOP_PASS = "2468";
    public static final String SUPPORT_PASS = "9753";

    private SettingsRoute() {
    }

    /** A set-up terminal of the switch type given, with known shop and support passwords, visited before. */
    public static void terminal(int switchType) {
        deviceReady();
        terminalConfigured(switchType);
        if (StatusTable.countRows(app()) == 0)
            StatusTable.insert(app(), "1", "0", "0", "0", "0", "0", "0", "0", "0", "1");
        AppPreferences.getInstance().setIconKeySecret(SHOP_PASS);
        AppPreferences.getInstance().setFixedKeySecret(SUPPORT_PASS);
        AppPreferences.getInstance().setFirstTimeMerchantPass(false);
    }

    /** The home screen's menu button opens the settings menu. */
    static SettingActivity openSettings() {
        ActivityController<CartActivity> home = home();
        home.get().findViewById(R.id.menu).performClick();
        // the home screen finishes as it opens the menu: the system then ends it (and its card reader)
        if (home.get().isFinishing())
            close(home);
        Intent settings = awaitStarted(SettingActivity.class, 2000);
        assertNotNull("the menu button opens the settings menu", settings);
        return open(SettingActivity.class, settings);
    }

    /** The home screen, shown again after a setting was changed; end it with {@link #close}. */
    public static ActivityController<CartActivity> home() {
        return Robolectric.buildActivity(CartActivity.class, new Intent(app(), CartActivity.class)).setup();
    }

    /** Ends a home screen as the system would, with its card reader. */
    public static void close(ActivityController<CartActivity> home) {
        home.pause().stop().destroy();
    }

    /** Taps the menu entry with the code given (its row's view type). */
    static void tap(Activity screen, int code) {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // lay out every row, however long the menu is
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemViewType(i) == code) {
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + code);
    }

    /** Whether the menu lists the entry with the code given. */
    static boolean lists(Activity screen, int code) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) screen.findViewById(R.id.recyclerView)).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemViewType(i) == code)
                return true;
        }
        return false;
    }

    /** Types a password into the dialog shown and confirms it. */
    static Dialog typePassword(String password) {
        Dialog dialog = shownDialog();
        assertNotNull("a password dialog is shown", dialog);
        assertNotNull("a password dialog is shown: " + textOf(dialog), dialog.findViewById(R.id.dialog_et_password));
        ((EditText) dialog.findViewById(R.id.dialog_et_password)).setText(password);
        dialog.findViewById(R.id.confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Settings menu, shop entry, shop password: the shop menu (4001). */
    public static ShopSettingActivity openShopMenu() {
        tap(openSettings(), 21002);
        typePassword(SHOP_PASS);
        Intent shop = awaitStarted(ShopSettingActivity.class, 2000);
        assertNotNull("the shop password opens the shop menu", shop);
        return open(ShopSettingActivity.class, shop);
    }

    /** Settings menu, support entry, support password: the support menu (4002). */
    static ShopSettingActivity openSupportMenu() {
        tap(openSettings(), 21003);
        typePassword(SUPPORT_PASS);
        Intent support = awaitStarted(ShopSettingActivity.class, 2000);
        assertNotNull("the support password opens the support menu", support);
        return open(ShopSettingActivity.class, support);
    }

    /** Taps a menu entry and opens the screen it starts. */
    public static <T extends Activity> T openFrom(Activity menu, int code, Class<T> screen) {
        tap(menu, code);
        Intent intent = awaitStarted(screen, 2000);
        assertNotNull("entry " + code + " opens " + screen.getSimpleName(), intent);
        return open(screen, intent);
    }
}
