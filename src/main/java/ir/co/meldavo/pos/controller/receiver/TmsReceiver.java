/*
 * Asks a TMS server, off the main thread, whether a newer app version exists and, if so, saves its
 * download link and update window. onReceive builds a TmsBeginRequest only when the network is up,
 * TransactionChecks reports ready and the application is not busy. The reply goes to `response`,
 * which may build a CheckUpdateRequest whose reply goes to `responseCheckUpdate`. That listener
 * writes the link and the window's begin and end times into AppPreferences. The request objects
 * are only constructed; nothing else is called on them. Both onError handlers do nothing, so
 * failures leave the stored values as they were.
 */
package ir.co.meldavo.pos.controller.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import app.settings.AppPreferences;
import app.pos.transaction.TransactionChecks;
import app.transaction.CheckUpdateRequest;
import app.transaction.TmsBeginRequest;
import app.util.NetworkUtil;

import version.VersionHelper;

import logging.AppLogger;

import ir.co.meldavo.pos.model.Application;

import java.util.Calendar;

import pos.message.ApiResponse;

import calendar.CalendarConverter;
import calendar.CalendarDate;
import calendar.DateInput;

import callback.ResponseListener;

public class TmsReceiver extends BroadcastReceiver {

    /**
     * First-stage listener for the TmsBeginRequest reply; it decides whether a second request is
     * made at all.
     */
    ResponseListener response = new ResponseListener() {
        /**
         * Requests the update details when the reported version is newer than the installed one.
         *
         * @param apiResponse the received response message.
         */
        @Override
        public void onResponse(final ApiResponse apiResponse) {
            // Any result code other than "00" ends the flow here, with nothing stored.
            if (apiResponse.getResultCode().equals("00")) {
                // The reported version is parsed as an int, so a non-numeric value throws
                // NumberFormatException. With installed code 12, a reported "13" goes on, while
                // "12" or "11" stops.
                if (VersionHelper.getVersionCode() < Integer.parseInt(apiResponse.getVersion())) {
                    // The follow-up request is built on an AsyncTask background thread rather than
                    // on whatever thread delivered this callback.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            CheckUpdateRequest checkUpdateRequest = new CheckUpdateRequest(AppPreferences.getInstance().getTmsIpAddress(),
                                    AppPreferences.getInstance().getTmsIpPort(), responseCheckUpdate);
                            return null;
                        }
                    }.execute();
                }
            }
        }

        @Override
        public void onError(Exception e, String type) {

        }
    };

    /**
     * Second-stage listener; its values are later read back from AppPreferences as the download
     * link and the allowed update window in epoch milliseconds.
     */
    ResponseListener responseCheckUpdate = new ResponseListener() {

        /**
         * Stores the download link and the update time window (dates given as yyyyMMdd).
         *
         * @param apiResponse the received response message.
         */
        @Override
        public void onResponse(ApiResponse apiResponse) {
            AppLogger.debug(this, "Download Url is : " + apiResponse.getDownloadUrl());
            AppLogger.debug(this, "Update BeginTime is : " + apiResponse.getUpdateBeginTime());
            AppLogger.debug(this, "Update EndTime  is : " + apiResponse.getUpdateEndTime());
            AppPreferences.getInstance().setAppDownloadLink(apiResponse.getDownloadUrl());
            // The dates are Persian (yyyyMMdd), converted to the Gregorian day as in the other
            // download callbacks.
            CalendarDate beginDay = CalendarConverter.convert(Application.getContext(), new DateInput(Application.getContext(),
                    Integer.parseInt(apiResponse.getUpdateBeginTime().substring(0, 4)), Integer.parseInt(apiResponse.getUpdateBeginTime().substring(4, 6)),
                    Integer.parseInt(apiResponse.getUpdateBeginTime().substring(6, 8))));
            // Each date string is split at fixed offsets: characters 0 to 3 are the year, 4 to 5
            // the month and 6 to 7 the day, so a value shorter than eight characters throws.
            // getInstance starts from the current moment, so every field, including the time, is
            // overwritten to fix the result.
            Calendar beginTime = Calendar.getInstance();
            beginTime.set(Calendar.YEAR, beginDay.getYear());
            // Calendar months are zero-based, so a converted month of 3 is stored as 2.
            beginTime.set(Calendar.MONTH, beginDay.getMonth() - 1);
            beginTime.set(Calendar.DATE, beginDay.getDay());
            // Begin is pinned to the first moment of the day (00:00:00.100), so the window opens
            // at the start of that day.
            beginTime.set(Calendar.HOUR_OF_DAY, 0);
            beginTime.set(Calendar.MINUTE, 0);
            beginTime.set(Calendar.SECOND, 0);
            beginTime.set(Calendar.MILLISECOND, 100);
            AppPreferences.getInstance().setAppDownloadBeginTime(beginTime.getTimeInMillis());
            AppLogger.debug("", "update begin time in milli second : " + beginTime.getTimeInMillis());
            CalendarDate endDay = CalendarConverter.convert(Application.getContext(), new DateInput(Application.getContext(),
                    Integer.parseInt(apiResponse.getUpdateEndTime().substring(0, 4)), Integer.parseInt(apiResponse.getUpdateEndTime().substring(4, 6)),
                    Integer.parseInt(apiResponse.getUpdateEndTime().substring(6, 8))));
            Calendar endTime = Calendar.getInstance();
            endTime.set(Calendar.YEAR, endDay.getYear());
            endTime.set(Calendar.MONTH, endDay.getMonth() - 1);
            endTime.set(Calendar.DATE, endDay.getDay());
            // End is pinned to 23:59:00.100, so the window covers the end day up to its last
            // minute.
            endTime.set(Calendar.HOUR_OF_DAY, 23);
            endTime.set(Calendar.MINUTE, 59);
            endTime.set(Calendar.SECOND, 0);
            endTime.set(Calendar.MILLISECOND, 100);
            AppPreferences.getInstance().setAppDownloadEndTime(endTime.getTimeInMillis());
            AppLogger.debug("", "update end time in milli second : " + endTime.getTimeInMillis());
        }

        @Override
        public void onError(Exception e, String type) {

        }
    };

    @Override
    public void onReceive(final Context context, Intent intent) {
        AppLogger.debug(this, "tms Receiver begin in time:" + System.currentTimeMillis());
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // All three checks must pass; otherwise the task returns without any request and
                // the broadcast has no effect.
                if (NetworkUtil.isNetworkAvailable(context) && TransactionChecks.isReady() && !Application.isBusy()) {
                    TmsBeginRequest tmsBeginRequest = new TmsBeginRequest(AppPreferences.getInstance().getTmsIpAddress(),
                            AppPreferences.getInstance().getTmsIpPort(), response);
                }
                return null;
            }
        }.execute();
    }
}
