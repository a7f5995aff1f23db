package exceptions;

/**
 * The terminal has no network connection, so the request was not sent.
 * Handed to a request's callback as the cause of its error.
 */
public class NoConnectionException extends java.net.ConnectException {

    public NoConnectionException() {
        super();
    }
}
