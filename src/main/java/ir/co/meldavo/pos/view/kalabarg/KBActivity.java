/*
 * Runs a card purchase for a kalabarg amount on a payment terminal. onCreate reads the track2
 * data, amount and products from the intent. initViews then starts the idle timeout and runs a
 * background inquiry, whose callback stores the response and fills the amount views. Tapping the
 * PIN field checks the network, printer and amount, then opens a PIN dialog. A good PIN calls
 * OnConfirm, which checks again, takes the bill code from the inquiry response and sends the
 * purchase with this activity as the callback. onResult then takes one of three paths: a success
 * sends an advice and prints the receipt, a retry code records and sends a reversal and prints it,
 * and any other code prints a failure receipt. AdviceFlags carry the pending advice, reversal and
 * print state between these steps.
 */
package ir.co.meldavo.pos.view.kalabarg;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.pos.sdk.security.POIHsmManage;

import callback.ResultCallback;
import catalog.Product;
import app.transactions.TransactionQueries;
import app.dialogs.DialogFactory;
import app.encoding.PersianUtils;
import exceptions.InvalidMessageException;
import exceptions.NoConnectionException;
import exceptions.TimeoutException;
import version.VersionHelper;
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
import app.transaction.AdviceRequest2;
import app.transaction.KalaBargTransaction;
import app.transaction.PurchaseTransaction;
import app.transaction.ReversalRequest;
import app.ui.ProgressHelper;
import app.util.NetworkUtil;
import app.util.Validator;

import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.TimeoutActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

import java.net.ConnectException;
import java.util.ArrayList;

public class KBActivity extends TimeoutActivity implements ResultCallback {

    /**
     * Set only on a successful purchase, from the barcode info in the response signature. It goes
     * into the printed receipt and into the result-screen bundle.
     */
    private String kalabargRef;
    /**
     * Set to the inquiry balance. OnConfirm left-pads it to 12 digits for the purchase, and
     * handleSuccess sends it unchanged in the advice.
     */
    String paidAmount;
    /**
     * Created lazily by startTimeout. scheduleTimeout posts on it without a null check, so it
     * relies on startTimeout having run first, which initViews does.
     */
    private Handler timeoutHandler;
    String track2Data;
    private String amount;
    /**
     * Hex form of bytes 1 to 8 of the PIN dialog result. OnConfirm will not send a purchase while
     * this is null or empty.
     */
    private String pinBlock;
    TextView remainView;
    TextView paidView;
    String remainingAmount;
    String balanceAmount;
    private String kalabargAmount;
    private String extraKey;
    ArrayList<Product> products;
    private PinDialog pinDialog;
    private EditText pinView;
    /**
     * Holds the inquiry response until a purchase answer arrives, and the purchase response
     * afterwards. OnConfirm reads the bill info from the first; printing, advice and navigation
     * read the second.
     */
    PaymentMessage response;
    private View rootView;
    private POIHsmManage hsmManager;
    private TextView amountView;
    private Dialog dialog;
    private Handler printHandler;

