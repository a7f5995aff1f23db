/*
 * Waits for a magnetic card swipe. On a good read, it hands the card's track 2 data to KBActivity,
 * together with the amount, code and product list received from the previous screen. A
 * MagCardReaderThread posts results to cardHandler: message 0 carries the raw bytes and message 1
 * signals a failed read. After most rejections the reader is started again so the next swipe is
 * caught. The same handler also runs the idle timeout, which ends in a dialog that closes the
 * screen. onResume blocks rooted devices and pauses reading while location is off, and a clock and
 * a swinging status label run on their own handlers.
 */
package ir.co.meldavo.pos.view.kalabarg;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import app.terminal.MagCardReaderThread;
import app.dialogs.DialogFactory;
import location.LocationProvider;
import logging.AppLogger;
import app.encoding.PersianUtils;
import app.settings.AppPreferences;
import sound.SoundPlayer;
import app.pos.transaction.TransactionChecks;
import app.util.DeviceRegistry;
import app.util.NetworkUtil;
import version.VersionHelper;

import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.TimeoutActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

public class KBCartActivity extends TimeoutActivity {
    /**
     * Created in onCreate around cardHandler, which receives its results. It is stopped on a
     * successful hand-over, on a root or location block, and in onDestroy.
     */
    private MagCardReaderThread cardReaderHelper;
    private TextView tvStatus;
    private TextView tvDate;
    private Dialog dialog;
    /**
     * Amount and code read from the launching intent and forwarded untouched to KBActivity.
     */
    private String extraInfo, kalabargAmount;
    /**
     * Set when onResume stops the reader because location is off, so that the next resume with
     * location on restarts it once.
     */
    private boolean readerStoppedForLocation;

