/*
 * On device boot, starts a background ConnectRequest to the primary host and port. It then appends
 * a timestamped BootRecord with the device id to the boot log kept in SettingsManager. Finally it
 * opens MainActivity unless the stored app state is 2. Other broadcast actions are only logged.
 */
package ir.co.meldavo.pos.presenter.receiver;

import base.BaseResponse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import request.ConnectRequest;

import ir.co.meldavo.pos.MainActivity;

import java.util.List;

import logging.ViewLogger;
import record.BootRecord;
import settings.SettingsManager;
import listener.SimpleListener;

public class BootReceiver extends BroadcastReceiver {
    public BootReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ViewLogger.log("", "receive boot broadcast");

        // Every action other than boot completion stops here, after the log line.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // onReceive runs on the main thread, so the connection is built on an AsyncTask. The
            // task runs alongside the log and launch steps below, which do not wait for it, and
            // both of its listener methods leave state unchanged.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    new ConnectRequest(
                            SettingsManager.getInstance().getPrimaryHost(-1),
                            SettingsManager.getInstance().getPrimaryPort(-1),
                            new SimpleListener() {
                                @Override
                                public void onResponse(BaseResponse response) {

                                }

                                @Override
                                public void onError(Exception x, String t) {

                                }
                            }
                    );
                    return null;
                }
            }.execute();

            BootRecord record = new BootRecord();
            record.setTime(System.currentTimeMillis());
            record.setDeviceId(SettingsManager.getInstance().getDeviceId());
            // This is a read-modify-write. The returned list must accept add, and writing it back
            // through setBootLog is what keeps the new record.
            List<BootRecord> bootLog = SettingsManager.getInstance().getBootLog();
            bootLog.add(record);
            SettingsManager.getInstance().setBootLog(bootLog);
            int state = SettingsManager.getInstance().getAppState();
            // Every state except 2 launches MainActivity, including states this receiver does not
            // know about.
            if (state != 2) {
                Intent activity = new Intent(context, MainActivity.class);
                activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // required when starting from a non-activity context
                context.startActivity(activity);
            }
        }
    }
}
