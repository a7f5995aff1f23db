/*
 * An IOException that signals a stream reset, keeping the reset's ErrorCode and naming it in the
 * message.
 */
package http2;

import java.io.IOException;

import app.checks.NullChecks;
import okhttp3.internal.http2.ErrorCode;

public final class StreamResetException extends IOException {
    public final ErrorCode errorCode;

    public StreamResetException(ErrorCode errorCode) {
        super("stream was reset: " + errorCode);
        NullChecks.checkNotNull(errorCode, "errorCode");
        this.errorCode = errorCode;
    }
}
