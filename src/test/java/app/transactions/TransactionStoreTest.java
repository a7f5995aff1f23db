/*
 * Writes and reads back the transaction log, the split accounts and the status flags through
 * TransactionQueries, TashimRepository, StatusTable and AdviceFlags, running in Robolectric
 * against the app's own provider. purchase writes a transaction in three steps, as the app does.
 * It inserts a pending row, sets the RRN, then sets the response code, each step finding the row
 * by its transId. Each test writes its own rows and then reads them back.
 */
package app.transactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.db.Account;
import app.db.TashimRepository;
import statusstore.AdviceFlags;
import statusstore.StatusTable;

/**
 * The transaction log, the split accounts and the status flags, through the provider declared in
 * the manifest, called as the app calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A purchase as the message builder writes it (pending, no RRN yet), then its answer. */
    private void purchase(String transId, String stan, String amount, long timestamp, String rrn,
                          String responseCode) {
        // The timestamp is stored as a string. querySummaryBySwitch filters on it as a range.
        TransactionQueries.insertTransaction(context, transId, "000000", "20260512", "101500",
                "" + timestamp, "603799******1234", "191", null, stan, amount,
                null, null, null, null, null, null, "0", null, "");
        TransactionQueries.updateBillPaymentAndResponse(context, transId, rrn, null, null, null, "R", "199");
        // The response code set here decides whether the row counts as approved in the summary.
        TransactionQueries.updateRevSetAndResponse(context, transId, "A", responseCode);
    }

    @Test
    public void purchaseIsFoundAgainByRrnAndByStan() {
        // Two rows with different STAN, RRN and response code, so each lookup must return its own
        // row.
        purchase("trans1", "000123", "150000", 1000L, "612345678901", "00");
        purchase("trans2", "000124", "20000", 2000L, "612345678902", "51");

        ReportRow byRrn = TransactionQueries.findByReferenceNumber(context, "612345678901");
        assertNotNull(byRrn);
        assertEquals("000123", byRrn.getTraceNumber());
        assertEquals("150000", byRrn.getAmount());
        assertEquals("00", byRrn.getResponseCode());
        assertEquals("603799******1234", byRrn.getCardNumber());
        assertEquals("0", byRrn.getSwitchType());

        ReportRow byStan = TransactionQueries.findByPeygiriNumber(context, "000124");
        assertEquals("612345678902", byStan.getReferenceNumber());
        assertEquals("51", byStan.getResponseCode());

        // An RRN that matches no row gives null, not an exception.
        assertNull(TransactionQueries.findByReferenceNumber(context, "699999999999"));
    }

    @Test
    public void summaryAddsTheApprovedAmountsOfOneSwitchInTheRange() {
        purchase("trans1", "000001", "150000", 1000L, "600000000001", "00");
        purchase("trans2", "000002", "50000", 2000L, "600000000002", "00");
        purchase("trans3", "000003", "70000", 2500L, "600000000003", "51");
        purchase("trans4", "000004", "90000", 9000L, "600000000004", "00");

        // The range 500..3000 takes the rows at 1000, 2000 and 2500 and leaves out 9000. The one
        // at 2500 has response "51", so 2 rows remain: 150000 + 50000 = 200000.
        Cursor summary = TransactionQueries.querySummaryBySwitch(context, 500L, 3000L, 2112, 0);
        assertTrue(summary.moveToFirst());
        assertEquals(2, summary.getInt(summary.getColumnIndexOrThrow("count")));
        assertEquals(200000L, summary.getLong(summary.getColumnIndexOrThrow("totalAmount")));
        summary.close();
    }

    @Test
    public void splitAccountsOfOneSwitchTypeAreListedAndTheirPercentsUpdated() {
        // Two accounts on switch type 0 and one on type 1, which reuses account code "1".
        TashimRepository.insertTashim(context, "1", "Main shop", 0);
        TashimRepository.insertTashim(context, "2", "Partner", 0);
        TashimRepository.insertTashim(context, "1", "Other switch", 1);

        // A percent given in Persian digits reads back as "60", both as the percent and as the
        // amount.
        TashimRepository.updatePercent(context, "2", "۶۰");

        ArrayList<Account> accounts = TashimRepository.getAccounts(context, 0);
        assertEquals(2, accounts.size());
        assertEquals("1", accounts.get(0).getAccountCode());
        assertEquals("Main shop", accounts.get(0).getName());
        // An account whose percent was never updated reads back null.
        assertNull(accounts.get(0).getPercent());
        assertEquals("60", accounts.get(1).getPercent());
        assertEquals("60", accounts.get(1).getAmount());

        // Only the rows of switch type 0 are deleted; the type 1 row stays.
        TashimRepository.deleteBySwitchType(context, 0);
        assertTrue(TashimRepository.listByExtra2(context, 0).isEmpty());
        assertEquals(1, TashimRepository.listByExtra2(context, 1).size());
    }

    @Test
    public void adviceAndReversalFlagsAreSetAndReadBackFromTheStatusRow() {
        // The first-run seed of MainActivity.
        StatusTable.insert(context, "1", "0", "0", "0", "0", "0", "0", "0", "0", "1");
        // The seeded row reads as no advice and no reversal needed.
        assertFalse(AdviceFlags.isNeedAdvice());
        assertFalse(AdviceFlags.isNeedReversal());

        AdviceFlags.setNeedAdvice(true);
        AdviceFlags.setNeedReversal(true);
        AdviceFlags.setReversalPrint(true);
        AdviceFlags.setPrintShaparak(false);

        assertTrue(AdviceFlags.isNeedAdvice());
        assertTrue(AdviceFlags.isNeedReversal());
        assertTrue(AdviceFlags.isNeedReversalPrint());
        // No setter touched the transaction-print flag, so it keeps its seeded value.
        assertFalse(AdviceFlags.isNeedTransactionPrint());
        assertFalse(AdviceFlags.isPrintShaparak());

        AdviceFlags.setNeedReversal(false);
        assertFalse(AdviceFlags.isNeedReversal());
        // The setters change the one status row and add no rows.
        assertEquals(1, StatusTable.countRows(context));
    }
}
