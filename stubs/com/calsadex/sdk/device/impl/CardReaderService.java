/*
 * Stand-in for the card terminal's card reader device service (type 26 behind DeviceManagerImpl),
 * which no registry serves. Its magnetic stripe answers magread with the track 2 of the card a
 * person swipes, given by the system property pos.card.track (for example
 * "6037991234567890=27121010000000000000"). A swipe is read once: the property is cleared when
 * the track has been handed out, so the next read finds no card until another swipe is given.
 * The reader is shared: each open is matched by a close, and it reads while anyone holds it open.
 * There is no chip or contactless card: those calls answer -1.
 */
package com.calsadex.sdk.device.impl;

import com.calsadex.sdk.device.aidl.ICardReader;

import java.nio.charset.StandardCharsets;

public class CardReaderService extends ICardReader.Stub {

    public static final String PROPERTY_TRACK = "pos.card.track";

    private int openCount;

    @Override
    public synchronized int open() {
        openCount++;
        return 0;
    }

    @Override
    public synchronized int close() {
        if (openCount > 0) {
            openCount--;
        }
        return 0;
    }

    @Override
    public synchronized int magread(byte[] trace1, byte[] trace2, byte[] trace3) {
        if (openCount == 0) {
            return -1;
        }
        String track = swipedTrack();
        if (track == null) {
            return 0;
        }
        byte[] bytes = track.getBytes(StandardCharsets.US_ASCII);
        if (trace2 == null || trace2.length < bytes.length) {
            return -2;
        }
        System.arraycopy(bytes, 0, trace2, 0, bytes.length);
        return bytes.length;
    }

    @Override
    public int magread_all(byte[] trace1, byte[] trace2, byte[] trace3, byte[] trace4) {
        return magread(trace1, trace2, trace3);
    }

    @Override
    public int have_card() {
        String track = System.getProperty(PROPERTY_TRACK);
        return track != null && !track.trim().isEmpty() ? 1 : 0;
    }

    private static String swipedTrack() {
        synchronized (System.class) {
            String track = System.getProperty(PROPERTY_TRACK);
            if (track == null || track.trim().isEmpty()) {
                return null;
            }
            System.clearProperty(PROPERTY_TRACK);
            return track.trim();
        }
    }

    @Override
    public int card_type(byte[] bCardType) {
        return -1;
    }

    @Override
    public int contact_apdu(byte[] pApdu, byte[] pResponse) {
        return -1;
    }

    @Override
    public int contact_reset(int mod, byte[] pAtr) {
        return -1;
    }

    @Override
    public int entry(int entry) {
        return 0;
    }

    @Override
    public String get_version() {
        return "stand-in 1.0";
    }

    @Override
    public int goto_positon(int position) {
        return 0;
    }

    @Override
    public int reject() {
        return 0;
    }

    @Override
    public String reset() {
        return "";
    }

    @Override
    public int rfid_apdu(byte[] pApdu, byte[] pResponse) {
        return -1;
    }

    @Override
    public int rfid_polling(int polling, byte[] bUid) {
        return -1;
    }

    @Override
    public int set_defpositon(int position) {
        return 0;
    }
}
