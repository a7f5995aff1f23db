/*
 * Builds query conditions for the status table by pointing the inherited QueryBuilder at its URI
 * and adding a filter on the status_id column.
 */
package statusstore;

import android.net.Uri;

import provider.QueryBuilder;

public class StatusSelection extends QueryBuilder<StatusSelection> {

    @Override
    protected Uri getUri() {
        return StatusColumns.contentUri;
    }

    public StatusSelection filterByStatusId(String... statusId) {
        addCondition(StatusColumns.SELECTED_ID,statusId);
        return this;
    }
}
