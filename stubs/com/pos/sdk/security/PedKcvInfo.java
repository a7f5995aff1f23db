/*
 * Stand-in for the POS terminal's PIN pad SDK (com.pos.sdk.security), which no registry serves.
 * Key check value of a key write: mode 0 checks nothing; mode 1 compares the first bytes of
 * checkValue with the key's 3DES encryption of eight zero bytes.
 */
package com.pos.sdk.security;

public class PedKcvInfo {

    public final int checkMode;
    public final byte[] checkValue;

    public PedKcvInfo(int checkMode, byte[] checkValue) {
        this.checkMode = checkMode;
        this.checkValue = checkValue;
    }
}
