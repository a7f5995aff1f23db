/*
 * Lets the user pick one of two modes for a setting chosen by the KEY_SETING_TYPE extra: 2017, the
 * default, edits the function type and 2018 edits the top-up operator type. onCreate reads the
 * type before initViews, which fills the spinner, selects the stored value and sets the toolbar
 * title. OnConfirm, reached from a button or an Enter key release, writes the choice back and
 * closes the screen. A stored value of 1 pairs with position 0, and 2 pairs with position 1.
 */
package ir.co.meldavo.pos.view.setting;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import app.settings.AppPreferences;

import logging.AppLogger;

import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.view.base.ASettingActivity;

import java.util.ArrayList;
import java.util.List;

public class FuncSettingActivity extends ASettingActivity {

    private int settingType = 2017;
    private Spinner typeSpinner;
    private TextView typeTitle;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_func);
        toolbar =  findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Without extras, or without the key, the type stays 2017.
        if(getIntent().getExtras() != null)
            settingType = getIntent().getExtras().getInt("KEY_SETING_TYPE" , 2017);
        initViews();

    }

    private void setupToolbar(){
        setToolbarTitle(getString(R.string.setting_functional));
        // Any type other than 2017 or 2018 keeps the functional title set above.
        switch (settingType){

            case 2017:
                setToolbarTitle(getString(R.string.setting_functional));
                break;

            case 2018:
                setToolbarTitle(getString(R.string.charge_setting));
                break;
        }
        setupToolbarIcon(toolbar,R.drawable.ic_shop_page);
        setupBackButton(toolbar);
    }

    private void initViews(){

        typeTitle = findViewById(R.id.type_title);

        List<String> list = new ArrayList<>();

        // For any other type the list stays empty and the type title is left unset.
        if(settingType == 2017){
            list.add(getString(R.string.normal));
            list.add(getString(R.string.in_app_payment));
            typeTitle.setText(getString(R.string.func_type));

        }else if(settingType == 2018){
            list.add("V1");
            list.add("V2");
            typeTitle.setText(R.string.topup_operator_type);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.custom_spinner_layout, list);
        adapter.setDropDownViewResource(R.layout.custom_spinner_layout);
        typeSpinner = findViewById(R.id.type_spinner);
        typeSpinner.setAdapter(adapter);

        int selectedItem = 0;
        // Only a stored 1 selects position 0. Any other value, such as 0 or 3, selects position 1,
        // and confirming then stores 2.
        if(settingType == 2017)
            selectedItem = AppPreferences.getInstance().getFuncType() != 1 ? 1 : 0;
        else if(settingType == 2018)
            selectedItem = AppPreferences.getInstance().getTopUpOperatorType() != 1 ? 1 : 0;

        typeSpinner.setSelection(selectedItem);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        setupToolbar();
    }

    /**
     * Reads the position at confirm time. With an empty list Spinner reports -1, so nothing is
     * written before finish.
     */
    public void OnConfirm(View view) {
        int position = typeSpinner.getSelectedItemPosition();
        if(settingType == 2017){
            if (position == 0)
                AppPreferences.getInstance().setPrefFuncType(1);
            else if (position == 1)
                AppPreferences.getInstance().setPrefFuncType(2);

        }else if(settingType == 2018){
            if (position == 0)
                AppPreferences.getInstance().setTopUpOperatorType(1);
            else if (position == 1)
                AppPreferences.getInstance().setTopUpOperatorType(2);
        }
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        AppLogger.log(this, "dispatchKeyEvent");
        // Acts only on Enter release; the event still goes to super after OnConfirm has called
        // finish.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            OnConfirm(null);
        }
        return super.dispatchKeyEvent(event);
    }
}
