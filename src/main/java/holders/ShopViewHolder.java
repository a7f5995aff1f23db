/*
 * Adds nothing to MenuRowHolder: inflation, tap handling and binding of icon, title and badge all
 * come from there.
 */
package holders;

import android.app.Activity;
import android.view.ViewGroup;

import listener.ItemClickListener;

/**
 * A shop or support menu entry (codes 20001-29999).
 */
public class ShopViewHolder extends MenuRowHolder {

    public ShopViewHolder(Activity activity, ViewGroup parent, ItemClickListener listener, int layoutMode) {
        super(activity, parent, listener, layoutMode);
    }
}
