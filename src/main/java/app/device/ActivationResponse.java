/*
 * Holds the code and error of a cloud activation reply, which Gson fills from JSON in
 * CloudActivator.
 */
package app.device;

import java.io.Serializable;

public class ActivationResponse implements Serializable {
    private int code;
    private ResponseError error;

    public int getCode() {
        return code;
    }

    public ResponseError getError() {
        return error;
    }
}
