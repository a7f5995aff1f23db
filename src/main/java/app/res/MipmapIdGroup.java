/*
 * Exposes one constant int, value; callers need recompiling after it changes.
 */
package app.res;

public final class MipmapIdGroup {
    public static final int value = 2131623936;
}
