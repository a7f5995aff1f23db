/*
 * Runs one card purchase that another app requests through an intent, and returns a JSON result
 * string to that app. onCreate reads the track 2 extra and the "Data" JSON, and checks every field
 * before the screen is set up. It then lets the user confirm the amount and enter a PIN. OnConfirm
 * sends the purchase on a background task, and this activity receives the reply through onResult
 * or onError. The code then branches to advice and printing, to reversal and printing, or to a
 * decline receipt. Each branch ends in finishWithResult or sendError. The branches share response,
 * cardTrack, billNo, the current dialog and the AdviceFlags settings, and a 30-second timer ends
 * the flow with code 201.
 */
package ir.co.meldavo.pos.view.kharid;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import callback.ResultCallback;
import util.date.DateUtils;
import app.db.Account;
import app.dialogs.DialogFactory;
import app.encoding.PersianUtils;
import exceptions.InvalidMessageException;
import exceptions.TimeoutException;
import logging.AppLogger;
import pos.message.HexUtil;
import pos.message.PaymentCodes;
import pos.message.PaymentMessage;
import navigation.ActivityNavigator;
import pin.PinDialog;
import app.printing.PrintCallback;
import app.printing.PrintManager;
import app.transaction.AdviceRequest;
import app.transaction.PurchaseRequest2;
import app.transaction.ReversalRequest;
import app.settings.AppPreferences;
import sound.SoundPlayer;
import statusstore.AdviceFlags;
import app.transactions.TransactionQueries;
import app.ui.ProgressHelper;
import app.util.NetworkUtil;
import app.util.Validator;
import version.VersionHelper;

import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

