package pos.message;

/**
 * One switch message, request or reply. The field names are the app's own; each comment says which
 * ISO 8583 field the builders and parsers keep in it.
 */
public class PaymentMessage implements java.io.Serializable {

    /** message type (MTI), e.g. 0200; 0210 in a reply */
    public String merchantId;
    /** field 2, the card number as typed */
    public String requestCode;
    /** field 3, processing code */
    public String responseCode;
    /** field 4, amount (12 digits) */
    public String requestId;
    /** field 54, additional amounts (balance) */
    public String amountValue;
    /** field 11, trace number */
    public String stan;
    /** field 12, local time HHmmss */
    public String authCode;
    /** field 13, local date MMdd */
    public String rrn;
    /** field 22, entry mode */
    public String transactionTime;
    /** field 24, NII */
    public String depositCode;
    /** field 25, condition code */
    public String pan;
    /** field 35, track 2 (hex, 'd' for '=') */
    public String track2;
    /** field 37, retrieval reference number */
    public String currency;
    /** field 38, authorization id */
    public String cardAcceptor;
    /** field 39, response code (00 approved) */
    public String processCode;
    /** field 41, terminal id */
    public String statusCode;
    /** field 42, merchant id */
    public String reversalFlag;
    /** field 48, additional private data (hex) */
    public String encryptedPin;
    /** field 52, PIN block (hex) */
    public String receiptText;
    /** field 59, split-account list (hex) */
    public String accountNumber;
    /** field 61, private data (hex, tagged blocks) */
    public String branchCode;
    /** field 62 of a switch type 1 reply, reference data (hex) */
    public String signature;
    /** logon reply: PIN key (hex) */
    public String expiryDate;
    /** logon reply: MAC key (hex) */
    public String filler;
    /** logon reply: data key (hex); set by callers to the terminal in use */
    public String terminalId;
    /** field 63, additional data (hex) */
    public String dueDate;
    /** field 2 of TMS messages */
    public String cardNumber;
    public boolean approved;
    /** Available balance of a balance or voucher inquiry reply, in rials (from field 54). */
    public String balance;

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(String requestCode) {
        this.requestCode = requestCode;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getAmountValue() {
        return amountValue;
    }

    public void setAmountValue(String amountValue) {
        this.amountValue = amountValue;
    }

    public String getStan() {
        return stan;
    }

    public void setStan(String stan) {
        this.stan = stan;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getRrn() {
        return rrn;
    }

    public void setRrn(String rrn) {
        this.rrn = rrn;
    }

    public String getTransactionTime() {
        return transactionTime;
    }

    public void setTransactionTime(String transactionTime) {
        this.transactionTime = transactionTime;
    }

    public String getDepositCode() {
        return depositCode;
    }

    public void setDepositCode(String depositCode) {
        this.depositCode = depositCode;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getTrack2() {
        return track2;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCardAcceptor() {
        return cardAcceptor;
    }

    public void setCardAcceptor(String cardAcceptor) {
        this.cardAcceptor = cardAcceptor;
    }

    public String getProcessCode() {
        return processCode;
    }

    public void setProcessCode(String processCode) {
        this.processCode = processCode;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getReversalFlag() {
        return reversalFlag;
    }

    public void setReversalFlag(String reversalFlag) {
        this.reversalFlag = reversalFlag;
    }

    public String getEncryptedPin() {
        return encryptedPin;
    }

    public void setEncryptedPin(String encryptedPin) {
        this.encryptedPin = encryptedPin;
    }

    public String getReceiptText() {
        return receiptText;
    }

    public void setReceiptText(String receiptText) {
        this.receiptText = receiptText;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getBranchCode() {
        return branchCode;
    }

    public void setBranchCode(String branchCode) {
        this.branchCode = branchCode;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getFiller() {
        return filler;
    }

    public void setFiller(String filler) {
        this.filler = filler;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    /** Same as getCurrency(). */
    public String getReferenceNumber() {
        return currency;
    }

    /** Same as getTransactionTime(). */
    public String getCardEntryMode() {
        return transactionTime;
    }

    /** Same as getDepositCode(). */
    public String getNii() {
        return depositCode;
    }

    /** Same as getPan(). */
    public String getPosConditionCode() {
        return pan;
    }

    /** Same as getStatusCode(). */
    public String getTerminalNumber() {
        return statusCode;
    }

    /** Same as getReversalFlag(). */
    public String getMerchantNumber() {
        return reversalFlag;
    }

    /** Same as getRequestId(). */
    public String getAmount() {
        return requestId;
    }

    /** Same as getReceiptText(). */
    public String getPinBlock() {
        return receiptText;
    }

    public String getBalance() {
        return balance;
    }

    /** The retrieval reference number that the advice of this reply must name. */
    public String getQuantity() {
        return currency;
    }

    public boolean isApproved() {
        return approved;
    }

}
