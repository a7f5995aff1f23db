/*
 * Splits text into consecutive chunkSize-character pieces, the last possibly shorter; "abcdefg"
 * with 3 gives abc, def, g.
 */
package app.pos.transaction;

import java.util.ArrayList;
import java.util.List;

public class TextSplitter {
    public static List<String> splitIntoChunks(String text, int chunkSize) {
        List<String> chunks = new ArrayList<>();
        for (int i = 0; i < text.length(); i += chunkSize) {
            chunks.add(text.substring(i, Math.min(text.length(), i + chunkSize)));
        }
        return chunks;
    }
}
