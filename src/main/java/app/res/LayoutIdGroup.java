/*
 * Exposes one constant int, value, which javac copies into each caller.
 */
package app.res;

public final class LayoutIdGroup {
    public static final int value = 2131492894;
}
