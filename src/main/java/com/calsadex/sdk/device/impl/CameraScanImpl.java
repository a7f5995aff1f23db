/*
 * Forwards camera barcode scanning to a remote IBarcode service that the device manager supplies
 * for type 24, and delivers results to callers on the Android main thread. setConfig stores a
 * Bundle that each later scan sends to the service unchanged, so configuration must be set before
 * a scan for that scan to use it.
 */
package com.calsadex.sdk.device.impl;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.calsadex.sdk.device.aidl.IBarcode;
import com.calsadex.sdk.device.aidl.IBarcodeListener;
import com.calsadex.sdk.device.aidl.IBarcodeListenerV2;
import com.calsadex.sdk.device.barcode.CameraScan;

public class CameraScanImpl extends CameraScan {

    private IBarcode barcode;
    private int mType = 24;
    private Bundle mBundle;
    /**
     * Bound to the main looper so listener callbacks, which arrive on a binder thread, are
     * re-posted and always run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    public CameraScanImpl(DeviceManagerImpl holder) {

        barcode = IBarcode.Stub.asInterface(holder.getDeviceBinderByType(mType));
    }

    @Override
    public void cancle() {
        try {
            // A RemoteException is only printed, so the caller gets no sign that the cancel or
            // scan request never reached the service.
            barcode.barcode_cancle_by_type();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void scan(final int timeout, final CameraListener listener) {
        try {
            // mBundle is null until setConfig is called and is passed to the service as-is.
            barcode.barcode_scan_by_type(mBundle,timeout, new IBarcodeListener.Stub() {
                @Override
                public void OnNotity(final int code, final byte[] data) throws RemoteException {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // An empty result array is delivered as null, so listeners see null
                            // for both missing and zero-length data; a non-empty array is passed
                            // through unchanged.
                            listener.onNotify(code, data != null && data.length == 0 ? null : data );
                        }
                    });
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void scan(final int timeout, final CameraListenerV2 listener) {
        try {
            barcode.barcode_scan_v2(mBundle,timeout, new IBarcodeListenerV2.Stub() {
                @Override
                public void OnNotity(final int code, final Bundle data) throws RemoteException {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Unlike the V1 path, the Bundle is passed on with no empty-to-null
                            // conversion.
                            listener.onNotify(code, data);
                        }
                    });
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void setConfig(Bundle config) {
        this.mBundle = config;
    }

}