    /**
     * Either outcome of the advice leads to printAndFinish, so the receipt prints whether or not
     * the advice got through. On a result, the need-advice flag is cleared only when the process
     * code is not a pending code. A pending code leaves the flag set.
     */
    private final ResultCallback adviceCallback = new ResultCallback() {
        @Override
        public void onResult(final PaymentMessage response) {
            AppLogger.info(this, "advice response code is:" + response.getProcessCode());
            runOnUiThread(() -> ProgressHelper.getInstance().dismiss());
            if (!PaymentCodes.isPendingCode(response.getProcessCode())) {
                AdviceFlags.setNeedAdvice(false);
            }
            printAndFinish();
        }

        @Override
        public void onError(final Exception e, final String msg) {
            AppLogger.info(this, "advice error message :" + msg);
            runOnUiThread(() -> ProgressHelper.getInstance().dismiss());
            printAndFinish();
        }
    };
    /**
     * onResult and onError both print a reversal receipt and open the result screen marked as a
     * reversal. The difference is that only onResult can clear the need-reversal flag, and only
     * for a non-pending code.
     */
    private final ResultCallback reversalCallback = new ResultCallback() {

        @Override
        public void onResult(final PaymentMessage response) {
            AppLogger.info(this, "reversal response code is:" + response.getProcessCode());
            AppLogger.log(KBActivity.this, "reversal onGetData", "KharidActivity");
            if (!PaymentCodes.isPendingCode(response.getProcessCode())) {
                AdviceFlags.setNeedReversal(false);
            }
            runOnUiThread(() -> {

                ProgressHelper.getInstance().dismiss();
                ProgressHelper.getInstance().show(KBActivity.this, getString(R.string.in_print_resid), false);
            });
            // Printing starts only when the printer state is 0. Any other state shows the
            // check-printer dialog, whose confirm button reaches onPrinterRetryClicked and opens
            // the same reversal result screen without printing.
            if (PrintManager.getInstance().getPrintState() == 0) {
                PrintManager.getInstance().printReversal(true, printResult -> {
                    runOnUiThread(() -> {
                        ProgressHelper.getInstance().dismiss();

                    });
                    // A result of 0 clears the need-reversal-print flag before navigating. Any
                    // other result leaves the flag set and asks the user to check the printer.
                    if (printResult == 0) {

                        VersionHelper.onPrintSuccess();
                        AdviceFlags.setNeedReversalPrint(false);
                        Bundle bundle = new Bundle();
                        bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, 1001);
                        bundle.putString(TypeFaceActivity.KEY_TRACK2, track2Data);
                        bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, true);
                        ActivityNavigator.navigateWithBundle(KBActivity.this, bundle);
                    } else {
                        runOnUiThread(() -> checkPrinter());
                    }
                });
            } else {
                runOnUiThread(() -> {

                    checkPrinter();
                    ProgressHelper.getInstance().dismiss();
                });
            }
        }

        @Override
        public void onError(final Exception e, final String msg) {
            // The need-reversal flag is not touched on this path, so it stays as
            // handleFailureWithReversal or onError set it.
            AppLogger.log(KBActivity.this, "reversal onGetError " + msg, "KharidActivity");
            runOnUiThread(() -> {

                ProgressHelper.getInstance().dismiss();
                ProgressHelper.getInstance().show(KBActivity.this, getString(R.string.in_print_resid), false);
            });
            if (PrintManager.getInstance().getPrintState() == 0) {
                PrintManager.getInstance().printReversal(true, printResult -> {
                    runOnUiThread(() -> {

                        ProgressHelper.getInstance().dismiss();

                    });
                    if (printResult == 0) {

                        VersionHelper.onPrintSuccess();
                        AdviceFlags.setNeedReversalPrint(false);
                        Bundle bundle = new Bundle();
                        bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, 1001);
                        bundle.putString(TypeFaceActivity.KEY_TRACK2, track2Data);
                        bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, true);
                        ActivityNavigator.navigateWithBundle(KBActivity.this, bundle);
                    } else {
                        runOnUiThread(() -> checkPrinter());
                    }
                });
            } else {
                runOnUiThread(() -> {

                    checkPrinter();
                    ProgressHelper.getInstance().dismiss();
                });
            }
        }
    };
    /**
     * Built in the constructor. It is passed to the check-printer confirm dialog, so confirming
     * arms the 90-second home return and tries printing the purchase receipt again.
     */
    private final View.OnClickListener retryListener;
    private final View.OnClickListener printConfirmListener;
    private final View.OnClickListener printSkipListener;
    /**
     * The field is disabled and its listener removed at once, so a second tap cannot start a
     * second PIN entry. Each check below that fails turns the field back on and reattaches this
     * listener before returning, so the user can try again.
     */
    View.OnClickListener pinClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            pinView.setClickable(false);
            pinView.setEnabled(false);
            pinView.setOnClickListener(null);

            AppLogger.log(KBActivity.this, "pinClickListener", "KharidActivity");
            KBActivity.this.hideKeyboard();
            // Check network availability
            if (!NetworkUtil.isNetworkAvailable(Application.getAppContext())) {
                dismissDialogIfShowing();
                dialog = DialogFactory.showMessageWithPageIconDialog(KBActivity.this,
                        getString(R.string.not_connected_message),
                        -1,
                        getString(R.string.confirm), view1 -> {
                            dialog.dismiss();
                        }, true);
                dialog.show();
                pinView.setClickable(true);
                pinView.setEnabled(true);
                pinView.setOnClickListener(pinClickListener);
                return;
            }

            // Check printer
            int printResult = PrintManager.getInstance().getPrintState();
            AppLogger.info(this, "Print Res is : " + printResult);
            if (PrintManager.getInstance().getPrintState() != 0) {
                dismissDialogIfShowing();
                dialog = DialogFactory.showMessageWithPageIconDialog(KBActivity.this,
                        PrintManager.getInstance().getPrinterStateMessage(printResult),
                        -1,
                        getString(R.string.confirm), view12 -> {
                            dialog.dismiss();
                        }, true);
                dialog.show();
                pinView.setClickable(true);
                pinView.setEnabled(true);
                pinView.setOnClickListener(pinClickListener);
                return;
            }

            // Converts the shown digits to Latin and removes the grouping commas, so a field
            // showing "12,500" becomes "12500" for the checks below.
            amount = PersianUtils.toLatinDigits(amountView.getText().toString()).replace(",", "");
            // Validate amount
            if (!Validator.isValidLongNumber(amount)) {
                dismissDialogIfShowing();
                dialog = DialogFactory.showMessageWithPageIconDialog(KBActivity.this,
                        getString(R.string.amount_input_message),
                        -1,
                        getString(R.string.confirm), view1 -> dialog.dismiss(), true);
                dialog.show();
                pinView.setClickable(true);
                pinView.setEnabled(true);
                pinView.setOnClickListener(pinClickListener);
                return;
            }

            // Check amount range
            long checkAmount = Long.parseLong(amount);
            // Both bounds are inclusive. For example, 999 is rejected, 1000 and 1000000000 pass,
            // and 1000000001 is rejected.
            if (checkAmount < 1000L || checkAmount > 1000000000L) {
                dialog = DialogFactory.showMessageWithPageIconDialog(KBActivity.this,
                        getString(R.string.amount_range_error_message,
                                PersianUtils.toPersianDigits(PersianUtils.formatNumber("1000")),
                                PersianUtils.toPersianDigits(PersianUtils.formatNumber("1000000000"))),
                        -1,
                        getString(R.string.confirm), view13 -> dialog.dismiss(), true);
                dialog.show();
                pinView.setClickable(true);
                pinView.setEnabled(true);
                pinView.setOnClickListener(pinClickListener);
                return;
            }

            // Start timeout and proceed with secure PIN input
            startTimeout();

            Bundle pinParams = new Bundle();
            pinParams.putInt("pinType", 1);
            pinParams.putBoolean("pinEncrypt", false);
            // The card value is the part of track2 before the first '=', so "1234=5678" gives
            // "1234".
            pinParams.putString("pinCard", track2Data.split("=")[0]);
            pinParams.putBoolean("pinBypass", false);

            // Byte 0 holds the dialog status and bytes 1 to 8 receive the PIN block. The preset
            // 0x03 matches none of the handled values, so if the dialog closes without writing a
            // status, the else branch sends the user home.
            final byte[] result = new byte[9];
            result[0] = (byte) 0x03;

            pinDialog = new PinDialog(KBActivity.this, false, pinParams, 1, result, dialogInterface -> {
                // A status of 1 returns without doing anything, and the PIN field is left as this
                // listener set it.
                if (result[0] == 1) {
                    return;
                }
                if (result[0] == (byte) 0x00) {
                    StringBuilder dp = new StringBuilder();
                    // The PIN block is the hex of result bytes 1 through 8. Index 0, the status
                    // byte, is left out.
                    pinBlock = HexUtil.bytesToHexRange(result, 1, result.length);
                    // Shows four asterisks whatever the PIN length.
                    for (int i = 0; i < 4; i++) {
                        dp.append("*");
                    }
                    pinView.setText(dp.toString());
                    OnHideKeyboard(pinView);
                    // OnConfirm runs its own network, printer, amount and PIN checks before
                    // sending the purchase.
                    OnConfirm(null);
                } else if (result[0] == 2) {
                    dismissDialogIfShowing();
                    dialog = DialogFactory.showMessageWithPageIconDialog(KBActivity.this,
                            getString(R.string.error_in_get_pin),
                            -1,
                            getString(R.string.confirm), view14 -> {
                                dialog.dismiss();
                                ActivityNavigator.navigateHome(KBActivity.this);
                            }, true);
                    dialog.show();
                } else {
                    dismissDialogIfShowing();
                    ActivityNavigator.navigateHome(KBActivity.this);
                }
            });
            AppLogger.debug(KBActivity.this, "dialog res is: " + pinDialog.getResult());
            SoundPlayer.play(Application.getAppContext(), R.raw.s_pass);
        }
    };
    Runnable timeoutTask;


    /**
     * The listeners and the timeout task are set here because they call back into this instance's
     * fields and methods.
     */
    public KBActivity() {
        this.retryListener = (view1) -> this.onRetryClicked(view1);
        this.printConfirmListener = new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                AppLogger.log(KBActivity.this, "doPrintListener", "KharidActivity");
                KBActivity.this.printHandler.removeCallbacksAndMessages(null);
                if (null != KBActivity.this.dialog) {
                    KBActivity.this.dialog.dismiss();
                }

                ProgressHelper.getInstance().dismiss();
                KBActivity.this.printAndFinish();
            }
        };
        // Used when the user declines the receipt. It clears the need-print flag and dismisses any
        // pending print callbacks and dialogs.
        this.printSkipListener = new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                AppLogger.log(KBActivity.this, "dontPrintListener", "KharidActivity");
                if (KBActivity.this.printHandler != null) {
                    KBActivity.this.printHandler.removeCallbacksAndMessages(null);
                }

                if (null != KBActivity.this.dialog) {
                    KBActivity.this.dialog.dismiss();
                }

                ProgressHelper.getInstance().dismiss();
                AdviceFlags.setNeedTransactionPrint(false);
                // Goes straight home only when merchant bill printing is off and the response
                // request id parses to 500000 or less. Otherwise it opens the result screen with
                // home navigation set.
                if (!AppPreferences.getInstance().isMerchantPrintBillActive() && Integer.parseInt(KBActivity.this.response.getRequestId()) <= 500000) {
                    ActivityNavigator.navigateHome(KBActivity.this);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, 1001);
                    bundle.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, KBActivity.this.response);
                    bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, false);
                    bundle.putBoolean(TypeFaceActivity.KEY_HOME_NAVIGATE, true);
                    bundle.putString(TypeFaceActivity.KEY_TRACK2, KBActivity.this.track2Data);
                    bundle.putString(TypeFaceActivity.KEY_TIMER, null);
                    ActivityNavigator.navigateWithBundle(KBActivity.this, bundle);
                }
            }
        };
        // Posted by startTimeout after the idle delay. It shows a dialog that cannot be cancelled,
        // and its confirm button finishes the activity. Nothing is shown once the activity is
        // already finishing.
        this.timeoutTask = new Runnable() {
            @Override
            public void run() {
                if (!KBActivity.this.isFinishing()) {
                    KBActivity.this.dialog = DialogFactory.showMessageWithPageIconDialog(KBActivity.this, KBActivity.this.getString(R.string.iap_timeout), -1, KBActivity.this.getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            KBActivity.this.dialog.dismiss();
                            KBActivity.this.finish();
                        }
                    }, true);
                    KBActivity.this.dialog.setCancelable(false);
                    KBActivity.this.dialog.show();
                }
            }
        };
    }

    /**
     * These dismiss handlers serve the dialogs OnConfirm shows when a check fails. They close the
     * dialog only and leave the user on this screen.
     */
    private void onNotConnectedDismissed(View view) {
        dialog.dismiss();
    }

    private void onPrinterErrorDismissed(View view) {
        dialog.dismiss();
    }

    private void onAmountInputDismissed(View view) {
        dialog.dismiss();
    }

    private void onAmountRangeDismissed(View view) {
        dialog.dismiss();
    }

    private void onPinInputDismissed(View view) {
        dialog.dismiss();
    }

    /**
     * Unlike the other show helpers, this one does not dismiss an existing progress dialog first.
     */
    private void showPrintingDialog() {
        ProgressHelper.getInstance().show(KBActivity.this, getString(R.string.in_print_resid), false);
    }

    /**
     * Each of these helpers dismisses the current progress dialog before showing its own message,
     * so only one stays visible.
     */
    private void showReversalDialog() {
        ProgressHelper.getInstance().dismiss();
        ProgressHelper.getInstance().show(KBActivity.this, getString(R.string.reversal_transaction_message), false);
    }

    private void showPrintingDialogAfterCancel() {
        ProgressHelper.getInstance().dismiss();
        ProgressHelper.getInstance().show(KBActivity.this, getString(R.string.in_print_resid), false);
    }

    private void showAdviceDialog() {
        ProgressHelper.getInstance().dismiss();
        ProgressHelper.getInstance().show(KBActivity.this, getString(R.string.advice_message_request), false);
    }

    private void onBackClicked(View view) {
        this.finish();
    }

    /**
     * Only the key-up of ENTER triggers the PIN field's click. Returning true consumes that event,
     * and every other key passes on.
     */
    private boolean onEnterKey(View v, int keyCode, KeyEvent event) {
        // If the event is a key-up event on the "enter" button
        if ((event.getAction() == KeyEvent.ACTION_UP) &&
                (keyCode == KeyEvent.KEYCODE_ENTER)) {
            // Perform action on key press
            pinView.callOnClick();
            return true;
        }
        return false;
    }

    /**
     * Arms the 90-second return to home before retrying the print. Unless onDestroy clears it
     * first, that timer still fires after a retry that succeeds.
     */
    private void onRetryClicked(View view) {
        scheduleTimeout();
        printAndFinish();
    }

    /**
     * Shown when the purchase failed with a connection error. Dismissing it leads to the login
     * screen, not home.
     */
    private void showServerConnectError() {
        dialog = DialogFactory.showMessageWithPageIconDialog(KBActivity.this, getString(R.string.not_connect_to_server), -1, getString(R.string.confirm),
                (view) -> {

                    onServerConnectErrorDismissed(view);
                }, false);
        dialog.show();
    }

    private void onServerConnectErrorDismissed(View view) {
        dialog.dismiss();
        ActivityNavigator.navigateToLogin(KBActivity.this, null);
    }

    private void showNoResponseError() {
        dialog = DialogFactory.showMessageWithPageIconDialog(KBActivity.this, getString(R.string.not_response_from_server), -1,
                getString(R.string.confirm), (view) -> {
                    onNoResponseDismissed(view);
                }, false);
        dialog.show();
    }

    /**
     * Skips the UI work while the activity is finishing, because callbacks can arrive after
     * finish() was called.
     */
    private void dismissProgressIfAlive() {
        if (!isFinishing()) {
            ProgressHelper.getInstance().dismiss();
        }
    }

    private void showReversalDialogIfAlive() {
        if (!isFinishing()) {
            ProgressHelper.getInstance().show(KBActivity.this, getString(R.string.reversal_transaction_message), false);
        }
    }

    private void onNoResponseDismissed(View view) {
        dialog.dismiss();
        ActivityNavigator.navigateToLogin(KBActivity.this, null);
    }

    private void returnToHome() {
        ActivityNavigator.navigateHome(KBActivity.this);
    }

    /**
     * The confirm button is retryListener, so this loops back into printAndFinish. The progress
     * dialog is dismissed even when the activity is finishing and no dialog is shown.
     */
    private void showPrinterCheckDialogIfAlive() {
        if (!isFinishing()) {
            dialog = DialogFactory.showMessageWithConfirmDialog(KBActivity.this, getString(R.string.please_check_printer), -1, retryListener, false);
            dialog.show();
        }
        ProgressHelper.getInstance().dismiss();
    }

    /**
     * Reached from the check-printer dialog on the reversal path. It opens the reversal result
     * screen without printing the reversal receipt.
     */
    private void onPrinterRetryClicked(View v) {
        dialog.dismiss();
        Bundle bundle = new Bundle();
        bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, 1001);
        bundle.putString(TypeFaceActivity.KEY_TRACK2, track2Data);
        bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, true);
        ActivityNavigator.navigateWithBundle(KBActivity.this, bundle);
    }

    /**
     * Plays the short success sound when the customer print setting is 1, 3 or 4, and a double
     * beep for any other value.
     */
    private void playResultSound() {
        if (AppPreferences.getInstance().getCustomerPrintBillActive() == 4 ||
                AppPreferences.getInstance().getCustomerPrintBillActive() == 3 ||
                AppPreferences.getInstance().getCustomerPrintBillActive() == 1) {
            SoundPlayer.play(Application.getAppContext(), R.raw.s);
        } else {
            SoundPlayer.play(Application.getAppContext(), R.raw.beep_double);
        }
    }

    private void playBeep() {
        SoundPlayer.play(Application.getAppContext(), R.raw.beep);
    }

    // Returns to the home screen after 90 seconds
    private void scheduleTimeout() {
        // The 90-second callback stays on timeoutHandler, because cancelTimeout removes only
        // timeoutTask. Only onDestroy's clearing of all callbacks removes it.
        KBActivity printActivity;
        printActivity = this;
        timeoutHandler.postDelayed(() -> {
            printActivity.returnToHome();
        }, 90000);
    }

    /**
     * Posts to the UI thread so it can be called from inside a print callback.
     */
    private void showCheckPrinterDialog() {
        AppLogger.log(this, "showCheckPrinterDialog ", "KharidActivity");
        runOnUiThread(() -> showPrinterCheckDialogIfAlive());
    }

    /**
     * Used by the reversal callbacks. Its confirm button goes to onPrinterRetryClicked rather than
     * retrying the print.
     */
    private void checkPrinter() {
        KBActivity printActivity;
        printActivity = this;
        dialog = DialogFactory.showMessageWithPageIconDialog(printActivity, getString(R.string.please_check_printer), -1, getString(R.string.confirm), (view) -> {
            onPrinterRetryClicked(view);
        }, false);
        dialog.show();
    }

    private void dismissDialogIfShowing() {
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Prints the purchase receipt with the kalabarg reference. It is reached from both advice
     * outcomes, the print-confirm listener and the retry button. A failed print shows the
     * check-printer dialog, whose retry calls this method again, so it repeats until printing
     * succeeds or the user leaves.
     */
    private void printAndFinish() {
        AppLogger.log(this, "doPrintWhenSuccess ", "KharidActivity");
        runOnUiThread(() -> showPrintingDialog());
        PrintManager.getInstance().printTrToAmountNewSplit(true, true, response, 1001, track2Data, null, null, null, kalabargRef, null, null, null, null, -1, false, new PrintCallback() {
            @Override
            public void onPrintResult(int result) {
                runOnUiThread(() -> {
                    ProgressHelper.getInstance().dismiss();
                });

                // On success it clears the need-print flag and hands the response, track2, request
                // id, kalabarg code and amount value to the result screen.
                if (result == 0) {

                    AdviceFlags.setNeedTransactionPrint(false);

                    SoundPlayer.play(Application.getAppContext(), R.raw.s_resid);
                    VersionHelper.onPrintSuccess();
                    Bundle bundle = new Bundle();
                    bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, 1001);
                    bundle.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, response);
                    bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, false);
                    bundle.putBoolean(TypeFaceActivity.KEY_HOME_NAVIGATE, true);
                    bundle.putString(TypeFaceActivity.KEY_TRACK2, track2Data);
                    bundle.putString(TypeFaceActivity.KEY_TIMER, null);
                    bundle.putString("KEY_TOTAL_AMOUNT", response.getRequestId());
                    bundle.putString(TypeFaceActivity.KEY_KALABARG_CODE, kalabargRef);
                    bundle.putString("KEY_CREDIT_AMOUNT", response.getAmountValue());

                    ActivityNavigator.navigateWithBundle(KBActivity.this, bundle);

                } else {
                    showCheckPrinterDialog();
                }

            }
        });
    }

    /**
     * Shows the reversal progress, then builds a ReversalRequest on a background thread with the
     * configured host and port. The object is not kept, and the outcome arrives through
     * reversalCallback.
     */
    private void reverseTransaction() {
        AppLogger.log(this, "doReversal", "KharidActivity");
        runOnUiThread(() -> showReversalDialog());
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                new ReversalRequest(AppPreferences.getInstance().getIpAddress(-1),
                        AppPreferences.getInstance().getIpPort(-1),
                        reversalCallback);
                return null;
            }
        }.execute();
    }

    /**
     * Used when the purchase failed with a code that needs no reversal. The transaction row is
     * marked "S" with the response code. When the customer print setting is below 4, a failure
     * receipt is printed and the result screen opens whatever the print result. At 4 or above it
     * goes home without printing.
     */
    private void handleFailureWithoutReversal() {
        AppLogger.log(this, "doWhenNotSuccessAndNotReversal", "KharidActivity");
        AdviceFlags.setNeedReversalPrint(false);
        AdviceFlags.setNeedReversal(false);
        TransactionQueries.updateRevSetAndResponse(this, AppPreferences.getInstance().getLastTransactionId(), "S", response.getProcessCode());
        if (AppPreferences.getInstance().getCustomerPrintBillActive() < 4) {
            runOnUiThread(() -> showPrintingDialogAfterCancel());
            PrintManager.getInstance().printTrToAmountNew(false, true, response, 1001, track2Data, null, null, null, null, null, null, null, -1, false, new PrintCallback() {
                @Override
                public void onPrintResult(int result) {
                    if (result == 0) {
                        SoundPlayer.play(Application.getAppContext(), R.raw.s_resid);
                        VersionHelper.onPrintSuccess();
                    }
                    runOnUiThread(() -> {
                        ProgressHelper.getInstance().dismiss();
                    });

                    Bundle bundle = new Bundle();
                    bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, 1001);
                    bundle.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, response);
                    bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, false);
                    // Home navigation is false here, while the success paths set it to true.
                    bundle.putBoolean(TypeFaceActivity.KEY_HOME_NAVIGATE, false);
                    bundle.putString(TypeFaceActivity.KEY_TRACK2, track2Data);
                    bundle.putString(TypeFaceActivity.KEY_TIMER, null);
                    ActivityNavigator.navigateWithBundle(KBActivity.this, bundle);

                }
            });
        } else {
            ActivityNavigator.navigateHome(KBActivity.this);

        }
    }

    /**
     * The reversal flags are set and the row is marked "R" before the request is sent, so both
     * stay recorded until reversalCallback clears them.
     */
    private void handleFailureWithReversal() {
        AppLogger.log(this, "doWhenNotSuccessAndReversal", "KharidActivity");
        AdviceFlags.setNeedReversalPrint(true);
        AdviceFlags.setNeedReversal(true);
        TransactionQueries.updateRevSetAndResponse(this, AppPreferences.getInstance().getLastTransactionId(), "R", response.getProcessCode());
        reverseTransaction();
    }

    /**
     * Increments the stored transaction count, then sends the advice in the background. It uses
     * the purchase response's request id, status code and quantity, together with paidAmount and
     * track2. adviceCallback carries on to printing.
     */
    @SuppressLint("StaticFieldLeak")
    private void handleSuccess() {
        AppLogger.log(this, "doWhenSuccess", "KharidActivity");

        //update local parameter
        long currentTransactionCount = AppPreferences.getInstance().getTransactionCount();
        AppPreferences.getInstance().setTransactionCount(currentTransactionCount + 1);
        KBActivity.this.runOnUiThread(() -> showAdviceDialog());
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                new AdviceRequest2(AppPreferences.getInstance().getIpAddress(-1),
                        AppPreferences.getInstance().getIpPort(-1),
                        response.getRequestId(),
                        paidAmount,
                        track2Data,
                        response.getStatusCode(),
                        response.getQuantity(),
                        2117,
                        adviceCallback);

                return null;
            }
        }.execute();
    }

    private void startInquiry(String amount) {
        new InquiryTask(this, amount).execute();
    }

    private void setupToolbar() {
        setupToolbarIcon(toolbar, R.drawable.ic_kharid);
        setToolbarTitle(getString(R.string.kala_barg));
        setupBackButton(toolbar);
    }

    /**
     * The amount field holds the formatted intent amount and is limited to 15 characters, commas
     * included. The inquiry starts last, after the listeners, the timeout and the progress dialog,
     * because its callback dismisses that progress dialog and fills the views found here.
     */
    private void initViews() {
        amountView = findViewById(R.id.et_amount);
        amountView.setText(PersianUtils.toPersianDigits(PersianUtils.formatNumber(kalabargAmount)));
        pinView = findViewById(R.id.et_pin);
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(15);
        amountView.setFilters(filters);
        pinView.setOnClickListener(pinClickListener);
        rootView.setOnKeyListener((v, keyCode, event) -> onEnterKey(v, keyCode, event));
        remainView = findViewById(R.id.tv_kb_remain);
        paidView = findViewById(R.id.tv_payed_amount);
        setupToolbar();

        // Play audio feedback
        SoundPlayer.play(Application.getAppContext(), R.raw.s_amount);

        startTimeout();
        // Show loading dialog
        ProgressHelper.getInstance().show(this, getString(R.string.inquiring), false);

        startInquiry(kalabargAmount);
    }

    /**
     * Called from the PIN dialog with a null view. It repeats the PIN listener's checks and adds
     * one: pinBlock must be present. After the timeout is cancelled it returns silently in four
     * cases: no inquiry response, an empty encrypted-pin field, no bill info, or a null bill code.
     * In each case no progress is shown and nothing is sent.
     */
    @SuppressLint("StaticFieldLeak")
    public void OnConfirm(View sender) {
        AppLogger.log(this, "OnConfirm", "KharidActivity");
        AppLogger.debug(this, "OnConfirm");

        if (!NetworkUtil.isNetworkAvailable(Application.getAppContext())) {
            dialog = DialogFactory.showMessageWithPageIconDialog(KBActivity.this,
                    getString(R.string.not_connected_message),
                    -1,
                    getString(R.string.confirm), view -> {
                        onNotConnectedDismissed(view);
                    }, true);
            dialog.show();
            pinView.setClickable(true);
            pinView.setEnabled(true);
            pinView.setOnClickListener(pinClickListener);
            return;
        }

        AppLogger.debug(this, "OnConfirm1");

        int printResult = PrintManager.getInstance().getPrintState();
        AppLogger.info(this, "Print Res is : " + printResult);
        if (PrintManager.getInstance().getPrintState() != 0) {
            dialog = DialogFactory.showMessageWithPageIconDialog(KBActivity.this,
                    PrintManager.getInstance().getPrinterStateMessage(printResult),
                    -1,
                    getString(R.string.confirm), view -> {
                        onPrinterErrorDismissed(view);
                    }, true);
            dialog.show();
            pinView.setClickable(true);
            pinView.setEnabled(true);
            pinView.setOnClickListener(pinClickListener);
            return;
        }


        AppLogger.debug(this, "OnConfirm2");

        amount = PersianUtils.toLatinDigits(amountView.getText().toString()).replace(",", "");

        AppLogger.debug(this, "OnConfirm3");

        if (!Validator.isValidLongNumber(amount)) {
            dialog = DialogFactory.showMessageWithPageIconDialog(KBActivity.this,
                    getString(R.string.amount_input_message),
                    -1,
                    getString(R.string.confirm), view -> {
                        onAmountInputDismissed(view);
                    }, true);
            dialog.show();
            pinView.setClickable(true);
            pinView.setEnabled(true);
            pinView.setOnClickListener(pinClickListener);
            return;
        }

        long checkAmount = Long.parseLong(amount);
        if (checkAmount < 1000L || checkAmount > 1000000000L) {
            dialog = DialogFactory.showMessageWithPageIconDialog(KBActivity.this,
                    getString(R.string.amount_range_error_message,
                            PersianUtils.toPersianDigits(PersianUtils.formatNumber("1000")),
                            PersianUtils.toPersianDigits(PersianUtils.formatNumber("1000000000"))),
                    -1,
                    getString(R.string.confirm), view1 -> {
                        onAmountRangeDismissed(view1);
                    }, true);
            dialog.show();
            pinView.setClickable(true);
            pinView.setEnabled(true);
            pinView.setOnClickListener(pinClickListener);
            return;
        }

        AppLogger.debug(this, "OnConfirm4");

        if (!Validator.isNotEmpty(pinBlock)) {
            dialog = DialogFactory.showMessageWithPageIconDialog(KBActivity.this,
                    getString(R.string.pin_input_message),
                    -1,
                    getString(R.string.confirm), (view) -> {

                        onPinInputDismissed(view);
                    }, true);
            dialog.show();
            pinView.setClickable(true);
            pinView.setEnabled(true);
            pinView.setOnClickListener(pinClickListener);
            return;
        }


        // Cancelled only after every check passes, so a failed check leaves the idle timer
        // running.
        cancelTimeout();

        AppLogger.debug(this, "OnConfirm5");

        if (response == null)
            return;

        if (response.getEncryptedPin().isEmpty()) return;

        // Reads the bill info from the encrypted-pin field of the stored inquiry response. That
        // field must be parseable before a purchase can be built.
        BillInfo billInfo = IsoMessageBuilder2.parseBillInfo(response.getEncryptedPin());
        if (billInfo == null) return;
        if (billInfo.billCode == null) return;

        ProgressHelper.getInstance().show(KBActivity.this, getString(R.string.purchase_transaction_message), false);
        new AsyncTask<Void, Void, Void>() {
            @SuppressLint("StaticFieldLeak")
            @Override
            protected Void doInBackground(Void... params) {

                // Sends the intent's kalabarg amount, not the typed amount, with paidAmount padded
                // to 12 digits, so "250000" becomes "000000250000". Results come back to this
                // activity's onResult and onError.
                new PurchaseTransaction(
                        AppPreferences.getInstance().getIpAddress(-1),
                        AppPreferences.getInstance().getIpPort(-1),
                        kalabargAmount, billInfo.billCode, HexUtil.padLeftZeros(paidAmount, 12), pinBlock,
                        track2Data, KBActivity.this, false, products, null);

                return null;
            }
        }.execute();


    }

    @Override
    public void onResult(final PaymentMessage response) {
        AppLogger.log(this, "purchase onGetData", "KharidActivity");

        // The reversal flags are set before the code is examined, so they stay set unless one of
        // the branches below clears them.
        AdviceFlags.setNeedReversal(true);
        AdviceFlags.setNeedReversalPrint(true);
        AppLogger.info(this, "code is :" + Integer.parseInt(response.getProcessCode()) + " exampay rrn is:" + response.getStatusCode());

        ProgressHelper.getInstance().dismiss();
        this.response = response;

        // On "00" the reversal flags are cleared and the advice and print flags set. The reference
        // is then read from the signature and the row is stored as "S" with that reference before
        // the advice is sent.
        if (response.getProcessCode().equalsIgnoreCase("00")) {
            AdviceFlags.setNeedTransactionPrint(true);

            AdviceFlags.setNeedReversal(false);
            AdviceFlags.setNeedReversalPrint(false);
            AdviceFlags.setNeedAdvice(true);
            kalabargRef = IsoMessageBuilder2.parseBarcodeInfo(this.response.getSignature()).reference;
            TransactionQueries.updateRevSetAndKalaBarg(this, AppPreferences.getInstance().getLastTransactionId(), "S", this.response.getProcessCode(), kalabargRef);
            playResultSound();
            handleSuccess();

        } else {
            // Retry codes are recorded and reversed. Any other failing code clears the reversal
            // flags and goes to the failure receipt.
            boolean shouldReverse = PaymentCodes.isRetryCode(this.response.getProcessCode());
            playBeep();
            if (shouldReverse) {
                handleFailureWithReversal();
            } else {
                AdviceFlags.setNeedReversal(false);
                AdviceFlags.setNeedReversalPrint(false);
                handleFailureWithoutReversal();

            }

        }
    }

    @Override
    protected void setupBackButton(Toolbar toolbar) {
        backButton = toolbar.findViewById(R.id.toolbar_iv_back);
        backButton.setOnClickListener((view) -> onBackClicked(view));
    }

    /**
     * Removes this activity's timeout task from its own handler as well as running the base class
     * cancel.
     */
    @Override
    public void cancelTimeout() {
        timeoutHandler.removeCallbacks(timeoutTask);
        super.cancelTimeout();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * The intent extras must be read before initViews, because initViews formats kalabargAmount
     * and starts the inquiry with it. hsmManager is obtained here so onDestroy can cancel a
     * pending PIN entry.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kb);
        Application.setRunning(true);
        toolbar = findViewById(R.id.toolbar);
        rootView = findViewById(R.id.kb_root);
        setSupportActionBar(toolbar);

        if (getIntent() != null && getIntent().getExtras() != null) {
            track2Data = getIntent().getExtras().getString(TypeFaceActivity.KEY_TRACK2, null);
            kalabargAmount = getIntent().getExtras().getString("KEY_KALABARG_AMOUNT");
            extraKey = getIntent().getExtras().getString(TypeFaceActivity.KEY_KALABARG_CODE);
            products = (ArrayList<Product>) getIntent().getSerializableExtra("KEY_PRODUCTS_INFO");
            // Logs only whether track2 is present, masking its content.
            AppLogger.info("*********", "TRuck2 is= " + (track2Data == null ? null : "****"));
        }

        hsmManager = POIHsmManage.getDefault();
        initViews();
    }

    /**
     * Cancels any pending PIN block in the HSM and clears every callback on both handlers,
     * including the 90-second home return.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        hsmManager.PedCancelPinBlock();
        if (null != timeoutHandler) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
        if (null != printHandler) {
            printHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
            pinView.callOnClick();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The handler is created on first use. Removing before posting keeps at most one pending
     * timeout, so each call restarts the full idleTimeoutMillis delay.
     */
    @Override
    public void startTimeout() {
        if (timeoutHandler == null)
            timeoutHandler = new Handler();
        timeoutHandler.removeCallbacks(timeoutTask);
        timeoutHandler.postDelayed(timeoutTask, idleTimeoutMillis);
    }

    /**
     * Timeout and invalid-message errors are treated as needing a reversal: the row is marked "R"
     * with code "199" and the reversal is sent. Connection errors show the server-connect dialog
     * and any other error shows the no-response dialog. Both lead to the login screen.
     */
    @Override
    public void onError(final Exception e, final String msg) {
        AppLogger.log(this, "purchase onGetError " + msg, "KharidActivity");
        runOnUiThread(() -> {
            dismissProgressIfAlive();

        });
        SoundPlayer.play(Application.getAppContext(), R.raw.beep);
        if (e instanceof TimeoutException || e instanceof InvalidMessageException) {
            AdviceFlags.setNeedReversal(true);
            AdviceFlags.setNeedReversalPrint(true);
            TransactionQueries.updateRevSetAndResponse(KBActivity.this, AppPreferences.getInstance().getLastTransactionId(), "R", "199");
            runOnUiThread(() -> {
                showReversalDialogIfAlive();
            });
            reverseTransaction();
        } else if ((e instanceof ConnectException || e instanceof NoConnectionException)) {
            runOnUiThread(() -> {
                showServerConnectError();
            });
        } else {
            runOnUiThread(() -> {
                showNoResponseError();
            });
        }
    }

    /**
     * Keeps an explicit reference to the activity so the nested callback can update its fields and
     * views.
     */
    private class InquiryTask extends AsyncTask<Void, Void, Void> {
        final KBActivity activity;
        final String amount;

        InquiryTask(KBActivity activity, String amount) {
            this.activity = activity;
            this.amount = amount;
        }

        @SuppressLint("StaticFieldLeak")
        @Override
        protected Void doInBackground(Void... params) {
            // Sends the inquiry for the given amount with the activity's track2 and products. The
            // result goes to InquiryCallback.
            new KalaBargTransaction(
                    AppPreferences.getInstance().getIpAddress(-1),
                    AppPreferences.getInstance().getIpPort(-1),
                    amount,
                    activity.track2Data,
                    activity.products,
                    new InquiryCallback(this)
            );
            return null;
        }

        private class InquiryCallback implements ResultCallback {
            final InquiryTask inquiryTask;

            InquiryCallback(InquiryTask task) {
                this.inquiryTask = task;
            }

            /**
             * The response is stored on the activity first, so OnConfirm can read the bill info
             * from it later.
             */
            @Override
            public void onResult(final PaymentMessage response) {
                inquiryTask.activity.response = response;
                ProgressHelper.getInstance().dismiss();

                if (response.getProcessCode().equalsIgnoreCase("00")) {
                    // Handle successful inquiry
                    inquiryTask.activity.runOnUiThread(() -> {
                        // Remaining equals the requested amount minus the balance. For example,
                        // "1000000" minus "250000" gives 750000.0, which is stored as the string
                        // "750000.0".
                        double remainingAmount = Integer.parseInt(inquiryTask.amount)
                                - Double.parseDouble(response.balance);

                        inquiryTask.activity.remainingAmount = String.valueOf(remainingAmount);
                        inquiryTask.activity.paidAmount = response.balance;

                        inquiryTask.activity.remainView.setText(
                                PersianUtils.toPersianDigits(PersianUtils.formatNumber(response.balance))
                        );

                        inquiryTask.activity.paidView.setText(
                                PersianUtils.toPersianDigits(PersianUtils.formatNumber(inquiryTask.activity.remainingAmount))
                        );

                        // A negative remaining value shows a payment-amount error, and confirming
                        // it finishes the activity.
                        if (remainingAmount < 0) {
                            DialogFactory.showMessageWithConfirmDialog(
                                    inquiryTask.activity,
                                    inquiryTask.activity.getString(R.string.kalabarg_payment_amount_error),
                                    -1,
                                    view -> onPaymentErrorDismissed(view),
                                    false
                            ).show();
                        }
                    });

                    // Set on the calling thread, separately from the UI updates posted above.
                    inquiryTask.activity.balanceAmount = response.balance;

                } else {
                    // Handle error responses
                    Runnable errorHandler;

                    // Codes 57, 58 and 59 each get their own message, and any other non-"00" code
                    // gets the generic kalabarg error. Every one of these dialogs finishes the
                    // activity when confirmed.
                    if (response.getProcessCode().equalsIgnoreCase("57")) {
                        errorHandler = () -> showInvalidAmountError();
                    } else if (response.getProcessCode().equalsIgnoreCase("58")) {
                        errorHandler = () -> showNotRegisteredError();
                    } else if (response.getProcessCode().equalsIgnoreCase("59")) {
                        errorHandler = () -> showUidDisabledError();
                    } else {
                        errorHandler = () -> showKalabargError();
                    }

                    inquiryTask.activity.runOnUiThread(errorHandler);
                }
            }

            /**
             * Any inquiry exception shows the generic kalabarg error, and confirming it finishes
             * the activity.
             */
            @Override
            public void onError(final Exception e, final String msg) {
                ProgressHelper.getInstance().dismiss();
                inquiryTask.activity.runOnUiThread(() -> showKalabargExceptionError());
            }

            /**
             * Every dismiss handler in this callback finishes the activity, so a failed inquiry or
             * a negative remaining amount always ends the screen.
             */
            private void onPaymentErrorDismissed(View view) {
                inquiryTask.activity.finish();
            }

            private void showInvalidAmountError() {
                DialogFactory.showMessageWithConfirmDialog(
                        inquiryTask.activity,
                        inquiryTask.activity.getString(R.string.invalid_amount),
                        -1,
                        view -> onInvalidAmountDismissed(view),
                        false
                ).show();
            }

            private void onInvalidAmountDismissed(View view) {
                inquiryTask.activity.finish();
            }

            private void showNotRegisteredError() {
                DialogFactory.showMessageWithConfirmDialog(
                        inquiryTask.activity,
                        inquiryTask.activity.getString(R.string.terminal_is_not_registered),
                        -1,
                        view -> onNotRegisteredDismissed(view),
                        false
                ).show();
            }

            private void onNotRegisteredDismissed(View view) {
                inquiryTask.activity.finish();
            }

            private void showUidDisabledError() {
                DialogFactory.showMessageWithConfirmDialog(
                        inquiryTask.activity,
                        inquiryTask.activity.getString(R.string.uid_is_disable_2_min),
                        -1,
                        view -> onUidDisabledDismissed(view),
                        false
                ).show();
            }

            private void onUidDisabledDismissed(View view) {
                inquiryTask.activity.finish();
            }

            private void showKalabargError() {
                DialogFactory.showMessageWithConfirmDialog(
                        inquiryTask.activity,
                        inquiryTask.activity.getString(R.string.kalabarg_error),
                        -1,
                        view -> onKalabargErrorDismissed(view),
                        false
                ).show();
            }

            private void onKalabargErrorDismissed(View view) {
                inquiryTask.activity.finish();
            }

            private void showKalabargExceptionError() {
                DialogFactory.showMessageWithConfirmDialog(
                        inquiryTask.activity,
                        inquiryTask.activity.getString(R.string.kalabarg_error),
                        -1,
                        view -> onKalabargExceptionDismissed(view),
                        false
                ).show();
            }

            private void onKalabargExceptionDismissed(View view) {
                inquiryTask.activity.finish();
            }
        }
    }
}
