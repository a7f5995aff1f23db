package content;

import model.ItemModel;

/**
 * The heading of a group of report rows: the date (yyyyMMdd) that the rows under it share.
 */
public class ContentItem extends ItemModel {
    private final String date;
    private final int backgroundColor;

    public ContentItem(int id, String date, int backgroundColor, int type) {
        super(id, type);
        this.date = date;
        this.backgroundColor = backgroundColor;
    }

    public String getDate() {
        return date;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }
}
