package app.transactions;

/**
 * One row of the transactions table, as TransactionQueries.fromCursor reads it, for the receipts,
 * reprints and reports. Callers read some columns under several names; those getters are noted
 * with the column that they read.
 */
public class ReportRow {

    private final String transId;
    private final String processCode;
    private final String date;
    private final String time;
    private final String timestamp;
    private final String mp;
    private final String responseCode;
    private final String rrn;
    private final String stan;
    private final String amount;
    private final String billId;
    private final String paymentId;
    private final String chargeSerial;
    private final String revSet;
    private final String rsStatus;
    private final String extra1;
    private final String extra2;
    private final String extra3;
    private final String switchType;
    private final String tranType;
    private final String operatorType;
    private final String creditAmount;
    private final String kalaBargCode;
    private final String selectedAccount;

    public ReportRow(String transId, String processCode, String date, String time, String timestamp,
                     String mp, String responseCode, String rrn, String stan, String amount,
                     String billId, String paymentId, String chargeSerial, String revSet,
                     String rsStatus, String extra1, String extra2, String extra3,
                     String switchType, String tranType, String operatorType, String creditAmount,
                     String kalaBargCode, String selectedAccount) {
        this.transId = transId;
        this.processCode = processCode;
        this.date = date;
        this.time = time;
        this.timestamp = timestamp;
        this.mp = mp;
        this.responseCode = responseCode;
        this.rrn = rrn;
        this.stan = stan;
        this.amount = amount;
        this.billId = billId;
        this.paymentId = paymentId;
        this.chargeSerial = chargeSerial;
        this.revSet = revSet;
        this.rsStatus = rsStatus;
        this.extra1 = extra1;
        this.extra2 = extra2;
        this.extra3 = extra3;
        this.switchType = switchType;
        this.tranType = tranType;
        this.operatorType = operatorType;
        this.creditAmount = creditAmount;
        this.kalaBargCode = kalaBargCode;
        this.selectedAccount = selectedAccount;
    }

    public String getProcessCode() {
        return processCode;
    }

    /** process_code. */
    public String getProcessingCode() {
        return getProcessCode();
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    /** Epoch milliseconds of the transaction. */
    public String getTimestamp() {
        return timestamp;
    }

    /** timestamp. */
    public String getDateTime() {
        return getTimestamp();
    }

    /** The masked card number (mp). */
    public String getCardNumber() {
        return mp;
    }

    public String getResponseCode() {
        return responseCode;
    }

    /** The retrieval reference number (rrn). */
    public String getReferenceNumber() {
        return rrn;
    }

    /** rrn. */
    public String getReference() {
        return getReferenceNumber();
    }

    /** The trace number (stan). */
    public String getStan() {
        return stan;
    }

    /** stan. */
    public String getTraceNumber() {
        return getStan();
    }

    /** stan, the tracking (peygiri) number. */
    public String getPeygiriNumber() {
        return getStan();
    }

    public String getAmount() {
        return amount;
    }

    public String getBillId() {
        return billId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getChargeSerial() {
        return chargeSerial;
    }

    /** The charge code (PIN) that a charge stores in extra2; null when there is none. */
    public String getChargeCode() {
        return extra2;
    }

    /** extra2: the charge receipt data (its code), present only for a sold charge. */
    public String getReceiptData() {
        return getChargeCode();
    }

    /** The number a purchase with a purchase ID carries (extra1). */
    public String getBillNo() {
        return extra1;
    }

    /** The mobile number of a charge by reference (extra3). */
    public String getMobile() {
        return extra3;
    }

    /** extra3. */
    public String getPhoneNumber() {
        return getMobile();
    }

    /** extra3: the row has one phone column. */
    public String getSecondaryPhone() {
        return getMobile();
    }

    /** extra3: the phone that marks a purchase with a charge on the report line. */
    public String getStatus() {
        return getMobile();
    }

    /** The switch ("0" or "1") the transaction went through. */
    public String getSwitchType() {
        return switchType;
    }

    /** switch. */
    public String getSwitchId() {
        return getSwitchType();
    }

    /** switch: the reports keep one row set per switch terminal. */
    public String getTerminalId() {
        return getSwitchType();
    }

    /** The date, which heads a group of rows in the sub-transaction report. */
    public String getInfoTitle() {
        return getDate();
    }

    /** The time shown beside getInfoTitle. */
    public String getInfoValue() {
        return getTime();
    }

    public String getKalaBargCode() {
        return kalaBargCode;
    }

    /** The voucher credit (credit_amount). */
    public String getKalaBargCredit() {
        return creditAmount;
    }

    /** The settlement account selected for the transaction (selected_account). */
    public String getAccount() {
        return selectedAccount;
    }

    public String getRsStatus() {
        return rsStatus;
    }
}
