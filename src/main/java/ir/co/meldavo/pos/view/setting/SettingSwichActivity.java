/*
 * Lets the user pick the switch type from a two-entry spinner whose positions are the stored
 * switch-type codes 0 and 1. The stored code selects the starting entry, and confirm writes the
 * chosen position back to AppPreferences and leaves the screen. SettingFormActivity reads this
 * code to choose its default addresses and whether to show the configuration boxes.
 */
package ir.co.meldavo.pos.view.setting;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import logging.AppLogger;
import app.settings.AppPreferences;

import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.view.base.ASettingActivity;

import java.util.ArrayList;
import java.util.List;

public class SettingSwichActivity extends ASettingActivity {

    private Spinner spinnerSwitchType;

    /**
     * View to setup toolbar
     */
    private void setupToolbar() {

        setToolbarTitle(getString(R.string.select_switch));
        setupToolbarIcon(toolbar, R.drawable.ic_shop_page);
        setupBackButton(toolbar);
    }

    private void setupSpinner() {
        // The list order fixes the codes: the entry at index 0 stores 0 and the entry at index 1
        // stores 1.
        List<String> list = new ArrayList<String>();
        list.add(getString(R.string.s2m));
        list.add(getString(R.string.sipa));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.custom_spinner_layout, list);

        adapter.setDropDownViewResource(R.layout.custom_spinner_layout);

        spinnerSwitchType = findViewById(R.id.type_spinner);
        spinnerSwitchType.setAdapter(adapter);

        // The stored code is used directly as the spinner position, so a saved 1 starts with the
        // second entry selected.
        spinnerSwitchType.setSelection(AppPreferences.getInstance().getSwitchType());

        spinnerSwitchType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        setupToolbar();
    }

    public void OnConfirm(View view) {
        int currentSwitchCode = AppPreferences.getInstance().getSwitchType();
        int selectedItemPosition = spinnerSwitchType.getSelectedItemPosition();
        AppLogger.debug(this, "Spinner Selected Item : " + selectedItemPosition);
        // The position is stored as is, even when it equals the current code, and onBackPressed
        // then closes the screen.
        AppPreferences.getInstance().setSwitchType(selectedItemPosition);

        onBackPressed();

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        AppLogger.debug(this, "dispatchKeyEvent");

        // Unlike the form screen, there is no check on the button, so any Enter release saves the
        // current choice and leaves.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            OnConfirm(null);
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_swich);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setupSpinner also sets up the toolbar, so it must run after the toolbar field is
        // assigned above.
        setupSpinner();
    }
}
