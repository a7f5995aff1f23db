/*
 * Reads and writes rows of the transactions table through the content provider. Lookups build a
 * TransactionQuery, run it on the ContentResolver and turn the first row into a ReportRow with
 * fromCursor. List screens get a TransactionLoader whose selection is written here by hand, and
 * summaries build raw SQL from buildProjection and pass it to PnContentProvider.rawQuery2. A
 * report type number is mapped to a process code, and wherever a process code filter is applied,
 * 180000 also matches 220000. Writes go through TransactionValues: insertTransaction adds a row,
 * and each update method rewrites a few columns of the row with a given trans_id.
 */
package app.transactions;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import loader.TransactionLoader;
import ir.co.meldavo.pos.model.provider.main.PnContentProvider;
import app.settings.AppPreferences;
import logging.AppLogger;

/**
 * Holds only static methods, and each takes a Context so it can get its own ContentResolver.
 */
public class TransactionQueries {
    /**
     * Builds a ReportRow from the cursor's current row, so the caller must have moved the cursor
     * onto a row first. Columns are looked up by name, so their order in the cursor does not
     * matter, but the arguments below are positional and must follow the order of the ReportRow
     * constructor's parameters.
     */
    public static ReportRow fromCursor(Cursor cursor) {
            ReportRow val = new ReportRow(
                    cursor.getString(cursor.getColumnIndex("trans_id")),
                    cursor.getString(cursor.getColumnIndex("process_code")),
                    cursor.getString(cursor.getColumnIndex("date")),
                    cursor.getString(cursor.getColumnIndex("time")),
                    cursor.getString(cursor.getColumnIndex("timestamp")),
                    cursor.getString(cursor.getColumnIndex("mp")),
                    cursor.getString(cursor.getColumnIndex("response_code")),
                    cursor.getString(cursor.getColumnIndex("rrn")),
                    cursor.getString(cursor.getColumnIndex("stan")),
                    cursor.getString(cursor.getColumnIndex("amount")),
                    cursor.getString(cursor.getColumnIndex("bill_id")),
                    cursor.getString(cursor.getColumnIndex("payment_id")),
                    cursor.getString(cursor.getColumnIndex("charge_serial")),
                    cursor.getString(cursor.getColumnIndex("rev_set")),
                    cursor.getString(cursor.getColumnIndex("rs_status")),
                    cursor.getString(cursor.getColumnIndex("extra1")),
                    cursor.getString(cursor.getColumnIndex("extra2")),
                    cursor.getString(cursor.getColumnIndex("extra3")),
                    cursor.getString(cursor.getColumnIndex("switch")),
                    cursor.getString(cursor.getColumnIndex("tran_type")),
                    cursor.getString(cursor.getColumnIndex("operator_type")),
                    cursor.getString(cursor.getColumnIndex("credit_amount")),
                    cursor.getString(cursor.getColumnIndex("kala_barg_code")),
                    cursor.getString(cursor.getColumnIndex("selected_account"))
                    );

            return val;
    }

    /**
     * Joins TransactionContract.PROJECTION into a comma list for the raw SELECTs. Each name gets a
     * trailing comma and the last character is then cut, so ["_id", "rrn"] becomes "_id,rrn," and
     * then "_id,rrn".
     */
    private static String buildProjection(){
        StringBuilder projection = new StringBuilder();
        for (String item : TransactionContract.PROJECTION){
            projection.append(item+",");
        }
        String projection1 = projection.toString();
        // Drops the final comma the loop leaves. This needs PROJECTION to be non-empty, since an
        // empty builder would make length()-1 negative.
        projection1 = projection1.substring(0, projection1.length()-1);
        return projection1;
    }

