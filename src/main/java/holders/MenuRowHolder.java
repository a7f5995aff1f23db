package holders;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ir.co.meldavo.pos.R;
import listener.ItemClickListener;
import menu.MenuActionItem;
import model.ItemModel;

/**
 * A settings-menu row: the entry's icon, title and optional badge. A tap hands the entry to the
 * listener (none: the row only shows). The menus' holders differ in the entries they show.
 */
public abstract class MenuRowHolder extends BaseViewHolder {
    private final ImageView icon;
    private final TextView title;
    private final ImageView badge;

    /**
     * @param layoutMode the menu's layout mode; the menus show their entries as list rows (0)
     */
    protected MenuRowHolder(Activity activity, ViewGroup parent, final ItemClickListener listener, int layoutMode) {
        super(activity, parent, R.layout.item_setting_menu);
        icon = rootView.findViewById(R.id.menu_iv_icon);
        title = rootView.findViewById(R.id.menu_tv_title);
        badge = rootView.findViewById(R.id.menu_iv_badge);
        if (listener != null) {
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getItem() != null)
                        listener.onItemClick(getItem());
                }
            });
        }
    }

    @Override
    public void bind(ItemModel item) {
        super.bind(item);
        if (!(item instanceof MenuActionItem))
            return;
        MenuActionItem entry = (MenuActionItem) item;
        title.setText(entry.getTitle());
        show(icon, entry.getIconRes());
        show(badge, entry.getBadgeRes());
    }

    private static void show(ImageView view, int res) {
        if (res != -1) {
            view.setImageResource(res);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }
}
