/*
 * Stores and reads the terminal's settings in one private Android SharedPreferences file, through
 * a lazily created singleton whose constructor opens that file and loads key material from the
 * icon.jpg asset into static fields. Plain getters return the stored value, or a default when the
 * key is absent, and each setter writes with apply, except setAppForeground, which uses commit.
 * Many settings are kept twice, under an _S2M key and a _SIPA key (or a base key and its _SIPA
 * twin). Setters pick the copy from getSwitchType, so setSwitchType must run before writing values
 * for the other switch, while most getters of these pairs take a context argument to choose. Five
 * values are encrypted on write and decrypted on read with CryptoUtil, and TimeRange lists are
 * stored as Gson JSON.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import ir.co.meldavo.pos.model.Application;

import java.lang.reflect.Type;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import app.util.FileUtils;
import crypto.CryptoUtil;
import util.time.TimeRange;

/**
 * Every instance method reads the static prefs field, and only the private constructor assigns it
 * and iconKey. getInstance is the sole way in, so it must have run once before any value is read
 * or written.
 */
public class AppPreferences {

    /**
     * Null until the first getInstance call; after that, every call returns this same object.
     */
    private static AppPreferences instance;
    /**
     * Static, so the getters and setters share one SharedPreferences handle, assigned once in the
     * constructor.
     */
    private static SharedPreferences prefs;
    // Key material loaded from the icon.jpg asset; used for the encrypted entries.
    private static String iconKey;

    /**
     * Needs Application.getInstance to return a live context, because both the preferences file
     * and the asset are reached through it. MODE_PRIVATE keeps the file readable only by this app.
     */
    private AppPreferences() {
        prefs = Application.getInstance().getSharedPreferences("ir.co.meldavo.pos.PREF_NAME", Context.MODE_PRIVATE);
        iconKey = FileUtils.readAssetText(Application.getInstance(), "icon.jpg");
    }

    /**
     * The first call builds the object, which opens the preferences and loads iconKey; every later
     * call returns the cached object.
     */
    public static AppPreferences getInstance() {
        if (instance == null)
            instance = new AppPreferences();
        return instance;
    }

    /**
     * Returns "1.4.1" while nothing is stored under this key.
     */
    public String getProtocolVersion() {
        return prefs.getString("ir.co.meldavo.pos.KEY_PROTOCOL_VERSION", "1.4.1");
    }

