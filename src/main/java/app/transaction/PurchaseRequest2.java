/*
 * Sends one purchase request to a payment host over an AndroidAsync socket and reports one outcome
 * through a ResultCallback. Each constructor starts a timeout on the main looper, builds a hex
 * request with IsoMessageBuilder or IsoMessageBuilder2 based on the stored switch type, then
 * connects. The connect callback writes the bytes and installs data, closed and end handlers. The
 * callback field is the shared completion state: the reporting paths that check it for null clear
 * it and cancel the timeout afterwards, so a later event on those paths reports nothing. A parsed
 * reply updates the last transaction record and the stored Rnn preference before onResult fires.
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

import ir.co.meldavo.pos.model.Application;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import app.db.Account;
import exceptions.InvalidMessageException;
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
import statusstore.AdviceFlags;

public class PurchaseRequest2 {
    private String host;
    private int port;
    private String terminalId;
    private String merchantId;
    private String amount;
    private String message;
    private AsyncSocket connection;
    private ResultCallback callback;
    private String extraField = null;
    private boolean isRetry = false;
    /**
     * Set on the first error-free connect completion so that a repeated completion for this
     * request does not write the message or install the handlers a second time.
     */
    private boolean connectHandled = false;
    private boolean isClosed = false;
    /**
     * Set on any error-free connect completion, even before the null-socket check; the timeout
     * task reads it to choose between reporting a timeout and reporting a connect failure.
     */
    private boolean socketConnected = false;

    private Handler handler;
    private ArrayList<Account> items;

    /**
     * The timeout is posted before the message is built, so the getTimeOut() delay covers
     * building, connecting and waiting for the reply. A non-null extraField selects the builder
     * variant that also takes that field.
     */
    public PurchaseRequest2(String host, int port, String localTerminalId, String localMerchantId, String paymentAmount, ResultCallback callback, String extraField, boolean isRetry, ArrayList<Account> items) {
        this.host = host;
        this.port = port;
        this.terminalId = localTerminalId;
        this.merchantId = localMerchantId;
        this.amount = paymentAmount;
        this.callback = callback;
        this.handler = new Handler(Looper.getMainLooper());
        this.handler.postDelayed(this.timeoutTask, AppPreferences.getInstance().getTimeOut());
        this.extraField = extraField;
        this.isRetry = isRetry;
        this.items = items;
        this.message = "";


        // Switch type 0 selects IsoMessageBuilder batch-sale messages and 1 selects
        // IsoMessageBuilder2 payment requests. Any other value leaves message as the empty string,
        // and connect() still runs. The switch type is read again when the reply is parsed, so
        // both sides of the exchange depend on the same preference.
        int switchType = AppPreferences.getInstance().getSwitchType();
        if (switchType == 0) {
            if (this.extraField == null) {
                IsoMessageBuilder isoMessageBuilder = new IsoMessageBuilder();
                this.message = isoMessageBuilder.buildBatchSale(localTerminalId, paymentAmount, localMerchantId, this.items);
            } else {
                IsoMessageBuilder isoMessageBuilder = new IsoMessageBuilder();
                this.message = isoMessageBuilder.buildBatchSaleWithData(localTerminalId, paymentAmount, localMerchantId, extraField, this.items);
            }
        } else if (switchType == 1) {
            if (this.extraField == null) {
                IsoMessageBuilder2 isoMessageBuilder2 = new IsoMessageBuilder2();
                this.message = isoMessageBuilder2.buildPaymentRequest(localTerminalId, paymentAmount, localMerchantId, this.items);
            } else {
                IsoMessageBuilder2 isoMessageBuilder2 = new IsoMessageBuilder2();
                this.message = isoMessageBuilder2.buildPaymentRequestWithData(localTerminalId, paymentAmount, localMerchantId, extraField, this.items);

            }
        }

        AppLogger.error("***** ", "Purchase mMessage built");

        // Connecting from the constructor starts the request as soon as the object exists; there
        // is no separate start call.
        this.connect();
    }


    /**
     * Follows the same flow as the other constructor but has no extra-field parameter. extraField
     * keeps its null initializer in this constructor, so the plain buildBatchSale or
     * buildPaymentRequest builder is chosen.
     */
    public PurchaseRequest2(String host, int port, String localTerminalId, String localMerchantId, String paymentAmount, ResultCallback callback, boolean isRetry, ArrayList<Account> items) {
        this.host = host;
        this.port = port;
        this.terminalId = localTerminalId;
        this.merchantId = localMerchantId;
        this.amount = paymentAmount;
        this.callback = callback;
        this.handler = new Handler(Looper.getMainLooper());
        this.handler.postDelayed(this.timeoutTask, AppPreferences.getInstance().getTimeOut());
        this.isRetry = isRetry;
        this.items = items;
        this.message = "";

        int switchType = AppPreferences.getInstance().getSwitchType();
        if (switchType == 0) {
            if (this.extraField == null) {
                IsoMessageBuilder isoMessageBuilder = new IsoMessageBuilder();
                this.message = isoMessageBuilder.buildBatchSale(localTerminalId, paymentAmount, localMerchantId, this.items);
            } else {
                IsoMessageBuilder isoMessageBuilder = new IsoMessageBuilder();
                this.message = isoMessageBuilder.buildBatchSaleWithData(localTerminalId, paymentAmount, localMerchantId, this.extraField, this.items);
            }
        } else if (switchType == 1) {
            if (this.extraField == null) {
                IsoMessageBuilder2 isoMessageBuilder2 = new IsoMessageBuilder2();
                this.message = isoMessageBuilder2.buildPaymentRequest(localTerminalId, paymentAmount, localMerchantId, this.items);
            } else {
                IsoMessageBuilder2 isoMessageBuilder2 = new IsoMessageBuilder2();
                this.message = isoMessageBuilder2.buildPaymentRequestWithData(localTerminalId, paymentAmount, localMerchantId, this.extraField, this.items);
            }
        }

        AppLogger.error("***** ", "Purchase mMessage built");

        this.connect();
    }


    /**
     * connectSocket returns at once, and the outcome arrives later in the ConnectCallback, which
     * passes both the error and the socket to handleConnectCompleted.
     */
    private void connect() {
        AppLogger.log(this, "setup", "SPurchase");
        AsyncServer.getDefault().connectSocket(new InetSocketAddress(host, port), new ConnectCallback() {
            @Override
            public void onConnectCompleted(Exception ex, AsyncSocket conn) {
                PurchaseRequest2.this.handleConnectCompleted(ex, conn);
            }
        });
    }


    /**
     * Works through the connect result in order. A null callback means the request has already
     * reported, for example through the timeout, so a late socket is closed and dropped. An error
     * is reported next, and a repeated completion is ignored. Otherwise the socket is stored and
     * used.
     */
    private void handleConnectCompleted(Exception error, final AsyncSocket connection) {
        AppLogger.log(this, "handleConnectCompleted ", "SPurchase");
        if (callback == null) {
            if (connection != null)
                connection.close();
            return;
        }
        if (error != null) {
            AppLogger.error(this, "[Purchase 2] " + error.getMessage());
            error.printStackTrace();
            if (callback != null) {
                // A java.net.ConnectException is mapped to NoConnectionException, so callers see
                // one type for an unreachable host. Other errors are passed through unchanged with
                // their own message.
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
        this.socketConnected = true;

        if (connection == null) {
            if (callback != null) {
                callback.onError(new NoConnectionException(), "");
                callback = null;
                this.handler.removeCallbacks(this.timeoutTask);
            }
            return;
        }

        AppLogger.log(this, "set need reversal and reversal print true ", "SPurchase");
        if (callback != null) {
            // The reversal flags are raised before anything is written, so if the exchange fails
            // from this point on, the stored flags still mark the purchase as needing a reversal.
            // Nothing in this class clears them.
            AdviceFlags.setNeedReversal(true);
            AdviceFlags.setReversalPrint(true);
        }

        // The hex string is decoded to raw bytes and written in full. This completion only reports
        // a write failure; on success it just logs, and the result comes from the data callback.
        Util.writeAll(connection, HexUtil.decodeHexBytes(message), new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    AppLogger.error(this, "[Purchase] " + ex.getMessage());
                    ex.printStackTrace();
                    if (callback != null) {
                        callback.onError(ex, ex.getMessage());
                        callback = null;
                        PurchaseRequest2.this.handler.removeCallbacks(PurchaseRequest2.this.timeoutTask);
                    }
                    return;
                }
                AppLogger.log(PurchaseRequest2.this, "purchase Successfully wrote mMessage ", "SPurchase");

                System.out.println("[Purchase] Successfully wrote mMessage");
            }
        });

        connection.setDataCallback(new DataCallback() {
            @Override
            public void onDataAvailable(DataEmitter channel, ByteBufferList packet) {
                // Any incoming data cancels the timeout, even when the outcome has already been
                // reported.
                handler.removeCallbacks(timeoutTask);
                if (callback == null) {
                    return;
                }

                // Each data event is parsed as one complete reply: its bytes are turned back into
                // a hex string and given to the builder that matches the current switch type.
                try {
                    String result = HexUtil.bytesToHex(packet.getAllByteArray());
                    System.out.println("[Purchase] Received Message " + result);


                    PaymentMessage paymentMessage = null;
                    int switchType = AppPreferences.getInstance().getSwitchType();
                    if (switchType == 0) {
                        paymentMessage = IsoMessageBuilder.parseMessage(result);
                    } else if (switchType == 1) {
                        // For switch type 1 the reply is checked with verifyMessage first. An
                        // invalid reply is reported as InvalidMessageException, and the finally
                        // block still closes the socket after the return.
                        boolean valid = IsoMessageBuilder2.verifyMessage(result);
                        if (!valid) {
                            AppLogger.debug(PurchaseRequest2.this, "Message Response Is Not Valid");
                            AppLogger.log(PurchaseRequest2.this, "Message Response Is Not Valid", "SPurchase");
                            if (callback != null) {
                                handler.removeCallbacks(timeoutTask);
                                callback.onError(new InvalidMessageException(), "message is not valid");
                                callback = null;
                            }
                            return;
                        } else {
                            paymentMessage = IsoMessageBuilder2.unpackMessage(result);
                            // The terminal id on the unpacked message is set from this request,
                            // not read from the reply.
                            paymentMessage.terminalId = PurchaseRequest2.this.terminalId;

                            long sign = 0;

                            AppLogger.debug(PurchaseRequest2.this, "time stamp is : " + sign);
                        }
                    }


                    // A switch type other than 0 or 1 leaves paymentMessage null, so this line
                    // throws and the catch block reports that exception through onError.
                    AppLogger.log(PurchaseRequest2.this, "purchase response code : " + paymentMessage.getProcessCode() + " rrn : " + paymentMessage.getCurrency(), "SPurchase");
                    AppLogger.error(this, "purchase response code is: " + paymentMessage.getProcessCode() + " rnn is:" + paymentMessage.getCurrency());

                    if (callback != null) {
                        handler.removeCallbacks(timeoutTask);
                        // The getCurrency() value is saved as the Rnn preference and written to
                        // the last transaction's record, together with the status values "R" and
                        // "199", before onResult fires.
                        AppPreferences.getInstance().setRnn(paymentMessage.getCurrency());
                        TransactionQueries.updateBillPaymentAndResponse(Application.getContext(),
                                AppPreferences.getInstance().getLastTransactionId(),
                                paymentMessage.getCurrency(), null, null, null,
                                "R",
                                "199");
                        callback.onResult(paymentMessage);
                        callback = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLogger.warn(this, "cant parse data received by socket in purchase request.  error mMessage: " + e.getMessage());
                    if (callback != null) {
                        handler.removeCallbacks(timeoutTask);
                        callback.onError(e, e.getMessage());
                        callback = null;
                    }
                } finally {
                    // This runs on every path inside the try, including the invalid-message
                    // return, so each reply that is handled ends the connection.
                    PurchaseRequest2.this.connection.close();
                }
            }

        });

        // A close with an error reports that error and cancels the timeout; a normal close only
        // logs.
        connection.setClosedCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    callback.onError(ex, ex.getMessage());
                    callback = null;
                    handler.removeCallbacks(timeoutTask);

                    return;
                }
                System.out.println("[Purchase] Successfully closed connection");
            }
        });

        // An end with an error is reported if callback is still set. When the error is a
        // TimeoutException, the last transaction's record is written with "R" and "191" whether or
        // not callback was still set.
        connection.setEndCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    AppLogger.error(this, "[Purchase 5] " + ex.getMessage());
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
                System.out.println("[Purchase] Successfully end connection");
                AppLogger.log(PurchaseRequest2.this, "purchase Successfully end connection", "SPurchase");

            }
        });

    }

    /**
     * Runs after getTimeOut() unless cancelled. socketConnected separates a stalled exchange
     * (connection closed, TimeoutException) from one that never connected (ConnectException). The
     * trailing call on AsyncServer.getDefault() runs on both branches.
     */
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            AppLogger.log(PurchaseRequest2.this, "purchase time out, mIsSocketConnected : " + socketConnected + " , mISocketListener : " + callback, "SPurchase");
            if (socketConnected) {
                if (connection != null) {
                    connection.close();
                }
                // Clearing callback here makes the data and end handlers, which check it, ignore
                // any later events for this request.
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
            AsyncServer.getDefault().stop();
        }
    };


}