    private void playBeep() {
        SoundPlayer.play(this, R.raw.beep_cart);
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    Handler dateHandler;
    /**
     * Runs handleCardMessage for reader results. It also carries timeoutRunnable2, which
     * startTimeout and cancelTimeout post and remove here.
     */
    private final Handler cardHandler = new Handler(this::handleCardMessage);
    Handler blinkHandler = new Handler();

    /**
     * Plays a 500 ms swing on the status label and reposts itself every 3000 ms. onResume posts it
     * and onPause removes it, so the loop runs only between resume and pause.
     */
    Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            YoYo.with(Techniques.Swing)
                    .duration(500)
                    .playOn(tvStatus);
            blinkHandler.postDelayed(this, 3000);
        }
    };

    /**
     * Retry button for the function-type-2 dialog. Reading was not restarted when that dialog
     * appeared, so it is restarted here.
     */
    private void retryAfterAppActive(View view) {
        dialog.dismiss();
        startCardReader();
    }

    private void dismissInvalidCardDialog(View view) {
        dialog.dismiss();
    }

    private void dismissDeviceNotConfiguredDialog(View view) {
        dialog.dismiss();
    }

    private void dismissReadFailedDialog(View view) {
        dialog.dismiss();
    }

    private boolean handleCardMessage(Message msg) {

        // Returning false passes the message on to the Handler's own handleMessage, while true
        // marks it handled.
        switch (msg.what) {
            // card read succeeded
            case 0:
                AppLogger.debug(this, "KBCartActivityHandler");
                AppLogger.debug(this, "CardReaderService.CARD_READ_SUCCESS");
                byte[] track2ByteArray = msg.getData().getByteArray("Data");
                if (track2ByteArray != null) {
                    AppLogger.debug(this, "card reader data" + track2ByteArray.length);
                }
                // With function type 2 the app_is_in_active message is shown and the swipe is
                // dropped. Reading resumes only when the user presses the button.
                int funType = AppPreferences.getInstance().getFuncType();
                if (funType == 2) {
                    dialog = DialogFactory.showMessageWithPageIconDialog(KBCartActivity.this, getString(R.string.app_is_in_active),
                            -1, getString(R.string.confirm), this::retryAfterAppActive, false);
                    dialog.show();
                    return false;
                }

                // Clears any dialog left from an earlier rejected swipe before this one is
                // checked.
                if (dialog != null) {
                    dialog.dismiss();
                }

                String track2;
                track2 = decodeTrack2(track2ByteArray);
                AppLogger.info("Track2=>", "track2 length=" + (track2 == null ? 0 : track2.length()));

                // Missing data or fewer than 33 characters after decoding counts as a bad read.
                // The reader restarts at once, so another swipe can be taken while the message is
                // still up.
                if (track2 == null || track2.length() < 33) {
                    dialog = DialogFactory.showMessageWithPageIconDialog(KBCartActivity.this, getString(R.string.error_in_read_cart),
                            -1, getString(R.string.confirm), this::dismissInvalidCardDialog, true);
                    dialog.show();

                    startCardReader();
                    return false;
                }
                playBeep();

                // Device configuration and the network are checked only after the beep, so a
                // readable card is acknowledged even when the purchase cannot go on.
                if (!TransactionChecks.isValidWithoutCode()) {
                    dialog = DialogFactory.showMessageWithConfirmDialog(this, getString(R.string.device_not_configured),
                            -1, this::dismissDeviceNotConfiguredDialog, true);
                    dialog.show();
                    startCardReader();
                    return false;
                }

                if (!NetworkUtil.isNetworkAvailable(Application.getContext())) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    dialog = DialogFactory.showMessageWithIconDialog(KBCartActivity.this, getString(R.string.not_connected_message),
                            R.drawable.ic_no_internet_connection);
                    dialog.show();
                    startCardReader();
                    return false;
                }

                // The product list is copied straight from this activity's own intent; it is not
                // read in onCreate.
                Intent intent = new Intent(this, KBActivity.class);
                intent.putExtra(TypeFaceActivity.KEY_TRACK2, track2);
                intent.putExtra("KEY_KALABARG_AMOUNT", kalabargAmount);
                intent.putExtra(TypeFaceActivity.KEY_KALABARG_CODE, extraInfo);
                intent.putExtra("KEY_PRODUCTS_INFO", getIntent().getSerializableExtra("KEY_PRODUCTS_INFO"));
                startActivity(intent);
                // Reading and the timeout are stopped before finish, so neither can act on this
                // screen after it hands over.
                cardReaderHelper.stopReading();
                cancelTimeout();
                finish();
                AppLogger.info(this, "###### StartActivity End : " + System.currentTimeMillis());
                break;

            // card read failed
            case 1:
                AppLogger.debug(this, "CardReaderService.CARD_READ_FAILED");
                // A failed read shows a message unless the screen is already closing. Either way
                // the idle timer restarts and the reader is rearmed for another swipe.
                if (!isFinishing()) {
                    dialog = DialogFactory.showMessageWithPageIconDialog(KBCartActivity.this, getString(R.string.error_in_read_cart),
                            -1, getString(R.string.confirm), this::dismissReadFailedDialog, true);
                    dialog.show();
                }
                startTimeout();
                startCardReader();
                break;
        }

        return true;
    }

    private void closeAfterRoot(View view) {
        dismissDialog();
        finish();
    }

    private void openLocationSettings(View view) {
        Intent locationSettingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(locationSettingsIntent);
        dialog.dismiss();
    }

    @SuppressLint("SetTextI18n")
    private void initViews() {
        hideToolbar();
        tvStatus = findViewById(R.id.cart_tv_status);
        tvDate = findViewById(R.id.cart_tv_date);
        TextView tvVersion = findViewById(R.id.cart_tv_version);
        TextView tvName = findViewById(R.id.tv_merchant_name);
        TextView tvTerminal = findViewById(R.id.tv_merchant_no);
        TextView tvSwitch = findViewById(R.id.tv_switch_type);

        tvVersion.setText(getString(R.string.version) + VersionHelper.getVersionName(this));

        if (AppPreferences.getInstance().getStoryName(-1) != null)
            tvName.setText(AppPreferences.getInstance().getStoryName(-1));

        if (AppPreferences.getInstance().getTerminalId(-1) != null)
            tvTerminal.setText(PersianUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(-1)));

        // Switch type 0 shows S1 and 1 shows S2. Any other value leaves the label as laid out.
        if (AppPreferences.getInstance().getSwitchType() == 0)
            tvSwitch.setText("S1");
        else if (AppPreferences.getInstance().getSwitchType() == 1)
            tvSwitch.setText("S2");

        tvStatus.setShadowLayer(10, 0, 0, Color.BLACK);

        startDateClock();
    }

    /**
     * Updates the date label 10 ms after start and then every second. onDestroy clears this
     * handler, which ends the loop.
     */
    private void startDateClock() {
        dateHandler = new Handler(getMainLooper());
        dateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String dateText = PersianUtils.getCurrentDateTimeText(Application.getContext());
                tvDate.setText(dateText);
                dateHandler.postDelayed(this, 1000L);
            }
        }, 10L);
    }

    /**
     * Decodes the bytes with the platform default charset and drops every ';', so ";1234=5678?"
     * becomes "1234=5678?". It returns null for null input, which the caller treats as a bad read.
     */
    private String decodeTrack2(byte[] rawData) {
        if (rawData == null) return null;
        String data = new String(rawData);
        data = data.replace(";", "");
        return data;
    }

    void startCardReader() {
        AppLogger.debug(this, "magStripeCardReader");
        cardReaderHelper.startReading();
    }

    /**
     * The button opens the system location settings. Reading stays stopped until a later onResume
     * finds location on.
     */
    public void showLocationAlert() {
        dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.location_alert),
                -1, getString(R.string.confirm), this::openLocationSettings, false);
        dialog.show();
    }

    /**
     * Removes the timeout that startTimeout posted on cardHandler before the base class cancels
     * its own.
     */
    @Override
    public void cancelTimeout() {
        cardHandler.removeCallbacks(timeoutRunnable2);
        super.cancelTimeout();
    }

    /**
     * Replaces the base timer by posting the timeout on cardHandler after idleTimeoutMillis. Any
     * pending one is removed first, so repeated calls restart the wait instead of stacking.
     */
    @Override
    public void startTimeout() {
        cardHandler.removeCallbacks(timeoutRunnable2);
        cardHandler.postDelayed(timeoutRunnable2, idleTimeoutMillis);
    }

    @Override
    public void onBackPressed() {
        dismissDialog();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart_kb);
        AppLogger.info(this, "KBCartActivity");
        // Amount and code are read only when extras exist; otherwise they stay null and are
        // forwarded as null.
        if (getIntent().getExtras() != null) {
            kalabargAmount = getIntent().getExtras().getString("KEY_KALABARG_AMOUNT");
            extraInfo = getIntent().getExtras().getString(TypeFaceActivity.KEY_KALABARG_CODE);
        }
        // Fine and coarse location are requested separately, with request codes 1002 and 1003.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1002);

        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1003);
        }
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(getToolbar());
        initViews();

        // The reader must exist before onResume, which may stop or restart it.
        cardReaderHelper = new MagCardReaderThread(cardHandler);
        startCardReader();

        startTimeout();

    }

    @Override
    protected void onDestroy() {
        AppLogger.debug(this, "onDestroy");
        cancelTimeout();
        // Stops the clock loop so it no longer updates a destroyed screen. The reader is stopped
        // after the base onDestroy.
        dateHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
        cardReaderHelper.stopReading();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen and still reaches the base handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_HOME) {

            // Only a tracked, uncanceled press is consumed
            if ((event.getFlags() & KeyEvent.FLAG_TRACKING) == KeyEvent.FLAG_TRACKING
                    && !event.isCanceled()) {

                AppLogger.debug(this, "onKeyUp KEYCODE_HOME");

                return true;
            }

        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLogger.debug(this, "onPause");
        blinkHandler.removeCallbacks(blinkRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppLogger.debug(this, "onResume");
        //check root
        if (DeviceRegistry.isRooted()) {
            dismissDialog();
            dialog = DialogFactory.showMessageWithConfirmDialog(KBCartActivity.this, getString(R.string.root_error_messsage), -1, this::closeAfterRoot,
                    false);
            dialog.show();
            cardReaderHelper.stopReading();
            cancelTimeout();
            return;
        }

        // While location is off, each resume stops reading and shows the settings alert again.
        if (!LocationProvider.isLocationEnabled(this)) {
            showLocationAlert();
            cardReaderHelper.stopReading();
            readerStoppedForLocation = true;
        } else if (readerStoppedForLocation) {
            readerStoppedForLocation = false;
            startCardReader();
        }

        blinkHandler.post(blinkRunnable);
        // Reached only when the device is not rooted; the in-transaction flag is cleared here.
        Application.setInTransaction(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLogger.debug(this, "onStop");
    }

    /**
     * Does nothing if the screen is already closing. Otherwise it shows a dialog that cannot be
     * cancelled, so its button, which also closes the screen, is the only way out.
     */
    Runnable timeoutRunnable2 = new Runnable() {
        @Override
        public void run() {

            if (isFinishing()) {
                return;
            }
            dialog = DialogFactory.showMessageWithPageIconDialog(KBCartActivity.this, getString(R.string.iap_timeout),
                    -1, getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            finish();
                        }
                    }, true);
            dialog.setCancelable(false);
            dialog.show();
        }
    };
}
