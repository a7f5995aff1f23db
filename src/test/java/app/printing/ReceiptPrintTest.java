/*
 * Runs a purchase receipt through PrintManager and checks the PNG that the printer library writes
 * into a temporary folder. It also checks that the receipt label strings fit on a 384 px line, and
 * that an out-of-paper printer state reaches the caller. The system properties pos.printer.dir and
 * pos.printer.state choose the output folder and the state the printer reports; setUp sets them
 * before each test and tearDown clears them. printPurchase waits on a latch for the print
 * callback. awaitReceipt polls until a new receipt file appears.
 */
package app.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.pos.sdk.printer.POIPrinterManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.settings.AppPreferences;
import ir.co.meldavo.pos.R;
import pos.message.PaymentMessage;
import statusstore.StatusTable;

/**
 * A purchase receipt printed through PrintManager on the printer stand-in, and the printer's
 * out-of-paper state reaching the caller.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiptPrintTest {

    /**
     * Each test gets its own empty folder, removed after the test, and the receipt's parent is
     * compared with it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // With state "0" the print goes through and the first test expects result 0. The
        // out-of-paper test overrides this with "3".
        System.setProperty("pos.printer.dir", folder.getRoot().getAbsolutePath());
        System.setProperty("pos.printer.state", "0");
        // AppPreferences is a shared singleton, so each test sets the shop fields itself instead
        // of relying on what an earlier test left.
        AppPreferences.getInstance().setStoryName("Sample shop");
        AppPreferences.getInstance().setStoryPhone("02112345678");
        AppPreferences.getInstance().setTerminalId("12345678");
        // The status row that MainActivity seeds at start-up.
        if (StatusTable.countRows(RuntimeEnvironment.getApplication()) == 0)
            StatusTable.insert(RuntimeEnvironment.getApplication(), "1", "0", "0", "0", "0", "0", "0", "0", "0", "1");
    }

    @After
    public void tearDown() {
        // Cleared so later tests in the same JVM don't inherit this folder or printer state.
        System.clearProperty("pos.printer.dir");
        System.clearProperty("pos.printer.state");
    }

    private static PaymentMessage approvedPurchase() {
        PaymentMessage message = new PaymentMessage();
        message.setProcessCode("00");
        message.setRequestId("125000");
        message.setRrn("1225");
        message.setAuthCode("103015");
        message.setCurrency("100001");
        return message;
    }

    private static int printPurchase(PaymentMessage message) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Integer.MIN_VALUE marks "no answer yet" and differs from every state tested here. The
        // latch makes the value set in the callback visible to the test thread once await returns.
        AtomicInteger status = new AtomicInteger(Integer.MIN_VALUE);
        PrintManager.getInstance().printTrToAmountNew(true, true, message, 1001, "6037991234567893=27121010000000000000",
                null, null, null, null, null, null, null, -1, false, result -> {
                    status.set(result);
                    done.countDown();
                });
        // The 20 s cap turns a printer that never calls back into a test failure instead of a
        // hang.
        assertTrue("the printer never answered", done.await(20, TimeUnit.SECONDS));
        return status.get();
    }

    private static File awaitReceipt(File before) throws InterruptedException {
        // Polls every 50 ms for up to 20 s and returns null on timeout, which the caller's
        // assertNotNull reports. The != is an identity check, so any File object other than the
        // one seen before the print counts as the new receipt.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            File last = POIPrinterManager.getLastReceipt();
            if (last != null && last != before) return last;
            Thread.sleep(50);
        }
        return null;
    }

    /** Rows of the picture that hold a dark pixel, counted as runs of such rows. */
    private static int textBands(Bitmap png, int fromY, int toY) {
        // A row is dark when any pixel in it has red, green and blue all below 128. The inner loop
        // stops at the first such pixel. A run of dark rows counts once: rows dark, dark, light,
        // dark give 2 bands.
        int bands = 0;
        boolean inBand = false;
        for (int y = fromY; y < toY; y++) {
            boolean dark = false;
            for (int x = 0; x < png.getWidth() && !dark; x++) {
                int c = png.getPixel(x, y);
                dark = Color.red(c) < 128 && Color.green(c) < 128 && Color.blue(c) < 128;
            }
            if (dark && !inBand) bands++;
            inBand = dark;
        }
        return bands;
    }

    @Test
    public void purchaseReceiptBecomesOnePngWithItsLines() throws Exception {
        File before = POIPrinterManager.getLastReceipt();

        // Result 0 is the state the print callback reports for a receipt that printed.
        assertEquals(0, printPurchase(approvedPurchase()));

        File receipt = awaitReceipt(before);
        assertNotNull("no receipt PNG", receipt);
        assertEquals(folder.getRoot(), receipt.getParentFile());
        byte[] bytes = Files.readAllBytes(receipt.toPath());
        Bitmap png = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertNotNull(png);
        // 384 px is the line width that the label test below measures against.
        assertEquals(384, png.getWidth());
        // Shop, title/date, card, reference/terminal and the amount between two rules: at least
        // 5 separate dark bands, on one PNG with the second part and the 105 px footer.
        assertTrue("too few printed lines: " + textBands(png, 0, png.getHeight()), textBands(png, 0, png.getHeight()) >= 5);
        // More than 243 px: six lines of 23 px plus the 105 px footer.
        assertTrue(png.getHeight() > 6 * 23 + 105);
    }

    /**
     * The receipts draw a label at the right and its value at the left of one 384 px line, some
     * labels from a fixed x: the texts that the strings give must fit beside each other.
     */
    @Test
    public void receiptLabelsLeaveRoomForTheirValues() {
        // The label widths use the printer's own label paint. The bold paint is 27 px yekan bold,
        // as the amount line is measured.
        android.content.Context c = RuntimeEnvironment.getApplication();
        android.graphics.Paint label = PrintManager.getInstance().getLabelPaint();
        android.graphics.Paint bold = new android.graphics.Paint();
        bold.setTypeface(android.graphics.Typeface.createFromAsset(c.getAssets(), "fonts/yekan_bold.ttf"));
        bold.setTextSize(27f);
        float date = label.measureText("2026/12/16 - 09:00:00");
        // Three titles times three copy names give 9 pairs. Each pair, joined by "/" and placed
        // beside the date-time text, must stay under 384 px.
        for (int title : new int[]{R.string.main_menu_purchase, R.string.main_menu_qabz, R.string.kala_barg})
            for (int copy : new int[]{R.string.resid_moshtary, R.string.resid_pazirande, R.string.again_invoice})
                assertTrue(label.measureText(c.getString(title) + "/" + c.getString(copy)) + date < 384);
        assertTrue(label.measureText(c.getString(R.string.refrence) + "/" + c.getString(R.string.terminal) + "12345678/000000100001") < 384);
        assertTrue(bold.measureText(c.getString(R.string.successful_transaction) + "1,250,000 " + c.getString(R.string.rial)) < 384);
        // 276, 310 and 334 are the fixed x where these labels start. At 334, for example, the shop
        // phone label with ": " may be at most 50 px wide.
        assertTrue(276 + label.measureText(c.getString(R.string.terminal_number) + ":") <= 384);
        assertTrue(310 + label.measureText(c.getString(R.string.merchant_label) + ":") <= 384);
        assertTrue(334 + label.measureText(c.getString(R.string.shop_phone) + ": ") <= 384);
        assertTrue(label.measureText(c.getString(R.string.peygiri) + "/" + c.getString(R.string.refrence)) >= label.measureText(c.getString(R.string.total_amount)));
    }

    @Test
    public void outOfPaperReachesTheCallerAsState3() throws Exception {
        // State "3" makes the printer report out of paper. printPurchase then returns 3.
        System.setProperty("pos.printer.state", "3");
        File before = POIPrinterManager.getLastReceipt();

        assertEquals(3, printPurchase(approvedPurchase()));

        // The state the main menu checks before each tile, and the marker for the roll count.
        assertEquals(3, PrintManager.getInstance().getPrintState());
        // This is the marker VersionHelper.onPrintSuccess reads. It adds one to the roll count and
        // clears the marker on the next successful print.
        assertTrue(AppPreferences.getInstance().isPrinterNoPaper());
        // The pause lets a late receipt write show up before the check. assertSame passes only if
        // getLastReceipt still returns the very same object as before.
        Thread.sleep(300);
        assertSame("nothing may be printed without paper", before, POIPrinterManager.getLastReceipt());
    }
}
