package provider;

import android.net.Uri;

/**
 * The query options that QueryBuilder carries to BaseContentProvider as URI query parameters:
 * whether to notify observers, GROUP BY, ORDER BY and LIMIT.
 */
public final class UriParams {

    public static final String QUERY_NOTIFY = "QUERY_NOTIFY";
    public static final String QUERY_GROUP_BY = "QUERY_GROUP_BY";
    public static final String QUERY_ORDER_BY = "QUERY_ORDER_BY";
    public static final String QUERY_LIMIT = "QUERY_LIMIT";

    private UriParams() {
    }

    public static Uri withNotify(Uri uri, boolean notify) {
        return uri.buildUpon().appendQueryParameter(QUERY_NOTIFY, String.valueOf(notify)).build();
    }

    public static Uri withGroupBy(Uri uri, String groupBy) {
        return uri.buildUpon().appendQueryParameter(QUERY_GROUP_BY, groupBy).build();
    }

    public static Uri withOrderBy(Uri uri, String orderBy) {
        return uri.buildUpon().appendQueryParameter(QUERY_ORDER_BY, orderBy).build();
    }

    public static Uri withLimit(Uri uri, String limit) {
        return uri.buildUpon().appendQueryParameter(QUERY_LIMIT, limit).build();
    }
}
