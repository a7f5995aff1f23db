package logging;

/**
 * The name the screens' helper views log under; the lines go to {@link AppLogger}.
 */
public final class ViewLogger {

    private ViewLogger() {
    }

    public static void debug(Object source, String message) {
        AppLogger.debug(source, message);
    }

    public static void log(Object source, String message) {
        AppLogger.log(source, message);
    }
}
