/*
 * Tests the app logger's daily files. A log call appends a line to a file named after today's date
 * from CalendarConverter. The uploader's file listing returns every log file except today's. While
 * the static enabled flag is false, the logger writes nothing.
 */
package logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.FileUtils;
import calendar.CalendarConverter;
import storage.AppStoragePaths;

@RunWith(RobolectricTestRunner.class)
public class AppLoggerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void writesTodaysFileThatTheUploadSendsOnceTheDayIsOver() throws Exception {
        File dir = new File(AppStoragePaths.LOG_DIRECTORY);
        dir.mkdirs();
        // A file with an earlier date in its name stands for a finished day, which the listing
        // must return.
        File yesterday = new File(dir, "1403-12-29.txt");
        Files.write(yesterday.toPath(), "old\n".getBytes(StandardCharsets.UTF_8));

        AppLogger.log(this, "purchase response code : 00", "SPurchase");

        String today = CalendarConverter.convert(context, Calendar.getInstance()).getDateString() + ".txt";
        File todayFile = new File(dir, today);
        String text = new String(Files.readAllBytes(todayFile.toPath()), StandardCharsets.UTF_8);
        // The logged line carries the caller's simple class name, then the tag in brackets, then
        // the message.
        assertTrue(text, text.contains("AppLoggerTest: [SPurchase] purchase response code : 00"));

        // Today's file was just written, so the only file left to send is the earlier one; its
        // count of 1 also shows that today's file is excluded.
        ArrayList<File> toSend = FileUtils.listFilesExceptToday(context, AppStoragePaths.LOG_DIRECTORY);
        assertEquals(1, toSend.size());
        assertEquals(yesterday.getName(), toSend.get(0).getName());
    }

    @Test
    public void writesNoFileWhileDisabled() {
        File todayFile = new File(AppStoragePaths.LOG_DIRECTORY,
                CalendarConverter.convert(context, Calendar.getInstance()).getDateString() + ".txt");
        // Deleting today's file first means its existence at the end can only come from the call
        // made while logging is disabled.
        todayFile.delete();
        AppLogger.enabled = false;
        try {
            AppLogger.debug("", "not kept");
        } finally {
            // The enabled flag is static and shared by every test in the same JVM, so it is
            // restored even when debug throws.
            AppLogger.enabled = true;
        }
        assertFalse(todayFile.exists());
    }
}
