/*
 * Shows one payment row inside a transaction group. bind casts the item to SubTransactionItem and
 * writes the amount, pay text and time with Persian digits. It looks up the process title by
 * process code and tints the row by response code. A tap on the root layout passes the item to the
 * listener.
 */
package adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.model.Application;

import app.encoding.PersianUtils;
import listener.ItemClickListener;
import content.SubTransactionItem;
import pos.message.PaymentCodes;

public class SubTransactionViewHolder extends holders.BaseViewHolder {
    private TextView amountView;
    private TextView payView;
    private TextView typeView;
    private TextView timeView;
    private ItemClickListener listener;
    private Activity activity;
    private RelativeLayout rootLayout;

    public SubTransactionViewHolder(final Activity activity, ViewGroup parent, ItemClickListener iListener, int i) {
        super(activity, parent, R.layout.list_sub_transaction_item);
        this.activity = activity;
        this.listener = iListener;
        amountView = rootView.findViewById(R.id.tv_amount);
        payView = rootView.findViewById(R.id.tv_pey);
        typeView = rootView.findViewById(R.id.tv_type);
        timeView = rootView.findViewById(R.id.tv_time);
        rootLayout = rootView.findViewById(R.id.root_linear_layout);
    }

    @Override
    public void bind(model.ItemModel item) {
        super.setItem(item);
        final SubTransactionItem subItem = (SubTransactionItem) item;
        // The handler is replaced on each bind so a recycled holder reports its current item;
        // without a listener the row stays unclickable.
        if (listener != null)
            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(subItem);
                }
            });

        // Long.parseLong strips leading zeros before grouping, e.g. "0005000" becomes "5000" and
        // then a grouped figure with the rial suffix; an empty or non-numeric amount throws
        // NumberFormatException here.
        amountView.setText(PersianUtils.toPersianDigits(PersianUtils.formatNumber("" + Long.parseLong(subItem.getAmount())))
                + Application.getInstance().getString(R.string.rial));
        payView.setText(PersianUtils.toPersianDigits(subItem.getPayText()));
        timeView.setText(PersianUtils.toPersianDigits(PersianUtils.formatTime(subItem.getTime())));
        typeView.setText(PaymentCodes.getProcessTitle(subItem.getProcessCode()));
        // Only response code "00", in any letter case, gets the first colour; every other code
        // gets the second. The response code must not be null.
        rootLayout.setBackgroundColor(Color.parseColor(
                subItem.getResponseCode().equalsIgnoreCase("00") ? "#78FFE5" : "#FF78BA"));
    }
}
