/*
 * Main menu screen that routes taps on five tiles (balance, charge, purchase, bill, purchase by
 * ID) and the Enter key to the matching flow. Both purchase paths first require purchase to be
 * enabled. When both tashim flags are on, they also require the tashim accounts for the current
 * switch type to add up to exactly 100. checkPrinter then gates the start, and any failure shows a
 * message dialog. All dialogs share the currentDialog slot, which dismissDialog clears before most
 * new dialogs and onDestroy clears at the end. truckNumber is read from the KEY_TRACK2 extra in
 * onCreate and forwarded in every outgoing bundle except balance.
 */
package ir.co.meldavo.pos.view.mainmenu;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;

import app.db.Account;
import app.db.TashimRepository;

import app.dialogs.DialogFactory;
import app.dialogs.DialogHost;

import app.encoding.PersianUtils;

import app.pos.transaction.TransactionChecks;

import app.printing.PrintManager;

import app.settings.AppPreferences;

import logging.AppLogger;

import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.TimeoutActivity;

import java.util.ArrayList;

import navigation.ActivityNavigator;

public class MainMenuActivity extends TimeoutActivity implements DialogHost.DialogCallback {

    /**
     * Set only in onCreate when the launching intent carries KEY_TRACK2; otherwise it stays null
     * and null is what gets forwarded.
     */
    private String truckNumber;

    LinearLayoutCompat balanceLayout;
    LinearLayoutCompat chargeLayout;
    LinearLayoutCompat purchaseLayout;
    LinearLayoutCompat billLayout;
    LinearLayoutCompat purchaseIdLayout;

    /**
     * Half of the screen width left after subtracting dpToPx(70); for example, a width of 720 with
     * dpToPx returning 140 gives (720 - 140) / 2 = 290.
     */
    private int itemWidth;
    private ArrayList<String> chargeList;
    private ArrayList<String> billList;
    private ArrayList<String> balanceList;
    private ArrayList<Object> pendingItems = new ArrayList<>();
    private Handler handler2;
    /**
     * Single slot for the dialog on screen; button handlers dismiss through this field, so they
     * act on whichever dialog it holds when tapped.
     */
    private Dialog currentDialog;


    /**
     * Safe to call when no dialog exists or it is already hidden; it dismisses only a dialog that
     * is showing.
     */
    private void dismissDialog() {
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
    }


