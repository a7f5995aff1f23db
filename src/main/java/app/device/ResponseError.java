package app.device;

import java.io.Serializable;

/**
 * The error part of the licence server's activation answer.
 */
public class ResponseError implements Serializable {
    private String message;

    public String getMessage() {
        return message;
    }
}
