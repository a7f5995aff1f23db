package listitems;

import app.transactions.ReportRow;
import model.ItemModel;
import pos.message.PaymentCodes;

/**
 * One stored transaction as a row of a transaction list tab: amount, card, date and time, type,
 * switch and result, and the logo of the card's bank.
 */
public class TransactionItem extends ItemModel {
    private final ReportRow row;

    public TransactionItem(int id, ReportRow row, int type) {
        super(id, type);
        this.row = row;
    }

    public ReportRow getRow() {
        return row;
    }

    public String getAmount() {
        return row.getAmount();
    }

    /** The masked card number. */
    public String getPan() {
        return row.getCardNumber() == null ? "" : row.getCardNumber();
    }

    /** yyyyMMdd. */
    public String getDate() {
        return row.getDate();
    }

    /** HHmmss. */
    public String getTime() {
        return row.getTime();
    }

    /**
     * The drawable of the card's bank logo, found by the card's first six digits; null when the bank
     * is unknown, so the list shows its placeholder.
     */
    public Integer getImageUrl() {
        String pan = getPan();
        if (pan.length() < 6) {
            return null;
        }
        int logo = PaymentCodes.getBankLogo(pan.substring(0, 6));
        return logo == -1 ? null : logo;
    }

    public String getResponseCode() {
        return row.getResponseCode();
    }

    /** The process code. */
    public String getTypeCode() {
        return row.getProcessCode();
    }

    public String getSwitchId() {
        return row.getSwitchId();
    }
}
