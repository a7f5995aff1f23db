/*
 * Builds printable report images for one terminal from stored transactions and sends them to a
 * POIPrinterManager, doing the work off the UI thread as an AsyncTask. doInBackground picks one of
 * three report builders by the action code. Each builder opens the printer, may queue a logo
 * bitmap, then draws text rows onto a tall white canvas 384 pixels wide; when it reaches the end
 * it crops that canvas to the height used and starts printing with a listener. Rows are placed by
 * a float row counter times the row height from PrintManager, with labels right-aligned through
 * rightAlignX and values drawn from x 0. The AdviceFlags print flag carries over between prints:
 * each builder sets it just before beginPrint, onFinish clears it, and it decides, together with a
 * preference, whether the next report starts with the logo.
 */
package app.printing;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.widget.TextView;

import com.pos.sdk.printer.POIPrinterManager;
import com.pos.sdk.printer.models.BitmapPrintLine;

import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.model.Application;

import app.encoding.PersianUtils;
import logging.AppLogger;
import app.pos.transaction.TransactionCodes;
import app.settings.AppPreferences;
import app.transactions.ReportRow;
import app.transactions.TransactionQueries;
import pos.message.PaymentCodes;
import statusstore.AdviceFlags;

/**
 * Background task that renders report/receipt bitmaps and sends them to the POI printer.
 */
public class ReceiptPrintTask extends AsyncTask<Void, Void, Void> {

    /**
     * Report selector compared in doInBackground against 2004, 2015 and 2016; any other value
     * makes the task return without opening or touching the printer.
     */
    private final int action;
    /**
     * Passed unchanged to both TransactionQueries calls and to TransactionCodes.getTypeName, which
     * supplies the type name in the count label of every summary block.
     */
    private final int filterType;
    /**
     * Range bounds passed to both queries; the sub and sum reports also print them in their
     * headers through PersianUtils.formatTimeDate.
     */
    private final long fromDate;
    private final long toDate;
    /**
     * open and close check this for null, but the builders call addPrintLine and beginPrint on it
     * directly, so a null printer throws NullPointerException once a report is built.
     */
    private final POIPrinterManager printer;
    /**
     * valuePaint is mostly used for values drawn from the left edge, labelPaint for right-aligned
     * labels, and titlePaint for centered headings and for every divider line.
     */
    private final Paint valuePaint;
    private final Paint labelPaint;
    private final Paint titlePaint;
    /**
     * Canvas width of each scratch bitmap; centerX and rightAlignX use 192 and 384 as literals, so
     * changing this field alone would misplace centered and right-aligned text.
     */
    private final int width = 384;
    /**
     * Used to read terminal-scoped preferences (terminal id text, store name, phone, postal code,
     * merchant id) and as a query filter; the sum report also compares row terminal ids with its
     * decimal string.
     */
    private final int terminalId;

    /**
     * Only stores its arguments and looks up the three paints from PrintManager once; the printer
     * is not opened until the task runs.
     */
    public ReceiptPrintTask(int action, int filterType, long fromDate, long toDate, POIPrinterManager printer, int terminalId) {
        this.filterType = filterType;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.printer = printer;
        this.valuePaint = PrintManager.getInstance().getValuePaint();
        this.labelPaint = PrintManager.getInstance().getLabelPaint();
        this.titlePaint = PrintManager.getInstance().getHeadingPaint();
        this.action = action;
        this.terminalId = terminalId;
    }

    /**
     * Null-guarded close, called from the onError listeners of the daily and sum reports.
     */
    private void closePrinter() {
        if (printer != null) printer.close();
    }

