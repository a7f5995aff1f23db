/*
 * Stand-in for the card terminal SDK's contactless reader API (com.calsadex.sdk.device.aidl.IONContactlessCardReaderLisener, spelled as the SDK spells it), which no registry serves.
 * Only the interface is here: the terminal stand-in (DeviceManagerImpl) has no contactless
 * reader service, and nothing in the app opens one.
 */
package com.calsadex.sdk.device.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** Told of a card event: the event and its error code. */
public interface IONContactlessCardReaderLisener extends IInterface {

    int onNitify(int nEvent, int nErrcode) throws RemoteException;

    abstract class Stub extends Binder implements IONContactlessCardReaderLisener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
