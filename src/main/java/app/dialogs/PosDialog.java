package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * The factory's dialogs: no title bar, and they remember whether they may be cancelled, so that
 * {@link DialogHost} keeps that setting when it shows them.
 */
public class PosDialog extends Dialog {
    private boolean cancelable = true;

    public PosDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
        cancelable = flag;
    }

    public boolean isCancelable() {
        return cancelable;
    }
}
