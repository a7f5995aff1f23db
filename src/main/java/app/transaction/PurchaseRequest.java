/*
 * Sends a batch sale for a terminal id, amount, reference number and item list, optionally built
 * around an earlier message, over a new TCP connection, and delivers the parsed reply or an error
 * to a ResultCallback. Constructors arm a main-thread timeout, build the hex message with
 * IsoMessageBuilder or IsoMessageBuilder2 by switch type and connect. handleConnectCompleted then
 * raises the reversal flags, writes the message and installs data, close and end callbacks. On a
 * reply the rrn is saved to preferences and the record for the last transaction id is updated
 * before the listener is called. Each reporting path clears the listener, so callbacks that find
 * it null do nothing.
 */
package app.transaction;

import android.os.Handler;
import android.os.Looper;

import app.db.Account;
import app.settings.AppPreferences;
import app.transactions.TransactionQueries;
import callback.ResultCallback;
import exceptions.InvalidMessageException;
import exceptions.NoConnectionException;
import exceptions.TimeoutException;
import ir.co.meldavo.pos.model.Application;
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
import statusstore.AdviceFlags;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.util.ArrayList;

public class PurchaseRequest {

    private final Handler handler;
    private String host;
    private int port;
    private String amount;
    private String referenceNo;
    private ResultCallback listener;
    private AsyncSocket socket;
    /**
     * When non-null, the buildBatchSaleWithData variants are used instead of buildBatchSale.
     */
    private String originalMessage = null;
    private boolean includesItems = false;
    private ArrayList<Account> items = null;
    private boolean handshakeSent = false;
    private boolean isBusy = false;
    /**
     * Set when the connection is accepted; timeoutTask uses it to tell a reply that never came
     * from a connection that never came up.
     */
    private boolean socketConnected = false;
    private String message;
    private String terminalId;
    /**
     * Runs on the main-looper thread and closes the socket from there when connected. A
     * TimeoutException is reported after connecting and a ConnectException before. The listener is
     * cleared so later socket callbacks stay silent, and the default AsyncServer is stopped in
     * both cases.
     */
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            AppLogger.log(PurchaseRequest.this, "purchase time out, mIsSocketConnected : " +
                    socketConnected + " , mISocketListener : " + String.valueOf(listener), "SPurchase");

            if (socketConnected) {
                if (socket != null)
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
    };

    public PurchaseRequest(String host, int port, String terminalId, String referenceNo,
                           String amount, ResultCallback listener, String originalMessage,
                           boolean includesItems, ArrayList<Account> items) {

        this.host = host;
        this.port = port;
        this.terminalId = terminalId;
        this.referenceNo = referenceNo;
        this.amount = amount;
        this.listener = listener;
        handler = new Handler(Looper.getMainLooper());
        // The timeout is armed before the message is built or the connect started, so it covers
        // the whole exchange.
        handler.postDelayed(timeoutTask, AppPreferences.getInstance().getTimeOut());
        this.originalMessage = originalMessage;
        this.includesItems = includesItems;
        this.items = items;
        message = "";
        int switchType = AppPreferences.getInstance().getSwitchType();
        // Switch type 0 uses IsoMessageBuilder and 1 uses IsoMessageBuilder2; for any other value
        // message stays the empty string.
        if (switchType == 0) {
            if (this.originalMessage == null) {
                message = new IsoMessageBuilder().buildBatchSale(terminalId, amount, referenceNo, this.items);
            } else {
                message = new IsoMessageBuilder().buildBatchSaleWithData(terminalId, amount,
                        referenceNo, this.originalMessage, this.items);
            }

        } else if (switchType == 1) {
            if (this.originalMessage == null) {
                message = new IsoMessageBuilder2().buildBatchSale(terminalId, amount, referenceNo, this.items);
            } else {
                message = new IsoMessageBuilder2().buildBatchSaleWithData(terminalId, amount,
                        referenceNo, this.originalMessage, this.items);
            }
        }

        AppLogger.info("***** ", "Purchase mMessage built");
        connect();
    }


