/*
 * Content provider that maps URIs under one authority to the transactions, tashims and status
 * tables. Each table has a collection path and a numeric "/#" item path. buildQuery turns a
 * matched URI into a QueryInfo holding the table, id column, default sort and a selection narrowed
 * to the item id when there is one. The query, insert, update, delete and bulkInsert overrides
 * pass straight to BaseContentProvider, which is given this helper and buildQuery as hooks.
 */
package ir.co.meldavo.pos.model.provider.main;

import statusstore.StatusColumns;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import provider.BaseContentProvider;

import database.DatabaseHelper;

public class PnContentProvider extends BaseContentProvider {

    private static final String logTag = PnContentProvider.class.getSimpleName();
    private static final UriMatcher uriMatcher;


    static {
        // A no-match code of -1 makes buildQuery throw and getType return null for any unlisted
        // URI.
        uriMatcher = new UriMatcher(-1);
        // Even codes are collection URIs and odd codes are single-row URIs; "#" matches only a
        // numeric segment.
        uriMatcher.addURI("ir.co.meldavo.pos.provider.main", "transactions", 0);
        uriMatcher.addURI("ir.co.meldavo.pos.provider.main", "transactions/#", 1);
        uriMatcher.addURI("ir.co.meldavo.pos.provider.main", "tashims", 2);
        uriMatcher.addURI("ir.co.meldavo.pos.provider.main", "tashims/#", 3);
        uriMatcher.addURI("ir.co.meldavo.pos.provider.main", "status", 4);
        uriMatcher.addURI("ir.co.meldavo.pos.provider.main", "status/#", 5);
    }

    /**
     * Runs the given SQL as-is, with no bind arguments, on the readable database from
     * databaseHelper. The caller owns the returned Cursor and must close it.
     */
    public static Cursor rawQuery2(String sql) {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        return db.rawQuery(sql, null);
    }

    @Override
    protected SQLiteOpenHelper getOpenHelper() {
        return DatabaseHelper.getInstance(getContext());
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        return super.bulkInsert(uri, values);
    }

    @Override
    protected QueryInfo buildQuery(Uri uri, String selection, String[] selectionArgs) {
        QueryInfo queryInfo = new QueryInfo();
        String sortOrder;
        String where = null;
        // The default sort depends on the table: newest timestamp first for transactions, highest
        // _id first for tashims, and StatusColumns.DEFAULT_SORT for status.
        switch (uriMatcher.match(uri)) {
            case 0:
            case 1: {
                queryInfo.table = "transactions";
                queryInfo.idColumn = "_id";
                queryInfo.tables = "transactions";
                sortOrder = "transactions.timestamp DESC";
                break;
            }
            case 2:
            case 3: {
                queryInfo.table = "tashims";
                queryInfo.idColumn = "_id";
                queryInfo.tables = "tashims";
                sortOrder = "tashims._id DESC";
                break;
            }
            case 4:
            case 5: {
                queryInfo.table = "status";
                queryInfo.idColumn = "_id";
                queryInfo.tables = "status";
                sortOrder = StatusColumns.DEFAULT_SORT;
                break;
            }
            default: {
                throw new IllegalArgumentException("The uri '" + uri + "' is not supported by this ContentProvider");
            }
        }

        queryInfo.sortOrder = sortOrder;
        // Item uris select a single row by the id in their last path segment.
        switch (uriMatcher.match(uri)) {
            case 5:
            {
                where = uri.getLastPathSegment();
                break;
            }
            case 3: {
                String _id = uri.getLastPathSegment();
                where = uri.getLastPathSegment();
                break;
            }
            case 1: {
                String _id = uri.getLastPathSegment();
                String errorcode = uri.getLastPathSegment();
                where = uri.getLastPathSegment();
                break;
            }
        }
        if (where != null) {
            // For "transactions/7" with selection "amount>0" this gives "transactions._id=7 and
            // (amount>0)", and with no selection it gives "transactions._id=7". selectionArgs are
            // not touched here.
            queryInfo.selection = (selection != null) ? queryInfo.table + "." + queryInfo.idColumn + "=" + where + " and (" + selection + ")" : queryInfo.table + "." + queryInfo.idColumn + "=" + where;
        } else {
            queryInfo.selection = selection;
        }
        return queryInfo;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return super.delete(uri, selection, selectionArgs);

    }

    @Override
    protected boolean isReadOnly() {
        // Returns false, which reports the provider to its base class as writable.
        return false;
    }

    @Override
    public String getType(Uri uri) {
        // Collection codes give "vnd.android.cursor.dir/…" and item codes give
        // "vnd.android.cursor.item/…" for the same table name.
        switch (uriMatcher.match(uri)) {
            case 0: {
                return "vnd.android.cursor.dir/transactions";
            }
            case 1: {
                return "vnd.android.cursor.item/transactions";
            }
            case 2: {
                return "vnd.android.cursor.dir/tashims";
            }
            case 3: {
                return "vnd.android.cursor.item/tashims";
            }
            case 4: {
                return "vnd.android.cursor.dir/status";
            }
            case 5: {
                return "vnd.android.cursor.item/status";
            }
            default: {
                return null;
            }
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return super.insert(uri, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return super.update(uri, values, selection, selectionArgs);
    }
}
