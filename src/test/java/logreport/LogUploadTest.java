/*
 * Tests the log list screen. Files are listed newest first by modification time, and tapping one
 * sends it to the local log-report server. On success the file is deleted and a success dialog
 * appears. When the server refuses the upload, the refusal message is shown and the file stays.
 * setUp points the app at the server through system properties, disables logging and clears the
 * log folder. tearDown turns logging back on and restores the properties.
 */
package logreport;

import static ir.co.meldavo.pos.StartSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import ir.co.meldavo.pos.R;
import statusstore.StatusTable;
import logging.AppLogger;
import ir.co.meldavo.pos.view.setting.LogListActivity;
import standin.LogReportServer;
import storage.AppStoragePaths;

/**
 * The log list screen: the log files newest first, and the one tapped sent to the log-report
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {

    private LogReportServer server;
    private File logDir;

    @Before
    public void setUp() throws IOException {
        // Clears the preferences and progress singletons left by earlier tests, so this screen
        // starts from a fresh state.
        forgetSingletons("app.settings.AppPreferences", "app.ui.ProgressHelper");
        // The status row that the first run seeds (MainActivity), read by every screen's toolbar.
        StatusTable.insert(app(), "1", "0", "0", "0", "0", "0", "0", "0", "0", "1");
        terminalConfigured(0);
        server = new LogReportServer(null);
        server.start(0);
        System.setProperty("pos.host", "127.0.0.1");
        System.setProperty("pos.logreport.port", String.valueOf(server.getPort()));
        // The screen under test logs too; the logger's own file of today stays out of the list.
        AppLogger.enabled = false;
        logDir = new File(AppStoragePaths.LOG_DIRECTORY);
        logDir.mkdirs();
        // Empties the shared log folder, so the list holds only the files each test writes.
        for (File f : logDir.listFiles()) f.delete();
    }

    @After
    public void tearDown() {
        AppLogger.enabled = true;
        server.stop();
        System.clearProperty("pos.logreport.port");
        System.clearProperty("pos.host");
    }

    private File log(String name, String text, long modified) throws IOException {
        File file = new File(logDir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        // The screen sorts by modification time, so setting it explicitly controls the order of
        // the rows whatever order the files were written in.
        file.setLastModified(modified);
        return file;
    }

    private static String content(LogReportServer.Upload upload, String name) {
        return new String(upload.files.get(name), StandardCharsets.UTF_8);
    }

    private static View row(LogListActivity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Rows appear only after the adapter is filled and laid out, so this polls for the view
        // holder for up to a second.
        waitUntil(1000, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void logListSendsTheFileTappedAndDeletesIt() throws IOException {
        File older = log("1403-02-01.txt", "older", 1000L);
        File newer = log("1403-02-02.txt", "newer", 5000L);
        LogListActivity screen = open(LogListActivity.class, new Intent(app(), LogListActivity.class));

        View top = row(screen, 0);
        // The file at 5000 ms sorts above the one at 1000 ms, so the top row is 1403-02-02.txt.
        assertEquals("newest first", "1403-02-02.txt", textOf(top).trim());
        top.performClick();

        assertTrue("the tapped file is deleted after the service's success",
                waitUntil(5000, () -> !newer.exists()));
        assertEquals(1, server.getUploads().size());
        assertEquals("newer", content(server.getUploads().get(0), "1403-02-02.txt"));
        // Only the tapped file is sent; the older one is neither uploaded nor deleted.
        assertTrue(older.exists());
        assertTrue(waitUntil(1000, () -> textOf(shownDialog()).contains(screen.getString(R.string.log_sended_successfully))));
    }

    @Test
    public void failedUploadKeepsTheFile() throws IOException {
        // Makes the server refuse uploads, so the screen's failure path runs.
        server.setAccepting(false);
        File logFile = log("1403-03-01.txt", "kept", 1000L);
        LogListActivity screen = open(LogListActivity.class, new Intent(app(), LogListActivity.class));

        row(screen, 0).performClick();

        assertTrue("the service's refusal is shown",
                waitUntil(5000, () -> textOf(shownDialog()).contains("Log report is not accepted now")));
        assertTrue(logFile.exists());
        // A refused upload is not recorded by the server, so the list of uploads stays empty.
        assertTrue(server.getUploads().isEmpty());
    }
}
