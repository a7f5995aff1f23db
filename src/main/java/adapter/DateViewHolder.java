/*
 * Shows one date row in a list: bind casts the item to ContentItem, formats its date through
 * TransactionCodes.formatDate into tv_date, and lets a tap on the root layout hand that same item
 * to the listener given at construction.
 */
package adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ir.co.meldavo.pos.R;

import listener.ItemClickListener;
import content.ContentItem;
import app.pos.transaction.TransactionCodes;

public class DateViewHolder extends holders.BaseViewHolder {
    private TextView dateView;
    private ItemClickListener listener;
    private Activity activity;
    private RelativeLayout rootLayout;

    public DateViewHolder(final Activity activity, ViewGroup parent, ItemClickListener iListener, int i) {
        super(activity, parent, R.layout.list_date_item);
        this.activity = activity;
        this.listener = iListener;
        dateView = rootView.findViewById(R.id.tv_date);
        rootLayout = rootView.findViewById(R.id.root_linear_layout);
    }

    @Override
    public void bind(model.ItemModel item) {
        super.setItem(item);
        // The cast fails with a ClassCastException if the adapter binds any other model type to
        // this holder.
        final ContentItem contentItem = (ContentItem) item;
        // The handler is replaced on every bind, so a recycled holder reports the item it now
        // shows. A holder built without a listener is not clickable.
        if (listener != null)
            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(contentItem);
                }
            });
        // The text is set on every bind, so a recycled holder never keeps the previous row's date.
        dateView.setText(TransactionCodes.formatDate(contentItem.getDate()));
    }
}
