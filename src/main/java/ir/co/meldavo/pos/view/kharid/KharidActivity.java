/*
 * Runs a card purchase on a payment terminal screen. It collects an amount and, in the
 * purchase-with-id modes, an id, gets a PIN block through PinDialog, and sends a PurchaseRequest
 * on a background thread with this activity as the callback. A response with process code "00"
 * leads to an advice request and then to printing the customer receipt or asking whether to print
 * it. Other codes, timeouts and invalid messages lead either to a reversal request with a reversal
 * receipt or to a failure receipt. AdviceFlags and TransactionQueries record at each step which
 * reversal, advice and print work is still pending, while one shared dialog field, two Handler
 * timers and the response field tie the callbacks together.
 */
package ir.co.meldavo.pos.view.kharid;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pos.sdk.security.POIHsmManage;

import callback.ResultCallback;
import app.dialogs.DialogFactory;
import app.encoding.PersianUtils;
import exceptions.InvalidMessageException;
import exceptions.NoConnectionException;
import exceptions.TimeoutException;
import logging.AppLogger;
import pos.message.HexUtil;
import pos.message.PaymentCodes;
import pos.message.PaymentMessage;
import navigation.ActivityNavigator;
import pin.PinDialog;
import app.printing.PrintCallback;
import app.printing.PrintManager;
import app.settings.AppPreferences;
import sound.SoundPlayer;
import statusstore.AdviceFlags;
import app.pos.transaction.TextSplitter;
import app.transaction.AdviceRequest;
import app.transaction.PurchaseRequest;
import app.transaction.ReversalRequest;
import app.transactions.TransactionQueries;
import app.ui.ProgressHelper;
import app.util.NetworkUtil;
import app.util.Validator;
import version.VersionHelper;

import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.base.TimeoutActivity;

import java.net.ConnectException;
import java.util.List;

public class KharidActivity extends TimeoutActivity implements ResultCallback {

    /**
     * Last formatted amount text. It starts as "*", which differs from any formatted value, so the
     * first non-empty input is always rewritten into the field.
     */
    private String amountText = "*";
    private EditText amountField;
    private EditText pinField;
    private POIHsmManage hsmManager;
    /**
     * Hex string of PinDialog output bytes 1 to 8. OnConfirm refuses to send while it is empty.
     */
    private String pinBlock;
    /**
     * Purchase response kept for the receipt, advice and navigation code. Every print path and
     * both callbacks below read it after onResult stores it.
     */
    private PaymentMessage response;
    private String amount;
    private PinDialog pinDialog;
    private String cardData;
    /**
     * Single slot for whichever dialog was shown last. Each dismiss helper and key listener acts
     * on this field, so showing a new dialog replaces the reference to the old one.
     */
    private Dialog dialog;
    /**
     * Runs the 90 000 ms go-home timer set by startPrintTimeout while a failed customer print is
     * being retried.
     */
    private Handler timeoutHandler;
    /**
     * Runs the print-bill prompt timer created in adviceCallback. It is created on the main
     * looper, so its task runs on the UI thread.
     */
    private Handler printTimeoutHandler;
    private EditText purchaseIdField;
    /**
     * purchaseId is the value sent in the request. purchaseCode is the value printed and
     * forwarded, and for REQUEST_CODE_3005_ALT it is the dash-formatted form.
     */
    private String purchaseId, purchaseCode;
    LinearLayout purchaseIdLayout;
    /**
     * These three fields are filled from intent extras in onCreate before initViews reads them to
     * pick the layout.
     */
    private boolean hasPurchaseId = false;
    private int transactionType;
    private String initialPurchaseId;

    // A 30-digit id is shown as three 10-digit numbers separated by dashes
    private String formatPurchaseId(String purchaseId) {
        // Any other length is returned unchanged, including the empty string.
        if (purchaseId.length() != 30) {
            return purchaseId;
        }
        List<String> parts = TextSplitter.splitIntoChunks(purchaseId, 10);
        StringBuilder formattedBuilder = new StringBuilder();
        for (String part : parts) {
            // Parsing each chunk drops its leading zeros, so "000000012300000004560000000789"
            // becomes "123-456-789". A chunk that is not a decimal number makes Long.parseLong
            // throw NumberFormatException.
            long partValue = Long.parseLong(part);
            formattedBuilder.append(partValue);
            formattedBuilder.append("-");
        }
        // Removes the dash appended after the last chunk.
        formattedBuilder.deleteCharAt(formattedBuilder.length() - 1);
        return formattedBuilder.toString();
    }

    /**
     * Reformats the amount as the user types. Setting the text re-enters onTextChanged, but the
     * second pass yields the same string, so the recursion stops after one rewrite.
     */
    private final TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            String tmp = amountText;
            if (!TextUtils.isEmpty(charSequence)) {
                // Separators are stripped before reformatting, so the text is rebuilt from the
                // bare digits on every keystroke.
                amountText = PersianUtils.formatNumber(PersianUtils.toLatinDigits(charSequence.toString()).replace(",", ""));
            }
            // Empty input leaves amountText unchanged, so clearing the field triggers no rewrite.
            if (!amountText.equalsIgnoreCase(tmp)) {
                amountField.setText(PersianUtils.toPersianDigits(amountText));
                // Puts the cursor at the end so typing continues after the last digit.
                amountField.setSelection(amountText.length());
            }

        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    private void setupToolbar() {
        setupToolbarIcon(toolbar, R.drawable.ic_kharid);
        setToolbarTitle(getString(R.string.main_menu_purchase));
        setupBackButton(toolbar);
    }

