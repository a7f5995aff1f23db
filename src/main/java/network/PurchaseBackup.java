package network;

import org.json.JSONException;
import org.json.JSONObject;

import app.settings.AppPreferences;

/**
 * The last purchase request as IsoMessageBuilder stored it (AppPreferences last transaction
 * JSON), read back for its advice and reversal. With nothing stored every value is "".
 */
public class PurchaseBackup {
    private final JSONObject json;

    public PurchaseBackup() throws JSONException {
        String stored = AppPreferences.getInstance().getLastTransactionInfo();
        json = new JSONObject(stored == null || stored.isEmpty() ? "{}" : stored);
    }

    /** Field 2: the (masked) card number. */
    public String getRequestCode() {
        return json.optString("PAN", "");
    }

    /** Field 3: processing code. */
    public String getResponseCode() {
        return json.optString("ProcessCode", "");
    }

    /** Field 4: amount. */
    public String getRequestId() {
        return json.optString("Amount", "");
    }

    public String getStan() {
        return json.optString("STAN", "");
    }

    /** Field 13: date MMdd. */
    public String getRrn() {
        return json.optString("Date", "");
    }

    /** Field 12: time HHmmss. */
    public String getAuthCode() {
        return json.optString("Time", "");
    }

    /** Field 22: entry mode. */
    public String getTransactionTime() {
        return json.optString("CardEntryMode", "");
    }

    /** Field 24: NII. */
    public String getDepositCode() {
        return json.optString("NII", "");
    }

    /** Field 25: condition code. */
    public String getPan() {
        return json.optString("POSConditionCode", "");
    }

    /** Field 41: terminal id (hex). */
    public String getStatusCode() {
        return json.optString("TerminalNumber", "");
    }

    /** Field 42: merchant id (hex). */
    public String getReversalFlag() {
        return json.optString("MerchantNumber", "");
    }
}
