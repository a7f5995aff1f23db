/*
 * Stand-in for the card terminal SDK's camera scan callback, second form
 * (com.calsadex.sdk.device.aidl.IBarcodeListenerV2, an AIDL interface), which no registry
 * serves: the scan's result code and a Bundle of results.
 */
package com.calsadex.sdk.device.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IBarcodeListenerV2 extends IInterface {

    void OnNotity(int code, Bundle data) throws RemoteException;

    abstract class Stub extends Binder implements IBarcodeListenerV2 {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
