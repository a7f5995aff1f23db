/*
 * Builds and reads switch type 1 messages as hex text. Each builder gets a PaymentMessage from
 * base, which fills the members common to all requests: MTI, processing code, trace number, date,
 * time and the merchant and terminal values from IsoMessageBuilder. The builder then sets its own
 * members and picks the bitmap with flags, and build writes the fields, appends the MAC and frames
 * the result. Purchase and voucher purchase, and bill payment and charge unless
 * batchCommandRequest is set, then call remember, which saves the request as JSON and inserts a
 * transaction row; advice and reversal take their values from network.PurchaseBackup. On the reply
 * side, verifyMessage checks length, header, MTI and MAC, unpackMessage reads the fields into a
 * PaymentMessage, and the parse methods decode the tagged fields 48, 59 and 62 and the amounts of
 * field 54.
 */
package pos.message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import app.db.Account;
import app.db.TashimRepository;
import app.settings.AppPreferences;
import app.signing.CryptoUtils;
import app.transactions.TransactionQueries;
import catalog.Product;
import ir.co.meldavo.pos.model.Application;
import logging.AppLogger;

/**
 * Builder and parser for switch type 1. The framing is IsoMessageBuilder's: hex text made of a
 * two-byte length, the header "60" + NII + "0000", the message type, a 64-bit bitmap and the
 * fields in bitmap order, each in the width IsoMessageBuilder uses; type 1 adds the variable
 * fields 48, 54, 59 and 62 (four-digit byte count, then the data as hex) and a real MAC in
 * field 64. Index i of a flags array is ISO field i + 1.
 */
public class IsoMessageBuilder2 {

    /** Header source address of switch type 1 (type 0 sends 93FE). */
    static final String HEADER_SOURCE = "0000";

    /**
     * Processing codes for field 3, which base stores in p.responseCode; advice falls back to
     * PROC_PURCHASE when no stored code exists, and reversal reuses the stored code.
     */
    static final String PROC_PURCHASE = "000000";
    static final String PROC_BALANCE = "310000";
    static final String PROC_BILL_PAYMENT = "170000";
    static final String PROC_BILL_INQUIRY = "180000";
    static final String PROC_VOUCHER_INQUIRY = "390000";
    static final String PROC_VOUCHER_PURCHASE = "400000";
    static final String PROC_CHARGE = "360000";
    static final String PROC_LOGON = "920000";
    static final String PROC_CONFIGURATION = "930000";
    static final String PROC_ECHO = "990000";
    static final String PROC_STATEMENT = "380000";

    // ---------------------------------------------------------------- building

