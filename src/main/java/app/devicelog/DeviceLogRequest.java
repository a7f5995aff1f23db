/*
 * Request body for a device log upload. Gson writes the five constructor values under the JSON
 * names given by @SerializedName, such as DeviceSerial and Base64File, and @Expose includes each
 * field when Gson serializes only exposed fields.
 */
package app.devicelog;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceLogRequest {

    @Expose
    @SerializedName("DeviceSerial")
    private String deviceSerial;

    @Expose
    @SerializedName("DeviceModel")
    private String deviceModel;


    @Expose
    @SerializedName("TerminalId")
    private String terminalId;


    @Expose
    @SerializedName("LogDate")
    private String logDate;


    @Expose
    @SerializedName("Base64File")
    private String base64File;


    public DeviceLogRequest(String deviceSerial, String deviceModel, String terminalId, String logDate, String base64File) {
        this.deviceSerial = deviceSerial;
        this.deviceModel = deviceModel;
        this.terminalId = terminalId;
        this.logDate = logDate;
        this.base64File = base64File;
    }
}