    /**
     * Prints a header, then one six-line block per transaction from querySwitchTransactions, then
     * the per-switch summary. When the transaction query returns no rows, nothing after the
     * optional logo is queued and beginPrint is not called.
     */
    private void printDailyReport() {
        openPrinter();
        // inDensity and inTargetDensity are set to the same display density, so BitmapFactory
        // decodes the logo without scaling it.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDensity = Application.getInstance().getResources().getDisplayMetrics().densityDpi;
        options.inTargetDensity = Application.getInstance().getResources().getDisplayMetrics().densityDpi;
        // The logo is decoded every time, even when it is not queued, and is recycled in onFinish.
        Bitmap shaparak = BitmapFactory.decodeResource(Application.getInstance().getResources(), R.drawable.shaparak_pna, options);
        // Queued before the report bitmap, so it prints above it; this happens when the previous
        // print left the flag set or the logo position preference equals 2.
        if (AdviceFlags.isPrintShaparak() || AppPreferences.getInstance().getShaparakPosition() == 2) {
            printer.addPrintLine(new BitmapPrintLine(shaparak));
        }

        // Scratch bitmap far taller than needed; only the top newHeight pixels are printed later,
        // so that height must stay within 50000 or the crop call throws.
        Bitmap output = Bitmap.createBitmap(width, 50000, Bitmap.Config.ARGB_8888);
        // A freshly created ARGB_8888 bitmap is transparent, so it is filled white to give the
        // print a white background.
        output.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(output);
        // Each baseline is lineHeight times rows; with lineHeight 28, rows 1 gives y 28 and rows 2
        // gives y 56, and fractional steps such as 0.4 place dividers between text lines.
        int lineHeight = PrintManager.getInstance().getRowHeight();
        float rows = 1;
        canvas.drawText(Application.getInstance().getString(R.string.daily_report), centerX(Application.getInstance().getString(R.string.daily_report), titlePaint), lineHeight * rows, titlePaint);
        rows = rows + 1;
        // Label and value share one baseline: the label ends at the right edge and the value
        // starts at x 0.
        canvas.drawText(Application.getInstance().getString(R.string.date) + ":", rightAlignX(Application.getInstance().getString(R.string.date) + ":", labelPaint), lineHeight * rows, labelPaint);
        String time = PersianUtils.getCurrentDateTimeText(Application.getInstance());
        canvas.drawText(PersianUtils.toPersianDigits(time), 0, lineHeight * rows, valuePaint);
        rows = rows + 1;
        canvas.drawText(Application.getInstance().getString(R.string.terminal_number) + ":", rightAlignX(Application.getInstance().getString(R.string.terminal_number) + ":", labelPaint), lineHeight * rows, labelPaint);
        String terminalNumber = AppPreferences.getInstance().getTerminalId(terminalId);
        canvas.drawText(PersianUtils.toPersianDigits(terminalNumber), 0, lineHeight * rows, valuePaint);
        // Optional row; without a code, rows stays on the terminal line and the divider drawn
        // below it lands 0.4 row under that line.
        String uniqueCode = AppPreferences.getInstance().getUniqueCode();
        if (uniqueCode != null && !uniqueCode.isEmpty()) {
            rows = rows + 1;
            canvas.drawText(Application.getInstance().getString(R.string.yekta_code) + ":", PrintManager.getInstance().rightAlignX(Application.getInstance().getString(R.string.yekta_code) + ":", labelPaint), lineHeight * rows, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits(uniqueCode), 0, lineHeight * rows, valuePaint);
            rows = rows + 1;
        }

        // The row count is checked before any drawing, and it also gates the summary and the print
        // itself.
        Cursor cursor = TransactionQueries.querySwitchTransactions(Application.getInstance(), filterType, fromDate, toDate, terminalId);
        if (cursor.getCount() > 0) {
            // Moves the baseline 0.4 row for a divider just under the last text line; the
            // following +1 gives the next text a full row below it.
            rows = (float) (rows + 0.4);
            // The end x of 400 lies past the 384-pixel canvas, so the line spans the full width
            // and the canvas clips the excess; the end y is one pixel lower than the start.
            canvas.drawLine(0, lineHeight * rows, 400, (lineHeight * rows) + 1, titlePaint);
            rows = rows + 1;
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    // Each transaction takes six text rows plus a 0.3 divider step and one more
                    // row, 7.3 rows in all; with lineHeight 24 that is about 175 pixels per
                    // transaction.
                    ReportRow row = TransactionQueries.fromCursor(cursor);
                    canvas.drawText(TransactionCodes.getCodeTitle(row.getProcessCode()), centerX(TransactionCodes.getCodeTitle(row.getProcessCode()), labelPaint), lineHeight * rows, labelPaint);
                    rows = rows + 1;
                    canvas.drawText(Application.getInstance().getString(R.string.date) + ":", rightAlignX(Application.getInstance().getString(R.string.date) + ":", labelPaint), lineHeight * rows, labelPaint);
                    // The stored timestamp must parse as a long, otherwise NumberFormatException
                    // ends the task.
                    String text = PersianUtils.formatDateTime(Application.getInstance(), Long.parseLong(row.getTimestamp()));
                    canvas.drawText(PersianUtils.toPersianDigits(text), 0, lineHeight * rows, labelPaint);
                    rows = rows + 1;
                    // The first six digits of the card number select the bank name, so a card
                    // number shorter than six characters throws StringIndexOutOfBoundsException.
                    canvas.drawText(PaymentCodes.getBankName(row.getCardNumber().substring(0, 6)) + ":", rightAlignX(PaymentCodes.getBankName(row.getCardNumber().substring(0, 6)) + ":", labelPaint), lineHeight * rows, labelPaint);
                    canvas.drawText(PersianUtils.toPersianDigits(row.getCardNumber()), 0, lineHeight * rows, labelPaint);
                    rows = rows + 1;
                    canvas.drawText(Application.getInstance().getString(R.string.peygiri_num) + ":", rightAlignX(Application.getInstance().getString(R.string.peygiri_num) + ":", labelPaint), lineHeight * rows, labelPaint);
                    canvas.drawText(PersianUtils.toPersianDigits(row.getTraceNumber()), 0, lineHeight * rows, labelPaint);
                    rows = rows + 1;
                    canvas.drawText(Application.getInstance().getString(R.string.refrence_num) + ":", rightAlignX(Application.getInstance().getString(R.string.refrence_num) + ":", labelPaint), lineHeight * rows, labelPaint);
                    canvas.drawText(PersianUtils.toPersianDigits(row.getReferenceNumber()), 0, lineHeight * rows, labelPaint);
                    rows = rows + 1;
                    canvas.drawText(Application.getInstance().getString(R.string.amount) + ":", rightAlignX(Application.getInstance().getString(R.string.amount) + ":", labelPaint), lineHeight * rows, labelPaint);
                    // The amount is parsed as an int before formatting, which strips leading
                    // zeros; an amount above Integer.MAX_VALUE throws NumberFormatException.
                    canvas.drawText(PersianUtils.toPersianDigits(PersianUtils.formatNumber("" + Integer.parseInt(row.getAmount()))) + Application.getInstance().getString(R.string.rial), 0, lineHeight * rows, labelPaint);
                    rows = (float) (rows + 0.3);
                    canvas.drawLine(0, lineHeight * rows, 400, (lineHeight * rows) + 1, titlePaint);
                    rows = rows + 1;
                    cursor.moveToNext();
                }
                cursor.close();
            }

