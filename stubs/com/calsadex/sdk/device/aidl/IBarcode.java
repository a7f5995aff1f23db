/*
 * Stand-in for the card terminal SDK's camera scan service interface
 * (com.calsadex.sdk.device.aidl.IBarcode, an AIDL interface, device type 24), which no registry
 * serves. Only the interface is here: the terminal stand-in (DeviceManagerImpl) has no camera
 * scan service, and the app scans with its own camera scanner instead.
 */
package com.calsadex.sdk.device.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IBarcode extends IInterface {

    void barcode_scan_by_type(Bundle config, int timeout, IBarcodeListener listener) throws RemoteException;

    void barcode_scan_v2(Bundle config, int timeout, IBarcodeListenerV2 listener) throws RemoteException;

    void barcode_cancle_by_type() throws RemoteException;

    abstract class Stub extends Binder implements IBarcode {

        private static final String DESCRIPTOR = "com.calsadex.sdk.device.aidl.IBarcode";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IBarcode asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IBarcode ? (IBarcode) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
