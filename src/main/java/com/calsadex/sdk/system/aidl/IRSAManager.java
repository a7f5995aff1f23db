/*
 * Defines a Binder IPC contract for RSA key operations kept at numbered indexes: generating a key,
 * importing public or private key material, reading a public key back, and running a computation
 * with a stored public or private key. Callers get an IRSAManager from Stub.asInterface, which
 * returns either the in-process Stub itself or a Proxy wrapping a remote IBinder. Each Proxy
 * method writes the interface token and its arguments into a Parcel, sends one transaction code,
 * and reads the reply. Stub.onTransact reads the same fields in the same order and calls the
 * service's implementation, so argument order and codes must match exactly on both sides.
 */
package com.calsadex.sdk.system.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRSAManager extends IInterface {
    byte[] hsm_calc_use_privatekey(int privateIndex, byte[] data, int dataLen) throws RemoteException;

    byte[] hsm_calc_use_publickey(int publicIndex, byte[] data, int dataLen) throws RemoteException;

    int hsm_genkey(int keyBits, int pubKeyExp, int keyIndex) throws RemoteException;

    byte[] hsm_get_publickey(int publicIndex) throws RemoteException;

    int hsm_import_privatekey(int indexStart, int keyParts, byte[] keyParam) throws RemoteException;

    int hsm_import_publickey(int indexStart, int keyParts, byte[] keyParam) throws RemoteException;

    public static abstract class Stub extends Binder implements IRSAManager {
        /**
         * Interface token that every proxy call writes and every enforceInterface checks. The
         * methods repeat the literal rather than using this constant, so any change must be made
         * at every occurrence or calls will be rejected.
         */
        private static final String DESCRIPTOR = "com.calsadex.sdk.system.aidl.IRSAManager";
        /**
         * Transaction codes. onTransact's switch and the Proxy's transact calls use the same
         * numbers as literals 1 to 6, so renumbering one side without the other routes calls to
         * the wrong method.
         */
        static final int TRANSACTION_hsm_calc_use_privatekey = 6;
        static final int TRANSACTION_hsm_calc_use_publickey = 5;
        static final int TRANSACTION_hsm_genkey = 1;
        static final int TRANSACTION_hsm_get_publickey = 4;
        static final int TRANSACTION_hsm_import_privatekey = 2;
        static final int TRANSACTION_hsm_import_publickey = 3;

        public Stub() {
            // Registers this object under the descriptor, so queryLocalInterface on it returns the
            // Stub and same-process callers skip Parcel marshalling.
            attachInterface(this, "com.calsadex.sdk.system.aidl.IRSAManager");
        }

        public static IRSAManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder in this process yields the local implementation directly. Any other binder
            // is wrapped in a Proxy that marshals each call, and a null binder gives null.
            IInterface iin = obj.queryLocalInterface("com.calsadex.sdk.system.aidl.IRSAManager");
            if (iin == null || !(iin instanceof IRSAManager)) {
                return new Proxy(obj);
            }
            return (IRSAManager) iin;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case first checks the caller's interface token, then reads arguments in the
            // exact order the Proxy wrote them. writeNoException comes before the result, so the
            // proxy's readException sees a success header before it reads the value.
            // INTERFACE_TRANSACTION answers descriptor queries, and unknown codes fall through to
            // Binder's default handling.
            switch (code) {
                case 1:
                    data.enforceInterface("com.calsadex.sdk.system.aidl.IRSAManager");
                    int keyBits = data.readInt();
                    int pubKeyExp = data.readInt();
                    int keyIndex = data.readInt();
                    int genResult = hsm_genkey(keyBits, pubKeyExp, keyIndex);
                    reply.writeNoException();
                    reply.writeInt(genResult);
                    return true;
                case 2:
                    data.enforceInterface("com.calsadex.sdk.system.aidl.IRSAManager");
                    int privIndexStart = data.readInt();
                    int privKeyParts = data.readInt();
                    // createByteArray reads the length-prefixed array written by writeByteArray,
                    // so a null array sent by the caller arrives here as null.
                    byte[] privKeyParam = data.createByteArray();
                    int privImportResult = hsm_import_privatekey(privIndexStart, privKeyParts, privKeyParam);
                    reply.writeNoException();
                    reply.writeInt(privImportResult);
                    return true;
                case 3:
                    data.enforceInterface("com.calsadex.sdk.system.aidl.IRSAManager");
                    int pubIndexStart = data.readInt();
                    int pubKeyParts = data.readInt();
                    byte[] pubKeyParam = data.createByteArray();
                    int pubImportResult = hsm_import_publickey(pubIndexStart, pubKeyParts, pubKeyParam);
                    reply.writeNoException();
                    reply.writeInt(pubImportResult);
                    return true;
                case 4:
                    data.enforceInterface("com.calsadex.sdk.system.aidl.IRSAManager");
                    byte[] publicKey = hsm_get_publickey(data.readInt());
                    reply.writeNoException();
                    reply.writeByteArray(publicKey);
                    return true;
                case 5:
                    data.enforceInterface("com.calsadex.sdk.system.aidl.IRSAManager");
                    // Java evaluates these three reads left to right, matching the Proxy's write
                    // order of index, data array, then length. Pulling them into locals in a
                    // different order would misread the parcel.
                    byte[] publicResult = hsm_calc_use_publickey(data.readInt(), data.createByteArray(), data.readInt());
                    reply.writeNoException();
                    reply.writeByteArray(publicResult);
                    return true;
                case 6:
                    data.enforceInterface("com.calsadex.sdk.system.aidl.IRSAManager");
                    byte[] privateResult = hsm_calc_use_privatekey(data.readInt(), data.createByteArray(), data.readInt());
                    reply.writeNoException();
                    reply.writeByteArray(privateResult);
                    return true;
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.calsadex.sdk.system.aidl.IRSAManager");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IRSAManager {
            /**
             * Remote binder that every call is sent through; it is also what asBinder hands back.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.calsadex.sdk.system.aidl.IRSAManager";
            }

            @Override // com.calsadex.sdk.system.aidl.IRSAManager
            public int hsm_genkey(int type, int keyLength, int keyIndex) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.calsadex.sdk.system.aidl.IRSAManager");
                    _data.writeInt(type);
                    _data.writeInt(keyLength);
                    _data.writeInt(keyIndex);
                    // Flags 0 makes this a blocking two-way call, so the thread waits until the
                    // service replies.
                    this.mRemote.transact(1, _data, _reply, 0);
                    // Rethrows any exception the service reported, before the int result is read.
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    // Both pooled parcels are recycled even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.calsadex.sdk.system.aidl.IRSAManager
            public int hsm_import_privatekey(int type, int keyLength, byte[] keyData) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.calsadex.sdk.system.aidl.IRSAManager");
                    _data.writeInt(type);
                    _data.writeInt(keyLength);
                    // keyData is sent as a length-prefixed byte array. The returned int is the
                    // service's status code, passed through unchanged.
                    _data.writeByteArray(keyData);
                    this.mRemote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.calsadex.sdk.system.aidl.IRSAManager
            public int hsm_import_publickey(int keyType, int keyLength, byte[] keyData) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.calsadex.sdk.system.aidl.IRSAManager");
                    _data.writeInt(keyType);
                    _data.writeInt(keyLength);
                    _data.writeByteArray(keyData);
                    this.mRemote.transact(3, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.calsadex.sdk.system.aidl.IRSAManager
            public byte[] hsm_get_publickey(int keyType) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.calsadex.sdk.system.aidl.IRSAManager");
                    _data.writeInt(keyType);
                    this.mRemote.transact(4, _data, _reply, 0);
                    _reply.readException();
                    // Returns whatever array the service wrote, or null if the service wrote a
                    // null array.
                    return _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.calsadex.sdk.system.aidl.IRSAManager
            public byte[] hsm_calc_use_publickey(int emvPodType, byte[] modValue, int modLength) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.calsadex.sdk.system.aidl.IRSAManager");
                    _data.writeInt(emvPodType);
                    // Written between the two ints because onTransact reads an int, then an array,
                    // then an int.
                    _data.writeByteArray(modValue);
                    _data.writeInt(modLength);
                    this.mRemote.transact(5, _data, _reply, 0);
                    _reply.readException();
                    return _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.calsadex.sdk.system.aidl.IRSAManager
            public byte[] hsm_calc_use_privatekey(int emvPodType, byte[] modValue, int modLength) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.calsadex.sdk.system.aidl.IRSAManager");
                    _data.writeInt(emvPodType);
                    _data.writeByteArray(modValue);
                    _data.writeInt(modLength);
                    // Code 6 selects the private-key computation and code 5 above selects the
                    // public-key one. Both share the same argument layout, so only this code tells
                    // them apart.
                    this.mRemote.transact(6, _data, _reply, 0);
                    _reply.readException();
                    return _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
