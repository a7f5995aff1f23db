package ir.co.meldavo.pos;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import app.settings.AppPreferences;
import statusstore.StatusTable;

/**
 * What the start command and the start tests share: a device whose checks pass (automatic time,
 * location, permissions), a configured terminal, waiting while the app talks to the stand-ins, the
 * screens that the app opens, and screenshots.
 */
public final class StartSupport {

    public static final String TRACK2 = "6037991234567893=25121010000000000000";
    public static final String TERMINAL_ID = "12345678";
    public static final String MERCHANT_ID = "000000123456789";
    public static final String MERCHANT_NAME = "Meldavo Shop";

    private StartSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * App singletons keep the context of the test that made them; each test starts without them.
     */
    public static void forgetSingletons(String... classNames) {
        for (String name : classNames) {
            try {
                Class<?> type = Class.forName(name);
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && field.getType() == type) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (ClassNotFoundException e) {
                // not in this build
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The device: automatic time on, location on, the permissions that the app asks for given. */
    public static void deviceReady() {
        stopCardReaders();
        if (Boolean.getBoolean("pos.test.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        forgetSingletons("app.settings.AppPreferences", "alarm.AlarmScheduler", "app.terminal.TimerManager",
                "app.printing.PrintManager", "app.ui.ProgressHelper");
        // the terminal's time zone (DateTimeChecks.isTimeZoneValid wants +03:30)
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"));
        Application app = app();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A terminal that has its keys and merchant data for the given switch type, on the stand-ins. */
    public static void terminalConfigured(int switchType) {
        AppPreferences p = AppPreferences.getInstance();
        p.setSwitchType(switchType);
        p.setIpAddress("127.0.0.1");
        p.setIpPort(switchPort(switchType));
        p.setGkeyInserted(true);
        p.setPinMac(true);
        p.setMerchantId(MERCHANT_ID);
        p.setTerminalId(TERMINAL_ID);
        p.setStoryName(MERCHANT_NAME);
        p.setStoryPhone("02100000000");
        p.setPostalCode("1234567890");
        p.setTmsIpAddress("127.0.0.1");
        p.setTmsIpPort(Integer.getInteger("pos.tms.port", 9050));
        p.setVersionWasChecked(true);
    }

    /**
     * The switch port that the app itself gives a terminal: 9601 for switch type 1 (CartActivity's
     * first run), 8886 for type 0 (SettingFormActivity's default); the switch stand-in listens on both.
     */
    public static int switchPort(int switchType) {
        return switchType == 1 ? 9601 : 8886;
    }

    /** The status row that the first run of MainActivity seeds (the screens read the flags in it). */
    public static void statusSeeded() {
        if (StatusTable.countRows(app()) == 0) {
            StatusTable.insert(app(), "1", "0", "0", "0", "0", "0", "0", "0", "0", "1");
        }
    }

    /**
     * Runs the main looper (and what background work posts to it) until the condition holds. The
     * app's clock goes on by the time waited, so frames are drawn and short delays run.
     */
    public static boolean waitUntil(long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** The next activity that the app asked to start (null when none). */
    public static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Waits for the app to open an activity of the class given and returns its intent. */
    public static Intent awaitStarted(Class<? extends Activity> type, long timeoutMillis) {
        Intent[] found = new Intent[1];
        waitUntil(timeoutMillis, () -> {
            Intent intent;
            while ((intent = nextStarted()) != null) {
                if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    /** Brings up the activity that an intent opens, as the system would. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        OPENED.add(controller);
        return controller.setup().get();
    }

    /**
     * Closes the screens that a test opened (their card readers and timers stop), so nothing of
     * one test runs on into the next.
     */
    public static void closeAll() {
        for (ActivityController<?> controller : OPENED) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished or destroyed
            }
        }
        OPENED.clear();
        System.clearProperty("pos.card.track");
        System.clearProperty("pos.printer.state");
    }

    /**
     * Screens of earlier tests are never destroyed, so their card-reader threads would still be
     * polling the one stripe reader and could take this test's swipe: end them.
     */
    public static void stopCardReaders() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof app.terminal.MagCardReaderThread) {
                ((app.terminal.MagCardReaderThread) thread).stopReading();
            }
        }
    }

    /** The dialog shown last, or null. */
    public static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** All the text that a view tree shows, one line per text view. */
    public static String textOf(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    public static String textOf(Dialog dialog) {
        return dialog == null ? "" : textOf(dialog.getWindow().getDecorView());
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /**
     * Draws a window's view tree into a PNG (real pixels need @GraphicsMode(NATIVE)).
     */
    public static File screenshot(View decor, File file) throws IOException {
        int width = decor.getWidth() > 0 ? decor.getWidth() : 480;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 800;
        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            height = Math.max(decor.getMeasuredHeight(), 1);
            decor.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFFFFFFFF);
        decor.draw(canvas);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
