package exceptions;

/**
 * The switch or server gave no answer within the time the request allows.
 * Handed to a request's callback as the cause of its error.
 */
public class TimeoutException extends Exception {

    public TimeoutException() {
        super();
    }
}
