/*
 * Exposes four constant ints; javac inlines them, so changing one means recompiling users.
 */
package app.res;

public final class ViewIdGroup {
    public static final int firstId = 2131296324;
    public static final int secondId = 2131296409;
    public static final int thirdId = 2131296410;
    public static final int fourthId = 2131296638;
}
