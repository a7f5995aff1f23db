package ir.co.meldavo.pos.view.qabz;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Test help: prints a code into a PNG, names it for the camera stand-in (pos.scanner.image), and
 * runs the scanner screen as the screen that opens it does; answers the intent the scanner starts.
 */
public final class ScannerPicture {

    private ScannerPicture() {
    }

    public static File code128(String text) throws IOException {
        BitMatrix matrix = new Code128Writer().encode(text, BarcodeFormat.CODE_128, 600, 160);
        BufferedImage image = new BufferedImage(matrix.getWidth() + 40, matrix.getHeight() + 40, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int mx = x - 20, my = y - 20;
                boolean black = mx >= 0 && my >= 0 && mx < matrix.getWidth() && my < matrix.getHeight() && matrix.get(mx, my);
                image.setRGB(x, y, black ? 0x000000 : 0xFFFFFF);
            }
        }
        File file = File.createTempFile("scan", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return file;
    }

    /** Points the camera at a picture of text, opens the scanner with extras, returns what it started. */
    static Intent scan(String text, Bundle extras) throws IOException {
        PaymentRig.firstRun();
        System.setProperty("pos.scanner.image", code128(text).getAbsolutePath());
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BarcodeScannerActivity.class);
        intent.putExtras(extras);
        BarcodeScannerActivity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class, intent).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return Shadows.shadowOf(scanner).getNextStartedActivity();
    }
}
