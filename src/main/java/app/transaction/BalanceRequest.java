/*
 * Sends one balance inquiry built from the merchant and terminal ids over a socket from the
 * default AsyncServer and passes the parsed reply or an error to the ResultCallback. The
 * constructor posts timeoutTask on the main looper, builds the hex message from the switch type
 * and connects. onConnectResult marks the request as established, writes the message and installs
 * the data, close and end callbacks. The timeout and data paths clear the callback through the
 * synchronized takeCallback, while the connect, write, close and end paths clear the field
 * directly after checking it.
 */
package app.transaction;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.ConnectException;
import java.net.InetSocketAddress;

import exceptions.InvalidMessageException;
import exceptions.NoConnectionException;
import exceptions.TimeoutException;
import callback.ResultCallback;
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

/**
 * Runs one balance request per instance, starting from the constructor. The callback receives at
 * most one onError or onSuccess, because every reporting path sets it to null when it reports and
 * later paths check for null first.
 */
public class BalanceRequest {

    private String host;
    private int port;
    private String message;
    private AsyncSocket connection;
    private ResultCallback callback;
    private Handler handler;
    /**
     * Used only to build the request message.
     */
    private String terminalId;
    private String merchantId;

    // Guards against handling the connect result more than once.
    private boolean handling = false;
    // Set once a socket was obtained; decides which error the timeout reports.
    private boolean established = false;

    /**
     * Returns the current callback and clears it under the instance lock, so of two racing callers
     * only the first gets a non-null value.
     */
    private synchronized ResultCallback takeCallback() {
        ResultCallback taken = callback;
        callback = null;
        return taken;
    }


    /**
     * The timer starts before the message is built and before connecting, so its delay also covers
     * connecting.
     */
    public BalanceRequest(String host, int port, String terminalId, String merchantId, ResultCallback callback) {
        this.host = host;
        this.port = port;
        this.terminalId = terminalId;
        this.merchantId = merchantId;
        this.callback = callback;
        this.handler = new Handler(Looper.getMainLooper());
        // The delay from getTimeOut is in milliseconds, as Handler.postDelayed expects.
        handler.postDelayed(timeoutTask, AppPreferences.getInstance().getTimeOut());
        // Type 0 builds an auth request with IsoMessageBuilder and type 1 builds a bill inquiry
        // with IsoMessageBuilder2. Other values leave the message null.
        switch (AppPreferences.getInstance().getSwitchType()) {
            case 0:
                message = IsoMessageBuilder.buildAuthRequest(merchantId, terminalId);
                break;
            case 1:
                message = IsoMessageBuilder2.buildBillInquiry(merchantId, terminalId);
                break;
            default:
                message = null;
                break;
        }
        Log.e("***** ", "Balance mMessage is :" + message);
        Log.e("***** ", "Balance mMessage length is :" + message.length());
        // Called after the message is set, because onConnectResult writes it.
        connect();
    }

    /**
     * Chooses the error from the established flag, not from the socket's open state. A socket that
     * was obtained and has since closed therefore still yields a TimeoutException.
     */
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (established) {
                if (connection != null) {
                    connection.close();
                }
                ResultCallback taken = takeCallback();
                if (taken != null) {
                    taken.onError(new TimeoutException(), "Socket Time out exception");
                }
            } else {
                ResultCallback taken = takeCallback();
                if (taken != null) {
                    taken.onError(new ConnectException(), "Socket connect exception");
                }
            }
            // Stops the shared default AsyncServer whether or not an error was reported here.
            AsyncServer.getDefault().stop();
        }
    };

    /**
     * Checks run in order. If the callback is already gone the socket is closed. A connect error
     * is reported. A second invocation is ignored. A null socket with no error is reported.
     */
    private void onConnectResult(Exception ex, final AsyncSocket conn) {


        // A cleared callback means an outcome was already delivered, for example by the timeout,
        // so a socket that connects late is closed unused.
        if (callback == null) {
            if (conn != null)
                conn.close();
            return;
        }
        if (ex != null) {
            ex.printStackTrace();
            if (callback != null) {
                // A ConnectException becomes NoConnectionException. Other exceptions are reported
                // as they are.
                callback.onError(ex instanceof java.net.ConnectException ? new NoConnectionException() : ex, ex.getMessage());
                callback = null;
                handler.removeCallbacks(timeoutTask);
            }
            return;
        }

        if (handling)
            return;
        handling = true;


        this.connection = conn;
        // Set before the null-socket check, so from here on a timeout would report
        // TimeoutException.
        established = true;
        // A connect that returns no socket and no exception is reported as NoConnectionException
        // with an empty message.
        if (conn == null && callback != null) {
            callback.onError(new NoConnectionException(), "");
            callback = null;
            handler.removeCallbacks(timeoutTask);
            return;
        }

        // Write failures are reported. Success only prints, and the reply comes through the data
        // callback.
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
                    System.out.println("[Balance] Successfully wrote mMessage");
            }
        });
        // Each buffer is taken as the whole reply. The timer is removed first, so it cannot fire
        // once any data has arrived.
        conn.setDataCallback(new DataCallback() {
            @Override
            public void onDataAvailable(DataEmitter ch, ByteBufferList buffer) {
                handler.removeCallbacks(timeoutTask);
                if (callback == null)
                    return;
                PaymentMessage response = null;
                byte[] buffData = buffer.getAllByteArray();
                String receivedMessage = HexUtil.bytesToHex(buffData);
                // The switch type is read again here. Type 0 parses directly, and type 1 verifies
                // before unpacking.
                switch (AppPreferences.getInstance().getSwitchType()) {
                    case 0:
                        response = IsoMessageBuilder.parseMessage(receivedMessage);
                        break;
                    case 1:
                        if (IsoMessageBuilder2.verifyMessage(receivedMessage))
                            response = IsoMessageBuilder2.unpackMessage(receivedMessage);
                        else {
                            // An unverifiable reply is reported as InvalidMessageException and the
                            // socket is closed.
                            ResultCallback taken = takeCallback();
                            if (taken != null) {
                                handler.removeCallbacks(timeoutTask);
                                taken.onError(new InvalidMessageException(), "message is not valid");
                                handler.removeCallbacks(timeoutTask);
                            }
                            conn.close();
                            return;
                        }
                }
                System.out.println("[Balance] Received Message " + receivedMessage);
                Log.e("****", "Balance response code is: " + response.getProcessCode() + " rnn is:" + response.getCurrency() +
                        " mande is :" + response.getRequestId());
                // The socket is closed before the callback is taken, so the result is delivered
                // after the connection ends.
                connection.close();
                handler.removeCallbacks(timeoutTask);
                ResultCallback taken = takeCallback();
                if (taken != null) {
                    handler.removeCallbacks(timeoutTask);
                    taken.onResult(response);
                }
            }
        });
        // Only a close with an exception is reported, and only while the callback is still set.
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
                    System.out.println("[Balance] Successfully closed connection");
            }
        });
        // An end carrying an exception is reported like a close error. A clean end prints.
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
                    System.out.println("[Balance] Successfully end connection");
            }
        });
    }

    /**
     * Connects asynchronously. Both outcomes are routed to onConnectResult.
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
