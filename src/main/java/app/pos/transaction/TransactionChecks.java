/*
 * Static helpers for the point-of-sale flow: readiness checks that read the AppPreferences
 * singleton, builders of menu lists and titles from Android string resources, and a parser for a
 * host response. parseResponse walks length-prefixed blocks. It stores tashim version and rows
 * through AppPreferences and TashimRepository, and merchant fields in both preferences and a
 * returned TextRecord. Depending on which blocks arrived, it then enables tashim or switches it
 * off. All resource lookups go through Application.getContext().
 */
package app.pos.transaction;

import android.text.TextUtils;

import app.db.TashimRepository;
import app.settings.AppPreferences;
import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.model.Application;
import pos.message.HexUtil;
import pos.message.TextRecord;

import java.util.ArrayList;

public class TransactionChecks {
    /**
     * True when an IP address is stored and the port differs from -1, both read with argument -1.
     */
    public static boolean hasBasicInfo() {
        return AppPreferences.getInstance().getIpAddress(-1) != null && AppPreferences.getInstance().getIpPort(-1) != -1;
    }

    /**
     * Reflects only the isGkeyInserted flag for argument -1; no address or merchant data is
     * checked.
     */
    public static boolean isReady() {
        return AppPreferences.getInstance().isGkeyInserted(-1);
    }

    /**
     * Requires five merchant-related values (merchant id, terminal id, story phone, story name,
     * postal code) to be non-null; an empty string still passes.
     */
    public static boolean hasFullData() {
        return AppPreferences.getInstance().getMerchantId(-1) != null && AppPreferences.getInstance().getTerminalId(-1) != null && AppPreferences.getInstance().getStoryPhone(-1) != null && AppPreferences.getInstance().getStoryName(-1) != null && AppPreferences.getInstance().getPostalCode(-1) != null;
    }

    /**
     * Equivalent to isReady, hasBasicInfo and hasFullData together, plus isPinMac. The getters are
     * repeated inline rather than calling those methods, so a change to one check must be made in
     * both places. && short-circuits, so later getters are skipped once one check fails.
     */
    public static boolean isFullyValid() {
        return AppPreferences.getInstance().isGkeyInserted(-1) && AppPreferences.getInstance().getIpAddress(-1) != null && AppPreferences.getInstance().getIpPort(-1) != -1 && AppPreferences.getInstance().getMerchantId(-1) != null && AppPreferences.getInstance().getTerminalId(-1) != null && AppPreferences.getInstance().getStoryPhone(-1) != null && AppPreferences.getInstance().getStoryName(-1) != null && AppPreferences.getInstance().getPostalCode(-1) != null && AppPreferences.getInstance().isPinMac(-1) ;
    }
    /**
     * Same as isFullyValid without the story phone, story name and postal code checks, so stored
     * merchant contact data is not needed for this to return true.
     */
    public static boolean isValidWithoutCode() {
        return AppPreferences.getInstance().isGkeyInserted(-1) && AppPreferences.getInstance().getIpAddress(-1) != null && AppPreferences.getInstance().getIpPort(-1) != -1 && AppPreferences.getInstance().getMerchantId(-1) != null && AppPreferences.getInstance().getTerminalId(-1) != null && AppPreferences.getInstance().isPinMac(-1) ;
    }

    /**
     * Both a stored pending transaction and an index other than -1 are required; either one alone
     * counts as nothing pending.
     */
    public static boolean hasPendingTransaction() {
        return AppPreferences.getInstance().getPendingTransaction() != null && AppPreferences.getInstance().getPendingTransactionIndex() != -1;
    }

    /**
     * Two entries in fixed order: the top-up label first, then charge with code.
     */
    public static ArrayList<String> getChargeMenuItems() {
        ArrayList<String> menuitems = new ArrayList<>();
        menuitems.add(Application.getContext().getString(R.string.top_up_charge));
        menuitems.add(Application.getContext().getString(R.string.charge_with_code));
        return menuitems;
    }