import java.net.ConnectException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAPActivity extends TypeFaceActivity implements ResultCallback {

    /**
     * Tag passed to every AppLogger.log call in this activity.
     */
    private static final String LOG_TAG = "IAPActivity";

    private EditText amountEditText;
    private EditText pinEditText;
    /**
     * Holds the last formatted amount text, with Latin digits. onCreate replaces the "*" start
     * value with the "Amount" extra before initViews writes it into the field. The watcher
     * compares against this value so that it stops after reformatting once.
     */
    private String amountText = "*";
    /**
     * Purchase reply, set in onResult and null until then. The advice, reversal, print and
     * result-building paths all read it, so none of them may run before onResult.
     */
    private PaymentMessage response;
    /**
     * The single dialog reference that the confirm, print and error flows share. Each new dialog
     * overwrites it, so only the latest one can be dismissed through this field.
     */
    private Dialog dialog;
    /**
     * Track 2 data from the intent. The part before the first '=' serves as the card number for
     * the PIN dialog and for the masked number in results. It stays null when the extra is absent.
     */
    private String cardTrack;
    /**
     * Hex text of the PIN bytes that follow the status byte. OnConfirm refuses to send while it is
     * empty.
     */
    private String pinBlock;
    /**
     * Amount as Latin digits with commas removed. It is read from the field both when the PIN
     * field is clicked and again in OnConfirm.
     */
    private String amount;
    /**
     * Optional bill number from the request. Whether it is null decides which PurchaseRequest2
     * constructor OnConfirm uses.
     */
    private String billNo;
    private final long timeoutMillis = 30 * 1000L; // 30 seconds timeout
    /**
     * Created only in startTimeout. While it is null, resetTimeout and cancelTimeout do nothing,
     * so the countdown exists only after onCreate has passed validation.
     */
    private Handler timeoutHandler;
    /**
     * Created only in handleAdviceResult when the amount is small. The print listeners cancel it,
     * and they assume that branch has run.
     */
    private Handler printTimeoutHandler;
    /**
     * Split-payment accounts, filled only for transaction type 4. It stays null for type 0 and is
     * passed to PurchaseRequest2 either way.
     */
    private ArrayList<Account> additionalDataList;
    /**
     * Receipt mode, limited to 1 or 2 by onCreate, with a default of 2. The value 1 makes
     * printOrFinish print one more receipt before finishing.
     */
    private int receiptType = 2;
    private PinDialog pinDialog;

    /**
     * Reformats the amount field while it is edited. Writing the formatted text back fires this
     * watcher again. On that second pass the formatted text equals amountText, so nothing more is
     * written and the loop ends.
     */
    private final TextWatcher amountTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String previousText = amountText;
            // An empty field leaves amountText unchanged. The comparison below then finds no
            // difference, so a cleared field stays cleared.
            if (!TextUtils.isEmpty(s)) {
                String editable = s.toString();
                // Persian digits become Latin digits and grouping commas are removed before
                // formatting. Digits the watcher wrote earlier are therefore read back as a plain
                // number.
                String normalizedAmount = PersianUtils.toLatinDigits(editable).replace(",", "");
                amountText = PersianUtils.formatNumber(normalizedAmount);
            }

            if (!amountText.equalsIgnoreCase(previousText)) {
                // The field shows Persian digits, while amountText keeps Latin digits for the
                // comparison above.
                amountEditText.setText(PersianUtils.toPersianDigits(amountText));
                // Moves the cursor to the end, so typing keeps adding digits on the right after
                // each reformat.
                amountEditText.setSelection(amountText.length());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {}
    };

    private void setupToolbar() {
         // toolbar is the inherited field that onCreate assigns before initViews calls this
         // method.
         setupToolbarIcon(toolbar, R.drawable.ic_kharid);
         setToolbarTitle(getString(R.string.main_menu_purchase));
         setupBackButton(toolbar);
    }

    /**
     * Runs only at the end of onCreate, after every request check has passed. Listeners are
     * attached before the text is set, so the amount from the request passes through the
     * formatter. The resetTimeout call restarts the 30-second countdown that onCreate started.
     */
    private void initViews() {
        amountEditText = findViewById(R.id.et_amount);
        amountEditText.addTextChangedListener(amountTextWatcher);
        // This setText fires the watcher, so the request amount appears formatted with Persian
        // digits.
        amountEditText.setText(amountText);

        pinEditText = findViewById(R.id.et_pin);
        pinEditText.setOnClickListener(pinClickListener);
        // The PIN field never takes focus, so no soft keyboard opens for it. It reacts only to a
        // click, which opens the PinDialog.
        pinEditText.setFocusable(false);
        pinEditText.setFocusableInTouchMode(false);

        setupToolbar();

        amountEditText.requestFocus();
        // Enter on the amount field acts as a click on the PIN field. See onAmountKey.
        amountEditText.setOnKeyListener((v, keyCode, event) -> {
            return onAmountKey(v, keyCode, event);
        });

        // initViews runs after startTimeout in onCreate, so the handler exists here and the 30
        // seconds count from the moment the screen is shown.
        resetTimeout();
    }

    /**
     * Posted by handleAdviceResult. If the print question gets no answer within the configured
     * time, the dialog is closed and the receipt prints as if the user had chosen yes.
     */
    private void onPrintTimeout() {
        if (dialog != null) dialog.dismiss();
        doPrintWhenSuccess();
    }

    /**
     * Asks whether to print the customer receipt, showing the reply, bill number and card details.
     * The confirm button gets focus, and the key listener maps a hardware Enter to a click on that
     * button.
     */
    private void showPrintBillDialog() {
        dialog = DialogFactory.showDetailsConfirmDialog(
                this,
                getString(R.string.do_you_want_print_bill),
                getString(R.string.yes),
                getString(R.string.no),
                -1,
                doPrintListener,
                dontPrintListener,
                false,
                response,
                billNo,
                cardTrack
        );
        dialog.show();

        View confirmButton = dialog.findViewById(R.id.confirm);
        confirmButton.requestFocus();

        // On Enter the listener clicks confirm, then removes itself, so further Enter events
        // cannot print again. Returning false leaves the event to the dialog's normal handling.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                AppLogger.debug(IAPActivity.this, "onKey=" + keyCode);

                if (IAPActivity.this.dialog != null &&
                        IAPActivity.this.dialog.findViewById(R.id.confirm) != null &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                    IAPActivity.this.dialog.findViewById(R.id.confirm).callOnClick();
                    IAPActivity.this.dialog.setOnKeyListener(null);
                }
                return false;
            }
        });
    }

    /**
     * Used when the printer is not ready for the reversal receipt. It closes the progress shown
     * earlier before the check-printer dialog opens.
     */
    private void dismissAndShowPrintError() {
        ProgressHelper.getInstance().dismiss();
        showPrintErrorDialog();
    }

    private void showPrintingDialog() {
        ProgressHelper.getInstance().show(this, getString(R.string.in_print_resid), false);
    }

    /**
     * Starts PIN entry. It first disables and unhooks the PIN field, so a second click cannot open
     * another PinDialog. An invalid amount ends the activity with code 107. Otherwise the card
     * number goes to the PinDialog, and its callback reads the outcome from the shared byte array.
     */
    View.OnClickListener pinClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppLogger.log(IAPActivity.this, "pinClickListener", LOG_TAG);

            pinEditText.setClickable(false);
            pinEditText.setEnabled(false);
            pinEditText.setOnClickListener(null);

            // Nine-byte buffer shared with PinDialog: one status byte followed by eight PIN bytes.
            // If the status byte keeps its preset value, the callback takes the final else branch
            // and returns to the main screen.
            final byte[] defaultPinData = new byte[9];
            defaultPinData[0] = 0x03;

            byte[] pinDataArray = defaultPinData;

            prepareForPinEntry();

            resetTimeout();
            Bundle pinParams = new Bundle();
            // Same normalisation as in the watcher, so a formatted field value becomes plain Latin
            // digits before validation.
            amount = PersianUtils.toLatinDigits(amountEditText.getText().toString()).replace(",", "");

            if (!Validator.isValidLongNumber(amount)) {
                sendError(getString(R.string.amount_value_error), "107", "01");
                return;
            }

            // Logs the card number length, taken as the part of the track before '='.
            AppLogger.info(this , "PAN length is = " + cardTrack.split("=")[0].length());

            cardTrack.split("=")[0].getBytes();
            resetTimeout();

            // PIN dialog settings, keyed by the names that PinDialog reads from the bundle.
            pinParams.putInt("pinType", 1);
            pinParams.putBoolean("pinEncrypt", false);
            pinParams.putString("pinCard", cardTrack.split("=")[0]);
            pinParams.putBoolean("pinBypass", false);

            pinDialog = new PinDialog(IAPActivity.this, false, pinParams, 1, pinDataArray, pinDialogInterface -> {
                // the first byte holds the outcome of the PIN entry
                if (pinDataArray[0] == 1) {

                    // Status 1 closes the activity without setting a result.
                    finish();
                } else if (pinDataArray[0] == 0) {

                    StringBuilder pinDisplay = new StringBuilder();
                    // Bytes 1 to 8 become the hex PIN block, which is 16 hex characters for eight
                    // bytes. OnConfirm requires it to be non-empty.
                    pinBlock = HexUtil.bytesToHexRange(pinDataArray, 1, pinDataArray.length);
                    // Always shows four stars, whatever the PIN length, so the field gives no hint
                    // of the length.
                    for (int i = 0; i < 4; i++) {
                        pinDisplay.append("*");
                    }
                    pinEditText.setText(pinDisplay.toString());
                    OnHideKeyboard(pinEditText);
                    // Passing null is fine because OnConfirm never reads its View argument, so the
                    // purchase starts straight after a good PIN entry.
                    OnConfirm(null);
                } else if (pinDataArray[0] == 2) {

                    // Status 2 shows an error dialog, and confirming that dialog returns to the
                    // main screen.
                    dismissDialogIfShowing();

                    dialog = DialogFactory.showMessageWithPageIconDialog(IAPActivity.this, getString(R.string.error_in_get_pin), -1, getString(R.string.confirm), confirmView -> {
                        dialog.dismiss();
                        ActivityNavigator.navigateToMain(IAPActivity.this);
                    }, true);
                    dialog.show();
                } else {

                    // Any other status, including the untouched preset value, closes any open
                    // dialog and goes to the main screen.
                    dismissDialogIfShowing();
                    ActivityNavigator.navigateToMain(IAPActivity.this);
                }
            });
            pinDialog.externalRequest = true;
            AppLogger.debug(IAPActivity.this, "dialog res is: " + pinDialog.getResult());
            SoundPlayer.play(Application.getAppContext(), R.raw.s_pass);
        }
    };

    /**
     * The soft keyboard of the amount field is put away, so the PIN pad is not covered.
     */
    private void prepareForPinEntry() {
        OnHideKeyboard(amountEditText);
    }

    private final View.OnClickListener reversalClickListener = this::onReversalClick;

    /**
     * Records the last transaction as needing a reversal, with state "R" and code 199. It sets
     * both reversal flags and then ends the activity with error 203 of type 02. sendError reads
     * response for type 02, so this path needs a reply to be present.
     */
    private void onReversalClick(View v) {
        runOnUiThread(this::hideProgressIfActive);
        AdviceFlags.setNeedReversal(true);
        AdviceFlags.setNeedReversalPrint(true);
        TransactionQueries.updateRevSetAndResponse(this, AppPreferences.getInstance().getLastTransactionId(), "R", "199");
        sendError(getString(R.string.reversal_resid_message), "203", "02");
        finish();
    }

    /**
     * Button handler of the check-printer dialog. It starts a new 30-second timer, closes the
     * dialog and progress on the UI thread, and tries the customer receipt again.
     */
    private final View.OnClickListener checkPrinterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startTimeout();
            runOnUiThread(this::dismissDialogs);
            doPrintWhenSuccess();
        }

        // Closes both the shared dialog and the progress indicator, so the next print attempt
        // starts with a clean screen.
        private void dismissDialogs() {
            if (dialog != null) {
                dialog.dismiss();
            }
            ProgressHelper.getInstance().dismiss();
        }
    };

    private final View.OnClickListener doPrintListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppLogger.log(IAPActivity.this, "doPrintListener", LOG_TAG);
            // Cancels the pending auto-print from handleAdviceResult, so a yes answer cannot print
            // a second time when the timer fires.
            printTimeoutHandler.removeCallbacksAndMessages(null);
            if (dialog != null) {
                dialog.dismiss();
            }
            ProgressHelper.getInstance().dismiss();
            doPrintWhenSuccess();
        }
    };

    private final View.OnClickListener dontPrintListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppLogger.log(IAPActivity.this, "dontPrintListener", LOG_TAG);
            // Also cancels the auto-print. Without this, a no answer would still print when the
            // timer fires.
            printTimeoutHandler.removeCallbacksAndMessages(null);
            if (dialog != null) {
                dialog.dismiss();
            }
            ProgressHelper.getInstance().dismiss();
            // The user declined the receipt, so it is no longer owed. printOrFinish still prints
            // the extra copy when receiptType is 1.
            AdviceFlags.setNeedTransactionPrint(false);
            printOrFinish();
        }
    };

    /**
     * Runs when the 30-second timer fires and ends the activity with code 201 of type 01.
     */
    private void onTimeout() {
        sendError(getString(R.string.iap_timeout), "201", "01");
    }

    private void hideProgressIfActive() {
        // Skips the dismiss once the activity is finishing, because these calls can arrive late
        // from background callbacks.
        if (!isFinishing()) {
            ProgressHelper.getInstance().dismiss();
        }
    }

    private void showReversalProgress() {
        if (!isFinishing()) {
            ProgressHelper.getInstance().show(this, getString(R.string.reversal_transaction_message), false);
        }
    }

    /**
     * Shown after a failed customer-receipt print. Its button runs checkPrinterClickListener,
     * which tries the print again.
     */
    private void showCheckPrinterDialog() {
        ProgressHelper.getInstance().dismiss();
        if (!isFinishing()) {
            dialog = DialogFactory.showMessageWithConfirmDialog(
                    this,
                    getString(R.string.please_check_printer),
                    -1,
                    checkPrinterClickListener,
                    false
            );
            dialog.show();
        }
    }

    /**
     * Button handler of the dialog shown after a failed reversal print. With a reply it ends with
     * that reply's code, message and type 02. Without one it ends with code 207 and type 01, the
     * same choice handleReversalResult makes after a good print.
     */
    private void onCheckPrinterRetry(View v) {
        dialog.dismiss();
        String errorMessage;
        String errorCode;
        String errorType = "02";
        if (response != null && response.getProcessCode() != null) {
            errorMessage = PaymentCodes.getResponseMessage(response.getProcessCode());
            errorCode = response.getProcessCode();
        } else {
            errorMessage = getString(R.string.reversal_resid_message);
            errorCode = "207";
            errorType = "01";
        }
        sendError(errorMessage, errorCode, errorType);
    }

    /**
     * Shown when the reversal receipt cannot be printed. Confirming ends the activity through
     * onCheckPrinterRetry, without another print attempt.
     */
    private void showCheckPrinterConfirm() {
        if (!isFinishing()) {
            dialog = DialogFactory.showMessageWithPageIconDialog(
                    this,
                    getString(R.string.please_check_printer),
                    -1,
                    getString(R.string.confirm),
                    this::onCheckPrinterRetry,
                    false
            );
            dialog.show();
        }
    }

    /**
     * new Handler() binds to the calling thread's looper. Both callers, onCreate and the
     * check-printer button, run on the main thread, so onTimeout runs there too.
     */
    private void startTimeout() {
        timeoutHandler = new Handler();
        timeoutHandler.postDelayed(timeoutRunnable, timeoutMillis);
    }

    Runnable timeoutRunnable = () -> onTimeout();

    /**
     * Last step of a successful purchase. With receiptType 1 it prints one more receipt, using
     * false as the second flag where doPrintWhenSuccess passes true, and then finishes whatever
     * the print result. With receiptType 2 it finishes at once.
     */
    private void printOrFinish() {
        if (receiptType == 1) {
            PrintManager.getInstance().printTrToAmountNew(
                    true,
                    false,
                    response,
                    1001,
                    cardTrack,
                    null,
                    null,
                    billNo,
                    null,
                    null,
                    null,
                    null,
                    -1,
                    true,
                    new PrintCallback() {
                        @Override
                        public void onPrintResult(int result) {
                            runOnUiThread(() -> dismissProgress());

                            // Only a status of 0 counts as a successful print and is reported to
                            // VersionHelper. A failed print still ends the activity with an OK
                            // result.
                            if (result == 0) {
                                VersionHelper.onPrintSuccess();
                            }
                            finishWithResult();
                        }

                        private static void dismissProgress() {
                            ProgressHelper.getInstance().dismiss();
                        }
                    }
            );
        } else {
            finishWithResult();
        }
    }

    private void showCheckPrinterError() {
        AppLogger.log(this, "showCheckPrinterDialog ", LOG_TAG);
        runOnUiThread(this::showCheckPrinterDialog);
    }

    private void showPrintErrorDialog() {
        runOnUiThread(this::showCheckPrinterConfirm);
    }

    private void dismissDialogIfShowing() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Reads the amount back from the reply's request id. Above 500000 the receipt prints without
     * asking. Otherwise the 30-second timer stops and the print question opens, and the receipt
     * prints on its own after the configured timeout. Example: 600000 prints at once, while
     * exactly 500000 is not greater and so asks first.
     */
    private void handleAdviceResult() {
        long amount = Long.parseLong(response.getRequestId());
        if (amount > 500000) {
            doPrintWhenSuccess();
        } else {
            // small amounts ask whether the customer copy should be printed
            cancelTimeout();
            AppLogger.log(this, "advice onGetData amount less than 500000", LOG_TAG);
            // Bound to the main looper, so onPrintTimeout runs on the UI thread even though this
            // method is reached from a network callback.
            printTimeoutHandler = new Handler(Looper.getMainLooper());
            AppLogger.log(this, "advice onGetData PrintDiaogTimeOutHandler", LOG_TAG);
            printTimeoutHandler.postDelayed(
                    IAPActivity.this::onPrintTimeout,
                    AppPreferences.getInstance().getTimeOut()
            );
            runOnUiThread(this::showPrintBillDialog);
        }
    }

    /**
     * Receives the advice reply. A non-pending code clears the advice flag, so a pending code
     * leaves the advice owed. Both the reply path and the error path continue to
     * handleAdviceResult, so a failed advice does not stop printing. The amount comes from the
     * outer purchase reply, not from the advice reply.
     */
    private final ResultCallback adviceListener = new ResultCallback() {
        @Override
    public void onResult(PaymentMessage response1) {
        AppLogger.info(this ,"advice response code is:" + response1.getProcessCode());
            AppLogger.log(IAPActivity.this, "advice onGetData", LOG_TAG);
            if (!PaymentCodes.isPendingCode(response1.getProcessCode())) {
                AdviceFlags.setNeedAdvice(false);
            }

            runOnUiThread(this::dismissProgressOnData);
            AppLogger.log(IAPActivity.this, "advice onGetData acmemessage amount = " + response.getRequestId(), LOG_TAG);
            handleAdviceResult();
        }

        private void dismissProgressOnData() {
            ProgressHelper.getInstance().dismiss();
        }

        @Override
        public void onError(Exception e, String message) {
            AppLogger.log(IAPActivity.this, "advice onGetError " + message, LOG_TAG);
            runOnUiThread(this::dismissProgressOnError);
            AppLogger.log(IAPActivity.this, "advice onGetData acmemessage amount = " + response.getRequestId(), LOG_TAG);
            handleAdviceResult();
        }

        private void dismissProgressOnError() {
            ProgressHelper.getInstance().dismiss();
        }
    };

    /**
     * With the printer state at 0, it prints the reversal receipt. A successful print clears the
     * reversal print flag and ends the activity with the reply's code, or with 207 when there is
     * no reply. A failed print, or a printer that is not ready, opens the check-printer confirm
     * dialog instead.
     */
    private void handleReversalResult() {
        if (PrintManager.getInstance().getPrintState() == 0) {
            PrintManager.getInstance().printReversal(true, new PrintCallback() {
                @Override
                public void onPrintResult(int printStatus) {
                    runOnUiThread(() -> dismissProgress());
                    if (printStatus == 0) {
                        VersionHelper.onPrintSuccess();
                        AdviceFlags.setNeedReversalPrint(false);
                        String errorMessage;
                        String errorCode;
                        String errorType = "02";
                        if (response == null || response.getProcessCode() == null) {
                            errorMessage = getString(R.string.reversal_resid_message);
                            errorCode = "207";
                            errorType = "01";
                        } else {
                            errorMessage = PaymentCodes.getResponseMessage(response.getProcessCode());
                            errorCode = response.getProcessCode();
                        }
                        sendError(errorMessage, errorCode, errorType);
                    } else {
                        showPrintErrorDialog();
                    }
                }

                private static void dismissProgress() {
                    ProgressHelper.getInstance().dismiss();
                }
            });
        } else {
            runOnUiThread(IAPActivity.this::dismissAndShowPrintError);
        }
    }

    /**
     * Receives the reversal reply. Only a reply with a non-pending code clears the reversal flag,
     * so an error or a pending code keeps the reversal owed. Both paths switch the progress text
     * to printing and then go on to the reversal receipt.
     */
    private final ResultCallback reversalListener = new ResultCallback() {
        @Override
        public void onResult(PaymentMessage response) {
            AppLogger.info(this ,"reversal response code is:" + response.getProcessCode());
            runOnUiThread(this::showPrintProgressOnData);
            AppLogger.log(IAPActivity.this, "reversal onGetData", LOG_TAG);
            if (!PaymentCodes.isPendingCode(response.getProcessCode())) {
                AdviceFlags.setNeedReversal(false);
            }

            handleReversalResult();
        }

        private void showPrintProgressOnData() {
            ProgressHelper.getInstance().dismiss();
            ProgressHelper.getInstance().show(
                    IAPActivity.this,
                    getString(R.string.in_print_resid),
                    false
            );
        }

        @Override
        public void onError(Exception e, String message) {
            AppLogger.log(IAPActivity.this, "reversal onGetError " + message, LOG_TAG);
            runOnUiThread(this::showPrintProgressOnError);
            handleReversalResult();
        }

        private void showPrintProgressOnError() {
            ProgressHelper.getInstance().dismiss();
            ProgressHelper.getInstance().show(
                    IAPActivity.this,
                    getString(R.string.in_print_resid),
                    false
            );
        }
    };

    /**
     * Prints the customer receipt for an approved purchase. On success it clears the print flag,
     * plays the receipt sound and, 1.5 seconds later on the main thread, calls printOrFinish. On
     * failure it opens the check-printer dialog, whose button calls this method again.
     */
    private void doPrintWhenSuccess() {
        AppLogger.log(this, "doPrintWhenSuccess ", LOG_TAG);
        runOnUiThread(this::showPrintingDialog);
        PrintManager.getInstance().printTrToAmountNew(
                true,
                true,
                response,
                1001,
                cardTrack,
                null,
                null,
                billNo,
                null,
                null,
                null,
                null,
                -1,
                true,
                new PrintCallback() {
                    @Override
                    public void onPrintResult(int printStatus) {
                        if (printStatus == 0) {
                            AdviceFlags.setNeedTransactionPrint(false);
                            SoundPlayer.play(Application.getAppContext(), R.raw.s_resid);
                            VersionHelper.onPrintSuccess();
                            // Keeps a reference to the anonymous callback so that the posted
                            // lambda can call its private finishAfterPrint method.
                            var callback = this;
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                callback.finishAfterPrint();
                            }, 1500L);
                        } else {
                            showCheckPrinterError();
                        }
                    }

                    private void finishAfterPrint() {
                        printOrFinish();
                    }
                }
        );
    }

    /**
     * Shows the reversal progress and builds a ReversalRequest on a background thread. The object
     * is not stored, and its reply arrives in reversalListener.
     */
    private void doReversal() {
        AppLogger.log(this, "doReversal", LOG_TAG);
        runOnUiThread(this::showReversalDialog);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                new ReversalRequest(
                        AppPreferences.getInstance().getIpAddress(-1),
                        AppPreferences.getInstance().getIpPort(-1),
                        IAPActivity.this.reversalListener
                );
                return null;
            }
        }.execute();
    }

    /**
     * Handles a decline that needs no reversal. It clears both reversal flags, records the
     * transaction as "S" with the reply code, and prints a receipt with false as the first flag.
     * After the print it ends the activity with the reply's code, message and type 02, whatever
     * the print result.
     */
    private void doWhenNotSuccessAndNotReversal() {
        AppLogger.log(this, "doWhenNotSuccessAndNotReversal", LOG_TAG);
        AdviceFlags.setNeedReversalPrint(false);
        AdviceFlags.setNeedReversal(false);
        TransactionQueries.updateRevSetAndResponse(this, AppPreferences.getInstance().getLastTransactionId(), "S", response.getProcessCode());
        runOnUiThread(this::showPrintResultDialog);
        PrintManager.getInstance().printTrToAmountNew(
                false,
                true,
                response,
                1001,
                cardTrack,
                null,
                null,
                billNo,
                null,
                null,
                null,
                null,
                -1,
                true,
                new PrintCallback() {
                    @Override
                    public void onPrintResult(int printStatus) {
                        runOnUiThread(() -> dismissProgress());
                        if (printStatus == 0) {
                            SoundPlayer.play(Application.getAppContext(), R.raw.s_resid);
                            VersionHelper.onPrintSuccess();
                        }
                        sendError(PaymentCodes.getResponseMessage(response.getProcessCode()),response.getProcessCode(),"02");
                    }

                    private static void dismissProgress() {
                        ProgressHelper.getInstance().dismiss();
                    }
                }
        );
    }

    private void showReversalDialog() {
        // Dismissing before showing replaces any earlier progress message instead of stacking a
        // second one. The two helpers below follow the same pattern.
        ProgressHelper.getInstance().dismiss();
        ProgressHelper.getInstance().show(this, getString(R.string.reversal_transaction_message), false);
    }

    private void showPrintResultDialog() {
        ProgressHelper.getInstance().dismiss();
        ProgressHelper.getInstance().show(this, getString(R.string.in_print_resid), false);
    }

    private void showAdviceDialog() {
        ProgressHelper.getInstance().dismiss();
        ProgressHelper.getInstance().show(this, getString(R.string.advice_message_request), false);
    }


    /**
     * Handles a reply code that PaymentCodes lists as a retry code. It records the transaction as
     * "R" with that code and sets both reversal flags, which stay set until reversalListener
     * clears them, before the reversal is sent.
     */
    private void doWhenNotSuccessAndReversal() {
        AppLogger.log(this, "doWhenNotSuccessAndReversal", LOG_TAG);
        AdviceFlags.setNeedReversalPrint(true);
        AdviceFlags.setNeedReversal(true);
        TransactionQueries.updateRevSetAndResponse(this, AppPreferences.getInstance().getLastTransactionId(), "R", response.getProcessCode());
        doReversal();
    }

    /**
     * Counts the approved transaction, then builds an AdviceRequest on a background thread. The
     * request takes the reply's request id, currency field and receipt text, and its reply goes to
     * adviceListener.
     */
    private void doWhenSuccess() {
        AppLogger.log(this, "doWhenSuccess", LOG_TAG);
        long transactionCount = AppPreferences.getInstance().getTransactionCount();
        AppPreferences.getInstance().setTransactionCount(transactionCount + 1);
        runOnUiThread(this::showAdviceDialog);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                new AdviceRequest(
                        AppPreferences.getInstance().getIpAddress(-1),
                        AppPreferences.getInstance().getIpPort(-1),
                        IAPActivity.this.response.getRequestId(),
                        IAPActivity.this.response.getCurrency(),
                        IAPActivity.this.response.getReceiptText(),
                        2112,
                        IAPActivity.this.adviceListener
                );
                return null;
            }
        }.execute();
    }

    /**
     * Reacts only to the key-down event of Enter, so the key-up cannot open the PIN dialog a
     * second time. Returning true consumes the event.
     */
    private boolean onAmountKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            pinEditText.callOnClick();
            return true;
        }
        return false;
    }

    /**
     * Builds the success result. The RRN key takes the reply's currency field. The card number
     * keeps its first 6 and last 4 digits around "***", so "1234567890123456" becomes
     * "123456***3456". TransactionDateTime joins auth-code characters 0 to 6 as "aa:bb:cc" with
     * the current year and the first four rrn characters as "/dd/ee". For example, auth code
     * "142530" and rrn "0915…" give "14:25:30 year/09/15".
     */
    private void finishWithResult() {
        AppLogger.log(this, "finished", LOG_TAG);
        Intent intent = new Intent();

        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("Status", "OK");
            resultJson.put("AndroidPosMessageHeader", "@@PNA@@");
            resultJson.put("TerminalID", PersianUtils.toLatinDigits(AppPreferences.getInstance().getTerminalId(-1)));
            resultJson.put("STAN", PersianUtils.toLatinDigits(response.getStan()));
            resultJson.put("RRN", PersianUtils.toLatinDigits(response.getCurrency()));
            resultJson.put("ResponseType", "02");
            resultJson.put("ResponseCode", response.getProcessCode());

            String track = cardTrack.split("\\=")[0];
            resultJson.put("CustomerCardNO", track.substring(0, 6) + "***" + track.substring(track.length() - 4));

            String authCode = response.getAuthCode();
            resultJson.put("TransactionDateTime",
                    authCode.substring(0, 2) + ":" + authCode.substring(2, 4) + ":" + authCode.substring(4, 6) +
                            " " + DateUtils.getCurrentYear() + "/" + response.getRrn().substring(0, 2) + "/" +
                            response.getRrn().substring(2, 4));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The result code is always RESULT_OK, and the caller tells success from failure by the
        // Status key in the JSON. sendError does the same.
        intent.putExtra("Result", resultJson.toString());
        setResult(RESULT_OK, intent);
        // Stops the 30-second timer so it cannot call sendError on an activity that is already
        // finishing.
        cancelTimeout();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iap);
        AppLogger.log(this, "****************************************IAPActivity************************", LOG_TAG);

        Application.setIapMode(true);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The track is read only when the extra exists. Without it cardTrack stays null, and
        // sendError leaves out the card number.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras()
                .containsKey(TypeFaceActivity.KEY_TRACK2)) {
            cardTrack = (String) getIntent().getExtras().get(TypeFaceActivity.KEY_TRACK2);
            AppLogger.info("*********", "TRuck2 received, length= " + (cardTrack == null ? 0 : cardTrack.length()));
        }

        // The "Data" extra must be JSON whose AndroidPosMessageHeader equals "@@PNA@@", ignoring
        // case. A missing header, a wrong header or any JSON error gives 101.
        try {
            JSONObject jsonObject = new JSONObject(getIntent().getStringExtra("Data"));
            String errorMessage, errorCode;

            if (!jsonObject.has("AndroidPosMessageHeader")) {
                errorMessage = getString(R.string.message_format_error);
                errorCode = "101";
                sendError(errorMessage, errorCode, "01");
                return;
            }
            if (!jsonObject.getString("AndroidPosMessageHeader").equalsIgnoreCase("@@PNA@@")) {
                errorMessage = getString(R.string.message_format_error);
                errorCode = "101";
                sendError(errorMessage, errorCode, "01");
                return;
            } else {
                int transactionType;
                // getString throws JSONException when the key is missing, so a request without
                // TransactionType ends in the catch below with code 101.
                String transactionTypeStr = jsonObject.getString("TransactionType");
                try {
                    // A non-numeric value becomes -1, which the next check turns into code 108.
                    transactionType = Integer.parseInt(transactionTypeStr);
                } catch (NumberFormatException e) {
                    transactionType = -1;
                }

                if (transactionTypeStr == null || TextUtils.isEmpty(transactionTypeStr) || transactionType < 0) {
                    errorMessage = getString(R.string.transaction_type_value_error);
                    errorCode = "108";
                    sendError(errorMessage, errorCode, "01");
                    return;
                }

                // Type 0 is a plain purchase. It is refused with 101 when both split settings are
                // enabled, which is the device setup that type 4 requires.
                if (transactionType == 0) {
                    if (AppPreferences.getInstance().isTashimEnabled(-1)
                            && AppPreferences.getInstance().isDestinationTashimEnabled(-1)) {
                        errorMessage = getString(R.string.message_format_error);
                        errorCode = "101";
                        sendError(errorMessage, errorCode, "01");
                        return;
                    }
                    if (!jsonObject.has("ECRType")) {
                        errorMessage = getString(R.string.get_ecr_error);
                        errorCode = "103";
                        sendError(errorMessage, errorCode, "01");
                        return;
                    }
                    if (!jsonObject.has("Amount")) {
                        errorMessage = getString(R.string.get_amount_error);
                        errorCode = "104";
                        sendError(errorMessage, errorCode, "01");
                        return;
                    }
                    if (!jsonObject.has("TransactionType")) {
                        errorMessage = getString(R.string.get_transaction_type_error);
                        errorCode = "105";
                        sendError(errorMessage, errorCode, "01");
                        return;
                    }

                    String ecrType = jsonObject.getString("ECRType");
                    AppLogger.debug("", "ECR = " + ecrType);
                    // ECRType must be "1" or "2", ignoring case. Any other value gives code 106.
                    if (ecrType.equalsIgnoreCase("1") || ecrType.equalsIgnoreCase("2")) {
                        String amountStr = jsonObject.getString("Amount");
                        amountText = amountStr;
                        long amountValue = 0;

                        if (amountText == null || TextUtils.isEmpty(amountText)) {
                            errorMessage = getString(R.string.amount_value_error);
                            errorCode = "107";
                            sendError(errorMessage, errorCode, "01");
                            return;
                        }
                        if (!Validator.isValidLongNumber(amountStr)) {
                            errorMessage = getString(R.string.amount_value_error);
                            errorCode = "107";
                            sendError(errorMessage, errorCode, "01");
                            return;
                        }

                        amountValue = Long.parseLong(amountStr);
                        // The bounds are inclusive. For example, 999 gives code 107, while 1000
                        // and 1000000000 pass.
                        if (amountValue < 1000 || amountValue > 1000000000) {
                            errorMessage = getString(R.string.amount_range_error_message,
                                    PersianUtils.toPersianDigits(PersianUtils.formatNumber("1000")),
                                    PersianUtils.toPersianDigits(PersianUtils.formatNumber("1000000000")));
                            errorCode = "107";
                            sendError(errorMessage, errorCode, "01");
                            return;
                        }

                        if (jsonObject.has("ReceiptType")) {
                            // getInt throws for a value that is not a number, which ends in the
                            // catch with 101. A number outside 1 to 2 also gives 101.
                            receiptType = jsonObject.getInt("ReceiptType");
                            if (receiptType < 1 || receiptType > 2) {
                                errorMessage = getString(R.string.message_format_error);
                                errorCode = "101";
                                sendError(errorMessage, errorCode, "01");
                                return;
                            }
                        }

                        if (jsonObject.has("BillNo")) {
                            billNo = jsonObject.getString("BillNo");
                            // A bill number that fails isShortText gives code 124.
                            if (!Validator.isShortText(billNo)) {
                                errorMessage = getString(R.string.bill_no_is_invalid);
                                errorCode = "124";
                                sendError(errorMessage, errorCode, "01");
                                return;
                            }
                        }

                        // This is where onCreate starts the 30-second countdown, and only after
                        // every type 0 check has passed.
                        startTimeout();
                    } else {
                        errorMessage = getString(R.string.ecr_value_error);
                        errorCode = "106";
                        sendError(errorMessage, errorCode, "01");
                        return;
                    }

                } else if (transactionType == 4) {
                    if (!AppPreferences.getInstance().isTashimEnabled(-1)
                            || !AppPreferences.getInstance().isDestinationTashimEnabled(-1)) {
                        errorMessage = getString(R.string.device_dont_have_tashim);
                        errorCode = "110";
                        sendError(errorMessage, errorCode, "01");
                        return;
                    }

                    if (!jsonObject.has("ECRType")) {
                        errorMessage = getString(R.string.get_ecr_error);
                        errorCode = "103";
                        sendError(errorMessage, errorCode, "01");
                        return;
                    }
                    if (!jsonObject.has("Amount")) {
                        errorMessage = getString(R.string.get_amount_error);
                        errorCode = "104";
                        sendError(errorMessage, errorCode, "01");
                        return;
                    }
                    if (!jsonObject.has("TransactionType")) {
                        errorMessage = getString(R.string.get_transaction_type_error);
                        errorCode = "105";
                        sendError(errorMessage, errorCode, "01");
                        return;
                    }
                    if (!jsonObject.has("AdditionalData")) {
                        errorMessage = getString(R.string.not_send_tashim_info);
                        errorCode = "113";
                        sendError(errorMessage, errorCode, "01");
                        return;
                    }

                    String ecrType = jsonObject.getString("ECRType");
                    AppLogger.debug("", "ECR = " + ecrType);
                    if (ecrType.equalsIgnoreCase("1") || ecrType.equalsIgnoreCase("2")) {
                        String amountStr = jsonObject.getString("Amount");
                        amountText = amountStr;
                        long amountValue = 0;
                        int additionalDataSum = 0;

                        if (amountText == null || TextUtils.isEmpty(amountText)) {
                            errorMessage = getString(R.string.amount_value_error);
                            errorCode = "107";
                            sendError(errorMessage, errorCode, "01");
                            return;
                        }
                        if (!Validator.isValidLongNumber(amountStr)) {
                            errorMessage = getString(R.string.amount_value_error);
                            errorCode = "107";
                            sendError(errorMessage, errorCode, "01");
                            return;
                        }

                        amountValue = Long.parseLong(amountStr);
                        if (amountValue < 1000 || amountValue > 1000000000) {
                            errorMessage = getString(R.string.amount_range_error_message,
                                    PersianUtils.toPersianDigits(PersianUtils.formatNumber("1000")),
                                    PersianUtils.toPersianDigits(PersianUtils.formatNumber("1000000000")));
                            errorCode = "107";
                            sendError(errorMessage, errorCode, "01");
                            return;
                        }

                        // Each entry needs Index and AccountAmount strings, and a missing key ends
                        // in the catch with 101. An amount containing "." or below zero gives 114.
                        // The parsed amounts are added to additionalDataSum.
                        additionalDataList = new ArrayList<>();
                        JSONArray additionalDataArray = jsonObject.getJSONArray("AdditionalData");

                        for (int i = 0; i < additionalDataArray.length(); i++) {
                            JSONObject additionalDataObj = additionalDataArray.getJSONObject(i);
                            Account account = new Account("", additionalDataObj.getString("Index"), "", "", "", "", "", "", additionalDataObj.getString("AccountAmount"));
                            additionalDataList.add(account);

                            if (additionalDataObj.getString("AccountAmount").contains(".") ||
                                    Integer.parseInt(additionalDataObj.getString("AccountAmount")) < 0) {
                                errorMessage = getString(R.string.amount_not_set_correctly);
                                errorCode = "114";
                                sendError(errorMessage, errorCode, "01");
                                return;
                            }
                            additionalDataSum += Integer.parseInt(additionalDataObj.getString("AccountAmount"));
                        }

                        // The request amount must equal the sum of the account amounts. For
                        // example, Amount 5000 with 2000 and 3000 passes, while 2000 and 2500
                        // gives 115. The range check above limits the amount to 1000000000, which
                        // fits in an int.
                        if (Integer.parseInt(amountStr) != additionalDataSum) {
                            errorMessage = getString(R.string.total_amount_not_same_with_sended_amount);
                            errorCode = "115";
                            sendError(errorMessage, errorCode, "01");
                            return;
                        }

                        if (jsonObject.has("ReceiptType")) {
                            receiptType = jsonObject.getInt("ReceiptType");
                            if (receiptType < 1 || receiptType > 2) {
                                errorMessage = getString(R.string.message_format_error);
                                errorCode = "101";
                                sendError(errorMessage, errorCode, "01");
                                return;
                            }
                        }

                        if (jsonObject.has("BillNo")) {
                            billNo = jsonObject.getString("BillNo");
                            if (!Validator.isShortText(billNo)) {
                                errorMessage = getString(R.string.bill_no_is_invalid);
                                errorCode = "124";
                                sendError(errorMessage, errorCode, "01");
                                return;
                            }
                        }

                        // Starts the countdown for type 4, again only after all its checks have
                        // passed.
                        startTimeout();
                    } else {
                        errorMessage = getString(R.string.ecr_value_error);
                        errorCode = "106";
                        sendError(errorMessage, errorCode, "01");
                        return;
                    }
                } else {
                    // Transaction types other than 0 and 4 give code 108.
                    errorMessage = getString(R.string.transaction_type_value_error);
                    errorCode = "108";
                    sendError(errorMessage, errorCode, "01");
                    return;
                }
            }
        } catch (JSONException e) {
            String errorMessage = getString(R.string.message_format_error);
            String errorCode = "101";
            sendError(errorMessage, errorCode, "01");
            e.printStackTrace();
            return;
        }

        // Reached only when every check has passed. Every failure path has already returned after
        // sendError.
        initViews();
    }

    /**
     * Removes the pending timeout without dropping the handler, so a later resetTimeout can start
     * it again.
     */
    public void cancelTimeout() {
        if (timeoutHandler != null)
            timeoutHandler.removeCallbacks(timeoutRunnable);
    }

    /**
     * Moves the 30-second deadline forward from now. It has no effect before startTimeout has run.
     */
    public void resetTimeout() {
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler.postDelayed(timeoutRunnable, timeoutMillis);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending callbacks so that neither timer fires after the activity is gone.
        if (timeoutHandler != null) cancelTimeout();
        if (printTimeoutHandler != null) printTimeoutHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Builds the error result and finishes. The card number is masked as in finishWithResult
     * whenever a track is present. Type "02" also adds TransactionDateTime from response, so
     * callers must pass "02" only when a reply is present. Type "01" does not read response.
     */
    public void sendError(String message, String errorCode, String responseType) {
        AppLogger.log(this, "send error - des=" + message + " code=" + errorCode + " type=" + responseType, LOG_TAG);
        Intent resultIntent = new Intent();

        JSONObject errorJson = new JSONObject();
        try {
            errorJson.put("Status", "ERROR");
            errorJson.put("AndroidPosMessageHeader", "@@PNA@@");
            errorJson.put("TerminalID", PersianUtils.toLatinDigits(AppPreferences.getInstance().getTerminalId(-1)));
            errorJson.put("ResponseCode", errorCode);
            errorJson.put("ResponseType", responseType);
            errorJson.put("Description", message);

            if (cardTrack != null) {
                String track = cardTrack.split("\\=")[0];
                errorJson.put("CustomerCardNO", track.substring(0, 6) + "***" + track.substring(track.length() - 4, track.length()));
            }

            if (responseType.equalsIgnoreCase("02")) {
                String authCode = response.getAuthCode();
                errorJson.put("TransactionDateTime",
                        authCode.substring(0, 2) + ":" + authCode.substring(2, 4) + ":" + authCode.substring(4, 6) +
                                " " + DateUtils.getCurrentYear() + "/" + response.getRrn().substring(0, 2) + "/" +
                                response.getRrn().substring(2, 4));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        resultIntent.putExtra("Result", errorJson.toString());
        setResult(RESULT_OK, resultIntent);
        cancelTimeout();
        finish();
    }

    /**
     * Receives the purchase reply. Both reversal flags are set first, so the transaction stays
     * marked for reversal until the code is sorted. "00" means approved: the print and advice
     * flags are set, the reversal flags are cleared and the advice is sent. A retry code leads to
     * a reversal. Any other code is a decline that is printed without a reversal.
     */
    @Override
    public void onResult(PaymentMessage response1) {
        AppLogger.log(IAPActivity.this, "purchase onGetData", LOG_TAG);
        AppLogger.info(this, "code is :" + Integer.parseInt(response1.getProcessCode()) + " acme rrn is:" + response1.getCurrency());
        AdviceFlags.setNeedReversal(true);
        AdviceFlags.setNeedReversalPrint(true);
        ProgressHelper.getInstance().dismiss();
        // The reply is stored before branching, because every branch reads it through the field.
        response = response1;

        if (response.getProcessCode().equalsIgnoreCase("00")) {
            AdviceFlags.setNeedTransactionPrint(true);
            AdviceFlags.setNeedReversal(false);
            AdviceFlags.setNeedReversalPrint(false);
            AdviceFlags.setNeedAdvice(true);
            TransactionQueries.updateRevSetAndResponse(IAPActivity.this, AppPreferences.getInstance().getLastTransactionId(), "S", response.getProcessCode());
            doWhenSuccess();
        } else if (PaymentCodes.isRetryCode(response.getProcessCode())) {
            doWhenNotSuccessAndReversal();
        } else {
            AdviceFlags.setNeedReversal(false);
            AdviceFlags.setNeedReversalPrint(false);
            doWhenNotSuccessAndNotReversal();
        }
    }

    /**
     * Receives a failed purchase. A TimeoutException or InvalidMessageException records the
     * transaction as "R" with 199 and sends a reversal whose reply goes to reversalListener. A
     * connect failure ends with 116 and any other error with 117, both of type 01 and without a
     * reversal.
     */
    @Override
    public void onError(Exception e, String message) {
        AppLogger.log(IAPActivity.this, "purchase onGetError " + message, LOG_TAG);
        runOnUiThread(IAPActivity::hideProgressDialog);

        if (e instanceof TimeoutException || e instanceof InvalidMessageException) {
            AdviceFlags.setNeedReversal(true);
            AdviceFlags.setNeedReversalPrint(true);
            TransactionQueries.updateRevSetAndResponse(this, AppPreferences.getInstance().getLastTransactionId(), "R", "199");
            runOnUiThread(this::showReversalProgress);

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    new ReversalRequest(
                            AppPreferences.getInstance().getIpAddress(-1),
                            AppPreferences.getInstance().getIpPort(-1),
                            IAPActivity.this.reversalListener
                    );
                    return null;
                }
            }.execute();
        } else {
            String errorMessage, errorCode;
            if (e instanceof ConnectException) {
                errorMessage = getString(R.string.not_connect_to_server);
                errorCode = "116";
            } else {
                errorMessage = getString(R.string.not_response_from_server);
                errorCode = "117";
            }
            sendError(errorMessage, errorCode, "01");
        }
    }

    /**
     * Static so that onError can pass it as a method reference to runOnUiThread.
     */
    private static void hideProgressDialog() {
        ProgressHelper.getInstance().dismiss();
    }

    /**
     * Called from the PIN dialog callback with a null View. It checks the network (118), stops the
     * timer, checks that the printer state is 0 (102, using the printer's own message) and then
     * checks the amount (107) and the PIN block (119). After that it shows progress and builds the
     * purchase request on a background thread, and the reply reaches this activity's onResult or
     * onError.
     */
    public void OnConfirm(View v) {
        AppLogger.log(this, "OnConfirm", LOG_TAG);
        Context context = Application.getAppContext();

        if (!NetworkUtil.isNetworkAvailable(context)) {
            String errorMessage = getString(R.string.not_connected_message);
            String errorCode = "118";
            sendError(errorMessage, errorCode, "01");
            return;
        }

        // The timer stops here, so no 30-second timeout can interrupt the network exchange. Later
        // steps restart it only where startTimeout is called.
        cancelTimeout();
        int printStatus = PrintManager.getInstance().getPrintState();
        AppLogger.info(this , "Print Res is : " +printStatus);

        if (PrintManager.getInstance().getPrintState() != 0) {
            String errorMessage = PrintManager.getInstance().getPrinterStateMessage(printStatus);
            String errorCode = "102";
            sendError(errorMessage, errorCode, "01");
            return;
        }

        amount = PersianUtils.toLatinDigits(amountEditText.getText().toString()).replace(",", "");

        if (!Validator.isValidLongNumber(amount)) {
            String errorMessage = getString(R.string.amount_value_error);
            String errorCode = "107";
            sendError(errorMessage, errorCode, "01");
            return;
        }

        if (!Validator.isNotEmpty(pinBlock)) {
            String errorMessage = getString(R.string.pin_input_message);
            String errorCode = "119";
            sendError(errorMessage, errorCode, "01");
            return;
        }

        ProgressHelper.getInstance().show(this, getString(R.string.purchase_transaction_message), false);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // A null billNo selects the constructor without a bill number. Otherwise the bill
                // number is passed too, and both forms pass the split account list, which may be
                // null.
                if (IAPActivity.this.billNo == null) {
                    new PurchaseRequest2(
                            AppPreferences.getInstance().getIpAddress(-1),
                            AppPreferences.getInstance().getIpPort(-1),
                            IAPActivity.this.amount,
                            IAPActivity.this.pinBlock,
                            IAPActivity.this.cardTrack,
                            IAPActivity.this,
                            true,
                            IAPActivity.this.additionalDataList
                    );
                } else {
                    new PurchaseRequest2(
                            AppPreferences.getInstance().getIpAddress(-1),
                            AppPreferences.getInstance().getIpPort(-1),
                            IAPActivity.this.amount,
                            IAPActivity.this.pinBlock,
                            IAPActivity.this.cardTrack,
                            IAPActivity.this,
                            IAPActivity.this.billNo,
                            true,
                            IAPActivity.this.additionalDataList
                    );
                }
                return null;
            }
        }.execute();
    }
}
