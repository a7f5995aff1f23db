/*
 * Sends one reversal request to host:port over an AndroidAsync socket and passes the parsed
 * PaymentMessage, or an error, to the ResultCallback. The constructor arms a timeout taken from
 * AppPreferences, builds the request with the ISO builder that matches the configured switch type,
 * and then connects. handleConnection writes the request once and installs the data, close and end
 * callbacks. The listener is shared by all callbacks and cleared by whichever reports first, so
 * the caller is told once. The timeout task and the data callback take the lock on this object
 * while they check and clear it.
 */
package app.transaction;

import android.os.Handler;
import android.os.Looper;

import app.settings.AppPreferences;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.ConnectCallback;
import com.koushikdutta.async.callback.DataCallback;
import exceptions.NoConnectionException;
import exceptions.InvalidMessageException;
import exceptions.TimeoutException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import callback.ResultCallback;
import logging.AppLogger;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.Util;
import pos.message.HexUtil;
import pos.message.IsoMessageBuilder;
import pos.message.IsoMessageBuilder2;
import pos.message.PaymentMessage;

public class ReversalRequest {
    private String host;
    private int port;
    private Handler handler;
    private ResultCallback listener;
    private AsyncSocket socket;
    private String message;
    /**
     * Set by the first successful connect, so a repeated connect callback cannot write the request
     * a second time.
     */
    private boolean requestSent = false;

    public ReversalRequest(String host, int port, ResultCallback listener) {
        this.host = host;
        this.port = port;
        this.listener = listener;
        handler = new Handler(Looper.getMainLooper());
        // postDelayed takes milliseconds, so getTimeOut() is read as a millisecond count; the
        // timeout task is a field initializer and already exists at this point.
        handler.postDelayed(timeoutTask, AppPreferences.getInstance().getTimeOut());
        message = null;

        // Switch type 0 builds with IsoMessageBuilder and type 1 with IsoMessageBuilder2; the data
        // callback reads the switch type again to pick a parser from the same builder.
        int switchType = AppPreferences.getInstance().getSwitchType();
        if(switchType == 0){
            message = IsoMessageBuilder.buildSettlementRequest();
        }else if(switchType == 1)
            message = IsoMessageBuilder2.buildReversalRequest();

        AppLogger.debug(this,"reversal mMessage is:" + message + " and length is:" + message.length());
        // The message is built before connecting, so handleConnection only has to encode and write
        // it.
        connect();
    }

    // Fires when no response arrived in time: reports a timeout or a failed connect
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            AppLogger.log(ReversalRequest.this,"purchase time out :  , mISocketListener : " + String.valueOf(listener), "SReversal");

