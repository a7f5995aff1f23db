/*
 * Stand-in for the POS terminal's PIN pad SDK (com.pos.sdk.security), which no registry serves.
 * Describes one key to write: the key it is encrypted under (type 0 = none, the key comes in
 * clear), where it goes, and its bytes.
 */
package com.pos.sdk.security;

public class PedKeyInfo {

    public final int srcKeyType;
    public final int srcKeyIndex;
    public final int dstKeyType;
    public final int dstKeyIndex;
    public final int kcvMode;
    public final int keyLen;
    public final byte[] keyData;

    public PedKeyInfo(int srcKeyType, int srcKeyIndex, int dstKeyType, int dstKeyIndex, int kcvMode, int keyLen, byte[] keyData) {
        this.srcKeyType = srcKeyType;
        this.srcKeyIndex = srcKeyIndex;
        this.dstKeyType = dstKeyType;
        this.dstKeyIndex = dstKeyIndex;
        this.kcvMode = kcvMode;
        this.keyLen = keyLen;
        this.keyData = keyData;
    }
}
