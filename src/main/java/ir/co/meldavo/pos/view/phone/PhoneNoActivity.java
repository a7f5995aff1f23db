/*
 * Shows the phone number screen and gives its toolbar the charge icon and a back button; the
 * toolbar is looked up and set as the action bar before setupViews uses it.
 */
package ir.co.meldavo.pos.view.phone;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

public class PhoneNoActivity extends TypeFaceActivity {
    private void setupToolbar() {
        setupToolbarIcon(toolbar, R.drawable.ic_charge);
        setupBackButton(toolbar);
    }

    private void setupViews() {
        setupToolbar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_no);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupViews();
    }
}
