/*
 * Decodes a MaxiCode symbol from an image that shows only the symbol, unrotated and filling the
 * bounds of its black pixels. decode resamples the enclosing rectangle of the thresholded image
 * into a 30 by 33 module grid. It passes that grid, with any hints, to the ZXing MaxiCode decoder
 * and wraps the returned text, raw bytes and error-correction level in a Result.
 */
package barcode.maxicode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.maxicode.decoder.Decoder;

import java.util.Map;

public final class MaxiCodeReader implements Reader {

    private static final ResultPoint[] NO_POINTS = new ResultPoint[0];
    private final Decoder decoder = new Decoder();

    public MaxiCodeReader() {
    }

    @Override
    public Result decode(BinaryBitmap image) throws ChecksumException, FormatException, NotFoundException {
        return decode(image, null);
    }

    @Override
    public Result decode(BinaryBitmap image, Map<DecodeHintType,?> hints)
            throws ChecksumException, FormatException, NotFoundException {
        BitMatrix bits = extractPureBits(image.getBlackMatrix());
        DecoderResult decoderResult = decoder.decode(bits, hints);
        // No symbol position is located, so the result carries an empty point array.
        Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(),
                NO_POINTS, BarcodeFormat.MAXICODE);

        String ecLevel = decoderResult.getECLevel();
        if (ecLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        return result;
    }

    @Override
    public void reset() {
        // do nothing
    }


    /**
     * Samples one pixel near the centre of each module. For a 300 by 330 rectangle, row y=0 reads
     * pixel row top+5, and column x=0 reads left+5 on even rows but left+10 on odd rows, because
     * odd rows are offset by half a module. Math.min keeps every sample inside the rectangle.
     */
    private static BitMatrix extractPureBits(BitMatrix image) throws NotFoundException {
        int[] enclosingRectangle = image.getEnclosingRectangle();
        // A null rectangle means the image has no black pixel.
        if (enclosingRectangle == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        int left = enclosingRectangle[0];
        int top = enclosingRectangle[1];
        int width = enclosingRectangle[2];
        int height = enclosingRectangle[3];

        BitMatrix bits = new BitMatrix(30, 33);  // original MaxiCode are 30x33
        for (int y = 0; y < 33; y++) {
            int iy = top + Math.min((y * height + height / 2) / 33, height - 1);
            for (int x = 0; x < 30; x++) {
                int ix = left + Math.min((x * width + width / 2 + (y & 0x01) * width / 2) / 30, width - 1);
                if (image.get(ix, iy)) {
                    bits.set(x, y);
                }
            }
        }
        return bits;
    }

}
