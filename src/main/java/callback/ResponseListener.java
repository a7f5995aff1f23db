package callback;

import pos.message.ApiResponse;

/**
 * Answer of a request to the terminal management server (status, begin, update check): the
 * parsed response, or the error that ended the request with a short text.
 */
public interface ResponseListener {

    void onResponse(ApiResponse response);

    void onError(Exception exception, String message);
}
