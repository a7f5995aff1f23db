/*
 * Reply body that Gson fills from the Description and Status fields; isSuccess forwards to
 * getStatus.
 */
package app.devicelog;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ServiceResponse {

    @Expose
    @SerializedName("Description")
    private String description;

    @Expose
    @SerializedName("Status")
    private Boolean status;

    public String getDescription() {
        return description;
    }

    /**
     * Boxed, so it is null when the reply has no Status; unboxing that null throws
     * NullPointerException.
     */
    public Boolean getStatus() {
        return status;
    }

    /**
     * The name the home screen's upload reads getStatus by.
     */
    public Boolean isSuccess() {
        return getStatus();
    }

}
