/*
 * Runs the terminal's idle card-wait screen. It shows merchant, terminal, account and switch
 * labels with a live clock, and keeps a magnetic-stripe reader thread running. Each swipe arrives
 * as a Message at handleCardReaderMessage on the main thread and ends in either an error dialog or
 * a move to the main menu carrying the track 2 text. Before moving on, a swipe is spent on at most
 * one pending job taken from the static AdviceFlags (advice, reprinting the last transaction,
 * reprinting a reversal, or sending a reversal), and each job's callback clears its flag once the
 * job completes. Logon, configuration download, advice, reversal and log upload run in AsyncTasks
 * and report through ResultCallback objects that switch to the UI thread for dialogs. Every dialog
 * goes through the single mDialog slot, and onCreate must create cardReaderThread before the first
 * startCardReader call.
 */
package ir.co.meldavo.pos.view.cart;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import app.terminal.MagCardReaderThread;
import app.terminal.TimerManager;

import app.dialogs.DialogFactory;

import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.mainmenu.MainMenuActivity;

import statusstore.AdviceFlags;

import app.devicelog.DeviceLogRequest;
import app.devicelog.ServiceResponse;

import app.db.TashimRepository;

import app.transactions.ReportRow;
import app.transactions.TransactionQueries;

import app.transaction.AdviceRequest;
import app.transaction.ConfigClient;
import app.transaction.LogOnRequest;
import app.transaction.ReversalRequest;

import app.pos.transaction.TransactionChecks;
import app.pos.transaction.TransactionCodes;

import app.util.DeviceRegistry;
import app.util.FileUtils;
import app.util.NetworkUtil;

import app.encoding.PersianUtils;

import app.settings.AppPreferences;
import app.settings.ServerHost;

import app.printing.PrintCallback;
import app.printing.PrintManager;

import app.ui.ProgressHelper;

import logging.AppLogger;

import sound.SoundPlayer;

import logreport.LogReporter;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import catalog.Product;

import archive.ZipUtil;

import org.json.JSONException;

import calendar.CalendarConverter;
import calendar.DateInput;

import network.AdviceData;
import callback.ResultCallback;

import pos.message.BillInfo;
import pos.message.ConfigItem;
import pos.message.IsoMessageBuilder2;
import pos.message.PaymentCodes;
import pos.message.PaymentMessage;
import pos.message.ResultList;

import navigation.ActivityNavigator;

import device.DeviceInfo;

import storage.AppStoragePaths;

import location.LocationProvider;

import datetime.DateTimeChecks;

import version.VersionHelper;

/**
 * Screen-level state lives in instance fields. Pending-job state lives in AdviceFlags and
 * AppPreferences, so it survives this activity being finished and recreated.
 */
public class CartActivity extends TypeFaceActivity {

    /**
     * Labels filled in initViews. tvSelectedAccount is refreshed again on every onResume, and the
     * merchant and terminal labels are refreshed after a successful configuration download.
     */
    private TextView tvDate, tvStatus, tvMerchantName, tvMerchantNo, tvSelectedAccount;
    /**
     * Track 2 text from the latest accepted swipe, with ';' removed. The reversal and advice
     * callbacks read it later to forward the card to the next screen, so it must be assigned
     * before those requests are started from handleCardReaderMessage.
     */
    private String track2ByteArray;
    /**
     * The one dialog reference shared by the whole screen. Each show assigns a new dialog here,
     * and every confirm listener dismisses whatever this field holds at click time, not
     * necessarily the dialog it was attached to.
     */
    private Dialog mDialog;
    /**
     * Set true in onCreate and cleared in onResume only after the log upload has been attempted
     * with logging enabled. Log upload therefore happens at most once per activity instance.
     */
    private boolean isFirstTimeOnResume;
    /**
     * Time of the previous key-up of code 9, used by dispatchKeyEvent to detect two presses within
     * one second.
     */
    private long lastClickTime;
    /**
     * Indicators for a pending reversal and a pending advice. onResume, the request callbacks and
     * reversalBroadcast keep them in step with AdviceFlags.
     */
    private ImageView ivReversal, ivAdvice;
    /**
     * The field initializer runs while the activity is constructed on the main thread, so this
     * Handler uses the main looper and reader results are handled on the UI thread. Because only a
     * callback is given, the callback's boolean result changes nothing: the Handler's own
     * handleMessage does nothing either way.
     */
    @SuppressLint("StaticFieldLeak")
    private final Handler handler = new Handler(message -> CartActivity.this.handleCardReaderMessage(message));

