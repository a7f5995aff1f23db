/*
 * Exercises the goods-voucher flow with Robolectric and a PaymentRig. The voucher service is
 * switched on, and the home key opens the ProductInfoActivity basket. Products arrive from the
 * product list and from the scanner, and the amount dialog leads to KBCartActivity. A swipe leads
 * to KBActivity, and the PIN completes a purchase shown on KharidResultActivity. Other tests check
 * that a product already in the basket is not added twice, and that three voucher refusals each
 * show their string. Screens are mostly built directly with Robolectric.buildActivity, and their
 * results are handed back by hand with receiveResult.
 */
package ir.co.meldavo.pos.view.kalabarg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import app.pos.transaction.ItemCatalog;
import app.settings.AppPreferences;
import catalog.Product;
import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.StartSupport;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.cart.CartActivity;
import ir.co.meldavo.pos.view.kalabarg.productlist.KalaBargProductListActivity;
import ir.co.meldavo.pos.view.kharid.KharidResultActivity;
import ir.co.meldavo.pos.view.qabz.BarcodeScannerActivity;
import ir.co.meldavo.pos.view.qabz.PaymentRig;
import ir.co.meldavo.pos.view.qabz.PinPad;
import ir.co.meldavo.pos.view.qabz.ScannerPicture;
import ir.co.meldavo.pos.view.setting.ServicesManagementActivity;
import ir.co.meldavo.pos.view.setting.SettingsRoute;

