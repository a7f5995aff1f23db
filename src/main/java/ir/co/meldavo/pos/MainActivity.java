/*
 * Launch screen that seeds the status table on first run, schedules the app's alarms, and then
 * either opens the home screen or shows a dialog that blocks it. When nothing blocks, onCreate
 * deletes the package of an installed update, checks the date and time settings, starts a pending
 * reversal receipt print, and opens home. Two listener fields form an update chain that works
 * through the AppPreferences singleton. updateCheckCallback compares a reported version with the
 * stored download state; when no complete download window is saved, it sends a CheckUpdateRequest
 * whose reply goes to downloadCallback, which stores the link and the window. Every outcome
 * dismisses the progress indicator.
 */
package ir.co.meldavo.pos;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import app.dialogs.DialogFactory;
import app.printing.PrintCallback;
import app.printing.PrintManager;
import app.settings.AppPreferences;
import app.transaction.CheckUpdateRequest;
import app.ui.ProgressHelper;
import app.util.DeviceRegistry;
import app.util.FileUtils;

import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

import java.util.Calendar;

import alarm.AlarmScheduler;

import datetime.DateTimeChecks;

import version.VersionHelper;

import logging.AppLogger;

import pos.message.ApiResponse;
import pos.message.PaymentMessage;

import calendar.CalendarConverter;
import calendar.CalendarDate;
import calendar.DateInput;

import callback.ResponseListener;
import callback.ResultCallback;

import statusstore.AdviceFlags;
import statusstore.StatusTable;

import navigation.ActivityNavigator;

import storage.AppStoragePaths;

public class MainActivity extends TypeFaceActivity implements ResultCallback {

    /**
     * Set only when a date or time-zone dialog is built, so settingsClickListener can dismiss it;
     * it stays null while the pass-block dialog is shown.
     */
    private Dialog confirmDialog;

    /**
     * The Update check callback.
     */
    ResponseListener updateCheckCallback = new ResponseListener() {
        // A newer version than the stored last version first resets every saved download field to
        // null or -1. The later tests then see no download. Example: stored last version 5 and
        // reply 6 stores 6 and clears the fields. The downloaded version is then -1, so the first
        // test fails; the running version 5 differs from 6 and the link is null, so a request is
        // sent.
        @Override
        public void onResponse(ApiResponse response) {
            ProgressHelper.getInstance().dismiss();
            // Integer.parseInt throws NumberFormatException if the version text is not numeric, so
            // the reply must carry a plain integer version.
            if (response.getResponseCode().equals("00")) {
                if (Integer.parseInt(response.getVersion()) > AppPreferences.getInstance().getLastAppVersion()) {
                    AppPreferences.getInstance().setLastAppVersion(Integer.parseInt(response.getVersion()));
                    AppPreferences.getInstance().setDownloadedPopupShowing(false);
                    AppPreferences.getInstance().setAppDownloadLink(null);
                    AppPreferences.getInstance().setAppDownloadBeginTime(-1);
                    AppPreferences.getInstance().setAppDownloadEndTime(-1);
                    AppPreferences.getInstance().setDownloadedAppVersion(-1);
                }
                // Home opens directly when a package for exactly the reported version was
                // downloaded, is not the running version, and App.apk still exists.
                if (AppPreferences.getInstance().getDownloadedAppVersion() != -1 && AppPreferences.getInstance().getDownloadedAppVersion() == Integer.parseInt(response.getVersion()) && AppPreferences.getInstance().getDownloadedAppVersion() != VersionHelper.getVersionCode() && FileUtils.fileExists(AppStoragePaths.BASE_PATH + "/App.apk")) {
                    runOnUiThread(this::restartAfterUpdateFail);
                } else {
                    if (VersionHelper.getVersionCode() != Integer.parseInt(response.getVersion())) {
                        if (AppPreferences.getInstance().getAppDownloadLink() == null || AppPreferences.getInstance().getAppDownloadBeginTime() == -1 || AppPreferences.getInstance().getAppDownloadEndTime() == -1) {
                            // doInBackground runs on a worker thread; the request is created there
                            // with downloadCallback as its listener, and no reference to it is
                            // kept.
                            new AsyncTask<Void, Void, Void>() {

                                @Override
                                protected Void doInBackground(Void... voids) {
                                    CheckUpdateRequest checkUpdateRequest = new CheckUpdateRequest(AppPreferences.getInstance().getTmsIpAddress(), AppPreferences.getInstance().getTmsIpPort(), downloadCallback);
                                    return null;
                                }
                            }.execute();
                        } else {
                            // A link and both window times are already stored, so no new request
                            // is made.
                            runOnUiThread(this::restartAfterNotNeeded);
                        }
                    } else {
                        // The running version already equals the reported one.
                        runOnUiThread(this::restartAfterDefault);
                    }
                }
            } else {
                // Any response code other than "00" only dismisses the progress indicator and
                // opens home.
                runOnUiThread(this::restartAfterError);
            }

        }

        @Override
        public void onError(Exception e, String code) {
            // Errors are handled like the other no-action branches, on the UI thread.
            runOnUiThread(this::restartAfterOther);
        }

        // Each of these five helpers dismisses the progress indicator and opens home; they differ
        // only in which branch calls them.
        private void restartAfterUpdateFail() {
            ProgressHelper.getInstance().dismiss();
            ActivityNavigator.openHome(MainActivity.this);
        }

        private void restartAfterNotNeeded() {
            ProgressHelper.getInstance().dismiss();
            ActivityNavigator.openHome(MainActivity.this);
        }

        private void restartAfterDefault() {
            ProgressHelper.getInstance().dismiss();
            ActivityNavigator.openHome(MainActivity.this);
        }

        private void restartAfterError() {
            ProgressHelper.getInstance().dismiss();
            ActivityNavigator.openHome(MainActivity.this);
        }

        private void restartAfterOther() {
            ProgressHelper.getInstance().dismiss();
            ActivityNavigator.openHome(MainActivity.this);
        }
    };

