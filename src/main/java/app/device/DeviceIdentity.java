/*
 * Derives device identifiers from the Wi-Fi MAC address, the IMEI and ANDROID_ID, and reads
 * two-line license files into a callback. getMac and getImei fall back to values cached in
 * PrefsStore under "mac" and "imei" when the live read is empty, and save a non-empty value for
 * later calls. buildSignatureInfo, getDeviceKey, getDeviceUuid and getDeviceInfoString join these
 * values in different formats. The static filters set by setMacFilter and setImeiFilter are shared
 * state that checkDeviceMatch reads, so they only take effect if set before it runs.
 * loadDecodeFile reads from decodeFilePath and loadLicenseFile from lic.data under external
 * storage.
 */
package app.device;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Reads a device identity based on mac address, imei and the Android_id, and loads license files.
 */
public class DeviceIdentity {
    public final static String logTag = "j";

    /**
     * An empty path makes loadDecodeFile return false before it touches the file system.
     */
    private static String decodeFilePath = "";

    /**
     * Empty means checkDeviceMatch skips the MAC test; otherwise holds a "|"-joined list of regex
     * alternatives built by setMacFilter.
     */
    private static String macFilter = "";
    private static String imeiFilter = "";

    /**
     * Gets the first line of the file as activationCode and the second as signature; either is
     * null when the file has fewer lines, because readLine returns null at end of stream.
     */
    public interface LicenseCallback {
        void onLicenseLoaded(String activationCode, String signature);
    }

    /**
     * Reads the MAC straight from readWifiMac, so unlike getMac there is no cached fallback and no
     * retry; a null MAC is appended as "null". The result has the shape "<mac>|<imei>|2.0".
     */
    static String buildSignatureInfo(Context context) {
        String mac = readWifiMac(context);
        String imei = getImei(context);

        StringBuffer sbBuffer = new StringBuffer();
        sbBuffer.append(mac);
        sbBuffer.append("|");
        sbBuffer.append(imei);
        sbBuffer.append("|");
        sbBuffer.append("2.0");
        return sbBuffer.toString();
    }

    /**
     * Builds a device key from the mac address (without colons) and the IMEI, padded with zeros to 32 characters.
     */
    public static String getDeviceKey(Context context) {
        // Colons are stripped first, e.g. "AA:BB:CC:DD:EE:FF" gives 12 characters; with a 15-digit
        // IMEI that is 27 characters.
        String deviceId = getMac(context).replace(":", "") + getImei(context);

        // maxLen is computed once, so the 27-character example gets 5 zeros; a string of 32 or
        // more characters gives maxLen of zero or less and is returned unchanged, not cut.
        for (int i = 0, maxLen = 32 - deviceId.length(); i < maxLen; i++) {
            deviceId = deviceId + "0";
        }
        return deviceId;
    }

    /**
     * Builds a name-based UUID (without dashes) from the mac address, IMEI and Android_id.
     */
    public static String getDeviceUuid(Context context) throws UnsupportedEncodingException {
        String mac = getMac(context);
        String imei = getImei(context);
        String androidid = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        // Null parts are left out and the rest are joined with no separator, so the same values
        // always yield the same input bytes.
        StringBuilder postData = new StringBuilder();
        if (mac != null) {
            postData.append(mac);
        }
        if (imei != null) {
            postData.append(imei);
        }
        if (androidid != null) {
            postData.append(androidid);
        }
        Log.e("dd", "mac===" + mac);
        Log.e("dd", "imei===" + imei);
        Log.e("dd", "androidid====" + androidid);

        // nameUUIDFromBytes gives a name-based (MD5, version 3) UUID, so equal inputs give equal
        // UUIDs; removing the four dashes leaves 32 hex characters.
        String androidid2 = UUID.nameUUIDFromBytes(postData.toString().getBytes("utf-8")).toString();

        return androidid2.replace("-", "");
    }

    static String getDeviceInfoString(Context context) {
        String mac = getMac(context);
        String imei = getImei(context);
        String androidId = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        // String.format renders a null part as "null", e.g. "aa:bb:cc:dd:ee:ff,,null" when the
        // IMEI is empty and ANDROID_ID is null.
        return String.format("%s,%s,%s", mac, imei, androidId);
    }

