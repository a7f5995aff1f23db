/*
 * Runs the balance inquiry screen for a card whose track data arrives in the launching intent. A
 * tap on the password field, or the Enter key, opens a PinDialog. When that dialog reports an
 * entered PIN, the PIN is stored as hex and OnConfirm checks the network and the PIN, then builds
 * a BalanceRequest on a background thread with this activity as its ResultCallback. onError shows
 * an error dialog that leads back, while onResult plays a tone chosen by process code and forwards
 * the reply, the card data and type 1002 to the result screen. A repeating handler animates the
 * fee notice until onDestroy clears it.
 */
package ir.co.meldavo.pos.view.mande;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import callback.ResultCallback;
import app.dialogs.DialogFactory;
import app.encoding.PersianUtils;
import logging.AppLogger;
import pos.message.HexUtil;
import pos.message.PaymentMessage;
import navigation.ActivityNavigator;
import pin.PinDialog;
import app.settings.AppPreferences;
import sound.SoundPlayer;
import app.transaction.BalanceRequest;
import app.ui.ProgressHelper;
import app.util.NetworkUtil;
import app.util.Validator;

import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.TimeoutActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

/**
 * Handle mande operation for balance information
 * 1. Ask user to enter the card pin
 * 2. call BalanceRequest to send balance request message
 * 3. show result
 */
public class MandeActivity extends TimeoutActivity implements ResultCallback {
    /**
     * Created anew on each click of the password field; its outcome arrives through onPinResult.
     */
    private PinDialog pinDialog;
    /**
     * Holds whichever message dialog was shown last; each new message replaces it, and the dismiss
     * handlers close whatever it points to.
     */
    private Dialog dialog;
    /**
     * Raw track data from the KEY_TRACK2 extra; the part before the first '=' is used as the card
     * number for the PIN dialog, and the whole value is passed on to the result screen.
     */
    private String pan;
    /**
     * Hex text of the PIN bytes; it stays null until the PIN dialog reports success, and OnConfirm
     * refuses to send while it is empty.
     */
    private String pin;
    private TextView karmozdView;
    private YoYo.YoYoString tadaAnimation;
    private EditText passField;
    /**
     * Runs blinkRunnable on the main thread; onDestroy removes all of its pending posts.
     */
    private Handler handler3;
    /* replays the tada animation on the fee message every 5 seconds */
    private final Runnable blinkRunnable = new Runnable() {

        private void playTadaAnimation() {
            tadaAnimation = YoYo.with(Techniques.Tada).duration(700).playOn(karmozdView);
        }

        @Override
        public void run() {
            runOnUiThread(this::playTadaAnimation);
            // The runnable posts itself again, so the animation keeps repeating until onDestroy
            // clears handler3; the first run is posted 1 s after initUi.
            handler3.postDelayed(blinkRunnable, 5000);
        }
    };

    /**
     * Closes the current message dialog only when one exists and is showing, so it can be called
     * before any dialog has been made.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /* keeps only the last four digits of a card number for logging */
    private static String maskCardNumber(String cardNumber) {
        // For example "123456789" gives "****6789"; null, or four or fewer characters, gives only
        // "****" so short values are never shown.
        if (cardNumber == null || cardNumber.length() <= 4) {
            return "****";
        }
        return "****" + cardNumber.substring(cardNumber.length() - 4);
    }


    private void initToolbar() {
        AppLogger.log("", "initToolbar");
        setupToolbarIcon(toolbar, R.drawable.ic_mande);
        setToolbarTitle(getString(R.string.main_menu_mande));
        setupBackButton(toolbar);
    }

    private void initUi() {
        AppLogger.log("", "initUi");
        // Starts the screen timeout from TimeoutActivity; OnConfirm cancels it once a request is
        // about to be sent.
        startTimeout();
        karmozdView = findViewById(R.id.tv_karmozd_message);
        karmozdView.setText(PersianUtils.toPersianDigits(getString(R.string.mande_karmozd_message)));
        passField = findViewById(R.id.et_pass);
        // The field is made unfocusable so a tap reaches passClickListener, which opens the PIN
        // dialog, instead of opening a keyboard.
        passField.setOnClickListener(passClickListener);
        passField.setFocusable(false);
        passField.setFocusableInTouchMode(false);
        handler3 = new Handler();
        handler3.postDelayed(blinkRunnable, 1000);
        initToolbar();
    }

    private void dismissNotConnectedDialog(View v) {
        dialog.dismiss();
    }

    private void dismissPinRequiredDialog(View v) {
        dialog.dismiss();
    }

    /**
     * Used by the balance error dialog, so closing that dialog also leaves this screen.
     */
    private void dismissBalanceErrorAndLogout(View v) {
        dialog.dismiss();
        ActivityNavigator.navigateBack(this);
    }

    private void showBalanceError() {
        ProgressHelper.getInstance().dismiss();
        dialog = DialogFactory.showMessageWithPageIconDialog(MandeActivity.this,
                this.getString(R.string.get_balance_error),
                -1,
                this.getString(R.string.confirm),
                this::dismissBalanceErrorAndLogout,
                false);
        dialog.show();
    }

