/*
 * Stand-in for com.budiyev.android.codescanner (camera code scanner library, not served here):
 * the scan modes. SINGLE decodes once and then stops until startPreview is called again.
 */
package com.budiyev.android.codescanner;

public enum ScanMode {
    /** Decode one code, then stop the preview. */
    SINGLE,
    /** Keep decoding. */
    CONTINUOUS,
    /** Preview only, decode nothing. */
    PREVIEW
}