    /**
     * Wires the amount, PIN and purchase-id fields, then picks one of three purchase-id layouts
     * from transactionType, or plays the amount prompt sound when no id is needed.
     */
    private void initViews() {
        amountField = findViewById(R.id.et_amount);
        amountField.addTextChangedListener(amountWatcher);
        pinField = findViewById(R.id.et_pin);
        InputFilter[] FilterArray = new InputFilter[1];
        // The cap of 15 characters counts the separators inserted by the watcher as well as the
        // digits.
        FilterArray[0] = new InputFilter.LengthFilter(15);
        amountField.setFilters(FilterArray);
        pinField.setOnClickListener(pinClickListener);
        // The PIN field never takes focus or a keyboard. It acts only as a button that opens
        // PinDialog through pinClickListener.
        pinField.setFocusable(false);
        pinField.setFocusableInTouchMode(false);
        setupToolbar();
        amountField.requestFocus();
        amountField.requestFocus();
        PersianUtils.showKeyboardDelayed(Application.getContext(), amountField);
        // Pressing Enter in the amount field starts the same checks as tapping the PIN field.
        amountField.setOnKeyListener(this::onAmountEnterKey);
        purchaseIdField = findViewById(R.id.et_purchase_id);
        InputFilter[] idFilterArray = new InputFilter[1];
        idFilterArray[0] = new InputFilter.LengthFilter(13);
        purchaseIdField.setFilters(idFilterArray);
        purchaseIdField.setOnKeyListener(this::onPurchaseIdEnterKey);
        purchaseIdLayout = findViewById(R.id.purchase_id_lay);
        if (hasPurchaseId) {
            purchaseIdLayout.setVisibility(View.VISIBLE);
            // For REQUEST_CODE_3003 the id comes from the intent and is locked against editing.
            if (transactionType == TypeFaceActivity.REQUEST_CODE_3003) {
                AppLogger.debug(this, "KHARID_SHENASE_BARCODE");
                purchaseIdField.setEnabled(false);
                purchaseIdField.setText(initialPurchaseId);
                cancelTimeout();
            } else if (transactionType == TypeFaceActivity.REQUEST_CODE_3005_ALT) {
                AppLogger.debug(this, "KHARID_SHENASE_WITH_INFO");
                // For REQUEST_CODE_3005_ALT the id row is hidden, and OnConfirm takes the id from
                // initialPurchaseId instead.
                purchaseIdLayout.setVisibility(View.GONE);
            } else {
                AppLogger.debug(this, "Normal Purchase ID");
                purchaseIdField.requestFocus();
                purchaseIdField.requestFocus();
                // Otherwise the id is typed or scanned, and a 60 000 ms delay is passed to the
                // inherited timeout.
                findViewById(R.id.barcode_lay).setVisibility(View.VISIBLE);
                final Button scanButton = findViewById(R.id.barcode);
                scanButton.setOnClickListener(this::openBarcodeScanner);
                startTimeoutWithDelay(60000L);
            }
            // In the purchase-id modes the amount prompt sound plays when the amount field gains
            // focus rather than at once.
            amountField.setOnFocusChangeListener(KharidActivity::onAmountFocusChange);
        } else {
            SoundPlayer.play(Application.getContext(), R.raw.s_amount);
            cancelTimeout();
        }
    }

    /**
     * Each of these dismiss helpers only closes the shared dialog, leaving the screen and its
     * entered data as they are.
     */
    private void dismissNotConnectedDialog(View view) {
        dialog.dismiss();
    }

    private void dismissPrinterErrorDialog(View view) {
        dialog.dismiss();
    }

    private void dismissMissingPurchaseIdDialog(View view) {
        dialog.dismiss();
    }

    private void dismissMissingAmountDialog(View view) {
        dialog.dismiss();
    }

    private void dismissAmountRangeDialog(View view) {
        dialog.dismiss();
    }

    private void dismissMissingPinDialog(View view) {
        dialog.dismiss();
    }

    private void showPrintingDialog() {
        ProgressHelper.getInstance().show(this, getString(R.string.in_print_resid), false);
    }

    /**
     * The current progress dialog is closed before a new one opens, so only one progress message
     * shows at a time.
     */
    private void showReversalDialog() {
        ProgressHelper.getInstance().dismiss();
        ProgressHelper.getInstance().show(this, getString(R.string.reversal_transaction_message), false);
    }

    private void showPrintingAfterFailure() {
        ProgressHelper.getInstance().dismiss();
        ProgressHelper.getInstance().show(this, getString(R.string.in_print_resid), false);
    }

    private void showAdviceDialog() {
        ProgressHelper.getInstance().dismiss();
        ProgressHelper.getInstance().show(this, getString(R.string.advice_message_request), false);
    }

