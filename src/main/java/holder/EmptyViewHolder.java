package holder;

import android.app.Activity;
import android.view.ViewGroup;

import holders.BaseViewHolder;
import ir.co.meldavo.pos.R;

/**
 * An empty gap row of a result list (type 30); it shows nothing of its item.
 */
public class EmptyViewHolder extends BaseViewHolder {
    public EmptyViewHolder(Activity activity, ViewGroup parent) {
        super(activity, parent, R.layout.list_empty_item);
    }
}
