/*
 * Sends one check-update message to host:port over an AndroidAsync socket and hands the single
 * parsed ApiResponse, or an error, to the ResponseListener. The constructor arms a 40-second
 * timeout on the main looper and then starts the connect. handleConnection writes the
 * length-prefixed message and installs the data, close and end callbacks. These callbacks and the
 * timeout share the listener and the socket: whichever reports first clears the listener so later
 * callbacks stay silent, and each report path cancels the pending timeout.
 */
package app.transaction;

import android.os.Handler;
import android.os.Looper;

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

public class CheckUpdateRequest {
    private String host;
    private int port;
    private Handler handler;
    private ResponseListener listener;
    private AsyncSocket socket;

    public CheckUpdateRequest(String host, int port, ResponseListener listener) {
        this.host = host;
        this.port = port;
        this.listener = listener;
        handler = new Handler(Looper.getMainLooper());
        // timeoutTask is a field initializer, so it already exists when it is posted here; it runs
        // 40000 ms later on the main thread unless a report path removes it first.
        handler.postDelayed(timeoutTask, 40000);

        // Connecting last means the timer covers the whole exchange: the connect, the write and
        // the wait for a reply.
        connect();
    }

    // Fires when no response arrived in time: reports a timeout or a failed connect
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // An open socket means the connect succeeded but no reply came, so the socket is
            // closed and a timeout is reported.
            if (socket != null && socket.isOpen()) {
                socket.close();
                listener.onError(new TimeoutException(), "Socket Time out exception");
                listener = null;
            }
            else {
                // No open socket means the connect never completed, so the caller gets a
                // ConnectException with an empty message.
                if (listener != null) {
                    if (listener != null) {
                        listener.onError(new java.net.ConnectException(), "");
                        listener = null;
                    }
                }
            }
            // Runs in both branches, even when the listener was already cleared, and stops the
            // shared default AsyncServer.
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
        // A cleared listener means the timeout already reported, so a connection that arrives late
        // is closed and dropped.
        if (listener == null) {
            if (conn != null)
                conn.close();

            return;
        }

        if (ex != null) {
            ex.printStackTrace();
            if (listener != null) {
                // A ConnectException from the connect is mapped to NoConnectionException; any
                // other exception is passed on as is, with its own message.
                listener.onError(ex instanceof java.net.ConnectException ? new NoConnectionException() : ex, ex.getMessage());

                listener = null;
                // Removing the timeout keeps it from reporting a second time and from stopping the
                // AsyncServer.
                handler.removeCallbacks(timeoutTask);
            }
            return;
        }
        // Kept so the timeout can tell an open-but-silent connection from a failed connect.
        socket = conn;

        String data = PosMessage.buildAlternateMessage(false);

        AppLogger.debug("***** ","message for check update is:" + data + " - ");

        // The first two bytes carry the payload length
        byte[] buff = data.getBytes();
        buff[0] = 0x00;
        // The two leading characters of the built string are overwritten with a zero high byte and
        // the count of the characters after them; a 50-character message sends 0x00 and 48.
        buff[1] = (byte) (data.length() - 2);

        // Only a failed write is reported here; a successful one just logs, and the result waits
        // for the data callback.
        Util.writeAll(conn, buff, new CompletedCallback() {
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
                System.out.println("[Check Update] Successfully wrote message");
            }
        });

        // The first data event settles the request: everything buffered in bb is taken as the
        // whole reply, and because every outcome clears the listener, later chunks are ignored.
        conn.setDataCallback(new DataCallback() {
            @Override
            public void onDataAvailable(DataEmitter channel, ByteBufferList bb) {

                // The timer is cancelled before the listener check, so any incoming data stops it
                // even if a result was already given.
                handler.removeCallbacks(timeoutTask);
                if (listener == null) {
                    return;
                }
                byte[] received = bb.getAllByteArray();
                // Fewer than two bytes cannot even hold the length header, so the reply is
                // rejected as invalid.
                if (received == null || received.length < 2) {
                    conn.close();
                    handler.removeCallbacks(timeoutTask);
                    if (listener != null) {
                        listener.onError(new InvalidMessageException(), "message is not valid");
                        listener = null;
                    }
                    return;
                }
                // Skipping four hex characters drops the two header bytes; for a reply of 00 03
                // followed by three data bytes, only the last six hex digits are passed to
                // hexPairsToString.
                String response = HexUtil.bytesToHex(received).substring(4);

                response = HexUtil.hexPairsToString(response);
                AppLogger.debug("Received","Received Check Update : " + response);

                // A null result from parseMessage means the text could not be parsed, and it is
                // reported the same way as a short reply.
                ApiResponse r = PosMessage.parseMessage(response);
                if (r == null) {
                    conn.close();
                    handler.removeCallbacks(timeoutTask);
                    if (listener != null) {
                        listener.onError(new InvalidMessageException(), "message is not valid");
                        listener = null;
                    }
                    return;
                }

                AppLogger.debug("Received","Received Check Update : " + response + " Response Code=" + r.getResponseCode());
                AppLogger.info("", "Download Url is : " + r.getDownloadUrl());

                // The socket is closed and the timer cancelled before the listener hears of the
                // result.
                conn.close();

                handler.removeCallbacks(timeoutTask);
                if (listener != null) {
                    listener.onResponse(r);

                    listener = null;
                }

            }
        });

        // A close that carries an exception reports that error and dismisses the progress dialog,
        // whether or not the listener was already cleared; a plain close only logs.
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
                System.out.println("[Check Update] Successfully closed connection");
            }
        });

        // An end that carries an exception is reported like a failed close, and the progress
        // dialog is dismissed after the report.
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
                System.out.println("[Check Update] Successfully end connection");
            }
        });

    }

}
