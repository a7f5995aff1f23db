package device;

import android.annotation.SuppressLint;
import android.os.Build;
import android.provider.Settings;

import ir.co.meldavo.pos.model.Application;
import logging.AppLogger;

/**
 * What the app knows about the terminal it runs on: its serial number (printed on reports and
 * sent in messages and log uploads) and the date and time that the switch gave at the last logon.
 */
public final class DeviceInfo {

    private static DeviceInfo instance;

    private String logOnDate;

    private DeviceInfo() {
    }

    public static synchronized DeviceInfo getInstance() {
        if (instance == null)
            instance = new DeviceInfo();
        return instance;
    }

    /**
     * The hardware serial number; where the system withholds it, the device's Android id, and
     * "unknown" when neither is known.
     */
    @SuppressLint("HardwareIds")
    @SuppressWarnings("deprecation")
    public String getSerialNumber() {
        String serial = Build.SERIAL;
        if (serial == null || serial.isEmpty() || Build.UNKNOWN.equals(serial)) {
            serial = null;
            if (Application.getContext() != null)
                serial = Settings.Secure.getString(Application.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return serial == null || serial.isEmpty() ? Build.UNKNOWN : serial;
    }

    /** Keeps the date and time that the switch sent with its answer to the last logon. */
    public void setLogOnDate(String date) {
        logOnDate = date;
        AppLogger.info(this, "logon date " + date);
    }
}