    /**
     * The Download callback.
     */
    ResponseListener downloadCallback = new ResponseListener() {
        // On "00", compared case-insensitively here, the reply's URL and its begin and end dates
        // are saved, then home opens. Any other reply or an error also ends on the home screen.
        @Override
        public void onResponse(ApiResponse response) {
            ProgressHelper.getInstance().dismiss();

            if (response.getResponseCode().equalsIgnoreCase("00")) {
                ProgressHelper.getInstance().dismiss();
                AppLogger.debug(this, "Download Url is : " + response.getDownloadUrl());
                AppPreferences.getInstance().setAppDownloadLink(response.getDownloadUrl());
                AppLogger.debug(this, "begin time is : " + response.getUpdateBeginTime());
                AppLogger.debug(this, "end time is : " + response.getUpdateEndTime());
                // dates arrive as yyyyMMdd
                DateInput dateInput = new DateInput(MainActivity.this, Integer.parseInt(response.getUpdateBeginTime().substring(0, 4)), Integer.parseInt(response.getUpdateBeginTime().substring(4, 6)), Integer.parseInt(response.getUpdateBeginTime().substring(6, 8)));
                // The converter turns the parsed year, month and day into a CalendarDate. Its
                // month is 1-based, so it is lowered by one for the 0-based Calendar.MONTH.
                // Example: "20240105" gives 2024, 1 and 5, and the month goes into Calendar.MONTH
                // as 0 after conversion.
                CalendarDate calendarDate = CalendarConverter.convert(MainActivity.this, dateInput);
                Calendar calendar = Calendar.getInstance();
                // Starting from the current instant keeps the device time zone; every field that
                // matters is overwritten below.
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.set(Calendar.YEAR, calendarDate.getYear());
                calendar.set(Calendar.MONTH, calendarDate.getMonth() - 1);
                calendar.set(Calendar.DAY_OF_MONTH, calendarDate.getDay());
                // The window opens at 01:01:01.100 local time on the begin day.
                calendar.set(Calendar.HOUR_OF_DAY, 1);
                calendar.set(Calendar.MINUTE, 1);
                calendar.set(Calendar.SECOND, 1);
                calendar.set(Calendar.MILLISECOND, 100);
                AppPreferences.getInstance().setAppDownloadBeginTime(calendar.getTimeInMillis());
                AppLogger.debug("", "update begin time in milli second : " + calendar.getTimeInMillis());
                DateInput dateInput2 = new DateInput(MainActivity.this, Integer.parseInt(response.getUpdateEndTime().substring(0, 4)), Integer.parseInt(response.getUpdateEndTime().substring(4, 6)), Integer.parseInt(response.getUpdateEndTime().substring(6, 8)));
                CalendarDate calendarDate2 = CalendarConverter.convert(MainActivity.this, dateInput2);
                Calendar calendar1 = Calendar.getInstance();
                calendar1.setTimeInMillis(System.currentTimeMillis());
                calendar1.set(Calendar.YEAR, calendarDate2.getYear());
                calendar1.set(Calendar.MONTH, calendarDate2.getMonth() - 1);
                calendar1.set(Calendar.DAY_OF_MONTH, calendarDate2.getDay());
                // The window closes at 23:59:00.100 on the end day, so it spans the end day almost
                // to midnight.
                calendar1.set(Calendar.HOUR_OF_DAY, 23);
                calendar1.set(Calendar.MINUTE, 59);
                calendar1.set(Calendar.SECOND, 0);
                calendar1.set(Calendar.MILLISECOND, 100);
                AppLogger.debug("", "update end time in milli second : " + calendar1.getTimeInMillis());
                AppPreferences.getInstance().setAppDownloadEndTime(calendar1.getTimeInMillis());
                // Home opens only after both window times are stored.
                ActivityNavigator.openHome(MainActivity.this);
            } else {
                runOnUiThread(this::exitToDateSettings);
            }
        }

        // Navigation happens at once on the calling thread; the progress indicator is dismissed
        // again on the UI thread.
        @Override
        public void onError(Exception e, String code) {
            ProgressHelper.getInstance().dismiss();
            ActivityNavigator.openHome(MainActivity.this);
            runOnUiThread(this::logCheck);
        }

        private void exitToDateSettings() {
            ProgressHelper.getInstance().dismiss();
            ActivityNavigator.openHome(MainActivity.this);
        }

        private void logCheck() {
            ProgressHelper.getInstance().dismiss();
        }

    };

