package ir.co.meldavo.pos.controller.receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.pos.transaction.TransactionCodes;
import app.settings.AppPreferences;
import app.transaction.AdviceRequest;
import app.transaction.LogOnTransaction;
import app.transaction.ReversalRequest;

import ir.co.meldavo.pos.MainActivity;
import ir.co.meldavo.pos.R;

import java.util.List;

import logging.AppLogger;

import pos.message.PaymentCodes;
import pos.message.PaymentMessage;

import device.DeviceInfo;
import callback.ResultCallback;

import statusstore.AdviceFlags;

import util.time.TimeRange;

/**
 * Receiver for starting application after device boot up.
 */
public class BootReceiver extends BroadcastReceiver {

    /**
     * Clears the advice flag only for a reply whose process code is not pending. Errors are traced
     * and leave the flag set.
     */
    private final ResultCallback adviceCallback = new ResultCallback() {

        @Override
        public void onGetData(PaymentMessage response) {
            AppLogger.trace(BootReceiver.this, "AdviceOnGetData", "BootReceiver");
            if (!PaymentCodes.isPendingCode(response.getProcessCode())) {
                AdviceFlags.setNeedAdvice(false);
            }
        }

        @Override
        public void onGetError(Exception exception, String code) {
            AppLogger.trace(BootReceiver.this, "AdviceOnGetError" + code, "BootReceiver");
        }
    };
    
    /**
     * Clears the reversal flag only for a reply whose process code is not pending. Errors are
     * traced and leave the flag set.
     */
    private final ResultCallback reversalCallback = new ResultCallback() {

        @Override
        public void onGetData(PaymentMessage response) {
            AppLogger.trace(BootReceiver.this, "reversalOnGetData", "BootReceiver");
            if (!PaymentCodes.isPendingCode(response.getProcessCode())) {
                AdviceFlags.setNeedReversal(false);
            }
        }

        @Override
        public void onGetError(Exception exception, String code) {
            AppLogger.trace(BootReceiver.this, "reversalOnGetError" + code, "BootReceiver");
        }
    };

    private void sendPendingAdvice() {
        if (AdviceFlags.isNeedAdvice()) {
            requestAdvice();
        }
    }

    private void sendPendingReversal() {
        if (AdviceFlags.isNeedReversal()) {
            AppLogger.trace(this, "NeedReversal", "BootReceiver");
            requestReversal();
        }
    }

    /**
     * Creates the channel only on Android Q and later, the same condition as its caller. Creating
     * a channel whose ID already exists does not add a second one.
     */
    private void createNotificationChannel2(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String CHANNEL_ID = "BootBroadcastReceiverChannel";

            String name = "\u202b" + context.getString(R.string.app_name);
            String description = "\u202b\u0628\u0627\u0632 \u06a9\u0631\u062f\u0646 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new
                    NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            // Android reads this as alternating off/on durations in milliseconds, starting with a
            // wait: 100 ms wait, 200 ms vibrate, 300 ms wait, and so on.
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            NotificationManager notificationManager = context
                    .getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

        }
    }
    
    
    /**
     * Sends the stored advice on a background thread. An exception is only printed, so the
     * need-advice flag stays set for a later attempt.
     */
    private void requestAdvice() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    DeviceInfo info = new DeviceInfo();
                    AdviceRequest adviceRequest = new AdviceRequest(AppPreferences.getInstance().getMerchantCode(-1), AppPreferences.getInstance().getTerminalCode(-1), info.getReference(), AppPreferences.getInstance().getLastTransactionData(), "", TransactionCodes.codeToTransactionType(info.getTransactionCode()), adviceCallback);

                } catch (Exception exp) {
                    exp.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    /**
     * Sends a reversal for the stored terminal code in the background. On an exception the
     * need-reversal flag stays set.
     */
    private void requestReversal() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    new ReversalRequest("jordan", AppPreferences.getInstance().getTerminalCode(-1), reversalCallback);

                } catch (Exception exp) {
                    exp.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    
    
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent activityIntent;

        // Only boot completion is handled; any other action does nothing.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // The logon is sent off the main thread, and its callbacks ignore the result.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    int merchantCode = AppPreferences.getInstance().getMerchantCode(-1);
                    int terminalCode = AppPreferences.getInstance().getTerminalCode(-1);
                    LogOnTransaction logOnTransaction = new LogOnTransaction(merchantCode, terminalCode, new ResultCallback() {
                        @Override
                        public void onGetData(PaymentMessage response) {
                        }

                        @Override
                        public void onGetError(Exception exception, String code) {
                        }
                    });
                    return null;
                }
            }.execute();

            // Appends a range from the stored app start time to now. The list is read, extended
            // and written back whole.
            TimeRange range = new TimeRange();
            range.setEndTime(System.currentTimeMillis());
            range.setStartTime(AppPreferences.getInstance().getAppStartTime());
            List<TimeRange> timeRanges = AppPreferences.getInstance().getTimeRanges();
            timeRanges.add(range);
            AppPreferences.getInstance().setTimeRanges(timeRanges);
            // Launch mode 2 stops MainActivity from starting after boot.
            if (AppPreferences.getInstance().getLaunchMode() != 2) {
                activityIntent = new Intent(context, MainActivity.class);
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(activityIntent);
            }
            //main  notification
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Bitmap picture = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo2);
                //notification
                String CHANNEL_ID = "BootBroadcastReceiverChannel";
                
                // The channel must exist before notify is called, and its ID must match CHANNEL_ID
                // above.
                createNotificationChannel2(context);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .n(R.drawable.logo2)
                        .setLargeIcon(picture)
                        .i("\u202b" + context.getString(R.string.app_name))
                        .h("\u202b\u0627\u062c\u0631\u0627\u06cc \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631")
                        .e(true)
                        .setStyle(new NotificationCompat.b_2())
                        .m(NotificationCompat.PRIORITY_MAX);
                builder.f(CHANNEL_ID);


                // Any exception in this block is swallowed, leaving no notification and no log
                // entry.
                try {
                    // Both calls only start background tasks, so advice and reversal can complete
                    // in either order.
                    sendPendingAdvice();
                    sendPendingReversal();
                    Intent notifyIntent = new Intent(context, MainActivity.class);
                    notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // Request code 0 with FLAG_UPDATE_CURRENT means every boot reuses and updates
                    // the same PendingIntent.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                            notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.g(pendingIntent);

                    // The same intent also serves as the full-screen intent, with the
                    // high-priority flag set.
                    builder.setFullScreenIntent(pendingIntent, true);

                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // A fixed ID means each boot replaces the previous notification instead of
                    // adding another.
                    int mNotificationId = 1;
                    mNotificationManager.notify(mNotificationId, builder.a());

                } catch (Exception e) {}
                

            }

        }
    }
}
