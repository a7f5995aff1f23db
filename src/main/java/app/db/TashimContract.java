/*
 * Holds the tashims table's content URI and a nine-column projection led by _ID; the query
 * builder, update builder and repository all address rows through this URI.
 */
package app.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class TashimContract implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://ir.co.meldavo.pos.provider.main/tashims");
    public static final String[] PROJECTION = {
            _ID,
            "idx",
            "sheba",
            "bankname",
            "account_holder_name",
            "caption",
            "extra1",
            "extra2",
            "extra3",
    };
}
