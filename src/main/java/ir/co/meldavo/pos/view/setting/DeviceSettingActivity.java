/*
 * Shows and edits device settings backed by AppPreferences and the system. initViews fills four
 * spinners from stored preferences and ties a seek bar straight to the music stream volume.
 * OnConfirm is reached from a button or from an Enter key release. It reads the timeout and voice
 * spinners back into preferences, then writes the screen-off timeout to system settings. The order
 * of items in the timeout list must match the switches in getTimeoutMillis and applyScreenTimeout,
 * because positions are turned into milliseconds and back by index alone.
 */
package ir.co.meldavo.pos.view.setting;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;

import app.settings.AppPreferences;

import logging.AppLogger;

import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.ASettingActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen for device-level settings: screen-off timeout, voice options and media volume. Volume
 * changes apply at once, while the timeout and the help-voice and result-voice choices are saved in OnConfirm.
 */
public class DeviceSettingActivity extends ASettingActivity {

    /**
     * Holds seven durations in a fixed order, and the selected position is the only link to their
     * millisecond values.
     */
    Spinner                         timeoutSpinner;
    Spinner                         helpVoiceSpinner;
    Spinner                         resultVoiceSpinner;
    Spinner                         enablePurchaseSpinner;
    SeekBar                         volumeSeekBar;
    /**
     * Obtained in initViews and used by the seek bar listener to set the music stream volume.
     */
    AudioManager audioManager;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        AppLogger.log(this, "dispatchKeyEvent");
        // Acts only on the release of Enter, so one press confirms once; the event is still passed
        // to super afterwards, even though OnConfirm has already called finish.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            OnConfirm(null);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.log("", "onCreate");
        setContentView(R.layout.activity_device_setting);
        toolbar =  findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // initViews must run after the toolbar is assigned above, because setupToolbar reads it.
        initViews();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    private void setupToolbar(){
        setToolbarTitle(getString(R.string.device_setting));
        setupToolbarIcon(toolbar,R.drawable.ic_setting_support_page);
        setupBackButton(toolbar);
    }

    private void initViews(){
        setupToolbar();

        // Positions 0 to 6 stand for 15 s, 30 s, 1, 2, 5 and 10 minutes, and never;
        // getTimeoutMillis and applyScreenTimeout both depend on this exact order.
        List<String> list = new ArrayList<>();
        list.add(getString(R.string.second) + " 15");
        list.add(getString(R.string.second) + " 30");
        list.add(getString(R.string.minute) + " 1");
        list.add(getString(R.string.minute) + " 2");
        list.add(getString(R.string.minute) + " 5");
        list.add(getString(R.string.minute) + " 10");
        list.add(getString(R.string.never));

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.custom_spinner_layout, list);
        adapter.setDropDownViewResource(R.layout.custom_spinner_layout);
        timeoutSpinner = findViewById(R.id.type_spinner);
        timeoutSpinner.setAdapter(adapter);
        // Selects the stored timeout and also writes it to system settings on each creation, so on
        // newer Android this may open the write-settings permission screen as soon as the page
        // opens.
        applyScreenTimeout(AppPreferences.getInstance().getDimScreen());

        List<String> listStatus = new ArrayList<>();
        listStatus.add(getString(R.string.active));
        listStatus.add(getString(R.string.in_active));
        // One Active/Inactive adapter is shared by the help voice, result voice and purchase
        // spinners, so position 0 means enabled and 1 means disabled for each of them.
        adapter = new ArrayAdapter<>(this, R.layout.custom_spinner_layout, listStatus);

        helpVoiceSpinner = findViewById(R.id.help_voice);
        helpVoiceSpinner.setAdapter(adapter);

        if (AppPreferences.getInstance().isVoiceEnabled())
            helpVoiceSpinner.setSelection(0);
        else
            helpVoiceSpinner.setSelection(1);



