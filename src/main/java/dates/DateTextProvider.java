package dates;

import java.util.Calendar;

import calendar.CalendarConverter;
import ir.co.meldavo.pos.model.Application;

/**
 * Today's Persian date as text, the same text that a date picked in a report form shows.
 */
public class DateTextProvider {

    public String getDateText() {
        return CalendarConverter.convert(Application.getContext(), Calendar.getInstance()).getDateString();
    }
}
