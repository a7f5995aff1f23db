/*
 * Shows the outcome of a card transaction as a scrollable receipt and lets the operator print it,
 * optionally with a customer signature. Four request types are handled: 1001, 1002, 1003 and 1004,
 * whose toolbar titles are the purchase, balance, charge and bill menu strings. onCreate copies
 * intent extras into fields. initViews then colours the result bar, attaches ResultAdapter, sets
 * the confirm button per type and calls setupToolbar, which also arms a 30-second auto-close;
 * last, buildResidItems fills the items list the adapter renders. OnConfirm is reached from the
 * button or a hardware ENTER; it disables that button and passes the same fields to PrintManager.
 * The print callback either closes the screen or opens a printer dialog whose confirm retries
 * OnConfirm and whose cancel closes the screen.
 */
package ir.co.meldavo.pos.view.kharid;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.basewin.widgets.HandWriteView;

import app.dialogs.DialogFactory;

import app.encoding.PersianUtils;

import app.pos.transaction.TransactionChecks;

import app.printing.PrintCallback;
import app.printing.PrintManager;

import app.settings.AppPreferences;

import app.ui.ProgressHelper;

import logging.AppLogger;

import version.VersionHelper;

import sound.SoundPlayer;

import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

import java.util.ArrayList;

import org.json.JSONException;

import pos.message.HexUtil;
import pos.message.PaymentCodes;
import pos.message.PaymentMessage;
import pos.message.TimeRange;
import pos.message.IsoMessageBuilder2;

import network.PurchaseBackup;

import navigation.ActivityNavigator;

import ui.result.DoubleLineViewHolder;
import ui.result.ResultViewHolder;
import ui.result.SingleLargeViewHolder;
import ui.result.SingleLineViewHolder;

import receipt.ReceiptDetailRow;
import receipt.ReceiptRow;
import receipt.ReceiptTextRow;

/**
 * toolbar, the KEY_ intent keys and the REQUEST_CODE_ constants used below are not declared in
 * this class, so they come from its supertype.
 */
public class KharidResultActivity extends TypeFaceActivity {

    /**
     * Printer-problem dialog, kept so that showPrinterDialog can dismiss the previous one before
     * making a new one, and so that onDestroy can close it.
     */
    private Dialog printerDialog;
    /**
     * Print button, assigned in initViews only for the four known request types; OnConfirm
     * disables it so that one press starts only one print.
     */
    private Button confirmButton;
    /**
     * Signature pad; its cached bitmap, cropped by trimBitmap, is what the print calls receive.
     */
    private HandWriteView signView;
    /**
     * Response message from the intent; for a purchase reversal it is never read from the intent
     * and stays null, so only the non-reversal receipt and print paths read it.
     */
    private PaymentMessage transaction;
    /**
     * Card track data; buildResidItems takes the part before the first '=' as the card number, so
     * it must be present for every receipt.
     */
    private String track2;
    /**
     * Used as is when the intent has no KEY_ACTIVITY_TYPE extra.
     */
    private int requestType = 1003;
    /**
     * Used as is when a charge has no KEY_CHARGE_TYPE extra; it is only read for request type
     * 1003, where it decides whether serial and code or a phone number are shown.
     */
    private int chargeSourceType = 2001;
    private ImageView pageIcon;
    /**
     * Receipt rows shown by ResultAdapter; buildResidItems replaces the whole list, and the
     * adapter reads this field on every call, so it sees the new list after notifyDataSetChanged.
     */
    private ArrayList<ReceiptRow> items = new ArrayList<>();
    /**
     * Set from the intent only for types 1001, 1003 and 1004; it switches both the receipt layout
     * and the print call to the reversal form.
     */
    private boolean isReversal = false;
    /**
     * Set only for purchases; when non-null the amount row is total minus credit, and when also
     * non-empty OnConfirm uses the split print.
     */
    private String kalaBargCode;
    private String billNo;
    private String chargeSerial, chargeCode;
    /**
     * Numeric strings from the intent, used only in the purchase amount row when kalaBargCode is
     * set.
     */
    private String totalAmount, creditAmount;
    private ResultAdapter adapter;
    /**
     * True when the response process code is "00"; stays false for reversals, since no response is
     * read there.
     */
    private boolean isApproved;
    /**
     * Built once in initViews and handed to every print call, so all print results end in
     * onPrintResult.
     */
    private PrintCallback printCallback;
    private String phoneNumber;
    /**
     * Read only for charges and passed to the charge print call; the other print calls pass -1
     * instead.
     */
    private int operatorType;

