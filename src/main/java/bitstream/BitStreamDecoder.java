/*
 * Decodes a bit sequence into text by reading variable-width codes, first bit highest, in three
 * modes: numeric pairs, an alphanumeric set, and a wider punctuation set with lower-case letters.
 * decode calls decodeBlock again and again. Each block clears the shared result buffer, places the
 * reader at a start position and lets decodeSegments run the segment decoder for the current mode
 * until one reports done or stops moving. Segment decoders change mode through the shared
 * ReadState when they meet padding or latch patterns. The mode therefore carries over from one
 * block to the next, and calls must not interleave on one instance.
 */
package bitstream;

import j3.h_2;
import j3.m_2;
import o3.a_2;

final class BitStreamDecoder {
    private final a_2 bits;
    /**
     * Characters of the block being decoded. decodeBlock clears it and may seed it with the
     * previous block's extra value, then the segment decoders append to it.
     */
    private final StringBuilder result = new StringBuilder();
    /**
     * Current bit position and mode, shared by all segment decoders. decodeBlock moves the
     * position but leaves the mode as the previous block left it.
     */
    private final ReadState reader = new ReadState();

    BitStreamDecoder(final a_2 _bits) {
        bits = _bits;
    }

    /**
     * Reads a 5-bit code first and widens to a 6-bit code only when the 5-bit value is neither a
     * digit nor '$'.
     */
    private CharResult decodeAlphanumeric(final int position) {
        int nibble = readBitsAt(position, 5);
        if (nibble == 15) {
            return new CharResult(position + 5, '$');
        }
        // 5-bit values 5 to 14 are digits. For bits 01010 the value is 10, and 10 - 5 + 0x30 gives
        // '5' with the next position at position + 5.
        if (nibble >= 5 && nibble < 15) {
            return new CharResult(position + 5, Character.valueOf((char) (nibble - 5 + 0x30)));
        }

        // The 6-bit read starts at the same position, so it reuses the five bits already seen.
        // Values 32 to 57 map to 'A' to 'Z', since 32 + 33 = 65.
        int nibbles = readBitsAt(position, 6);

        if (nibbles >= 32 && nibbles < 58) {
            return new CharResult(position + 6, Character.valueOf((char) (nibbles + 33)));
        }

        final char c;
        switch (nibbles) {
            case 58:
                c = '*';
                break;
            case 59:
                c = ',';
                break;
            case 60:
                c = '-';
                break;
            case 61:
                c = '.';
                break;
            case 62:
                c = '/';
                break;
            default:
                // canStartAlphanumeric lets through only 6-bit values that one of the branches
                // above handles, so this throw is reached only when that check is skipped.
                throw new IllegalStateException("Decoding invalid alphanumeric value: " + nibbles);
        }
        return new CharResult(position + 6, Character.valueOf(c));
    }

    /**
     * Uses the same 5-bit digits and '$' as the alphanumeric set, then 7-bit codes for letters and
     * 8-bit codes for punctuation, each read from the same start. The 7-bit value 64 gives (char)
     * 65 'A', and 90 gives 90 + 7 = 97 'a'.
     */
    private CharResult decodePunctuation(final int position) throws h_2 {
        int first = readBitsAt(position, 5);
        if (first == 15) {
            return new CharResult(position + 5, '$');
        }

        if (first >= 5 && first < 15) {
            return new CharResult(position + 5, (char) (first - 5 + 0x30));
        }

        int secondBits = readBitsAt(position, 7);

        if (secondBits >= 64 && secondBits < 90) {
            return new CharResult(position + 7, (char) (secondBits + 1));
        }

        if (secondBits >= 90 && secondBits < 116) {
            return new CharResult(position + 7, (char) (secondBits + 7));
        }

        // 8-bit codes 232 to 252 each select one punctuation mark, and canStartPunctuation accepts
        // exactly this range. Any other value throws the result of h_2.a().
        int thirdBits = readBitsAt(position, 8);
        char c;
        switch (thirdBits) {
            case 232:
                c = '!';
                break;
            case 233:
                c = '"';
                break;
            case 234:
                c = '%';
                break;
            case 235:
                c = '&';
                break;
            case 236:
                c = '\'';
                break;
            case 237:
                c = '(';
                break;
            case 238:
                c = ')';
                break;
            case 239:
                c = '*';
                break;
            case 240:
                c = '+';
                break;
            case 241:
                c = ',';
                break;
            case 242:
                c = '-';
                break;
            case 243:
                c = '.';
                break;
            case 244:
                c = '/';
                break;
            case 245:
                c = ':';
                break;
            case 246:
                c = ';';
                break;
            case 247:
                c = '<';
                break;
            case 248:
                c = '=';
                break;
            case 249:
                c = '>';
                break;
            case 250:
                c = '?';
                break;
            case 251:
                c = '_';
                break;
            case 252:
                c = ' ';
                break;
            default:
                throw h_2.a();
        }
        return new CharResult(position + 8, c);
    }

