/*
 * Stand-in for the card terminal SDK's contactless reader API (com.calsadex.sdk.device.aidl.IContactlessCardReader, an AIDL interface), which no registry serves.
 * Only the interface is here: the terminal stand-in (DeviceManagerImpl) has no contactless
 * reader service, and nothing in the app opens one.
 */
package com.calsadex.sdk.device.aidl;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IContactlessCardReader extends IInterface {

    int open(IContactlessCardReaderListener listener) throws RemoteException;

    int close() throws RemoteException;

    int cancel() throws RemoteException;

    int status() throws RemoteException;

    int listenForCard(int mode, int type, int timeout, IONContactlessCardReaderLisener listener) throws RemoteException;

    int listenCardRemove(IONContactlessCardReaderLisener listener) throws RemoteException;

    int waitForCard(int mode, int type, int timeout) throws RemoteException;

    int waitRemove() throws RemoteException;

    int attachTarget(byte[] atr) throws RemoteException;

    int detachTarget() throws RemoteException;

    int searchTargetEnd() throws RemoteException;

    int getCardtype(int[] cardType, int[] subType) throws RemoteException;

    int getUid(byte[] uid) throws RemoteException;

    int getAts(byte[] ats) throws RemoteException;

    int transmit(byte[] sendBuf, byte[] recvBuf) throws RemoteException;

    int transmit2(int cla, byte[] sendBuf, byte[] recvBuf) throws RemoteException;

    int sendControlCommand(int mode, byte[] data) throws RemoteException;

    int escape(int operCode, byte[] inBuf, byte[] outBuf, int outLen) throws RemoteException;

    int read(int areaId, int block, byte[] outBuf) throws RemoteException;

    int write(int areaId, int block, byte[] inBuf) throws RemoteException;

    int verify(int areaId, byte[] pin) throws RemoteException;

    int verifyPinMifare(int sector, int block, byte[] key) throws RemoteException;

    int readMifare(int sector, int block, byte[] data) throws RemoteException;

    int writeMifare(int sector, int block, byte[] data) throws RemoteException;

    int mifareOpValue(int sector, int block, int value, byte[] data) throws RemoteException;

    int mifareRestore(int sector, int block) throws RemoteException;

    int mifareTransfer(int sector, int block) throws RemoteException;

    int closePosNfc() throws RemoteException;

    byte[] makeNFCData(String ssid, String pwd, String mac, String devId) throws RemoteException;

    int makePosToNfc(String ssid, String pwd, String mac, String devId, int timeout, IPosNfcListener listener) throws RemoteException;

    int makePosToNfc2(byte[] data, int timeout, IPosNfcListener listener) throws RemoteException;

    Bitmap makeQR(String ssid, String pwd, String mac, String devId, int size) throws RemoteException;

    Bitmap makeQRByData(byte[] data, int size) throws RemoteException;

    abstract class Stub extends Binder implements IContactlessCardReader {

        private static final String DESCRIPTOR = "com.calsadex.sdk.device.aidl.IContactlessCardReader";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IContactlessCardReader asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IContactlessCardReader ? (IContactlessCardReader) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
