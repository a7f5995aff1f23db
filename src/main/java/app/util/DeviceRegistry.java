package app.util;

import android.content.Context;

import java.io.File;

import app.device.CloudActivator;
import logging.AppLogger;

/**
 * The terminal's standing: its one-time registration (activation of the barcode engine's licence
 * on the licence server with the registration code) and whether the device is rooted, on which
 * the app refuses to take cards.
 */
public final class DeviceRegistry {

    /** Where a root manager puts the su binary on Android. */
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su",
            "/data/local/xbin/su", "/su/bin/su", "/system/app/Superuser.apk"};

    private DeviceRegistry() {
    }

    /** Sends the registration in the background; the answer is only logged. */
    public static void register(Context context, String registrationData) {
        final Context appContext = context.getApplicationContext();
        new Thread(() -> {
            AppLogger.info(DeviceRegistry.class, "register device");
            CloudActivator.activateOnCloud(appContext, registrationData);
        }, "DeviceRegistry").start();
    }

    public static boolean isRooted() {
        for (String path : SU_PATHS)
            if (new File(path).exists())
                return true;
        return false;
    }
}