    /**
     * Returns the newest row with response code 00 for a report type, or null when the type has no
     * process code or no row matches. Example: type 2114 maps to 170000 and selects process_code =
     * 170000 AND response_code = 00.
     */
    public static ReportRow findLastByType(Context context, int type) {
        ReportRow ret = null;
        String process_code = null;
        // Uses the same type-to-code mapping as processCodeFor, so types outside these four return
        // null right away.
        if (type == 2112) {
            process_code = "000000";
        } else if (type == 2113) {
            process_code = "180000";
        } else if (type == 2114) {
            process_code = "170000";
        } else if (type == 2117) {
            process_code = "690002";
        }

        if (process_code == null) {
            return ret;
        }
        TransactionQuery query = new TransactionQuery();
        // Process code 180000 also accepts 220000. The group keeps the OR apart from the AND added
        // next, giving (180000 OR 220000) AND 00.
        if(process_code.equalsIgnoreCase("180000")) {
            query.openGroup().whereProcessCode(process_code).or().whereProcessCode("220000").closeGroup();
        }else{
            query.whereProcessCode(process_code);
        }
        query.and()
                .whereResponseCode("00");
        // The LIMIT rides in the sort-order string after timestamp DESC, so only the newest
        // matching row is asked for.
        Cursor cursor = context.getContentResolver().query(query.buildUri(), null,
                query.getSelection(), query.getArgs(),
                "timestamp DESC LIMIT 1 ");
        // moveToFirst returns false on an empty result, which leaves ret null.
        if (cursor.moveToFirst()) {
            ret = fromCursor(cursor);
        }
        // The cursor is closed on both the found and the empty path, and the ReportRow keeps only
        // the strings read from it.
        cursor.close();
        return ret;
    }

    /**
     * Returns the rs_status of the newest row of any type and any response code, since this query
     * has no conditions. Returns null when the table is empty.
     */
    public static String findLastTransactionString(Context context) {

        String ret = null;

        TransactionQuery query = new TransactionQuery();
        Cursor cursor = context.getContentResolver().query(query.buildUri(), null,
                query.getSelection(), query.getArgs(),
                "timestamp DESC LIMIT 1 ");
        if (cursor.moveToFirst()) {
            ReportRow reportRow = fromCursor(cursor);
            ret = reportRow.getRsStatus();
        }
        cursor.close();
        return ret;
    }



    // Maps a report type to its process code; null when the type has none
    private static String processCodeFor(int type) {
        String process_code = null;
        if (type == 2112) {
            process_code = "000000";
        } else if (type == 2113) {
            process_code = "180000";
        } else if (type == 2114) {
            process_code = "170000";
        } else if (type == 2117) {
            process_code = "690002";
        }
        return process_code;
    }

    /**
     * Returns a loader for up to 100 rows with response code 00 and from <= timestamp <= to,
     * newest first. When the type maps to a process code, only that code is listed. Both time
     * bounds are inclusive and are passed as the decimal text of the long values.
     */
    public static TransactionLoader createLoaderWithResponse(Context context, int type, long from,
                                                       long to) {
        TransactionLoader loader;
        TransactionQuery query = new TransactionQuery();
        String selection;
        String[] selectionArgs;
        String process_code = processCodeFor(type);
        // A type with no process code is not rejected here; it lists every row with response code
        // 00 in the range.
        if (process_code == null) {
            selection = "timestamp >= ? AND timestamp <= ?  AND response_code = ? ";
            selectionArgs = new String[] {
                    from + "", to + "", "00"
            };
        } else {
            if(process_code.equalsIgnoreCase("180000")){
                // The argument order must follow the placeholders: the two process codes, then
                // from, to and 00.
                selection ="(process_code =? OR process_code = ?) AND timestamp >= ? AND timestamp <= ?  AND response_code = ? ";
                selectionArgs = new String[] {
                        process_code ,"220000" , from + "", to + "" ,"00"
                };
            }
            else {
                selection = "process_code = ? AND timestamp >= ? AND timestamp <= ?  AND response_code = ? ";
                selectionArgs = new String[] {
                        process_code, from + "", to + "" ,"00"
                };
            }

        }
        // The projection is null, so every column comes back, which is what fromCursor needs for
        // its lookups by name.
        loader = new TransactionLoader(context, TransactionContract.CONTENT_URI,
                null,
                selection,
                selectionArgs,
                "timestamp DESC LIMIT 100");
        return loader;
    }

    /**
     * Returns the earliest row with the given STAN, using ascending timestamp with LIMIT 1, or
     * null when none matches. Unlike findLastByType, it ignores the response code and the process
     * code, so failed transactions are found too.
     */
    public static ReportRow findFirstByStan(Context context, String stan) {
        ReportRow result = null;

        TransactionQuery query = new TransactionQuery();
        query.whereStan(stan);
        Cursor cursor = context.getContentResolver().query(query.buildUri(), null,
                query.getSelection(), query.getArgs(),
                "timestamp LIMIT 1 ");
        if (cursor.moveToFirst()) {
            result = fromCursor(cursor);
        }
        cursor.close();

        return result;
    }


