/*
 * Wraps a Cursor and prepares a map from column name to column index.
 */
package provider;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.HashMap;

@SuppressWarnings("WeakerAccess")
public abstract class ColumnIndexCursor extends CursorWrapper {

    private final HashMap<String, Integer> columnIndexes;

    public ColumnIndexCursor(Cursor cursor) {
        super(cursor);
        // Capacity is the column count times 4/3, so that many entries fit under the 0.75 load
        // factor; 12 columns give 16.
        this.columnIndexes = new HashMap<>(cursor.getColumnCount() * 4 / 3, .75f);
    }
}
