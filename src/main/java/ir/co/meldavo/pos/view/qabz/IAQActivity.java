/*
 * Runs a bill payment on the terminal, from reading the bill and payment ids to returning a JSON
 * result to the calling activity. onCreate takes the card track and the ids from a barcode or a
 * JSON extra, and initViews and onCheckClick fill and reveal the form, deriving the amount locally
 * or asking the switch through QabzQuery. The PIN listener reads the PIN and calls submitPayment,
 * which sends a QabzRequest with this activity as its callback. An approval leads to an advice,
 * then receipt printing; a refusal or an error leads to a reversal or a failure receipt. The
 * response field, the shared dialog field and the AdviceFlags store carry state between these
 * steps, and finishWithSuccess or finishWithError close the screen.
 */
package ir.co.meldavo.pos.view.qabz;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.dialogs.DialogFactory;

import app.encoding.NumberGroupingWatcher;
import app.encoding.PersianDigitWatcher;
import app.encoding.PersianUtils;

import app.pos.transaction.TransactionChecks;

import app.printing.PrintCallback;
import app.printing.PrintManager;

import app.settings.AppPreferences;

import app.transaction.AdviceRequest;
import app.transaction.QabzQuery;
import app.transaction.QabzRequest;
import app.transaction.ReversalRequest;

import app.transactions.TransactionQueries;

import app.ui.ProgressHelper;

import app.util.NetworkUtil;
import app.util.Validator;

import logging.AppLogger;

import sound.SoundPlayer;

import version.VersionHelper;

import navigation.ActivityNavigator;

import pin.PinDialog;

import callback.ResultCallback;

import exceptions.InvalidMessageException;
import exceptions.NoConnectionException;
import exceptions.TimeoutException;

import statusstore.AdviceFlags;

import util.date.DateUtils;

import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

import java.net.ConnectException;

import org.json.JSONException;
import org.json.JSONObject;

import pos.message.BillInfo;
import pos.message.HexUtil;
import pos.message.IsoMessageBuilder2;
import pos.message.PaymentCodes;
import pos.message.PaymentMessage;

public class IAQActivity extends TypeFaceActivity implements ResultCallback {

    /**
     * The caller names its data type under KEY_QABZ_GET_DATA_TYPE with the values the bill screen
     * uses: 3001 for a 26-character barcode under KEY_BARCODE_DATA, 3002 for the typed ids, here
     * as the "Data" JSON.
     */
    private static final int DATA_TYPE_BARCODE = TypeFaceActivity.REQUEST_CODE_3001;
    /**
     * The JSON variant expects "BillId" and "PaymentId" strings and an optional "ReceiptType"
     * inside the "Data" extra.
     */
    private static final int DATA_TYPE_JSON = TypeFaceActivity.REQUEST_CODE_3002;

    private EditText pinInput;
    private EditText billIdInput;
    private EditText paymentIdInput;
    private EditText amountInput;
    private EditText bankNameInput;
    private Button confirmButton;
    private String cardNumber;
    private Dialog dialog;
    /**
     * Held as a long, so leading zeros from the barcode or JSON are dropped; every later use turns
     * it back into text with those zeros gone.
     */
    private long paymentId;
    private String billId;
    private String amount;
    private String pin;
    /**
     * Both defaults apply when the intent does not name them: a bill payment whose ids come from a
     * barcode.
     */
    private int transactionType = 1004, dataType = DATA_TYPE_BARCODE;
    private RelativeLayout pinBox, amountBox;
    private TextView amountLabel, pinLabel;
    private PaymentMessage response;
    /**
     * Countdown started by resetTimeout; when it runs out, onTimeout finishes the screen with code
     * 201.
     */
    private final long timeoutMillis = 30000;
    /**
     * Posts to the main looper, so onTimeout and its finishWithError run on the UI thread even if
     * resetTimeout is called elsewhere.
     */
    private Handler timeoutHandler = new Handler(Looper.getMainLooper());
    private PinDialog pinDialog;
    /**
     * Only the value 1 prints the extra receipt in printReceiptIfNeeded; 2, the default, finishes
     * right after the response receipt.
     */
    private int receiptType = 2;

    /**
     * Handles the reply to the advice sent after an approval; a receipt is printed whether the
     * advice succeeded or failed.
     */
    private final ResultCallback adviceCallback = new ResultCallback() {
        @Override
        public void onResult(PaymentMessage response) {
            AppLogger.info(this, "advice response code is:" + response.getProcessCode());
            // The need-advice flag stays raised for a pending code, so the advice is still marked
            // as outstanding in AdviceFlags.
            if (!PaymentCodes.isPendingCode(response.getProcessCode())) {
                AdviceFlags.setNeedAdvice(false);
            }
            runOnUiThread(this::showResidPrint);
            // Runs on the calling thread; only the progress change is moved to the UI thread.
            printResponseReceipt();
        }

        private void showResidPrint() {
            ProgressHelper.getInstance().dismiss();
            ProgressHelper.getInstance().show(IAQActivity.this, getString(R.string.in_print_resid), false);
        }
        private void showResidPrintAgain() {
            ProgressHelper.getInstance().dismiss();
            ProgressHelper.getInstance().show(IAQActivity.this, getString(R.string.in_print_resid), false);
        }

        @Override
        public void onError(Exception error, String message) {
            AppLogger.info(this, "advice error message :" + message);
            runOnUiThread(this::showResidPrintAgain);
            printResponseReceipt();
        }
    };

