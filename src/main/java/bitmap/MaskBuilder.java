package bitmap;

import java.util.List;

import bits.BitSet;

final class MaskBuilder {

    // Writes the 12-bit values of the rows most significant bit first: only the right value
    // of the first row, then the left and (if present) right value of every following row.
    static BitSet build(List<MaskRow> rows) {
        // The first row gives only its right value, so n rows hold at most 2n-1 values of 12 bits.
        // For example, 3 rows give 60 bits, or 48 if the last right is null. An empty list throws
        // here.
        int lineCount = rows.size() * 2 - 1;
        if (rows.get(rows.size() - 1).getRight() == null) --lineCount;
        BitSet mask = new BitSet(lineCount * 12);

        int bitIndex = 0;
        // The first row must have a right value; bits above 11 are dropped.
        int firstLatch = rows.get(0).getRight().getValue();
        for (int bit = 11; bit >= 0; --bit) {
            if ((firstLatch & (1 << bit)) != 0) mask.set(bitIndex);
            ++bitIndex;
        }

        // Only the last row may lack a right value for the mask size to match the bits written.
        for (int r = 1; r < rows.size(); ++r) {
            MaskRow row = rows.get(r);
            int line = row.getLeft().getValue();
            for (int bit = 11; bit >= 0; --bit) {
                if ((line & (1 << bit)) != 0) mask.set(bitIndex);
                ++bitIndex;
            }
            if (row.getRight() != null) {
                int latch = row.getRight().getValue();
                for (int bit = 11; bit >= 0; --bit) {
                    if ((latch & (1 << bit)) != 0) mask.set(bitIndex);
                    ++bitIndex;
                }
            }
        }

        return mask;
    }
}
