package callback;

import pos.message.PaymentMessage;

/**
 * Answer of a request to the payment switch: the parsed response message, or the error that
 * ended the request (TimeoutException, NoConnectionException, InvalidMessageException, a
 * ConnectException or any other failure) with a short text.
 */
public interface ResultCallback {

    void onResult(PaymentMessage message);

    void onError(Exception exception, String message);
}
