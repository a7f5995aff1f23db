/*
 * Sends one bill-payment request, reports the switch's reply to a ResultCallback and records the
 * result for the last transaction. The constructor always builds the request with an
 * IsoMessageBuilder2 instance, schedules a main-thread timeout and connects. onConnectCompleted
 * sets the reversal flags, writes the request and installs the data, close and end callbacks. For
 * switch type 1, a reply must pass verifyMessage before it is unpacked; an accepted reply is saved
 * through TransactionQueries and then passed to the listener. Each reporting path clears listener
 * afterwards, and the timeout task stops the default AsyncServer.
 */
package app.transaction;

import android.os.Handler;
import android.os.Looper;

import ir.co.meldavo.pos.model.Application;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import app.db.Account;
import app.settings.AppPreferences;
import app.transactions.TransactionQueries;
import catalog.Product;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.ConnectCallback;
import com.koushikdutta.async.callback.DataCallback;
import exceptions.InvalidMessageException;
import exceptions.NoConnectionException;
import exceptions.TimeoutException;
import logging.AppLogger;
import pos.message.HexUtil;
import pos.message.IsoMessageBuilder;
import pos.message.IsoMessageBuilder2;
import pos.message.PaymentMessage;
import callback.ResultCallback;
import statusstore.AdviceFlags;

public class PurchaseTransaction {
    private Handler handler;
    /**
     * Set when a connect succeeds; closed in the data callback's finally and by the timeout task.
     */
    private AsyncSocket connection;
    private String host;
    private int port;
    private String terminalId;
    private String message;
    /**
     * A null value means the outcome has been reported or the attempt has ended; callbacks check
     * it before reporting.
     */
    private ResultCallback listener;
    private ArrayList<Account> items;
    private String transactionData;
    private String extra = null;
    private boolean reversalEnabled = false;
    /**
     * Guards against a repeated connect completion resending the payment request.
     */
    private boolean handshakeDone = false;
    private boolean connectionAborted = false;
    /**
     * Lets the timeout task tell a missing reply, reported as TimeoutException, from a failed
     * connect, reported as ConnectException.
     */
    private boolean socketConnected = false;
    private String reference;

    public PurchaseTransaction(String host, int port, String terminalId, String amount, String hashCode, String transactionData, String reference, ResultCallback listener, boolean reversalEnabled, ArrayList<Product> billItems, ArrayList<Account> items) {
        this.host = host;
        this.port = port;
        this.terminalId = terminalId;
        this.transactionData = transactionData;
        this.reference = reference;
        this.listener = listener;
        this.handler = new Handler(Looper.getMainLooper());
        // Armed before connecting so one delay covers the connect, the write and the reply; the
        // value is in milliseconds.
        this.handler.postDelayed(this.timeoutTask, AppPreferences.getInstance().getTimeOut());
        this.reversalEnabled = reversalEnabled;
        this.items = items;
        message = "";
        AppPreferences.getInstance().getSwitchType();
        IsoMessageBuilder2 messageBuilder = new IsoMessageBuilder2();
        // The request carries the terminal id, amount, hash code, reference, transaction data,
        // accounts and bill items; it is built the same way whatever the switch type.
        message = messageBuilder.buildBillPaymentRequest(this.terminalId, amount, hashCode, this.reference, this.transactionData, this.items, billItems);
        AppLogger.info("***** ", "Purchase mMessage built");
        this.connect();
    }


