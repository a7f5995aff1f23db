package datetime;

import android.content.Context;
import android.provider.Settings;

import java.util.TimeZone;

import ir.co.meldavo.pos.model.Application;

/**
 * The device clock settings that receipts and the server's time windows rely on: automatic date
 * and time, and Iran's time zone.
 */
public final class DateTimeChecks {

    /** Iran Standard Time, UTC+03:30. */
    private static final int IRAN_OFFSET_MILLIS = (3 * 60 + 30) * 60 * 1000;

    private DateTimeChecks() {
    }

    /**
     * The system's automatic date and time setting: 1 when on, 0 when off. A device that has
     * never stored it has it on, as the system does.
     */
    public static int getAutoTimeSetting() {
        Context context = Application.getContext();
        if (context == null)
            return 1;
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 1);
    }

    /** Whether the device's time zone is Iran's (standard offset UTC+03:30). */
    public static boolean isTimeZoneValid() {
        return TimeZone.getDefault().getRawOffset() == IRAN_OFFSET_MILLIS;
    }
}
