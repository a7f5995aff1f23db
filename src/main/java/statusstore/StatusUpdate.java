/*
 * Collects column values for the status table in the inherited values through chainable setters.
 * It then either inserts them through ContentInsert or applies them as an update through update2.
 * Setters only stage values, so nothing reaches the provider until insert or update2 runs, and
 * only the staged columns are written.
 */
package statusstore;

import android.content.Context;
import android.net.Uri;

import provider.ContentInsert;

public class StatusUpdate extends ContentInsert {

    @Override
    public Uri getUri() {
        return StatusColumns.contentUri;
    }

    /**
     * When where is given, its selection and args filter the rows. When where is null, both stay
     * null, so no row filter is passed and the provider decides which rows change. Returns the
     * updated-row count from the ContentResolver.
     */
    public int update2(Context context, StatusSelection where) {
        String selection = null;
        String[] selectionArgs = null;
        if (where != null) {
            selection = where.getSelection();
            selectionArgs = where.getArgs();
        }
        int result = context.getContentResolver()
                .update(getUri(), getValues(), selection, selectionArgs);
        return result;
    }

    /**
     * Each setter puts one column into values and returns this, so calls can be chained before
     * insert or update2.
     */
    public StatusUpdate setStatusId(String selectedId) {
        values.put(StatusColumns.SELECTED_ID,selectedId);
        return this;
    }

    public StatusUpdate setReversal(String reversal) {
        values.put(StatusColumns.REVERSAL, reversal);
        return this;
    }

    public StatusUpdate setReversalPrint(String reversalPrint) {
        values.put(StatusColumns.REVERSAL_PRINT, reversalPrint);
        return this;
    }

    public StatusUpdate setAdvice(String advice) {
        values.put(StatusColumns.ADVICE, advice);
        return this;
    }

    public StatusUpdate setTransactionPrint(String transactionPrint) {
        values.put(StatusColumns.TRANSACTION_PRINT, transactionPrint);
        return this;
    }

    public StatusUpdate setReversalSokht(String reversalSokht) {
        values.put(StatusColumns.REVERSAL_SOKHT, reversalSokht);
        return this;
    }

    public StatusUpdate setReversalPrintSokht(String reversalPrintSokht) {
        values.put(StatusColumns.REVERSAL_PRINT_SOKHT, reversalPrintSokht);
        return this;
    }

    public StatusUpdate setAdviceSokht(String adviceSokht) {
        values.put(StatusColumns.ADVICE_SOKHT, adviceSokht);
        return this;
    }

    public StatusUpdate setTransactionPrintSokht(String transactionPrintSokht) {
        values.put(StatusColumns.TRANSACTION_PRINT_SOKHT, transactionPrintSokht);
        return this;
    }

    public StatusUpdate setExtra1(String txt) {
        values.put(StatusColumns.EXTRA1, txt);
        return this;
    }

}
