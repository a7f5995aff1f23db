/*
 * Finds the title view once at inflation and, on bind, writes a MenuHeader's title into it.
 */
package holders;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.co.meldavo.pos.R;
import itemmodel.MenuHeader;
import model.ItemModel;

/**
 * A section title of a settings menu ({@link MenuHeader}).
 */
public class TitleViewHolder extends BaseViewHolder {
    private final TextView title;

    public TitleViewHolder(Activity activity, ViewGroup parent) {
        super(activity, parent, R.layout.item_setting_header);
        title = rootView.findViewById(R.id.header_tv_title);
    }

    @Override
    public void bind(ItemModel item) {
        super.bind(item);
        // The header's icon is not read; other item types leave the previous text in place.
        if (item instanceof MenuHeader)
            title.setText(((MenuHeader) item).getTitle());
    }
}
