/*
 * Builds filtered queries on the tashims URI. Each filter adds a column condition to the inherited
 * QueryBuilder state and returns this for chaining. queryWithColumns then sends that selection and
 * its arguments to the content resolver and wraps the cursor.
 */
package app.db;

import android.database.Cursor;
import android.net.Uri;

import provider.QueryBuilder;

public class TashimQueryBuilder extends QueryBuilder<TashimQueryBuilder> {
    @Override
    protected Uri getUri() {
        return TashimContract.CONTENT_URI;
    }

    public TashimQueryBuilder filterByExtra2(String... value) {
        addCondition("extra2", value);
        return this;
    }


    public TashimQueryBuilder filterByIdx(String... value) {
        addCondition("idx", value);
        return this;
    }

    public TashimCursor queryAll(android.content.Context context) {
        // A null projection asks the resolver for all columns.
        return queryWithColumns(context, null);
    }

    public TashimCursor queryWithColumns(android.content.Context context, String[] cols) {
        Cursor cursor = context.getContentResolver().query(
                buildUri(),
                cols,
                getSelection(),
                getArgs(),
                getHaving()
        );

        // A null cursor from the resolver comes back as null, not wrapped.
        if (cursor == null) return null;
        else return new TashimCursor(cursor);
    }
}