    /**
     * Four entries in fixed order: purchase, kala_barg, charge, qabz.
     */
    public static ArrayList<String> getMainMenuItems() {
        ArrayList<String> menuitems = new ArrayList<>();
        menuitems.add(Application.getContext().getString(R.string.main_menu_purchase));
        menuitems.add(Application.getContext().getString(R.string.kala_barg));
        menuitems.add(Application.getContext().getString(R.string.main_menu_charge));
        menuitems.add(Application.getContext().getString(R.string.main_menu_qabz));
        return menuitems;
    }

    /**
     * Positions 0 to 3 line up with the operatorId values handled by getOperatorName and
     * getChargeHelpText.
     */
    public static ArrayList<String> getOperatorNames() {
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add(Application.getContext().getString(R.string.irancell));
        arrayList.add(Application.getContext().getString(R.string.hamrahe_aval));
        arrayList.add(Application.getContext().getString(R.string.rightell));
        arrayList.add(Application.getContext().getString(R.string.talia));
        return arrayList;
    }

    public static ArrayList<String> getReadMenuItems() {
        ArrayList<String> menuItems = new ArrayList<>();
        menuItems.add(Application.getContext().getString(R.string.read_with_barcode));
        menuItems.add(Application.getContext().getString(R.string.read_data_handy));
        return menuItems;
    }

    /**
     * Index 0 is the all-transactions option, followed by the purchase, charge and qabz labels
     * shared with getMainMenuItems.
     */
    public static ArrayList<String> getTransactionFilterItems() {
        ArrayList<String> filterItems = new ArrayList<>();
        filterItems.add(Application.getContext().getString(R.string.all_transaction));
        filterItems.add(Application.getContext().getString(R.string.main_menu_purchase));
        filterItems.add(Application.getContext().getString(R.string.main_menu_charge));
        filterItems.add(Application.getContext().getString(R.string.main_menu_qabz));
        return filterItems;
    }

    /**
     * Maps a numeric transaction id to a title; unknown ids give an empty string. Several ids
     * share one title, e.g. 1005, 1007, 1011 and 1012 all return the sokht string.
     */
    public static String getTransactionTitle(int transactionId, String message) {
        switch (transactionId) {
            case 1007:
            case 1011:
            case 1012:
                return Application.getContext().getString(R.string.sokht);

            case 1008:
            case 1009:
            case 1010:
                return Application.getContext().getString(R.string.sokht_kharid);

            case 1013:
                return Application.getContext().getString(R.string.kala_barg);

            case 1001:
                return Application.getContext().getString(R.string.main_menu_purchase);
            case 1002:
                return Application.getContext().getString(R.string.main_menu_mande);
            case 1003:
                // For 1003, a null message selects the plain charge title, and any non-null
                // message, even an empty one, selects the top-up title.
                return message == null ? Application.getContext().getString(R.string.main_menu_charge) : Application.getContext().getString(R.string.top_up_charge);
            case 1004:
                return Application.getContext().getString(R.string.main_menu_qabz);
            case 1005:
                return Application.getContext().getString(R.string.sokht);

        }
        return "";
    }

    /**
     * operatorId follows the same 0 to 3 order as getOperatorNames; any other value returns an
     * empty string rather than throwing.
     */
    public static String getChargeHelpText(int operatorId) {
        switch (operatorId) {
            case 0:
                return Application.getContext().getString(R.string.irancell_charge_help);
            case 1:
                return Application.getContext().getString(R.string.hamrahe_aval_charge_help);
            case 2:
                return Application.getContext().getString(R.string.rightel_charge_help);
            case 3:
                return Application.getContext().getString(R.string.talia_charge_help);
            default:
                return "";
        }
    }