    private void onConnectCompleted(Exception ex, final AsyncSocket socket) {

        AppLogger.log(this, "handleConnectCompleted ", "SKBPurchase");
        // A null listener means the timeout already ran, so a late socket is closed instead of
        // used.
        if (this.listener == null) {
            if (socket != null)
                socket.close();
            return;
        }

        if (ex != null) {
            AppLogger.info(this, "[Purchase 2] " + ex.getMessage());
            ex.printStackTrace();
            if (this.listener != null) {
                // A ConnectException becomes NoConnectionException; other errors pass through
                // unchanged.
                this.listener.onError(ex instanceof java.net.ConnectException ? new NoConnectionException() : ex, ex.getMessage());
                this.listener = null;
                handler.removeCallbacks(timeoutTask);
            }
            return;
        }
        AppLogger.debug(this, "purchase do handshake");
        if (this.handshakeDone) {
            return;
        }
        handshakeDone = true;
        this.connection = socket;
        socketConnected = true;
        if (socket == null) {
            if (this.listener != null) {
                this.listener.onError(new NoConnectionException(), "");
                this.listener = null;
                handler.removeCallbacks(timeoutTask);
                return;
            }
        }
        AppLogger.log(this, "set need reversal and reversal print true ", "SKBPurchase");
        // The reversal flags are set before the request is sent, so they are already set if the
        // write, the reply or the connection then fails. Nothing in this class clears them.
        if (this.listener != null) {
            AdviceFlags.setNeedReversal(true);
            AdviceFlags.setReversalPrint(true);
        }

        // A successful write only logs, and the result waits for the data callback; a failed write
        // is reported immediately.
        Util.writeAll(socket, HexUtil.messageToBytes(this.message), new CompletedCallback() {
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
                } else {
                    AppLogger.log(PurchaseTransaction.this, "purchase Successfully wrote mMessage ", "SKBPurchase");
                    System.out.println("[Purchase] Successfully wrote mMessage");
                }
            }
        });

        socket.setDataCallback(new DataCallback() {
            @Override
            public void onDataAvailable(DataEmitter emitter, ByteBufferList packet) {
                // Cancelled on every delivery, including one ignored because the outcome was
                // already reported.
                handler.removeCallbacks(timeoutTask);
                if (listener == null)
                    return;
                PaymentMessage responseMessage = null;
                try {
                    String encodedResponse = HexUtil.bytesToHex(packet.getAllByteArray());
                    System.out.println("[Purchase] Received Message " + encodedResponse);
                    int type = AppPreferences.getInstance().getSwitchType();

                    if (type == 0) {
                        responseMessage = IsoMessageBuilder.parseMessage(encodedResponse);
                    } else if (type == 1) {
                        // An unverified type 1 reply is reported as InvalidMessageException. The
                        // return still runs the finally block, so the socket is closed.
                        if (!IsoMessageBuilder2.verifyMessage(encodedResponse)) {
                            AppLogger.debug(PurchaseTransaction.this, "Message Response Is Not Valid");
                            AppLogger.log(PurchaseTransaction.this, "Message Response Is Not Valid", "SKBPurchase");
                            if (listener != null) {
                                handler.removeCallbacks(timeoutTask);
                                listener.onError(new InvalidMessageException(), "message is not valid");
                                listener = null;
                            }
                            return;
                        }
                        // Any switch type other than 0 or 1 leaves responseMessage null, so the
                        // next line throws and the catch reports it.
                        responseMessage = IsoMessageBuilder2.unpackMessage(encodedResponse);
                        responseMessage.terminalId = terminalId;
                        AppLogger.debug(PurchaseTransaction.this, "time stamp is : " + 0L);
                    }

                    AppLogger.log(PurchaseTransaction.this, "purchase response code : " + responseMessage.getProcessCode() + " rrn : " + responseMessage.getCurrency(), "SKBPurchase");
                    AppLogger.info(this, "purchase response code is: " + responseMessage.getProcessCode() + " rnn is:" + responseMessage.getCurrency());
                    if (listener != null) {
                        handler.removeCallbacks(timeoutTask);
                        AppPreferences.getInstance().setRnn(responseMessage.getCurrency());
                        // Saves the getCurrency value against the last transaction id with the
                        // fixed codes "R" and "199". This runs before onResult, so if it throws,
                        // the catch reports onError instead of the result.
                        TransactionQueries.updateBillPaymentAndResponse(Application.getContext(),
                                AppPreferences.getInstance().getLastTransactionId(),
                                responseMessage.getCurrency(), null, null, null,
                                "R", "199");
                        listener.onResult(responseMessage);
                        listener = null;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    AppLogger.error(this, "cant parse data received by socket in purchase request.  error mMessage: " + ex.getMessage());
                    if (listener != null) {
                        handler.removeCallbacks(timeoutTask);
                        listener.onError(ex, ex.getMessage());
                        listener = null;
                    }

                } finally {
                    // Closes the socket after the first delivery in every case, so exactly one
                    // reply is handled.
                    connection.close();
                }
            }
        });

        // A close with an error reaches the listener only while it is still set; a clean close
        // just prints.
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
                } else
                    System.out.println("[Purchase] Successfully closed connection");
            }
        });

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
                    // When the end error is this package's TimeoutException, the last transaction
                    // is marked with "R" and "191" and no reference, even if the listener was
                    // already cleared.
                    if (ex instanceof TimeoutException) {
                        TransactionQueries.updateBillPaymentAndResponse(Application.getContext(),
                                AppPreferences.getInstance().getLastTransactionId(),
                                null, null, null, null,
                                "R", "191");
                    }

                } else {
                    System.out.println("[Purchase] Successfully end connection");
                    AppLogger.log(PurchaseTransaction.this, "purchase Successfully end connection", "SKBPurchase");
                }
            }
        });

    }


    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            AppLogger.log(PurchaseTransaction.this, "purchase time out, mIsSocketConnected : " + socketConnected + " , mISocketListener : " + listener, "SKBPurchase");
            // A completed connect with no reply is a timeout, so the socket is closed; otherwise
            // the connect itself failed.
            if (socketConnected) {
                if (connection != null)
                    connection.close();
                if (listener != null) {
                    listener.onError(new TimeoutException(), "Socket Time out exception");
                    listener = null;
                }
            } else if (listener != null) {
                listener.onError(new ConnectException(), "Socket connect exception");
                listener = null;
            }
            // Stops the default AsyncServer that the connect used and that the other transaction
            // classes share.
            AsyncServer.getDefault().stop();
        }
    };

    private void connect() {
        AppLogger.log(this, "setup", "SKBPurchase");
        // The callback forwards to onConnectCompleted on the AsyncServer thread; the named class
        // form avoids clashing with the outer method of the same name.
        AsyncServer.getDefault().connectSocket(new InetSocketAddress(host, port), new ConnectCallback() {
            @Override
            public void onConnectCompleted(Exception ex, AsyncSocket socket) {
                PurchaseTransaction.this.onConnectCompleted(ex, socket);
            }
        });
    }

}
