/*
 * Resolves each navigation request to one activity named by its full class name and starts it with
 * the caller's extras. Every public method ends in one of three paths: open stacks the target on
 * top of the caller, home clears the whole task so the home screen is left alone and finishes the
 * caller, and back finishes the caller unless it is the task's root, where it goes home instead.
 * Many public methods share a target and differ only in whether the caller also finishes. No state
 * is kept between calls.
 */
package navigation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens the app's screens. Every method takes the screen it is called from and the extras that the
 * caller built (null for none), and starts the one activity whose extras these are. The activities
 * are named by class name, so this class builds without them.
 */
public final class ActivityNavigator {

    /**
     * Every target below is this prefix plus a subpackage and class; if an activity is moved or
     * renamed, its constant must change too, or startActivity throws ActivityNotFoundException at
     * run time.
     */
    private static final String VIEW = "ir.co.meldavo.pos.view.";

    /**
     * Package-private, so other classes of this package can name the same targets.
     */
    static final String HOME = VIEW + "cart.CartActivity";
    static final String MAIN_MENU = VIEW + "mainmenu.MainMenuActivity";
    static final String PURCHASE = VIEW + "kharid.KharidActivity";
    static final String RESULT = VIEW + "kharid.KharidResultActivity";
    static final String BALANCE = VIEW + "mande.MandeActivity";
    static final String BILL = VIEW + "qabz.QabzActivity";
    static final String SCANNER = VIEW + "qabz.BarcodeScannerActivity";
    static final String SETTINGS = VIEW + "setting.SettingActivity";
    static final String SHOP_SETTINGS = VIEW + "setting.ShopSettingActivity";
    static final String SETTING_RESULT = VIEW + "setting.SettingResultActivity";
    static final String SETTING_FORM = VIEW + "setting.SettingFormActivity";
    static final String SWITCH_SETTINGS = VIEW + "setting.SettingSwichActivity";
    static final String PRINT_SETTINGS = VIEW + "setting.PrintSettingActivity";
    static final String DEVICE_SETTINGS = VIEW + "setting.DeviceSettingActivity";
    static final String SERVICES = VIEW + "setting.ServicesManagementActivity";
    static final String FUNC_SETTINGS = VIEW + "setting.FuncSettingActivity";
    static final String ACCOUNT_SETTINGS = VIEW + "setting.AccountSettingActivity";
    static final String DATE_FORM = VIEW + "form.DateFormActivity";
    static final String SUB_REPORT = VIEW + "setting.subtransaction.SubTransactionActivity";
    static final String KALABARG = VIEW + "kalabarg.ProductInfoActivity";
    static final String KALABARG_CART = VIEW + "kalabarg.KBCartActivity";
    static final String APPS = VIEW + "launcher.LauncherActivity";
    static final String TASHIM_SELECT = VIEW + "tashim.SelectTashimAccountActivity";

    private ActivityNavigator() {
    }

