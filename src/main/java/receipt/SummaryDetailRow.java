package receipt;

/**
 * The summary row of a report: the count label and count, then the total label and total amount.
 */
public class SummaryDetailRow extends ReceiptFourLineRow {

    public SummaryDetailRow(int id, int index, String countLabel, String count, String totalLabel, String total, int backgroundColor, int type) {
        super(id, index, countLabel, count, totalLabel, total, backgroundColor, type);
    }
}
