/*
 * Reacts to a broadcast by recording when it fired and then running a throttled update check
 * through checkAppUpdate, which writes the check time to SettingsManager before touching the
 * network. appUpdateCallback handles a server reply. When the result code is "00" and the offered
 * version is newer than the installed one, it reads the begin and end dates as Jalali
 * year-month-day digits. It converts them to Gregorian and stores them in SettingsManager as an
 * update window in epoch milliseconds. The two SimpleListener fields each clear one update value
 * in UpdateFlags, but only when a reply carries a non-empty body.
 */
package ir.co.meldavo.pos.presenter.receiver;

import base.BaseResponse;
import base.ServerResponse;
import base.StringUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import listener.ServerListener;
import listener.SimpleListener;

import ir.co.meldavo.pos.model.Application;

import date.DateConverter;
import date.GregorianDate;
import date.JalaliDate;

import java.util.Calendar;

import utils.NetworkUtils;
import appinfo.AppInfo;
import logging.ViewLogger;
import formatter.DateFormatter;
import progress.ProgressIndicator;
import settings.SettingsManager;
import update.UpdateFlags;

public class AppReceiver extends BroadcastReceiver {


    /**
     * Clears the update flag only for a non-empty body; an empty body or an error leaves the flag
     * unchanged.
     */
    private SimpleListener updateFlagOffCallback = new SimpleListener() {

        @Override
        public void onResponse(BaseResponse response) {
            if (!StringUtils.isEmpty(response.getBody())) {
                UpdateFlags.setUpdateFlag(false);
            }
        }

        @Override
        public void onError(Exception x, String message) {

        }
    };

    /**
     * Same shape as updateFlagOffCallback, but it clears the update-ready value instead, again
     * only for a non-empty body.
     */
    private SimpleListener updateFlagOnCallback = new SimpleListener() {

        @Override
        public void onResponse(BaseResponse response) {
            if (!StringUtils.isEmpty(response.getBody())) {
                UpdateFlags.setUpdateReady(false);
            }
        }

        @Override
        public void onError(Exception x, String message) {

        }
    };

    ServerListener appUpdateCallback = new ServerListener() {
        @Override
        public void onSuccess(ServerResponse response) {
            // The indicator is hidden before any check, so it goes away even when the result code
            // or version check fails.
            ProgressIndicator.getInstance().hide();
            if (response.getResultCode().equals("00")) {
                // Only a strictly newer version stores a window, so an equal version leaves the
                // saved window as it was; a non-numeric version makes parseInt throw
                // NumberFormatException.
                if (Integer.parseInt(response.getVersion()) > AppInfo.getVersionCode()) {

                    // The date is read as eight digits: year from [0,4), month from [4,6), day
                    // from [6,8). For example, "14030105" gives 1403, 1, 5. A string shorter than
                    // eight characters makes substring throw.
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
                    // Calendar months are zero-based, so Gregorian month 3 is stored as 2.
                    beginUpdateCalendar.set(Calendar.MONTH, beginGregorianDate.getMonth() - 1);
                    beginUpdateCalendar.set(Calendar.DAY_OF_MONTH, beginGregorianDate.getDayOfMonth());
                    // The window opens at 01:01:01.100 local time on the begin day. Every field
                    // from year to millisecond is set, so the current time seeded above does not
                    // carry into the stored value.
                    beginUpdateCalendar.set(Calendar.HOUR_OF_DAY, 1);
                    beginUpdateCalendar.set(Calendar.MINUTE, 1);
                    beginUpdateCalendar.set(Calendar.SECOND, 1);
                    beginUpdateCalendar.set(Calendar.MILLISECOND, 100);
                    SettingsManager.getInstance().setUpdateBeginTime(beginUpdateCalendar.getTimeInMillis());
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
                    // The window closes at 23:59:00.100 on the end day, so nearly the whole end
                    // day falls inside it.
                    endUpdateCalendar.set(Calendar.HOUR_OF_DAY, 23);
                    endUpdateCalendar.set(Calendar.MINUTE, 59);
                    endUpdateCalendar.set(Calendar.SECOND, 0);
                    endUpdateCalendar.set(Calendar.MILLISECOND, 100);
                    ViewLogger.log("", "update end time in milli second : " + endUpdateCalendar.getTimeInMillis());
                    SettingsManager.getInstance().setUpdateEndTime(endUpdateCalendar.getTimeInMillis());
                }
            }
        }

        @Override
        public void onError(Exception x, String description) {

        }
    };


    public void checkAppUpdate() {
        ViewLogger.log(this, "getAppUpdateInfo");

        // Runs only when the interval has passed, updates are enabled and the app is not locked.
        // For example, a last check at 1,000,000 ms with a 5-minute interval gives 1,000,000 +
        // 300,000, so the body runs once the clock passes 1,300,000.
        if (SettingsManager.getInstance().getLastAppUpdateCheck() + (SettingsManager.getInstance().getAppUpdateIntervalMinutes() * 60 * 1000) < System.currentTimeMillis() && SettingsManager.getInstance().isAppUpdateEnabled() && !Application.isLocked()) {
            // The time is stored before any network step, so every broadcast within the next
            // interval is skipped even if the work below fails.
            SettingsManager.getInstance().setLastAppUpdateCheck(System.currentTimeMillis());
            String now = DateFormatter.formatTime(System.currentTimeMillis());
            ViewLogger.log(AppReceiver.class, "get app update info at " + now);
            // Needs both a host and a port other than -1 to be configured.
            if (SettingsManager.getInstance().getServerHost() != null && SettingsManager.getInstance().getServerPort() != -1) {
                // result is unused
                NetworkUtils.isOnline(Application.getContext());
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ViewLogger.log(this, "App Receiver begin in time:" + System.currentTimeMillis());
        // Stored on every broadcast and before the throttle test, so it records each firing even
        // when checkAppUpdate does nothing.
        SettingsManager.getInstance().setLastAppReceiverTime(System.currentTimeMillis());
        checkAppUpdate();
    }
}
