/*
 * Sends one bill-inquiry request over TCP and reports a single parsed reply or error to a
 * ResultCallback. The constructor builds the request with IsoMessageBuilder2.buildBillInquiry,
 * schedules a main-thread timeout and starts an asynchronous connect. onConnectCompleted then
 * writes the request and installs the data, close and end callbacks on the socket. Each path that
 * hands an outcome to the listener then sets listener to null, so a later callback that finds it
 * null reports nothing more. The timeout task also stops the default AsyncServer that the connect
 * uses.
 */
package app.transaction;

import android.os.Handler;
import android.os.Looper;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import app.settings.AppPreferences;
import catalog.Product;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import exceptions.NoConnectionException;
import exceptions.TimeoutException;
import logging.AppLogger;
import pos.message.HexUtil;
import pos.message.IsoMessageBuilder;
import pos.message.IsoMessageBuilder2;
import pos.message.PaymentMessage;
import callback.ResultCallback;

public class KalaBargTransaction {
    private final Handler handler;
    /**
     * Assigned only once a connect completes without error; closed after the first data delivery
     * and by the timeout task.
     */
    private AsyncSocket connection;
    private final String host;
    private final int port;
    private final String terminalId;
    private String message;
    /**
     * A null value means an outcome has already been delivered or given up; every callback checks
     * it before reporting.
     */
    private ResultCallback listener;
    /**
     * Set on the first successful connect completion so a repeated completion cannot write the
     * request a second time.
     */
    private boolean handshakeDone = false;
    /**
     * Read by the timeout task to choose between reporting a read timeout and a connect failure.
     */
    private boolean socketConnected = false;

    /**
     * hashCode and billItems are used only to build the request message; nothing else keeps them.
     */
    public KalaBargTransaction(String host, int port, String terminalId, String hashCode, ArrayList<Product> billItems, ResultCallback listener) {
        this.host = host;
        this.port = port;
        this.terminalId = terminalId;
        this.listener = listener;
        this.handler = new Handler(Looper.getMainLooper());
        // The timeout is armed before connecting, so it covers the connect, the write and the wait
        // for a reply. Handler.postDelayed takes the value in milliseconds.
        this.handler.postDelayed(this.timeoutTask, AppPreferences.getInstance().getTimeOut());
        message = "";
        message = IsoMessageBuilder2.buildBillInquiry(terminalId, hashCode, billItems);
        AppLogger.info("***** ", "KalaBarg mMessage is :" + message);
        // connect runs last because onConnectCompleted reads message, which must already be built.
        this.connect();
    }


