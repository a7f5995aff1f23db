/*
 * Lets the user pick where payments settle: split across several accounts by percentage (tashim),
 * one chosen account, or the main account. On open, bindViews lists the accounts for the current
 * switch type twice: as percent-input cards in a linear container and in a selectable
 * RecyclerView. It then shows the panel matching the stored preferences. OnConfirm reads the
 * checked radio button, validates and saves that choice into AppPreferences, then finishes. The
 * tashim flag and the selected-account string it writes decide which panel showSelectedLayout
 * opens next time.
 */
package ir.co.meldavo.pos.view.setting;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.db.Account;
import app.db.TashimRepository;
import app.dialogs.DialogFactory;
import app.encoding.PersianUtils;
import logging.AppLogger;
import app.settings.AppPreferences;
import app.ui.ViewFactory;

import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.ASettingActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AccountSettingActivity extends ASettingActivity {

    private LinearLayout container;
    private Dialog dialog;
    /**
     * Maps each account's idx to the EditText holding its percent; OnConfirm and
     * saveAccountPercents both walk this map, so it must be filled by populateAccounts before
     * either runs.
     */
    private HashMap<String, EditText> percentFields;
    private RadioButton rbMultiAccount, rbMainAccount, rbTashim;
    RecyclerView rvList;
    ArrayList<Account> accounts;
    /**
     * The account to use in single-account mode, set by a tap in the list or restored from the
     * stored sheba; OnConfirm refuses the multi-account option while it is null.
     */
    Account selectedAccount;
    private RadioGroup radioGroup;
    private AppCompatTextView tvMainSheba;
    private RelativeLayout multiAccountLayout;
    private RelativeLayout tashimLayout;
    private FrameLayout mainAccountLayout;

    /**
     * Called before any panel is shown, so switching options leaves only one of the three panels
     * visible and closes the soft keyboard.
     */
    private void hideLayouts() {
        hideKeyboard();
        multiAccountLayout.setVisibility(View.GONE);
        tashimLayout.setVisibility(View.GONE);
        mainAccountLayout.setVisibility(View.GONE);

    }


    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        // With nothing focused, a new detached View is used so the call below still has a View to
        // read a window token from.
        if (view == null) view = new View(this);

        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Precedence is fixed: an enabled tashim flag wins, then a non-empty stored account, and only
     * otherwise the main-account panel is shown.
     */
    private void showSelectedLayout() {
        if(AppPreferences.getInstance().isDestinationTashimEnabled(-1)){
            tashimLayout.setVisibility(View.VISIBLE);
            // Checking the button fires the radio group listener; because the panel was made
            // visible first, the listener's visibility guard stops it from hiding and re-showing
            // the panel.
            rbTashim.toggle();
        } else if(!AppPreferences.getInstance().getSelectedAccount().isEmpty()){
            multiAccountLayout.setVisibility(View.VISIBLE);
            rbMultiAccount.toggle();
        } else {
            mainAccountLayout.setVisibility(View.VISIBLE);
            rbMainAccount.toggle();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_setting);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        bindViews();
    }


    private void setupToolbar() {
        setToolbarTitle(getString(R.string.tashim_setting));
        setupToolbarIcon(toolbar, R.drawable.ic_support_page);
        setupBackButton(toolbar);
    }

    private void bindViews() {
        container = findViewById(R.id.ll_container);
        radioGroup = findViewById(R.id.radioGroup);
        tashimLayout = findViewById(R.id.tashimLayout);
        rbTashim = findViewById(R.id.rbTashim);
        rbMultiAccount = findViewById(R.id.rbMultiAccount);
        rbMainAccount = findViewById(R.id.rbMainAccount);
        multiAccountLayout = findViewById(R.id.multiAccountLayout);
        rvList = findViewById(R.id.rvAccounts);
        tvMainSheba = findViewById(R.id.tvMainSheba);
        mainAccountLayout = findViewById(R.id.mainAccountLayout);
        percentFields = new HashMap<>();
        // Shows the panel for the newly checked button; the tashim and multi-account cases skip
        // the work when their panel is already visible.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // This case has no visibility guard, so checking the main-account button always
                // hides all panels and the keyboard before showing it.
                if(checkedId == R.id.rbMainAccount) {
                    hideLayouts();
                    mainAccountLayout.setVisibility(View.VISIBLE);
                }
                if(checkedId == R.id.rbTashim && tashimLayout.getVisibility() != View.VISIBLE) {
                    hideLayouts();
                    tashimLayout.setVisibility(View.VISIBLE);
                }
                if(checkedId == R.id.rbMultiAccount && multiAccountLayout.getVisibility() != View.VISIBLE) {
                    hideLayouts();
                    multiAccountLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        // The listener is registered before this call so the initial toggle goes through the same
        // panel logic as a user tap.
        showSelectedLayout();
        populateAccounts();
        setupToolbar();
    }


    /**
     * Each dismiss helper closes whatever dialog was last stored in the shared dialog field, which
     * is the one OnConfirm just showed.
     */
    private void dismissEmptyPercentDialog(View v) {
        dialog.dismiss();
    }

    private void dismissDecimalPercentDialog(View v) {
        dialog.dismiss();
    }

    private void dismissNegativePercentDialog(View v) {
        dialog.dismiss();
    }

    private void dismissSumDialog(View v) {
        dialog.dismiss();
    }

    /**
     * Runs only from the confirm button of the summary dialog, after OnConfirm has already checked
     * every percent and the total of 100.
     */
    private void saveAccountPercents(View v) {
        for (Map.Entry<String, EditText> entry : percentFields.entrySet()) {
            System.out.println(entry.getKey() + " = " + entry.getValue());
            String percent = entry.getValue().getText().toString();
            // The percent is stored as integer text, so an entry of "05" is saved as "5". After
            // the loop, the single account is cleared, tashim mode is switched on and the screen
            // closes.
            TashimRepository.updatePercent(Application.getContext(), entry.getKey(), "" + Integer.parseInt(percent));
        }
        AppPreferences.getInstance().setSelectedAccount("");
        AppPreferences.getInstance().setDestinationTashimEnabled(true);
        dialog.dismiss();
        finish();
    }

    private void dismissConfirmDialog(View v) {
        dialog.dismiss();
    }
    /**
     * Callback from the list adapter; the position indexes the same accounts list the adapter was
     * built from.
     */
    private void selectAccount(int position){
        selectedAccount = accounts.get(position);
    }
    private void populateAccounts() {
         // The account list depends on the current switch type, so the cards and the list change
         // when that preference changes.
         accounts = TashimRepository.listByExtra2(Application.getContext(), AppPreferences.getInstance().getSwitchType());
        for (Account account :accounts) {
            EditText editText = ViewFactory.createDigitInput(
                    Application.getContext(),
                    2,
                    false
            );
            // With switch type 1 and a main flag of "1" (case ignored), the name gets the
            // main-account suffix; otherwise the plain name is shown.
            TextView accountLayout = ViewFactory.createLabel(
                    Application.getContext(),
                    (AppPreferences.getInstance().getSwitchType() == 1 && account.getMainFlag().equalsIgnoreCase("1")) ? account.getName() + " " +getString(R.string.main_account)
                            : account.getName()
            );
            TextView valueAccount = ViewFactory.createValueLabel(
                    Application.getContext(),
                    account.getSheba()
            );
            // Keyed by idx, so an account sharing an idx with an earlier one replaces that field
            // in the map, and only the later input is validated and saved.
            percentFields.put(account.getIdx(), editText);
            if (account.getPercent() != null && !TextUtils.isEmpty(account.getPercent())) {
                editText.setText(account.getPercent());
            }
            RelativeLayout row = ViewFactory.createCardLayout(
                    Application.getContext(),
                    accountLayout,
                    editText,
                    valueAccount
            );
            container.addView(row);
        }
        // With no accounts, only the main-account option stays enabled, and the list adapter is
        // never set up.
        if(accounts.isEmpty()){
            rbTashim.setEnabled(false);
            rbMultiAccount.setEnabled(false);
        } else {
            AccountSelectAdapter adapter = new AccountSelectAdapter(accounts, (position) -> {
                selectAccount(position);
            });

            rvList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            rvList.setHasFixedSize(true);
            rvList.setAdapter(adapter);
            // Restores the earlier choice by matching the stored sheba against each account; the
            // first match wins. This local name shadows the field, hence the explicit this below.
            String selectedAccount = AppPreferences.getInstance().getSelectedAccount();
            if(!AppPreferences.getInstance().getSelectedAccount().isEmpty()){
              for (Account account: accounts
                   ) {
                  if(selectedAccount.equals(account.getSheba())){
                      this.selectedAccount = account;
                      break;
                  }
              }
              // The list only highlights a row when a stored sheba matched one of the loaded
              // accounts.
              if(this.selectedAccount != null){
                  adapter.setSelectedPosition((accounts.indexOf(this.selectedAccount)));
              }
            }
        }

    }

    /**
     * Acts only for a non-null view; the button supplies one, while the Enter key path passes null
     * and so reaches none of the branches.
     */
    public void OnConfirm(View view) {
        if (rbTashim.isChecked() && view != null) {
            // Percentages must be whole, non-negative and add up to 100.
            double sum = 0;
            for (Map.Entry<String, EditText> entry : percentFields.entrySet()) {
                System.out.println(entry.getKey() + " = " + entry.getValue());
                String number = entry.getValue().getText().toString();
                // Inputs may use Persian digits, so they are converted to Latin digits before any
                // check or parse.
                String latinNumber = PersianUtils.toLatinDigits(number);
                if (latinNumber == null || TextUtils.isEmpty(latinNumber)) {
                    String message = getString(R.string.please_insert_all_percent);
                    String buttonTitle = getString(R.string.confirm);
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissEmptyPercentDialog(v);
                        }
                    };
                    dialog = DialogFactory.showMessageWithPageIconDialog(AccountSettingActivity.this, message,
                            -1, buttonTitle, listener, true);
                    dialog.show();
                    return;
                }
                // Rejects a decimal point outright, so a value such as "12.5" never reaches the
                // sum.
                if(latinNumber.contains(".")) {
                    String message = getString(R.string.percent_must_not_be_double);
                    String buttonTitle = getString(R.string.confirm);
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissDecimalPercentDialog(v);
                        }
                    };
                    dialog = DialogFactory.showMessageWithPageIconDialog(AccountSettingActivity.this, message,
                            -1, buttonTitle, listener, true);
                    dialog.show();
                    return;
                }
                // Each failed check shows one dialog and returns, so only the first bad field
                // found is reported; HashMap order decides which field that is.
                if (Double.parseDouble(latinNumber) < 0) {
                    String message = getString(R.string.percents_can_not_be_nagative);
                    String buttonTitle = getString(R.string.confirm);
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissNegativePercentDialog(v);
                        }
                    };
                    dialog = DialogFactory.showMessageWithPageIconDialog(AccountSettingActivity.this, message,
                            -1, buttonTitle, listener, true);
                    dialog.show();
                    return;
                }
                sum += Double.parseDouble(latinNumber);

            }
            // The total must be exactly 100: inputs of 60 and 40 pass, while 60 and 30 give 90 and
            // show the sum dialog.
            if (sum != 100) {
                String message = getString(R.string.sum_of_amount_must_b_100);
                String buttonTitle = getString(R.string.confirm);
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissSumDialog(v);
                    }
                };
                dialog = DialogFactory.showMessageWithPageIconDialog(AccountSettingActivity.this, message,
                        -1, buttonTitle, listener, true);
                dialog.show();
                return;
            }
            // Builds a summary with one line per account, showing its sheba (looked up by idx and
            // switch type) and its percent in Persian digits, so the user confirms before anything
            // is saved.
            StringBuilder message = new StringBuilder();
            message.append(getString(R.string.tashim_percent_is_changed_sub_des));
            message.append("\n");
            for (Map.Entry<String, EditText> entry : percentFields.entrySet()) {
                System.out.println(entry.getKey() + " = " + entry.getValue());
                String percent = entry.getValue().getText().toString();
                message.append(PersianUtils.toPersianDigits(TashimRepository.getShebaByIdxAndExtra2(Application.getContext(), entry.getKey(), AppPreferences.getInstance().getSwitchType())));
                // Integer.parseInt drops leading zeros, so an entry of "07" is shown as 7 %.
                message.append("     ").append(PersianUtils.toPersianDigits(Integer.parseInt(percent) + ""));
                message.append(" ").append("%");
                message.append("\n");
            }
            dialog = DialogFactory.showTwoButtonMessageDialog(AccountSettingActivity.this, message.toString(),
                    getString(R.string.confirm), getString(R.string.cancel1), -1, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            saveAccountPercents(v);
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissConfirmDialog(v);

                        }
                    },true);
            dialog.show();
        } else if(rbMultiAccount.isChecked() && view != null) {
            if(selectedAccount == null) {
                Toast.makeText(this, getString(R.string.choose_account_hint), Toast.LENGTH_LONG).show();
                return;
            }
            AppPreferences.getInstance().setSelectedAccount(selectedAccount.getSheba());
            AppPreferences.getInstance().setDestinationTashimEnabled(false);
            finish();
        } else if(view != null){
            AppPreferences.getInstance().setSelectedAccount("");
            AppPreferences.getInstance().setDestinationTashimEnabled(false);
            finish();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        AppLogger.log(this, "dispatchKeyEvent");
        // Runs for both the press and the release of Enter; because OnConfirm gets null, the only
        // effect here is closing the keyboard, and the event still goes on to the default
        // handling.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            {
                OnConfirm(null);
                hideKeyboard();
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
