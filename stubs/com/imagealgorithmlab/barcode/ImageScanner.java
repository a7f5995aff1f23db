/*
 * Stand-in for the camera barcode engine's scanner (com.imagealgorithmlab.barcode.ImageScanner),
 * which no registry serves. Without a licence (see LicenseMgr) the engine decodes nothing: a()
 * finds no symbol in any picture.
 */
package com.imagealgorithmlab.barcode;

public class ImageScanner {

    public String getVersionName() {
        return "stand-in 1.0";
    }

    /** Looks for barcodes in a camera frame; the number found, always 0 without a licence. */
    public int a(byte[] frame, int width, int height) {
        return 0;
    }

    /** The symbols found by the last a(): none. */
    public SymbologyData[] b() {
        return new SymbologyData[0];
    }

    /** Frees the engine. */
    public void kill() {
    }
}
