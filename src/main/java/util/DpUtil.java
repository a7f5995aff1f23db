package util;

import android.content.res.Resources;

/**
 * Converts density-independent pixels to pixels of the screen the app runs on.
 */
public final class DpUtil {

    private DpUtil() {
    }

    /** 160 dpi is the baseline: 4 dp at 480 dpi gives 12 px. */
    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
