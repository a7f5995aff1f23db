/*
 * Static logging gate: each method logs through Android Log.d only when the shared logLevel is at
 * or below its threshold, 2 for verbose and 3 otherwise.
 */
package app.camera;

import android.util.Log;

public class Logger {
    public static int logLevel = 1;

    public static void verbose(String tag, String message) {
        if (logLevel <= 2) {
            Log.d(tag, message);
        }

    }

    public static void debugWithError(String tag, String message, Throwable error) {
        if (logLevel <= 3) {
            Log.d(tag, message, error);
        }

    }

    public static void debug(String tag, String message) {
        if (logLevel <= 3) {
            Log.d(tag, message);
        }

    }
}
