/*
 * Shows a ReceiptTextRow's text as one line in list_result_item_single, with no background colour
 * applied.
 */
package ui.result;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import listener.ItemClickListener;
import model.ItemModel;
import ir.co.meldavo.pos.R;
import receipt.ReceiptTextRow;

public class SingleLineViewHolder extends ResultViewHolder {
    private Activity activity;
    private ItemClickListener listener;
    private TextView firstLine ;
    private LinearLayout rootLayout;

    public SingleLineViewHolder(Activity activity, ViewGroup parent, ItemClickListener listener) {
        super(activity, parent, R.layout.list_result_item_single);
        this.activity = activity;
        this.listener = listener;
        firstLine = itemView.findViewById(R.id.firstLine);
        rootLayout = itemView.findViewById(R.id.root_linear_layout);
    }

    @Override
    public void bind(ItemModel item) {
        setItem(item);
        // Only ReceiptTextRow items may be bound, because other ItemModel types fail this cast.
        ReceiptTextRow receiptTextRow = (ReceiptTextRow) item;
        String text = receiptTextRow.getText();
        firstLine.setText(text);
    }
}
