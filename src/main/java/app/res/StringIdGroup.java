/*
 * Publishes a single constant int named value, inlined wherever it is used.
 */
package app.res;

public final class StringIdGroup {
    public static final int value = 2131820570;
}
