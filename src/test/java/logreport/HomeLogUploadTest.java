/*
 * Tests the home screen's upload of old logs. The test writes logs for two earlier days and one
 * for today, then opens the home screen. Both earlier logs must be uploaded, one file per upload
 * and each carrying the terminal ID, and then deleted. Today's log must stay. A local log-report
 * server on a free port takes the uploads, and system properties point the app at it. setUp and
 * tearDown save and restore the default time zone and these properties, so other tests are not
 * affected.
 */
package logreport;

import static ir.co.meldavo.pos.StartSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import calendar.CalendarConverter;
import ir.co.meldavo.pos.view.cart.CartActivity;
import standin.LogReportServer;
import statusstore.StatusTable;
import storage.AppStoragePaths;

/**
 * The home screen's upload of the logs of earlier days to the log-report stand-in on its first
 * resume.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeLogUploadTest {

    private LogReportServer server;
    private TimeZone zone;
    private File logDir;

    @Before
    public void setUp() throws IOException {
        deviceReady();
        // The status row that the first run seeds (MainActivity), read by every screen's toolbar.
        StatusTable.insert(app(), "1", "0", "0", "0", "0", "0", "0", "0", "0", "1");
        // Configures a terminal of switch type 0; each upload must carry the TERMINAL_ID this
        // sets.
        terminalConfigured(0);
        zone = TimeZone.getDefault();
        // CalendarConverter gives today's date in the default time zone, so the zone is fixed so
        // that the home screen and the test name today's file the same way.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"));
        server = new LogReportServer(null);
        // Port 0 lets the system pick a free port, which is then published through the
        // pos.logreport.port property.
        server.start(0);
        System.setProperty("pos.host", "127.0.0.1");
        System.setProperty("pos.logreport.port", String.valueOf(server.getPort()));
        logDir = new File(AppStoragePaths.LOG_DIRECTORY);
        logDir.mkdirs();
        // Empties the shared log folder, so files left by other tests do not add to the upload
        // count.
        for (File f : logDir.listFiles()) f.delete();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("pos.logreport.port");
        System.clearProperty("pos.host");
        TimeZone.setDefault(zone);
    }

    private File log(String name, String text) throws IOException {
        File file = new File(logDir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    @Test
    public void homeScreenUploadsTheOldLogsAndDeletesThemAndTodaysStays() throws IOException {
        File first = log("1403-01-01.txt", "first day");
        File second = log("1403-01-02.txt", "second day");
        File today = log(CalendarConverter.convert(app(), Calendar.getInstance()).getDateString() + ".txt", "today");

        open(CartActivity.class, new Intent(app(), CartActivity.class));

        // The uploads run in the background, so waitUntil polls for both files to be gone for up
        // to 5 seconds.
        assertTrue("both old logs are sent and deleted",
                waitUntil(5000, () -> !first.exists() && !second.exists()));
        List<LogReportServer.Upload> uploads = server.getUploads();
        assertEquals(2, uploads.size());
        String sent = "";
        for (LogReportServer.Upload upload : uploads) {
            // Each upload carries one file, so its first key is that file's name. Building one
            // string and checking it with contains lets the assertion ignore the order of the
            // uploads.
            String name = upload.files.keySet().iterator().next();
            sent += name + "=" + new String(upload.files.get(name), StandardCharsets.UTF_8) + ";";
            assertEquals(TERMINAL_ID, upload.terminalId);
        }
        assertTrue(sent, sent.contains("1403-01-01.txt=first day;"));
        assertTrue(sent, sent.contains("1403-01-02.txt=second day;"));
        assertTrue("today's log stays", today.exists());
        // No .zip file named after the first log may be left in the folder once the uploads are
        // done.
        assertFalse("no zip is left behind", new File(logDir, "1403-01-01.zip").exists());
    }
}
