/*
 * Collects column values and inserts them through the ContentResolver at the Uri a subclass
 * supplies.
 */
package provider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

public abstract class ContentInsert {

    protected final ContentValues values = new ContentValues();

    public ContentValues getValues() {
        return values;
    }

    /**
     * Subclasses fill values before this call; the resolver returns the new row's Uri.
     */
    public Uri insert(Context context) {
        return context.getContentResolver().insert(getUri(), getValues());
    }

    public abstract Uri getUri();
}
