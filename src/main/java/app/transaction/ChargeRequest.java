/*
 * Sends one charge request built with IsoMessageBuilder2 and, on a valid reply, records the result
 * in the transaction store before passing the reply to the ResultCallback. The constructor posts
 * timeoutTask on the main looper, builds the message and connects. onConnectResult raises the
 * reversal flags in AdviceFlags before writing. The data callback parses the reply, encrypts bill
 * data when there is no reference, updates the last transaction and stores the reply's getCurrency
 * value through setRnn. timeoutTask, onConnectResult and the data callback synchronize on the
 * instance, while the write, close and end callbacks check and clear the callback without that
 * lock.
 */
package app.transaction;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.ConnectException;
import java.net.InetSocketAddress;

import crypto.Encryptor;
import exceptions.InvalidMessageException;
import exceptions.NoConnectionException;
import exceptions.TimeoutException;
import callback.ResultCallback;
import pos.message.BillInfo;
import pos.message.HexUtil;
import pos.message.IsoMessageBuilder;
import pos.message.IsoMessageBuilder2;
import pos.message.PaymentMessage;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.ConnectCallback;
import com.koushikdutta.async.callback.DataCallback;
import app.settings.AppPreferences;
import statusstore.AdviceFlags;
import app.transactions.TransactionQueries;

/**
 * One instance handles one charge. The callback field is cleared after its first report, and later
 * paths check it for null.
 */
public class ChargeRequest {
    private String host;
    private int port;
    private String cardNumber;
    private String amount;
    /**
     * Chooses how the reply is stored: when null, the serial, bill id and encrypted data are
     * updated, and otherwise the reference is recorded.
     */
    private String reference;
    private String merchantId;
    private String terminalId;
    private String message;

    private AsyncSocket connection;
    private ResultCallback callback;
    private Handler handler;
    // Guards against handling the connect result more than once.
    private boolean handling = false;
    // Set once a socket was obtained; decides which error the timeout reports.
    private boolean established = false;


    /**
     * The timer is posted before the switch type is checked.
     */
    public ChargeRequest(String host, int port, String terminalId, String merchantId, String cardNumber,
                         String amount, String reference, ResultCallback callback) {
        this.host = host;
        this.port = port;
        this.terminalId = terminalId;
        this.merchantId = merchantId;
        this.cardNumber = cardNumber;
        this.amount = amount;
        this.reference = reference;
        this.callback = callback;
        this.handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(timeoutTask, AppPreferences.getInstance().getTimeOut());
        switch (AppPreferences.getInstance().getSwitchType()) {
            // Type 0 returns here after the timer was posted, without building or connecting.
            // Because established stays false, the timer later reports a ConnectException.
            case 0:
                return;
            case 1:
                message = IsoMessageBuilder2.buildChargeRequest(cardNumber, terminalId, merchantId, amount, reference, false);
                break;
            default:
                message = null;
                break;
        }

        Log.e("***** ", "Charge mMessage built");
        Log.e("***** ", "Charge mMessage length is :" + message.length());
        connect();
    }

