/*
 * Runs the barcode scanner screen on generated Code 128 pictures through ScannerPicture.scan and
 * checks the intent it starts. A bill code of the wrong length sends the user back to the cart
 * screen with an error in the "ms" extra. A purchase ID goes to the purchase screen, filled in and
 * locked.
 */
package ir.co.meldavo.pos.view.qabz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.kharid.KharidActivity;

/** The scanner screen reading a picture, as the bill and purchase-ID screens open it. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScanTest {

    /**
     * Carried in the extras as the screen opening the scanner would pass it.
     */
    static final String TRACK2 = "6037991234567890=29121010000000000";

    @Test
    public void billCodeNot26CharactersIsRefused() throws Exception {
        Bundle extras = new Bundle();
        extras.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, 1004);
        extras.putInt(TypeFaceActivity.KEY_QABZ_GET_DATA_TYPE, TypeFaceActivity.REQUEST_CODE_3001);
        extras.putString(TypeFaceActivity.KEY_TRACK2, TRACK2);

        // Twenty digits against the 26 a bill code takes (13-digit bill ID plus 13-digit padded
        // payment ID). So the scanner returns to CartActivity with the barcode_not_valid text in
        // "ms".
        Intent next = ScannerPicture.scan("12345678901234567890", extras);

        assertEquals("ir.co.meldavo.pos.view.cart.CartActivity", next.getComponent().getClassName());
        assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.barcode_not_valid),
                next.getStringExtra("ms"));
    }

    @Test
    public void purchaseIdFromBarcodeReachesPurchaseScreenLocked() throws Exception {
        Bundle extras = new Bundle();
        extras.putInt(TypeFaceActivity.KEY_QABZ_GET_DATA_TYPE, TypeFaceActivity.REQUEST_CODE_3003);
        extras.putString(TypeFaceActivity.KEY_TRACK2, TRACK2);

        // With REQUEST_CODE_3003 and no activity type, the scanned text becomes the purchase ID.
        // The purchase screen built from the returned intent shows it in a disabled field inside a
        // visible layout.
        Intent next = ScannerPicture.scan("4455667788", extras);

        assertEquals(KharidActivity.class.getName(), next.getComponent().getClassName());
        KharidActivity purchase = Robolectric.buildActivity(KharidActivity.class, next).setup().get();
        EditText purchaseId = purchase.findViewById(R.id.et_purchase_id);
        assertEquals("4455667788", purchaseId.getText().toString());
        assertFalse(purchaseId.isEnabled());
        assertEquals(android.view.View.VISIBLE, purchase.findViewById(R.id.purchase_id_lay).getVisibility());
    }
}
