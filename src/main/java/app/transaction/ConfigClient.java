/*
 * Performs one configuration exchange with a payment switch over a raw TCP socket. The constructor
 * picks a request format from the switch-type preference, arms a main-thread timeout and starts an
 * asynchronous connect. onConnected then writes the hex-decoded request and listens for the reply,
 * which is parsed with the matching format and handed to the ResultCallback. Every outcome path
 * reports through callback and then nulls it, so at most one of onResult or onError fires even
 * when the timeout, socket errors and incoming data race each other. Removing timeoutTask keeps
 * the timer from firing after an earlier outcome.
 */
package app.transaction;

import android.os.Handler;
import android.os.Looper;

import java.net.ConnectException;
import java.net.InetSocketAddress;

import logging.AppLogger;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.ConnectCallback;
import com.koushikdutta.async.callback.DataCallback;
import callback.ResultCallback;
import exceptions.NoConnectionException;
import exceptions.TimeoutException;
import app.settings.AppPreferences;
import pos.message.HexUtil;
import pos.message.IsoMessageBuilder;
import pos.message.IsoMessageBuilder2;
import pos.message.PaymentMessage;

public class ConfigClient {

    /**
     * Hex string of the request; it is null when the switch type is neither 0 nor 1.
     */
    private String message;
    private String host;
    private int port;
    /**
     * Cleared after the first delivered outcome; every handler checks it first, which turns later
     * events into no-ops.
     */
    private ResultCallback callback;
    private AsyncSocket socket;
    private Handler handler;
    /**
     * Guards against handling a second successful connect completion for the same client.
     */
    private boolean connected = false;

    public ConfigClient(String host, int port, ResultCallback callback) {

        AppLogger.debug("","do Configuration");
        this.host = host;
        this.port = port;
        this.callback = callback;
        handler = new Handler(Looper.getMainLooper());
        // The timer starts before connecting, so one timeout covers connect, write and response
        // together; postDelayed treats the preference value as milliseconds.
        handler.postDelayed(timeoutTask, AppPreferences.getInstance().getTimeOut());

        int switchType = AppPreferences.getInstance().getSwitchType();
        if (switchType == 0) {
            AppLogger.debug(this,"do s2m configuration");
            new IsoMessageBuilder();
            message = IsoMessageBuilder.buildStatusRequest();
        } else if (switchType == 1) {
            AppLogger.debug(this,"do sipa configuration");
            message = IsoMessageBuilder2.buildKeyRequest();
        } else {
            message = null;
        }

        AppLogger.info("***** ","Configuration mMessage is :"+message);
        connect();
    }

    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {

            // An open socket means the connect succeeded but no reply arrived, which is reported
            // as a timeout; otherwise the connect itself never completed.
            if (socket != null && socket.isOpen()) {
                socket.close();
                if (callback != null)
                {
                    callback.onError(new TimeoutException(), "Socket Time out exception");
                    callback = null;
                }

            }
            else if (callback != null) {
                callback.onError(new ConnectException(), "Socket connect exception");
                callback = null;
            }
            // Stops the process-wide default AsyncServer that connect() used.
            AsyncServer.getDefault().stop();
        }
    };

    private void onConnected(Exception error, final AsyncSocket connection) {

        // A null callback means the timeout or an error already reported, so a late connection is
        // only closed.
        if (callback == null) {
            if (connection != null)
                connection.close();
            return;
        }

        if (error != null) {
            error.printStackTrace();

            if (callback != null) {

                // A refused or unreachable connect surfaces as NoConnectionException; other errors
                // are passed through unchanged.
                callback.onError(error instanceof java.net.ConnectException ? new NoConnectionException() : error, error.getMessage());
                callback = null;
                handler.removeCallbacks(timeoutTask);
            }
            return;
        }

        if (connected)
            return;
        connected = true;
        socket = connection;

        if (connection == null && callback != null) {
            callback.onError(new NoConnectionException(), "");
            callback = null;
            handler.removeCallbacks(timeoutTask);
            return;
        }

        // The request is kept as hex text and converted to raw bytes only when sent; a write
        // failure reports once and cancels the timeout.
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
                } else {
                    System.out.println("[Configuration] Successfully wrote mMessage");
                }
            }
        });

        connection.setDataCallback(new DataCallback() {
            @Override
            public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
                // Any incoming data cancels the timeout, even if an outcome was already reported.
                handler.removeCallbacks(timeoutTask);
                if (callback == null) {
                    return;
                }

                String msg;
                // Each data event is treated as the complete response: its bytes are re-encoded to
                // hex and parsed with the parser that matches the switch type used for the
                // request.
                msg = HexUtil.bytesToHex(bb.getAllByteArray());
                PaymentMessage response = null;

                int switchType = AppPreferences.getInstance().getSwitchType();
                if (switchType == 0) {
                    response = IsoMessageBuilder.parseMessage(msg);
                } else if (switchType == 1) {
                    response = IsoMessageBuilder2.unpackMessage(msg);
                }

                AppLogger.info("****n Received", msg+" configuration Response Code="+response.getProcessCode());
                AppLogger.debug("", "configuration response code : " + response.getProcessCode());

                // The socket is closed before the result is delivered; a close without an
                // exception only logs in the closed callback.
                socket.close();
                handler.removeCallbacks(timeoutTask);
                if (callback != null) {
                    callback.onResult(response);
                    callback = null;
                }
                System.out.println("[Configuration] Successfully Received Message<" + msg + ">");
            }
        });

        // closed callback
        connection.setClosedCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                // The closed and end callbacks report only when they carry an exception and no
                // outcome has been delivered yet.
                if (ex != null) {
                    ex.printStackTrace();
                    if (callback != null) {
                        callback.onError(ex, ex.getMessage());
                        callback = null;
                        handler.removeCallbacks(timeoutTask);
                    }
                } else {
                    System.out.println("[Configuration] Successfully closed connection");
                }
            }
        });

        // end callback
        connection.setEndCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    if (callback != null) {
                        callback.onError(ex, ex.getMessage());
                        callback = null;
                        handler.removeCallbacks(timeoutTask);
                    }
                } else {
                    System.out.println("[Configuration] Successfully end connection");
                }
            }
        });
    }

    private void connect() {
        // Connect completion arrives on the AsyncServer thread, while timeoutTask runs on the main
        // looper; both paths read and clear the same callback field.
        AsyncServer.getDefault()
                .connectSocket(new InetSocketAddress(host,
                        port), new ConnectCallback() {
                    @Override
                    public void onConnectCompleted(Exception ex, AsyncSocket socket) {
                        onConnected(ex, socket);
                    }
                });
    }


}
