package pin;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pos.sdk.security.POIHsmManage;

import app.settings.AppPreferences;
import ir.co.meldavo.pos.R;
import logging.AppLogger;

/**
 * The PIN entry dialog of the payment screens. It opens as soon as it is made. The person types
 * the card's PIN and confirms; the PIN pad (POIHsmManage) turns it into the 8-byte PIN block of
 * the card under the PIN key that logon loaded. The outcome goes into the caller's 9-byte buffer
 * before the dismiss listener runs: byte 0 is the status (0x00 PIN block in bytes 1 to 8, 0x01
 * cancelled by the person, 0x02 the PIN pad failed, for example no PIN key) and stays as the
 * caller set it when the screen cancels the entry through POIHsmManage.PedCancelPinBlock.
 *
 * The bundle carries "pinType" (1: online PIN, the only kind this terminal makes) and "pinCard"
 * (the card number, track 2 before '=').
 */
public class PinDialog extends Dialog {

    public static final byte STATUS_OK = 0x00;
    public static final byte STATUS_CANCELLED = 0x01;
    public static final byte STATUS_ERROR = 0x02;

    public static final String KEY_PIN_TYPE = "pinType";
    public static final String KEY_PIN_CARD = "pinCard";

    private static final int PIN_TYPE_ONLINE = 1;
    private static final int MIN_PIN_LENGTH = 4;

    /** Set by a screen that serves another app's payment request. */
    public boolean externalRequest;

    private final byte[] result;
    private final String pan;
    private final int pinType;
    private final int keySystem;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private EditText pinInput;

    /**
     * @param cancelOnTouchOutside whether a touch outside the dialog cancels it
     * @param bundle               the PIN request: "pinType" and "pinCard"
     * @param keySystem            the PIN pad's key system: 1, the PIN keys that logon writes
     *                             (the only one this terminal has)
     * @param result               9 bytes: the status byte, then the PIN block
     * @param onDismiss            runs when the dialog closes, after result is written
     */
    public PinDialog(Activity activity, boolean cancelOnTouchOutside, Bundle bundle, int keySystem, byte[] result,
                     DialogInterface.OnDismissListener onDismiss) {
        super(activity);
        this.result = result;
        this.keySystem = keySystem;
        this.pan = bundle.getString(KEY_PIN_CARD, "");
        this.pinType = bundle.getInt(KEY_PIN_TYPE, PIN_TYPE_ONLINE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_pin);
        setCanceledOnTouchOutside(cancelOnTouchOutside);
        setOnCancelListener(dialog -> finish(STATUS_CANCELLED, null));
        setOnDismissListener(dialog -> {
            POIHsmManage.getDefault().PedEndPinEntry();
            if (onDismiss != null) {
                onDismiss.onDismiss(dialog);
            }
        });
        initViews();
        POIHsmManage.getDefault().PedStartPinEntry(() -> mainHandler.post(this::dismiss));
        show();
    }

    /** The status byte as it is now. */
    public int getResult() {
        return result[0];
    }

    private void initViews() {
        TextView cardView = findViewById(R.id.pin_card);
        if (pan.length() >= 10) {
            cardView.setText(getContext().getString(R.string.pin_dialog_card,
                    pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4)));
        }
        pinInput = findViewById(R.id.pin_input);
        Button confirm = findViewById(R.id.pin_confirm);
        Button cancel = findViewById(R.id.pin_cancel);
        confirm.setOnClickListener(this::onConfirm);
        cancel.setOnClickListener(view -> finish(STATUS_CANCELLED, null));
    }

    private void onConfirm(View view) {
        String pin = pinInput.getText().toString().trim();
        if (pin.length() < MIN_PIN_LENGTH || !TextUtils.isDigitsOnly(pin)) {
            pinInput.setError(getContext().getString(R.string.pin_dialog_short));
            return;
        }
        if (pinType != PIN_TYPE_ONLINE || keySystem != 1) {
            AppLogger.warn(this, "unsupported PIN type " + pinType + " / key system " + keySystem);
            finish(STATUS_ERROR, null);
            return;
        }
        byte[] pinBlock = new byte[8];
        int ret = POIHsmManage.getDefault().PedGetPinBlock(pinKeyIndex(), pin, pan, pinBlock);
        pinInput.setText("");
        if (ret != 0) {
            AppLogger.warn(this, "PIN block failed: " + ret + (externalRequest ? " (external request)" : ""));
            finish(STATUS_ERROR, null);
            return;
        }
        finish(STATUS_OK, pinBlock);
    }

    /** Logon keeps the PIN key of switch type 1 at index 2 and that of the others at index 1. */
    private int pinKeyIndex() {
        return AppPreferences.getInstance().getSwitchType() == 1 ? 2 : 1;
    }

    private void finish(byte status, byte[] pinBlock) {
        result[0] = status;
        if (pinBlock != null) {
            System.arraycopy(pinBlock, 0, result, 1, Math.min(pinBlock.length, result.length - 1));
        }
        if (isShowing()) {
            dismiss();
        }
    }
}
