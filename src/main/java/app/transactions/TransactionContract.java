/*
 * Holds the provider Uri and the column list of the transactions table. TransactionQuery,
 * TransactionValues and the raw summary SQL in TransactionQueries all resolve to this table.
 */
package app.transactions;

import android.net.Uri;
import android.provider.BaseColumns;

public class TransactionContract implements BaseColumns {
    public static final Uri CONTENT_URI =
            Uri.parse("content://ir.co.meldavo.pos.provider.main/transactions");
    /**
     * Column order here is the order buildProjection writes into the raw SELECT statements.
     */
    public static final String[] PROJECTION = new String[] {
            "_id",
            "process_code",
            "trans_id",
            "timestamp",
            "date",
            "time",
            "mp",
            "response_code",
            "rrn",
            "stan",
            "amount",
            "switch",
            "bill_id",
            "payment_id",
            "charge_serial",
            "rev_set",
            "rs_status",
            "tran_type",
            "operator_type",
            "extra1",
            "extra2",
            "extra3",
            "extra4",
            "extra5",
            "extra6",
            "credit_amount",
            "kala_barg_code",
            "selected_account"
    };
}