            // Each summary row supplies a count and a total for the same filter, range and
            // terminal as the transaction list.
            Cursor cursor2 = TransactionQueries.querySummaryBySwitch(Application.getInstance(), fromDate, toDate, filterType, terminalId);
            if (cursor2.moveToFirst()) {
                while (!cursor2.isAfterLast()) {
                    // Columns are looked up by name; getColumnIndexOrThrow throws
                    // IllegalArgumentException if the query result lacks "count" or "totalAmount".
                    String count = cursor2.getString(cursor2.getColumnIndexOrThrow("count"));
                    String total = cursor2.getString(cursor2.getColumnIndexOrThrow("totalAmount"));
                    AppLogger.info(this, "Count is:" + count + " Amount is:" + total);
                    canvas.drawText(Application.getInstance().getString(R.string.tedad) + " " + TransactionCodes.getTypeName(filterType) + ":", rightAlignX(Application.getInstance().getString(R.string.tedad) + " " + TransactionCodes.getTypeName(filterType) + ":", labelPaint), lineHeight * rows, labelPaint);
                    canvas.drawText(PersianUtils.toPersianDigits(count), 0, lineHeight * rows, valuePaint);
                    rows = rows + 1;
                    canvas.drawText(Application.getInstance().getString(R.string.total_amount) + ":", rightAlignX(Application.getInstance().getString(R.string.total_amount) + ":", labelPaint), lineHeight * rows, labelPaint);
                    // rows is not advanced after the total line in this loop, so the 0.4 step at
                    // the end puts the closing divider just under it.
                    canvas.drawText(PersianUtils.toPersianDigits(PersianUtils.formatNumber(total)) + Application.getInstance().getString(R.string.rial_with_space), 0, lineHeight * rows, labelPaint);
                    cursor2.moveToNext();
                }
                cursor2.close();
            } else {
                // Used when the summary query returns no rows: zero count and zero total are
                // printed, with labels at fixed x positions instead of measured right alignment.
                canvas.drawText(Application.getInstance().getString(R.string.tedad) + TransactionCodes.getTypeName(filterType) + ":", 280, lineHeight * rows, labelPaint);
                canvas.drawText(PersianUtils.toPersianDigits("0"), 0, lineHeight * rows, valuePaint);
                rows = rows + 1;
                canvas.drawText(Application.getInstance().getString(R.string.majmo) + ":", 300, lineHeight * rows, labelPaint);
                canvas.drawText(PersianUtils.toPersianDigits(PersianUtils.formatNumber("0")), 0, lineHeight * rows, valuePaint);
                rows = rows + 1;
            }

