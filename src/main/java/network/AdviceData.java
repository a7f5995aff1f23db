package network;

import org.json.JSONException;
import org.json.JSONObject;

import app.settings.AppPreferences;
import app.transactions.ReportRow;
import app.transactions.TransactionQueries;
import ir.co.meldavo.pos.model.Application;

/**
 * The advice that is still owed for the last transaction: its amount and process code, read from
 * that transaction's row in the content provider when this is built.
 */
public class AdviceData {

    private static final String AMOUNT = "amount";
    private static final String PROCESS_CODE = "processCode";

    private final JSONObject data = new JSONObject();

    /**
     * @throws JSONException when the row's values can't be kept
     */
    public AdviceData() throws JSONException {
        ReportRow row = TransactionQueries.findByTransId(Application.getAppContext(), AppPreferences.getInstance().getLastTransactionId());
        if (row != null) {
            data.put(AMOUNT, row.getAmount());
            data.put(PROCESS_CODE, row.getProcessingCode());
        }
    }

    /**
     * The amount in rials as stored, or "" when no row was found.
     */
    public String getAmount() {
        return data.optString(AMOUNT, "");
    }

    /**
     * The transaction's process code (e.g. "000000" for a purchase), or "" when no row was found.
     */
    public String getProcessCode() {
        return data.optString(PROCESS_CODE, "");
    }
}
