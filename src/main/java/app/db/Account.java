package app.db;

/**
 * One split (tashim) account: a row of the tashims table as TashimRepository.fromCursor reads it,
 * or an account share that another app sends with a purchase (IAPActivity).
 * idx is the account's index at the switch: the key the percent updates use and the account code
 * sent in the purchase message. extra1 is what the configuration gives beside the IBAN
 * (insertFullTashim's ibanCaption); the settings screens read it as the main-account flag, "1"
 * marking the main account.
 */
public class Account {

    private final String id;
    private final String idx;
    private final String sheba;
    private final String extra1;
    private final String bankName;
    private final String accountHolderName;
    private final String caption;
    private final String percent;
    private final String amount;

    /**
     * A stored account: its share is its percent, so amount and percent are the same value.
     */
    public Account(String id, String idx, String sheba, String extra1, String bankName,
                   String accountHolderName, String caption, String percent) {
        this(id, idx, sheba, extra1, bankName, accountHolderName, caption, percent, percent);
    }

    /**
     * An account with its own amount, e.g. the rial share that a purchase request gives for it.
     */
    public Account(String id, String idx, String sheba, String extra1, String bankName,
                   String accountHolderName, String caption, String percent, String amount) {
        this.id = id;
        this.idx = idx;
        this.sheba = sheba;
        this.extra1 = extra1;
        this.bankName = bankName;
        this.accountHolderName = accountHolderName;
        this.caption = caption;
        this.percent = percent;
        this.amount = amount;
    }

    public String getIdx() {
        return idx;
    }

    /**
     * The id the screens and percent updates use for the account: its idx.
     */
    public String getAccountId() {
        return idx;
    }

    /**
     * The code that the purchase message gives for the account: its idx.
     */
    public String getAccountCode() {
        return idx;
    }

    public String getSheba() {
        return sheba;
    }

    /**
     * The account number printed with the merchant configuration: its sheba.
     */
    public String getAccountNumber() {
        return sheba;
    }

    public String getAccountName() {
        return accountHolderName;
    }

    /**
     * The caption shown for the account.
     */
    public String getName() {
        return caption;
    }

    public String getTitle() {
        return caption;
    }

    /**
     * "1" for the main account (extra1), so an account with no flag gives "".
     */
    public String getMainFlag() {
        return extra1 == null ? "" : extra1;
    }

    /**
     * The account selected by default: the main account.
     */
    public String getDefaultFlag() {
        return getMainFlag();
    }

    public String getPercent() {
        return percent;
    }

    public String getAmount() {
        return amount;
    }
}
