package ir.co.meldavo.pos.model;

import android.content.Context;

import ir.co.meldavo.pos.R;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * The process-wide Application. It hands out the app context and keeps one busy flag: the screens
 * set it while a transaction runs, and the background receivers read it before they talk to a
 * server, so they never interleave with a transaction.
 */
public class Application extends android.app.Application {

    private static Application instance;
    private static volatile boolean busy;
    private static volatile boolean inBackground;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath(getString(R.string.app_font))
                .setFontAttrId(uk.co.chrisjenx.calligraphy.R.attr.fontPath)
                .build());
    }

    public static Application getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    public static Context a() {
        return instance;
    }

    public static boolean isBusy() {
        return busy;
    }

    public static boolean isLocked() {
        return busy;
    }

    public static void setInTransaction(boolean value) {
        busy = value;
    }

    public static void setLocked(boolean value) {
        busy = value;
    }

    public static void setRunning(boolean value) {
        busy = value;
    }

    public static void setIapMode(boolean value) {
        busy = value;
    }

    public static void setTransactionActive(boolean value) {
        busy = value;
    }

    public static void setActive(boolean value) {
        busy = value;
    }

    public static void setSessionActive(boolean value) {
        busy = value;
    }

    public static void setInBackground(boolean value) {
        inBackground = value;
    }

}
