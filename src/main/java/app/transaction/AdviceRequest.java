/*
 * Sends one financial message built from the amount, rrn and receipt text over a new TCP
 * connection and hands the parsed reply, or an error, to a ResultCallback. The constructor arms a
 * main-thread timeout, builds the hex message with the builder chosen by the switch type
 * preference and starts the connect. handleConnectCompleted then writes the bytes and installs
 * data, close and end callbacks on the socket. The listener field is the shared completion marker:
 * every path that reports a result or an error sets it to null, so later callbacks that find it
 * null do nothing.
 */
package app.transaction;

import android.os.Handler;
import android.os.Looper;

import app.settings.AppPreferences;
import callback.ResultCallback;
import exceptions.NoConnectionException;
import exceptions.InvalidMessageException;
import exceptions.TimeoutException;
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

import java.net.ConnectException;
import java.net.InetSocketAddress;

public class AdviceRequest {

    /**
     * Bound to the main looper, so timeoutTask runs on the main thread while the socket callbacks
     * arrive on the AsyncServer thread.
     */
    private final Handler handler;
    private AsyncSocket socket;
    private String message;
    private ResultCallback listener;
    private String host;
    private int port;
    /**
     * Set once a connected socket is accepted, so a repeated connect callback cannot write the
     * message a second time or replace the stored socket.
     */
    private boolean handshakeDone = false;
    private String amount;
    private String rrn;
    private String receiptText;
    private int txType;

