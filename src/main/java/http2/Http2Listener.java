package http2;

import java.util.List;

import p8.BufferedSource;
import r7.NullChecks;
import r7.SyntheticMarker;

public interface Http2Listener {

    public static final Companion COMPANION = new Companion(null);
    public static final Http2Listener NO_OP = new Companion.NoOpListener();

    boolean onData(int streamId, BufferedSource source, int byteCount, boolean last);

    boolean onRequestHeaders(int streamId, List<Header> requestHeaders);

    boolean onResponseHeaders(int streamId, List<Header> responseHeaders, boolean last);

    void onReset(int streamId, ErrorCode errorCode);

    public static final class Companion {

        private static final class NoOpListener implements Http2Listener {
            @Override
            public boolean onData(int streamId, BufferedSource source, int byteCount, boolean last) {
                NullChecks.checkNotNull(source, "source");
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

        public Companion(SyntheticMarker syntheticMarker) {
            this();
        }
    }
}
