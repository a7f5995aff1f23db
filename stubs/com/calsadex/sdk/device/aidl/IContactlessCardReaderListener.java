/*
 * Stand-in for the card terminal SDK's contactless reader API (com.calsadex.sdk.device.aidl.IContactlessCardReaderListener), which no registry serves.
 * Only the interface is here: the terminal stand-in (DeviceManagerImpl) has no contactless
 * reader service, and nothing in the app opens one.
 */
package com.calsadex.sdk.device.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** Told of a card found: the event and SAK, ATQA and UID bytes. */
public interface IContactlessCardReaderListener extends IInterface {

    int contactlessCardNotify(int nEvent, byte[] cardInfo) throws RemoteException;

    abstract class Stub extends Binder implements IContactlessCardReaderListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
