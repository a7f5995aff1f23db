/*
 * Base for the result list holders: inflates the given layout, using parent only for layout params
 * and leaving attachment to the list.
 */
package ui.result;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import holders.BaseViewHolder;

public class ResultViewHolder extends BaseViewHolder {
    protected ResultViewHolder(Activity context, ViewGroup parent, int layout) {
        super(LayoutInflater.from(context).inflate(layout, parent, false));
    }
}
