/*
 * Stand-in for the card terminal SDK's contactless reader API (com.calsadex.sdk.device.aidl.IPosNfcListener), which no registry serves.
 * Only the interface is here: the terminal stand-in (DeviceManagerImpl) has no contactless
 * reader service, and nothing in the app opens one.
 */
package com.calsadex.sdk.device.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** Told how writing to an NFC tag ended. */
public interface IPosNfcListener extends IInterface {

    void onNotify(int status) throws RemoteException;

    abstract class Stub extends Binder implements IPosNfcListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
