/*
 * Encodes a string as a PDF417 symbol in a ZXing BitMatrix. encode accepts only PDF_417 and reads
 * optional hints into the encoder or into local margin, error-correction and auto-ECI settings.
 * encodeToMatrix then builds the symbol, turns it to the requested orientation and scales it by
 * the largest whole factor that fits. buildBitMatrix copies the result into a margined matrix.
 */
package barcode.pdf417;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.pdf417.encoder.Dimensions;
import com.google.zxing.pdf417.encoder.PDF417;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * {@link BarcodeWriter} for PDF417 codes.
 *
 */
public final class Pdf417Writer implements Writer {

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(final String contents,
                                      final BarcodeFormat format,
                                      final int width,
                                      final int height,
                                      final Map<EncodeHintType, ?> hints)
            throws WriterException {

        // Any other format, null included, throws IllegalArgumentException.
        if (format != BarcodeFormat.PDF_417) {
            throw new IllegalArgumentException("Can only encode PDF_417, but got " + format);
        }

        PDF417 encoder = new PDF417();

        // Defaults used when no hint overrides them: a margin of 30 on every side of the output,
        // error-correction level 2 and auto-ECI off.
        int margin = 30;//define the white space
        int errorCorrectionLevel = 2;
        boolean autoECI = false;
        if (hints != null) {
            if (hints.containsKey(EncodeHintType.PDF417_COMPACT)) {
                // Hint values are read through toString, so a Boolean or its text both work; any
                // text other than "true" gives false.
                encoder.setCompact(Boolean.parseBoolean(hints.get(EncodeHintType.PDF417_COMPACT).toString()));
            }

            if (hints.containsKey(EncodeHintType.PDF417_COMPACTION)) {
                // Compaction must be a constant name; anything else makes valueOf throw
                // IllegalArgumentException.
                encoder.setCompaction(Compaction.valueOf(hints.get(EncodeHintType.PDF417_COMPACTION).toString()));
            }

            if (hints.containsKey(EncodeHintType.PDF417_DIMENSIONS)) {
                Dimensions dimensions = (Dimensions) hints.get(EncodeHintType.PDF417_DIMENSIONS);
                encoder.setDimensions(dimensions.getMaxCols(),
                        dimensions.getMinCols(),
                        dimensions.getMaxRows(),
                        dimensions.getMinRows());
            }

            if (hints.containsKey(EncodeHintType.MARGIN)) {
                // Margin and error-correction hints are parsed as integers and throw
                // NumberFormatException when not numeric.
                margin = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
            }

            if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
                errorCorrectionLevel = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
            }

            if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
                encoder.setEncoding(Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString()));
            }

            if (hints.containsKey(EncodeHintType.PDF417_AUTO_ECI)) {
                autoECI = Boolean.parseBoolean(hints.get(EncodeHintType.PDF417_AUTO_ECI).toString());
            }
        }

        return encodeToMatrix(encoder, contents, errorCorrectionLevel, width, height, margin, autoECI);
    }

    private static BitMatrix encodeToMatrix(PDF417 encoder, String contents, int errorCorrectionLevel, int width, int height, int margin, boolean autoECI) throws WriterException {
        encoder.generateBarcodeLogic(contents, errorCorrectionLevel, autoECI);

        // Renders each module one wide and four high; this base matrix decides orientation and
        // fit.
        byte[][] originalScale = encoder.getBarcodeMatrix().getScaledMatrix(1, 4);
        boolean rotated = false;
        // Rotates when target and symbol disagree: height > width asks for portrait, and fewer
        // columns than rows means the symbol already is portrait. E.g. a 120-wide, 40-tall symbol
        // for a 200×400 target becomes 40 wide and 120 tall.
        if ((height > width) != (originalScale[0].length < originalScale.length)) {
            originalScale = rotate90(originalScale);
            rotated = true;
        }

       int scaleX = width / originalScale[0].length;//increase by integral amounts
       int scaleY = height / originalScale.length;
        // Picks the largest whole factor that fits both sides: for 40 columns by 120 rows in
        // 200×400, 200/40 = 5 and 400/120 = 3, so 3.
        int scale = Math.min(scaleX, scaleY);

        // Above 1 the symbol is rendered again at that scale and rotated again if needed. At 1 or
        // 0 the base matrix is used, so a target smaller than the symbol still gets it full size.
        if (scale > 1) {
            byte[][] scaledMatrix =
                    encoder.getBarcodeMatrix().getScaledMatrix(scale, scale * 4);
            if (rotated) {
                scaledMatrix = rotate90(scaledMatrix);
            }
            return buildBitMatrix(scaledMatrix, margin);
        } else {
            return buildBitMatrix(originalScale, margin);
        }
    }

    /**
     * Copies set modules into a matrix widened by margin on each side, filling from the bottom up.
     * E.g. margin 30 and 40 input rows give height 100, with input row 0 at y 69 and row 39 at y
     * 30.
     */
    private static BitMatrix buildBitMatrix(byte[][] input, int margin) {
        final int outWidth = input[0].length+ 2 * margin;
        final int outHeight = input.length + 2 * margin;
        BitMatrix output = new BitMatrix(outWidth, outHeight);
        output.clear();
        for(int inY = 0, outY = output.getHeight() - margin - 1; inY < input.length; inY++, outY--) {
            byte[] inputRow = input[inY];
            for (int inX = 0; inX < input[0].length; inX++) {
                if (inputRow[inX] == 1) {
                    output.set(inX + margin, outY);
                }
            }
        }
        return output;
    }

    /**
     * Turns the matrix a quarter turn clockwise: cell (y, x) moves to row x, column rows − 1 − y,
     * so a 2×3 input becomes 3×2 and its top-left cell ends up top-right.
     */
    private static byte[][] rotate90(byte[][] input) {
        byte[][] output = new byte[input[0].length][input.length];
        for (int y = 0; y < input.length; y++) {
            final int outX = input.length - y - 1;
            for (int x = 0; x < input[0].length; x++) {
                final int outY = x;
            	output[outY][outX] = input[y][x];
            }
        }
        return output;
    }
}