    /**
     * Returns true only when the file exists, both readLine calls succeed and a callback is
     * present; with a null callback the file is still opened but false is returned.
     */
    static boolean loadDecodeFile(Context context, LicenseCallback callback) {
        if (TextUtils.isEmpty(decodeFilePath)) {
            return false;
        }
        File file = new File(decodeFilePath);
        if (!file.exists()) {
            Log.w(logTag, String.format("File[%s] is not found", decodeFilePath));
            return false;
        }

        try {
            FileInputStream fis = new FileInputStream(file.getAbsolutePath());
            InputStreamReader inputStreamReader = new InputStreamReader(fis, Charset.forName("UTF-8"));
            BufferedReader br = new BufferedReader(inputStreamReader);
            String activationCode = br.readLine();
            String signature = br.readLine();

            if (callback != null) {
                callback.onLicenseLoaded(activationCode, signature);
                return true;
            }
        } catch (FileNotFoundException e) {
            Log.e(logTag, String.format("File[%s] is not found", file.getAbsolutePath()), e);
            return false;
        } catch (IOException e) {
            Log.e(logTag, String.format("Read file[%s] encountered IO error", file.getAbsolutePath()), e);
            return false;
        }
        return false;
    }

    /**
     * Same read as loadDecodeFile, but the path always comes from getLicensePath, so there is no
     * empty-path check.
     */
    static boolean loadLicenseFile(Context context, LicenseCallback callback) {
        File file = new File(getLicensePath());
        if (!file.exists()) {
            Log.w(logTag, String.format("File[%s] is not found", file.getAbsolutePath()));
            return false;
        }
        try {
            FileInputStream fis = new FileInputStream(file.getAbsolutePath());
            InputStreamReader inputStreamReader = new InputStreamReader(fis, Charset.forName("UTF-8"));
            BufferedReader br = new BufferedReader(inputStreamReader);
            String activationCode = br.readLine();
            String signature = br.readLine();

            if (callback != null) {
                Log.i(logTag, "Load license file");
                callback.onLicenseLoaded(activationCode, signature);
                return true;
            }
        } catch (FileNotFoundException e) {
            Log.e(logTag, String.format("File[%s] is not found", file.getAbsolutePath()), e);
            return false;
        } catch (IOException e) {
            Log.e(logTag, String.format("Read file[%s] encountered IO error", file.getAbsolutePath()), e);
            return false;
        }
        return false;
    }


    /**
     * Return the file path of license
     *
     * @return such as /sdcard/decodeEngine/lic.data
     */
    public static String getLicensePath() {
        return String.format("%s/lic.data", getDecodeEnginePath());
    }

    private static String getDecodeEnginePath() {
        // The engine directory sits directly under the external storage root reported by
        // Environment.
        String name = Environment.getExternalStorageDirectory().getPath();
        return String.format("%s/decodeEngine", name);
    }


