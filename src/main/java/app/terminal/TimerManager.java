package app.terminal;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import ir.co.meldavo.pos.model.Application;

/**
 * While a reversal, advice or receipt is pending, the home screen runs this timer: every tick it
 * broadcasts "ir.co.meldavo.reversal", on which the home screen hides the icons of what is no
 * longer pending (a receiver may have settled it in the background).
 */
public final class TimerManager {

    public static final String ACTION_REVERSAL = "ir.co.meldavo.reversal";

    /** Time between two ticks. */
    static final long PERIOD_MILLIS = 30000;

    private static TimerManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(ACTION_REVERSAL);
            intent.setPackage(Application.getContext().getPackageName());
            Application.getContext().sendBroadcast(intent);
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    private TimerManager() {
    }

    public static synchronized TimerManager getInstance() {
        if (instance == null) {
            instance = new TimerManager();
        }
        return instance;
    }

    /**
     * Starts ticking one period from now; a running timer is left as it is.
     */
    public synchronized void startTimer() {
        if (running) {
            return;
        }
        running = true;
        handler.postDelayed(tick, PERIOD_MILLIS);
    }

    public synchronized void cancelTimer() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