    /**
     * Fires after the preference timeout unless removed first. It posts its work onto the
     * AsyncServer thread before touching the socket. An open socket means the connection was made
     * but no reply came in time and is reported as TimeoutException; otherwise the connection
     * never came up and ConnectException is reported. The listener is cleared so later socket
     * callbacks stay silent, and the default AsyncServer is stopped afterwards.
     */
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            AppLogger.log(AdviceRequest.this, "purchase time out : " +
                    " , mISocketListener : " + String.valueOf(listener), "SAdvice");
            AsyncServer.getDefault().post(new Runnable() {
                @Override
                public void run() {
                    if (socket != null && socket.isOpen()) {
                        socket.close();
                        if (listener != null) {
                            listener.onError(new TimeoutException(), "Socket Time out exception");
                            listener = null;
                        }
                    } else {
                        if (listener != null) {
                            listener.onError(new ConnectException(), "Socket connect exception");
                            listener = null;
                        }
                    }
                    AsyncServer.getDefault().stop();
                }
            });
        }
    };

    public AdviceRequest(String host, int port, String amount,
                         String rrn, String receiptText, int txType, ResultCallback listener) {
        this.host = host;
        this.port = port;
        this.listener = listener;
        this.amount = amount;
        this.rrn = rrn;
        this.receiptText = receiptText;
        this.txType = txType;
        handler = new Handler(Looper.getMainLooper());
        // The timeout is armed before the message is built or the connect started, so it covers
        // the whole exchange, including a connect that never completes.
        handler.postDelayed(timeoutTask, AppPreferences.getInstance().getTimeOut());
        int switchType = AppPreferences.getInstance().getSwitchType();
        message = null;
        // Switch type 0 selects IsoMessageBuilder and 1 selects IsoMessageBuilder2; in both the
        // amount is passed as both of the first two arguments.
        if (switchType == 0) {
            message = IsoMessageBuilder.buildFinancialRequest(amount, amount,
                    rrn, receiptText, txType);
        } else if (switchType == 1) {
            message = IsoMessageBuilder2.buildFinancialRequest(amount, amount, rrn, receiptText, txType);
        }
        AppLogger.info(this, "advice mMessage is:" + message + " and length is:" + message.length());
        connect();
    }

    private void handleConnectCompleted(Exception ex, final AsyncSocket socket) {
        AppLogger.log(this, "handleConnectCompleted", "SAdvice");

        // A null listener means the exchange has already ended, for example by timeout, so a
        // connection that arrives late is closed and dropped.
        if (listener == null) {
            if (socket != null)
                socket.close();
            return;
        }

        if (ex != null) {
            ex.printStackTrace();
            if (listener != null) {
                // A java.net.ConnectException from the connect attempt is reported as
                // NoConnectionException; any other failure is passed through unchanged. The
                // timeout is removed so it cannot report a second time.
                listener.onError(ex instanceof java.net.ConnectException ? new NoConnectionException() : ex, ex.getMessage());
                listener = null;
                handler.removeCallbacks(timeoutTask);
            }
            return;
        }
        if (handshakeDone) {
            return;
        }
        handshakeDone = true;
        this.socket = socket;

        // The message is kept as a hex string and decoded to raw bytes for writing. A write
        // failure ends the exchange with an error, while success only logs and leaves the exchange
        // waiting for data.
        Util.writeAll(socket, HexUtil.decodeHexBytes(message), new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    if (listener != null) {
                        listener.onError(ex, ex.getMessage());
                        listener = null;
                        handler.removeCallbacks(timeoutTask);
                    }
                    return;
                }
                System.out.println("[Advice] Successfully wrote mMessage");
                AppLogger.log(AdviceRequest.this, "[Advice] Successfully wrote mMessage", "SAdvice");

            }
        });
        // Each data event is handled as a complete reply: the bytes are hex-encoded, parsed,
        // logged and reported, and the listener is cleared so any later chunk returns at the null
        // check.
        socket.setDataCallback(new DataCallback() {
            @Override
            public void onDataAvailable(DataEmitter l, ByteBufferList s) {
                // The timeout is cancelled as soon as any bytes arrive, before the listener check,
                // so even a late chunk after completion removes it.
                handler.removeCallbacks(timeoutTask);
                if (listener == null)
                    return;
                PaymentMessage message = null;
                String responseString = HexUtil.bytesToHex(s.getAllByteArray());

                // Any switch type other than 0 takes the IsoMessageBuilder2 path, which checks the
                // reply with isValidResponse before parsing; an invalid reply is reported as
                // InvalidMessageException and the socket is closed.
                if (AppPreferences.getInstance().getSwitchType() == 0) {
                    message = IsoMessageBuilder.parseResponse(responseString);
                } else {
                    if (!IsoMessageBuilder2.isValidResponse(responseString)) {
                        if (listener != null) {
                            AppLogger.log(AdviceRequest.this, "advice message not valid", "SAdvice");
                            handler.removeCallbacks(timeoutTask);
                            listener.onError(new InvalidMessageException(), "message is not valid");
                            listener = null;
                        }
                        socket.close();
                        return;
                    }
                    message = IsoMessageBuilder2.parseResponse(responseString);
                }

                System.out.println("[Advice] Received Message " + responseString);
                AppLogger.info("****n Received Advice", "rnn is " + message.getCurrency() +
                        " responsecode=" + message.getProcessCode());
                AppLogger.log(AdviceRequest.this, "advice response code: " + message.getProcessCode(), "SAdvice");
                // The socket is closed and the timeout removed before the listener is called, so
                // the result is delivered after the connection is released.
                socket.close();
                handler.removeCallbacks(timeoutTask);
                if (listener != null) {
                    listener.onResult(message);
                    listener = null;
                }
            }

        });
        // A close carrying an exception reports an error only if no outcome was delivered yet; a
        // normal close, including the one made after a result, only prints.
        socket.setClosedCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    if (listener != null) {
                        listener.onError(ex, ex.getMessage());
                        listener = null;
                        handler.removeCallbacks(timeoutTask);
                    }
                    return;
                }
                System.out.println("[Advice] Successfully closed connection");
            }
        });
        // An end of stream with an exception is reported the same way as a close error; a clean
        // end only logs.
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
                    return;
                }
                System.out.println("[Advice] Successfully end connection");
                AppLogger.log(AdviceRequest.this, "[Advice] Successfully end connection", "SAdvice");
            }
        });
    }

    /**
     * Starts an asynchronous connect on the shared default AsyncServer; the outcome, success or
     * failure, arrives in handleConnectCompleted.
     */
    private void connect() {
        AppLogger.log(this, "setup", "SAdvice");
        AsyncServer.getDefault().connectSocket(new InetSocketAddress(host, port), new ConnectCallback() {
            @Override
            public void onConnectCompleted(Exception ex, AsyncSocket conn) {
                AdviceRequest.this.handleConnectCompleted(ex, conn);
            }
        });
    }
}
