package content;

import app.transactions.ReportRow;
import model.ItemModel;

/**
 * One stored transaction as a row of the sub-transaction report: its type, time, tracking number,
 * amount and result.
 */
public class SubTransactionItem extends ItemModel {
    private final ReportRow row;
    private final int backgroundColor;

    public SubTransactionItem(int id, ReportRow row, int backgroundColor, int type) {
        super(id, type);
        this.row = row;
        this.backgroundColor = backgroundColor;
    }

    public ReportRow getRow() {
        return row;
    }

    public String getAmount() {
        return row.getAmount();
    }

    /** The tracking number (stan) that the row shows beside the amount. */
    public String getPayText() {
        return row.getPeygiriNumber();
    }

    /** HHmmss. */
    public String getTime() {
        return row.getTime();
    }

    public String getProcessCode() {
        return row.getProcessCode();
    }

    public String getResponseCode() {
        return row.getResponseCode();
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }
}
