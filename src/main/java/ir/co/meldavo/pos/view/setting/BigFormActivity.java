/*
 * Edits the terminal's identity settings: merchant id, terminal number, shop name, shop phone and
 * postal code. onCreate calls bindViews, which calls populateFields to build a title label and an
 * input row for each value. Each input is prefilled from AppPreferences when a stored value
 * exists. OnConfirm checks the five inputs in screen order and stops at the first failure with a
 * message dialog. It writes all five values back and closes the screen only when every check
 * passes.
 */
package ir.co.meldavo.pos.view.setting;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.dialogs.DialogFactory;
import app.settings.AppPreferences;
import app.ui.ViewFactory;
import app.util.Validator;

import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.ASettingActivity;

public class BigFormActivity extends ASettingActivity {
    /**
     * Holds the most recent message dialog; each dialog's button closes it through this field.
     */
    private Dialog dialog;
    EditText merchantNumberField, terminalNumberField, shopNameField, shopPhoneField, postalCodeField;
    private LinearLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_big_form);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        bindViews();
    }

    /**
     * Closes a dialog still on screen before a new one replaces it in the field, so an older
     * dialog is not left open with no reference to it.
     */
    private void dismissDialog() {
        if(dialog !=null && dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Each value follows the same pattern: create the input, prefill it if a stored value exists,
     * then add a title label followed by its icon row. The order of addView calls sets the order
     * on screen.
     */
    private void populateFields() {

        merchantNumberField = ViewFactory.createTextInput(Application.getContext(), 2, false);
        // A null stored value leaves the field empty, so a first run starts with a blank form.
        if (AppPreferences.getInstance().getMerchantId(-1) != null) {
            merchantNumberField.setText(AppPreferences.getInstance().getMerchantId(-1));
        }
        TextView label1 = ViewFactory.createTitleLabel(Application.getContext(), "لطفا شناسه پذیرنده را وارد نمایید");
        RelativeLayout row1 = ViewFactory.createIconInputRow(
                Application.getContext(),
                R.drawable.ic_phone_no_icon,
                merchantNumberField
        );
        container.addView(label1);
        container.addView(row1);

        terminalNumberField = ViewFactory.createTextInput(Application.getContext(), 2, false);
        if (AppPreferences.getInstance().getTerminalId(-1) != null) {
            terminalNumberField.setText(AppPreferences.getInstance().getTerminalId(-1));
        }
        TextView label2 = ViewFactory.createTitleLabel(Application.getContext(), "لطفا شماره پایانه را وارد نمایید");
        RelativeLayout row2 = ViewFactory.createIconInputRow(
                Application.getContext(),
                R.drawable.ic_phone_no_icon,
                terminalNumberField
        );
        container.addView(label2);
        container.addView(row2);

        // The shop name input is created with type argument 1, while the other four inputs use 2.
        shopNameField = ViewFactory.createTextInput(Application.getContext(), 1, false);
        if (AppPreferences.getInstance().getStoryName(-1) != null) {
            shopNameField.setText(AppPreferences.getInstance().getStoryName(-1));
        }
        TextView label3 = ViewFactory.createTitleLabel(Application.getContext(), "لطفا نام فروشگاه را وارد نمایید");
        RelativeLayout row3 = ViewFactory.createIconInputRow(
                Application.getContext(),
                R.drawable.ic_phone_no_icon,
                shopNameField
        );
        container.addView(label3);
        container.addView(row3);

        shopPhoneField = ViewFactory.createTextInput(Application.getContext(), 2, false);
        if (AppPreferences.getInstance().getStoryPhone(-1) != null) {
            shopPhoneField.setText(AppPreferences.getInstance().getStoryPhone(-1));
        }
        TextView label4 = ViewFactory.createTitleLabel(Application.getContext(), "لطفا شماره تلفن فروشگاه را وارد نمایید");
        RelativeLayout row4 = ViewFactory.createIconInputRow(
                Application.getContext(),
                R.drawable.ic_phone_no_icon,
                shopPhoneField
        );
        container.addView(label4);
        container.addView(row4);

        postalCodeField = ViewFactory.createTextInput(Application.getContext(), 2, false);
        if (AppPreferences.getInstance().getPostalCode(-1) != null) {
            postalCodeField.setText(AppPreferences.getInstance().getPostalCode(-1));
        }
        TextView label5 = ViewFactory.createTitleLabel(Application.getContext(), "لطفا کد پستی فروشگاه را وارد نمایید");
        RelativeLayout row5 = ViewFactory.createIconInputRow(
                Application.getContext(),
                R.drawable.ic_phone_no_icon,
                postalCodeField
        );
        container.addView(label5);
        container.addView(row5);
    }

    private void setupToolbar() {
        setToolbarTitle(getString(R.string.setting_configuration));
        setupToolbarIcon(toolbar, R.drawable.ic_support_page);
        setupBackButton(toolbar);
    }

    private void bindViews() {
        container = findViewById(R.id.ll_container);
        populateFields();
        setupToolbar();
    }

    /**
     * Validation runs in the same order as the fields appear on screen: merchant id, terminal
     * number, shop name, shop phone, postal code.
     */
    public void OnConfirm(View view) {
        String merchantNum = merchantNumberField.getText().toString();
        // Merchant id, terminal number and postal code go through Validator.isNumericNonEmpty;
        // shop name and phone only through Validator.isNotBlankIgnoreCase.
        if(!Validator.isNumericNonEmpty(merchantNum)) {
            dismissDialog();
            dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.please_enter_merchant_num_correctly),
                    -1, getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    }, true);
            dialog.show();
            return;
        }

        String terminalNum = terminalNumberField.getText().toString();
        if(!Validator.isNumericNonEmpty(terminalNum)) {
            dismissDialog();
            dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.please_enter_terminal_num_correctly),
                    -1, getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    }, true);
            dialog.show();
            return;
        }

        String storyName = shopNameField.getText().toString();
        // A failed check returns before the save block, so rejected input leaves every stored
        // value unchanged, including ones for fields that passed.
        if(!Validator.isNotBlankIgnoreCase(storyName)) {
            dismissDialog();
            dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.please_enter_shop_name_correctly),
                    -1, getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    }, true);
            dialog.show();
            return;
        }

        String storyPhone = shopPhoneField.getText().toString();
        if(!Validator.isNotBlankIgnoreCase(storyPhone)) {
            dismissDialog();
            dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.please_enter_shop_phone_num_correctly),
                    -1, getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    }, true);
            dialog.show();
            return;
        }

        String postalCode = postalCodeField.getText().toString();
        if(!Validator.isNumericNonEmpty(postalCode)) {
            // The dialog's button dismisses it through the dialog field, which by then points at
            // this dialog.
            dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.please_enter_shop_postal_code_correctly),
                    -1, getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    }, true);
            dialog.show();
            return;
        }

        // Reached only after all five checks pass, so the five values are written together and the
        // screen then finishes.
        AppPreferences.getInstance().setMerchantId(merchantNum);
        AppPreferences.getInstance().setTerminalId(terminalNum);
        AppPreferences.getInstance().setStoryName(storyName);
        AppPreferences.getInstance().setStoryPhone(storyPhone);
        AppPreferences.getInstance().setPostalCode(postalCode);

        finish();
    }
}
