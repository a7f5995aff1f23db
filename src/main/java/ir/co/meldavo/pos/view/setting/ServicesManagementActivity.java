/*
 * Lets the user toggle the Kalabarg service: the switch starts from AppPreferences, its changes
 * are held in kalabargEnabled, and only OnConfirm saves that flag together with a matching port
 * before closing. The toolbar back button closes the screen without saving.
 */
package ir.co.meldavo.pos.view.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import app.settings.AppPreferences;

import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.view.base.ASettingActivity;

public class ServicesManagementActivity extends ASettingActivity {
    private SwitchCompat kalabargSwitch;
    /**
     * Pending switch state; it can differ from the stored preference until OnConfirm writes it.
     */
    private boolean kalabargEnabled;

    private void setupToolbar() {
        setupToolbarIcon(toolbar, R.drawable.ic_settings_white_48dp);
        setToolbarTitle(getString(R.string.services_management));
        setupBackButton(toolbar);

    }

    private void initViews() {
        // Assigns toolbar inline so that setupToolbar, called at the end, can use it.
        super.setSupportActionBar(toolbar = findViewById(R.id.toolbar));
        kalabargSwitch = findViewById(R.id.kalabargSwitch);
        kalabargEnabled = AppPreferences.getInstance().isKalabargEnabled();
        kalabargSwitch.setChecked(kalabargEnabled);
        kalabargSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> onKalabargChecked(compoundButton, isChecked));
        setupToolbar();
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onKalabargChecked(CompoundButton compoundButton, boolean isChecked) {
        kalabargEnabled = isChecked;
    }

    public void OnConfirm(View view) {
        AppPreferences.getInstance().setKalabargEnabled(kalabargEnabled);
        // the port depends on whether Kalabarg is enabled
        AppPreferences.getInstance().setIpPort(kalabargEnabled ? Integer.parseInt("7070") : Integer.parseInt("9601"));
        finish();
    }

    @Override
    protected void setupBackButton(Toolbar toolbar) {
        // Replaces the base back handling so the back icon only finishes this screen, dropping any
        // unconfirmed switch change.
        backButton = toolbar.findViewById(R.id.toolbar_iv_back);
        backButton.setOnClickListener(view -> onBackClick(view));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_services_management);
        initViews();
    }
}
