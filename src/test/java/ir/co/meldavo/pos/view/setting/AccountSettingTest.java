package ir.co.meldavo.pos.view.setting;

import static ir.co.meldavo.pos.StartSupport.*;
import static ir.co.meldavo.pos.view.setting.SettingsRoute.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import app.db.Account;
import app.db.TashimRepository;
import app.encoding.PersianUtils;
import app.settings.AppPreferences;
import ir.co.meldavo.pos.R;

/** Job 17: where the settlement goes - split by percent, one account, or the main account. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingTest {

    /** Two accounts of switch type 1, as the merchant configuration stores them. */
    private static void twoAccounts() {
        TashimRepository.insertFullTashim(app(), "1", "IR010000000000000000000001", "1", "Owner One", "Bank", "1");
        TashimRepository.insertFullTashim(app(), "2", "IR020000000000000000000002", "0", "Owner Two", "Bank", "1");
    }

    private static void percents(AccountSettingActivity screen, String first, String second) {
        ViewGroup rows = screen.findViewById(R.id.ll_container);
        ((EditText) findInput(rows.getChildAt(0))).setText(first);
        ((EditText) findInput(rows.getChildAt(1))).setText(second);
        screen.findViewById(R.id.btn_confirm).performClick();
    }

    private static View findInput(View view) {
        if (view instanceof EditText)
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findInput(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    public void splitPercentsAreSavedOnlyWhenTheyAddUpTo100() {
        terminal(1);
        twoAccounts();
        ShopSettingActivity shop = openShopMenu();

        AccountSettingActivity accounts = openFrom(shop, 22025, AccountSettingActivity.class);
        accounts.findViewById(R.id.rbTashim).performClick();
        percents(accounts, "60", "30");
        assertTrue(textOf(shownDialog()).contains(accounts.getString(R.string.sum_of_amount_must_b_100)));
        assertFalse(AppPreferences.getInstance().isDestinationTashimEnabled(-1));

        percents(accounts, "60", "40");
        Dialog summary = shownDialog();
        summary.findViewById(R.id.confirm).performClick();
        assertTrue(accounts.isFinishing());
        assertTrue(AppPreferences.getInstance().isDestinationTashimEnabled(-1));
        ArrayList<Account> stored = TashimRepository.listByExtra2(app(), 1);
        assertEquals("60", stored.get(0).getPercent());
        assertEquals("40", stored.get(1).getPercent());
    }

    @Test
    public void eachPercentInputKeepsItsOwnValueWhenTheScreenIsRecreated() {
        terminal(1);
        twoAccounts();
        TashimRepository.updatePercent(app(), "1", "60");
        TashimRepository.updatePercent(app(), "2", "40");
        tap(openShopMenu(), 22025);
        ActivityController<AccountSettingActivity> screen = Robolectric.buildActivity(AccountSettingActivity.class,
                awaitStarted(AccountSettingActivity.class, 2000)).setup();
        ViewGroup rows = screen.get().findViewById(R.id.ll_container);
        ((EditText) findInput(rows.getChildAt(1))).setText("70");

        screen.recreate();

        rows = screen.get().findViewById(R.id.ll_container);
        assertEquals("60", PersianUtils.toLatinDigits(((EditText) findInput(rows.getChildAt(0))).getText().toString()));
        screen.pause().stop().destroy();
    }

    @Test
    public void oneAccountOrTheMainAccountIsChosen() {
        terminal(1);
        twoAccounts();
        ShopSettingActivity shop = openShopMenu();

        AccountSettingActivity accounts = openFrom(shop, 22025, AccountSettingActivity.class);
        accounts.findViewById(R.id.rbMultiAccount).performClick();
        RecyclerView list = accounts.findViewById(R.id.rvAccounts);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        accounts.findViewById(R.id.btn_confirm).performClick();
        assertEquals("IR020000000000000000000002", AppPreferences.getInstance().getSelectedAccount());
        assertFalse(AppPreferences.getInstance().isDestinationTashimEnabled(-1));

        AccountSettingActivity again = openFrom(shop, 22025, AccountSettingActivity.class);
        assertTrue("the chosen account is shown again", ((android.widget.RadioButton) again.findViewById(R.id.rbMultiAccount)).isChecked());
        again.findViewById(R.id.rbTashim).performClick();
        percents(again, "60", "30");
        assertEquals("a split that fails its check keeps the chosen account", "IR020000000000000000000002", AppPreferences.getInstance().getSelectedAccount());
        again.findViewById(R.id.rbMainAccount).performClick();
        again.findViewById(R.id.btn_confirm).performClick();
        assertEquals("", AppPreferences.getInstance().getSelectedAccount());
    }
}