    /**
     * Called by onPinResult once a PIN is entered; checks run in order, network first and then a
     * non-empty PIN, and each failing check shows a dialog and returns without sending.
     */
    public void OnConfirm(View view) {
        AppLogger.log("", "OnConfirm");
        if (!NetworkUtil.isNetworkAvailable(Application.getAppContext())) {
            dialog = DialogFactory.showMessageWithPageIconDialog(MandeActivity.this,
                    this.getString(R.string.not_connected_message),
                    -1,
                    this.getString(R.string.confirm),
                    this::dismissNotConnectedDialog,
                    true);
            dialog.show();
            return;
        }

        if (!Validator.isNotEmpty(pin)) {
            dialog = DialogFactory.showMessageWithPageIconDialog(MandeActivity.this,
                    this.getString(R.string.pin_input_message),
                    -1,
                    this.getString(R.string.confirm),
                    this::dismissPinRequiredDialog,
                    true);
            dialog.show();
            return;
        }
        // The timeout is stopped before the request so it does not fire while the progress dialog
        // waits for the reply.
        cancelTimeout();
        ProgressHelper.getInstance().show(MandeActivity.this, getString(R.string.in_balance_transaction), false);
        // The request is built off the main thread. This activity is its callback, so the outcome
        // comes back through onResult or onError.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                new BalanceRequest(AppPreferences.getInstance().getIpAddress(-1),
                        AppPreferences.getInstance().getIpPort(-1),
                        pin,
                        pan,
                        MandeActivity.this);
                return null;
            }
        }.execute();
    }

    @Override
    public void onError(Exception e, String s) {
        AppLogger.log("", "onGetError");
        SoundPlayer.play(Application.getAppContext(), R.raw.beep);
        runOnUiThread(this::showBalanceError);
    }

    @Override
    public void onResult(PaymentMessage m) {
        AppLogger.log("", "onGetData");
        // The process code is logged as received, so any format reaches the result screen.
        AppLogger.log(this, "code is :" + m.getProcessCode() + " pna rrn is:" + m.getCurrency());
        ProgressHelper.getInstance().dismiss();
        // A process code of "00", in any case, gets the double beep and anything else the single
        // beep; either way the reply is forwarded.
        if (m.getProcessCode().equalsIgnoreCase("00")) {
            SoundPlayer.play(Application.getAppContext(), R.raw.beep_double);
        } else {
            SoundPlayer.play(Application.getAppContext(), R.raw.beep);
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable(TypeFaceActivity.KEY_PNA_MESSAGE, m);
        // 1002 is the activity type that ResultActivity treats as a balance inquiry when it sets
        // its toolbar.
        bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, 1002);
        bundle.putString(TypeFaceActivity.KEY_TRACK2, pan);
        ActivityNavigator.navigateToResult(MandeActivity.this, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.log("", "onCreate");
        setContentView(R.layout.activity_mande);
        Application.setSessionActive(true);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The card data is read only when the KEY_TRACK2 extra exists; otherwise pan stays null.
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(TypeFaceActivity.KEY_TRACK2)) {
                pan = (String) getIntent().getExtras().get(TypeFaceActivity.KEY_TRACK2);
                // Only "null" or a mask is logged, never the track data itself.
                Log.e("*********", "TRuck2 is= " + (pan == null ? "null" : "****"));
            }
        }
        initUi();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (tadaAnimation != null)
            tadaAnimation.stop();
        if (handler3 != null)
            handler3.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Enter opens the PIN dialog the same way a tap on the password field does; the key event
        // still goes on to the superclass.
        int newKeyCode = event.getKeyCode();
        if (newKeyCode == KeyEvent.KEYCODE_ENTER)
            passField.callOnClick();
        return super.onKeyUp(keyCode, event);
    }

    View.OnClickListener passClickListener = new View.OnClickListener() {
        private void onCloseClicked(View v) {
            dialog.dismiss();
            ActivityNavigator.navigateBack(MandeActivity.this);
        }

        // Reads the status byte in results[0]: 1 does nothing, 0 means a PIN was entered, 2 shows
        // an error dialog whose button leaves the screen, and any other value, including the
        // starting 3, dismisses the dialog and goes back.
        private void onPinResult(byte[] res, DialogInterface dialogInterface) {
            if (res[0] == 1)
                return;
            if (res[0] == 0) {
                /*pin entered*/
                StringBuilder stringBuilder = new StringBuilder();
                // The PIN bytes follow the status byte, so the hex conversion starts at index 1.
                pin = HexUtil.bytesToHexRange(res, 1, res.length);
                // Four asterisks are shown whatever the PIN length, so the field does not reveal
                // it.
                for (int i = 0; i < 4; i++) {
                    stringBuilder.append("*");
                }
                passField.setText(stringBuilder.toString());
                /*hide keypad*/
                OnHideKeyboard(passField);
                // A successful PIN sends the request at once, without a separate confirm tap.
                OnConfirm(null);
            } else if (res[0] == 2) {
                dismissDialog();
                dialog = DialogFactory.showMessageWithPageIconDialog(MandeActivity.this,
                        getString(R.string.error_in_get_pin),
                        -1,
                        getString(R.string.confirm),
                        this::onCloseClicked,
                        true);
                dialog.show();

            } else {
                dismissDialog();
                ActivityNavigator.navigateBack(MandeActivity.this);
            }

        }

        @Override
        public void onClick(View v) {
            AppLogger.log(this, "PAN iS = " + maskCardNumber(pan.split("=")[0]));
            byte[] myTK1 = pan.split("=")[0].getBytes();
            startTimeout();
            Bundle args = new Bundle();
            args.putInt("pinType", 1);
            args.putBoolean("pinEncrypt", false);
            args.putString("pinCard", pan.split("=")[0]);
            args.putBoolean("pinBypass", false);
            // One status byte followed by eight bytes that onPinResult turns into the PIN; the
            // status starts at 3, which onPinResult treats as neither success nor error, so an
            // untouched buffer leads back.
            final byte[] results = new byte[9];
            results[0] = 3;
            pinDialog = new PinDialog(MandeActivity.this,
                    false,
                    args,
                    1,
                    results,
                    dialogInterface -> onPinResult(results, dialogInterface));
            AppLogger.log(MandeActivity.this, "dialog res is: " + pinDialog.getResult());
            SoundPlayer.play(Application.getAppContext(), R.raw.s_pass);

        }
    };
}
