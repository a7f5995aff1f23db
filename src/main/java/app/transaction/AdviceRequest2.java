/*
 * Builds one advice message when constructed, connects to host and port through the default
 * AsyncServer, writes the message and hands the first parsed reply or failure to the
 * ResultCallback. The constructor schedules timeoutTask on the main looper, builds the hex message
 * from the switch type in AppPreferences and then calls connect. The connect result goes to
 * onConnectResult, which stores the socket, starts the write and installs the data, close and end
 * callbacks. The switch type is read again when the reply is parsed, so the request and the reply
 * use the same builder only while that setting stays the same.
 */
package app.transaction;

import android.os.Handler;
import android.os.Looper;

import java.net.ConnectException;
import java.net.InetSocketAddress;

import exceptions.NoConnectionException;
import exceptions.InvalidMessageException;
import exceptions.TimeoutException;
import callback.ResultCallback;
import logging.AppLogger;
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

/**
 * Runs one advice request per instance, starting from the constructor. The callback receives at
 * most one outcome, because each reporting path takes and clears it under a lock first. Its timeout judges the
 * state by whether the connection is open, not by a flag.
 */
public class AdviceRequest2 {
    private String host;
    private int port;
    private String cardNumber;
    private String amount;
    /**
     * Passed unchanged to whichever builder the switch type selects.
     */
    private int sequence;
    /**
     * Hex string of the request. onConnectResult decodes it to bytes just before writing.
     */
    private String message;
    private String reference;

    /**
     * Stays null until a socket is obtained. timeoutTask reads its open state to choose between a
     * timeout and a connect error.
     */
    private AsyncSocket connection;
    private ResultCallback callback;
    /**
     * Bound to the main looper, so timeoutTask runs on the main thread whatever thread the socket
     * callbacks use.
     */
    private Handler handler;

    // Guards against handling the connect result more than once.
    private boolean handling = false;


    /**
     * The timer is posted before the message is built and before connecting, so its delay covers
     * connecting, writing and waiting for the reply. merchantId and terminalId are used only by
     * switch type 1.
     */
    public AdviceRequest2(String host, int port, String cardNumber, String merchantId, String terminalId, String amount,
                          String reference, int seq, final ResultCallback callback) {
        this.host = host;
        this.port = port;
        this.callback = callback;
        this.cardNumber = cardNumber;
        this.amount = amount;
        this.reference = reference;
        this.sequence = seq;
        handler = new Handler(Looper.getMainLooper());
        // Handler.postDelayed takes milliseconds, so getTimeOut is read as a delay in
        // milliseconds.
        handler.postDelayed(timeoutTask, AppPreferences.getInstance().getTimeOut());
        // Switch type 0 builds with IsoMessageBuilder and type 1 with IsoMessageBuilder2. Any
        // other value leaves the message null.
        switch (AppPreferences.getInstance().getSwitchType()) {
            case 0:
                message = IsoMessageBuilder.buildFinancialRequest(cardNumber, cardNumber, amount, reference, seq);
                break;
            case 1:
                message = IsoMessageBuilder2.buildAdviceWithPayment(cardNumber, merchantId, terminalId
                        , amount, reference, this.sequence);
                break;
            default:
                message = null;
                break;
        }
        AppLogger.debug(this, "xxx advice mMessage length is:" + message.length());

        // Called last because onConnectResult writes the message, which must already be set.
        connect();
    }


