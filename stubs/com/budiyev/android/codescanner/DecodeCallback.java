/*
 * Stand-in for com.budiyev.android.codescanner (camera code scanner library, not served here):
 * receives the decoded code, a ZXing Result.
 */
package com.budiyev.android.codescanner;

import com.google.zxing.Result;

public interface DecodeCallback {
    void onDecoded(Result result);
}
