/*
 * Builds printed receipts and reports for a POS printer by drawing text rows onto a white
 * 384-pixel-wide bitmap, cropping the used height and queuing it on a POIPrinterManager as a
 * BitmapPrintLine. One lazily created instance owns the printer manager, the two asset typefaces
 * and the shared Paints. Print methods open the printer, may queue the shaparak_pna bitmap first,
 * set the AdviceFlags print flag and start printing with a listener. On finish the listener chains
 * to another part, such as printAfterAmount, printMainAfterDb or the printEnd footer. On error it
 * closes the printer, usually after saving a paper-out mark.
 */
package app.printing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.TextView;

import app.db.Account;
import app.db.TashimRepository;

import app.encoding.PersianUtils;
import app.pos.transaction.TransactionChecks;
import app.settings.AppPreferences;
import app.transactions.ReportRow;
import app.transactions.TransactionQueries;
import app.util.BarcodeUtils;

import com.pos.sdk.printer.POIPrinterManager;
import com.pos.sdk.printer.models.BitmapPrintLine;

import logging.AppLogger;

import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.model.Application;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

import version.VersionHelper;
import date.DateModel;
import pos.message.HexUtil;
import pos.message.IsoMessageBuilder2;
import pos.message.PaymentCodes;
import pos.message.PaymentMessage;
import pos.message.TimeRange;
import calendar.CalendarConverter;
import calendar.DateInput;
import statusstore.AdviceFlags;
import device.DeviceInfo;

public class PrintManager {

    /**
     * Vertical step in pixels between rows. A row index n puts its text baseline at n * 23, so row
     * 3 sits at y 69 and a fractional index such as 3.3 gives y 75.9. Crop heights are derived
     * from the same value, so changing it rescales every layout in this class.
     */
    private final int rowHeight = 23;
    /**
     * Created once in the constructor and shared by every print method and by ReceiptPrintTask.
     * Lines are queued on it with addPrintLine before each beginPrint call, and a header bitmap is
     * queued ahead of the body so that it prints above it.
     */
    private final POIPrinterManager printerManager;

    /**
     * Paints are built once in the constructor and reused by every drawText and drawLine call, so
     * changing one changes every receipt that uses it. Label, value and heading paints share the
     * same 20f black regular-face settings, which is why some calls can measure with one paint and
     * draw with another without a visible shift.
     */
    private Paint valuePaint;
    private Paint labelPaint;
    private Paint headingPaint;
    private Paint whiteLabelPaint;
    private Paint whitePaint;
    private Paint inverseTextPaint;
    private Paint inverseLabelPaint;
    private Paint titlePaint;
    private Paint smallPaint;
    private Paint boldTitlePaint;
    private Paint whiteTitlePaint;
    private Paint whiteBoldPaint;
    /**
     * Typefaces are loaded from the two font files in assets. They must be assigned before the
     * init*Paint calls in the constructor, because those methods read these fields to set each
     * paint's face. Only boldTitlePaint takes the bold face.
     */
    private final Typeface regularTypeface;
    private final Typeface boldTypeface;
    /**
     * Width of every scratch canvas and the centre reference for centerXOffset. rightAlignX uses a
     * literal 384 rather than this field, so both must change together for a different paper
     * width. Divider lines are drawn out to x 400, past this width, and the canvas clips the
     * excess.
     */
    private final int paperWidth = 384;
    /**
     * Single shared instance, created on the first getInstance call and then kept in this static
     * field for as long as the class stays loaded.
     */
    private static PrintManager instance;

    /**
     * The constructor is private, so instances come only from getInstance. It needs
     * Application.getContext() to be ready, because the printer manager and both typefaces are
     * created from it. The typefaces are loaded first because each init method reads them; moving
     * a font load below the paint setup would leave those paints with the default face.
     */
    private PrintManager() {
        printerManager = new POIPrinterManager(Application.getContext());
        regularTypeface = Typeface.createFromAsset(Application.getContext().getAssets(), "fonts/yekan.ttf");
        boldTypeface = Typeface.createFromAsset(Application.getContext().getAssets(), "fonts/yekan_bold.ttf");
        initValuePaint();
        initLabelPaint();
        initHeadingPaint();
        initWhiteLabelPaint();
        initInverseTextPaint();
        initInverseLabelPaint();
        initTitlePaint();
        initWhitePaint();
        initSmallPaint();
        initBoldTitlePaint();
        initWhiteTitlePaint();
        initWhiteBoldPaint();
    }

    /**
     * A 35f black title paint. The 28f stroke width only affects drawing with a stroke style, and
     * this paint keeps the default fill style.
     */
    private void initTitlePaint() {
        titlePaint = new Paint();
        titlePaint.setTextSize(35f);
        titlePaint.setColor(Color.BLACK);
        titlePaint.setTypeface(regularTypeface);
        titlePaint.setStrokeWidth(28f);
    }

    /**
     * headingPaint is also passed to drawLine for most dividers and to drawBitmap in printEnd and
     * printSupervisorInfo, so its settings govern those lines as well as heading text. With the
     * stroke width left at 0, its lines draw as one-pixel hairlines.
     */
    private void initHeadingPaint() {
        headingPaint = new Paint();
        headingPaint.setTextSize(20f);
        headingPaint.setColor(Color.BLACK);
        headingPaint.setTypeface(regularTypeface);
    }

    private void initInverseTextPaint() {
        inverseTextPaint = new Paint();
        inverseTextPaint.setTextSize(20f);
        inverseTextPaint.setColor(Color.WHITE);
        inverseTextPaint.setTypeface(regularTypeface);
    }

    /**
     * The only paint with the bold typeface. It draws the success amounts and balances, and in
     * printTrToAmountNewDb it also draws the first divider line.
     */
    private void initBoldTitlePaint() {
        boldTitlePaint = new Paint();
        boldTitlePaint.setTextSize(27f);
        boldTitlePaint.setColor(Color.BLACK);
        boldTitlePaint.setTypeface(boldTypeface);
    }

    private void initValuePaint() {
        valuePaint = new Paint();
        valuePaint.setTextSize(20f);
        valuePaint.setColor(Color.BLACK);
        valuePaint.setTypeface(regularTypeface);
    }

    private void initLabelPaint() {
        labelPaint = new Paint();
        labelPaint.setTextSize(20f);
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTypeface(regularTypeface);
    }

    private void initInverseLabelPaint() {
        inverseLabelPaint = new Paint();
        inverseLabelPaint.setTextSize(20f);
        inverseLabelPaint.setColor(Color.WHITE);
        inverseLabelPaint.setTypeface(regularTypeface);
    }

    /**
     * 18f paint used for the failure line in printAfterAmount and printMainAfterDb, and for the
     * balance labels in the type 1002 branches.
     */
    private void initSmallPaint() {
        smallPaint = new Paint();
        smallPaint.setTextSize(18f); // اندازه کوچک‌تر
        smallPaint.setColor(Color.BLACK);
        smallPaint.setTypeface(regularTypeface);
    }

    private void initWhiteLabelPaint() {
        whiteLabelPaint = new Paint();
        whiteLabelPaint.setTextSize(20f);
        whiteLabelPaint.setColor(Color.WHITE);
        whiteLabelPaint.setTypeface(regularTypeface);
    }

    private void initWhiteTitlePaint() {
        whiteTitlePaint = new Paint();
        whiteTitlePaint.setTextSize(35f);
        whiteTitlePaint.setColor(Color.WHITE);
        whiteTitlePaint.setTypeface(regularTypeface);
    }

    /**
     * White 27f paint. Unlike boldTitlePaint, it is given the regular typeface.
     */
    private void initWhiteBoldPaint() {
        whiteBoldPaint = new Paint();
        whiteBoldPaint.setTextSize(27f);
        whiteBoldPaint.setColor(Color.WHITE);
        whiteBoldPaint.setTypeface(regularTypeface);
    }

    private void initWhitePaint() {
        whitePaint = new Paint();
        whitePaint.setTextSize(20f);
        whitePaint.setColor(Color.WHITE);
        whitePaint.setTypeface(regularTypeface);
    }

    /**
     * Logs the current state and then closes the manager. Listeners call this on error and at the
     * end of a print chain.
     */
    private void closePrinter() {
        if (printerManager != null) {
            AppLogger.debug("", "closePrinter " + printerManager.getPrinterState());
            printerManager.close();
        }
    }

    /**
     * Returns the shared instance, creating it on first use. Creation loads both fonts from assets
     * and builds all paints, so the first call costs more than later ones.
     */
    public static PrintManager getInstance() {
        if (instance == null) {
            instance = new PrintManager();
        }
        return instance;
    }

    /**
     * Returns its argument unchanged. printWithTENew passes the bill number through it, so the
     * printed text is the same as passing the value directly.
     */
    private String identity(String str) {
        return str;
    }

    /**
     * Width in pixels comes from paint.measureText(text), using the given paint's size and face,
     * so a 35f paint reports a wider result than a 20f paint for the same text. Because
     * text.length() is called, a null text throws NullPointerException, and that exception reaches
     * centerXOffset and rightAlignX.
     */
    private float measureTextWidth(String text, Paint paint) {
        Rect bounds = new Rect();
        TextView measuredTV = new TextView(Application.getContext());
        measuredTV.setText(text);
        TextPaint textPaint = measuredTV.getPaint();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        int height = bounds.height();
        int width = bounds.width();
        // فقط عرض اندازه‌گیری‌شده با paint برگردانده می‌شود
        float s = paint.measureText(text);
        return s;
    }

    /**
     * Opens the printer after logging its state. Print methods call this before queuing lines, and
     * getPrintState calls it too, so the state is read while the printer is open.
     */
    private void openPrinter() {
        if (printerManager != null) {
            AppLogger.debug("", "openPrinter " + printerManager.getPrinterState());
            printerManager.open();
        }
    }

    /**
     * Prints the part that follows the amount section: a failure line when isSuccess is false, a
     * charge help line for type 1003, and a signature line when residFlag is false, followed by
     * the caller's bitmap. For example, a failed type 1001 print with residFlag false counts the
     * failure row, draws the signature label at 2 * 23 = 46, reserves one more row, and crops to 3
     * * 23 + 5 = 74 pixels. onFinish then starts printEnd.
     */
    public void printAfterAmount(boolean isSuccess, boolean residFlag, PaymentMessage message, int transactionType, String chargeSerial, String chargeCode, Bitmap bitmap, int operatorType) {
        AppLogger.info(this, "printAfterAmount");
        AppLogger.log(this, "printAfterAmount -  isSuccess :" + isSuccess, "PrintManager");
        openPrinter();
        // The 2000-pixel scratch canvas starts fully transparent, so eraseColor paints it white
        // before any drawing. Only the cropped top part is printed.
        Bitmap bitmap2 = Bitmap.createBitmap(paperWidth, 2000, Bitmap.Config.ARGB_8888);
        bitmap2.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap2);
        int rowCount = 0;// شمارنده خطوط چاپ‌شده

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDensity = Application.getContext().getResources().getDisplayMetrics().densityDpi;
        options.inTargetDensity = Application.getContext().getResources().getDisplayMetrics().densityDpi;

        // The failure line shows the response message and the process code in Persian digits. It
        // is centred with smallPaint on a fixed baseline at y 13 rather than a row multiple, and
        // rowCount still counts it so that the crop includes it.
        if (!isSuccess) {
            canvas.drawText(PaymentCodes.getResponseMessage(message.getProcessCode()) + " - " + PersianUtils.toPersianDigits(message.getProcessCode()), centerXOffset(PaymentCodes.getResponseMessage(message.getProcessCode()) + " - " + PersianUtils.toPersianDigits(message.getProcessCode()), smallPaint), 13, smallPaint);
            rowCount++;
        }

        // The counter is raised before drawing, so this line lands on the next free row: y 23
        // without a failure line and y 46 with one. Both the serial and the code must be non-null
        // for the help text to print.
        if (transactionType == 1003 && chargeSerial != null && chargeCode != null) {
            rowCount++;
            canvas.drawText(Application.getContext().getString(R.string.implementation_method) + " " + TransactionChecks.getChargeHelpText(operatorType), centerXOffset(Application.getContext().getString(R.string.implementation_method) + " " + TransactionChecks.getChargeHelpText(operatorType), labelPaint), rowHeight * rowCount, labelPaint);
        }

        // For types 1004, 1001 and 1003, a false residFlag adds the signature label and then one
        // empty row below it, which the crop keeps as blank space for signing. With residFlag
        // true, both rows are skipped.
        if (transactionType == 1004 || transactionType == 1001 || transactionType == 1003) {
            if (!residFlag) {
                rowCount++;
                canvas.drawText(Application.getContext().getString(R.string.customer_sign) + ":", rightAlignX(Application.getContext().getString(R.string.customer_sign) + ":", labelPaint), rowHeight * rowCount, labelPaint);
                rowCount++;
            }
        }

        // Keeps the top rowCount * 23 + 5 pixels of the scratch bitmap. When no row was counted
        // the crop is still 5 pixels high, so createBitmap never receives a zero height and a thin
        // blank strip is queued.
        Bitmap receipt = Bitmap.createBitmap(bitmap2, 0, 0, bitmap2.getWidth(), rowCount * rowHeight + 5);
        printerManager.addPrintLine(new BitmapPrintLine(receipt));

