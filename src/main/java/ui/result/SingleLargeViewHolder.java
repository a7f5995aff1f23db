/*
 * Shows a ReceiptLargeTextRow's text in list_result_item_single_large, optionally colouring the
 * row.
 */
package ui.result;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import listener.ItemClickListener;
import model.ItemModel;
import ir.co.meldavo.pos.R;
import receipt.ReceiptLargeTextRow;

public class SingleLargeViewHolder extends ResultViewHolder {
    private Activity activity;
    private ItemClickListener listener;
    private TextView firstLine;
    private LinearLayout rootLayout;
    /**
     * Views are found once at construction and reused by every bind.
     */
    public SingleLargeViewHolder(Activity activity, ViewGroup parent, ItemClickListener listener) {
        super(activity, parent, R.layout.list_result_item_single_large);
        this.activity = activity;
        this.listener = listener;
        firstLine = itemView.findViewById(R.id.firstLine);
        rootLayout = itemView.findViewById(R.id.root_linear_layout);
    }
    @Override
    public void bind(ItemModel item) {
        setItem(item);
        // bind accepts only ReceiptLargeTextRow, because other items fail this cast.
        ReceiptLargeTextRow receiptTextRow = (ReceiptLargeTextRow) item;
        String text = receiptTextRow.getText();
        firstLine.setText(text);
        // -1 leaves the background unchanged, and other values set a flat background colour.
        if (receiptTextRow.getBackgroundColor() != -1)
            rootLayout.setBackgroundColor(receiptTextRow.getBackgroundColor());
    }


}
