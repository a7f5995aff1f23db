/*
 * Binder callback contract through which a service reports a restore status to a client as a
 * single int. The client implements Stub and hands it over as an IBinder. The service side
 * converts it with asInterface and calls onRestoreNotify, which the Proxy marshals as transaction
 * 1 and the Stub unpacks before invoking the client's implementation.
 */
package com.calsadex.sdk.system.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRestoreListener extends IInterface {
    void onRestoreNotify(int status) throws RemoteException;

    public static abstract class Stub extends Binder implements IRestoreListener {
        private static final String DESCRIPTOR = "com.calsadex.sdk.system.aidl.IRestoreListener";
        static final int TRANSACTION_onRestoreNotify = 1;

        public Stub() {
            attachInterface(this, "com.calsadex.sdk.system.aidl.IRestoreListener");
        }

        public static IRestoreListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A listener in the same process is used directly, so its callback runs without
            // marshalling; any other binder is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface("com.calsadex.sdk.system.aidl.IRestoreListener");
            if (iin == null || !(iin instanceof IRestoreListener)) {
                return new Proxy(obj);
            }
            return (IRestoreListener) iin;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("com.calsadex.sdk.system.aidl.IRestoreListener");
                    // The status int is passed straight through. writeNoException after the call
                    // tells the caller that the callback returned without error.
                    onRestoreNotify(data.readInt());
                    reply.writeNoException();
                    return true;
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.calsadex.sdk.system.aidl.IRestoreListener");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IRestoreListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.calsadex.sdk.system.aidl.IRestoreListener";
            }

            @Override // com.calsadex.sdk.system.aidl.IRestoreListener
            public void onRestoreNotify(int status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.calsadex.sdk.system.aidl.IRestoreListener");
                    _data.writeInt(status);
                    // Flags 0 makes the notification synchronous, so the notifying thread blocks
                    // until the listener's onRestoreNotify returns.
                    this.mRemote.transact(1, _data, _reply, 0);
                    // Rethrows an exception that the listener's side reported.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
