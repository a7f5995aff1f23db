/*
 * Names the columns of the status table behind the content provider URI and lists them in
 * projection for queries.
 */
package statusstore;

import android.net.Uri;
import android.provider.BaseColumns;

public class StatusColumns implements BaseColumns {
    /**
     * The content:// style URL for this table.
     */
    public static final Uri contentUri =
            Uri.parse("content://ir.co.meldavo.pos.provider.main/status");

    public static final String REVERSAL = "reversal";

    public static final String REVERSAL_PRINT = "reversal_print";

    /**
     * The default sort order for this table
     */
    public static final String DEFAULT_SORT = null;
    public static final String REVERSAL_SOKHT = "reversal_sokht";
    public static final String REVERSAL_PRINT_SOKHT = "reversal_print_sokht";
    public static final String ADVICE_SOKHT = "advice_sokht";
    public static final String TRANSACTION_PRINT_SOKHT = "transaction_print_sokht";
    public static final String EXTRA1 = "extra1";
    public static final String EXTRA2 = "extra2";
    public static final String EXTRA3 = "extra3";
    /**
     * Row key column. StatusTable reads and updates only the row whose value here is "1".
     */
    public static final String SELECTED_ID = "status_id";
    public static final String ADVICE = "advice";
    public static final String TRANSACTION_PRINT = "transaction_print";
    /**
     * Lists all thirteen columns, starting with BaseColumns._ID. StatusTable's queries pass null
     * instead, which asks for every column, and fromCursor looks columns up by name, so the order
     * here does not affect it.
     */
    public static final String[] projection = {
            BaseColumns._ID, SELECTED_ID, REVERSAL, REVERSAL_PRINT, ADVICE, TRANSACTION_PRINT, REVERSAL_SOKHT, REVERSAL_PRINT_SOKHT, ADVICE_SOKHT, TRANSACTION_PRINT_SOKHT, EXTRA1, EXTRA2, EXTRA3
    };
}
