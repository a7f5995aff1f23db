package receipt;

/**
 * A receipt row of a label (first line) and its value (second line).
 */
public class ReceiptDetailRow extends ReceiptRow {
    private final String firstLine;
    private final String secondLine;

    public ReceiptDetailRow(int id, int index, String firstLine, String secondLine, int backgroundColor, int type) {
        super(id, index, backgroundColor, type);
        this.firstLine = firstLine;
        this.secondLine = secondLine;
    }

    public String getFirstLine() {
        return firstLine;
    }

    public String getSecondLine() {
        return secondLine;
    }
}