    private boolean onAmountEnterKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            pinField.callOnClick();
            return true;
        }
        return false;
    }

    private boolean onPurchaseIdEnterKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            amountField.requestFocus();
            return true;
        }
        return false;
    }

    /**
     * Opens the scanner with type 1004 and REQUEST_CODE_3003 and passes cardData along, so the
     * scan result can come back as a barcode purchase with the same card.
     */
    private void openBarcodeScanner(View view) {
        Bundle bundle = new Bundle();
        bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, 1004);
        bundle.putInt(TypeFaceActivity.KEY_QABZ_GET_DATA_TYPE, TypeFaceActivity.REQUEST_CODE_3003);
        bundle.putString(TypeFaceActivity.KEY_TRACK2, cardData);
        ActivityNavigator.navigateToScanner(KharidActivity.this, bundle);
    }

    private static void onAmountFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            SoundPlayer.play(Application.getContext(), R.raw.s_amount);
        }
    }

    /**
     * Bound to the check-printer dialog. Each retry restarts the 90 000 ms go-home timer and
     * prints again.
     */
    private void onPrintNow(View view) {
        startPrintTimeout();
        doPrint();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kharid);
        // Marks a transaction as active in Application before any card data is read.
        Application.setTransactionActive(true);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Without extras, cardData stays null, hasPurchaseId false and transactionType 0.
        if (getIntent() != null && getIntent().getExtras() != null) {
            cardData = getIntent().getExtras().getString(TypeFaceActivity.KEY_TRACK2, null);
            hasPurchaseId = getIntent().getExtras().getBoolean(TypeFaceActivity.KEY_PURCHASE_WITH_ID, false);
            transactionType = getIntent().getExtras().getInt(TypeFaceActivity.KEY_PURCHASE_WITH_ID_TYPE, 0);
            initialPurchaseId = getIntent().getExtras().getString(TypeFaceActivity.KEY_PURCHASE_ID, "");
            // Logs only whether card data is present, never the data itself.
            AppLogger.info("*********", "TRuck2 is= " + (cardData == null ? "null" : "****"));
        }
        // initViews runs after the extras are read because its layout choice depends on
        // hasPurchaseId and transactionType.
        hsmManager = POIHsmManage.getDefault();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any PIN entry still open on the secure module, then clears both timers so no
        // delayed print or navigation runs after the screen is gone.
        hsmManager.PedCancelPinBlock();
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
        if (printTimeoutHandler != null) {
            printTimeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onResult(PaymentMessage pnaResponse) {
        AppLogger.log(this, "purchase " + "onResult", "KharidActivity");
        AdviceFlags.setNeedReversal(true);
        AdviceFlags.setNeedReversalPrint(true);
        // Integer.parseInt throws if the process code is not numeric, before any branch below
        // runs.
        AppLogger.info(this, "code is :" + Integer.parseInt(pnaResponse.getProcessCode()) + " pna rrn is:" + pnaResponse.getReceiptText());
        ProgressHelper.getInstance().dismiss();
        response = pnaResponse;
        if (response.getProcessCode().equalsIgnoreCase("00")) {
            AdviceFlags.setNeedTransactionPrint(true);
            AdviceFlags.setNeedReversal(false);
            AdviceFlags.setNeedReversalPrint(false);
            AdviceFlags.setNeedAdvice(true);
            // Marks the last transaction record "S" with the response code before the advice
            // request starts.
            TransactionQueries.updateRevSetAndResponse(this, AppPreferences.getInstance().getLastTransactionId(), "S", response.getProcessCode());
            playResultSound();
            handleSuccess();
        } else {
            // isRetryCode decides whether a declined purchase must also be reversed.
            boolean reversal = PaymentCodes.isRetryCode(response.getProcessCode());
            playBeep();
            if (reversal) {
                handleFailureWithReversal();
            } else {
                AdviceFlags.setNeedReversal(false);
                AdviceFlags.setNeedReversalPrint(false);
                handleFailureWithoutReversal();
            }
        }
    }

    private void dismissProgressIfActive() {
        // Skips progress changes once the activity is finishing.
        if (!isFinishing()) {
            ProgressHelper.getInstance().dismiss();
        }
    }

    private void showReversalProgressIfActive() {
        if (!isFinishing()) {
            ProgressHelper.getInstance().show(this, getString(R.string.reversal_transaction_message), false);
        }
    }

    private void onServerDialogDismiss(View view) {
        dialog.dismiss();
        ActivityNavigator.navigateToMain(this, null);
    }

    /**
     * On confirm, both server-error dialogs return to the main screen instead of staying on this
     * one.
     */
    private void showNotConnectToServer() {
        dialog = DialogFactory.showMessageWithPageIconDialog(KharidActivity.this, getString(R.string.not_connect_to_server), -1, getString(R.string.confirm),
                view -> onServerDialogDismiss(view), false);
        dialog.show();
    }

    private void onNoResponseDialogDismiss(View view) {
        dialog.dismiss();
        ActivityNavigator.navigateToMain(this, null);
    }

    private void showNoResponseFromServer() {
        dialog = DialogFactory.showMessageWithPageIconDialog(KharidActivity.this, getString(R.string.not_response_from_server), -1, getString(R.string.confirm),
                view -> onNoResponseDialogDismiss(view), false);
        dialog.show();
    }

    @Override
    public void onError(Exception e, String result) {
        AppLogger.log(this, "purchase " + "onGetError " + result, "KharidActivity");
        // UI work is posted with runOnUiThread, while doReversal is called on the current thread
        // and posts its own UI step.
        runOnUiThread(this::dismissProgressIfActive);
        SoundPlayer.play(Application.getContext(), R.raw.beep);
        if (e instanceof TimeoutException || e instanceof InvalidMessageException) {
            AdviceFlags.setNeedReversal(true);
            AdviceFlags.setNeedReversalPrint(true);
            TransactionQueries.updateRevSetAndResponse(this, AppPreferences.getInstance().getLastTransactionId(), "R", "199");
            runOnUiThread(this::showReversalProgressIfActive);
            doReversal();
        } else if (e instanceof ConnectException || e instanceof NoConnectionException) {
            runOnUiThread(this::showNotConnectToServer);
        } else {
            runOnUiThread(this::showNoResponseFromServer);
        }
    }

    /**
     * Validates network, printer, purchase id and amount, then opens PinDialog. The field is
     * disabled first so repeated taps can't open a second dialog, and every early return restores
     * it.
     */
    View.OnClickListener pinClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pinField.setClickable(false);
            pinField.setEnabled(false);
            pinField.setOnClickListener(null);
            AppLogger.log(KharidActivity.this, "pinClickListener", "KharidActivity");
            hideKeyboard();

            if (!NetworkUtil.isNetworkAvailable(Application.getContext())) {
                dismissDialogIfShowing();
                dialog = DialogFactory.showMessageWithPageIconDialog(KharidActivity.this, getString(R.string.not_connected_message), -1, getString(R.string.confirm),
                        view -> dismissNotConnectedDialog(view), true);
                dialog.show();
                pinField.setClickable(true);
                pinField.setEnabled(true);
                pinField.setOnClickListener(pinClickListener);
                return;
            }

            int printerState = PrintManager.getInstance().getPrintState();
            AppLogger.info(this, "Print Res is : " + printerState);
            // A printer state other than 0 blocks the purchase before the PIN is taken.
            if (PrintManager.getInstance().getPrintState() != 0) {
                dismissDialogIfShowing();
                dialog = DialogFactory.showMessageWithPageIconDialog(KharidActivity.this, PrintManager.getInstance().getPrinterStateMessage(printerState), -1, getString(R.string.confirm),
                        view -> dismissPrinterErrorDialog(view), true);
                dialog.show();
                pinField.setClickable(true);
                pinField.setEnabled(true);
                pinField.setOnClickListener(pinClickListener);
                return;
            }

            // REQUEST_CODE_3005_ALT is skipped here because its id comes from the intent rather
            // than the hidden field.
            if (hasPurchaseId && transactionType != TypeFaceActivity.REQUEST_CODE_3005_ALT) {
                purchaseId = PersianUtils.toLatinDigits(purchaseIdField.getText().toString());
                if (!Validator.isNotEmpty(purchaseId)) {
                    dismissDialogIfShowing();
                    dialog = DialogFactory.showMessageWithPageIconDialog(KharidActivity.this, getString(R.string.please_insert_purchase_id), -1, getString(R.string.confirm),
                            view -> dismissMissingPurchaseIdDialog(view), true);
                    dialog.show();
                    pinField.setClickable(true);
                    pinField.setEnabled(true);
                    pinField.setOnClickListener(pinClickListener);
                    return;
                }
            }

            amount = PersianUtils.toLatinDigits(amountField.getText().toString()).replace(",", "");
            if (!Validator.isValidLongNumber(amount)) {
                dismissDialogIfShowing();
                dialog = DialogFactory.showMessageWithPageIconDialog(KharidActivity.this, getString(R.string.amount_input_message), -1, getString(R.string.confirm),
                        view -> dismissMissingAmountDialog(view), true);
                dialog.show();
                pinField.setClickable(true);
                pinField.setEnabled(true);
                pinField.setOnClickListener(pinClickListener);
                return;
            }

            long amountValue = Long.parseLong(amount);
            // Allowed range is 1000 to 1000000000 inclusive. For example, 999 or 1000000001 shows
            // the range dialog, while 1000 passes.
            if (amountValue < 1000 || amountValue > 1000000000) {
                dialog = DialogFactory.showMessageWithPageIconDialog(KharidActivity.this, getString(R.string.amount_range_error_message,
                                PersianUtils.toPersianDigits(PersianUtils.formatNumber("1000")),
                                PersianUtils.toPersianDigits(PersianUtils.formatNumber("1000000000"))),
                        -1, getString(R.string.confirm), view -> dismissAmountRangeDialog(view), true);
                dialog.show();
                pinField.setClickable(true);
                pinField.setEnabled(true);
                pinField.setOnClickListener(pinClickListener);
                return;
            }

            // The screen timeout is cancelled once PIN entry starts, so PinDialog isn't
            // interrupted.
            cancelTimeout();
            final Bundle bundle = new Bundle();
            bundle.putInt("pinType", 1);
            bundle.putBoolean("pinEncrypt", false);
            // Only the part of cardData before the first "=" is given to the PIN pad.
            bundle.putString("pinCard", cardData.split("=")[0]);
            bundle.putBoolean("pinBypass", false);
            // PinDialog writes a status into byte 0 and the PIN block into bytes 1 to 8. Byte 0 is
            // preset to 0x03, so if it is left untouched the final branch below is taken and the
            // screen goes home.
            byte[] pinMessage = new byte[9];
            pinMessage[0] = 0x03;
            pinDialog = new PinDialog(KharidActivity.this, false, bundle, 1, pinMessage, pinDialogInterface -> {
                // Status 0x01 leaves the screen as it is. Status 0x00 stores the block and
                // submits. Status 0x02 shows an error dialog and then goes home. Any other status
                // goes home at once.
                if (pinMessage[0] == 0x01) {
                    return;
                } else if (pinMessage[0] == 0x00) {
                    StringBuilder stars = new StringBuilder();
                    pinBlock = HexUtil.bytesToHexRange(pinMessage, 1, pinMessage.length);
                    for (int i = 0; i < 4; i++) {
                        stars.append("*");
                    }
                    // A fixed four stars is shown whatever the PIN length, so the field never
                    // reveals the real length.
                    pinField.setText(stars.toString());
                    OnHideKeyboard(pinField);
                    // Submits directly after a PIN is captured. OnConfirm repeats the field checks
                    // and also requires pinBlock.
                    OnConfirm(null);
                } else if (pinMessage[0] == 0x02) {
                    dismissDialogIfShowing();
                    dialog = DialogFactory.showMessageWithPageIconDialog(KharidActivity.this, getString(R.string.error_in_get_pin), -1, getString(R.string.confirm),
                            view -> {
                                dialog.dismiss();
                                ActivityNavigator.navigateHome(KharidActivity.this);
                            }, true);
                    dialog.show();
                } else {
                    dismissDialogIfShowing();
                    ActivityNavigator.navigateHome(KharidActivity.this);
                }
            });
            AppLogger.debug(KharidActivity.this, "dialog res is: " + pinDialog.getResult());
            SoundPlayer.play(Application.getContext(), R.raw.s_pass);
        }
    };
    private final View.OnClickListener printerCheckListener = this::onPrintNow;

    private void navigateHome() {
        ActivityNavigator.navigateHome(KharidActivity.this);
    }

    private void showCheckPrinterDialog() {
        // The progress dialog is dismissed even when the activity is finishing and no dialog is
        // shown.
        if (!isFinishing()) {
            dialog = DialogFactory.showMessageWithConfirmDialog(KharidActivity.this, getString(R.string.please_check_printer), -1, printerCheckListener, false);
            dialog.show();
        }
        ProgressHelper.getInstance().dismiss();
    }

    /**
     * Used after a reversal receipt fails to print. It goes to the next screen as a reversal with
     * the card data, without printing here.
     */
    private void onCheckPrinterRetry(View view) {
        dialog.dismiss();
        Bundle bundle = new Bundle();
        bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, 1001);
        bundle.putString(TypeFaceActivity.KEY_TRACK2, cardData);
        bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, true);
        ActivityNavigator.navigateWithBundle(KharidActivity.this, bundle);
    }

    /**
     * Yes-button listener for the print-bill prompt. It is only set on dialogs shown after
     * printTimeoutHandler has been created, and it cancels that timer so the automatic choice
     * can't also fire.
     */
    private final View.OnClickListener doPrintListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppLogger.log(KharidActivity.this, "doPrintListener", "KharidActivity");
            printTimeoutHandler.removeCallbacksAndMessages(null);
            if (dialog != null) {
                dialog.dismiss();
            }
            ProgressHelper.getInstance().dismiss();
            doPrint();
        }
    };

    /**
     * Declines the customer receipt. It is also the automatic choice for print mode 1 on timeout
     * and for modes of 4 and above.
     */
    private final View.OnClickListener dontPrintListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppLogger.log(KharidActivity.this, "dontPrintListener", "KharidActivity");
            if (printTimeoutHandler != null) {
                printTimeoutHandler.removeCallbacksAndMessages(null);
            }
            if (dialog != null) {
                dialog.dismiss();
            }
            ProgressHelper.getInstance().dismiss();
            AdviceFlags.setNeedTransactionPrint(false);
            // This test is the exact negation of the one in doPrint's success branch, so both
            // paths send the same cases home and the same cases on to the 1001 screen with advice
            // requested.
            if (!AppPreferences.getInstance().isMerchantPrintBillActive() && Integer.parseInt(response.getRequestId()) <= 500000) {
                ActivityNavigator.navigateHome(KharidActivity.this);
            } else {
                Bundle bundle = new Bundle();
                bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, 1001);
                bundle.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, response);
                bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, false);
                bundle.putBoolean(TypeFaceActivity.KEY_NEED_ADVICE, true);
                bundle.putString(TypeFaceActivity.KEY_TRACK2, cardData);
                bundle.putString(TypeFaceActivity.KEY_PURCHASE_ID, purchaseCode);
                ActivityNavigator.navigateWithBundle(KharidActivity.this, bundle);
            }
        }
    };

    /**
     * Called from print callbacks, so the dialog is posted to the UI thread.
     */
    private void showCheckPrinterAndRetry() {
        AppLogger.log(KharidActivity.this, "showCheckPrinterDialog ", "KharidActivity");
        runOnUiThread(this::showCheckPrinterDialog);
    }

    /**
     * The retry dialog isn't cancelable, so the only way out is the confirm button, which leads to
     * onCheckPrinterRetry.
     */
    private void showPrinterRetryDialog() {
        dialog = DialogFactory.showMessageWithPageIconDialog(KharidActivity.this, getString(R.string.please_check_printer), -1,
                getString(R.string.confirm), view -> onCheckPrinterRetry(view), false);
        dialog.show();
    }

    private void dismissDialogIfShowing() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void playResultSound() {
        // Customer print modes 4, 3 and 1 play the success sound, and every other mode plays a
        // double beep.
        if (AppPreferences.getInstance().getCustomerPrintBillActive() == 4
                || AppPreferences.getInstance().getCustomerPrintBillActive() == 3
                || AppPreferences.getInstance().getCustomerPrintBillActive() == 1) {
            SoundPlayer.play(Application.getContext(), R.raw.s);
        } else {
            SoundPlayer.play(Application.getContext(), R.raw.beep_double);
        }
    }

    private void playBeep() {
        SoundPlayer.play(Application.getContext(), R.raw.beep);
    }

    /**
     * Replaces any earlier timer, so only one 90 000 ms countdown to home runs and each retry
     * starts it again.
     */
    private void startPrintTimeout() {
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
        timeoutHandler = new Handler();
        timeoutHandler.postDelayed(KharidActivity.this::navigateHome, 90000L);
    }

    private void doPrint() {
        AppLogger.log(KharidActivity.this, "doPrintWhenSuccess ", "KharidActivity");
        runOnUiThread(KharidActivity.this::showPrintingDialog);
        // Prints the customer receipt for the successful purchase. A non-zero result opens the
        // check-printer dialog, whose button calls onPrintNow and so loops back here until a print
        // succeeds or the 90 s timer sends the screen home.
        PrintManager.getInstance().printTrToAmountNew(true, true, response, 1001, cardData, null, null, purchaseCode, null, null, null, null, -1, false, new PrintCallback() {
            @Override
            public void onPrintResult(int res) {
                runOnUiThread(() -> ProgressHelper.getInstance().dismiss());
                if (res == 0) {
                    // Stops the go-home timer set by a previous retry, if any.
                    if (timeoutHandler != null) {
                        timeoutHandler.removeCallbacksAndMessages(null);
                    }
                    AdviceFlags.setNeedTransactionPrint(false);
                    SoundPlayer.play(Application.getContext(), R.raw.s_resid);
                    VersionHelper.onPrintSuccess();
                    if (AppPreferences.getInstance().isMerchantPrintBillActive() || Integer.parseInt(response.getRequestId()) > 500000) {
                        Bundle bundle = new Bundle();
                        bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, 1001);
                        bundle.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, response);
                        bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, false);
                        bundle.putBoolean(TypeFaceActivity.KEY_NEED_ADVICE, true);
                        bundle.putString(TypeFaceActivity.KEY_TRACK2, cardData);
                        bundle.putString(TypeFaceActivity.KEY_PURCHASE_ID, purchaseCode);
                        ActivityNavigator.navigateWithBundle(KharidActivity.this, bundle);
                    } else {
                        ActivityNavigator.navigateHome(KharidActivity.this);
                    }
                } else {
                    showCheckPrinterAndRetry();
                }
            }
        });
    }

    /**
     * Sends the reversal on a background thread. The reply comes to reversalCallback, which prints
     * the reversal receipt.
     */
    private void doReversal() {
        AppLogger.log(KharidActivity.this, "doReversal", "KharidActivity");
        runOnUiThread(this::showReversalDialog);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                new ReversalRequest(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1),
                        reversalCallback);
                return null;
            }
        }.execute();
    }

    /**
     * Settles a declined purchase that needs no reversal. The record is marked "S" and both
     * reversal flags are cleared before printing.
     */
    private void handleFailureWithoutReversal() {
        AppLogger.log(KharidActivity.this, "doWhenNotSuccessAndNotReversal", "KharidActivity");
        AdviceFlags.setNeedReversalPrint(false);
        AdviceFlags.setNeedReversal(false);
        TransactionQueries.updateRevSetAndResponse(this, AppPreferences.getInstance().getLastTransactionId(), "S", response.getProcessCode());

        // Customer print modes below 4 print a failure receipt. Mode 4 (voice only) goes home with
        // no receipt.
        if (AppPreferences.getInstance().getCustomerPrintBillActive() < 4) {
            runOnUiThread(KharidActivity.this::showPrintingAfterFailure);
            PrintManager.getInstance().printTrToAmountNew(false, true, response, 1001,
                    cardData, null, null, purchaseCode, null, null, null, null, -1, false, new PrintCallback() {
                        @Override
                        public void onPrintResult(int res) {
                            // Whatever the print result, the callback continues to the 1001 screen
                            // with advice turned off, so a failed failure-receipt print is not
                            // retried.
                            if (res == 0) {
                                SoundPlayer.play(Application.getContext(), R.raw.s_resid);
                                VersionHelper.onPrintSuccess();
                            }
                            runOnUiThread(() -> ProgressHelper.getInstance().dismiss());
                            Bundle bundle = new Bundle();
                            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, 1001);
                            bundle.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, response);
                            bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, false);
                            bundle.putBoolean(TypeFaceActivity.KEY_NEED_ADVICE, false);
                            bundle.putString(TypeFaceActivity.KEY_TRACK2, cardData);
                            bundle.putString(TypeFaceActivity.KEY_PURCHASE_ID, purchaseCode);
                            ActivityNavigator.navigateWithBundle(KharidActivity.this, bundle);
                        }
                    });

        } else {
            ActivityNavigator.navigateHome(KharidActivity.this);
        }
    }

    /**
     * Marks the record "R" with the response code and keeps both reversal flags set until
     * reversalCallback clears them.
     */
    private void handleFailureWithReversal() {
        AppLogger.log(KharidActivity.this, "doWhenNotSuccessAndReversal", "KharidActivity");
        AdviceFlags.setNeedReversalPrint(true);
        AdviceFlags.setNeedReversal(true);
        TransactionQueries.updateRevSetAndResponse(this, AppPreferences.getInstance().getLastTransactionId(), "R", response.getProcessCode());
        doReversal();
    }

    /**
     * Counts the successful transaction, then sends the advice on a background thread.
     * adviceCallback then decides how the customer receipt is handled.
     */
    private void handleSuccess() {
        AppLogger.log(KharidActivity.this, "doWhenSuccess", "KharidActivity");
        long counter = AppPreferences.getInstance().getTransactionCount();
        AppPreferences.getInstance().setTransactionCount(counter + 1);
        runOnUiThread(KharidActivity.this::showAdviceDialog);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                new AdviceRequest(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1),
                        response.getRequestId(), response.getReceiptText(),
                        response.getCurrency(), 2112, adviceCallback);
                return null;
            }
        }.execute();
    }

    /**
     * Final check and send. It can be reached from the PIN dialog or as a view click, and every
     * failed check re-enables the PIN field so the user can try again.
     */
    public void OnConfirm(View v) {
        AppLogger.log(KharidActivity.this, "OnConfirm", "KharidActivity");
        AppLogger.debug(this, "OnConfirm");
        if (!NetworkUtil.isNetworkAvailable(Application.getContext())) {
            dialog = DialogFactory.showMessageWithPageIconDialog(KharidActivity.this, getString(R.string.not_connected_message), -1, getString(R.string.confirm),
                    view -> dismissNotConnectedDialog(view), true);
            dialog.show();
            pinField.setClickable(true);
            pinField.setEnabled(true);
            pinField.setOnClickListener(pinClickListener);
            return;
        }
        AppLogger.debug(this, "OnConfirm1");
        int printState = PrintManager.getInstance().getPrintState();
        AppLogger.info(this, "Print Res is : " + printState);
        if (PrintManager.getInstance().getPrintState() != 0) {
            dialog = DialogFactory.showMessageWithPageIconDialog(KharidActivity.this, PrintManager.getInstance().getPrinterStateMessage(printState), -1, getString(R.string.confirm),
                    view -> dismissPrinterErrorDialog(view), true);
            dialog.show();
            pinField.setClickable(true);
            pinField.setEnabled(true);
            pinField.setOnClickListener(pinClickListener);
            return;
        }
        AppLogger.debug(this, "OnConfirm2");
        if (hasPurchaseId) {
            // In REQUEST_CODE_3005_ALT mode a 30-character id is shown formatted but sent raw. In
            // other modes both values are the entered id.
            if (transactionType == TypeFaceActivity.REQUEST_CODE_3005_ALT) {
                purchaseId = initialPurchaseId;
                purchaseCode = formatPurchaseId(purchaseId);
            } else {
                purchaseId = PersianUtils.toLatinDigits(purchaseIdField.getText().toString());
                purchaseCode = purchaseId;
            }
            if (!Validator.isNotEmpty(purchaseId)) {
                dialog = DialogFactory.showMessageWithPageIconDialog(KharidActivity.this, getString(R.string.please_insert_purchase_id), -1, getString(R.string.confirm),
                        view -> dismissMissingPurchaseIdDialog(view), true);
                dialog.show();
                pinField.setClickable(true);
                pinField.setEnabled(true);
                pinField.setOnClickListener(pinClickListener);
                return;
            }
        }
        amount = PersianUtils.toLatinDigits(amountField.getText().toString()).replace(",", "");
        AppLogger.debug(this, "OnConfirm3");
        if (!Validator.isValidLongNumber(amount)) {
            dialog = DialogFactory.showMessageWithPageIconDialog(KharidActivity.this, getString(R.string.amount_input_message), -1, getString(R.string.confirm),
                    view -> dismissMissingAmountDialog(view), true);
            dialog.show();
            pinField.setClickable(true);
            pinField.setEnabled(true);
            pinField.setOnClickListener(pinClickListener);
            return;
        }
        long amountValue = Long.parseLong(amount);
        if (amountValue < 1000 || amountValue > 1000000000) {
            dialog = DialogFactory.showMessageWithPageIconDialog(KharidActivity.this, getString(R.string.amount_range_error_message,
                            PersianUtils.toPersianDigits(PersianUtils.formatNumber("1000")),
                            PersianUtils.toPersianDigits(PersianUtils.formatNumber("1000000000"))),
                    -1, getString(R.string.confirm), view -> dismissAmountRangeDialog(view), true);
            dialog.show();
            pinField.setClickable(true);
            pinField.setEnabled(true);
            pinField.setOnClickListener(pinClickListener);
            return;
        }
        AppLogger.debug(this, "OnConfirm4");
        // A purchase is never sent without a PIN block.
        if (!Validator.isNotEmpty(pinBlock)) {
            dialog = DialogFactory.showMessageWithPageIconDialog(KharidActivity.this, getString(R.string.pin_input_message), -1, getString(R.string.confirm),
                    view -> dismissMissingPinDialog(view), true);
            dialog.show();
            pinField.setClickable(true);
            pinField.setEnabled(true);
            pinField.setOnClickListener(pinClickListener);
            return;
        }
        cancelTimeout();
        AppLogger.debug(this, "OnConfirm5");
        // The progress dialog stays up until onResult or onError dismisses it.
        ProgressHelper.getInstance().show(KharidActivity.this, getString(R.string.purchase_transaction_message), false);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The id-bearing request is used only when hasPurchaseId is set. The purchase-id
                // value itself goes only to this overload.
                if (hasPurchaseId) {
                    new PurchaseRequest(AppPreferences.getInstance().getIpAddress(-1),
                            AppPreferences.getInstance().getIpPort(-1), amount, pinBlock, cardData,
                            KharidActivity.this, purchaseId, false, null);
                } else {
                    new PurchaseRequest(AppPreferences.getInstance().getIpAddress(-1),
                            AppPreferences.getInstance().getIpPort(-1), amount, pinBlock, cardData,
                            KharidActivity.this, false, null);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Reply to the reversal request. needReversal is cleared only when the code is not pending,
     * and needReversalPrint is cleared only after a successful reversal print.
     */
    private final ResultCallback reversalCallback = new ResultCallback() {
        @Override
        public void onResult(final PaymentMessage pnaResponse) {
            AppLogger.info(this, "reversal response code is:" + pnaResponse.getProcessCode());
            AppLogger.log(KharidActivity.this, "reversal onGetData", "KharidActivity");
            if (!PaymentCodes.isPendingCode(pnaResponse.getProcessCode())) {   // reversal response code is not pending then reversal doesn't needed
                AdviceFlags.setNeedReversal(false);
            }
            runOnUiThread(() -> showPrintingAfterFailure());
            // With the printer not ready, no print is tried and the retry dialog is shown at once.
            if (PrintManager.getInstance().getPrintState() == 0) {
                PrintManager.getInstance().printReversal(true, new PrintCallback() {
                    @Override
                    public void onPrintResult(final int res) {
                        runOnUiThread(() -> ProgressHelper.getInstance().dismiss());
                        if (res == 0) {
                            VersionHelper.onPrintSuccess();
                            AdviceFlags.setNeedReversalPrint(false);
                            final Bundle bundle = new Bundle();
                            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, 1001);
                            bundle.putString(TypeFaceActivity.KEY_TRACK2, cardData);
                            bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, true);
                            ActivityNavigator.navigateWithBundle(KharidActivity.this, bundle);
                        } else {
                            runOnUiThread(() -> showPrinterRetryDialog());
                        }
                    }
                });
            } else {
                runOnUiThread(() -> {
                    showPrinterRetryDialog();
                    ProgressHelper.getInstance().dismiss();
                });
            }
        }

        @Override
        public void onError(Exception e, String result) {
            AppLogger.log(KharidActivity.this, "reversal onGetError " + result, "KharidActivity");
            runOnUiThread(() -> showPrintingAfterFailure());
            if (PrintManager.getInstance().getPrintState() == 0) {
                PrintManager.getInstance().printReversal(true, new PrintCallback() {
                    @Override
                    public void onPrintResult(final int res) {
                        runOnUiThread(() -> ProgressHelper.getInstance().dismiss());
                        if (res == 0) {
                            VersionHelper.onPrintSuccess();
                            AdviceFlags.setNeedReversalPrint(false);
                            final Bundle bundle = new Bundle();
                            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, 1001);
                            bundle.putString(TypeFaceActivity.KEY_TRACK2, cardData);
                            bundle.putBoolean(TypeFaceActivity.KEY_IS_REVERSAL, true);
                            ActivityNavigator.navigateWithBundle(KharidActivity.this, bundle);
                        } else {
                            runOnUiThread(() -> showPrinterRetryDialog());
                        }
                    }
                });
            } else {
                runOnUiThread(() -> {
                    showPrinterRetryDialog();
                    ProgressHelper.getInstance().dismiss();
                });
            }
        }
    };

    /**
     * Reply to the advice request. Both outcomes take the same receipt path: a request id above
     * 500000 prints at once, one at or below it asks with a timed dialog, and modes of 4 and above
     * decline.
     */
    private final ResultCallback adviceCallback = new ResultCallback() {
        @Override
        public void onResult(PaymentMessage pnaResponse) {
            AppLogger.info(this, "advice response code is:" + pnaResponse.getProcessCode());
            AppLogger.log(KharidActivity.this, "advice onGetData", "KharidActivity");
            runOnUiThread(() -> dismissProgress());
            // needAdvice stays set only for a pending code, so the advice can be sent again later.
            if (!PaymentCodes.isPendingCode(pnaResponse.getProcessCode())) {
                AdviceFlags.setNeedAdvice(false);
            }
            // Long.parseLong here, like Integer.parseInt in the listeners, requires a numeric
            // request id.
            AppLogger.log(KharidActivity.this, "advice onGetData pnamessage amount = " + response.getRequestId(), "KharidActivity");
            if (AppPreferences.getInstance().getCustomerPrintBillActive() < 4) {
                if (Long.parseLong(response.getRequestId()) > 500000L) {
                    doPrint();
                } else {
                    // The screen timeout is cancelled so the prompt is governed only by
                    // printTimeoutHandler.
                    cancelTimeout();
                    AppLogger.log(KharidActivity.this, "advice onGetData amount less than 500000", "KharidActivity");
                    printTimeoutHandler = new Handler(Looper.getMainLooper());
                    AppLogger.log(KharidActivity.this, "advice onGetData PrintDiaogTimeOutHandler", "KharidActivity");
                    // The wait is 10 000 ms for customer print mode 1 and the configured timeout
                    // otherwise. On expiry mode 1 skips the receipt and all other modes print it.
                    printTimeoutHandler.postDelayed(() -> dismissAndProceed(), AppPreferences.getInstance().getCustomerPrintBillActive() == 1 ? 10000L : AppPreferences.getInstance().getTimeOut());
                    runOnUiThread(() -> showPrintBillDialog());
                }
            } else {
                // Customer print mode 4 (voice only) never prints the customer receipt.
                dontPrintListener.onClick(null);
            }
        }

        @Override
        public void onError(Exception e, String result) {
            runOnUiThread(() -> dismissProgressAfterFailure());
            AppLogger.log(KharidActivity.this, "advice onGetError " + result, "KharidActivity");
            AppLogger.log(KharidActivity.this, "advice onGetData pnamessage amount = " + response.getRequestId(), "KharidActivity");
            if (AppPreferences.getInstance().getCustomerPrintBillActive() < 4) {
                if (Long.parseLong(response.getRequestId()) > 500000L) {
                    doPrint();
                } else {
                    cancelTimeout();
                    AppLogger.log(KharidActivity.this, "advice onGetData amount less than 500000", "KharidActivity");
                    printTimeoutHandler = new Handler(Looper.getMainLooper());
                    AppLogger.log(KharidActivity.this, "advice onGetData PrintDiaogTimeOutHandler", "KharidActivity");
                    // Same timing as in onResult: 10 000 ms for print mode 1, otherwise the
                    // configured timeout.
                    printTimeoutHandler.postDelayed(() -> dismissAndProceedTimeout(), AppPreferences.getInstance().getCustomerPrintBillActive() == 1 ? 10000L
                            : AppPreferences.getInstance().getTimeOut());
                    runOnUiThread(() -> showPrintBillDialogWithCode());
                }
            } else {
                dontPrintListener.onClick(null);
            }
        }

        private void dismissProgressAfterFailure() {
            ProgressHelper.getInstance().dismiss();
        }

        // Prompt shown after an advice reply. It passes purchaseId for display, whereas the
        // error-path prompt passes purchaseCode.
        private void showPrintBillDialog() {
            dialog = DialogFactory.showDetailsConfirmDialog(KharidActivity.this, getString(R.string.do_you_want_print_bill),
                    getString(R.string.yes), getString(R.string.no), -1, doPrintListener,
                    dontPrintListener, false, response, purchaseId, cardData);
            dialog.show();
            dialog.findViewById(R.id.confirm).requestFocus();
            // Enter or Back clicks the dialog's confirm view, and the listener then removes itself
            // so a held key can't click twice. Returning false lets the key's default handling
            // still run.
            dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
                AppLogger.debug(KharidActivity.this, "onKey=" + keyCode);
                if (dialog != null && dialog.findViewById(R.id.confirm) != null) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        dialog.findViewById(R.id.confirm).callOnClick();
                        dialog.setOnKeyListener(null);
                    }
                }
                return false;
            });
        }

        // Prompt shown after an advice error. Only Enter triggers the confirm view, so Back is
        // left to the dialog's default handling.
        private void showPrintBillDialogWithCode() {
            dialog = DialogFactory.showDetailsConfirmDialog(KharidActivity.this, getString(R.string.do_you_want_print_bill),
                    getString(R.string.yes), getString(R.string.no), -1, doPrintListener,
                    dontPrintListener, false, response, purchaseCode, cardData);
            dialog.show();
            dialog.findViewById(R.id.confirm).requestFocus();
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    AppLogger.debug(KharidActivity.this, "onKey=" + keyCode);
                    if (dialog != null && dialog.findViewById(R.id.confirm) != null) {
                        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                            dialog.findViewById(R.id.confirm).callOnClick();
                            dialog.setOnKeyListener(null);
                        }
                    }
                    return false;
                }
            });
        }

        private void dismissProgress() {
            ProgressHelper.getInstance().dismiss();
        }

        // Timer action for the prompt. Print mode 1 declines the receipt and every other mode
        // prints it, dismissing the prompt first either way.
        private void dismissAndProceed() {
            if (dialog != null) {
                dialog.dismiss();
            }
            if (AppPreferences.getInstance().getCustomerPrintBillActive() == 1) {
                dontPrintListener.onClick(null);
            } else {
                doPrint();
            }
        }

        // Timer action for the error-path prompt, with the same choice as dismissAndProceed.
        private void dismissAndProceedTimeout() {
            if (dialog != null) {
                dialog.dismiss();
            }
            if (AppPreferences.getInstance().getCustomerPrintBillActive() == 1) {
                dontPrintListener.onClick(null);
            } else {
                doPrint();
            }
        }
    };
}