    /**
     * Returns two values per 7-bit code, or one final value near the end. A 7-bit value v gives (v
     * - 8) / 11 and (v - 8) % 11. For v = 45 that is 37 / 11 = 3 and 37 % 11 = 4, and the position
     * advances by 7.
     */
    private NumericResult decodeNumeric(final int position) throws h_2 {
        int tri = position + 7;
        // When position + 7 exceeds bits.l(), a 4-bit read decides the last value. 0 yields 10 for
        // both values, and n yields n - 1 with 10 as the second. In both cases the position jumps
        // to bits.l().
        if (tri > bits.l()) {
            int numeric = readBitsAt(position, 4);
            if (numeric == 0) {
                return new NumericResult(bits.l(), 10, 10);
            }
            return new NumericResult(bits.l(), numeric - 1, 10);
        }

        int num1 = ((readBitsAt(position, 7) - 8) / 11);
        int num2 = ((readBitsAt(position, 7) - 8) % 11);

        return new NumericResult(tri, num1, num2);
    }

    /**
     * Packs amount bits starting at position into an int, first bit highest. With amount 5 and
     * bits 0,1,1,1,1, it sets 1<<3 down to 1<<0, giving 15. An amount of 0 returns 0, and amounts
     * above 31 do not fit the int result.
     */
    static int readBits(final a_2 bitset, final int position, final int amount) {
        int result = 0;
        for (int i = 0; i < amount; i++) {
            if (bitset.h(position + i)) {
                result |= 1 << (amount - i - 1);
            }
        }
        return result;
    }

