/*
 * An IOException for a failed HTTP request that carries its status code and appends it to the
 * message: ("Not found", 404) gives "Not found, status code: 404"; the status-only constructor
 * uses a fixed message.
 */
package app.option;

import java.io.IOException;

public final class HttpException
extends IOException {
    private final int statusCode;

    public HttpException(String message, int statusCode) {
        this(message, statusCode, null);
    }

    public HttpException(String message, int statusCode, Throwable cause) {
        super(message + ", status code: " + statusCode, cause);
        this.statusCode = statusCode;
    }

    public HttpException(int statusCode) {
        this("Http request failed", statusCode);
    }
}
