package app.util;

import android.graphics.Bitmap;

import app.barcode.BarcodeGenerator;

public class BarcodeUtils {

    public static Bitmap createBarcodeBitmap(String data) {
        // Every bitmap uses the same fixed generator arguments; only the data varies.
        BarcodeGenerator bg = new BarcodeGenerator(data, null, "TEXT_TYPE", 280);
        return bg.generateBitmap(0);
    }
}
