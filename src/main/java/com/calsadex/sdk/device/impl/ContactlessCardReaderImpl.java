/*
 * Wraps a remote IContactlessCardReader service, fetched by mType, for contactless card access;
 * most calls pass straight through and map failures to -1 or null. Card detection is asynchronous:
 * open registers a ContactlessCardReaderListener, whose callback stores the event and the parsed
 * card info under this object's monitor and calls notifyAll, and getCardInfo reads that state
 * under the same lock. makeNFC runs a separate flow. It asks the service for a payload, keeps it
 * in mData, opens the reader and starts a card search whose callback, nfcCardReaderLisener, writes
 * the payload to a Mifare card and reports the outcome to an NFCListener. Callbacks on the
 * asynchronous paths are mostly posted to the main thread.
 */
package com.calsadex.sdk.device.impl;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.calsadex.android.util.HexDump;
import com.calsadex.sdk.device.aidl.IContactlessCardReader;
import com.calsadex.sdk.device.aidl.IContactlessCardReaderListener;
import com.calsadex.sdk.device.aidl.IONContactlessCardReaderLisener;
import com.calsadex.sdk.device.aidl.IPosNfcListener;
import com.calsadex.sdk.device.card.ATR;
import com.calsadex.sdk.device.card.ContactlessCardReader;

public class ContactlessCardReaderImpl extends ContactlessCardReader {

    private String TAG = "CPos" + ContactlessCardReaderImpl.class.getSimpleName();
    /**
     * This field has no initializer, so the found-card event is 0, next to 1, 2 and 3 for timeout,
     * communication error and user cancel. None of these are final, so any code can reassign them.
     */
    public static int CONTACTLESS_CARD_EVENT_FOUND_CARD;
    public static int CONTACTLESS_CARD_EVENT_TIME_OUT = 1;
    public static int CONTACTLESS_CARD_EVENT_COMM_ERROR = 2;
    public static int CONTACTLESS_CARD_EVENT_USER_CANCEL = 3;
    private ContactlessCardReaderListener mListener = null;
    /**
     * Holds the last event code from contactlessCardNotify, and stays -1 until the first
     * notification arrives.
     */
    private int mCardEvent = -1;
    private CardInfo mCardInfo;
    /**
     * Both handlers use the same main looper: mHandler serves the NFC-write and PosNfc callbacks,
     * and handler serves listenForCard.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()),handler = new Handler(Looper.getMainLooper());
    private DeviceManagerImpl mHolder;

    /**
     * Set by makeNFC and read on the main thread inside posted runnables, and each runnable checks
     * it for null again before use.
     */
    private NFCListener mNFCListener;

    public ContactlessCardReaderImpl(DeviceManagerImpl holder) {
        mHolder = holder;
        mIContactlessReader = IContactlessCardReader.Stub.asInterface(holder.getDeviceBinderByType(mType));
    }

