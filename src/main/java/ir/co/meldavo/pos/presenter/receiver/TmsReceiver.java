/*
 * On each broadcast, a background task checks that the device is online, the system is ready and
 * the app is unlocked. If so, it sends a TmsCheckRequest. tmsCheckCallback reacts to a "00" reply
 * that offers a version newer than the installed one by sending an UpdateInfoRequest.
 * tmsUpdateCallback then stores the reply's download URL. It also stores begin and end times built
 * from the reply's date digits, with the month made zero-based for Calendar. Errors from both requests
 * leave settings untouched.
 */
package ir.co.meldavo.pos.presenter.receiver;

import base.ServerResponse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import listener.ServerListener;

import request.TmsCheckRequest;
import request.UpdateInfoRequest;

import utils.NetworkUtils;

import appinfo.AppInfo;

import ir.co.meldavo.pos.model.Application;

import java.util.Calendar;

import logging.ViewLogger;
import settings.SettingsManager;
import system.SystemState;

public class TmsReceiver extends BroadcastReceiver {


    /**
     * Acts only on result code "00" and a server version strictly greater than the installed
     * version code; anything else ends the chain here.
     */
    ServerListener tmsCheckCallback = new ServerListener() {


        @Override
        public void onSuccess(ServerResponse response) {

            if (response.getResultCode().equals("00")) {
                // A non-numeric version makes parseInt throw NumberFormatException before any
                // request is sent.
                if (AppInfo.getVersionCode() < Integer.parseInt(response.getVersion())) {

                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... voids) {

                            // tmsUpdateCallback is read only when doInBackground runs, after all
                            // fields of this receiver are initialised.
                            UpdateInfoRequest request = new UpdateInfoRequest(SettingsManager.getInstance().getServerHost(),
                                    SettingsManager.getInstance().getServerPort(), tmsUpdateCallback

                            );
                            return null;
                        }
                    }.execute();

                }
            }
        }

        @Override
        public void onError(Exception x, String description) {

        }
    };
    /**
     * The result code is not checked, so the URL and window are stored from any reply that reaches
     * onSuccess.
     */
    ServerListener tmsUpdateCallback = new ServerListener() {
        @Override
        public void onSuccess(ServerResponse response) {
            ViewLogger.log(this, "Download Url is : " + response.getDownloadUrl());
            ViewLogger.log(this, "Update BeginTime is : " + response.getBeginDate());
            ViewLogger.log(this, "Update EndTime  is : " + response.getEndDate());

            // The URL is saved before the dates are parsed, so a malformed date throws after the
            // URL has already changed.
            SettingsManager.getInstance().setDownloadUrl(response.getDownloadUrl());
            Calendar beginCalendar = Calendar.getInstance();
            // The digits at [0,4), [4,6) and [6,8) give year, month and day; the month is made
            // zero-based for Calendar. For example, "20240315" sets year 2024, month field 2 and day 15.
            beginCalendar.set(Calendar.YEAR, Integer.parseInt(response.getBeginDate().substring(0, 4)));
            beginCalendar.set(Calendar.MONTH, Integer.parseInt(response.getBeginDate().substring(4, 6)) - 1);
            beginCalendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(response.getBeginDate().substring(6, 8)));
            // The begin time is 00:00:00.100 local time. Every field is overwritten, so the value
            // from getInstance has no effect on it.
            beginCalendar.set(Calendar.HOUR_OF_DAY, 0);
            beginCalendar.set(Calendar.MINUTE, 0);
            beginCalendar.set(Calendar.SECOND, 0);
            beginCalendar.set(Calendar.MILLISECOND , 100);
            SettingsManager.getInstance().setUpdateBeginTime(beginCalendar.getTimeInMillis() );
            ViewLogger.log("", "update begin time in milli second : " + beginCalendar.getTimeInMillis());

            Calendar endCalendar = Calendar.getInstance();
            endCalendar.set(Calendar.YEAR, Integer.parseInt(response.getEndDate().substring(0, 4)));
            endCalendar.set(Calendar.MONTH, Integer.parseInt(response.getEndDate().substring(4, 6)) - 1);
            endCalendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(response.getEndDate().substring(6, 8)));
            // The end time is 23:59:00.100 on the end day.
            endCalendar.set(Calendar.HOUR_OF_DAY, 23);
            endCalendar.set(Calendar.MINUTE, 59);
            endCalendar.set(Calendar.SECOND, 0);
            endCalendar.set(Calendar.MILLISECOND, 100);
            SettingsManager.getInstance().setUpdateEndTime(endCalendar.getTimeInMillis());
            ViewLogger.log("", "update end time in milli second : " + endCalendar.getTimeInMillis());

        }

        @Override
        public void onError(Exception x, String description) {

        }
    };

    @Override
    public void onReceive(final Context context, Intent intent) {
        long time = System.currentTimeMillis();
        ViewLogger.log(this, "tms Receiver begin in time:" + time);


        // All gates run inside the task, so isOnline is also kept off the main thread; context is
        // final so the task can capture it.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                if (NetworkUtils.isOnline(context) && SystemState.isReady() && !Application.isLocked()) {
                    TmsCheckRequest request = new TmsCheckRequest(SettingsManager.getInstance().getServerHost(),
                            SettingsManager.getInstance().getServerPort(), tmsCheckCallback
                    );
                }
                return null;
            }
        }.execute();


    }
}