    /**
     * Builds the same request without an earlier message. originalMessage keeps its null default
     * here, so the buildBatchSale variants are the ones chosen.
     */
    public PurchaseRequest(String host, int port, String terminalId,
                           String referenceNo, String amount,
                           ResultCallback listener,
                           boolean includesItems, ArrayList<Account> items) {

        this.host = host;
        this.port = port;
        this.terminalId = terminalId;
        this.referenceNo = referenceNo;
        this.amount = amount;
        this.listener = listener;
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(timeoutTask, AppPreferences.getInstance().getTimeOut());
        this.includesItems = includesItems;
        this.items = items;
        message = "";
        int switchType = AppPreferences.getInstance().getSwitchType();
        if (switchType == 0) {
            if (this.originalMessage == null) {
                message = new IsoMessageBuilder().buildBatchSale(terminalId, amount, referenceNo, this.items);

            } else {
                message = new IsoMessageBuilder().buildBatchSaleWithData(terminalId, amount,
                        referenceNo, this.originalMessage, this.items);
            }

        } else if (switchType == 1) {
            if (this.originalMessage == null) {
                message = new IsoMessageBuilder2().buildBatchSale(terminalId, amount, referenceNo, this.items);
            } else {
                message = new IsoMessageBuilder2().buildBatchSaleWithData(terminalId, amount,
                        referenceNo, this.originalMessage, this.items);
            }
        }

        AppLogger.info("***** ", "Purchase mMessage built");
        connect();
    }

