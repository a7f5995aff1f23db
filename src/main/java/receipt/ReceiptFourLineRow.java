/*
 * Holds four strings for a receipt row, fixed in the constructor and read back through getters,
 * while id, index, background colour and type go to ReceiptRow; SummaryDetailRow fills the pairs
 * with count and total.
 */
package receipt;

/**
 * A receipt row of two label/value pairs: first and second line, third and fourth line.
 */
public class ReceiptFourLineRow extends ReceiptRow {
    private final String firstLine;
    private final String secondLine;
    private final String thirdLine;
    private final String fourthLine;

    /**
     * Stores the lines in argument order: first and third are the labels, second and fourth their
     * values.
     */
    public ReceiptFourLineRow(int id, int index, String firstLine, String secondLine, String thirdLine, String fourthLine, int backgroundColor, int type) {
        super(id, index, backgroundColor, type);
        this.firstLine = firstLine;
        this.secondLine = secondLine;
        this.thirdLine = thirdLine;
        this.fourthLine = fourthLine;
    }

    public String getFirstLine() {
        return firstLine;
    }

    public String getSecondLine() {
        return secondLine;
    }

    public String getThirdLine() {
        return thirdLine;
    }

    public String getFourthLine() {
        return fourthLine;
    }
}
