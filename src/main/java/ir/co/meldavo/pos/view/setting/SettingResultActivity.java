/*
 * Builds a receipt-style list for one of several request types chosen by an intent extra, and
 * prints that request when the user confirms. onCreate reads the request type and its parameters:
 * a lookup number, a report type or a date range. initViews then prepares the list, and either
 * fills it directly (device, connection or single-transaction details) or starts a loader whose
 * callback builds rows from transaction queries. Every builder replaces the shared items list and
 * then notifies the single ResultAdapter, which turns each item's type number into a view holder.
 * OnConfirm runs from the confirm button, from an Enter release, or from a retry dialog. It hands
 * the same request to PrintManager and, for report and transaction types, closes the screen.
 */
package ir.co.meldavo.pos.view.setting;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.balysv.materialripple.MaterialRippleLayout;

import adapter.DateViewHolder;
import adapter.SubTransactionViewHolder;
import adapter.SumTransactionViewHolder;
import adapter.TransactionViewHolder;

import content.ContentItem;
import content.SubTransactionItem;
import content.TableHeaderItem;
import app.transactions.ReportRow;
import app.transactions.TransactionQueries;
import app.dialogs.DialogFactory;
import app.encoding.PersianUtils;
import device.DeviceInfo;
import holders.BaseViewHolder;
import holder.EmptyViewHolder;
import holder.HeaderViewHolder;
import logging.AppLogger;
import pos.message.HexUtil;
import pos.message.PaymentCodes;
import model.DividerItem;
import model.ItemModel;
import model.SpacerItem;
import app.printing.PrintCallback;
import app.printing.PrintManager;
import receipt.ReceiptDetailRow;
import receipt.ReceiptTextRow;
import receipt.SummaryDetailRow;
import app.settings.AppPreferences;
import app.pos.transaction.TransactionChecks;
import app.pos.transaction.TransactionCodes;
import app.ui.ProgressHelper;
import version.VersionHelper;
import ui.result.DoubleLineViewHolder;
import ui.result.FourLineViewHolder;
import ui.result.SingleLineViewHolder;

import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.ASettingActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

import java.util.ArrayList;

/**
 * Activity shown inside the settings area that inherits the toolbar field and the toolbar helpers
 * from ASettingActivity. Its state is filled once in onCreate and then read by the loaders, the
 * list builders and OnConfirm.
 */
public class SettingResultActivity extends ASettingActivity {
    /**
     * The request-type codes are compared with the KEY_ACTIVITY_TYPE extra in onCreate, initViews,
     * setupToolbar and OnConfirm. A value matching none of them falls through to
     * loadTransactionDetails, which finds no transaction and shows the empty message.
     */
    private static final int REQUEST_TYPE_CHARGE = 2001;
    private static final int REQUEST_TYPE_REFRENCE = 2002;
    private static final int REQUEST_TYPE_PEYGIRI = 2003;
    private static final int REQUEST_TYPE_INVOICE = 2004;
    private static final int REQUEST_SUB_TRANSACTION_REPORT = 2005;
    private static final int REQUEST_DEVICE_SETTING_INFO = 2007;
    private static final int REQUEST_DEVICE_HARDWARE_INFO = 2008;
    private static final int REQUEST_DEVICE_SOFTWARE_INFO = 2009;
    private static final int REQUEST_DEVICE_SUMMARY_REPORT = 2015;
    private static final int REQUEST_DEVICE_DAILY_REPORT = 2016;

    /**
     * Set once in onCreate from the intent, or -1 when the extra is absent, and never changed
     * afterwards. Every branch point in this class decides its behaviour from it.
     */
    private int requestType;
    /**
     * Each of these three lookup keys is read from the intent only for its own request type and
     * stays null for every other type.
     */
    private String peygiriNumber;
    private String invoiceNumber;
    private String referenceNumber;
    /**
     * Filled by loadTransactionDetails from one of four lookups. The reprint branches of OnConfirm
     * read it directly, so they depend on the details having loaded a non-null transaction first.
     */
    private ReportRow transaction = null;
    private RecyclerView recyclerView;
    private Button confirmButton, cancelButton;
    private MaterialRippleLayout confirmLayout;
    private ImageView pageIcon;
    /**
     * Holds whichever dialog was shown last. Each new dialog replaces it, and the confirm, cancel
     * and no-paper listeners dismiss the current one through this field.
     */
    private Dialog dialog;
    private int itemStyle;
    /**
     * Passed to the query helpers, to the print tasks and to TransactionViewHolder. It is fixed at
     * 2141 for summary requests and read from the intent for the other report types. OnConfirm
     * overwrites it from the transaction's process code before a reprint.
     */
    private int reportType;
    /**
     * Bounds of the report range used by the three loaders and printed as the from and to rows.
     * Each is -1 when the intent does not carry it.
     */
    private long fromDate, toDate;
    /**
     * Backing list of the adapter. Builders assign a new list instead of clearing this one. That
     * works because ResultAdapter reads this field on every call, so a notifyDataSetChanged after
     * the reassignment shows the new rows.
     */
    private ArrayList<ItemModel> items = new ArrayList<>();
    private ResultAdapter adapter;
    private String unusedText = null;
    private boolean unusedFlag = false;
    /**
     * True only when the loaded transaction's response code equals "00", ignoring case. It decides
     * whether the amount row is shown in loadTransactionDetails.
     */
    private boolean isSuccess;