    /**
     * setClassName with the caller as context puts the target in the caller's app package, making
     * the intent explicit; a null extras bundle leaves the intent without extras.
     */
    private static Intent intent(Activity from, String target, Bundle extras) {
        Intent intent = new Intent();
        intent.setClassName(from, target);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    /**
     * The caller stays under the new screen; the methods that replace the caller call finish after
     * this.
     */
    private static void open(Activity from, String target, Bundle extras) {
        from.startActivity(intent(from, target, extras));
    }

    /**
     * The home screen becomes the only screen: the task is cleared and the caller finishes.
     */
    private static void home(Activity from, Bundle extras) {
        Intent intent = intent(from, HOME, extras);
        // NEW_TASK together with CLEAR_TASK removes every activity of the task before the home
        // screen starts, so back from the home screen leaves the app rather than returning to any
        // earlier screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        from.startActivity(intent);
        from.finish();
    }

    /**
     * Leaves the screen. A screen with nothing under it goes to the home screen instead of closing
     * the app.
     */
    private static void back(Activity from) {
        // True when the caller is the bottom activity of its task, so finishing it alone would
        // leave no screen of the app.
        if (from.isTaskRoot()) {
            home(from, null);
        } else {
            from.finish();
        }
    }

    // ---- home screen (CartActivity)

    public static void openHome(Activity from) {
        home(from, null);
    }

    /**
     * These aliases all clear the task the same way; the ones that take extras pass them to the
     * home screen's intent.
     */
    public static void navigateHome(Activity from) {
        home(from, null);
    }

    public static void goHome(Activity from) {
        home(from, null);
    }

    public static void navigateToMain(Activity from) {
        home(from, null);
    }

    public static void navigateToMain(Activity from, Bundle extras) {
        home(from, extras);
    }

    public static void openMain(Activity from, Bundle extras) {
        home(from, extras);
    }

    public static void goToMainPage(Activity from, Bundle extras) {
        home(from, extras);
    }

    /**
     * Home with a message ("ms") that the home screen shows in a dialog.
     */
    public static void navigateWithMessage(Activity from, Bundle extras) {
        home(from, extras);
    }

    public static void navigateTo(Activity from, Bundle extras) {
        home(from, extras);
    }

    /**
     * Goes to the home screen as well; there is no separate login target.
     */
    public static void navigateToLogin(Activity from, Bundle extras) {
        home(from, extras);
    }

    // ---- card swipe and payments

    /**
     * The swiped card (KEY_TRACK2) goes to the main menu; the home screen finishes, which stops
     * its card reader.
     */
    public static void openWithTrack2(Activity from, Bundle extras) {
        open(from, MAIN_MENU, extras);
        // The main menu is started before the caller finishes, so the task is never left without a
        // screen.
        from.finish();
    }

    public static void startPurchase(Activity from, Bundle extras) {
        open(from, PURCHASE, extras);
    }

    public static void openPurchaseWithId(Activity from, Bundle extras) {
        open(from, PURCHASE, extras);
    }

    /**
     * Opens the purchase screen, not the result screen, and the caller finishes.
     */
    public static void navigateToTransactionResult(Activity from, Bundle extras) {
        open(from, PURCHASE, extras);
        from.finish();
    }

    /**
     * The balance and bill screens open on top of the caller, which stays on the stack.
     */
    public static void startBalance(Activity from, Bundle extras) {
        open(from, BALANCE, extras);
    }

    public static void startBill(Activity from, Bundle extras) {
        open(from, BILL, extras);
    }

    /**
     * Same bill target as startBill, but the caller is replaced.
     */
    public static void navigateToQabzResult(Activity from, Bundle extras) {
        open(from, BILL, extras);
        from.finish();
    }

    /**
     * The scanner opens the bill or purchase screen anew with what it read, so it replaces the
     * screen that opened it.
     */
    public static void openScanner(Activity from, Bundle extras) {
        open(from, SCANNER, extras);
        from.finish();
    }

    /**
     * Same as openScanner.
     */
    public static void navigateToScanner(Activity from, Bundle extras) {
        open(from, SCANNER, extras);
        from.finish();
    }

    /**
     * Result screens replace the payment screen that opened them.
     */
    public static void navigateWithBundle(Activity from, Bundle extras) {
        open(from, RESULT, extras);
        from.finish();
    }

    /**
     * openReceipt and navigateToResult behave exactly like navigateWithBundle.
     */
    public static void openReceipt(Activity from, Bundle extras) {
        open(from, RESULT, extras);
        from.finish();
    }

    public static void navigateToResult(Activity from, Bundle extras) {
        open(from, RESULT, extras);
        from.finish();
    }

    // ---- settings and reports

    public static void openMenu(Activity from, Bundle extras) {
        // The settings screen opens above the caller, which stays.
        open(from, SETTINGS, extras);
    }

    /**
     * Opens the device settings with no extras.
     */
    public static void openUserSettings(Activity from) {
        open(from, DEVICE_SETTINGS, null);
    }

    /**
     * The support menu of the settings screen (KEY_SETING_TYPE 4002).
     */
    public static void openSupportPage(Activity from, Bundle extras) {
        // With null extras a new Bundle is made; otherwise the caller's own Bundle is written
        // into, so afterwards it holds KEY_SETING_TYPE 4002, replacing any earlier value.
        Bundle bundle = extras == null ? new Bundle() : extras;
        bundle.putInt("KEY_SETING_TYPE", 4002);
        // The target is the shop settings screen, which reads the 4002 type.
        open(from, SHOP_SETTINGS, bundle);
    }

    public static void openPrinterSettings(Activity from) {
        open(from, PRINT_SETTINGS, null);
    }

    /**
     * Same target as openPrinterSettings, but with the caller's extras.
     */
    public static void openPrintSettings(Activity from, Bundle extras) {
        open(from, PRINT_SETTINGS, extras);
    }

    public static void openDeviceSettings(Activity from, Bundle extras) {
        open(from, DEVICE_SETTINGS, extras);
    }

    public static void openServicesScreen(Activity from, Bundle extras) {
        open(from, SERVICES, extras);
    }

    public static void openSettingScreen(Activity from, Bundle extras) {
        open(from, FUNC_SETTINGS, extras);
    }

    public static void openShopSwitchScreen(Activity from, Bundle extras) {
        open(from, SWITCH_SETTINGS, extras);
    }

    public static void openTashimAccount(Activity from, Bundle extras) {
        open(from, ACCOUNT_SETTINGS, extras);
    }

    public static void openTashimSelect(Activity from, Bundle extras) {
        open(from, TASHIM_SELECT, extras);
    }

    public static void openConnectionScreen(Activity from, Bundle extras) {
        open(from, SETTING_FORM, extras);
    }

    /**
     * These five methods all open the same settings result screen; only the extras the caller
     * built decide what it shows.
     */
    public static void openTransaction(Activity from, Bundle extras) {
        open(from, SETTING_RESULT, extras);
    }

    public static void openDiagnosisScreen(Activity from, Bundle extras) {
        open(from, SETTING_RESULT, extras);
    }

    public static void openToolsScreen(Activity from, Bundle extras) {
        open(from, SETTING_RESULT, extras);
    }

    public static void openReport(Activity from, Bundle extras) {
        open(from, SETTING_RESULT, extras);
    }

    public static void navigate(Activity from, Bundle extras) {
        open(from, SETTING_RESULT, extras);
    }

    /**
     * Reports go first to the date form, not straight to the result screen.
     */
    public static void openReportScreen(Activity from, Bundle extras) {
        open(from, DATE_FORM, extras);
    }

    public static void openSubReport(Activity from, Bundle extras) {
        open(from, SUB_REPORT, extras);
    }

    // ---- goods voucher and other apps

    public static void openKalaBarg(Activity from, Bundle extras, int requestCode) {
        // The product info screen's result comes back to the caller's onActivityResult with this
        // requestCode.
        from.startActivityForResult(intent(from, KALABARG, extras), requestCode);
    }

    public static void openKalaBargCart(Activity from, Bundle extras) {
        // The voucher cart and the launcher open on top of the caller.
        open(from, KALABARG_CART, extras);
    }

    public static void openApps(Activity from, Bundle extras) {
        open(from, APPS, extras);
    }

    // ---- back

    public static void goBack(Activity from) {
        // Every back method takes the same path; the extras of the two-argument versions are
        // ignored.
        back(from);
    }

    public static void goBack(Activity from, Bundle extras) {
        back(from);
    }

    public static void navigateBack(Activity from) {
        back(from);
    }

    public static void navigateBack(Activity from, Bundle extras) {
        back(from);
    }

    /**
     * Despite its name it may open the home screen when the caller is the task root.
     */
    public static void finishActivity(Activity from) {
        back(from);
    }
}
