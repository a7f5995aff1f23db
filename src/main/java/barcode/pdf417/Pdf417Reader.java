package barcode.pdf417;

import barcode.BadFormatException;
import barcode.BarcodeKind;
import barcode.BarcodePoint;
import barcode.BarcodeReader;
import barcode.BarcodeResult;
import barcode.BinaryImage;
import barcode.ChecksumFailedException;
import barcode.DecodeHint;
import barcode.NoBarcodeException;
import barcode.ResultMetadataKey;
import barcode.common.DecodedData;
import barcode.pdf417.decoder.ScanningDecoder;
import barcode.pdf417.detector.DetectionResult;
import barcode.pdf417.detector.SymbolDetector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This implementation can detect and decode PDF417 codes in an image.
 */
public final class Pdf417Reader implements BarcodeReader {

    /**
     * Typed template for toArray, so an empty list still becomes a BarcodeResult[].
     */
    private static final BarcodeResult[] EMPTY_RESULTS = new BarcodeResult[0];

    /**
     * Decodes every point set the detector returns. The multiple flag is passed straight to the
     * detector.
     */
    private static BarcodeResult[] decodeAll(BinaryImage image,
                                              Map<DecodeHint, ?> hints,
                                              boolean multiple )
            throws ChecksumFailedException, BadFormatException, NoBarcodeException {
        List results = new ArrayList<>();
        DetectionResult detectorResult = SymbolDetector.detect(image, hints, multiple);
        for (BarcodePoint[] points : detectorResult.getPoints()) {
            // Indices 4 to 7 are passed as the symbol bounds, and all eight points feed the column
            // width range.
            DecodedData decoderResult = ScanningDecoder.decode(detectorResult.getBits(),
                    points[4],
                    points[5],
                    points[6],
                    points[7],
                    getMinColumnDistance(points),
                    getMaxColumnDistance(points));
            BarcodeResult result = new BarcodeResult(decoderResult.getText(),
                    decoderResult.getRawBytes(),
                    points,
                    BarcodeKind.PDF_417);
            result.putMetadata(ResultMetadataKey.ERROR_CORRECTION_LEVEL, decoderResult.getErrorCorrectionLevel());
            Pdf417Metadata pdf417ResultMetadata = (Pdf417Metadata) decoderResult.getMetadata();
            if (pdf417ResultMetadata != null) {
                result.putMetadata(ResultMetadataKey.PDF417_EXTRA_METADATA, pdf417ResultMetadata);
            }
            // Built from "]L" plus the decoder's modifier, e.g. modifier 2 gives "]L2".
            result.putMetadata(ResultMetadataKey.SYMBOLOGY_IDENTIFIER, "]L" + decoderResult.getSymbologyModifier());
            results.add(result);
        }
        return (BarcodeResult[]) (results.toArray(EMPTY_RESULTS));
    }

    /**
     * Widest of four point-pair widths. Pairs (6,2) and (7,3) are scaled by 17/18, e.g. 180
     * becomes 170.
     */
    private static int getMaxColumnDistance(BarcodePoint[] points) {
        int maxDistance = getColumnDistance(points[0], points[4]);
        int temp = getColumnDistance(points[6], points[2]) * 17 / 18;
        maxDistance = Math.max(maxDistance, temp);
        temp = getColumnDistance(points[1], points[5]);
        maxDistance = Math.max(maxDistance, temp);
        temp = getColumnDistance(points[7], points[3]) * 17 / 18;
        maxDistance = Math.max(maxDistance, temp);
        return maxDistance;
    }

    
    private static int getColumnDistance(BarcodePoint firstPattern, BarcodePoint secondPattern) {
        if (firstPattern != null && secondPattern != null) {
            // Only x is compared, and the cast drops the fraction, e.g. 12.7 becomes 12.
            return (int) Math.abs(firstPattern.getX() - secondPattern.getX());
        }
        // Gives 0 when either point is missing, so such a pair never raises the maximum.
        return 0;
    }

    
    /**
     * Narrowest of the same four widths, with the same 17/18 scaling on pairs (6,2) and (7,3).
     */
    private static int getMinColumnDistance(BarcodePoint[] points) {
        int minDistance = getColumnDistanceOrMax(points[0], points[4]);
        int temp = getColumnDistanceOrMax(points[6], points[2]) * 17 / 18;
        minDistance = Math.min(minDistance, temp);
        temp = getColumnDistanceOrMax(points[1], points[5]);
        minDistance = Math.min(minDistance, temp);
        temp = getColumnDistanceOrMax(points[7], points[3]) * 17 / 18;
        minDistance = Math.min(minDistance, temp);
        return minDistance;
    }

    
    private static int getColumnDistanceOrMax(BarcodePoint firstPattern, BarcodePoint secondPattern) {
        if (firstPattern != null && secondPattern != null) {
            return (int) Math.abs(firstPattern.getX() - secondPattern.getX());
        }
        // Gives MAX_VALUE when either point is missing, so an unscaled missing pair never lowers
        // the minimum.
        return Integer.MAX_VALUE;
    }

    
    @Override
    public BarcodeResult decode(BinaryImage image, Map<DecodeHint, ?> hints) throws ChecksumFailedException,
            BadFormatException, NoBarcodeException {
        BarcodeResult[] result = decodeAll(image, hints, false);
        // Only the first result is returned. A null first entry is reported as no barcode.
        if (result.length == 0 || result[0] == null) {
            throw NoBarcodeException.getInstance();
        }
        return result[0];
    }

    @Override
    public void reset() {
        // do nothing
    }
}
