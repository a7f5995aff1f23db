/*
 * Activity base that wraps the context for Calligraphy fonts, holds public static intent-extra
 * keys and request codes shared between screens, and adds helpers. These include back and
 * keyboard-hiding handlers that take a View and a way to show a DialogHost fragment. It inherits
 * the toolbar, key and lifecycle behavior of BaseActivity.
 */
package ir.co.meldavo.pos.view.base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.dialogs.DialogHost;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class TypeFaceActivity extends BaseActivity implements View.OnClickListener {

    public static String KEY_ACTIVITY_TYPE = "KEY_ACTIVITY_TYPE";
    public static String KEY_TRACK2 = "KEY_TRACK2";
    public static String KEY_DIALOG_ID = "KEY_DIALOG_ID";
    public static String KEY_QABZ_GET_DATA_TYPE = "KEY_QABZ_GET_DATA_TYPE";
    public static String KEY_CHARGE_TYPE = "KEY_CHARGE_TYPE";
    public static String KEY_BEGIN_DATE = "KEY_BEGIN_DATE";
    public static String KEY_END_DATE = "KEY_END_DATE";
    public static String KEY_TRANSACTION_STATE = "KEY_TRANSACTION_STATE";
    public static String KEY_PNA_MESSAGE = "KEY_PNA_MESSAGE";
    public static String KEY_BARCODE_DATA = "KEY_BARCODE_DATA";
    public static String KEY_TRANSACTION_STATUS = "KEY_TRANSACTION_STATUS";
    public static String KEY_IS_REVERSAL = "KEY_IS_REVERSAL";
    public static String KEY_TRANSACTION_TYPE = "KEY_TRANSACTION_TYPE";
    public static String KEY_TRANSACTION_ID = "KEY_TRANSACTION_ID";
    public static String KEY_KALABARG_CODE = "KEY_KALABARG_CODE";

    public static int REQUEST_CODE_3001 = 3001;
    public static int REQUEST_CODE_3002 = 3002;
    public static int REQUEST_CODE_3005 = 3005;
    public static int REQUEST_CODE_3003 = 3003;
    public static int REQUEST_CODE_3004 = 3004;
    public static int REQUEST_CODE_3005_ALT = 3005;
    public static int REQUEST_CODE_2001 = 2001;
    public static int REQUEST_CODE_2002 = 2002;

    public static String KEY_PURCHASE_WITH_ID = "PURCHASE_WITH_ID";
    public static String KEY_PURCHASE_ID = "PURCHASE_ID";
    public static String KEY_PURCHASE_WITH_ID_TYPE = "PURCHASE_WITH_ID_TYPE";

    public static int REQUEST_CODE_7001 = 7001;
    public static int REQUEST_CODE_7002 = 7002;

    // Keys with no other name: each is put or read by one screen only.
    public static String KEY_NEED_ADVICE = "KEY_NEED_ADVICE";
    public static String KEY_HOME_NAVIGATE = "KEY_HOME_NAVIGATE";
    public static String KEY_TIMER = "KEY_TIMER";
    public static String KEY_INVOICE_NUMBER = "KEY_INVOICE_NUMBER";

    public static int DEFAULT_FONT_CODE = 0;


    /**
     * Takes a View so it can be named in a layout's android:onClick attribute.
     */
    public void OnBack(View v) {
        onBackPressed();
    }

    /**
     * Uses the view's window token to close the soft keyboard; a null view does nothing.
     */
    public void OnHideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is attached before onCreate, so the font wrapping must happen here to
        // affect every inflated view.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    protected void showDialog(Bundle bundle, DialogHost.DialogCallback callback) {
        // Pending fragment transactions are run first, so the dialog is added after any queued
        // fragment changes.
        getSupportFragmentManager().executePendingTransactions();

        new DialogHost(bundle, callback).show(getSupportFragmentManager(), "");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Does nothing here; subclasses override it to handle clicks.
     */
    @Override
    public void onClick(View view) {

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
