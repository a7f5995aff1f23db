/*
 * Sends a transfer-style request built from an amount and two extra fields, and reports the parsed
 * reply or an error once through a ResultCallback. The constructor posts a main-looper timeout,
 * builds the hex request with IsoMessageBuilder.buildAndSubmit or
 * IsoMessageBuilder2.buildTransferRequest depending on the switch type, and connects. The connect
 * callback raises the reversal flags, writes the request, and installs data, closed and end
 * handlers. Reporting paths that check callback clear it and cancel the timeout, and
 * socketConnected tells the timeout whether a connection was made. A successful reply stores its
 * getCurrency() value as the Rnn preference and updates the last transaction through
 * updateChargeSerialAndRrn.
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

import exceptions.InvalidMessageException;
import exceptions.NoConnectionException;
import exceptions.TimeoutException;
import callback.ResultCallback;
import app.settings.AppPreferences;
import app.transactions.TransactionQueries;
import pos.message.HexUtil;
import pos.message.IsoMessageBuilder;
import pos.message.IsoMessageBuilder2;
import pos.message.PaymentMessage;
import statusstore.AdviceFlags;

public class QabzRequest {
    private String host;
    private int port;
    private String terminalId;
    private String merchantId;
    private String amountField;
    private String extraField1;
    private String extraField2;
    private String message;
    private AsyncSocket connection;
    private ResultCallback callback;
    private boolean connectHandled = false;
    private Handler handler;
    /**
     * Set on any error-free connect completion. The timeout task reports TimeoutException after
     * that point and ConnectException before it.
     */
    private boolean socketConnected = false;

    /**
     * The timeout is posted before the message is built, so its delay also covers building,
     * connecting and waiting for the reply.
     */
    public QabzRequest(String host, int port, String terminalId, String merchantId, String amountField, String extraField1, String extraField2, ResultCallback callback) {
        this.host = host;
        this.port = port;
        this.terminalId = terminalId;
        this.merchantId = merchantId;
        this.amountField = amountField;
        this.extraField1 = extraField1;
        this.extraField2 = extraField2;
        this.callback = callback;
        this.handler = new Handler(Looper.getMainLooper());
        this.handler.postDelayed(timeoutTask, AppPreferences.getInstance().getTimeOut());
        message = null;

        // Switch type 0 selects IsoMessageBuilder.buildAndSubmit and 1 selects
        // IsoMessageBuilder2.buildTransferRequest. Both are passed the same five fields and false.
        int switchType = AppPreferences.getInstance().getSwitchType();
        if (switchType == 0) {
            message = IsoMessageBuilder.buildAndSubmit(amountField, terminalId, merchantId, extraField1, extraField2, false);
        } else if (switchType == 1) {
            message = IsoMessageBuilder2.buildTransferRequest(amountField, terminalId, merchantId, extraField1, extraField2, false);
        }

        Log.e("***** ", "Qabz mMessage built");
        Log.e("***** ", "Qabz mMessage length is :" + message.length());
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
     * reported, so a late socket is closed. Next an error is reported, and otherwise the socket is
     * stored and socketConnected is raised.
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
        this.connectHandled = true;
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

        // Callback was non-null at the first check and nothing before this point clears it. So the
        // reversal flags are raised for every non-null connection, before the request is written.
        AdviceFlags.setNeedReversal(true);
        AdviceFlags.setReversalPrint(true);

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
                        handler.removeCallbacks(timeoutTask);

                    }

                    return;
                }

                System.out.println("[Qabz] Successfully wrote mMessage");
            }
        });

        connection.setDataCallback(new DataCallback() {
            @Override
            public void onDataAvailable(DataEmitter sck, ByteBufferList bb) {
                // The whole handler sits inside try, so even the early return for a null callback
                // passes through finally and closes the socket.
                try {
                    handler.removeCallbacks(timeoutTask);
                    if (callback == null) {
                        return;
                    }

                    String result = HexUtil.bytesToHex(bb.getAllByteArray());

                    PaymentMessage paymentMessage = null;
                    int switchType = AppPreferences.getInstance().getSwitchType();
                    if (switchType == 0) {
                        paymentMessage = IsoMessageBuilder.parseMessage(result);
                    } else if (switchType == 1) {
                        // For switch type 1 the reply must pass verifyMessage. An invalid reply is
                        // reported as InvalidMessageException, and finally still closes the
                        // socket.
                        boolean valid = IsoMessageBuilder2.verifyMessage(result);
                        if (!valid) {
                            if (callback != null) {
                                handler.removeCallbacks(timeoutTask);
                                callback.onError(new InvalidMessageException(), "message is not valid");
                                callback = null;
                                handler.removeCallbacks(timeoutTask);

                            }
                            return;
                        } else {
                            paymentMessage = IsoMessageBuilder2.unpackMessage(result);
                            // The terminal id on the unpacked message is set from this request,
                            // not read from the reply.
                            paymentMessage.terminalId = terminalId;
                        }
                    }


                    Log.e("****n Qabz Received", result);
                    System.out.println("[Qabz] Received Message " + result);

                    Log.e("****", "qabz response code is: " + paymentMessage.getProcessCode() + " rnn is:" + paymentMessage.getCurrency());

                    if (callback != null) {
                        handler.removeCallbacks(timeoutTask);
                        // The getCurrency() value is saved as the Rnn preference and written
                        // through updateChargeSerialAndRrn with "R" and "199" before onResult
                        // fires.
                        AppPreferences.getInstance().setRnn(paymentMessage.getCurrency());
                        TransactionQueries.updateChargeSerialAndRrn(Application.getContext(), AppPreferences.getInstance().getLastTransactionId(), paymentMessage.getCurrency(), null,
                                "R", "199", null);
                        callback.onResult(paymentMessage);
                        callback = null;
                    }
                } catch (Exception e) {
                    // Any parse or update failure, including a null paymentMessage from an unknown
                    // switch type, is reported once through onError.
                    if (callback != null) {
                        handler.removeCallbacks(timeoutTask);
                        callback.onError(e, e.getMessage());
                        callback = null;
                        handler.removeCallbacks(timeoutTask);

                    }
                } finally {
                    QabzRequest.this.connection.close();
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

                System.out.println("[Qabz] Successfully closed connection");
            }
        });

        connection.setEndCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                // An end with an error is reported if callback is still set. A TimeoutException
                // also writes "R" and "191" through updateBillPaymentAndResponse, whether or not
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

                System.out.println("[Qabz] Successfully end connection");

            }
        });
    }

    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {

            if (socketConnected) {
                if (connection != null) {

                    connection.close();
                }
                // Clearing callback makes the data, closed and end handlers, which check it,
                // ignore any later events.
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
