/*
 * Stand-in for com.budiyev.android.codescanner (camera code scanner library, not served here):
 * the view that shows the camera preview. The stand-in has no camera; it is a plain frame that
 * takes clicks (the screen restarts the scan on a click).
 */
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class CodeScannerView extends FrameLayout {

    public CodeScannerView(Context context) {
        super(context);
    }

    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CodeScannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
