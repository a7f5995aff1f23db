/*
 * Sends an inquiry request for a terminal and merchant id over an AndroidAsync socket and reports
 * the parsed reply or an error once through a ResultCallback. The constructor posts a main-looper
 * timeout, builds the request only for switch type 1, and connects. The connect callback writes
 * the hex-decoded request and installs data, closed and end handlers. Each reporting path clears
 * callback after use, and the timeout task checks whether the socket is open to tell a stalled
 * exchange from a failed connect. A successful reply updates no stored state; it is only logged
 * and passed to onResult.
 */
package app.transaction;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.ConnectCallback;
import com.koushikdutta.async.callback.DataCallback;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ir.co.meldavo.pos.model.Application;

import java.net.ConnectException;
import java.net.InetSocketAddress;

import exceptions.NoConnectionException;
import exceptions.TimeoutException;
import callback.ResultCallback;
import logging.AppLogger;
import app.settings.AppPreferences;
import app.transactions.TransactionQueries;
import pos.message.HexUtil;
import pos.message.IsoMessageBuilder;
import pos.message.IsoMessageBuilder2;
import pos.message.PaymentMessage;

public class QabzQuery {
    private String host;
    private int port;
    private String terminalId;
    private String merchantId;
    private String message;
    private AsyncSocket connection;
    private ResultCallback callback;
    /**
     * Set on the first error-free connect completion so that a repeated completion does not write
     * the request or install the handlers twice.
     */
    private boolean connectHandled = false;
    private Handler handler;

    /**
     * The timeout is posted first and is cancelled again if no message can be built.
     */
    public QabzQuery(String host, int port, String terminalId, String merchantId, ResultCallback callback) {
        this.host = host;
        this.port = port;
        this.terminalId = terminalId;
        this.merchantId = merchantId;
        this.callback = callback;
        this.handler = new Handler(Looper.getMainLooper());
        this.handler.postDelayed(this.timeoutTask, AppPreferences.getInstance().getTimeOut());
        message = null;

        int switchType = AppPreferences.getInstance().getSwitchType();
        if (switchType == 0) {

        } else if (switchType == 1) {
            message = IsoMessageBuilder2.buildInquiryRequest(terminalId, merchantId);
        }


        // Switch type 0, or any value other than 1, leaves message null. The constructor then
        // cancels the timeout and reports IllegalStateException with empty text, and no socket is
        // opened.
        if (message == null) {
            this.handler.removeCallbacks(this.timeoutTask);
            if (callback != null) {
                callback.onError(new IllegalStateException(), "");
                callback = null;
            }
            return;
        }

        Log.e("***** ", "Qabz Query mMessage is :" + message);
        Log.e("***** ", "Qabz Query mMessage length is :" + message.length());
        connect();
    }

    private void connect() {
        AsyncServer.getDefault().connectSocket(new InetSocketAddress(host, port), new ConnectCallback() {
            @Override
            public void onConnectCompleted(Exception ex, AsyncSocket conn) {
                handleConnectCompleted(ex, conn);
            }
        });
    }

