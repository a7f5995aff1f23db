/*
 * Wraps a cursor from a tashims query in the shared ColumnIndexCursor type.
 */
package app.db;

import android.database.Cursor;

import provider.ColumnIndexCursor;

public class TashimCursor extends ColumnIndexCursor {
    public TashimCursor(Cursor cursor) {
        super(cursor);
    }
}