    /**
     * Handles the reply to a reversal; the reversal receipt is printed on both the result and the
     * error path.
     */
    private final ResultCallback reversalCallback = new ResultCallback() {
        @Override
        public void onResult(PaymentMessage response) {
            AppLogger.info(this, "reversal response code is:" + response.getProcessCode());
            // As with the advice, a pending code leaves the need-reversal flag raised.
            if (!PaymentCodes.isPendingCode(response.getProcessCode())) {
                AdviceFlags.setNeedReversal(false);
            }
            runOnUiThread(this::showResidPrint);
            printReversalReceipt();
        }

        private void showResidPrint() {
            ProgressHelper.getInstance().dismiss();
            ProgressHelper.getInstance().show(IAQActivity.this, getString(R.string.in_print_resid), false);
        }
        private void showResidPrintAgain() {
            ProgressHelper.getInstance().dismiss();
            ProgressHelper.getInstance().show(IAQActivity.this, getString(R.string.in_print_resid), false);
        }
        @Override
        public void onError(Exception error, String message) {
            // The error path leaves the need-reversal flag untouched, so it keeps the value set
            // before the reversal was sent.
            runOnUiThread(this::showResidPrintAgain);
            printReversalReceipt();
        }

    };

    /**
     * Checks the three ids again, then opens the PIN pad; a PIN read this way leads straight to
     * submitPayment without pressing the confirm button.
     */
    View.OnClickListener pinClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (transactionType == 1004)
            {
                // Persian digits typed or shown in the field are turned into Latin digits before
                // validation.
                billId = PersianUtils.toLatinDigits(billIdInput.getText().toString());
                if (!Validator.isValidLongNumber(billId)) {
                    finishWithError(getString(R.string.bill_id_value_error), "120", "01");
                    return;
                }

                if (!Validator.isValidLongNumber(PersianUtils.toLatinDigits(paymentIdInput.getText().toString()))) {
                    finishWithError(getString(R.string.payment_id_value_error), "121", "01");
                    return;
                }

                // Removes the grouping commas that NumberGroupingWatcher inserts, so "1,234,000"
                // becomes "1234000" before validation.
                amount = PersianUtils.toLatinDigits(amountInput.getText().toString()).replace(",", "");

                if (!Validator.isValidLongNumber(amount)) {
                    finishWithError(getString(R.string.amount_value_error), "107", "01");
                    return;
                }
            }
            AppLogger.info(this, "PIN requested for bill payment");
            cardNumber.split("=")[0].getBytes();
            // Restarts the 30 s countdown, so the screen ends with code 201 if nothing is
            // submitted in time after the PIN pad opens.
            resetTimeout();

            Bundle bundlePin = new Bundle();

            bundlePin.putInt("pinType", 1);
            bundlePin.putBoolean("pinEncrypt", false);
            // Only the part of the track-2 string before the "=" separator is handed over as the
            // card number.
            bundlePin.putString("pinCard", cardNumber.split("=")[0]);
            bundlePin.putBoolean("pinBypass", false);
            // The nine-byte array is shared with PinDialog: byte 0 is a status that starts at 3,
            // and bytes 1 to 8 hold the PIN block read.
            byte[] data = new byte[9];
            data[0] = 3;
            // finalData refers to the same array as data, and the callback passed to PinDialog
            // reads the status byte from it.
            byte[] finalData = data;
            pinDialog = new PinDialog(IAQActivity.this, false, bundlePin, 1, data, dialogInterface -> {
                // Status 1 returns without doing anything, leaving the screen as it is.
                if (finalData[0] == 1) {
                    return;
                } else if (finalData[0] == 0) {
                    StringBuilder pinToShow = new StringBuilder();
                    // The PIN sent to the switch is the hex text of bytes 1 to 8; the field shows
                    // four asterisks instead, whatever the real length.
                    pin = HexUtil.bytesToHexRange(finalData, 1, finalData.length);
                    for (int i = 0; i < 4; i++) {
                        pinToShow.append("*");
                    }
                    pinInput.setText(pinToShow.toString());
                    OnHideKeyboard(pinInput);
                    // Passing null is enough because OnConfirm ignores its argument and calls
                    // submitPayment.
                    OnConfirm(null);
                } else if (finalData[0] == 2) {
                    dismissDialog();
                    // Status 2 shows an error whose confirm button dismisses it and goes back to
                    // the main screen; any other status goes back directly.
                    dialog = DialogFactory.showMessageWithPageIconDialog(IAQActivity.this, getString(R.string.error_in_get_pin), -1, getString(R.string.confirm), v1 -> {
                        dialog.dismiss();
                        ActivityNavigator.navigateToMain(IAQActivity.this);
                    }, true);
                    dialog.show();
                } else {
                    dismissDialog();
                    ActivityNavigator.navigateToMain(IAQActivity.this);
                }

            });