    /**
     * Check status of Printer
     */
    private boolean checkPrinter() {
        // State 0 is the only one that returns true. State 3 shows the out-of-paper message and
        // records the no-paper flag, and any other state shows the generic check-printer message.
        // Both dialogs lead to the printer settings screen when confirmed.
        if (PrintManager.getInstance().getPrintState() == 3) {
            dismissDialog();
            currentDialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.printer_out_of_paper), -1, getString(R.string.confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentDialog.dismiss();
                    ActivityNavigator.openPrinterSettings(MainMenuActivity.this);


                }
            }, true);
            currentDialog.show();
            // Read by the next onClick, which clears the flag and increments the stored roll count
            // once, so each out-of-paper warning is followed by exactly one roll being counted.
            AppPreferences.getInstance().setPrinterNoPaper(true);
            return false;
        } else if (PrintManager.getInstance().getPrintState() != 0) {
            dismissDialog();
            currentDialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.please_check_printer), -1, getString(R.string.confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentDialog.dismiss();
                    ActivityNavigator.openPrinterSettings(MainMenuActivity.this);

                }
            }, true);
            currentDialog.show();
            return false;
        }
        return true;
    }

    private void initViews() {
    }

    @SuppressLint("StaticFieldLeak")
    private void setupViews() {
        // All five tiles report to this activity's onClick, which tells them apart by view id.
        balanceLayout.setOnClickListener(this);
        chargeLayout.setOnClickListener(this);
        purchaseLayout.setOnClickListener(this);
        billLayout.setOnClickListener(this);
        purchaseIdLayout.setOnClickListener(this);

        balanceLayout.setFocusable(false);
        chargeLayout.setFocusable(false);
        // Of the five tiles, only the purchase tile can take focus.
        purchaseLayout.setFocusable(true);
        billLayout.setFocusable(false);
        purchaseIdLayout.setFocusable(false);

        Point size = PersianUtils.getScreenSize(getActivity());
        itemWidth = (size.x - (int) (PersianUtils.dpToPx(getActivity(), 70.0F))) / 2;

        chargeList = TransactionChecks.getChargeMenuItems();

        balanceList = TransactionChecks.getReadMenuItems();

        // The bill list comes from the same getReadMenuItems source as the balance list;
        // createDialog hands it to the purchase-ID dialog.
        billList = TransactionChecks.getReadMenuItems();

        initViews();
    }

    @Override
    public void onBackPressed() {
        ActivityNavigator.goBack(this, null);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        v.getId();


        // The roll counter goes up on the first tap after an out-of-paper warning, whichever tile
        // is tapped.
        if (AppPreferences.getInstance().isPrinterNoPaper()) {
            AppPreferences.getInstance().setPrinterNoPaper(false);
            long rollCount = AppPreferences.getInstance().getRollCount();
            rollCount++;
            AppPreferences.getInstance().setRollCount(rollCount);
        }


        Bundle bundle = new Bundle();
        // Initially filled from the intent extra; the purchase and bill branches overwrite it with
        // truckNumber, and the purchase-by-ID branch starts a fresh bundle.
        bundle.putString(KEY_TRACK2, getIntent().getStringExtra(KEY_TRACK2));

        if (v.getId() == R.id.llPurchase) {
            if (AppPreferences.getInstance().isPurchaseEnabled()) {
                // The tashim percentage check runs only when both tashim flags are on. An account
                // with a null or empty amount stops the flow immediately. An empty account list
                // sums to 0, so it also fails.
                if (AppPreferences.getInstance().isTashimEnabled(-1)
                        && AppPreferences.getInstance().isDestinationTashimEnabled(-1)) {
                    double amountePercent = 0;
                    ArrayList<Account> accountList = TashimRepository.listByExtra2(Application.getContext(), AppPreferences.getInstance().getSwitchType());
                    for (Account account : accountList) {
                        if (account.getAmount() == null || TextUtils.isEmpty(account.getAmount())) {
                            dismissDialog();
                            currentDialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.please_do_tashim_setting), -1, getString(R.string.confirm), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    currentDialog.dismiss();


                                }
                            }, true);
                            currentDialog.show();
                            return;
                        } else {
                            // A non-numeric amount makes Double.parseDouble throw
                            // NumberFormatException, which is not caught here.
                            double amount = Double.parseDouble(account.getAmount());
                            amountePercent += amount;
                        }
                    }
                    // The parsed amounts must total exactly 100; for example, accounts of 60 and
                    // 40 pass, while 50 and 30 (total 80) show the tashim-settings message.
                    if (amountePercent != 100) {
                        dismissDialog();
                        currentDialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.please_do_tashim_setting), -1, getString(R.string.confirm), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                currentDialog.dismiss();


                            }
                        }, true);
                        currentDialog.show();
                        return;
                    }
                }
                // Activity type 1001 marks a plain purchase; the printer must report state 0
                // before the purchase screen opens.
                bundle.putInt(KEY_ACTIVITY_TYPE, 1001);
                bundle.putString(KEY_TRACK2, truckNumber);
                if (checkPrinter()) {
                    ActivityNavigator.startPurchase(this, bundle);
                }
            } else {
                currentDialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.purchase_is_disabled)
                        , -1, getString(R.string.confirm), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                currentDialog.dismiss();
                            }
                        }, true);
                currentDialog.show();
            }
        } else if (v.getId() == R.id.llCharge) {

            // Switch type 1 opens the charge-type dialog (id 1003) through showDialog and
            // createDialog. Switch type 0 shows the not-yet-available message (id 1001). Any other
            // switch type does nothing. The printer is checked before either dialog.
            if (AppPreferences.getInstance().getSwitchType() == 1) {
                Bundle args = new Bundle();
                args.putInt(KEY_DIALOG_ID, 1003);
                args.putInt(KEY_ACTIVITY_TYPE, 1003);
                args.putString(KEY_TRACK2, truckNumber);
                if (!checkPrinter()) return;
                showDialog(args, this);
            } else if (AppPreferences.getInstance().getSwitchType() == 0) {
                Bundle args = new Bundle();
                args.putInt(KEY_DIALOG_ID, 1001);
                if (!checkPrinter()) return;
                showDialog(args, this);
            }


        } else if (v.getId() == R.id.llBill) {

            // Bill skips the purchase-enabled and tashim checks; only the printer state gates it.
            bundle.putString(KEY_TRACK2, truckNumber);
            bundle.putInt(KEY_QABZ_GET_DATA_TYPE, REQUEST_CODE_3002);
            bundle.putInt(KEY_ACTIVITY_TYPE, 1004);
            if (checkPrinter()) {
                ActivityNavigator.startBill(this, bundle);
            }
        } else if (v.getId() == R.id.llPurchaseId) {
            if (AppPreferences.getInstance().isPurchaseEnabled()) {
                if (AppPreferences.getInstance().isTashimEnabled(-1)
                        && AppPreferences.getInstance().isDestinationTashimEnabled(-1)) {
                    double amountePercent = 0;
                    ArrayList<Account> accountList = TashimRepository.listByExtra2(Application.getContext(), AppPreferences.getInstance().getSwitchType());
                    for (Account account : accountList) {
                        if (account.getAmount() == null || TextUtils.isEmpty(account.getAmount())) {
                            dismissDialog();
                            currentDialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.please_do_tashim_setting), -1, getString(R.string.confirm), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    currentDialog.dismiss();


                                }
                            }, true);
                            currentDialog.show();
                            return;
                        } else {
                            double amount = Double.parseDouble(account.getAmount());
                            amountePercent += amount;
                        }
                    }
                    if (amountePercent != 100) {
                        dismissDialog();
                        currentDialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.please_do_tashim_setting), -1, getString(R.string.confirm), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                currentDialog.dismiss();


                            }
                        }, true);
                        currentDialog.show();
                        return;
                    }
                }
                // A fresh bundle replaces the earlier one, so only truckNumber and the
                // purchase-by-ID keys reach the purchase screen, flagged with KEY_PURCHASE_WITH_ID
                // and type REQUEST_CODE_3004.
                bundle = new Bundle();
                bundle.putString(KEY_TRACK2, truckNumber);
                bundle.putInt(KEY_ACTIVITY_TYPE, 1001);
                bundle.putBoolean(KEY_PURCHASE_WITH_ID, true);
                bundle.putInt(KEY_PURCHASE_WITH_ID_TYPE, REQUEST_CODE_3004);
                if (checkPrinter()) {
                    ActivityNavigator.startPurchase(this, bundle);
                }
            } else {
                currentDialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.purchase_is_disabled)
                        , -1, getString(R.string.confirm), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                currentDialog.dismiss();


                            }
                        }, true);
                currentDialog.show();
            }
        } else if (v.getId() == R.id.llBalance) {
            // Balance is the only tile that starts its screen without a printer check, and it
            // forwards the track2 value taken directly from the intent.
            bundle.putInt(KEY_ACTIVITY_TYPE, 1002);
            ActivityNavigator.startBalance(this, bundle);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout and tile views are bound before super.onCreate runs, so the tile fields are
        // already set by then. setupViews must come after these lookups because it registers
        // listeners on every tile.
        setContentView(R.layout.activity_main_menu);
        balanceLayout = findViewById(R.id.llBalance);
        chargeLayout = findViewById(R.id.llCharge);
        purchaseLayout = findViewById(R.id.llPurchase);
        billLayout = findViewById(R.id.llBill);
        purchaseIdLayout = findViewById(R.id.llPurchaseId);

        super.onCreate(savedInstanceState);
        Application.setLocked(false);

        AppLogger.log(this, "*********************************************************", "MainMenuActivity");

        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        AppLogger.info(this, "###### MainMenuActivity" + " Begin : " + System.currentTimeMillis());
        setupViews();

        // truckNumber is read here, after setupViews, but before any tap can reach onClick.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(KEY_TRACK2)) {
            truckNumber = (String) getIntent().getExtras().get(KEY_TRACK2);
            AppLogger.debug("*********", "truck2 is= " + truckNumber);
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // handler2 is cleared only when it was assigned, removing any callbacks still queued.
        if (handler2 != null) {
            handler2.removeCallbacksAndMessages(null);
        }
        // Dismissing here keeps a showing dialog from outliving the destroyed activity.
        dismissDialog();
    }


    /**
     * Enter repeats the purchase tile's flow. It returns true when a tashim or purchase-disabled
     * dialog consumes the key. After the printer check, whether or not purchase started, it
     * returns the base class's result. Every other key goes straight to the base class.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        AppLogger.debug(this, "Key Code Is : " + keyCode);


        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            Bundle bundle = new Bundle();
            bundle.putString(KEY_TRACK2, getIntent().getStringExtra(KEY_TRACK2));

            if (AppPreferences.getInstance().isPurchaseEnabled()) {
                if (AppPreferences.getInstance().isTashimEnabled(-1)
                        && AppPreferences.getInstance().isDestinationTashimEnabled(-1)) {
                    double amountePercent = 0;
                    ArrayList<Account> accountList = TashimRepository.listByExtra2(Application.getContext(), AppPreferences.getInstance().getSwitchType());
                    for (Account account : accountList) {
                        if (account.getAmount() == null || TextUtils.isEmpty(account.getAmount())) {
                            dismissDialog();
                            currentDialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.please_do_tashim_setting), -1, getString(R.string.confirm), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    currentDialog.dismiss();


                                }
                            }, true);
                            currentDialog.show();
                            return true;
                        } else {
                            double amount = Double.parseDouble(account.getAmount());
                            amountePercent += amount;
                        }
                    }
                    if (amountePercent != 100) {
                        dismissDialog();
                        currentDialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.please_do_tashim_setting), -1, getString(R.string.confirm), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                currentDialog.dismiss();


                            }
                        }, true);
                        currentDialog.show();
                        return true;
                    }
                }
                bundle.putInt(KEY_ACTIVITY_TYPE, 1001);
                bundle.putString(KEY_TRACK2, truckNumber);
                if (checkPrinter()) {
                    ActivityNavigator.startPurchase(this, bundle);
                }
                return super.onKeyUp(keyCode, event);
            } else {
                currentDialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.purchase_is_disabled)
                        , -1, getString(R.string.confirm), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                currentDialog.dismiss();
                            }
                        }, true);
                currentDialog.show();
            }

            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Builds the dialog named by KEY_DIALOG_ID, first dismissing the current one and then storing
     * the new one in currentDialog. 1001 shows a plain message, 1002 the receipt-type dialog over
     * balanceList, 1003 the charge-type dialog over chargeList, and 1004 the purchase-ID dialog
     * over billList, each given truckNumber. Any other id returns null.
     */
    @Override
    public Dialog createDialog(Bundle args) {
        switch (args.getInt(KEY_DIALOG_ID)) {
            case 1001:
                dismissDialog();
                currentDialog = DialogFactory.showMessageDialog(this, getString(R.string.added_in_next_version));
                return currentDialog;
            case 1002:
                dismissDialog();
                currentDialog = DialogFactory.showReceiptTypeDialog(this, balanceList, truckNumber);
                return currentDialog;

            case 1003:
                dismissDialog();
                currentDialog = DialogFactory.showChargeTypeDialog(this, chargeList, truckNumber);
                return currentDialog;

            case 1004:
                dismissDialog();
                currentDialog = DialogFactory.showPurchaseIdDialog(this, billList, truckNumber);
                return currentDialog;


        }

        return null;
    }
}