    /**
     * Payment results and errors only dismiss the progress indicator, always on the UI thread.
     */
    @Override
    public void onResult(PaymentMessage response) {
        runOnUiThread(MainActivity.this::logResponse);
    }

    @Override
    public void onError(Exception exception, String code) {
        runOnUiThread(MainActivity.this::logError);
    }

    private void logResponse() {
        ProgressHelper.getInstance().dismiss();
    }

    private void logError() {
        ProgressHelper.getInstance().dismiss();
    }

    /**
     * Order matters. First-run setup and alarms come before any dialog, and the home path returns
     * early so no dialog is shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Assigned in each branch that reaches dialog.show().
        Dialog dialog;
        // An empty status table marks the first launch. One row of fixed initial values is
        // inserted and the device is registered with the stored registration data, so later
        // launches skip both.
        if (StatusTable.countRows(Application.getContext()) == 0) {
            StatusTable.insert(Application.getContext(),
                    "1",
                    "0",
                    "0",
                    "0",
                    "0",
                    "0",
                    "0",
                    "0",
                    "0",
                    "1");
            DeviceRegistry.register(Application.getContext(), AppPreferences.getInstance().getRegistrationData());
        }
        // Runs on every launch, before any dialog, so alarms are scheduled even when the device is
        // blocked.
        scheduleAlarms();

        // When pass blocking is on, only a message dialog is shown; update cleanup and the time
        // checks are skipped, and confirmDialog is not set.
        if (AppPreferences.getInstance().isSupportPassBlock()) {
            dialog = DialogFactory.showMessageDialog(this, getString(R.string.blocked_pass));
        } else {
            AppLogger.debug(this, "update check 0");
            // Equal versions mean the downloaded update is the one now running.
            if (VersionHelper.getVersionCode() == AppPreferences.getInstance().getDownloadedAppVersion()) {
                // the downloaded update is installed, so the package file is no longer needed
                AppPreferences.getInstance().setDownloadedAppVersion(-1);
                String filepath = AppStoragePaths.BASE_PATH;
                if (FileUtils.fileExists(filepath + "/App.apk")) {
                    FileUtils.deleteFile(filepath + "/App.apk");
                }
            }
            // A value of 0 shows the dialog asking to turn on automatic date and time; any other
            // value goes on to the time-zone check.
            if (DateTimeChecks.getAutoTimeSetting() != 0) {
                if (DateTimeChecks.isTimeZoneValid()) {
                    AppLogger.debug(this, "Need Reversal Print " + AdviceFlags.isNeedReversalPrint());
                    // The pending reversal receipt is printed only when the printer status is 0.
                    // Only a print result of 0 clears the flag (and counts a new roll after a
                    // no-paper stop); otherwise the flag stays set for the next launch.
                    if (AdviceFlags.isNeedReversalPrint()) {
                        if (PrintManager.getInstance().getPrintState() == 0) {
                            PrintManager.getInstance().printReversal(true, new PrintCallback() {
                                @Override
                                public void onPrintResult(int status) {
                                    if (status == 0) {
                                        AdviceFlags.setNeedReversalPrint(false);
                                        VersionHelper.onPrintSuccess();
                                    }
                                }
                            });
                        }
                    }
                    // Home opens without waiting for the print result, and the return skips
                    // dialog.show(), since no dialog exists on this path.
                    ActivityNavigator.openHome(this);
                    return;
                } else {
                    // The confirm button uses settingsClickListener, so the user is sent to the
                    // system date settings.
                    dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.device_timezone_error), -1, getString(R.string.confirm), settingsClickListener, false);
                }
            } else {
                dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.please_turn_on_automatic_date_time), -1, getString(R.string.confirm), settingsClickListener, false);
            }

            confirmDialog = dialog;
        }
        // Reached only from the pass-block, time-zone or automatic-time branch, each of which
        // assigns the dialog.
        dialog.show();

    }

    /**
     * Opens the system date settings, dismisses the dialog and finishes this activity, so the
     * checks in onCreate run only on a later launch.
     */
    View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), 0);
            confirmDialog.dismiss();
            finish();
        }
    };

    /**
     * Starts the periodic check and the three daily alarms through the AlarmScheduler singleton,
     * in this order.
     */
    private void scheduleAlarms() {
        AppLogger.debug("", "setAlarm");
        AlarmScheduler.getInstance().startPeriodicCheck();
        AlarmScheduler.getInstance().scheduleMiddayAlarm();
        AlarmScheduler.getInstance().scheduleAfternoonAlarm();
        AlarmScheduler.getInstance().scheduleMidnightAlarm();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Dismissing here keeps the shared progress indicator from staying on screen after this
     * activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        ProgressHelper.getInstance().dismiss();
    }

}
