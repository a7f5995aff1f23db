/*
 * Builds selections for the transactions table. Each where method passes a column name and its
 * values to the inherited addCondition and returns this, so calls chain, and getUri points the
 * builder at TransactionContract.CONTENT_URI.
 */
package app.transactions;

import android.net.Uri;

import provider.QueryBuilder;

public class TransactionQuery extends QueryBuilder<TransactionQuery> {
    @Override
    protected Uri getUri() {
        return TransactionContract.CONTENT_URI;
    }

    public TransactionQuery whereProcessCode(String... processCodes) {
        addCondition("process_code", processCodes);

        return this;
    }

    public TransactionQuery whereResponseCode(String... responseCodes) {
        addCondition("response_code", responseCodes);

        return this;
    }

    public TransactionQuery whereRrn(String... rrns) {
        addCondition("rrn", rrns);

        return this;
    }

    public TransactionQuery whereStan(String... stans) {
        addCondition("stan", stans);

        return this;
    }

    public TransactionQuery whereTransId(String... transIds) {
        addCondition("trans_id", transIds);

        return this;
    }
}