        // The caller's bitmap is queued after the text strip and recycled in both listener
        // callbacks, so the caller must not draw it again after this call.
        if (bitmap != null) {
            printerManager.addPrintLine(new BitmapPrintLine(bitmap));
        }
        // The AdviceFlags print flag is set before printing and cleared only in onFinish. Other
        // print methods read it to decide whether to queue the shaparak_pna bitmap at the top of
        // the next print.
        AdviceFlags.setPrintShaparak(true);
        AppLogger.debug(this, "printAfterAmount1");
        printerManager.beginPrint(new POIPrinterManager.IPrinterListener() {
            @Override
            public void onError(int i, String s) {
                // getPrintState reopens the printer before reading its state. State 3 is the code
                // that getPrinterStateMessage maps to the out-of-paper message. It is saved in
                // AppPreferences so that printEnd can count a new roll once a later print finishes
                // with state 0.
                int printState = getPrintState();
                AdviceFlags.setPrintShaparak(true);
                if (printState == 3) {
                    AppPreferences.getInstance().setPrinterNoPaper(true);
                }
                // On error no footer is printed: the printer is closed here and both bitmaps are
                // recycled.
                closePrinter();
                bitmap2.recycle();
                if (bitmap != null)
                    bitmap.recycle();
            }

            @Override
            public void onFinish() {
                // The flag is cleared before printEnd is called because printEnd sets it again for
                // the footer, and its own onFinish clears it. This method does not close the
                // printer; printEnd's callbacks do.
                AdviceFlags.setPrintShaparak(false);
                printEnd();
                bitmap2.recycle();
                if (bitmap != null)
                    bitmap.recycle();
            }

            @Override
            public void onStart() {
                AppLogger.debug(PrintManager.this, "printAfterAmount1 start");
            }
        });
    }

    /**
     * Reprints the part after the amount for a stored transaction. Success means a response code
     * of "00" in any letter case; a null response code throws NullPointerException. The type
     * number comes from PaymentCodes.getProcessCode on the stored process code. Unlike
     * printAfterAmount there is no signature line, and the charge help line also needs an
     * operatorType other than -1.
     */
    public void printMainAfterDb(ReportRow report, Bitmap bitmap, int operatorType) {
        AppLogger.info(this, "Print Main 1");
        int transactionType = PaymentCodes.getProcessCode(report.getProcessCode());
        boolean isSuccess = report.getResponseCode().equalsIgnoreCase("00");

        AppLogger.log(this, "printMainAfterDb - isSuccess : " + isSuccess, "PrintManager");
        openPrinter();
        Bitmap bitmap2 = Bitmap.createBitmap(paperWidth, 2000, Bitmap.Config.ARGB_8888);
        bitmap2.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap2);
        int rowCount = 0;// شمارنده خطوط چاپ‌شده
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDensity = Application.getContext().getResources().getDisplayMetrics().densityDpi;
        options.inTargetDensity = Application.getContext().getResources().getDisplayMetrics().densityDpi;


        if (!isSuccess) {
            // The failure text uses the stored response code. It is centred with smallPaint on a
            // baseline at y 23, one row lower than the y 13 used by printAfterAmount.
            canvas.drawText(PaymentCodes.getResponseMessage(report.getResponseCode()) + " - " + PersianUtils.toPersianDigits(report.getResponseCode()), centerXOffset(PaymentCodes.getResponseMessage(report.getResponseCode()) + " - " + PersianUtils.toPersianDigits(report.getResponseCode()), smallPaint), rowHeight, smallPaint);
            rowCount++;
        }

        // rowCount is raised before drawing, so the help line falls on row 1 (y 23) without a
        // failure line and on row 2 (y 46) with one. Here the label and the help text are joined
        // without a space.
        if (transactionType == 1003 && report.getChargeSerial() != null && report.getChargeCode() != null && operatorType != -1) {
            rowCount++;
            canvas.drawText(Application.getContext().getString(R.string.implementation_method) + TransactionChecks.getChargeHelpText(operatorType), centerXOffset(Application.getContext().getString(R.string.implementation_method) + TransactionChecks.getChargeHelpText(operatorType), labelPaint), rowHeight * rowCount, labelPaint);
        }

        // Same crop formula as printAfterAmount, rowCount * 23 + 5; for example, 2 counted rows
        // give 51 pixels.
        Bitmap receipt = Bitmap.createBitmap(bitmap2, 0, 0, bitmap2.getWidth(), rowCount * rowHeight + 5);
        printerManager.addPrintLine(new BitmapPrintLine(receipt));
        // The caller's bitmap is queued, but neither callback recycles it, unlike in
        // printAfterAmount, so it stays usable by the caller.
        if (bitmap != null) {
            printerManager.addPrintLine(new BitmapPrintLine(bitmap));
        }
        AdviceFlags.setPrintShaparak(true);
        printerManager.beginPrint(new POIPrinterManager.IPrinterListener() {
            @Override
            public void onError(int i, String s) {
                // The flag is forced on only when the printer reports a nonzero state. With state
                // 0 it keeps the value it was given before beginPrint.
                int printState = getPrintState();
                if (printState != 0)
                    AdviceFlags.setPrintShaparak(true);
                if (printState == 3) {
                    AppPreferences.getInstance().setPrinterNoPaper(true);
                }
                bitmap2.recycle();
                closePrinter();
            }

            @Override
            public void onFinish() {
                // As in printAfterAmount, onFinish hands over to printEnd, which prints the footer
                // and closes the printer.
                AdviceFlags.setPrintShaparak(false);
                printEnd();
                bitmap2.recycle();
            }

            @Override
            public void onStart() {
            }
        });
    }

    /**
     * Prints the closing strip of a print chain: a 105-pixel white bitmap that carries the
     * shaparak_pna bitmap only when the position preference is 1, and is otherwise blank paper
     * feed. When it finishes with printer state 0, it detects a paper change: if the saved
     * out-of-paper mark is set, it adds one to the roll count and clears the mark. Both callbacks
     * close the printer.
     */
    public void printEnd() {
        AppLogger.info(this, "Print End");
        openPrinter();
        Bitmap bitmap2 = Bitmap.createBitmap(paperWidth, 105, Bitmap.Config.ARGB_8888);
        bitmap2.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap2);
        // Because inDensity equals inTargetDensity, decodeResource applies no density scaling, so
        // the drawable is decoded at its stored pixel size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDensity = Application.getContext().getResources().getDisplayMetrics().densityDpi;
        options.inTargetDensity = Application.getContext().getResources().getDisplayMetrics().densityDpi;
        // Position 1 places the shaparak_pna bitmap in this footer at y 30. Position 2 makes the
        // other methods queue it ahead of their body instead.
        if (AppPreferences.getInstance().getShaparakPosition() == 1) {
            canvas.drawBitmap(BitmapFactory.decodeResource(
                    Application.getContext().getResources(),
                    R.drawable.shaparak_pna, options), 0, 30, headingPaint);
        }
        // The strip is queued whether or not the bitmap was drawn on it, so a blank 105-pixel feed
        // ends every chain that reaches this method.
        printerManager.addPrintLine(new BitmapPrintLine(bitmap2));

        // The flag is set for the footer print, and only this method's onFinish clears it again.
        AdviceFlags.setPrintShaparak(true);

        printerManager.beginPrint(new POIPrinterManager.IPrinterListener() {
            @Override
            public void onError(int i, String s) {
                // On error only the strip is recycled and the printer closed. The print flag stays
                // set, and no out-of-paper mark is saved here.
                bitmap2.recycle();
                closePrinter();
            }

            @Override
            public void onFinish() {
                AppLogger.debug(PrintManager.this, "print end result is = " + "onFinish");

                AdviceFlags.setPrintShaparak(false);

                // Both conditions must hold: state 0 after finishing and a saved out-of-paper
                // mark. For example, a roll count of 4 becomes 5 and the mark is cleared, so the
                // next successful footer does not count the same roll again.
                if (getPrintState() == 0)
                    if (AppPreferences.getInstance().isPrinterNoPaper()) {
                        long roll = AppPreferences.getInstance().getRollCount();
                        AppPreferences.getInstance().setRollCount(roll + 1);
                        AppPreferences.getInstance().setPrinterNoPaper(false);
                    }

                bitmap2.recycle();
                // Closing comes last because this footer ends the chains started by the other
                // print methods.
                closePrinter();
            }

            @Override
            public void onStart() {
            }
        });
    }

    /**
     * Prints the configuration report: an optional header bitmap, store name, store phone, a
     * title, a success line on row 5, a divider at 5.3 rows, then terminal, merchant, the optional
     * unique code and one row per account. Rows after the divider are placed with a float counter
     * that starts at 5.3. onFinish runs printEnd and then closePrinter.
     */
    public void printConfiguration() {
        AppLogger.debug("", "doPrintConfiguration");
        openPrinter();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDensity = Application.getContext().getResources().getDisplayMetrics().densityDpi;
        options.inTargetDensity = Application.getContext().getResources().getDisplayMetrics().densityDpi;
        // The bitmap is decoded on every call, even when it is not queued.
        Bitmap resisBitmap = BitmapFactory.decodeResource(Application.getContext().getResources(), R.drawable.shaparak_pna, options);
        // The flag is still true when an earlier print ended in onError, because only onFinish
        // clears it, so after a failed print the next print starts with the shaparak_pna bitmap.
        // Position 2 queues it every time.
        if (AdviceFlags.isPrintShaparak() || AppPreferences.getInstance().getShaparakPosition() == 2)
            printerManager.addPrintLine(new BitmapPrintLine(resisBitmap));

        // Scratch canvas for the body; only the top counter * 23 pixels are cropped and printed.
        Bitmap bitmap = Bitmap.createBitmap(paperWidth, 2000, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        // A null store name prints as "-". The preference is read up to four times for this single
        // line.
        canvas.drawText(AppPreferences.getInstance().getStoryName(-1) != null ? AppPreferences.getInstance().getStoryName(-1) : "-", centerXOffset(AppPreferences.getInstance().getStoryName(-1) != null ? AppPreferences.getInstance().getStoryName(-1) : "-", headingPaint), rowHeight * 1, headingPaint);
        // Labels are right-aligned to the paper edge and values start at x 0, so each row pairs a
        // label on the right with its value on the left.
        canvas.drawText(Application.getContext().getString(R.string.shop_phone) + ": ", rightAlignX(Application.getContext().getString(R.string.shop_phone) + ": ", valuePaint), rowHeight * 2, valuePaint);
        canvas.drawText(PersianUtils.toPersianDigits(AppPreferences.getInstance().getStoryPhone(-1) != null ? AppPreferences.getInstance().getStoryPhone(-1) : "-"), 0, rowHeight * 2, labelPaint);
        canvas.drawText(Application.getContext().getString(R.string.configuration), centerXOffset(Application.getContext().getString(R.string.configuration), headingPaint), rowHeight * 3, headingPaint);
        canvas.drawText(Application.getContext().getString(R.string.get_merchant_information_done_successfully), centerXOffset(Application.getContext().getString(R.string.get_merchant_information_done_successfully), labelPaint), rowHeight * 5, labelPaint);
        // Divider at y 5.3 * 23 = 121.9, drawn out to x 400. Its far end is 1 pixel lower, which
        // gives a nearly horizontal hairline.
        canvas.drawLine(0, (float) ((float) (1 + 4.3) * rowHeight), 400, (float) (((float) (1 + 4.3) * rowHeight) + 1), headingPaint);
        // counter holds the current row as a float, so the following rows stay 0.3 below whole
        // steps: 6.3 and 7.3, which are y 144.9 and y 167.9.
        float counter = (float) (1 + 4.3);

        counter++;
        canvas.drawText(Application.getContext().getString(R.string.terminal_number) + ":", rightAlignX(Application.getContext().getString(R.string.terminal_number) + ":", labelPaint), rowHeight * counter, labelPaint);
        canvas.drawText(PersianUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(-1) != null ? AppPreferences.getInstance().getTerminalId(-1) : "-"), 0, rowHeight * counter, valuePaint);
        counter++;
        canvas.drawText(Application.getContext().getString(R.string.merchant_number) + ":", rightAlignX(Application.getContext().getString(R.string.merchant_number) + ":", labelPaint), rowHeight * counter, labelPaint);
        canvas.drawText(PersianUtils.toPersianDigits(AppPreferences.getInstance().getMerchantId(-1) != null ? AppPreferences.getInstance().getMerchantId(-1) : "-"), 0, rowHeight * counter, valuePaint);
        counter++;
        // The unique code row appears only when the preference is non-empty; without it the
        // account rows move up one step.
        String uniqueCode = AppPreferences.getInstance().getUniqueCode();
        if (uniqueCode != null && !uniqueCode.isEmpty()) {
            canvas.drawText(Application.getContext().getString(R.string.yekta_code) + ":", PrintManager.getInstance().rightAlignX(Application.getContext().getString(R.string.yekta_code) + ":", PrintManager.getInstance().getLabelPaint()), rowHeight * counter, PrintManager.getInstance().getLabelPaint());
            canvas.drawText(PersianUtils.toPersianDigits(uniqueCode), 0, rowHeight * counter, PrintManager.getInstance().getValuePaint());
            counter++;
        }
        // Accounts come from TashimRepository filtered by the current switch type and are numbered
        // from 1 in Persian digits. An empty list prints no account rows.
        ArrayList<Account> banks = TashimRepository.listByExtra2(Application.getContext(), AppPreferences.getInstance().getSwitchType());
        for (int i = 0; i < banks.size(); i++) {
            canvas.drawText(Application.getContext().getString(R.string.account) + PersianUtils.toPersianDigits((i + 1) + "") + ":", rightAlignX(Application.getContext().getString(R.string.account) + PersianUtils.toPersianDigits((i + 1) + "") + ":", labelPaint), rowHeight * counter, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits(banks.get(i).getAccountNumber()), 0, rowHeight * counter, valuePaint);
            counter++;
        }

        // counter has already moved past the last drawn row, so the crop ends one row below that
        // row's baseline. Example without a unique code and with two accounts: counter ends at
        // 10.3, and (int)(10.3 * 23) gives 236 pixels. A crop height over 2000 makes createBitmap
        // throw IllegalArgumentException.
        Bitmap receipt = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), (int) (counter * rowHeight));
        printerManager.addPrintLine(new BitmapPrintLine(receipt));

        AdviceFlags.setPrintShaparak(true);
        printerManager.beginPrint(new POIPrinterManager.IPrinterListener() {
            @Override
            public void onError(int i, String s) {
                // Same error handling as the other reports: the flag is forced on for a nonzero
                // state, the out-of-paper mark is saved for state 3, then the bitmaps are recycled
                // and the printer closed.
                int printState = getPrintState();
                if (printState != 0)
                    AdviceFlags.setPrintShaparak(true);
                if (printState == 3) {
                    AppPreferences.getInstance().setPrinterNoPaper(true);
                }
                bitmap.recycle();

                if (receipt != null)
                    receipt.recycle();

                closePrinter();
            }

            @Override
            public void onFinish() {
                AdviceFlags.setPrintShaparak(false);

                // printEnd is started before this method's own closePrinter call, and printEnd
                // reopens the printer itself.
                printEnd();
                bitmap.recycle();
                if (receipt != null)
                    receipt.recycle();
                closePrinter();
            }

            @Override
            public void onStart() {
            }
        });

    }

    /**
     * Prints terminal information: a title, store name and phone, a divider at 3.3 rows, then
     * terminal, merchant, the optional unique code, device model, serial number, Android release,
     * app version name and today's date. Without a unique code the rows run from 4.3 to 10.3, and
     * the crop is (int)(11.3 * 23) = 259 pixels. This method does not queue the shaparak_pna
     * bitmap.
     */
    public void printDeviceInfo() {
        AppLogger.debug("", "doPrintDeviceInfo");
        openPrinter();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDensity = Application.getContext().getResources().getDisplayMetrics().densityDpi;
        options.inTargetDensity = Application.getContext().getResources().getDisplayMetrics().densityDpi;

        Bitmap bitmap = Bitmap.createBitmap(paperWidth, 2000, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);

        canvas.drawText(Application.getContext().getString(R.string.terminal_information), centerXOffset(Application.getContext().getString(R.string.terminal_information), headingPaint), rowHeight * 1, headingPaint);
        canvas.drawText(AppPreferences.getInstance().getStoryName(-1) != null ? AppPreferences.getInstance().getStoryName(-1) : "-", centerXOffset(AppPreferences.getInstance().getStoryName(-1) != null ? AppPreferences.getInstance().getStoryName(-1) : "-", headingPaint), rowHeight * 2, headingPaint);
        canvas.drawText(Application.getContext().getString(R.string.shop_phone) + ": ", rightAlignX(Application.getContext().getString(R.string.shop_phone) + ": ", labelPaint), rowHeight * 3, labelPaint);
        canvas.drawText(PersianUtils.toPersianDigits(AppPreferences.getInstance().getStoryPhone(-1) != null ? AppPreferences.getInstance().getStoryPhone(-1) : "-"), 0, rowHeight * 3, labelPaint);

        // Divider at y 3.3 * 23 = 75.9, which is 0.3 rows below the phone row.
        canvas.drawLine(0, (float) ((float) (3 + 0.3) * rowHeight), 400, (float) (((float) (3 + 0.3) * rowHeight) + 1), headingPaint);
        float counter = (float) (3 + 0.3);

        counter++;
        canvas.drawText(Application.getContext().getString(R.string.terminal_number) + ":", rightAlignX(Application.getContext().getString(R.string.terminal_number) + ":", labelPaint), rowHeight * counter, labelPaint);
        canvas.drawText(PersianUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(-1) != null ? AppPreferences.getInstance().getTerminalId(-1) : "-"), 0, rowHeight * counter, valuePaint);

        counter++;
        canvas.drawText(Application.getContext().getString(R.string.merchant_label) + ":", rightAlignX(Application.getContext().getString(R.string.merchant_label) + ":", labelPaint), rowHeight * counter, labelPaint);
        canvas.drawText(PersianUtils.toPersianDigits(AppPreferences.getInstance().getMerchantId(-1) != null ? AppPreferences.getInstance().getMerchantId(-1) : "-"), 0, rowHeight * counter, valuePaint);

        // The counter moves to the next row here. When the unique code is present it takes this
        // row and pushes the model row down by one.
        counter++;
        String uniqueCode = AppPreferences.getInstance().getUniqueCode();
        if (uniqueCode != null && !uniqueCode.isEmpty()) {
            canvas.drawText(Application.getContext().getString(R.string.yekta_code) + ":", PrintManager.getInstance().rightAlignX(Application.getContext().getString(R.string.yekta_code) + ":", PrintManager.getInstance().getLabelPaint()), rowHeight * counter, PrintManager.getInstance().getLabelPaint());
            canvas.drawText(PersianUtils.toPersianDigits(uniqueCode), 0, rowHeight * counter, PrintManager.getInstance().getValuePaint());
            counter++;
        }
        canvas.drawText(Application.getContext().getString(R.string.model_fa) + ":", rightAlignX(Application.getContext().getString(R.string.model_fa) + ":", labelPaint), rowHeight * counter, labelPaint);
        // Model and Android release are drawn exactly as reported by Build, without Persian digit
        // conversion.
        canvas.drawText(Build.MODEL, 0, rowHeight * counter, valuePaint);

        counter++;
        canvas.drawText(Application.getContext().getString(R.string.serial_fa) + ":", rightAlignX(Application.getContext().getString(R.string.serial_fa) + ":", labelPaint), rowHeight * counter, labelPaint);
        // The serial number is drawn as returned; printSupervisorInfo converts the same value to
        // Persian digits.
        canvas.drawText(DeviceInfo.getInstance().getSerialNumber(), 0, rowHeight * counter, valuePaint);

        counter++;
        canvas.drawText(Application.getContext().getString(R.string.system_version) + ":", rightAlignX(Application.getContext().getString(R.string.system_version) + ":", labelPaint), rowHeight * counter, labelPaint);
        canvas.drawText(Build.VERSION.RELEASE, 0, rowHeight * counter, valuePaint);

        counter++;
        canvas.drawText(Application.getContext().getString(R.string.software_version) + ":", rightAlignX(Application.getContext().getString(R.string.software_version) + ":", labelPaint), rowHeight * counter, labelPaint);
        canvas.drawText(VersionHelper.getVersionName(Application.getContext()), 0, rowHeight * counter, valuePaint);

        counter++;
        DateModel dateModel = new DateModel();
        Calendar now = Calendar.getInstance();
        dateModel.setDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        // The printed date comes from the DateInput that CalendarConverter builds from the current
        // Calendar. It is converted to Persian digits and centred.
        DateInput input = CalendarConverter.convert(Application.getContext(), now);
        canvas.drawText(PersianUtils.toPersianDigits(input.getDateString()), centerXOffset(PersianUtils.toPersianDigits(input.getDateString()), labelPaint), rowHeight * counter, labelPaint);

        counter++;

        // The crop uses counter * 23, which ends one row below the date baseline.
        Bitmap receipt = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), (int) (counter * rowHeight));
        printerManager.addPrintLine(new BitmapPrintLine(receipt));

        AdviceFlags.setPrintShaparak(true);
        printerManager.beginPrint(new POIPrinterManager.IPrinterListener() {
            @Override
            public void onError(int i, String s) {
                int printState = getPrintState();
                if (printState != 0)
                    AdviceFlags.setPrintShaparak(true);
                if (printState == 3) {
                    AppPreferences.getInstance().setPrinterNoPaper(true);
                }
                bitmap.recycle();

                if (receipt != null)
                    receipt.recycle();

                closePrinter();
            }

            @Override
            public void onFinish() {
                AdviceFlags.setPrintShaparak(false);
                printEnd();
                bitmap.recycle();
                if (receipt != null)
                    receipt.recycle();
                closePrinter();
            }

            @Override
            public void onStart() {
            }
        });

    }

    /**
     * Prints the log-on confirmation on a fixed layout: store name on row 1, phone on row 2, title
     * on row 3 and the success line on row 5, with row 4 left empty. The 500-pixel canvas is
     * cropped to 7 * 23 = 161 pixels, which leaves about two empty rows under the last line.
     */
    public void printLogOn() {
        AppLogger.debug("", "doPrintLogOn");
        openPrinter();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDensity = Application.getContext().getResources().getDisplayMetrics().densityDpi;
        options.inTargetDensity = Application.getContext().getResources().getDisplayMetrics().densityDpi;
        Bitmap resisBitmap = BitmapFactory.decodeResource(Application.getContext().getResources(), R.drawable.shaparak_pna, options);
        if (AdviceFlags.isPrintShaparak() || AppPreferences.getInstance().getShaparakPosition() == 2)
            printerManager.addPrintLine(new BitmapPrintLine(resisBitmap));
        Bitmap bitmap = Bitmap.createBitmap(paperWidth, 500, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);

        canvas.drawText(AppPreferences.getInstance().getStoryName(-1) != null ? AppPreferences.getInstance().getStoryName(-1) : "-", centerXOffset(AppPreferences.getInstance().getStoryName(-1) != null ? AppPreferences.getInstance().getStoryName(-1) : "-", headingPaint), rowHeight * 1, headingPaint);
        // The label is measured with labelPaint and drawn with valuePaint. Both have the same size
        // and face, so the right alignment still holds.
        canvas.drawText(Application.getContext().getString(R.string.shop_phone) + ": ", rightAlignX(Application.getContext().getString(R.string.shop_phone) + ": ", labelPaint), rowHeight * 2, valuePaint);
        canvas.drawText(PersianUtils.toPersianDigits(AppPreferences.getInstance().getStoryPhone(-1) != null ? AppPreferences.getInstance().getStoryPhone(-1) : "-"), 0, rowHeight * 2, labelPaint);
        canvas.drawText(Application.getContext().getString(R.string.logon), centerXOffset(Application.getContext().getString(R.string.logon), headingPaint), rowHeight * 3, headingPaint);
        canvas.drawText(Application.getContext().getString(R.string.get_keys_done_successfully), centerXOffset(Application.getContext().getString(R.string.get_keys_done_successfully), labelPaint), rowHeight * 5, labelPaint);


        // A fixed crop is used because no row count varies in this layout.
        Bitmap receipt = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), (int) (7 * rowHeight));
        printerManager.addPrintLine(new BitmapPrintLine(receipt));

        AdviceFlags.setPrintShaparak(true);
        printerManager.beginPrint(new POIPrinterManager.IPrinterListener() {
            @Override
            public void onError(int i, String s) {
                int printState = getPrintState();
                if (printState != 0)
                    AdviceFlags.setPrintShaparak(true);
                if (printState == 3) {
                    AppPreferences.getInstance().setPrinterNoPaper(true);
                }

                bitmap.recycle();

                if (receipt != null)
                    receipt.recycle();

                closePrinter();
            }

            @Override
            public void onFinish() {
                AdviceFlags.setPrintShaparak(false);
                printEnd();
                bitmap.recycle();
                if (receipt != null)
                    receipt.recycle();
                closePrinter();
            }

            @Override
            public void onStart() {
            }
        });

    }

    /**
     * Prints a request receipt: store header, a title built from the service name and the
     * resid_pazirande string, a divider at 3.3 rows, terminal, the optional unique code, a row
     * built from message.getCurrency() and message.getStan(), a date row and a success line. The
     * crop adds one row past the last counter value.
     */
    public void printRequest(PaymentMessage message, String service) {
        AppLogger.debug("", "doPrintRequest");
        openPrinter();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDensity = Application.getContext().getResources().getDisplayMetrics().densityDpi;
        options.inTargetDensity = Application.getContext().getResources().getDisplayMetrics().densityDpi;
        Bitmap resisBitmap = BitmapFactory.decodeResource(Application.getContext().getResources(), R.drawable.shaparak_pna, options);
        if (AdviceFlags.isPrintShaparak() || AppPreferences.getInstance().getShaparakPosition() == 2)
            printerManager.addPrintLine(new BitmapPrintLine(resisBitmap));
        Bitmap bitmap = Bitmap.createBitmap(paperWidth, 2000, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);

        canvas.drawText(AppPreferences.getInstance().getStoryName(-1) != null ? AppPreferences.getInstance().getStoryName(-1) : "-", centerXOffset(AppPreferences.getInstance().getStoryName(-1) != null ? AppPreferences.getInstance().getStoryName(-1) : "-", headingPaint), rowHeight * 1, headingPaint);
        canvas.drawText(Application.getContext().getString(R.string.shop_phone) + ": ", rightAlignX(Application.getContext().getString(R.string.shop_phone) + ": ", valuePaint), rowHeight * 2, valuePaint);
        canvas.drawText(PersianUtils.toPersianDigits(AppPreferences.getInstance().getStoryPhone(-1) != null ? AppPreferences.getInstance().getStoryPhone(-1) : "-"), 0, rowHeight * 2, labelPaint);
        canvas.drawText(service + " / " + Application.getContext().getString(R.string.resid_pazirande), centerXOffset(service + " / " + Application.getContext().getString(R.string.resid_pazirande), headingPaint), rowHeight * 3, headingPaint);

        canvas.drawLine(0, (float) (((float) (3 + 0.3)) * (float) rowHeight), 400, (float) ((float) (3 + 0.3) * (float) rowHeight) + 1, headingPaint);
        // The counter starts at 3.3 so that rows follow the divider; the terminal row lands at
        // 4.3, which is y 98.9.
        float counter = (3 + 0.3f);
        counter++;
        canvas.drawText(Application.getContext().getString(R.string.terminal_number) + ":", rightAlignX(Application.getContext().getString(R.string.terminal_number) + ":", labelPaint), rowHeight * counter, labelPaint);
        canvas.drawText(PersianUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(-1) != null ? AppPreferences.getInstance().getTerminalId(-1) : "-"), 0, rowHeight * counter, valuePaint);
        counter++;
        String uniqueCode = AppPreferences.getInstance().getUniqueCode();
        if (uniqueCode != null && !uniqueCode.isEmpty()) {
            canvas.drawText(Application.getContext().getString(R.string.yekta_code) + ":", PrintManager.getInstance().rightAlignX(Application.getContext().getString(R.string.yekta_code) + ":", PrintManager.getInstance().getLabelPaint()), rowHeight * counter, PrintManager.getInstance().getLabelPaint());
            canvas.drawText(PersianUtils.toPersianDigits(uniqueCode), 0, rowHeight * counter, PrintManager.getInstance().getValuePaint());
            counter++;
        }

        // The label joins the peygiri and refrence strings. The value joins the message's currency
        // and stan, each converted to Persian digits.
        canvas.drawText(Application.getContext().getString(R.string.peygiri) + "/" + Application.getContext().getString(R.string.refrence) + ":", rightAlignX(Application.getContext().getString(R.string.peygiri) + "/" + Application.getContext().getString(R.string.refrence) + ":", labelPaint), rowHeight * counter, labelPaint);
        canvas.drawText(PersianUtils.toPersianDigits(message.getCurrency()) + "/" + PersianUtils.toPersianDigits(message.getStan()), 0, rowHeight * counter, valuePaint);
        counter++;
        canvas.drawText(Application.getContext().getString(R.string.transaction_date) + ":", rightAlignX(Application.getContext().getString(R.string.transaction_date) + ":", labelPaint), rowHeight * counter, labelPaint);
        // The date text formats getRrn() with HexUtil.formatMonthDay and getAuthCode() with
        // HexUtil.formatTime. This value row is drawn with labelPaint.
        canvas.drawText(HexUtil.formatMonthDay(message.getRrn()) + " - " + HexUtil.formatTime(message.getAuthCode()), 0, rowHeight * counter, labelPaint);
        counter++;
        canvas.drawText(Application.getContext().getString(R.string.set_request_successfully), centerXOffset(Application.getContext().getString(R.string.set_request_successfully), labelPaint), rowHeight * counter, labelPaint);

        // The success line is drawn at counter without moving past it, so the crop adds one row.
        // Example without a unique code: the success line sits at 7.3, and the crop is (int)(8.3 *
        // 23) = 190 pixels.
        Bitmap receipt = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), (int) ((counter + 1) * rowHeight));
        printerManager.addPrintLine(new BitmapPrintLine(receipt));

        AdviceFlags.setPrintShaparak(true);
        printerManager.beginPrint(new POIPrinterManager.IPrinterListener() {
            @Override
            public void onError(int i, String s) {
                int printState = getPrintState();
                if (printState != 0)
                    AdviceFlags.setPrintShaparak(true);
                if (printState == 3) {
                    AppPreferences.getInstance().setPrinterNoPaper(true);
                }
                bitmap.recycle();

                if (receipt != null)
                    receipt.recycle();

                closePrinter();
            }

            @Override
            public void onFinish() {
                AdviceFlags.setPrintShaparak(false);
                printEnd();
                bitmap.recycle();
                if (receipt != null)
                    receipt.recycle();
                closePrinter();
            }

            @Override
            public void onStart() {
            }

        });
    }

    /**
     * Prints a reversal notice for the last transaction, found through the id kept in
     * AppPreferences. The callback receives -10000 when no stored row exists, the first onError
     * argument on error, or 0 from onFinish. The body holds store data, a title, terminal, the
     * optional unique code, the masked card, trace number, date, a six-line notice and a closing
     * status line.
     */
    public void printReversal(boolean isSuccess, PrintCallback callback) {
        AppLogger.debug(this, "doPrintReversal");
        AppLogger.log(this, "doPrintReversal", "PrintManager");
        ReportRow transaction = TransactionQueries.findByTransId(Application.getContext(), AppPreferences.getInstance().getLastTransactionId());

        // Returns before opening the printer or touching the flag, so nothing is queued when the
        // transaction is missing.
        if (transaction == null) {
            callback.onPrintResult(-10000);
            return;
        }

        openPrinter();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDensity = Application.getContext().getResources().getDisplayMetrics().densityDpi;
        options.inTargetDensity = Application.getContext().getResources().getDisplayMetrics().densityDpi;
        Bitmap resisBitmap = BitmapFactory.decodeResource(Application.getContext().getResources(), R.drawable.shaparak_pna, options);
        if (AdviceFlags.isPrintShaparak() || AppPreferences.getInstance().getShaparakPosition() == 2)
            printerManager.addPrintLine(new BitmapPrintLine(resisBitmap));
        Bitmap bitmap2 = Bitmap.createBitmap(paperWidth, 2000, Bitmap.Config.ARGB_8888);
        bitmap2.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap2);
        // The store name is used here without a "-" fallback, so a null name throws
        // NullPointerException when centerXOffset measures it.
        canvas.drawText(AppPreferences.getInstance().getStoryName(-1), centerXOffset(AppPreferences.getInstance().getStoryName(-1), headingPaint), rowHeight * 1, headingPaint);
        canvas.drawText(Application.getContext().getString(R.string.shop_phone) + "/" + Application.getContext().getString(R.string.postal_code), rightAlignX(Application.getContext().getString(R.string.shop_phone) + "/" + Application.getContext().getString(R.string.postal_code), valuePaint), rowHeight * 2, valuePaint);
        // Postal code and phone are both read with switch index -1 and drawn as a single value
        // separated by "/".
        canvas.drawText(PersianUtils.toPersianDigits(AppPreferences.getInstance().getPostalCode(-1)) + "/" + PersianUtils.toPersianDigits(AppPreferences.getInstance().getStoryPhone(-1)), 0, rowHeight * 2, labelPaint);

        // Divider at 2.3 rows. rn continues from there, so the title falls at 3.3, which is y
        // 75.9.
        canvas.drawLine(0, (float) ((2 + 0.3) * rowHeight), 400, (float) ((2 + 0.3) * rowHeight + 1), headingPaint);
        float rn = (float) (2 + 0.3);
        rn++;
        // The title joins the stored process title with the resid text chosen by isSuccess.
        canvas.drawText(PaymentCodes.getProcessTitle(transaction.getProcessCode()) + " / " + TransactionChecks.getResidText(isSuccess), centerXOffset(PaymentCodes.getProcessTitle(transaction.getProcessCode()) + " / " + TransactionChecks.getResidText(isSuccess), headingPaint), rowHeight * rn, headingPaint);

        rn++;
        // The terminal label is drawn at a fixed x of 276 instead of a measured position.
        canvas.drawText(Application.getContext().getString(R.string.terminal_number) + ":", 276, rowHeight * rn, labelPaint);
        canvas.drawText(PersianUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(-1)), 0, rowHeight * rn, valuePaint);
        rn++;
        String uniqueCode = AppPreferences.getInstance().getUniqueCode();
        if (uniqueCode != null && !uniqueCode.isEmpty()) {
            canvas.drawText(Application.getContext().getString(R.string.yekta_code) + ":", PrintManager.getInstance().rightAlignX(Application.getContext().getString(R.string.yekta_code) + ":", PrintManager.getInstance().getLabelPaint()), rowHeight * rn, PrintManager.getInstance().getLabelPaint());
            canvas.drawText(PersianUtils.toPersianDigits(uniqueCode), 0, rowHeight * rn, PrintManager.getInstance().getValuePaint());
            rn++;
        }

        // The card must have at least six characters, or substring throws
        // StringIndexOutOfBoundsException. The first six select the bank name and are printed,
        // followed by three asterisks and the last four, so a 16-character value prints as 13
        // characters.
        String card = transaction.getCardNumber();

        // The bank name is shifted 10 pixels left of the paper edge.
        canvas.drawText(PaymentCodes.getBankName(card.substring(0, 6)), rightAlignX(PaymentCodes.getBankName(card.substring(0, 6)), labelPaint) - 10, rowHeight * rn, labelPaint);
        canvas.drawText(PersianUtils.toPersianDigits(card.substring(0, 6) + "***" + card.substring(card.length() - 4)), 0, rowHeight * rn, valuePaint);
        rn++;

        canvas.drawText(Application.getContext().getString(R.string.peygiri_num) + ":", rightAlignX(Application.getContext().getString(R.string.peygiri_num) + ":", labelPaint), rowHeight * rn, labelPaint);
        canvas.drawText(PersianUtils.toPersianDigits(transaction.getTraceNumber()), 0, rowHeight * rn, valuePaint);
        rn++;
        canvas.drawText(Application.getContext().getString(R.string.transaction_date) + ":", rightAlignX(Application.getContext().getString(R.string.transaction_date), labelPaint) - 10, rowHeight * rn, labelPaint);
        // Date and time come from the stored values, formatted with HexUtil.formatFullDate and
        // HexUtil.formatTime.
        canvas.drawText(HexUtil.formatFullDate(transaction.getDate()) + " - " + HexUtil.formatTime(transaction.getTime()), 0, rowHeight * rn, labelPaint);
        rn++;

        // A fixed Persian notice is drawn across six centred lines, one row each, in the order
        // given.
        canvas.drawText("در صورت کسر وجه از حساب شما،مبلغ", centerXOffset("در صورت کسر وجه از حساب شما،مبلغ", labelPaint), rowHeight * rn, labelPaint);
        rn++;
        canvas.drawText("مذکور طی 72 ساعت به حساب شما", centerXOffset("مذکور طی 72 ساعت به حساب شما", labelPaint), rowHeight * rn, labelPaint);
        rn++;
        canvas.drawText("واریز خواهدشد. در غیر اینصورت جهت", centerXOffset("واریز خواهدشد. در غیر اینصورت جهت", labelPaint), rowHeight * rn, labelPaint);
        rn++;
        canvas.drawText("پیگیری موضوع،حداکثر ظرف مدت 45", centerXOffset("پیگیری موضوع،حداکثر ظرف مدت 45", labelPaint), rowHeight * rn, labelPaint);
        rn++;
        canvas.drawText("روز با شماره تلفن 55501 تماس", centerXOffset("روز با شماره تلفن 55502 تماس", labelPaint), rowHeight * rn, labelPaint);
        rn++;
        canvas.drawText("حاصل فرمایید", centerXOffset("حاصل فرمایید", labelPaint), rowHeight * rn, labelPaint);
        rn++;
        // The closing line always uses getSuccessText(false) with the invalid-transaction string,
        // whatever the value of isSuccess.
        canvas.drawText(TransactionChecks.getSuccessText(false) + " / " + Application.getContext().getString(R.string.invalid_transaction), centerXOffset(TransactionChecks.getSuccessText(false) + " / " + Application.getContext().getString(R.string.invalid_transaction), labelPaint), rowHeight * rn, labelPaint);
        // The crop extends one row past the last line. Without a unique code, rn ends at 14.3,
        // giving (int)(15.3 * 23) = 351 pixels.
        Bitmap receipt = Bitmap.createBitmap(bitmap2, 0, 0, bitmap2.getWidth(), (int) ((rn + 1) * rowHeight));
        printerManager.addPrintLine(new BitmapPrintLine(receipt));

        AdviceFlags.setPrintShaparak(true);
        printerManager.beginPrint(new POIPrinterManager.IPrinterListener() {
            @Override
            public void onError(int i, String s) {
                // The callback receives the error code before any cleanup runs.
                callback.onPrintResult(i);

                int printState = getPrintState();
                if (getPrintState() != 0)
                    AdviceFlags.setPrintShaparak(true);
                if (printState == 3) {
                    AppPreferences.getInstance().setPrinterNoPaper(true);
                }
                bitmap2.recycle();
                // The decoded shaparak_pna bitmap is recycled in both callbacks, whether or not it
                // was queued.
                if (resisBitmap != null)
                    resisBitmap.recycle();

                if (receipt != null)
                    receipt.recycle();

                closePrinter();
            }

            @Override
            public void onFinish() {
                // 0 tells the caller the print finished; printEnd then prints the footer.
                callback.onPrintResult(0);

                AdviceFlags.setPrintShaparak(false);
                printEnd();
                bitmap2.recycle();
                if (resisBitmap != null)
                    resisBitmap.recycle();

                if (receipt != null)
                    receipt.recycle();

                closePrinter();
            }

            @Override
            public void onStart() {
            }

        });

    }

    /**
     * Prints the settings report. Some labels sit at fixed x positions (276, 310, 334) rather than
     * measured ones. The address is drawn as its own right-aligned row under its label, and the IP
     * and port rows put the label at x 0 with the value on the right. The rn counter starts at 4
     * for the optional unique code row.
     */
    public void printSettingInfo() {
        AppLogger.debug("", "doPrintSettingInfo");
        openPrinter();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDensity = Application.getContext().getResources().getDisplayMetrics().densityDpi;
        options.inTargetDensity = Application.getContext().getResources().getDisplayMetrics().densityDpi;
        Bitmap resisBitmap = BitmapFactory.decodeResource(Application.getContext().getResources(), R.drawable.shaparak_pna, options);
        if (AdviceFlags.isPrintShaparak() || AppPreferences.getInstance().getShaparakPosition() == 2)
            printerManager.addPrintLine(new BitmapPrintLine(resisBitmap));
        Bitmap bitmap = Bitmap.createBitmap(paperWidth, 2000, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);

        canvas.drawText(Application.getContext().getString(R.string.setting_report), centerXOffset(Application.getContext().getString(R.string.setting_report), headingPaint), rowHeight * 1, headingPaint);
        canvas.drawText(Application.getContext().getString(R.string.shop_name) + ":", rightAlignX(Application.getContext().getString(R.string.shop_name) + ":", labelPaint), rowHeight * 2, labelPaint);
        canvas.drawText(AppPreferences.getInstance().getStoryName(-1) != null ? AppPreferences.getInstance().getStoryName(-1) : "-", 0, rowHeight * 2, labelPaint);

        canvas.drawText(Application.getContext().getString(R.string.terminal_number) + ":", 276, rowHeight * 3, labelPaint);
        canvas.drawText(PersianUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(-1) != null ? AppPreferences.getInstance().getTerminalId(-1) : "-"), 0, rowHeight * 3, valuePaint);

        // When the unique code is absent, the merchant row takes row 4 directly.
        float rn = 4;
        String uniqueCode = AppPreferences.getInstance().getUniqueCode();
        if (uniqueCode != null && !uniqueCode.isEmpty()) {
            canvas.drawText(Application.getContext().getString(R.string.yekta_code) + ":", PrintManager.getInstance().rightAlignX(Application.getContext().getString(R.string.yekta_code) + ":", PrintManager.getInstance().getLabelPaint()), rowHeight * rn, PrintManager.getInstance().getLabelPaint());
            canvas.drawText(PersianUtils.toPersianDigits(uniqueCode), 0, rowHeight * rn, PrintManager.getInstance().getValuePaint());
            rn++;
        }
        // The merchant label is drawn at a fixed x of 310.
        canvas.drawText(Application.getContext().getString(R.string.merchant_label) + ":", 310, rowHeight * rn, labelPaint);
        canvas.drawText(PersianUtils.toPersianDigits(AppPreferences.getInstance().getMerchantId(-1) != null ? AppPreferences.getInstance().getMerchantId(-1) : "-"), 0, rowHeight * rn, valuePaint);
        rn++;
        canvas.drawText(Application.getContext().getString(R.string.shop_phone) + ": ", 334, rowHeight * rn, valuePaint);
        canvas.drawText(PersianUtils.toPersianDigits(AppPreferences.getInstance().getStoryPhone(-1) != null ? AppPreferences.getInstance().getStoryPhone(-1) : "-"), 0, rowHeight * rn, labelPaint);
        rn++;
        canvas.drawText(Application.getContext().getString(R.string.shop_postal_code) + ":", rightAlignX(Application.getContext().getString(R.string.shop_postal_code) + ":", labelPaint), rowHeight * rn, labelPaint);
        canvas.drawText(AppPreferences.getInstance().getPostalCode(-1) != null ? AppPreferences.getInstance().getPostalCode(-1) : "-", 0, rowHeight * rn, valuePaint);
        rn++;
        // The address label gets a row of its own, and the address follows on the next row,
        // right-aligned.
        canvas.drawText(Application.getContext().getString(R.string.shop_address) + ":", rightAlignX(Application.getContext().getString(R.string.shop_address) + ":", labelPaint), rowHeight * rn, labelPaint);
        rn++;
        String address = AppPreferences.getInstance().getMerchantAddress(-1) != null ? AppPreferences.getInstance().getMerchantAddress(-1) : "-";
        canvas.drawText(address, rightAlignX(address, labelPaint), rowHeight * rn, labelPaint);
        rn++;
        // On the IP and port rows the label starts at x 0 and the value is right-aligned, the
        // reverse of the other rows.
        canvas.drawText(Application.getContext().getString(R.string.ip_en) + ":", 0, rowHeight * rn, labelPaint);
        String ip_address = AppPreferences.getInstance().getIpAddress(-1) != null ? AppPreferences.getInstance().getIpAddress(-1) : "-";
        canvas.drawText(ip_address, rightAlignX(ip_address, labelPaint), rowHeight * rn, labelPaint);
        rn++;
        canvas.drawText(Application.getContext().getString(R.string.port_en) + ":", 0, rowHeight * rn, labelPaint);
        // A port of -1 prints as "-"; any other value prints as its decimal string.
        String ip_port = AppPreferences.getInstance().getIpPort(-1) != -1 ? "" + AppPreferences.getInstance().getIpPort(-1) : "-";
        canvas.drawText(ip_port, rightAlignX(ip_port, labelPaint), rowHeight * rn, labelPaint);
        rn++;
        canvas.drawText(Application.getContext().getString(R.string.func_type) + ":", rightAlignX(Application.getContext().getString(R.string.func_type) + ":", labelPaint), rowHeight * rn, labelPaint);
        // Function type 1 prints the normal string; every other value prints the in_app_payment
        // string.
        canvas.drawText(AppPreferences.getInstance().getFuncType() == 1 ? Application.getContext().getString(R.string.normal) : Application.getContext().getString(R.string.in_app_payment), 0, rowHeight * rn, valuePaint);

        // Example without a unique code: merchant at 4, phone 5, postal code 6, address label 7,
        // address 8, IP 9, port 10, function type 11, so the crop is (11 + 1) * 23 = 276 pixels.
        Bitmap receipt = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), (int) ((rn + 1) * (float) rowHeight));
        printerManager.addPrintLine(new BitmapPrintLine(receipt));

        AdviceFlags.setPrintShaparak(true);
        printerManager.beginPrint(new POIPrinterManager.IPrinterListener() {
            @Override
            public void onError(int i, String s) {
                int printState = getPrintState();
                if (printState != 0)
                    AdviceFlags.setPrintShaparak(true);
                if (printState == 3) {
                    AppPreferences.getInstance().setPrinterNoPaper(true);
                }
                bitmap.recycle();

                if (receipt != null)
                    receipt.recycle();

                closePrinter();
            }

            @Override
            public void onFinish() {
                AdviceFlags.setPrintShaparak(false);

                printEnd();
                bitmap.recycle();

                if (receipt != null)
                    receipt.recycle();

                closePrinter();
            }

            @Override
            public void onStart() {
            }
        });

    }

    /**
     * Prints base information: a title, the serial number in Persian digits, today's date, and a
     * barcode of the serial number drawn with its top-left corner at x 50, y 92. No shaparak_pna
     * bitmap is queued here.
     */
    public void printSupervisorInfo() {
        AppLogger.debug("", "doPrintSupervisorInfo");
        openPrinter();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDensity = Application.getContext().getResources().getDisplayMetrics().densityDpi;
        options.inTargetDensity = Application.getContext().getResources().getDisplayMetrics().densityDpi;
        Bitmap bitmap = Bitmap.createBitmap(paperWidth, 2000, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);

        canvas.drawText(Application.getContext().getString(R.string.base_information), centerXOffset(Application.getContext().getString(R.string.base_information), headingPaint), rowHeight * 1, headingPaint);

        canvas.drawText(Application.getContext().getString(R.string.serial_fa) + ":", rightAlignX(Application.getContext().getString(R.string.serial_fa) + ":", labelPaint), rowHeight * 2, labelPaint);
        canvas.drawText(PersianUtils.toPersianDigits(DeviceInfo.getInstance().getSerialNumber()), 0, rowHeight * 2, valuePaint);

        DateModel dateModel = new DateModel();
        Calendar now = Calendar.getInstance();
        dateModel.setDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        DateInput input = CalendarConverter.convert(Application.getContext(), now);
        canvas.drawText(PersianUtils.toPersianDigits(input.getDateString()), centerXOffset(PersianUtils.toPersianDigits(input.getDateString()), labelPaint), rowHeight * 3, labelPaint);
        // rn marks the barcode row and moves to 5 only when the barcode is drawn.
        int rn = 4;
        try {
            // Any exception while building the barcode is logged, and the report prints without
            // the barcode.
            Bitmap barcodeBitmap = BarcodeUtils.createBarcodeBitmap(DeviceInfo.getInstance().getSerialNumber());
            canvas.drawBitmap(barcodeBitmap, 50, rowHeight * rn, getHeadingPaint());
            rn++;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // A fixed 275 pixels is added under the counted rows for the barcode area: 5 * 23 + 275 =
        // 390 pixels with a barcode and 4 * 23 + 275 = 367 without one.
        Bitmap receipt = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), (int) ((rn) * rowHeight) + 275);
        printerManager.addPrintLine(new BitmapPrintLine(receipt));

        AdviceFlags.setPrintShaparak(true);
        printerManager.beginPrint(new POIPrinterManager.IPrinterListener() {
            @Override
            public void onError(int i, String s) {
                int printState = getPrintState();
                if (printState != 0)
                    AdviceFlags.setPrintShaparak(true);
                if (printState == 3) {
                    AppPreferences.getInstance().setPrinterNoPaper(true);
                }
                bitmap.recycle();

                if (receipt != null)
                    receipt.recycle();

                closePrinter();
            }

            @Override
            public void onFinish() {
                AdviceFlags.setPrintShaparak(false);

                printEnd();
                bitmap.recycle();

                if (receipt != null)
                    receipt.recycle();
                closePrinter();
            }

            @Override
            public void onStart() {
            }

        });

    }

    /**
     * Prints the main receipt right after a transaction: store header, title and date, the
     * optional unique code, the masked card, terminal and reference, type-specific rows and, on
     * success, a framed result line with the amount. rn tracks the row as a float, so some steps
     * are 1.2 or 0.5 rows. onFinish reports 0 and starts printAfterAmount, which then starts
     * printEnd. The caller's bitmap passes along that chain.
     */
    public void printTrToAmountNew(boolean isSuccess, boolean residFlag, PaymentMessage message, int transactionType, String number, String tranId, String billId,
                                   String billNo, String serial, String chargeCode, String mobile, Bitmap bitmap, int operatorType, boolean installmentUrlFlag, PrintCallback callback) {
        AppLogger.log(this, "doPrintTrToAmountNew isSuccess = " + isSuccess, "PrintManager");
        openPrinter();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDensity = Application.getContext().getResources().getDisplayMetrics().densityDpi;
        options.inTargetDensity = Application.getContext().getResources().getDisplayMetrics().densityDpi;
        // Decoded on every call and recycled in both callbacks. It is queued first when the flag
        // is still set from an unfinished print, or when the position preference is 2.
        Bitmap resisBitmap = BitmapFactory.decodeResource(Application.getContext().getResources(), R.drawable.shaparak_pna, options);
        if (AdviceFlags.isPrintShaparak() || AppPreferences.getInstance().getShaparakPosition() == 2) {
            AppLogger.debug(this, "print shaparak in first");
            printerManager.addPrintLine(new BitmapPrintLine(resisBitmap));
        }
        Bitmap bitmap2 = Bitmap.createBitmap(paperWidth, 2000, Bitmap.Config.ARGB_8888);
        bitmap2.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap2);

        // Store name (right-aligned) and phone (at x 0) share row 1. Neither has a null fallback,
        // so a null store name throws when it is measured.
        canvas.drawText(AppPreferences.getInstance().getStoryName(-1), rightAlignX(AppPreferences.getInstance().getStoryName(-1), labelPaint), rowHeight * 1, labelPaint);
        canvas.drawText(PersianUtils.toPersianDigits(AppPreferences.getInstance().getStoryPhone(-1)), 0, rowHeight * 1, labelPaint);

        // Type 1002 shows only the transaction title; every other type appends the resid text
        // chosen by residFlag.
        if (transactionType == 1002)
            canvas.drawText(TransactionChecks.getTransactionTitle(transactionType, mobile), rightAlignX(TransactionChecks.getTransactionTitle(transactionType, mobile), labelPaint), rowHeight * 2, labelPaint);
        else
            canvas.drawText(TransactionChecks.getTransactionTitle(transactionType, mobile) + "/" + TransactionChecks.getResidText(residFlag), rightAlignX(TransactionChecks.getTransactionTitle(transactionType, mobile) + "/" + TransactionChecks.getResidText(residFlag), labelPaint), rowHeight * 2, labelPaint);

        // Date and time share row 2 with the title and are built from the message's getRrn() and
        // getAuthCode().
        canvas.drawText(HexUtil.formatMonthDay(message.getRrn()) + " - " + HexUtil.formatTime(message.getAuthCode()), 0, rowHeight * 2, valuePaint);
        // rn starts at 3. The unique code, when present, uses row 3 and moves the card row to 4.
        float rn = 3;
        String uniqueCode = AppPreferences.getInstance().getUniqueCode();
        if (uniqueCode != null && !uniqueCode.isEmpty()) {
            canvas.drawText(Application.getContext().getString(R.string.yekta_code), rightAlignX(Application.getContext().getString(R.string.yekta_code), labelPaint), rowHeight * 3, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits(uniqueCode), 0, rowHeight * 3, valuePaint);
            rn++;
        }

        // The card text is the part of number before the first "="; without an "=", the whole
        // string is used. It needs at least six characters and is masked as the first six, six
        // asterisks and the last four.
        String card = number.split("=")[0];
        canvas.drawText(PaymentCodes.getBankName(card.substring(0, 6)), rightAlignX(PaymentCodes.getBankName(card.substring(0, 6)), labelPaint), rowHeight * rn, labelPaint);
        canvas.drawText(PersianUtils.toPersianDigits(card.substring(0, 6) + "******" + card.substring(card.length() - 4)), 0, rowHeight * rn, valuePaint);
        rn++;

        // With a non-null currency, the row shows the terminal id and the currency joined by "/".
        // Otherwise it shows the terminal id alone under a shorter label.
        if (message.getCurrency() != null) {
            canvas.drawText(Application.getContext().getString(R.string.refrence) + "/" + Application.getContext().getString(R.string.terminal), rightAlignX(Application.getContext().getString(R.string.refrence) + "/" + Application.getContext().getString(R.string.terminal), labelPaint), rowHeight * rn, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(-1) != null ? AppPreferences.getInstance().getTerminalId(-1) : "-") + "/" + PersianUtils.toPersianDigits(message.getCurrency()), 0, rowHeight * rn, valuePaint);
        } else {
            canvas.drawText(Application.getContext().getString(R.string.terminal), rightAlignX(Application.getContext().getString(R.string.terminal), labelPaint), rowHeight * rn, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(-1) != null ? AppPreferences.getInstance().getTerminalId(-1) : "-"), 0, rowHeight * rn, valuePaint);
        }
        rn++;

        // Type 1004 adds two rows: billId under bill_id and tranId under payment_id.
        if (transactionType == 1004) {
            canvas.drawText(Application.getContext().getString(R.string.bill_id) + ":", rightAlignX(Application.getContext().getString(R.string.bill_id) + ":", labelPaint), rowHeight * rn, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits(billId), 0, rowHeight * rn, valuePaint);
            rn++;

            canvas.drawText(Application.getContext().getString(R.string.payment_id) + ":", rightAlignX(Application.getContext().getString(R.string.payment_id) + ":", labelPaint), rowHeight * rn, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits(tranId), 0, rowHeight * rn, valuePaint);
            rn++;
        }

        // The charge rows print only for type 1003 with residFlag true and both serial and code
        // present.
        if (transactionType == 1003 && serial != null && chargeCode != null && residFlag) {
            canvas.drawText(Application.getContext().getString(R.string.charge_serial) + ":", rightAlignX(Application.getContext().getString(R.string.charge_serial) + ":", labelPaint), rowHeight * rn, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits(serial), 0, rowHeight * rn, valuePaint);
            rn++;

            canvas.drawText(Application.getContext().getString(R.string.charge_code) + ":", rightAlignX(Application.getContext().getString(R.string.charge_code) + ":", labelPaint), rowHeight * rn, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits(chargeCode), 0, rowHeight * rn, valuePaint);
            rn++;

            // The charge code is drawn a second time as raw text, right-aligned, with "PIN:" at x
            // 0. The 1.2 step that follows leaves 0.2 rows (4.6 pixels) of extra space.
            canvas.drawText(chargeCode, rightAlignX(chargeCode, labelPaint), rowHeight * rn, labelPaint);
            canvas.drawText("PIN:", 0, rowHeight * rn, labelPaint);
            rn += 1.2;
        }

        // Mobile and operator name share a row when operatorType is not -1; a 1.2-row step follows
        // it as well.
        if (transactionType == 1003 && mobile != null && residFlag && operatorType != -1) {
            canvas.drawText(Application.getContext().getString(R.string.phone_number) + "/" + Application.getContext().getString(R.string.operator), rightAlignX(Application.getContext().getString(R.string.phone_number) + "/" + Application.getContext().getString(R.string.operator), labelPaint), rowHeight * rn, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits(mobile) + "/" + TransactionChecks.getOperatorName(operatorType), 0, rowHeight * rn, valuePaint);
            rn += 1.2;
        }

        // TextUtils.isEmpty also returns true for null, so this row needs a non-empty bill number.
        if (billNo != null && !TextUtils.isEmpty(billNo)) {
            canvas.drawText(Application.getContext().getString(R.string.bill_no), rightAlignX(Application.getContext().getString(R.string.bill_no), labelPaint), rowHeight * rn, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits(billNo), 0, rowHeight * rn, valuePaint);
            rn++;
        }

        if (isSuccess) {
            rn += 0.3;
            canvas.drawLine(0, (float) (rn * rowHeight - 18), 400, (float) (rn * rowHeight - 18 + 2), headingPaint);
            rn += 0.2;

            if (transactionType == 1001 || transactionType == 1013) {
                canvas.drawText(PaymentCodes.getResponseMessage(message.getProcessCode()), rightAlignX(PaymentCodes.getResponseMessage(message.getProcessCode()), boldTitlePaint), rn * rowHeight, boldTitlePaint);
                // The amount is taken from message.getRequestId(), parsed as a long and grouped by
                // formatNumber. A non-numeric value throws NumberFormatException.
                canvas.drawText(PersianUtils.toPersianDigits(PersianUtils.formatNumber(Long.parseLong(message.getRequestId()) + "")) + " " +
                        Application.getContext().getString(R.string.rial), 0, rn * rowHeight, boldTitlePaint);
            } else if (transactionType == 1002) {
                // For type 1002, the two values from parseAmounts are printed after a divider:
                // getStartTime() under real_balance and getEndTime() under removable_balance, 1.5
                // rows apart.
                TimeRange balance = IsoMessageBuilder2.parseAmounts(message.getAmountValue());
                canvas.drawText(PaymentCodes.getResponseMessage(message.getProcessCode()), centerXOffset(PaymentCodes.getResponseMessage(message.getProcessCode()), boldTitlePaint), rn * rowHeight, boldTitlePaint);
                rn++;

                canvas.drawLine(0, (float) (rn * rowHeight - 12), 400, (float) (rn * rowHeight - 12 + 2), headingPaint);
                rn += 0.5;
                canvas.drawText(Application.getContext().getString(R.string.real_balance), rightAlignX(Application.getContext().getString(R.string.real_balance), smallPaint), rn * rowHeight, smallPaint);
                canvas.drawText(PersianUtils.toPersianDigits(PersianUtils.formatNumber(balance.getStartTime() + "")) + " " + Application.getContext().getString(R.string.rial), 0, rn * rowHeight, boldTitlePaint);
                rn++;
                rn += 0.5;
                canvas.drawText(Application.getContext().getString(R.string.removable_balance), rightAlignX(Application.getContext().getString(R.string.removable_balance), smallPaint), rn * rowHeight, smallPaint);
                canvas.drawText(PersianUtils.toPersianDigits(PersianUtils.formatNumber(balance.getEndTime() + "")) + " " + Application.getContext().getString(R.string.rial), 0, rn * rowHeight, boldTitlePaint);
            } else if (transactionType == 1004) {
                canvas.drawText(PaymentCodes.getResponseMessage(message.getProcessCode()), rightAlignX(PaymentCodes.getResponseMessage(message.getProcessCode()), boldTitlePaint), rn * rowHeight, boldTitlePaint);
                canvas.drawText(PersianUtils.toPersianDigits(PersianUtils.formatNumber(Long.parseLong(message.getRequestId()) + "")) + " " +
                        Application.getContext().getString(R.string.rial), 0, rn * rowHeight, boldTitlePaint);
            } else if (transactionType == 1003) {
                canvas.drawText(PaymentCodes.getResponseMessage(message.getProcessCode()), rightAlignX(PaymentCodes.getResponseMessage(message.getProcessCode()), boldTitlePaint), rn * rowHeight, boldTitlePaint);
                canvas.drawText(PersianUtils.toPersianDigits(PersianUtils.formatNumber(Long.parseLong(message.getRequestId()) + "")) + " " +
                        Application.getContext().getString(R.string.rial), 0, rn * rowHeight, boldTitlePaint);
            }
            // After the result line, rn moves 1.1 rows and a closing divider is drawn 18 pixels
            // above that position.
            rn++;
            rn += 0.1;
            canvas.drawLine(0, (float) (rn * rowHeight - 18), 400, (float) (rn * rowHeight - 18 + 2), headingPaint);
        }
        // Half a row of bottom margin is added in every case before cropping.
        rn += 0.5;
        AppLogger.debug(this.getClass().getCanonicalName(), "doPrintTrToAmountNew count is : " + rn);


        // The crop height is (int)(rn * 23), adjusted by receipt kind: minus 23 when residFlag is
        // true and installmentUrlFlag is false, unchanged when both are true, and plus 8 when
        // residFlag is false. Example with rn at 9.5: the base of 218 pixels becomes 195, 218 or
        // 226.
        Bitmap receipt = Bitmap.createBitmap(bitmap2, 0, 0, bitmap2.getWidth(), (int) (rn * rowHeight) - (residFlag ? (installmentUrlFlag ? 0 : 23) : -8));

        printerManager.addPrintLine(new BitmapPrintLine(receipt));

        AdviceFlags.setPrintShaparak(true);
        printerManager.beginPrint(new POIPrinterManager.IPrinterListener() {
            @Override
            public void onError(int i, String s) {
                // The error code goes to the callback first, then cleanup and close follow;
                // printAfterAmount is not started on error.
                callback.onPrintResult(i);

                int printState = getPrintState();
                if (printState != 0)
                    AdviceFlags.setPrintShaparak(true);
                if (printState == 3) {
                    AppPreferences.getInstance().setPrinterNoPaper(true);
                }
                bitmap2.recycle();
                if (resisBitmap != null)
                    resisBitmap.recycle();

                if (receipt != null)
                    receipt.recycle();

                closePrinter();
            }

            @Override
            public void onFinish() {
                callback.onPrintResult(0);

                AdviceFlags.setPrintShaparak(false);
                // onFinish does not close the printer. printAfterAmount receives serial as its
                // chargeSerial argument along with the caller's bitmap, and its own chain ends in
                // printEnd, which closes the printer.
                printAfterAmount(isSuccess, residFlag, message, transactionType, serial, chargeCode, bitmap, operatorType);
                bitmap2.recycle();
                if (resisBitmap != null)
                    resisBitmap.recycle();

                if (receipt != null)
                    receipt.recycle();
            }

            @Override
            public void onStart() {
            }
        });
    }

    /**
     * Same receipt as printTrToAmountNew, with added rows for bargNo, the kalabarg credit and the
     * total. requestId and amountValue are parsed before any row is drawn, so a non-numeric value
     * stops the print before anything is queued except the optional header bitmap.
     */
    public void printTrToAmountNewSplit(boolean isSuccess, boolean residFlag, PaymentMessage message, int transactionType, String number, String tranId, String billId,
                                        String billNo, String bargNo, String serial, String chargeCode, String mobile, Bitmap bitmap, int operatorType, boolean installmentUrlFlag, PrintCallback callback) {
        AppLogger.log(this, "doPrintTrToAmountNew isSuccess = " + isSuccess, "PrintManager");
        openPrinter();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDensity = Application.getContext().getResources().getDisplayMetrics().densityDpi;
        options.inTargetDensity = Application.getContext().getResources().getDisplayMetrics().densityDpi;
        Bitmap resisBitmap = BitmapFactory.decodeResource(Application.getContext().getResources(), R.drawable.shaparak_pna, options);
        if (AdviceFlags.isPrintShaparak() || AppPreferences.getInstance().getShaparakPosition() == 2) {
            AppLogger.debug(this, "print shaparak in first");
            printerManager.addPrintLine(new BitmapPrintLine(resisBitmap));
        }
        Bitmap bitmap2 = Bitmap.createBitmap(paperWidth, 2000, Bitmap.Config.ARGB_8888);
        bitmap2.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap2);

        canvas.drawText(AppPreferences.getInstance().getStoryName(-1), rightAlignX(AppPreferences.getInstance().getStoryName(-1), labelPaint), rowHeight * 1, labelPaint);
        canvas.drawText(PersianUtils.toPersianDigits(AppPreferences.getInstance().getStoryPhone(-1)), 0, rowHeight * 1, labelPaint);

        if (transactionType == 1002)
            canvas.drawText(TransactionChecks.getTransactionTitle(transactionType, mobile), rightAlignX(TransactionChecks.getTransactionTitle(transactionType, mobile), labelPaint), rowHeight * 2, labelPaint);
        else
            canvas.drawText(TransactionChecks.getTransactionTitle(transactionType, mobile) + "/" + TransactionChecks.getResidText(residFlag), rightAlignX(TransactionChecks.getTransactionTitle(transactionType, mobile) + "/" + TransactionChecks.getResidText(residFlag), labelPaint), rowHeight * 2, labelPaint);

        canvas.drawText(HexUtil.formatMonthDay(message.getRrn()) + " - " + HexUtil.formatTime(message.getAuthCode()), 0, rowHeight * 2, valuePaint);
        float rn = 3;
        String uniqueCode = AppPreferences.getInstance().getUniqueCode();
        if (uniqueCode != null && !uniqueCode.isEmpty()) {
            canvas.drawText(Application.getContext().getString(R.string.yekta_code), rightAlignX(Application.getContext().getString(R.string.yekta_code), labelPaint), rowHeight * 3, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits(uniqueCode), 0, rowHeight * 3, valuePaint);
            rn++;
        }

        // Card handling matches printTrToAmountNew: text before the first "=", at least six
        // characters, and six asterisks in the mask.
        String card = number.split("=")[0];
        canvas.drawText(PaymentCodes.getBankName(card.substring(0, 6)), rightAlignX(PaymentCodes.getBankName(card.substring(0, 6)), labelPaint), rowHeight * rn, labelPaint);
        canvas.drawText(PersianUtils.toPersianDigits(card.substring(0, 6) + "******" + card.substring(card.length() - 4)), 0, rowHeight * rn, valuePaint);
        rn++;

        if (message.getCurrency() != null) {
            canvas.drawText(Application.getContext().getString(R.string.refrence) + "/" + Application.getContext().getString(R.string.terminal), rightAlignX(Application.getContext().getString(R.string.refrence) + "/" + Application.getContext().getString(R.string.terminal), labelPaint), rowHeight * rn, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(-1) != null ? AppPreferences.getInstance().getTerminalId(-1) : "-") + "/" + PersianUtils.toPersianDigits(message.getCurrency()), 0, rowHeight * rn, valuePaint);
        } else {
            canvas.drawText(Application.getContext().getString(R.string.terminal), rightAlignX(Application.getContext().getString(R.string.terminal), labelPaint), rowHeight * rn, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(-1) != null ? AppPreferences.getInstance().getTerminalId(-1) : "-"), 0, rowHeight * rn, valuePaint);
        }
        rn++;

        // Both values are parsed as longs, so the difference has no decimal part. Example:
        // requestId "2000" and amountValue "500" give "1500". Both
        // values are parsed on every call, before any check. A null or non-integer value throws
        // NumberFormatException.
        String KalaBargCredit = String.valueOf(Long.parseLong(message.getRequestId()) - Long.parseLong(message.amountValue));
        // Reads the amountValue field directly and parses it as a long, with the same
        // NumberFormatException rule as the line above.
        String CurrencyAmount = String.valueOf(Long.parseLong(message.amountValue));

        // bargNo prints under kala_barg_code only when it is non-null and non-empty.
        if (bargNo != null && !bargNo.isEmpty()) {
            canvas.drawText(Application.getContext().getString(R.string.kala_barg_code), rightAlignX(Application.getContext().getString(R.string.kala_barg_code), labelPaint), rowHeight * rn, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits(bargNo), 0, rowHeight * rn, valuePaint);
            rn++;
        }

        // The kalabarg_credit row shows the parsed amountValue, and the total_amount row shows
        // getRequestId() as given. With the values in the comment above, these rows read 500 and
        // 2000, while a success result for type 1001 or 1013 prints the 1500 difference.
        canvas.drawText(Application.getContext().getString(R.string.kalabarg_credit), rightAlignX(Application.getContext().getString(R.string.kalabarg_credit), labelPaint), rowHeight * rn, labelPaint);
        canvas.drawText(PersianUtils.toPersianDigits(PersianUtils.formatNumber(CurrencyAmount + "")) + " " + Application.getContext().getString(R.string.rial), 0, rowHeight * rn, valuePaint);
        rn++;

        canvas.drawText(Application.getContext().getString(R.string.total_amount), rightAlignX(Application.getContext().getString(R.string.total_amount), labelPaint), rowHeight * rn, labelPaint);
        // Here the rial string is inside the toPersianDigits call, unlike the credit row above,
        // and the total is formatted from the raw string without parsing.
        canvas.drawText(PersianUtils.toPersianDigits(PersianUtils.formatNumber(message.getRequestId()) + " " + Application.getContext().getString(R.string.rial)), 0, rowHeight * rn, valuePaint);
        rn++;

        if (transactionType == 1004) {
            canvas.drawText(Application.getContext().getString(R.string.bill_id) + ":", rightAlignX(Application.getContext().getString(R.string.bill_id) + ":", labelPaint), rowHeight * rn, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits(billId), 0, rowHeight * rn, valuePaint);
            rn++;

            canvas.drawText(Application.getContext().getString(R.string.payment_id) + ":", rightAlignX(Application.getContext().getString(R.string.payment_id) + ":", labelPaint), rowHeight * rn, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits(tranId), 0, rowHeight * rn, valuePaint);
            rn++;
        }

        if (transactionType == 1003 && serial != null && chargeCode != null && residFlag) {
            canvas.drawText(Application.getContext().getString(R.string.charge_serial) + ":", rightAlignX(Application.getContext().getString(R.string.charge_serial) + ":", labelPaint), rowHeight * rn, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits(serial), 0, rowHeight * rn, valuePaint);
            rn++;

            canvas.drawText(Application.getContext().getString(R.string.charge_code) + ":", rightAlignX(Application.getContext().getString(R.string.charge_code) + ":", labelPaint), rowHeight * rn, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits(chargeCode), 0, rowHeight * rn, valuePaint);
            rn++;

            canvas.drawText(chargeCode, rightAlignX(chargeCode, labelPaint), rowHeight * rn, labelPaint);
            canvas.drawText("PIN:", 0, rowHeight * rn, labelPaint);
            rn += 1.2;
        }

        if (transactionType == 1003 && mobile != null && residFlag && operatorType != -1) {
            canvas.drawText(Application.getContext().getString(R.string.phone_number) + "/" + Application.getContext().getString(R.string.operator), rightAlignX(Application.getContext().getString(R.string.phone_number) + "/" + Application.getContext().getString(R.string.operator), labelPaint), rowHeight * rn, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits(mobile) + "/" + TransactionChecks.getOperatorName(operatorType), 0, rowHeight * rn, valuePaint);
            rn += 1.2;
        }

        if (billNo != null && !TextUtils.isEmpty(billNo)) {
            canvas.drawText(Application.getContext().getString(R.string.bill_no), rightAlignX(Application.getContext().getString(R.string.bill_no), labelPaint), rowHeight * rn, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits(billNo), 0, rowHeight * rn, valuePaint);
            rn++;
        }

        // Result block as in printTrToAmountNew, except that types 1001 and 1013 print the
        // computed difference instead of requestId.
        if (isSuccess) {
            rn += 0.3;
            canvas.drawLine(0, (float) (rn * rowHeight - 18), 400, (float) (rn * rowHeight - 18 + 2), headingPaint);
            rn += 0.2;

            if (transactionType == 1001 || transactionType == 1013) {
                canvas.drawText(PaymentCodes.getResponseMessage(message.getProcessCode()), rightAlignX(PaymentCodes.getResponseMessage(message.getProcessCode()), boldTitlePaint), rn * rowHeight, boldTitlePaint);
                canvas.drawText(PersianUtils.toPersianDigits(PersianUtils.formatNumber(KalaBargCredit + "")) + " " +
                        Application.getContext().getString(R.string.rial), 0, rn * rowHeight, boldTitlePaint);
            } else if (transactionType == 1002) {
                TimeRange balance = IsoMessageBuilder2.parseAmounts(message.getAmountValue());
                canvas.drawText(PaymentCodes.getResponseMessage(message.getProcessCode()), centerXOffset(PaymentCodes.getResponseMessage(message.getProcessCode()), boldTitlePaint), rn * rowHeight, boldTitlePaint);
                rn++;

                canvas.drawLine(0, (float) (rn * rowHeight - 12), 400, (float) (rn * rowHeight - 12 + 2), headingPaint);
                rn += 0.5;
                canvas.drawText(Application.getContext().getString(R.string.real_balance), rightAlignX(Application.getContext().getString(R.string.real_balance), smallPaint), rn * rowHeight, smallPaint);
                canvas.drawText(PersianUtils.toPersianDigits(PersianUtils.formatNumber(balance.getStartTime() + "")) + " " + Application.getContext().getString(R.string.rial), 0, rn * rowHeight, boldTitlePaint);
                rn++;
                rn += 0.5;
                canvas.drawText(Application.getContext().getString(R.string.removable_balance), rightAlignX(Application.getContext().getString(R.string.removable_balance), smallPaint), rn * rowHeight, smallPaint);
                canvas.drawText(PersianUtils.toPersianDigits(PersianUtils.formatNumber(balance.getEndTime() + "")) + " " + Application.getContext().getString(R.string.rial), 0, rn * rowHeight, boldTitlePaint);
            } else if (transactionType == 1004) {
                canvas.drawText(PaymentCodes.getResponseMessage(message.getProcessCode()), rightAlignX(PaymentCodes.getResponseMessage(message.getProcessCode()), boldTitlePaint), rn * rowHeight, boldTitlePaint);
                canvas.drawText(PersianUtils.toPersianDigits(PersianUtils.formatNumber(Long.parseLong(message.getRequestId()) + "")) + " " +
                        Application.getContext().getString(R.string.rial), 0, rn * rowHeight, boldTitlePaint);
            } else if (transactionType == 1003) {
                canvas.drawText(PaymentCodes.getResponseMessage(message.getProcessCode()), rightAlignX(PaymentCodes.getResponseMessage(message.getProcessCode()), boldTitlePaint), rn * rowHeight, boldTitlePaint);
                canvas.drawText(PersianUtils.toPersianDigits(PersianUtils.formatNumber(Long.parseLong(message.getRequestId()) + "")) + " " +
                        Application.getContext().getString(R.string.rial), 0, rn * rowHeight, boldTitlePaint);
            }
            rn++;
            rn += 0.1;
            canvas.drawLine(0, (float) (rn * rowHeight - 18), 400, (float) (rn * rowHeight - 18 + 2), headingPaint);
        }
        rn += 0.5;
        AppLogger.debug(this.getClass().getCanonicalName(), "doPrintTrToAmountNew count is : " + rn);


        // Same crop rule as printTrToAmountNew: minus 23 for residFlag without installmentUrlFlag,
        // no change with it, and plus 8 without residFlag.
        Bitmap receipt = Bitmap.createBitmap(bitmap2, 0, 0, bitmap2.getWidth(), (int) (rn * rowHeight) - (residFlag ? (installmentUrlFlag ? 0 : 23) : -8));

        printerManager.addPrintLine(new BitmapPrintLine(receipt));

        AdviceFlags.setPrintShaparak(true);
        printerManager.beginPrint(new POIPrinterManager.IPrinterListener() {
            @Override
            public void onError(int i, String s) {
                callback.onPrintResult(i);

                int printState = getPrintState();
                if (printState != 0)
                    AdviceFlags.setPrintShaparak(true);
                if (printState == 3) {
                    AppPreferences.getInstance().setPrinterNoPaper(true);
                }
                bitmap2.recycle();
                if (resisBitmap != null)
                    resisBitmap.recycle();

                if (receipt != null)
                    receipt.recycle();

                closePrinter();
            }

            @Override
            public void onFinish() {
                callback.onPrintResult(0);

                AdviceFlags.setPrintShaparak(false);
                // Chains to printAfterAmount just as printTrToAmountNew does; bargNo and the
                // credit values are not passed on.
                printAfterAmount(isSuccess, residFlag, message, transactionType, serial, chargeCode, bitmap, operatorType);
                bitmap2.recycle();
                if (resisBitmap != null)
                    resisBitmap.recycle();

                if (receipt != null)
                    receipt.recycle();
            }

            @Override
            public void onStart() {
            }
        });
    }

    /**
     * Reprints a stored transaction from its ReportRow. The title always uses the resid text for
     * true, date and time come from the stored values, and the merchant and terminal ids are read
     * for the row's switch id. Success ("00" in any case) adds the result block with the stored
     * amount. onFinish reports 0, starts printMainAfterDb with the same row, bitmap and
     * operatorType, then closes the printer.
     */
    public void printTrToAmountNewDb(ReportRow row, Bitmap bitmap, int operatorType, PrintCallback callback) {
        int transactionType = PaymentCodes.getProcessCode(row.getProcessCode());
        boolean isSuccess = row.getResponseCode().equalsIgnoreCase("00");

        AppLogger.log(this, "doPrintTrToAmountNewDb - isSuccess : " + isSuccess, "PrintManager");
        openPrinter();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDensity = Application.getContext().getResources().getDisplayMetrics().densityDpi;
        options.inTargetDensity = Application.getContext().getResources().getDisplayMetrics().densityDpi;
        Bitmap resisBitmap = BitmapFactory.decodeResource(Application.getContext().getResources(), R.drawable.shaparak_pna, options);
        if (AdviceFlags.isPrintShaparak() || AppPreferences.getInstance().getShaparakPosition() == 2)
            printerManager.addPrintLine(new BitmapPrintLine(resisBitmap));
        Bitmap bitmap2 = Bitmap.createBitmap(paperWidth, 2000, Bitmap.Config.ARGB_8888);
        bitmap2.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap2);

        canvas.drawText(AppPreferences.getInstance().getStoryName(-1), rightAlignX(AppPreferences.getInstance().getStoryName(-1), labelPaint), rowHeight * 1, labelPaint);
        canvas.drawText(PersianUtils.toPersianDigits(AppPreferences.getInstance().getStoryPhone(-1)), 0, rowHeight * 1, labelPaint);

        if (transactionType == 1002)
            canvas.drawText(TransactionChecks.getTransactionTitle(transactionType, row.getMobile()), rightAlignX(TransactionChecks.getTransactionTitle(transactionType, row.getMobile()), labelPaint), rowHeight * 2, labelPaint);
        else
            canvas.drawText(TransactionChecks.getTransactionTitle(transactionType, row.getMobile()) + "/" + TransactionChecks.getResidText(true), rightAlignX(TransactionChecks.getTransactionTitle(transactionType, row.getMobile()) + "/" + TransactionChecks.getResidText(true), labelPaint), rowHeight * 2, labelPaint);

        canvas.drawText(HexUtil.formatFullDate(row.getDate()) + " - " + HexUtil.formatTime(row.getTime()), 0, rowHeight * 2, labelPaint);
        canvas.drawText(Application.getContext().getString(R.string.merchant) + "/" + Application.getContext().getString(R.string.terminal), rightAlignX(Application.getContext().getString(R.string.merchant) + "/" + Application.getContext().getString(R.string.terminal), labelPaint), rowHeight * 3, labelPaint);
        // getSwitchId() is parsed with Integer.parseInt, so a null or non-numeric switch id throws
        // NumberFormatException.
        canvas.drawText(PersianUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(Integer.parseInt(row.getSwitchId()))) + "/" + PersianUtils.toPersianDigits(AppPreferences.getInstance().getMerchantId(Integer.parseInt(row.getSwitchId()))), 0, rowHeight * 3, valuePaint);

        // The card is masked as the first six characters, six asterisks and the last four, and is
        // fixed on row 4. It needs at least six characters.
        String card = row.getCardNumber();
        canvas.drawText(PaymentCodes.getBankName(card.substring(0, 6)), rightAlignX(PaymentCodes.getBankName(card.substring(0, 6)), labelPaint), rowHeight * 4, labelPaint);
        canvas.drawText(PersianUtils.toPersianDigits(card.substring(0, 6) + "******" + card.substring(card.length() - 4)), 0, rowHeight * 4, valuePaint);
        if (row.getReference() != null) {
            canvas.drawText(Application.getContext().getString(R.string.refrence) + "/" + Application.getContext().getString(R.string.terminal), rightAlignX(Application.getContext().getString(R.string.refrence) + "/" + Application.getContext().getString(R.string.terminal), labelPaint), rowHeight * 5, labelPaint);
            // This row reads the terminal id with index -1, not with the row's switch id used on
            // row 3.
            canvas.drawText(PersianUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(-1) != null ? AppPreferences.getInstance().getTerminalId(-1) : "-") + "/" + PersianUtils.toPersianDigits(row.getReference()), 0, rowHeight * 5, valuePaint);
        } else {
            canvas.drawText(Application.getContext().getString(R.string.terminal), rightAlignX(Application.getContext().getString(R.string.terminal), labelPaint), rowHeight * 5, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(-1) != null ? AppPreferences.getInstance().getTerminalId(-1) : "-"), 0, rowHeight * 5, valuePaint);
        }

        // rn starts at 6 because rows 1 to 5 are fixed in this layout.
        float rn = 6;
        if (transactionType == 1004) {
            canvas.drawText(Application.getContext().getString(R.string.bill_id) + ":", rightAlignX(Application.getContext().getString(R.string.bill_id) + ":", labelPaint), rowHeight * rn, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits(row.getBillId()), 0, rowHeight * rn, valuePaint);
            rn++;

            canvas.drawText(Application.getContext().getString(R.string.payment_id) + ":", rightAlignX(Application.getContext().getString(R.string.payment_id) + ":", labelPaint), rowHeight * rn, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits(row.getPaymentId()), 0, rowHeight * rn, valuePaint);
            rn++;
        }

        // The charge block first skips a row, leaving an empty row above the serial, and it ends
        // with a full-row step rather than the 1.2 step used in the live receipt.
        if (transactionType == 1003 && row.getChargeSerial() != null && row.getChargeCode() != null) {
            rn++;
            canvas.drawText(Application.getContext().getString(R.string.charge_serial) + ":", rightAlignX(Application.getContext().getString(R.string.charge_serial) + ":", labelPaint), rowHeight * rn, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits(row.getChargeSerial()), 0, rowHeight * rn, valuePaint);
            rn++;

            canvas.drawText(Application.getContext().getString(R.string.charge_code) + ":", rightAlignX(Application.getContext().getString(R.string.charge_code) + ":", labelPaint), rowHeight * rn, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits(row.getChargeCode()), 0, rowHeight * rn, valuePaint);
            rn++;

            canvas.drawText(row.getChargeCode(), rightAlignX(row.getChargeCode(), labelPaint), rowHeight * rn, labelPaint);
            canvas.drawText("PIN:", 0, rowHeight * rn, labelPaint);
            rn++;
        }

        if (transactionType == 1003 && row.getMobile() != null && operatorType != -1) {
            canvas.drawText(Application.getContext().getString(R.string.phone_number) + "/" + Application.getContext().getString(R.string.operator), rightAlignX(Application.getContext().getString(R.string.phone_number) + "/" + Application.getContext().getString(R.string.operator), labelPaint), rowHeight * rn, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits(row.getMobile()) + "/" + TransactionChecks.getOperatorName(operatorType), 0, rowHeight * rn, valuePaint);
            rn++;
        }

        if (row.getBillNo() != null && !TextUtils.isEmpty(row.getBillNo())) {
            canvas.drawText(Application.getContext().getString(R.string.bill_no) + ":", rightAlignX(Application.getContext().getString(R.string.bill_no) + ":", labelPaint), rowHeight * rn, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits(row.getBillNo()), 0, rowHeight * rn, valuePaint);
            rn++;
        }

        // Result block: a divider 18 pixels above the current row, the amount 0.2 rows lower, then
        // 1.1 rows and a second divider 20 pixels higher, then 1.1 more rows. Example for type
        // 1001 with rn at 6: dividers at y 120 and y 147.9, the amount at y 142.6, and the crop is
        // (int)(8.4 * 23) = 193 pixels.
        if (isSuccess) {
            canvas.drawLine(0, (float) (rn * rowHeight - 18), 400, (float) (rn * rowHeight - 18 + 2), boldTitlePaint);
            rn += 0.2;
            canvas.drawText(PaymentCodes.getResponseMessage(row.getResponseCode()), rightAlignX(PaymentCodes.getResponseMessage(row.getResponseCode()), boldTitlePaint), rn * rowHeight, boldTitlePaint);
            // All four type branches print the same parsed amount; any other type prints the
            // response message without an amount.
            if (transactionType == 1001 || transactionType == 1013) {
                canvas.drawText(PersianUtils.toPersianDigits(PersianUtils.formatNumber(Long.parseLong(row.getAmount()) + "")) + " " + Application.getContext().getString(R.string.rial), 0, rn * rowHeight, boldTitlePaint);
            } else if (transactionType == 1002) {
                canvas.drawText(PersianUtils.toPersianDigits(PersianUtils.formatNumber(Long.parseLong(row.getAmount()) + "")) + " " + Application.getContext().getString(R.string.rial), 0, rn * rowHeight, boldTitlePaint);
            } else if (transactionType == 1004) {
                canvas.drawText(PersianUtils.toPersianDigits(PersianUtils.formatNumber(Long.parseLong(row.getAmount()) + "")) + " " + Application.getContext().getString(R.string.rial), 0, rn * rowHeight, boldTitlePaint);
            } else if (transactionType == 1003) {
                canvas.drawText(PersianUtils.toPersianDigits(PersianUtils.formatNumber(Long.parseLong(row.getAmount()) + "")) + " " + Application.getContext().getString(R.string.rial), 0, rn * rowHeight, boldTitlePaint);
            }
            rn++;
            rn += 0.1;
            canvas.drawLine(0, (float) (rn * rowHeight - 20), 400, (float) (rn * rowHeight - 20 + 2), headingPaint);
            rn += 0.1;
            rn++;
        }

        // The crop is (int)(rn * 23) with no extra margin, so it ends at the baseline of the next
        // unused row.
        Bitmap receipt = Bitmap.createBitmap(bitmap2, 0, 0, bitmap2.getWidth(), (int) (rn * rowHeight));
        printerManager.addPrintLine(new BitmapPrintLine(receipt));

        AdviceFlags.setPrintShaparak(true);
        printerManager.beginPrint(new POIPrinterManager.IPrinterListener() {
            @Override
            public void onError(int i, String s) {
                callback.onPrintResult(i);

                int printState = getPrintState();
                if (printState != 0)
                    AdviceFlags.setPrintShaparak(true);
                if (printState == 3)
                    AppPreferences.getInstance().setPrinterNoPaper(true);
                bitmap2.recycle();
                if (resisBitmap != null)
                    resisBitmap.recycle();

                if (receipt != null)
                    receipt.recycle();

                closePrinter();
            }

            @Override
            public void onFinish() {
                callback.onPrintResult(0);

                AdviceFlags.setPrintShaparak(false);
                // printMainAfterDb is started before this method's closePrinter call, and it
                // reopens the printer itself.
                printMainAfterDb(row, bitmap, operatorType);
                bitmap2.recycle();
                if (resisBitmap != null)
                    resisBitmap.recycle();

                if (receipt != null)
                    receipt.recycle();

                closePrinter();
            }

            @Override
            public void onStart() {
            }

        });
    }

    /**
     * Hands a batch print to ReceiptPrintTask with the shared printer manager and the given
     * filters. This method opens nothing and leaves the print flag unchanged.
     */
    public void startPrintTask(int residType, int transactionType, long startDate, long toDate, int maxTrans) {
        new ReceiptPrintTask(residType, transactionType, startDate, toDate, printerManager
                , maxTrans).execute();
    }

    /**
     * Prints a repeat copy of a stored transaction, marked with the again_invoice string for every
     * type except 1002. Beyond the rows of printTrToAmountNewDb, it adds an optional account row,
     * kala barg code and credit rows for type 1013, and a failure line when the response code is
     * not "00". onFinish reports 0 and starts printEnd.
     */
    public void printWithTENew(ReportRow row, int transactionType, PrintCallback callback) {

        AppLogger.log(this, "doPrintWithTENew", "PrintManager");

        // Logs the key stored fields joined by "-" before printing, so the log shows what the copy
        // was built from.
        AppLogger.log(this, row.getAmount() + "-" + row.getDate() + "-" + row.getProcessCode() + "-" + row.getResponseCode() + "-" + row.getReference() + "-" + row.getTime() + "-" + row.getStan() + "-" + row.getTraceNumber(), "PrintManager");

        openPrinter();

        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDensity = Application.getContext().getResources().getDisplayMetrics().densityDpi;
        options.inTargetDensity = Application.getContext().getResources().getDisplayMetrics().densityDpi;
        Bitmap resisBitmap = BitmapFactory.decodeResource(Application.getContext().getResources(), R.drawable.shaparak_pna, options);
        if (AdviceFlags.isPrintShaparak() || AppPreferences.getInstance().getShaparakPosition() == 2)
            printerManager.addPrintLine(new BitmapPrintLine(resisBitmap));

        Bitmap bitmap2 = Bitmap.createBitmap(paperWidth, 2000, Bitmap.Config.ARGB_8888);
        bitmap2.eraseColor(Color.WHITE);

        Canvas canvas = new Canvas(bitmap2);

        canvas.drawText(AppPreferences.getInstance().getStoryName(-1), rightAlignX(AppPreferences.getInstance().getStoryName(-1), labelPaint), rowHeight * 1, labelPaint);
        canvas.drawText(PersianUtils.toPersianDigits(AppPreferences.getInstance().getStoryPhone(-1)), 0, rowHeight * 1, labelPaint);

        if (transactionType == 1002)
            canvas.drawText(TransactionChecks.getTransactionTitle(transactionType, row.getMobile()), rightAlignX(TransactionChecks.getTransactionTitle(transactionType, row.getMobile()), labelPaint), rowHeight * 2, labelPaint);
        else
            canvas.drawText(TransactionChecks.getTransactionTitle(transactionType, row.getMobile()) + "/" + Application.getContext().getString(R.string.again_invoice), rightAlignX(TransactionChecks.getTransactionTitle(transactionType, row.getMobile()) + "/" + Application.getContext().getString(R.string.again_invoice), labelPaint), rowHeight * 2, labelPaint);
        canvas.drawText(HexUtil.formatFullDate(row.getDate()) + " - " + HexUtil.formatTime(row.getTime()), 0, rowHeight * 2, labelPaint);
        float rn = 3;
        String uniqueCode = AppPreferences.getInstance().getUniqueCode();
        if (uniqueCode != null && !uniqueCode.isEmpty()) {
            canvas.drawText(Application.getContext().getString(R.string.yekta_code), rightAlignX(Application.getContext().getString(R.string.yekta_code), labelPaint), rowHeight * 3, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits(uniqueCode), 0, rowHeight * 3, valuePaint);
            rn++;
        }

        String card = row.getCardNumber();
        canvas.drawText(PaymentCodes.getBankName(card.substring(0, 6)), rightAlignX(PaymentCodes.getBankName(card.substring(0, 6)), labelPaint), rowHeight * rn, labelPaint);
        canvas.drawText(PersianUtils.toPersianDigits(card.substring(0, 6) + "******" + card.substring(card.length() - 4)), 0, rowHeight * rn, valuePaint);
        rn++;

        if (row.getReference() != null) {
            canvas.drawText(Application.getContext().getString(R.string.refrence) + "/" + Application.getContext().getString(R.string.terminal), rightAlignX(Application.getContext().getString(R.string.refrence) + "/" + Application.getContext().getString(R.string.terminal), labelPaint), rowHeight * rn, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(-1) != null ? AppPreferences.getInstance().getTerminalId(-1) : "-") + "/" + PersianUtils.toPersianDigits(row.getReference()), 0, rowHeight * rn, valuePaint);
        } else {
            canvas.drawText(Application.getContext().getString(R.string.terminal), rightAlignX(Application.getContext().getString(R.string.terminal), labelPaint), rowHeight * rn, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(-1) != null ? AppPreferences.getInstance().getTerminalId(-1) : "-"), 0, rowHeight * rn, valuePaint);
        }
        rn++;

        // The account row prints only for a non-null, non-empty account.
        if (row.getAccount() != null && !row.getAccount().isEmpty()) {
            canvas.drawText(Application.getContext().getString(R.string.account), rightAlignX(Application.getContext().getString(R.string.account), labelPaint), rowHeight * rn, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits(row.getAccount()), 0, rowHeight * rn, valuePaint);
            rn++;
        }

        if (transactionType == 1013) {
            if (row.getKalaBargCode() != null && !row.getKalaBargCode().isEmpty()) {
                canvas.drawText(Application.getContext().getString(R.string.kala_barg_code) + ":", rightAlignX(Application.getContext().getString(R.string.kala_barg_code) + ":", labelPaint), rowHeight * rn, labelPaint);
                canvas.drawText(PersianUtils.toPersianDigits(row.getKalaBargCode()), 0, rowHeight * rn, valuePaint);
                rn++;
            }

            if (row.getKalaBargCredit() != null && !row.getKalaBargCredit().isEmpty()) {
                // The credit and total rows need a response code of exactly "00". This test is
                // case-sensitive, unlike the equalsIgnoreCase checks used elsewhere.
                if (Objects.equals(row.getResponseCode(), "00")) {
                    canvas.drawText(Application.getContext().getString(R.string.kalabarg_credit) + ":", rightAlignX(Application.getContext().getString(R.string.kalabarg_credit) + ":", labelPaint), rowHeight * rn, labelPaint);
                    canvas.drawText(PersianUtils.toPersianDigits(PersianUtils.formatNumber(Long.parseLong(row.getKalaBargCredit()) + "")) + " " + Application.getContext().getString(R.string.rial), 0, rowHeight * rn, valuePaint);
                    rn++;
                    // The total is amount plus credit computed as Integer, so each value must fit
                    // in an int or parseInt throws NumberFormatException, and a sum above
                    // 2147483647 wraps around. Example: an amount of 1500 and a credit of 500
                    // print a total of 2000.
                    Integer T_amount = Integer.parseInt(row.getAmount());
                    T_amount += Integer.parseInt(row.getKalaBargCredit());
                    canvas.drawText(Application.getContext().getString(R.string.total_amount) + ":", rightAlignX(Application.getContext().getString(R.string.total_amount) + ":", labelPaint), rowHeight * rn, labelPaint);
                    canvas.drawText(PersianUtils.toPersianDigits(PersianUtils.formatNumber(Long.parseLong(T_amount + "") + "")) + " " + Application.getContext().getString(R.string.rial), 0, rowHeight * rn, valuePaint);
                    rn++;
                }
            }
        }

        if (transactionType == 1004) {

            canvas.drawText(Application.getContext().getString(R.string.bill_id) + ":", rightAlignX(Application.getContext().getString(R.string.bill_id) + ":", labelPaint), rowHeight * rn, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits(row.getBillId()), 0, rowHeight * rn, valuePaint);
            rn++;

            canvas.drawText(Application.getContext().getString(R.string.payment_id) + ":", rightAlignX(Application.getContext().getString(R.string.payment_id) + ":", labelPaint), rowHeight * rn, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits(row.getPaymentId()), 0, rowHeight * rn, valuePaint);
            rn++;
        }

        // Type 1003 shows only the mobile number in this copy; no operator or charge rows are
        // printed.
        if (transactionType == 1003 && row.getMobile() != null) {
            canvas.drawText(Application.getContext().getString(R.string.phone_number) + ":", rightAlignX(Application.getContext().getString(R.string.phone_number), labelPaint), rowHeight * rn, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits(row.getMobile()), 0, rowHeight * rn, valuePaint);
            rn++;
        }

        if (row.getBillNo() != null && !TextUtils.isEmpty(row.getBillNo())) {
            canvas.drawText(Application.getContext().getString(R.string.bill_no) + ":", rightAlignX(Application.getContext().getString(R.string.bill_no) + ":", labelPaint), rowHeight * rn, labelPaint);
            canvas.drawText(PersianUtils.toPersianDigits(identity(row.getBillNo())), 0, rowHeight * rn, valuePaint);
            rn++;
        }

        // Same result block as printTrToAmountNewDb, except that rn moves only 1.2 rows in total
        // after the amount and no extra row follows.
        if (row.getResponseCode().equalsIgnoreCase("00")) {
            canvas.drawLine(0, (float) (rn * rowHeight - 18), 400, (float) (rn * rowHeight - 18 + 2), headingPaint);
            rn += 0.2;
            canvas.drawText(PaymentCodes.getResponseMessage(row.getResponseCode()), rightAlignX(PaymentCodes.getResponseMessage(row.getResponseCode()), boldTitlePaint), rn * rowHeight, boldTitlePaint);
            if (transactionType == 1001 || transactionType == 1013) {
                canvas.drawText(PersianUtils.toPersianDigits(PersianUtils.formatNumber(Long.parseLong(row.getAmount()) + "")) + " " + Application.getContext().getString(R.string.rial), 0, rn * rowHeight, boldTitlePaint);
            } else if (transactionType == 1002) {
                canvas.drawText(PersianUtils.toPersianDigits(PersianUtils.formatNumber(Long.parseLong(row.getAmount()) + "")) + " " + Application.getContext().getString(R.string.rial), 0, rn * rowHeight, boldTitlePaint);
            } else if (transactionType == 1004) {
                canvas.drawText(PersianUtils.toPersianDigits(PersianUtils.formatNumber(Long.parseLong(row.getAmount()) + "")) + " " + Application.getContext().getString(R.string.rial), 0, rn * rowHeight, boldTitlePaint);
            } else if (transactionType == 1003) {
                canvas.drawText(PersianUtils.toPersianDigits(PersianUtils.formatNumber(Long.parseLong(row.getAmount()) + "")) + " " + Application.getContext().getString(R.string.rial), 0, rn * rowHeight, boldTitlePaint);
            }
            rn++;

            rn += 0.1;

            canvas.drawLine(0, (float) (rn * rowHeight - 20), 400, (float) (rn * rowHeight - 20 + 2), headingPaint);
            rn += 0.1;
        }

        // Built for every row but drawn only on failure.
        String title = PaymentCodes.getResponseMessage(row.getResponseCode()) + " - " + PersianUtils.toPersianDigits(row.getResponseCode());

        // On failure, rn moves one row and the centred message is drawn 20 pixels above that row's
        // baseline.
        if (!row.getResponseCode().equalsIgnoreCase("00")) {
            rn++;
            canvas.drawText(title, centerXOffset(title, labelPaint), rowHeight * rn - 20, labelPaint);
        }

        // The crop keeps (int)(rn * 23) + 5 pixels.
        Bitmap receipt = Bitmap.createBitmap(bitmap2, 0, 0, bitmap2.getWidth(), (int) (rn * rowHeight) + 5);
        printerManager.addPrintLine(new BitmapPrintLine(receipt));

        AdviceFlags.setPrintShaparak(true);
        printerManager.beginPrint(new POIPrinterManager.IPrinterListener() {
            @Override
            public void onError(int i, String s) {
                // Unlike the other print methods, onError here saves no out-of-paper mark; it only
                // forces the flag on for a nonzero state.
                callback.onPrintResult(i);

                int printState = getPrintState();
                if (printState != 0)
                    AdviceFlags.setPrintShaparak(true);

                bitmap2.recycle();
                if (resisBitmap != null)
                    resisBitmap.recycle();

                if (receipt != null)
                    receipt.recycle();

                closePrinter();
            }

            @Override
            public void onFinish() {
                AppLogger.debug(PrintManager.this, "onFinish");
                callback.onPrintResult(0);

                AdviceFlags.setPrintShaparak(false);
                // printEnd prints the footer and closes the printer; this callback does not close
                // it directly.
                printEnd();
                bitmap2.recycle();
                if (resisBitmap != null)
                    resisBitmap.recycle();

                if (receipt != null)
                    receipt.recycle();
            }

            @Override
            public void onStart() {
            }
        });
    }

    /**
     * Returns the left x for centred text: half the paper width minus half the measured width,
     * truncated to int. A 100-pixel text gives 192 - 50 = 142. Text wider than 384 gets a negative
     * x and is clipped on both sides.
     */
    public int centerXOffset(String text,Paint paint) {
        float result = (paperWidth / 2.0f) - (measureTextWidth(text, paint) / 2.0f);
        return (int) result;
    }

    /**
     * Returns the row step so that other classes can lay out rows on the same grid.
     */
    public int getRowHeight() {
        return rowHeight;
    }

    /**
     * Opens the printer before reading its state, so a call leaves the printer open. Returns 4,
     * the code mapped to printer_not_exist, when there is no manager.
     */
    public int getPrintState() {
        openPrinter();
        if (printerManager == null)
            return 4;
        int mState = printerManager.getPrinterState();
        AppLogger.debug(this, "get print state is = " + mState);
        return mState;
    }

    /**
     * Maps state codes 0 to 4 to the printer_is_ok, printer_is_in_action, printer_temprature_is,
     * printer_out_of_paper and printer_not_exist strings.
     */
    public String getPrinterStateMessage(int printState) {
        switch (printState) {
            case 0:
                return Application.getContext().getString(R.string.printer_is_ok);
            case 1:
                return Application.getContext().getString(R.string.printer_is_in_action);
            case 2:
                return Application.getContext().getString(R.string.printer_temprature_is);
            case 3:
                return Application.getContext().getString(R.string.printer_out_of_paper);
            case 4:
                return Application.getContext().getString(R.string.printer_not_exist);
        }
        // Any code outside 0 to 4 gives an empty string.
        return "";
    }

    /**
     * Returns the left x that makes text end at the right paper edge: 384 minus the measured
     * width, truncated. A 100-pixel label gives x 284. Text wider than 384 starts at a negative x
     * and loses its left part.
     */
    public int rightAlignX(String text, Paint paint) {
        float result = 384 - measureTextWidth(text, paint);
        return (int) result;
    }

    /**
     * These getters expose the shared paints. The unique-code rows and printSupervisorInfo reach
     * them through getInstance(), which returns this same object.
     */
    public Paint getHeadingPaint() {
        return headingPaint;
    }

    public Paint getValuePaint() {
        return valuePaint;
    }

    public Paint getLabelPaint() {
        return labelPaint;
    }

}
