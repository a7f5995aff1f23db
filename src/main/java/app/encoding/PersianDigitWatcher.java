/*
 * Rewrites every Latin digit typed into an EditText as a Persian digit, keeping the cursor at the
 * end. The last two seen texts stop the setText recursion: typing "1" sets "۱"; the nested event
 * sees "1" then "۱" and sets "۱" again; the next sees "۱" twice and stops.
 */
package app.encoding;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class PersianDigitWatcher implements TextWatcher {

    private EditText editText;
    /**
     * "*" differs from any first input, so the first change is always converted.
     */
    private String previous = "*";
    private String current = "*";

    public PersianDigitWatcher(EditText editText){
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {

        previous = current;
        current = s.toString();

        // Only rewrite the text when it changed, so setText does not loop forever
        if (!current.equalsIgnoreCase(previous)){
            editText.setText(PersianUtils.toPersianDigits(current));
            // Digits convert one char for one, so the Latin length equals the shown length.
            editText.setSelection(current.length());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
