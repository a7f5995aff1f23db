package pos.message;

/**
 * One split (tashim) account of the merchant configuration (switch type 1, field 59), in the
 * order TashimRepository.insertFullTashim takes them.
 */
public class ConfigItem {
    private final String idx;
    private final String sheba;
    private final String caption;
    private final String holderName;
    private final String bankName;

    public ConfigItem(String idx, String sheba, String caption, String holderName, String bankName) {
        this.idx = idx;
        this.sheba = sheba;
        this.caption = caption;
        this.holderName = holderName;
        this.bankName = bankName;
    }

    /** Account number within the merchant's list. */
    public String getIdx() {
        return idx;
    }

    /** IBAN (sheba) of the account. */
    public String getSheba() {
        return sheba;
    }

    /** Caption shown for the IBAN. */
    public String getCaption() {
        return caption;
    }

    public String getHolderName() {
        return holderName;
    }

    public String getBankName() {
        return bankName;
    }
}
