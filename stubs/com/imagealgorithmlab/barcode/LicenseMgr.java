/*
 * Stand-in for the licence manager of the camera barcode engine (com.imagealgorithmlab.barcode),
 * which no registry serves. The engine's licence check always refuses here: no licence this
 * terminal holds is valid for it, so the app's own fallbacks (cloud activation, no camera decode)
 * stand.
 */
package com.imagealgorithmlab.barcode;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class LicenseMgr {

    /** Always false: the licence is refused. */
    public boolean checkLocalSignature(String deviceUuid, String deviceKey, String activationCode, String digitSig,
                                       boolean online, String licenseFile) {
        return false;
    }

    /**
     * The request text as the activation request carries it. The engine's own encryption isn't
     * known here, so it goes Base64-encoded (UTF-8), without line breaks.
     */
    public static String prepareEncryptedCloudRequestData(String data) {
        return Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
