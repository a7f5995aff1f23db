/*
 * Stand-in for com.budiyev.android.codescanner (camera code scanner library, not served here):
 * the auto focus modes that BarcodeScannerActivity sets. The stand-in has no camera to focus.
 */
package com.budiyev.android.codescanner;

public enum AutoFocusMode {
    /** Focus by timer. */
    SAFE,
    /** Continuous focus. */
    CONTINUOUS
}
