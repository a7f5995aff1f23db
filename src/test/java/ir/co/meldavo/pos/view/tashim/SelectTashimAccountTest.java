/*
 * Tests the settlement account chooser. Two accounts are stored for switch type 1; the test
 * selects the second one in the list and confirms in the dialog. The stored percentages must then
 * be 100 for the chosen account and 0 for the other. The status row and the terminal configuration
 * are set up first, because the screen needs them when it opens.
 */
package ir.co.meldavo.pos.view.tashim;

import static ir.co.meldavo.pos.StartSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.db.Account;
import app.db.TashimRepository;
import app.settings.AppPreferences;
import ir.co.meldavo.pos.R;
import statusstore.StatusTable;

/** Job 17: the settlement account chosen from the list gets the whole amount. */
@RunWith(RobolectricTestRunner.class)
public class SelectTashimAccountTest {

    @Test
    public void chosenAccountGetsAHundredPercentAndTheOthersNone() {
        deviceReady();
        terminalConfigured(1);
        // Seeds the status row that the screen reads when it opens.
        StatusTable.insert(app(), "1", "0", "0", "0", "0", "0", "0", "0", "0", "1");
        // The two accounts share the last argument "1"; because of the third argument, the first
        // one starts as the selected account and the second does not.
        TashimRepository.insertFullTashim(app(), "1", "IR010000000000000000000001", "1", "Owner One", "Bank", "1");
        TashimRepository.insertFullTashim(app(), "2", "IR020000000000000000000002", "0", "Owner Two", "Bank", "1");

        Intent intent = new Intent(app(), SelectTashimAccountActivity.class);
        intent.putExtra("KEY_TASHIM_TYPE", SelectTashimAccountActivity.defaultTashimType);
        SelectTashimAccountActivity screen = open(SelectTashimAccountActivity.class, intent);
        RecyclerView list = screen.findViewById(R.id.rv_shebas);
        // findViewHolderForAdapterPosition returns null until the RecyclerView has been measured
        // and laid out, so a fixed 480 x 800 layout is forced first.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Position 1 is the second account, the one not initially selected, so the test shows the
        // choice being moved.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        screen.findViewById(R.id.btn_confirm).performClick();
        // The screen asks for confirmation in a dialog, and the percentages are stored and the
        // screen closes only after the dialog's confirm is clicked.
        shownDialog().findViewById(R.id.confirm).performClick();

        assertTrue(screen.isFinishing());
        // Reading back by the terminal's switch type returns both accounts in stored order: index
        // 0 is the first account and index 1 is the chosen one.
        ArrayList<Account> stored = TashimRepository.listByExtra2(app(), AppPreferences.getInstance().getSwitchType());
        assertEquals("0", stored.get(0).getPercent());
        assertEquals("100", stored.get(1).getPercent());
    }
}
