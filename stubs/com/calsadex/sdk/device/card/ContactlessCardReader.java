/*
 * Stand-in for the card terminal SDK's contactless reader API
 * (com.calsadex.sdk.device.card.ContactlessCardReader), which no registry serves.
 * ContactlessCardReaderImpl implements it over the contactless reader service; this terminal has
 * no such service and nothing in the app opens it.
 */
package com.calsadex.sdk.device.card;

import android.graphics.Bitmap;

public abstract class ContactlessCardReader {

    /** Device type of the contactless reader service; the terminal stand-in has none. */
    protected int mType;
    /** 240 once the reader is open, 242 when the card is gone. */
    protected int mStatus;
    protected boolean mbForceClosed;

    /** A card found: SAK, ATQA and UID. */
    public static class CardInfo {
        public byte SAK;
        public byte ATQA0;
        public byte ATQA1;
        public byte[] uid;
    }

    public interface onContactlessListener {
        void onNotify(int nEvent, int nErrcode);
    }

    public interface OnCardRemoveListener {
        void onRemove();
    }

    public interface NFCListener {
        void onNotify(int code, String message);
    }

    public interface PosNfcListener {
        void onNotify(int status);
    }

    public abstract int open();

    public abstract int close();

    public abstract int cancel();

    public abstract int getStatus();

    public abstract ATR getATR();

    public abstract byte[] getAts();

    public abstract CardInfo getCardInfo();

    public abstract int getCardType();

    public abstract byte[] getUid();

    public abstract void listenForCard(int timeout, onContactlessListener listener);

    public abstract void listenCardRemove(OnCardRemoveListener listener);

    public abstract int waitForCard(int nTimeout);

    public abstract int waitRemove();

    public abstract int powerOn(byte[] atr);

    public abstract int powerOff();

    public abstract int transmit(byte[] sendBuf, byte[] recevBuf);

    public abstract int transmit(int cla, byte[] sendBuf, byte[] recevBuf);

    public abstract int sendCommand(int mode, byte[] pInData);

    public abstract int escape(int operCode, byte[] inBuf, byte[] outBuf, int outLen);

    public abstract int read(int areaId, int block, byte[] ouBuf);

    public abstract int write(int areaId, int block, byte[] inBuf);

    public abstract int verify(int area_id, byte[] pin);

    public abstract int verifyPinMifare(int sector, int block, byte[] key);

    public abstract int readMifare(int sector, int block, byte[] databuf);

    public abstract int writeMifare(int sector, int block, byte[] datatowrite);

    public abstract int mifareOpValue(int sector, int block, int value, byte[] data);

    public abstract int mifareRestore(int sector, int block);

    public abstract int mifareTransfer(int sector, int block);

    public abstract int closePosNfc();

    public abstract int makeNFC(String ssid, String pwd, String mac, String devID, int nTimeout, NFCListener listener);

    public abstract int makePosToNfc(String ssid, String pwd, String mac, String devID, int timeout, PosNfcListener listener);

    public abstract int makePosToNfc(byte[] data, int timeout, PosNfcListener listener);

    public abstract Bitmap makeQR(String ssid, String pwd, String mac, String devID, int size);

    public abstract Bitmap makeQR(byte[] data, int size);
}
