package menu;

import model.ItemModel;

/**
 * One entry of a settings menu: a title with its icon. The entry's code (the last argument) is
 * both its id and its type: the menu compares it to pick the action, and the list picks the row's
 * holder by its range (21000s and 22000s the menu rows, 32000s the support rows).
 */
public class MenuActionItem extends ItemModel {
    private final String title;
    private final int iconRes;
    private final int badgeRes;

    /**
     * @param index    the entry's number in its menu (the menus number their entries; not shown)
     * @param position its place in the list (not shown)
     * @param title    the text shown
     * @param iconRes  the icon shown beside the title, -1 for none
     * @param badgeRes a second, smaller icon at the row's end, -1 for none
     * @param code     the entry's code (its id and type)
     */
    public MenuActionItem(int index, int position, String title, int iconRes, int badgeRes, int code) {
        super(code, code);
        this.title = title;
        this.iconRes = iconRes;
        this.badgeRes = badgeRes;
    }

    public String getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getBadgeRes() {
        return badgeRes;
    }
}
