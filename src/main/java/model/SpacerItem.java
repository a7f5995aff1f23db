package model;

import receipt.ReceiptFourLineRow;

/**
 * An empty gap between two sections of a report. It is shown by the four-line row (type 4), so it
 * is one with four empty lines.
 */
public class SpacerItem extends ReceiptFourLineRow {
    public SpacerItem(int id, int index, int backgroundColor, int type) {
        super(id, index, "", "", "", "", backgroundColor, type);
    }
}