    static String build(PaymentMessage p, int[] f) {
        // The MTI comes first because base stores it in p.merchantId. PaymentMessage members are
        // matched to ISO fields by position here, not by name: f[2] (field 3) writes
        // p.responseCode, f[3] (field 4) p.requestId, f[51] (field 52) p.receiptText and f[47]
        // (field 48) p.encryptedPin. unpackMessage reads the same members back in the same order.
        StringBuilder msg = new StringBuilder();
        msg.append(p.merchantId);
        StringBuilder bits = new StringBuilder();
        for (int b : f)
            bits.append(b);
        // Sixty-four flags become sixteen hex digits. For flags(3, 11, 12, 13, 24, 41, 42, 61) the
        // nibbles are 0010, 0000, 0011, 1000, 0000, 0001 and so on, giving "2038010000C00008".
        msg.append(HexUtil.binaryStringToHex(bits.toString()));
        // Field 2 takes a two-digit length, then the digits, padded with F to an even count:
        // "12345" becomes "05" followed by "12345F". unpackMessage reads six digits back and drops
        // the F.
        if (f[1] == 1) {
            msg.append(HexUtil.padLeftZeros(p.requestCode.length() + "", 2));
            msg.append(p.requestCode.length() % 2 == 1 ? p.requestCode + "F" : p.requestCode);
        }
        if (f[2] == 1) msg.append(p.responseCode);
        if (f[3] == 1) msg.append(p.requestId);
        // Field 7 is the month-day followed by the time, the same two values that fields 13 and 12
        // carry on their own.
        if (f[6] == 1) msg.append(p.rrn).append(p.authCode);
        if (f[10] == 1) msg.append(p.stan);
        if (f[11] == 1) msg.append(p.authCode);
        if (f[12] == 1) msg.append(p.rrn);
        if (f[21] == 1) msg.append(p.transactionTime);
        if (f[23] == 1) msg.append(p.depositCode);
        if (f[24] == 1) msg.append(p.pan);
        // The length prefix is the track 2 length minus one, and unpackMessage reads prefix plus
        // one digits back, so the two sides must change together.
        if (f[34] == 1) msg.append(HexUtil.padLeftZeros((p.track2.length() - 1) + "", 2)).append(p.track2);
        // Field 37 is padded with spaces or cut to 12 characters before being turned to hex, so
        // ASCII text gives exactly the 24 hex digits that unpackMessage reads; field 38 does the
        // same with 6 characters and 12 digits.
        if (f[36] == 1) msg.append(HexUtil.stringToHex(HexUtil.padRight(p.currency, 12, " ").substring(0, 12)));
        if (f[37] == 1) msg.append(HexUtil.stringToHex(HexUtil.padRight(p.cardAcceptor, 6, " ").substring(0, 6)));
        if (f[38] == 1) msg.append(HexUtil.stringToHex(p.processCode));
        // Fields 41 and 42 are appended as given, but unpackMessage reads them as 16 and 30 hex
        // digits and decodes them to text.
        if (f[40] == 1) msg.append(p.statusCode);
        if (f[41] == 1) msg.append(p.reversalFlag);
        if (f[47] == 1) msg.append(variable(p.encryptedPin));
        if (f[51] == 1) msg.append(p.receiptText);
        if (f[53] == 1) msg.append(variable(p.amountValue));
        if (f[58] == 1) msg.append(variable(p.accountNumber));
        if (f[60] == 1) msg.append(variable(p.branchCode));
        if (f[61] == 1) msg.append(variable(p.signature));
        if (f[62] == 1) msg.append(variable(p.dueDate));
        String body = msg.toString();
        // The MAC covers only the body (MTI, bitmap and fields) and is computed before frame adds
        // the length and header; verifyMessage recomputes it over the same span.
        if (f[63] == 1)
            body += computeMac(body, AppPreferences.getInstance().getMacKey());
        AppLogger.debug("meessage is:", body);
        // The NII in the header is IsoMessageBuilder.getMerchantNumber(), the same value base
        // places in field 24.
        return frame(body, IsoMessageBuilder.getMerchantNumber());
    }

    /** Four-digit byte count, then the hex data. */
    static String variable(String hex) {
        // A null value becomes an empty field with length "0000" rather than throwing.
        if (hex == null)
            hex = "";
        // The count is in decimal bytes, not digits: hex "3031" becomes "0002" + "3031".
        return HexUtil.padLeftZeros((hex.length() / 2) + "", 4) + hex;
    }

    /** Length (two bytes, counting the five header bytes), header, body. */
    static String frame(String body, String nii) {
        // The header is 5 bytes: "60", the NII padded to four digits, and the source "0000".
        String header = "60" + HexUtil.padLeftZeros(nii, 4) + HEADER_SOURCE;
        // The length counts header plus body. A 20-byte body gives 25 bytes, which is 0x19 and is
        // written as "0019".
        int length = HexUtil.decodeHexBytes(header + body).length;
        return HexUtil.padLeftZeros(Integer.toHexString(length), 4) + header + body;
    }

    /**
     * MAC of the body under the MAC key (hex); with no usable key the field is the all-zero
     * block, which verifyMessage accepts only while the terminal has no MAC key either.
     */
    static String computeMac(String body, String macKeyHex) {
        // Only 8, 16 or 24 key bytes are used; an empty, short or odd-sized key gives the zero
        // block instead of an exception.
        byte[] key = HexUtil.hexStringToBytes(macKeyHex);
        if (key.length != 8 && key.length != 16 && key.length != 24)
            return "0000000000000000";
        try {
            // The MAC is the hex of CryptoUtils.encrypt over the body bytes. Any exception from it
            // is logged and replaced by the zero block, so build still returns a message.
            byte[] data = HexUtil.decodeHexBytes(body);
            return HexUtil.bytesToHex(CryptoUtils.encrypt(data, 0, data.length, key));
        } catch (Exception e) {
            AppLogger.error("IsoMessageBuilder2", "mac failed: " + e.getMessage());
            return "0000000000000000";
        }
    }

    private static int[] flags(int... fields) {
        // Field numbers are 1-based: flags(3, 4) sets f[2] and f[3]. A field of 0 or above 64
        // throws ArrayIndexOutOfBoundsException.
        int[] f = new int[64];
        for (int field : fields)
            f[field - 1] = 1;
        return f;
    }

