/*
 * A Glide Key holding a map from Option to value. get returns the stored value or else the
 * option's default; set replaces by key and returns this for chaining. updateDiskCacheKey passes
 * each entry to its option's Updater in map order, and equality and hashing come from the map
 * contents.
 */
package app.option;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.MessageDigest;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.CachedHashCodeArrayMap;

public final class Options
implements Key {
    /**
     * CachedHashCodeArrayMap keeps its hashCode between changes, which speeds repeated use as a
     * cache key.
     */
    private final ArrayMap<Option<?>, Object> values = new CachedHashCodeArrayMap<>();

    @SuppressWarnings("unchecked")
    private static <T> void updateEntry(@NonNull Option<T> option, @NonNull Object object, @NonNull MessageDigest messageDigest) {
        // Each option's value was stored under that option by set, so the cast to its T matches.
        option.update((T) object, messageDigest);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // ArrayMap keeps entries ordered by key hash, so maps with equal contents feed the digest
        // in the same order.
        for (int i = 0; i < this.values.size(); ++i) {
            Options.updateEntry(this.values.keyAt(i), this.values.valueAt(i), messageDigest);
        }
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(@NonNull Option<T> option) {
        // containsKey separates "not set" from a stored value, so only unset options fall back to
        // the default.
        if (this.values.containsKey(option)) {
            return (T) this.values.get(option);
        }
        return option.getDefaultValue();
    }

    public void putAll(@NonNull Options options) {
        // The cast selects the SimpleArrayMap overload; entries from options overwrite ones here
        // with an equal key.
        this.values.putAll((SimpleArrayMap<Option<?>, Object>) options.values);
    }

    @NonNull
    public <T> Options set(@NonNull Option<T> option, @NonNull T t) {
        // An option with the same key string replaces the earlier value, since Option equality is
        // by key only.
        this.values.put(option, t);
        return this;
    }

    public boolean equals(Object object) {
        if (object instanceof Options) {
            Options options = (Options)object;
            return this.values.equals(options.values);
        }
        return false;
    }

    public int hashCode() {
        return this.values.hashCode();
    }

    public String toString() {
        return "Options{values=" + this.values + '}';
    }
}
