/*
 * Collects column values for a tashims insert or update. Each setter puts one column into the
 * inherited values under its table name and returns this for chaining. insert from ContentInsert
 * or updateTashim then sends the values to the content resolver.
 */
package app.db;

import android.net.Uri;

import provider.ContentInsert;

public class TashimUpdateBuilder extends ContentInsert {
    @Override
    public Uri getUri() {
        return TashimContract.CONTENT_URI;
    }

    public TashimUpdateBuilder setAccountHolderName(String accountHolderName) {
        values.put("account_holder_name", accountHolderName);
        return this;
    }

    public TashimUpdateBuilder setBankName(String bankName) {
        values.put("bankname", bankName);
        return this;
    }

    public TashimUpdateBuilder setCaption(String caption) {
        values.put("caption", caption);
        return this;
    }

    public TashimUpdateBuilder setExtra1(String extra1) {
        values.put("extra1", extra1);
        return this;
    }

    public TashimUpdateBuilder setExtra2(String extra2) {
        values.put("extra2", extra2);
        return this;
    }

    public TashimUpdateBuilder setIdx(String idx) {
        values.put("idx", idx);
        return this;
    }


    public TashimUpdateBuilder setPercent(String percent) {
        values.put("percent", percent);
        return this;
    }

    public TashimUpdateBuilder setSheba(String sheba) {
        values.put("sheba", sheba);
        return this;
    }

    /**
     * Applies the collected values to the rows matched by the query builder's selection and
     * arguments, and returns the resolver's count. With a null builder, selection and arguments
     * are both null, so no filter is passed.
     */
    public int updateTashim(android.content.Context context, TashimQueryBuilder builder){
        int updated = context.getContentResolver().update(
                getUri(),
                getValues(),
                builder == null ? null : builder.getSelection(),
                builder != null ? builder.getArgs(): null
        );

        return updated;
    }
}
