/*
 * Starts a MagCardReaderThread with a handler on the main looper and makes a card appear by
 * setting the system property pos.card.track. The test then pumps the paused main looper until the
 * handler has received a message. Each handled message is copied into a list, because the looper
 * recycles the original after dispatch. awaitMessageWithin takes the messages from that list in
 * the order they arrived.
 */
package app.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A card swiped on the reader stand-in reaches the screen's handler as its track 2.
 */
@RunWith(RobolectricTestRunner.class)
public class MagCardReaderThreadTest {

    private static final String TRACK = "6037991234567893=27121010000000000000";

    private final List<Message> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
        // Message.obtain(msg) copies the message, since msg is recycled once handleMessage
        // returns.
        messages.add(Message.obtain(msg));
        return true;
    });
    private MagCardReaderThread reader;

    @After
    public void tearDown() {
        // Stops the reader thread so it can't read the next test's card; the property is cleared
        // for the same reason.
        if (reader != null) reader.stopReading();
        System.clearProperty("pos.card.track");
    }

    private Message awaitMessage() throws InterruptedException {
        return awaitMessageWithin(10000);
    }

    @Test
    public void swipedCardReachesTheHandlerOnceAsItsTrack() throws Exception {
        reader = new MagCardReaderThread(handler);
        reader.startReading();
        // The property is set after startReading, so the reader must pick up a card that appears
        // while it is already reading.
        System.setProperty("pos.card.track", TRACK);

        Message swipe = awaitMessage();
        assertNotNull("no swipe reached the handler", swipe);
        // A swipe arrives with what 0 and the track as US-ASCII bytes under the key "Data".
        assertEquals(0, swipe.what);
        assertEquals(TRACK, new String(swipe.getData().getByteArray("Data"), StandardCharsets.US_ASCII));

        // Reading pauses after a swipe; the next startReading reads the next card only.
        reader.startReading();
        // The first track is still set here, so getting no message within 500 ms shows the same
        // card isn't delivered twice.
        assertNull(awaitMessageWithin(500));
        System.setProperty("pos.card.track", "6104337654321098=26011010000000000000");
        assertEquals("6104337654321098=26011010000000000000",
                new String(awaitMessage().getData().getByteArray("Data"), StandardCharsets.US_ASCII));
    }

    private Message awaitMessageWithin(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Robolectric's main looper is paused, so without idle() the handler would never run. The
        // loop polls every 20 ms until a message arrives or time runs out.
        while (messages.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return messages.isEmpty() ? null : messages.remove(0);
    }
}
