/*
 * Base activity that shows a non-cancelable timeout message after a period with no touches, then
 * sends the user home. onCreate arms a delayed runnable on a Handler. Every touch dispatched to
 * the activity re-posts that runnable with the last used delay, so the countdown measures idle
 * time since the last touch. pendingDelay is the shared state: a positive value means touches keep
 * rearming the timer, and cancelTimeout sets it to zero so they stop. onDestroy cancels the
 * callback and dismisses a dialog that is still showing.
 */
package ir.co.meldavo.pos.view.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.dialogs.DialogFactory;

import ir.co.meldavo.pos.R;

import navigation.ActivityNavigator;

public class TimeoutActivity extends TypeFaceActivity {

    /**
     * Static, so a change applies to every later startTimeout call in all instances; 35000 ms is
     * 35 seconds.
     */
    protected static int idleTimeoutMillis = 35000;
    private Dialog timeoutDialog = null;
    private Handler handler = new Handler();
    private long pendingDelay = 0;
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {

            // Skips the dialog once the activity is finishing, so no dialog is attached to a
            // screen that is going away.
            if (!isFinishing()) {

                Dialog dialog = DialogFactory.showMessageWithPageIconDialog(TimeoutActivity.this, getString(R.string.iap_timeout),
                        -1, getString(R.string.confirm), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                timeoutDialog.dismiss();
                                ActivityNavigator.goHome(TimeoutActivity.this);

                            }
                        }, true);
                timeoutDialog = dialog;
                timeoutDialog.setCancelable(false);
                timeoutDialog.show();
            }
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Zero means the timeout was cancelled, so touches must not rearm it.
        if (pendingDelay > 0) {
            startTimeoutWithDelay(pendingDelay);
        }

        return super.dispatchTouchEvent(ev);
    }


    protected void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void cancelTimeout() {
        pendingDelay = 0;
        handler.removeCallbacks(timeoutRunnable);
    }

    @Override
    public void onBackPressed() {
        ActivityNavigator.goBack(this, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startTimeout();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelTimeout();
        if (timeoutDialog != null && timeoutDialog.isShowing()) {
            timeoutDialog.dismiss();
        }
    }

    public void startTimeout() {

        pendingDelay = idleTimeoutMillis;
        // Removing first keeps at most one pending callback, so repeated calls restart the
        // countdown instead of stacking timeouts.
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, idleTimeoutMillis);
    }

    public void startTimeoutWithDelay(long delay) {

        pendingDelay = delay;
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, delay);

    }


}
