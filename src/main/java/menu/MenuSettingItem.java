package menu;

/**
 * A configuration entry of the support menu (key loading, connection, merchant data, keys). It
 * shows like any menu entry; its codes (32000s) give it the action row of the list.
 */
public class MenuSettingItem extends MenuActionItem {

    public MenuSettingItem(int index, int position, String title, int iconRes, int badgeRes, int code) {
        super(index, position, title, iconRes, badgeRes, code);
    }
}