    /**
     * Same 0 to 3 mapping as getOperatorNames, written as an if chain; any other id returns an
     * empty string.
     */
    public static String getOperatorName(int operatorId) {
        if (operatorId == 0) {
            return Application.getContext().getString(R.string.irancell);
        }
        if (operatorId == 1) {
            return Application.getContext().getString(R.string.hamrahe_aval);
        }
        if (operatorId == 2) {
            return Application.getContext().getString(R.string.rightell);
        }
        return operatorId == 3 ? Application.getContext().getString(R.string.talia) : "";
    }

    /**
     * Returns a drawable resource id; service ids outside 1 to 6 fall back to the question-mark
     * icon.
     */
    public static int getServiceIcon(int serviceId) {
        switch (serviceId) {
            case 1:
                return R.drawable.ic_water;
            case 2:
                return R.drawable.ic_electricity;
            case 3:
                return R.drawable.ic_gas;
            case 4:
                return R.drawable.ic_tci;
            case 5:
                return R.drawable.ic_mci;
            case 6:
                return R.drawable.ic_home_town;
            default:
                return R.drawable.ic_question_mark;
        }
    }

    /**
     * Ids 1 to 6 have their own names. 7 breaks out of the switch and, like every other id, ends
     * with the unknow string.
     */
    public static String getQabzTypeName(int id) {
        switch (id) {
            case 1:
                return Application.getContext().getString(R.string.qabz_water);
            case 2:
                return Application.getContext().getString(R.string.qabz_electricity);
            case 3:
                return Application.getContext().getString(R.string.qabz_gaz);
            case 4:
                return Application.getContext().getString(R.string.qabz_tci);
            case 5:
                return Application.getContext().getString(R.string.qabz_mci);
            case 6:
                return Application.getContext().getString(R.string.qabz_home_town);
            case 7:
                break;
            default:
                return Application.getContext().getString(R.string.unknow);
        }
        return Application.getContext().getString(R.string.unknow);
    }

    /**
     * Only "00", compared case-insensitively, counts as success. message must be non-null, or
     * equalsIgnoreCase throws NullPointerException.
     */
    public static String getResultText(String message) {
        if (message.equalsIgnoreCase("00")) {
            return Application.getContext().getString(R.string.successful_transaction);
        }
        return Application.getContext().getString(R.string.unsuccessful_transaction);
    }

    public static String getSuccessText(boolean isSuccess) {
        if (isSuccess == true) {
            return Application.getContext().getString(R.string.successful_transaction);
        }
        return Application.getContext().getString(R.string.unsuccessful_transaction);
    }

    /**
     * true picks the resid_moshtary string and false the resid_pazirande string.
     */
    public static String getResidText(boolean is) {
        if (is) {
            return Application.getContext().getString(R.string.resid_moshtary);
        }
        return Application.getContext().getString(R.string.resid_pazirande);
    }

    /**
     * Same checks as isValidWithoutCode but read with argument 0, the index getOperatorName uses
     * for irancell.
     */
    public static boolean isIrancellReady() {
        return AppPreferences.getInstance().isGkeyInserted(0) && AppPreferences.getInstance().getIpAddress(0) != null && AppPreferences.getInstance().getIpPort(0) != -1 && AppPreferences.getInstance().getMerchantId(0) != null && AppPreferences.getInstance().getTerminalId(0) != null && AppPreferences.getInstance().isPinMac(0);
    }

    /**
     * Same checks as isValidWithoutCode but read with argument 1, the index getOperatorName uses
     * for hamrahe_aval.
     */
    public static boolean isHamrahReady() {
        return AppPreferences.getInstance().isGkeyInserted(1) && AppPreferences.getInstance().getIpAddress(1) != null && AppPreferences.getInstance().getIpPort(1) != -1 && AppPreferences.getInstance().getMerchantId(1) != null && AppPreferences.getInstance().getTerminalId(1) != null && AppPreferences.getInstance().isPinMac(1);
    }

