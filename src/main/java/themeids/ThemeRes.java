/*
 * Holds one theme resource id as a compile-time constant.
 */
package themeids;

public final class ThemeRes {
    public static final int themeResId = 2131951899;
}
