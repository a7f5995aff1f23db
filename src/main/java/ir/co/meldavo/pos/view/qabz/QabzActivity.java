/*
 * Runs a bill payment on a POS terminal. The bill id and pay id come from typed input or from a
 * 26-character barcode, and are checked for digits and check digits. The amount is then worked out
 * from the pay id or fetched with a bill query, and the card pin is read through a pin dialog
 * before a payment request is sent, with this activity as its callback. An approved reply leads to
 * an advice, then a printed receipt and the receipt screen. A declined reply, or a timeout, leads
 * to a reversal or a failure receipt, and AdviceFlags records which advice, reversal or print work
 * is still owed. The fields pan, qabzId, payId, pin and transactionResponse are shared by the
 * request, the print calls and the receipt bundles, so they must be set before those steps run.
 */
package ir.co.meldavo.pos.view.qabz;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.pos.transaction.TransactionChecks;
import callback.ResultCallback;
import version.VersionHelper;
import app.transactions.TransactionQueries;
import app.dialogs.DialogFactory;
import app.encoding.NumberGroupingWatcher;
import app.encoding.PersianDigitWatcher;
import app.encoding.PersianUtils;
import exceptions.InvalidMessageException;
import exceptions.NoConnectionException;
import exceptions.TimeoutException;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.TimeoutActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import logging.AppLogger;
import pos.message.BillInfo;
import pos.message.HexUtil;
import pos.message.IsoMessageBuilder2;
import pos.message.PaymentCodes;
import pos.message.PaymentMessage;
import navigation.ActivityNavigator;
import pin.PinDialog;
import app.printing.PrintCallback;
import app.printing.PrintManager;
import app.settings.AppPreferences;
import sound.SoundPlayer;
import statusstore.AdviceFlags;
import app.transaction.AdviceRequest;
import app.transaction.QabzQuery;
import app.transaction.QabzRequest;
import app.transaction.ReversalRequest;
import app.ui.ProgressHelper;
import app.util.NetworkUtil;
import app.util.Validator;

import java.net.ConnectException;

/**
 * Serves as the ResultCallback of the payment request itself: onResult and onError near the end of
 * the class receive the payment reply. The advice, reversal and bill query replies each go to a
 * separate callback field.
 */
public class QabzActivity extends TimeoutActivity implements ResultCallback {
    private EditText payIdInput;
    private EditText amountInput;
    private EditText cardInput;
    /**
     * The pin field is never typed into. Tapping it opens the pin dialog, and after a good entry
     * it shows four asterisks.
     */
    private EditText qabzIdInput, pinInput;
    private TextView amountLabel, pinLabel;
    private PinDialog pinDialog;
    /**
     * Holds the most recently built message dialog. Every error path assigns it before calling
     * show, and the many dismiss handlers close whichever dialog it refers to at that moment.
     */
    private Dialog dialog;
    /**
     * qabzId and amount hold Latin digits with grouping commas removed. pin holds the hex form of
     * the pin block bytes. pan is the card data from the intent, and only its part before '=' is
     * used as the card number.
     */
    private String pan, qabzId, amount, pin;
    /**
     * Starts at 1004 and may be replaced from the intent. The bill id and pay id form logic runs
     * only while it is still 1004.
     */
    private int requestType = 1004;
    /**
     * REQUEST_CODE_3001 is the barcode-fed mode and REQUEST_CODE_3002 the typed mode with a scan
     * button, as initViews sets them up.
     */
    private int qabzMode = TypeFaceActivity.REQUEST_CODE_3001;
    /**
     * Kept as a long, so any leading zeros of the scanned or typed pay id are lost. For example,
     * "0000123400123" becomes 123400123, and String.valueOf gives back only the significant
     * digits.
     */
    private long payId;
    private Handler handler4;
    /**
     * Set by onResult from the payment reply before any advice, print or reversal step runs. Every
     * receipt bundle and print call reads it.
     */
    private PaymentMessage transactionResponse;

    /**
     * These two boxes hold the amount and pin rows. They stay hidden until the bill id and pay id
     * pass the check button.
     */
    private RelativeLayout box5Layout, box3Layout;

    /**
     * Closes the current dialog only if one exists and is on screen, so callers can use it freely
     * before building a new dialog.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Receives the advice reply after an approved payment. The receipt is printed whether the
     * advice succeeds or fails, and only the needAdvice flag depends on the outcome.
     */
    private final ResultCallback adviceCallback = new ResultCallback() {
        private static void hideProgressDialog() {
            ProgressHelper.getInstance().dismiss();
        }

        private void showPrintProgressDialog() {
            ProgressHelper progressHelper = ProgressHelper.getInstance();
            QabzActivity activity = QabzActivity.this;
            progressHelper.show(activity, activity.getString(ir.co.meldavo.pos.R.string.in_print_resid), false);
        }

        private static void hideProgressDialogOnError() {
            ProgressHelper.getInstance().dismiss();
        }

        private void showPrintProgressOnError() {
            ProgressHelper progressHelper = ProgressHelper.getInstance();
            QabzActivity activity = QabzActivity.this;
            progressHelper.show(activity, activity.getString(ir.co.meldavo.pos.R.string.in_print_resid), false);
        }

        @Override
        public void onResult(PaymentMessage paymentMessage) {

            // Both dialog changes are posted to the UI thread in order, so the advice progress is
            // closed before the print progress opens.
            runOnUiThread(() -> hideProgressDialog());
            AppLogger.debug(this, "advice response code is:" + paymentMessage.getProcessCode());
            // A pending reply code leaves needAdvice set so the advice stays owed. Any other code
            // clears it.
            boolean purchaseFailure = PaymentCodes.isPendingCode(paymentMessage.getProcessCode());

            if (!purchaseFailure) {
                AdviceFlags.setNeedAdvice(false);
            }

            runOnUiThread(() -> showPrintProgressDialog());
            // Continues to the receipt print on the callback's thread. The advice outcome does not
            // change what is printed.
            sendAdvice();
        }

        @Override
        public void onError(Exception e, String s) {
            // An advice error leaves needAdvice as it was. The flow still continues to printing,
            // exactly as after a reply.
            AppLogger.debug(this, "advice error message :" + s);
            runOnUiThread(() -> hideProgressDialogOnError());

            runOnUiThread(() -> showPrintProgressOnError());
            sendAdvice();
        }
    };

