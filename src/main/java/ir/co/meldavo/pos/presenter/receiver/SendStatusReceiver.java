/*
 * Runs when the receiver fires and the system is ready, the app is unlocked and the device is
 * online. It reads the last known location and sends it to the server in the background.
 * sendStatusCallback compares the reply's version with values stored in SettingsManager. For a
 * newly seen version it clears the saved download URL, window and marker. When the download
 * details are then missing, it chains an UpdateInfoRequest. updateInfoCallback completes that
 * chain by storing the download URL and converting the reply's Jalali begin and end dates into an
 * update window in epoch milliseconds.
 */
package ir.co.meldavo.pos.presenter.receiver;

import base.ServerResponse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;

import listener.ServerListener;

import request.SendStatusRequest;
import request.UpdateInfoRequest;

import ir.co.meldavo.pos.model.Application;

import date.DateConverter;
import date.GregorianDate;
import date.JalaliDate;

import java.util.Calendar;

import utils.FileUtils;
import utils.NetworkUtils;
import appinfo.AppInfo;
import logging.ViewLogger;
import progress.ProgressIndicator;
import storage.StoragePaths;
import system.SystemState;
import settings.SettingsManager;
import location.LocationHelper;

public class SendStatusReceiver extends BroadcastReceiver {

    ServerListener sendStatusCallback = new ServerListener() {
        @Override
        public void onSuccess(ServerResponse response) {
            // The indicator is hidden on both success and error, whatever the reply holds.
            ProgressIndicator.getInstance().hide();
            if (response.getResultCode().equals("00")) {
                // A version above the stored one resets the URL to null and the begin, end and
                // marker values to -1. This makes the test below ask for fresh update info. A
                // non-numeric version throws NumberFormatException.
                if (Integer.parseInt(response.getVersion()) > SettingsManager.getInstance().getStoredVersion()) {
                    SettingsManager.getInstance().setStoredVersion(Integer.parseInt(response.getVersion()));
                    SettingsManager.getInstance().setPendingFlag(false);
                    SettingsManager.getInstance().setDownloadUrl(null);
                    SettingsManager.getInstance().setUpdateBeginTime(-1);
                    SettingsManager.getInstance().setUpdateEndTime(-1);
                    SettingsManager.getInstance().setUpdateMarker(-1);
                }
                // This passes when no version is saved (-1), when the saved version differs from
                // the server's, when it equals the installed version, or when App.apk is absent.
                // For example, with saved version 11, server version 11, installed version 10 and
                // App.apk present, it fails and nothing is requested.
                if (SettingsManager.getInstance().getSavedVersion() == -1 || SettingsManager.getInstance().getSavedVersion() != Integer.parseInt(response.getVersion()) || SettingsManager.getInstance().getSavedVersion() == AppInfo.getVersionCode() || !FileUtils.fileExists(StoragePaths.dir + "/App.apk")) {
                    // When the installed version already matches the server's, no update info is
                    // fetched.
                    if (AppInfo.getVersionCode() != Integer.parseInt(response.getVersion())) {

                        // A request is sent only when the URL or either window bound is missing.
                        // After the reset above, the URL is null, so a newly seen version always
                        // reaches this request.
                        if (SettingsManager.getInstance().getDownloadUrl() == null || SettingsManager.getInstance().getUpdateBeginTime() == -1 || SettingsManager.getInstance().getUpdateEndTime() == -1) {
                            new AsyncTask<Void, Void, Void>() {

                                @Override
                                protected Void doInBackground(Void... voids) {

                                    // updateInfoCallback is declared after this field. Its value
                                    // is read only when doInBackground runs, and by then both
                                    // fields have been initialised.
                                    UpdateInfoRequest request = new UpdateInfoRequest(SettingsManager.getInstance().getServerHost(),
                                            SettingsManager.getInstance().getServerPort(), updateInfoCallback

                                    );
                                    return null;
                                }
                            }.execute();

                        }
                    }
                }
            }
        }

        @Override
        public void onError(Exception x, String t) {
            ProgressIndicator.getInstance().hide();
        }
    };