    private static PaymentMessage base(String mti, String processingCode) {
        PaymentMessage p = new PaymentMessage();
        // The MTI lives in merchantId and the processing code in responseCode, as build and
        // unpackMessage expect.
        p.merchantId = mti;
        p.responseCode = processingCode;
        // Every message built takes a new trace number; advice overwrites it with the stored one
        // when one exists, and reversal always does.
        p.stan = IsoMessageBuilder.nextTraceNumber();
        // rrn holds the month-day (field 13) and authCode the time (field 12). remember later
        // prefixes rrn with the year to form the stored date.
        p.rrn = IsoMessageBuilder.currentMonthDay();
        p.authCode = IsoMessageBuilder.currentTime();
        p.transactionTime = "0021";
        p.depositCode = IsoMessageBuilder.getMerchantNumber();
        p.pan = "00";
        p.statusCode = IsoMessageBuilder.getBatchNumber();
        p.reversalFlag = IsoMessageBuilder.getTerminalNumber();
        p.branchCode = IsoMessageBuilder.buildPrivateData();
        p.approved = true;
        return p;
    }

    /** Tagged text (tag 2 digits, length 3 digits, value) as hex. */
    static String tags(String... tagValues) {
        // Each pair is written as a two-character tag, the value's character count in three
        // digits, then the value; a pair with a null value is left out, and a trailing unpaired
        // tag is ignored. tags("08", "123", "14", null) gives the text "08003123", which is then
        // hex-encoded as UTF-8.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < tagValues.length; i += 2) {
            if (tagValues[i + 1] == null)
                continue;
            sb.append(tagValues[i]).append(HexUtil.padLeftZeros(tagValues[i + 1].length() + "", 3)).append(tagValues[i + 1]);
        }
        return HexUtil.stringToHex(sb.toString());
    }

    /** Split-account amounts as field 59 of a purchase: per account, idx and amount. */
    private static String accountsField(String amount, ArrayList<Account> accounts) {
        // Returns null, so field 59 is not sent, unless both split options are on.
        if (!(AppPreferences.getInstance().isTashimEnabled(-1) && AppPreferences.getInstance().isDestinationTashimEnabled(-1)))
            return null;
        // With no accounts passed in, the stored accounts are read and only their percentages
        // count; passed-in accounts may carry fixed amounts.
        boolean fromTable = accounts == null;
        if (fromTable)
            accounts = TashimRepository.getAccounts(Application.getAppContext(), AppPreferences.getInstance().getSwitchType());
        StringBuilder sb = new StringBuilder();
        long total = 0;
        for (int i = 0; i < accounts.size(); i++) {
            Account account = accounts.get(i);
            long share;
            // A passed-in account uses its own amount. Otherwise the last account takes whatever
            // remains, so the shares sum to the total, and the others take a floored percentage.
            // Amount 1001 split 50/50 gives 500, then 1001 − 500 = 501.
            if (!fromTable && account.getAmount() != null && !account.getAmount().isEmpty())
                share = Long.parseLong(account.getAmount());
            else if (i == accounts.size() - 1)
                share = Long.parseLong(amount) - total;
            else
                share = Long.parseLong(amount) * Long.parseLong(account.getPercent()) / 100;
            // Zero and negative shares still count toward the total, so the last account's
            // remainder stays correct even when an entry is skipped.
            total += share;
            if (share > 0)
                sb.append(account.getAccountCode()).append(HexUtil.padLeftZeros(share + "", 12));
        }
        // An empty account list yields an empty string rather than null, so field 59 is still sent
        // with length "0000".
        return HexUtil.stringToHex(sb.toString());
    }

    private static String purchase(String amount, String track2, String pinBlock, String data, ArrayList<Account> accounts) {
        PaymentMessage p = base("0200", PROC_PURCHASE);
        // Field 4 is the amount in minor units, padded to 12 digits; "5000" becomes
        // "000000005000".
        p.requestId = HexUtil.padLeftZeros(amount, 12);
        p.track2 = IsoMessageBuilder.toTrack2Field(track2);
        p.receiptText = pinBlock;
        // Without data, field 48 is left out of the bitmap; with data, it carries tag 11.
        p.encryptedPin = data == null ? null : tags("11", data);
        p.accountNumber = accountsField(amount, accounts);
        int[] f = p.encryptedPin == null ? flags(3, 4, 11, 12, 13, 22, 24, 25, 35, 41, 42, 52, 61, 64)
                : flags(3, 4, 11, 12, 13, 22, 24, 25, 35, 41, 42, 48, 52, 61, 64);
        // Index 58 is field 59.
        if (p.accountNumber != null)
            f[58] = 1;
        String msg = build(p, f);
        // The request is saved after build returns, and the extra data goes to the row's extra1
        // column.
        remember(p, null, null, data);
        return msg;
    }

    /** Stores the request for its advice/reversal and inserts the transaction row. */
    private static void remember(PaymentMessage p, String billId, String payId, String extra1) {
        try {
            // A JSON failure is only printed; the transaction row is still inserted below.
            AppPreferences.getInstance().setLastTransactionInfo(IsoMessageBuilder.toJson(p));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The new transaction id is also saved as the last transaction id.
        String trackId = app.pos.transaction.TransactionCodes.generateTransactionId();
        AppPreferences.getInstance().setLastTransactionId(trackId);
        // The date column is the year followed by the month-day from field 13, and the card column
        // is the masked track 2.
        TransactionQueries.insertTransaction(Application.getAppContext(), trackId, p.responseCode, IsoMessageBuilder.currentYear() + p.getRrn(), p.getAuthCode(), System.currentTimeMillis() + "", app.pos.transaction.TransactionCodes.maskCardNumber(p.track2), "191", null, p.stan, p.getRequestId(), billId, payId, null, null, null, extra1, "1", null, AppPreferences.getInstance().getSelectedAccount());
    }

    /** Purchase (amount, track 2, PIN block, split accounts or null). */
    public String buildBatchSale(String amount, String track2, String pinBlock, ArrayList<Account> accounts) {
        return purchase(amount, track2, pinBlock, null, accounts);
    }

    /** Purchase with a purchase ID or extra data. */
    public String buildBatchSaleWithData(String amount, String track2, String pinBlock, String data, ArrayList<Account> accounts) {
        return purchase(amount, track2, pinBlock, data, accounts);
    }

    /**
     * Gives the same message and side effects as buildBatchSale.
     */
    public String buildPaymentRequest(String amount, String track2, String pinBlock, ArrayList<Account> accounts) {
        return purchase(amount, track2, pinBlock, null, accounts);
    }

    public String buildPaymentRequestWithData(String amount, String track2, String pinBlock, String data, ArrayList<Account> accounts) {
        return purchase(amount, track2, pinBlock, data, accounts);
    }

    /** Voucher (kalabarg) purchase: the basket amount, the voucher code, the amount paid by voucher. */
    public String buildBillPaymentRequest(String amount, String billCode, String paidAmount, String track2, String pinBlock, ArrayList<Account> accounts, ArrayList<Product> billItems) {
        PaymentMessage p = base("0200", PROC_VOUCHER_PURCHASE);
        // Field 4 carries the amount paid by voucher; the basket amount goes in tag 12 of field
        // 48.
        p.requestId = HexUtil.padLeftZeros(paidAmount, 12);
        p.track2 = IsoMessageBuilder.toTrack2Field(track2);
        p.receiptText = pinBlock;
        // When there is no basket, productList returns null and tags drops tag 13.
        p.encryptedPin = tags("07", billCode, "12", amount, "13", productList(billItems));
        String msg = build(p, flags(3, 4, 11, 12, 13, 22, 24, 25, 35, 41, 42, 48, 52, 61, 64));
        // The voucher code is stored in the bill id column of the transaction row.
        remember(p, billCode, null, null);
        return msg;
    }

    private static String productList(ArrayList<Product> items) {
        // Each item is written as code, comma, count, semicolon, so two items give "A1,2;B7,1;".
        if (items == null)
            return null;
        StringBuilder sb = new StringBuilder();
        for (Product item : items)
            sb.append(item.getCode()).append(',').append(item.getCount()).append(';');
        return sb.toString();
    }

    /** Bill payment (track 2, amount, PIN block, bill id, payment id). */
    public static String buildTransferRequest(String track2, String amount, String pinBlock, String billId, String payId, boolean batchCommandRequest) {
        PaymentMessage p = base("0200", PROC_BILL_PAYMENT);
        p.requestId = HexUtil.padLeftZeros(amount, 12);
        p.track2 = IsoMessageBuilder.toTrack2Field(track2);
        p.receiptText = pinBlock;
        // Field 48 carries the bill id under tag 08 and the payment id under tag 14.
        p.encryptedPin = tags("08", billId, "14", payId);
        String msg = build(p, flags(3, 4, 11, 12, 13, 22, 24, 25, 35, 41, 42, 48, 52, 61, 64));
        // Batch requests are sent without saving the request or inserting a row.
        if (!batchCommandRequest)
            remember(p, billId, payId, null);
        return msg;
    }

    /** Bill inquiry by bill id and payment id: the reply gives the amount and the bill title. */
    public static String buildInquiryRequest(String billId, String payId) {
        // An inquiry (MTI 0100) sends neither track 2 nor a PIN block, but it is MACed in field
        // 64.
        PaymentMessage p = base("0100", PROC_BILL_INQUIRY);
        p.encryptedPin = tags("08", billId, "14", payId);
        return build(p, flags(3, 11, 12, 13, 24, 41, 42, 48, 61, 64));
    }

    /** Balance inquiry (track 2, PIN block). */
    public static String buildBillInquiry(String track2, String pinBlock) {
        // A balance inquiry has no amount field but does send track 2 and the PIN block.
        PaymentMessage p = base("0100", PROC_BALANCE);
        p.track2 = IsoMessageBuilder.toTrack2Field(track2);
        p.receiptText = pinBlock;
        return build(p, flags(3, 11, 12, 13, 22, 24, 25, 35, 41, 42, 52, 61, 64));
    }

    /** Voucher inquiry (basket amount, track 2, basket): the reply gives the voucher balance. */
    public static String buildBillInquiry(String amount, String track2, ArrayList<Product> billItems) {
        // A voucher inquiry sends track 2 but no PIN block (field 52).
        PaymentMessage p = base("0100", PROC_VOUCHER_INQUIRY);
        p.requestId = HexUtil.padLeftZeros(amount, 12);
        p.track2 = IsoMessageBuilder.toTrack2Field(track2);
        p.encryptedPin = tags("13", productList(billItems));
        return build(p, flags(3, 4, 11, 12, 13, 22, 24, 25, 35, 41, 42, 48, 61, 64));
    }

    /** Charge purchase (track 2, PIN block, charge type, amount, reference). */
    public static String buildChargeRequest(String track2, String pinBlock, String chargeType, String amount, String reference, boolean batchCommandRequest) {
        PaymentMessage p = base("0200", PROC_CHARGE);
        p.requestId = HexUtil.padLeftZeros(amount, 12);
        p.track2 = IsoMessageBuilder.toTrack2Field(track2);
        p.receiptText = pinBlock;
        // Field 48 carries the charge type under tag 15 and the reference under tag 10.
        p.encryptedPin = tags("15", chargeType, "10", reference);
        String msg = build(p, flags(3, 4, 11, 12, 13, 22, 24, 25, 35, 41, 42, 48, 52, 61, 64));
        if (!batchCommandRequest)
            remember(p, null, null, null);
        return msg;
    }

    /** Advice of the last request (amount, amount, its RRN, receipt data, transaction type). */
    public static String buildFinancialRequest(String amount, String requestAmount, String rrn, String receiptText, int txType) {
        // Only the amount and the RRN reach advice.
        return advice(amount, rrn);
    }

    /** Advice of a voucher purchase (amount, paid amount, track 2, terminal, reference, type). */
    public static String buildAdviceWithPayment(String amount, String paidAmount, String track2, String terminal, String reference, int sequence) {
        return advice(amount, reference);
    }

    private static String advice(String amount, String reference) {
        network.PurchaseBackup purchase = null;
        try {
            purchase = new network.PurchaseBackup();
        } catch (JSONException e) {
            AppLogger.error("", "cant parse purchase persistant data");
        }
        // The stored processing code, amount and trace number are used when they are not empty;
        // otherwise a purchase code, the given amount and the fresh trace number from base are
        // used.
        PaymentMessage p = base("0220", purchase.getResponseCode().isEmpty() ? PROC_PURCHASE : purchase.getResponseCode());
        p.requestId = HexUtil.padLeftZeros(purchase.getRequestId().isEmpty() ? amount : purchase.getRequestId(), 12);
        p.stan = purchase.getStan().isEmpty() ? p.stan : purchase.getStan();
        // The reference goes into field 37, padded or cut to 12 characters.
        p.currency = reference == null ? "" : reference;
        return build(p, flags(3, 4, 11, 12, 13, 24, 37, 41, 42, 61, 64));
    }

    /** Reversal of the last purchase request, by its trace number. */
    public static String buildReversalRequest() {
        network.PurchaseBackup purchase = null;
        try {
            purchase = new network.PurchaseBackup();
        } catch (JSONException e) {
            AppLogger.error("", "cant parse purchase persistant data");
        }
        // A reversal repeats the stored processing code, amount, trace number, month-day and time,
        // so the switch can match it to the original request.
        PaymentMessage p = base("0400", purchase.getResponseCode());
        p.requestId = purchase.getRequestId();
        p.stan = purchase.getStan();
        p.rrn = purchase.getRrn();
        p.authCode = purchase.getAuthCode();
        return build(p, flags(3, 4, 11, 12, 13, 24, 41, 42, 61, 64));
    }

    /** Logon: the reply gives the terminal id, the switch date and the PIN, MAC and data keys. */
    public static String buildLogOn() {
        // Logon carries no field 64; its reply is MAC-checked only if the reply itself has field
        // 64.
        PaymentMessage p = base("0800", PROC_LOGON);
        return build(p, flags(3, 11, 12, 13, 24, 41, 42, 61));
    }

    public static String buildNetworkEcho() {
        // Echo sends a logon, with processing code 920000.
        return buildLogOn();
    }

    /** Merchant configuration: the reply gives ids, shop data (48) and split accounts (59). */
    public static String buildKeyRequest() {
        PaymentMessage p = base("0800", PROC_CONFIGURATION);
        return build(p, flags(3, 11, 12, 13, 24, 41, 42, 61));
    }

    /** Paper-roll report to the switch. */
    public static String buildBalanceInquiry() {
        // Sends processing code 990000 (PROC_ECHO).
        PaymentMessage p = base("0800", PROC_ECHO);
        return build(p, flags(3, 11, 12, 13, 24, 41, 42, 61));
    }

    public static String buildStatementInquiry() {
        PaymentMessage p = base("0800", PROC_STATEMENT);
        return build(p, flags(3, 11, 12, 13, 24, 41, 42, 61));
    }

    // ---------------------------------------------------------------- parsing

    /** Reads a type 1 message (with its length and header) field by field. */
    public static PaymentMessage unpackMessage(String message) {
        PaymentMessage p = new PaymentMessage();
        // Skips 14 hex digits: the four-digit length and the ten-digit header.
        Reader r = new Reader(message.substring(14));
        p.merchantId = r.take(4);
        int[] f = bitmap(r.take(16));
        if (f[1] == 1) {
            int n = Integer.parseInt(r.take(2));
            // Reads the length rounded up to an even count, then cuts back to the length, dropping
            // the F pad.
            p.requestCode = r.take(n + n % 2).substring(0, n);
        }
        if (f[2] == 1) p.responseCode = r.take(6);
        if (f[3] == 1) p.requestId = r.take(12);
        // Field 7 is consumed only so that the fields after it line up.
        if (f[6] == 1) r.take(10);
        if (f[10] == 1) p.stan = r.take(6);
        if (f[11] == 1) p.authCode = r.take(6);
        if (f[12] == 1) p.rrn = r.take(4);
        if (f[21] == 1) p.transactionTime = r.take(4);
        if (f[23] == 1) p.depositCode = r.take(4);
        if (f[24] == 1) p.pan = r.take(2);
        // Reads the prefix plus one digits, matching how build writes the prefix.
        if (f[34] == 1) p.track2 = r.take(Integer.parseInt(r.take(2)) + 1);
        // Fields 37 and 38 are decoded as Latin-1 text and trimmed of the padding spaces build
        // adds.
        if (f[36] == 1) p.currency = HexUtil.packedHexToString(r.take(24)).trim();
        if (f[37] == 1) p.cardAcceptor = HexUtil.packedHexToString(r.take(12)).trim();
        if (f[38] == 1) p.processCode = HexUtil.packedHexToString(r.take(4));
        if (f[40] == 1) p.statusCode = HexUtil.packedHexToString(r.take(16));
        if (f[41] == 1) p.reversalFlag = HexUtil.packedHexToString(r.take(30));
        if (f[47] == 1) p.encryptedPin = r.variable();
        if (f[51] == 1) p.receiptText = r.take(16);
        if (f[53] == 1) p.amountValue = r.variable();
        if (f[58] == 1) p.accountNumber = r.variable();
        if (f[60] == 1) p.branchCode = r.variable();
        if (f[61] == 1) {
            p.signature = r.variable();
            // In an 0810 reply of at least 96 hex digits, field 62 is split into three 32-digit
            // parts; longer content is ignored.
            if (p.merchantId.equals("0810") && p.signature.length() >= 96) {
                p.expiryDate = p.signature.substring(0, 32);
                p.filler = p.signature.substring(32, 64);
                p.terminalId = p.signature.substring(64, 96);
            }
        }
        if (f[62] == 1) p.dueDate = r.variable();
        if (p.amountValue != null) {
            // The balance is the value setEndTime received, the type 02 block of field 54.
            TimeRange amounts = parseAmounts(p.amountValue);
            p.balance = "" + amounts.getEndTime();
        }
        return p;
    }

    public static PaymentMessage parseResponse(String message) {
        return unpackMessage(message);
    }

    /**
     * True when the reply is whole (its length bytes match), is a switch type 1 reply (header,
     * response message type), parses to its last field, and carries the MAC that the terminal's
     * MAC key gives.
     */
    public static boolean verifyMessage(String message) {
        try {
            // The 34 digits are the length (4), header (10), MTI (4) and bitmap (16).
            if (message == null || message.length() < 14 + 20)
                return false;
            int length = Integer.parseInt(message.substring(0, 4), 16);
            // The two length bytes count everything after them, so "0019" (25 bytes) needs exactly
            // 50 more hex digits.
            if (length * 2 != message.length() - 4)
                return false;
            // Characters 10 to 13 are the header source, which must be "0000".
            if (!message.substring(10, 14).equalsIgnoreCase(HEADER_SOURCE))
                return false;
            String body = message.substring(14);
            char kind = body.charAt(2);
            // The third MTI digit, which ISO 8583 uses for the message function, must be 1
            // (response) or 3 (advice response), as in 0810 or 0230.
            if (kind != '1' && kind != '3')
                return false;
            int[] f = bitmap(body.substring(4, 20));
            // Parsing the whole message makes a truncated or malformed field throw, which the
            // catch below turns into false.
            PaymentMessage p = unpackMessage(message);
            // A reply without field 64 passes without a MAC check.
            if (f[63] != 1)
                return true;
            String mac = body.substring(body.length() - 16);
            // The MAC is the last 16 digits, and it is recomputed over the body before it with the
            // terminal's current MAC key.
            String expected = computeMac(body.substring(0, body.length() - 16), AppPreferences.getInstance().getMacKey());
            return mac.equalsIgnoreCase(expected) && p.merchantId != null;
        } catch (RuntimeException e) {
            AppLogger.error("IsoMessageBuilder2", "invalid message: " + e.getMessage());
            return false;
        }
    }

    public static boolean isValidResponse(String message) {
        return verifyMessage(message);
    }

    private static int[] bitmap(String hex) {
        int[] f = new int[64];
        for (int i = 0; i < 16; i++) {
            // Each hex digit gives four flags, most significant bit first: "2" gives 0,0,1,0,
            // which sets field 3.
            int digit = Integer.parseInt(hex.substring(i, i + 1), 16);
            for (int b = 0; b < 4; b++)
                f[i * 4 + b] = (digit >> (3 - b)) & 1;
        }
        return f;
    }

    private static class Reader {
        private String rest;

        Reader(String s) {
            rest = s;
        }

        String take(int n) {
            // Asking for more than remains throws instead of returning a short field.
            if (n > rest.length())
                throw new IllegalArgumentException("message too short");
            String out = rest.substring(0, n);
            rest = rest.substring(n);
            return out;
        }

        String variable() {
            // A variable field is a four-digit decimal byte count followed by twice that many hex
            // digits: "0002ABCD" gives "ABCD".
            int bytes = Integer.parseInt(take(4));
            return take(bytes * 2);
        }
    }

    /** Tagged text (see tags) read back into tag and value pairs. */
    static List<String[]> readTags(String hex) {
        List<String[]> out = new ArrayList<>();
        if (hex == null)
            return out;
        String text = HexUtil.hexToArabicString(hex);
        // Decoding as UTF-8 keeps the three-digit lengths counting characters, as tags writes
        // them. Fewer than 5 characters left, or a value running past the end, stops the loop; a
        // non-digit length throws NumberFormatException.
        while (text.length() >= 5) {
            String tag = text.substring(0, 2);
            int length = Integer.parseInt(text.substring(2, 5));
            if (5 + length > text.length())
                break;
            out.add(new String[]{tag, text.substring(5, 5 + length)});
            text = text.substring(5 + length);
        }
        return out;
    }

    /** Field 48 of a reply; null when there is none. */
    public static BillInfo parseBillInfo(String field48) {
        if (field48 == null)
            return null;
        BillInfo info = new BillInfo();
        // Unknown tags are ignored, and a repeated tag keeps its last value.
        for (String[] tag : readTags(field48)) {
            switch (tag[0]) {
                case "01": info.date = tag[1]; break;
                case "02": info.storyName = tag[1]; break;
                case "03": info.merchantAddress = tag[1]; break;
                case "04": info.postalCode = tag[1]; break;
                case "05": info.storyPhone = tag[1]; break;
                case "06": info.title = tag[1]; break;
                case "07": info.billCode = tag[1]; break;
                case "08": info.billId = tag[1]; break;
                case "09": info.plainData = tag[1]; break;
                case "10": info.reference = tag[1]; break;
                default: break;
            }
        }
        return info;
    }

    /** Field 62 of a voucher purchase reply: its reference. */
    public static BillInfo parseBarcodeInfo(String field62) {
        BillInfo info = parseBillInfo(field62);
        // Unlike parseBillInfo, this method returns an empty BillInfo for a missing field, never
        // null.
        return info == null ? new BillInfo() : info;
    }

    public static SipaLogOnResponse parseLogOnResponse(String field48) {
        // Only tag 01, the switch date, is copied into the logon response.
        BillInfo info = parseBillInfo(field48);
        if (info == null)
            return null;
        SipaLogOnResponse response = new SipaLogOnResponse();
        response.date = info.date;
        return response;
    }

    /**
     * Field 59 of the configuration reply: per account the tags 21 idx, 22 IBAN, 23 caption,
     * 24 holder name and 25 bank; each account starts with tag 21.
     */
    public static ResultList parseTagList(String field59) {
        List<ConfigItem> items = new ArrayList<>();
        String[] values = null;
        for (String[] tag : readTags(field59)) {
            // Tags 21 to 25 map to slots 0 to 4; any other tag is skipped, and a non-numeric tag
            // throws.
            int index = Integer.parseInt(tag[0]) - 21;
            if (index < 0 || index > 4)
                continue;
            if (index == 0) {
                // Tag 21 closes the previous account, and tags before the first 21 are dropped
                // because there is no account open yet. Missing tags stay null, and a repeated tag
                // overwrites the earlier value.
                if (values != null)
                    items.add(new ConfigItem(values[0], values[1], values[2], values[3], values[4]));
                values = new String[5];
            }
            if (values != null)
                values[index] = tag[1];
        }
        // The last open account has no following tag 21 to close it, so it is added here.
        if (values != null)
            items.add(new ConfigItem(values[0], values[1], values[2], values[3], values[4]));
        return new ResultList(items);
    }

    /**
     * Field 54 (additional amounts): 20-character blocks (account type 2, amount type 2,
     * currency 3, sign C/D, amount 12). Start is the ledger balance (type 01), end the
     * available balance (type 02).
     */
    public static TimeRange parseAmounts(String field54) {
        TimeRange range = new TimeRange();
        if (field54 == null)
            return range;
        String text = HexUtil.packedHexToString(field54);
        // A trailing block shorter than 20 characters is ignored. For the block
        // "1001000D000000005000" the type is "01", the sign is D and the amount is 5000, so the
        // start value is −5000.
        for (int i = 0; i + 20 <= text.length(); i += 20) {
            String block = text.substring(i, i + 20);
            long value = Long.parseLong(block.substring(8, 20));
            if (block.charAt(7) == 'D')
                value = -value;
            // Blocks with other amount types are skipped, and a later block of the same type
            // overwrites an earlier one.
            if (block.startsWith("01", 2))
                range.setStartTime(value);
            else if (block.startsWith("02", 2))
                range.setEndTime(value);
        }
        return range;
    }

    /** The balances of a stored balance reply (the whole message as hex). */
    public static TimeRange parseBalance(String message) {
        // A missing message gives an empty range; a malformed one throws from unpackMessage.
        if (message == null)
            return new TimeRange();
        return parseAmounts(unpackMessage(message).amountValue);
    }
}
