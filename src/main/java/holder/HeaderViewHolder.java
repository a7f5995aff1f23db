/*
 * Inflates the header row once and, on each bind, copies a ReceiptTextRow's text into its title
 * view.
 */
package holder;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import holders.BaseViewHolder;
import ir.co.meldavo.pos.R;
import model.ItemModel;
import receipt.ReceiptTextRow;

/**
 * A heading row of a result list (type 10): one line of bold text.
 */
public class HeaderViewHolder extends BaseViewHolder {
    private final TextView title;

    public HeaderViewHolder(Activity activity, ViewGroup parent) {
        super(activity, parent, R.layout.list_header_item);
        title = rootView.findViewById(R.id.tv_header);
    }

    @Override
    public void bind(ItemModel item) {
        super.bind(item);
        // Other item types leave whatever text the recycled view showed before.
        if (item instanceof ReceiptTextRow)
            title.setText(((ReceiptTextRow) item).getText());
    }
}