    private void handleConnectCompleted(Exception ex, final AsyncSocket socket) {
        AppLogger.log(this, "handleConnectCompleted ", "SPurchase");
        // A null listener means the exchange already ended, for example by timeout, so a late
        // connection is closed and dropped.
        if (listener == null) {
            if (socket != null)
                socket.close();
            return;
        }

        if (ex != null) {
            AppLogger.info(this, "[Purchase 2] " + ex.getMessage());
            ex.printStackTrace();
            if (listener != null) {
                // A java.net.ConnectException is reported as NoConnectionException; other failures
                // pass through unchanged, and the timeout is removed.
                listener.onError(ex instanceof java.net.ConnectException ? new NoConnectionException() : ex, ex.getMessage());
                listener = null;
                handler.removeCallbacks(timeoutTask);
            }
            return;
        }
        AppLogger.log(this, "handshake ", "SPurchase");
        if (listener == null) {
            if (socket != null)
                socket.close();
            return;
        }
        AppLogger.debug(this, "purchase do handshake");
        // The guard keeps a repeated connect callback from writing the sale twice.
        if (handshakeSent)
            return;
        handshakeSent = true;
        this.socket = socket;
        socketConnected = true;
        // A successful connect callback without a socket is reported as NoConnectionException.
        if (socket == null) {
            if (listener != null) {
                listener.onError(new NoConnectionException(), "");
                listener = null;
                handler.removeCallbacks(timeoutTask);
                return;
            }
        }

        AppLogger.log(this, "set need reversal and reversal print true ", "SPurchase");
        // Both reversal flags are raised before any byte is written, so a write failure, a timeout
        // or a lost reply leaves them set; this class does not lower them.
        if (listener != null) {
            AdviceFlags.setNeedReversal(true);
            AdviceFlags.setNeedReversalPrint(true);
        }

        // The hex message is decoded to bytes and written. A write failure is reported if the
        // exchange is still open, while success only logs and waits for the reply.
        Util.writeAll(socket, HexUtil.decodeHexBytes(message), new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    AppLogger.info(this, "[Purchase] " + ex.getMessage());
                    ex.printStackTrace();
                    if (listener != null) {
                        listener.onError(ex, ex.getMessage());
                        listener = null;
                        handler.removeCallbacks(timeoutTask);
                    }
                    return;
                }
                AppLogger.log(PurchaseRequest.this, "purchase Successfully wrote mMessage ", "SPurchase");

                System.out.println("[Purchase] Successfully wrote mMessage");
            }
        });
        // Each data event is taken as the full reply. Any exception while parsing or recording is
        // reported as an error, and the finally block closes the socket on every path, including
        // the early return for an invalid reply.
        socket.setDataCallback(new DataCallback() {
            @Override
            public void onDataAvailable(DataEmitter l, ByteBufferList s) {
                // The timeout is cancelled as soon as any bytes arrive, before the listener check.
                handler.removeCallbacks(timeoutTask);
                if (listener == null)
                    return;
                String responseString = "";
                try {
                    PaymentMessage message = null;

                    responseString = HexUtil.bytesToHex(s.getAllByteArray());
                    System.out.println("[Purchase] Received Message " + responseString);
                    int switchType = AppPreferences.getInstance().getSwitchType();
                    if (switchType == 0) {
                        message = IsoMessageBuilder.parseResponse(responseString);
                    } else if (switchType == 1) {
                        // Switch type 1 replies are checked with isValidResponse first; an invalid
                        // one is reported as InvalidMessageException and nothing is stored.
                        if (!IsoMessageBuilder2.isValidResponse(responseString)) {
                            AppLogger.debug(PurchaseRequest.this, "Message Response Is Not Valid");
                            AppLogger.log(PurchaseRequest.this, "Message Response Is Not Valid", "SPurchase");
                            if (listener != null) {
                                handler.removeCallbacks(timeoutTask);
                                listener.onError(new InvalidMessageException(), "message is not valid");
                                listener = null;
                            }
                            return;
                        }
                        message = IsoMessageBuilder2.parseResponse(responseString);
                        // The parsed message's requestId is set to this request's terminal id
                        // before it is reported.
                        message.requestId = terminalId;
                        AppLogger.debug(PurchaseRequest.this, "time stamp is : " + 0);
                    }
                    // getCurrency holds the value that is logged and stored as the rrn.
                    AppLogger.log(PurchaseRequest.this, "purchase response code : " + message.getProcessCode()
                            + " rrn : " + message.getCurrency(), "SPurchase");
                    AppLogger.info(this, "purchase response code is: " + message.getProcessCode() +
                            " rnn is:" + message.getCurrency());
                    // Before the result is delivered, the rrn is saved and the record for the last
                    // transaction id is updated with "R" and "199". If the update throws, the
                    // catch reports an error instead, and the rrn stays saved.
                    if (listener != null) {
                        handler.removeCallbacks(timeoutTask);
                        AppPreferences.getInstance().setRnn(message.getCurrency());
                        TransactionQueries.updateBillPaymentAndResponse(Application.getContext(), AppPreferences.getInstance().getLastTransactionId(),
                                message.getCurrency(), null, null, null, "R", "199");
                        listener.onResult(message);
                        listener = null;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    AppLogger.error(this, "cant parse data received by socket in " +
                            "purchase request.  error mMessage: " + ex.getMessage());
                    if (listener != null) {
                        handler.removeCallbacks(timeoutTask);
                        listener.onError(ex, ex.getMessage());
                        listener = null;
                    }
                } finally {
                    socket.close();
                }
            }

        });
        // A close with an exception reports an error only if the exchange is still open; a clean
        // close, including the one in the finally block, only prints.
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
                System.out.println("[Purchase] Successfully closed connection");

            }
        });
        // An end-of-stream error is reported if the exchange is still open. A TimeoutException
        // here also updates the record for the last transaction id with "R" and "191", even when
        // the listener was already cleared.
        socket.setEndCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    AppLogger.info(this, "[Purchase 5] " + ex.getMessage());
                    if (listener != null) {
                        listener.onError(ex, ex.getMessage());
                        listener = null;
                        handler.removeCallbacks(timeoutTask);
                    }
                    if (ex instanceof TimeoutException) {
                        TransactionQueries.updateBillPaymentAndResponse(Application.getContext(), AppPreferences.getInstance().getLastTransactionId(),
                                null, null, null, null, "R", "191");
                    }
                    return;
                }
                System.out.println("[Purchase] Successfully end connection");
                AppLogger.log(PurchaseRequest.this, "purchase Successfully end connection", "SPurchase");

            }
        });
    }

    /**
     * Starts an asynchronous connect on the shared default AsyncServer; the outcome arrives in
     * handleConnectCompleted.
     */
    private void connect() {
        AppLogger.log(this, "setup", "SPurchase");
        AsyncServer.getDefault().connectSocket(new InetSocketAddress(host, port), new ConnectCallback() {
            @Override
            public void onConnectCompleted(Exception ex, AsyncSocket conn) {
                PurchaseRequest.this.handleConnectCompleted(ex, conn);
            }
        });
    }

}
