package receipt;

import model.ItemModel;

/**
 * One row of a receipt shown on a result screen. The type picks the view holder: 1 one line,
 * 2 label and value, 4 two label/value pairs. A background colour of -1 keeps the layout's own.
 */
public class ReceiptRow extends ItemModel {
    protected final int index;
    protected final int backgroundColor;

    public ReceiptRow(int id, int index, int backgroundColor, int type) {
        super(id, type);
        this.index = index;
        this.backgroundColor = backgroundColor;
    }

    public int getIndex() {
        return index;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }
}
