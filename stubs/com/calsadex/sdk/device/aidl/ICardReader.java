/*
 * Stand-in for the card terminal SDK's card reader service interface
 * (com.calsadex.sdk.device.aidl.ICardReader, an AIDL interface), which no registry serves. The
 * service itself is the stand-in CardReaderService that DeviceManagerImpl hands out for type 26.
 */
package com.calsadex.sdk.device.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICardReader extends IInterface {

    int card_type(byte[] bCardType) throws RemoteException;

    int close() throws RemoteException;

    int contact_apdu(byte[] pApdu, byte[] pResponse) throws RemoteException;

    int contact_reset(int mod, byte[] pAtr) throws RemoteException;

    int entry(int entry) throws RemoteException;

    String get_version() throws RemoteException;

    int goto_positon(int position) throws RemoteException;

    int have_card() throws RemoteException;

    /**
     * Reads the magnetic stripe. Each track array gets that track's characters; the result is
     * the length of track 2, 0 when no card was swiped, negative on a read error.
     */
    int magread(byte[] trace1, byte[] trace2, byte[] trace3) throws RemoteException;

    int magread_all(byte[] trace1, byte[] trace2, byte[] trace3, byte[] trace4) throws RemoteException;

    int open() throws RemoteException;

    int reject() throws RemoteException;

    String reset() throws RemoteException;

    int rfid_apdu(byte[] pApdu, byte[] pResponse) throws RemoteException;

    int rfid_polling(int polling, byte[] bUid) throws RemoteException;

    int set_defpositon(int position) throws RemoteException;

    /** In-process binder: the service and the app live in one process here. */
    abstract class Stub extends Binder implements ICardReader {

        private static final String DESCRIPTOR = "com.calsadex.sdk.device.aidl.ICardReader";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICardReader asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof ICardReader ? (ICardReader) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
