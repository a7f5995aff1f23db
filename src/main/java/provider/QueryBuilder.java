/*
 * Builds the selection, arguments and URI options of a content query and runs deletes with them.
 * Subclasses add conditions through addCondition and join them with and() and or(). Each call
 * appends to one shared selection string and argument list, so call order fixes the SQL. buildUri
 * then carries notify, group by, order by and limit as URI parameters.
 */
package provider;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings({"UnusedReturnValue", "WeakerAccess"})
public abstract class QueryBuilder<T extends QueryBuilder<?>> {

    private final StringBuilder selection = new StringBuilder();
    private final List<String> selectionArgs = new ArrayList<>(5);
    private final StringBuilder having = new StringBuilder();
    private String orderBy, groupBy;
    private Boolean notifyFlag;
    private Integer limit;

    // Dates become epoch milliseconds, booleans "1" or "0", enums their ordinal; anything else
    // goes through String.valueOf, so null becomes "null".
    private String toSqlValue(Object value) {
        if (value instanceof Date) return String.valueOf(((Date) value).getTime());
        if (value instanceof Boolean) return (Boolean) value ? "1" : "0";
        if (value instanceof Enum<?>) return String.valueOf(((Enum<?>) value).ordinal());
        return String.valueOf(value);
    }

    // No arguments or a single null argument give "col IS NULL"; one non-null argument gives
    // "col=?". Two or more give "col IN (?,?,...)" with every argument bound in order. For example
    // args {1,2,3} give "id IN (?,?,?)" with "1","2","3".
    protected void addCondition(String column, Object[] args) {
        selection.append(column);
        if (args == null || args.length <= 1) {
            if (args != null && args.length > 0 && args[0] != null) {
                selection.append("=?");
                selectionArgs.add(toSqlValue(args[0]));
                return;
            } else selection.append(" IS NULL");
        } else {
            selection.append(" IN (");
            for (int i = 0; i < args.length; ++i) {
                selection.append("?");
                if (i < args.length - 1) {
                    selection.append(",");
                }
                selectionArgs.add(toSqlValue(args[i]));
            }
            selection.append(")");
        }
    }

    // Nothing joins conditions automatically, so and() or or() must come between two addCondition
    // calls.
    @SuppressWarnings("unchecked")
    public T and() {
        selection.append(" AND ");
        return (T) this;
    }

    // Null rather than an empty array is returned when no argument was added.
    public String[] getArgs() {
        final int size = selectionArgs.size();
        if (size == 0) return null;
        return selectionArgs.toArray(new String[size]);
    }

    protected abstract Uri getUri();

    // Parentheses are appended exactly as called, so each openGroup needs a matching closeGroup.
    @SuppressWarnings("unchecked")
    public T closeGroup() {
        selection.append(")");
        return (T) this;
    }

    // Deletes through buildUri, so URI options such as notify apply, and returns the resolver's
    // row count.
    public int delete(Context context) {
        return context.getContentResolver().delete(buildUri(), getSelection(), getArgs());
    }

    @SuppressWarnings("unchecked")
    public T openGroup() {
        selection.append("(");
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T or() {
        selection.append(" OR ");
        return (T) this;
    }

    public String getHaving() {
        return having.length() > 0 ? having.toString() : null;
    }

    public String getSelection() {
        return selection.toString();
    }

    // Only options that were set are added; with none set the subclass Uri is returned unchanged.
    public Uri buildUri() {
        Uri uri = getUri();
        if (notifyFlag != null) {
            uri = UriParams.withNotify(uri, notifyFlag);
        }
        if (groupBy != null) {
            uri = UriParams.withGroupBy(uri, groupBy);
        }
        if (orderBy != null) {
            uri = UriParams.withOrderBy(uri, orderBy);
        }
        if (limit != null) {
            uri = UriParams.withLimit(uri, String.valueOf(limit));
        }
        return uri;
    }
}
