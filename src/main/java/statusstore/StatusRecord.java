package statusstore;

/**
 * The status row as StatusTable.fromCursor reads it: the pending reversal, reversal receipt,
 * advice and transaction receipt flags ("1" pending, "0" not), their "sokht" copies, and extra1,
 * which holds the pending merchant-configuration (shaparak) print flag.
 */
public class StatusRecord {

    private final String id;
    private final String reversal;
    private final String reversalPrint;
    private final String advice;
    private final String transactionPrint;
    private final String reversalSokht;
    private final String reversalPrintSokht;
    private final String adviceSokht;
    private final String transactionPrintSokht;
    private final String extra1;

    public StatusRecord(String id, String reversal, String reversalPrint, String advice,
                        String transactionPrint, String reversalSokht, String reversalPrintSokht,
                        String adviceSokht, String transactionPrintSokht, String extra1) {
        this.id = id;
        this.reversal = reversal;
        this.reversalPrint = reversalPrint;
        this.advice = advice;
        this.transactionPrint = transactionPrint;
        this.reversalSokht = reversalSokht;
        this.reversalPrintSokht = reversalPrintSokht;
        this.adviceSokht = adviceSokht;
        this.transactionPrintSokht = transactionPrintSokht;
        this.extra1 = extra1;
    }

    public String getReversal() {
        return reversal;
    }

    public String getReversalPrint() {
        return reversalPrint;
    }

    public String getAdvice() {
        return advice;
    }

    public String getTransactionPrint() {
        return transactionPrint;
    }

    /**
     * The shaparak print flag, kept in extra1 (AdviceFlags.setPrintShaparak writes it there).
     */
    public String getPrintShaparak() {
        return extra1;
    }
}
