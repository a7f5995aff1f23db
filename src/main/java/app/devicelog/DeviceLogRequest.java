package app.devicelog;

import json.Exposed;
import json.JsonName;

public class DeviceLogRequest {

    @Exposed
    @JsonName("DeviceSerial")
    private String deviceSerial;

    @Exposed
    @JsonName("DeviceModel")
    private String deviceModel;


    @Exposed
    @JsonName("TerminalId")
    private String terminalId;


    @Exposed
    @JsonName("LogDate")
    private String logDate;


    @Exposed
    @JsonName("Base64File")
    private String base64File;


    /**
     * All values, including logDate and the base64 file content, are stored exactly as passed.
     */
    public DeviceLogRequest(String deviceSerial, String deviceModel, String terminalId, String logDate, String base64File) {
        this.deviceSerial = deviceSerial;
        this.deviceModel = deviceModel;
        this.terminalId = terminalId;
        this.logDate = logDate;
        this.base64File = base64File;
    }
}
