package ir.co.meldavo.pos.view.qabz;

import android.app.Dialog;
import android.widget.EditText;

import org.robolectric.shadows.ShadowDialog;

import ir.co.meldavo.pos.R;
import pin.PinDialog;

/** Test help: the person types the PIN into the PIN dialog that is open and confirms. */
public final class PinPad {

    private PinPad() {
    }

    public static void type(String pin) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof PinDialog) || !dialog.isShowing())
            throw new AssertionError("no PIN dialog open: " + dialog);
        ((EditText) dialog.findViewById(R.id.pin_input)).setText(pin);
        dialog.findViewById(R.id.pin_confirm).performClick();
    }
}
