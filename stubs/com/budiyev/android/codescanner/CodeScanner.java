/*
 * Stand-in for com.budiyev.android.codescanner.CodeScanner (camera code scanner library, not
 * served here). There is no camera: startPreview "shows" the picture whose path the system
 * property pos.scanner.image names, and decodes it with ZXing (com.google.zxing core). A code
 * found goes to the decode callback on the main thread; a picture that can't be read goes to the
 * error callback, as a camera failure would; a picture without a code gives nothing, as a camera
 * that sees no code. Without the property the camera sees nothing.
 */
package com.budiyev.android.codescanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class CodeScanner {

    /** System property naming the picture that stands in for the camera. */
    public static final String IMAGE_PROPERTY = "pos.scanner.image";

    public static final List<BarcodeFormat> ALL_FORMATS =
            Collections.unmodifiableList(Arrays.asList(BarcodeFormat.values()));

    public static final int CAMERA_BACK = -1;
    public static final int CAMERA_FRONT = -2;

    private final Context context;
    private final CodeScannerView view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private List<BarcodeFormat> formats = ALL_FORMATS;
    private ScanMode scanMode = ScanMode.SINGLE;
    private AutoFocusMode autoFocusMode = AutoFocusMode.SAFE;
    private int cameraId = CAMERA_BACK;
    private boolean autoFocusEnabled = true;
    private boolean flashEnabled = false;
    private DecodeCallback decodeCallback;
    private ErrorCallback errorCallback;
    private boolean previewActive = false;

    private final Runnable scanTask = this::scanPicture;

    public CodeScanner(Context context, CodeScannerView view) {
        this.context = context;
        this.view = view;
    }

    public void setCamera(int cameraId) {
        this.cameraId = cameraId;
    }

    public void setFormats(List<BarcodeFormat> formats) {
        this.formats = formats;
    }

    public void setAutoFocusMode(AutoFocusMode autoFocusMode) {
        this.autoFocusMode = autoFocusMode;
    }

    public void setScanMode(ScanMode scanMode) {
        this.scanMode = scanMode;
    }

    public void setAutoFocusEnabled(boolean autoFocusEnabled) {
        this.autoFocusEnabled = autoFocusEnabled;
    }

    public void setFlashEnabled(boolean flashEnabled) {
        this.flashEnabled = flashEnabled;
    }

    public void setDecodeCallback(DecodeCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    public void setErrorCallback(ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    /** Starts the "camera": the picture is looked at once, on the main thread. */
    public void startPreview() {
        if (previewActive) {
            return;
        }
        previewActive = true;
        mainHandler.post(scanTask);
    }

    public void stopPreview() {
        previewActive = false;
        mainHandler.removeCallbacks(scanTask);
    }

    public void releaseResources() {
        stopPreview();
    }

    private void scanPicture() {
        if (!previewActive || scanMode == ScanMode.PREVIEW) {
            return;
        }
        String path = System.getProperty(IMAGE_PROPERTY);
        if (path == null || path.isEmpty()) {
            return;
        }
        Result result;
        try {
            result = decode(new File(path));
        } catch (IOException e) {
            previewActive = false;
            if (errorCallback != null) {
                errorCallback.onError(e);
            }
            return;
        }
        if (result == null || decodeCallback == null) {
            return;
        }
        if (scanMode == ScanMode.SINGLE) {
            previewActive = false;
        }
        decodeCallback.onDecoded(result);
    }

    private Result decode(File file) throws IOException {
        if (!file.canRead()) {
            throw new IOException("camera picture not readable: " + file);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

        byte[] bytes = Files.readAllBytes(file.toPath());
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            Result result = decodePixels(width, height, pixels, hints);
            if (result != null) {
                return result;
            }
        }
        // Where Android's decoder gives no pixels (a JVM without native graphics), the JDK reads
        // the picture instead.
        try {
            java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(file);
            if (image == null) {
                if (bitmap == null) {
                    throw new IOException("camera picture not an image: " + file);
                }
                return null;
            }
            int width = image.getWidth();
            int height = image.getHeight();
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            return decodePixels(width, height, pixels, hints);
        } catch (LinkageError noImageIo) {
            if (bitmap == null) {
                throw new IOException("camera picture not an image: " + file);
            }
            return null;
        }
    }

    private static Result decodePixels(int width, int height, int[] pixels, Map<DecodeHintType, Object> hints) {
        try {
            RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (ReaderException e) {
            return null;
        }
    }
}
