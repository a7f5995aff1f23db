/*
 * Performs a log-on exchange: builds the log-on message for the configured switch type, sends it
 * over a new TCP connection and, from the reply, stores the log-on date and installs working keys,
 * plus the terminal id for switch type 1. Key handling goes through the device HSM:
 * updateMasterKey calls PedErase and writes the master key, then updatePinKey writes the PIN key,
 * and for switch type 1 the MAC and data keys are decrypted into preferences. The listener field
 * marks whether the exchange is still open; timeoutTask and the reply handler claim it through the
 * synchronized takeListener, while error callbacks clear it directly. A main-thread timeout armed
 * in the constructor covers connect, write and reply.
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
import app.ui.ProgressHelper;
import callback.ResultCallback;
import crypto.CryptoUtil;
import crypto.CipherUtil;
import device.DeviceInfo;
import exceptions.NoConnectionException;
import exceptions.TimeoutException;
import keys.KeyUtil;
import logging.AppLogger;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.ConnectCallback;
import com.koushikdutta.async.callback.DataCallback;
import pos.message.HexUtil;
import pos.message.IsoMessageBuilder;
import pos.message.IsoMessageBuilder2;
import pos.message.PaymentMessage;
import pos.message.SipaLogOnResponse;

public class LogOnRequest {
    private final String host;
    private final int port;
    private final Handler handler;
    private AsyncSocket socket;
    private String message;
    private ResultCallback listener;
    /**
     * Set once a connected socket is accepted, so a repeated connect callback cannot write the
     * log-on message twice.
     */
    private boolean handshakeDone = false;

    /**
     * Runs on the main-looper thread and closes the socket from there. It claims the listener with
     * takeListener first, so if the reply handler has already claimed it nothing is reported here.
     * An open socket gives TimeoutException, otherwise ConnectException, and the default
     * AsyncServer is stopped in both cases.
     */
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            ResultCallback l = takeListener();
            if (socket != null && socket.isOpen()) {
                socket.close();
                if (l != null) {
                    l.onError(new TimeoutException(), "Socket Time out exception");
                }
            } else {
                if (l != null) {
                    l.onError(new ConnectException(), "Socket connect exception");
                }
            }
            AsyncServer.getDefault().stop();
        }
    };

    public LogOnRequest(String host, int port, ResultCallback listener) {
        AppLogger.debug("", "do SLogOn");
        this.host = host;
        this.port = port;
        this.listener = listener;
        handler = new Handler(Looper.getMainLooper());
        // The timeout is armed before the message is built and the connect started, so a connect
        // that never completes still ends the exchange.
        handler.postDelayed(timeoutTask, AppPreferences.getInstance().getTimeOut());
        message = null;
        // Switch type 0 uses IsoMessageBuilder and 1 uses IsoMessageBuilder2; for any other value
        // message stays null.
        if (AppPreferences.getInstance().getSwitchType() == 0) {
            AppLogger.debug(this, "do s2m logon");
            message = IsoMessageBuilder.buildLogOn();
        } else if (AppPreferences.getInstance().getSwitchType() == 1) {
            AppLogger.debug(this, "do sipa logon");
            message = IsoMessageBuilder2.buildLogOn();
        }
        connect();
    }

    private void handleConnectCompleted(Exception ex, final AsyncSocket socket) {
        AppLogger.debug(this, "LogOn handleConnectCompleted");
        // A null listener means the exchange already ended, for example by timeout, so a late
        // connection is closed and dropped.
        if (listener == null) {
            if (socket != null)
                socket.close();
            return;
        }
        if (ex != null) {
            ex.printStackTrace();
            // ProgressHelper is dismissed before the error is reported; a
            // java.net.ConnectException is reported as NoConnectionException and the timeout is
            // removed.
            ProgressHelper.getInstance().dismiss();
            if (listener != null) {
                listener.onError(ex instanceof java.net.ConnectException ? new NoConnectionException() : ex, ex.getMessage());
                listener = null;
                handler.removeCallbacks(timeoutTask);
            }
            return;
        }
        AppLogger.debug(this, "LogOn onHandshakeCompleted");
        if (listener == null) {
            if (socket != null)
                socket.close();
            return;
        }
        // The guard keeps the message from being written twice if the connect callback fires
        // again.
        if (handshakeDone)
            return;
        handshakeDone = true;
        this.socket = socket;
        AppLogger.info("***** ", "mMessage for log on is:" + message + " - ");
        // A write failure only prints and dismisses ProgressHelper without calling the listener,
        // so the exchange then ends through the timeout or a close or end error.
        Util.writeAll(socket, HexUtil.decodeHexBytes(message), new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    ProgressHelper.getInstance().dismiss();
                    return;
                }
                System.out.println("[LogOn] Successfully wrote mMessage");
            }
        });
        // Each data event is handled as the complete log-on reply. The timeout is cancelled on
        // arrival, and a null listener means the outcome was already delivered.
        socket.setDataCallback(new DataCallback() {
            @Override
            public void onDataAvailable(DataEmitter l, ByteBufferList s) {
                handler.removeCallbacks(timeoutTask);
                if (listener == null)
                    return;
                PaymentMessage iso = null;
                // The formatter expects the 12-digit yyMMddHHmmss layout; it builds the log-on
                // date for switch type 0 and only validates it for switch type 1.
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyMMddHHmmss", Locale.ENGLISH);
                String resString = HexUtil.bytesToHex(s.getAllByteArray());
                if (AppPreferences.getInstance().getSwitchType() == 0) {
                    AppLogger.debug(this, "parse s2m mMessage");
                    iso = IsoMessageBuilder.parseResponse(resString);
                    // The date prefix comes from the length-prefixed entries in branchCode, and
                    // rrn and authCode are appended so the three pieces together fill the
                    // yyMMddHHmmss pattern. A parse failure is only printed and leaves the stored
                    // date unchanged.
                    String dtString = extractDateTime(iso.getBranchCode());
                    if (dtString != null) {
                        dtString = dtString + iso.getRrn() + iso.getAuthCode();
                        try {
                            Date date = dateFormatter.parse(dtString);
                            // The stored value is the Date.toString() text, not the 12-digit
                            // input.
                            DeviceInfo.getInstance().setLogOnDate(date.toString());

                        } catch (ParseException ex) {
                            ex.printStackTrace();
                        }
                    }
                } else if (AppPreferences.getInstance().getSwitchType() == 1) {
                    iso = IsoMessageBuilder2.parseResponse(resString);
                    AppLogger.debug(this, "parse sipa mMessage");
                    AppLogger.debug(this, "Terminal number is : " + iso.getStatusCode());

                    // For switch type 1 the statusCode field of the reply becomes the stored
                    // terminal id when present.
                    if (iso.getStatusCode() != null) {
                        AppPreferences.getInstance().setTerminalId(iso.getStatusCode());
                    }
                    // The encryptedPin field carries the data parsed by parseLogOnResponse. Its
                    // date is stored only if it parses with the formatter, and the first two
                    // characters are dropped, so a 12-character value is stored as its last 10
                    // characters.
                    SipaLogOnResponse response = IsoMessageBuilder2.parseLogOnResponse(iso.getEncryptedPin());

                    if (response != null) {
                        if (response.date != null) {
                            AppLogger.debug(LogOnRequest.this, "logon date is: " + response.date);

                            try {
                                dateFormatter.parse(response.date);
                                DeviceInfo.getInstance().setLogOnDate(response.date.substring(2));
                            } catch (ParseException ex) {
                                AppLogger.info("TAG", ex.getMessage());
                            }
                        }
                    }
                }

                AppLogger.info("****n Received", "length " + resString.length());
                AppLogger.debug("", "LogOn response code : " + iso.getProcessCode());

                System.out.println("[LogOn] Received Message");
                AppLogger.info("****keys:", "< pinkey= " + (iso.getExpiryDate() != null) + " ><" +
                        " mackey=" + (iso.getFiller() != null) + "><" +
                        " dpkey=" + (iso.getTerminalId() != null));
                AppLogger.debug(this, "time is : " + iso.getAuthCode() + " date is : " + iso.getRrn());
                // The connection is closed before any key work begins, so the HSM writes below
                // happen with the socket already released.
                LogOnRequest.this.socket.close();
                String masterK;
                // Keys are installed only when both expiryDate, logged as the PIN key, and filler,
                // logged as the MAC key, are present; otherwise the reply is still reported as a
                // result with no key changes.
                if (iso.getExpiryDate() != null && iso.getFiller() != null) {
                    try {
                        // The master key is decrypted from a fixed ciphertext using the stored
                        // icon key. If decryption throws, masterK is null and that null is what
                        // gets stored and passed to updateMasterKey.
                        masterK = CryptoUtil.decrypt(AppPreferences.getInstance().getIconKey(), "fOawbJpxm1zK5U/kaqVo0cM/JFnoD9AV2sTZDp3wMGwVKe/zVgr641SWF5hXihw4");
                    } catch (GeneralSecurityException e) {
                        e.printStackTrace();
                        masterK = null;
                    }
                    AppPreferences.getInstance().setGeneralKey(masterK);
                    // Order matters: updateMasterKey calls PedErase before writing, so the PIN key
                    // is written after it rather than before, where the erase would remove it.
                    updateMasterKey(masterK);
                    updatePinKey(iso.getExpiryDate(), iso.getFiller(), iso.getTerminalId());
                    // For switch type 1 the MAC and data keys are decrypted with the general key
                    // just stored and saved in preferences. Any failure is only printed, so the
                    // result is still reported.
                    if (AppPreferences.getInstance().getSwitchType() == 1) {
                        try {
                            String macKey = CipherUtil.decrypt(iso.getFiller(), AppPreferences.getInstance().getGeneralKey());
                            AppLogger.debug(this, "mac key decrypted");
                            AppPreferences.getInstance().setMacKey(macKey);

                            String dpKey = CipherUtil.decrypt(iso.getTerminalId(), AppPreferences.getInstance().getGeneralKey());
                            AppLogger.debug(this, "dp key decrypted");
                            AppPreferences.getInstance().setDpKey(dpKey);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // takeListener claims the callback, so nothing is delivered here if timeoutTask
                // already ran and claimed it first.
                handler.removeCallbacks(timeoutTask);
                ResultCallback taken = takeListener();
                if (taken != null) {
                    taken.onResult(iso);
                }
            }
        });
        // A close with an exception dismisses ProgressHelper and reports an error only if the
        // exchange is still open; a clean close only prints.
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
                    return;
                }
                System.out.println("[LogOn] Successfully closed connection");
            }
        });
        // An end-of-stream error is reported if the exchange is still open, and ProgressHelper is
        // dismissed whether or not it was.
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
                    return;
                }
                System.out.println("[LogOn] Successfully end connection");
            }
        });
    }

    /**
     * Writes the PIN key to the HSM slot picked by switch type: 2 for type 1, and 1 for type 0 or
     * any other value. The pinMac preference is cleared first and set to true only when
     * PedWriteKey returns 0, so a failed write leaves it false.
     */
    private void updatePinKey(String pinKey, String macKey, String dataKey) {

        AppLogger.info("*******", "< pinkey= " + (pinKey != null) + " ><" +
                " mackey=" + (macKey != null) + ">");
        POIHsmManage gmT6015emvHsmManager = POIHsmManage.getDefault();
        int keyNumber = 1;
        if (AppPreferences.getInstance().getSwitchType() == 0) {
            keyNumber = 1;
        } else if (AppPreferences.getInstance().getSwitchType() == 1) {
            keyNumber = 2;
        }
        AppLogger.debug(this, "key number is : " + keyNumber);
        AppPreferences.getInstance().setPinMac(false);
        int emvMode = 2;
        int keySystem = 1;
        int keyAlgMode = 3;
        int checkMode = 0;
        int destKeyIndex = 0;
        byte[] key = HexUtil.hexStringToBytes(pinKey);
        byte[] checkData = HexUtil.hexStringToBytes(macKey);
        // checkValue is a zeroed 5-byte buffer passed to PedKcvInfo together with check mode 0.
        byte[] checkValue = new byte[5];
        PedKeyInfo keyInfo = new PedKeyInfo(emvMode, keySystem, keyAlgMode,
                keyNumber, destKeyIndex, 16, key);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(checkMode, checkValue);
        int result = gmT6015emvHsmManager.PedWriteKey(keyInfo, pedKcvInfo);
        AppLogger.info("*****", "pin key update result is : " + result);
        if (result == 0)
            AppPreferences.getInstance().setPinMac(true);
    }

    /**
     * Public and static, so it can be called without a LogOnRequest instance. PedErase runs before
     * the write, so the erase happens even when the write then fails. gkeyInserted is reset to
     * false and becomes true only when PedWriteKey returns 0.
     */
    public static void updateMasterKey(String masterKey) {

        POIHsmManage gmT6015Manager = POIHsmManage.getDefault();
        gmT6015Manager.PedErase();
        int emvMode = 0;
        int keySystem = 0;
        int keyAlgMode = 2;
        int keyNumber = 1;
        int checkMode = 0;
        int destKeyIndex = 0;
        int result = -1;
        // The master key text is converted with KeyUtil.toBytes, unlike the PIN key, which goes
        // through HexUtil.hexStringToBytes.
        byte[] data = KeyUtil.toBytes(masterKey);
        byte[] checkValue = new byte[5];
        PedKeyInfo gmPedKeyInfo = new PedKeyInfo(emvMode, keySystem, keyAlgMode,
                keyNumber, destKeyIndex, 16, data);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(checkMode, checkValue);
        result = gmT6015Manager.PedWriteKey(gmPedKeyInfo, pedKcvInfo);
        AppPreferences.getInstance().setGkeyInserted(false);
        AppLogger.debug(LogOnRequest.class.getName(), "update master key result = " + result);
        if (result == 0)
            AppPreferences.getInstance().setGkeyInserted(true);
    }

    // Walks the length-prefixed entries and returns the value of the one with index 1.
    private String extractDateTime(String s) {
        // With fewer than 4 characters there is no room for a length, so there is nothing to walk.
        if (s == null || s.length() < 4)
            return null;
        try {
            // Each entry is a 4-digit decimal length in bytes, doubled to hex characters, followed
            // by that many hex characters, the first 4 of which hold the index. For example,
            // prefix "0006" gives len 12, so the entry spans characters 4 to 15. The index is read
            // from characters 4 to 7, and for index 1 the value from characters 8 to 15 is
            // converted. For any other index, the walk continues at character 16.
            while (s.length() > 4) {
                if (s.length() < 8)
                    return null;
                int len = Integer.parseInt(s.substring(0, 4));
                len *= 2;
                // A negative length, or one running past the end of the string, stops the walk
                // with null instead of throwing from substring.
                if (len < 0 || 4 + len > s.length())
                    return null;
                int index = Integer.parseInt(HexUtil.hexToArabicString(s.substring(4, 8)));
                if (index == 1) { // index for date-time
                    // An entry shorter than its 2-byte index cannot hold a value.
                    if (len < 4)
                        return null;
                    return HexUtil.hexToArabicString(s.substring(8, 4 + len));
                }
                s = s.substring(4 + len);
            }
        } catch (NumberFormatException ex) {
            return null;
        }
        // Reached when 4 or fewer characters remain without an entry of index 1.
        return null;
    }

    /**
     * Reads and clears listener under the instance lock, so between timeoutTask and the reply
     * handler at most one gets a non-null callback.
     */
    private synchronized ResultCallback takeListener() {
        ResultCallback l = listener;
        listener = null;
        return l;
    }

    /**
     * Starts an asynchronous connect on the shared default AsyncServer; the outcome arrives in
     * handleConnectCompleted.
     */
    private void connect() {
        AsyncServer.getDefault().connectSocket(new InetSocketAddress(host, port), new ConnectCallback() {
            @Override
            public void onConnectCompleted(Exception ex, AsyncSocket conn) {
                handleConnectCompleted(ex, conn);
            }
        });
    }

}
