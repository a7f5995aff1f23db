package content;

import model.ItemModel;

/**
 * One line of the summary report's table: a transaction type, its count and its amount. The
 * table's header line uses the column titles as its three texts.
 */
public class TableHeaderItem extends ItemModel {
    private final String title;
    private final String count;
    private final String amount;
    private final int backgroundColor;

    public TableHeaderItem(int id, String title, String count, String amount, int backgroundColor, int type) {
        super(id, type);
        this.title = title;
        this.count = count;
        this.amount = amount;
        this.backgroundColor = backgroundColor;
    }

    public String getTitle() {
        return title;
    }

    public String getCount() {
        return count;
    }

    public String getAmount() {
        return amount;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }
}
