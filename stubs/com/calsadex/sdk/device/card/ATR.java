/*
 * Stand-in for the card terminal SDK's answer-to-reset record (com.calsadex.sdk.device.card.ATR),
 * which no registry serves: the bytes a card answers when it is powered on.
 */
package com.calsadex.sdk.device.card;

public class ATR {

    private final byte[] bytes;

    public ATR(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
