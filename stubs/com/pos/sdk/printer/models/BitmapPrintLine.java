/*
 * Stand-in for the POS terminal's printer SDK (com.pos.sdk.printer), which no registry serves.
 * A print line made of one bitmap, printed at its own size from the left edge of the paper.
 */
package com.pos.sdk.printer.models;

import android.graphics.Bitmap;

public class BitmapPrintLine extends PrintLine {

    private final Bitmap bitmap;

    public BitmapPrintLine(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
