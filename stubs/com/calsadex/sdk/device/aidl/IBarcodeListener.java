/*
 * Stand-in for the card terminal SDK's camera scan callback (com.calsadex.sdk.device.aidl.
 * IBarcodeListener, an AIDL interface), which no registry serves: the scan's result code and
 * the decoded bytes.
 */
package com.calsadex.sdk.device.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IBarcodeListener extends IInterface {

    void OnNotity(int code, byte[] data) throws RemoteException;

    abstract class Stub extends Binder implements IBarcodeListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
