/*
 * Base for settings screens that sends the user to the home screen after a minute without touches.
 * onStart arms the timer, each ACTION_DOWN re-arms it while timeoutEnabled is true, and onStop
 * cancels it. A single Handler runnable is kept pending at a time. The toolbar back button steps
 * back instead of going home, unlike BaseActivity.
 */
package ir.co.meldavo.pos.view.base;

import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import ir.co.meldavo.pos.R;

import logging.AppLogger;

import navigation.ActivityNavigator;

public class ASettingActivity extends TypeFaceActivity {
    /**
     * 60000 ms is 60 seconds; the field is static, so every settings screen shares it.
     */
    private static int timeoutMillis = 60000;
    public Handler timeoutHandler = new Handler();
    /**
     * Setting this to false only stops touches from restarting the timer; onStart still arms it.
     */
    protected boolean timeoutEnabled = true;

    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            ActivityNavigator.navigateHome(ASettingActivity.this);
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN counts, so a drag restarts the timer once rather than on every move.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (timeoutEnabled) {
                resetTimeout();
            }
        }
        return super.dispatchTouchEvent(ev);
    }


    @Override
    protected void setupBackButton(Toolbar toolbar) {
        // Replaces BaseActivity's handler, which navigates home, with goBack.
        backButton = toolbar.findViewById(R.id.toolbar_iv_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    /**
     * Called when the back button in the toolbar is pressed.
     */
    public void goBack() {
        super.onBackPressed();
    }

    public void cancelTimeout() {
        AppLogger.log(this, "removeTimeout");
        timeoutHandler.removeCallbacks(timeoutRunnable);
    }

    public void resetTimeout() {
        AppLogger.log(this, "resetTimeout");
        // Removing the callback before posting keeps at most one pending navigation.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler.postDelayed(timeoutRunnable, timeoutMillis);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppLogger.log(this, "onStart");
        resetTimeout();
    }

    @Override
    protected void onStop() {
        // Cancelling here keeps a screen that is no longer visible from navigating home later.
        super.onStop();
        cancelTimeout();
    }
}
