package ir.co.meldavo.pos.view.setting.report;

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

import com.pos.sdk.printer.POIPrinterManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.transactions.TransactionQueries;
import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.view.cart.CartActivity;
import ir.co.meldavo.pos.view.setting.SettingActivity;
import ir.co.meldavo.pos.view.setting.SettingsRoute;
import ir.co.meldavo.pos.view.setting.ShopSettingActivity;

/**
 * The reports' way from the start: a set-up terminal (switch 0 unless told) with stored
 * transactions, the home screen's menu button, the settings menu and its password, the shop or
 * support menu, and the receipts that the printer stand-in writes.
 */
final class ReportRig {

    static final String PURCHASE = "000000";
    static final String CHARGE = "180000";
    static final String BILL = "170000";
    static final String KALA_BARG = "690002";

    private static int nextId = 1;

    private ReportRig() {
    }

    static void terminal(File printerDir) {
        terminal(printerDir, 0);
    }

    static void terminal(File printerDir, int switchType) {
        System.setProperty("pos.printer.dir", printerDir.getAbsolutePath());
        System.setProperty("pos.printer.state", "0");
        SettingsRoute.terminal(switchType);
    }

    static void done() {
        System.clearProperty("pos.printer.dir");
        System.clearProperty("pos.printer.state");
    }

    /** Today at the hour given, in the terminal's time zone. */
    static long today(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * A transaction stored as the app stores it: the row is written when the request goes out
     * (response "191"), then the switch's answer fills in the reference number and response code.
     */
    static void transaction(String processCode, long timestamp, String amount, String stan, String rrn,
                            String responseCode, String switchType) {
        String transId = "T" + (nextId++) + "-" + timestamp;
        Date when = new Date(timestamp);
        TransactionQueries.insertTransaction(app(), transId, processCode,
                new SimpleDateFormat("yyyyMMdd", Locale.US).format(when),
                new SimpleDateFormat("HHmmss", Locale.US).format(when),
                String.valueOf(timestamp), "603799***7893", "191", null, stan, amount,
                null, null, null, null, null, null, switchType, null, null);
        TransactionQueries.updateRrnRevSetResponse(app(), transId, rrn, "0", responseCode, null);
    }

    static void approved(String processCode, long timestamp, String amount, String stan, String rrn) {
        transaction(processCode, timestamp, amount, stan, rrn, "00", "0");
    }

    /** The home screen's menu button, then a settings entry (21002 shop, 21003 support) and its password. */
    static ShopSettingActivity openMenu(int entry, String password) {
        CartActivity home = open(CartActivity.class, new Intent(app(), CartActivity.class));
        home.findViewById(R.id.menu).performClick();
        Intent settings = awaitStarted(SettingActivity.class, 2000);
        assertNotNull("the menu button opens the settings menu", settings);
        tap(open(SettingActivity.class, settings), entry);
        Dialog dialog = shownDialog();
        assertNotNull("a password dialog is shown", dialog);
        ((EditText) dialog.findViewById(R.id.dialog_et_password)).setText(password);
        dialog.findViewById(R.id.confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent menu = awaitStarted(ShopSettingActivity.class, 2000);
        assertNotNull("the password opens the menu", menu);
        return open(ShopSettingActivity.class, menu);
    }

    static ShopSettingActivity openShopMenu() {
        return openMenu(21002, SettingsRoute.SHOP_PASS);
    }

    static ShopSettingActivity openSupportMenu() {
        return openMenu(21003, SettingsRoute.SUPPORT_PASS);
    }

    /** Taps the menu entry with the code given (its row's view type). */
    static void tap(Activity screen, int code) {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        layOut(list);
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

    /** Taps a menu entry and opens the screen it starts. */
    static <T extends Activity> T openFrom(Activity menu, int code, Class<T> screen) {
        tap(menu, code);
        return next(screen);
    }

    static <T extends Activity> T next(Class<T> screen) {
        Intent intent = awaitStarted(screen, 3000);
        assertNotNull("opens " + screen.getSimpleName(), intent);
        return open(screen, intent);
    }

    /** Every row of a list laid out, however long. */
    static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
    }

    /** The text that a result screen's list shows, with Latin digits. */
    static String rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycleView);
        layOut(list);
        return app.encoding.PersianUtils.toLatinDigits(textOf(list));
    }

    /** Waits for the printer stand-in to write a receipt other than the one given. */
    static File awaitReceipt(File before) {
        File[] found = new File[1];
        waitUntil(20000, () -> {
            File last = POIPrinterManager.getLastReceipt();
            if (last != null && !last.equals(before)) {
                found[0] = last;
                return true;
            }
            return false;
        });
        return found[0];
    }
}
