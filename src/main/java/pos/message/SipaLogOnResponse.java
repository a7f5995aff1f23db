package pos.message;

/**
 * What a switch type 1 logon reply carries in field 48.
 */
public class SipaLogOnResponse {
    /** Switch date and time, yyyyMMddHHmmss. */
    public String date;
}
