/*
 * Rewrites an EditText as a thousands-grouped number in Persian digits while the user types. Each
 * change turns any Persian digits back to Latin, drops the commas, groups the digits with
 * PersianUtils.formatNumber, and writes the result back in Persian digits with the cursor at the
 * end. The last two formatted strings are kept so the nested change event that setText fires finds
 * nothing new and stops.
 */
package app.encoding;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

public class NumberGroupingWatcher implements TextWatcher {

    private EditText editText;
    /**
     * The "*" start value makes the first real input differ, so it is always rewritten once.
     */
    private String formatted = "*";
    private String previous = "*";

    public NumberGroupingWatcher(EditText editText){
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        previous = formatted;

        // Empty text leaves formatted unchanged, so clearing the field matches previous and
        // nothing is rewritten.
        if (!TextUtils.isEmpty(s)){
            String sInLatin = PersianUtils.toLatinDigits(s.toString()).replace(",", "");
            formatted = PersianUtils.formatNumber(sInLatin);
        }

        // Only rewrite the text when it changed, so setText does not loop forever
        if (!formatted.equalsIgnoreCase(previous)){
            editText.setText(PersianUtils.toPersianDigits(formatted));
            // Persian digits replace Latin ones one char for one, so the formatted length is also
            // the shown length: "1,234" puts the cursor at 5.
            editText.setSelection(formatted.length());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }


}
