/*
 * Sends one roll request, a balance inquiry built by IsoMessageBuilder2, to host:port over an
 * AndroidAsync socket and passes the parsed PaymentMessage, or an error, to the ResultCallback.
 * The constructor arms a timeout from AppPreferences and connects only when a message was built.
 * handleConnection writes the message once and installs the data, close and end callbacks. Each
 * report path clears the shared listener so the caller hears once. The timeout task and the data
 * callback check and clear it under the lock on this object.
 */
package app.transaction;

import android.os.Handler;
import android.os.Looper;

import app.settings.AppPreferences;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.ConnectCallback;
import com.koushikdutta.async.callback.DataCallback;
import exceptions.InvalidMessageException;
import exceptions.NoConnectionException;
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

public class RollRequest {
    private String host;
    private int port;
    private Handler handler;
    private ResultCallback listener;
    private AsyncSocket socket;
    private String message;
    /**
     * Set by the first connect that gets past the error checks, so a repeated connect callback
     * never writes a second request.
     */
    private boolean requestSent = false;

    public RollRequest(String host, int port, ResultCallback listener) {
        AppLogger.info("", "do request roll");
        this.host = host;
        this.port = port;
        this.listener = listener;
        handler = new Handler(Looper.getMainLooper());
        // postDelayed takes milliseconds; the task is a field initializer, so it already exists
        // when it is posted.
        handler.postDelayed(timeoutTask, AppPreferences.getInstance().getTimeOut());
        int switchType = AppPreferences.getInstance().getSwitchType();
        message = null;

        // Switch type 1 builds the balance inquiry as a hex string; type 0 only logs, and as it has
        // no message nothing is sent.
        if(switchType == 0){
            AppLogger.info(this,"do s2m request roll");
        }else if(switchType == 1) {
            AppLogger.info(this,"do sipa request roll");
            message = IsoMessageBuilder2.buildBalanceInquiry();
        }


        AppLogger.debug("***** ","Roll message is :" + message);
        // Any switch type other than 1 ends here. The timer is cancelled first so it never fires
        // or stops the AsyncServer, the error goes straight to the listener, and connect() is
        // never called.
        if (message == null) {
            handler.removeCallbacks(timeoutTask);
            listener.onError(new UnsupportedOperationException(), "no roll message for this switch type");
            return;
        }
        connect();
    }

    // Fires when no response arrived in time: reports a timeout or a failed connect
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // Holding this object's lock keeps the timeout and the data callback from both
            // reporting.
            synchronized (RollRequest.this) {
            // An open socket means the request connected but got no answer, so it is closed and a
            // timeout is reported; otherwise the connect did not complete and a ConnectException
            // is reported.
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
            // Stops the shared default AsyncServer in either case, even when the listener was
            // already cleared.
            AsyncServer.getDefault().stop();
        }
    };


    private void connect() {
        AsyncServer.getDefault().connectSocket(new InetSocketAddress(host, port), new ConnectCallback() {
            @Override
            public void onConnectCompleted(Exception ex, AsyncSocket conn) {
                handleConnection(ex, conn);

            }
        });
    }


    private void handleConnection(Exception ex, AsyncSocket conn) {
        // A cleared listener means a report was already made, so a late connection is closed and
        // ignored.
        if (listener == null) {
            if (conn != null)
                conn.close();

            return;
        }

        if (ex != null) {
            ex.printStackTrace();
            if (listener != null) {
                // A failed connect with a ConnectException becomes NoConnectionException; other
                // exceptions are passed on with their own message.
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

        // A null connection with no exception is reported as NoConnectionException; requestSent is
        // already true, so no later connect callback tries again.
        if ((conn == null) && (listener != null)) {
            listener.onError(new NoConnectionException(), "");

            listener = null;
            handler.removeCallbacks(timeoutTask);
            return;
        }

        // The hex-text message is converted by HexUtil.decodeHexBytes and written whole. Only a
        // failed write is reported; after a successful one the result waits for the reply.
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
                System.out.println("[ROLL] Successfully wrote mMessage");
            }
        });

        // The first data event is taken as the whole reply. It is turned into hex text and parsed
        // by the builder that matches the current switch type, and every outcome clears the
        // listener, so later chunks are ignored.
        conn.setDataCallback(new DataCallback() {
            @Override
            public void onDataAvailable(DataEmitter channel, ByteBufferList bb) {

                // Cancelled before the lock is taken, so incoming data stops the timer even when a
                // report was already made.
                handler.removeCallbacks(timeoutTask);
                synchronized (RollRequest.this) {
                if (listener == null) {
                    return;
                }
                String response = HexUtil.bytesToHex(bb.getAllByteArray());

                // Type 0 parses with IsoMessageBuilder and type 1 unpacks with IsoMessageBuilder2,
                // with no separate verify step; any other value leaves r null.
                int switchType = AppPreferences.getInstance().getSwitchType();
                PaymentMessage r = null;

                if(switchType == 0) {
                    r = IsoMessageBuilder.parseMessage(response);
                }else if(switchType == 1) {
                    r = IsoMessageBuilder2.unpackMessage(response);
                }
                AppLogger.debug("****n Received", response);
                // A null result means the reply could not be parsed, so the socket is closed and
                // InvalidMessageException is reported; the timer was already cancelled on entry.
                if (r == null) {
                    socket.close();
                    if (listener != null) {
                        listener.onError(new InvalidMessageException(), "message is not valid");

                        listener = null;
                    }
                    return;
                }
                AppLogger.info("","roll response code : " + r.getProcessCode());


                // The socket is closed and the timer removed before the listener gets the result.
                socket.close();

                handler.removeCallbacks(timeoutTask);
                if (listener != null) {
                    listener.onResult(r);

                    listener = null;
                }
                System.out.println("[ROLL] Successfully Received Message<" + response + ">");
                }
            }
        });

        // Only a close or an end that carries an exception is reported; normal ones just log.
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
                System.out.println("[ROLL] Successfully closed connection");
            }
        });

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
                System.out.println("[ROLL] Successfully end connection");
            }
        });

    }

}
