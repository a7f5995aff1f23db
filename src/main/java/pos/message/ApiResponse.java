package pos.message;

/**
 * A TMS reply as PosMessage.parseMessage reads it. For processing code 000312 (update info) the
 * data fields are: dataOne the version code, dataTwo the download URL, dataThree/dataFour the
 * first day (yyyyMMdd) and time (HHmmss) of the download window, dataFive/dataSix its last day
 * and time. For 000300 and 000330 dataOne is the version code and dataSeven the configuration
 * version.
 */
public class ApiResponse {
    public String messageType;
    public String pan;
    public String processingCode;
    public String amount;
    public String transmissionDateTime;
    public String stan;
    public String localTime;
    public String localDate;
    public String expiryDate;
    public String nii;
    public String posConditionCode;
    public String rrn;
    public String authId;
    /** "00" when the TMS accepted the request, else its error code. */
    public String responseCode;
    public String terminalId;
    public String merchantId;
    public String dataOne;
    public String dataTwo;
    public String dataThree;
    public String dataFour;
    public String dataFive;
    public String dataSix;
    public String dataSeven;
    public String additionalData;
    public String keyOne;
    public String keyTwo;
    public String rawField62;

    public String getResponseCode() {
        return responseCode;
    }

    public String getResultCode() {
        return responseCode;
    }

    public String getProcessCode() {
        return processingCode;
    }

    /** The version code the TMS offers. */
    public String getVersion() {
        return dataOne;
    }

    public String getAppVersion() {
        return dataOne;
    }

    public String getConfigVersion() {
        return dataSeven;
    }

    public String getDownloadUrl() {
        return dataTwo;
    }

    /** The download URL (same as getDownloadUrl). */
    public String getData() {
        return dataTwo;
    }

    public String getBeginDate() {
        return dataThree;
    }

    public String getBeginTime() {
        return dataFour;
    }

    public String getEndDate() {
        return dataFive;
    }

    public String getEndTime() {
        return dataSix;
    }

    /** Start of the download window, yyyyMMddHHmmss. */
    public String getUpdateBeginTime() {
        return (dataThree == null ? "" : dataThree) + (dataFour == null ? "" : dataFour);
    }

    /** End of the download window, yyyyMMddHHmmss. */
    public String getUpdateEndTime() {
        return (dataFive == null ? "" : dataFive) + (dataSix == null ? "" : dataSix);
    }

    public String getStan() {
        return stan;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getMerchantId() {
        return merchantId;
    }
}
