/*
 * Shows a ReceiptDetailRow as two text lines in list_result_item_double, with an optional solid
 * background colour.
 */
package ui.result;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import listener.ItemClickListener;
import model.ItemModel;
import ir.co.meldavo.pos.R;
import receipt.ReceiptDetailRow;

public class DoubleLineViewHolder extends ResultViewHolder {
    private Activity activity;
    private ItemClickListener listener;
    private TextView firstLine ;
    private TextView secondLine ;
    private LinearLayout rootLayout;
    private Drawable defaultBackground;

    public DoubleLineViewHolder(Activity activity, ViewGroup parent, ItemClickListener listener) {
        super(activity, parent, R.layout.list_result_item_double);
        this.activity = activity;
        this.listener = listener;
        firstLine = itemView.findViewById(R.id.firstLine);
        secondLine = itemView.findViewById(R.id.secondLine);
        rootLayout = itemView.findViewById(R.id.root_linear_layout);
        // The layout's own background is kept so bind can restore it when this holder is reused
        // for a row without a colour.
        defaultBackground = rootLayout.getBackground();

    }

    @Override
    public void bind(ItemModel item) {
        setItem(item);
        // bind must receive only ReceiptDetailRow items; any other ItemModel fails this cast with
        // ClassCastException.
        ReceiptDetailRow receiptTextRow = (ReceiptDetailRow) item;
        String text = receiptTextRow.getFirstLine();
        firstLine.setText(text);
        secondLine.setText(receiptTextRow.getSecondLine());
        // A colour of -1 restores the saved default, while any other value replaces the background
        // with a flat ColorDrawable.
        if (receiptTextRow.getBackgroundColor() != -1)
            rootLayout.setBackground(new ColorDrawable(receiptTextRow.getBackgroundColor()));
        else
            rootLayout.setBackground(defaultBackground);
    }
}
