/*
 * Broadcast receiver that, on each broadcast, saves the current time as the last moment the device
 * is known to be on, then may ask the TMS for update info. fetchAppUpdateInfo runs the request at
 * most once per configured interval, and only when checks are enabled, the app is not busy, a TMS
 * is set and the network is up. The reply goes to updateCallback, which saves a download window
 * only when the reported version is newer than the installed one. reversalCallback and
 * adviceCallback clear flags in AdviceFlags when called with a non-pending process code.
 */
package ir.co.meldavo.pos.controller.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import app.settings.AppPreferences;
import app.transaction.CheckUpdateRequest;
import app.ui.ProgressHelper;
import app.util.NetworkUtil;

import ir.co.meldavo.pos.model.Application;

import java.util.Calendar;

import logging.AppLogger;

import version.VersionHelper;

import pos.message.ApiResponse;
import pos.message.PaymentCodes;
import pos.message.PaymentMessage;

import calendar.CalendarConverter;
import calendar.CalendarDate;
import calendar.DateInput;

import callback.ResponseListener;
import callback.ResultCallback;

import statusstore.AdviceFlags;

import util.date.DateUtils;

public class AppReceiver extends BroadcastReceiver {

    /**
     * The need-reversal flag is cleared only for a non-pending process code; errors are ignored
     * and leave the flag set.
     */
    private ResultCallback reversalCallback = new ResultCallback() {

        @Override
        public void onResult(PaymentMessage response) {
            if (!PaymentCodes.isPendingCode(response.getProcessCode())) {
                AdviceFlags.setNeedReversal(false);
            }
        }

        @Override
        public void onError(Exception exception, String code) {
        }
    };

    /**
     * Same rule as reversalCallback, applied to the need-advice flag.
     */
    private ResultCallback adviceCallback = new ResultCallback() {

        @Override
        public void onResult(PaymentMessage response) {
            if (!PaymentCodes.isPendingCode(response.getProcessCode())) {
                AdviceFlags.setNeedAdvice(false);
            }
        }

        @Override
        public void onError(Exception exception, String code) {
        }
    };

    /**
     * The Update callback.
     */
    ResponseListener updateCallback = new ResponseListener() {
        // Acts only on code "00" with a version greater than the installed version code. Example:
        // installed 7 and reply 8 saves the window; a reply of 7 or lower saves nothing. Only the
        // begin and end times are written here, not the download link.
        @Override
        public void onResponse(ApiResponse response) {
            ProgressHelper.getInstance().dismiss();
            if (response.getResponseCode().equals("00")) {
                if (Integer.parseInt(response.getVersion()) > VersionHelper.getVersionCode()) {
                    // dates arrive as yyyyMMdd
                    DateInput dateInput = new DateInput(Application.getContext(), Integer.parseInt(response.getUpdateBeginTime().substring(0, 4)), Integer.parseInt(response.getUpdateBeginTime().substring(4, 6)), Integer.parseInt(response.getUpdateBeginTime().substring(6, 8)));
                    // The converted month is 1-based, while Calendar.MONTH is 0-based, hence the
                    // minus one.
                    CalendarDate calendarDate = CalendarConverter.convert(Application.getContext(), dateInput);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    calendar.set(Calendar.YEAR, calendarDate.getYear());
                    calendar.set(Calendar.MONTH, calendarDate.getMonth() - 1);
                    calendar.set(Calendar.DAY_OF_MONTH, calendarDate.getDay());
                    // Begin time is 01:01:01.100 local time on the begin day.
                    calendar.set(Calendar.HOUR_OF_DAY, 1);
                    calendar.set(Calendar.MINUTE, 1);
                    calendar.set(Calendar.SECOND, 1);
                    calendar.set(Calendar.MILLISECOND, 100);
                    AppPreferences.getInstance().setAppDownloadBeginTime(calendar.getTimeInMillis());
                    AppLogger.debug("", "update begin time in milli second : " + calendar.getTimeInMillis());
                    DateInput dateInput2 = new DateInput(Application.getContext(), Integer.parseInt(response.getUpdateEndTime().substring(0, 4)), Integer.parseInt(response.getUpdateEndTime().substring(4, 6)), Integer.parseInt(response.getUpdateEndTime().substring(6, 8)));
                    CalendarDate calendarDate2 = CalendarConverter.convert(Application.getContext(), dateInput2);
                    Calendar calendar1 = Calendar.getInstance();
                    calendar1.setTimeInMillis(System.currentTimeMillis());
                    calendar1.set(Calendar.YEAR, calendarDate2.getYear());
                    calendar1.set(Calendar.MONTH, calendarDate2.getMonth() - 1);
                    calendar1.set(Calendar.DAY_OF_MONTH, calendarDate2.getDay());
                    // End time is 23:59:00.100 on the end day.
                    calendar1.set(Calendar.HOUR_OF_DAY, 23);
                    calendar1.set(Calendar.MINUTE, 59);
                    calendar1.set(Calendar.SECOND, 0);
                    calendar1.set(Calendar.MILLISECOND, 100);
                    AppLogger.debug("", "update end time in milli second : " + calendar1.getTimeInMillis());
                    AppPreferences.getInstance().setAppDownloadEndTime(calendar1.getTimeInMillis());
                }
            }

        }

        // Errors are ignored, so the saved window keeps its previous value.
        @Override
        public void onError(Exception e, String code) {
        }
    };

    /**
     * Gets app update info.
     */
    public void fetchAppUpdateInfo() {
        AppLogger.debug(this, "getAppUpdateInfo");
        // check at most once per configured interval (in minutes)
        long range = AppPreferences.getInstance().getLastUpdateCheckTime() + (60 * 1000 * AppPreferences.getInstance().getUpdateSchedulingTime());
        // Example: last check at 1,000,000 ms with a 30-minute interval gives range 1,000,000 +
        // 1,800,000 = 2,800,000. The check runs only once the current time is past that, checks
        // are enabled, and the app is not busy.
        if (range < System.currentTimeMillis() && AppPreferences.getInstance().isUpdateCheckEnabled() && !Application.isBusy()) {
            // The timestamp is saved before the TMS and network tests, so a missing TMS or no
            // network still uses up this interval.
            AppPreferences.getInstance().setLastUpdateCheckTime(System.currentTimeMillis());
            String date = DateUtils.formatDateTime(System.currentTimeMillis());
            AppLogger.debug(AppReceiver.class, "get app update info at " + date);
            // A null TMS host or a TMS port of -1 means the TMS is not set, and nothing further is
            // done.
            if (AppPreferences.getInstance().getTmsIpAddress() != null && AppPreferences.getInstance().getTmsIpPort() != -1) {
                // The reply goes to updateCallback, which stores the download window.
                if (NetworkUtil.isNetworkAvailable(Application.getContext())) {
                    // The request is created on a worker thread; its reply arrives in
                    // updateCallback.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            new CheckUpdateRequest(AppPreferences.getInstance().getTmsIpAddress(), AppPreferences.getInstance().getTmsIpPort(), updateCallback);
                            return null;
                        }
                    }.execute();
                }
            }
        }

    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        AppLogger.debug(this, "App Receiver begin in time:" + System.currentTimeMillis());
        // Recorded before the update check, so the time is saved even if the check throws. It is the
        // last time the device is known to be on, which the boot receiver reads as its power-off time.
        AppPreferences.getInstance().setBeforeTurnOffDeviceDate(System.currentTimeMillis());
        // Runs on every broadcast; the interval and state checks live inside fetchAppUpdateInfo.
        fetchAppUpdateInfo();
    }

}
