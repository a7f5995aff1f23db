package ir.co.meldavo.pos.view.qabz;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.util.Validator;

/**
 * The check digits that the bill screens test before anything is sent: the bill ID's last digit
 * checks the rest of it; the payment ID's second-to-last digit checks the payment ID before it,
 * its last digit checks bill ID and payment ID together (leading zeros don't count).
 */
public class BillCheckDigitTest {

    static final String BILL_ID = "1234567801220";
    static final String PAY_ID = "12550106";

    @Test
    public void billAndPaymentCheckDigits() {
        assertTrue(Validator.hasValidCheckDigit(BILL_ID));
        assertFalse(Validator.hasValidCheckDigit("1234567801221"));

        assertTrue(Validator.hasValidDoubleCheckDigit(BILL_ID, PAY_ID));
        // as the barcode carries them, padded to 13 digits
        assertTrue(Validator.hasValidDoubleCheckDigit(BILL_ID, "0000012550106"));
        // first payment check digit wrong
        assertFalse(Validator.hasValidDoubleCheckDigit(BILL_ID, "12550116"));
        // second (bill and payment together) wrong, or the payment belongs to another bill
        assertFalse(Validator.hasValidDoubleCheckDigit(BILL_ID, "12550107"));
        assertFalse(Validator.hasValidDoubleCheckDigit("1234567801238", PAY_ID));
    }
}
