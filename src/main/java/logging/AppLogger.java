package logging;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import calendar.CalendarConverter;
import ir.co.meldavo.pos.model.Application;
import storage.AppStoragePaths;

/**
 * The app's log. Every line goes to logcat and, while {@link #enabled} is set, is appended to
 * today's file in {@link AppStoragePaths#LOG_DIRECTORY}. A day's file is named after the Persian
 * date plus ".txt" (the name that {@code FileUtils.listFilesExceptToday} leaves out), so the log
 * upload sends every finished day.
 *
 * The source is the object that logs (its class name becomes the logcat tag) or a tag text;
 * the optional tag names the flow the line belongs to, e.g. "SPurchase".
 */
public final class AppLogger {

    /** Lines are written to the log files only while this is set. */
    public static volatile boolean enabled = true;

    private static final Object LOCK = new Object();

    private AppLogger() {
    }

    public static void debug(Object source, String message) {
        write(Log.DEBUG, source, null, message);
    }

    public static void info(Object source, String message) {
        write(Log.INFO, source, null, message);
    }

    public static void warn(Object source, String message) {
        write(Log.WARN, source, null, message);
    }

    public static void error(Object source, String message) {
        write(Log.ERROR, source, null, message);
    }

    public static void log(Object source, String message) {
        write(Log.INFO, source, null, message);
    }

    /** A line of the flow named by tag (e.g. "SPurchase", "CartActivity"). */
    public static void log(Object source, String message, String tag) {
        write(Log.INFO, source, tag, message);
    }

    private static void write(int level, Object source, String tag, String message) {
        String name = sourceName(source);
        String text = tag == null || tag.isEmpty() ? String.valueOf(message) : "[" + tag + "] " + message;
        Log.println(level, name.isEmpty() ? "AppLogger" : name, text);
        if (!enabled)
            return;
        Context context = Application.getContext();
        if (context == null)
            return;
        Calendar now = Calendar.getInstance();
        File dir = new File(AppStoragePaths.LOG_DIRECTORY);
        File file = new File(dir, todayFileName(context, now));
        String line = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH).format(now.getTime())
                + " " + levelLetter(level) + "/" + name + ": " + text;
        synchronized (LOCK) {
            if (!dir.isDirectory() && !dir.mkdirs())
                return;
            try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
                out.println(line);
            } catch (IOException e) {
                Log.w("AppLogger", "cannot write " + file + ": " + e.getMessage());
            }
        }
    }

    /** The name of the file that today's lines go to: the Persian date plus ".txt". */
    private static String todayFileName(Context context, Calendar now) {
        return CalendarConverter.convert(context, now).getDateString() + ".txt";
    }

    private static String sourceName(Object source) {
        if (source == null)
            return "";
        if (source instanceof Class)
            return ((Class<?>) source).getSimpleName();
        if (source instanceof CharSequence)
            return source.toString().trim();
        Class<?> type = source.getClass();
        // Anonymous and lambda classes log under their enclosing class.
        while (type.getSimpleName().isEmpty() && type.getEnclosingClass() != null)
            type = type.getEnclosingClass();
        return type.getSimpleName();
    }

    private static char levelLetter(int level) {
        switch (level) {
            case Log.DEBUG:
                return 'D';
            case Log.WARN:
                return 'W';
            case Log.ERROR:
                return 'E';
            default:
                return 'I';
        }
    }
}