    /**
     * Encrypts with iconKey before storing, and getDpKey reverses it. If CryptoUtil throws
     * GeneralSecurityException, the trace is printed and the empty string is stored, replacing any
     * earlier value.
     */
    public void setDpKey(String dpKey) {
        String result = "";
        try {
            result = CryptoUtil.encrypt(iconKey, dpKey);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        prefs.edit().putString("ir.co.meldavo.pos.KEY_DP_KEY", result).apply();
    }

    /**
     * Null until setRnn stores a value.
     */
    public String getRnn() {
        return prefs.getString("ir.co.meldavo.pos.KEY_RNN", null);
    }

    /**
     * This key has no package prefix, unlike most keys here; isFirstTimeMerchantPass reads the
     * same key and defaults to true.
     */
    public void setFirstTimeMerchantPass(boolean firstTime) {
        prefs.edit().putBoolean("firstTimeMerchantPass", firstTime).apply();
    }

    /**
     * Defaults to 1 when setRollCount has never run.
     */
    public long getRollCount() {
        return prefs.getLong("ir.co.meldavo.pos.KEY_ROLL_COUNT", 1);
    }

    /**
     * getFuncType reads the key written here, so the two names refer to one value.
     */
    public void setPrefFuncType(int funcType) {
        prefs.edit().putInt("ir.co.meldavo.pos.KEY_PREF_FUNC_TYPE", funcType).apply();
    }

    /**
     * Returns the empty string, not null, while no account is stored.
     */
    public String getSelectedAccount() {
        return prefs.getString("ir.co.meldavo.pos.KEY_PREF_SELECTED_ACCOUNT", "");
    }

    /**
     * Same scheme as setDpKey: encrypted with iconKey, and the empty string is stored if
     * encryption throws.
     */
    public void setGeneralKey(String generalKey) {
        String result = "";
        try {
            result = CryptoUtil.encrypt(iconKey, generalKey);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        prefs.edit().putString("ir.co.meldavo.pos.KEY_GENERAL_KEY", result).apply();
    }

    /**
     * Defaults to 1; setShaparakPosition writes this exact key string, so the two must stay
     * identical to share the value.
     */
    public int getShaparakPosition() {
        return prefs.getInt("ir.co.meldavo.pos.KEY_PREF_SHAPARAK_POITION", 1);
    }

    /**
     * Routed by the current switch type. For example, with switch type 0 the flag goes to the _S2M
     * key, and with 1 (the default) or any other number it goes to the _SIPA key. isGkeyInserted
     * reads it back.
     */
    public void setGkeyInserted(boolean gkeyInserted) {
        if (AppPreferences.getInstance().getSwitchType() == 0) {
            prefs.edit().putBoolean("ir.co.meldavo.pos.IS_GKEY_INSERTED_S2M", gkeyInserted).apply();
        } else {
            prefs.edit().putBoolean("ir.co.meldavo.pos.IS_GKEY_INSERTED_SIPA", gkeyInserted).apply();
        }
    }

    /**
     * Decrypts the stored secret with iconKey. While nothing is stored, the built-in default
     * ciphertext is decrypted instead; a GeneralSecurityException yields the empty string.
     */
    public String getIconKeySecret() {
        String result = "";
        try {
            result = CryptoUtil.decrypt(iconKey, prefs.getString("AJGSFH16349GFLKASDKLSLAD", "MlsuraNUCvCILhvepXJWNQ=="));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Writes the _S2M address only when getSwitchType is 0, and the _SIPA address for any other
     * value; getIpAddress reads either copy.
     */
    public void setIpAddress(String ipAddress) {
        if (AppPreferences.getInstance().getSwitchType() == 0) {
            prefs.edit().putString("ir.co.meldavo.pos.KEY_IP_ADDRESS_S2M", ipAddress).apply();
        } else {
            prefs.edit().putString("ir.co.meldavo.pos.KEY_IP_ADDRESS_SIPA", ipAddress).apply();
        }
    }

    /**
     * Defaults to 0; setPrimaryCounter writes the same opaque key.
     */
    public int getPrimaryCounter() {
        return prefs.getInt("AGDJAJKDHAJDAKLKAJDKLAJ", 0);
    }

    public void setKalabargEnabled(boolean kalabargEnabled) {
        prefs.edit().putBoolean("ir.co.meldavo.pos.KEY_PREF_KALABARG_IS_ENABLE", kalabargEnabled).apply();
    }

    /**
     * Defaults to 1 until setStan stores a value.
     */
    public int getStan() {
        return prefs.getInt("ir.co.meldavo.pos.KEY_STAN", 1);
    }

    public void setLastAppVersion(int version) {
        prefs.edit().putInt("ir.co.meldavo.pos.KEY_LAST_APP_VERSION", version).apply();
    }

    /**
     * Context 0 always reads the _S2M name and 1 always reads the _SIPA name. Any other number,
     * such as -1 or 2, follows getSwitchType, where 0 means _S2M and everything else means _SIPA.
     * Returns null when the chosen copy is unset.
     */
    public String getStoryName(int context) {
        if (context == 0){
            return prefs.getString("ir.co.meldavo.pos.KEY_STORY_NAME_S2M", null);
        } else if (context == 1){
            return prefs.getString("ir.co.meldavo.pos.KEY_STORY_NAME_SIPA", null);
        } else {
            if (AppPreferences.getInstance().getSwitchType() == 0){
                return prefs.getString("ir.co.meldavo.pos.KEY_STORY_NAME_S2M", null);
            } else {
                return prefs.getString("ir.co.meldavo.pos.KEY_STORY_NAME_SIPA", null);
            }
        }

    }

    public void setLastTransactionId(String transactionId) {
        prefs.edit().putString("ir.co.meldavo.pos.KEY_LAST_TRANSACTION_ID", transactionId).apply();
    }

    /**
     * Same routing as getStoryName, applied to the two phone keys; null when the chosen copy is
     * unset.
     */
    public String getStoryPhone(int context) {
        if (context == 0){
            return prefs.getString("ir.co.meldavo.pos.KEY_STORY_PHONE_S2M", null);
        } else if (context == 1){
            return prefs.getString("ir.co.meldavo.pos.KEY_STORY_PHONE_SIPA", null);
        } else {
            if (AppPreferences.getInstance().getSwitchType() == 0){
                return prefs.getString("ir.co.meldavo.pos.KEY_STORY_PHONE_S2M", null);
            } else {
                return prefs.getString("ir.co.meldavo.pos.KEY_STORY_PHONE_SIPA", null);
            }
        }
    }

    public void setLastTransactionInfo(String transactionInfo) {
        prefs.edit().putString("ir.co.meldavo.pos.KEY_LAST_TRANSACTION_INFO", transactionInfo).apply();
    }

    /**
     * Decrypts with the literal key text rather than iconKey, so this value does not depend on the
     * icon.jpg asset. setFixedKeySecret must use the same literal, or decryption fails and the
     * empty string is returned.
     */
    public String getFixedKeySecret() {
        String result = "";
        try {
            result = CryptoUtil.decrypt("CHANGE_ME_KEY", prefs.getString("ADADKKDSDLSJDLSLDKSKDHDA", "MlsuraNUCvCILhvepXJWNQ=="));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Read back by getLastUpdateCheckTime, which returns its own fixed default while this has
     * never run.
     */
    public void setLastUpdateCheckTime(long lastUpdateTime) {
        prefs.edit().putLong("ir.co.meldavo.pos.KEY_PREF_LAST_UPDATE_CHECK_TIME", lastUpdateTime).apply();
    }

    public int getSecondaryCounter() {
        return prefs.getInt("DHLADKDJJDJJADJJJJA", 0);
    }

    public void setMacKey(String macKey) {
        String result = "";
        try {
            result = CryptoUtil.encrypt(iconKey, macKey);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        prefs.edit().putString("ir.co.meldavo.pos.KEY_MAC_KEY", result).apply();
    }

    /**
     * Returns the built-in number string while none is stored.
     */
    public String getSupportPhone() {
        return prefs.getString("ir.co.meldavo.pos.KEY_SUPPORT_PHONE", "55500-000");
    }

    /**
     * Routed by switch type like the other setters; getMerchantAddress reads either copy.
     */
    public void setMerchantAddress(String merchantAddress) {
        if (AppPreferences.getInstance().getSwitchType() == 0) {
            prefs.edit().putString("ir.co.meldavo.pos.KEY_MERCHANT_ADDRESS_S2M", merchantAddress).apply();
        } else {
            prefs.edit().putString("ir.co.meldavo.pos.KEY_MERCHANT_ADDRESS_SIPA", merchantAddress).apply();
        }
    }

    /**
     * Defaults to 1. Until setSwitchType(0) is called, every routed setter writes the _SIPA
     * copies, and the getters without a context argument read them.
     */
    public int getSwitchType() {
        return prefs.getInt("ir.co.meldavo.pos.SWICH_TYPE", 1);
    }

    public void setMerchantPrintBillActive(boolean merchantPrintBillActive) {
        prefs.edit().putBoolean("ir.co.meldavo.pos.KEY_MERCHANT_PRINT_BILL_ACTIVE", merchantPrintBillActive).apply();
    }

    /**
     * -1 while no version is stored.
     */
    public int getTashimVersion() {
        return prefs.getInt("ir.co.meldavo.pos.KEY_TASHIM_VERSION", -1);
    }

    public void setMerchantId(String merchantId) {
        if (AppPreferences.getInstance().getSwitchType() == 0) {
            prefs.edit().putString("ir.co.meldavo.pos.KEY_MERCHANT_ID_S2M", merchantId).apply();
        } else {
            prefs.edit().putString("ir.co.meldavo.pos.KEY_MERCHANT_ID_SIPA", merchantId).apply();
        }
    }

    /**
     * @param context 0 for S2M, 1 for SIPA, any other value uses the current switch type
     * @return result
     */
    public String getTerminalId(int context) {
        if (context == 0){
            return prefs.getString("ir.co.meldavo.pos.KEY_TERMINAL_ID_S2M", null);
        } else if (context == 1){
            return prefs.getString("ir.co.meldavo.pos.KEY_TERMINAL_ID_SIPA", null);
        } else {
            // Any stored switch type other than 0 lands in the else branch. That includes the
            // default 1, so the fallback reads the S2M id only after 0 has been stored.
            if (AppPreferences.getInstance().getSwitchType() == 0){
                return prefs.getString("ir.co.meldavo.pos.KEY_TERMINAL_ID_S2M", null);
            } else {
                return prefs.getString("ir.co.meldavo.pos.KEY_TERMINAL_ID_SIPA", null);
            }
        }
    }

    /**
     * getNii reads either copy, each with its own default when unset.
     */
    public void setNii(String nii) {
        if (AppPreferences.getInstance().getSwitchType() == 0) {
            prefs.edit().putString("ir.co.meldavo.pos.KEY_NII_S2M", nii).apply();
        } else {
            prefs.edit().putString("ir.co.meldavo.pos.KEY_NII_SIPA", nii).apply();
        }
    }

    /**
     * The default is 30 * 1000, which is 30000.
     */
    public int getTimeOut() {
        return prefs.getInt("ir.co.meldavo.pos.KEY_TIME_OUT", 30 * 1000);
    }

    /**
     * Routed by switch type; isPinMac reads either copy with a false default.
     */
    public void setPinMac(boolean pinMac) {
        if (AppPreferences.getInstance().getSwitchType() == 0) {
            prefs.edit().putBoolean("ir.co.meldavo.pos.PINMAC_S2M", pinMac).apply();
        } else {
            prefs.edit().putBoolean("ir.co.meldavo.pos.PINMAC_SIPA", pinMac).apply();
        }
    }

    /**
     * Null until setTmsIpAddress stores an address.
     */
    public String getTmsIpAddress() {
        return prefs.getString("ir.co.meldavo.pos.KEY_TMS_IP_ADDRESS", null);
    }

    /**
     * Routed by switch type; getIpPort returns -1 for an unset copy.
     */
    public void setIpPort(int ipPort) {
        if (AppPreferences.getInstance().getSwitchType() == 0) {
            prefs.edit().putInt("ir.co.meldavo.pos.KEY_IP_PORT_S2M", ipPort).apply();
        } else {
            prefs.edit().putInt("ir.co.meldavo.pos.KEY_IP_PORT_SIPA", ipPort).apply();
        }
    }

    /**
     * Defaults to "0212", the same text as the S2M default of getNii, but kept under a separate
     * key.
     */
    public String getNiiTms() {
        return prefs.getString("ir.co.meldavo.pos.KEY_NII_TMS", "0212");
    }

    /**
     * Routed by switch type; getPostalCode reads either copy.
     */
    public void setPostalCode(String postalCode) {
        if (AppPreferences.getInstance().getSwitchType() == 0) {
            prefs.edit().putString("ir.co.meldavo.pos.KEY_POSTAL_CODE_S2M", postalCode).apply();
        } else {
            prefs.edit().putString("ir.co.meldavo.pos.KEY_POSTAL_CODE_SIPA", postalCode).apply();
        }
    }

    /**
     * -1 while no port is stored.
     */
    public int getTmsIpPort() {
        return prefs.getInt("ir.co.meldavo.pos.KEY_TMS_IP_PORT", -1);
    }

    public void setPrintCount(int printCount) {
        prefs.edit().putInt("ir.co.meldavo.pos.KEY_PRINT_COUNT", printCount).apply();
    }

    /**
     * Defaults to 2 when setTopUpOperatorType has never run.
     */
    public int getTopUpOperatorType() {
        return prefs.getInt("ir.co.meldavo.pos.KEY_PREF_TOP_UP_OPERATOR_TYPE", 2);
    }

    /**
     * isPrinterNoPaper defaults to true, so this must store false before the printer counts as
     * having paper.
     */
    public void setPrinterNoPaper(boolean printerNoPaper) {
        prefs.edit().putBoolean("ir.co.meldavo.pos.KEY_PRINTER_NO_PAPER", printerNoPaper).apply();
    }

    /**
     * Defaults to 0.
     */
    public long getTransactionCount() {
        return prefs.getLong("ir.co.meldavo.pos.KEY_TRANSACTION_COUNT", 0);
    }

    public void setRnn(String rnn) {
        prefs.edit().putString("ir.co.meldavo.pos.KEY_RNN", rnn).apply();
    }

    /**
     * While nothing is stored, a fresh, empty, mutable ArrayList is returned. Otherwise Gson
     * parses the JSON written by setTurnDevices. Stored text "null" parses back to null, not to an
     * empty list, and malformed JSON makes Gson throw.
     */
    public List<TimeRange> getTurnDevices() {
        String strTurnDevice = prefs.getString("ir.co.meldavo.pos.KEY_PREF_TURN_DEVICE", "");
        if (strTurnDevice.equals(""))
            return new ArrayList<>();
        // The anonymous TypeToken subclass keeps the generic element type, which a plain
        // List.class would lose to erasure, so Gson builds TimeRange objects.
        Type type = new TypeToken<List<TimeRange>>() {
        }.getType();
        return new Gson().fromJson(strTurnDevice, type);
    }

    public void setRollCount(long rollCount) {
        prefs.edit().putLong("ir.co.meldavo.pos.KEY_ROLL_COUNT", rollCount).apply();
    }

    /**
     * Same parsing as getTurnDevices, but for the separate temp key that setTurnDevicesTemp
     * writes; the two lists never share storage.
     */
    public List<TimeRange> getTurnDevicesTemp() {
        String strTurnDeviceTemp = prefs.getString("ir.co.meldavo.pos.KEY_PREF_TURN_DEVICE_TEMP", "");
        if (strTurnDeviceTemp.equals(""))
            return new ArrayList<>();
        Type type = new TypeToken<List<TimeRange>>() {
        }.getType();
        return new Gson().fromJson(strTurnDeviceTemp, type);
    }

    public void setSelectedAccount(String accountType) {
        prefs.edit().putString("ir.co.meldavo.pos.KEY_PREF_SELECTED_ACCOUNT", accountType).apply();
    }

    /**
     * Null until a non-empty code is stored by setUniqueCode.
     */
    public String getUniqueCode() {
        return prefs.getString("ir.co.meldavo.pos.KEY_PREF_UNIQUE_CODE", null);
    }

    public void setShaparakPosition(int shaparakPosition) {
        prefs.edit().putInt("ir.co.meldavo.pos.KEY_PREF_SHAPARAK_POITION", shaparakPosition).apply();
    }

    /**
     * Defaults to 10.
     */
    public int getUpdateSchedulingTime() {
        return prefs.getInt("ir.co.meldavo.pos.KEY_PREF_UPDATE_SCHEDULING_TIME", 10);
    }

    public void setShopPassBlock(boolean shopPassBlock) {
        prefs.edit().putBoolean("ir.co.meldavo.pos.KEY_SHOP_PASS_BLOCK", shopPassBlock).apply();
    }

    /**
     * -1 while no begin time is stored, and getAppDownloadEndTime uses the same default.
     */
    public long getAppDownloadBeginTime() {
        return prefs.getLong("ir.co.meldavo.pos.KEY_APP_DOWNLOAD_BEGIN_TIME", -1);
    }

    /**
     * Encrypts with iconKey into the opaque key that getIconKeySecret reads. On
     * GeneralSecurityException the empty string is stored.
     */
    public void setIconKeySecret(String secret) {
        String result = "";
        try {
            result = CryptoUtil.encrypt(iconKey, secret);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        prefs.edit().putString("AJGSFH16349GFLKASDKLSLAD", result).apply();
    }

    public long getAppDownloadEndTime() {
        return prefs.getLong("ir.co.meldavo.pos.KEY_APP_DOWNLOAD_END_TIME", -1);
    }

    /**
     * False until setAppForeground writes the flag.
     */
    public boolean isAppForeground() {
        return prefs.getBoolean("ir.co.meldavo.pos.KEY_PREF_APP_IS_FOREGROUND", false);
    }

    /**
     * Plain int with no encryption, under the same key that getPrimaryCounter reads.
     */
    public void setPrimaryCounter(int counter) {
        prefs.edit().putInt("AGDJAJKDHAJDAKLKAJDKLAJ", counter).apply();
    }

    public String getAppDownloadLink() {
        return prefs.getString("ir.co.meldavo.pos.KEY_APP_DOWNLOAD_LINK", null);
    }

    /**
     * The S2M copy lives under the base key without a suffix and the SIPA copy under the _SIPA
     * key. Otherwise the routing matches getStoryName: 0, 1, or else the switch type.
     */
    public boolean isDestinationTashimEnabled(int context) {
        if (context == 0){
            return prefs.getBoolean("ir.co.meldavo.pos.KEY_PREF_DESTINATION_TASHIM_ENABLE", false);
        } else if (context == 1){
            return prefs.getBoolean("ir.co.meldavo.pos.KEY_PREF_DESTINATION_TASHIM_ENABLE_SIPA", false);
        } else {
            if (AppPreferences.getInstance().getSwitchType() == 0){
                return prefs.getBoolean("ir.co.meldavo.pos.KEY_PREF_DESTINATION_TASHIM_ENABLE", false);
            } else {
                return prefs.getBoolean("ir.co.meldavo.pos.KEY_PREF_DESTINATION_TASHIM_ENABLE_SIPA", false);
            }
        }
    }

    /**
     * Overwrites the value getStan reads; no range check is made here.
     */
    public void setStan(int stan) {
        prefs.edit().putInt("ir.co.meldavo.pos.KEY_STAN", stan).apply();
    }

    /**
     * With no stored value, the default is the clock at the moment of the call, so two reads
     * before any setBeforeTurnOffDeviceDate can differ.
     */
    public long getBeforeTurnOffDeviceDate() {
        return prefs.getLong("ir.co.meldavo.pos.BEFORE_TURN_OFF_DEVICE_DATE", System.currentTimeMillis());
    }

    /**
     * Same three-way routing as the other context getters; false when the chosen copy is unset.
     */
    public boolean isGkeyInserted(int context) {
        if (context == 0) {
            return prefs.getBoolean("ir.co.meldavo.pos.IS_GKEY_INSERTED_S2M", false);
        } else if (context == 1){
            return prefs.getBoolean("ir.co.meldavo.pos.IS_GKEY_INSERTED_SIPA", false);
        } else {
            if (AppPreferences.getInstance().getSwitchType() == 0) {
                return prefs.getBoolean("ir.co.meldavo.pos.IS_GKEY_INSERTED_S2M", false);
            } else {
                return prefs.getBoolean("ir.co.meldavo.pos.IS_GKEY_INSERTED_SIPA", false);
            }
        }
    }

    /**
     * Writes only the copy chosen by the current switch type; the other copy keeps its old value.
     */
    public void setStoryName(String storyName) {
        if (AppPreferences.getInstance().getSwitchType() == 0) {
            prefs.edit().putString("ir.co.meldavo.pos.KEY_STORY_NAME_S2M", storyName).apply();
        } else {
            prefs.edit().putString("ir.co.meldavo.pos.KEY_STORY_NAME_SIPA", storyName).apply();
        }
    }

    /**
     * Takes no context, so it always follows the current switch type; null when that copy is
     * unset.
     */
    public String getConfigurationIpAddress() {
        if (AppPreferences.getInstance().getSwitchType() == 0) {
            return prefs.getString("ir.co.meldavo.pos.KEY_CONFIGURATION_IP_ADDRESS_S2M", null);
        } else {
            return prefs.getString("ir.co.meldavo.pos.KEY_CONFIGURATION_IP_ADDRESS_SIPA", null);
        }
    }

    /**
     * Defaults to false.
     */
    public boolean isKalabargEnabled() {
        return prefs.getBoolean("ir.co.meldavo.pos.KEY_PREF_KALABARG_IS_ENABLE", false);
    }

    public void setStoryPhone(String storyPhone) {
        if (AppPreferences.getInstance().getSwitchType() == 0) {
            prefs.edit().putString("ir.co.meldavo.pos.KEY_STORY_PHONE_S2M", storyPhone).apply();
        } else {
            prefs.edit().putString("ir.co.meldavo.pos.KEY_STORY_PHONE_SIPA", storyPhone).apply();
        }
    }

    /**
     * Like getConfigurationIpAddress, this follows only the current switch type, returning -1 when
     * that copy is unset.
     */
    public int getConfigurationIpPort() {
        if (AppPreferences.getInstance().getSwitchType() == 0) {
            return prefs.getInt("ir.co.meldavo.pos.KEY_CONFIGURATION_IP_PORT_S2M", -1);
        } else {
            return prefs.getInt("ir.co.meldavo.pos.KEY_CONFIGURATION_IP_PORT_SIPA", -1);
        }
    }

    public boolean isMerchantPrintBillActive() {
        return prefs.getBoolean("ir.co.meldavo.pos.KEY_MERCHANT_PRINT_BILL_ACTIVE", false);
    }

    /**
     * Uses the same literal key as getFixedKeySecret instead of iconKey. On
     * GeneralSecurityException the empty string is stored.
     */
    public void setFixedKeySecret(String secret) {
        String result = "";
        try {
            result = CryptoUtil.encrypt("CHANGE_ME_KEY", secret);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        prefs.edit().putString("ADADKKDSDLSJDLSLDKSKDHDA", result).apply();
    }

    /**
     * Stored as an int, not a boolean, and defaults to 1.
     */
    public int getCustomerPrintBillActive() {
        return prefs.getInt("ir.co.meldavo.pos.KEY_CUSTOMER_PRINT_BILL_ACTIVE", 1);
    }

    /**
     * Same routing as isGkeyInserted: 0 reads _S2M, 1 reads _SIPA, and any other number follows
     * getSwitchType.
     */
    public boolean isPinMac(int context) {
        if (context == 0) {
            return prefs.getBoolean("ir.co.meldavo.pos.PINMAC_S2M", false);
        } else if (context == 1) {
            return prefs.getBoolean("ir.co.meldavo.pos.PINMAC_SIPA", false);
        } else{
            if (AppPreferences.getInstance().getSwitchType() == 0) {
                return prefs.getBoolean("ir.co.meldavo.pos.PINMAC_S2M", false);
            } else {
                return prefs.getBoolean("ir.co.meldavo.pos.PINMAC_SIPA", false);
            }
        }
    }

    /**
     * Plain int under the opaque key that getSecondaryCounter reads, which defaults to 0.
     */
    public void setSecondaryCounter(int counter) {
        prefs.edit().putInt("DHLADKDJJDJJADJJJJA", counter).apply();
    }

    /**
     * The default is 2 * 60 * 1000, which is 120000.
     */
    public int getDimScreen() {
        return prefs.getInt("ir.co.meldavo.pos.KEY_DIM_SCREEN", 2 * 60 * 1000);
    }

    /**
     * Defaults to true, so the printer reads as out of paper until false has been stored.
     */
    public boolean isPrinterNoPaper() {
        return prefs.getBoolean("ir.co.meldavo.pos.KEY_PRINTER_NO_PAPER", true);
    }

    /**
     * Changes which copy every routed setter and every context-free getter uses from now on. It
     * does not copy any values between the _S2M and _SIPA keys.
     */
    public void setSwitchType(int switchType) {
        prefs.edit().putInt("ir.co.meldavo.pos.SWICH_TYPE", switchType).apply();
    }

    public int getDownloadedAppVersion() {
        return prefs.getInt("ir.co.meldavo.pos.KEY_DOWNLOADED_APP_VERSION", -1);
    }

    /**
     * Defaults to true.
     */
    public boolean isPurchaseEnabled() {
        return prefs.getBoolean("ir.co.meldavo.pos.KEY_PURCHASE_ENABLED", true);
    }

    /**
     * As with the destination flag, the S2M copy is the unsuffixed key and the SIPA copy the _SIPA
     * key.
     */
    public void setTashimEnabled(boolean tashimEnabled) {
        if (AppPreferences.getInstance().getSwitchType() == 0) {
            prefs.edit().putBoolean("ir.co.meldavo.pos.KEY_TASHIM_ENABLE", tashimEnabled).apply();
        } else {
            prefs.edit().putBoolean("ir.co.meldavo.pos.KEY_TASHIM_ENABLE_SIPA", tashimEnabled).apply();
        }
    }

    /**
     * The default passed to decrypt is null when nothing is stored, so the result then depends on
     * CryptoUtil. A GeneralSecurityException yields the empty string.
     */
    public String getDpKey() {
        String result = "";
        try {
            result = CryptoUtil.decrypt(iconKey, prefs.getString("ir.co.meldavo.pos.KEY_DP_KEY", null));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean isShopPassBlock() {
        return prefs.getBoolean("ir.co.meldavo.pos.KEY_SHOP_PASS_BLOCK", false);
    }

    /**
     * getTashimVersion reads this value and returns -1 while it is unset.
     */
    public void setTashimVersion(int tashimVersion) {
        prefs.edit().putInt("ir.co.meldavo.pos.KEY_TASHIM_VERSION", tashimVersion).apply();
    }

    public boolean isFirstTimeMerchantPass() {
        return prefs.getBoolean("firstTimeMerchantPass", true);
    }

    /**
     * Defaults to false.
     */
    public boolean isSupportPassBlock() {
        return prefs.getBoolean("ir.co.meldavo.pos.KEY_SUPPORT_PASS_BLOCK", false);
    }

    /**
     * Routed by switch type; read back with getTerminalId.
     */
    public void setTerminalId(String terminalId) {
        if (AppPreferences.getInstance().getSwitchType() == 0) {
            prefs.edit().putString("ir.co.meldavo.pos.KEY_TERMINAL_ID_S2M", terminalId).apply();
        } else {
            prefs.edit().putString("ir.co.meldavo.pos.KEY_TERMINAL_ID_SIPA", terminalId).apply();
        }
    }

    /**
     * Reads the key that setPrefFuncType writes; defaults to 1.
     */
    public int getFuncType() {
        return prefs.getInt("ir.co.meldavo.pos.KEY_PREF_FUNC_TYPE", 1);
    }

    /**
     * Unsuffixed key for S2M and _SIPA key for SIPA, chosen by context or, for other numbers, by
     * getSwitchType.
     */
    public boolean isTashimEnabled(int context) {
        if (context == 0) {
            return prefs.getBoolean("ir.co.meldavo.pos.KEY_TASHIM_ENABLE", false);
        } else if (context == 1){
            return prefs.getBoolean("ir.co.meldavo.pos.KEY_TASHIM_ENABLE_SIPA", false);
        } else{
            if (AppPreferences.getInstance().getSwitchType() == 0) {
                return prefs.getBoolean("ir.co.meldavo.pos.KEY_TASHIM_ENABLE", false);
            } else {
                return prefs.getBoolean("ir.co.meldavo.pos.KEY_TASHIM_ENABLE_SIPA", false);
            }
        }
    }

    /**
     * Read back by getTmsIpAddress, which returns null while unset.
     */
    public void setTmsIpAddress(String tmsIpAddress) {
        prefs.edit().putString("ir.co.meldavo.pos.KEY_TMS_IP_ADDRESS", tmsIpAddress).apply();
    }

    /**
     * When the key is absent, the built-in default text is passed to decrypt. Any
     * GeneralSecurityException from it, or from stored ciphertext, yields the empty string.
     */
    public String getGeneralKey() {
        String result = "";
        try {
            result = CryptoUtil.decrypt(iconKey, prefs.getString("ir.co.meldavo.pos.KEY_GENERAL_KEY", "<GENERAL_KEY>"));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reaching prefs through getInstance reads the same static field as the other getters do
     * directly.
     */
    public boolean isVoiceEnabled() {
        return AppPreferences.getInstance().prefs.getBoolean("ir.co.meldavo.pos.KEY_VOICE_ENABLE", false);
    }

    public void setNiiTms(String niiTms) {
        prefs.edit().putString("ir.co.meldavo.pos.KEY_NII_TMS", niiTms).apply();
    }

    /**
     * Context 0 and 1 pick a fixed copy, and other numbers follow getSwitchType; null when that
     * copy is unset.
     */
    public String getIpAddress(int context) {
        if (context == 0) {
            return prefs.getString("ir.co.meldavo.pos.KEY_IP_ADDRESS_S2M", null);
        } else if (context == 1){
            return prefs.getString("ir.co.meldavo.pos.KEY_IP_ADDRESS_SIPA", null);
        } else {
            if (AppPreferences.getInstance().getSwitchType() == 0) {
                return prefs.getString("ir.co.meldavo.pos.KEY_IP_ADDRESS_S2M", null);
            } else {
                return prefs.getString("ir.co.meldavo.pos.KEY_IP_ADDRESS_SIPA", null);
            }
        }
    }

    /**
     * Uses the same static prefs field as isVoiceEnabled, under its own key.
     */
    public boolean isVoiceResultEnabled() {
        return AppPreferences.getInstance().prefs.getBoolean("ir.co.meldavo.pos.KEY_VOICE_RESULT_ENABLE", false);
    }

    public void setTmsIpPort(int tmsIpPort) {
        prefs.edit().putInt("ir.co.meldavo.pos.KEY_TMS_IP_PORT", tmsIpPort).apply();
    }

    /**
     * -1 while no version is stored.
     */
    public int getLastAppVersion() {
        return prefs.getInt("ir.co.meldavo.pos.KEY_LAST_APP_VERSION", -1);
    }

    public void setAppDownloadBeginTime(long appBeginDownloadTime) {
        prefs.edit().putLong("ir.co.meldavo.pos.KEY_APP_DOWNLOAD_BEGIN_TIME", appBeginDownloadTime).apply();
    }

    public void setTopUpOperatorType(int operatorType) {
        prefs.edit().putInt("ir.co.meldavo.pos.KEY_PREF_TOP_UP_OPERATOR_TYPE", operatorType).apply();
    }

    /**
     * Returns the string "0", not null, while no id is stored.
     */
    public String getLastTransactionId() {
        return prefs.getString("ir.co.meldavo.pos.KEY_LAST_TRANSACTION_ID", "0");
    }

    public void setAppDownloadEndTime(long appEndDownloadTime) {
        prefs.edit().putLong("ir.co.meldavo.pos.KEY_APP_DOWNLOAD_END_TIME", appEndDownloadTime).apply();
    }

    public void setTransactionCount(long transactionCount) {
        prefs.edit().putLong("ir.co.meldavo.pos.KEY_TRANSACTION_COUNT", transactionCount).apply();
    }

    /**
     * Null until setLastTransactionInfo stores text.
     */
    public String getLastTransactionInfo() {
        return prefs.getString("ir.co.meldavo.pos.KEY_LAST_TRANSACTION_INFO", null);
    }

    public void setAppDownloadLink(String appDownloadLink) {
        prefs.edit().putString("ir.co.meldavo.pos.KEY_APP_DOWNLOAD_LINK", appDownloadLink).apply();
    }

    /**
     * Serialises the list with Gson. Passing null stores the text "null", which getTurnDevices
     * then parses back to null.
     */
    public void setTurnDevices(List<TimeRange> turnDevices) {
        prefs.edit().putString("ir.co.meldavo.pos.KEY_PREF_TURN_DEVICE", new Gson().toJson(turnDevices)).apply();
    }

    /**
     * Returns the fixed long literal while no check time is stored.
     */
    public long getLastUpdateCheckTime() {
        return prefs.getLong("ir.co.meldavo.pos.KEY_PREF_LAST_UPDATE_CHECK_TIME", 1562999540755L);
    }

    /**
     * Uses commit, which writes synchronously before returning, unlike the apply calls used
     * elsewhere. Its boolean result is ignored.
     */
    public void setAppForeground(boolean appForeground) {
        prefs.edit().putBoolean("ir.co.meldavo.pos.KEY_PREF_APP_IS_FOREGROUND", appForeground).commit();
    }

    /**
     * Same serialisation as setTurnDevices, under the separate temp key.
     */
    public void setTurnDevicesTemp(List<TimeRange> turnDevicesTemp) {
        prefs.edit().putString("ir.co.meldavo.pos.KEY_PREF_TURN_DEVICE_TEMP", new Gson().toJson(turnDevicesTemp)).apply();
    }

    /**
     * The raw text read from the icon.jpg asset, used as the key for the four iconKey-encrypted
     * entries.
     */
    public String getIconKey() {
        return iconKey;
    }

    public void setBeforeTurnOffDeviceDate(long beforeTurnOffDeviceDate) {
        prefs.edit().putLong("ir.co.meldavo.pos.BEFORE_TURN_OFF_DEVICE_DATE", beforeTurnOffDeviceDate).apply();
    }

    /**
     * Null or empty input is ignored and the earlier code stays stored, so this setter can never
     * clear the value.
     */
    public void setUniqueCode(String uniqueCode) {
        if (uniqueCode == null || uniqueCode.isEmpty())
            return;
        prefs.edit().putString("ir.co.meldavo.pos.KEY_PREF_UNIQUE_CODE", uniqueCode).apply();
    }

    /**
     * Decrypts the stored value with iconKey, or the built-in default text when nothing is stored;
     * a GeneralSecurityException yields the empty string.
     */
    public String getMacKey() {
        String result = "";
        try {
            result = CryptoUtil.decrypt(iconKey, prefs.getString("ir.co.meldavo.pos.KEY_MAC_KEY", "<MAC_KEY>"));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Routed by switch type; getConfigurationIpAddress reads only the copy that matches the
     * current type.
     */
    public void setConfigurationIpAddress(String configurationIpAddress) {
        if (AppPreferences.getInstance().getSwitchType() == 0) {
            prefs.edit().putString("ir.co.meldavo.pos.KEY_CONFIGURATION_IP_ADDRESS_S2M", configurationIpAddress).apply();
        } else {
            prefs.edit().putString("ir.co.meldavo.pos.KEY_CONFIGURATION_IP_ADDRESS_SIPA", configurationIpAddress).apply();
        }
    }

    public void setVersionWasChecked(boolean versionWasChecked) {
        prefs.edit().putBoolean("ir.co.meldavo.pos.KEY_PREF_VERSION_WAS_CHECKED", versionWasChecked).apply();
    }

    /**
     * @param context 0 for S2M, 1 for SIPA, any other value uses the current switch type
     * @return the stored merchant address
     */
    public String getMerchantAddress(int context) {
        if (context == 0) {
            return prefs.getString("ir.co.meldavo.pos.KEY_MERCHANT_ADDRESS_S2M", null);
        } else if (context == 1) {
            return prefs.getString("ir.co.meldavo.pos.KEY_MERCHANT_ADDRESS_SIPA", null);
        } else {
            if (AppPreferences.getInstance().getSwitchType() == 0) {
                return prefs.getString("ir.co.meldavo.pos.KEY_MERCHANT_ADDRESS_S2M", null);
            } else {
                return prefs.getString("ir.co.meldavo.pos.KEY_MERCHANT_ADDRESS_SIPA", null);
            }
        }
    }

    /**
     * Routed by switch type; getConfigurationIpPort returns -1 when the current copy is unset.
     */
    public void setConfigurationIpPort(int configurationIpPort) {
        if (AppPreferences.getInstance().getSwitchType() == 0) {
            prefs.edit().putInt("ir.co.meldavo.pos.KEY_CONFIGURATION_IP_PORT_S2M", configurationIpPort).apply();
        } else {
            prefs.edit().putInt("ir.co.meldavo.pos.KEY_CONFIGURATION_IP_PORT_SIPA", configurationIpPort).apply();
        }
    }

    public void setVoiceEnabled(boolean voiceEnabled) {
        prefs.edit().putBoolean("ir.co.meldavo.pos.KEY_VOICE_ENABLE", voiceEnabled).apply();
    }

    public void setVoiceResultEnabled(boolean voiceResultEnabled) {
        prefs.edit().putBoolean("ir.co.meldavo.pos.KEY_VOICE_RESULT_ENABLE", voiceResultEnabled).apply();
    }

    /**
     * 0 reads the _S2M id, 1 the _SIPA id, and other numbers follow getSwitchType; null when that
     * copy is unset.
     */
    public String getMerchantId(int context) {
        if (context == 0){
            return prefs.getString("ir.co.meldavo.pos.KEY_MERCHANT_ID_S2M", null);
        } else if (context == 1){
            return prefs.getString("ir.co.meldavo.pos.KEY_MERCHANT_ID_SIPA", null);
        } else {
            if (AppPreferences.getInstance().getSwitchType() == 0){
                return prefs.getString("ir.co.meldavo.pos.KEY_MERCHANT_ID_S2M", null);
            } else {
                return prefs.getString("ir.co.meldavo.pos.KEY_MERCHANT_ID_SIPA", null);
            }
        }
    }

    /**
     * Stores an int; getCustomerPrintBillActive returns 1 while nothing is stored.
     */
    public void setCustomerPrintBillActive(int customerPrintBillActive) {
        prefs.edit().putInt("ir.co.meldavo.pos.KEY_CUSTOMER_PRINT_BILL_ACTIVE", customerPrintBillActive).apply();
    }

    public boolean isVersionWasChecked() {
        return prefs.getBoolean("ir.co.meldavo.pos.KEY_PREF_VERSION_WAS_CHECKED", false);
    }

    /**
     * Has no context argument. The default differs by copy: "0212" when the switch type is 0, and
     * "0300" for any other type.
     */
    public String getNii() {
        if (AppPreferences.getInstance().getSwitchType() == 0){
            return prefs.getString("ir.co.meldavo.pos.KEY_NII_S2M", "0212");
        } else {
            return prefs.getString("ir.co.meldavo.pos.KEY_NII_SIPA", "0300");
        }
    }

    /**
     * Writes the unsuffixed key for switch type 0 and the _SIPA key otherwise;
     * isDestinationTashimEnabled reads them.
     */
    public void setDestinationTashimEnabled(boolean destinationTashimEnabled) {
        if (AppPreferences.getInstance().getSwitchType() == 0){
            prefs.edit().putBoolean("ir.co.meldavo.pos.KEY_PREF_DESTINATION_TASHIM_ENABLE", destinationTashimEnabled).apply();
        } else {
            prefs.edit().putBoolean("ir.co.meldavo.pos.KEY_PREF_DESTINATION_TASHIM_ENABLE_SIPA", destinationTashimEnabled).apply();
        }
    }

    /**
     * Returns -1 when the chosen copy is unset, with routing by context as in getIpAddress.
     */
    public int getIpPort(int context) {
        if (context == 0) {
            return prefs.getInt("ir.co.meldavo.pos.KEY_IP_PORT_S2M", -1);
        } else if (context == 1){
            return prefs.getInt("ir.co.meldavo.pos.KEY_IP_PORT_SIPA", -1);
        } else {
            if (AppPreferences.getInstance().getSwitchType() == 0) {
                return prefs.getInt("ir.co.meldavo.pos.KEY_IP_PORT_S2M", -1);
            } else {
                return prefs.getInt("ir.co.meldavo.pos.KEY_IP_PORT_SIPA", -1);
            }
        }
    }

    /**
     * Overwrites the default of 120000 that getDimScreen returns while this key is unset.
     */
    public void setDimScreen(int dimScreen) {
        prefs.edit().putInt("ir.co.meldavo.pos.KEY_DIM_SCREEN", dimScreen).apply();
    }

    /**
     * Same three-way routing as getMerchantId; null when the chosen copy is unset.
     */
    public String getPostalCode(int context) {
        if (context == 0){
            return prefs.getString("ir.co.meldavo.pos.KEY_POSTAL_CODE_S2M", null);
        } else if (context == 1){
            return prefs.getString("ir.co.meldavo.pos.KEY_POSTAL_CODE_SIPA", null);
        } else {
            if (AppPreferences.getInstance().getSwitchType() == 0){
                return prefs.getString("ir.co.meldavo.pos.KEY_POSTAL_CODE_S2M", null);
            } else {
                return prefs.getString("ir.co.meldavo.pos.KEY_POSTAL_CODE_SIPA", null);
            }
        }
    }

    public void setDownloadedPopupShowing(boolean downloadedPopupShowing) {
        prefs.edit().putBoolean("ir.co.meldavo.pos.KEY_DOWNLOADED_POPUP_IS_SHOWING", downloadedPopupShowing).apply();
    }

    /**
     * Defaults to 0.
     */
    public int getPrintCount() {
        return prefs.getInt("ir.co.meldavo.pos.KEY_PRINT_COUNT", 0);
    }

    /**
     * getDownloadedAppVersion returns -1 until this stores a value.
     */
    public void setDownloadedAppVersion(int downloadedAppVersion) {
        prefs.edit().putInt("ir.co.meldavo.pos.KEY_DOWNLOADED_APP_VERSION", downloadedAppVersion).apply();
    }


    /**
     * Whether the periodic check for an app update runs; on unless it was switched off.
     */
    public boolean isUpdateCheckEnabled() {
        return prefs.getBoolean("ir.co.meldavo.pos.KEY_PREF_UPDATE_CHECK_ENABLED", true);
    }

    /**
     * The status record that the terminal still has to report, null when there is none.
     */
    public String getPendingTransaction() {
        return prefs.getString("ir.co.meldavo.pos.KEY_PENDING_TRANSACTION", null);
    }

    /**
     * The index of the pending status record, -1 when there is none.
     */
    public int getPendingTransactionIndex() {
        return prefs.getInt("ir.co.meldavo.pos.KEY_PENDING_TRANSACTION_INDEX", -1);
    }

    /**
     * The code that the device registration (licence activation) sends, "" while none is stored.
     */
    public String getRegistrationData() {
        return prefs.getString("ir.co.meldavo.pos.KEY_REGISTRATION_DATA", "");
    }
}
