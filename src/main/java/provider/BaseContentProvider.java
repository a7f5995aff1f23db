package provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * A ContentProvider over one SQLite database. The subclass gives the open helper and maps each
 * Uri to a QueryInfo (table, id column, selection, default sort order); this class runs the
 * query, insert, bulkInsert, update and delete on it and notifies observers of the Uri.
 * Options that QueryBuilder adds to the Uri (UriParams) are applied here.
 */
public abstract class BaseContentProvider extends ContentProvider {

    /**
     * The helper of the provider that was created last; static raw queries read through it.
     */
    protected static SQLiteOpenHelper databaseHelper;

    /**
     * What buildQuery gives for a Uri: the table that rows are written to, the tables that are
     * read (a table or a join), the id column, the selection (with the id of an item Uri) and the
     * default sort order.
     */
    public static class QueryInfo {
        public String table;
        public String tables;
        public String idColumn;
        public String selection;
        public String sortOrder;
    }

    protected abstract SQLiteOpenHelper getOpenHelper();

    protected abstract QueryInfo buildQuery(Uri uri, String selection, String[] selectionArgs);

    protected abstract boolean isReadOnly();

    @Override
    public boolean onCreate() {
        databaseHelper = getOpenHelper();
        return true;
    }

    private SQLiteOpenHelper helper() {
        if (databaseHelper == null) {
            databaseHelper = getOpenHelper();
        }
        return databaseHelper;
    }

    private void checkWritable(Uri uri) {
        if (isReadOnly()) {
            throw new UnsupportedOperationException("The uri '" + uri + "' is read only");
        }
    }

    private void notifyChange(Uri uri) {
        String notify = uri.getQueryParameter(UriParams.QUERY_NOTIFY);
        if (notify == null || Boolean.parseBoolean(notify)) {
            getContext().getContentResolver().notifyChange(withoutParams(uri), null);
        }
    }

    private static Uri withoutParams(Uri uri) {
        return uri.buildUpon().clearQuery().build();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        QueryInfo queryInfo = buildQuery(uri, selection, selectionArgs);
        String groupBy = uri.getQueryParameter(UriParams.QUERY_GROUP_BY);
        String limit = uri.getQueryParameter(UriParams.QUERY_LIMIT);
        // The sort order given to the call wins, then the one the Uri carries, then the table's.
        String orderBy = sortOrder;
        if (orderBy == null) orderBy = uri.getQueryParameter(UriParams.QUERY_ORDER_BY);
        if (orderBy == null) orderBy = queryInfo.sortOrder;

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(queryInfo.tables);
        SQLiteDatabase db = helper().getReadableDatabase();
        Cursor cursor = builder.query(db, projection, queryInfo.selection, selectionArgs, groupBy,
                null, orderBy, limit);
        cursor.setNotificationUri(getContext().getContentResolver(), withoutParams(uri));
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkWritable(uri);
        QueryInfo queryInfo = buildQuery(uri, null, null);
        SQLiteDatabase db = helper().getWritableDatabase();
        long rowId = db.insertOrThrow(queryInfo.table, null, values);
        notifyChange(uri);
        return ContentUris.withAppendedId(withoutParams(uri), rowId);
    }

    /**
     * Inserts every row in one database transaction: all rows are written or, when one fails,
     * none is.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        checkWritable(uri);
        QueryInfo queryInfo = buildQuery(uri, null, null);
        SQLiteDatabase db = helper().getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues row : values) {
                db.insertOrThrow(queryInfo.table, null, row);
                count++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkWritable(uri);
        QueryInfo queryInfo = buildQuery(uri, selection, selectionArgs);
        SQLiteDatabase db = helper().getWritableDatabase();
        int count = db.update(queryInfo.table, values, queryInfo.selection, selectionArgs);
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkWritable(uri);
        QueryInfo queryInfo = buildQuery(uri, selection, selectionArgs);
        SQLiteDatabase db = helper().getWritableDatabase();
        int count = db.delete(queryInfo.table, queryInfo.selection, selectionArgs);
        if (count > 0) notifyChange(uri);
        return count;
    }
}
