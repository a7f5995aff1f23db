/*
 * Shows a ReceiptFourLineRow as four text lines in list_result_item_four, optionally colouring its
 * root layout.
 */
package ui.result;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import listener.ItemClickListener;
import model.ItemModel;
import ir.co.meldavo.pos.R;
import receipt.ReceiptFourLineRow;

public class FourLineViewHolder extends ResultViewHolder {
    private Activity activity;
    private ItemClickListener listener;
    private TextView firstLine ;
    private TextView secondLine;
    private TextView threeLine;
    private TextView fourLine;
    private RelativeLayout rootLayout;

    /**
     * Views are looked up once here, so bind only sets text and colour.
     */
    public FourLineViewHolder(Activity activity, ViewGroup parent, ItemClickListener listener, int pos){
        super(activity,parent, R.layout.list_result_item_four);
        this.activity = activity;
        this.listener = listener;
        firstLine = itemView.findViewById(R.id.firstLine);
        secondLine = itemView.findViewById(R.id.secondLine);
        threeLine = itemView.findViewById(R.id.threeLine);
        fourLine = itemView.findViewById(R.id.fourLine);
        // The view with this id is assigned to a RelativeLayout field, so the layout must declare
        // it as one or the assignment throws ClassCastException.
        rootLayout = itemView.findViewById(R.id.root_linear_layout);

    }


    @Override
    public void bind(ItemModel item) {
        setItem(item);
        // Only ReceiptFourLineRow items may be bound, because other types fail this cast.
        ReceiptFourLineRow receiptTextRow = (ReceiptFourLineRow) item;
        firstLine.setText(receiptTextRow.getFirstLine());
        secondLine.setText(receiptTextRow.getSecondLine());
        fourLine.setText(receiptTextRow.getFourthLine());
        threeLine.setText(receiptTextRow.getThirdLine());
        // When the colour is -1 the background is left as it is; any other value is set as a flat
        // colour.
        if (receiptTextRow.getBackgroundColor() != -1)
            rootLayout.setBackgroundColor(receiptTextRow.getBackgroundColor());
    }
}