    /**
     * Returns the first row with the given rrn, or null. No sort order is passed, so when several
     * rows share an rrn, the provider decides which one comes first.
     */
    public static ReportRow findByRrn(Context context, String rrn) {
        ReportRow result = null;

        TransactionQuery query = new TransactionQuery();
        query.whereRrn(rrn);
        Cursor cursor = context.getContentResolver().query(query.buildUri(), null,
                query.getSelection(), query.getArgs(),
                null);
        if (cursor.moveToFirst()) {
            result = fromCursor(cursor);
        }
        cursor.close();

        return result;
    }

    /**
     * The reprint by reference number: findByRrn.
     */
    public static ReportRow findByReferenceNumber(Context context, String rrn) {
        return findByRrn(context, rrn);
    }

    /**
     * The reprint by tracking (peygiri) number, the STAN: findFirstByStan.
     */
    public static ReportRow findByPeygiriNumber(Context context, String stan) {
        return findFirstByStan(context, stan);
    }

    /**
     * The reprint by invoice number, the transaction's own id (trans_id): findByTransId.
     */
    public static ReportRow findByInvoiceNumber(Context context, String transId) {
        return findByTransId(context, transId);
    }

    /**
     * Looks up a row by trans_id, the same key every update method below matches on. When several
     * rows share it, the one with the earliest timestamp is returned.
     */
    public static ReportRow findByTransId(Context context, String transId) {
        ReportRow ret = null;
        TransactionQuery query = new TransactionQuery();
        query.whereTransId(transId);
        Cursor cursor = context.getContentResolver().query(query.buildUri(), null,
                query.getSelection(), query.getArgs(),
                "timestamp LIMIT 1 ");
        if (cursor.moveToFirst()) {
            ret = fromCursor(cursor);
        }
        cursor.close();
        return ret;
    }


    /**
     * Works like createLoaderWithResponse but has no response code filter, so failed and
     * successful rows are listed together. Both time bounds are still inclusive, and the list is
     * capped at the newest 100 rows.
     */
    public static TransactionLoader createLoaderAnyResponse(Context context, int type, long from, long to) {
        TransactionLoader loader;
        TransactionQuery query = new TransactionQuery();
        String selection;
        String[] selectionArgs;
        String process_code = processCodeFor(type);
        if (process_code == null) {
            selection = "timestamp >= ? AND timestamp <= ? ";
            selectionArgs = new String[] {
                    from + "", to + "" };
        } else {
            if(process_code.equalsIgnoreCase("180000")){
                selection ="(process_code = ? OR process_code= ?) AND timestamp >= ? AND timestamp <= ? ";
                // The trailing comma in this initializer adds no element, so there are four
                // arguments for the four placeholders.
                selectionArgs = new String[] {
                        process_code ,"220000" , from + "", to + "" ,};
            }
            else {
                selection = "process_code = ? AND timestamp >= ? AND timestamp <= ? ";
                selectionArgs = new String[] {
                        process_code, from + "", to + "" };
            }

        }
        loader = new TransactionLoader(context, TransactionContract.CONTENT_URI,
                null,
                selection,
                selectionArgs,
                "timestamp DESC LIMIT 100");
        return loader;
    }

    /**
     * isSuccess true builds response_code = ? and false builds response_code != ?, with 00 bound
     * in both cases. Example: type 2112 with isSuccess false gives process_code = 000000 AND the
     * time range AND response_code != 00.
     */
    public static TransactionLoader createLoaderFiltered(Context context, int type, long from, long to, boolean isSuccess) {
        TransactionLoader loader;
        TransactionQuery query = new TransactionQuery();
        String selection;
        String[] selectionArgs;
        String process_code = processCodeFor(type);
        if (process_code == null) {
            // Only the operator is concatenated into the SQL; the values stay as ? placeholders.
            selection = "timestamp >= ? AND timestamp <= ?  AND " +
                    "response_code" + ((isSuccess) ? " = " : " != ") + "  ? ";
            selectionArgs = new String[] {
                    from + "", to + "", "00"
            };
        } else if(process_code.equalsIgnoreCase("180000"))  {
            selection = "(process_code= ? OR process_code = ? ) AND timestamp >= ? AND timestamp <= ?  AND " +
                    "response_code" + ((isSuccess) ? " = " : " != ") + "  ? ";
            selectionArgs = new String[] {
                    process_code, "220000" , from + "", to + "","00"
            };
        }else {
            selection = "process_code = ? AND timestamp >= ? AND timestamp <= ?  AND " +
                    "response_code" + ((isSuccess) ? " = " : " != ") + "  ? ";
            selectionArgs = new String[] {
                    process_code, from + "", to + "", "00"
            };
        }
        loader = new TransactionLoader(context, TransactionContract.CONTENT_URI,
                null,
                selection,
                selectionArgs,
                "timestamp DESC LIMIT 100");
        return loader;
    }

