package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Shows the dialog that its arguments name. The screen that asked for it builds it, through
 * {@link DialogCallback#createDialog}, from the same bundle (the id is under KEY_DIALOG_ID).
 */
public class DialogHost extends DialogFragment {

    /**
     * The screen that builds the dialogs it asks for. An id it doesn't know gives null.
     */
    public interface DialogCallback {
        Dialog createDialog(Bundle args);
    }

    private DialogCallback callback;
    private boolean empty;

    /** Used by the fragment manager when it restores the host; the activity is then the callback. */
    public DialogHost() {
    }

    public DialogHost(Bundle args, DialogCallback callback) {
        setArguments(args);
        this.callback = callback;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        DialogCallback target = callback;
        FragmentActivity activity = getActivity();
        if (target == null && activity instanceof DialogCallback)
            target = (DialogCallback) activity;
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        Dialog dialog = target != null ? target.createDialog(args) : null;
        if (dialog == null) {
            // Nothing to show for this id: the host closes as soon as it starts.
            empty = true;
            return super.onCreateDialog(savedInstanceState);
        }
        // The fragment applies its own cancelable flag to the dialog; keep the factory's one.
        if (dialog instanceof PosDialog)
            setCancelable(((PosDialog) dialog).isCancelable());
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (empty)
            dismissAllowingStateLoss();
    }
}
