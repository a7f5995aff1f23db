/*
 * Shows three spinners for print settings, each preselected from AppPreferences, and writes the
 * choices back only when OnConfirm runs, either from a view bound to it or when the Enter key is
 * released. onCreate must set toolbar before setupSpinners, since setupSpinners ends by calling
 * setupToolbar, which uses it. The merchant and position spinners map between list index and
 * stored value in setupSpinners and the reverse way in OnConfirm, so item order and both mappings
 * have to change together.
 */
package ir.co.meldavo.pos.view.setting;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import app.settings.AppPreferences;
import logging.AppLogger;
import statusstore.AdviceFlags;

import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.view.base.ASettingActivity;

import java.util.ArrayList;
import java.util.List;

public class PrintSettingActivity extends ASettingActivity {
    /**
     * OnConfirm reads all three, so setupSpinners must have set them before any confirm can
     * happen.
     */
    private Spinner typeSpinner, customerPrintSpinner, printPositionSpinner;

    private void setupToolbar() {
        setToolbarTitle(getString(R.string.print_setting));
        setupToolbarIcon(toolbar, R.drawable.ic_shop_page);
        setupBackButton(toolbar);
    }

    private void setupSpinners() {
        List<String> items = new ArrayList<>();
        items.add(getString(R.string.active));
        items.add(getString(R.string.in_active));
        ArrayAdapter<String> typeSpinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.custom_spinner_layout, items);
        typeSpinnerArrayAdapter.setDropDownViewResource(R.layout.custom_spinner_layout);
        typeSpinner = findViewById(R.id.type_spinner);
        typeSpinner.setAdapter(typeSpinnerArrayAdapter);
        boolean active = AppPreferences.getInstance().isMerchantPrintBillActive();
        // Index 0 is the active string and index 1 the inactive one, matching the order in which
        // they were added above.
        typeSpinner.setSelection((active) ? 0 : 1);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        List<String> cusType = new ArrayList<>();
        cusType.add(getString(R.string.customer_voice_view));
        cusType.add(getString(R.string.customer_print));
        cusType.add(getString(R.string.customer_print_voice));
        cusType.add(getString(R.string.customer_voice));
        ArrayAdapter<String> customerTypeSpinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.custom_spinner_layout, cusType);
        customerTypeSpinnerArrayAdapter.setDropDownViewResource(R.layout.custom_spinner_layout);
        customerPrintSpinner = findViewById(R.id.customer_print_spinner);
        customerPrintSpinner.setAdapter(customerTypeSpinnerArrayAdapter);
        // The stored value is one-based: a stored 3 selects index 2, the customer print-and-voice
        // entry, and OnConfirm adds the one back when saving.
        customerPrintSpinner.setSelection(AppPreferences.getInstance().getCustomerPrintBillActive()-1);
        customerPrintSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        List<String> printtype = new ArrayList<>();
        printtype.add(getString(R.string.down));
        printtype.add(getString(R.string.up));
        ArrayAdapter<String> printTypeSpinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.custom_spinner_layout, printtype);
        printTypeSpinnerArrayAdapter.setDropDownViewResource(R.layout.custom_spinner_layout);
        printPositionSpinner = findViewById(R.id.sp_print_position);
        printPositionSpinner.setAdapter(printTypeSpinnerArrayAdapter);
        // A stored position of 1 selects index 0 (down); every other stored value, including 2,
        // selects index 1 (up).
        int position = (AppPreferences.getInstance().getShaparakPosition() == 1) ? 0 : 1;
        printPositionSpinner.setSelection(position);

        setupToolbar();
    }

    /**
     * The view argument is never read, which is what lets dispatchKeyEvent call this with null.
     */
    public void OnConfirm(View view) {
        int userSelected = typeSpinner.getSelectedItemPosition();
        if (userSelected == 0) {
            AppPreferences.getInstance().setMerchantPrintBillActive(true);
        } else if (userSelected == 1) {
            AppPreferences.getInstance().setMerchantPrintBillActive(false);
        }

        int selected = printPositionSpinner.getSelectedItemPosition();
        // Only the down choice also sets the print flag in AdviceFlags; choosing up changes the
        // stored position alone.
        if (selected == 0) {
            AdviceFlags.setPrintShaparak(true);
            AppPreferences.getInstance().setShaparakPosition(1);
        } else if (selected == 1) {
            AppPreferences.getInstance().setShaparakPosition(2);
        }

        selected = customerPrintSpinner.getSelectedItemPosition();
        // Index 0 through 3 is saved as 1 through 4, the inverse of the minus one applied in
        // setupSpinners.
        AppPreferences.getInstance().setCustomerPrintBillActive(selected + 1);

        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_print);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setupSpinners();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        AppLogger.log(this, "dispatchKeyEvent");
        // Checking for ACTION_UP makes one Enter press confirm once, not on both the press and the
        // release.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            OnConfirm(null);
        }
        // The event is still passed to the base class after confirming, even though finish has
        // already been requested.
        return super.dispatchKeyEvent(event);
    }
}
