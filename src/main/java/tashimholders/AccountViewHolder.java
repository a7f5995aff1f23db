/*
 * Fills one row of the account choice list from an AccountItem. The constructor inflates the row
 * layout and looks up its three views once, and bind writes the title and sheba into them. The
 * selected mark is handed out through getSelectedIcon, so the list code decides when it shows.
 */
package tashimholders;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.encoding.PersianUtils;
import holders.BaseViewHolder;
import ir.co.meldavo.pos.R;
import model.ItemModel;
import tashimitems.AccountItem;

/**
 * A row of the account choice list: title, sheba, and the mark the list shows on the chosen row.
 */
public class AccountViewHolder extends BaseViewHolder {
    private final TextView title;
    private final TextView sheba;
    private final ImageView selectedIcon;

    public AccountViewHolder(Activity activity, ViewGroup parent) {
        super(activity, parent, R.layout.item_tashim_account);
        title = rootView.findViewById(R.id.tvAccountName);
        sheba = rootView.findViewById(R.id.tvSheba);
        selectedIcon = rootView.findViewById(R.id.iv_selected);
    }

    @Override
    public void bind(ItemModel item) {
        super.bind(item);
        // An item of any other class leaves whatever texts this recycled holder showed before.
        if (item instanceof AccountItem) {
            title.setText(((AccountItem) item).getTitle());
            // The sheba is shown with its digits turned into Persian digits.
            sheba.setText(PersianUtils.toPersianDigits(((AccountItem) item).getSheba()));
        }
    }

    public ImageView getSelectedIcon() {
        return selectedIcon;
    }
}