            // Holding the lock on this request stops the data callback from delivering a result
            // while the timeout reports, and the reverse, so only one of them reaches the
            // listener.
            synchronized (ReversalRequest.this) {
                // An open socket means the request connected but got no answer, so it is closed
                // and a timeout is reported; otherwise the connect never completed and a
                // ConnectException is reported.
                if (socket != null && socket.isOpen()) {
                    socket.close();
                    if (listener != null) {
                        listener.onError(new TimeoutException(), "Socket Time out exception");
                        listener = null;
                    }
                }
                else {
                    if (listener != null) {
                        listener.onError(new ConnectException(), "Socket connect exception");
                        listener = null;
                    }
                }
            }
            // Stops the shared default AsyncServer whether or not a report was made.
            AsyncServer.getDefault().stop();
        }
    };


    private void connect() {
        AppLogger.log(this,"setup", "SReversal");
        AsyncServer.getDefault().connectSocket(new InetSocketAddress(host, port), new ConnectCallback() {
            @Override
            public void onConnectCompleted(Exception ex, AsyncSocket conn) {
                handleConnection(ex, conn);

            }
        });
    }


    private void handleConnection(Exception ex, AsyncSocket conn) {
        AppLogger.log(this,"handleConnectCompleted", "SReversal");
        // A cleared listener means a report was already made, for example by the timeout, so a
        // late connection is closed unused.
        if (listener == null) {
            if (conn != null)
                conn.close();

            return;
        }

        if (ex != null) {
            ex.printStackTrace();
            if (listener != null) {
                // A ConnectException from the connect becomes NoConnectionException, and other
                // errors pass through unchanged; the timeout is cancelled so it cannot report
                // again.
                listener.onError(ex instanceof java.net.ConnectException ? new NoConnectionException() : ex, ex.getMessage());

                listener = null;
                handler.removeCallbacks(timeoutTask);
            }
            return;
        }
        if (requestSent) {
            return;
        }
        requestSent = true;

        socket = conn;

        // The request is kept as hex text and converted to bytes by HexUtil.decodeHexBytes. Only a
        // failed write is reported here; after a successful one the result waits for the reply.
        Util.writeAll(conn, HexUtil.decodeHexBytes(message), new CompletedCallback() {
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
                System.out.println("[Reversal] Successfully wrote mMessage");
                AppLogger.log(ReversalRequest.this,"[Reversal] Successfully wrote mMessage", "SReversal");
            }
        });

        // The first data event is treated as the complete reply: all bytes buffered in bb are
        // turned into hex text and parsed, and every outcome clears the listener, so later chunks
        // are dropped.
        conn.setDataCallback(new DataCallback() {
            @Override
            public void onDataAvailable(DataEmitter channel, ByteBufferList bb) {

                // Cancelled outside the lock and before the listener check, so any arriving data
                // stops the timer even after a report.
                handler.removeCallbacks(timeoutTask);
                synchronized (ReversalRequest.this) {
                    if (listener == null) {
                        return;
                    }
                    String response = HexUtil.bytesToHex(bb.getAllByteArray());

                    android.util.Log.e("****n Reversal Received", response);

                    // Re-read here to pick the parser from the same builder family that built the
                    // request; a switch type other than 0 or 1 leaves r null, and the reply ends
                    // as an invalid message.
                    int switchType = AppPreferences.getInstance().getSwitchType();
                    PaymentMessage r = null;

                    if(switchType == 0){
                        r = IsoMessageBuilder.parseMessage(response);
                    }else if(switchType == 1) {
                        // Only switch type 1 verifies the reply before unpacking it; a failed
                        // check closes the socket and reports InvalidMessageException.
                        if (!IsoMessageBuilder2.verifyMessage(response)) {
                            AppLogger.log(ReversalRequest.this,"[Reversal] message not valid", "SReversal");
                            socket.close();
                            if (listener != null) {
                                handler.removeCallbacks(timeoutTask);
                                listener.onError(new InvalidMessageException(), "message is not valid");

                                listener = null;
                                handler.removeCallbacks(timeoutTask);
                            }
                            return;
                        }
                        r = IsoMessageBuilder2.unpackMessage(response);
                    }

                    // A null result from either parser is reported as invalid; the timeout was
                    // already cancelled on entry to this callback.
                    if (r == null) {
                        AppLogger.log(ReversalRequest.this,"[Reversal] message not valid", "SReversal");
                        socket.close();
                        if (listener != null) {
                            listener.onError(new InvalidMessageException(), "message is not valid");

                            listener = null;
                        }
                        return;
                    }

                    android.util.Log.e("****n Reversal Received", response + " Response code is: " + r.getProcessCode());
                    System.out.println("[Reversal] Received Message " + response);
                    AppLogger.log(ReversalRequest.this,"[Reversal] response code : " + r.getProcessCode(), "SReversal");

                    // On success the socket is closed and the timer removed before the result is
                    // handed over.
                    socket.close();

                    handler.removeCallbacks(timeoutTask);
                    if (listener != null) {
                        listener.onResult(r);

                        listener = null;
                    }
                }
            }
        });

        // A close that carries an exception is reported if nobody has reported yet; a clean close
        // only logs.
        conn.setClosedCallback(new CompletedCallback() {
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
                System.out.println("[Reversal] Successfully closed connection");
            }
        });

        // An end that carries an exception is handled the same way as a failed close, and a clean
        // end is only logged.
        conn.setEndCallback(new CompletedCallback() {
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
                System.out.println("[Reversal] Successfully end connection");
                AppLogger.log(ReversalRequest.this,"[Reversal] Successfully end connection", "SReversal");
            }
        });

    }

}
