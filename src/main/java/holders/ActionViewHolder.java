package holders;

import android.app.Activity;
import android.view.ViewGroup;

import listener.ItemClickListener;

/**
 * A configuration entry of the support menu (codes 30001-39999).
 */
public class ActionViewHolder extends MenuRowHolder {

    public ActionViewHolder(Activity activity, ViewGroup parent, ItemClickListener listener, int layoutMode) {
        super(activity, parent, listener, layoutMode);
    }
}
