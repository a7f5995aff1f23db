/*
 * Defines callbacks for HTTP/2 stream events: incoming data, request headers, response headers and
 * stream resets. NO_OP is a shared implementation that accepts every event and ignores its
 * content.
 */
package http2;

import java.io.IOException;
import java.util.List;

import app.checks.NullChecks;
import okhttp3.internal.http2.ErrorCode;
import okhttp3.internal.http2.Header;
import okio.BufferedSource;

public interface Http2Listener {

    /**
     * The companion's constructor is private, so this field holds its only instance.
     */
    public static final Companion COMPANION = new Companion();
    public static final Http2Listener NO_OP = new Companion.NoOpListener();

    boolean onData(int streamId, BufferedSource source, int byteCount, boolean last) throws IOException;

    boolean onRequestHeaders(int streamId, List<Header> requestHeaders);

    boolean onResponseHeaders(int streamId, List<Header> responseHeaders, boolean last);

    void onReset(int streamId, ErrorCode errorCode);

    public static final class Companion {

        /**
         * Returns true from every boolean callback, and each method first rejects a null argument
         * through NullChecks.
         */
        private static final class NoOpListener implements Http2Listener {
            @Override
            public boolean onData(int streamId, BufferedSource source, int byteCount, boolean last) throws IOException {
                NullChecks.checkNotNull(source, "source");
                // Skipping exactly byteCount bytes consumes the data payload, so the source is
                // left positioned for whatever is read next.
                source.skip((long) byteCount);
                return true;
            }

            @Override
            public boolean onRequestHeaders(int streamId, List<Header> requestHeaders) {
                NullChecks.checkNotNull(requestHeaders, "requestHeaders");
                return true;
            }

            @Override
            public boolean onResponseHeaders(int streamId, List<Header> responseHeaders, boolean last) {
                NullChecks.checkNotNull(responseHeaders, "responseHeaders");
                return true;
            }

            @Override
            public void onReset(int streamId, ErrorCode errorCode) {
                NullChecks.checkNotNull(errorCode, "errorCode");
            }
        }

        private Companion() {
        }
    }
}