    /**
     * True only when the three bits from pos are all zero. When pos + 3 is beyond bits.l() it
     * returns false, so a short tail is never taken as padding.
     */
    private boolean isPadding(final int pos) {
        if (pos + 3 > bits.l()) {
            return false;
        }

        for (int i = pos; i < pos + 3; i++) {
            if (bits.h(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Matches the 5-bit pattern 00100. Checking stops at bits.l(), so a tail that matches as far
     * as it goes still counts. For example, two zero bits followed by bits.l() return true. At
     * least one bit must be left.
     */
    private boolean isLatchToPunctuation(final int pos) {
        if (pos + 1 > bits.l()) {
            return false;
        }

        for (int i = 0; i < 5; i++) {
            if (i + pos >= bits.l()) {
                break;
            }
            if (i == 2) {
                if (!bits.h(pos + 2)) {
                    return false;
                }
            } else if (bits.h(pos + i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Matches up to four zero bits from pos and also accepts a shorter all-zero tail ending at
     * bits.l(). At least one bit must be left.
     */
    private boolean isLatchToNumeric(final int pos) {
        if (pos + 1 > bits.l()) {
            return false;
        }

        for (int i = 0; i < 4; i++) {
            if (i + pos >= bits.l()) {
                break;
            }
            if (bits.h(pos + i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Mirrors decodeAlphanumeric. It is true for 5-bit values 5 to 15, and otherwise for 6-bit
     * values from 16 up to 62, each only if those bits fit before bits.l(). A 5-bit value of 0 to
     * 4 gives a 6-bit value under 16, which stops the loop and lets padding or a latch take over.
     */
    private boolean canStartAlphanumeric(final int position) {
        if (position + 5 > bits.l()) {
            return false;
        }

        int five = readBitsAt(position, 5);
        if (five >= 5 && five < 0x10) {
            return true;
        }

        if (position + 6 > bits.l()) {
            return false;
        }

        int six = readBitsAt(position, 6);

        return six >= 0x10 && six < 63; // 63 not included
    }

    /**
     * Accepts exactly the codes decodePunctuation handles: 5-bit values 5 to 15, 7-bit values 64
     * to 115 and 8-bit values 232 to 252. It widens only when the extra bits fit before bits.l().
     */
    private boolean canStartPunctuation(final int position) {
        if (position + 5 > bits.l()) {
            return false;
        }

        int five = readBitsAt(position, 5);
        if (five >= 5 && five < 0x10) {
            return true;
        }

        if (position + 7 > bits.l()) {
            return false;
        }

        int seven = readBitsAt(position, 7);
        if (seven >= 64 && seven < 116) {
            return true;
        }

        if (position + 8 > bits.l()) {
            return false;
        }

        int eight = readBitsAt(position, 8);

        return eight >= 232 && eight < 253;
    }

    /**
     * Near the end, at least four bits must be left for the final 4-bit value. Elsewhere a pair
     * may start only if one of the first four bits is set, because four zero bits are what
     * isLatchToNumeric looks for once the loop stops.
     */
    private boolean canStartNumeric(final int position) {
        if (position + 7 > bits.l()) {
            // near the end only a 4-bit value is needed
            int numLastBits = position + 4;
            if (numLastBits <= bits.l()) {
                return true;
            }
            return false;
        }

        for (int i = position; i < position + 3; i++) {
            if (bits.h(i)) {
                return true;
            }
        }
        return bits.h(position + 3);
    }

    /**
     * Decodes alphanumeric characters until a result's isEnd is set or no further code fits. At a
     * stop, three zero bits switch to numeric, and 00100 switches to punctuation with the skip
     * clamped to bits.l(). If neither pattern is present, the position stays put and
     * decodeSegments ends its loop.
     */
    private ParseResult decodeAlphanumericSegment() {
        while (canStartAlphanumeric(reader.getPosition())) {
            final CharResult current = decodeAlphanumeric(reader.getPosition());
            reader.setPosition(current.getNext());
            if (current.isEnd()) {
                // The finished segment takes the position after the end code and all text so far;
                // the end result's character is not appended.
                final SegmentResult segment = new SegmentResult(reader.getPosition(), result.toString());
                return new ParseResult(segment, true);
            }
            result.append(current.getChar());
        }
        if (isPadding(reader.getPosition())) {
            reader.advance(3);
            reader.switchToNumeric();
        } else if (isLatchToPunctuation(reader.getPosition())) {
            if (reader.getPosition() + 5 < bits.l()) {
                reader.advance(5);
            } else {
                reader.setPosition(bits.l());
            }
            reader.switchToPunctuation();
        }
        return new ParseResult();
    }

    /**
     * Runs the decoder for the reader's current mode again and again. A round that neither moves
     * the position nor reports done breaks the loop, which keeps a stream that fits no code from
     * looping forever. In that case the last, not-done ParseResult supplies the segment, which
     * decodeBlock allows to be null.
     */
    private SegmentResult decodeSegments() throws h_2 {
        ParseResult parseResult;
        do {
            final int beforeState = reader.getPosition();
            if (reader.isAlphanumericMode()) {
                parseResult = decodeAlphanumericSegment();
            } else if (reader.isPunctuationMode()) {
                parseResult = decodePunctuationSegment();
            } else {
                parseResult = decodeNumericSegment();
            }
            if (!(beforeState != reader.getPosition() || parseResult.isDone())) {
                break;
            }
        } while (!parseResult.isDone());
        return parseResult.getSegment();
    }

    /**
     * Follows the same control flow as decodeAlphanumericSegment over the punctuation set. At a
     * stop, three zero bits switch to numeric, and the 00100 pattern tested by
     * isLatchToPunctuation switches back to alphanumeric.
     */
    private ParseResult decodePunctuationSegment() throws h_2 {
        while (canStartPunctuation(reader.getPosition())) {
            final CharResult current = decodePunctuation(reader.getPosition());
            reader.setPosition(current.getNext());
            if (current.isEnd()) {
                final SegmentResult segment = new SegmentResult(reader.getPosition(), result.toString());
                return new ParseResult(segment, true);
            }
            result.append(current.getChar());
        }
        if (isPadding(reader.getPosition())) {
            reader.advance(3);
            reader.switchToNumeric();
        } else if (isLatchToPunctuation(reader.getPosition())) {
            if (reader.getPosition() + 5 < bits.l()) {
                reader.advance(5);
            } else {
                reader.setPosition(bits.l());
            }
            reader.switchToAlphanumeric();
        }
        return new ParseResult();
    }

    /**
     * Each step consumes one NumericResult. If its end flag is set, the segment closes and carries
     * the second value as extra unless isPlainEnd. Otherwise the first value is appended, and a
     * plain end at that point closes the segment before the second value is added.
     */
    private ParseResult decodeNumericSegment() throws h_2 {
        while (canStartNumeric(reader.getPosition())) {
            final NumericResult current = decodeNumeric(reader.getPosition());
            reader.setPosition(current.getPosition());
            if (current.isEnd()) {
                final SegmentResult segment;
                if (current.isPlainEnd()) {
                    segment = new SegmentResult(reader.getPosition(), result.toString());
                } else {
                    segment = new SegmentResult(reader.getPosition(), result.toString(), current.getSecond());
                }
                return new ParseResult(segment, true);
            }
            result.append(current.getFirst());
            if (current.isPlainEnd()) {
                final SegmentResult segment = new SegmentResult(reader.getPosition(), result.toString());
                return new ParseResult(segment, true);
            }
            result.append(current.getSecond());
        }
        // Four zero bits, or a shorter zero tail, return to alphanumeric. The mode switches before
        // the 4-bit skip, and the skip is not clamped to bits.l().
        if (isLatchToNumeric(reader.getPosition())) {
            reader.switchToAlphanumeric();
            reader.advance(4);
        }
        return new ParseResult();
    }

    /**
     * Appends each block's translation to text and returns text's full contents, including
     * anything it held before. A null translation adds nothing. A block's extra value becomes the
     * opening text of the next block. The loop stops when a block ends where it began, after that
     * block's text has been appended.
     */
    String decode(final StringBuilder text, int initialPosition) throws h_2, m_2 {
        String lastSegment = null;
        while (true) {
            SegmentResult block = decodeBlock(initialPosition, lastSegment);
            String translated = SegmentTranslator.translate(block.getText());
            if (translated != null) {
                text.append(translated);
            }
            lastSegment = block.hasExtra() ? String.valueOf(block.getExtra()) : null;
            if (initialPosition == block.getPosition()) {
                break;
            }
            initialPosition = block.getPosition();
        }
        return text.toString();
    }

    /**
     * Clears the shared buffer before seeding it with group, so each block's text starts fresh.
     * The reader position is set, but the mode is kept. The result holds the reader's final
     * position, the buffer text and, if decodeSegments returned a segment with an extra, that
     * extra.
     */
    SegmentResult decodeBlock(final int position, final String group) throws h_2 {
        result.setLength(0);
        if (group != null) {
            result.append(group);
        }
        reader.setPosition(position);
        final SegmentResult parsed = decodeSegments();
        if (parsed != null && parsed.hasExtra()) {
            return new SegmentResult(reader.getPosition(), result.toString(), parsed.getExtra());
        }
        return new SegmentResult(reader.getPosition(), result.toString());
    }

    /**
     * Reads from this decoder's own bits; readBits gives the bit order.
     */
    int readBitsAt(final int position, final int amount) {
        return readBits(bits, position, amount);
    }
}
