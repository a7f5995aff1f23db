/*
 * Shows one transaction card in a list. bind casts the item to TransactionItem and fills amount,
 * card number, date, time, type title, response code and switch label. It loads the item's image
 * with Glide and colours the card by response code. A tap on the card passes the item to the
 * listener given at construction.
 */
package adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;

import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.model.Application;

import app.encoding.PersianUtils;
import listener.ItemClickListener;
import listitems.TransactionItem;
import app.pos.transaction.TransactionCodes;

@SuppressWarnings("ALL")
public class TransactionViewHolder extends holders.BaseViewHolder {
    private TextView amountView;
    private TextView panView;
    private TextView dateView;
    private TextView timeView;
    private TextView typeView;
    private TextView switchView;
    private ImageView imageView;
    private CardView cardView;
    private ItemClickListener listener;
    private Activity activity;
    private TextView responseCodeView;
    private LinearLayout transLayout;
    private int layoutMode;

    /**
     * layoutMode is only stored here; bind does not read it.
     */
    public TransactionViewHolder(final Activity activity, ViewGroup parent, ItemClickListener iListener, int i, int layoutMode) {
        super(activity, parent, R.layout.list_transaction_item);
        this.activity = activity;
        this.listener = iListener;
        amountView = rootView.findViewById(R.id.tv_amount);
        panView = rootView.findViewById(R.id.tv_pan);
        dateView = rootView.findViewById(R.id.tv_date);
        timeView = rootView.findViewById(R.id.tv_time);
        typeView = rootView.findViewById(R.id.transaction_type);
        switchView = rootView.findViewById(R.id.switch_txt);
        imageView = rootView.findViewById(R.id.imageView);
        cardView = rootView.findViewById(R.id.root_linear_layout);
        responseCodeView = rootView.findViewById(R.id.tv_responce_code);
        transLayout = rootView.findViewById(R.id.trans_lay);
        this.layoutMode = layoutMode;
    }

    @Override
    public void bind(model.ItemModel item) {
        super.setItem(item);
        final TransactionItem transactionItem = (TransactionItem) item;
        // The handler is replaced on each bind; a holder built without a listener is not
        // clickable.
        if (listener != null)
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(transactionItem);
                }
            });
        // The amount is parsed to a long so leading zeros are dropped before grouping; a
        // non-numeric or empty amount throws NumberFormatException and aborts the rest of bind.
        amountView.setText(
                PersianUtils.toPersianDigits(PersianUtils.formatNumber("" + Long.parseLong(transactionItem.getAmount())))
                        + Application.getInstance().getString(R.string.rial));
        panView.setText(PersianUtils.toPersianDigits(transactionItem.getPan()));
        // The date is passed in year-month-day form and formatted with the application context.
        dateView.setText(PersianUtils.formatDateFromYmd(Application.getInstance(), transactionItem.getDate()));
        timeView.setText(PersianUtils.toPersianDigits(PersianUtils.formatTime(transactionItem.getTime())));
        // Glide is tied to the application context, so the load follows the application's
        // lifecycle rather than the activity's. The placeholder shows until the image arrives and
        // stays if the URL fails or is null.
        Glide.with(Application.getInstance())
                .load(transactionItem.getImageUrl())
                .placeholder(R.drawable.question_sign)
                .into(imageView);
        // Response code "00", in any letter case, marks success with the first colour; any other
        // code gets the second. A null response code would throw here.
        cardView.setBackgroundColor(Color.parseColor(
                transactionItem.getResponseCode().equalsIgnoreCase("00") ? "#78FFE5" : "#FF78BA"));
        // The response code is prefixed with a fixed label and shown in Persian digits.
        responseCodeView.setText("کد پاسخ:" + PersianUtils.toPersianDigits(transactionItem.getResponseCode()));
        typeView.setText(TransactionCodes.getCodeTitle(transactionItem.getTypeCode()));
        // A switch id of exactly "0" selects the first switch label; every other value, including
        // other numbers, selects the second.
        switchView.setText(transactionItem.getSwitchId().equals(String.valueOf(0)) ? "سوئیچ ۱" : "سوئیچ ۲");
    }
}