            rows = (float) (rows + 0.4);
            canvas.drawLine(0, lineHeight * rows, 400, (lineHeight * rows) + 1, titlePaint);
            // Truncates to whole pixels; lineHeight 24 and rows 14.4 give 345.6, cropped to 345.
            int newHeight = (int) (lineHeight * rows);
            AppLogger.debug(this, "new height is " + newHeight + " count is " + rows);
            // Creates a bitmap of the top newHeight rows of output; the height must be positive
            // and no greater than the 50000-pixel source.
            Bitmap output2 = Bitmap.createBitmap(output, 0, 0, output.getWidth(), newHeight);
            printer.addPrintLine(new BitmapPrintLine(output2));
            // Set before printing starts; only onFinish clears it, so a print that never finishes
            // leaves it set and the next report begins with the logo.
            AdviceFlags.setPrintShaparak(true);
            printer.beginPrint(new POIPrinterManager.IPrinterListener() {
                @Override
                public void onStart() { }
                @Override
                public void onFinish() {
                    // Clears the flag, tells PrintManager the print ended, and recycles all three
                    // bitmaps; they cannot be drawn or printed after this.
                    AdviceFlags.setPrintShaparak(false);
                    PrintManager.getInstance().printEnd();
                    output.recycle();
                    if (shaparak != null) shaparak.recycle();
                    if (output2 != null) output2.recycle();
                }
                @Override
                public void onError(int i, String s) {
                    // Reads the printer state from PrintManager: any non-zero state keeps the flag
                    // set, state 3 also records the no-paper preference, and the printer is
                    // closed.
                    int status = PrintManager.getInstance().getPrintState();
                    if (status != 0) AdviceFlags.setPrintShaparak(true);
                    if (status == 3) AppPreferences.getInstance().setPrinterNoPaper(true);
                    closePrinter();
                }
            });
        }
    }

    /**
     * The width comes from paint.measureText with the given paint; centerX halves it and
     * rightAlignX subtracts it from the canvas width.
     */
    private float measureText(String text, Paint paint) {
        Rect bounds = new Rect();
        TextView textView = new TextView(Application.getInstance());
        textView.setText(text);
        textView.getPaint().getTextBounds(text, 0, text.length(), bounds);
        return paint.measureText(text);
    }

    /**
     * Null-guarded open; each builder calls it first, before queuing any line.
     */
    private void openPrinter() {
        if (printer != null) printer.open();
    }

    /**
     * Prints a store header, one line per transaction with an optional account line, and the
     * per-switch summary. Unlike the daily report there is no row-count check, so the header,
     * summary and print run even when no transactions match.
     */
    private void printSubTransaction() {
        openPrinter();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDensity = Application.getInstance().getResources().getDisplayMetrics().densityDpi;
        options.inTargetDensity = Application.getInstance().getResources().getDisplayMetrics().densityDpi;
        Bitmap shaparak = BitmapFactory.decodeResource(Application.getInstance().getResources(), R.drawable.shaparak_pna, options);
        if (AdviceFlags.isPrintShaparak() || AppPreferences.getInstance().getShaparakPosition() == 2) {
            printer.addPrintLine(new BitmapPrintLine(shaparak));
        }

        // Same 50000-pixel scratch canvas as the daily report; the printed height comes from rows
        // at the end.
        Bitmap output = Bitmap.createBitmap(width, 50000, Bitmap.Config.ARGB_8888);
        output.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(output);
        int lineHeight = PrintManager.getInstance().getRowHeight();
        float rows = 1;
        // The store name for this terminal is centered in the heading paint.
        canvas.drawText(AppPreferences.getInstance().getStoryName(terminalId), centerX(AppPreferences.getInstance().getStoryName(terminalId), titlePaint), lineHeight * rows, titlePaint);
        rows = rows + 1;
        canvas.drawText(Application.getInstance().getString(R.string.shop_phone) + ": ", rightAlignX(Application.getInstance().getString(R.string.shop_phone) + ": ", valuePaint), lineHeight * rows, valuePaint);
        canvas.drawText(PersianUtils.toPersianDigits(AppPreferences.getInstance().getStoryPhone(terminalId)), 0, lineHeight * rows, labelPaint);
        rows = rows + 1;
        canvas.drawText(Application.getInstance().getString(R.string.postal_code) + ": ", rightAlignX(Application.getInstance().getString(R.string.postal_code) + ": ", labelPaint), lineHeight * rows, valuePaint);
        canvas.drawText(PersianUtils.toPersianDigits(AppPreferences.getInstance().getPostalCode(terminalId)), 0, lineHeight * rows, valuePaint);
        rows = rows + 1;
        canvas.drawText(Application.getInstance().getString(R.string.sub_transaction), centerX(Application.getInstance().getString(R.string.sub_transaction), titlePaint), lineHeight * rows, titlePaint);
        // A 0.3 step draws the divider close under the section heading.
        rows = (float) (rows + 0.3);
        canvas.drawLine(0, lineHeight * rows, 400, (lineHeight * rows) + 1, titlePaint);
        rows = rows + 1;
        canvas.drawText(Application.getInstance().getString(R.string.terminal_number) + ":", rightAlignX(Application.getInstance().getString(R.string.terminal_number) + ":", labelPaint), lineHeight * rows, labelPaint);
        canvas.drawText(PersianUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(terminalId)), 0, lineHeight * rows, valuePaint);
        rows = rows + 1;
        canvas.drawText(Application.getInstance().getString(R.string.merchant_label) + ":", PrintManager.getInstance().rightAlignX(Application.getInstance().getString(R.string.merchant_label) + ":", labelPaint), lineHeight * rows, labelPaint);
        canvas.drawText(PersianUtils.toPersianDigits(AppPreferences.getInstance().getMerchantId(terminalId)), 0, lineHeight * rows, valuePaint);
        rows = rows + 1;
        String uniqueCode = AppPreferences.getInstance().getUniqueCode();
        // Here rows is advanced only after the code line, so without a code the next line takes
        // its place with no gap.
        if (uniqueCode != null && !uniqueCode.isEmpty()) {
            canvas.drawText(Application.getInstance().getString(R.string.yekta_code) + ":", PrintManager.getInstance().rightAlignX(Application.getInstance().getString(R.string.yekta_code) + ":", labelPaint), lineHeight * rows, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits(uniqueCode), 0, lineHeight * rows, valuePaint);
            rows = rows + 1;
        }
        // "From" text ends at the right edge and "to" text starts at x 0 on the same baseline.
        canvas.drawText(Application.getInstance().getString(R.string.from) + ": " + PersianUtils.toPersianDigits(PersianUtils.formatTimeDate(Application.getInstance(), fromDate)), rightAlignX(Application.getInstance().getString(R.string.from) + ": " + PersianUtils.toPersianDigits(PersianUtils.formatTimeDate(Application.getInstance(), fromDate)), labelPaint), lineHeight * rows, labelPaint);
        canvas.drawText(Application.getInstance().getString(R.string.to) + ": " + PersianUtils.toPersianDigits(PersianUtils.formatTimeDate(Application.getInstance(), toDate)), 0, lineHeight * rows, valuePaint);
        rows = rows + 1;
        canvas.drawText(Application.getInstance().getString(R.string.sub_transaction_header_for_print), rightAlignX(Application.getInstance().getString(R.string.sub_transaction_header_for_print), labelPaint), lineHeight * rows, valuePaint);
        rows = (float) (rows + 0.3);
        canvas.drawLine(0, lineHeight * rows, 400, (lineHeight * rows) + 1, titlePaint);
        rows = rows + 1;

        Cursor cursor = TransactionQueries.querySwitchTransactions(Application.getInstance(), filterType, fromDate, toDate, terminalId);
        // If the cursor is empty, moveToFirst is false and no transaction lines are drawn.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                ReportRow row = TransactionQueries.fromCursor(cursor);
                // The amount is parsed as a long, so values beyond int range print here;
                // non-numeric text throws NumberFormatException.
                canvas.drawText(PersianUtils.toPersianDigits(PersianUtils.formatNumber("" + Long.parseLong(row.getAmount()))), 0, lineHeight * rows, valuePaint);
                // The line joins the symbol from process code and status, short time, alternate
                // date and trace number with two spaces. The same expression is built again for
                // measuring, and both copies must stay identical or the text no longer ends at the
                // right edge.
                canvas.drawText(TransactionCodes.getCodeSymbol(row.getProcessCode(), row.getStatus()) + "  " + PersianUtils.toPersianDigits(PersianUtils.formatShortTime(row.getTime())) + "  " + PersianUtils.toPersianDigits(PersianUtils.formatDateAlternate(Application.getInstance(), row.getDate())) + "  " + PersianUtils.toPersianDigits(row.getTraceNumber()), PrintManager.getInstance().rightAlignX(TransactionCodes.getCodeSymbol(row.getProcessCode(), row.getStatus()) + "  " + PersianUtils.toPersianDigits(PersianUtils.formatShortTime(row.getTime())) + "  " + PersianUtils.toPersianDigits(PersianUtils.formatDateAlternate(Application.getInstance(), row.getDate())) + "  " + PersianUtils.toPersianDigits(row.getTraceNumber()), labelPaint), lineHeight * rows, labelPaint);
                rows = rows + 1;
                // An account line is added only for rows that carry a non-empty account, adding
                // one extra row.
                if (row.getAccount() != null && !row.getAccount().isEmpty()) {
                    canvas.drawText(Application.getInstance().getString(R.string.account) + ":", rightAlignX(Application.getInstance().getString(R.string.account) + ":", labelPaint), lineHeight * rows, labelPaint);
                    canvas.drawText(PersianUtils.toPersianDigits(row.getAccount()), 0, lineHeight * rows, labelPaint);
                    rows += 1;
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        // After the last transaction rows is one past its baseline; taking 0.6 back puts the
        // divider 0.4 row under that baseline, e.g. baseline 9, rows 10, divider at 9.4.
        rows = (float) (rows - 0.6);
        canvas.drawLine(0, lineHeight * rows, 400, (lineHeight * rows) + 1, titlePaint);
        rows += 1;

        // This summary loop advances rows after each total, so several summary rows stack without
        // overlapping.
        Cursor cursor2 = TransactionQueries.querySummaryBySwitch(Application.getInstance(), fromDate, toDate, filterType, terminalId);
        if (cursor2.moveToFirst()) {
            while (!cursor2.isAfterLast()) {
                String count = cursor2.getString(cursor2.getColumnIndexOrThrow("count"));
                String total = cursor2.getString(cursor2.getColumnIndexOrThrow("totalAmount"));
                AppLogger.info(this, "Count is:" + count + " Amount is:" + total);
                canvas.drawText(Application.getInstance().getString(R.string.tedad) + " " + TransactionCodes.getTypeName(filterType) + ":", rightAlignX(Application.getInstance().getString(R.string.tedad) + " " + TransactionCodes.getTypeName(filterType) + ":", labelPaint), lineHeight * rows, labelPaint);
                canvas.drawText(PersianUtils.toPersianDigits(count), 0, lineHeight * rows, valuePaint);
                rows = rows + 1;
                canvas.drawText(Application.getInstance().getString(R.string.total_amount) + ":", rightAlignX(Application.getInstance().getString(R.string.total_amount) + ":", labelPaint), lineHeight * rows, labelPaint);
                canvas.drawText(PersianUtils.toPersianDigits(PersianUtils.formatNumber(total)) + Application.getInstance().getString(R.string.rial_with_space), 0, lineHeight * rows, labelPaint);
                cursor2.moveToNext();
                rows = rows + 1;
            }
            cursor2.close();
        } else {
            // Zero-result fallback with fixed x positions, as in the daily report.
            canvas.drawText(Application.getInstance().getString(R.string.tedad) + TransactionCodes.getTypeName(filterType) + ":", 280, lineHeight * rows, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits("0"), 0, lineHeight * rows, valuePaint);
            rows = rows + 1;
            canvas.drawText(Application.getInstance().getString(R.string.majmo) + ":", 300, lineHeight * rows, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits(PersianUtils.formatNumber("0")), 0, lineHeight * rows, valuePaint);
            rows = rows + 1;
        }

        // The 0.4 step leaves room for the closing divider before the crop height is taken from
        // rows.
        rows = (float) (rows + 0.4);
        canvas.drawLine(0, lineHeight * rows, 400, (lineHeight * rows) + 1, titlePaint);
        int newHeight = (int) (lineHeight * rows);
        AppLogger.debug(this, "new height is " + newHeight + " count is " + rows);
        Bitmap output2 = Bitmap.createBitmap(output, 0, 0, output.getWidth(), newHeight);
        printer.addPrintLine(new BitmapPrintLine(output2));
        // Set just before printing; onFinish clears it, and onError keeps it set for any non-zero
        // printer state.
        AdviceFlags.setPrintShaparak(true);
        printer.beginPrint(new POIPrinterManager.IPrinterListener() {
            @Override
            public void onStart() { }
            @Override
            public void onFinish() {
                AdviceFlags.setPrintShaparak(false);
                PrintManager.getInstance().printEnd();
                output.recycle();
                if (shaparak != null) shaparak.recycle();
                if (output2 != null) output2.recycle();
            }
            @Override
            public void onError(int i, String s) {
                // Only updates the flag and the no-paper preference from the PrintManager state;
                // nothing else is done in this callback.
                int status = PrintManager.getInstance().getPrintState();
                if (status != 0) AdviceFlags.setPrintShaparak(true);
                if (status == 3) AppPreferences.getInstance().setPrinterNoPaper(true);
            }
        });
    }

    /**
     * Prints a store header, a fixed four-row table of counts and amounts per transaction category
     * for this terminal, then the per-switch summary. When the transaction query returns no rows,
     * it returns after the header has been drawn, and beginPrint is not called.
     */
    private void printSumTransaction() {
        openPrinter();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDensity = Application.getInstance().getResources().getDisplayMetrics().densityDpi;
        options.inTargetDensity = Application.getInstance().getResources().getDisplayMetrics().densityDpi;
        Bitmap shaparak = BitmapFactory.decodeResource(Application.getInstance().getResources(), R.drawable.shaparak_pna, options);
        if (AdviceFlags.isPrintShaparak() || AppPreferences.getInstance().getShaparakPosition() == 2) {
            printer.addPrintLine(new BitmapPrintLine(shaparak));
        }

        // Smaller 20000-pixel scratch canvas, since the table has a fixed four rows and only the
        // summary grows with the data.
        Bitmap output = Bitmap.createBitmap(width, 20000, Bitmap.Config.ARGB_8888);
        output.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(output);
        int lineHeight = PrintManager.getInstance().getRowHeight();
        float rows = 1;
        canvas.drawText(AppPreferences.getInstance().getStoryName(terminalId), centerX(AppPreferences.getInstance().getStoryName(terminalId), titlePaint), lineHeight * rows, titlePaint);
        rows = rows + 1;
        canvas.drawText(Application.getInstance().getString(R.string.shop_phone) + ": ", rightAlignX(Application.getInstance().getString(R.string.shop_phone) + ": ", valuePaint), lineHeight * rows, valuePaint);
        canvas.drawText(PersianUtils.toPersianDigits(AppPreferences.getInstance().getStoryPhone(terminalId)), 0, lineHeight * rows, labelPaint);
        rows = rows + 1;
        canvas.drawText(Application.getInstance().getString(R.string.postal_code) + ": ", rightAlignX(Application.getInstance().getString(R.string.postal_code) + ": ", labelPaint), lineHeight * rows, valuePaint);
        canvas.drawText(PersianUtils.toPersianDigits(AppPreferences.getInstance().getPostalCode(terminalId)), 0, lineHeight * rows, valuePaint);
        rows = rows + 1;
        canvas.drawText(Application.getInstance().getString(R.string.sum_transaction), centerX(Application.getInstance().getString(R.string.sum_transaction), titlePaint), lineHeight * rows, titlePaint);
        rows = (float) (rows + 0.4);
        canvas.drawLine(0, lineHeight * rows, 400, (lineHeight * rows) + 1, titlePaint);
        rows = rows + 1;
        // This label is placed at a fixed x rather than measured like the other header labels.
        canvas.drawText(Application.getInstance().getString(R.string.terminal_number) + ":", 276, lineHeight * rows, labelPaint);
        canvas.drawText(PersianUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(terminalId)), 0, lineHeight * rows, valuePaint);
        rows = rows + 1;
        canvas.drawText(Application.getInstance().getString(R.string.merchant_number) + ":", PrintManager.getInstance().rightAlignX(Application.getInstance().getString(R.string.merchant_number) + ":", labelPaint), lineHeight * rows, labelPaint);
        canvas.drawText(PersianUtils.toPersianDigits(AppPreferences.getInstance().getMerchantId(terminalId)), 0, lineHeight * rows, valuePaint);
        rows = rows + 1;
        String uniqueCode = AppPreferences.getInstance().getUniqueCode();
        if (uniqueCode != null && !uniqueCode.isEmpty()) {
            canvas.drawText(Application.getInstance().getString(R.string.yekta_code) + ":", PrintManager.getInstance().rightAlignX(Application.getInstance().getString(R.string.yekta_code) + ":", labelPaint), lineHeight * rows, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits(uniqueCode), 0, lineHeight * rows, valuePaint);
            rows = rows + 1;
        }
        canvas.drawText(Application.getInstance().getString(R.string.from) + ": " + PersianUtils.toPersianDigits(PersianUtils.formatTimeDate(Application.getInstance(), fromDate)), rightAlignX(Application.getInstance().getString(R.string.from) + ": " + PersianUtils.toPersianDigits(PersianUtils.formatTimeDate(Application.getInstance(), fromDate)), labelPaint), lineHeight * rows, labelPaint);
        canvas.drawText(Application.getInstance().getString(R.string.to) + ": " + PersianUtils.toPersianDigits(PersianUtils.formatTimeDate(Application.getInstance(), toDate)), 0, lineHeight * rows, valuePaint);
        rows = rows + 1;
        // The column header is drawn from x 0 instead of being right-aligned.
        canvas.drawText(Application.getInstance().getString(R.string.sum_transaction_header_print), 0, lineHeight * rows, valuePaint);
        rows = (float) (rows + 0.3);
        canvas.drawLine(0, lineHeight * rows, 400, (lineHeight * rows) + 1, titlePaint);
        rows = rows + 1;

        Cursor cursor = TransactionQueries.querySwitchTransactions(Application.getInstance(), filterType, fromDate, toDate, terminalId);
        // Stops before any totals are drawn; the printer has already been opened and the logo may
        // already be queued.
        if (cursor.getCount() <= 0) return;
        boolean moveToFirst = cursor.moveToFirst();
        // Amounts accumulate in longs and counts in ints, one pair per category bucket.
        long kharidAmount = 0;
        long kalaBargAmount = 0;
        long chargeAmount = 0;
        long qabzAmount = 0;
        int kharidCount = 0;
        int kalaBargCount = 0;
        int chargeCount = 0;
        int qabzCount = 0;
        if (moveToFirst) {
            while (!cursor.isAfterLast()) {
                ReportRow row = TransactionQueries.fromCursor(cursor);
                // Only rows whose terminal id text equals the decimal form of terminalId are
                // counted; terminal 42 matches "42" but not "0042", and a null id throws
                // NullPointerException.
                if (row.getTerminalId().equals(String.valueOf(terminalId))) {
                    // Groups process codes into four buckets: "000000" kharid, "690002" kalaBarg,
                    // "170000" qabz, and three codes into charge; other codes are skipped. Two
                    // "000000" rows of 1500 and 2500 give kharidCount 2 and kharidAmount 4000.
                    switch (row.getProcessCode()) {
                        case "000000":
                            kharidCount++;
                            kharidAmount += Long.parseLong(row.getAmount());
                            break;
                        case "690002":
                            kalaBargCount++;
                            kalaBargAmount += Long.parseLong(row.getAmount());
                            break;
                        case "170000":
                            qabzCount++;
                            qabzAmount += Long.parseLong(row.getAmount());
                            break;
                        case "180000":
                        case "220000":
                        case "999000":
                            chargeCount++;
                            chargeAmount += Long.parseLong(row.getAmount());
                            break;
                    }
                }
                cursor.moveToNext();
            }
            cursor.close();
        }

        // Each table row puts the amount at x 0, the right-aligned category label, and the count
        // at fixed x 275 between them; the rows appear in this fixed order even when a count is
        // zero.
        canvas.drawText(PersianUtils.toPersianDigits(PersianUtils.formatNumber("" + kharidAmount)), 0, lineHeight * rows, valuePaint);
        canvas.drawText(Application.getInstance().getString(R.string.kharid), PrintManager.getInstance().rightAlignX(Application.getInstance().getString(R.string.kharid), labelPaint), lineHeight * rows, labelPaint);
        canvas.drawText(PersianUtils.toPersianDigits(String.valueOf(kharidCount)), 275, lineHeight * rows, labelPaint);

        rows = rows + 1;
        canvas.drawText(PersianUtils.toPersianDigits(PersianUtils.formatNumber("" + kalaBargAmount)), 0, lineHeight * rows, valuePaint);
        canvas.drawText(Application.getInstance().getString(R.string.kala_barg), PrintManager.getInstance().rightAlignX(Application.getInstance().getString(R.string.kala_barg), labelPaint), lineHeight * rows, labelPaint);
        canvas.drawText(PersianUtils.toPersianDigits(String.valueOf(kalaBargCount)), 275, lineHeight * rows, labelPaint);

        rows = rows + 1;
        canvas.drawText(PersianUtils.toPersianDigits(PersianUtils.formatNumber("" + chargeAmount)), 0, lineHeight * rows, valuePaint);
        canvas.drawText(Application.getInstance().getString(R.string.charge), PrintManager.getInstance().rightAlignX(Application.getInstance().getString(R.string.charge), labelPaint), lineHeight * rows, labelPaint);
        canvas.drawText(PersianUtils.toPersianDigits(String.valueOf(chargeCount)), 275, lineHeight * rows, labelPaint);

        rows = rows + 1;
        canvas.drawText(PersianUtils.toPersianDigits(PersianUtils.formatNumber("" + qabzAmount)), 0, lineHeight * rows, valuePaint);
        canvas.drawText(Application.getInstance().getString(R.string.qabz), PrintManager.getInstance().rightAlignX(Application.getInstance().getString(R.string.qabz), labelPaint), lineHeight * rows, labelPaint);
        canvas.drawText(PersianUtils.toPersianDigits(String.valueOf(qabzCount)), 275, lineHeight * rows, labelPaint);

        // A 0.3 step draws the divider under the table before the summary starts a full row lower.
        rows = (float) (rows + 0.3);
        canvas.drawLine(0, lineHeight * rows, 400, (lineHeight * rows) + 1, titlePaint);
        rows = rows + 1;

        // Each summary row is also parsed with fromCursor so its terminal id can be read; this
        // assumes that call accepts the summary query's columns.
        Cursor cursor2 = TransactionQueries.querySummaryBySwitch(Application.getInstance(), fromDate, toDate, filterType, terminalId);
        if (cursor2.moveToFirst()) {
            while (!cursor2.isAfterLast()) {
                ReportRow row = TransactionQueries.fromCursor(cursor2);
                // Rows with no terminal id are drawn without filtering; rows with an id are drawn
                // only when it matches this terminal, and any other rows are skipped.
                if (row.getTerminalId() != null) {
                    if (row.getTerminalId().equals(String.valueOf(terminalId))) {
                        String count = cursor2.getString(cursor2.getColumnIndexOrThrow("count"));
                        String total = cursor2.getString(cursor2.getColumnIndexOrThrow("totalAmount"));
                        AppLogger.info(this, "Count is:" + count + " Amount is:" + total);
                        canvas.drawText(Application.getInstance().getString(R.string.tedad) + " " + TransactionCodes.getTypeName(filterType) + ":", rightAlignX(Application.getInstance().getString(R.string.tedad) + " " + TransactionCodes.getTypeName(filterType) + ":", labelPaint), lineHeight * rows, labelPaint);
                        canvas.drawText(PersianUtils.toPersianDigits(count), 0, lineHeight * rows, valuePaint);
                        rows = rows + 1;
                        canvas.drawText(Application.getInstance().getString(R.string.total_amount) + ":", rightAlignX(Application.getInstance().getString(R.string.total_amount) + ":", labelPaint), lineHeight * rows, labelPaint);
                        canvas.drawText(PersianUtils.toPersianDigits(PersianUtils.formatNumber(total)) + Application.getInstance().getString(R.string.rial_with_space), 0, lineHeight * rows, labelPaint);
                        rows = rows + 1;
                    }
                } else {
                    String count = cursor2.getString(cursor2.getColumnIndexOrThrow("count"));
                    String total = cursor2.getString(cursor2.getColumnIndexOrThrow("totalAmount"));
                    AppLogger.info(this, "Count is:" + count + " Amount is:" + total);
                    canvas.drawText(Application.getInstance().getString(R.string.tedad) + " " + TransactionCodes.getTypeName(filterType) + ":", rightAlignX(Application.getInstance().getString(R.string.tedad) + " " + TransactionCodes.getTypeName(filterType) + ":", labelPaint), lineHeight * rows, labelPaint);
                    canvas.drawText(PersianUtils.toPersianDigits(count), 0, lineHeight * rows, valuePaint);
                    rows = rows + 1;
                    canvas.drawText(Application.getInstance().getString(R.string.total_amount) + ":", rightAlignX(Application.getInstance().getString(R.string.total_amount) + ":", labelPaint), lineHeight * rows, labelPaint);
                    canvas.drawText(PersianUtils.toPersianDigits(PersianUtils.formatNumber(total)) + Application.getInstance().getString(R.string.rial_with_space), 0, lineHeight * rows, labelPaint);
                    rows = rows + 1;
                }
                cursor2.moveToNext();
            }
            cursor2.close();
        } else {
            // Zero-result fallback; unlike the other two reports, these labels are right-aligned
            // by measurement.
            canvas.drawText(Application.getInstance().getString(R.string.tedad) + TransactionCodes.getTypeName(filterType) + ":", rightAlignX(Application.getInstance().getString(R.string.tedad) + TransactionCodes.getTypeName(filterType) + ":", labelPaint), lineHeight * rows, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits("0"), 0, lineHeight * rows, valuePaint);
            rows = rows + 1;
            canvas.drawText(Application.getInstance().getString(R.string.majmo) + ":", rightAlignX(Application.getInstance().getString(R.string.majmo) + ":", labelPaint), lineHeight * rows, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits(PersianUtils.formatNumber("0")), 0, lineHeight * rows, valuePaint);
            rows = rows + 1;
        }

        rows = (float) (rows + 0.4);
        canvas.drawLine(0, lineHeight * rows, 400, (lineHeight * rows) + 1, titlePaint);
        // Truncated pixel height of the used area, as in the other reports; it must stay within
        // the 20000-pixel canvas.
        int newHeight = (int) (lineHeight * rows);
        AppLogger.debug(this, "new height is " + newHeight + " count is " + rows);
        Bitmap output2 = Bitmap.createBitmap(output, 0, 0, output.getWidth(), newHeight);
        printer.addPrintLine(new BitmapPrintLine(output2));
        // The same flag handshake as the other reports: set before beginPrint, cleared in
        // onFinish.
        AdviceFlags.setPrintShaparak(true);
        printer.beginPrint(new POIPrinterManager.IPrinterListener() {
            @Override
            public void onStart() { }
            @Override
            public void onFinish() {
                AdviceFlags.setPrintShaparak(false);
                PrintManager.getInstance().printEnd();
                output.recycle();
                if (shaparak != null) shaparak.recycle();
                if (output2 != null) output2.recycle();
            }
            @Override
            public void onError(int i, String s) {
                // This error path also recycles the three bitmaps and closes the printer after
                // updating the flag and the no-paper preference.
                int status = PrintManager.getInstance().getPrintState();
                if (status != 0) AdviceFlags.setPrintShaparak(true);
                if (status == 3) AppPreferences.getInstance().setPrinterNoPaper(true);
                output.recycle();
                if (shaparak != null) shaparak.recycle();
                if (output2 != null) output2.recycle();
                closePrinter();
            }
        });
    }

    /**
     * Runs on the AsyncTask worker thread; each action value matches at most one branch, and the
     * result is always null.
     */
    @Override
    protected Void doInBackground(Void... params) {
        if (action == 2004) {
            AppLogger.debug(this, "print sub transaction");
            printSubTransaction();
        } else if (action == 2015) {
            AppLogger.debug(this, "print sum transaction");
            printSumTransaction();
        } else if (action == 2016) {
            AppLogger.debug(this, "print daily report");
            printDailyReport();
        }
        return null;
    }

    /**
     * 192 is half of the 384-pixel width; text 100 pixels wide starts at x 142, and text wider
     * than 384 pixels gets a negative x.
     */
    public int centerX(String text, Paint paint) {
        return (int) ((192.0f) - (measureText(text, paint) / 2));
    }

    /**
     * Text 100 pixels wide starts at x 284 so it ends at the right edge; some rows call
     * PrintManager's rightAlignX instead of this method.
     */
    public int rightAlignX(String text, Paint paint) {
        return (int) (384.0f - measureText(text, paint));
    }
}
