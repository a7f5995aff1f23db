/*
 * Sends a device's activation request to the cloud signature service and logs the outcome. The
 * activation code is merged with the device key. The code and a device-info string are each
 * encrypted by LicenseMgr, then sent as query parameters through HttpClient.get together with
 * library versions. Each failure, from a short device key to network or JSON errors, ends in a log
 * entry, and nothing is returned to the caller.
 */
package app.device;

import android.content.Context;
import android.util.Log;

import com.imagealgorithmlab.barcode.ImageScanner;
import com.imagealgorithmlab.barcode.LicenseMgr;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import app.settings.ServerHost;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class CloudActivator {

    public static final String logTag = "f";

    /**
     * Inserts the delimiter after the first 8 characters; a null input or one shorter than 16
     * characters gives an empty string. For example, "AAAAAAAABBBBBBBB" with "-" becomes
     * "AAAAAAAA-BBBBBBBB".
     */
    private static String insertSeparator(String src, String delimeter) {
        if (src == null || src.length() < 16) {
            return "";
        }
        return String.format("%s%s%s", src.substring(0, 8), delimeter, src.substring(8, src.length()));
    }


    public static void activateOnCloud(Context context, String activationCode) {
        try {
            String deviceKey = DeviceIdentity.getDeviceKey(context);
            // A device key shorter than 17 characters stops activation before any request, and
            // only the key's length is logged.
            if (deviceKey.length() < 17) {
                Log.e(logTag, "激活参数异常:" + deviceKey.length());
                return;
            }
            // The device key itself serves as the separator placed inside the activation code.
            activationCode = insertSeparator(activationCode, deviceKey);

            activationCode = LicenseMgr.prepareEncryptedCloudRequestData(activationCode);
            long curSeconds = System.currentTimeMillis();
            // The device info is suffixed with a comma and the current time in milliseconds before
            // it is encrypted.
            String deviceInfoData = String.format("%s,%d", DeviceIdentity.getDeviceInfoString(context), curSeconds);

            deviceInfoData = LicenseMgr.prepareEncryptedCloudRequestData(deviceInfoData);
            ImageScanner scaner = new ImageScanner();
            String bsVer = "1.0";

            String decodeLibVer = scaner.getVersionName();
            HttpClient client = new HttpClient();
            String apiUrl = "http://" + ServerHost.of("www.imagealgorithmlab.com") + ":1066/api/Signature/Activate";
            client.setEncoding("utf-8");
            Map<String, String> params = new HashMap<>();
            params.put("encryptedRequest", activationCode);
            params.put("encryptedDeviceInfoData", deviceInfoData);
            params.put("bsVer", bsVer);
            params.put("decodeLibVer", decodeLibVer);
            params.put("aeLibVer", DeviceIdentity.buildSignatureInfo(context));


            // A null or empty body is logged as empty; otherwise the JSON is parsed into
            // ActivationResponse.
            String response = client.get(apiUrl, params);
            if (response == null || "".equals(response)) {
                Log.e(logTag, "response result is empty!");
            } else {
                Gson gson = new Gson();
                ActivationResponse resultData = gson.fromJson(response, ActivationResponse.class);
                if (resultData != null && resultData.getCode() == 0) {
                    Log.e(logTag, resultData.getError().getMessage());
                } else {
                    Log.e(logTag, "request json result is failed!");
                }

            }
        } catch (UnsupportedEncodingException ex) {
            Log.e(logTag, "request signature service on cloud failed due to UnsupportedEncodingException." + ex);
        } catch (IOException ex) {
            Log.e(logTag, "request signature service on cloud failed due to IOException." + ex);
        } catch (JsonParseException ex) {
            Log.e(logTag, "request signature service on cloud failed due to JsonSyntaxException." + ex);
        } catch (Exception ex) {
            Log.e(logTag, "request signature service on cloud failed due to Exception." + ex);
        }
    }


}