    /**
     * Runs only if no path has removed it first. An open connection means the socket was obtained,
     * so a TimeoutException is reported. Otherwise the request never connected and a
     * ConnectException is reported. Either report goes through takeCallback, so it is skipped when
     * an outcome was already delivered.
     */
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            AppLogger.log(AdviceRequest2.this, "purchase time out : " +
                    " , mISocketListener : " + callback, "SAdvice");
            if (connection != null && connection.isOpen()) {
                connection.close();
                ResultCallback cb = takeCallback();
                if (cb != null) {
                    cb.onError(new TimeoutException(), "Socket Time out exception");
                }
            } else {
                ResultCallback cb = takeCallback();
                if (cb != null) {
                    cb.onError(new ConnectException(), "Socket connect exception");
                }
            }
            // Stops the shared default AsyncServer even when the callback had already been taken.
            AsyncServer.getDefault().stop();

        }
    };

    /**
     * Handles the connect outcome in order. First, a callback that is already gone means an
     * outcome was reported, so a late socket is closed. Next, a connect error is reported. Last,
     * the socket is used only once.
     */
    private void onConnectResult(Exception ex, final AsyncSocket conn) {

        AppLogger.log(AdviceRequest2.this, "handleConnectCompleted",
                "SAdvice");

        // Happens when timeoutTask, for example, took the callback while the connect was still
        // pending.
        if (callback == null) {
            if (conn != null)
                conn.close();
            return;
        }
        if (ex != null) {
            ex.printStackTrace();
            ResultCallback cb = takeCallback();
            if (cb != null) {
                // Only java.net.ConnectException is turned into NoConnectionException. Other
                // exceptions pass through with their own message.
                cb.onError(ex instanceof java.net.ConnectException ? new NoConnectionException() : ex, ex.getMessage());
                // The timer is cancelled only when this path did the reporting, because otherwise
                // it has already fired.
                handler.removeCallbacks(timeoutTask);
            }
            return;
        }

        if (handling)
            return;

        handling = true;
        // Storing the socket here makes a later timeout report TimeoutException instead of a
        // connect error.
        this.connection = conn;

        // The completion callback reports write failures only. A successful write just logs, and
        // the reply arrives through the data callback.
        Util.writeAll(conn, HexUtil.decodeHexBytes(message), new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    ResultCallback cb = takeCallback();
                    if (cb != null) {
                        cb.onError(ex, ex.getMessage());
                        handler.removeCallbacks(timeoutTask);
                    }
                } else {
                    System.out.println("[Advice] Successfully wrote mMessage");
                    AppLogger.log(AdviceRequest2.this, "[Advice] Successfully wrote mMessage",
                            "SAdvice");
                }
            }

        });
        // Each delivered buffer is treated as one complete reply and is hex-encoded before it is
        // parsed.
        conn.setDataCallback(new DataCallback() {
            @Override
            public void onDataAvailable(DataEmitter channel, ByteBufferList buffer) {
                // Cancelled before the callback check, so the timer cannot fire after any data
                // arrives.
                handler.removeCallbacks(timeoutTask);
                if (callback == null)
                    return;
                PaymentMessage resMessage = null;
                byte[] buffData = buffer.getAllByteArray();
                String receivedMessage = HexUtil.bytesToHex(buffData);
                // Type 0 parses without checking. Every other value verifies with
                // IsoMessageBuilder2 before unpacking.
                switch (AppPreferences.getInstance().getSwitchType()) {
                    case 0:
                        resMessage = IsoMessageBuilder.parseMessage(receivedMessage);
                        break;
                    default:
                        if (IsoMessageBuilder2.verifyMessage(receivedMessage))
                            resMessage = IsoMessageBuilder2.unpackMessage(receivedMessage);
                        else {
                            // A reply that fails verification is reported as
                            // InvalidMessageException, and the socket is closed without parsing.
                            ResultCallback cb = takeCallback();
                            if (cb != null) {
                                AppLogger.log(AdviceRequest2.this, "advice message not valid",
                                        "SAdvice");
                                handler.removeCallbacks(timeoutTask);
                                cb.onError(new InvalidMessageException(), "message is not valid");
                            }
                            connection.close();
                            return;

                        }
                }
                System.out.println("[Advice] Received Message " + receivedMessage);

                AppLogger.debug("****n Received Advice", "rnn is " + resMessage.getCurrency() + " responsecode="
                        + resMessage.getProcessCode());
                AppLogger.log(AdviceRequest2.this, "advice response code: " + resMessage.getProcessCode(),
                        "SAdvice");
                // The socket is closed and the timer removed before the result is handed out.
                connection.close();
                handler.removeCallbacks(timeoutTask);
                ResultCallback cb = takeCallback();
                if (cb != null) {
                    cb.onResult(resMessage);
                }

            }


        });

        // Only a close that carries an exception is reported. A normal close just prints.
        conn.setClosedCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    ResultCallback cb = takeCallback();
                    if (cb != null) {
                        cb.onError(ex, ex.getMessage());
                        handler.removeCallbacks(timeoutTask);
                    }
                } else
                    System.out.println("[Advice] Successfully closed connection");
            }
        });

        // An end with an exception is reported like a write failure. A clean end only logs.
        conn.setEndCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    ResultCallback cb = takeCallback();
                    if (cb != null) {
                        cb.onError(ex, ex.getMessage());
                        handler.removeCallbacks(timeoutTask);
                    }

                } else {
                    System.out.println("[Advice] Successfully end connection");
                    AppLogger.log(AdviceRequest2.this, "[Advice] Successfully end connection",
                            "SAdvice");
                }
            }

        });

    }

    /**
     * Synchronized on the instance, so when the timeout and a socket callback race, only the first
     * caller gets the callback. For example, if the data arrives first it receives the callback
     * and the later timeout receives null and reports nothing.
     */
    private synchronized ResultCallback takeCallback() {
        ResultCallback cb = callback;
        callback = null;
        return cb;
    }

    /**
     * Starts an asynchronous connect. Success and failure both arrive in onConnectResult with
     * either an exception or a socket.
     */
    private void connect() {
        AppLogger.log(AdviceRequest2.this, "setup", "SAdvice");
        AsyncServer.getDefault().connectSocket(new InetSocketAddress(this.host, this.port), new ConnectCallback() {
            @Override
            public void onConnectCompleted(Exception ex, final AsyncSocket conn) {
                onConnectResult(ex, conn);
            }
        });
    }

}
