package model;

import receipt.ReceiptDetailRow;

/**
 * A dashed line between the transactions of a report. It is shown by the label/value row (type 2),
 * so it is one: a dashed label and no value.
 */
public class DividerItem extends ReceiptDetailRow {
    public static final String LINE = "- - - - - - - - - - - - - - -";

    public DividerItem(int id, int index, int backgroundColor, int type) {
        super(id, index, LINE, "", backgroundColor, type);
    }
}
