/*
 * Collects three codes for a purchase made by ID, after the card's track 2 data has been passed in
 * from the screen before. OnConfirm first refuses to go on while the printer reports a nonzero
 * state. It then checks each code's length in turn and stops at the first failure with a message
 * dialog. When all three pass, they are zero-padded and joined into one purchase id, which travels
 * with track 2 to the purchase screen. Every message uses one shared dialog field, and each new
 * dialog first closes any one still showing.
 */
package ir.co.meldavo.pos.view.info;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.dialogs.DialogFactory;
import logging.AppLogger;
import pos.message.HexUtil;
import navigation.ActivityNavigator;
import app.printing.PrintManager;
import app.util.Validator;

import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.TimeoutActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

public class AdditionalInfoActivity extends TimeoutActivity {

    /**
     * Holds whichever message dialog was shown last. Every dismiss callback closes this same
     * instance, so it must be assigned before any of them can run.
     */
    private Dialog dialog;
    private EditText etFactorNumber, etPersonalCode, etCustomerCode;
    private ImageView ivIcon1, ivIcon2, ivIcon3;
    private TextView tvLabel1, tvLabel2, tvLabel3;
    private String factorNumber, personalCode, customerCode;
    /**
     * Track 2 taken from the launching intent. It stays null when no extras were sent, and is
     * forwarded as it is.
     */
    private String track2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_additional_info);
        // Flags the app as in a transaction before any input is taken.
        Application.setInTransaction(true);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getIntent() != null && getIntent().getExtras() != null) {
            track2 = getIntent().getExtras().getString(TypeFaceActivity.KEY_TRACK2, null);
            AppLogger.info("*********", "track2 is set= " + (track2 != null));

        }
        // Starts the base class idle timer with a 50000 ms (50 s) delay.
        startTimeoutWithDelay(50000L);
        // Views must be bound here, since OnConfirm reads the three EditText fields directly.
        bindViews();
        setupToolbar();
    }

    private void setupToolbar() {
        setupToolbarIcon(toolbar, R.drawable.ic_kharid);
        setToolbarTitle(getString(R.string.enter_info));
        setupBackButton(toolbar);
    }

    private void bindViews() {
        etFactorNumber = findViewById(R.id.et_1);
        etPersonalCode = findViewById(R.id.et_2);
        etCustomerCode = findViewById(R.id.et_3);
        tvLabel1 = findViewById(R.id.tv_label_1);
        tvLabel2 = findViewById(R.id.tv_label_2);
        tvLabel3 = findViewById(R.id.tv_label_3);
        ivIcon1 = findViewById(R.id.iv_icon_1);
        ivIcon2 = findViewById(R.id.iv_icon_2);
        ivIcon3 = findViewById(R.id.iv_icon_3);
    }

    public void OnConfirm(View view) {
        AppLogger.log(this, "OnConfirm", "AdditionalInfoActivity");
        AppLogger.debug(this, "OnConfirm");
        int printState = PrintManager.getInstance().getPrintState();
        AppLogger.info(this, "Print Res is : " + printState);
        // Any print state other than 0 blocks the purchase. The printer's own message is shown and
        // no field is read.
        if (PrintManager.getInstance().getPrintState() != 0) {
            dismissDialog();
            dialog = DialogFactory.showMessageWithPageIconDialog(AdditionalInfoActivity.this, PrintManager.getInstance().getPrinterStateMessage(printState), -1,
                    getString(R.string.confirm), this::dismissPriceDialog, true);
            dialog.show();
            return;
        }
        factorNumber = etFactorNumber.getText().toString();
        personalCode = etPersonalCode.getText().toString();
        customerCode = etCustomerCode.getText().toString();
        // getLengthError is called with 6 and 10 as limits. It returns null when the text passes,
        // or else a message naming the field. The checks run factor, then personal, then customer,
        // so only the first failing field is reported.
        String error = Validator.getLengthError(Application.getContext(), factorNumber, 6, 10, getString(R.string.factor_number));
        if (error != null) {
            dismissDialog();
            dialog = DialogFactory.showMessageWithPageIconDialog(this, error, -1,
                    getString(R.string.confirm), this::dismissFactorDialog, true);
            dialog.show();
            return;
        }

        error = Validator.getLengthError(Application.getContext(), personalCode, 6, 10, getString(R.string.personal_code));
        if (error != null) {
            dismissDialog();
            dialog = DialogFactory.showMessageWithPageIconDialog(this, error, -1,
                    getString(R.string.confirm), this::dismissPersonalCodeDialog, true);
            dialog.show();
            return;
        }

        error = Validator.getLengthError(Application.getContext(), customerCode, 6, 10, getString(R.string.customer_code));

        if (error != null) {
            dismissDialog();
            dialog = DialogFactory.showMessageWithPageIconDialog(this, error, -1, getString(R.string.confirm),
                    this::dismissCustomerCodeDialog, true);
            dialog.show();
        } else {
            Bundle extras = new Bundle();
            extras.putString(TypeFaceActivity.KEY_TRACK2, track2);
            // Marks the request for the next screen as a purchase with ID, activity type 1001.
            extras.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, 1001);
            extras.putBoolean(TypeFaceActivity.KEY_PURCHASE_WITH_ID, true);
            extras.putInt(TypeFaceActivity.KEY_PURCHASE_WITH_ID_TYPE, TypeFaceActivity.REQUEST_CODE_3005_ALT);
            // Each code is left-padded with zeros to 10 characters. For example, factor 123456,
            // personal 1234567 and customer 98765432 give the 30-character id
            // 000012345600012345670098765432.
            String purchaseId = HexUtil.padLeftZeros(factorNumber, 10) +
                    HexUtil.padLeftZeros(personalCode, 10) +
                    HexUtil.padLeftZeros(customerCode, 10);
            extras.putString(TypeFaceActivity.KEY_PURCHASE_ID, purchaseId);
            ActivityNavigator.openPurchaseWithId(this, extras);
            AppLogger.debug(this, "OnConfirm2");
        }
    }

    /**
     * Each validation dialog gets its own close handler. All of them only close the shared dialog,
     * so the entered text stays for correction.
     */
    private void dismissFactorDialog(View view) {
        dialog.dismiss();
    }

    private void dismissPersonalCodeDialog(View view) {
        dialog.dismiss();
    }

    private void dismissCustomerCodeDialog(View view) {
        dialog.dismiss();
    }

    private void dismissPriceDialog(View view) {
        dialog.dismiss();
    }

    /**
     * Closes the previous dialog only if it exists and is showing, so it can be called before any
     * dialog has been created.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

}
