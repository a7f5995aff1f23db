/*
 * Sends a status message built from the given Location to host:port over an AndroidAsync socket
 * and hands the parsed ApiResponse, or an error, to the ResponseListener. The constructor arms a
 * 60-second timeout on the main looper and connects. handleConnection writes the length-prefixed
 * message and installs the data, close and end callbacks. Those callbacks and the timeout share
 * the listener and clear it once they report, so the caller hears once. An accepted response with
 * code "00" also resets counters in AppPreferences before the listener is told.
 */
package app.transaction;

import android.location.Location;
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
import java.net.ConnectException;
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

public class SendStatusRequest {
    private String host;
    private int port;
    private Handler handler;
    private ResponseListener listener;
    private AsyncSocket socket;
    private Location location;

    public SendStatusRequest(String host, int port, Location location, ResponseListener listener) {
        AppLogger.info("","SendStatus");
        this.host = host;
        this.port = port;
        this.listener = listener;
        this.location = location;
        handler = new Handler(Looper.getMainLooper());
        // The delay is 60000 ms; timeoutTask is a field initializer, so it already exists here.
        handler.postDelayed(timeoutTask, 60000);

        connect();
    }

    // Fires when no response arrived in time: reports a timeout or a failed connect
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // An open socket means the connect worked but no reply came, which is reported as a
            // TimeoutException; no open socket means the connect never completed, which is
            // reported as a ConnectException.
            if (socket != null && socket.isOpen()) {
                socket.close();
                if (listener != null) {
                    listener.onError(new TimeoutException(), "Socket Time out exception");
                    listener = null;
                    handler.removeCallbacks(timeoutTask);
                }
            }
            else {
                if (listener != null) {
                    listener.onError(new ConnectException(), "Socket Time out exception");
                    listener = null;
                    handler.removeCallbacks(timeoutTask);
                }
            }
            // Stops the shared default AsyncServer even when an earlier callback already reported.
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
        // A cleared listener means the timeout already reported, so a late connection is closed
        // unused.
        if (listener == null) {
            if (conn != null)
                conn.close();

            return;
        }

        if (ex != null) {
            ex.printStackTrace();
            if (listener != null) {
                // A ConnectException becomes NoConnectionException and other exceptions pass
                // through; the progress dialog is dismissed whether or not a report was made.
                listener.onError(ex instanceof java.net.ConnectException ? new NoConnectionException() : ex, ex.getMessage());

                listener = null;
                handler.removeCallbacks(timeoutTask);
            }
            ProgressHelper.getInstance().dismiss();
            return;
        }
        // Stored so the timeout can tell an open-but-silent socket from a failed connect.
        socket = conn;

        String data = PosMessage.buildLocatedMessage(location);

        AppLogger.debug("***** ","message for Send Status is:" + data + " - ");

        // The first two bytes carry the payload length
        byte[] buff = data.getBytes();
        // The length of everything after the two header characters is split into a high and a low
        // byte; a 300-character message gives 298, sent as 0x01 and 0x2A (1*256 + 42).
        int length = data.length() - 2;
        buff[0] = (byte) (length / 256);
        buff[1] = (byte) (length % 256);

        // Only a failed write is reported, and it also dismisses the progress dialog; a successful
        // write just logs, and the result waits for the data callback.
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
                System.out.println("[SendStatus] Successfully wrote message");
            }
        });

        // The first data event is taken as the whole reply, and every outcome clears the listener,
        // so later chunks are ignored.
        conn.setDataCallback(new DataCallback() {
            @Override
            public void onDataAvailable(DataEmitter channel, ByteBufferList bb) {

                // Any incoming data cancels the timer, even if a report was already made.
                handler.removeCallbacks(timeoutTask);
                if (listener == null) {
                    return;
                }
                byte[] received = bb.getAllByteArray();
                // Fewer than two bytes cannot hold the length header, so they are rejected as
                // invalid.
                if (received == null || received.length < 2) {
                    conn.close();
                    handler.removeCallbacks(timeoutTask);
                    if (listener != null) {
                        listener.onError(new InvalidMessageException(), "message is not valid");
                        listener = null;
                    }
                    return;
                }
                // Skipping four hex characters drops the two header bytes; the rest goes to
                // hexPairsToString before parsing.
                String response = HexUtil.bytesToHex(received).substring(4);

                response = HexUtil.hexPairsToString(response);
                AppLogger.debug("Received","Received SendStatus : " + response);

                // A null parse result is reported as an invalid message.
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

                AppLogger.info("","message response : " + r.getResponseCode());
                AppLogger.info("", "AppVersion : " + r.getAppVersion() + "-ConfigVersion : " + r.getConfigVersion());

                conn.close();

                handler.removeCallbacks(timeoutTask);

                // A response code of "00", compared without regard to case, resets the roll, print
                // and transaction counts to zero and copies the temporary turn-devices value into
                // the live one. This runs before the listener is told, so the listener already
                // sees the reset values; other codes leave the preferences unchanged.
                if("00".equalsIgnoreCase(r.getResponseCode())) {
                    AppPreferences.getInstance().setRollCount(0L);
                    AppPreferences.getInstance().setPrintCount(0);
                    AppPreferences.getInstance().setTransactionCount(0L);
                    AppPreferences.getInstance().setTurnDevices(AppPreferences.getInstance().getTurnDevicesTemp());
                }

                if (listener != null) {
                    listener.onResponse(r);

                    listener = null;
                }

            }
        });

        // Only a close that carries an exception is reported; in that case the progress dialog is
        // dismissed even if the listener was already cleared.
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
                System.out.println("[SendStatus] Successfully closed connection");
            }
        });

        // An end that carries an exception is reported like a failed close, and the dialog is
        // dismissed after the report.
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
                System.out.println("[SendStatus] Successfully end connection");
            }
        });

    }

}