/** Goods-voucher purchase: basket, swipe, voucher inquiry, PIN, purchase, receipt. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KalaBargTest {

    /**
     * Started only by tests that talk to the switch; stopSwitch checks for null because
     * sameProductTwiceIsRefused never starts it.
     */
    private PaymentRig rig;

    @After
    public void stopSwitch() {
        if (rig != null)
            rig.stop();
    }

    private static ProductInfoActivity basket() {
        // PaymentRig's first-run preparation comes before the basket is built; the basket is then
        // created and taken through setup directly, without passing through the home screen.
        PaymentRig.firstRun();
        return Robolectric.buildActivity(ProductInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProductInfoActivity.class)).setup().get();
    }

    /** The basket opens the scanner, which hands a product back. */
    private static void scan(ProductInfoActivity basket, Product product) {
        // OnConfirm starts the scanner. Instead of running it, the started intent is taken off the
        // shadow and answered with RESULT_OK and the product under the data extra, the form in
        // which the scanner returns it.
        basket.OnConfirm(null);
        Intent scanner = Shadows.shadowOf(basket).getNextStartedActivity();
        Shadows.shadowOf(basket).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("data", product));
    }

    /** The voucher screen as the card screen opens it after a swipe. */
    private static KBActivity voucherScreen(String track2, String amount, ArrayList<Product> products) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KBActivity.class);
        intent.putExtra(TypeFaceActivity.KEY_TRACK2, track2);
        intent.putExtra("KEY_KALABARG_AMOUNT", amount);
        intent.putExtra("KEY_PRODUCTS_INFO", products);
        // setup takes the screen through create, start and resume, so whatever it does on opening
        // begins before this returns.
        return Robolectric.buildActivity(KBActivity.class, intent).setup().get();
    }

    @Test
    public void basketSwipeInquiryAndPurchase() throws Exception {
        SettingsRoute.terminal(1);
        rig = PaymentRig.start(1);
        // the voucher service switched on in the shop menu's services screen: the switch's port 7070
        ServicesManagementActivity services = SettingsRoute.openFrom(SettingsRoute.openShopMenu(), 22037, ServicesManagementActivity.class);
        ((SwitchCompat) services.findViewById(R.id.kalabargSwitch)).setChecked(true);
        // The confirm must store 7070 as the port before the basket flow uses it, which the next
        // assertion checks through getIpPort with -1 as its fallback.
        services.findViewById(R.id.btn_confirm).performClick();
        assertEquals(7070, AppPreferences.getInstance().getIpPort(-1));
        // the home screen's voucher key opens the basket
        ActivityController<CartActivity> home = SettingsRoute.home();
        // The home screen is closed once its key has been clicked; the basket is then picked up
        // from the started intents within two seconds.
        home.get().findViewById(R.id.b_kala_barg).performClick();
        SettingsRoute.close(home);
        ProductInfoActivity basket = StartSupport.open(ProductInfoActivity.class, StartSupport.awaitStarted(ProductInfoActivity.class, 2000));

        // one product picked from the list, one as the scanner returns it
        basket.findViewById(R.id.btn_product_list).performClick();
        // The list screen is built from the intent the basket started, and its result is later
        // passed back against that same intent.
        Intent listIntent = Shadows.shadowOf(basket).getNextStartedActivity();
        KalaBargProductListActivity list = Robolectric.buildActivity(KalaBargProductListActivity.class, listIntent).setup().get();
        RecyclerView rows = list.findViewById(R.id.rv_kala_barg_list);
        // RecyclerView creates row views only during layout, so it is measured and laid out at 480
        // by 2000 before the first row is clicked; otherwise getChildAt(0) returns null.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 2000);
        rows.getChildAt(0).performClick();
        // Clicking a row finishes the list with the picked product as its result.
        assertTrue(list.isFinishing());
        Intent picked = Shadows.shadowOf(list).getResultIntent();
        Shadows.shadowOf(basket).receiveResult(listIntent, Activity.RESULT_OK, picked);
        scan(basket, ItemCatalog.getDefaultItems().get(1));

        // the amount, then the card screen
        basket.findViewById(R.id.b_next).performClick();
        // The next key opens an amount dialog; typing 900000 and confirming starts KBCartActivity
        // with both basket products.
        Dialog amountDialog = ShadowDialog.getLatestDialog();
        ((EditText) amountDialog.findViewById(R.id.dialog_et_input)).setText("900000");
        amountDialog.findViewById(R.id.confirm).performClick();
        Intent cart = Shadows.shadowOf(basket).getNextStartedActivity();
        assertEquals(KBCartActivity.class.getName(), cart.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        ArrayList<Product> products = (ArrayList<Product>) cart.getSerializableExtra("KEY_PRODUCTS_INFO");
        assertEquals(2, products.size());

        // the swipe on the card screen opens the voucher screen with the track
        KBCartActivity cartScreen = Robolectric.buildActivity(KBCartActivity.class, cart).setup().get();
        // The track is wrapped in ; and ?. The check below strips every ; and expects the ? still
        // on the track handed to the voucher screen.
        System.setProperty("pos.card.track", ";" + PaymentRig.TRACK2 + "?");
        PaymentRig.nextStarted(cartScreen);
        Intent voucher = Shadows.shadowOf(cartScreen).getNextStartedActivity();
        assertEquals(PaymentRig.TRACK2 + "?", voucher.getStringExtra(TypeFaceActivity.KEY_TRACK2).replace(";", ""));

        // The voucher screen is then built directly with the bare track, the same amount and the
        // same products, instead of from the swipe's intent.
        KBActivity screen = voucherScreen(PaymentRig.TRACK2, "900000", products);
        TextView balance = screen.findViewById(R.id.tv_kb_remain);
        // A non-empty remaining balance means the voucher inquiry has answered; only then is the
        // PIN typed.
        PaymentRig.until(() -> balance.getText().length() > 0);
        screen.findViewById(R.id.et_pin).performClick();
        PinPad.type(PaymentRig.PIN);
        Intent result = PaymentRig.nextStarted(screen);

        assertEquals(KharidResultActivity.class.getName(), result.getComponent().getClassName());
        // After the 900000 purchase, the switch holds a zero balance for the voucher, looked up by
        // the card number before the =.
        assertEquals(0, rig.paymentSwitch.findVoucher(PaymentRig.TRACK2.split("=")[0]).balance);
        assertNotNull(result.getStringExtra(TypeFaceActivity.KEY_KALABARG_CODE));
        // The receipt is waited for rather than checked at once, since printing can lag the result
        // screen.
        PaymentRig.until(() -> rig.receipts().length == 1);
    }

    @Test
    public void sameProductTwiceIsRefused() throws Exception {
        ProductInfoActivity basket = basket();
        Product oil = ItemCatalog.getDefaultItems().get(0);
        // Scanning the same product twice leaves a single row.
        scan(basket, oil);
        scan(basket, oil);
        RecyclerView rows = basket.findViewById(R.id.rv_products);
        assertEquals(1, rows.getAdapter().getItemCount());

        // yoghurt picked from the list, then its barcode scanned and confirmed in the scanner's dialog
        basket.findViewById(R.id.btn_product_list).performClick();
        Intent listIntent = Shadows.shadowOf(basket).getNextStartedActivity();
        Shadows.shadowOf(basket).receiveResult(listIntent, Activity.RESULT_OK, new Intent().putExtra("data", ItemCatalog.getDefaultItems().get(2)));
        // From here the real BarcodeScannerActivity runs. It is given a Code 128 picture of
        // 1256987841 through pos.scanner.image, and the camera permission is granted before it
        // opens.
        System.setProperty("pos.scanner.image", ScannerPicture.code128("1256987841").getAbsolutePath());
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        basket.OnConfirm(null);
        Intent scannerIntent = Shadows.shadowOf(basket).getNextStartedActivity();
        BarcodeScannerActivity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class, scannerIntent).setup().get();
        // The test waits for the scanner's dialog to show, confirms it, and forwards the scanner's
        // result intent to the basket.
        PaymentRig.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        Shadows.shadowOf(basket).receiveResult(scannerIntent, Activity.RESULT_OK, Shadows.shadowOf(scanner).getResultIntent());
        // The count is still two after the scanner's result, so that result added no third row.
        assertEquals(2, rows.getAdapter().getItemCount());
    }

    @Test
    public void voucherCodesShowTheirMessages() throws Exception {
        rig = PaymentRig.start(1);
        // Each row holds a track, an amount and the name of the string resource whose text the
        // dialog must show; the third case pairs the valid track with a zero amount.
        String[][] cases = {
                {"6104337654321098=29121010000000000", "500000", "terminal_is_not_registered"},
                {"5022291111222233=29121010000000000", "500000", "uid_is_disable_2_min"},
                {PaymentRig.TRACK2, "0", "invalid_amount"}};
        for (String[] c : cases) {
            voucherScreen(c[0], c[1], new ArrayList<>());
            // getIdentifier looks the string up by name in the app's package; an unknown name
            // gives 0, and getString then throws.
            String expected = RuntimeEnvironment.getApplication().getString(
                    RuntimeEnvironment.getApplication().getResources().getIdentifier(c[2], "string", "ir.co.meldavo.pos"));
            // The wait passes only once the latest showing dialog contains this case's message, so
            // a dialog left from an earlier case cannot satisfy it.
            PaymentRig.until(() -> {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && PaymentRig.text(d).contains(expected);
            });
        }
    }
}
