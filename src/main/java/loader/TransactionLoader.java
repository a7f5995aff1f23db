package loader;

import android.content.Context;
import android.net.Uri;

import androidx.loader.content.CursorLoader;

/**
 * Loads rows of the transactions table in the background for the report screens.
 */
public class TransactionLoader extends CursorLoader {

    public TransactionLoader(Context context, Uri uri, String[] projection, String selection,
                             String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }
}