    /**
     * Returns a cursor of rows with response code 00 in the range for one switch value, oldest
     * first. The caller owns the cursor and must close it. A switch_type of 0 or 1 becomes the
     * bound value "0" or "1".
     */
    public static Cursor querySwitchTransactions(Context context, int type, long from, long to, int switch_type) {

        Cursor cursor;

        TransactionQuery query = new TransactionQuery();
        String selection;
        String[] selectionArgs;
        String process_code = processCodeFor(type);
        // This default selection is kept only by the 180000 branch below, where its six
        // placeholders match the six arguments; every other branch overwrites it.
        selection ="(process_code = ? OR process_code=? ) AND timestamp >= ? AND timestamp <= ?  AND response_code = ? AND switch = ? ";
        if (process_code == null) {
            if (switch_type == 0) {
                selection = "timestamp >= ? AND timestamp <= ?  AND response_code = ? AND switch = ?";
                selectionArgs = new String[]{
                        from + "", to + "", "00", "0"
                };
            }
             else if (switch_type == 1) {
                selection = "timestamp >= ? AND timestamp <= ?  AND response_code = ? AND switch = ? ";
                selectionArgs = new String[]{
                        from + "", to + "", "00", "1"
                };
            } else {
                // Any switch_type other than 0 or 1 drops every condition, so the query returns
                // all rows of the table whatever their time, type or response code.
                selection = null;
                selectionArgs = null;
            }

        } else {
            if(process_code.equalsIgnoreCase("180000")){
                if (switch_type == 0) {
                    selectionArgs = new String[]{
                            process_code, "220000" , from + "", to + "" ,"00","0"
                    };
                }else if (switch_type == 1) {
                    selectionArgs = new String[]{
                            process_code ,"220000" , from + "", to + "" ,"00", "1"
                    };
                } else {
                    selection = null;
                    selectionArgs = null;
                }
            }else {
                if (switch_type == 0) {
                    selection = "process_code = ? AND timestamp >= ? AND timestamp <= ?  AND response_code = ? AND switch = ? ";
                    selectionArgs = new String[]{
                            process_code, from + "", to + "" ,"00","0"
                    };
                }
                else if (switch_type == 1) {
                    selection = "process_code = ? AND timestamp >= ? AND timestamp <= ?  AND response_code = ? AND switch = ? ";
                    selectionArgs = new String[]{
                            process_code, from + "", to + "" ,"00","1"
                    };
                } else {
                    selection = null;
                    selectionArgs = null;
                }
            }

        }
        // Queries the resolver directly instead of through a loader, ordered by ascending
        // timestamp and with no cap on the row count.
        cursor = context.getContentResolver().query(TransactionContract.CONTENT_URI,
                null,
                selection,
                selectionArgs,
                "timestamp ASC ");
        return cursor;
    }


