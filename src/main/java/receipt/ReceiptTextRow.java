package receipt;

/**
 * A receipt row of one centred line of text.
 */
public class ReceiptTextRow extends ReceiptRow {
    private final String text;

    public ReceiptTextRow(int id, int index, String text, int backgroundColor, int type) {
        super(id, index, backgroundColor, type);
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
