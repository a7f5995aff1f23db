/*
 * Static helpers that reach the status table through the ContentResolver: insert a full row, count
 * rows, read the row whose status_id is "1" and update one flag column of that row. Each query
 * closes its cursor before returning. Each updater builds a StatusUpdate holding a single value
 * and a StatusSelection on status_id "1".
 */
package statusstore;

import android.content.Context;
import android.database.Cursor;

import logging.AppLogger;

public class StatusTable {
    /**
     * Inserts one row from the given strings and returns the last path segment of the URI the
     * provider returns, parsed as an int. A non-numeric segment makes parseInt throw
     * NumberFormatException.
     */
    public static int insert(Context context,
                             String selected,
                             String reversal,
                             String reversalPrint,
                             String advice,
                             String transactionPrint,
                             String reversalSokht,
                             String reversalPrintSokht,
                             String adviceSokht,
                             String transactionPrintSokht,
                             String extra1) {
        StatusUpdate mStatusUpdate = new StatusUpdate();
        mStatusUpdate.setStatusId(selected).setReversal(reversal)
                .setReversalPrint(reversalPrint).setAdvice(advice).setTransactionPrint(transactionPrint)
                .setReversalSokht(reversalSokht).setReversalPrintSokht(reversalPrintSokht)
                .setAdviceSokht(adviceSokht).setTransactionPrintSokht(transactionPrintSokht)
                .setExtra1(extra1);
        return Integer.parseInt(mStatusUpdate.insert(context).getLastPathSegment());
    }

    /**
     * Reads the cursor's current row, where getColumnIndex gives -1 for a column the cursor lacks.
     * The first value is BaseColumns._ID, not status_id, and extra2 and extra3 are not read.
     */
    public static StatusRecord fromCursor(Cursor mCursor) {
        return new StatusRecord(
                mCursor.getString(mCursor.getColumnIndex(StatusColumns._ID)),
                mCursor.getString(mCursor.getColumnIndex(StatusColumns.REVERSAL)),
                mCursor.getString(mCursor.getColumnIndex(StatusColumns.REVERSAL_PRINT)),
                mCursor.getString(mCursor.getColumnIndex(StatusColumns.ADVICE)),
                mCursor.getString(mCursor.getColumnIndex(StatusColumns.TRANSACTION_PRINT)),
                mCursor.getString(mCursor.getColumnIndex(StatusColumns.REVERSAL_SOKHT)),
                mCursor.getString(mCursor.getColumnIndex(StatusColumns.REVERSAL_PRINT_SOKHT)),
                mCursor.getString(mCursor.getColumnIndex(StatusColumns.ADVICE_SOKHT)),
                mCursor.getString(mCursor.getColumnIndex(StatusColumns.TRANSACTION_PRINT_SOKHT)),
                mCursor.getString(mCursor.getColumnIndex(StatusColumns.EXTRA1))
        );
    }

    /**
     * Queries every row with no projection or filter and returns the row count, closing the cursor
     * before logging.
     */
    public static int countRows(Context mContext) {
        Cursor mCursor = mContext.getContentResolver().query(StatusColumns.contentUri
                , null, null, null, null);
        int result = mCursor.getCount();
        mCursor.close();
        AppLogger.log("", "number of row in status table is " + result);
        return result;
    }

    /**
     * Returns the first row with status_id "1", or null when none matches. The cursor is closed on
     * both paths.
     */
    public static StatusRecord findFirst(Context mContext) {
        StatusSelection select = new StatusSelection();
        select.filterByStatusId("1");
        StatusRecord result;
        Cursor mCursor = mContext.getContentResolver().query(select.buildUri()
                , null, select.getSelection(), select.getArgs(), null);
        if (mCursor.moveToFirst()) {
            result = fromCursor(mCursor);
            mCursor.close();
        } else {
            result = null;
            mCursor.close();
        }


        return result;
    }

    /**
     * Sets only the reversal column on rows with status_id "1" and returns the provider's count of
     * updated rows, which is 0 when no row matches. The updaters below follow the same pattern for
     * their own column.
     */
    public static int updateReversal(Context context, String reversal) {
        StatusUpdate mStatusUpdate = new StatusUpdate();
        mStatusUpdate.setReversal(reversal);
        StatusSelection where = new StatusSelection();
        where.filterByStatusId("1");
        int result = mStatusUpdate.update2(context, where);
        return result;
    }

    public static int updateReversalPrint(Context context, String reversalPrint) {
        StatusUpdate mStatusUpdate = new StatusUpdate();
        mStatusUpdate.setReversalPrint(reversalPrint);
        StatusSelection where = new StatusSelection();
        where.filterByStatusId("1");
        int result = mStatusUpdate.update2(context, where);
        return result;
    }

    /**
     * extra1 holds the flag that AdviceFlags.setPrintShaparak writes.
     */
    public static int updateExtra1(Context context, String extra1) {
        StatusUpdate mStatusUpdate = new StatusUpdate();
        mStatusUpdate.setExtra1(extra1);
        StatusSelection where = new StatusSelection();
        where.filterByStatusId("1");
        int result = mStatusUpdate.update2(context, where);
        return result;
    }

    public static int updateAdvice(Context context, String advice) {
        StatusUpdate mStatusUpdate = new StatusUpdate();
        mStatusUpdate.setAdvice(advice);
        StatusSelection where = new StatusSelection();
        where.filterByStatusId("1");
        int result = mStatusUpdate.update2(context, where);
        return result;
    }

    public static int updateTransactionPrint(Context context, String transactionPrint) {
        StatusUpdate mStatusUpdate = new StatusUpdate();
        mStatusUpdate.setTransactionPrint(transactionPrint);
        StatusSelection where = new StatusSelection();
        where.filterByStatusId("1");
        int result = mStatusUpdate.update2(context, where);
        return result;
    }
}
