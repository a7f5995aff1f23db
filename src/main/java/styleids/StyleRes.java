/*
 * Holds one style resource id as a compile-time constant.
 */
package styleids;

public final class StyleRes {
    public static final int styleResId = 2131886135;
}
