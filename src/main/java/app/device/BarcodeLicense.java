/*
 * Checks whether the device holds a valid local barcode license and, when it does not, asks
 * CloudActivator to activate it over the network. checkLicense reads the stored activation code
 * and signature, applies the optional MAC and IMEI filters through DeviceIdentity, and then lets
 * LicenseMgr verify the signature. activate runs that check on a new thread, so activate returns
 * without waiting for file or network work. getVersion, release and decodeBarcode each build a
 * fresh ImageScanner for their single call.
 */
package app.device;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.imagealgorithmlab.barcode.ImageScanner;
import com.imagealgorithmlab.barcode.LicenseMgr;
import com.imagealgorithmlab.barcode.SymbologyData;

public class BarcodeLicense {

    private static final String logTag = "a";

    /**
     * Returns true only when LicenseMgr verifies the stored signature. A missing license file, a
     * device that fails the filter match, or an exception during verification all give false.
     * isFirstRun only changes the log message.
     */
    private static boolean checkLicense(final Context context, boolean isFirstRun) {
        LicenseMgr licMan = new LicenseMgr();

        boolean success = false;
        // One-element arrays let the anonymous callback hand values out, since it can only capture
        // effectively final locals.
        final String[] activationCode = new String[1];
        final String[] digitSig = new String[1];
        boolean result =DeviceIdentity.loadLicenseFile(
                context,
                new DeviceIdentity.LicenseCallback() {
                    @Override
                    public void onLicenseLoaded(String activationCode2, String digitSig2) {
                        activationCode[0] = activationCode2;
                        digitSig[0] = digitSig2;
                    }
                });
        String licFile = DeviceIdentity.getLicensePath();

        if (result) {
            String activationCodeStr = activationCode[0];
            String digitSigStr = digitSig[0];
            Log.i(
                    logTag,
                    String.format(
                            "Has license info,isFirstRun:%s,lic data full path:%s",
                            isFirstRun ? "yes" : "no",
                            licFile));
            // The decode file reuses the license callback type: its first string becomes the MAC
            // filter and its second becomes the IMEI filter.
            final String[] macfilterStr = new String[1];
            final String[] imeifilterStr = new String[1];
            result =
                    DeviceIdentity.loadDecodeFile(
                            context,
                            new DeviceIdentity.LicenseCallback() {
                                @Override
                                public void onLicenseLoaded(String activationCode, String digitSig) {
                                    macfilterStr[0] = activationCode;
                                    imeifilterStr[0] = digitSig;
                                }
                            });
            // Filters are applied and matched only when the decode file loaded; otherwise the
            // signature check below runs without them.
            if (result) {
                // A value is split on "|" only when the pipe sits past index 0, so "A|B" gives two
                // filters while "|A" or "A" is passed whole.
                if (!TextUtils.isEmpty(macfilterStr[0]) && macfilterStr[0].indexOf("|") > 0) {
                    DeviceIdentity.setMacFilter(macfilterStr[0].split("\\|"));
                } else {
                    DeviceIdentity.setMacFilter(macfilterStr[0]);
                }
                if (!TextUtils.isEmpty(imeifilterStr[0]) && imeifilterStr[0].indexOf("|") > 0) {
                    DeviceIdentity.setImeiFilter(imeifilterStr[0].split("\\|"));
                } else {
                    DeviceIdentity.setImeiFilter(imeifilterStr[0]);
                }

                result = DeviceIdentity.checkDeviceMatch(context);
                if (!result) {
                    // MAC ,IMEI not match,stop verify.
                    return false;
                }
            }

            // The signature is tried with the flag true first and, only if that fails, again with
            // false; any exception leaves success false.
            try {
                success =
                        licMan.checkLocalSignature(
                                DeviceIdentity.getDeviceUuid(context),
                                DeviceIdentity.getDeviceKey(context),
                                activationCodeStr,
                                digitSigStr,
                                true,
                                licFile);

                if (!success) {

                    success =
                            licMan.checkLocalSignature(
                                    DeviceIdentity.getDeviceUuid(context),
                                    DeviceIdentity.getDeviceKey(context),
                                    activationCodeStr,
                                    digitSigStr,
                                    false,
                                    licFile);
                }
            } catch (Exception e) {
                Log.e(logTag, "check local license throw Exception:" + e);
            }

        } else {
            Log.i(
                    logTag, String.format(
                            "No license info,lic data full path:%s",
                            licFile));
        }
        return success;
    }

    public static String getVersion() {
        ImageScanner scaner = new ImageScanner();
        return scaner.getVersionName();
    }

    /**
     * A null or empty code is only logged. Otherwise the check runs on a new thread, and cloud
     * activation happens only when the local check fails.
     */
    public static void activate(final Context context, final String activationCode) {
        if ((activationCode == null) | "".equals(activationCode)) {
            Log.e(logTag, "Activation code  is empty!");
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!checkLicense(context, false)) {
                        CloudActivator.activateOnCloud(context, activationCode);
                    }
                }
            }).start();
        }
    }

    public static void release() {
        ImageScanner scaner = new ImageScanner();
        scaner.kill();
    }

    public static SymbologyData decodeBarcode(byte[] bitmapData, int width, int height) {
        ImageScanner scaner = new ImageScanner();
        SymbologyData decodeResult = null;
        int hasSymbol = scaner.a(bitmapData, width, height);
        // The condition holds only when a returns exactly 1; any other result, including 0 or a
        // negative value, leaves the result null.
        if ((hasSymbol <= 1) && (hasSymbol > 0))
        {
           SymbologyData[] found = scaner.b();
           if (found != null && found.length > 0) decodeResult = found[0];
        }
        return decodeResult;
    }

}
