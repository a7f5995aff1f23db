package itemmodel;

import model.ItemModel;

/**
 * A section title in a settings menu. Every header has the id and type {@link #TYPE}, which the
 * list shows with its title row; tapping it does nothing.
 */
public class MenuHeader extends ItemModel {
    public static final int TYPE = 10;

    private final String title;
    private final int iconRes;

    /**
     * @param index    the header's number in its menu (not shown)
     * @param position its place in the list (not shown)
     * @param iconRes  an icon before the title, -1 for none
     */
    public MenuHeader(int index, int position, String title, int iconRes) {
        super(TYPE, TYPE);
        this.title = title;
        this.iconRes = iconRes;
    }

    public String getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }
}
