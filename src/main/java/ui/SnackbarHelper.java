package ui;

import android.content.Context;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * A short message at the bottom of a screen, with an optional action button.
 */
public final class SnackbarHelper {

    private SnackbarHelper() {
    }

    /**
     * Shows message over view's screen (e.g. its content view). The action button shows only
     * when both actionText is not empty and action is given.
     */
    public static void show(Context context, View view, String message, String actionText, View.OnClickListener action) {
        if (view == null)
            return;
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        if (actionText != null && !actionText.isEmpty() && action != null)
            snackbar.setAction(actionText, action);
        snackbar.show();
    }
}
