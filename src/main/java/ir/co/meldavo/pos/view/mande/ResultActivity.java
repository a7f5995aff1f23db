/*
 * Shows the outcome screen after a transaction. It reads the activity type from the intent, fills
 * the amount line in Persian digits with the rial label and a tinted money-bag icon, and then sets
 * up the toolbar.
 */
package ir.co.meldavo.pos.view.mande;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;

import app.encoding.PersianUtils;
import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

public class ResultActivity extends TypeFaceActivity {
    /**
     * Defaults to 1002 when the intent has no KEY_ACTIVITY_TYPE extra; only 1002 gets the balance
     * title and icon, and other types keep just the back button.
     */
    private int requestCode = 1002;
    private TextView amountView;
    private AppCompatImageView iconView;

    private void setupToolbar() {
        setupBackButton(toolbar);

        if (requestCode == 1002) {
            setToolbarTitle(getString(R.string.main_menu_mande));
            setupToolbarIcon(toolbar, R.drawable.ic_mande);
        }
    }

    private void setupViews() {

        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(KEY_ACTIVITY_TYPE))
                requestCode = getIntent().getIntExtra(KEY_ACTIVITY_TYPE, 1002);
        }

        amountView = findViewById(R.id.tv_amount);
        amountView.setText(PersianUtils.toPersianDigits("3,000,000") + " " + getString(R.string.rial));
        iconView = findViewById(R.id.icon);

        iconView.setImageDrawable(PersianUtils.tintDrawable(Application.getAppContext(), R.drawable.ic_ic_money_bag, R.color.textBlack));

        // Called last because setupToolbar depends on the requestCode read above.
        setupToolbar();
    }


    public void OnConfirm(View view) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupViews();
    }

}