    /**
     * Turns the screen on when a card event or key arrives. The wake lock is acquired and then
     * released at once; the acquire with ACQUIRE_CAUSES_WAKEUP is what switches the screen on, and
     * the immediate release lets the normal screen timeout take over again.
     */
    private void wakeScreen() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "tag");
            wl.acquire(AppPreferences.getInstance().getDimScreen());
            wl.release();
        }
    }

    /**
     * Called once from onCreate, after setContentView and the toolbar are set. It wires the
     * buttons, fills the labels from AppPreferences, starts the clock, resumes any interrupted
     * receipt print and starts the retry timer, then runs the one-time version check last so its
     * dialog can sit on top.
     */
    private void initViews() {
        initBaseViews();
        tvStatus = findViewById(R.id.cart_tv_status);
        tvDate = findViewById(R.id.cart_tv_date);
        TextView tvVersion = findViewById(R.id.cart_tv_version);
        tvMerchantName = findViewById(R.id.tv_merchant_name);
        tvMerchantNo = findViewById(R.id.tv_merchant_no);
        tvSelectedAccount = findViewById(R.id.selected_account);

        Button btn_menu = findViewById(R.id.menu);
        btn_menu.setVisibility(View.VISIBLE);
        Button btnApps = findViewById(R.id.b_apps);
        Button btnKalaBarg = findViewById(R.id.b_kala_barg);
        TextView tvType = findViewById(R.id.tv_switch_type);
        TextView tvNotConfig = findViewById(R.id.tv_device_not_config);

        // Menu and apps both leave this screen by finishing it, which stops the reader in
        // onDestroy.
        btn_menu.setOnClickListener(this::onMenuClick);
        btnApps.setOnClickListener(this::onAppsClick);
        // The KalaBarg button is shown only when the preference allows it. Its listener is
        // attached either way, but a hidden button cannot be tapped.
        if (AppPreferences.getInstance().isKalabargEnabled())
            btnKalaBarg.setVisibility(View.VISIBLE);
        btnKalaBarg.setOnClickListener(this::onKalaBargClick);

        tvVersion.setText(getString(R.string.version) + VersionHelper.getVersionName(this));

        // Each label is set only when the stored value is non-null, so the layout's default text
        // remains on a fresh, unconfigured device.
        if (AppPreferences.getInstance().getStoryName(-1) != null)
            tvMerchantName.setText(AppPreferences.getInstance().getStoryName(-1));
        if (AppPreferences.getInstance().getTerminalId(-1) != null)
            tvMerchantNo.setText(PersianUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(-1)));

        // Only the last six characters of the settlement account are shown. For example,
        // "IR12345678901234" has 16 characters, so substring(10) gives "901234", displayed in
        // Persian digits followed by "...". Values of six characters or fewer are shown whole, and
        // an empty value hides the label.
        if (!AppPreferences.getInstance().getSelectedAccount().isEmpty()) {
            String shortAccountFormat = AppPreferences.getInstance().getSelectedAccount();
            if (shortAccountFormat.length() > 6) {
                shortAccountFormat = shortAccountFormat.substring(shortAccountFormat.length() - 6);
            }
            String personNumber = getString(R.string.settlement_account) + ": " + PersianUtils.toPersianDigits(shortAccountFormat) + "...";
            tvSelectedAccount.setText(personNumber);
            tvSelectedAccount.setVisibility(View.VISIBLE);
        } else
            tvSelectedAccount.setVisibility(View.GONE);

        // Switch type 0 shows "S1" and 1 shows "S2". Any other value leaves the label's layout
        // text unchanged.
        if (AppPreferences.getInstance().getSwitchType() == 0) {
            tvType.setText("S1");
        } else if (AppPreferences.getInstance().getSwitchType() == 1) {
            tvType.setText("S2");
        }

        // The black shadow keeps the status label readable while notificationsRunnable swings it.
        tvStatus.setShadowLayer(10, 0, 0, Color.BLACK);
        startDateClock();
        // A receipt print interrupted in an earlier session is retried before anything else. Its
        // callback clears the flag and restarts the reader.
        printPendingTransaction();
        // The timer runs only while at least one of the four pending flags is set. Its
        // ACTION_REVERSAL broadcast is received by reversalBroadcast while the screen is resumed.
        if (AdviceFlags.isNeedReversal() || AdviceFlags.isNeedAdvice() || AdviceFlags.isNeedReversalPrint() || AdviceFlags.isNeedTransactionPrint()) {
            TimerManager.getInstance().startTimer();
        }
        checkVersionConfig();
    }


    private void playBeep() {
        SoundPlayer.play(this, R.raw.beep_cart);
    }

    private void dismissDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Reprints the last transaction when the print flag is set, loading the row by the transaction
     * id saved in preferences. For processing code 1003 with receipt data, the flag is cleared and
     * the reader restarted whatever the print result. Every other row clears the flag only on
     * result 0; any other result shows a printer dialog whose confirm retries this method after
     * one second.
     */
    private void printPendingTransaction() {
        if (AdviceFlags.isNeedTransactionPrint()) {
            ReportRow curTrx = TransactionQueries.findByTransId(Application.getAppContext(), AppPreferences.getInstance().getLastTransactionId());
            if ((PaymentCodes.getProcessCode(curTrx.getProcessingCode()) == 1003) && (curTrx.getReceiptData() != null)) {
                PrintManager.getInstance().printTrToAmountNewDb(curTrx, null, -1, new PrintCallback() {
                    @Override
                    public void onPrintResult(int flag) {
                        AdviceFlags.setNeedTransactionPrint(false);
                        startCardReader();
                    }
                });
            } else {
                PrintManager.getInstance().printTrToAmountNewDb(curTrx, null, -1, new PrintCallback() {
                    @Override
                    public void onPrintResult(int flag) {
                        if (flag == 0) {
                            AdviceFlags.setNeedTransactionPrint(false);
                            startCardReader();
                        } else {
                            // Print results may arrive off the UI thread, so the dialog work is
                            // posted with runOnUiThread.
                            runOnUiThread(this::showPrinterError);
                        }

                    }

                    // Replaces any open dialog with the printer-check dialog and also removes a
                    // progress overlay that a swipe flow may have left up.
                    private void showPrinterError() {
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        mDialog = DialogFactory.showMessageWithConfirmDialog(CartActivity.this, getString(R.string.please_check_printer), -1, transactionPrintRetryListener, false);
                        mDialog.show();
                        ProgressHelper.getInstance().dismiss();
                    }
                });
            }
        }
    }

    /**
     * Runs at most once per installation, through the persisted isVersionWasChecked flag, and only
     * when TransactionChecks.isVersion107 matches the running version name. The flag is set before
     * any check, so a failed check below is not shown again on the next start. Otherwise the
     * method rewrites the switch host and port and starts the logon and configuration chain.
     */
    private void checkVersionConfig() {
        if (AppPreferences.getInstance().isVersionWasChecked())
            return;

        if (TransactionChecks.isVersion107(VersionHelper.getVersionName(this))) {
            AppPreferences.getInstance().setVersionWasChecked(true);
            // The switch host and port are overwritten with fixed values before the connectivity
            // and data checks, so the logon below uses them.
            AppPreferences.getInstance().setIpAddress(ServerHost.of("203.0.113.10"));
            AppPreferences.getInstance().setIpPort(Integer.parseInt("9601"));
            String message;
            String button_text;
            View.OnClickListener button_action;
            // The first failing precondition wins: no network, then switch type 0 without full
            // merchant data, then missing basic switch info. Each shows a dialog whose confirm
            // only dismisses it, and the check is not repeated because the flag above is already
            // set.
            if (!NetworkUtil.isNetworkAvailable(Application.getAppContext())) {
                dismissDialog();
                message = getString(R.string.not_connected_message);
                button_text = getString(R.string.confirm);
                button_action = this::onNotConnectedConfirm;
                mDialog = DialogFactory.showMessageWithPageIconDialog(this, message, -1, button_text, button_action, true);
                mDialog.show();
            } else if ((AppPreferences.getInstance().getSwitchType() == 0) && !(TransactionChecks.hasFullData())) {
                dismissDialog();
                message = getString(R.string.please_first_enter_merchant_info);
                button_text = getString(R.string.confirm);
                button_action = this::onMerchantInfoConfirm;
                mDialog = DialogFactory.showMessageWithPageIconDialog(this, message, -1, button_text, button_action, true);
                mDialog.show();
            } else if (!TransactionChecks.hasBasicInfo()) {
                dismissDialog();
                message = getString(R.string.please_config_swich_info);
                button_text = getString(R.string.confirm);
                button_action = this::onSwitchInfoConfirm;
                mDialog = DialogFactory.showMessageWithPageIconDialog(this, message, -1, button_text, button_action, true);
                mDialog.show();
            } else {
                // Every precondition passed. Logon runs first and, on success, chains into
                // getConfiguration.
                getLogOnKeys();
            }
        }
    }

    /**
     * Sends the pending advice. The progress overlay is shown on the UI thread, then the message
     * is built and sent on a background thread. The outcome, including a JSONException while
     * building AdviceData, reaches adviceCallback, whose paths dismiss the progress and either
     * forward the card or restart the reader.
     */
    private void sendAdvice() {
        runOnUiThread(this::showAdviceProgress);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                AdviceData adviceData = null;
                try {
                    adviceData = new AdviceData();
                } catch (JSONException e) {
                    e.printStackTrace();
                    adviceCallback.onError(e, e.getMessage());
                }
                if (adviceData != null) {
                    // Constructing the request is the only step taken here. Its outcome comes back
                    // through adviceCallback, with the transaction type derived from the advice's
                    // stored process code.
                    new AdviceRequest(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1)
                            , adviceData.getAmount(), AppPreferences.getInstance().getRnn(), "", TransactionCodes.codeToTransactionType(adviceData.getProcessCode()), adviceCallback);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Print state 0 is the ready state, the same one the existing comment in onConfigured relies
     * on. When the printer is not ready, nothing is printed and the retry dialog is shown; its
     * listener calls this method again only while the reversal-print flag is still set.
     */
    private void printReversal() {
        if (PrintManager.getInstance().getPrintState() == 0) {
            PrintManager.getInstance().printReversal(true, this::onReversalPrinted);
        } else {
            mDialog = DialogFactory.showMessageWithConfirmDialog(this, getString(R.string.please_check_printer), -1, reversalPrintRetryListener, false);
            mDialog.show();
        }
    }

    /**
     * Same flow as printPendingTransaction, but once the print flag is cleared it also starts
     * sendAdvice before restarting the reader. In the 1003-with-receipt branch that happens
     * whatever the print result.
     */
    private void printPendingTransactionThenAdvice() {
        if (AdviceFlags.isNeedTransactionPrint()) {
            ReportRow curTrx = TransactionQueries.findByTransId(Application.getAppContext(), AppPreferences.getInstance().getLastTransactionId());
            if ((PaymentCodes.getProcessCode(curTrx.getProcessingCode()) == 1003) && (curTrx.getReceiptData() != null)) {
                PrintManager.getInstance().printTrToAmountNewDb(curTrx, null, -1, new PrintCallback() {
                    @Override
                    public void onPrintResult(int flag) {
                        AdviceFlags.setNeedTransactionPrint(false);
                        sendAdvice();
                        startCardReader();
                    }
                });
            } else {
                PrintManager.getInstance().printTrToAmountNewDb(curTrx, null, -1, new PrintCallback() {
                    @Override
                    public void onPrintResult(int flag) {
                        if (flag == 0) {
                            AdviceFlags.setNeedTransactionPrint(false);
                            sendAdvice();
                            startCardReader();
                        } else {
                            runOnUiThread(this::showPrinterError);
                        }

                    }

                    private void showPrinterError() {
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        mDialog = DialogFactory.showMessageWithConfirmDialog(CartActivity.this, getString(R.string.please_check_printer), -1, transactionPrintRetryListener, false);
                        mDialog.show();
                        ProgressHelper.getInstance().dismiss();
                    }
                });
            }
        }
    }


    /**
     * Downloads terminal configuration on a background thread. Switch type 0 talks to the
     * dedicated configuration host and port; any other type uses the switch host and port.
     * Progress shown by getLogOnKeys stays up until one of the outcome paths below dismisses it.
     */
    private void getConfiguration() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                new ConfigClient(AppPreferences.getInstance().getSwitchType() == 0 ? AppPreferences.getInstance().getConfigurationIpAddress() : AppPreferences.getInstance().getIpAddress(-1),
                        AppPreferences.getInstance().getSwitchType() == 0 ? AppPreferences.getInstance().getConfigurationIpPort() : AppPreferences.getInstance().getIpPort(-1),
                        new ResultCallback() {
                            @Override
                            public void onResult(PaymentMessage paymentMessage) {
                                AppLogger.debug(this, "GET Configuration OnGetData");
                                // Only process code "00", compared case-insensitively, is
                                // accepted. Any other code shows the response error dialog.
                                if (paymentMessage.getProcessCode().equalsIgnoreCase("00")) {
                                    // Tashim state is reset first, and the rows for the current
                                    // switch type are deleted, so the inserts further down never
                                    // pile on top of rows from an earlier download.
                                    AppPreferences.getInstance().setTashimEnabled(false);
                                    TashimRepository.deleteBySwitchType(Application.getAppContext(), AppPreferences.getInstance().getSwitchType());
                                    AppPreferences.getInstance().setDestinationTashimEnabled(false);
                                    // The values returned by getReversalFlag and getStatusCode are
                                    // stored as the merchant id and terminal id respectively.
                                    AppPreferences.getInstance().setMerchantId(paymentMessage.getReversalFlag());
                                    AppPreferences.getInstance().setTerminalId(paymentMessage.getStatusCode());
                                    if (AppPreferences.getInstance().getSwitchType() == 0) {
                                        String defaultOptions = paymentMessage.getBranchCode();
                                        // For switch type 0, the options string is parsed by
                                        // TransactionChecks.parseResponse. If parsing throws, the
                                        // parse error dialog is shown and the method returns
                                        // before onConfigured, so no configuration receipt is
                                        // printed and the labels are not refreshed.
                                        try {
                                            TransactionChecks.parseResponse(defaultOptions);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            runOnUiThread(() -> showParseError(paymentMessage));
                                            return;
                                        }
                                    } else if (AppPreferences.getInstance().getSwitchType() == 1) {
                                        String billData = paymentMessage.getEncryptedPin();
                                        BillInfo calculatedBillInfo = IsoMessageBuilder2.parseBillInfo(billData);
                                        // The store name keeps only the text before the first
                                        // backslash. The pattern "\\\\" is a regex matching one
                                        // backslash, so "Shop\Branch" becomes "Shop", and a name
                                        // without a backslash is kept whole.
                                        AppPreferences.getInstance().setStoryName(calculatedBillInfo.storyName.split("\\\\")[0]);
                                        AppPreferences.getInstance().setMerchantAddress(calculatedBillInfo.merchantAddress);
                                        AppPreferences.getInstance().setPostalCode(calculatedBillInfo.postalCode);
                                        AppPreferences.getInstance().setStoryPhone(calculatedBillInfo.storyPhone);
                                        AppLogger.debug(this, "field48 is : " + billData);

                                        // A null account number leaves Tashim disabled by the
                                        // reset above. Otherwise the tag list decides: two or more
                                        // items enable Tashim and insert one row per item, while
                                        // zero or one item disables it again.
                                        if (paymentMessage.getAccountNumber() != null) {
                                            AppLogger.debug(this, "field59 is : " + paymentMessage.getAccountNumber());
                                            ResultList tashimInfo = IsoMessageBuilder2.parseTagList(paymentMessage.getAccountNumber());
                                            if (tashimInfo.getItems().size() > 1) {
                                                AppPreferences.getInstance().setTashimEnabled(true);
                                                for (ConfigItem item : tashimInfo.getItems()) {
                                                    TashimRepository.insertFullTashim(CartActivity.this, item.getIdx(), item.getSheba(), item.getCaption(), item.getHolderName(), item.getBankName(), "1");
                                                }
                                            } else {
                                                AppPreferences.getInstance().setTashimEnabled(false);
                                                TashimRepository.deleteBySwitchType(Application.getAppContext(), AppPreferences.getInstance().getSwitchType());
                                                AppPreferences.getInstance().setDestinationTashimEnabled(false);
                                            }
                                        }
                                    }

                                    // Reached on both switch types after a successful parse. The
                                    // label refresh touches views, so it runs on the UI thread.
                                    runOnUiThread(this::onConfigured);
                                } else {
                                    // Progress is dismissed from the callback thread here, before
                                    // the error dialog is posted to the UI thread.
                                    ProgressHelper.getInstance().dismiss();
                                    runOnUiThread(() -> showResponseError(paymentMessage));
                                }
                            }

                            @Override
                            public void onError(Exception e, String message) {
                                // Transport or parsing failure of the download itself. The user
                                // only sees the generic configuration error, and the details go to
                                // the log.
                                AppLogger.info(this, " Configuration  error " + e.getMessage() + "  " + message);
                                ProgressHelper.getInstance().dismiss();
                                runOnUiThread(this::showFailure);
                            }

                            private void showParseError(PaymentMessage paymentMessage) {
                                ProgressHelper.getInstance().dismiss();
                                // The message has three lines: the configuration error text, the
                                // readable response message for the code, and the error-code label
                                // followed by the raw code.
                                mDialog = DialogFactory.showMessageWithPageIconDialog(CartActivity.this, getString(R.string.configuration_error_go_setting) +
                                                "\n" + PaymentCodes.getResponseMessage(paymentMessage.getProcessCode()) + "\n" +
                                                getString(R.string.error_code) + paymentMessage.getProcessCode(), -1,
                                        getString(R.string.confirm), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                mDialog.dismiss();
                                            }
                                        }, true);
                                mDialog.show();
                            }

                            // Prints the configuration receipt only if the printer is ready; a
                            // busy printer simply skips the receipt. It then shows the newly
                            // stored store name and terminal id.
                            private void onConfigured() {
                                ProgressHelper.getInstance().dismiss();
                                //print configuration if printer is ready
                                if (PrintManager.getInstance().getPrintState() == 0) {
                                    PrintManager.getInstance().printConfiguration();
                                }
                                if (AppPreferences.getInstance().getStoryName(-1) != null)
                                    tvMerchantName.setText(AppPreferences.getInstance().getStoryName(-1));
                                if (AppPreferences.getInstance().getTerminalId(-1) != null)
                                    tvMerchantNo.setText(PersianUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(-1)));
                            }

                            private void onErrorConfirm(View view) {
                                mDialog.dismiss();
                            }

                            private void showResponseError(PaymentMessage paymentMessage) {
                                mDialog = DialogFactory.showMessageWithPageIconDialog(CartActivity.this, getString(R.string.configuration_error_go_setting) +
                                                "\n" + PaymentCodes.getResponseMessage(paymentMessage.getProcessCode()) + "\n" +
                                                getString(R.string.error_code) + paymentMessage.getProcessCode(), -1,
                                        getString(R.string.confirm), this::onErrorConfirm, true);
                                mDialog.show();
                            }

                            private void onFailureConfirm(View view) {
                                mDialog.dismiss();
                            }

                            private void showFailure() {
                                mDialog = DialogFactory.showMessageWithPageIconDialog(CartActivity.this, getString(R.string.configuration_error_go_setting), -1,
                                        getString(R.string.confirm), this::onFailureConfirm, true);
                                mDialog.show();
                            }

                        });
                return null;
            }
        }.execute();

    }


    /**
     * The version check has already marked itself done, so confirming only closes the dialog and
     * the check does not run again.
     */
    private void onNotConnectedConfirm(View view) {
        mDialog.dismiss();
    }


    private void onMerchantInfoConfirm(View view) {
        mDialog.dismiss();
    }


    private void onSwitchInfoConfirm(View view) {
        mDialog.dismiss();
    }

    /**
     * The progress overlay is skipped while the activity is finishing, so it is not attached to a
     * window that is going away.
     */
    private void showAdviceProgress() {
        if (!isFinishing()) {
            ProgressHelper.getInstance().show(this, getString(R.string.advice_message_request), false);
        }

    }

    /**
     * Result 0 means the reversal receipt printed. The flag is then cleared and the reader
     * restarted; any other result shows the printer dialog, and the reader stays stopped until a
     * later retry succeeds.
     */
    private void onReversalPrinted(int printFlag) {
        if (printFlag == 0) {
            VersionHelper.onPrintSuccess();
            AdviceFlags.setNeedReversalPrint(false);
            startCardReader();
        } else {
            mDialog = DialogFactory.showMessageWithConfirmDialog(this, getString(R.string.please_check_printer), -1, reversalPrintRetryListener, false);
            mDialog.show();
        }
    }

    /**
     * Opens the KalaBarg screen for a result under REQUEST_CODE_7001, with an empty bundle.
     */
    private void onKalaBargClick(View view) {
        Bundle bundle = new Bundle();
        Product product = new Product();
        ActivityNavigator.openKalaBarg(this, bundle, REQUEST_CODE_7001);
    }

    private void onMenuClick(View view) {
        ActivityNavigator.openMenu(this, null);
        finish();
    }

    private void onAppsClick(View view) {
        ActivityNavigator.openApps(this,  null);
        finish();
    }

    /**
     * The inactive path in handleCardReaderMessage returns without restarting the reader, so the
     * reader is restarted only here, after the user confirms.
     */
    private void onInactiveConfirm(View view) {
        mDialog.dismiss();
        startCardReader();
    }

    /**
     * The reader was already restarted when this dialog was shown, so confirming only closes it.
     */
    private void onReadErrorConfirm(View view) {
        mDialog.dismiss();
    }

    private void onNotConfiguredConfirm(View view) {
        mDialog.dismiss();
    }

    /**
     * Posted from handleCardReaderMessage when TransactionChecks.isValidWithoutCode fails. The
     * reader has already been restarted by the caller.
     */
    private void showDeviceNotConfigured() {
        mDialog = DialogFactory.showMessageWithConfirmDialog(CartActivity.this, getString(R.string.device_not_configured), -1, view -> this.onNotConfiguredConfirm(view), true);
        mDialog.show();
    }

    private void onReadFailedConfirm(View view) {
        mDialog.dismiss();
    }

    /**
     * Message 0 is a successful read and 1 a failed read. A good swipe passes these gates in
     * order: app inactive (func type 2), track too short, device not configured, no network. It
     * then checks pending jobs in order (advice, transaction print, reversal print, reversal) and
     * acts on only the first one set. Only when none is pending does it open the main menu with
     * the track and finish this screen.
     */
    private boolean handleCardReaderMessage(Message msg) {
        switch (msg.what) {
            case 0:
                AppLogger.debug(this, "CartActivityHandler");
                AppLogger.debug(this, "CardReaderService.CARD_READ_SUCCESS");
                wakeScreen();
                // The raw track bytes travel in the message bundle under the key "Data" and may be
                // null; extractTrack2 turns null into a null track, which the length check then
                // rejects.
                byte[] data = msg.getData().getByteArray("Data");
                if (data != null) {
                    AppLogger.debug(this, "card reader data" + data.length);
                }
                AppLogger.debug(this, "CardReaderService.CARD_READ_SUCCESS  1");
                // Func type 2 blocks card use. The reader is restarted only from
                // onInactiveConfirm.
                if (AppPreferences.getInstance().getFuncType() == 2) {
                    mDialog = DialogFactory.showMessageWithPageIconDialog(CartActivity.this, getString(R.string.app_is_in_active), -1, getString(R.string.confirm), this::onInactiveConfirm, false);
                    mDialog.show();
                    return false;
                }
                AppLogger.debug(this, "CardReaderService.CARD_READ_SUCCESS  2");
                // Any dialog left from an earlier swipe, such as the no-network notice, is closed
                // so that only this swipe's outcome is visible.
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                AppLogger.debug(this, "CardReaderService.CARD_READ_SUCCESS  3");
                track2ByteArray = extractTrack2(data);
                AppLogger.info("Track2=>", "track2ByteArray length=" + (track2ByteArray == null ? 0 : track2ByteArray.length()));
                AppLogger.debug(this, "CardReaderService.CARD_READ_SUCCESS  4");
                // At least 33 characters after ';' removal are required. For example, a 40-byte
                // read containing one ';' leaves 39 characters and passes, while a 30-character
                // result is treated as a read error.
                if (track2ByteArray == null || track2ByteArray.length() < 33) {
                    AppLogger.debug(this, "CardReaderService.CARD_READ_SUCCESS  5");
                    mDialog = DialogFactory.showMessageWithPageIconDialog(CartActivity.this, getString(R.string.error_in_read_cart), -1, getString(R.string.confirm), this::onReadErrorConfirm, true);
                    mDialog.show();
                    startCardReader();
                    return false;
                }
                AppLogger.debug(this, "CardReaderService.CARD_READ_SUCCESS  6");
                // The beep confirms a readable card before any configuration or network checks.
                playBeep();

                if (!TransactionChecks.isValidWithoutCode()) {
                    AppLogger.debug(this, "CardReaderService.CARD_READ_SUCCESS  7");

                    runOnUiThread(this::showDeviceNotConfigured);
                    AppLogger.debug(this, "CardReaderService.CARD_READ_SUCCESS  8");
                    startCardReader();
                    return false;
                }

                AppLogger.debug(this, "CardReaderService.CARD_READ_SUCCESS  9");
                if (!NetworkUtil.isNetworkAvailable(Application.getAppContext())) {
                    AppLogger.debug(this, "CardReaderService.CARD_READ_SUCCESS  9.1");
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    AppLogger.debug(this, "CardReaderService.CARD_READ_SUCCESS  9.2");
                    // The no-network dialog is given no confirm action. It stays up until the next
                    // successful read dismisses it at the top of this case.
                    mDialog = DialogFactory.showMessageWithIconDialog(CartActivity.this, getString(R.string.not_connected_message), R.drawable.ic_no_internet_connection);
                    AppLogger.debug(this, "CardReaderService.CARD_READ_SUCCESS  9.3");
                    mDialog.show();
                    AppLogger.debug(this, "CardReaderService.CARD_READ_SUCCESS  9.4");
                    startCardReader();
                    AppLogger.debug(this, "CardReaderService.CARD_READ_SUCCESS  9.5");
                    return false;
                }

                AppLogger.debug(this, "CardReaderService.CARD_READ_SUCCESS  10");
                // Pending advice takes precedence over everything else. The card stays in
                // track2ByteArray, and adviceCallback forwards it once the advice completes.
                if (AdviceFlags.isNeedAdvice()) {
                    AppLogger.log(this, "mag reader do advice", "CartActivity");
                    sendAdvice();
                    return false;
                }
                AppLogger.debug(this, "CardReaderService.CARD_READ_SUCCESS  11");
                // The swipe is spent on reprinting the last transaction. The print callback
                // restarts the reader, and the user swipes again afterwards.
                if (AdviceFlags.isNeedTransactionPrint()) {
                    AppLogger.log(this, "mag reader do print transaction with advice", "CartActivity");
                    printPendingTransaction();
                    return false;
                }
                AppLogger.debug(this, "CardReaderService.CARD_READ_SUCCESS  12");
                AppLogger.info(this, "need Reversal : " + AdviceFlags.isNeedReversal() + " and need advice : " + AdviceFlags.isNeedAdvice());
                // A pending reversal receipt is printed before a pending reversal is sent.
                if (AdviceFlags.isNeedReversalPrint()) {
                    AppLogger.log(this, "mag reader do print reversal", "CartActivity");
                    printReversal();
                    return false;
                }
                AppLogger.debug(this, "CardReaderService.CARD_READ_SUCCESS  13");
                // This handler runs on the main thread, so the progress overlay is shown directly.
                // The reversal request runs in the background and reports to reversalCallback,
                // which forwards the stored track on completion.
                if (AdviceFlags.isNeedReversal()) {
                    AppLogger.log(this, "mag reader do reversal", "CartActivity");
                    ProgressHelper.getInstance().show(this, getString(R.string.reversal_transaction_message), false);
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            new ReversalRequest(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1), reversalCallback);
                            return null;
                        }
                    }.execute();
                    return false;
                }

                AppLogger.debug(this, "CardReaderService.CARD_READ_SUCCESS  14");

                // No pending work remains. The track goes to the main menu and this screen
                // finishes, so its reader thread is stopped in onDestroy.
                Intent intent = new Intent(this, MainMenuActivity.class);
                intent.putExtra(KEY_TRACK2, track2ByteArray);
                startActivity(intent);
                finish();
                AppLogger.info(this, "###### StartActivity End : " + System.currentTimeMillis());

                break;
            // Failed read: the screen is woken and an error shown unless the activity is
            // finishing. The reader is restarted either way.
            case 1:

                AppLogger.debug(this, "CardReaderService.CARD_READ_FAILED");
                AppLogger.debug(this, "CardReaderService.CARD_READ_SUCCESS  15");
                wakeScreen();

                AppLogger.debug(this, "CardReaderService.CARD_READ_SUCCESS  16");
                if (!isFinishing()) {
                    AppLogger.debug(this, "CardReaderService.CARD_READ_SUCCESS  17");
                    mDialog = DialogFactory.showMessageWithPageIconDialog(CartActivity.this, getString(R.string.error_in_read_cart), -1, getString(R.string.confirm), this::onReadFailedConfirm, true);
                    AppLogger.debug(this, "CardReaderService.CARD_READ_SUCCESS  18");
                    mDialog.show();
                    AppLogger.debug(this, "CardReaderService.CARD_READ_SUCCESS  19");
                }
                AppLogger.debug(this, "CardReaderService.CARD_READ_SUCCESS  20");
                startCardReader();
                AppLogger.debug(this, "CardReaderService.CARD_READ_SUCCESS  21");
                break;
        }
        return true;
    }

    private void onMessageConfirm(View view) {
        mDialog.dismiss();
    }

    /**
     * The root-detection dialog closes the screen instead of dismissing the dialog.
     */
    private void onRootErrorConfirm(View view) {
        finish();
    }

    /**
     * The reader was stopped in onResume when location was off. It is restarted by the next
     * onResume once the user returns from settings.
     */
    private void openLocationSettings(View view) {
        CartActivity.this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        mDialog.dismiss();
    }

    /**
     * Logs on to the switch on a background thread using the stored host and port. On code "00" it
     * prints a logon receipt if the printer is ready and continues into getConfiguration with the
     * progress overlay still showing. The error paths dismiss the progress themselves before
     * showing their dialog.
     */
    private void getLogOnKeys() {
        ProgressHelper.getInstance().show(this, getString(R.string.in_get_key_state), false);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                new LogOnRequest(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1), new ResultCallback() {
                    @Override
                    public void onResult(PaymentMessage paymentMessage) {
                        if (paymentMessage.getProcessCode().equalsIgnoreCase("00")) {
                            runOnUiThread(this::onLogOnSuccess);
                        } else {
                            runOnUiThread(() -> showResponseError(paymentMessage));
                        }
                    }

                    @Override
                    public void onError(Exception exception, String message) {
                        runOnUiThread(this::showFailure);
                    }

                    private void onLogOnSuccess() {
                        if (PrintManager.getInstance().getPrintState() == 0) {
                            PrintManager.getInstance().printLogOn();
                        }
                        getConfiguration();
                    }

                    private void showResponseError(PaymentMessage paymentMessage) {
                        ProgressHelper.getInstance().dismiss();
                        // The error text is followed by a new line with the readable response
                        // message and the raw code joined by '-'.
                        mDialog = DialogFactory.showMessageWithPageIconDialog(CartActivity.this, getString(R.string.error_in_get_logon_keys_go_setting) +
                                "\n" + (PaymentCodes.getResponseMessage(paymentMessage.getProcessCode())) + "-" + paymentMessage.getProcessCode(), -1, getString(R.string.confirm), this::onErrorConfirm, true);
                        mDialog.show();
                    }

                    private void onErrorConfirm(View view) {
                        mDialog.dismiss();
                    }

                    private void showFailure() {
                        ProgressHelper.getInstance().dismiss();
                        mDialog = DialogFactory.showMessageWithPageIconDialog(CartActivity.this, getString(R.string.error_in_get_logon_keys_go_setting), -1, getString(R.string.confirm), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mDialog.dismiss();
                            }
                        }, true);
                        mDialog.show();
                    }
                });
                return null;
            }
        }.execute();
    }

    /**
     * Uploads each log file on its own. The file is zipped next to the logs using its name up to
     * the first dot, so "trace.log" becomes LOG_DIRECTORY + "/trace.zip". The zip is
     * Base64-encoded and wrapped with the device serial, the terminal id for the current switch
     * type and a timestamp. An IOException, TLS setup error or malformed JSON reply for one file
     * is logged, and the loop moves on to the next file.
     */
    private void sendLogFiles(ArrayList<File> fileList) {
        for (File f : fileList) {
            try {
                String in[] = new String[]{f.getAbsolutePath()};
                String out = AppStoragePaths.LOG_DIRECTORY + "/" + f.getName().split("\\.")[0] + ".zip";
                ZipUtil.zip(in, out);
                String fileBase64 = FileUtils.encodeFileBase64(out);
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());
                DateInput dateInput = CalendarConverter.convert(Application.getAppContext(), cal);
                SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
                Date date = new Date();
                // The stamp joins the converted calendar date string and the local time as HHmmss;
                // for example, 14:23:05 gives "<converted date>_142305".
                String stringDate = dateInput.getDateString() + "_" + sdf.format(date);
                DeviceLogRequest deviceLogRequest = new DeviceLogRequest(DeviceInfo.getInstance().getSerialNumber(), "Urovo",
                        AppPreferences.getInstance().getTerminalId(AppPreferences.getInstance().getSwitchType()),
                        stringDate,
                        fileBase64);
                Gson jsonMapper = new Gson();
                String response = LogReporter.sendLogReport(jsonMapper.toJson(deviceLogRequest));
                ServiceResponse serviceResponse = jsonMapper.fromJson(response, ServiceResponse.class);
                //if send file is ok , delete it
                if (serviceResponse != null && serviceResponse.isSuccess() != null && serviceResponse.isSuccess()) {
                    f.delete();
                }
                // The temporary zip is removed whether or not the server accepted it.
                File _f = new File(out);
                _f.delete();
            } catch (IOException | NoSuchAlgorithmException | KeyManagementException | JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Skipped without network. Files from today are left out, presumably because today's log is
     * still being written, and the upload happens only when older files exist.
     */
    private void sendLogFileToServer() {
        AppLogger.debug(this, "sendLogFileToServer");
        if (!NetworkUtil.isNetworkAvailable(Application.getAppContext())) {
            return;
        }
        ArrayList<File> files = FileUtils.listFilesExceptToday(Application.getAppContext(), AppStoragePaths.LOG_DIRECTORY);
        if (files.size() > 0) {
            // onResume has just started the reader. It is stopped for the duration of the upload,
            // and the background task restarts it when sending is done.
            cardReaderThread.stopReading();
            ProgressHelper.getInstance().show(this, getString(R.string.in_connection_with_server), false);
            new AsyncTask<Void, Void, Void>() {
                private static void dismissProgress() {
                    ProgressHelper.getInstance().dismiss();
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    sendLogFiles(files);
                    runOnUiThread(() -> dismissProgress());
                    startCardReader();
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Created on the main looper in startDateClock. onDestroy removes all of its pending
     * callbacks, which stops the self-reposting clock.
     */
    private Handler dateHandler;

    // refreshes the date label every second
    private void startDateClock() {
        // The first tick comes after 10 ms, so the date appears almost immediately; each tick then
        // reposts itself for one second later.
        dateHandler = new Handler(getMainLooper());
        dateHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                tvDate.setText(PersianUtils.getCurrentDateTimeText(Application.getAppContext()));
                dateHandler.postDelayed(this, 1000);
            }
        }, 10);
    }

    /**
     * The bytes are decoded with the platform default charset, and every ';' is removed, not only
     * the first. For example, ";1234=5678?" becomes "1234=5678?".
     */
    private String extractTrack2(byte[] data) {
        if (data == null) {
            return null;
        }
        String abstractTrack2Data = new String(data);
        String track2Data = abstractTrack2Data.replace(";", "");
        return track2Data;
    }

    /**
     * Keys are intercepted before the views see them. Key 66 only wakes the screen, key 9 on a
     * double press opens a transaction, and key 15 on release opens a password dialog. For these
     * cases the method returns without calling super, so the focused view never receives them.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        AppLogger.debug(this, "dispatchKeyEvent" + event.getKeyCode() + "0");
        if (event.getKeyCode() == 66) {
            wakeScreen();
            return false;

        }
        // a double press within one second opens the balance inquiry
        if (event.getKeyCode() == 9 && event.getAction() == KeyEvent.ACTION_UP) {
            // Only key-up events count. For example, presses at 5000 ms and 5800 ms match because
            // 6000 > 5800. Since lastClickTime is then 5800, a third press at 6500 matches again.
            if (lastClickTime + 1000 > System.currentTimeMillis()) {
                Bundle transactionData = new Bundle();
                transactionData.putInt(KEY_ACTIVITY_TYPE, 2001);
                transactionData.putInt(KEY_TRANSACTION_TYPE, 2112);
                ActivityNavigator.openTransaction(this, transactionData);
            }
            lastClickTime = System.currentTimeMillis();
            return false;
        } else if (event.getKeyCode() == 15 && event.getAction() == KeyEvent.ACTION_UP) {
            // The password dialog is opened with code 5001. DialogFactory uses that code to decide
            // what happens after the password is entered.
            mDialog = DialogFactory.showCheckPassDialog(CartActivity.this, 5001);
            mDialog.show();
            return false;
        }
        return super.dispatchKeyEvent(event);
    }


    /**
     * Back never closes this screen directly. super is not called, and a password dialog with code
     * 5003 replaces any open dialog instead.
     */
    @Override
    public void onBackPressed() {
        dismissDialog();
        mDialog = DialogFactory.showCheckPassDialog(CartActivity.this, 5003);
        mDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);
        // The fine and coarse location permissions are requested separately, with request codes
        // 1002 and 1003.
        if (ContextCompat.checkSelfPermission(CartActivity.this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(CartActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1002);
        }
        if (ContextCompat.checkSelfPermission(CartActivity.this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(CartActivity.this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    1003);
        }
        ivReversal = findViewById(R.id.iv_reversal_icon);
        ivAdvice = findViewById(R.id.iv_advice_icon);
        // A message passed under the extra "ms" is shown on arrival. initViews runs next, and
        // checkVersionConfig may dismiss this dialog if it needs to show its own.
        if (getIntent().getStringExtra("ms") != null) {
            mDialog = DialogFactory.showMessageWithPageIconDialog(CartActivity.this, getIntent().getStringExtra("ms"), -1, getString(R.string.confirm), view -> this.onMessageConfirm(view), true);
            mDialog.show();
        }
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(getToolbar());
        initViews();
        isFirstTimeOnResume = true;
        // The reader thread must exist before startCardReader here and in onResume, because both
        // read its state immediately.
        cardReaderThread = new MagCardReaderThread(handler);
        startCardReader();
    }


    /**
     * Stops the reader, the retry timer and the clock. dateHandler is non-null here because
     * initViews always starts the clock during onCreate.
     */
    @Override
    protected void onDestroy() {
        AppLogger.debug(this, "onDestroy");
        super.onDestroy();
        cardReaderThread.stopReading();
        TimerManager.getInstance().cancelTimer();
        dateHandler.removeCallbacksAndMessages(null);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first, non-repeated home key-down that reaches the activity is consumed and tracked.
        // onKeyUp then consumes the matching release.
        if (keyCode == KeyEvent.KEYCODE_HOME && event.getRepeatCount() == 0) {
            AppLogger.debug(this, "onKeyDown KEYCODE_HOME");
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_HOME && event.isTracking() && !event.isCanceled()) {
            AppLogger.debug(this, "onKeyUp KEYCODE_HOME");
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLogger.debug(this, "onPause");
        // Stops the status swing loop. onResume posts it again, so only one loop runs at a time.
        handler1.removeCallbacks(notificationsRunnable);
        try {
            unregisterReceiver(reversalBroadcast);
        } catch (IllegalArgumentException e) {
            // the receiver is not registered when onResume returned early
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLogger.debug(this, "onResume");
        // Same six-character account shortening as initViews, repeated because the selected
        // account may change on another screen.
        if (!AppPreferences.getInstance().getSelectedAccount().isEmpty()) {
            String shortAccountFormat = AppPreferences.getInstance().getSelectedAccount();
            if (shortAccountFormat.length() > 6) {
                shortAccountFormat = shortAccountFormat.substring(shortAccountFormat.length() - 6);
            }
            String personNumber = getString(R.string.settlement_account) + ": " + PersianUtils.toPersianDigits(shortAccountFormat) + "...";
            tvSelectedAccount.setText(personNumber);
            tvSelectedAccount.setVisibility(View.VISIBLE);
        } else
            tvSelectedAccount.setVisibility(View.GONE);
        // The root dialog is not stored in mDialog, so the shared confirm handlers never dismiss
        // it. Its confirm finishes the activity.
        if (DeviceRegistry.isRooted()) {
            DialogFactory.showMessageWithConfirmDialog(this, getString(R.string.root_error_messsage), -1, view -> this.onRootErrorConfirm(view), false).show();
            return;
        } else if (DateTimeChecks.getAutoTimeSetting() == 0) {
            mDialog = DialogFactory.showMessageWithPageIconDialog(CartActivity.this, getString(R.string.please_turn_on_automatic_date_time), -1, getString(R.string.confirm), dateSettingsClickListener, false);
            mDialog.show();
            return;
        } else if (!DateTimeChecks.isTimeZoneValid()) {
            mDialog = DialogFactory.showMessageWithPageIconDialog(CartActivity.this, getString(R.string.device_timezone_error), -1, getString(R.string.confirm), dateSettingsClickListener, false);
            mDialog.show();
            return;
        }
        // The reader is started before the log upload, because sendLogFileToServer stops it for
        // the upload and restarts it when done.
        startCardReader();
        if (isFirstTimeOnResume && AppLogger.enabled) {
            sendLogFileToServer();
            isFirstTimeOnResume = false;
        }

        // Without location services, the reader is stopped right after starting, so swipes are
        // ignored until location is enabled and the screen resumes.
        if (!LocationProvider.isLocationEnabled(this)) {
            showLocationAlert();
            cardReaderThread.stopReading();
        }
        // The icons are set from the current flags on every resume. The broadcast receiver below
        // can only hide them.
        if (AdviceFlags.isNeedReversal()) {
            ivReversal.setVisibility(View.VISIBLE);
        } else {
            ivReversal.setVisibility(View.GONE);
        }
        if (AdviceFlags.isNeedAdvice()) {
            ivAdvice.setVisibility(View.VISIBLE);
        } else {
            ivAdvice.setVisibility(View.GONE);
        }
        handler1.post(notificationsRunnable);
        // Marks the app as foreground. What this flag affects lives in Application, not here.
        Application.setInBackground(false);
        // Only hides the icons.
        // The timer of TimerManager sends it from inside the app, so the receiver is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(reversalBroadcast, new IntentFilter(TimerManager.ACTION_REVERSAL), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(reversalBroadcast, new IntentFilter(TimerManager.ACTION_REVERSAL));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLogger.debug(this, "onStop");
    }

    // reuses the reader thread while it is alive, otherwise starts a new one
    void startCardReader() {
        AppLogger.debug(this, "magStripeCardReader");
        if (cardReaderThread.getState() == Thread.State.RUNNABLE || cardReaderThread.getState() == Thread.State.NEW) {
            cardReaderThread.startReading();
        } else {
            cardReaderThread.stopReading();
            cardReaderThread = new MagCardReaderThread(handler);
            cardReaderThread.startReading();
        }
    }

    /**
     * Replaced by startCardReader whenever the existing thread is not NEW or RUNNABLE, so other
     * code must not hold on to an old reference.
     */
    private MagCardReaderThread cardReaderThread;
    /**
     * Registered in onResume and unregistered in onPause. Each broadcast from TimerManager hides
     * the reversal and advice icons whose flags have since been cleared.
     */
    BroadcastReceiver reversalBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!AdviceFlags.isNeedReversal()) {
                ivReversal.setVisibility(View.GONE);
            }
            if (!AdviceFlags.isNeedAdvice()) {
                ivAdvice.setVisibility(View.GONE);
            }
        }
    };

    /**
     * The dialog's confirm opens location settings. Nothing restarts the reader from here.
     */
    public void showLocationAlert() {
        mDialog = DialogFactory.showMessageWithPageIconDialog(CartActivity.this, getString(R.string.location_alert), -1, getString(R.string.confirm), this::openLocationSettings, false);
        mDialog.show();
    }

    /**
     * Opens the system date settings, closes the dialog and finishes this screen. Returning from
     * settings therefore does not resume this instance.
     */
    View.OnClickListener dateSettingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivityForResult(new Intent("android.settings.DATE_SETTINGS"), 0);
            mDialog.dismiss();
            finish();
        }
    };

    /**
     * A Handler created without arguments in a field initializer uses the main looper, so the
     * animation runs on the UI thread.
     */
    Handler handler1 = new Handler();
    Runnable notificationsRunnable = new Runnable() {
        @Override
        public void run() {
            // Swings the status label for 500 ms, then schedules the next swing 3000 ms later,
            // until onPause removes the callback.
            YoYo.with(Techniques.Swing).duration(500).playOn(tvStatus);
            handler1.postDelayed(notificationsRunnable, 3000);
        }
    };

    /**
     * Outcome of a reversal sent from handleCardReaderMessage. A non-pending process code clears
     * the reversal flag, updates the icon and forwards the stored track. A pending code keeps the
     * flag and restarts the reader, so the next swipe tries the reversal again.
     */
    private final ResultCallback reversalCallback = new ResultCallback() {
        @Override
        public void onResult(PaymentMessage paymentMessage) {
            AppLogger.log(CartActivity.this, "reversal onGetData", "CartActivity");
            runOnUiThread(() -> dismissProgress());
            if (!PaymentCodes.isPendingCode(paymentMessage.getProcessCode())) {
                AdviceFlags.setNeedReversal(false);
                runOnUiThread(this::updateReversalIcon);
                Bundle data = new Bundle();
                data.putString(KEY_TRACK2, track2ByteArray);
                ActivityNavigator.openWithTrack2(CartActivity.this, data);
            } else {
                startCardReader();
            }
        }

        @Override
        public void onError(Exception exception, String s) {
            AppLogger.log(CartActivity.this, "reversal onGetError " + s, "CartActivity");
            // A transport error keeps the reversal flag set. The reader is restarted so the next
            // swipe retries, and the progress is removed.
            runOnUiThread(this::restartReaderAndDismiss);
        }


        private static void dismissProgress() {
            ProgressHelper.getInstance().dismiss();
        }

        // Reads the flag again rather than assuming it was cleared, so the icon matches
        // AdviceFlags at the moment it runs.
        private void updateReversalIcon() {
            if (AdviceFlags.isNeedReversal()) {
                ivReversal.setVisibility(View.VISIBLE);
            } else {
                ivReversal.setVisibility(View.GONE);
            }
        }

        private void restartReaderAndDismiss() {
            startCardReader();
            ProgressHelper.getInstance().dismiss();
        }
    };

    /**
     * Outcome of an advice request, mirroring reversalCallback. A non-pending code clears the
     * advice flag and forwards the stored track; a pending code or an error keeps the flag and
     * restarts the reader.
     */
    private final ResultCallback adviceCallback = new ResultCallback() {
        @Override
        public void onResult(PaymentMessage paymentMessage) {
            AppLogger.log(CartActivity.this, "advice onGetData", "CartActivity");
            runOnUiThread(() -> dismissProgress());
            if (!PaymentCodes.isPendingCode(paymentMessage.getProcessCode())) {
                AdviceFlags.setNeedAdvice(false);
                runOnUiThread(this::updateAdviceIcon);
                Bundle data = new Bundle();
                data.putString(KEY_TRACK2, track2ByteArray);
                ActivityNavigator.openWithTrack2(CartActivity.this, data);
            } else {
                startCardReader();
            }
        }

        @Override
        public void onError(Exception exception, String s) {
            AppLogger.log(CartActivity.this, "advice onGetError " + s, "CartActivity");
            runOnUiThread(this::restartReaderAndDismiss);
        }


        private static void dismissProgress() {
            ProgressHelper.getInstance().dismiss();
        }

        private void updateAdviceIcon() {
            if (AdviceFlags.isNeedAdvice()) {
                ivAdvice.setVisibility(View.VISIBLE);
            } else {
                ivAdvice.setVisibility(View.GONE);
            }
        }

        private void restartReaderAndDismiss() {
            startCardReader();
            ProgressHelper.getInstance().dismiss();
        }
    };

    /**
     * Retry for a reversal receipt after the printer dialog. The dialog is closed first, and
     * printing is attempted again only while the reversal-print flag is still set.
     */
    View.OnClickListener reversalPrintRetryListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            runOnUiThread(this::closeDialog);
            if (AdviceFlags.isNeedReversalPrint()) {
                AppLogger.log(CartActivity.this, "mag reader do print reversal", "CartActivity");
                printReversal();
            }
        }

        private void closeDialog() {
            if (mDialog != null) {
                mDialog.dismiss();
            }
        }
    };

    /**
     * Waits one second before dismissing the dialog and rerunning the print-then-advice flow.
     */
    View.OnClickListener printThenAdviceRetryListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            new Handler().postDelayed(this::retryPrint, 1000);
        }

        private void retryPrint() {
            mDialog.dismiss();
            printPendingTransactionThenAdvice();
        }
    };


    /**
     * Waits one second before dismissing the printer dialog and rerunning printPendingTransaction.
     * That method again does nothing unless the print flag is still set.
     */
    View.OnClickListener transactionPrintRetryListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            new Handler().postDelayed(this::retryPrint, 1000);
        }

        private void retryPrint() {
            mDialog.dismiss();
            printPendingTransaction();
        }
    };
}