    /**
     * Parses a concatenation of blocks, each a 4-digit decimal length L followed by 2L characters
     * whose first four hold the block code. Input shorter than 4 characters returns null;
     * otherwise the result is a TextRecord holding whichever merchant fields arrived. It throws on
     * malformed lengths or records, and preference or repository writes made by earlier blocks
     * stay in place when a later block throws.
     */
    public static TextRecord parseResponse(String message) throws Exception {
        // These flags record which tashim-related blocks carried non-empty data; only all three
        // together enable tashim at the end.
        boolean tashimVersionExists = false;
        boolean notSupportedTashimBlockExists = false;
        boolean supportedTashimBlockExists = false;
        TextRecord textRecord = new TextRecord();
        if (message.length() < 4) {
            return null;
        }
        // Loops while more than four characters remain, so a trailing remainder of four or fewer
        // is dropped without error. Input of exactly four characters skips the loop but still runs
        // the disable branch below.
        while (message.length() > 4) {
            int blockLen = Integer.parseInt(message.substring(0, 4));
            // L below 2 cannot hold the 4-character code, and 4 + 2L beyond the remaining length
            // would run past the end. Example: L = 10 needs 24 characters, and the next block
            // starts at index 24. A non-numeric prefix makes parseInt throw NumberFormatException
            // instead.
            if (blockLen < 2 || (blockLen * 2) + 4 > message.length()) {
                throw new Exception("Invalid block length");
            }
            // The four code characters go through HexUtil.hexToArabicString and the result is
            // parsed as a decimal integer. The payload is the characters from index 8 up to 4 +
            // 2L.
            String RCode = message.substring(4, 8);
            int RCodeIntValue = Integer.parseInt(HexUtil.hexToArabicString(RCode));
            if (RCodeIntValue == 5) {//Tashim Version
                // The decoded payload must parse as a decimal integer. An empty payload leaves
                // both the stored version and the flag untouched.
                String data = HexUtil.hexToArabicString(message.substring(8, (blockLen * 2) + 4));
                if (!TextUtils.isEmpty(data)) {
                    AppPreferences.getInstance().setTashimVersion(Integer.parseInt(data));
                    tashimVersionExists = true;
                }
            } else if (RCodeIntValue == 6) {//Tashim Block
                String data = HexUtil.hexToArabicString(message.substring(8, (blockLen * 2) + 4));
                if (!TextUtils.isEmpty(data)) {
                    // Records are fixed-width: 3 characters of index plus 16 of percent, 19 in
                    // all, each trimmed. A leftover of 4 to 18 characters throws, while 3 or fewer
                    // is ignored. Example: 38 characters yield two inserts and end the loop at 0.
                    while (data.length() > 3) {
                        if (data.length() < 3 + 16) {
                            throw new Exception("Invalid tashim block");
                        }
                        String idx = data.substring(0, 3).trim();
                        data = data.substring(3);
                        String percent = data.substring(0, 16).trim();
                        data = data.substring(16);
                        // Each row is stored with the current switch type, the same value passed
                        // to deleteByExtra2 when tashim is switched off.
                        TashimRepository.insertTashim(Application.getContext(), idx, percent, AppPreferences.getInstance().getSwitchType());
                    }
                    supportedTashimBlockExists = true;
                }
            } else if (RCodeIntValue == 7) {//Merchant data
                // Unlike the other blocks, this payload is not decoded as a whole. It holds ten
                // fields, each a 2-digit decimal count followed by twice that many characters, and
                // each field is decoded separately.
                String data = message.substring(8, (blockLen * 2) + 4);
                for (int i = 0; i < 10; i++) {
                    if (data.length() < 2) {
                        throw new Exception("Invalid merchant data");
                    }
                    // Example: prefix 05 consumes the next 10 characters. A prefix that is not
                    // numeric makes parseInt throw, and -1 would become -2 and fail the check
                    // below.
                    int length = Integer.parseInt(data.substring(0, 2));
                    length = length * 2;
                    data = data.substring(2);
                    if (length < 0 || length > data.length()) {
                        throw new Exception("Invalid merchant data");
                    }
                    // A zero count skips the field, so neither its TextRecord setter nor any
                    // preference write runs, and the stored preference keeps its earlier value.
                    if (length != 0) {
                        String dataPart = HexUtil.hexToArabicString(data.substring(0, length));
                        data = data.substring(length);
                        // Field position decides the target. Fields 0, 5, 7 and 8 are also saved
                        // to preferences, and TextRecord slots are filled in a different order,
                        // e.g. field 0 goes to tenth and field 9 to first. Characters left after
                        // the tenth field are ignored.
                        switch (i) {
                            case 0:
                                AppPreferences.getInstance().setStoryName(dataPart);
                                textRecord.setTenth(dataPart);
                                break;
                            case 1:
                                textRecord.setNinth(dataPart);
                                break;
                            case 2:
                                textRecord.setThird(dataPart);
                                break;
                            case 3:
                                textRecord.setFourth(dataPart);
                                break;
                            case 4:
                                textRecord.setFifth(dataPart);
                                break;
                            case 5:
                                AppPreferences.getInstance().setStoryPhone(dataPart);
                                textRecord.setSixth(dataPart);
                                break;
                            case 6:
                                textRecord.setSeventh(dataPart);
                                break;
                            case 7:
                                AppPreferences.getInstance().setPostalCode(dataPart);
                                textRecord.setEighth(dataPart);
                                break;
                            case 8:
                                AppPreferences.getInstance().setMerchantAddress(dataPart);
                                textRecord.setSecond(dataPart);
                                break;
                            case 9:
                                textRecord.setFirst(dataPart);
                                break;
                        }
                    }
                }

            } else if (RCodeIntValue == 8) {//Not supported tashim block
                String data = HexUtil.hexToArabicString(message.substring(8, (blockLen * 2) + 4));
                if (!TextUtils.isEmpty(data)) {
                    // Records here are 63 characters: 3 index, 26 code, 17 percent and 17 extra,
                    // each trimmed. As in block 6, a leftover of 4 to 62 characters throws, while
                    // 3 or fewer is ignored.
                    while (data.length() > 3) {
                        if (data.length() < 3 + 26 + 17 + 17) {
                            throw new Exception("Invalid tashim block");
                        }
                        String idx = data.substring(0, 3).trim();
                        data = data.substring(3);
                        String code = data.substring(0, 26).trim();
                        data = data.substring(26);
                        String percent = data.substring(0, 17).trim();
                        data = data.substring(17);
                        String extra1 = data.substring(0, 17).trim();
                        data = data.substring(17);

                        TashimRepository.updateByIdx(Application.getContext(), idx, code, percent, extra1);
                    }
                    notSupportedTashimBlockExists = true;
                }
            } else if (RCodeIntValue == 1) {//Error
                HexUtil.hexToArabicString(message.substring(8, (blockLen * 2) + 4));
            }
            // Advances by 4 + 2L characters; blocks with any code not handled above are skipped
            // this way.
            message = message.substring((blockLen * 2) + 4);
        }
        // Tashim is enabled only when the version, block 6 and block 8 all carried non-empty data.
        // Otherwise tashim and destination tashim are switched off, and the repository is asked to
        // delete entries for this switch type.
        if (tashimVersionExists && supportedTashimBlockExists && notSupportedTashimBlockExists) {
            AppPreferences.getInstance().setTashimEnabled(true);
        } else {
            if (tashimVersionExists && supportedTashimBlockExists && notSupportedTashimBlockExists) {
                throw new Exception();
            }
            AppPreferences.getInstance().setTashimEnabled(false);
            TashimRepository.deleteByExtra2(Application.getContext(), AppPreferences.getInstance().getSwitchType());
            AppPreferences.getInstance().setDestinationTashimEnabled(false);
        }
        // The record is returned even when no merchant block was present, with its fields as a new
        // TextRecord holds them.
        return textRecord;
    }

    /**
     * Exact, case-sensitive match; null returns false instead of throwing.
     */
    public static boolean isVersion107(String version) {
        return "1.0.7".equals(version);
    }
}
