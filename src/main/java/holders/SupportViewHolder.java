package holders;

import android.app.Activity;
import android.view.ViewGroup;

import listener.ItemClickListener;

/**
 * A support entry shown in a settings menu (view type 20).
 */
public class SupportViewHolder extends MenuRowHolder {

    public SupportViewHolder(Activity activity, ViewGroup parent, ItemClickListener listener, int layoutMode) {
        super(activity, parent, listener, layoutMode);
    }
}
