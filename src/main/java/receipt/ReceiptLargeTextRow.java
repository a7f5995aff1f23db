package receipt;

/**
 * A receipt row of one line in large text, such as the amount.
 */
public class ReceiptLargeTextRow extends ReceiptRow {
    private final String text;

    public ReceiptLargeTextRow(int id, int index, String text, int backgroundColor, int type) {
        super(id, index, backgroundColor, type);
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