    /**
     * Holds the instance lock while choosing and reporting, so it cannot interleave with
     * onConnectResult or the data callback. The established flag decides which error is reported.
     */
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            synchronized (ChargeRequest.this) {
                if (established) {
                    if (connection != null) {
                        connection.close();
                    }
                    if (callback != null) {
                        callback.onError(new TimeoutException(), "Socket Time out exception");
                        callback = null;
                    }
                } else {
                    if (callback != null) {
                        callback.onError(new ConnectException(), "Socket connect exception");
                        callback = null;
                    }

                }
            }
            // Runs outside the lock and stops the shared default AsyncServer even when nothing was
            // reported.
            AsyncServer.getDefault().stop();
        }
    };

    /**
     * Synchronized, so it cannot run alongside timeoutTask. A cleared callback closes the late
     * socket, a connect error is reported, and only the first call goes on to write.
     */
    private synchronized void onConnectResult(Exception ex, final AsyncSocket conn) {


        if (callback == null) {
            if (conn != null)
                conn.close();
            return;
        }
        if (ex != null) {
            ex.printStackTrace();
            if (callback != null) {
                // Only ConnectException is mapped to NoConnectionException.
                callback.onError(ex instanceof java.net.ConnectException ? new NoConnectionException() : ex, ex.getMessage());
                callback = null;
                handler.removeCallbacks(timeoutTask);
            }
            return;
        }

        if (handling)
            return;
        handling = true;


        this.connection = conn;
        // From this point a timeout reports TimeoutException and closes the socket.
        established = true;
        // A missing socket with no exception is reported as NoConnectionException with an empty
        // message.
        if (conn == null && callback != null) {
            callback.onError(new NoConnectionException(), "");
            callback = null;
            handler.removeCallbacks(timeoutTask);
            return;
        }
        // Both flags are set before any byte is written, so they are already set if the write, the
        // reply or the timeout later fails.
        AdviceFlags.setNeedReversal(true);
        AdviceFlags.setNeedReversalPrint(true);
        Util.writeAll(conn, HexUtil.decodeHexBytes(message), new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    if (callback != null) {
                        callback.onError(ex, ex.getMessage());
                        callback = null;
                        handler.removeCallbacks(timeoutTask);
                    }
                } else
                    System.out.println("[Charge] Successfully wrote mMessage");
            }
        });
        // Synchronized on the instance. The try block's finally closes the connection on every
        // exit, including the early return when the callback is already cleared.
        conn.setDataCallback(new DataCallback() {
            @Override
            public void onDataAvailable(DataEmitter channel, ByteBufferList p) {
                synchronized (ChargeRequest.this) {
                try {
                    // Removing the timer first keeps it from firing once a reply has arrived, even
                    // one that is rejected.
                    handler.removeCallbacks(timeoutTask);
                    if (callback == null) {
                        return;
                    }

                    PaymentMessage resMessage = null;
                    BillInfo mBillInfo = null;
                    byte[] buffData = p.getAllByteArray();
                    String receivedMessage = HexUtil.bytesToHex(buffData);
                    Log.e("****n Charge Received", receivedMessage);
                    System.out.println("[Charge] Received Message " + receivedMessage);
                    // Type 0 parses directly. Type 1 verifies, then unpacks, and reads bill info
                    // from the reply's getEncryptedPin field.
                    switch (AppPreferences.getInstance().getSwitchType()) {
                        case 0:
                            resMessage = IsoMessageBuilder.parseMessage(receivedMessage);
                            break;
                        case 1:
                            if (IsoMessageBuilder2.verifyMessage(receivedMessage)) {
                                resMessage = IsoMessageBuilder2.unpackMessage(receivedMessage);
                                // Copies the request's terminal id onto the reply object before it
                                // is handed out.
                                resMessage.terminalId = terminalId;
                                mBillInfo = IsoMessageBuilder2.parseBillInfo(resMessage.getEncryptedPin());
                            } else {
                                if (callback != null) {
                                    handler.removeCallbacks(timeoutTask);
                                    callback.onError(new InvalidMessageException(), "message is not valid");
                                    callback = null;
                                }
                                return;
                            }
                            break;
                    }
                    Log.e("****", "Charge response code is: " + resMessage.getProcessCode() + " rnn is:" +
                            resMessage.getCurrency());
                    String encryptedPin = null;
                    // Encryption runs only for requests without a reference whose reply yielded
                    // bill info with plainData. The plainData is encrypted with the DP key from
                    // AppPreferences and turned into a string with hexPairsToString.
                    if (reference == null && mBillInfo != null && mBillInfo.plainData != null) {
                        encryptedPin = HexUtil
                                .hexPairsToString(Encryptor.encrypt(mBillInfo.plainData,
                                        AppPreferences.getInstance().getDpKey()));
                    }
                    if (callback != null) {
                        handler.removeCallbacks(timeoutTask);
                        // Both branches update the row given by getLastTransactionId with the
                        // reply's getCurrency value and the fixed codes "R" and "199". Only the
                        // reference-free branch adds the bill id and the encrypted value.
                        if (reference == null)
                            TransactionQueries.updateChargeSerialAndRrn(ir.co.meldavo.pos.model.Application.getContext(),
                                    AppPreferences.getInstance().getLastTransactionId(), resMessage.getCurrency(),
                                    mBillInfo != null ? mBillInfo.billId : null, "R", "199", encryptedPin);
                        else {
                            TransactionQueries.updateRrnRevSetResponse(ir.co.meldavo.pos.model.Application.getContext(),
                                    AppPreferences.getInstance().getLastTransactionId(), resMessage.getCurrency(), "R", "199", reference);
                        }
                        // Stored before onResult, so the callback already sees the new value in
                        // AppPreferences.
                        AppPreferences.getInstance().setRnn(resMessage.getCurrency());
                        callback.onResult(resMessage);
                        callback = null;
                    }
                } catch (Exception ex) {
                    if (callback != null) {
                        handler.removeCallbacks(timeoutTask);
                        callback.onError(ex, ex.getMessage());
                        callback = null;
                        handler.removeCallbacks(timeoutTask);
                    }
                } finally {
                    // Runs on every exit from the try block, so the socket is closed whether a
                    // result, an error or nothing was reported.
                    connection.close();
                }
                }

            }
        });
        conn.setClosedCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    if (callback != null) {
                        callback.onError(ex, ex.getMessage());
                        callback = null;
                        handler.removeCallbacks(timeoutTask);
                    }
                } else
                    System.out.println("[Charge] Successfully closed connection");
            }
        });
        conn.setEndCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    if (callback != null) {
                        callback.onError(ex, ex.getMessage());
                        callback = null;
                        handler.removeCallbacks(timeoutTask);
                    }
                    // Runs even when the callback was already cleared. An end caused by
                    // TimeoutException marks the last transaction with the fixed codes "R" and
                    // "191" and null payment fields.
                    if (ex instanceof TimeoutException) {
                        TransactionQueries.updateBillPaymentAndResponse(ir.co.meldavo.pos.model.Application.getContext(),
                                AppPreferences.getInstance().getLastTransactionId(), null, null, null, null, "R", "191");
                    }
                } else
                    System.out.println("[Charge] Successfully end connection");
            }
        });


    }

    /**
     * Connects asynchronously and hands both outcomes to the synchronized onConnectResult.
     */
    private void connect() {
        AsyncServer.getDefault().connectSocket(new InetSocketAddress(this.host, this.port), new ConnectCallback() {
            @Override
            public void onConnectCompleted(Exception ex, final AsyncSocket conn) {
                onConnectResult(ex, conn);
            }
        });
    }


}
