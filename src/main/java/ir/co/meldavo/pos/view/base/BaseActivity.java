/*
 * Base for the app's screens; it keeps the toolbar, its back button and the reversal icon in step
 * with AdviceFlags. onPause and onResume record whether the app is in the foreground in
 * AppPreferences, and onResume also forces the "en" locale. A HOME key press is consumed through
 * key tracking. onDestroy dismisses the shared progress dialog unless it is known to belong to a
 * different activity class.
 */
package ir.co.meldavo.pos.view.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.settings.AppPreferences;

import app.ui.ProgressHelper;

import version.VersionHelper;

import logging.AppLogger;

import ir.co.meldavo.pos.R;

import statusstore.AdviceFlags;

import navigation.ActivityNavigator;

public class BaseActivity extends AppCompatActivity {
    protected Toolbar toolbar;
    protected ImageView backButton;
    protected ImageView reverseIcon;

    protected Activity getActivity() {
        return this;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    protected void hideToolbar() {
        if (toolbar != null)
            toolbar.setVisibility(View.GONE);
    }

    /**
     * Binds the toolbar of the content view and shows its reversal icon while a reversal is
     * pending. A layout without these views is left alone.
     */
    protected void initBaseViews() {
        // onCreate looks up the toolbar right after super.onCreate, usually before a subclass has
        // set its content view, so the field may still be null and is looked up again here.
        if (toolbar == null)
            toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            reverseIcon = toolbar.findViewById(R.id.reverse_iv_icon);
            if (reverseIcon != null)
                reverseIcon.setVisibility(AdviceFlags.isNeedReversal() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The default back button goes straight to the home screen rather than to the previous screen.
     */
    protected void setupBackButton(Toolbar toolbar) {
        backButton = toolbar.findViewById(R.id.toolbar_iv_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.navigateHome(BaseActivity.this);
            }
        });
    }

    protected void setToolbarTitle(String title) {
        if (toolbar != null) {
            TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_tv_title);
            toolbarTitle.setText(title);
        }
    }

    /**
     * An iconRes of -1 hides the icon with INVISIBLE, which keeps its space in the toolbar layout.
     */
    protected void setupToolbarIcon(Toolbar toolbar, int iconRes) {
        ImageView toolbarIcon = toolbar.findViewById(R.id.toolbar_iv_icon);
        if (this.toolbar != null) {
            if (iconRes != -1)
                toolbarIcon.setImageResource(iconRes);
            else
                toolbarIcon.setVisibility(View.INVISIBLE);

            reverseIcon = toolbar.findViewById(R.id.reverse_iv_icon);
            if (AdviceFlags.isNeedReversal()) {
                reverseIcon.setVisibility(View.VISIBLE);
            } else {
                reverseIcon.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onBackPressed() {
        AppLogger.debug(this, "onBackPressed");
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar = findViewById(R.id.toolbar);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
        // null means no host activity was found or the lookup threw; together with true, it leads
        // to a dismiss. Only a host of a different class keeps the dialog open.
        Boolean isSameActivity = null;
        try {
            Activity progressHostActivity = ProgressHelper.getInstance().getActivity();
            if (progressHostActivity != null)
                isSameActivity = getComponentName().getClassName().equals(progressHostActivity.getComponentName().getClassName());
        } catch (Exception ignored) {
        }
        if (isSameActivity == null || isSameActivity) {
            ProgressHelper.getInstance().dismiss();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AppLogger.log(this, "onKeyUp onKeyDown");
        // The first HOME down event is tracked and consumed; repeats fall through to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_HOME && event.getRepeatCount() == 0) {
            AppLogger.log(this, "onKeyDown KEYCODE_HOME");
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        AppLogger.log(this, "onKeyUp onKeyUp");
        // The matching up event of a tracked, uncancelled HOME press is also consumed.
        if (keyCode == KeyEvent.KEYCODE_HOME && event.isTracking() && !event.isCanceled()) {
            AppLogger.log(this, "onKeyUp KEYCODE_HOME");
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLogger.log(this, "BaseActivity onPause");
        AppPreferences.getInstance().setAppForeground(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppPreferences.getInstance().setAppForeground(true);
        VersionHelper.setLocale(this, "en");
    }
}