    /**
     * Used as the retry action of the printer-check dialog: it closes the dialog and runs
     * OnConfirm again, so the same print request is repeated.
     */
    View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dialog.dismiss();
            OnConfirm(null);
        }
    };
    /**
     * Second action of the printer-check dialog: it closes the dialog and the screen without
     * trying to print again.
     */
    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dialog.dismiss();
            finish();
        }
    };

    /**
     * Sub-transaction report. It lists the loader's rows grouped under a header per info title,
     * then adds a totals section from a separate summary query. The list is framed by the store
     * header rows and a closing support line.
     */
    private LoaderManager.LoaderCallbacks<Cursor> subTransactionLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The loader is created from reportType and the date range at initLoader time. These
            // fields must therefore be set before initViews starts the loader, and onCreate
            // guarantees this by assigning them first.
            return TransactionQueries.createLoaderWithResponse(Application.getAppContext(),
                    reportType, fromDate, toDate);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {

            // Each row is built with counter as both ids and a post-increment on the second id, so
            // the two ids are equal and counter moves by one. Traced: the store-name row gets
            // (0,0) without advancing, the report title also gets (0,0) and moves counter to 1,
            // and the type name gets (1,1) and moves it to 2.
            items = new ArrayList<>();
            int counter = 0;
            SettingResultActivity result = SettingResultActivity.this;


            //Story name
            ReceiptTextRow textRow = new ReceiptTextRow(counter, counter,
                    AppPreferences.getInstance().getStoryName(-1), -1, 1);
            items.add(textRow);

            ReceiptTextRow textRow0 = new ReceiptTextRow(counter, counter++,
                    result.getString(R.string.sub_transaction_report),
                    -1, 1);
            items.add(textRow0);

            textRow0 = new ReceiptTextRow(counter, counter++,
                    TransactionCodes.getTypeName(reportType),
                    -1, 1);
            items.add(textRow0);

            textRow0 = new ReceiptTextRow(counter, counter++,
                    PersianUtils.getCurrentDateTimeText(Application.getAppContext()),
                    -1, 1);
            items.add(textRow0);


            ReceiptDetailRow detailRow0 = new ReceiptDetailRow(counter,
                    counter++, result.getString(R.string.terminal_number) + ":",
                    PersianUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(-1)),
                    -1, 2);
            items.add(detailRow0);

            detailRow0 = new ReceiptDetailRow(counter,
                    counter++, result.getString(R.string.merchant_label) + ":",
                    PersianUtils.toPersianDigits(AppPreferences.getInstance().getMerchantId(-1)),
                    -1, 2);
            items.add(detailRow0);

            // The yekta row appears only when the stored code is non-null and non-empty. When it
            // is missing, every later row's id is one lower than it would otherwise be.
            String yektaCode = AppPreferences.getInstance().getUniqueCode();
            if (yektaCode != null && !yektaCode.isEmpty()) {
                detailRow0 = new ReceiptDetailRow(counter,
                        counter++, result.getString(R.string.yekta_code) + ":",
                        PersianUtils.toPersianDigits(yektaCode),
                        -1, 2);
                items.add(detailRow0);
            }

            detailRow0 = new ReceiptDetailRow(counter,
                    counter++, result.getString(R.string.from_date) + ":",
                    PersianUtils.toPersianDigits(PersianUtils.formatDate(Application.getAppContext(),
                            fromDate)),
                    -1, 2);
            items.add(detailRow0);


            detailRow0 = new ReceiptDetailRow(counter,
                    counter++, result.getString(R.string.to_date) + ":",
                    PersianUtils.toPersianDigits(PersianUtils.formatDate(Application.getAppContext(),
                            toDate)),
                    -1, 2);
            items.add(detailRow0);

            textRow0 = new ReceiptTextRow(counter,
                    counter++, result.getString(R.string.sub_transaction_header), -1, 1);
            items.add(textRow0);

            // Starts empty, so the first row opens a group unless its title is itself empty. Every
            // row's info title must be non-null, because equalsIgnoreCase is called on it.
            String holderCode = "";
            // When the loader cursor has no rows, no group headers or items are added, and the
            // list goes straight on to the totals section.
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    // Grouping depends on rows with the same title arriving next to each other,
                    // and titles are compared ignoring case. Traced: titles A, a, B, A yield
                    // header A, two items, header B, one item, then a new header A and its item.
                    ReportRow row = TransactionQueries.fromCursor(cursor);
                    // A group header is added whenever the group title changes
                    if (!row.getInfoTitle().equalsIgnoreCase(holderCode)) {
                        holderCode = row.getInfoTitle();
                        ContentItem item =
                                new ContentItem(counter++, holderCode, -1, 25001);
                        items.add(item);
                    }
                    SubTransactionItem subTransactionItem = new SubTransactionItem(counter++, row, -1, 24001);
                    items.add(subTransactionItem);
                    cursor.moveToNext();
                }
                result.adapter.notifyDataSetChanged();
                cursor.close();
            }

            // The totals come from their own query over the same range and type. Each returned row
            // adds one count-and-amount line.
            Cursor summaryCursor = TransactionQueries.querySummaryTotals(Application.getAppContext(),
                    fromDate, toDate, reportType);

            if (summaryCursor.moveToFirst()) {
                while (!summaryCursor.isAfterLast()) {
                    ReportRow row = TransactionQueries.fromCursor(summaryCursor);
                    // Columns are looked up by name, so the summary query must return columns
                    // named count and totalAmount; getColumnIndexOrThrow throws
                    // IllegalArgumentException otherwise. Both values are kept as strings, and
                    // only the amount goes through formatNumber before the Persian-digit
                    // conversion.
                    String count = summaryCursor.getString(summaryCursor.getColumnIndexOrThrow("count"));
                    String totalAmount = summaryCursor.getString(summaryCursor.getColumnIndexOrThrow("totalAmount"));
                    AppLogger.info(this, "Count is:" + count + " Amount is:" + totalAmount);
                    SummaryDetailRow summaryDetailRow =
                            new SummaryDetailRow(counter, counter++,
                                    result.getString(R.string.count)
                                            + TransactionCodes.getTypeName(reportType) + ":", PersianUtils.toPersianDigits(count),
                                    result.getString(R.string.majmo) + ":",
                                    PersianUtils.toPersianDigits(PersianUtils.formatNumber(totalAmount)),
                                    -1, 4);
                    items.add(summaryDetailRow);
                    summaryCursor.moveToNext();
                }
                result.adapter.notifyDataSetChanged();
                summaryCursor.close();
            } else {

                // When the totals query returns no rows, a single line with zero count and zero
                // amount is added, so the report always ends with a totals line.
                SummaryDetailRow summaryDetailRow =
                        new SummaryDetailRow(counter, counter++,
                                result.getString(R.string.count)
                                        + TransactionCodes.getTypeName(reportType) + ":", PersianUtils.toPersianDigits("0"),
                                result.getString(R.string.majmo) + ":",
                                PersianUtils.toPersianDigits(PersianUtils.formatNumber("0")),
                                -1, 4);
                items.add(summaryDetailRow);
            }

            // Closing line made of the pna_name text and the stored support phone. It reuses the
            // current counter value as its id without advancing it.
            ReceiptTextRow texRow3 = new ReceiptTextRow(counter, counter,
                    Application.getAppContext().getString(R.string.pna_name)
                            + " / " + PersianUtils.toPersianDigits(
                            AppPreferences.getInstance().getSupportPhone()),
                    -1, 1);
            items.add(texRow3);

            adapter.notifyDataSetChanged();

            items.size();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    };

    /**
     * Transaction summary built in up to two sections, one for switch type 0 and one for switch
     * type 1. Each section appears only when its readiness check passes and its switch query
     * returns rows. A section tallies its rows into four fixed buckets and then appends totals
     * from the summary query for that switch.
     */
    private LoaderManager.LoaderCallbacks<Cursor> summaryLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return TransactionQueries.createLoaderWithResponse(Application.getAppContext(),
                    reportType, fromDate, toDate);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {

            items = new ArrayList<>();
            int counter;
            SettingResultActivity result = SettingResultActivity.this;


            // The count is taken before the readiness check because it also decides, at the end,
            // whether the empty-report message is shown.
            Cursor irancellCursor = TransactionQueries.querySwitchTransactions(Application.getAppContext(),
                    reportType, fromDate, toDate, 0);
            int irancellCount = irancellCursor.getCount();
            // When this switch has rows but isIrancellReady is false, the section is skipped and
            // counter restarts at 0. Because the count is still positive, the empty-report message
            // is not added either.
            if (TransactionChecks.isIrancellReady() && irancellCount > 0) {
                // Counts are int and amounts are long, so totals can grow past the int range. Each
                // row's amount must parse as a long, or NumberFormatException ends the callback
                // before the list is complete.
                int kharidCount = 0, kalaBargCount = 0, chargeCount = 0, qabzCount = 0;
                long kharidAmount = 0, kalaBargAmount = 0, chargeAmount = 0, qabzAmount = 0;
                //Story name
                ReceiptTextRow textRow = new ReceiptTextRow(0, 0,
                        AppPreferences.getInstance().getStoryName(0), -1, 1);
                items.add(textRow);

                ReceiptTextRow textRow0 = new ReceiptTextRow(0, 0,
                        result.getString(R.string.sum_transaction_report),
                        -1, 1);
                items.add(textRow0);

                counter = 1;
                ReceiptDetailRow detailRow0 = new ReceiptDetailRow(counter,
                        counter++, result.getString(R.string.terminal_number) + ":",
                        PersianUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(0)),
                        -1, 2);
                items.add(detailRow0);

                detailRow0 = new ReceiptDetailRow(counter,
                        counter++, result.getString(R.string.merchant_label) + ":",
                        PersianUtils.toPersianDigits(AppPreferences.getInstance().getMerchantId(0)),
                        -1, 2);
                items.add(detailRow0);

                String yektaCode = AppPreferences.getInstance().getUniqueCode();
                if (yektaCode != null && !yektaCode.isEmpty()) {
                    detailRow0 = new ReceiptDetailRow(counter,
                            counter++, result.getString(R.string.yekta_code) + ":",
                            PersianUtils.toPersianDigits(yektaCode),
                            -1, 2);
                    items.add(detailRow0);
                }

                detailRow0 = new ReceiptDetailRow(counter,
                        counter++, result.getString(R.string.from_date) + ":",
                        PersianUtils.toPersianDigits(PersianUtils.formatDate(Application.getAppContext(),
                                fromDate)),
                        -1, 2);
                items.add(detailRow0);

                detailRow0 = new ReceiptDetailRow(counter,
                        counter++, result.getString(R.string.to_date) + ":",
                        PersianUtils.toPersianDigits(PersianUtils.formatDate(Application.getAppContext(),
                                toDate)),
                        -1, 2);
                items.add(detailRow0);

                // The table header and its rows share one id
                TableHeaderItem headerItem = new TableHeaderItem(counter,
                        result.getString(R.string.type), result.getString(R.string.count),
                        result.getString(R.string.amount_rial), -1, 24002);
                items.add(headerItem);

                if (irancellCursor.moveToFirst()) {
                    while (!irancellCursor.isAfterLast()) {
                        ReportRow row = TransactionQueries.fromCursor(irancellCursor);

                        // Only rows whose switch type is "0" are tallied, even if the cursor
                        // returns others. Any process code not listed is skipped and adds to no
                        // total.
                        if (row.getSwitchType().equals(String.valueOf(0))) {
                            // Worked example: switch-0 rows with code "000000" and amount "1500",
                            // code "180000" and amount "2000", and an unlisted code with amount
                            // "700". Result: kharid shows 1 and 1500, charge shows 1 and 2000, the
                            // third row adds to no bucket, and kala_barg and qabz show 0 and 0.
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
                                default:
                                    break;
                            }
                        }
                        irancellCursor.moveToNext();
                    }
                    irancellCursor.close();
                }


                // The four bucket rows are always added in the fixed order kharid, kala_barg,
                // charge, qabz, even when a bucket is zero. Counter is not advanced here, so they
                // share the header row's id.
                TableHeaderItem contentItem = new TableHeaderItem(counter,
                        Application.getAppContext().getString(R.string.kharid),
                        PersianUtils.toPersianDigits(String.valueOf(kharidCount)),
                        PersianUtils.toPersianDigits(PersianUtils.formatNumber(kharidAmount + "")),
                        -1, 24002);
                items.add(contentItem);

                contentItem = new TableHeaderItem(counter,
                        Application.getAppContext().getString(R.string.kala_barg),
                        PersianUtils.toPersianDigits(String.valueOf(kalaBargCount)),
                        PersianUtils.toPersianDigits(PersianUtils.formatNumber(kalaBargAmount + "")),
                        -1, 24002);
                items.add(contentItem);

                contentItem = new TableHeaderItem(counter,
                        Application.getAppContext().getString(R.string.charge),
                        PersianUtils.toPersianDigits(String.valueOf(chargeCount)),
                        PersianUtils.toPersianDigits(PersianUtils.formatNumber(chargeAmount + "")),
                        -1, 24002);
                items.add(contentItem);

                contentItem = new TableHeaderItem(counter,
                        Application.getAppContext().getString(R.string.qabz),
                        PersianUtils.toPersianDigits(String.valueOf(qabzCount)),
                        PersianUtils.toPersianDigits(PersianUtils.formatNumber(qabzAmount + "")),
                        -1, 24002);
                items.add(contentItem);

                // Totals for this section come from the switch-0 summary query and are labelled
                // with total_amount.
                Cursor summaryCursor = TransactionQueries.querySummaryBySwitch(Application.getAppContext(),
                        fromDate, toDate, reportType, 0);

                if (summaryCursor.moveToFirst()) {
                    while (!summaryCursor.isAfterLast()) {
                        ReportRow row = TransactionQueries.fromCursor(summaryCursor);
                        String count = summaryCursor.getString(summaryCursor.getColumnIndexOrThrow("count"));
                        String totalAmount = summaryCursor.getString(summaryCursor.getColumnIndexOrThrow("totalAmount"));
                        AppLogger.info(this, "Count is:" + count + " Amount is:" + totalAmount);
                        SummaryDetailRow summaryDetailRow =
                                new SummaryDetailRow(counter, counter++,
                                        result.getString(R.string.count)
                                                + TransactionCodes.getTypeName(reportType) + ":", PersianUtils.toPersianDigits(count),
                                        result.getString(R.string.total_amount) + ":",
                                        PersianUtils.toPersianDigits(PersianUtils.formatNumber(totalAmount)),
                                        -1, 4);
                        items.add(summaryDetailRow);
                        summaryCursor.moveToNext();
                    }
                    result.adapter.notifyDataSetChanged();
                    summaryCursor.close();
                } else {

                    // Fallback used when the switch-0 summary query returns nothing: one line with
                    // a zero count and a zero amount.
                    SummaryDetailRow summaryDetailRow =
                            new SummaryDetailRow(counter, counter++,
                                    result.getString(R.string.count)
                                            + TransactionCodes.getTypeName(reportType) + ":", PersianUtils.toPersianDigits("0"),
                                    result.getString(R.string.total_amount) + ":",
                                    PersianUtils.toPersianDigits(PersianUtils.formatNumber("0")),
                                    -1, 4);
                    items.add(summaryDetailRow);
                }
            } else {
                counter = 0;
            }
            // Closes the switch-0 cursor on every path, including when the section was skipped and
            // the cursor was never moved.
            irancellCursor.close();
            Cursor hamrahCursor = TransactionQueries.querySwitchTransactions(Application.getAppContext(),
                    reportType, fromDate, toDate, 1);
            int hamrahCount = hamrahCursor.getCount();

            // The switch-1 section follows the same steps as the switch-0 section, using its own
            // readiness check and switch value 1. Counter carries on from wherever the first
            // section stopped, so its ids follow the earlier ones.
            if (TransactionChecks.isHamrahReady() && hamrahCount > 0) {
                int kharidCount = 0, kalaBargCount = 0, chargeCount = 0, qabzCount = 0;
                long kharidAmount = 0, kalaBargAmount = 0, chargeAmount = 0, qabzAmount = 0;
                // Store name for this section is read with argument 1, and the row keeps the fixed
                // id 0 like the first section's header.
                ReceiptTextRow textRow = new ReceiptTextRow(0, 0,
                        AppPreferences.getInstance().getStoryName(1), -1, 1);
                items.add(textRow);

                ReceiptTextRow textRow0 = new ReceiptTextRow(counter, counter++,
                        result.getString(R.string.sum_transaction_report),
                        -1, 1);
                items.add(textRow0);

                ReceiptDetailRow detailRow0 = new ReceiptDetailRow(counter,
                        counter++, result.getString(R.string.terminal_number) + ":",
                        PersianUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(-1)),
                        -1, 2);
                items.add(detailRow0);

                detailRow0 = new ReceiptDetailRow(counter,
                        counter++, result.getString(R.string.merchant_label) + ":",
                        PersianUtils.toPersianDigits(AppPreferences.getInstance().getMerchantId(-1)),
                        -1, 2);
                items.add(detailRow0);

                String yektaCode = AppPreferences.getInstance().getUniqueCode();
                if (yektaCode != null && !yektaCode.isEmpty()) {
                    detailRow0 = new ReceiptDetailRow(counter,
                            counter++, result.getString(R.string.yekta_code) + ":",
                            PersianUtils.toPersianDigits(yektaCode),
                            -1, 2);
                    items.add(detailRow0);
                }

                detailRow0 = new ReceiptDetailRow(counter,
                        counter++, result.getString(R.string.from_date) + ":",
                        PersianUtils.toPersianDigits(PersianUtils.formatDate(Application.getAppContext(),
                                fromDate)),
                        -1, 2);
                items.add(detailRow0);

                detailRow0 = new ReceiptDetailRow(counter,
                        counter++, result.getString(R.string.to_date) + ":",
                        PersianUtils.toPersianDigits(PersianUtils.formatDate(Application.getAppContext(),
                                toDate)),
                        -1, 2);
                items.add(detailRow0);

                TableHeaderItem headerItem = new TableHeaderItem(counter,
                        result.getString(R.string.type), result.getString(R.string.count),
                        result.getString(R.string.amount_rial), -1, 24002);
                items.add(headerItem);

                if (hamrahCursor.moveToFirst()) {
                    while (!hamrahCursor.isAfterLast()) {
                        ReportRow row = TransactionQueries.fromCursor(hamrahCursor);
                        // Only rows whose switch type is the string "1" are tallied. The cases are
                        // listed in a different order from the switch-0 section but map the same
                        // codes to the same buckets.
                        if (row.getSwitchType().equals(String.valueOf(1))) {
                            switch (row.getProcessCode()) {

                                case "000000":
                                    kharidCount++;
                                    kharidAmount += Long.parseLong(row.getAmount());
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
                                case "690002":
                                    kalaBargCount++;
                                    kalaBargAmount += Long.parseLong(row.getAmount());
                                    break;
                                default:
                                    break;
                            }
                        }
                        hamrahCursor.moveToNext();
                    }
                    hamrahCursor.close();
                }


                // Same four bucket rows as the first section, in the same order, all sharing the
                // table header's id.
                TableHeaderItem contentItem = new TableHeaderItem(counter,
                        Application.getAppContext().getString(R.string.kharid),
                        PersianUtils.toPersianDigits(String.valueOf(kharidCount)),
                        PersianUtils.toPersianDigits(PersianUtils.formatNumber(kharidAmount + "")),
                        -1, 24002);
                items.add(contentItem);

                contentItem = new TableHeaderItem(counter,
                        Application.getAppContext().getString(R.string.kala_barg),
                        PersianUtils.toPersianDigits(String.valueOf(kalaBargCount)),
                        PersianUtils.toPersianDigits(PersianUtils.formatNumber(kalaBargAmount + "")),
                        -1, 24002);
                items.add(contentItem);

                contentItem = new TableHeaderItem(counter,
                        Application.getAppContext().getString(R.string.charge),
                        PersianUtils.toPersianDigits(String.valueOf(chargeCount)),
                        PersianUtils.toPersianDigits(PersianUtils.formatNumber(chargeAmount + "")),
                        -1, 24002);
                items.add(contentItem);

                contentItem = new TableHeaderItem(counter,
                        Application.getAppContext().getString(R.string.qabz),
                        PersianUtils.toPersianDigits(String.valueOf(qabzCount)),
                        PersianUtils.toPersianDigits(PersianUtils.formatNumber(qabzAmount + "")),
                        -1, 24002);
                items.add(contentItem);

                // Totals for the switch-1 section come from the summary query run with switch
                // value 1.
                Cursor hamrahSummaryCursor = TransactionQueries.querySummaryBySwitch(Application.getAppContext(),
                        fromDate, toDate, reportType, 1);

                if (hamrahSummaryCursor.moveToFirst()) {
                    while (!hamrahSummaryCursor.isAfterLast()) {
                        ReportRow row = TransactionQueries.fromCursor(hamrahSummaryCursor);
                        String count = hamrahSummaryCursor.getString(hamrahSummaryCursor.getColumnIndexOrThrow("count"));
                        String totalAmount = hamrahSummaryCursor.getString(hamrahSummaryCursor.getColumnIndexOrThrow("totalAmount"));
                        AppLogger.info(this, "Count is:" + count + " Amount is:" + totalAmount);
                        SummaryDetailRow summaryDetailRow =
                                new SummaryDetailRow(counter, counter++,
                                        result.getString(R.string.count)
                                                + TransactionCodes.getTypeName(reportType) + ":", PersianUtils.toPersianDigits(count),
                                        result.getString(R.string.total_amount) + ":",
                                        PersianUtils.toPersianDigits(PersianUtils.formatNumber(totalAmount)),
                                        -1, 4);
                        items.add(summaryDetailRow);
                        hamrahSummaryCursor.moveToNext();
                    }
                    result.adapter.notifyDataSetChanged();
                    hamrahSummaryCursor.close();
                } else {

                    // Zero fallback used when the switch-1 summary query returns no rows.
                    SummaryDetailRow summaryDetailRow =
                            new SummaryDetailRow(counter, counter++,
                                    result.getString(R.string.count)
                                            + TransactionCodes.getTypeName(reportType) + ":", PersianUtils.toPersianDigits("0"),
                                    result.getString(R.string.total_amount) + ":",
                                    PersianUtils.toPersianDigits(PersianUtils.formatNumber("0")),
                                    -1, 4);
                    items.add(summaryDetailRow);

                }

                // The support line is added only at the end of the switch-1 section, so a report
                // with only switch-0 data ends at its totals line.
                ReceiptTextRow texRow3 = new ReceiptTextRow(counter, counter++,
                        Application.getAppContext().getString(R.string.pna_name)
                                + " / " + PersianUtils.toPersianDigits(
                                AppPreferences.getInstance().getSupportPhone()),
                        -1, 1);
                items.add(texRow3);

                adapter.notifyDataSetChanged();
            }


            hamrahCursor.close();
            // Runs only when neither switch query returned rows. It adds the no-transaction
            // message, then disables the confirm button and gives it the bg_btn4 background so
            // nothing can be printed.
            if (irancellCount <= 0 && hamrahCount <= 0) {
                ReceiptTextRow texRow3 = new ReceiptTextRow(counter, counter,
                        Application.getAppContext().getString(R.string.no_exist_transaction),
                        -1, 1);
                items.add(texRow3);

                confirmButton.setEnabled(false);
                confirmButton.setBackgroundResource(R.drawable.bg_btn4);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    };
    /**
     * Daily report that lists every transaction individually, per switch type, with each section
     * followed by its totals. A spacer closes the switch-0 section, and the support line closes
     * the switch-1 section.
     */
    private LoaderManager.LoaderCallbacks<Cursor> dailyLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return TransactionQueries.createLoaderWithResponse(Application.getAppContext(),
                    reportType, fromDate, toDate);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {

            items = new ArrayList<>();
            int counter;
            SettingResultActivity result = SettingResultActivity.this;


            ReceiptDetailRow detailRow0;
            ReceiptTextRow textRow0;
            ReceiptTextRow textRow;

            // The count is kept for the final empty-report check, just as in the summary loader.
            Cursor irancellCursor = TransactionQueries.querySwitchTransactions(Application.getAppContext(),
                    reportType, fromDate, toDate, 0);
            int irancellCount = irancellCursor.getCount();

            if (TransactionChecks.isIrancellReady() && irancellCount > 0) {
                // Counter starts at 0 here. Each header row below advances it by one: report
                // title, current date-time, terminal id for switch 0, the optional yekta code,
                // then a divider.
                counter = 0;

                textRow = new ReceiptTextRow(counter, counter++,
                        result.getString(R.string.dayli_report), -1, 1);
                items.add(textRow);

                detailRow0 = new ReceiptDetailRow(counter,
                        counter++, result.getString(R.string.date) + ":",
                        PersianUtils.getCurrentDateTimeText(Application.getAppContext()),
                        -1, 2);
                items.add(detailRow0);

                detailRow0 = new ReceiptDetailRow(counter,
                        counter++, result.getString(R.string.terminal_number) + ":",
                        PersianUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(0)),
                        -1, 2);
                items.add(detailRow0);

                String yektaCode = AppPreferences.getInstance().getUniqueCode();
                if (yektaCode != null && !yektaCode.isEmpty()) {
                    detailRow0 = new ReceiptDetailRow(counter,
                            counter++, result.getString(R.string.yekta_code) + ":",
                            PersianUtils.toPersianDigits(yektaCode),
                            -1, 2);
                    items.add(detailRow0);
                }
                DividerItem dividerItem = new DividerItem(counter, counter++,
                        -1, 2);
                items.add(dividerItem);


                // Each transaction expands into seven items: a title from its process code,
                // date-time, card number labelled with its bank, peygiri number, reference number,
                // amount, and a divider. Three transactions therefore add 21 items and move
                // counter by 21.
                if (irancellCursor.moveToFirst()) {
                    while (!irancellCursor.isAfterLast()) {
                        ReportRow row = TransactionQueries.fromCursor(irancellCursor);
                        ReceiptTextRow typeItem = new ReceiptTextRow(counter,
                                counter++, TransactionCodes.getCodeTitle(row.getProcessCode()),
                                -1, 1);
                        items.add(typeItem);

                        ReceiptDetailRow dateItem = new ReceiptDetailRow(counter,
                                counter++,
                                result.getString(R.string.date) + ":",
                                PersianUtils.toPersianDigits(PersianUtils.formatDateTime(Application.getAppContext(),
                                        Long.parseLong(row.getDateTime()))),
                                -1, 2);
                        items.add(dateItem);

                        detailRow0 = new ReceiptDetailRow(counter,
                                counter++,
                                PaymentCodes.getBankName(row.getCardNumber().substring(0, 6)) + ":",
                                PersianUtils.toPersianDigits(row.getCardNumber()),
                                -1, 2);
                        items.add(detailRow0);

                        detailRow0 = new ReceiptDetailRow(counter,
                                counter++,
                                result.getString(R.string.peygiri_num) + ":",
                                PersianUtils.toPersianDigits(row.getPeygiriNumber()),
                                -1, 2);
                        items.add(detailRow0);

                        detailRow0 = new ReceiptDetailRow(counter,
                                counter++,
                                result.getString(R.string.refrence_num) + ":",
                                PersianUtils.toPersianDigits(row.getReferenceNumber()),
                                -1, 2);
                        items.add(detailRow0);

                        detailRow0 = new ReceiptDetailRow(counter,
                                counter++,
                                result.getString(R.string.amount) + ":",
                                PersianUtils.toPersianDigits(PersianUtils.formatNumber(Integer.parseInt(row.getAmount()) +
                                        "")) + result.getString(R.string.rial),
                                -1, 2);
                        items.add(detailRow0);

                        dividerItem = new DividerItem(counter, counter++,
                                -1, 2);
                        items.add(dividerItem);

                        irancellCursor.moveToNext();
                    }
                    result.adapter.notifyDataSetChanged();
                    irancellCursor.close();
                }


                // Totals for switch 0 come from the per-switch summary query and are labelled with
                // majmo. When it returns no rows, a zero line is used instead.
                Cursor summaryCursor = TransactionQueries.querySummaryBySwitch(Application.getAppContext(),
                        fromDate, toDate, reportType, 0);

                if (summaryCursor.moveToFirst()) {
                    while (!summaryCursor.isAfterLast()) {
                        ReportRow row = TransactionQueries.fromCursor(summaryCursor);
                        String count = summaryCursor.getString(summaryCursor.getColumnIndexOrThrow("count"));
                        String totalAmount = summaryCursor.getString(summaryCursor.getColumnIndexOrThrow("totalAmount"));
                        AppLogger.info(this, "Count is:" + count + " Amount is:" + totalAmount);
                        SummaryDetailRow summaryDetailRow =
                                new SummaryDetailRow(counter, counter++,
                                        result.getString(R.string.count)
                                                + TransactionCodes.getTypeName(reportType) + ":", PersianUtils.toPersianDigits(count),
                                        result.getString(R.string.majmo) + ":",
                                        PersianUtils.toPersianDigits(PersianUtils.formatNumber(totalAmount)),
                                        -1, 4);
                        items.add(summaryDetailRow);
                        summaryCursor.moveToNext();
                    }
                    result.adapter.notifyDataSetChanged();
                    summaryCursor.close();
                } else {

                    SummaryDetailRow summaryDetailRow =
                            new SummaryDetailRow(counter, counter++,
                                    result.getString(R.string.count)
                                            + TransactionCodes.getTypeName(reportType) + ":", PersianUtils.toPersianDigits("0"),
                                    result.getString(R.string.majmo) + ":",
                                    PersianUtils.toPersianDigits(PersianUtils.formatNumber("0")),
                                    -1, 4);
                    items.add(summaryDetailRow);
                }

                // The spacer separates the switch-0 block from whatever follows it. It is added
                // only when that block was built.
                SpacerItem spacer = new SpacerItem(counter, counter++,
                        -1, 4);
                items.add(spacer);
            } else {
                // When the switch-0 section is skipped, switch-1 ids start again from 0.
                counter = 0;
            }
            irancellCursor.close();
            Cursor hamrahCursor = TransactionQueries.querySwitchTransactions(Application.getAppContext(),
                    reportType, fromDate, toDate, 1);
            int hamrahCount = hamrahCursor.getCount();

            // The switch-1 block repeats the same header, per-transaction items and totals as the
            // switch-0 block, using switch value 1 for the terminal id and the queries.
            if (TransactionChecks.isHamrahReady() && hamrahCount > 0) {
                textRow = new ReceiptTextRow(counter, counter++,
                        result.getString(R.string.dayli_report), -1, 1);
                items.add(textRow);

                detailRow0 = new ReceiptDetailRow(counter,
                        counter++, result.getString(R.string.date) + ":",
                        PersianUtils.getCurrentDateTimeText(Application.getAppContext()),
                        -1, 2);
                items.add(detailRow0);

                detailRow0 = new ReceiptDetailRow(counter,
                        counter++, result.getString(R.string.terminal_number) + ":",
                        PersianUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(1)),
                        -1, 2);
                items.add(detailRow0);

                String yektaCode = AppPreferences.getInstance().getUniqueCode();
                if (yektaCode != null && !yektaCode.isEmpty()) {
                    detailRow0 = new ReceiptDetailRow(counter,
                            counter++, result.getString(R.string.yekta_code) + ":",
                            PersianUtils.toPersianDigits(yektaCode),
                            -1, 2);
                    items.add(detailRow0);
                }
                DividerItem dividerItem = new DividerItem(counter, counter++,
                        -1, 2);
                items.add(dividerItem);


                if (hamrahCursor.moveToFirst()) {
                    while (!hamrahCursor.isAfterLast()) {
                        ReportRow row = TransactionQueries.fromCursor(hamrahCursor);
                        ReceiptTextRow typeItem = new ReceiptTextRow(counter,
                                counter++, TransactionCodes.getCodeTitle(row.getProcessCode()),
                                -1, 1);
                        items.add(typeItem);

                        ReceiptDetailRow dateItem = new ReceiptDetailRow(counter,
                                counter++,
                                result.getString(R.string.date) + ":",
                                PersianUtils.toPersianDigits(PersianUtils.formatDateTime(Application.getAppContext(),
                                        Long.parseLong(row.getDateTime()))),
                                -1, 2);
                        items.add(dateItem);

                        detailRow0 = new ReceiptDetailRow(counter,
                                counter++,
                                PaymentCodes.getBankName(row.getCardNumber().substring(0, 6)) + ":",
                                PersianUtils.toPersianDigits(row.getCardNumber()),
                                -1, 2);
                        items.add(detailRow0);

                        detailRow0 = new ReceiptDetailRow(counter,
                                counter++,
                                result.getString(R.string.peygiri_num) + ":",
                                PersianUtils.toPersianDigits(row.getPeygiriNumber()),
                                -1, 2);
                        items.add(detailRow0);

                        detailRow0 = new ReceiptDetailRow(counter,
                                counter++,
                                result.getString(R.string.refrence_num) + ":",
                                PersianUtils.toPersianDigits(row.getReferenceNumber()),
                                -1, 2);
                        items.add(detailRow0);

                        detailRow0 = new ReceiptDetailRow(counter,
                                counter++,
                                result.getString(R.string.amount) + ":",
                                PersianUtils.toPersianDigits(PersianUtils.formatNumber(Integer.parseInt(row.getAmount()) +
                                        "")) + result.getString(R.string.rial),
                                -1, 2);
                        items.add(detailRow0);

                        dividerItem = new DividerItem(counter, counter++,
                                -1, 2);
                        items.add(dividerItem);

                        hamrahCursor.moveToNext();
                    }
                    result.adapter.notifyDataSetChanged();
                    hamrahCursor.close();
                }
                Cursor hamrahSummaryCursor = TransactionQueries.querySummaryBySwitch(Application.getAppContext(),
                        fromDate, toDate, reportType, 1);

                if (hamrahSummaryCursor.moveToFirst()) {
                    while (!hamrahSummaryCursor.isAfterLast()) {
                        ReportRow row = TransactionQueries.fromCursor(hamrahSummaryCursor);
                        String count = hamrahSummaryCursor.getString(hamrahSummaryCursor.getColumnIndexOrThrow("count"));
                        String totalAmount = hamrahSummaryCursor.getString(hamrahSummaryCursor.getColumnIndexOrThrow("totalAmount"));
                        AppLogger.info(this, "Count is:" + count + " Amount is:" + totalAmount);
                        SummaryDetailRow summaryDetailRow =
                                new SummaryDetailRow(counter, counter++,
                                        result.getString(R.string.count)
                                                + TransactionCodes.getTypeName(reportType) + ":", PersianUtils.toPersianDigits(count),
                                        result.getString(R.string.majmo) + ":",
                                        PersianUtils.toPersianDigits(PersianUtils.formatNumber(totalAmount)),
                                        -1, 4);
                        items.add(summaryDetailRow);
                        hamrahSummaryCursor.moveToNext();
                    }
                    result.adapter.notifyDataSetChanged();
                    hamrahSummaryCursor.close();
                } else {

                    SummaryDetailRow summaryDetailRow =
                            new SummaryDetailRow(counter, counter++,
                                    result.getString(R.string.count)
                                            + TransactionCodes.getTypeName(reportType) + ":", PersianUtils.toPersianDigits("0"),
                                    result.getString(R.string.majmo) + ":",
                                    PersianUtils.toPersianDigits(PersianUtils.formatNumber("0")),
                                    -1, 4);
                    items.add(summaryDetailRow);
                }

                // The support line closes the switch-1 block only.
                textRow0 = new ReceiptTextRow(counter, counter++,
                        Application.getAppContext().getString(R.string.pna_name)
                                + " / " + PersianUtils.toPersianDigits(
                                AppPreferences.getInstance().getSupportPhone()),
                        -1, 1);
                items.add(textRow0);
            }


            hamrahCursor.close();
            // Runs only when both switch queries were empty: it shows the message and disables
            // printing, as the summary loader does.
            if (irancellCount <= 0 && hamrahCount <= 0) {
                textRow0 = new ReceiptTextRow(counter, counter,
                        Application.getAppContext().getString(R.string.no_exist_transaction),
                        -1, 1);
                items.add(textRow0);

                confirmButton.setEnabled(false);
                confirmButton.setBackgroundResource(R.drawable.bg_btn4);
            }
            // A single final notify covers every row added above, including the empty-report
            // message.
            result.adapter.notifyDataSetChanged();
            items.size();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    };

    /**
     * Fills the list for the hardware or software info requests, with numbering starting at 1.
     * Hardware shows model, serial number, OS release, SDK level and app version; software shows
     * the last three of these. For any other request type the list is left empty.
     */
    private void loadDeviceInfo() {
        ReceiptDetailRow row;
        int counter = 1;
        items = new ArrayList<>();
        if (requestType == REQUEST_DEVICE_HARDWARE_INFO) {


            ReceiptTextRow textRow2 = new ReceiptTextRow(counter, counter++,
                    getString(R.string.hardware_charectritics), -1, 1);
            items.add(textRow2);

            row = new ReceiptDetailRow(counter, counter++,
                    Build.MODEL, getString(R.string.model) + ":", -1, 2);
            items.add(row);
            row = new ReceiptDetailRow(counter, counter++,
                    DeviceInfo.getInstance().getSerialNumber(), getString(R.string.serial) + ":",
                    -1, 2);
            items.add(row);
            row = new ReceiptDetailRow(counter, counter++,
                    Build.VERSION.RELEASE, getString(R.string.os_version) + ":",
                    -1, 2);
            items.add(row);

            row = new ReceiptDetailRow(counter, counter++,
                    Build.VERSION.SDK_INT + "", getString(R.string.sdk_version) + ":",
                    -1, 2);
            items.add(row);


            row = new ReceiptDetailRow(counter, counter++,
                    VersionHelper.getVersionName(this), getString(R.string.app_version) + ":",
                    -1, 2);
            items.add(row);
        } else if (requestType == REQUEST_DEVICE_SOFTWARE_INFO) {
            ReceiptTextRow textRow2 = new ReceiptTextRow(counter, counter++,
                    getString(R.string.software_charectritics), -1, 1);
            items.add(textRow2);
            row = new ReceiptDetailRow(counter, counter++,
                    Build.VERSION.RELEASE, getString(R.string.os_version) + ":",
                    -1, 2);
            items.add(row);

            row = new ReceiptDetailRow(counter, counter++,
                    Build.VERSION.SDK_INT + "", getString(R.string.sdk_version) + ":",
                    -1, 2);
            items.add(row);


            row = new ReceiptDetailRow(counter, counter++,
                    VersionHelper.getVersionName(Application.getAppContext()), getString(R.string.app_version) + ":",
                    -1, 2);
            items.add(row);
        }
        // The adapter exists only if initViews found the recycler view. Without it the rows are
        // still built but nothing is notified.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Looks up one transaction by the key that matches the request type and lays out its reprint
     * receipt. Rows for optional fields are added only when those fields are present, so the ids
     * vary with the data.
     */
    private void loadTransactionDetails() {
        items = new ArrayList<>();
        int counter = 0;

        // Exactly one lookup runs. The charge type fetches the most recent transaction of
        // reportType; the others search by reference, peygiri or invoice number.
        if (requestType == REQUEST_TYPE_CHARGE) {
            transaction = TransactionQueries.findLastByType(Application.getAppContext(),
                    reportType);
        } else if (requestType == REQUEST_TYPE_REFRENCE) {
            transaction = TransactionQueries.findByReferenceNumber(Application.getAppContext(),
                    referenceNumber);
        } else if (requestType == REQUEST_TYPE_PEYGIRI) {
            transaction = TransactionQueries.findByPeygiriNumber(Application.getAppContext(),
                    peygiriNumber);
        } else if (requestType == REQUEST_TYPE_INVOICE) {
            transaction = TransactionQueries.findByInvoiceNumber(Application.getAppContext(),
                    invoiceNumber);
        }

        // With no match, only the message row is shown and both buttons are hidden. Because
        // dispatchKeyEvent also requires the confirm button to be visible, OnConfirm cannot be
        // reached from this screen with a null transaction.
        if (transaction == null) {
            ReceiptTextRow textRow = new ReceiptTextRow(counter, counter,
                    getString(R.string.no_exist_transaction), -1, 1);
            items.add(textRow);

            confirmButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
        } else {
            // The response code must be non-null, since equalsIgnoreCase is called on it. Any code
            // other than "00", in any case, counts as unsuccessful.
            if (transaction.getResponseCode().equalsIgnoreCase("00")) {
                isSuccess = true;
            } else {
                isSuccess = false;
            }

            ReceiptTextRow textRow = new ReceiptTextRow(counter, counter++,
                    AppPreferences.getInstance().getStoryName(-1), -1, 1);
            items.add(textRow);

            ReceiptTextRow spPhone = new ReceiptTextRow(counter, counter++,
                    getString(R.string.shop_phone) + ": " + PersianUtils.toPersianDigits(AppPreferences.getInstance().getStoryPhone(-1)),
                    -1, 1);
            items.add(spPhone);

            if (transaction != null) {
                ReceiptTextRow textRow0 = new ReceiptTextRow(counter, counter++,
                        PaymentCodes.getProcessTitle(transaction.getProcessCode())
                                + " / " + getString(R.string.again_invoice), -1, 1);
                items.add(textRow0);
            }

            // The transaction's switch type must be a numeric string. It is parsed once for each
            // call and passed as the argument to getMerchantId and getTerminalId; for example, "1"
            // reads both ids with 1. Each converted id is trimmed before being joined with a
            // slash.
            ReceiptDetailRow detailRow0 = new ReceiptDetailRow(counter,
                    counter++, getString(R.string.terminal) + "/" + getString(R.string.merchant_label),
                    PersianUtils.toPersianDigits(AppPreferences.getInstance().getMerchantId(
                            Integer.parseInt(transaction.getSwitchType()))).trim()
                            + "/" + PersianUtils.toPersianDigits(
                            AppPreferences.getInstance().getTerminalId(
                                    Integer.parseInt(transaction.getSwitchType()))).trim(),
                    -1, 2);
            items.add(detailRow0);


            String yektaCode = AppPreferences.getInstance().getUniqueCode();
            if (yektaCode != null && !yektaCode.isEmpty()) {
                detailRow0 = new ReceiptDetailRow(counter,
                        counter++, getString(R.string.yekta_code) + ":",
                        PersianUtils.toPersianDigits(yektaCode),
                        -1, 2);
                items.add(detailRow0);
            }

            // Both card rows appear only when a card number is stored. The bank name needs at
            // least six characters, because it is looked up from the first six.
            if (transaction.getCardNumber() != null) {
                detailRow0 = new ReceiptDetailRow(counter,
                        counter++, getString(R.string.bank_cart_generator) + ":",
                        PaymentCodes.getBankName(transaction.getCardNumber().substring(0, 6)),
                        -1, 2);
                items.add(detailRow0);

                detailRow0 = new ReceiptDetailRow(counter,
                        counter++, getString(R.string.cart_number) + ":",
                        PersianUtils.toPersianDigits(transaction.getCardNumber()),
                        -1, 2);
                items.add(detailRow0);
            }

            if (transaction.getPeygiriNumber() != null) {
                detailRow0 = new ReceiptDetailRow(counter,
                        counter++, getString(R.string.peygiri_num) + ":",
                        PersianUtils.toPersianDigits(transaction.getPeygiriNumber()),
                        -1, 2);
                items.add(detailRow0);
            }

            // The info row is added only when both the title and the value exist. Both are shaped
            // by HexUtil before the digit conversion.
            if (transaction.getInfoTitle() != null && transaction.getInfoValue() != null) {
                detailRow0 = new ReceiptDetailRow(counter,
                        counter++,
                        PersianUtils.toPersianDigits(HexUtil.formatInfoTitle(transaction.getInfoTitle())),
                        PersianUtils.toPersianDigits(HexUtil.formatInfoValue(transaction.getInfoValue())),
                        -1, 2);
                items.add(detailRow0);
            }

            if (transaction.getReferenceNumber() != null) {
                detailRow0 = new ReceiptDetailRow(counter,
                        counter++, getString(R.string.refrence_num) + ":",
                        PersianUtils.toPersianDigits(transaction.getReferenceNumber()),
                        -1, 2);
                items.add(detailRow0);
            }

            // The account row needs a non-empty account. The phone row below needs only a non-null
            // phone, so an empty phone still produces a row.
            if (transaction.getAccount() != null && !transaction.getAccount().isEmpty()) {
                detailRow0 = new ReceiptDetailRow(counter,
                        counter++, getString(R.string.account) + ":",
                        PersianUtils.toPersianDigits(transaction.getAccount()),
                        -1, 2);
                items.add(detailRow0);
            }

            if (transaction.getPhoneNumber() != null) {
                detailRow0 = new ReceiptDetailRow(counter,
                        counter++, getString(R.string.phone_number) + ":",
                        PersianUtils.toPersianDigits(transaction.getPhoneNumber()),
                        -1, 2);
                items.add(detailRow0);
            } else {
                transaction.getSecondaryPhone();
            }

            // The bill row is skipped both when the bill id is null and when it is an empty
            // string.
            if (transaction.getBillId() != null) {

                if (!transaction.getBillId().equals("")) {
                    detailRow0 = new ReceiptDetailRow(counter,
                            counter++, getString(R.string.bill_no) + ":",
                            PersianUtils.toPersianDigits(formatBillNumber(transaction.getBillId())),
                            -1, 2);
                    items.add(detailRow0);
                }
            }
            // Result text derived from the response code, placed between the detail rows and the
            // amount.
            ReceiptTextRow textRow1 = new ReceiptTextRow(counter, counter++,
                    TransactionChecks.getResultText(transaction.getResponseCode()),
                    -1, 1);
            items.add(textRow1);

            // The amount is shown when it is present and the transaction succeeded, or when
            // reportType is 2112 regardless of the result. It must parse as a long, and the string
            // handed to formatNumber carries a trailing space.
            if (transaction.getAmount() != null && (isSuccess || reportType == 2112)) {
                detailRow0 = new ReceiptDetailRow(counter,
                        counter++, getString(R.string.amount) + ": ",
                        PersianUtils.toPersianDigits(PersianUtils.formatNumber(Long.parseLong(transaction.getAmount()) +
                                " ")) + getString(R.string.rial),
                        -1, 2);
                items.add(detailRow0);
            }


            // Response message followed by the raw response code in Persian digits, so the code
            // stays visible next to its text.
            ReceiptTextRow textRow2 = new ReceiptTextRow(counter, counter++,
                    PaymentCodes.getResponseMessage(transaction.getResponseCode()) + " - " + PersianUtils.toPersianDigits(transaction.getResponseCode()),
                    -1, 1);
            items.add(textRow2);


            ReceiptTextRow texRow3 = new ReceiptTextRow(counter, counter++,
                    getString(R.string.pna_name) + "/" + PersianUtils.toPersianDigits(
                            AppPreferences.getInstance().getSupportPhone()),
                    -1, 1);
            items.add(texRow3);


        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private String formatBillNumber(String bill_id) {
        return bill_id;
    }

    /**
     * Sets re_print_last_invoice as the default title, then overrides it per request type; the
     * software-info and sub-transaction types keep the default. It also relabels the confirm
     * button, so it must run after confirmButton is found, and it needs the toolbar that onCreate
     * assigns earlier.
     */
    private void setupToolbar() {
        setupToolbarIcon(toolbar, R.drawable.ic_shop_page);
        setToolbarTitle(getString(R.string.re_print_last_invoice));

        if (requestType == REQUEST_TYPE_INVOICE) {
            setToolbarTitle(getString(R.string.sub_transaction));
        } else if (requestType == REQUEST_TYPE_PEYGIRI || requestType == REQUEST_TYPE_REFRENCE || requestType == REQUEST_TYPE_CHARGE) {
            setToolbarTitle(getString(R.string.re_print));
            confirmButton.setText(R.string.reprint_bill);
        } else if (requestType == REQUEST_DEVICE_SETTING_INFO) {
            setToolbarTitle(getString(R.string.setting_view));
        } else if (requestType == REQUEST_DEVICE_HARDWARE_INFO) {
            setToolbarTitle(getString(R.string.hardware_config));
        } else if (requestType == REQUEST_DEVICE_SUMMARY_REPORT) {
            setToolbarTitle(getString(R.string.sum_transaction_report));
            confirmButton.setText(R.string.print);
        } else if (requestType == REQUEST_DEVICE_DAILY_REPORT) {
            setToolbarTitle(getString(R.string.daily_report));
            confirmButton.setText(R.string.print);
        }

        setupBackButton(toolbar);
    }

    /**
     * Order matters: the views and the adapter come first, then the toolbar that relabels the
     * button, and last the content. That way the direct builders find a ready adapter and the
     * loader callbacks find confirmButton.
     */
    private void initViews() {
        recyclerView = findViewById(R.id.recycleView);
        confirmButton = findViewById(R.id.confirm_btn);
        confirmLayout = findViewById(R.id.confirm_btn_lay);
        cancelButton = findViewById(R.id.cancel_btn);

        if (recyclerView != null) {
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
            recyclerView.setLayoutManager(layoutManager);
            adapter = new ResultAdapter();
            recyclerView.setAdapter(adapter);
        }

        pageIcon = findViewById(R.id.page_icon);

        setupToolbar();
        if (requestType == REQUEST_SUB_TRANSACTION_REPORT) {
            // The sub-transaction and summary loaders both use id 1001 and the daily loader uses
            // 1003. initLoader reuses an existing loader with the same id in this LoaderManager
            // instead of creating a new one.
            LoaderManager.getInstance(this).initLoader(1001, null, subTransactionLoader);
        } else if (requestType == REQUEST_DEVICE_SETTING_INFO) {
            confirmButton.setVisibility(View.VISIBLE);
            confirmButton.setText(R.string.print);
            loadConnectionInfo();
        } else if (requestType == REQUEST_DEVICE_HARDWARE_INFO) {
            confirmButton.setVisibility(View.VISIBLE);
            confirmButton.setText(R.string.print);
            loadDeviceInfo();
        } else if (requestType == REQUEST_DEVICE_SOFTWARE_INFO) {
            // Software info hides the confirm button, so neither a tap nor an Enter release can
            // start a print for it.
            confirmButton.setVisibility(View.GONE);
            loadDeviceInfo();
        } else if (requestType == REQUEST_DEVICE_SUMMARY_REPORT) {
            LoaderManager.getInstance(this).initLoader(1001, null, summaryLoader);
        } else if (requestType == REQUEST_DEVICE_DAILY_REPORT) {
            LoaderManager.getInstance(this).initLoader(1003, null, dailyLoader);
        } else {
            loadTransactionDetails();
        }
    }

    /**
     * Print callback used by the last reprint branch. A result of 0 counts as success. Any other
     * result replaces the current dialog with a printer-check prompt that offers retry or close,
     * and dismisses the progress indicator.
     */
    private void handlePrintResult(int result) {
        if (result == 0) {
            VersionHelper.onPrintSuccess();
        } else {
            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = DialogFactory.showMessageWithCloseDialog(SettingResultActivity.this, getString(R.string.please_check_printer),
                    -1, confirmClickListener, cancelClickListener, false);
            dialog.show();
            ProgressHelper.getInstance().dismiss();
        }
    }

    /**
     * Lists the stored connection and store settings in a fixed order. Each value is shown as
     * stored, or as the dash text when it is missing, so every label always gets a row. Numbering
     * starts at 1 after the section title.
     */
    private void loadConnectionInfo() {
        items = new ArrayList<>();

        int counter = 1;


        ReceiptTextRow textRow2 = new ReceiptTextRow(counter, counter++,
                getString(R.string.connection_configuration), -1, 1);
        items.add(textRow2);


        ReceiptDetailRow row;
        // The preference is read twice, once for the null check and once for the value shown.
        // Digits are converted only on the shown value.
        if (AppPreferences.getInstance().getTerminalId(-1) != null) {
            row = new ReceiptDetailRow(counter, counter++,
                    getString(R.string.terminal_number) + ":",
                    PersianUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(-1)),
                    -1, 2);
        } else {
            row = new ReceiptDetailRow(counter, counter++,
                    getString(R.string.terminal_number) + ":",
                    getString(R.string.dash),
                    -1, 2);
        }

        items.add(row);

        if (AppPreferences.getInstance().getMerchantId(-1) != null) {
            row = new ReceiptDetailRow(counter, counter++,
                    getString(R.string.merchant_label) + ":",
                    PersianUtils.toPersianDigits(AppPreferences.getInstance().getMerchantId(-1)),
                    -1, 2);
        } else {
            row = new ReceiptDetailRow(counter, counter++,
                    getString(R.string.merchant_label) + ":",
                    getString(R.string.dash),
                    -1, 2);
        }
        items.add(row);

        String yektaCode = AppPreferences.getInstance().getUniqueCode();
        if (yektaCode != null && !yektaCode.isEmpty()) {
            ReceiptDetailRow detailRow0 = new ReceiptDetailRow(counter,
                    counter++, getString(R.string.yekta_code) + ":",
                    PersianUtils.toPersianDigits(yektaCode),
                    -1, 2);
            items.add(detailRow0);
        }

        if (AppPreferences.getInstance().getStoryName(-1) != null) {
            row = new ReceiptDetailRow(counter, counter++,
                    getString(R.string.story_name) + ":",
                    PersianUtils.toPersianDigits(AppPreferences.getInstance().getStoryName(-1)),
                    -1, 2);
        } else {
            row = new ReceiptDetailRow(counter, counter++,
                    getString(R.string.story_name) + ":",
                    getString(R.string.dash),
                    -1, 2);
        }
        items.add(row);

        if (AppPreferences.getInstance().getStoryPhone(-1) != null) {
            row = new ReceiptDetailRow(counter, counter++,
                    getString(R.string.shop_phone) + ":",
                    PersianUtils.toPersianDigits(AppPreferences.getInstance().getStoryPhone(-1)),
                    -1, 2);
        } else {
            row = new ReceiptDetailRow(counter, counter++,
                    getString(R.string.shop_phone) + ":",
                    getString(R.string.dash),
                    -1, 2);
        }
        items.add(row);

        if (AppPreferences.getInstance().getPostalCode(-1) != null) {
            row = new ReceiptDetailRow(counter, counter++,
                    getString(R.string.shop_postal_code) + ":",
                    PersianUtils.toPersianDigits(AppPreferences.getInstance().getPostalCode(-1)),
                    -1, 2);
        } else {
            row = new ReceiptDetailRow(counter, counter++,
                    getString(R.string.shop_postal_code) + ":",
                    getString(R.string.dash),
                    -1, 2);
        }
        items.add(row);

        if (AppPreferences.getInstance().getIpAddress(-1) != null) {
            row = new ReceiptDetailRow(counter, counter++,
                    getString(R.string.ip_address) + ":",
                    AppPreferences.getInstance().getIpAddress(-1),
                    -1, 2);
        } else {
            row = new ReceiptDetailRow(counter, counter++,
                    getString(R.string.ip_address) + ":",
                    getString(R.string.dash),
                    -1, 2);
        }
        items.add(row);

        // The port is an int, and -1 is treated as "not set" and shown as a dash. Any other value
        // is shown as plain decimal text without Persian-digit conversion, the same as the IP
        // address.
        if (AppPreferences.getInstance().getIpPort(-1) != -1) {
            row = new ReceiptDetailRow(counter, counter++,
                    getString(R.string.port_address) + ":",
                    AppPreferences.getInstance().getIpPort(-1) + "",
                    -1, 2);
        } else {
            row = new ReceiptDetailRow(counter, counter++,
                    getString(R.string.port_address) + ":",
                    getString(R.string.dash) + "",
                    -1, 2);
        }


        items.add(row);

        int funcType = AppPreferences.getInstance().getFuncType();
        String title;
        // Only 1 maps to the normal label. Any other value, such as 0 or 2, is shown as
        // in_app_payment.
        if (funcType == 1) {
            title = getString(R.string.normal);
        } else {
            title = getString(R.string.in_app_payment);
        }

        row = new ReceiptDetailRow(counter, counter++,
                getString(R.string.func_type) + ":",
                title,
                -1, 2);
        items.add(row);

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Cancelling goes through the normal back handling instead of calling finish directly.
     */
    public void OnCancel(View view) {
        onBackPressed();
    }

    /**
     * Disables the confirm button while the request is dispatched. The hardware and setting
     * branches re-enable it and return, leaving the screen open. Every other branch re-enables it
     * at the end and then closes the screen.
     */
    public void OnConfirm(View view) {
        confirmButton.setEnabled(false);
        confirmButton.setClickable(false);
        confirmButton.setFocusableInTouchMode(false);
        if (requestType == REQUEST_DEVICE_HARDWARE_INFO) {

            // The device info is printed only when getPrintState returns 0. A state of 3 shows the
            // no-paper dialog, and any other state does nothing visible before the button is
            // re-enabled.
            if (PrintManager.getInstance().getPrintState() == 0) {
                PrintManager.getInstance().printDeviceInfo();
            } else if (PrintManager.getInstance().getPrintState() == 3) {
                dialog = DialogFactory.showMessageWithPageIconDialog(SettingResultActivity.this, getString(R.string.printer_dont_have_paper),
                        -1, getString(R.string.confirm), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        }, true);

                dialog.show();
            }
            confirmButton.setEnabled(true);
            confirmButton.setClickable(true);
            confirmButton.setFocusableInTouchMode(true);

            return;
        } else if (requestType == REQUEST_DEVICE_SETTING_INFO) {
            if (PrintManager.getInstance().getPrintState() == 0) {
                PrintManager.getInstance().printSettingInfo();
            } else if (PrintManager.getInstance().getPrintState() == 3) {
                // Records the no-paper flag so that the next successful print start in the report
                // branches advances the roll count.
                AppPreferences.getInstance().setPrinterNoPaper(true);
                dialog = DialogFactory.showMessageWithPageIconDialog(SettingResultActivity.this, getString(R.string.printer_dont_have_paper),
                        -1, getString(R.string.confirm), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        }, true);

                dialog.show();
            }
            confirmButton.setEnabled(true);
            confirmButton.setClickable(true);
            confirmButton.setFocusableInTouchMode(true);

            return;
        } else if (requestType == REQUEST_SUB_TRANSACTION_REPORT) {
            if (PrintManager.getInstance().getPrintState() == 0) {
                // This report prints for the switch type stored in preferences, rather than once
                // per ready switch as the summary and daily branches do.
                PrintManager.getInstance().startPrintTask(requestType, reportType, fromDate, toDate, AppPreferences.getInstance().getSwitchType());

                // When an earlier attempt had flagged no paper, a successful start advances the
                // roll count and clears the flag. Example: flag true and count 4 become flag false
                // and count 5. With the flag false the count is left alone.
                if (AppPreferences.getInstance().isPrinterNoPaper()) {
                    long count = AppPreferences.getInstance().getRollCount();
                    AppPreferences.getInstance().setRollCount(count + 1);
                    AppPreferences.getInstance().setPrinterNoPaper(false);
                }
            } else if (PrintManager.getInstance().getPrintState() == 3) {
                AppPreferences.getInstance().setPrinterNoPaper(true);
                dialog = DialogFactory.showMessageWithPageIconDialog(SettingResultActivity.this, getString(R.string.printer_dont_have_paper),
                        -1, getString(R.string.confirm), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        }, true);
                dialog.show();
            }
        } else if (requestType == REQUEST_DEVICE_SUMMARY_REPORT) {
            // Up to two print tasks are started, one for each ready switch, using the same report
            // type 2141 that the loader used. The print state is checked separately before each
            // one, so the second task can still start, or show its own dialog, whatever happened
            // with the first.
            long rollCount;
            if (TransactionChecks.isIrancellReady()) {
                if (PrintManager.getInstance().getPrintState() == 0) {
                    PrintManager.getInstance().startPrintTask(requestType, 2141,
                            fromDate, toDate, 0);
                    if (AppPreferences.getInstance().isPrinterNoPaper()) {
                        rollCount = AppPreferences.getInstance().getRollCount();
                        AppPreferences.getInstance().setRollCount(rollCount + 1);
                        AppPreferences.getInstance().setPrinterNoPaper(false);
                    }
                } else if (PrintManager.getInstance().getPrintState() == 3) {
                    AppPreferences.getInstance().setPrinterNoPaper(true);
                    dialog = DialogFactory.showMessageWithPageIconDialog(SettingResultActivity.this, getString(R.string.printer_dont_have_paper),
                            -1, getString(R.string.confirm), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            }, true);
                    dialog.show();
                }
            }

            if (TransactionChecks.isHamrahReady()) {
                if (PrintManager.getInstance().getPrintState() == 0) {
                    PrintManager.getInstance().startPrintTask(requestType, 2141,
                            fromDate, toDate, 1);
                    if (AppPreferences.getInstance().isPrinterNoPaper()) {
                        rollCount = AppPreferences.getInstance().getRollCount();
                        AppPreferences.getInstance().setRollCount(rollCount + 1);
                        AppPreferences.getInstance().setPrinterNoPaper(false);
                    }
                } else if (PrintManager.getInstance().getPrintState() == 3) {
                    AppPreferences.getInstance().setPrinterNoPaper(true);
                    dialog = DialogFactory.showMessageWithPageIconDialog(SettingResultActivity.this, getString(R.string.printer_dont_have_paper),
                            -1, getString(R.string.confirm), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            }, true);
                    dialog.show();
                }
            }
        } else if (requestType == REQUEST_DEVICE_DAILY_REPORT) {
            // Same per-switch flow as the summary branch, except that the report type comes from
            // the intent instead of being fixed.
            long rollCount;
            if (TransactionChecks.isIrancellReady()) {
                if (PrintManager.getInstance().getPrintState() == 0) {
                    PrintManager.getInstance().startPrintTask(requestType, reportType,
                            fromDate, toDate, 0);
                    if (AppPreferences.getInstance().isPrinterNoPaper()) {
                        rollCount = AppPreferences.getInstance().getRollCount();
                        AppPreferences.getInstance().setRollCount(rollCount + 1);
                        AppPreferences.getInstance().setPrinterNoPaper(false);
                    }
                } else if (PrintManager.getInstance().getPrintState() == 3) {
                    AppPreferences.getInstance().setPrinterNoPaper(true);
                    dialog = DialogFactory.showMessageWithPageIconDialog(SettingResultActivity.this, getString(R.string.printer_dont_have_paper),
                            -1, getString(R.string.confirm), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            }, true);
                    dialog.show();
                }
            }

            if (TransactionChecks.isHamrahReady()) {
                if (PrintManager.getInstance().getPrintState() == 0) {
                    PrintManager.getInstance().startPrintTask(requestType, reportType,
                            fromDate, toDate, 1);
                    if (AppPreferences.getInstance().isPrinterNoPaper()) {
                        rollCount = AppPreferences.getInstance().getRollCount();
                        AppPreferences.getInstance().setRollCount(rollCount + 1);
                        AppPreferences.getInstance().setPrinterNoPaper(false);
                    }
                } else if (PrintManager.getInstance().getPrintState() == 3) {
                    AppPreferences.getInstance().setPrinterNoPaper(true);
                    dialog = DialogFactory.showMessageWithPageIconDialog(SettingResultActivity.this, getString(R.string.printer_dont_have_paper),
                            -1, getString(R.string.confirm), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            }, true);
                    dialog.show();
                }
            }
        } else {
            // Each reprint branch first recomputes reportType from the transaction's process code
            // and then hands both to printWithTENew. The invoice, peygiri and reference callbacks
            // repeat handlePrintResult's logic inline, while the charge type and any other type
            // pass through the final branch to handlePrintResult itself.
            if (requestType == REQUEST_TYPE_INVOICE) {
                reportType = TransactionCodes.codeToTypeId(transaction.getProcessCode());
                PrintManager.getInstance().printWithTENew(transaction, reportType, new PrintCallback() {
                    @Override
                    public void onPrintResult(int result) {
                        if (result == 0) {
                            VersionHelper.onPrintSuccess();
                        } else {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            dialog = DialogFactory.showMessageWithCloseDialog(SettingResultActivity.this, getString(R.string.please_check_printer),
                                    -1, confirmClickListener, cancelClickListener, false);
                            dialog.show();
                            ProgressHelper.getInstance().dismiss();
                        }
                    }
                });
            } else if (requestType == REQUEST_TYPE_PEYGIRI) {
                reportType = TransactionCodes.codeToTypeId(transaction.getProcessCode());
                PrintManager.getInstance().printWithTENew(transaction, reportType, new PrintCallback() {
                    @Override
                    public void onPrintResult(int result) {
                        if (result == 0) {
                            VersionHelper.onPrintSuccess();
                        } else {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            dialog = DialogFactory.showMessageWithCloseDialog(SettingResultActivity.this, getString(R.string.please_check_printer),
                                    -1, confirmClickListener, cancelClickListener, false);
                            dialog.show();
                            ProgressHelper.getInstance().dismiss();
                        }
                    }
                });
            } else if (requestType == REQUEST_TYPE_REFRENCE) {
                reportType = TransactionCodes.codeToTypeId(transaction.getProcessCode());
                PrintManager.getInstance().printWithTENew(transaction, reportType, new PrintCallback() {
                    @Override
                    public void onPrintResult(int result) {
                        if (result == 0) {
                            VersionHelper.onPrintSuccess();
                        } else {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            dialog = DialogFactory.showMessageWithCloseDialog(SettingResultActivity.this, getString(R.string.please_check_printer),
                                    -1, confirmClickListener, cancelClickListener, false);
                            dialog.show();
                            ProgressHelper.getInstance().dismiss();
                        }
                    }
                });
            } else {
                reportType = TransactionCodes.codeToTypeId(transaction.getProcessCode());
                PrintManager.getInstance().printWithTENew(transaction, reportType, result -> handlePrintResult(result));
            }

        }


        // Re-enabled before finish, so the button state is restored whichever branch ran above.
        confirmButton.setEnabled(true);
        confirmButton.setClickable(true);
        confirmButton.setFocusableInTouchMode(true);

        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        AppLogger.debug(this, "dispatchKeyEvent");
        // Enter key released
        if (event.getKeyCode() == 66) {
            if (event.getAction() == 1) {
                // Only a visible confirm button lets Enter start a print, which keeps the
                // no-transaction and software-info screens from printing. The event is passed on
                // to the default dispatch either way.
                if (confirmButton != null && confirmButton.getVisibility() == View.VISIBLE) {
                    OnConfirm(null);
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kharid_result);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // -1 marks a missing request type; it matches no constant and leads to the empty
        // transaction view.
        requestType = getIntent().getIntExtra(TypeFaceActivity.KEY_ACTIVITY_TYPE, -1);
        if (requestType == REQUEST_TYPE_CHARGE) {
            // Here the extras bundle must exist, because getExtras is dereferenced directly. A
            // missing key in it yields 0.
            reportType = getIntent().getExtras().getInt(TypeFaceActivity.KEY_TRANSACTION_TYPE);
        } else if (requestType == REQUEST_TYPE_REFRENCE) {
            referenceNumber = getIntent().getStringExtra("KEY_REFRENCE_NUM");
        } else if (requestType == REQUEST_TYPE_PEYGIRI) {
            peygiriNumber = getIntent().getStringExtra("KEY_PEYGIRI_NUM");
        } else if (requestType == REQUEST_TYPE_INVOICE) {
            invoiceNumber = getIntent().getStringExtra(TypeFaceActivity.KEY_INVOICE_NUMBER);
            reportType = getIntent().getIntExtra(TypeFaceActivity.KEY_TRANSACTION_TYPE, -1);
        } else if (requestType == REQUEST_SUB_TRANSACTION_REPORT) {
            fromDate = getIntent().getLongExtra(TypeFaceActivity.KEY_BEGIN_DATE, -1);
            toDate = getIntent().getLongExtra(TypeFaceActivity.KEY_END_DATE, -1);
            reportType = getIntent().getIntExtra(TypeFaceActivity.KEY_TRANSACTION_TYPE, -1);
        } else if (requestType == REQUEST_DEVICE_SUMMARY_REPORT) {
            fromDate = getIntent().getLongExtra(TypeFaceActivity.KEY_BEGIN_DATE, -1);
            toDate = getIntent().getLongExtra(TypeFaceActivity.KEY_END_DATE, -1);
            // Summary requests always use 2141, whatever type the intent carries, and OnConfirm
            // prints with the same value.
            reportType = 2141;
        } else if (requestType == REQUEST_DEVICE_DAILY_REPORT) {
            fromDate = getIntent().getLongExtra(TypeFaceActivity.KEY_BEGIN_DATE, -1);
            toDate = getIntent().getLongExtra(TypeFaceActivity.KEY_END_DATE, -1);
            reportType = getIntent().getIntExtra(TypeFaceActivity.KEY_TRANSACTION_TYPE, -1);
        }

        // Called last so that every field read by the toolbar setup, the builders and the loaders
        // is already set.
        initViews();

    }

    /**
     * Inner, non-static adapter that reads the activity's items field on every call instead of
     * holding its own copy, and builds view holders against the activity.
     */
    public class ResultAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        @Override
        public int getItemViewType(int position) {
            // The view type comes straight from each item. It must be one of the cases handled in
            // onCreateViewHolder.
            return items.get(position).getType();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(BaseViewHolder baseViewHolder, int position) {
            ItemModel item = items.get(position);
            baseViewHolder.bind(item);

        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            // Maps type numbers to holders. The numbers passed when items are built in this class
            // (1, 2, 4, 24001, 24002 and 25001) all have cases here, and any type without a case
            // gets null.
            switch (type) {
                case 1:
                    return new SingleLineViewHolder(SettingResultActivity.this, parent, null);
                case 2:
                    return new DoubleLineViewHolder(SettingResultActivity.this, parent, null);
                case 4:
                    return new FourLineViewHolder(SettingResultActivity.this, parent, null,
                            itemStyle);
                case 10:
                    return new HeaderViewHolder(SettingResultActivity.this, parent);
                case 30:
                    return new EmptyViewHolder(SettingResultActivity.this, parent);
                case 23001:
                    return new TransactionViewHolder(SettingResultActivity.this, parent, null,
                            itemStyle, reportType);
                case 25001:
                    return new DateViewHolder(SettingResultActivity.this, parent,
                            null, itemStyle);
                case 24001:
                    return new SubTransactionViewHolder(SettingResultActivity.this, parent, null,
                            itemStyle);
                case 24002:
                    return new SumTransactionViewHolder(SettingResultActivity.this, parent,
                            null, itemStyle);
                default:
                    break;
            }
            return null;
        }
    }
}