        // This listener saves the help voice preference on each selection, with position 0 giving
        // true; OnConfirm writes the same value again.
        helpVoiceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AppPreferences.getInstance().setVoiceEnabled(position == 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        //hide help voice
        helpVoiceSpinner.setVisibility(View.GONE);

        // Its value reaches preferences only through OnConfirm.
        resultVoiceSpinner = findViewById(R.id.s_result_voice);
        resultVoiceSpinner.setAdapter(adapter);

        if (AppPreferences.getInstance().isVoiceResultEnabled()) {
            resultVoiceSpinner.setSelection(0);
        }else
            resultVoiceSpinner.setSelection(1);

        // Shows the stored purchase flag using the same rule, where position 0 means enabled.
        enablePurchaseSpinner = findViewById(R.id.enable_purchase);
        enablePurchaseSpinner.setAdapter(adapter);
        if (AppPreferences.getInstance().isPurchaseEnabled())
            enablePurchaseSpinner.setSelection(0);
        else
            enablePurchaseSpinner.setSelection(1);

        enablePurchaseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        //hide purchase feature

        enablePurchaseSpinner.setVisibility(View.GONE);

        volumeSeekBar = findViewById(R.id.seekBar1);
        audioManager=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // The bar range equals the music stream's own volume steps, so each progress value is a
        // volume index; for example, a maximum of 15 gives positions 0 to 15.
        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Applies the volume on every change, whether it comes from the user or not. Flags
                // 0 means no system volume panel or sound is shown.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,progress,0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }


    /**
     * Turns the spinner position back into milliseconds. Position 6 (never) and an empty
     * selection, which Spinner reports as -1, both fall to default and give -1. For example,
     * position 3 returns 120000.
     */
    private int getTimeoutMillis(){
        int index = timeoutSpinner.getSelectedItemPosition();
        switch (index) {
            case 0:
                return 15000;
            case 1:
                return 30000;
            case 2:
                return 60000;
            case 3:
                return 120000;
            case 4:
                return 300000;
            case 5:
                return 600000;
            default:
                return -1;
        }
    }

    /**
     * Selects the spinner item for a millisecond value and writes that value to the system
     * screen-off timeout. A value outside the listed ones leaves index 0 (15 seconds) selected,
     * but it is still written unchanged.
     */
    private void applyScreenTimeout(int milis){
        int index=0;
        switch (milis) {
            case 15000:
                index = 0;
                break;
            case 30000:
                index = 1;
                break;
            case 60000:
                index = 2;
                break;
            case 120000:
                index = 3;
                break;
            case 300000:
                index = 4;
                break;
            case 600000:
                index = 5;
                break;
            case -1:
                index = 6;
                break;
        }
        timeoutSpinner.setSelection(index);

        // -1 stands for "never", stored as the largest possible timeout
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(Application.getContext())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                Settings.System.putInt(this.getContentResolver(),
                        Settings.System.SCREEN_OFF_TIMEOUT,milis == -1 ? Integer.MAX_VALUE : milis);
            }
        } else {
            // Versions before 6.0 write without any permission check; for example, 300000 is
            // written unchanged.
            Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, milis == -1 ? Integer.MAX_VALUE : milis);
        }

    }

    /**
     * Saves the timeout, help voice and result voice preferences, applies the timeout, then closes. It is also
     * called from the Enter key with a null view.
     */
    public void OnConfirm(View view) {
        AppLogger.log(this, "DeviceSettingActivity OnConfirm");


        // getTimeoutMillis is called here and again below, but both calls read the same spinner
        // position, so the stored and applied values match.
        AppPreferences.getInstance().setDimScreen(getTimeoutMillis());
        AppPreferences.getInstance().setVoiceEnabled(helpVoiceSpinner.getSelectedItemPosition() == 0);
        AppPreferences.getInstance().setVoiceResultEnabled(resultVoiceSpinner.getSelectedItemPosition() == 0);

        // Runs after the preferences are saved, so if the write permission is missing the
        // preference is still kept and only the system value is skipped.
        applyScreenTimeout(getTimeoutMillis());

        finish();
    }
}
