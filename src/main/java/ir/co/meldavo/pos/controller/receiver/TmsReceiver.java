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

import callback.ResponseListener;

public class TmsReceiver extends BroadcastReceiver {

    ResponseListener response = new ResponseListener() {
        /**
         * Requests the update details when the reported version is newer than the installed one.
         *
         * @param apiResponse the received response message.
         */
        @Override
        public void onSuccess(final ApiResponse apiResponse) {
            if (apiResponse.getResultCode().equals("00")) {
                if (VersionHelper.getVersionCode() < Integer.parseInt(apiResponse.getVersion())) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            CheckUpdateRequest checkUpdateRequest = new CheckUpdateRequest(AppPreferences.getInstance().getTmsHost(),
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

    ResponseListener responseCheckUpdate = new ResponseListener() {

        /**
         * Stores the download link and the update time window (dates given as yyyyMMdd).
         *
         * @param apiResponse the received response message.
         */
        @Override
        public void onSuccess(ApiResponse apiResponse) {
            AppLogger.log(this, "Download Url is : " + apiResponse.getDownloadUrl());
            AppLogger.log(this, "Update BeginTime is : " + apiResponse.getUpdateBeginTime());
            AppLogger.log(this, "Update EndTime  is : " + apiResponse.getUpdateEndTime());
            AppPreferences.getInstance().setAppDownloadLink(apiResponse.getDownloadUrl());
            Calendar beginTime = Calendar.getInstance();
            beginTime.set(Calendar.YEAR, Integer.parseInt(apiResponse.getUpdateBeginTime().substring(0, 4)));
            beginTime.set(Calendar.MONTH, Integer.parseInt(apiResponse.getUpdateBeginTime().substring(4, 6)) - 1);
            beginTime.set(Calendar.DATE, Integer.parseInt(apiResponse.getUpdateBeginTime().substring(6, 8)));
            beginTime.set(Calendar.HOUR_OF_DAY, 0);
            beginTime.set(Calendar.MINUTE, 0);
            beginTime.set(Calendar.SECOND, 0);
            beginTime.set(Calendar.MILLISECOND, 100);
            AppPreferences.getInstance().setAppDownloadBeginTime(beginTime.getTimeInMillis());
            AppLogger.log("", "update begin time in milli second : " + beginTime.getTimeInMillis());
            Calendar endTime = Calendar.getInstance();
            endTime.set(Calendar.YEAR, Integer.parseInt(apiResponse.getUpdateEndTime().substring(0, 4)));
            endTime.set(Calendar.MONTH, Integer.parseInt(apiResponse.getUpdateEndTime().substring(4, 6)) - 1);
            endTime.set(Calendar.DATE, Integer.parseInt(apiResponse.getUpdateEndTime().substring(6, 8)));
            endTime.set(Calendar.HOUR_OF_DAY, 23);
            endTime.set(Calendar.MINUTE, 59);
            endTime.set(Calendar.SECOND, 0);
            endTime.set(Calendar.MILLISECOND, 100);
            AppPreferences.getInstance().setAppDownloadEndTime(endTime.getTimeInMillis());
            AppLogger.log("", "update end time in milli second : " + endTime.getTimeInMillis());
        }

        @Override
        public void onError(Exception e, String type) {

        }
    };

    @Override
    public void onReceive(final Context context, Intent intent) {
        AppLogger.log(this, "tms Receiver begin in time:" + System.currentTimeMillis());
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                if (NetworkUtil.isNetworkConnected(context) && TransactionChecks.hasPendingTransaction() && !Application.isBusy()) {
                    TmsBeginRequest tmsBeginRequest = new TmsBeginRequest(AppPreferences.getInstance().getTmsHost(),
                            AppPreferences.getInstance().getTmsIpPort(), response);
                }
                return null;
            }
        }.execute();
    }
}
