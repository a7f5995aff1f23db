package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.settings.AppPreferences;
import ir.co.meldavo.pos.R;

/** The shop password gate in front of the shop menu (job 13). */
@RunWith(RobolectricTestRunner.class)
public class PasswordDialogTest {

    @Test
    public void onlyTheStoredShopPasswordOpensTheShopMenu() {
        AppPreferences.getInstance().setIconKeySecret("4321");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogFactory.showCheckPassDialog(activity, DialogFactory.PASS_SHOP).show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText password = dialog.findViewById(R.id.dialog_et_password);

        password.setText("1111");
        dialog.findViewById(R.id.confirm).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_tv_error).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());

        password.setText("۴۳۲۱");
        dialog.findViewById(R.id.confirm).performClick();
        assertFalse(dialog.isShowing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("ir.co.meldavo.pos.view.setting.ShopSettingActivity", next.getComponent().getClassName());
        assertEquals(4001, next.getIntExtra("KEY_SETING_TYPE", -1));
        assertFalse(AppPreferences.getInstance().isShopPassBlock());
    }
}
