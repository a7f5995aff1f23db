/*
 * Settings screen for splitting percentages across accounts. It shows an active/inactive spinner
 * and one percent input per account, stored by account key. On confirm while active, every input
 * must be non-empty, whole and non-negative, and the inputs must total 100; a summary dialog then
 * asks for approval before the percents are saved and the feature is enabled. On confirm while
 * inactive, the feature is simply disabled and the screen closes. The single dialog field holds
 * whichever dialog is current, so the small dismiss handlers always close the one being shown.
 */
package ir.co.meldavo.pos.view.setting;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.ASettingActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.db.Account;
import app.db.TashimRepository;
import app.dialogs.DialogFactory;
import app.encoding.PersianUtils;
import app.settings.AppPreferences;
import app.ui.ViewFactory;

public class TashimActivity extends ASettingActivity {

    private LinearLayout container;
    private Spinner enableSpinner;
    /**
     * The map goes from account key to its input. HashMap order is unspecified, so validation and
     * the summary may list accounts in a different order than the rows on screen.
     */
    private HashMap<String, EditText> percentInputs;
    ArrayList<Account> accounts;
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tashim);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        initViews();
    }

    private void initViews() {
        container = findViewById(R.id.ll_container);
        percentInputs = new HashMap<String, EditText>();
        setupEnableSpinner();
        addAccountRows();
        setupToolbar();
    }

    private void setupEnableSpinner() {
        // Adapter index 0 is "active" and index 1 is "inactive".
        boolean enableExtraEnabled = AppPreferences.getInstance().isTashimEnabled(-1);
        int selectedItem = enableExtraEnabled ? 1 : 0;
        List<String> values = new ArrayList<String>();
        values.add(getString(R.string.active));
        values.add(getString(R.string.in_active));
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.custom_spinner_layout, values);
        dataAdapter.setDropDownViewResource(R.layout.custom_spinner_layout);

        enableSpinner = findViewById(R.id.s_des_tashim_enable);
        enableSpinner.setAdapter(dataAdapter);
        // selectedItem is 1 when enabled, and XOR 1 flips it to 0, which is "active"; when
        // disabled, 0 ^ 1 = 1 selects "inactive".
        enableSpinner.setSelection(selectedItem ^ 1);
        // Visibility is set directly here, and the listener below applies the same rule whenever
        // the selection changes.
        container.setVisibility(enableExtraEnabled ? View.VISIBLE : View.GONE);
        enableSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                switch (position) {
                    case 0:
                        container.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        container.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }


    private void addAccountRows() {
        // With switch type 1, accounts whose main flag is "1" get a main-account suffix on
        // their title.
        boolean mashaghelZamani = AppPreferences.getInstance().getSwitchType() == 1;
        accounts = TashimRepository.getAccounts(Application.a(), AppPreferences.getInstance().getSwitchType());
        for (Account account : accounts) {
            EditText editText = ViewFactory.createDigitInput(Application.a(), 2, false);
            TextView textView = mashaghelZamani && account.getMainFlag().equalsIgnoreCase("1") ? ViewFactory.createTitleLabel(Application.a(), account.getTitle() + " " + getString(R.string.main_account)) : ViewFactory.createTitleLabel(Application.a(), account.getTitle());
            TextView persianTextView = ViewFactory.createLabel(Application.a(), account.getSheba());
            // If two accounts share a key, the later input replaces the earlier one in the map, so
            // only the later input is validated and saved.
            percentInputs.put(account.getIdx(), editText);
            // The stored percent is prefilled only when it is non-empty; otherwise the input
            // starts blank.
            if (account.getPercent() != null && !TextUtils.isEmpty(account.getPercent()))
                editText.setText(account.getPercent());

            RelativeLayout r = ViewFactory.createCardLayout(Application.a(), textView, editText, persianTextView);
            container.addView(r);
        }
    }

    private void setupToolbar() {
        setToolbarTitle(getString(R.string.tashim_setting));
        setupToolbarIcon(toolbar, R.drawable.ic_support_page);
        setupBackButton(toolbar);
    }

    public void OnConfirm(View view) {
        // Position 0 is "active", and only then are the percentages checked.
        if (enableSpinner.getSelectedItemPosition() == 0) { // only check  percentages if enabled
            //New Tashim are enabled
            boolean isValid = true;
            double sum = 0;
            for (Map.Entry<String, EditText> entry : percentInputs.entrySet()) {
                System.out.println(entry.getKey() + " = " + entry.getValue());
                String percent = entry.getValue().getText().toString();
                // All checks below use the normalized text.
                percent = PersianUtils.toLatinDigits(percent);
                if (percent == null || TextUtils.isEmpty(percent)) {
                    dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.please_insert_all_percent), -1, getString(R.string.confirm), v -> onEmptyPercentDismiss(v), true);
                    isValid = false;
                    break;
                }

                // A dot is rejected before parsing, so every accepted value is whole; for example,
                // "12.5" shows the decimal error.
                if (percent.contains(".")) {
                    dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.percent_must_not_be_double), -1, getString(R.string.confirm), v -> onDecimalPercentDismiss(v), true);
                    isValid = false;
                    break;
                }
                double percentNumber = Double.parseDouble(percent);
                // For example, "-5" parses but is rejected here.
                if (percentNumber < 0) {
                    dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.percents_can_not_be_nagative), -1, getString(R.string.confirm), v -> onNegativePercentDismiss(v), true);
                    isValid = false;
                    break;
                }
                // The loop breaks at the first bad input, so only one error dialog is built.
                sum += percentNumber;
            }
            if (isValid) {
                // Exact comparison works because every term is whole. For example, 60 + 40 reaches
                // the summary, while 60 + 30 gets the sum error. With no accounts the sum stays 0,
                // which also produces the sum error.
                if (sum == 100) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(getString(R.string.tashim_percent_is_changed_sub_des));
                    stringBuilder.append("\n");
                    for (Map.Entry<String, EditText> entry : percentInputs.entrySet()) {
                        System.out.println(entry.getKey() + " = " + entry.getValue());
                        String percent = entry.getValue().getText().toString();
                        stringBuilder.append(PersianUtils.toPersianDigits(TashimRepository.getShebaByIdxAndExtra2(Application.a(), entry.getKey(), AppPreferences.getInstance().getSwitchType())));
                        stringBuilder.append("     ");
                        // parseInt drops leading zeros, so "050" is shown as 50.
                        stringBuilder.append(PersianUtils.toPersianDigits("" + Integer.parseInt(percent)));
                        stringBuilder.append(" ");
                        stringBuilder.append("%");
                        stringBuilder.append("\n");
                    }
                    dialog = DialogFactory.showTwoButtonMessageDialog(this, stringBuilder.toString(), getString(R.string.confirm), getString(R.string.cancel1), -1, v -> onConfirmSave(v), v -> onConfirmCancel(v), true);
                } else {
                    dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.sum_of_amount_must_b_100), -1, getString(R.string.confirm), v -> onSumErrorDismiss(v), true);
                }
            }
            // Every path through the active branch assigns dialog before this show.
            dialog.show();
        } else { //Not checking tashim enabled just  save
            // Tashim are closed. disable the feature
            AppPreferences.getInstance().setTashimEnabled(false);
            finish();
        }
    }

    private void onSumErrorDismiss(View view) {
        // Dismissing only closes the message, so the inputs stay as entered for correction.
        dialog.dismiss();
    }

    private void onEmptyPercentDismiss(View view) {
        dialog.dismiss();
    }

    private void onDecimalPercentDismiss(View view) {
        dialog.dismiss();
    }

    private void onNegativePercentDismiss(View view) {
        dialog.dismiss();
    }

    private void onConfirmSave(View view) {
        // Percents are saved through parseInt, so "007" is stored as "7". The feature is enabled
        // only after every account has been saved.
        for (Map.Entry<String, EditText> entry : percentInputs.entrySet()) {
            System.out.println(entry.getKey() + " = " + entry.getValue());
            String percent = entry.getValue().getText().toString();
            TashimRepository.updatePercent(Application.a(), entry.getKey(), "" + Integer.parseInt(percent));
        }
        AppPreferences.getInstance().setTashimEnabled(true);
        dialog.dismiss();
        finish();
    }

    private void onConfirmCancel(View view) {
        // Cancelling leaves both the stored percents and the enabled flag as they were, and keeps
        // the screen open.
        dialog.dismiss();
    }
}
