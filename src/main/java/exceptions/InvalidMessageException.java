package exceptions;

/**
 * The answer that arrived is not a valid message (wrong length, framing or MAC).
 * Handed to a request's callback as the cause of its error.
 */
public class InvalidMessageException extends Exception {

    public InvalidMessageException() {
        super();
    }
}
