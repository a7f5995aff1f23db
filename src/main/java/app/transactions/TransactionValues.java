/*
 * Collects column values for a transactions row in the inherited values map and writes them
 * through the content provider. Each setter puts one column and returns this, so calls chain, and
 * a caller sets only the columns it wants. It then either inserts through the superclass or calls
 * applyUpdate with a TransactionQuery to rewrite the matching rows. Setting a column twice keeps
 * the last value.
 */
package app.transactions;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import provider.ContentInsert;

public class TransactionValues extends ContentInsert {
    @Override
    public Uri getUri() {
        return TransactionContract.CONTENT_URI;
    }

    /**
     * Column names are written as literal strings and must match TransactionContract.PROJECTION
     * and the provider's table.
     */
    public TransactionValues setAmount(String amount) {
        values.put("amount", amount);
        return this;
    }

    public TransactionValues setBillId(String billId) {
        values.put("bill_id", billId);
        return this;
    }

    public TransactionValues setChargeSerial(String chargeSerial) {
        values.put("charge_serial", chargeSerial);
        return this;
    }

    public TransactionValues setDate(String date) {
        values.put("date", date);
        return this;
    }

    public TransactionValues setExtra1(String extra1) {
        values.put("extra1", extra1);
        return this;
    }

    public TransactionValues setExtra2(String extra2) {
        values.put("extra2", extra2);
        return this;
    }
    public TransactionValues setExtra3(String extra3) {
        values.put("extra3", extra3);
        return this;
    }
    public TransactionValues setKalaBargCode(String kala_barg_code) {
        values.put("kala_barg_code", kala_barg_code);
        return this;
    }

    public TransactionValues setMp(String mp) {
        values.put("mp", mp);
        return this;
    }

    public TransactionValues setPaymentId(String paymentId) {
        values.put("payment_id", paymentId);
        return this;
    }
    public TransactionValues setProcessCode(String processCode) {

        values.put("process_code", processCode);
        return this;
    }

    public TransactionValues setResponseCode(String responseCode) {
        values.put("response_code", responseCode);
        return this;
    }

    public TransactionValues setRevSet(String revSet) {
        values.put("rev_set", revSet);
        return this;
    }

    public TransactionValues setRrn(String rrn) {
        values.put("rrn", rrn);
        return this;
    }

    public TransactionValues setRsStatus(String rsStatus) {
        values.put("rs_status", rsStatus);
        return this;
    }

    public TransactionValues setStan(String stan) {
        values.put("stan", stan);
        return this;
    }

    public TransactionValues setTime(String time) {
        values.put("time", time);
        return this;
    }

    public TransactionValues setTimestamp(String timestamp) {
        values.put("timestamp", timestamp);
        return this;
    }

    public TransactionValues setTransId(String transId) {
        values.put("trans_id", transId);
        return this;
    }
    /**
     * The value is stored under the column name switch, which the switch filters in
     * TransactionQueries read.
     */
    public TransactionValues setSwitch(String col_switch) {
        values.put("switch", col_switch);
        return this;
    }


    public TransactionValues setCreditAmount(String credit_amount) {
        values.put("credit_amount", credit_amount);
        return this;
    }

    public TransactionValues setSelectedAccount(String selected_account) {
        values.put("selected_account", selected_account);
        return this;
    }


    /**
     * Updates every row matched by query with only the columns set on this object and returns the
     * count the ContentResolver reports. A null query passes a null selection and null arguments,
     * which updates every row of the table.
     */
    public int applyUpdate(Context context, TransactionQuery query) {
        final ContentResolver resolver = context.getContentResolver();
        return resolver.update(getUri(), getValues(), query == null ? null : query.getSelection(), query == null ? null : query.getArgs());
    }
}