    /**
     * Stores the download URL first and then the window. A malformed date throws after the URL is
     * saved, which leaves a URL with the earlier window values.
     */
    ServerListener updateInfoCallback = new ServerListener() {

        @Override
        public void onSuccess(ServerResponse response) {
            ProgressIndicator.getInstance().hide();
            if (response.getResultCode().equalsIgnoreCase("00")) {


                ViewLogger.log(this, "Download Url is : " + response.getDownloadUrl());
                SettingsManager.getInstance().setDownloadUrl(response.getDownloadUrl());

                ViewLogger.log(this, "begin time is : " + response.getBeginDate());
                ViewLogger.log(this, "end time is : " + response.getEndDate());

                // This uses the same eight-digit year, month and day layout. For example,
                // "14031229" gives 1403, 12, 29, which is then converted to Gregorian.
                JalaliDate beginJalaliDate = new JalaliDate(
                        Application.getContext(),
                        Integer.parseInt(response.getBeginDate().substring(0, 4)),
                        Integer.parseInt(response.getBeginDate().substring(4, 6)),
                        Integer.parseInt(response.getBeginDate().substring(6, 8))
                    );
                GregorianDate beginGregorianDate = DateConverter.toGregorian(Application.getContext(), beginJalaliDate);

                Calendar beginUpdateCalendar = Calendar.getInstance();
                beginUpdateCalendar.setTimeInMillis(System.currentTimeMillis());
                beginUpdateCalendar.set(Calendar.YEAR, beginGregorianDate.getYear());
                // Subtracting 1 maps the converted one-based month onto Calendar's zero-based
                // month.
                beginUpdateCalendar.set(Calendar.MONTH, beginGregorianDate.getMonth() - 1);
                beginUpdateCalendar.set(Calendar.DAY_OF_MONTH, beginGregorianDate.getDayOfMonth());
                // The window opens at 01:01:01.100 local time; setting every field makes the
                // stored value independent of the current time seeded above.
                beginUpdateCalendar.set(Calendar.HOUR_OF_DAY, 1);
                beginUpdateCalendar.set(Calendar.MINUTE, 1);
                beginUpdateCalendar.set(Calendar.SECOND, 1);
                beginUpdateCalendar.set(Calendar.MILLISECOND, 100);
                SettingsManager.getInstance().setUpdateBeginTime(beginUpdateCalendar.getTimeInMillis() );
                ViewLogger.log("", "update begin time in milli second : " + beginUpdateCalendar.getTimeInMillis());


                JalaliDate endJalaliDate = new JalaliDate(
                        Application.getContext(),
                        Integer.parseInt(response.getEndDate().substring(0, 4)),
                        Integer.parseInt(response.getEndDate().substring(4, 6)),
                        Integer.parseInt(response.getEndDate().substring(6, 8))
                );
                GregorianDate endGregorianDate = DateConverter.toGregorian(Application.getContext(), endJalaliDate);

                Calendar endUpdateCalendar = Calendar.getInstance();
                endUpdateCalendar.setTimeInMillis(System.currentTimeMillis());
                endUpdateCalendar.set(Calendar.YEAR, endGregorianDate.getYear());
                endUpdateCalendar.set(Calendar.MONTH, endGregorianDate.getMonth() - 1);
                endUpdateCalendar.set(Calendar.DAY_OF_MONTH, endGregorianDate.getDayOfMonth());
                // The window closes at 23:59:00.100 on the end day.
                endUpdateCalendar.set(Calendar.HOUR_OF_DAY, 23);
                endUpdateCalendar.set(Calendar.MINUTE, 59);
                endUpdateCalendar.set(Calendar.SECOND, 0);
                endUpdateCalendar.set(Calendar.MILLISECOND, 100);
                ViewLogger.log("", "update end time in milli second : " + endUpdateCalendar.getTimeInMillis());
                SettingsManager.getInstance().setUpdateEndTime(endUpdateCalendar.getTimeInMillis());

            }
        }

        @Override
        public void onError(Exception x, String t) {

        }
    };

    @Override
    public void onReceive(final Context context, Intent intent) {
        ViewLogger.log("", "fire send status receiver at " + System.currentTimeMillis());
        // All three gates must hold, so a broadcast while the system is not ready, locked or
        // offline sends nothing.
        if (SystemState.isReady()) {
            if (!Application.isLocked() && NetworkUtils.isOnline(Application.getContext())) {
                ViewLogger.log(this, "do send status");
                // The location is read on the receiver's thread before the task starts, and it is
                // declared final so the anonymous task can capture it.
                final Location location = LocationHelper.getLastLocation();
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        SendStatusRequest request = new SendStatusRequest(SettingsManager.getInstance().getServerHost(),
                                SettingsManager.getInstance().getServerPort(), location, sendStatusCallback);
                        return null;
                    }
                }.execute();
            }
        }
    }
}
