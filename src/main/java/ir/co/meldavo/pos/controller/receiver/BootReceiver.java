/*
 * Handles the boot-completed broadcast and ignores every other action. It sends a log-on
 * transaction in the background and appends the range from the saved power-off time to now to the
 * stored list. It starts MainActivity unless func type is 2, and sends any pending advice or
 * reversal flagged in AdviceFlags. On Android Q and later it posts a high-priority notification
 * whose tap and full-screen intents open MainActivity. The two callback fields clear their flag
 * only for a non-pending process code and log both results and errors.
 */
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
import app.settings.ServerHost;
import app.transaction.AdviceRequest;
import app.transaction.LogOnTransaction;
import app.transaction.ReversalRequest;

import ir.co.meldavo.pos.MainActivity;
import ir.co.meldavo.pos.R;

import java.util.List;

import logging.AppLogger;

import pos.message.PaymentCodes;
import pos.message.PaymentMessage;

import network.AdviceData;
import callback.ResultCallback;

import statusstore.AdviceFlags;

import util.time.TimeRange;

/**
 * Receiver for starting application after device boot up.
 */
public class BootReceiver extends BroadcastReceiver {

    /**
     * Logs each reply; the need-advice flag is cleared only when the process code is not pending,
     * and errors leave it set.
     */
    private final ResultCallback adviceCallback = new ResultCallback() {

        @Override
        public void onResult(PaymentMessage response) {
            AppLogger.log(BootReceiver.this, "AdviceOnGetData", "BootReceiver");
            if (!PaymentCodes.isPendingCode(response.getProcessCode())) {
                AdviceFlags.setNeedAdvice(false);
            }
        }

        @Override
        public void onError(Exception exception, String code) {
            AppLogger.log(BootReceiver.this, "AdviceOnGetError" + code, "BootReceiver");
        }
    };
    
    /**
     * Same as adviceCallback, for the need-reversal flag.
     */
    private final ResultCallback reversalCallback = new ResultCallback() {

        @Override
        public void onResult(PaymentMessage response) {
            AppLogger.log(BootReceiver.this, "reversalOnGetData", "BootReceiver");
            if (!PaymentCodes.isPendingCode(response.getProcessCode())) {
                AdviceFlags.setNeedReversal(false);
            }
        }

        @Override
        public void onError(Exception exception, String code) {
            AppLogger.log(BootReceiver.this, "reversalOnGetError" + code, "BootReceiver");
        }
    };

    /**
     * Does nothing unless the need-advice flag is set.
     */
    private void sendPendingAdvice() {
        if (AdviceFlags.isNeedAdvice()) {
            requestAdvice();
        }
    }

    /**
     * Does nothing unless the need-reversal flag is set; it logs before sending.
     */
    private void sendPendingReversal() {
        if (AdviceFlags.isNeedReversal()) {
            AppLogger.log(this, "NeedReversal", "BootReceiver");
            requestReversal();
        }
    }

    /**
     * Runs only on Android Q and later. Recreating a channel with an existing id is allowed by
     * Android and only updates its name and description, so calling this on every boot is fine.
     * The id must match the builder's channel id in onReceive.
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
            // Android reads the pattern as alternating off and on durations in milliseconds,
            // starting with an off delay of 100.
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            NotificationManager notificationManager = context
                    .getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

        }
    }
    
    
    /**
     * The request is built on a worker thread from the saved advice data: its amount, and its
     * process code mapped to a transaction type. It uses the stored RRN and the host and port
     * lookups with -1. Any exception is printed and swallowed, so the flag stays set.
     */
    private void requestAdvice() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    AdviceData adviceData = new AdviceData();
                    AdviceRequest adviceRequest = new AdviceRequest(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1), adviceData.getAmount(), AppPreferences.getInstance().getRnn(), "", TransactionCodes.codeToTransactionType(adviceData.getProcessCode()), adviceCallback);

                } catch (Exception exp) {
                    exp.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    /**
     * The host comes from ServerHost.of with a fixed key and the port from getIpPort(-1).
     * Exceptions are printed and swallowed, leaving the reversal flag set.
     */
    private void requestReversal() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    new ReversalRequest(ServerHost.of("jordan"), AppPreferences.getInstance().getIpPort(-1), reversalCallback);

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

        // Every other action falls through with no effect.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    String host = AppPreferences.getInstance().getIpAddress(-1);
                    int port = AppPreferences.getInstance().getIpPort(-1);
                    // The log-on result is ignored on both paths; the transaction object is not
                    // kept.
                    LogOnTransaction logOnTransaction = new LogOnTransaction(host, port, new ResultCallback() {
                        @Override
                        public void onResult(PaymentMessage response) {
                        }

                        @Override
                        public void onError(Exception exception, String code) {
                        }
                    });
                    return null;
                }
            }.execute();

            // Appends a range from the last time the device was known to be on (the power-off time)
            // to now. The list is read, extended and written back whole.
            TimeRange range = new TimeRange();
            // The power-off time is the one AppReceiver saves on each of its broadcasts. If that
            // was never saved, the start is whatever the preference returns by default.
            range.setEndTime(System.currentTimeMillis());
            range.setStartTime(AppPreferences.getInstance().getBeforeTurnOffDeviceDate());
            List<TimeRange> timeRanges = AppPreferences.getInstance().getTurnDevices();
            timeRanges.add(range);
            AppPreferences.getInstance().setTurnDevices(timeRanges);
            // Func type 2 (app inactive) stops MainActivity from starting after boot.
            if (AppPreferences.getInstance().getFuncType() != 2) {
                activityIntent = new Intent(context, MainActivity.class);
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(activityIntent);
            }
            // Advice and reversal are sent whatever the func type, each on its own AsyncTask, so
            // neither waits for the other.
            sendPendingAdvice();
            sendPendingReversal();
            //main  notification
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Bitmap picture = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo2);
                //notification
                String CHANNEL_ID = "BootBroadcastReceiverChannel";
                
                // The channel must exist before notify on these Android versions, or the
                // notification is not shown.
                createNotificationChannel2(context);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.drawable.logo2)
                        .setLargeIcon(picture)
                        .setContentTitle("\u202b" + context.getString(R.string.app_name))
                        .setContentText("\u202b\u0627\u062c\u0631\u0627\u06cc \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631")
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle())
                        .setPriority(NotificationCompat.PRIORITY_MAX);
                builder.setChannelId(CHANNEL_ID);


                // Any exception while posting is swallowed and the receiver simply returns.
                try {
                    Intent notifyIntent = new Intent(context, MainActivity.class);
                    notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // FLAG_UPDATE_CURRENT keeps a single pending intent for request code 0 and
                    // replaces its extras; FLAG_IMMUTABLE stops other apps from changing it.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                            notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    builder.setContentIntent(pendingIntent);

                    // Combined with the high channel importance and PRIORITY_MAX, this may bring
                    // MainActivity straight to the screen instead of only showing a heads-up.
                    builder.setFullScreenIntent(pendingIntent, true);

                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // A fixed id means each boot replaces the previous notification instead of
                    // adding a new one.
                    int mNotificationId = 1;
                    mNotificationManager.notify(mNotificationId, builder.build());

                } catch (Exception e) {}
                

            }

        }
    }
}