    /**
     * Works through the connect result in order. A null callback means the request has already
     * reported, so a late socket is closed. Next an error is reported, then a repeated completion
     * is ignored, and otherwise the socket is stored and used.
     */
    private void handleConnectCompleted(Exception error, final AsyncSocket connection) {
        if (callback == null) {
            if (connection != null)
                connection.close();
            return;
        }
        if (error != null) {
            error.printStackTrace();
            if (callback != null) {
                // A java.net.ConnectException becomes NoConnectionException; other errors are
                // passed through unchanged.
                callback.onError(error instanceof java.net.ConnectException ? new NoConnectionException() : error, error.getMessage());
                callback = null;
                this.handler.removeCallbacks(this.timeoutTask);

            }

            return;
        }

        if (connectHandled) {
            return;
        }

        connectHandled = true;
        this.connection = connection;

        if (connection == null) {
            if (callback != null) {
                callback.onError(new NoConnectionException(), "");
                callback = null;
                this.handler.removeCallbacks(this.timeoutTask);
            }
            return;
        }

        // The hex request is decoded to bytes and written in full. Only a write failure is
        // reported here; the result comes from the data callback.
        Util.writeAll(connection, HexUtil.decodeHexBytes(message), new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    if (callback != null) {
                        callback.onError(ex, ex.getMessage());
                        callback = null;
                    }
                    handler.removeCallbacks(timeoutTask);


                    return;
                }

                System.out.println("[Qabz Query] Successfully wrote mMessage");
            }
        });

        connection.setDataCallback(new DataCallback() {
            @Override
            public void onDataAvailable(DataEmitter sck, ByteBufferList bb) {
                // Any incoming data cancels the timeout, and this happens before the null-callback
                // check.
                handler.removeCallbacks(timeoutTask);
                if (callback == null) {
                    return;
                }
                String result = HexUtil.bytesToHex(bb.getAllByteArray());
                AppLogger.error("Qabz Query Received", result);
                PaymentMessage paymentMessage = null;
                int switchType = AppPreferences.getInstance().getSwitchType();
                // Parse failures are only printed, so both a thrown parse error and an unknown
                // switch type end with paymentMessage null.
                try {
                    if (switchType == 0) {
                        paymentMessage = IsoMessageBuilder.parseMessage(result);
                    } else if (switchType == 1) {
                        // For switch type 1 the reply is unpacked directly, with no verifyMessage
                        // step before it.
                        paymentMessage = IsoMessageBuilder2.unpackMessage(result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This path closes the socket itself because it returns before the close further
                // down.
                if (paymentMessage == null) {
                    callback.onError(new IllegalStateException(), "");
                    callback = null;
                    QabzQuery.this.connection.close();
                    return;
                }



                System.out.println("[Qabz Query] Received Message " + result);

                Log.e("****", "qabz query response code is: " + paymentMessage.getProcessCode() + " rnn is:" + paymentMessage.getCurrency());

                // On success the socket is closed and the timeout is removed before onResult, so
                // the caller's handler runs after the exchange has been torn down.
                QabzQuery.this.connection.close();
                handler.removeCallbacks(timeoutTask);
                if (callback != null) {
                    callback.onResult(paymentMessage);
                    callback = null;
                }

            }
        });

        // A close with an error reports that error once; a normal close only logs.
        connection.setClosedCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    if (callback != null) {
                        callback.onError(ex, ex.getMessage());
                        callback = null;
                        handler.removeCallbacks(timeoutTask);

                    }

                    return;
                }

                System.out.println("[Qabz Query] Successfully closed connection");

            }
        });

        connection.setEndCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                // An end with an error is reported if callback is still set. A TimeoutException
                // also writes "R" and "191" to the last transaction's record, whether or not
                // callback was still set.
                if (ex != null) {
                    ex.printStackTrace();
                    if (callback != null) {
                        callback.onError(ex, ex.getMessage());
                        callback = null;
                        handler.removeCallbacks(timeoutTask);

                    }
                    if (ex instanceof TimeoutException) {
                        TransactionQueries.updateBillPaymentAndResponse(
                                Application.getContext(),
                                AppPreferences.getInstance().getLastTransactionId(),
                                null, null, null, null,
                                "R",
                                "191");
                    }

                    return;
                }

                System.out.println("[Qabz Query] Successfully end connection");

            }
        });
    }

    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // Instead of a flag, the timeout uses connection.isOpen(). A stored socket that is
            // still open counts as a stalled exchange. Anything else, whether no socket yet or one
            // already closed, is reported as ConnectException.
            if (connection != null && connection.isOpen()) {
                connection.close();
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

            // The default AsyncServer is stopped on both branches.
            AsyncServer.getDefault().stop();
        }
    };
}
