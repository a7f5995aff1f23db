/*
 * Runs a logon exchange with the switch and installs the keys its reply carries. The constructor
 * picks the request by switch type: a key request for type 0 or a network echo for type 1. It then
 * schedules a main-thread timeout and connects, and onConnectCompleted writes the request and
 * installs the socket callbacks. When a reply arrives, the data callback parses it and records the
 * terminal id and logon date. If both key fields are present, it writes a master key and a pin key
 * into the device's key store through POIHsmManage and, for type 1, decrypts and saves the MAC and
 * data keys. The listener is either taken through takeListener or cleared right after use, so
 * later callbacks find it null.
 */
package app.transaction;

import android.os.Handler;
import android.os.Looper;

import com.pos.sdk.security.POIHsmManage;
import com.pos.sdk.security.PedKcvInfo;
import com.pos.sdk.security.PedKeyInfo;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.settings.AppPreferences;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.ConnectCallback;
import com.koushikdutta.async.callback.DataCallback;
import crypto.CipherUtil;
import crypto.CryptoUtil;
import device.DeviceInfo;
import exceptions.NoConnectionException;
import exceptions.TimeoutException;
import keys.KeyUtil;
import logging.AppLogger;
import pos.message.BillInfo;
import pos.message.HexUtil;
import pos.message.IsoMessageBuilder;
import pos.message.IsoMessageBuilder2;
import pos.message.PaymentMessage;
import app.ui.ProgressHelper;
import callback.ResultCallback;

public class LogOnTransaction {
    private final Handler handler;
    private AsyncSocket connection;
    private final String host;
    private final int port;
    /**
     * Stays null when the switch type is neither 0 nor 1.
     */
    private String message;
    private ResultCallback listener;
    /**
     * Set on the first good connect completion so a repeated completion does not resend the
     * request.
     */
    private boolean handshakeDone = false;

    public LogOnTransaction(String host, int port, ResultCallback listener) {
        AppLogger.debug("", "do SLogOn");
        this.host = host;
        this.port = port;
        this.listener = listener;
        // A main-looper Handler, so timeoutTask runs on the UI thread while the socket callbacks
        // run on the AsyncServer thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.handler.postDelayed(this.timeoutTask, AppPreferences.getInstance().getTimeOut());
        message = null;

        // The switch type is read from preferences here and again while parsing the reply, so both
        // steps follow the current setting.
        if (AppPreferences.getInstance().getSwitchType() == 0) {
            AppLogger.debug(this, "do s2m logon");
            message = IsoMessageBuilder.buildKeyRequest();
        } else if (AppPreferences.getInstance().getSwitchType() == 1) {
            AppLogger.debug(this, "do sipa logon");
            message = IsoMessageBuilder2.buildNetworkEcho();
        }

        this.connect();
    }