    /**
     * Get current Wifi connection mac address
     *
     * @param context The Android context which app is my running in
     * @return Mac address in string
     */
    public static String getMac(Context context) {
        // The cached MAC is read once, before the loop; it is used only when a live read comes
        // back empty.
        String macFromSharedPrefer = PrefsStore.getString2(context, "mac", "");
        int retryCount = 0;
        String mac = "";
        //允许出错5次
        do {
            // The counter is raised before the test "retryCount <= 5", so the loop runs at most 6
            // times: counts 1 to 6, and after the sixth the test fails. With no MAC at all, that
            // is 6 reads and 6 one-second sleeps, about 6 seconds on the calling thread.
            retryCount++;

            mac = readWifiMac(context);
            if (!TextUtils.isEmpty(macFromSharedPrefer) && TextUtils.isEmpty(mac)) {
                mac = macFromSharedPrefer;
            }
            if (TextUtils.isEmpty(mac)) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    //ignore
                }
            } else {
                // A MAC taken from the cache is written back as well, which leaves the stored
                // value the same.
                PrefsStore.putValue(context, "mac", mac);
            }
            if (!TextUtils.isEmpty(mac)) {
                break;
            }
        }
        while (retryCount <= 5);
        return mac;
    }

    /**
     * Detect that my device can be activate on a specific device,depends on mac address or IMEI.
     */
    public static boolean checkDeviceMatch(Context context) {
        // Each test uses String.matches on "(" + filter + ")[\s\S]*", so the value must start with
        // one of the alternatives: filter "00:33|11:22" accepts "11:22:aa:bb:cc:dd". Entries are
        // regex, so characters such as "." act as patterns.
        if (!TextUtils.isEmpty(macFilter)) {
            String mac = getMac(context);
            if (!mac.matches("(" + macFilter + ")[\\s\\S]*")) {
                Log.e(logTag, "mac address is illegal:" + mac);
                return false;
            }
        }

        if (!TextUtils.isEmpty(imeiFilter)) {
            String imei = getImei(context);
            if (!imei.matches("(" + imeiFilter + ")[\\s\\S]*")) {
                Log.e(logTag, "imei address is illegal:" + imei);
                return false;
            }
        }
        return true;
    }

    /**
     * Set mac address filter,e.g. "00:33|11:22|33:44"
     */
    public static void setMacFilter(String... macAddress) {
        // Empty entries are skipped, the rest trimmed and joined with "|", and the trailing "|"
        // removed: ("00:33", "", " 11:22 ") gives "00:33|11:22". If no entry is kept, the earlier
        // filter stays.
        if (macAddress.length >= 1) {
            StringBuffer sb = new StringBuffer();
            for (String mac : macAddress) {
                if (!TextUtils.isEmpty(mac)) {
                    sb.append(mac.trim());
                    sb.append("|");
                }
            }
            if (sb.toString().length() >= 1) {
                macFilter = sb.deleteCharAt(sb.toString().length() - 1).toString();
            }
        }
    }

    /**
     * Set IMEI address filter,e.g. "00:33|11:22|33:44"
     */
    public static void setImeiFilter(String... imei) {
        // Built the same way as the MAC filter; the result is read by the IMEI test in
        // checkDeviceMatch.
        if (imei.length >= 1) {
            StringBuffer sb = new StringBuffer();
            for (String mac : imei) {
                if (!TextUtils.isEmpty(mac)) {
                    sb.append(mac.trim());
                    sb.append("|");
                }
            }
            if (sb.toString().length() >= 1) {
                imeiFilter = sb.deleteCharAt(sb.toString().length() - 1).toString();
            }
        }
    }

    private static void disableWifi(WifiManager wifiManager) {
        wifiManager.setWifiEnabled(false);
    }

    // Returns true when wifi was off and has been switched on by this call
    private static boolean enableWifi(WifiManager wifiManager) {
        // ENABLING counts as already on, so readWifiMac will not switch off a radio that something
        // else is turning on.
        int wifiState = wifiManager.getWifiState();
        if (wifiState == WifiManager.WIFI_STATE_ENABLED
                || wifiState == WifiManager.WIFI_STATE_ENABLING) {
            return false;
        } else {
            wifiManager.setWifiEnabled(true);
        }
        return true;
    }

    /**
     * Reading the mac address from device
     */
    private static String readWifiMac(Context context) {
        // Any exception is logged and the MAC read so far, possibly null, is returned. Wi-Fi is
        // switched on only when the first read is empty, and switched off again only if this call
        // was the one that switched it on.
        String mac = null;
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            mac = wifiInfo.getMacAddress();
            if (TextUtils.isEmpty(mac)) {
                boolean needDisableWifi = enableWifi(wifiManager);
                wifiInfo = wifiManager.getConnectionInfo();
                mac = wifiInfo.getMacAddress();
                if (needDisableWifi) {
                    disableWifi(wifiManager);
                }
            }
        } catch (Exception e) {
            Log.e(logTag, "get wifi mac address failed.", e);
        }
        return mac;
    }

    /**
     * 获取imei号.
     */
    private static String getImei(Context ctx) {
        // The IMEI is read only when PermissionChecker reports the phone-state permission. An
        // empty result falls back to the cached value, default "", and a non-empty one refreshes
        // the cache.
        TelephonyManager mTelephonyMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = null;
        PermissionChecker checker = new PermissionChecker(ctx);
        try {
            if (checker.hasPhoneStatePermission()) {
                imei = mTelephonyMgr.getDeviceId();
            }
        } catch (Exception e) {
            Log.e(logTag, "get IMEI failed.", e);
        }
        if (TextUtils.isEmpty(imei)) {
            imei = PrefsStore.getString2(ctx, "imei", "");
        } else {
            PrefsStore.putValue(ctx, "imei", imei);
        }
        return imei;
    }

}