            AppLogger.debug(IAQActivity.this, "dialog res is: " + pinDialog.getResult());
            SoundPlayer.play(Application.getContext(),R.raw.s_pass);
        }
    };

    private void showServerConnectError() {
        finishWithError(getString(R.string.not_connect_to_server), "116", "01");
    }
    private void showNoResponseError() {
        finishWithError(getString(R.string.not_response_from_server), "117", "01");
    }

    /**
     * Shown when the response receipt failed to print; its button, printDismissListener, tries the
     * same receipt again.
     */
    private void showPrinterCheckDialog() {
        ProgressHelper.getInstance().dismiss();
        if (!isFinishing()) {
            dialog = DialogFactory.showMessageWithConfirmDialog(this, getString(R.string.please_check_printer), -1, printDismissListener, false);
            dialog.show();
        }

    }

    /**
     * Shown when the reversal receipt cannot be printed; its button ends the screen through
     * onErrorConfirmed.
     */
    private void showPrinterConfirmDialog() {
        if (!isFinishing()) {
            dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.please_check_printer), -1, getString(R.string.confirm), this::onErrorConfirmed, false);
            dialog.show();
        }
    }

    /**
     * Chooses the result as printReversalReceipt does: with a reply code from the switch the error
     * is type "02" with that code, otherwise type "01" with code 207.
     */
    private void onErrorConfirmed(View v) {
        dialog.dismiss();
        String message;
        String code;
        String type;

        if (response != null && response.getProcessCode() != null) {
            message = PaymentCodes.getResponseMessage(response.getProcessCode());
            code = response.getProcessCode();
            type = "02";
        } else {
            message = getString(R.string.reversal_resid_message);
            code = "207";
            type = "01";
        }

        finishWithError(message, code, type);
    }

    /**
     * Runs after the response receipt; for receiptType 1 it calls printTrToAmountNew again with
     * its second flag false and finishes after the print whatever its code, otherwise it finishes
     * at once.
     */
    private void printReceiptIfNeeded() {
        if (receiptType == 1) {
            PrintManager.getInstance().printTrToAmountNew(true, false, response, 1004, cardNumber, paymentId+"", billId, null, null,null ,null ,null ,-1, true, new PrintCallback() {
                @Override
                public void onPrintResult(int code) {
                    runOnUiThread(this::dismissProgress);
                    if (code == 0) {
                        VersionHelper.onPrintSuccess();
                    }
                    finishWithSuccess();
                }

                private void dismissProgress() {
                    ProgressHelper.getInstance().dismiss();

                }
            });

        }else {
            finishWithSuccess();
        }
    }

    private void showPrinterCheck() {
        runOnUiThread(this::showPrinterCheckDialog);
    }

    private void showPrinterConfirm() {
        runOnUiThread(this::showPrinterConfirmDialog);
    }

    /**
     * Retries the response receipt; the dialog is closed and the printing progress shown on the UI
     * thread while printResponseReceipt is called from the click.
     */
    private final View.OnClickListener printDismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            runOnUiThread(this::onPrintDismissed);
            printResponseReceipt();
        }

        private void onPrintDismissed() {
            dialog.dismiss();
            ProgressHelper.getInstance().dismiss();
            ProgressHelper.getInstance().show(IAQActivity.this, getString(R.string.in_print_resid), false);
        }
    };

    /**
     * Marks the last transaction "R" with reply code "199" and ends the screen with code 207.
     */
    private final View.OnClickListener reversalListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            runOnUiThread(this::hideReversalAndDismiss);
            TransactionQueries.updateRevSetAndResponse(IAQActivity.this, AppPreferences.getInstance().getLastTransactionId(), "R", "199");
            finishWithError(getString(R.string.reversal_resid_message), "207", "01");
            finish();
        }

        private void hideReversalAndDismiss() {
            if (!isFinishing()) {
                ProgressHelper.getInstance().dismiss();
            }

            dialog.dismiss();
        }
    };
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Prints the reversal receipt only when the printer state is 0; any other state goes straight
     * to the printer confirm dialog.
     */
    private void printReversalReceipt() {
        if (PrintManager.getInstance().getPrintState() == 0) {
            PrintManager.getInstance().printReversal(true, new PrintCallback() {
                private void dismissProgress() {
                    ProgressHelper.getInstance().dismiss();
                }

                @Override
                public void onPrintResult(int code) {
                    runOnUiThread(this::dismissProgress);
                    if (code == 0) {
                        // Clearing this flag records that the reversal receipt is out; the screen
                        // then ends with the switch's code if one exists.
                        AdviceFlags.setNeedReversalPrint(false);
                        SoundPlayer.play(Application.getContext(),R.raw.s_resid);
                        VersionHelper.onPrintSuccess();

                        String message;
                        String code2;
                        String type;
                        if (response != null && response.getProcessCode() != null) {
                            message = PaymentCodes.getResponseMessage(response.getProcessCode());
                            code2 = response.getProcessCode();
                            type = "02";
                        } else {
                            message = getString(R.string.reversal_resid_message);
                            code2 = "207";
                            type = "01";
                        }

                        finishWithError(message, code2, type);
                    } else {
                        // A failed print leaves the need-reversal-print flag raised and asks the
                        // user to check the printer.
                        showPrinterConfirm();
                    }

                }
            });
        } else {
            runOnUiThread(IAQActivity::dismissRetryProgress);
            showPrinterConfirm();
        }
    }

    /**
     * Prints the receipt for an approved payment; a printer error shows the check dialog, whose
     * button calls this method again, so printing is retried until it succeeds.
     */
    private void printResponseReceipt() {
        PrintManager.getInstance().printTrToAmountNew(true, true, response, 1004, cardNumber, paymentId+"", billId, null, null,null ,null ,null ,-1, true, new PrintCallback() {
            @Override
            public void onPrintResult(int code) {
                if (code == 0) {
                    AdviceFlags.setNeedTransactionPrint(false);
                    SoundPlayer.play(Application.getContext(),R.raw.s_resid);
                    VersionHelper.onPrintSuccess();
                    // After a good print the next step waits 1.5 s on the main looper before
                    // printReceiptIfNeeded runs.
                    new Handler(android.os.Looper.getMainLooper()).postDelayed(this::continueAfterPrint, 1500);
                } else {
                    showPrinterCheck();
                }

            }

            private void continueAfterPrint() {
                printReceiptIfNeeded();
            }
        });
    }

    /**
     * The progress is shown on the UI thread while the reversal request is built on a background
     * thread, with reversalCallback as its listener.
     */
    private void sendReversal() {
        runOnUiThread(this::showReversalProgress);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                new ReversalRequest(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1), reversalCallback);
                return null;
            }
        }.execute();
    }

    /**
     * Used for a refused payment whose code PaymentCodes.isRetryCode accepts: both reversal flags
     * are raised and the last transaction marked "R" with the switch's code before the reversal is
     * sent.
     */
    private void reverseTransaction() {
        runOnUiThread(IAQActivity::hideProgress);
        AdviceFlags.setNeedReversal(true);
        AdviceFlags.setNeedReversalPrint(true);
        TransactionQueries.updateRevSetAndResponse(this, AppPreferences.getInstance().getLastTransactionId(), "R", response.getProcessCode());
        sendReversal();
    }

    /**
     * Used for a refused payment that is not reversed: the reversal flags are cleared, the
     * transaction is marked "S" with the switch's code, and a failure receipt is printed.
     */
    private void onReversalFailed() {
        AdviceFlags.setNeedReversal(false);
        AdviceFlags.setNeedReversalPrint(false);
        TransactionQueries.updateRevSetAndResponse(this, AppPreferences.getInstance().getLastTransactionId(), "S", response.getProcessCode());
        runOnUiThread(this::showPrintProgress);
        printFailureReceipt();
    }
    private void printFailureReceipt() {
        // Its first flag is false, unlike the response receipt; the screen ends with the switch's
        // code as a type "02" error whether the print worked or not.
        PrintManager.getInstance().printTrToAmountNew(false, true, response, 1004, cardNumber, paymentId+"", billId, null, null,null ,null ,null ,-1, true, new PrintCallback() {
            @Override
            public void onPrintResult(int code) {
                runOnUiThread(this::dismissProgress);
                if (code == 0) {
                    VersionHelper.onPrintSuccess();
                    SoundPlayer.play(Application.getContext(),R.raw.s_resid);
                }
                finishWithError(PaymentCodes.getResponseMessage(response.getProcessCode()), response.getProcessCode(), "02");

            }

            private void dismissProgress() {
                ProgressHelper.getInstance().dismiss();
            }
        });
    }

    /**
     * The stored transaction count is raised by one before the advice, so a count of 41 is saved
     * as 42; the advice then reuses fields of the approved response.
     */
    private void sendAdviceRequest() {

        long nextStan = AppPreferences.getInstance().getTransactionCount();
        AppPreferences.getInstance().setTransactionCount(++nextStan);
        runOnUiThread(this::showAdviceProgress);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                new AdviceRequest(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1), response.getRequestId(), response.getCurrency(), response.getReceiptText(), 2114, adviceCallback);
                return null;
            }
        }.execute();
    }

    private void showReversalProgress() {
        ProgressHelper.getInstance().show(this, getString(R.string.reversal_transaction_message), false);
    }

    private static void hideProgress() {
        ProgressHelper.getInstance().dismiss();
    }

    private static void dismissRetryProgress() {
        ProgressHelper.getInstance().dismiss();

    }

    private void showPrintProgress() {
        ProgressHelper.getInstance().show(this, getString(R.string.in_print_resid), false);
    }

    private void showAdviceProgress() {
        ProgressHelper.getInstance().dismiss();
        ProgressHelper.getInstance().show(this, getString(R.string.advice_message_request), false);
    }

    private void showReversalProgressOnError() {
        ProgressHelper.getInstance().show(this, getString(R.string.reversal_transaction_message), false);
    }

    /**
     * The result JSON is returned with RESULT_OK; its "Status" field, "OK" here, tells the caller
     * the outcome.
     */
    private void finishWithSuccess() {
        Intent intent = new Intent();
        JSONObject object = new JSONObject();
        try {
            object.put("Status", "OK");
            object.put("AndroidPosMessageHeader", "@@PNA@@");
            object.put("TerminalID", PersianUtils.toLatinDigits(AppPreferences.getInstance().getTerminalId(-1)));
            // Both values come from the approved response, so this must only run after onResult
            // has stored it.
            object.put("STAN", PersianUtils.toLatinDigits(response.getStan()));
            object.put("RRN", PersianUtils.toLatinDigits(response.getCurrency()));
            object.put("ResponseType", "02");
            object.put("ResponseCode", response.getProcessCode());
            String cardNumber;
            // The backslash makes "=" a literal separator in the regular expression used by split;
            // only the card number before it is masked.
            cardNumber = this.cardNumber.split("\\=")[0];
            // Keeps the first six and last four digits: "1111222233334444" becomes
            // "111122***4444".
            object.put("CustomerCardNO", cardNumber.substring(0, 6) + "***" + cardNumber.substring(cardNumber.length() - 4, cardNumber.length()));
            // Builds "HH:MM:SS YYYY/MM/DD" from the first six characters of getAuthCode, the
            // current year and the first four of getRrn: "143005" and "0312..." give "14:30:05
            // <year>/03/12".
            object.put("TransactionDateTime", response.getAuthCode().substring(0, 2) + ":" + response.getAuthCode().substring(2, 4) + ":" + response.getAuthCode().substring(4, 6) + " " + DateUtils.getCurrentYear() + "/" + response.getRrn().substring(0, 2) + "/" + response.getRrn().substring(2, 4));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        intent.putExtra("Result", object.toString());
        setResult(RESULT_OK, intent);
        cancelTimeout();
        finish();
    }
    /**
     * Checks the network (204) and the printer (205) before the inputs, then the bill id (120),
     * payment id (121), amount (107) and PIN (122); the first failure ends the screen.
     */
    private void submitPayment()
     {
         Bundle bundle = new Bundle();
         bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, transactionType);
         bundle.putInt(TypeFaceActivity.KEY_QABZ_GET_DATA_TYPE, dataType);
        if (!NetworkUtil.isNetworkAvailable(Application.getContext())) {
            finishWithError(getString(R.string.not_connected_message), "204", "01");
            return;
        }
         int res = PrintManager.getInstance().getPrintState();
         AppLogger.info(this, "Print Res is : "+ res);
         // The printer state is read a second time here; the message shown comes from the state
         // read first.
         if (PrintManager.getInstance().getPrintState() != 0) {
             finishWithError(PrintManager.getInstance().getPrinterStateMessage(res), "205", "01");
            return;
        }

        billId = PersianUtils.toLatinDigits(billIdInput.getText().toString());
        if (!Validator.isValidLongNumber(billId)) {
            finishWithError(getString(R.string.bill_id_value_error), "120", "01");
            return;
        }

        paymentId = Long.parseLong(PersianUtils.toLatinDigits(paymentIdInput.getText().toString()));
        if (!Validator.isValidLongNumber(""+paymentId)) {
            finishWithError(getString(R.string.payment_id_value_error), "121", "01");
            return;
        }

        amount = PersianUtils.toLatinDigits(amountInput.getText().toString()).replace(",", "");

        if (!Validator.isValidLongNumber(amount)) {
            finishWithError(getString(R.string.amount_value_error), "107", "01");
            return;
        }

        if (!Validator.isNotEmpty(pin)) {
            finishWithError(getString(R.string.pin_input_message), "122", "01");
            return;
        }

        // The countdown stops once the request is under way, so a slow switch reply does not end
        // the screen with code 201.
        cancelTimeout();
        ProgressHelper.getInstance().show(this, getString(R.string.qabz_payment_transaction_label), false);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Built on a background thread with this activity as its callback, so its reply
                // arrives in onResult or onError below.
                new QabzRequest(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1), amount, pin, cardNumber, billId, ""+paymentId, IAQActivity.this);
                return null;
            }
        }.execute();
    }

    /**
     * Replaces the back arrow's action so leaving from the toolbar ends the screen with cancel
     * code 202.
     */
    private void setupToolbar() {

        setupToolbarIcon(toolbar, R.drawable.ic_qabz);
        setToolbarTitle(getString(R.string.main_menu_qabz));

        backButton = toolbar.findViewById(R.id.toolbar_iv_back);
        backButton.setOnClickListener(this::onCancelClick);
    }

    /**
     * For a bill payment the form starts with only the two ids and the check button; amount, PIN
     * and confirm stay hidden until onCheckClick shows them.
     */
    private void initViews() {
        billIdInput = findViewById(R.id.et_1);
        billIdInput.addTextChangedListener(new PersianDigitWatcher(billIdInput));
        paymentIdInput = findViewById(R.id.et_2);
        amountInput = findViewById(R.id.et_3);
        bankNameInput = findViewById(R.id.et_4);
        pinInput = findViewById(R.id.et_5);

        TextView question = findViewById(R.id.label0);
        TextView billLabel = findViewById(R.id.label1);
        TextView paymentLabel = findViewById(R.id.label2);
        amountLabel = findViewById(R.id.label3);
        TextView billTypeLabel = findViewById(R.id.label4);
        pinLabel = findViewById(R.id.label5);

        ImageView icon1 = findViewById(R.id.icon1);
        ImageView icon2 = findViewById(R.id.icon2);
        ImageView icon3 = findViewById(R.id.icon3);
        ImageView icon4 = findViewById(R.id.icon4);
        ImageView icon5 = findViewById(R.id.icon5);

        RelativeLayout billTypeBox = findViewById(R.id.box4);
        RelativeLayout questionBox = findViewById(R.id.box0);
        pinBox = findViewById(R.id.box5);
        amountBox = findViewById(R.id.box3);
        confirmButton = findViewById(R.id.confirm_btn);

        if (transactionType == 1004) {
            questionBox.setVisibility(View.GONE);
            question.setVisibility(View.GONE);
            billIdInput.addTextChangedListener(new PersianDigitWatcher(billIdInput));
            paymentIdInput.addTextChangedListener(new PersianDigitWatcher(paymentIdInput));
            cancelTimeout();

            pinInput.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            billLabel.setText(R.string.shenase_qabz);
            paymentLabel.setText(R.string.shenase_pardakht);
            amountLabel.setText(getString(R.string.amount));
            billTypeLabel.setText(getString(R.string.label_qabz_type));
            pinLabel.setText(getString(R.string.pin_label));
            icon1.setImageResource(R.drawable.ic_invoice);
            icon2.setImageResource(R.drawable.ic_invoice);
            icon3.setImageResource(R.drawable.ic_ic_money_bag);
            icon4.setImageResource(R.drawable.ic_question_mark);
            icon5.setImageResource(R.drawable.ic_key);
            // Ids that came from the barcode or JSON are shown and locked, so the user cannot
            // change them.
            if (billId != null && !TextUtils.isEmpty(billId)) {
                billIdInput.setText(billId);
                billIdInput.setEnabled(false);
            }
            if (billId != null) {
                paymentIdInput.setText(String.valueOf(paymentId));
                amountInput.addTextChangedListener(new NumberGroupingWatcher(amountInput));
                // The service type is the second-to-last digit of the bill id: for "1234567890123"
                // it is 2.
                int type = Integer.parseInt(billId.substring(billId.length() - 2, billId.length() - 1));


                bankNameInput.setText(TransactionChecks.getQabzTypeName(type));
                icon4.setImageResource(TransactionChecks.getServiceIcon(type));
                // The amount is the payment id without its last five digits, times 1000:
                // 1234500123 gives 12345 and then 12345000.
                amountInput.setText(String.valueOf(Long.parseLong(Long.toString(paymentId).substring(0,Long.toString(paymentId).length()-5))*1000L));
                paymentIdInput.setEnabled(false);
                amountInput.setEnabled(false);
                bankNameInput.setEnabled(false);
                pinInput.setOnClickListener(pinClickListener);
                pinInput.setFocusable(false);
                pinInput.setFocusableInTouchMode(false);
            }


            billTypeBox.setVisibility(View.GONE);
            billTypeLabel.setVisibility(View.GONE);
            amountBox.setVisibility(View.GONE);
            amountLabel.setVisibility(View.GONE);
            pinBox.setVisibility(View.GONE);
            pinLabel.setVisibility(View.GONE);

            amountInput.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
            pinInput.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD);

            amountInput.setVisibility(View.GONE);
            pinInput.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);

            Button checkButton = findViewById(R.id.check_btn);
            checkButton.setText(R.string.check);
            checkButton.setVisibility(View.VISIBLE);
            checkButton.setOnClickListener(v -> onCheckClick(checkButton, v));

            confirmButton.setText(R.string.main_menu_qabz);

        }
        // Runs for every transaction type, so the confirm button is hidden until onCheckClick
        // shows it again.
        confirmButton.setVisibility(View.GONE);
        setupToolbar();
    }

    private void onCancelClick(View v) {
        finishWithError(getString(R.string.iap_cancel_transaction), "202", "01");
    }

    /**
     * Reveals the amount and PIN boxes and locks the ids; the amount is then either derived
     * locally or asked from the switch.
     */
    private void onCheckClick(Button button, View v) {
        if (!Validator.isValidLongNumber(billIdInput.getText().toString())) {
            finishWithError(getString(R.string.bill_id_value_error), "120", "01");
            return;
        }

        if (!Validator.isValidLongNumber(PersianUtils.toLatinDigits(paymentIdInput.getText().toString()))) {
            finishWithError(getString(R.string.payment_id_value_error), "121", "01");
            return;
        }
        amountBox.setVisibility(View.VISIBLE);
        amountLabel.setVisibility(View.VISIBLE);
        pinBox.setVisibility(View.VISIBLE);
        pinLabel.setVisibility(View.VISIBLE);
        amountInput.setVisibility(View.VISIBLE);
        billIdInput.setEnabled(false);
        paymentIdInput.setEnabled(false);
        amountInput.setEnabled(false);
        pinInput.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.VISIBLE);
        button.setVisibility(View.GONE);
        bankNameInput.addTextChangedListener(new PersianDigitWatcher(bankNameInput));
        pinInput.setOnClickListener(pinClickListener);
        pinInput.setFocusable(false);
        pinInput.setFocusableInTouchMode(false);
        amountInput.addTextChangedListener(new NumberGroupingWatcher(amountInput));
        int serviceType;
        // Switch type 0 derives the amount and the toolbar's service from the ids alone; any other
        // type sends a QabzQuery and waits for queryCallback.
        if (AppPreferences.getInstance().getSwitchType() == 0) {
            // Same rule as in initViews, read from the field: the payment id without its last five
            // digits, times 1000.
            amountInput.setText(String.valueOf((Integer.parseInt(PersianUtils.toLatinDigits(paymentIdInput.getText().toString().substring(0, paymentIdInput.getText().toString().length()-5))))*1000L));
            serviceType = Integer.parseInt(billIdInput.getText().toString().substring(billIdInput.getText().toString().length()-2, billIdInput.getText().toString().length()-1));
            setupToolbarIcon(toolbar, TransactionChecks.getServiceIcon(serviceType));
            setToolbarTitle(TransactionChecks.getQabzTypeName(serviceType));
        }else {
            ProgressHelper.getInstance().show(this, getString(R.string.in_qabz_query), false);
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    new QabzQuery(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1), PersianUtils.toLatinDigits(billIdInput.getText().toString()), PersianUtils.toLatinDigits(paymentIdInput.getText().toString()), queryCallback);
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Reply to the bill query; its handlers run on the UI thread because they change views and the
     * progress dialog.
     */
    ResultCallback queryCallback = new ResultCallback() {
        @Override
        public void onResult(PaymentMessage response) {
            runOnUiThread(()->{
                if (response.processCode.equalsIgnoreCase("00")) {
                    ProgressHelper.getInstance().dismiss();
                    // The amount comes from the reply's request id, parsed to drop leading zeros,
                    // so "000150000" is shown as 150000 in Persian digits.
                    amountInput.setText(PersianUtils.toPersianDigits(""+Integer.parseInt(response.getRequestId())));

                    // The bill details are parsed from the reply's encryptedPin field, and only
                    // their title is used, as the toolbar title.
                    BillInfo billInfo = IsoMessageBuilder2.parseBillInfo(response.encryptedPin);

                    setToolbarTitle(billInfo.title);

                } else {
                    ProgressHelper.getInstance().dismiss();
                    // Type "02" reads its date and time from the switch's reply, here the query's.
                    IAQActivity.this.response = response;
                    finishWithError(PaymentCodes.getResponseMessage(response.getProcessCode()), response.getProcessCode(), "02");
                }
            });
        }

        @Override
        public void onError(Exception error, String message) {
            runOnUiThread(()-> {
                        ProgressHelper.getInstance().dismiss();
                        // A failed query ends the screen with code 123 and no date, since no reply
                        // was stored.
                        finishWithError(getString(R.string.qabz_query_error), "123", "01");
                    }
            );

        }
    };

    /**
     * Restarts the 30 s countdown.
     */
    public void resetTimeout() {
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutTask);
            timeoutHandler.postDelayed(timeoutTask, timeoutMillis);
        }
    }

    /**
     * One Runnable instance is kept so removeCallbacks can match the exact object that was posted.
     */
    Runnable timeoutTask = this::onTimeout;
    private void onTimeout() {
        finishWithError(getString(R.string.iap_timeout), "201", "01");
    }

    /**
     * Called when a request is sent and before every finish, so a pending countdown cannot end the
     * screen a second time.
     */
    public void cancelTimeout() {
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutTask);
        }
    }

    /**
     * Always returns RESULT_OK with "Status" set to "ERROR"; the caller reads the outcome from the
     * JSON, and the card number needs at least six characters before the "=" separator for the
     * mask.
     */
    public void finishWithError(String message, String code, String type) {
        Intent intent = new Intent();
        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put("Status", "ERROR");
            mainObj.put("AndroidPosMessageHeader", "@@PNA@@");
            mainObj.put("TerminalID", PersianUtils.toLatinDigits(AppPreferences.getInstance().getTerminalId(-1)));
            mainObj.put("ResponseCode", code);
            mainObj.put("ResponseType", type);
            mainObj.put("Description", message);
            String cardNumber;
            cardNumber = this.cardNumber.split("\\=")[0];
            mainObj.put("CustomerCardNO", cardNumber.substring(0, 6) + "***" + cardNumber.substring(cardNumber.length() - 4));
            // Only type "02" adds the date, built from the stored response as in
            // finishWithSuccess; type "01" results carry none.
            if (type.equalsIgnoreCase("02")) {
                mainObj.put("TransactionDateTime", response.getAuthCode().substring(0, 2) + ":" + response.getAuthCode().substring(2, 4) + ":" + response.getAuthCode().substring(4, 6) + " " + DateUtils.getCurrentYear() + "/" + response.getRrn().substring(0, 2) + "/" + response.getRrn().substring(2, 4));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        intent.putExtra("Result", mainObj.toString());
        setResult(RESULT_OK, intent);
        cancelTimeout();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_iaq);
        // Marks the application as active before the form is built.
        Application.setActive(true);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(TypeFaceActivity.KEY_ACTIVITY_TYPE)) {
                transactionType = getIntent().getExtras().getInt(TypeFaceActivity.KEY_ACTIVITY_TYPE);
            }
            // The track-2 string is later split at "=" and masked, both in the result and for the
            // PIN pad.
            cardNumber = getIntent().getStringExtra(TypeFaceActivity.KEY_TRACK2);

            if (transactionType == 1004 && getIntent().getExtras().containsKey(TypeFaceActivity.KEY_QABZ_GET_DATA_TYPE)) {
                dataType = getIntent().getExtras().getInt(TypeFaceActivity.KEY_QABZ_GET_DATA_TYPE);

                if (dataType == DATA_TYPE_BARCODE) {
                    String barcode = getIntent().getExtras().getString(TypeFaceActivity.KEY_BARCODE_DATA);
                    // A barcode is used only at exactly 26 characters: the first 13 are the bill
                    // id and the last 13 the payment id; any other length leaves both unset.
                    if (barcode != null && barcode.length() == 26) {
                        billId = barcode.substring(0, 13);
                        paymentId = Long.parseLong(barcode.substring(13, 26));
                    }
                } else if (dataType == DATA_TYPE_JSON) {
                    // A malformed JSON payload ends the transaction with format error 101.
                    try {
                        JSONObject jsonObject = new JSONObject(getIntent().getExtras().getString("Data"));
                        billId = jsonObject.getString("BillId");
                        paymentId = Long.parseLong(jsonObject.getString("PaymentId"));
                        if (jsonObject.has("ReceiptType")) {
                            receiptType = jsonObject.getInt("ReceiptType");
                            // Only receipt types 1 and 2 are accepted; any other value ends the
                            // screen with format error 101.
                            if (receiptType < 1 || receiptType > 2) {
                                finishWithError(getString(R.string.message_format_error), "101", "01");
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        finishWithError(getString(R.string.message_format_error), "101", "01");
                        return;
                    }
                }
            }
        }

        // Runs after the intent is read, because the form's layout depends on transactionType and
        // on whether billId was set.
        initViews();
    }

    @Override
    public void OnHideKeyboard(View v) {
    }



    public void OnConfirm(View v) {
        submitPayment();
    }

    @Override
    public void onBackPressed() {
        finishWithError(getString(R.string.iap_cancel_transaction), "202", "01");
    }

    private static void dismissResponseProgress() {
        ProgressHelper.getInstance().dismiss();
    }

    private static void dismissErrorProgress() {
        ProgressHelper.getInstance().dismiss();
    }

    /**
     * Reply to the payment request; the reversal flags are raised before the code is checked, so
     * they stay raised unless the approval branch clears them.
     */
    @Override
    public void onResult(PaymentMessage response) {
        AdviceFlags.setNeedReversal(true);
        AdviceFlags.setNeedReversalPrint(true);
        this.response = response;
        runOnUiThread(IAQActivity::dismissResponseProgress);
            // Only "00" counts as approval; it swaps the reversal flags for the print and advice
            // flags and marks the transaction "S".
            if (response.getProcessCode().equalsIgnoreCase("00")) {
            //response code is success
            AdviceFlags.setNeedTransactionPrint(true);
            AdviceFlags.setNeedReversal(false);
            AdviceFlags.setNeedReversalPrint(false);
            AdviceFlags.setNeedAdvice(true);
            TransactionQueries.updateRevSetAndResponse(IAQActivity.this, AppPreferences.getInstance().getLastTransactionId(), "S", this.response.getProcessCode());
            SoundPlayer.play(Application.getContext(),R.raw.beep_double);
                sendAdviceRequest();
        } else {
            //Response code is not success
            SoundPlayer.play(Application.getContext(),R.raw.beep);

            // Refused codes that PaymentCodes.isRetryCode accepts are reversed; the rest go to
            // onReversalFailed and a failure receipt.
            if (PaymentCodes.isRetryCode(this.response.getProcessCode())) {
                reverseTransaction();
            } else {
                onReversalFailed();
            }
        }
    }

    /**
     * Called when the payment request gets no usable reply; only a timeout or an invalid message
     * leads to a reversal.
     */
    @Override
    public void onError(Exception error, String message) {
        runOnUiThread(IAQActivity::dismissErrorProgress);
            SoundPlayer.play(Application.getContext(),R.raw.beep);

            if (error instanceof TimeoutException || error instanceof InvalidMessageException) {
            //show reversal and prep to send reversal.
            runOnUiThread(this::showReversalProgressOnError);
            AdviceFlags.setNeedReversal(true);
            AdviceFlags.setNeedReversalPrint(true);
            // As on the bill screen: no reply code, so "199" is stored beside the "R" mark.
            TransactionQueries.updateRevSetAndResponse(IAQActivity.this, AppPreferences.getInstance().getLastTransactionId(), "R", "199");
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    new ReversalRequest(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1), reversalCallback);
                    return null;
                }
            }.execute();

        } else if (error instanceof ConnectException || error instanceof NoConnectionException) {
            // show error can't connect to payment switch
            runOnUiThread(this::showServerConnectError);
        } else  {
            runOnUiThread(this::showNoResponseError);
        }
    }

    /**
     * Stops the countdown so the pending task does not call finishWithError once the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        cancelTimeout();
        super.onDestroy();
    }


}
