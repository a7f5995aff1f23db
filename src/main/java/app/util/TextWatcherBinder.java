/*
 * Attaches a PersianDigitWatcher, built around the given field, as that field's text-change
 * listener.
 */
package app.util;

import android.widget.EditText;

import app.encoding.PersianDigitWatcher;

public class TextWatcherBinder {

    public static void bindTextWatcher(EditText editText) {
        editText.addTextChangedListener(new PersianDigitWatcher(editText));
    }

}
