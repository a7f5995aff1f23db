package holders;

import android.app.Activity;
import android.view.ViewGroup;

import listener.ItemClickListener;

/**
 * A split-account (tashim) entry of a settings menu (view type 30).
 */
public class TashimAdapter extends MenuRowHolder {

    public TashimAdapter(Activity activity, ViewGroup parent, ItemClickListener listener, int layoutMode) {
        super(activity, parent, listener, layoutMode);
    }
}
