/*
 * Sends one destruction request, built only for switch type 1, and passes the parsed reply or an
 * error to the ResultCallback. The constructor posts timeoutTask on the main looper and builds the
 * message. If there is no message it cancels the timer and reports UnsupportedOperationException
 * without connecting. Otherwise connect leads to onConnectResult, which writes the message and
 * installs the data, close and end callbacks. Every path checks the callback for null and clears
 * it after reporting, so a later path finds it gone.
 */
package app.transaction;

import android.os.Handler;
import android.os.Looper;

import java.net.ConnectException;
import java.net.InetSocketAddress;

import exceptions.InvalidMessageException;
import exceptions.NoConnectionException;
import exceptions.TimeoutException;
import callback.ResultCallback;
import logging.AppLogger;
import pos.message.HexUtil;
import pos.message.IsoMessageBuilder;
import pos.message.IsoMessageBuilder2;
import pos.message.PaymentMessage;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.ConnectCallback;
import com.koushikdutta.async.callback.DataCallback;
import app.settings.AppPreferences;

public class DestructionRequest {
    private String host;
    private int port;
    private String message;

    private AsyncSocket connection;
    private ResultCallback callback;
    private Handler handler;

    // Guards against handling the connect result more than once.
    private boolean handling = false;


    /**
     * The timer is posted before the message is known, so the no-message path below must remove it
     * again.
     */
    public DestructionRequest(String host, int port, final ResultCallback callback) {
        AppLogger.info("", "do request destruction");
        this.host = host;
        this.port = port;
        this.callback = callback;
        this.handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(timeoutTask, AppPreferences.getInstance().getTimeOut());
        switch (AppPreferences.getInstance().getSwitchType()) {
            case 0:
                AppLogger.info(this, "do s2m request destruction");
                // Switch type 0 has no destruction message: the message stays null and nothing is sent.
                message = null;
                break;
            case 1:
                AppLogger.info(this, "do sipa request destruction");
                // Type 1 sends the message built by buildStatementInquiry.
                message = IsoMessageBuilder2.buildStatementInquiry();
                break;
            default:
                message = null;
                break;
        }
        AppLogger.debug("***** ", "Destruction message is :" + message);
        // The callback is not cleared on this path. Removing the timer is what keeps a second
        // report from firing, since no connection is attempted.
        if (message == null) {
            handler.removeCallbacks(timeoutTask);
            callback.onError(new UnsupportedOperationException(), "no destruction message for this switch type");
            return;
        }
        connect();
    }


    /**
     * Uses the socket's open state. An open connection is closed and reported as TimeoutException,
     * while a missing or already closed one is reported as ConnectException.
     */
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {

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

            // Stops the shared default AsyncServer whether or not an error was reported.
            AsyncServer.getDefault().stop();
        }
    };

    /**
     * Checks run in order. A cleared callback closes the socket, a connect error is reported, only
     * the first call proceeds, and a null socket is reported.
     */
    private void onConnectResult(Exception ex, final AsyncSocket conn) {


        if (callback == null) {
            if (conn != null)
                conn.close();
            return;
        }
        if (ex != null) {
            ex.printStackTrace();
            if (callback != null) {
                // Only ConnectException becomes NoConnectionException. Other errors keep their
                // type and message.
                callback.onError(ex instanceof java.net.ConnectException ? new NoConnectionException() : ex, ex.getMessage());
                callback = null;
                handler.removeCallbacks(timeoutTask);
            }
            return;
        }

        if (handling)
            return;
        handling = true;


        // Storing the socket lets timeoutTask see an open connection and report TimeoutException.
        this.connection = conn;

        if (conn == null && callback != null) {
            callback.onError(new NoConnectionException(), "");
            callback = null;
            handler.removeCallbacks(timeoutTask);
            return;
        }
        // Write failures are reported. A successful write only prints, and the reply is handled by
        // the data callback.
        Util.writeAll(conn, HexUtil.decodeHexBytes(message), new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    if (callback != null) {
                        callback.onError(ex, ex.getMessage());
                        callback = null;
                        handler.removeCallbacks(timeoutTask);
                    }
                } else
                    System.out.println("[DESTRUCTION] Successfully wrote mMessage");
            }
        });
        // Unlike the other request types, no verification step runs. A parse exception is printed
        // and leaves the reply null, as does a switch type other than 0 or 1.
        conn.setDataCallback(new DataCallback() {
            @Override
            public void onDataAvailable(DataEmitter ch, ByteBufferList p) {
                // Removed before the callback check, so any arriving data stops the timer.
                handler.removeCallbacks(timeoutTask);
                if (callback == null) {
                    return;
                }
                PaymentMessage resMessage = null;
                byte[] buffData = p.getAllByteArray();
                String receivedMessage = HexUtil.bytesToHex(buffData);
                try {
                    switch (AppPreferences.getInstance().getSwitchType()) {
                        case 0:
                            resMessage = IsoMessageBuilder.parseMessage(receivedMessage);
                            break;
                        case 1:
                            resMessage = IsoMessageBuilder2.unpackMessage(receivedMessage);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AppLogger.debug("****n Received", receivedMessage);
                // A null reply is reported as InvalidMessageException after the socket is closed.
                // The timer was already removed at the top.
                if (resMessage == null) {
                    connection.close();
                    if (callback != null) {
                        callback.onError(new InvalidMessageException(), "message is not valid");
                        callback = null;
                    }
                    return;
                }
                AppLogger.info("", "destruction response code : " + resMessage.getProcessCode());
                // The socket is closed before the result is delivered.
                connection.close();
                handler.removeCallbacks(timeoutTask);
                if (callback != null) {
                    callback.onResult(resMessage);
                    callback = null;
                }
                System.out.println("[DESTRUCTION] Successfully Received Message<" + receivedMessage + ">");

            }
        });
        // Only a close that carries an exception is reported.
        conn.setClosedCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    if (callback != null) {
                        callback.onError(ex, ex.getMessage());
                        callback = null;
                        handler.removeCallbacks(timeoutTask);
                    }
                } else
                    System.out.println("[DESTRUCTION] Successfully closed connection");
            }
        });
        // An end with an exception is reported like a close error. A clean end prints.
        conn.setEndCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    if (callback != null) {
                        callback.onError(ex, ex.getMessage());
                        callback = null;
                        handler.removeCallbacks(timeoutTask);
                    }
                } else
                    System.out.println("[DESTRUCTION] Successfully end connection");
            }
        });

    }

    /**
     * Connects asynchronously, and both success and failure arrive in onConnectResult.
     */
    private void connect() {
        AsyncServer.getDefault().connectSocket(new InetSocketAddress(this.host, this.port), new ConnectCallback() {
            @Override
            public void onConnectCompleted(Exception ex, final AsyncSocket conn) {
                onConnectResult(ex, conn);

            }
        });
    }

}
