/*
 * A named, typed setting with a default value and an Updater that writes it into a MessageDigest
 * for a disk cache key. disk() takes the caller's Updater, while ofKey and ofKeyWithDefault use a
 * shared no-op one, so those options add nothing to the digest. Equality and hashing use only the
 * key string, so two options with the same key but different defaults count as the same entry in
 * Options.
 */
package app.option;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.MessageDigest;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Preconditions;

public final class Option<T> {

    /**
     * Reads none of its arguments, which is why noOpUpdater can cast it to any T.
     */
    private static final Updater<Object> EMPTY_UPDATER = new Updater<Object>(){

        @Override
        public void update(@NonNull byte[] keyBytes, @NonNull Object value, @NonNull MessageDigest messageDigest) {
        }
    };
    /**
     * volatile makes a set array visible to other threads; two threads may both encode the key,
     * but they store equal bytes.
     */
    @Nullable
    private volatile byte[] keyBytes;
    private final String key;
    private final T value;
    private final Updater<T> updater;

    private Option(@NonNull String key, @Nullable T value, @NonNull Updater<T> updater) {
        // An empty key is rejected here, as is a null updater below.
        this.key = Preconditions.checkNotEmpty(key);
        this.value = value;
        this.updater = Preconditions.checkNotNull(updater);
    }

    @NonNull
    public static <T> Option<T> disk(@NonNull String key, @Nullable T defaultValue, @NonNull Updater<T> updater) {
        return new Option<T>(key, defaultValue, updater);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    private static <T> Updater<T> noOpUpdater() {
        return (Updater<T>) EMPTY_UPDATER;
    }


    // Lazily encodes the key once for digest updates
    @NonNull
    private byte[] getKeyBytes() {
        if (this.keyBytes == null) {
            // Encoded with Glide's Key.CHARSET so digest bytes match those of other cache keys.
            this.keyBytes = this.key.getBytes(Key.CHARSET);
        }
        return this.keyBytes;
    }

    @NonNull
    public static <T> Option<T> ofKey(@NonNull String key) {
        return new Option<T>(key, null, Option.noOpUpdater());
    }

    @NonNull
    public static <T> Option<T> ofKeyWithDefault(@NonNull String key, @NonNull T defaultValue) {
        return new Option<T>(key, defaultValue, Option.noOpUpdater());
    }

    @Nullable
    public T getDefaultValue() {
        return this.value;
    }

    public boolean equals(Object object) {
        if (object instanceof Option) {
            Option option = (Option)object;
            // Value and updater are ignored, matching hashCode, which also uses only the key.
            return this.key.equals(option.key);
        }
        return false;
    }

    public void update(@NonNull T value, @NonNull MessageDigest messageDigest) {
        // Passes the key bytes first, so an updater can mix the key into the digest along with the
        // value.
        this.updater.update(this.getKeyBytes(), value, messageDigest);
    }

    public int hashCode() {
        return this.key.hashCode();
    }

    public String toString() {
        return "Option{key='" + this.key + '\'' + '}';
    }

    public static interface Updater<T> {
        public void update(@NonNull byte[] keyBytes, @NonNull T value, @NonNull MessageDigest messageDigest);
    }
}
