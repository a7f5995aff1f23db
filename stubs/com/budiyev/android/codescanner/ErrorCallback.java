/*
 * Stand-in for com.budiyev.android.codescanner (camera code scanner library, not served here):
 * receives a camera failure (here: the picture named by pos.scanner.image can't be read).
 */
package com.budiyev.android.codescanner;

public interface ErrorCallback {
    void onError(Throwable thrown);
}
