/*
 * GridLayoutManager that always places items right to left, whatever the layout direction, and has
 * only the attribute-based constructor used when the manager is named in layout XML.
 */
package ir.co.meldavo.pos.view.base;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;

public class RtlGridLayoutManager extends GridLayoutManager {

    public RtlGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    // Always lays out right-to-left.
    @Override
    protected boolean isLayoutRTL() {
        return true;
    }
}
