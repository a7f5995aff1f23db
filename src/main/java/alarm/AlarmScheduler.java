/*
 * Schedules repeating broadcasts through the system AlarmManager: one every three minutes to
 * AppReceiver, and three daily ones to SendStatusReceiver at fixed clock times. A single lazily
 * created instance holds the AlarmManager. Each public method builds its own PendingIntent and
 * registers it with RTC_WAKEUP, so alarms follow wall-clock time and wake the device.
 */
package alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import ir.co.meldavo.pos.controller.receiver.AppReceiver;
import ir.co.meldavo.pos.controller.receiver.SendStatusReceiver;
import ir.co.meldavo.pos.model.Application;

import java.util.Calendar;

public class AlarmScheduler {

    private AlarmManager alarmManager;

    /**
     * Created on the first getInstance call, so Application.getContext() must already return a
     * usable context by then.
     */
    private static AlarmScheduler instance;

    private AlarmScheduler() {
        this.alarmManager = (AlarmManager) Application.getContext().getSystemService(Context.ALARM_SERVICE);
    }

    public static AlarmScheduler getInstance() {
        if (instance == null) {
            instance = new AlarmScheduler();
        }
        return instance;
    }

    private PendingIntent createAppReceiverIntent() {
        Intent intent = new Intent(Application.getContext(), AppReceiver.class);
        // Request code 0 and no extras mean a repeat call matches the same PendingIntent, so the
        // earlier repeating alarm is replaced rather than duplicated.
        return PendingIntent.getBroadcast(Application.getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Different request codes make distinct PendingIntents, so each daily alarm replaces only its
     * own earlier registration.
     */
    private PendingIntent createStatusReceiverIntent(int requestCode) {
        Intent intent = new Intent(Application.getContext(), SendStatusReceiver.class);
        return PendingIntent.getBroadcast(Application.getContext(), requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    public void startPeriodicCheck() {
        // 180000 ms is three minutes, and the first firing comes one interval from now, not at
        // once.
        long intervalMillis = 180000;
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + intervalMillis, intervalMillis, createAppReceiverIntent());
    }

    /**
     * Schedules the daily status alarm at 12:13.
     */
    public void scheduleMiddayAlarm() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 13);
        calendar.set(Calendar.SECOND, 0);
        // If 12:13 today has passed, the start moves a day ahead. For example, called at 14:00,
        // INTERVAL_DAY (86,400,000 ms) is added, so it first fires tomorrow at 12:13.
        long alarm = calendar.getTimeInMillis()
                < System.currentTimeMillis() ? calendar.getTimeInMillis()
                + AlarmManager.INTERVAL_DAY : calendar.getTimeInMillis();
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarm, AlarmManager.INTERVAL_DAY, createStatusReceiverIntent(1001));
    }

    /**
     * Schedules the daily status alarm at 15:00.
     */
    public void scheduleAfternoonAlarm() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 15);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // Called at 09:00, this first fires today at 15:00. Called at 16:00, it first fires
        // tomorrow.
        long alarm = calendar.getTimeInMillis()
                < System.currentTimeMillis() ? calendar.getTimeInMillis()
                + AlarmManager.INTERVAL_DAY : calendar.getTimeInMillis();
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarm, AlarmManager.INTERVAL_DAY, createStatusReceiverIntent(1002));
    }

    /**
     * Schedules the daily status alarm at 23:59.
     */
    public void scheduleMidnightAlarm() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 0);
        // Only calls made during 23:59 itself roll over to the next day.
        long alarm = calendar.getTimeInMillis()
                < System.currentTimeMillis() ? calendar.getTimeInMillis()
                + AlarmManager.INTERVAL_DAY : calendar.getTimeInMillis();
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarm, AlarmManager.INTERVAL_DAY, createStatusReceiverIntent(1003));
    }
}