    /**
     * Runs one aggregate SELECT over rows with response code 00 in the range. totalAmount is
     * SUM(amount), and count is COUNT(amount), which counts only rows whose amount is not null.
     * There is no GROUP BY, so exactly one row comes back, with the projection columns beside the
     * totals. The caller must close the cursor.
     */
    public static Cursor querySummaryTotals(Context context, long from, long to, int type) {

        Cursor cursor;

        String process_code = processCodeFor(type);
        // Example: from 100, to 200, type 2114 and a switch preference of 0 give WHERE timestamp
        // >= 100 AND timestamp <= 200 AND response_code = '00' AND process_code = '170000' AND
        // switch = '0'.
        String rawQuery = " Select "+buildProjection() +
                ", SUM(amount) as totalAmount , COUNT(amount) as count " +
                " From transactions ";
        rawQuery += " WHERE timestamp >= "+from+" AND timestamp <=  "+
                to +"  AND response_code = '00'";
        // Type 2141 adds no process code filter, so it totals every process code. Other types
        // filter on their code, with 180000 also taking 220000.
        if (type != 2141) {
            if(process_code.equalsIgnoreCase("180000"))
            {
                rawQuery += " AND (process_code = '"+process_code+"'"+" OR "
                        +"process_code" +" = '220000' ) ";
            }
            else {
                rawQuery += " AND process_code = '"+process_code+"'";
            }
        }

        // The switch filter comes from the stored preference, not from a parameter. A value of 0
        // or 1 adds switch = '0' or '1', and any other value totals both switches.
        if(AppPreferences.getInstance().getSwitchType() == 0){
            rawQuery+=" AND switch = '0'";
        }else if(AppPreferences.getInstance().getSwitchType() == 1){
            rawQuery+=" AND switch = '1'";
        }


        cursor = PnContentProvider.rawQuery2(rawQuery);

        return cursor;
    }


    /**
     * Builds the same aggregate as querySummaryTotals, but the switch value comes from switch_type
     * and is always applied. It is quoted as text, so switch_type 1 adds switch = '1'.
     */
    public static Cursor querySummaryBySwitch(Context context, long from, long to, int type, int switch_type) {

        Cursor cursor;

        String process_code = processCodeFor(type);
        String rawQuery = " Select "+buildProjection() +
                ", SUM(amount) as totalAmount , COUNT(amount) as count " +
                " From transactions ";
        rawQuery += " WHERE timestamp >= "+from+" AND timestamp <=  "+
                to +"  AND switch ="+ " '"+switch_type+"'"+" AND response_code = '00'" ;
        if (type != 2141) {
            if(process_code.equalsIgnoreCase("180000"))
            {
                rawQuery += " AND (process_code = '"+process_code+"'"+" OR "
                        +"process_code" +" = '220000' ) ";
            }
            else {
                rawQuery += " AND process_code = '"+process_code+"'";
            }
        }

        cursor = PnContentProvider.rawQuery2(rawQuery);

        return cursor;
    }

    /**
     * Inserts one row through TransactionValues and returns its id. Only the columns set on the
     * builder below are written.
     */
    public static int insertTransaction(Context context, String transId, String processCode, String date, String time,
                                         String timestamp, String mp, String responseCode,
                                         String rrn, String stan, String amount,
                                         String bill, String payment, String charge, String rev_set, String rs_status,
                                         String extra1, String col_switch, String credit_amount, String selected_account) {
        TransactionValues row = new TransactionValues();
        row.setProcessCode(processCode)
    .setDate(date)
    .setTime(time)
    .setTimestamp(timestamp)
    .setMp(mp)
    .setResponseCode(responseCode)
    .setRrn(rrn)
    .setStan(stan)
    .setAmount(amount)
    .setBillId(bill)
    .setPaymentId(payment)
    .setChargeSerial(charge)
    .setRevSet(rev_set)
    .setRsStatus(rs_status)
    .setTransId(transId)
    .setExtra1(extra1)
            .setSwitch(col_switch)
            .setCreditAmount(credit_amount)
            .setSelectedAccount(selected_account)
    ;

        // The log line is written before the insert, so it appears even if the insert then fails.
        AppLogger.log(
                TransactionQueries.class,
                "insert ( transId =  "+transId+" date = "+date+" time = "+time+" responseCode = "+responseCode+" rrn = "+rrn+" stan = "+stan+" amount = "+amount
                +" rev_adv = "+rev_set+" rs_status = "+rs_status+")",
                "Transactions"
        );
        Uri transactions = row.insert(context);
        // The id is the last path segment of the Uri that the insert returns. Integer.parseInt
        // throws NumberFormatException if that segment is not a number.
        int rowId = Integer.parseInt(transactions.getLastPathSegment());
        return rowId;
    }

