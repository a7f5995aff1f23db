/*
 * Reads and writes values in the private "share_data" SharedPreferences file. getString2 reads
 * strings, and putValue picks the typed editor method from the runtime class of the value.
 * putValue then saves through EditorCompat, which calls apply() found by reflection when present
 * and commit() otherwise. The reflective lookup runs once, when EditorCompat is first used.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Thin wrapper around SharedPreferences for reading/writing simple key-value pairs.
 */
public class PrefsStore {

    /**
     * Returns defaultValue when the key has never been stored.
     */
    public static String getString2(Context context, String key, String defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences("share_data", Context.MODE_PRIVATE);
        return prefs.getString(key, defaultValue);
    }

    public static void putValue(Context context, String key, Object value) {
        SharedPreferences prefs = context.getSharedPreferences("share_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Types other than String, Integer, Boolean, Float and Long are stored as the string from
        // toString().
        if (value instanceof String) editor.putString(key, (String) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Float) editor.putFloat(key, (Float) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else editor.putString(key, value.toString());
        EditorCompat.applyOrCommit(editor);
    }

    /** Utility that prefers SharedPreferences.Editor.apply(), looked up by reflection, and falls back to commit(). */
    private static class EditorCompat {
        /**
         * Resolved once when the class loads; null means apply() was not found and every save uses
         * commit().
         */
        private static final Method applyMethod = findApplyMethod();

        private static Method findApplyMethod() {
            try {
                return SharedPreferences.Editor.class.getMethod("apply");
            } catch (NoSuchMethodException ignored) {
                return null;
            }
        }

        /**
         * If apply() fails to invoke, the fall through to commit() still saves the edit; commit()
         * writes synchronously on the calling thread.
         */
        public static void applyOrCommit(SharedPreferences.Editor editor) {
            try {
                if (applyMethod != null) {
                    applyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException ignored) {
                // ignore and fallback to commit
            }
            editor.commit();
        }
    }
}
