/*
 * Shows one summary row of a transaction table. bind casts the item to TableHeaderItem and fills
 * amount, title and count with Persian digits. No click handler is attached in bind.
 */
package adapter;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ir.co.meldavo.pos.R;

import app.encoding.PersianUtils;
import listener.ItemClickListener;
import content.TableHeaderItem;

public class SumTransactionViewHolder extends holders.BaseViewHolder {
    private TextView amountView;
    private TextView typeView;
    private TextView countView;
    private ItemClickListener listener;
    private Activity activity;
    private RelativeLayout rootLayout;

    public SumTransactionViewHolder(final Activity activity, ViewGroup parent, ItemClickListener iListener, int i) {
        super(activity, parent, R.layout.list_sum_transaction_item);
        this.activity = activity;
        this.listener = iListener;
        amountView = rootView.findViewById(R.id.amount);
        typeView = rootView.findViewById(R.id.type);
        countView = rootView.findViewById(R.id.count);
        rootLayout = rootView.findViewById(R.id.root_linear_layout);
    }

    @Override
    public void bind(model.ItemModel item) {
        super.setItem(item);
        final TableHeaderItem sumItem = (TableHeaderItem) item;
        try {
            // The amount is grouped only when it parses as a long. For example "12000" is shown
            // grouped in Persian digits.
            amountView.setText(PersianUtils.toPersianDigits(PersianUtils.formatNumber("" + Long.parseLong(sumItem.getAmount()))));
        } catch (Exception e) {
            // Any parse failure, such as an empty, non-numeric or too large total, falls back to
            // the raw amount text without digit conversion or grouping.
            amountView.setText(sumItem.getAmount());
        }

        typeView.setText(PersianUtils.toPersianDigits(sumItem.getTitle()));
        // getCount is shown as given, only with its digits converted.
        countView.setText(PersianUtils.toPersianDigits(sumItem.getCount()));
    }
}
