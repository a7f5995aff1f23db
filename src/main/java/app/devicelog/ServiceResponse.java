package app.devicelog;

import json.Exposed;
import json.JsonName;

/**
 * Response read from the JSON keys Description and Status. Status is boxed, so callers must allow
 * for null.
 */
public class ServiceResponse {

    @Exposed
    @JsonName("Description")
    private String description;

    @Exposed
    @JsonName("Status")
    private Boolean status;

    public String getDescription() {
        return description;
    }

    public Boolean getStatus() {
        return status;
    }

}
