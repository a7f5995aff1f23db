package app.checks;

/**
 * Null checks that name what was null in their message.
 */
public final class NullChecks {

    private NullChecks() {
    }

    /** A parameter that must not be null. */
    public static void checkNotNull(Object value, String parameterName) {
        if (value == null)
            throw new NullPointerException("Parameter specified as non-null is null: " + parameterName);
    }

    /** The value of an expression that must not be null. */
    public static void checkNotNullValue(Object value, String expression) {
        if (value == null)
            throw new NullPointerException(expression + " must not be null");
    }
}
