/*
 * Sends one TmsBegin message to host:port over an AndroidAsync socket and hands the parsed
 * ApiResponse, or an error, to the ResponseListener. The constructor arms a timeout from
 * AppPreferences and connects. handleConnection writes the length-prefixed message and installs
 * the data, close and end callbacks. The listener is shared: the timeout task and the data
 * callback claim it through the synchronized takeListener, while the connect, write, close and end
 * paths clear it directly.
 */
package app.transaction;

import android.os.Handler;
import android.os.Looper;

import app.settings.AppPreferences;
import app.ui.ProgressHelper;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.ConnectCallback;
import com.koushikdutta.async.callback.DataCallback;
import exceptions.NoConnectionException;
import exceptions.InvalidMessageException;
import exceptions.TimeoutException;
import java.net.InetSocketAddress;
import callback.ResponseListener;
import logging.AppLogger;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.Util;
import pos.message.ApiResponse;
import pos.message.HexUtil;
import pos.message.PosMessage;

public class TmsBeginRequest {
    private String host;
    private int port;
    private Handler handler;
    private ResponseListener listener;
    private AsyncSocket socket;

    public TmsBeginRequest(String host, int port, ResponseListener listener) {
        this.host = host;
        this.port = port;
        this.listener = listener;
        handler = new Handler(Looper.getMainLooper());
        // postDelayed takes milliseconds, so the preference value is read as a millisecond count.
        handler.postDelayed(timeoutTask, AppPreferences.getInstance().getTimeOut());

        connect();
    }

    // Fires when no response arrived in time: reports a timeout or a failed connect
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // An open socket means the request connected but got no answer, which is reported as a
            // TimeoutException; otherwise the connect never completed and a ConnectException is
            // reported.
            if (socket != null && socket.isOpen()) {
                socket.close();
                ResponseListener l = takeListener();
                if (l != null) {
                    l.onError(new TimeoutException(), "Socket Time out exception");
                }
            }
            else {
                ResponseListener l = takeListener();
                if (l != null) {
                    l.onError(new java.net.ConnectException(), "Socket Time out exception");
                }
            }
            // Stops the shared default AsyncServer in both branches, even if takeListener returned
            // null.
            AsyncServer.getDefault().stop();
        }
    };

    /**
     * Reads and clears the listener under this object's lock, so of two racing callers at most one
     * gets the listener and the other gets null; a caller that gets null reports nothing.
     */
    private synchronized ResponseListener takeListener() {
        ResponseListener l = listener;
        listener = null;
        return l;
    }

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
        // dropped.
        if (listener == null) {
            if (conn != null)
                conn.close();

            return;
        }

        if (ex != null) {
            ex.printStackTrace();
            if (listener != null) {
                // A ConnectException becomes NoConnectionException and other exceptions pass
                // through with their own message; the progress dialog is dismissed either way.
                listener.onError(ex instanceof java.net.ConnectException ? new NoConnectionException() : ex, ex.getMessage());

                listener = null;
                handler.removeCallbacks(timeoutTask);
            }
            ProgressHelper.getInstance().dismiss();
            return;
        }

        // Kept so the timeout can tell an open-but-silent socket from a failed connect.
        socket = conn;

        String data = PosMessage.buildStandardMessage(false);

        AppLogger.debug("***** ","message for TmsBegin is:" + data + " - ");

        // The first two bytes carry the payload length
        byte[] buff = data.getBytes();
        buff[0] = 0x00;
        // The header is a zero high byte followed by the count of the characters after it; a
        // 40-character message sends 0x00 and 38.
        buff[1] = (byte) (data.length() - 2);

        // Only a failed write is reported, and it also dismisses the progress dialog; a successful
        // write just logs.
        Util.writeAll(conn, buff, new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    ProgressHelper.getInstance().dismiss();
                    if (listener != null) {
                        listener.onError(ex, ex.getMessage());

                        listener = null;
                        handler.removeCallbacks(timeoutTask);
                    }
                    return;
                }
                System.out.println("[TmsBegin] Successfully wrote message");
            }
        });

        // The first data event is taken as the whole reply; once takeListener has handed out the
        // listener, later chunks find it null and return.
        conn.setDataCallback(new DataCallback() {
            @Override
            public void onDataAvailable(DataEmitter channel, ByteBufferList bb) {

                // Cancelled before the listener check, so any arriving data stops the timer.
                handler.removeCallbacks(timeoutTask);
                if (listener == null) {
                    return;
                }
                byte[] received = bb.getAllByteArray();
                // Fewer than two bytes cannot hold the length header, so the reply is rejected as
                // invalid.
                if (received == null || received.length < 2) {
                    conn.close();
                    handler.removeCallbacks(timeoutTask);
                    ResponseListener l = takeListener();
                    if (l != null) {
                        l.onError(new InvalidMessageException(), "message is not valid");
                    }
                    return;
                }
                // Skipping four hex characters drops the two header bytes before hexPairsToString
                // and parsing.
                String response = HexUtil.bytesToHex(received).substring(4);

                response = HexUtil.hexPairsToString(response);
                AppLogger.debug("Received","Received TmsBegin : " + response);

                ApiResponse r = PosMessage.parseMessage(response);
                if (r == null) {
                    conn.close();
                    handler.removeCallbacks(timeoutTask);
                    ResponseListener l = takeListener();
                    if (l != null) {
                        l.onError(new InvalidMessageException(), "message is not valid");
                    }
                    return;
                }

                AppLogger.info("","message response : " + r.getResponseCode());
                AppLogger.info("","versions : " + r.getAppVersion() + " - " + r.getConfigVersion());

                // The socket is closed and the timer removed before the claimed listener receives
                // the result.
                conn.close();

                handler.removeCallbacks(timeoutTask);
                ResponseListener l = takeListener();
                if (l != null) {
                    l.onResponse(r);
                }

            }
        });

        // Only a close or an end that carries an exception is reported, and clean ones just log;
        // the progress dialog is dismissed whenever an exception arrives.
        conn.setClosedCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    ProgressHelper.getInstance().dismiss();
                    if (listener != null) {
                        listener.onError(ex, ex.getMessage());

                        listener = null;
                        handler.removeCallbacks(timeoutTask);
                    }
                    return;
                }
                System.out.println("[TmsBegin] Successfully closed connection");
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
                    ProgressHelper.getInstance().dismiss();
                    return;
                }
                System.out.println("[TmsBegin] Successfully end connection");
            }
        });

    }

}