    private void onConnectCompleted(Exception ex, final AsyncSocket socket) {

        AppLogger.log(this, "handleConnectCompleted ", "SPurchase");
        // A null listener here means the timeout already fired, so a socket that arrives late is
        // closed rather than left open.
        if (this.listener == null) {
            if (socket != null)
                socket.close();
            return;
        }

        if (ex != null) {
            AppLogger.info(this, "[Purchase 2] " + ex.getMessage());
            ex.printStackTrace();
            if (this.listener != null) {
                // A ConnectException is reported as NoConnectionException; any other exception is
                // passed on unchanged. The timeout is removed so it cannot report a second error.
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

        // A successful write only logs; the result comes later from the data callback. A write
        // failure is reported at once.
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
                    AppLogger.log(KalaBargTransaction.this, "purchase Successfully wrote mMessage ", "SKalaBarg");
                    System.out.println("[Purchase] Successfully wrote mMessage");
                }
            }
        });

        socket.setDataCallback(new DataCallback() {
            @Override
            public void onDataAvailable(DataEmitter emitter, ByteBufferList packet) {
                // The timeout is cancelled before the listener check, so any delivery stops it,
                // even one that is ignored.
                handler.removeCallbacks(timeoutTask);
                if (listener == null)
                    return;
                PaymentMessage responseMessage = null;
                try {
                    // The first data delivery is treated as the whole response and converted to
                    // hex before parsing.
                    String encodedResponse = HexUtil.bytesToHex(packet.getAllByteArray());
                    System.out.println("[Kalabarg] Received Message " + encodedResponse);
                    // Switch type 0 uses the first builder's parser and type 1 the second's, which
                    // also stamps the terminal id. Any other value leaves responseMessage null, so
                    // the next getProcessCode call throws and the catch reports it as an error.
                    int type = AppPreferences.getInstance().getSwitchType();

                    if (type == 0) {
                        responseMessage = IsoMessageBuilder.parseMessage(encodedResponse);
                    } else if (type == 1) {
                        responseMessage = IsoMessageBuilder2.unpackMessage(encodedResponse);
                        responseMessage.terminalId = terminalId;
                        AppLogger.debug(KalaBargTransaction.this, "time stamp is : " + 0L);
                    }

                    AppLogger.log(KalaBargTransaction.this, "purchase response code : " + responseMessage.getProcessCode() + " rrn : " + responseMessage.getCurrency(), "SKalaBarg");
                    AppLogger.info(this, "kalabarg response code is: " + responseMessage.getProcessCode() + " rnn is:" + responseMessage.getCurrency());
                    if (listener != null) {
                        handler.removeCallbacks(timeoutTask);
                        // The value from getCurrency is the one logged as the reference number and
                        // saved with setRnn before the listener is notified.
                        AppPreferences.getInstance().setRnn(responseMessage.getCurrency());
                        listener.onResult(responseMessage);
                        listener = null;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    AppLogger.error(this, "cant parse data received by socket in kalabarg request.  error mMessage: " + ex.getMessage());
                    if (listener != null) {
                        handler.removeCallbacks(timeoutTask);
                        listener.onError(ex, ex.getMessage());
                        listener = null;
                    }

                } finally {
                    // The socket is closed after every delivery, whether parsing succeeded or
                    // failed, so only one reply is ever read.
                    connection.close();
                }
            }
        });

        socket.setClosedCallback((closeEx) -> {
            onConnectionClosed(closeEx);
        });
        // An end with an error is reported only if no outcome has been delivered yet; a clean end
        // just logs.
        socket.setEndCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    AppLogger.info(this, "[Kalabarg 5] " + ex.getMessage());
                    if (listener != null) {
                        listener.onError(ex, ex.getMessage());
                        listener = null;
                        handler.removeCallbacks(timeoutTask);
                    }

                } else {
                    System.out.println("[Kalabarg] Successfully end connection");
                    AppLogger.log(KalaBargTransaction.this, "kalabarg Successfully end connection", "SKalaBarg");
                }
            }
        });

    }

    /**
     * A clean close only prints. An error close reaches the listener only while it is still set.
     */
    private void onConnectionClosed(Exception ex) {
        if (ex != null) {
            ex.printStackTrace();
            if (listener != null) {
                listener.onError(ex, ex.getMessage());
                listener = null;
                handler.removeCallbacks(timeoutTask);
            }
        } else
            System.out.println("[Kalabarg] Successfully closed connection");
    }


    /**
     * If the socket connected, the wait is reported as TimeoutException after closing the socket.
     * Otherwise the connect never completed and a ConnectException is reported.
     */
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            AppLogger.log(KalaBargTransaction.this, "kalabarg time out, mIsSocketConnected : " + socketConnected + " , mISocketListener : " + listener, "SKalaBarg");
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
            // Stops the default AsyncServer, the same server that connect and the other
            // transaction classes use.
            AsyncServer.getDefault().stop();
        }
    };

    private void connect() {
        AppLogger.log(this, "setup", "SPurchase");
        // The lambda forwards the result to onConnectCompleted, which runs on the AsyncServer's
        // thread, not on the main thread.
        AsyncServer.getDefault().connectSocket(new InetSocketAddress(host, port), (ex, socket) -> onConnectCompleted(ex, socket));
    }

}
