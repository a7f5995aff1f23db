/*
 * Stand-in for the card terminal SDK's camera scan API (com.calsadex.sdk.device.barcode.
 * CameraScan), which no registry serves. CameraScanImpl implements it over the camera scan
 * service.
 */
package com.calsadex.sdk.device.barcode;

import android.os.Bundle;

public abstract class CameraScan {

    public interface CameraListener {
        void onNotify(int code, byte[] data);
    }

    public interface CameraListenerV2 {
        void onNotify(int code, Bundle data);
    }

    public abstract void cancle();

    public abstract void scan(int timeout, CameraListener listener);

    public abstract void scan(int timeout, CameraListenerV2 listener);

    public abstract void setConfig(Bundle config);
}
