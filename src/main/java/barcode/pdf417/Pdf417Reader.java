/*
 * Decodes PDF417 symbols from a binary image with ZXing's detector and scanning decoder. decode
 * runs decodeAll in single-symbol mode and returns its first Result, or throws NotFoundException.
 * decodeAll turns each detected point set into a Result with text, raw bytes, points and metadata.
 * The column-distance helpers give the decoder a range of codeword widths. No state is kept, so
 * reset does nothing.
 */
package barcode.pdf417;

import com.google.zxing.FormatException;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.Reader;
import com.google.zxing.pdf417.PDF417ResultMetadata;
import com.google.zxing.Result;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.pdf417.decoder.PDF417ScanningDecoder;
import com.google.zxing.pdf417.detector.PDF417DetectorResult;
import com.google.zxing.pdf417.detector.Detector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This implementation can detect and decode PDF417 codes in an image.
 */
public final class Pdf417Reader implements Reader {

    /**
     * Typed template for toArray, so an empty list still becomes a Result[].
     */
    private static final Result[] EMPTY_RESULTS = new Result[0];

    /**
     * multiple goes to the detector, and every point set it finds is decoded; a checksum, format
     * or not-found failure on any of them propagates and drops the results gathered so far.
     */
    private static Result[] decodeAll(BinaryBitmap image,
                                              Map<DecodeHintType, ?> hints,
                                              boolean multiple )
            throws ChecksumException, FormatException, NotFoundException {
        List results = new ArrayList<>();
        PDF417DetectorResult detectorResult = Detector.detect(image, hints, multiple);
        for (ResultPoint[] points : detectorResult.getPoints()) {
            // Points 4 to 7 go to the scanning decoder, along with the narrowest and widest column
            // distance as its minimum and maximum codeword widths.
            DecoderResult decoderResult = PDF417ScanningDecoder.decode(detectorResult.getBits(),
                    points[4],
                    points[5],
                    points[6],
                    points[7],
                    getMinColumnDistance(points),
                    getMaxColumnDistance(points));
            Result result = new Result(decoderResult.getText(),
                    decoderResult.getRawBytes(),
                    points,
                    BarcodeFormat.PDF_417);
            // Each Result carries the error-correction level, the symbology identifier and, when
            // the decoder supplied it, the PDF417 extra metadata.
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, decoderResult.getECLevel());
            PDF417ResultMetadata pdf417ResultMetadata = (PDF417ResultMetadata) decoderResult.getOther();
            if (pdf417ResultMetadata != null) {
                result.putMetadata(ResultMetadataType.PDF417_EXTRA_METADATA, pdf417ResultMetadata);
            }
            // The identifier is "]L" followed by the decoder's symbology modifier, e.g. "]L2" for
            // modifier 2.
            result.putMetadata(ResultMetadataType.SYMBOLOGY_IDENTIFIER, "]L" + decoderResult.getSymbologyModifier());
            results.add(result);
        }
        return (Result[]) (results.toArray(EMPTY_RESULTS));
    }

    /**
     * Takes the widest of four horizontal gaps between paired points. The 6–2 and 7–3 gaps are
     * scaled by 17/18 in integer math, e.g. 36 px becomes 612/18 = 34. Gaps of 34, 34, 35 and a
     * missing pair at 0 give 35.
     */
    private static int getMaxColumnDistance(ResultPoint[] points) {
        int maxDistance = getColumnDistance(points[0], points[4]);
        int temp = getColumnDistance(points[6], points[2]) * 17 / 18;
        maxDistance = Math.max(maxDistance, temp);
        temp = getColumnDistance(points[1], points[5]);
        maxDistance = Math.max(maxDistance, temp);
        temp = getColumnDistance(points[7], points[3]) * 17 / 18;
        maxDistance = Math.max(maxDistance, temp);
        return maxDistance;
    }

    
    /**
     * Measures horizontal distance only, truncated to whole pixels (34.7 → 34); a null point gives
     * 0, so that pair can't win the maximum.
     */
    private static int getColumnDistance(ResultPoint firstPattern, ResultPoint secondPattern) {
        if (firstPattern != null && secondPattern != null) {
            return (int) Math.abs(firstPattern.getX() - secondPattern.getX());
        }
        return 0;
    }

    
    /**
     * Uses the same four gaps and 17/18 scaling as getMaxColumnDistance, but keeps the narrowest.
     */
    private static int getMinColumnDistance(ResultPoint[] points) {
        int minDistance = getColumnDistanceOrMax(points[0], points[4]);
        int temp = getColumnDistanceOrMax(points[6], points[2]) * 17 / 18;
        minDistance = Math.min(minDistance, temp);
        temp = getColumnDistanceOrMax(points[1], points[5]);
        minDistance = Math.min(minDistance, temp);
        temp = getColumnDistanceOrMax(points[7], points[3]) * 17 / 18;
        minDistance = Math.min(minDistance, temp);
        return minDistance;
    }

    
    /**
     * A null point gives Integer.MAX_VALUE instead of 0, so an unscaled missing pair never becomes
     * the minimum.
     */
    private static int getColumnDistanceOrMax(ResultPoint firstPattern, ResultPoint secondPattern) {
        if (firstPattern != null && secondPattern != null) {
            return (int) Math.abs(firstPattern.getX() - secondPattern.getX());
        }
        return Integer.MAX_VALUE;
    }

    
    @Override
    public Result decode(BinaryBitmap image) throws ChecksumException, FormatException, NotFoundException {
        return decode(image, null);
    }

    @Override
    public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints) throws ChecksumException,
            FormatException, NotFoundException {
        // Single-symbol mode: only the first result is returned, and an empty array or a null
        // first entry becomes NotFoundException.
        Result[] result = decodeAll(image, hints, false);
        if (result.length == 0 || result[0] == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        return result[0];
    }

    @Override
    public void reset() {
        // do nothing
    }
}