    /**
     * Each update method follows the same steps: put only the columns to change into
     * TransactionValues, match rows by trans_id, and return applyUpdate's count of changed rows,
     * which is 0 when no row has that trans_id. This one writes rev_set, response_code and
     * kala_barg_code.
     */
    public static int updateRevSetAndKalaBarg(Context context, String transId,
                                        String rev_adv, String responseCode, String kala_barg_code) {
        int result = 0;
        TransactionValues values = new TransactionValues();
        values.setRevSet(rev_adv);
        values.setResponseCode(responseCode);
        values.setKalaBargCode(kala_barg_code);

        TransactionQuery value = new TransactionQuery();
        value.whereTransId(transId);

        result = values.applyUpdate(context, value);
        AppLogger.log(
                TransactionQueries.class,
                "insert ( transId =  "+transId   +" responseCode = "+responseCode+" rev_adv = "+rev_adv
                        +") And result = "+result,
                "Transactions"
        );
        return result;
    }

    /**
     * Writes only rev_set and response_code, and the other columns of the matching row keep their
     * values.
     */
    public static int updateRevSetAndResponse(Context context, String transId,
                                        String rev_adv, String responseCode) {
        int result = 0;
        TransactionValues values = new TransactionValues();
        values.setRevSet(rev_adv);
        values.setResponseCode(responseCode);

        TransactionQuery value = new TransactionQuery();
        value.whereTransId(transId);

        result = values.applyUpdate(context, value);
        AppLogger.log(
                TransactionQueries.class,
                "insert ( transId =  "+transId   +" responseCode = "+responseCode+" rev_adv = "+rev_adv
                        +") And result = "+result,
                "Transactions"
        );
        return result;
    }

    /**
     * Writes rrn, rev_set, response_code and extra3, though the log line below records only
     * transId, responseCode, rrn and rev_adv.
     */
    public static int updateRrnRevSetResponse(Context context, String transId, String rrn,
                                         String rev_adv, String responseCode, String extra3) {
        int result = 0;
        TransactionValues values = new TransactionValues();
        values.setRrn(rrn);
        values.setRevSet(rev_adv);
        values.setResponseCode(responseCode);
        values.setExtra3(extra3);

        TransactionQuery value = new TransactionQuery();
        value.whereTransId(transId);

        result = values.applyUpdate(context, value);
        AppLogger.log(
                TransactionQueries.class,
                "insert ( transId =  "+transId   +" responseCode = "+responseCode+" rrn = "+rrn+" rev_adv = "+rev_adv
                +") And result = "+result,
                "Transactions"
        );
        return result;
    }

    /**
     * Writes rrn, charge_serial, rev_set, response_code and extra2 in one chained builder for the
     * matching trans_id.
     */
    public static int updateChargeSerialAndRrn(Context context, String transId, String rrn, String chargeSerial,
                                           String rev_adv, String responseCode, String extra2) {
        int result = 0;
        TransactionValues values = new TransactionValues();
        values.setRrn(rrn)
                .setChargeSerial(chargeSerial)
                .setRevSet(rev_adv)
                .setResponseCode(responseCode)
                .setExtra2(extra2);

        TransactionQuery value = new TransactionQuery();
        value.whereTransId(transId);

        result = values.applyUpdate(context, value);
        AppLogger.log(
                TransactionQueries.class,
                "insert ( transId =  "+transId   +" responseCode = "+responseCode+" rrn = "+rrn+" rev_adv = "+rev_adv
                        +") And result = "+result,
                "Transactions"
        );
        return result;
    }
    /**
     * Writes rrn, bill_id, payment_id, charge_serial, rev_set and response_code together. A caller
     * that passes null for one of them stores null in that column.
     */
    public static int updateBillPaymentAndResponse(Context context, String transId, String rrn,
                                        String bill, String payment, String charge, String rev_set,
                                        String responseCode) {
        int result = 0;
        TransactionValues values = new TransactionValues();
        values.setRrn(rrn);
        values.setBillId(bill);
        values.setPaymentId(payment);
        values.setChargeSerial(charge);
        values.setRevSet(rev_set);
        values.setResponseCode(responseCode);

        TransactionQuery value = new TransactionQuery();
        value.whereTransId(transId);

        result = values.applyUpdate(context, value);
        AppLogger.log(
                TransactionQueries.class,
                "update ( transId =  "+transId   +" responseCode = "+responseCode+" rrn = "+rrn
                        +") and result = "+result,
                "Transactions"
        );
        return result;
    }

}
