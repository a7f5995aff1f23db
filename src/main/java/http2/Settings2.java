/*
 * Stores up to ten integer settings by index, with a bit mask recording which indices have been
 * set. Getters fall back to defaults for unset entries, and merge copies only the other instance's
 * set entries.
 */
package http2;

import app.checks.NullChecks;

public final class Settings2 {

    public static final Companion COMPANION = new Companion();
    private int flags;
    /**
     * Bit i of flags marks values[i] as set. valueAt ignores the flags and returns 0 for a slot
     * that was never set.
     */
    private final int[] values = new int[10];


    public static final class Companion {
        private Companion() {
        }
    }

    public final int valueAt(int idx) {
        return this.values[idx];
    }

    /**
     * The mask 2 is bit 1, 0x80 is bit 7, 16 is bit 4 and 32 is bit 5, matching the index each
     * getter reads.
     */
    public final int getHeaderTableSize() {
        return ((this.flags & 2) != 0 ? this.values[1] : -1);
    }

    public final int getInitialWindowSize() {
        return ((this.flags & 0x80) != 0 ? this.values[7] : 65535);
    }

    public final int getMaxConcurrentStreams() {
        return ((this.flags & 16) != 0 ? this.values[4] : Integer.MAX_VALUE);
    }

    public final int getMaxFrameSize(int defaultSize) {
        return ((this.flags & 32) != 0 ? this.values[5] : defaultSize);
    }

    public final boolean isSet(int n) {
        return ((this.flags & (1 << n)) != 0);
    }

    public final void merge(Settings2 other) {
        NullChecks.checkNotNull(other, "other");
        for (int i = 0; i < 10; i++) {
            if (other.isSet(i)) {
                set(i, other.valueAt(i));
            }
        }
    }

    /**
     * Indices outside 0 to 9 are ignored, and the method returns this for chaining. After set(4,
     * 100) and set(7, 1000), flags is 0x90 and size() returns 2.
     */
    public final Settings2 set(int idx, int value) {
        if (idx >= 0) {
            int[] arr = this.values;
            if (idx < arr.length) {
                this.flags = ((1 << idx) | this.flags);
                arr[idx] = value;
            }
        }
        return this;
    }

    public final int size() {
        return Integer.bitCount(this.flags);
    }
}