    /**
     * Callback for the card search started by makeNFC. It runs on a binder thread and does the
     * whole card write there, then posts a status code and message to mNFCListener: 0 for success,
     * -2 for a card type other than 2 or 3, -3 when the key check fails, -4 when a write fails,
     * and -5 when nErrcode is non-zero.
     */
    private IONContactlessCardReaderLisener nfcCardReaderLisener = new IONContactlessCardReaderLisener.Stub() {
        @Override
        public int onNitify(int nEvent, int nErrcode) throws RemoteException {
            System.out.println("onNitify:" + nEvent + " errorCode:" + nErrcode);
            if (nErrcode == 0) {
                int[] cardTypeBuf = new int[1];
                int[] cardSubtypeBuf = new int[1];
                byte[] serialNumber = new byte[256];
                // serialNumber is a 256-byte scratch buffer for attachTarget, and neither its
                // contents nor the return code are checked.
                mIContactlessReader.attachTarget(serialNumber);
                // Six 0xFF bytes that serve as the key for the verification below.
                byte[] sector = HexDump.hexStringToByteArray("FFFFFFFFFFFF");
                final int nCardType = mIContactlessReader.getCardtype(cardTypeBuf, cardSubtypeBuf);
                if (nCardType == 2 || nCardType == 3) {// m1
                    int n = mIContactlessReader.verifyPinMifare(3, 0x60, sector);
                    if (n < 0) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mNFCListener != null) {
                                    mNFCListener.onNotify(-3, "密码错误");
                                }
                            }
                        });
                        mIContactlessReader.searchTargetEnd();
                        mIContactlessReader.detachTarget();
                        mIContactlessReader.close();
                        return  0;
                    }
                    byte[] buffer = new byte[16];
                    // Copies three consecutive 16-byte slices of mData, at offsets 0, 16 and 32,
                    // into blocks 0, 1 and 2 of sector 3. mData must therefore hold at least 48
                    // bytes, or arraycopy throws.
                    for (int i = 0; i < 3; ++i) {
                        System.arraycopy(mData, i * 16, buffer, 0, buffer.length);
                        int result;
                        result = mIContactlessReader.writeMifare(3, i, buffer);
                        if (result < 0) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mNFCListener != null) {
                                        mNFCListener.onNotify(-4, "写卡失败");
                                    }
                                }
                            });
                            // A failed block ends the loop and releases the card and the reader
                            // right here, because the early return skips the shared cleanup after
                            // the if/else.
                            mIContactlessReader.searchTargetEnd();
                            mIContactlessReader.detachTarget();
                            mIContactlessReader.close();
                            return 0;
                        }
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mNFCListener != null) {
                                mNFCListener.onNotify(0, "写卡成功");
                            }
                        }
                    });
                }else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mNFCListener != null) {
                                mNFCListener.onNotify(-2, "请使用M1卡");
                            }
                        }
                    });
                }
                // Shared release for the success and wrong-type branches; the close call below
                // also runs for the search-failure branch.
                mIContactlessReader.searchTargetEnd();
                mIContactlessReader.detachTarget();
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mNFCListener != null) {
                            mNFCListener.onNotify(-5, "寻卡失败");
                        }
                    }
                });
            }
            mIContactlessReader.close();
            return 0;
        }
    };

    private ATR attachATR;

    @Override
    public int cancel() {
        try {
            return mIContactlessReader.cancel();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int close() {
        try {
            return mIContactlessReader.close();
        } catch (Exception e) {
        }
        // Any failure, including a RemoteException, is swallowed and reported as 0 rather than -1.
        return 0;
    }

    @Override
    public int closePosNfc() {
        try {
            return mIContactlessReader.closePosNfc();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int escape(int operCode, byte[] inBuf, byte[] outBuf, int outLen) {
        try {
            return mIContactlessReader.escape(operCode, inBuf, outBuf, outLen);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * ATR 应答复位数据
     */
    @Override
    public ATR getATR() {
        return attachATR;
    }

    /*
     * ATS应答复位数据
     */
    @Override
    public byte[] getAts() {
        try {

            // The service fills a 256-byte buffer and returns the length. A positive rc such as 12
            // yields a new 12-byte copy, while 0 or a negative code yields null.
            byte[] resp = new byte[256];
            int rc = mIContactlessReader.getAts(resp);
            if (rc > 0) {
                byte[] out = new byte[rc];
                System.arraycopy(resp, 0, out, 0, rc);
                return out;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public CardInfo getCardInfo() {
        synchronized (this) {
            // Card info is withheld while mStatus is 242. Holding the same lock as
            // contactlessCardNotify means a half-built CardInfo is never returned.
            if (mStatus == 242) {
                return null;
            }
            return mCardInfo;
        }
    }

    @Override
    public int getCardType() {
        int[] cardType = new int[1];
        int[] subType = new int[1];
        // Only the return code is passed back: the type and subtype the service writes into the
        // arrays are discarded, and any exception leaves -1.
        int ret = -1;
        try {
            ret = mIContactlessReader.getCardtype(cardType, subType);
        } catch (Exception e) {
        }
        return ret;
    }

    @Override
    public int getStatus() {
        // Any exception leaves -1 as the reported state.
        int mState = -1;
        try {
            mState = mIContactlessReader.status();
        } catch (Exception e) {
        }
        return mState;
    }

    @Override
    public byte[] getUid() {
        try {
            byte[] uids = new byte[256];
            int rc = mIContactlessReader.getUid(uids);
            if (rc > 0) {
                byte[] out = new byte[rc];
                System.arraycopy(uids, 0, out, 0, rc);
                return out;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void listenCardRemove(final OnCardRemoveListener listener) {
        try {
            // Every notification is treated as a removal, with nEvent and nErrcode ignored, and
            // the listener runs on the binder thread, not the main thread.
            mIContactlessReader.listenCardRemove(new IONContactlessCardReaderLisener.Stub() {
                @Override
                public int onNitify(int nEvent, int nErrcode) {
                    listener.onRemove();
                    return 0;
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void listenForCard(int timeout, final onContactlessListener listener) {
        try {
            // The binder callback only re-posts to the main thread, so onNotify always runs on the
            // UI thread and the service gets 0 back at once.
            mIContactlessReader.listenForCard(0, 1, timeout, new IONContactlessCardReaderLisener.Stub(){
                @Override
                public int onNitify(final int nEvent, final int nErrcode) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onNotify(nEvent, nErrcode);
                        }
                    });
                    return 0;
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int makeNFC(String ssid, String pwd, String mac, String devID, int nTimeout, NFCListener listener) {
        try {
            // The listener is stored first, and mData is cleared so that a null result from
            // makeNFCData leaves no old payload for nfcCardReaderLisener to write.
            this.mNFCListener = listener;
            mData = null;
            byte[] data = mIContactlessReader.makeNFCData(ssid, pwd, mac, devID);
            if (data != null) {
                System.out.println("data:" + HexDump.toHexString(data));
                mData = data;
                // The card listener is created once and then reused by both open and makeNFC.
                if (mListener == null) {
                    mListener = new ContactlessCardReaderListener();
                }
                int rc = mIContactlessReader.open(mListener);
                if (rc >= 0) {
                    // Starts the search whose result arrives in nfcCardReaderLisener, which writes
                    // mData and closes the reader itself.
                    mIContactlessReader.listenForCard(0, 0, nTimeout, nfcCardReaderLisener);
                    return 0;
                } else {
                    // If open fails, the reader is closed at once and no search is started.
                    mIContactlessReader.close();
                    return -1;
                }
            } else {
                return -1;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int makePosToNfc(String ssid, String pwd, String mac, String devID, int timeout, final PosNfcListener listener) {
        try {
            return mIContactlessReader.makePosToNfc(ssid, pwd, mac, devID, timeout, new IPosNfcListener.Stub() {
                @Override
                public void onNotify(final int status) throws RemoteException {
                    // With a null listener, status updates are dropped rather than posted.
                    if (listener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onNotify(status);
                            }
                        });
                    }
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }


    @Override
    public int makePosToNfc(byte[] data, int timeout, final PosNfcListener listener) {
        try {
            return mIContactlessReader.makePosToNfc2(data,timeout, new IPosNfcListener.Stub() {
                @Override
                public void onNotify(final int status) throws RemoteException {
                    if (listener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onNotify(status);
                            }
                        });
                    }
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Receives card events from the service once open or makeNFC has registered it. It updates
     * shared state under the outer instance's monitor, so getCardInfo never observes a partial
     * update.
     */
    private class ContactlessCardReaderListener extends IContactlessCardReaderListener.Stub {
        @Override
        public int contactlessCardNotify(int nEvent, byte[] cardInfo) {
            synchronized (ContactlessCardReaderImpl.this) {
                try {
                    mCardEvent = nEvent;
                    Log.e(TAG, "mCardEvent:" + mCardEvent);
                    // cardInfo holds SAK, ATQA0 and ATQA1 followed by the UID, so a 7-byte array
                    // gives a 4-byte uid. An array of three bytes or fewer leaves mCardInfo
                    // unchanged, and a null array throws inside the try, where it is only logged.
                    if (cardInfo.length > 3) {
                        mCardInfo = new ContactlessCardReader.CardInfo();
                        mCardInfo.SAK = (cardInfo[0]);
                        mCardInfo.ATQA0 = (cardInfo[1]);
                        mCardInfo.ATQA1 = (cardInfo[2]);
                        mCardInfo.uid = new byte[cardInfo.length - 3];
                        System.arraycopy(cardInfo, 3, mCardInfo.uid, 0, mCardInfo.uid.length);
                    }
                    // Wakes any thread waiting on this object's monitor once the event and card
                    // info have been updated.
                    ContactlessCardReaderImpl.this.notifyAll();
                } catch (Exception e) {
                    Log.e(TAG, " " + e.getMessage());
                }
            }
            return 0;
        }
    }

    @Override
    public Bitmap makeQR(final String ssid, final String pwd, final String mac, final String devID, int size) {
        try {
            return mIContactlessReader.makeQR(ssid,pwd,mac,devID,size);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Bitmap makeQR(byte[] data, int size) {
        try {
            return mIContactlessReader.makeQRByData(data,size);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * This and the other Mifare helpers below catch every Exception without logging and return -1.
     */
    @Override
    public int mifareOpValue(int sector, int block, int value, byte[] data) {
        try {
            return mIContactlessReader.mifareOpValue(sector, block, value, data);
        } catch (Exception e) {
        }
        return -1;
    }

    @Override
    public int mifareRestore(int sector, int block) {
        try {
            return mIContactlessReader.mifareRestore(sector, block);
        } catch (Exception e) {
        }
        return -1;
    }

    @Override
    public int mifareTransfer(int sector, int block) {
        try {
            return mIContactlessReader.mifareTransfer(sector, block);
        } catch (Exception e) {
        }
        return -1;
    }

    @Override
    public int open() {
        // Creates the shared card listener on first use, the same way makeNFC does.
        if (mListener == null) {
            mListener = new ContactlessCardReaderListener();
        }
        int rc = -1;
        try {
            mbForceClosed = false;
            // Clears card info from an earlier session, so getCardInfo returns null until the
            // service reports a new card.
            mCardInfo = null;
            rc = mIContactlessReader.open(mListener);
            if (rc >= 0) {
                // mStatus is set only on success; a failed open leaves it unchanged.
                mStatus = 240;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage() + "");
        }
        return rc;
    }

    @Override
    public int powerOff() {
        int rc = -1;
        try {
            // Ends the search and then detaches, skipping the detach if ending the search failed;
            // the result is the code from the last call made.
            rc = mIContactlessReader.searchTargetEnd();
            if (rc >= 0) {
                rc = mIContactlessReader.detachTarget();
            }
        } catch (Exception e) {
        }
        return rc;
    }

    @Override
    public int powerOn(byte[] atr) {
        int rc = -1;
        try {
            rc = mIContactlessReader.attachTarget(atr);
        } catch (Exception e) {
        }
        return rc;
    }

    @Override
    public int read(int areaId, int block, byte[] ouBuf) {
        try {
            return mIContactlessReader.read(areaId, block, ouBuf);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int readMifare(int sector, int block, byte[] databuf) {
        try {
            return mIContactlessReader.readMifare(sector, block, databuf);
        } catch (Exception e) {
        }
        return -1;
    }

    @Override
    public int sendCommand(int mode, byte[] pInData) {
        try {
            return mIContactlessReader.sendControlCommand(mode, pInData);
        } catch (Exception e) {
        }
        return -1;
    }

    @Override
    public int transmit(int cla, byte[] sendBuf, byte[] recevBuf) {
        int rc = -1;
        try {
            rc = mIContactlessReader.transmit2(cla, sendBuf, recevBuf);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rc;
    }

    @Override
    public int transmit(byte[] sendBuf, byte[] recevBuf) {
        int rc = -1;
        try {
            rc = mIContactlessReader.transmit(sendBuf, recevBuf);
        } catch (Exception e) {
        }
        return rc;
    }

    @Override
    public int verify(int area_id, byte[] pin) {
        try {
            return mIContactlessReader.verify(area_id, pin);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int verifyPinMifare(int sector, int block, byte[] key) {
        int rc = -1;
        try {
            rc = mIContactlessReader.verifyPinMifare(sector, block, key);
        } catch (Exception e) {
        }
        return rc;
    }

    @Override
    public int waitForCard(int nTimeout) {
        // Cleared before waiting so that card info from a previous card is not mistaken for the
        // new one.
        mCardInfo = null;
        int rc = -1;
        try {
            rc = mIContactlessReader.waitForCard(0, 1, nTimeout);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return rc;
    }

    @Override
    public int waitRemove() {
        try {
            return mIContactlessReader.waitRemove();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int write(int areaId, int block, byte[] inBuf) {
        try {
            return mIContactlessReader.write(areaId, block, inBuf);
        } catch (RemoteException e) {
           e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int writeMifare(int sector, int block, byte[] datatowrite) {
        try {
            return mIContactlessReader.writeMifare(sector, block, datatowrite);
        } catch (Exception e) {
        }
        return -1;
    }

    private IContactlessCardReader mIContactlessReader;
    private byte []mData = null;
}
