/*
 * Stand-in for the card terminal SDK's debug log (com.calsadex.android.util.SzztDebug), which no
 * registry serves: it writes to the Android log.
 */
package com.calsadex.android.util;

import android.util.Log;

public class SzztDebug {

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
