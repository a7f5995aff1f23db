package calendar;

/**
 * A Persian date that does not exist, e.g. month 13 or Esfand 30 of a common year.
 */
public class InvalidDateException extends IllegalArgumentException {

    public InvalidDateException(String message) {
        super(message);
    }
}
