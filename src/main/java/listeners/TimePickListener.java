package listeners;

/**
 * Time chosen in the time picker of a report form: which field (0 start, 1 end), hour and minute.
 */
public interface TimePickListener {

    void onTimeSet(int which, int hour, int minute);
}