    private void onConnectCompleted(Exception ex, final AsyncSocket socket) {
        AppLogger.debug(this, "LogOn handleConnectCompleted");
        // A null listener means the timeout already ran; a socket that completes late is closed at
        // once.
        if (this.listener == null) {
            if (socket != null)
                socket.close();
            return;
        }

        // The progress dialog is dismissed before reporting, and a ConnectException is turned into
        // NoConnectionException.
        if (ex != null) {
            ex.printStackTrace();
            ProgressHelper.getInstance().dismiss();
            if (this.listener != null) {
                this.listener.onError(ex instanceof java.net.ConnectException ? new NoConnectionException() : ex, ex.getMessage());
                this.listener = null;
                handler.removeCallbacks(timeoutTask);
            }
            return;
        }

        if (handshakeDone) {
            return;
        }
        handshakeDone = true;
        this.connection = socket;
        AppLogger.info("***** ", "mMessage for log on is:" + this.message + " - ");

        // A write failure only dismisses the progress dialog and notifies no one. The outcome then
        // comes from the timeout or from a close or end callback.
        Util.writeAll(socket, HexUtil.messageToBytes(this.message), new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    ProgressHelper.getInstance().dismiss();
                } else System.out.println("[LogOn] Successfully wrote mMessage");
            }
        });

        socket.setDataCallback(new DataCallback() {
            @Override
            public void onDataAvailable(DataEmitter socketChannel, ByteBufferList bb) {
                // The timeout is cancelled on any delivery, even one ignored because the listener
                // is already gone.
                handler.removeCallbacks(timeoutTask);
                if (listener == null)
                    return;
                PaymentMessage responseMessage = null;
                // The pattern yyMMddHHmmss is used to build the type 0 logon date and to check the
                // type 1 date string.
                SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss", Locale.ENGLISH);
                String encodedResponse = HexUtil.bytesToHex(bb.getAllByteArray());
                if (AppPreferences.getInstance().getSwitchType() == 0) {
                    AppLogger.debug(this, "parse s2m mMessage");
                    responseMessage = IsoMessageBuilder.parseMessage(encodedResponse);
                    // For type 0, the branch-code field holds tagged records. The date piece taken
                    // from it by parseDateField is joined with the getRrn and getAuthCode values
                    // and parsed as one timestamp. The Date's toString is stored, and a parse
                    // failure leaves the stored logon date as it was.
                    String date = parseDateField(responseMessage.getBranchCode());
                    if (date != null) {
                        String finalDate = date + responseMessage.getRrn() + responseMessage.getAuthCode();
                        try {
                            Date d = sdf.parse(finalDate);
                            DeviceInfo.getInstance().setLogOnDate(d.toString());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (AppPreferences.getInstance().getSwitchType() == 1) {
                    responseMessage = IsoMessageBuilder2.unpackMessage(encodedResponse);
                    AppLogger.debug(this, "parse sipa mMessage");
                    // For type 1, the status-code field carries the terminal number, saved as the
                    // terminal id only when present.
                    AppLogger.debug(this, "Terminal number is : " + responseMessage.getStatusCode());
                    if (responseMessage.getStatusCode() != null)
                        AppPreferences.getInstance().setTerminalId(responseMessage.getStatusCode());
                    // The date comes from the bill info parsed out of the encrypted-pin field.
                    // sdf.parse only checks that it is valid, and the stored value drops its first
                    // two characters.
                    BillInfo info = IsoMessageBuilder2.parseBillInfo(responseMessage.getEncryptedPin());
                    if (info != null && info.date != null) {
                        AppLogger.debug(LogOnTransaction.this, "logon date is: " + info.date);
                        try {
                            sdf.parse(info.date);
                            DeviceInfo.getInstance().setLogOnDate(info.date.substring(2));
                        } catch (ParseException e) {
                            AppLogger.info("TAG", e.getMessage());
                        }
                    }
                }
                AppLogger.info("****n Received", "length " + encodedResponse.length());
                AppLogger.debug("", "LogOn response code : " + responseMessage.getProcessCode());
                System.out.println("[LogOn] Received Message");
                AppLogger.info("****keys:", "< pinkey= " + (responseMessage.getExpiryDate() != null) + " >< mackey=" + (responseMessage.getFiller() != null) + ">< dpkey=" + (responseMessage.getTerminalId() != null));
                AppLogger.debug(this, "time is : " + responseMessage.getAuthCode() + " date is : " + responseMessage.getRrn());
                // The connection is closed as soon as the reply is parsed, before any key is
                // written, so only one reply is read.
                connection.close();
                // Keys are installed only when both the pin-key field (getExpiryDate) and the
                // MAC-key field (getFiller) are present, as the key log above shows.
                if (responseMessage.getExpiryDate() != null && responseMessage.getFiller() != null) {
                    String mGeneralKeyHex = null;
                    try {
                        // The general key is decrypted with the icon key from preferences. If
                        // decryption throws, mGeneralKeyHex stays null, and that null is what
                        // setGeneralKey and updateMasterKey receive.
                        mGeneralKeyHex = CryptoUtil.decrypt(AppPreferences.getInstance().getIconKey(), "fOafgJrqo2zL0H/uoiVr2dV/WDkgO2SE4iWDTj8qPLeKAb/tCpe014HFT9lCctb4");
                    } catch (GeneralSecurityException e) {
                        e.printStackTrace();
                    }
                    AppPreferences.getInstance().setGeneralKey(mGeneralKeyHex);
                    // updateMasterKey erases the key store before writing, so it runs first and
                    // the pin key is written after it.
                    updateMasterKey(mGeneralKeyHex);
                    updatePinKey(responseMessage.getExpiryDate(), responseMessage.getFiller(), responseMessage.getTerminalId());
                    if (AppPreferences.getInstance().getSwitchType() == 1) {
                        String decrypted = null;
                        try {
                            // The MAC and data keys are decrypted with the general key saved just
                            // above. If the MAC-key step throws, the data key is not updated
                            // either.
                            decrypted = CipherUtil.decrypt(responseMessage.getFiller(), AppPreferences.getInstance().getGeneralKey());
                            AppLogger.debug(this, "decrypted mac key");
                            AppPreferences.getInstance().setMacKey(decrypted);
                            decrypted = CipherUtil.decrypt(responseMessage.getTerminalId(), AppPreferences.getInstance().getGeneralKey());
                            AppLogger.debug(this, "decrypted dp key");
                            AppPreferences.getInstance().setDpKey(decrypted);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                handler.removeCallbacks(timeoutTask);
                // takeListener reads and clears the listener in one synchronized step, so the
                // result is delivered at most once through this path.
                ResultCallback l = takeListener();
                if (l != null) {
                    l.onResult(responseMessage);
                }
            }
        });

        // A close with an error dismisses progress and reports only if the listener is still set.
        socket.setClosedCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    ProgressHelper.getInstance().dismiss();
                    if (listener != null) {
                        listener.onError(ex, ex.getMessage());
                        listener = null;
                        handler.removeCallbacks(timeoutTask);
                    }
                } else System.out.println("[LogOn] Successfully closed connection");
            }
        });
        // An end with an error is reported to a remaining listener; progress is dismissed in
        // either case.
        socket.setEndCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    if (listener != null) {
                        listener.onError(ex, ex.getMessage());
                        listener = null;
                        handler.removeCallbacks(timeoutTask);
                    }
                    ProgressHelper.getInstance().dismiss();
                } else System.out.println("[LogOn] Successfully end connection");
            }
        });

    }


    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // The listener is taken first, so other callbacks see null from then on. An open
            // connection means the reply timed out; otherwise the connect failed.
            ResultCallback l = takeListener();
            if (connection != null && connection.isOpen()) {
                connection.close();
                if (l != null) {
                    l.onError(new TimeoutException(), "Socket Time out exception");
                }
            } else if (l != null) {
                l.onError(new ConnectException(), "Socket connect exception");
            }
            // Stops the default AsyncServer, the one used for connecting here and by the other
            // transaction classes.
            AsyncServer.getDefault().stop();
        }
    };

    private void connect() {
        AsyncServer.getDefault().connectSocket(new InetSocketAddress(host, port), new ConnectCallback() {
            @Override
            public void onConnectCompleted(Exception ex, AsyncSocket socket) {
                LogOnTransaction.this.onConnectCompleted(ex, socket);
            }
        });
    }

    /**
     * Only pinKey is written here. The key slot is 1 for switch type 0 or any unknown type and 2
     * for type 1.
     */
    private void updatePinKey(String pinKey, String macKey, String dpKey) {
        AppLogger.info("*******", "< pinkey= " + (pinKey != null) + " >< mackey=" + (macKey != null) + ">");
        POIHsmManage poiHsmManage = POIHsmManage.getDefault();
        int keyNum;
        if (AppPreferences.getInstance().getSwitchType() == 0) {
            keyNum = 1;
        } else if (AppPreferences.getInstance().getSwitchType() == 1) {
            keyNum = 2;
        } else keyNum = 1;
        AppLogger.debug(this, "key number is : " + keyNum);
        // PinMac is cleared before the write and set again only when PedWriteKey returns 0, so a
        // failed write leaves it false.
        AppPreferences.getInstance().setPinMac(false);
        byte[] pinKeyData = HexUtil.hexStringToBytes(pinKey);
        byte[] macKeyData = HexUtil.hexStringToBytes(macKey);

        int result = poiHsmManage.PedWriteKey(
                new PedKeyInfo(
                        2,
                        1,
                        3,
                        keyNum,
                        0,
                        16,
                        pinKeyData
                ), new PedKcvInfo(0, new byte[5]));
        AppLogger.info("*****", "pin key update result is : " + result);
        if (result == 0) {
            AppPreferences.getInstance().setPinMac(true);
        }
    }

    /**
     * Public and static so it can be called outside a logon. PedErase runs first, so the store
     * holds only this master key after a good write.
     */
    public static void updateMasterKey(String masterKey) {
        POIHsmManage poiHsmManage = POIHsmManage.getDefault();
        poiHsmManage.PedErase();
        int result = poiHsmManage.PedWriteKey(
                new PedKeyInfo(
                        0,
                        0,
                        2,
                        0x01,
                        0,
                        16,
                        KeyUtil.toBytes(masterKey)
                ), new PedKcvInfo(0, new byte[5]));
        // GkeyInserted is cleared first and set only on a result of 0, so it reflects the outcome
        // of this write.
        AppPreferences.getInstance().setGkeyInserted(false);
        AppLogger.debug(LogOnTransaction.class.getName(), "update master key result = " + result);
        if (result == 0) {
            AppPreferences.getInstance().setGkeyInserted(true);
        }
    }


    /**
     * Synchronized so that two callers of this method, such as the data callback and the timeout
     * task, never both receive the listener.
     */
    private synchronized ResultCallback takeListener() {
        ResultCallback l = listener;
        listener = null;
        return l;
    }

    /**
     * Walks a chain of records, each starting with a 4-digit decimal length that is doubled into a
     * count of hex characters covering a 4-character type and its value. The value of the first
     * record whose type decodes to 1 is returned. For example, a leading "0005" gives 10, so the
     * type is at indexes 4 to 8, the value at 8 to 14, and the next record starts at 14. It
     * returns null on a short or inconsistent length, when 4 or fewer characters remain, or on a
     * NumberFormatException.
     */
    private String parseDateField(String date) {
        if (date == null || date.length() < 4) return null;
        try {
            while (date.length() > 4) {
                int tag = Integer.parseInt(date.substring(0, 4));
                tag *= 2;
                if (date.length() < 8 || tag < 4 || 4 + tag > date.length())
                    return null;
                int type = Integer.parseInt(HexUtil.hexPairsToString(date.substring(4, 8)));
                if (type == 1)
                    return HexUtil.hexPairsToString(date.substring(8, 4 + tag));
                else date = date.substring(4 + tag);
            }
        } catch (NumberFormatException e) {
            AppLogger.info("TAG", e.getMessage());
        }
        return null;
    }
}