    // Prints the receipt of the completed payment and opens the receipt screen
    private void sendAdvice() {
        final int TYPE_PANA = -1;
        // Prints the approved-payment receipt from transactionResponse, the card data, the pay id
        // as text and the bill id. The failure path makes the same call with false as its first
        // argument.
        PrintManager.getInstance().printTrToAmountNew(true, true, transactionResponse, 1004, pan, String.valueOf(payId), qabzId, null, null, null, null, null, TYPE_PANA, false, new PrintCallback() {
            private static void hideProgressDialog() {
                ProgressHelper.getInstance().dismiss();
            }

            @Override
            public void onPrintResult(int response) {
                runOnUiThread(() -> hideProgressDialog());
                // A print result of 0 is the only case treated as printed. Only then is the
                // transaction-print flag cleared and the receipt screen opened.
                if (response == 0) {
                    AdviceFlags.setNeedTransactionPrint(false);

                    SoundPlayer.play(Application.getContext(), ir.co.meldavo.pos.R.raw.s_resid);
                    VersionHelper.onPrintSuccess();

                    // The receipt screen gets a non-reversal, successful status, the request type,
                    // the reply message and the card data.
                    Bundle bundle = new Bundle();
                    bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, false);
                    bundle.putBoolean(TypeFaceActivity.KEY_TRANSACTION_STATUS, true);
                    bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, requestType);
                    bundle.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, transactionResponse);
                    bundle.putString(TypeFaceActivity.KEY_TRACK2, pan);
                    // The keys "sp" and "sq" carry the pay id and the bill id to the receipt
                    // screen. The failure and reversal bundles use the same keys.
                    bundle.putString("sp", String.valueOf(payId));
                    bundle.putString("sq", qabzId);
                    ActivityNavigator.openReceipt(QabzActivity.this, bundle);
                } else {
                    // Any nonzero print result shows a dialog whose button runs
                    // printRetryListener, which calls sendAdvice again. So printing repeats until
                    // it returns 0.
                    showPrinterErrorOnUi();
                }
            }
        });

    }

    /**
     * ProgressHelper is a single shared instance, so this replaces whatever progress text was
     * showing.
     */
    private void showReversalProgress() {
        ProgressHelper.getInstance().show(this, getString(ir.co.meldavo.pos.R.string.reversal_transaction_message), false);
    }

    /**
     * Runs the reversal off the UI thread. The ReversalRequest object is built and not kept, and
     * its outcome arrives through reversalCallback.
     */
    private void sendReversal() {
        runOnUiThread(() -> showReversalProgress());
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                new ReversalRequest(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1), reversalCallback);
                return null;
            }
        }.execute();
    }

    /**
     * Used when a declined reply carries a retry code. The reversal flags are set, and the
     * reversal is sent after the transaction record is updated.
     */
    private void sendPaymentRequestRetry() {
        runOnUiThread(() -> hideProgress());
        AdviceFlags.setNeedReversal(true);
        AdviceFlags.setNeedReversalPrint(true);
        // Marks the last stored transaction with "R" and the reply code, so the record shows a
        // reversal was started.
        TransactionQueries.updateRevSetAndResponse(this, AppPreferences.getInstance().getLastTransactionId(), "R", transactionResponse.getProcessCode());
        sendReversal();
    }

    /**
     * Used for a decline that is not a retry code. No reversal is owed, so both reversal flags are
     * cleared and the record is marked "S" with the decline code.
     */
    private void sendPaymentRequestFailed() {
        Bundle bundle = new Bundle();
        AdviceFlags.setNeedReversal(false);
        AdviceFlags.setNeedReversalPrint(false);
        TransactionQueries.updateRevSetAndResponse(QabzActivity.this, AppPreferences.getInstance().getLastTransactionId(), "S", transactionResponse.getProcessCode());

        runOnUiThread(() -> showPrintProgress());

        final int TYPE_PANA = -1;
        // Prints the failure receipt. It is the same call as in sendAdvice but with false as the
        // first argument.
        PrintManager.getInstance().printTrToAmountNew(false, true, transactionResponse, 1004, pan, String.valueOf(payId), qabzId, null, null, null, null, null, TYPE_PANA, false, new PrintCallback() {
            private static void hideProgressDialog() {
                ProgressHelper.getInstance().dismiss();
            }

            @Override
            public void onPrintResult(int response) {
                runOnUiThread(() -> hideProgressDialog());

                // Here the print result only decides whether the success sound plays. The receipt
                // screen below opens either way, and there is no retry dialog.
                if (response == 0) {
                    VersionHelper.onPrintSuccess();
                    SoundPlayer.play(Application.getContext(), ir.co.meldavo.pos.R.raw.s_resid);
                }

                bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, false);
                // The status is false so the receipt screen shows a failed payment, even though
                // this is not a reversal.
                bundle.putBoolean(TypeFaceActivity.KEY_TRANSACTION_STATUS, false);
                bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, requestType);
                bundle.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, transactionResponse);
                bundle.putString(TypeFaceActivity.KEY_TRACK2, pan);
                bundle.putString("sp", String.valueOf(payId));
                bundle.putString("sq", qabzId);
                ActivityNavigator.openReceipt(QabzActivity.this, bundle);
            }
        });
    }

    /**
     * Called only after an approved reply. It moves the progress dialog to the advice message and
     * sends the advice in the background.
     */
    private void handleSuccessfulPayment() {
        runOnUiThread(() -> showAdviceProgress());

        // The stored transaction count goes up by one for each approval, before the advice is
        // sent. For example, 41 becomes 42.
        long count = AppPreferences.getInstance().getTransactionCount();
        AppPreferences.getInstance().setTransactionCount(count + 1);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The advice names the payment by the amount (request id), the reference number
                // (currency field) and the receipt text of the approved reply, as the other bill
                // payment screen does.
                new AdviceRequest(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1), transactionResponse.getRequestId(), transactionResponse.getCurrency(), transactionResponse.getReceiptText(), 2114, adviceCallback);
                return null;
            }
        }.execute();
    }

    /**
     * Checks, in order, network, printer, bill id, pay id, both check digits, amount and pin. The
     * first failure shows a dialog and stops. If every check passes, the payment request is sent
     * in the background.
     */
    private void startPayment() {
        Bundle bundle = new Bundle();
        bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, requestType);
        bundle.putInt(TypeFaceActivity.KEY_CHARGE_TYPE, qabzMode);

        // With no network, the payment stops here, before the printer or any input is read.
        if (!NetworkUtil.isNetworkAvailable(Application.getContext())) {
            dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(ir.co.meldavo.pos.R.string.not_connected_message), -1, getString(ir.co.meldavo.pos.R.string.confirm), this::onPrinterDialogDismissed, true);
            dialog.show();
            // confirmClickListener disabled the pin field when tapped. Each failing check turns it
            // back on and reattaches the listener so the user can try again.
            pinInput.setClickable(true);
            pinInput.setEnabled(true);
            pinInput.setOnClickListener(confirmClickListener);
            return;
        }

        // A printer state of 0 is treated as ready. Any other value is turned into a message by
        // PrintManager and stops the payment before the card is charged.
        int err = PrintManager.getInstance().getPrintState();
        AppLogger.debug(this, "Print Res is : " + err);
        if (PrintManager.getInstance().getPrintState() != 0) {
            dialog = DialogFactory.showMessageWithPageIconDialog(this, PrintManager.getInstance().getPrinterStateMessage(err), -1, getString(ir.co.meldavo.pos.R.string.confirm), this::onPrinterDialogDismissed2, true);
            dialog.show();
            pinInput.setClickable(true);
            pinInput.setEnabled(true);
            pinInput.setOnClickListener(confirmClickListener);
            return;
        }

        // The bill id is read again from the field, with Persian digits converted to Latin, so
        // edits made after the pin tap are also checked.
        qabzId = PersianUtils.toLatinDigits(qabzIdInput.getText().toString());
        if (!Validator.isValidLongNumber(qabzId)) {
            dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(ir.co.meldavo.pos.R.string.please_enter_shenase_qabz_correctly), -1, getString(ir.co.meldavo.pos.R.string.confirm), this::onQabzIdDialogDismissed, true);
            dialog.show();
            pinInput.setClickable(true);
            pinInput.setEnabled(true);
            pinInput.setOnClickListener(confirmClickListener);
            return;
        }

        String payIdStr = PersianUtils.toLatinDigits(payIdInput.getText().toString());
        // The pay id is parsed before it is checked, and the check then runs on the parsed
        // number's text.
        payId = Long.parseLong(payIdStr);
        if (!Validator.isValidLongNumber(String.valueOf(payId))) {
            dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(ir.co.meldavo.pos.R.string.please_enter_shenase_pardakht_correctly), -1, getString(ir.co.meldavo.pos.R.string.confirm), this::onPayIdDialogDismissed, true);
            dialog.show();
            pinInput.setClickable(true);
            pinInput.setEnabled(true);
            pinInput.setOnClickListener(confirmClickListener);
            return;
        }

        // Checks the bill id's own check digit. The next check runs the second check digit over
        // the bill id and pay id together.
        if (!Validator.hasValidCheckDigit(qabzId)) {
            dismissDialog();
            dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(ir.co.meldavo.pos.R.string.please_enter_shenase_qabz_correctly), -1, getString(ir.co.meldavo.pos.R.string.confirm), this::onQabzIdDialogDismissed2, true);
            dialog.show();
            pinInput.setClickable(true);
            pinInput.setEnabled(true);
            pinInput.setOnClickListener(confirmClickListener);
            return;
        }

        if (!Validator.hasValidDoubleCheckDigit(qabzId, String.valueOf(payId))) {
            dismissDialog();
            dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(ir.co.meldavo.pos.R.string.please_enter_shenase_pardakht_correctly), -1, getString(ir.co.meldavo.pos.R.string.confirm), this::onPayIdDialogDismissed2, true);
            dialog.show();
            pinInput.setClickable(true);
            pinInput.setEnabled(true);
            pinInput.setOnClickListener(confirmClickListener);
            return;
        }

        // Grouping commas added by NumberGroupingWatcher are removed, so "12,345,000" becomes
        // "12345000" before the number check.
        amount = PersianUtils.toLatinDigits(amountInput.getText().toString()).replace(",", "");
        if (!Validator.isValidLongNumber(amount)) {
            dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(ir.co.meldavo.pos.R.string.amount_input_message), -1, getString(ir.co.meldavo.pos.R.string.confirm), this::onAmountDialogDismissed, true);
            dialog.show();
            pinInput.setClickable(true);
            pinInput.setEnabled(true);
            pinInput.setOnClickListener(confirmClickListener);
            return;
        }

        // pin is only set by the pin dialog callback, so this stops a payment if no pin has been
        // entered.
        if (!Validator.isNotEmpty(pin)) {
            dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(ir.co.meldavo.pos.R.string.pin_input_message), -1, getString(ir.co.meldavo.pos.R.string.confirm), this::onPinDialogDismissed, true);
            dialog.show();
            pinInput.setClickable(true);
            pinInput.setEnabled(true);
            pinInput.setOnClickListener(confirmClickListener);
            return;
        }

        // The screen timeout is stopped while the request is in flight, so the screen is not left
        // while a reply is pending.
        cancelTimeout();
        ProgressHelper.getInstance().show(this, getString(ir.co.meldavo.pos.R.string.qabz_payment_transaction_label), false);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Sends the payment with amount, pin block hex, card data, bill id and pay id. The
                // reply comes to this activity's onResult or onError.
                new QabzRequest(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1), amount, pin, pan, qabzId, String.valueOf(payId), QabzActivity.this);
                return null;
            }
        }.execute();
    }

    /**
     * Callback for a reversal. The need-reversal flag is cleared only when the reply is not a
     * pending code, and the reversal-print flag once the reversal receipt has printed. The
     * reversal receipt is printed after a reply and after an error alike, if the printer reports
     * state 0.
     */
    private final ResultCallback reversalCallback = new ResultCallback() {

        // Swaps the reversal progress for the print progress after a reversal reply.
        private void showReversalPrintDialogSuccess() {
            ProgressHelper.getInstance().dismiss();
            ProgressHelper progressHelper = ProgressHelper.getInstance();
            QabzActivity activity = QabzActivity.this;
            progressHelper.show(activity, activity.getString(ir.co.meldavo.pos.R.string.in_print_resid), false);
        }

        // Same swap as after a reply, used when the reversal ends in an error.
        private void showReversalPrintDialogFailure() {
            ProgressHelper.getInstance().dismiss();
            ProgressHelper progressHelper = ProgressHelper.getInstance();
            QabzActivity activity = QabzActivity.this;
            progressHelper.show(activity, activity.getString(ir.co.meldavo.pos.R.string.in_print_resid), false);
        }

        @Override
        public void onResult(PaymentMessage paymentMessage) {
            AppLogger.debug(this, "reversal response code is:" + paymentMessage.getProcessCode());
            // Any reply that is not a pending code counts as a completed reversal.
            boolean purchaseFailure = PaymentCodes.isPendingCode(paymentMessage.getProcessCode());

            if (!purchaseFailure) {
                AdviceFlags.setNeedReversal(false);
            }

            runOnUiThread(() -> showReversalPrintDialogSuccess());
            // The reversal receipt is printed only if the printer reports state 0. Otherwise a
            // dialog is shown straight away.
            if (PrintManager.getInstance().getPrintState() == 0) {
                PrintManager.getInstance().printReversal(true, new PrintCallback() {
                    private static void hideProgressDialog() {
                        ProgressHelper.getInstance().dismiss();
                    }

                    @Override
                    public void onPrintResult(int response) {
                        runOnUiThread(() -> hideProgressDialog());
                        if (response == 0) {
                            // The reversal-print flag is cleared only after a print result of 0.
                            // The receipt screen then opens with the reversal flag set.
                            AdviceFlags.setNeedReversalPrint(false);
                            VersionHelper.onPrintSuccess();
                            SoundPlayer.play(Application.getContext(), ir.co.meldavo.pos.R.raw.s_resid);
                            Bundle bundle = new Bundle();
                            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, requestType);
                            bundle.putString(TypeFaceActivity.KEY_TRACK2, pan);
                            bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, true);
                            bundle.putString("sp", String.valueOf(payId));
                            bundle.putString("sq", qabzId);
                            bundle.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, transactionResponse);
                            ActivityNavigator.openReceipt(QabzActivity.this, bundle);
                        } else {
                            // A failed reversal print shows a dialog whose button opens the
                            // reversal receipt screen without printing again.
                            showPrinterRetryOnUi();
                        }
                    }
                });
            } else {
                showPrinterRetryOnUi();
            }
        }

        @Override
        public void onError(Exception e, String s) {
            // After a reversal error, the need-reversal flag stays set and the same
            // print-and-receipt steps follow as after a reply.
            runOnUiThread(() -> showReversalPrintDialogFailure());
            if (PrintManager.getInstance().getPrintState() == 0) {
                PrintManager.getInstance().printReversal(true, new PrintCallback() {
                    private static void hideProgressDialog() {
                        ProgressHelper.getInstance().dismiss();
                    }

                    @Override
                    public void onPrintResult(int response) {
                        runOnUiThread(() -> hideProgressDialog());
                        if (response == 0) {
                            AdviceFlags.setNeedReversalPrint(false);
                            VersionHelper.onPrintSuccess();
                            SoundPlayer.play(Application.getContext(), ir.co.meldavo.pos.R.raw.s_resid);
                            Bundle bundle = new Bundle();
                            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, requestType);
                            bundle.putString(TypeFaceActivity.KEY_TRACK2, pan);
                            bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, true);
                            bundle.putString("sp", String.valueOf(payId));
                            bundle.putString("sq", qabzId);
                            bundle.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, transactionResponse);
                            ActivityNavigator.openReceipt(QabzActivity.this, bundle);
                        } else {
                            showPrinterRetryOnUi();
                        }
                    }
                });
            } else {
                showPrinterRetryOnUi();
            }
        }
    };

    /**
     * Runs when the pin field is tapped. It checks the bill inputs again, then opens the pin
     * dialog, and a good pin entry goes on to startPayment through OnConfirm.
     */
    View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Turns off the pin field and detaches this listener at once, so a second tap cannot
            // open a second pin dialog. Each failing check below turns it back on.
            pinInput.setClickable(false);
            pinInput.setEnabled(false);
            pinInput.setOnClickListener(null);

            // The form checks run only for request type 1004. For other types, the code goes
            // straight to the pin dialog.
            if (requestType == 1004) {
                qabzId = PersianUtils.toLatinDigits(qabzIdInput.getText().toString());
                if (!Validator.isValidLongNumber(qabzId)) {
                    dismissDialog();
                    // This dialog only closes itself, and the user stays on the form to correct
                    // the bill id.
                    dialog = DialogFactory.showMessageWithPageIconDialog(QabzActivity.this, getString(ir.co.meldavo.pos.R.string.please_enter_shenase_qabz_correctly), -1, getString(ir.co.meldavo.pos.R.string.confirm), view -> dialog.dismiss(), true);
                    dialog.show();
                    pinInput.setClickable(true);
                    pinInput.setEnabled(true);
                    pinInput.setOnClickListener(confirmClickListener);
                    return;
                }

                // Unlike startPayment, the pay id is checked here as text, without first parsing
                // it to a long.
                String payIdStr = PersianUtils.toLatinDigits(payIdInput.getText().toString());

                if (!Validator.isValidLongNumber(payIdStr)) {
                    dismissDialog();
                    dialog = DialogFactory.showMessageWithPageIconDialog(QabzActivity.this, getString(ir.co.meldavo.pos.R.string.please_enter_shenase_pardakht_correctly), -1, getString(ir.co.meldavo.pos.R.string.confirm), view -> dialog.dismiss(), true);
                    dialog.show();
                    pinInput.setClickable(true);
                    pinInput.setEnabled(true);
                    pinInput.setOnClickListener(confirmClickListener);
                    return;
                }

                if (!Validator.hasValidCheckDigit(qabzId)) {
                    dismissDialog();
                    dialog = DialogFactory.showMessageWithPageIconDialog(QabzActivity.this, getString(ir.co.meldavo.pos.R.string.please_enter_shenase_qabz_correctly), -1, getString(ir.co.meldavo.pos.R.string.confirm), view -> dialog.dismiss(), true);
                    dialog.show();
                    pinInput.setClickable(true);
                    pinInput.setEnabled(true);
                    pinInput.setOnClickListener(confirmClickListener);
                    return;
                }

                if (!Validator.hasValidDoubleCheckDigit(qabzId, payIdStr)) {
                    dismissDialog();
                    dialog = DialogFactory.showMessageWithPageIconDialog(QabzActivity.this, getString(ir.co.meldavo.pos.R.string.please_enter_shenase_pardakht_correctly), -1, getString(ir.co.meldavo.pos.R.string.confirm), view -> dialog.dismiss(), true);
                    dialog.show();
                    pinInput.setClickable(true);
                    pinInput.setEnabled(true);
                    pinInput.setOnClickListener(confirmClickListener);
                    return;
                }

                // The amount field may hold grouping commas from NumberGroupingWatcher, so they
                // are removed before the number check.
                amount = PersianUtils.toLatinDigits(amountInput.getText().toString());
                amount = amount.replace(",", "");
                if (!Validator.isValidLongNumber(amount)) {
                    dismissDialog();
                    dialog = DialogFactory.showMessageWithPageIconDialog(QabzActivity.this, getString(ir.co.meldavo.pos.R.string.amount_input_message), -1, getString(ir.co.meldavo.pos.R.string.confirm), view -> dialog.dismiss(), true);
                    dialog.show();
                    pinInput.setClickable(true);
                    pinInput.setEnabled(true);
                    pinInput.setOnClickListener(confirmClickListener);
                    return;
                }

            }
            // Only the masked card number is logged, taken from the part of pan before '='.
            AppLogger.debug(this, "PAN iS = " + maskPan(pan.split("=")[0]));
            pan.split("=")[0].getBytes();
            // Restarts the screen timeout so it runs while the pin is being entered.
            startTimeout();

            // Settings handed to the pin dialog. The card number part of pan is passed so the
            // dialog can work with it.
            Bundle args = new Bundle();
            args.putInt("pinType", 1);
            args.putBoolean("pinEncrypt", false);
            args.putString("pinCard", pan.split("=")[0]);
            args.putBoolean("pinBypass", false);
            // The first byte carries the pin entry status, the rest the pin block
            byte[] pinBlock = {0x03, 0, 0, 0, 0, 0, 0, 0, 0};
            // The dialog writes its status and pin block into pinBlock. The dismiss callback below
            // reads that array.
            pinDialog = new PinDialog(QabzActivity.this, false,
                    args, 1, pinBlock,
                    (dialogInterface) -> {
                        // Status 1 leaves everything as it is, and the pin field stays disabled
                        // from the tap.
                        if (pinBlock[0] == 1) {
                            return;
                        } else if (pinBlock[0] == 0) {
                            StringBuilder stringBuilder = new StringBuilder();
                            // The pin is kept as hex of every byte after the status byte, from
                            // index 1 to the end of the array.
                            pin = HexUtil.bytesToHexRange(pinBlock, 1, pinBlock.length);

                            // Always shows four asterisks, whatever the pin length.
                            for (int i = 0; i < 4; i++) {
                                stringBuilder.append("*");
                            }
                            pinInput.setText(stringBuilder.toString());
                            OnHideKeyboard(pinInput);
                            // Goes on to startPayment, which makes its own checks again before
                            // sending.
                            OnConfirm(null);
                        } else if (pinBlock[0] == 2) {
                            // Status 2 shows an error dialog, and its button returns to the
                            // previous screen.
                            dismissDialog();
                            dialog = DialogFactory.showMessageWithPageIconDialog(QabzActivity.this, getString(ir.co.meldavo.pos.R.string.error_in_get_pin), -1, getString(ir.co.meldavo.pos.R.string.confirm), (view) -> {
                                dialog.dismiss();
                                ActivityNavigator.goBack(QabzActivity.this);
                            }, true);
                            dialog.show();
                        } else {
                            // Any other status, including the starting 3 if the dialog never
                            // changed it, leaves the screen without a message.
                            dismissDialog();
                            ActivityNavigator.goBack(QabzActivity.this);
                        }
                    });
            // Logs the dialog result after setup. The pin outcome is only known later, in the
            // dismiss callback.
            AppLogger.info(QabzActivity.this, "dialog res is: " + pinDialog.getResult());
            SoundPlayer.play(Application.getContext(), ir.co.meldavo.pos.R.raw.s_pass);
        }
    };

    // Keeps only the last four digits of a card number readable for logging
    private static String maskPan(String cardNumber) {
        // Example: a 16-digit card number gives 12 asterisks followed by its last four digits. A
        // number of four digits or fewer is returned unchanged.
        int visible = Math.min(4, cardNumber.length());
        StringBuilder masked = new StringBuilder();
        for (int i = 0; i < cardNumber.length() - visible; i++) {
            masked.append('*');
        }
        return masked.append(cardNumber.substring(cardNumber.length() - visible)).toString();
    }

    /**
     * Left empty, so the call from the pin dialog callback has no effect here.
     */
    @Override
    public void OnHideKeyboard(View view) {
    }

    /**
     * The payment starts only through this method, which the pin dialog callback calls after a
     * good pin.
     */
    public void OnConfirm(View v) {
        startPayment();
    }

    /**
     * Used by the print-error dialog after an approved payment. Each tap closes the dialog, shows
     * print progress and prints the receipt again through sendAdvice.
     */
    private final View.OnClickListener printRetryListener = new View.OnClickListener() {
        private void dismissPrintRetry() {
            ProgressHelper.getInstance().dismiss();
            // Closes the print-error dialog held in the dialog field before printing again.
            dialog.dismiss();
            ProgressHelper progressHelper = ProgressHelper.getInstance();
            QabzActivity activity = QabzActivity.this;
            progressHelper.show(activity, activity.getString(ir.co.meldavo.pos.R.string.in_print_resid), false);
        }

        @Override
        public void onClick(View view) {
            runOnUiThread(() -> dismissPrintRetry());
            sendAdvice();
        }
    };

    /**
     * Opens the scanner with request type 1004, the REQUEST_CODE_3001 data type and the current
     * card data. REQUEST_CODE_3001 is the mode in which onCreate reads a barcode from its extras.
     */
    private void openBarcodeScanner(View v) {
        Bundle bundle = new Bundle();
        bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, 1004);
        bundle.putInt(TypeFaceActivity.KEY_QABZ_GET_DATA_TYPE, TypeFaceActivity.REQUEST_CODE_3001);
        bundle.putString(TypeFaceActivity.KEY_TRACK2, pan);
        ActivityNavigator.openScanner(this, bundle);

    }

    /**
     * Sets the toolbar icon and title from the bill type when a scanned bill id is known.
     * Otherwise it falls back to the general bill icon and title.
     */
    private void applyQabzHeader() {
        String title;
        if (qabzMode == TypeFaceActivity.REQUEST_CODE_3001 && qabzId != null) {
            String qabz = ("" + qabzId);
            // The second-to-last digit of the bill id selects the bill type
            int qabzType = Integer.parseInt(qabz.substring(qabz.length() - 2, qabz.length() - 1));
            setupToolbarIcon(toolbar, TransactionChecks.getServiceIcon(qabzType));
            title = TransactionChecks.getQabzTypeName(qabzType);
        } else {
            setupToolbarIcon(toolbar, ir.co.meldavo.pos.R.drawable.ic_qabz);
            title = getString(ir.co.meldavo.pos.R.string.main_menu_qabz);
        }
        setToolbarTitle(title);
        setupBackButton(toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ir.co.meldavo.pos.R.layout.activity_form_three);
        // Marks the application as being in a transaction for the life of this screen.
        Application.setInTransaction(true);

        toolbar = findViewById(ir.co.meldavo.pos.R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(TypeFaceActivity.KEY_ACTIVITY_TYPE)) {
                // The request type from the intent replaces the default 1004 only when the extra
                // is present.
                requestType = (getIntent().getExtras().getInt(TypeFaceActivity.KEY_ACTIVITY_TYPE));
            }

            pan = getIntent().getStringExtra(TypeFaceActivity.KEY_TRACK2);

            if (requestType == 1004) {
                if (getIntent().getExtras().containsKey(TypeFaceActivity.KEY_QABZ_GET_DATA_TYPE)) {
                    qabzMode = getIntent().getExtras().getInt(TypeFaceActivity.KEY_QABZ_GET_DATA_TYPE);
                    if (qabzMode == TypeFaceActivity.REQUEST_CODE_3001) {
                        String barcode = getIntent().getExtras().getString(TypeFaceActivity.KEY_BARCODE_DATA);
                        // Only a barcode of exactly 26 characters is used. The first 13 become the
                        // bill id and the last 13 are parsed as the pay id, so "1234567890123"
                        // followed by "0000123400123" gives qabzId "1234567890123" and payId
                        // 123400123.
                        if (barcode != null && barcode.length() == 26) {
                            qabzId = barcode.substring(0, 13);
                            payId = Long.parseLong(barcode.substring(13, 26));
                        }
                    }
                }
            }
        }

        // Must run after the extras are read, because the form layout depends on requestType,
        // qabzMode, qabzId and payId.
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Handler handler = handler4;
        if (handler != null) {
            // A null token removes every pending callback and message on the handler.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Binds the form views, then lays them out for request type 1004 by mode. The amount and pin
     * rows start hidden, and the check button reveals them.
     */
    private void initViews() {
        qabzIdInput = findViewById(ir.co.meldavo.pos.R.id.et_1);
        qabzIdInput.addTextChangedListener(new PersianDigitWatcher(qabzIdInput));
        payIdInput = findViewById(ir.co.meldavo.pos.R.id.et_2);
        amountInput = findViewById(ir.co.meldavo.pos.R.id.et_3);
        cardInput = findViewById(ir.co.meldavo.pos.R.id.et_4);
        pinInput = findViewById(ir.co.meldavo.pos.R.id.et_5);

        TextView qabzIdLabel = findViewById(ir.co.meldavo.pos.R.id.label0);
        TextView payIdLabel = findViewById(ir.co.meldavo.pos.R.id.label1);
        TextView billIdLabel = findViewById(ir.co.meldavo.pos.R.id.label2);
        amountLabel = findViewById(ir.co.meldavo.pos.R.id.label3);
        TextView cardLabel = findViewById(ir.co.meldavo.pos.R.id.label4);
        pinLabel = findViewById(ir.co.meldavo.pos.R.id.label5);

        ImageView qabzIdIcon = findViewById(ir.co.meldavo.pos.R.id.icon1);
        ImageView payIdIcon = findViewById(ir.co.meldavo.pos.R.id.icon2);
        ImageView amountIcon = findViewById(ir.co.meldavo.pos.R.id.icon3);
        ImageView cardIcon = findViewById(ir.co.meldavo.pos.R.id.icon4);
        ImageView pinIcon = findViewById(ir.co.meldavo.pos.R.id.icon5);

        RelativeLayout box4Layout = findViewById(ir.co.meldavo.pos.R.id.box4);
        RelativeLayout box0Layout = findViewById(ir.co.meldavo.pos.R.id.box0);
        box5Layout = findViewById(ir.co.meldavo.pos.R.id.box5);
        box3Layout = findViewById(ir.co.meldavo.pos.R.id.box3);

        Button confirmBtn = findViewById(ir.co.meldavo.pos.R.id.confirm_btn);
        if (requestType == 1004) {
            // Hides the first row and its label for bill payments.
            box0Layout.setVisibility(View.GONE);
            qabzIdLabel.setVisibility(View.GONE);
            qabzIdInput.addTextChangedListener(new PersianDigitWatcher(qabzIdInput));
            payIdInput.addTextChangedListener(new PersianDigitWatcher(payIdInput));

            // Any running timeout is stopped first. Each mode then starts its own: a delayed start
            // for typed input, an immediate start for scanned input.
            cancelTimeout();
            if (qabzMode == TypeFaceActivity.REQUEST_CODE_3002) {
                // Typed mode shows the barcode row, and its button opens the scanner.
                findViewById(ir.co.meldavo.pos.R.id.barcode_lay).setVisibility(View.VISIBLE);
                findViewById(ir.co.meldavo.pos.R.id.barcode).setOnClickListener(this::openBarcodeScanner);

                // Gives the user 90000 ms, that is 90 seconds, before the timeout begins in typed
                // mode.
                startTimeoutWithDelay(90000);
                box3Layout.setVisibility(View.GONE);
                amountLabel.setVisibility(View.GONE);
                box5Layout.setVisibility(View.GONE);
                pinLabel.setVisibility(View.GONE);
                amountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                pinInput.setInputType(16);
                amountInput.setVisibility(View.GONE);
                pinInput.setVisibility(View.GONE);
                confirmBtn.setVisibility(View.GONE);
                // Plays a spoken prompt when the bill id or pay id field gains focus.
                qabzIdInput.setOnFocusChangeListener((v, hasFocus) -> playQabzIdFocusSound(v, hasFocus));
                payIdInput.setOnFocusChangeListener((v, hasFocus) -> playPayIdFocusSound(v, hasFocus));

                Button checkBtn = findViewById(ir.co.meldavo.pos.R.id.check_btn);
                checkBtn.setText(ir.co.meldavo.pos.R.string.check);
                checkBtn.setVisibility(View.VISIBLE);
                // The check button validates the two ids and reveals the amount and pin rows, as
                // shown further down.
                checkBtn.setOnClickListener(v -> checkInputsAndQueryFromButton(checkBtn, v));

                payIdLabel.setText(getString(ir.co.meldavo.pos.R.string.label_qabz_shenase));
                billIdLabel.setText(getString(ir.co.meldavo.pos.R.string.shenase_pardakht_label));
                amountLabel.setText(getString(ir.co.meldavo.pos.R.string.amount_lable));
                cardLabel.setText((getString(ir.co.meldavo.pos.R.string.label_qabz_type)));
                pinLabel.setText(getString(ir.co.meldavo.pos.R.string.pin_label));

                qabzIdIcon.setImageResource(ir.co.meldavo.pos.R.drawable.ic_invoice);
                payIdIcon.setImageResource(ir.co.meldavo.pos.R.drawable.ic_invoice);
                amountIcon.setImageResource(ir.co.meldavo.pos.R.drawable.ic_ic_money_bag);
                cardIcon.setImageResource(ir.co.meldavo.pos.R.drawable.ic_question_mark);
                pinIcon.setImageResource(ir.co.meldavo.pos.R.drawable.ic_key);
                box4Layout.setVisibility(View.GONE);
                cardLabel.setVisibility(View.GONE);

            } else if (qabzMode == TypeFaceActivity.REQUEST_CODE_3001) {

                // Scanned mode starts the timeout at once, because the ids may already be filled
                // in.
                pinInput.setInputType(16);
                startTimeout();

                payIdLabel.setText(getString(ir.co.meldavo.pos.R.string.label_qabz_shenase));
                billIdLabel.setText(getString(ir.co.meldavo.pos.R.string.shenase_pardakht_label));
                amountLabel.setText(getString(ir.co.meldavo.pos.R.string.amount_lable));
                cardLabel.setText((getString(ir.co.meldavo.pos.R.string.label_qabz_type)));
                pinLabel.setText(getString(ir.co.meldavo.pos.R.string.pin_label));

                qabzIdIcon.setImageResource(ir.co.meldavo.pos.R.drawable.ic_invoice);
                payIdIcon.setImageResource(ir.co.meldavo.pos.R.drawable.ic_invoice);
                amountIcon.setImageResource(ir.co.meldavo.pos.R.drawable.ic_ic_money_bag);
                cardIcon.setImageResource(ir.co.meldavo.pos.R.drawable.ic_question_mark);
                pinIcon.setImageResource(ir.co.meldavo.pos.R.drawable.ic_key);

                // A scanned bill id is shown and locked. With no barcode, the field stays
                // editable.
                if (qabzId != null && !TextUtils.isEmpty(qabzId)) {
                    qabzIdInput.setText(qabzId);
                    qabzIdInput.setEnabled(false);
                }

                // With a scanned bill, the pay id, bill type and amount are filled in and locked.
                // The pin field is wired to open the pin dialog.
                if (qabzId != null) {

                    payIdInput.setText(String.valueOf(payId));
                    amountInput.addTextChangedListener(new NumberGroupingWatcher(amountInput));
                    String qabz = ("" + qabzId);
                    int qabzType = Integer.parseInt(qabz.substring(qabz.length() - 2, qabz.length() - 1));
                    cardInput.setText(TransactionChecks.getQabzTypeName(qabzType));
                    cardIcon.setImageResource(TransactionChecks.getServiceIcon(qabzType));
                    // The leading digits of the pay id carry the amount in thousands
                    String payIdString = Long.toString(payId);
                    payIdString = payIdString.substring(0, payIdString.length() - 5);
                    int convertedPayId = Integer.parseInt(payIdString);
                    // Example: payId 1234500123 gives "12345" after the last five digits are cut,
                    // and 12345 * 1000L gives 12345000. The long multiply keeps the product from
                    // overflowing an int.
                    amountInput.setText(String.valueOf(convertedPayId * 1000L));
                    payIdInput.setEnabled(false);
                    amountInput.setEnabled(false);
                    cardInput.setEnabled(false);
                    pinInput.setOnClickListener(confirmClickListener);
                    // The pin field cannot take focus, so a tap runs the click listener and opens
                    // the pin dialog instead of a keyboard.
                    pinInput.setFocusable(false);
                    pinInput.setFocusableInTouchMode(false);
                }
                box4Layout.setVisibility(View.GONE);
                cardLabel.setVisibility(View.GONE);

                // The amount and pin rows are hidden even when they were prefilled. The check
                // button must be pressed to show them.
                box3Layout.setVisibility(View.GONE);
                amountLabel.setVisibility(View.GONE);
                box5Layout.setVisibility(View.GONE);
                pinLabel.setVisibility(View.GONE);
                amountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                pinInput.setInputType(16);
                amountInput.setVisibility(View.GONE);
                pinInput.setVisibility(View.GONE);
                confirmBtn.setVisibility(View.GONE);

                Button checkBtn = findViewById(ir.co.meldavo.pos.R.id.check_btn);
                checkBtn.setText(ir.co.meldavo.pos.R.string.check);
                checkBtn.setVisibility(View.VISIBLE);
                checkBtn.setOnClickListener(v -> {
                    checkInputsAndQuery(checkBtn, v);
                });
            }
            confirmBtn.setText(ir.co.meldavo.pos.R.string.main_menu_qabz);
        }
        // The confirm button is always hidden, because the payment is started from the pin dialog
        // and not from this button.
        confirmBtn.setVisibility(View.GONE);
        applyQabzHeader();
    }

    /**
     * Plays the bill id prompt only when focus arrives, not when it leaves.
     */
    private static void playQabzIdFocusSound(View v, boolean hasFocus) {
        if (hasFocus) {
            SoundPlayer.play(Application.getContext(), ir.co.meldavo.pos.R.raw.s_bill_id);
        }
    }

    private static void playPayIdFocusSound(View v, boolean hasFocus) {
        if (hasFocus) {
            SoundPlayer.play(Application.getContext(), ir.co.meldavo.pos.R.raw.s_payment_id);
        }
    }

    /**
     * Validates the scanned-mode inputs and then reveals the amount and pin rows. The amount is
     * then set from the pay id or from a bill query, depending on the switch type. A failing check
     * sets the dialog and falls through to the show at the end.
     */
    private void checkInputsAndQuery(Button checkBtn, View v) {
        // The bill id text is checked as it stands, while the pay id below is first converted to
        // Latin digits.
        if (!Validator.isValidLongNumber(qabzIdInput.getText().toString())) {
            dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(ir.co.meldavo.pos.R.string.please_enter_shenase_qabz_correctly),
                    -1, getString(ir.co.meldavo.pos.R.string.confirm), this::onQabzIdDialogDismissed6, true);

        } else {
            String payIdString = PersianUtils.toLatinDigits(payIdInput.getText().toString());
            if (!Validator.isValidLongNumber(payIdString)) {

                dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(ir.co.meldavo.pos.R.string.please_enter_shenase_pardakht_correctly),
                        -1, getString(ir.co.meldavo.pos.R.string.confirm), this::onPayIdDialogDismissed6, true);
            } else if (!Validator.hasValidCheckDigit(qabzIdInput.getText().toString())) {

                dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(ir.co.meldavo.pos.R.string.please_enter_shenase_qabz_correctly),
                        -1, getString(ir.co.meldavo.pos.R.string.confirm), this::onQabzIdDialogDismissed3, true);

            } else if (!Validator.hasValidDoubleCheckDigit(qabzIdInput.getText().toString(), payIdString)) {
                dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(ir.co.meldavo.pos.R.string.please_enter_shenase_pardakht_correctly),
                        -1, getString(ir.co.meldavo.pos.R.string.confirm), this::onPayIdDialogDismissed3, true);

            } else {
                // All checks passed, so the amount and pin rows are shown and both ids, and the
                // amount, are locked.
                box3Layout.setVisibility(View.VISIBLE);
                amountLabel.setVisibility(View.VISIBLE);
                box5Layout.setVisibility(View.VISIBLE);
                pinLabel.setVisibility(View.VISIBLE);
                amountInput.setVisibility(View.VISIBLE);
                qabzIdInput.setEnabled(false);
                payIdInput.setEnabled(false);
                amountInput.setEnabled(false);
                pinInput.setVisibility(View.VISIBLE);
                checkBtn.setVisibility(View.GONE);
                cardInput.addTextChangedListener(new PersianDigitWatcher(cardInput));
                pinInput.setOnClickListener(confirmClickListener);
                pinInput.setFocusable(false);
                pinInput.setFocusableInTouchMode(false);
                amountInput.addTextChangedListener(new NumberGroupingWatcher(amountInput));

                // Switch type 0 works out the amount and bill type locally. Any other switch type
                // asks the server with a bill query.
                if (AppPreferences.getInstance().getSwitchType() == 0) {
                    // Same rule as in initViews: the pay id without its last five digits, times
                    // 1000. For example, "987600045" gives 9876 and an amount of 9876000.
                    int am = Integer.parseInt(PersianUtils.toLatinDigits(payIdInput.getText().toString().substring(0, payIdInput.getText().toString().length() - 5)));
                    amountInput.setText(String.valueOf(am * 1000L));
                    // The second-to-last digit of the bill id picks the toolbar icon and title.
                    int poza = Integer.parseInt(qabzIdInput.getText().toString().substring(qabzIdInput.getText().toString().length() - 2, qabzIdInput.getText().toString().length() - 1));
                    setupToolbarIcon(toolbar, TransactionChecks.getServiceIcon(poza));
                    setToolbarTitle(TransactionChecks.getQabzTypeName(poza));

                } else {
                    // The progress dialog stays until queryCallback dismisses it.
                    ProgressHelper.getInstance().show(this, getString(ir.co.meldavo.pos.R.string.in_qabz_query), false);

                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            new QabzQuery(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1),
                                    PersianUtils.toLatinDigits(qabzIdInput.getText().toString()),
                                    PersianUtils.toLatinDigits(payIdInput.getText().toString()),
                                    queryCallback);
                            return null;
                        }
                    }.execute();
                }
                // The success path returns here, so the dialog.show below runs only for a check
                // that failed and built a new dialog.
                return;
            }
        }
        dialog.show();
    }

    /**
     * Does the same checks and reveal as checkInputsAndQuery, for the typed mode's check button.
     * Only the dismiss handlers passed to the dialogs differ.
     */
    private void checkInputsAndQueryFromButton(Button checkBtn, View v) {
        if (!Validator.isValidLongNumber(qabzIdInput.getText().toString())) {
            dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(ir.co.meldavo.pos.R.string.please_enter_shenase_qabz_correctly),
                    -1, getString(ir.co.meldavo.pos.R.string.confirm), this::onQabzIdDialogDismissed4, true);

        } else {
            String payIdString = PersianUtils.toLatinDigits(payIdInput.getText().toString());
            if (!Validator.isValidLongNumber(payIdString)) {

                dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(ir.co.meldavo.pos.R.string.please_enter_shenase_pardakht_correctly),
                        -1, getString(ir.co.meldavo.pos.R.string.confirm), this::onPayIdDialogDismissed4, true);
            } else if (!Validator.hasValidCheckDigit(qabzIdInput.getText().toString())) {

                dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(ir.co.meldavo.pos.R.string.please_enter_shenase_qabz_correctly),
                        -1, getString(ir.co.meldavo.pos.R.string.confirm), this::onQabzIdDialogDismissed5, true);

            } else if (!Validator.hasValidDoubleCheckDigit(qabzIdInput.getText().toString(), payIdString)) {
                dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(ir.co.meldavo.pos.R.string.please_enter_shenase_pardakht_correctly),
                        -1, getString(ir.co.meldavo.pos.R.string.confirm), this::onPayIdDialogDismissed5, true);

            } else {
                box3Layout.setVisibility(View.VISIBLE);
                amountLabel.setVisibility(View.VISIBLE);
                box5Layout.setVisibility(View.VISIBLE);
                pinLabel.setVisibility(View.VISIBLE);
                amountInput.setVisibility(View.VISIBLE);
                qabzIdInput.setEnabled(false);
                payIdInput.setEnabled(false);
                amountInput.setEnabled(false);
                pinInput.setVisibility(View.VISIBLE);
                checkBtn.setVisibility(View.GONE);
                cardInput.addTextChangedListener(new PersianDigitWatcher(cardInput));
                pinInput.setOnClickListener(confirmClickListener);
                pinInput.setFocusable(false);
                pinInput.setFocusableInTouchMode(false);
                amountInput.addTextChangedListener(new NumberGroupingWatcher(amountInput));

                if (AppPreferences.getInstance().getSwitchType() == 0) {
                    int am = Integer.parseInt(PersianUtils.toLatinDigits(payIdInput.getText().toString().substring(0, payIdInput.getText().toString().length() - 5)));
                    amountInput.setText(String.valueOf(am * 1000L));
                    int poza = Integer.parseInt(qabzIdInput.getText().toString().substring(qabzIdInput.getText().toString().length() - 2, qabzIdInput.getText().toString().length() - 1));
                    setupToolbarIcon(toolbar, TransactionChecks.getServiceIcon(poza));
                    setToolbarTitle(TransactionChecks.getQabzTypeName(poza));

                } else {
                    ProgressHelper.getInstance().show(this, getString(ir.co.meldavo.pos.R.string.in_qabz_query), false);

                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            new QabzQuery(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1),
                                    PersianUtils.toLatinDigits(qabzIdInput.getText().toString()),
                                    PersianUtils.toLatinDigits(payIdInput.getText().toString()),
                                    queryCallback);
                            return null;
                        }
                    }.execute();
                }
                // Returning skips the dialog.show below, which is meant only for the failure
                // branches.
                return;
            }
        }
        dialog.show();
    }

    /**
     * Receives the bill query reply and applies it on the UI thread, because it changes views. A
     * failed query shows a dialog, and its button leaves the screen.
     */
    ResultCallback queryCallback = new ResultCallback() {
        private void onQueryResponseDismissed(View v) {
            dialog.dismiss();
            ActivityNavigator.goBack(QabzActivity.this);
        }

        private void handleQueryResponse(PaymentMessage paymentMessage) {

            // Only process code "00" counts as a good query.
            if (paymentMessage.processCode.equalsIgnoreCase("00")) {

                ProgressHelper.getInstance().dismiss();
                // The amount comes from the reply's request id field, parsed as an int and
                // formatted for display.
                amountInput.setText(PersianUtils.formatNumber("" + Integer.parseInt(paymentMessage.getRequestId())));
                // The bill details are parsed from the reply's encryptedPin field, and only their
                // title is used, as the toolbar title.
                BillInfo billInfo = IsoMessageBuilder2.parseBillInfo(paymentMessage.encryptedPin);
                setToolbarTitle(billInfo.title);

            } else {
                ProgressHelper.getInstance().dismiss();
                // The message adds the text for the reply code and the code itself after a dash.
                dialog = DialogFactory.showMessageWithPageIconDialog(QabzActivity.this, getString(ir.co.meldavo.pos.R.string.qabz_query_error) + "\n" + PaymentCodes.getResponseMessage(paymentMessage.getProcessCode()) + "-" + paymentMessage.getProcessCode(),
                        -1, getString(ir.co.meldavo.pos.R.string.confirm), this::onQueryResponseDismissed, false);
                dialog.show();
            }
        }

        @Override
        public void onResult(PaymentMessage paymentMessage) {

            runOnUiThread(() -> handleQueryResponse(paymentMessage));

        }

        private void onQueryErrorDismissed(View v) {
            dialog.dismiss();
            ActivityNavigator.goBack(QabzActivity.this);
        }

        private void showQueryError() {
            ProgressHelper.getInstance().dismiss();
            dialog = DialogFactory.showMessageWithPageIconDialog(QabzActivity.this, getString(ir.co.meldavo.pos.R.string.qabz_query_error),
                    -1, getString(ir.co.meldavo.pos.R.string.confirm), this::onQueryErrorDismissed, false);
            dialog.show();
        }

        @Override
        public void onError(Exception e, String s) {

            // A query error shows a general bill-query error dialog, and its button returns to the
            // previous screen.
            runOnUiThread(() -> showQueryError());
        }
    };

    /**
     * ProgressHelper is shared, so this closes whichever progress dialog is showing.
     */
    private static void hideProgress() {
        ProgressHelper.getInstance().dismiss();
    }

    private void showPrintProgress() {
        ProgressHelper.getInstance().show(this, getString(ir.co.meldavo.pos.R.string.in_print_resid), false);
    }

    /**
     * Closes the current progress first so the advice message replaces it instead of stacking.
     */
    private void showAdviceProgress() {
        ProgressHelper.getInstance().dismiss();
        ProgressHelper.getInstance().show(this, getString(ir.co.meldavo.pos.R.string.advice_message_request), false);
    }

    private static void hideAdviceProgress() {
        ProgressHelper.getInstance().dismiss();
    }

    private void showPrintProgressAfterAdvice() {
        ProgressHelper.getInstance().show(this, getString(ir.co.meldavo.pos.R.string.in_print_resid), false);
    }

    private static void hideReversalProgress() {
        ProgressHelper.getInstance().dismiss();
    }

    private void showReversalMessage() {
        ProgressHelper.getInstance().show(this, getString(ir.co.meldavo.pos.R.string.reversal_transaction_message), false);
    }

    /**
     * After a connection failure, the confirm button goes to the main screen, not back to the
     * form.
     */
    private void onServerDialogDismissed(View v) {
        dialog.dismiss();
        ActivityNavigator.openMain(this, null);
    }

    private void showNotConnectedToServer() {
        dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(ir.co.meldavo.pos.R.string.not_connect_to_server),
                -1, getString(ir.co.meldavo.pos.R.string.confirm), this::onServerDialogDismissed, false);
        dialog.show();
    }

    private void onResponseDialogDismissed(View v) {
        dialog.dismiss();
    }

    /**
     * Used for errors that are not a timeout, a bad message or a connection failure. The user
     * stays on this screen.
     */
    private void showNoResponseFromServer() {
        dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(ir.co.meldavo.pos.R.string.not_response_from_server),
                -1, getString(ir.co.meldavo.pos.R.string.confirm), this::onResponseDialogDismissed, false);
        dialog.show();
    }

    /**
     * Each of these dismiss handlers only closes the dialog the field points to. The user is left
     * on the form with the pin field already turned back on.
     */
    private void onPrinterDialogDismissed(View v) {
        dialog.dismiss();
    }

    private void onPrinterDialogDismissed2(View v) {
        dialog.dismiss();
    }

    private void onQabzIdDialogDismissed(View v) {
        dialog.dismiss();
    }

    private void onPayIdDialogDismissed(View v) {
        dialog.dismiss();
    }

    private void onQabzIdDialogDismissed2(View v) {
        dialog.dismiss();
    }

    private void onPayIdDialogDismissed2(View v) {
        dialog.dismiss();
    }

    private void onAmountDialogDismissed(View v) {
        dialog.dismiss();
    }

    private void onPinDialogDismissed(View v) {
        dialog.dismiss();
    }

    private void onQabzIdDialogDismissed3(View v) {
        dialog.dismiss();
    }

    private void onPayIdDialogDismissed3(View v) {
        dialog.dismiss();
    }

    private void onQabzIdDialogDismissed4(View v) {
        dialog.dismiss();
    }

    private void onPayIdDialogDismissed4(View v) {
        dialog.dismiss();
    }

    private void onQabzIdDialogDismissed5(View v) {
        dialog.dismiss();
    }

    private void onPayIdDialogDismissed5(View v) {
        dialog.dismiss();
    }

    private void onQabzIdDialogDismissed6(View v) {
        dialog.dismiss();
    }

    private void onPayIdDialogDismissed6(View v) {
        dialog.dismiss();
    }

    /**
     * The dialog is shown only while the activity is not finishing. The progress dialog is closed
     * in both cases.
     */
    private void showPrinterError() {
        if (!isFinishing()) {
            dialog = DialogFactory.showMessageWithConfirmDialog(this, getString(ir.co.meldavo.pos.R.string.please_check_printer), -1, printRetryListener, false);
            dialog.show();
        }
        ProgressHelper.getInstance().dismiss();
    }

    /**
     * Despite the retry wording of the dialog, this opens the reversal receipt screen without
     * printing again.
     */
    private void onPrinterRetry(View v) {
        dialog.dismiss();
        Bundle bundle = new Bundle();
        bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, requestType);
        bundle.putString(TypeFaceActivity.KEY_TRACK2, pan);
        bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, true);
        bundle.putString("sp", String.valueOf(payId));
        bundle.putString("sq", qabzId);
        bundle.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, transactionResponse);
        ActivityNavigator.openReceipt(this, bundle);
    }

    private void showPrinterRetryDialog() {
        ProgressHelper.getInstance().dismiss();
        dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(ir.co.meldavo.pos.R.string.please_check_printer),
                -1, getString(ir.co.meldavo.pos.R.string.confirm), this::onPrinterRetry, false);
        dialog.show();
    }

    /**
     * Print callbacks may arrive off the UI thread, so dialog work is posted with runOnUiThread.
     */
    private void showPrinterErrorOnUi() {
        runOnUiThread(() -> showPrinterError());
    }

    private void showPrinterRetryOnUi() {
        runOnUiThread(() -> showPrinterRetryDialog());
    }

    /**
     * Handles the payment reply. Process code "00" leads to advice and printing. A decline with a
     * retry code leads to a reversal, and any other decline leads to a failure receipt.
     */
    @Override
    public void onResult(PaymentMessage paymentMessage) {
        // Both reversal flags are set before the reply is inspected. Only an approval, or a
        // decline without a retry code, clears them.
        AdviceFlags.setNeedReversal(true);
        AdviceFlags.setNeedReversalPrint(true);
        // Saved first, because every later step, print and receipt bundle reads it.
        transactionResponse = paymentMessage;
        runOnUiThread(() -> hideAdviceProgress());

        if (paymentMessage.getProcessCode().equalsIgnoreCase("00")) {
            // An approval owes a receipt print and an advice, and no reversal.
            AdviceFlags.setNeedTransactionPrint(true);
            AdviceFlags.setNeedReversal(false);
            AdviceFlags.setNeedReversalPrint(false);
            AdviceFlags.setNeedAdvice(true);

            // Marks the last stored transaction with "S" and the approval code.
            TransactionQueries.updateRevSetAndResponse(QabzActivity.this, AppPreferences.getInstance().getLastTransactionId(), "S", transactionResponse.getProcessCode());

            // handleSuccessfulPayment replaces this progress with the advice message straight
            // away.
            runOnUiThread(() -> showPrintProgressAfterAdvice());
            SoundPlayer.play(Application.getContext(), ir.co.meldavo.pos.R.raw.beep_double);
            handleSuccessfulPayment();
        } else {
            SoundPlayer.play(Application.getContext(), ir.co.meldavo.pos.R.raw.beep);
            // Retry codes lead to a reversal. All other decline codes print the failure receipt.
            if (PaymentCodes.isRetryCode(transactionResponse.getProcessCode())) {
                sendPaymentRequestRetry();
            } else {
                sendPaymentRequestFailed();
            }
        }
    }

    /**
     * Handles a failed payment request. A timeout or invalid message sends a reversal, while
     * connection failures and other errors only show a message.
     */
    @Override
    public void onError(Exception e, String s) {
        runOnUiThread(() -> hideReversalProgress());
        SoundPlayer.play(Application.getContext(), ir.co.meldavo.pos.R.raw.beep);

        // A timeout or an invalid message leaves the payment's outcome unknown, so a reversal is
        // sent.
        if (e instanceof TimeoutException | e instanceof InvalidMessageException) {

            runOnUiThread(() -> showReversalMessage());
            AdviceFlags.setNeedReversal(true);
            AdviceFlags.setNeedReversalPrint(true);
            // With no reply code available, the record is marked "R" with 199 as its response.
            TransactionQueries.updateRevSetAndResponse(QabzActivity.this, AppPreferences.getInstance().getLastTransactionId(), "R", "199");

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    // The reversal outcome goes to reversalCallback, which prints the reversal
                    // receipt.
                    new ReversalRequest(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1), reversalCallback);
                    return null;
                }
            }.execute();
        } else if (e instanceof ConnectException | e instanceof NoConnectionException) {
            runOnUiThread(() -> showNotConnectedToServer());

        } else {
            runOnUiThread(() -> showNoResponseFromServer());

        }
    }

}
