/*
 * Reads and writes tashim account rows through the content resolver. Some reads query the resolver
 * directly with an extra2 or idx selection sorted by _ID; others go through TashimQueryBuilder.
 * Writes fill a TashimUpdateBuilder and either insert it or apply it to the rows a
 * TashimQueryBuilder filter matches. fromCursor turns the current row into an Account, and
 * getAccounts and deleteBySwitchType forward to the extra2 methods.
 */
package app.db;

import android.database.Cursor;
import android.net.Uri;

import app.encoding.PersianUtils;

import java.util.ArrayList;

public class TashimRepository {
    /**
     * Reads the current row by column name and passes it to Account in this order: id, idx, sheba,
     * extra1, bankname, account_holder_name, caption, percent. The cursor must already sit on a
     * row that includes every one of these columns.
     */
    public static Account fromCursor(Cursor cursor) {
        return new Account(
                cursor.getString(cursor.getColumnIndex(TashimContract._ID)),
                cursor.getString(cursor.getColumnIndex("idx")),
                cursor.getString(cursor.getColumnIndex("sheba")),
                cursor.getString(cursor.getColumnIndex("extra1")),
                cursor.getString(cursor.getColumnIndex("bankname")),
                cursor.getString(cursor.getColumnIndex("account_holder_name")),
                cursor.getString(cursor.getColumnIndex("caption")),
                cursor.getString(cursor.getColumnIndex("percent"))
        );
    }

    public static ArrayList<Account> listByExtra2(android.content.Context context, int extra2) {
        ArrayList<Account> accounts = new ArrayList<>();
        // The int goes in as a selection argument string, e.g. 3 becomes "3".
        String[] param = new String[]{"" + extra2};
        String sort = TashimContract._ID + " ASC";
        // A null projection returns every column, which fromCursor needs; rows come back in _ID
        // order.
        Cursor cursor = context.getContentResolver().query(TashimContract.CONTENT_URI, null, "extra2=?", param, sort);
        // moveToFirst is false on an empty result, so no matching rows give an empty list; the
        // cursor is closed either way.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                accounts.add(fromCursor(cursor));
                cursor.moveToNext();
            }
        }
        cursor.close();

        return accounts;
    }

    /**
     * The accounts of one switch type (extra2): listByExtra2.
     */
    public static ArrayList<Account> getAccounts(android.content.Context context, int switchType) {
        return listByExtra2(context, switchType);
    }

    public static String getShebaByIdxAndExtra2(android.content.Context context, String idx, int extra2) {
        String sort = TashimContract._ID + " ASC";
        Cursor cursor = context.getContentResolver().query(TashimContract.CONTENT_URI, new String[]{"sheba"}, "idx= ? AND extra2 = ? ", new String[]{idx, "" + extra2}, sort);
        // Only the first matching row by _ID counts; with no match the result is null.
        String sheba = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("sheba")) : null;
        cursor.close();
        return sheba;
    }

    public static String getExtra1ByIdxAndExtra2(android.content.Context context, String idx, int extra2) {
        String sort = TashimContract._ID + " ASC";
        Cursor cursor = context.getContentResolver().query(TashimContract.CONTENT_URI, new String[]{"extra1"}, "idx= ? AND extra2 = ? ", new String[]{idx, "" + extra2}, sort);
        String extra1 = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("extra1")) : null;
        cursor.close();
        return extra1;
    }

    /**
     * Stores only idx, caption and extra2, and returns the new row id parsed from the last segment
     * of the inserted URI; parseInt throws NumberFormatException if that segment isn't a number.
     */
    public static int insertTashim(android.content.Context context, String idx, String caption, int extra2) {
        TashimUpdateBuilder builder = new TashimUpdateBuilder();

        builder.setIdx(idx).setCaption(caption).setExtra2("" + extra2);
        Uri cr = builder.insert(context);
        return Integer.parseInt(cr.getLastPathSegment());
    }

    public static int insertFullTashim(android.content.Context context, String idx, String sheba, String ibanCaption,
                                       String account_holder_name, String bank, String extra2) {
        TashimUpdateBuilder builder = new TashimUpdateBuilder();

        // The account holder name is written twice, as account_holder_name and as caption, and
        // ibanCaption goes to extra1.
        builder.setIdx(idx).setSheba(sheba).setExtra1(ibanCaption).setBankName(bank)
                .setAccountHolderName(account_holder_name).setCaption(account_holder_name).setExtra2(extra2);
        Uri cr = builder.insert(context);
        return Integer.parseInt(cr.getLastPathSegment());
    }

    /**
     * Matches idx under any extra2 value; true when at least one row comes back.
     */
    public static boolean existsByIdx(android.content.Context context, String idx) {
        TashimQueryBuilder tashimQueryBuilder = new TashimQueryBuilder();
        tashimQueryBuilder.filterByIdx(idx);
        TashimCursor cursor = tashimQueryBuilder.queryAll(context);
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    /**
     * Overwrites sheba, bank name and holder name on every row with this idx, whatever its extra2,
     * and returns the count the resolver reports.
     */
    public static int updateByIdx(android.content.Context context, String idx, String sheba, String bankName, String accountHolderName) {
        TashimUpdateBuilder builder = new TashimUpdateBuilder();
        builder.setSheba(sheba).setBankName(bankName).setAccountHolderName(accountHolderName);
        TashimQueryBuilder tashimQueryBuilder = new TashimQueryBuilder();
        tashimQueryBuilder.filterByIdx(idx);
        return builder.updateTashim(context, tashimQueryBuilder);
    }

    public static int updatePercent(android.content.Context context, String idx, String percent) {
        TashimUpdateBuilder builder = new TashimUpdateBuilder();
        // The percent text passes through PersianUtils.toLatinDigits before it is stored.
        builder.setPercent(PersianUtils.toLatinDigits(percent));
        TashimQueryBuilder tashimQueryBuilder = new TashimQueryBuilder();
        tashimQueryBuilder.filterByIdx(idx);
        return builder.updateTashim(context, tashimQueryBuilder);
    }

    /**
     * Removes every row whose extra2 equals the given value; the delete result isn't passed back.
     */
    public static void deleteByExtra2(android.content.Context context, int extra2) {
        TashimQueryBuilder tashimQueryBuilder = new TashimQueryBuilder();
        tashimQueryBuilder.filterByExtra2("" + extra2);
        tashimQueryBuilder.delete(context);
    }

    /**
     * Deletes the accounts of one switch type (extra2): deleteByExtra2.
     */
    public static void deleteBySwitchType(android.content.Context context, int switchType) {
        deleteByExtra2(context, switchType);
    }

}
