package ir.co.meldavo.pos;

import static ir.co.meldavo.pos.StartSupport.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import storage.AppStoragePaths;

/**
 * The start: runs the stand-in servers and the app from its launcher screen (MainActivity, with
 * the Application from the manifest) in Robolectric, follows each screen that the app opens (the
 * home screen, and the main menu when a card is swiped), and writes a PNG of each screen and dialog
 * shown plus the app's log to {@code pos.start.dir} (default target/start).
 *
 * Settings (system properties, see README): pos.card.track (track 2 of the card swiped on the home
 * screen; none = no swipe), pos.host, pos.switch.type, pos.tms.port, pos.tms.http.port,
 * pos.logreport.port, pos.printer.state, pos.printer.dir, pos.scanner.image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

    /** The stand-ins in stubs/, each started by its static start method when it is there. */
    private static final String[][] STAND_INS = {
            {"standin.PaymentSwitch", "startDefault"},
            {"standin.TmsServer", "startDefault"},
            {"standin.LogReportServer", "startDefault"},
    };

    private final List<Object> started = new ArrayList<>();
    private File out;
    private int shots;
    private PrintStream log;
    private Dialog lastDialog;

    @Before
    public void startStandIns() throws Exception {
        out = new File(System.getProperty("pos.start.dir", "target/start"));
        new File(out, "screens").mkdirs();
        log = new PrintStream(new FileOutputStream(new File(out, "logcat.txt")), true, "UTF-8");
        ShadowLog.stream = log;
        System.setProperty("pos.host", System.getProperty("pos.host", "127.0.0.1"));
        for (String[] standIn : STAND_INS) {
            Class<?> type;
            try {
                type = Class.forName(standIn[0]);
            } catch (ClassNotFoundException e) {
                System.out.println("start: stand-in " + standIn[0] + " is not there, not started");
                continue;
            }
            Method start = type.getMethod(standIn[1]);
            started.add(start.invoke(null));
            System.out.println("start: " + standIn[0] + " started");
        }
    }

    @After
    public void stopStandIns() throws Exception {
        closeAll();
        for (Object server : started) {
            if (server != null) {
                server.getClass().getMethod("stop").invoke(server);
            }
        }
        // the app's own log files (AppLogger) beside the logcat
        File logs = new File(AppStoragePaths.LOG_DIRECTORY);
        File[] files = logs.listFiles();
        if (files != null) {
            File target = new File(out, "log");
            target.mkdirs();
            for (File f : files) {
                Files.copy(f.toPath(), new File(target, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        ShadowLog.stream = null;
        log.close();
    }

    @Test
    public void start() throws Exception {
        deviceReady();
        terminalConfigured(Integer.getInteger("pos.switch.type", 1));

        Activity screen = open(MainActivity.class, new Intent(app(), MainActivity.class));
        shoot(screen);
        boolean home = false;
        for (int i = 0; i < 8; i++) {
            Intent next = awaitAny(home ? 5000 : 3000);
            if (next == null) {
                break;
            }
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = open(type, next);
            waitUntil(300, () -> false);
            shoot(screen);
            home |= type.getSimpleName().equals("CartActivity");
        }
        assertTrue("the start reaches the home screen", home);
        System.out.println("start: " + shots + " screenshots in " + new File(out, "screens").getAbsolutePath());
    }

    /** The next screen that the app opens in its own package, or null when none comes. */
    private Intent awaitAny(long timeoutMillis) {
        Intent[] found = new Intent[1];
        waitUntil(timeoutMillis, () -> {
            Intent intent;
            while ((intent = nextStarted()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app().getPackageName())) {
                    found[0] = intent;
                    return true;
                }
                System.out.println("start: the app asked for " + intent);
            }
            return false;
        });
        return found[0];
    }

    private void shoot(Activity screen) throws IOException {
        String name = screen.getClass().getSimpleName();
        assertNotNull(screen.getWindow());
        screenshot(screen.getWindow().getDecorView(), new File(out, String.format("screens/%02d-%s.png", ++shots, name)));
        Dialog dialog = shownDialog();
        if (dialog != null && dialog != lastDialog) {
            lastDialog = dialog;
            screenshot(dialog.getWindow().getDecorView(), new File(out, String.format("screens/%02d-%s-dialog.png", ++shots, name)));
        }
    }
}
