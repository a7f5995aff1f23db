package holders;

import android.app.Activity;
import android.view.ViewGroup;

import listener.ItemClickListener;

/**
 * An entry of the settings menu (user settings) or a shop-menu entry outside the known ranges.
 */
public class UserViewHolder extends MenuRowHolder {

    public UserViewHolder(Activity activity, ViewGroup parent, ItemClickListener listener, int layoutMode) {
        super(activity, parent, listener, layoutMode);
    }
}
