package app.terminal;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.calsadex.sdk.device.card.CardReaer;
import com.calsadex.sdk.device.impl.CardReaderImpl;
import com.calsadex.sdk.device.impl.DeviceManagerImpl;

import java.util.Arrays;

import logging.AppLogger;

/**
 * Reads the magnetic stripe through the terminal's card reader (CardReaderImpl on the device
 * service) and hands each swipe to the screen's handler: what = 0 with the track 2 bytes under
 * "Data", or what = 1 when the reader can't be opened or the read fails. After a swipe or a
 * failure reading pauses until startReading is called again; stopReading ends the thread and
 * closes the reader. A thread that has ended can't be started again: make a new one. The terminal
 * has one stripe reader: the thread that last called startReading gets the swipes; the others
 * wait until they ask again.
 */
public class MagCardReaderThread extends Thread {

    public static final int MSG_CARD_READ = 0;
    public static final int MSG_READ_FAILED = 1;
    public static final String KEY_DATA = "Data";

    /** Time between two polls of the stripe reader. */
    private static final long POLL_MILLIS = 200;
    private static final int TRACK_SIZE = 128;

    /** The thread that last asked to read. */
    private static MagCardReaderThread active;

    private final Handler handler;
    private boolean reading;
    private boolean stopped;

    public MagCardReaderThread(Handler handler) {
        super("MagCardReaderThread");
        this.handler = handler;
    }

    /** Starts the thread if it is new, or resumes reading after a swipe. */
    public synchronized void startReading() {
        if (stopped) {
            return;
        }
        reading = true;
        synchronized (MagCardReaderThread.class) {
            active = this;
        }
        if (getState() == State.NEW) {
            start();
        } else {
            notifyAll();
        }
    }

    public synchronized void stopReading() {
        stopped = true;
        reading = false;
        notifyAll();
    }

    @Override
    public void run() {
        CardReaer reader = new CardReaderImpl(DeviceManagerImpl.getInstance());
        if (reader.open() != 0) {
            AppLogger.warn(this, "card reader can't be opened");
            post(MSG_READ_FAILED, null);
            return;
        }
        try {
            while (waitForReading()) {
                if (!isActive()) {
                    Thread.sleep(POLL_MILLIS);
                    continue;
                }
                byte[] track1 = new byte[TRACK_SIZE];
                byte[] track2 = new byte[TRACK_SIZE];
                byte[] track3 = new byte[TRACK_SIZE];
                int length = reader.magread(track1, track2, track3);
                if (length > 0) {
                    pause();
                    post(MSG_CARD_READ, Arrays.copyOf(track2, Math.min(length, TRACK_SIZE)));
                } else if (length < 0) {
                    AppLogger.warn(this, "magread failed: " + length);
                    pause();
                    post(MSG_READ_FAILED, null);
                } else {
                    Thread.sleep(POLL_MILLIS);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            reader.close();
        }
    }

    /** Waits while reading is paused; false once the thread is stopped. */
    private synchronized boolean waitForReading() throws InterruptedException {
        while (!reading && !stopped) {
            wait();
        }
        return !stopped;
    }

    private boolean isActive() {
        synchronized (MagCardReaderThread.class) {
            return active == this;
        }
    }

    private synchronized void pause() {
        reading = false;
    }

    private void post(int what, byte[] track) {
        synchronized (this) {
            if (stopped) {
                return;
            }
        }
        Message message = handler.obtainMessage(what);
        if (track != null) {
            Bundle data = new Bundle();
            data.putByteArray(KEY_DATA, track);
            message.setData(data);
        }
        handler.sendMessage(message);
    }
}
