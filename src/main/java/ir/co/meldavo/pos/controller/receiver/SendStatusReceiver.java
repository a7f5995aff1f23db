/*
 * Broadcast receiver that sends the terminal's status and last known location to the TMS, then
 * follows up on the version the reply reports. The send happens only when the terminal is ready,
 * the app is not busy and the network is up. The reply goes to updateCheckCallback, which applies
 * the same version and download bookkeeping as MainActivity. When no complete download window is
 * stored, it sends a CheckUpdateRequest whose reply goes to downloadCallback, which saves the link
 * and window. Nothing here opens a screen; the callbacks only dismiss the progress indicator or
 * write AppPreferences.
 */
package ir.co.meldavo.pos.controller.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;

import app.pos.transaction.TransactionChecks;
import app.settings.AppPreferences;
import app.transaction.CheckUpdateRequest;
import app.transaction.SendStatusRequest;
import app.ui.ProgressHelper;
import app.util.FileUtils;
import app.util.NetworkUtil;

import ir.co.meldavo.pos.model.Application;

import java.util.Calendar;

import logging.AppLogger;

import version.VersionHelper;

import pos.message.ApiResponse;

import calendar.CalendarConverter;
import calendar.CalendarDate;
import calendar.DateInput;

import callback.ResponseListener;

import storage.AppStoragePaths;

import location.LocationProvider;

public class SendStatusReceiver extends BroadcastReceiver {

    /**
     * The Update check callback.
     */
    ResponseListener updateCheckCallback = new ResponseListener() {

        // A version newer than the stored last version first resets the link, both window times
        // and the downloaded version to null or -1. Example: stored 5 and reply 6 saves 6 and
        // clears them. The downloaded version is then -1, so the outer test passes. The running
        // version differs from 6 and the link is null, so update info is requested.
        @Override
        public void onResponse(ApiResponse response) {
            ProgressHelper.getInstance().dismiss();
            if (response.getResponseCode().equals("00")) {
                if (Integer.parseInt(response.getVersion()) > AppPreferences.getInstance().getLastAppVersion()) {
                    AppPreferences.getInstance().setLastAppVersion(Integer.parseInt(response.getVersion()));
                    AppPreferences.getInstance().setDownloadedPopupShowing(false);
                    AppPreferences.getInstance().setAppDownloadLink(null);
                    AppPreferences.getInstance().setAppDownloadBeginTime(-1);
                    AppPreferences.getInstance().setAppDownloadEndTime(-1);
                    AppPreferences.getInstance().setDownloadedAppVersion(-1);
                }
                // This is the opposite of the case where a package for the reported version is
                // downloaded, not yet installed, and App.apk exists; while such a package is
                // waiting, nothing is requested.
                if (AppPreferences.getInstance().getDownloadedAppVersion() == -1 || AppPreferences.getInstance().getDownloadedAppVersion() != Integer.parseInt(response.getVersion()) || AppPreferences.getInstance().getDownloadedAppVersion() == VersionHelper.getVersionCode() || !FileUtils.fileExists(AppStoragePaths.BASE_PATH + "/App.apk")) {
                    if (VersionHelper.getVersionCode() != Integer.parseInt(response.getVersion())) {
                        // Update info is fetched only while the link or either window time is
                        // still missing.
                        if (AppPreferences.getInstance().getAppDownloadLink() == null || AppPreferences.getInstance().getAppDownloadBeginTime() == -1 || AppPreferences.getInstance().getAppDownloadEndTime() == -1) {
                            new AsyncTask<Void, Void, Void>() {

                                @Override
                                protected Void doInBackground(Void... voids) {
                                    CheckUpdateRequest checkUpdateRequest = new CheckUpdateRequest(AppPreferences.getInstance().getTmsIpAddress(), AppPreferences.getInstance().getTmsIpPort(), downloadCallback);
                                    return null;
                                }
                            }.execute();
                        }
                    }
                }
            }

        }

        // Errors only dismiss the progress indicator; stored preferences stay as they are.
        @Override
        public void onError(Exception exception, String code) {
            ProgressHelper.getInstance().dismiss();
        }
    };

    /**
     * The Download callback.
     */
    ResponseListener downloadCallback = new ResponseListener() {
        // Only code "00", compared case-insensitively, saves the URL and window; other codes and
        // errors change nothing.
        @Override
        public void onResponse(ApiResponse response) {
            ProgressHelper.getInstance().dismiss();

            if (response.getResponseCode().equalsIgnoreCase("00")) {
                AppLogger.debug(this, "Download Url is : " + response.getDownloadUrl());
                AppPreferences.getInstance().setAppDownloadLink(response.getDownloadUrl());
                AppLogger.debug(this, "begin time is : " + response.getUpdateBeginTime());
                AppLogger.debug(this, "end time is : " + response.getUpdateEndTime());
                // dates arrive as yyyyMMdd
                DateInput dateInput = new DateInput(Application.getContext(), Integer.parseInt(response.getUpdateBeginTime().substring(0, 4)), Integer.parseInt(response.getUpdateBeginTime().substring(4, 6)), Integer.parseInt(response.getUpdateBeginTime().substring(6, 8)));
                CalendarDate calendarDate = CalendarConverter.convert(Application.getContext(), dateInput);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.set(Calendar.YEAR, calendarDate.getYear());
                // The converted month is 1-based and Calendar.MONTH is 0-based, hence the minus
                // one.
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

        @Override
        public void onError(Exception exception, String code) {
        }
    };

    @Override
    public void onReceive(Context context, Intent arg1) {
        AppLogger.debug("", "fire send status receiver at " + System.currentTimeMillis());
        // Status is sent only when the terminal is ready (its keys are loaded), the app is not busy
        // and the network is up. Otherwise this broadcast does nothing.
        if (TransactionChecks.isReady() && !Application.isBusy() && NetworkUtil.isNetworkAvailable(Application.getContext())) {
            AppLogger.debug(this, "do send status");
            // The location is read on the receiver's thread before the task starts; the task
            // captures this value.
            Location location = LocationProvider.getLastLocation();
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {
                    // The request is created on a worker thread with the TMS host and port; its
                    // reply goes to updateCheckCallback.
                    SendStatusRequest sendStatusRequest = new SendStatusRequest(AppPreferences.getInstance().getTmsIpAddress(), AppPreferences.getInstance().getTmsIpPort(), location, updateCheckCallback);

                    return null;
                }
            }.execute();
        }
    }

}