    /**
     * Printer dialog confirm: closes the dialog and retries printing. OnConfirm is called
     * directly, so the already disabled confirm button does not block the retry.
     */
    View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            printerDialog.dismiss();
            OnConfirm(null);
        }
    };

    /**
     * Printer dialog cancel: closes the dialog and leaves the screen without printing again.
     */
    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            printerDialog.dismiss();
            ActivityNavigator.finishActivity(KharidResultActivity.this);
        }
    };

    /**
     * Created in startTimeout; onDestroy clears its queue so that the delayed close does not run
     * after the screen is gone.
     */
    private Handler timeoutHandler;
    Runnable timeoutTask = this::exitActivity;

    /**
     * Schedules exitActivity 30000 ms (30 seconds) later, whether or not the user has acted. new
     * Handler() binds to the current thread's looper, which is the UI thread here because
     * setupToolbar runs from onCreate.
     */
    private void startTimeout() {
        timeoutHandler = new Handler();
        timeoutHandler.postDelayed(timeoutTask, 30000);
    }

    /**
     * Crops the border of pixels equal to transparent around a drawing, keeping the smallest
     * rectangle that holds every other pixel; the caller passes white. Example: a 100 by 50 bitmap
     * with ink from x 10 to 89 and y 5 to 44 gives smallX 10 and largeX 100-1-89 = 10, so width
     * 80, and smallY 5 and largeY 50-1-44 = 5, so height 40. If every pixel matches, all four
     * margins stay 0 and a full-size bitmap is returned.
     */
    private static Bitmap trimBitmap(Bitmap bmp, int transparent) {

        long start = System.currentTimeMillis();
        int imgHeight = bmp.getHeight();
        int imgWidth = bmp.getWidth();
        int smallX = 0, smallY = 0, largeX = 0, largeY = 0;
        boolean breakPoint = false;

        // getPixels fills this row by row with stride imgWidth, so pixel (x, y) sits at index
        // y*width + x.
        int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
        // Indexed [x][y], so pixels2D.length is the width and pixels2D[0].length is the height.
        int[][] pixels2D = new int[bmp.getWidth()][bmp.getHeight()];
        bmp.getPixels(pixels, 0, imgWidth, 0, 0, imgWidth, imgHeight);

        int index = 0;
        int count = bmp.getWidth() * bmp.getHeight();
        int x = 0, y = 0;
        // Walks the flat array in order, moving x along a row and wrapping to the next y; the
        // break stops after the last row instead of indexing past the 2D array.
        for(int i=0;i<count;i++) {

            pixels2D[x][y] = pixels[index];
            x++;
            if(x>=bmp.getWidth()) {
                y++;
                if(y>=bmp.getHeight())
                    break;
                x = 0;
            }
            index++;
        }

        //Get The Top Edge Of Bitmap By Scrapping Transparent Pixels
        for(int heightIndex = 0; heightIndex < pixels2D[0].length && breakPoint == false; heightIndex ++){
            // breakPoint is tested in both loop conditions, so the first non-matching pixel ends
            // both loops; smallY is the first row from the top that holds one.
            for(int widthIndex = 0; widthIndex < pixels2D.length && breakPoint == false; widthIndex ++){
                if(pixels2D[widthIndex][heightIndex] != transparent){
                    smallY = heightIndex;
                    breakPoint = true;
                }
            }
        }

        //Get The Bot Edge Of Bitmap By Scrapping Transparent Pixels
        breakPoint = false;
        // Scans rows upward from the bottom; largeY is stored as the number of empty rows below
        // the drawing, not as a coordinate.
        for(int heightIndex = pixels2D[0].length-1; heightIndex >= 0 && breakPoint == false; heightIndex --){
            for(int widthIndex = 0; widthIndex < pixels2D.length && breakPoint == false; widthIndex ++){
                if(pixels2D[widthIndex][heightIndex] != transparent){
                    largeY = bmp.getHeight() - 1 - heightIndex;
                    breakPoint = true;
                }
            }
        }

        //Get The Left Edge Of Bitmap By Scrapping Transparent Pixels
        breakPoint = false;
        // Scans columns from the left, each from top to bottom; smallX is the first column that
        // holds a non-matching pixel.
        for(int widthIndex = 0; widthIndex < pixels2D.length && breakPoint == false; widthIndex ++){
            for(int heightIndex = 0; heightIndex < pixels2D[0].length && breakPoint == false; heightIndex ++){
                if(pixels2D[widthIndex][heightIndex] != transparent){
                    smallX = widthIndex;
                    breakPoint = true;
                }
            }
        }

        //Get The Right Edge Of Bitmap By Scrapping Transparent Pixels
        breakPoint = false;
        // Scans columns from the right edge; like largeY, largeX is the number of empty columns at
        // the right, not a coordinate.
        for(int widthIndex = pixels2D.length-1; widthIndex >= 0 && breakPoint == false; widthIndex --){
            for(int heightIndex = 0; heightIndex < pixels2D[0].length && breakPoint == false; heightIndex ++){
                if(pixels2D[widthIndex][heightIndex] != transparent){
                    largeX = bmp.getWidth() - 1 - widthIndex;
                    breakPoint = true;
                }
            }
        }

        // total height  row count
        int bitmapHeightPixel = bmp.getHeight();
        // Full height minus the empty rows below and above leaves the drawing's row count.
        imgHeight = bitmapHeightPixel - largeY;
        imgHeight -= smallY;

        // total width (column count)

        imgWidth = bmp.getWidth() - largeX;
        imgWidth -= smallX;

        // Copies the sub-rectangle whose top-left corner is (smallX, smallY) with the computed
        // width and height.
        Bitmap finalBitmap = Bitmap.createBitmap(bmp, smallX, smallY, imgWidth, imgHeight);
        long end = System.currentTimeMillis();
        return finalBitmap;
    }

    /**
     * Chooses the toolbar icon and title for the request type and hides the page icon for charge
     * and bill; any other value gets neither. It reads pageIcon, so initViews must look that view
     * up before calling it. It ends by starting the 30-second auto-close.
     */
    private void setupToolbar() {

        if(requestType == 1003) {
            setupToolbarIcon(toolbar, R.drawable.ic_charge);
            setToolbarTitle(getString(R.string.main_menu_charge));
            pageIcon.setVisibility(View.GONE);
        } else if(requestType == 1004) {
            setupToolbarIcon(toolbar, R.drawable.ic_qabz);
            setToolbarTitle(getString(R.string.main_menu_qabz));
            pageIcon.setVisibility(View.GONE);
        } else if(requestType == 1001) {
            setupToolbarIcon(toolbar, R.drawable.ic_kharid);
            setToolbarTitle(getString(R.string.main_menu_purchase));
        } else if(requestType == 1002) {
            setupToolbarIcon(toolbar, R.drawable.ic_mande);
            setToolbarTitle(getString(R.string.main_menu_mande));
        }

        setupBackButton(toolbar);

        startTimeout();
    }

    /**
     * Builds the screen in a fixed order: result bar colour, list and adapter, print callback,
     * per-type button state, page icon, toolbar, then the receipt rows. buildResidItems runs last,
     * after the adapter is attached, and notifies it of the new rows.
     */
    private void initViews() {

        TextView resultText = findViewById(R.id.tv_result_bar);
        // Green for an approved response, red otherwise, which includes every reversal because
        // isApproved is never set there.
        resultText.setBackgroundColor(isApproved ? Color.GREEN : Color.RED);

        RecyclerView recycleView = findViewById(R.id.recycleView);
        if (recycleView != null) {
            recycleView.setHasFixedSize(true);

            recycleView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
            adapter = new ResultAdapter();
            recycleView.setAdapter(adapter);
        }

        // Created before any print can start, so every print call in OnConfirm has this callback
        // to pass.
        printCallback = this::onPrintResult;

        // Purchase: shows the button labelled for the merchant copy and the row holding the sign
        // and cancel-sign buttons.
        if(requestType == 1001) {
            confirmButton = findViewById(R.id.confirm_btn);
            confirmButton.setVisibility(View.VISIBLE);
            confirmButton.setText(R.string.print_merchant_bill);
            findViewById(R.id.sign_btn_lay).setVisibility(View.VISIBLE);
            Button customerSign = findViewById(R.id.customer_sign);
            customerSign.setOnClickListener(this::onCustomerSignClick);
            Button cancelSign = findViewById(R.id.cancel_sign);
            cancelSign.setOnClickListener(this::onCancelSignClick);

            // The print button stays enabled only for an approved response with merchant bill
            // printing on in settings; otherwise the customer sign button is hidden and the print
            // button is greyed out and disabled.
            if(transaction != null && transaction.getProcessCode().equalsIgnoreCase("00") && AppPreferences.getInstance().isMerchantPrintBillActive()) {

            } else {
                customerSign.setVisibility(View.GONE);
                confirmButton.setBackgroundResource(R.drawable.bg_btn4);
                confirmButton.setEnabled(false);
            }
        } else if(requestType == 1002) {
            // Balance: the print button depends only on approval, not on the merchant print
            // setting.
            confirmButton = findViewById(R.id.confirm_btn);
            confirmButton.setVisibility(View.VISIBLE);
            confirmButton.setText(R.string.print_bill);

            if(transaction != null && transaction.getProcessCode().equalsIgnoreCase("00")) {

            } else {
                confirmButton.setBackgroundResource(R.drawable.bg_btn4);
                confirmButton.setEnabled(false);
            }
        } else if(requestType == 1004) {
            // Bill and, below, charge leave the button's visibility as the layout sets it and
            // apply the same approval and setting check as purchase.
            confirmButton = findViewById(R.id.confirm_btn);
            confirmButton.setText(R.string.print_bill);

            if(transaction != null && transaction.getProcessCode().equalsIgnoreCase("00") && AppPreferences.getInstance().isMerchantPrintBillActive()) {

            } else {
                confirmButton.setBackgroundResource(R.drawable.bg_btn4);
                confirmButton.setEnabled(false);
            }
        } else if(requestType == 1003) {
            confirmButton = findViewById(R.id.confirm_btn);
            confirmButton.setText(R.string.print_bill);

            if(transaction != null && transaction.getProcessCode().equalsIgnoreCase("00") && AppPreferences.getInstance().isMerchantPrintBillActive()) {

            } else {
                confirmButton.setBackgroundResource(R.drawable.bg_btn4);
                confirmButton.setEnabled(false);
            }
        }

        // Looked up before setupToolbar, which hides it for charge and bill.
        pageIcon = findViewById(R.id.page_icon);

        setupToolbar();

        // Receipt rows are built only for the four known types; any other value leaves items
        // empty.
        if (requestType == 1001 || requestType == 1002 || requestType == 1004 || requestType == 1003) {
            buildResidItems();
        }
    }

    /**
     * Code 0 is treated as success: the receipt sound plays, VersionHelper is told, and the screen
     * closes. Any other code opens the printer dialog, from which the user can retry or leave.
     */
    private void onPrintResult(int code) {
        if (code == 0) {
            SoundPlayer.play(Application.getInstance(), R.raw.s_resid);
            VersionHelper.onPrintSuccess();
            // runOnUiThread makes the finish happen on the UI thread, whichever thread delivers
            // the callback.
            runOnUiThread(this::exitActivity);
        } else {
            showPrinterWarning();
        }
    }

    /**
     * Only shows the signature area; the drawing is read later, when OnConfirm builds the print
     * call.
     */
    private void onCustomerSignClick(View view) {
        findViewById(R.id.sign_lay).setVisibility(View.VISIBLE);
    }

    private void onCancelSignClick(View view) {
        signView.a();
        findViewById(R.id.sign_lay).setVisibility(View.GONE);
    }

    private void exitActivity() {
        // Leaves the result screen once the timeout expires
        ActivityNavigator.finishActivity(KharidResultActivity.this);
    }

    /**
     * Replaces any open printer dialog with a new one whose buttons are confirmListener and
     * cancelListener, then dismisses the shared progress indicator.
     */
    private void showPrinterDialog() {
        if (printerDialog != null)
            printerDialog.dismiss();
        printerDialog = DialogFactory.showMessageWithCloseDialog(this, getString(R.string.please_check_printer), -1, confirmListener, cancelListener, false);
        printerDialog.show();
        ProgressHelper.getInstance().dismiss();
    }

    /**
     * Dialogs have to be shown on the UI thread; posting there lets this be called from any thread
     * the print callback runs on.
     */
    private void showPrinterWarning() {
        runOnUiThread(this::showPrinterDialog);
    }

    /**
     * Rebuilds the receipt rows from scratch. Each row gets the running index for both of its
     * first two arguments, and its last argument picks the view type (1 single line, 2 two
     * columns). The reversal branch takes trace, date and time from the stored last purchase
     * (PurchaseBackup) and the terminal from the settings, as the printed reversal receipt does,
     * rather than from the transaction.
     */
    private void buildResidItems() {
        int index = 0;

        AppLogger.log(this, "createResid", "KharidResultActivity");
        // A new list on each call, so building again does not duplicate rows.
        items = new ArrayList<>();

        if(isReversal) {
            AppLogger.log(this, "createResid is reversal", "KharidResultActivity");
            // Stays null if reading the stored purchase throws JSONException; the trace number and
            // date/time rows are then left out.
            PurchaseBackup deviceInfo = null;
            try {
                deviceInfo = new PurchaseBackup();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ReceiptTextRow titleRow = new ReceiptTextRow(index, index, AppPreferences.getInstance().getStoryName(-1), -1, 1);
            items.add(titleRow);
            index++;

            ReceiptTextRow addressRow = new ReceiptTextRow(index, index, getString(R.string.shop_phone) + ": " + PersianUtils.toPersianDigits(AppPreferences.getInstance().getStoryPhone(-1)), -1, 1);
            items.add(addressRow);
            index++;

            if(requestType == 1001) {
                ReceiptTextRow residTypeRow = new ReceiptTextRow(index, index, TransactionChecks.getTransactionTitle(requestType, phoneNumber) + " / " + TransactionChecks.getResidText(false), -1, 1);
                items.add(residTypeRow);
                index++;
            } else if(requestType == 1004) {
                // The "sq" extra; its second-to-last character is the bill type. For example
                // "12345678" gives substring(6, 7) = "7", so qabzType is 7. It must have at least
                // two characters and that character must be a digit, or this throws.
                String qabzMsg = getIntent().getStringExtra("sq");
                int qabzType = Integer.parseInt(qabzMsg.substring(qabzMsg.length()-2, qabzMsg.length()-1));
                ReceiptTextRow residTypeRow = new ReceiptTextRow(index, index, TransactionChecks.getQabzTypeName(qabzType) + " / " + TransactionChecks.getResidText(false), -1, 1);
                items.add(residTypeRow);
                index++;
            } else if(requestType == 1002) {
                ReceiptTextRow residTypeRow = new ReceiptTextRow(index, index, TransactionChecks.getTransactionTitle(requestType, phoneNumber), -1, 1);
                items.add(residTypeRow);
                index++;
            }

            ReceiptDetailRow terminalIdRow = new ReceiptDetailRow(index, index, getString(R.string.terminal_number) + ":", PersianUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(-1)), -1, 2);
            items.add(terminalIdRow);
            index++;

            String yektaCode = AppPreferences.getInstance().getUniqueCode();
            if(yektaCode != null && !yektaCode.isEmpty()) {
                ReceiptDetailRow yektakCodeRow = new ReceiptDetailRow(index, index, getString(R.string.yekta_code) + ":", PersianUtils.toPersianDigits(yektaCode), -1, 2);
                items.add(yektakCodeRow);
                index++;
            }

            // The card number is the part of track2 before the first '=', and it needs at least 6
            // characters. For example "1234561111114321=..." is shown as "123456...4321", and the
            // first six digits pick the bank name.
            String pan = track2.split("=")[0];
            ReceiptDetailRow name = new ReceiptDetailRow(index, index, PaymentCodes.getBankName(pan.substring(0, 6)), PersianUtils.toPersianDigits(pan.substring(0, 6) + "..." + pan.substring(pan.length() - 4)), -1, 2);
            items.add(name);
            index++;

            if (deviceInfo != null) {
                ReceiptDetailRow pegginNum = new ReceiptDetailRow(index, index, getString(R.string.peygiri_num) + ":", PersianUtils.toPersianDigits(deviceInfo.getStan()), -1, 2);
                items.add(pegginNum);
                index++;

                // The date comes from getRrn and the time from getAuthCode of the stored purchase,
                // formatted the same way as in the non-reversal row below.
                ReceiptDetailRow dateTime = new ReceiptDetailRow(index, index, PersianUtils.toPersianDigits(HexUtil.formatDate(deviceInfo.getRrn())), PersianUtils.toPersianDigits(HexUtil.formatTime(deviceInfo.getAuthCode())), -1, 2);
                items.add(dateTime);
                index++;
            }

            ReceiptTextRow reversalResidMessageRow = new ReceiptTextRow(index, index, getString(R.string.reversal_resid_message), -1, 1);
            items.add(reversalResidMessageRow);
            index++;

            ReceiptTextRow messageRow = new ReceiptTextRow(index, index, getString(R.string.unsuccessful_transaction) + " / " + getString(R.string.invalid_transaction), -1, 1);
            items.add(messageRow);
            index++;

            ReceiptTextRow callCenterRow = new ReceiptTextRow(index, index, getString(R.string.center_message), -1, 1);
            items.add(callCenterRow);
            index++;

            ReceiptTextRow supportRow = new ReceiptTextRow(index, index, getString(R.string.support_label) + " " + PersianUtils.toPersianDigits(AppPreferences.getInstance().getSupportPhone()), -1, 1);
            items.add(supportRow);
            index++;

            ReceiptTextRow siteAddressRow = new ReceiptTextRow(index, index, getString(R.string.pna_site_address), -1, 1);
            // Last row of the reversal receipt, so index is not advanced.
            items.add(siteAddressRow);

        } else {
            AppLogger.log(this, "createResid not reversal", "KharidResultActivity");

            ReceiptTextRow titleRow = new ReceiptTextRow(index, index, AppPreferences.getInstance().getStoryName(-1), -1, 1);
            items.add(titleRow);
            index++;

            ReceiptTextRow addressRow = new ReceiptTextRow(index, index, getString(R.string.shop_phone) + ": " + PersianUtils.toPersianDigits(AppPreferences.getInstance().getStoryPhone(-1)), -1, 1);
            items.add(addressRow);
            index++;

            if(requestType == 1001) {
                ReceiptTextRow residTypeRow = new ReceiptTextRow(index, index, TransactionChecks.getTransactionTitle(requestType, phoneNumber) + " / " + TransactionChecks.getResidText(false), -1, 1);
                items.add(residTypeRow);
                index++;
            } else if(requestType == 1002) {
                ReceiptTextRow residTypeRow = new ReceiptTextRow(index, index, TransactionChecks.getTransactionTitle(requestType, phoneNumber), -1, 1);
                items.add(residTypeRow);
                index++;
            } else if(requestType == 1003) {
                ReceiptTextRow residTypeRow = new ReceiptTextRow(index, index, TransactionChecks.getTransactionTitle(requestType, phoneNumber) + " / " + TransactionChecks.getResidText(false), -1, 1);
                items.add(residTypeRow);
                index++;
            } else if(requestType == 1004) {
                // The bill type row is added only when the response carries getBranchCode;
                // otherwise this receipt has no type line.
                if(transaction != null) {
                    if(transaction.getBranchCode() != null) {
                        AppLogger.info(this, "qabz field61 is: " + transaction.getBranchCode());
                        ReceiptTextRow residTypeRow = new ReceiptTextRow(index, index, TransactionChecks.getTransactionTitle(requestType, phoneNumber) + " / " + TransactionChecks.getResidText(false), -1, 1);
                        items.add(residTypeRow);
                        index++;
                    }
                }
            }

            ReceiptDetailRow terminalIdRow;
            if(transaction != null) {
                // Terminal and merchant ids come from the response's getReversalFlag and
                // getStatusCode when those are set, else from settings. Both are trimmed and shown
                // as terminal/merchant.
                terminalIdRow = new ReceiptDetailRow(index, index, getString(R.string.terminal) + "/" + getString(R.string.merchant_label), PersianUtils.toPersianDigits((transaction.getReversalFlag() == null ? AppPreferences.getInstance().getTerminalId(-1) : transaction.getReversalFlag()).trim()) + "/" + PersianUtils.toPersianDigits((transaction.getStatusCode() == null ? AppPreferences.getInstance().getMerchantId(-1) : transaction.getStatusCode()).trim()), -1, 2);
            } else {
                terminalIdRow = new ReceiptDetailRow(index, index, getString(R.string.terminal) + "/" + getString(R.string.merchant_label), AppPreferences.getInstance().getTerminalId(-1).trim() + "/" + AppPreferences.getInstance().getMerchantId(-1).trim(), -1, 2);
            }
            items.add(terminalIdRow);
            index++;

            String yektaCode = AppPreferences.getInstance().getUniqueCode();
            if(yektaCode != null && !yektaCode.isEmpty()) {
                ReceiptDetailRow yektakCodeRow = new ReceiptDetailRow(index, index, getString(R.string.yekta_code) + ":", PersianUtils.toPersianDigits(yektaCode), -1, 2);
                items.add(yektakCodeRow);
                index++;
            }

            // From here on this branch reads transaction without a null check, so a non-reversal
            // receipt requires a response.
            String pan = track2.split("=")[0];
            // The log gets only the first six and last four characters of the card number.
            AppLogger.warn(this, "pan is:" + pan.substring(0, 6) + "..." + pan.substring(pan.length() - 4));
            ReceiptDetailRow name = new ReceiptDetailRow(index, index, getString(R.string.bank_cart_generator), PaymentCodes.getBankName(pan.substring(0, 6)), -1, 2);
            items.add(name);
            index++;

            ReceiptDetailRow cardNumber = new ReceiptDetailRow(index, index, getString(R.string.cart_number), PersianUtils.toPersianDigits(pan.substring(0, 6) + "..." + pan.substring(pan.length() - 4)), -1, 2);
            items.add(cardNumber);
            index++;

            ReceiptDetailRow pegginNum;
            // With getCurrency set, the row reads reference/trace as stan/currency; otherwise it
            // shows only the stan under the trace label.
            if(transaction.getCurrency() != null) {
                pegginNum = new ReceiptDetailRow(index, index, getString(R.string.refrence) + "/" + getString(R.string.peygiri), PersianUtils.toPersianDigits(transaction.getStan()) + "/" + PersianUtils.toPersianDigits(transaction.getCurrency()), -1, 2);
            } else {
                pegginNum = new ReceiptDetailRow(index, index, getString(R.string.peygiri), PersianUtils.toPersianDigits(transaction.getStan()), -1, 2);
            }

            items.add(pegginNum);
            index++;

            ReceiptDetailRow dateTime = new ReceiptDetailRow(index, index, PersianUtils.toPersianDigits(HexUtil.formatDate(transaction.getRrn())), PersianUtils.toPersianDigits(HexUtil.formatTime(transaction.getAuthCode())), -1, 2);
            items.add(dateTime);
            index++;

            // Shown whenever kalaBargCode is non-null, even if empty, while the bill number row
            // below also skips an empty string.
            if(kalaBargCode != null) {
                ReceiptDetailRow kalaBargCodeRow = new ReceiptDetailRow(index, index, getString(R.string.kala_barg_code), PersianUtils.toPersianDigits(kalaBargCode), -1, 2);
                items.add(kalaBargCodeRow);
                index++;
            }

            if(billNo != null && !billNo.equals("")) {

                ReceiptDetailRow billNoRow = new ReceiptDetailRow(index, index, getString(R.string.bill_no), PersianUtils.toPersianDigits(billNo), -1, 2);
                items.add(billNoRow);
                index++;
            }

            // For charges, source 2001 adds the serial and code rows, and 2002 adds the phone
            // number row below, each only when its value is non-null.
            if(requestType == 1003) {
                if(chargeSourceType == REQUEST_CODE_2001) {
                    if(chargeSerial != null) {

                        ReceiptDetailRow chargeSerialRow = new ReceiptDetailRow(index, index, getString(R.string.charge_serial), PersianUtils.toPersianDigits(chargeSerial), -1, 2);
                        items.add(chargeSerialRow);
                        index++;
                    }
                }
            }

            if(requestType == 1003) {
                if(chargeSourceType == REQUEST_CODE_2001) {
                    if(chargeCode != null) {

                        ReceiptDetailRow chargeCodeRow = new ReceiptDetailRow(index, index, getString(R.string.charge_code), PersianUtils.toPersianDigits(chargeCode), -1, 2);
                        items.add(chargeCodeRow);
                        index++;
                    }
                }
            }

            if(requestType == 1003) {
                if(chargeSourceType == REQUEST_CODE_2002) {
                    if(phoneNumber != null) {

                        ReceiptDetailRow phoneNumberRow = new ReceiptDetailRow(index, index, getString(R.string.phone_number), PersianUtils.toPersianDigits(phoneNumber), -1, 2);
                        items.add(phoneNumberRow);
                        index++;
                    }
                }
            }

            // Success or failure text, chosen by isApproved.
            ReceiptTextRow succtransactionRow = new ReceiptTextRow(index, index, TransactionChecks.getSuccessText(isApproved), -1, 1);
            items.add(succtransactionRow);
            index++;

            if (isApproved) {
                if (requestType == 1001) {
                    String amount;
                    if (kalaBargCode != null) {
                        // Purchase with kalaBargCode: the amount is total minus credit, computed
                        // as a double, e.g. "100000" and "40000" give a difference of 60000.
                        // Commas from formatNumber are stripped so that Long.parseLong can read it
                        // before it is formatted again.
                        amount = PersianUtils.formatNumber(String.valueOf(Integer.parseInt(totalAmount) - Double.parseDouble(creditAmount)));
                        amount = amount.replaceAll(",", "");
                    } else {
                        // Without kalaBargCode, the amount is the response's getRequestId, which
                        // must parse as a long.
                        amount = transaction.getRequestId();
                    }
                    ReceiptDetailRow row = new ReceiptDetailRow(index, index, getString(R.string.amount) + ": ", PersianUtils.toPersianDigits(PersianUtils.formatNumber(Long.parseLong(amount) + "")) + getString(R.string.rial), -1, 2);
                    items.add(row);
                    index++;
                } else if (requestType == 1002) {
                    // parseAmounts returns a TimeRange. Its start value is printed as the real
                    // balance and its end value as the removable balance.
                    TimeRange timeRange = IsoMessageBuilder2.parseAmounts(transaction.getAmountValue());
                    AppLogger.info(this, "first balance amount : " + timeRange.getStartTime());
                    AppLogger.info(this, "second balance amount : " + timeRange.getEndTime());

                    ReceiptDetailRow realAmount = new ReceiptDetailRow(index, index, getString(R.string.real_balance), PersianUtils.toPersianDigits(PersianUtils.formatNumber(timeRange.getStartTime() + " ")) + getString(R.string.rial), -1, 2);
                    items.add(realAmount);
                    index++;

                    ReceiptDetailRow removableBalanceRow = new ReceiptDetailRow(index, index, getString(R.string.removable_balance), PersianUtils.toPersianDigits(PersianUtils.formatNumber(timeRange.getEndTime() + " ")) + getString(R.string.rial), -1, 2);
                    items.add(removableBalanceRow);
                    index++;
                } else if (requestType == 1004) {
                    // Bill and charge amounts also come from getRequestId, in the same way as a
                    // plain purchase.
                    ReceiptDetailRow row = new ReceiptDetailRow(index, index, getString(R.string.qabz_amount) + ": ", PersianUtils.toPersianDigits(PersianUtils.formatNumber(Long.parseLong(transaction.getRequestId()) + " ")) + getString(R.string.rial), -1, 2);
                    items.add(row);
                    index++;
                } else if (requestType == 1003) {
                    ReceiptDetailRow row = new ReceiptDetailRow(index, index, getString(R.string.charge_amount) + ": ", PersianUtils.toPersianDigits(PersianUtils.formatNumber(Long.parseLong(transaction.getRequestId()) + " ")) + getString(R.string.rial), -1, 2);
                    items.add(row);
                    index++;
                }
            }

            // Response description, then the process code itself in Persian digits.
            ReceiptTextRow succtransactionNameRow = new ReceiptTextRow(index, index, PaymentCodes.getResponseMessage(transaction.getProcessCode()) + " - " + PersianUtils.toPersianDigits(transaction.getProcessCode()), -1, 1);
            items.add(succtransactionNameRow);
            index++;

            // Last row of the normal receipt, so index is not advanced.
            ReceiptTextRow bankNameRow = new ReceiptTextRow(index, index, getString(R.string.pna_name) + "/" + PersianUtils.toPersianDigits(AppPreferences.getInstance().getSupportPhone()), -1, 1);
            items.add(bankNameRow);
        }
        // adapter is null when the layout has no recycleView; notifyDataSetChanged redraws every
        // row because the whole list was replaced.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Maps each receipt row to a holder by its getType: 1 single line, 2 two columns, 3 single
     * large; any other type returns null. It holds no rows of its own and reads the activity's
     * current items list on every call.
     */
    public class ResultAdapter extends RecyclerView.Adapter<ResultViewHolder> {

        @Override
        public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 1:
                    return new SingleLineViewHolder(KharidResultActivity.this, parent, null);
                case 2:
                    return new DoubleLineViewHolder(KharidResultActivity.this, parent, null);
                case 3:
                    return new SingleLargeViewHolder(KharidResultActivity.this, parent, null);
                default:
                    return null;
            }
        }

        @Override
        public void onBindViewHolder(ResultViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).getType();
        }

    }

    /**
     * Leaves the screen; dispatchKeyEvent calls it for hardware BACK.
     */
    public void OnCancel(View view) {
        ActivityNavigator.finishActivity(this);
    }

    /**
     * Starts printing for the current result. The button is disabled first, so a second tap or
     * ENTER cannot start another print while this one runs.
     */
    public void OnConfirm(View view) {
        AppLogger.log(this, "OnConfirm", "KharidResultActivity");

        confirmButton.setEnabled(false);
        confirmButton.setClickable(false);

        if(isReversal) {
            AppLogger.log(this, "OnConfirm Is Reversal", "KharidResultActivity");
            // A reversal prints the reversal receipt only when the printer state is 0; for any
            // other state the screen just closes without printing.
            if (PrintManager.getInstance().getPrintState() == 0) {
                PrintManager.getInstance().printReversal(false, printCallback);
            } else {
                exitActivity();
            }
        } else {
            AppLogger.log(this, "OnConfirm Not Reversal", "KharidResultActivity");
            // Bill: passes the "sp" and "sq" extras and no bill number or charge data.
            if(requestType == 1004) {
                // In each print call the cropped signature bitmap is passed only when signView.e()
                // returns true; otherwise null is passed.
                PrintManager.getInstance().printTrToAmountNew(
                        isApproved,
                        false,
                        transaction,
                        requestType,
                        track2,
                        getIntent().getStringExtra("sp"),
                        getIntent().getStringExtra("sq"),
                        null,
                        null,
                        null,
                        null,
                        signView.e() ? trimBitmap(signView.getCachebBitmap(), Color.parseColor("#ffffff")) : null,
                        -1,
                        false,
                        printCallback);
            } else if(requestType == 1003) {
                // Charge: passes the bill number, the charge serial, code and phone number, and
                // the operator type.
                PrintManager.getInstance().printTrToAmountNew(
                        isApproved,
                        false,
                        transaction,
                        requestType,
                        track2,
                        null,
                        null,
                        billNo,
                        chargeSerial,
                        chargeCode,
                        phoneNumber,
                        signView.e() ? trimBitmap(signView.getCachebBitmap(), Color.parseColor("#ffffff")) : null,
                        operatorType,
                        false,
                        printCallback);
            } else {
                // Purchase or balance: a non-empty kalaBargCode selects the split print with that
                // code; otherwise the plain print gets only the bill number.
                if(kalaBargCode != null && !kalaBargCode.isEmpty()) {
                    PrintManager.getInstance().printTrToAmountNewSplit(
                            isApproved,
                            false,
                            transaction,
                            requestType,
                            track2,
                            null,
                            null,
                            billNo,
                            kalaBargCode,
                            null,
                            null,
                            null,
                            signView.e() ? trimBitmap(signView.getCachebBitmap(), Color.parseColor("#ffffff")) : null,
                            -1,
                            false,
                            printCallback);
                } else {
                    PrintManager.getInstance().printTrToAmountNew(
                            isApproved,
                            false,
                            transaction,
                            requestType,
                            track2,
                            null,
                            null,
                            billNo,
                            null,
                            null,
                            null,
                            signView.e() ? trimBitmap(signView.getCachebBitmap(), Color.parseColor("#ffffff")) : null,
                            -1,
                            false,
                            printCallback);
                }
            }
        }

        // The disabled button makes dispatchKeyEvent ignore ENTER from now on. The screen closes
        // once printCallback reports success, or when the user leaves the printer dialog.
    }

    /**
     * Called for every key event, both key down and key up. Because OnConfirm disables the button,
     * only the first ENTER event that reaches here starts a print. Every event is still passed on
     * to super afterwards.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        AppLogger.info(this, "dispatchKeyEvent");
        // Hardware ENTER acts as the confirm button only while that button is visible and enabled.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            if (confirmButton != null) {
                if (confirmButton.getVisibility() == View.VISIBLE && confirmButton.isEnabled()) {
                    OnConfirm(null);
                }
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // isFinishing keeps OnCancel from running again once the screen is already closing.
            if (!isFinishing()) {
                OnCancel(null);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Back goes through ActivityNavigator.goBack instead of the default finish.
     */
    @Override
    public void onBackPressed() {
        ActivityNavigator.goBack(this, null);
    }

    /**
     * Reads the extras before initViews, because every later step depends on requestType, the
     * response and the reversal flag. Which extras are read depends on requestType; anything
     * missing keeps its field default.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kharid_result);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        signView = findViewById(R.id.handwriteview);

        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(KEY_ACTIVITY_TYPE)) {
                requestType = getIntent().getExtras().getInt(KEY_ACTIVITY_TYPE);
            }

            if (getIntent().getExtras().containsKey(KEY_TRACK2)) {
                track2 = getIntent().getExtras().getString(KEY_TRACK2);
            }

            if (getIntent().getExtras().containsKey(KEY_PURCHASE_ID)) {
                billNo = getIntent().getExtras().getString(KEY_PURCHASE_ID);
            }

            // For charges, source 2001 stores serial and code, while 2002 reads the
            // KEY_CHARGE_SERIAL extra as the phone number. operatorType is read only when a charge
            // type extra is present.
            if (requestType == 1003) {
                if (getIntent().getExtras().containsKey(KEY_CHARGE_TYPE)) {
                    chargeSourceType = getIntent().getExtras().getInt(KEY_CHARGE_TYPE);
                    if (chargeSourceType == REQUEST_CODE_2001) {
                        chargeSerial = getIntent().getExtras().getString("KEY_CHARGE_SERIAL");
                        chargeCode = getIntent().getExtras().getString("KEY_CHARGE_CODE");
                    } else if(chargeSourceType == REQUEST_CODE_2002) {
                        phoneNumber = getIntent().getExtras().getString("KEY_CHARGE_SERIAL");
                    }
                    operatorType = getIntent().getExtras().getInt("KEY_OPERATOR_TYPE");
                }

            }

            // Purchase: a reversal leaves transaction null and isApproved false; otherwise the
            // response is read, and approved means process code "00".
            if(requestType == 1001) {
                kalaBargCode = getIntent().getStringExtra(KEY_KALABARG_CODE);
                totalAmount = getIntent().getStringExtra("KEY_TOTAL_AMOUNT");
                creditAmount = getIntent().getStringExtra("KEY_CREDIT_AMOUNT");
                isReversal = getIntent().getBooleanExtra(KEY_IS_REVERSAL, false);

                if (!isReversal) {
                    transaction = (PaymentMessage) getIntent().getExtras().getSerializable(KEY_PNA_MESSAGE);
                    isApproved = (transaction != null && transaction.getProcessCode() != null && transaction.getProcessCode().equalsIgnoreCase("00"));
                }
            }

            // Balance never reads a reversal flag, so it always uses the normal receipt and print
            // path.
            if (requestType == 1002) {
                transaction = (PaymentMessage) getIntent().getExtras().getSerializable(KEY_PNA_MESSAGE);
                isApproved = (transaction != null && transaction.getProcessCode() != null && transaction.getProcessCode().equalsIgnoreCase("00"));
            }

            // Bill and charge read both the reversal flag and the response, so a reversal here
            // still has a transaction.
            if (requestType == 1004) {
                isReversal = getIntent().getBooleanExtra(KEY_IS_REVERSAL, false);
                transaction = (PaymentMessage) getIntent().getExtras().getSerializable(KEY_PNA_MESSAGE);
                isApproved = (transaction != null && transaction.getProcessCode().equalsIgnoreCase("00"));
            }

            if (requestType == 1003) {
                isReversal = getIntent().getBooleanExtra(KEY_IS_REVERSAL, false);
                transaction = (PaymentMessage) getIntent().getExtras().getSerializable(KEY_PNA_MESSAGE);
                isApproved = (transaction != null && transaction.getProcessCode().equalsIgnoreCase("00"));
            }
        }

        // Runs even without extras, in which case the default request type 1003 is used.
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops the pending auto-close so that exitActivity is not called on a destroyed activity.
        if (timeoutHandler != null)
            timeoutHandler.removeCallbacksAndMessages(null);

        // Dismissing a dialog that is still showing before the window goes away keeps it from
        // leaking.
        if (printerDialog != null && printerDialog.isShowing()) {
            printerDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Gives the print button focus each time the screen comes back to the foreground.
        confirmButton.requestFocus();
    }

}
