package pos.message;

/**
 * The tagged data of a switch type 1 reply (field 48, and field 62 for references), as
 * IsoMessageBuilder2.parseBillInfo reads it. Tags the switch does not send stay null.
 */
public class BillInfo {
    /** Tag 01: switch date and time, yyyyMMddHHmmss. */
    public String date;
    /** Tag 02: shop name. */
    public String storyName;
    /** Tag 03: shop address. */
    public String merchantAddress;
    /** Tag 04: shop postcode. */
    public String postalCode;
    /** Tag 05: shop phone. */
    public String storyPhone;
    /** Tag 06: title of the bill or service. */
    public String title;
    /** Tag 07: voucher (kalabarg) code that a purchase must name. */
    public String billCode;
    /** Tag 08: bill or charge id. */
    public String billId;
    /** Tag 09: data that a charge receipt keeps (charge PIN). */
    public String plainData;
    /** Tag 10: reference number. */
    public String reference;
}
